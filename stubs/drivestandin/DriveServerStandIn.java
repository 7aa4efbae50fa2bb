package drivestandin;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Google Drive v3 REST service: an HTTP server on 127.0.0.1 that serves a local
 * folder as a signed-in user's Drive, for the real Drive client (the app's root-URL setting
 * "kGDriveRootURL" points the client at url()). It answers files.get (the folder itself is
 * "root", other ids name a path below it; alt=media sends the content), files.list by parent
 * with page tokens, and files.create (a folder, or a file through a resumable upload). Files
 * ending .gdoc, .gsheet or .gslides stand for Google-native items: listed under the Google types,
 * with no media. Requests without a bearer token are refused with 401.
 * Run alone with: java -cp target/classes:DEPENDENCIES drivestandin.DriveServerStandIn FOLDER [port]
 */
public class DriveServerStandIn {

    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String[][] NATIVE = {{".gdoc", "document"}, {".gsheet", "spreadsheet"}, {".gslides", "presentation"}};
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();

    private final HttpServer server;
    private final java.io.File root;
    private final Map<String, File> uploads = new ConcurrentHashMap<>();

    public DriveServerStandIn(java.io.File folder, int port) throws IOException {
        root = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The Drive id of a file or folder below the served folder. */
    public String idOf(java.io.File file) throws IOException {
        String path = root.toPath().relativize(file.getCanonicalFile().toPath()).toString();
        // An id is the path itself, so renaming or moving a file gives it a new id, while a real
        // Drive id stays with the file; the top folder also answers with the id "root", where the
        // real service gives the folder's own id.
        return path.isEmpty() ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    private java.io.File fileOf(String id) throws IOException {
        if (id.equals("root")) return root;
        String path;
        try {
            path = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        java.io.File file = new java.io.File(root, path).getCanonicalFile();
        return file.toPath().startsWith(root.toPath()) && file.exists() ? file : null;
    }

    private File describe(java.io.File file) throws IOException {
        // Every answer carries all of these fields, because the fields parameter, by which the
        // real service trims its answer, is never read.
        File item = new File().setId(idOf(file)).setName(file.getName())
                .setModifiedTime(new DateTime(file.lastModified()));
        if (!file.equals(root)) item.setParents(Collections.singletonList(idOf(file.getParentFile())));
        if (file.isDirectory()) return item.setName(file.equals(root) ? "My Drive" : file.getName()).setMimeType(FOLDER);
        for (String[] kind : NATIVE) {
            if (file.getName().endsWith(kind[0])) {
                String name = file.getName();
                return item.setName(name.substring(0, name.length() - kind[0].length())).setMimeType("application/vnd.google-apps." + kind[1]);
            }
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return item.setMimeType(type != null ? type : "application/octet-stream").setSize(file.length());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                error(exchange, 401, "authError", "Login Required.");
                return;
            }
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (path.startsWith("/drive/v3/files/") && method.equals("GET")) {
                get(exchange, URLDecoder.decode(path.substring("/drive/v3/files/".length()), StandardCharsets.UTF_8), query);
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                list(exchange, query);
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                send(exchange, 200, "application/json", JSON.toByteArray(create(parse(exchange), null)));
            } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
                // Every POST here starts a resumable session whatever uploadType says; the real
                // service's multipart and media uploads are not understood.
                String session = Long.toHexString(System.nanoTime());
                uploads.put(session, parse(exchange));
                exchange.getResponseHeaders().set("Location", url() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
                send(exchange, 200, "application/json", new byte[0]);
            } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
                // The whole content must come in this one PUT: Content-Range chunks are not read,
                // and no 308 is ever sent.
                File created = create(uploads.remove(query.get("upload_id")), body(exchange));
                send(exchange, 200, "application/json", JSON.toByteArray(created));
            } else {
                error(exchange, 404, "notFound", "No such request: " + method + " " + path);
            }
        } catch (Exception e) {
            error(exchange, 500, "internalError", String.valueOf(e));
        }
    }

    private void get(HttpExchange exchange, String id, Map<String, String> query) throws IOException {
        java.io.File file = fileOf(id);
        if (file == null) {
            error(exchange, 404, "notFound", "File not found: " + id + ".");
            return;
        }
        File item = describe(file);
        if (!"media".equals(query.get("alt"))) {
            send(exchange, 200, "application/json", JSON.toByteArray(item));
        } else if (item.getMimeType().startsWith("application/vnd.google-apps.")) {
            error(exchange, 403, "fileNotDownloadable", "Only files with binary content can be downloaded. Use Export with Docs Editors files.");
        } else {
            send(exchange, 200, item.getMimeType(), Files.readAllBytes(file.toPath()));
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        // Only the first parent clause of q counts; other terms such as trashed = false or a mime
        // type are ignored, unlike the real service.
        Matcher parent = Pattern.compile("'([^']+)' in parents").matcher(query.getOrDefault("q", "'root' in parents"));
        java.io.File folder = parent.find() ? fileOf(parent.group(1)) : null;
        if (folder == null || !folder.isDirectory()) {
            error(exchange, 404, "notFound", "File not found: " + query.get("q") + ".");
            return;
        }
        java.io.File[] children = folder.listFiles();
        Arrays.sort(children, Comparator.comparing(java.io.File::getName));
        // A page token is the index of the first entry in the name-sorted list: with 250 entries
        // and page size 100, the tokens run 100, 200, then none. Real tokens are opaque.
        int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int end = Math.min(children.length, start + Integer.parseInt(query.getOrDefault("pageSize", "100")));
        List<File> page = new ArrayList<>();
        for (int i = start; i < end; i++) page.add(describe(children[i]));
        FileList list = new FileList().setFiles(page).setNextPageToken(end < children.length ? String.valueOf(end) : null);
        send(exchange, 200, "application/json", JSON.toByteArray(list));
    }

    /** Makes a folder (no content) or writes a file, in the first parent named or at the top. */
    private File create(File metadata, byte[] content) throws IOException {
        List<String> parents = metadata.getParents();
        java.io.File folder = fileOf(parents == null || parents.isEmpty() ? "root" : parents.get(0));
        // A file of the same name in that folder is overwritten, and a folder of the same name
        // fails the request, where the real service puts a second item beside it.
        java.io.File file = new java.io.File(folder, new java.io.File(metadata.getName()).getName());
        if (FOLDER.equals(metadata.getMimeType())) {
            if (!file.mkdir()) throw new IOException("Cannot create " + file);
        } else {
            Files.write(file.toPath(), content != null ? content : new byte[0]);
        }
        return describe(file);
    }

    private static File parse(HttpExchange exchange) throws IOException {
        return JSON.fromString(new String(body(exchange), StandardCharsets.UTF_8), File.class);
    }

    /** The request's content; the client gzips it. */
    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        return (gzip ? new GZIPInputStream(in) : in).readAllBytes();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void error(HttpExchange exchange, int code, String reason, String message) throws IOException {
        String body = "{\"error\":{\"code\":" + code + ",\"message\":" + JSON.toString(message)
                + ",\"errors\":[{\"domain\":\"global\",\"reason\":\"" + reason + "\",\"message\":" + JSON.toString(message) + "}]}}";
        send(exchange, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        DriveServerStandIn standIn = new DriveServerStandIn(new java.io.File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8086);
        System.out.println("Drive stand-in at " + standIn.url() + " serving " + standIn.root);
    }
}
