// Stand-in servers for the app's outside hosts (see the class comment below and README.md).
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in servers for every outside host the app calls (none can be reached here), over the one
 * data file stubs/server/data.json. HTTP on 127.0.0.1:80 and HTTPS on :443 for all names; the
 * request's Host header picks the service (a plain socket server: the app's Firebase URLs hold raw
 * quotes, which com.sun.net.httpserver refuses):
 * - api.vk.com: /method/wall.get and /method/wall.search over "vk" (posts per owner_id group)
 * - tlgrm.ru: /stickers?page=N over "tlgrm"; st.tlgrm.ru, pp.userapi.com, i6.imageban.ru: PNGs
 * - your-algolia-app-id-dsn.algolia.net: POST /1/indexes/stickers/query over "tlgrm"
 * - sticker-db.example: Firebase-style REST over "firebase" (ignored_ids with orderBy, startAt,
 *   limitToFirst, limitToLast; stickers_categories; stickers_app_params)
 * - api.reserve-host.example: /stickers/get, /search, /get_pinned_post, /report over the VK posts
 * - reports.example: /log/tg_request.php and /reports/crash_report.php
 * - files.example, state.example: the server-state JSON ("server_state")
 * Requests that record something (reports, suggestions, crash reports) are appended to
 * RECORDS_DIR/<name>.log. Images are small PNGs of one solid colour picked from the path.
 * Run (JDK 11+, org.json on the class path; Maven does it for the tests and the start):
 * java -cp CLASSPATH StandInServers.java data.json server.p12 RECORDS_DIR [seconds to live]
 */
public class StandInServers {

    static JSONObject data;
    static String raw;
    static File records;

    public static void main(String[] args) throws Exception {
        raw = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        data = new JSONObject(raw);
        records = new File(args[2]);
        records.mkdirs();
        int ttlSeconds = args.length > 3 ? Integer.parseInt(args[3]) : 1200;

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        InetAddress local = InetAddress.getByName("127.0.0.1");
        serve(new ServerSocket(80, 64, local));
        serve((SSLServerSocket) tls.getServerSocketFactory().createServerSocket(443, 64, local));
        System.out.println("stand-in servers on 127.0.0.1:80 and :443 for " + ttlSeconds + " s");
        Thread.sleep(ttlSeconds * 1000L);
        System.exit(0);
    }

    static final ExecutorService WORKERS = Executors.newFixedThreadPool(8);

    static void serve(ServerSocket server) {
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    WORKERS.execute(() -> handle(socket));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** one HTTP/1.1 request per connection, answered with Connection: close */
    static void handle(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h; !(h = line(in)).isEmpty(); ) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            byte[] content = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int read = 0, n; read < content.length && (n = in.read(content, read, content.length - read)) > 0; ) read += n;
            // Only a Content-Length body is read, so a chunked request body is left unread, unlike
            // an HTTP/1.1 server, which must accept chunked coding.
            respond(out, headers.getOrDefault("host", "").replaceAll(":\\d+$", ""), request[1],
                    new String(content, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // a client that only checked the port is up, or went away
        }
    }

    static String line(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') bytes.write(c);
        return bytes.toString("UTF-8");
    }

    static void respond(OutputStream out, String host, String target, String body) {
        try {
            int mark = target.indexOf('?');
            String path = mark < 0 ? target : target.substring(0, mark);
            Map<String, String> q = query(mark < 0 ? null : target.substring(mark + 1));
            Object answer;
            switch (host) {
                case "api.vk.com": answer = vk(path, q); break;
                case "tlgrm.ru": answer = path.equals("/stickers") ? tlgrmPage(q) : null; break;
                case "your-algolia-app-id-dsn.algolia.net":
                    answer = path.equals("/1/indexes/stickers/query") ? algolia(new JSONObject(body)) : null;
                    break;
                case "sticker-db.example": answer = firebase(path, q); break;
                case "api.reserve-host.example": answer = reserve(path, q); break;
                case "reports.example": answer = reports(path, q, body); break;
                case "files.example":
                case "state.example": answer = data.getJSONObject("server_state"); break;
                case "st.tlgrm.ru":
                case "pp.userapi.com":
                case "i6.imageban.ru": answer = png(path); break;
                default: answer = null;
            }
            if (answer == null) {
                send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof byte[]) {
                send(out, 200, "image/png", (byte[]) answer);
            } else {
                send(out, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(out, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    // ---- api.vk.com ----

    static Object vk(String path, Map<String, String> q) throws Exception {
        // access_token and v are ignored here, though the VK API requires them.
        String owner = q.getOrDefault("owner_id", "");
        JSONArray wall = data.getJSONObject("vk").optJSONArray(owner);
        if (wall == null) {
            return new JSONObject().put("error", new JSONObject().put("error_code", 100)
                    .put("error_msg", "One of the parameters specified was missing or invalid: owner_id"));
        }
        List<JSONObject> posts = newestFirst(wall, owner);
        if (path.equals("/method/wall.search")) {
            posts = matching(posts, q.getOrDefault("query", ""));
        } else if (!path.equals("/method/wall.get")) {
            // An unknown method gets HTTP 404 here, where VK answers with an error object in the
            // JSON body.
            return null;
        }
        return new JSONObject().put("response", page(posts, q, 20));
    }

    /** the group's posts with owner_id set, newest first */
    static List<JSONObject> newestFirst(JSONArray wall, String owner) throws Exception {
        List<JSONObject> posts = new ArrayList<>();
        for (int i = 0; i < wall.length(); i++) {
            posts.add(new JSONObject(wall.getJSONObject(i).toString()).put("owner_id", Long.parseLong(owner)));
        }
        posts.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        return posts;
    }

    /** posts whose text (or a repost's text) holds the query, case-insensitively */
    static List<JSONObject> matching(List<JSONObject> posts, String query) {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject post : posts) {
            StringBuilder text = new StringBuilder(post.optString("text"));
            JSONArray copies = post.optJSONArray("copy_history");
            for (int i = 0; copies != null && i < copies.length(); i++) {
                text.append('\n').append(copies.optJSONObject(i).optString("text"));
            }
            if (!needle.isEmpty() && text.toString().toLowerCase(Locale.ROOT).contains(needle)) found.add(post);
        }
        return found;
    }

    /** {"count": all, "items": [offset, offset + count)} */
    static JSONObject page(List<JSONObject> posts, Map<String, String> q, int defaultCount) throws Exception {
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        // count is not capped here, unlike VK's wall.get, which allows at most 100.
        int count = Integer.parseInt(q.getOrDefault("count", String.valueOf(defaultCount)));
        JSONArray items = new JSONArray();
        for (int i = Math.max(offset, 0); i < posts.size() && i < offset + count; i++) items.put(posts.get(i));
        return new JSONObject().put("count", posts.size()).put("items", items);
    }

    // ---- tlgrm.ru and its search index ----

    /** oldest first, so the last page holds the newest packs; pages below 1 give page 1 */
    static List<JSONObject> tlgrmPacks() throws Exception {
        JSONArray packs = data.getJSONObject("tlgrm").getJSONArray("packs");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < packs.length(); i++) list.add(packs.getJSONObject(i));
        list.sort((a, b) -> a.optString("created_at").compareTo(b.optString("created_at")));
        return list;
    }

    static Object tlgrmPage(Map<String, String> q) throws Exception {
        List<JSONObject> packs = tlgrmPacks();
        int perPage = data.getJSONObject("tlgrm").getInt("per_page");
        int lastPage = Math.max(1, (packs.size() + perPage - 1) / perPage);
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * perPage; i < packs.size() && i < page * perPage; i++) items.put(packs.get(i));
        return new JSONObject().put("current_page", page).put("last_page", lastPage)
                .put("per_page", perPage).put("total", packs.size()).put("data", items);
    }

    static Object algolia(JSONObject request) throws Exception {
        Map<String, String> params = query(request.optString("params"));
        String needle = params.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        // The page parameter is ignored, so only the first page of hits comes back, and the answer
        // lacks Algolia's page, nbPages and query fields.
        int hitsPerPage = Integer.parseInt(params.getOrDefault("hitsPerPage", "20"));
        JSONArray hits = new JSONArray();
        int found = 0;
        for (JSONObject pack : tlgrmPacks()) {
            String name = pack.optString("name"), nameEn = pack.optString("name_en");
            // An empty query matches nothing here, whereas Algolia returns all records for an
            // empty query.
            if (needle.isEmpty() || !(name.toLowerCase(Locale.ROOT).contains(needle)
                    || nameEn.toLowerCase(Locale.ROOT).contains(needle))) continue;
            if (found++ >= hitsPerPage) continue;
            hits.put(new JSONObject().put("name", name).put("name_en", nameEn).put("link", pack.optString("link"))
                    .put("uuid", pack.optString("uuid")).put("external", false)
                    .put("_highlightResult", new JSONObject()
                            .put("name", new JSONObject().put("value", highlight(name, needle)))
                            .put("name_en", new JSONObject().put("value", highlight(nameEn, needle)))));
        }
        return new JSONObject().put("hits", hits).put("nbHits", found).put("hitsPerPage", hitsPerPage);
    }

    static String highlight(String text, String needle) {
        int at = text.toLowerCase(Locale.ROOT).indexOf(needle);
        if (at < 0) return text;
        return text.substring(0, at) + "<em>" + text.substring(at, at + needle.length()) + "</em>"
                + text.substring(at + needle.length());
    }

    // ---- sticker-db.example (Firebase REST) ----

    static Object firebase(String path, Map<String, String> q) throws Exception {
        JSONObject db = data.getJSONObject("firebase");
        if (!path.endsWith(".json")) return null;
        // Only top-level names resolve: /a/b.json looks up a key a/b and answers null, where
        // Firebase walks the path.
        String name = path.substring(1, path.length() - 5);
        if (!db.has(name)) return "null";
        JSONObject collection = db.getJSONObject(name);
        // Quotes are stripped, so an unquoted orderBy is accepted here; Firebase wants the key as
        // a quoted JSON string and refuses it otherwise.
        String orderBy = q.getOrDefault("orderBy", "").replace("\"", "");
        if (orderBy.isEmpty()) return collection;
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = collection.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject entry = collection.getJSONObject(key);
            // Only numbers are compared. An entry without the field gets NaN from optDouble, so
            // startAt keeps it and the sort puts it last. Firebase orders children lacking the key
            // first, and a numeric startAt leaves them out.
            if (q.containsKey("startAt") && entry.optDouble(orderBy) < Double.parseDouble(q.get("startAt"))) continue;
            keys.add(key);
        }
        keys.sort((a, b) -> Double.compare(collection.optJSONObject(a).optDouble(orderBy),
                collection.optJSONObject(b).optDouble(orderBy)));
        if (q.containsKey("limitToFirst")) {
            keys = keys.subList(0, Math.min(keys.size(), Integer.parseInt(q.get("limitToFirst"))));
        }
        if (q.containsKey("limitToLast")) {
            keys = keys.subList(Math.max(0, keys.size() - Integer.parseInt(q.get("limitToLast"))), keys.size());
        }
        JSONObject result = new JSONObject();
        for (String key : keys) result.put(key, collection.get(key));
        return result;
    }

    // ---- api.reserve-host.example ----

    /** the VK groups' posts, newest first */
    static List<JSONObject> reservePosts() throws Exception {
        List<JSONObject> all = new ArrayList<>();
        JSONObject vk = data.getJSONObject("vk");
        for (Iterator<String> it = vk.keys(); it.hasNext(); ) {
            String owner = it.next();
            all.addAll(newestFirst(vk.getJSONArray(owner), owner));
        }
        all.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        return all;
    }

    static Object reserve(String path, Map<String, String> q) throws Exception {
        switch (path) {
            case "/stickers/get": return page(reservePosts(), q, 50);
            case "/stickers/search": return page(matching(reservePosts(), q.getOrDefault("query", "")), q, 100);
            case "/stickers/get_pinned_post":
                return data.getJSONObject("firebase").getJSONObject("stickers_app_params").getJSONObject("pinned_post");
            case "/stickers/report":
                if (q.getOrDefault("id", "").isEmpty()) return new JSONObject().put("result", false).put("msg", "no id");
                record("reports", new JSONObject(q).toString());
                return new JSONObject().put("result", true);
            default: return null;
        }
    }

    // ---- reports.example ----

    /** a suggestion naming a pack already in the catalogue is refused */
    static Object reports(String path, Map<String, String> q, String body) throws Exception {
        if (path.equals("/reports/crash_report.php")) {
            record("crashes", body.replace('\n', ' '));
            return new JSONObject().put("result", true);
        }
        if (!path.equals("/log/tg_request.php")) return null;
        String msg = q.getOrDefault("msg", "");
        String link = msg.replaceAll("(?s).*/addstickers/([A-Za-z0-9_]+).*", "$1");
        if (link.equals(msg)) {
            return new JSONObject().put("result", false).put("msg", "No sticker pack link in the message");
        }
        if (raw.contains("/addstickers/" + link + "\"") || raw.contains("\"" + link + "\"")) {
            return new JSONObject().put("result", false).put("msg", "This sticker pack is already in the catalogue");
        }
        record("suggestions", new JSONObject(q).toString());
        return new JSONObject().put("result", true).put("msg", "");
    }

    static synchronized void record(String name, String line) throws Exception {
        try (FileWriter w = new FileWriter(new File(records, name + ".log"), true)) {
            w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line + "\n");
        }
    }

    // ---- images ----

    /** a 64 x 64 PNG of one colour chosen from the path */
    static byte[] png(String path) throws Exception {
        if (!path.endsWith(".png")) return null;
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xffff) / 65535f, 0.55f, 0.9f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- plumbing ----

    static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    static void send(OutputStream out, int status, String type, byte[] body) throws Exception {
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }
}
