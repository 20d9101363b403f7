/*
 * Reads the "message" extra from the launching intent, parses it as JSON and picks a bundled asset
 * page from its "category" and, for some categories, the "payload", "feature", "ordNo" or
 * "userName" fields. The chosen page is loaded into the Cordova web view. Before routing, the
 * installed version name is stored in CommonUtilities.APP_VERSION. Any exception inside the try,
 * such as bad JSON or a missing key, loads launchUrl instead. JavaScriptInterface reads the same
 * extra into the shared message field.
 */
package com.brisaria.blackberry.app;

import android.content.Context;
import android.os.Bundle;

import java.net.URLEncoder;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

/**
 * Opens the web page matching the category of a received push notification
 * message.
 */
public class DemoActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stored in the shared message field, which getMessage later refreshes from the same
		// intent.
		message = (String) cordovaInterface.getActivity()
				.getIntent().getExtras().get("message");
		
		try {
			// Any exception from here down is caught at the end, and then the entry page is loaded.
			CommonUtilities.APP_VERSION = this.getPackageManager()
					.getPackageInfo(this.getPackageName(), 0).versionName;

			JSONObject jso = new JSONObject(message);
			
			if(jso.has("otherTypeNotify")){
				jso.getString("otherTypeNotify");
			}
			
			// Encoded once here and reused only by the feature and fallback branches; for example
			// "Order Update" becomes "Order+Update".
			String category = URLEncoder.encode(jso.get("category").toString());

			if (jso.get("category").toString().equals("Store Out")) {
				if (Constants.CLIENT_NAME.equals("AppsDaily")) {
					// The payload is "value~role", e.g. "S12~TL" gives "S12" and "TL". A payload
					// without '~' makes parts[1] throw, and the catch below opens the entry page.
					String parts[] = jso.get("payload").toString().split("~");
					if (parts[1].equals("TL") || parts[1].equals("TRAINER"))
						super.loadUrl("file:///android_asset/www/AppsDaily/storeinout.html#"
								+ URLEncoder.encode(parts[0]));
					else
						super.loadUrl("file:///android_asset/www/AppsDaily/SelectStore.html#"
								+ URLEncoder.encode(parts[0]));
				} else
					super.loadUrl("file:///android_asset/www/index.html#SelectStore#"
							+ URLEncoder.encode(jso.get("payload").toString()));
			} else if (jso.get("category").toString().equals("PJPChange")) {
				// Payload and category are joined with no separator before encoding, so payload
				// "S12" gives "S12PJPChange".
				super.loadUrl("file:///android_asset/www/SelectStore.html#"
						+ URLEncoder.encode(jso.get("payload").toString()
								+ jso.get("category").toString()));
			} else if (jso.get("category").toString().equals("Allocated")) {
				super.loadUrl("file:///android_asset/www/Relaxo/OrderInvoiceStatus.html#"
						+ URLEncoder.encode(jso.get("category").toString()));
			} else if (jso.get("category").toString().equals("Sukam_Edited")) {
				super.loadUrl("file:///android_asset/www/SuKam/OrderInvoiceStatus.html#"
						+ URLEncoder.encode(jso.get("category").toString()));
				
			} else if (jso.get("category").toString().equals("DataChange")) {
				super.loadUrl("file:///android_asset/www/"+Constants.CLIENT_NAME+"/index.html#"
						+ URLEncoder.encode(jso.get("category").toString()));
			} else if (jso.has("feature")) {
				if (jso.get("feature").toString().equals("Sellina")) {
					super.loadUrl("file:///android_asset/www/indexSellina.html#"
							+ category + "#true#notification");
				} else {
					super.loadUrl("file:///android_asset/www/index.html#openFeature#"
							+ URLEncoder.encode(jso.get("feature").toString())
							+ "#" + category + "#true#notification");
				}
			} else if (jso.get("category").toString().equals("OrderStatus")) {
				// jso.get throws if "ordNo" or "userName" is absent, which sends control to the
				// catch below.
				super.loadUrl("file:///android_asset/www/index.html#OrderStatus#"
						+ URLEncoder.encode(jso.get("ordNo").toString())
						+ "#"
						+ URLEncoder.encode(jso.get("userName").toString()));
			} else if (jso.get("category").toString().equals("OrderTracking")) {
				super.loadUrl("file:///android_asset/www/index.html#openFeature#orderTracking#true#orderTracking");
			} else if (jso.get("category").toString().equals("Opinion")) {
				super.loadUrl("file:///android_asset/www/index.html#openFeature#Opinion#true#Opinion");
			} else if (jso.get("category").toString().equals("None")) {
				super.loadUrl("file:///android_asset/www/index.html");
			} else {
				// Any other category lands here; for example "Promo" loads
				// index.html#Promo#true#notification.
				super.loadUrl("file:///android_asset/www/index.html#" + category
						+ "#true#notification");
			}

		} catch (Exception e) {
			e.printStackTrace();
			// launchUrl is the start page held by CordovaActivity.
			super.loadUrl(launchUrl);
		}
	}

	public class JavaScriptInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		JavaScriptInterface(Context c) {
			mContext = c;
		}

		/**
		 * Reads the notification message from the launching intent.
		 */
		public String getMessage() {
			// Reads the intent again on each call and overwrites the outer activity's message
			// field before returning it.
			message = (String) cordovaInterface.getActivity().getIntent()
					.getExtras().get("message");
			return message;
		}

	}

	String message = null;
}
