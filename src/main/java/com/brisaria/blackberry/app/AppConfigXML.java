/*
 * Reads and writes a small XML settings file at the given path. getConfigModel parses the file on
 * each call and wraps the first element with the requested tag, so its lastLogDeleteDate attribute
 * can be read. The log and notification methods all funnel into write. write loads the file or
 * starts a new document under an AppConfig root, finds or appends the named element, sets the
 * attribute name/value pairs and rewrites the whole file.
 */
package com.brisaria.blackberry.app;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The app's configuration file (XML): one element per config, e.g.
 * &lt;AppConfig&gt;&lt;LogsConfig lastLogDeleteDate="01-01-2026" lastLogDeleteTimeInMilli="..."/&gt;&lt;/AppConfig&gt;.
 */
public class AppConfigXML {

	private String path;

	public AppConfigXML(String path) {
		this.path = path;
	}

	/** Null when the file or the config is missing. */
	public AppConfigModel getConfigModel(String name) throws Exception {
		// A missing file answers null without parsing, so a read before the first write does not
		// throw.
		if (!new File(path).exists()) {
			return null;
		}
		Element element = find(read(), name);
		return element == null ? null : new AppConfigModel(element);
	}

	public void serializeData(String name, String millis, String date) throws Exception {
		write(name, "lastLogDeleteDate", date, "lastLogDeleteTimeInMilli", millis);
	}

	public void updateLogProperties(String millis, String date) throws Exception {
		serializeData("LogsConfig", millis, date);
	}

	public void serializeNotificationData(String name, String date, String millis, String user) throws Exception {
		write(name, "lastNotificationDate", date, "lastNotificationTimeInMilli", millis, "userName", user);
	}

	public void updateNotificatioProperties(String date, String millis, String user) throws Exception {
		serializeNotificationData("NotificationConfig", date, millis, user);
	}

	private Document read() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
	}

	private static Element find(Document doc, String name) {
		// getElementsByTagName searches all descendants, not only direct children. The first match
		// in document order wins, and any later element with the same tag is ignored.
		NodeList nodes = doc.getDocumentElement().getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
	}

	/** Creates the file and the element when missing, then sets the attributes (name, value pairs). */
	private synchronized void write(String name, String... attributes) throws Exception {
		File file = new File(path);
		Document doc;
		if (file.exists()) {
			doc = read();
		} else {
			// Missing directories are created so the transformer can open the file. The new
			// document gets its AppConfig root before any config element is appended to it.
			file.getParentFile().mkdirs();
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(doc.createElement("AppConfig"));
		}
		Element element = find(doc, name);
		if (element == null) {
			element = doc.createElement(name);
			doc.getDocumentElement().appendChild(element);
		}
		// The varargs are read in pairs: index i is the attribute name and i + 1 its value. For
		// example, serializeData passes four strings and sets two attributes. An odd count throws
		// ArrayIndexOutOfBoundsException after the earlier pairs are set.
		for (int i = 0; i < attributes.length; i += 2) {
			element.setAttribute(attributes[i], attributes[i + 1]);
		}
		// The whole document is written back, so the other config elements already in the file are
		// kept.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
	}

	public static class AppConfigModel {

		private Element element;

		AppConfigModel(Element element) {
			this.element = element;
		}

		/**
		 * DOM getAttribute returns an empty string, not null, when the attribute is absent.
		 */
		public String getLastLogDeleteDate() {
			return element.getAttribute("lastLogDeleteDate");
		}
	}
}
