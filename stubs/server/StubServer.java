/*
 * Stand-in for the app's server (/genericserver/...) and its helpdesk (/api/v2/...), which can't be
 * had here. It answers from its data file (data.json beside it), keeps and prints what it receives,
 * and serves the files of a folder under /files/.
 * Run: java stubs/server/StubServer.java [port] [data file] [files folder]   (defaults: 8089,
 * stubs/server/data.json, stubs/server/files). Tests start it in-process with start(...).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class StubServer {

    /** The data file's content: users, syncConfig, tables, collections, whirlpoolIndex. */
    public final Map<String, Object> data;
    /** Every post received: path, action and its fields (file parts as "file:NAME" -> size). */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
    /** Helpdesk tickets by id; each keeps its notes under "notes". */
    public final Map<Long, Map<String, Object>> tickets = new LinkedHashMap<>();
    private final File filesDir;
    private final HttpServer server;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                new File(args.length > 1 ? args[1] : "stubs/server/data.json"),
                new File(args.length > 2 ? args[2] : "stubs/server/files"));
    }

    @SuppressWarnings("unchecked")
    public static StubServer start(int port, File dataFile, File filesDir) throws IOException {
        return new StubServer(port, (Map<String, Object>) parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)), filesDir);
    }

    private StubServer(int port, Map<String, Object> data, File filesDir) throws IOException {
        this.data = data;
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "{\"error\":\"" + e + "\"}", false);
            }
        });
        server.start();
        System.out.println("StubServer listening on http://127.0.0.1:" + port);
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds or replaces (by its first field) a row of a synced table, stamped as changed now. */
    @SuppressWarnings("unchecked")
    public synchronized void putRow(String table, Map<String, Object> row) {
        List<Object> rows = (List<Object>) map(data, "tables").computeIfAbsent(table, t -> new ArrayList<>());
        String key = row.keySet().iterator().next();
        rows.removeIf(r -> String.valueOf(((Map<String, Object>) r).get(key)).equals(String.valueOf(row.get(key))));
        row.put("lastModified", System.currentTimeMillis());
        rows.add(row);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        byte[] body = readAll(ex.getRequestBody());
        System.out.println("StubServer: " + method + " " + ex.getRequestURI());
        if (path.startsWith("/api/v2/tickets")) {
            helpdesk(ex, method, path, body);
        } else if (path.startsWith("/files/")) {
            File file = new File(filesDir, path.substring("/files/".length()));
            if (!file.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator) || !file.isFile()) {
                send(ex, 404, "{\"error\":\"no such file\"}", false);
            } else {
                ex.sendResponseHeaders(200, file.length());
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
        } else if (method.equals("POST") && path.startsWith("/genericserver/")) {
            Map<String, String> fields = new LinkedHashMap<>(query);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            fields.putAll(type.startsWith("multipart/") ? multipart(body, type.substring(type.indexOf("boundary=") + 9)) : form(new String(body, StandardCharsets.UTF_8)));
            fields.put("path", path);
            received.add(fields);
            System.out.println("StubServer kept: " + fields);
            send(ex, 200, "{\"status\":\"success\",\"received\":" + received.size() + "}", false);
        } else if (path.equals("/genericserver/index")) {
            index(ex, query);
        } else {
            send(ex, 404, "{\"error\":\"unknown path\"}", false);
        }
    }

    @SuppressWarnings("unchecked")
    private void index(HttpExchange ex, Map<String, String> q) throws IOException {
        String action = String.valueOf(q.get("action"));
        boolean gzip = "true".equals(q.get("isCompress")) || "true".equals(q.get("isToCompress"));
        Map<String, Object> tables = map(data, "tables");
        if (action.equals("dataFetchFromServerConfig")) {
            Map<String, Object> config = map(data, "syncConfig");
            Map<String, Object> user = (Map<String, Object>) map(data, "users").getOrDefault(q.get("userName"), new LinkedHashMap<>());
            boolean dropAndInsert = Boolean.TRUE.equals(user.get("dropAndInsert"));
            // a user whose tables are to be rebuilt gets every row
            Map<String, Object> since = q.containsKey("lastModifiedDate") && !dropAndInsert ? (Map<String, Object>) parse(q.get("lastModifiedDate")) : Collections.emptyMap();
            Map<String, Object> counts = new LinkedHashMap<>();
            Map<String, Object> pages = new LinkedHashMap<>();
            // the data of every table the server keeps; BACKEND_SYNC_TABLES names those the app syncs
            for (String table : tables.keySet()) {
                List<Object> changed = changedSince(table, since.containsKey(table) ? Long.parseLong(since.get(table).toString()) : 0);
                counts.put(table, changed.size());
                pages.put(table, page(changed, q));
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("BACKEND_SYNC_TABLES", config.get("BACKEND_SYNC_TABLES"));
            answer.put("schema", config.get("schema"));
            answer.put("dropAndInsert", dropAndInsert);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("ROW_COUNT_TABLE_WISE", counts);
            out.putAll(pages);
            answer.put("data", out);
            send(ex, 200, toJson(answer), gzip);
        } else if (action.equals("stageWiseFetchDataWithNativeQuery")) {
            String table = q.get("queryName").replace("_LIMIT_WISE", "");
            long since = q.containsKey("lastModifiedDate") ? Long.parseLong(q.get("lastModifiedDate")) : 0;
            send(ex, tables.containsKey(table) ? 200 : 404, toJson(page(changedSince(table, since), q)), gzip);
        } else if (action.equals("fetchdata")) {
            List<Object> rows = new ArrayList<>();
            for (Object row : (List<Object>) map(data, "collections").getOrDefault(q.get("cnName"), new ArrayList<>())) {
                boolean match = true;
                for (Map.Entry<String, String> filter : q.entrySet()) {
                    if (filter.getKey().startsWith("cnVal@@")) {
                        match &= filter.getValue().equals(String.valueOf(((Map<String, Object>) row).get(filter.getKey().substring(7))));
                    }
                }
                if (match) {
                    rows.add(row);
                }
            }
            send(ex, 200, toJson(rows), gzip);
        } else if (action.equals("dataFetch") && "updateUserDropAndInsertValue".equals(q.get("method"))) {
            Object user = map(data, "users").get(q.get("userName"));
            if (user != null) {
                ((Map<String, Object>) user).put("dropAndInsert", false);
            }
            send(ex, 200, "{\"status\":\"success\"}", false);
        } else if (action.equals("fetchWhirlpoolIndexData")) {
            send(ex, 200, toJson(data.getOrDefault("whirlpoolIndex", new ArrayList<>())), gzip);
        } else {
            send(ex, 400, "{\"error\":\"unknown action " + action + "\"}", false);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Object> changedSince(String table, long since) {
        List<Object> rows = new ArrayList<>();
        for (Object row : (List<Object>) map(data, "tables").getOrDefault(table, new ArrayList<>())) {
            Object modified = ((Map<String, Object>) row).get("lastModified");
            if ((modified == null ? 0 : Long.parseLong(modified.toString())) > since) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<Object> page(List<Object> rows, Map<String, String> q) {
        int skip = Integer.parseInt(q.getOrDefault("SKIP", "0"));
        int limit = Integer.parseInt(q.getOrDefault("LIMIT", "-1"));
        int end = limit < 0 ? rows.size() : Math.min(rows.size(), skip + limit);
        return skip >= end ? new ArrayList<>() : new ArrayList<>(rows.subList(skip, end));
    }

    @SuppressWarnings("unchecked")
    private void helpdesk(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any Basic credentials pass here, and only a missing or non-Basic Authorization header
        // gets 401, whereas a real helpdesk checks the account behind them.
        if (auth == null || !auth.startsWith("Basic ")) {
            send(ex, 401, "{\"code\":\"invalid_credentials\"}", false);
            return;
        }
        Map<String, Object> request = (Map<String, Object>) parse(new String(body, StandardCharsets.UTF_8));
        String[] parts = path.split("/");
        Map<String, Object> ticket = parts.length > 4 ? tickets.get(Long.parseLong(parts[4])) : null;
        if (parts.length == 4 && method.equals("POST")) {
            if (request.get("subject") == null || request.get("subject").toString().isEmpty()) {
                send(ex, 400, "{\"errors\":[{\"field\":\"subject\",\"code\":\"missing_field\"}]}", false);
                return;
            }
            ticket = new LinkedHashMap<>(request);
            ticket.put("id", (long) tickets.size() + 1);
            ticket.put("status", 2);
            ticket.put("notes", new ArrayList<>());
            tickets.put((Long) ticket.get("id"), ticket);
            send(ex, 201, toJson(ticket), false);
        } else if (ticket == null) {
            send(ex, 404, "{\"code\":\"not_found\"}", false);
        } else if (parts.length == 5 && method.equals("PUT")) {
            ticket.putAll(request);
            send(ex, 200, toJson(ticket), false);
        } else if (parts.length == 6 && parts[5].equals("notes") && method.equals("POST") && request.get("body") != null) {
            List<Object> notes = (List<Object>) ticket.get("notes");
            Map<String, Object> note = new LinkedHashMap<>(request);
            note.put("id", (long) notes.size() + 1);
            note.put("ticket_id", ticket.get("id"));
            notes.add(note);
            send(ex, 201, toJson(note), false);
        } else {
            send(ex, 400, "{\"code\":\"invalid_value\"}", false);
        }
    }

    private static void send(HttpExchange ex, int code, String text, boolean gzip) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(bytes);
            }
            bytes = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    /** Text parts by name; file parts as "file:NAME" -> their size in bytes. */
    private static Map<String, String> multipart(byte[] body, String boundary) {
        Map<String, String> fields = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                fields.put("file:" + headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), "" + content.length());
            } else {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> parent, String key) {
        return (Map<String, Object>) parent.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    // ---- a small JSON reader and writer (the JDK has none) ----

    public static Object parse(String text) {
        int[] at = {0};
        return value(text, at);
    }

    private static Object value(String s, int[] at) {
        skip(s, at);
        char c = s.charAt(at[0]);
        if (c == '{') {
            Map<String, Object> obj = new LinkedHashMap<>();
            at[0]++;
            skip(s, at);
            while (s.charAt(at[0]) != '}') {
                String key = (String) value(s, at);
                skip(s, at);
                at[0]++; // ':'
                obj.put(key, value(s, at));
                skip(s, at);
                if (s.charAt(at[0]) == ',') {
                    at[0]++;
                    skip(s, at);
                }
            }
            at[0]++;
            return obj;
        } else if (c == '[') {
            List<Object> list = new ArrayList<>();
            at[0]++;
            skip(s, at);
            while (s.charAt(at[0]) != ']') {
                list.add(value(s, at));
                skip(s, at);
                if (s.charAt(at[0]) == ',') {
                    at[0]++;
                }
                skip(s, at);
            }
            at[0]++;
            return list;
        } else if (c == '"') {
            StringBuilder out = new StringBuilder();
            for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
                char d = s.charAt(at[0]);
                if (d == '\\') {
                    d = s.charAt(++at[0]);
                    if (d == 'u') {
                        d = (char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16);
                        at[0] += 4;
                    } else {
                        d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d;
                    }
                }
                out.append(d);
            }
            at[0]++;
            return out.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && ",}] \n\r\t".indexOf(s.charAt(at[0])) < 0) {
            at[0]++;
        }
        String word = s.substring(start, at[0]);
        if (word.equals("true") || word.equals("false")) {
            return Boolean.valueOf(word);
        } else if (word.equals("null")) {
            return null;
        }
        return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
    }

    private static void skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
    }

    @SuppressWarnings("unchecked")
    public static String toJson(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
            }
            return out.append('}').toString();
        } else if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<Object>) value) {
                out.append(out.length() > 1 ? "," : "").append(toJson(item));
            }
            return out.append(']').toString();
        } else if (value instanceof String) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }
}
