/*
 * Replacements, on this machine, for the servers the app asks: the script server (scripts.example,
 * raw.github.com) serves the files of a folder, and Google Drive v2 (www.googleapis.com) is a small
 * working Drive that keeps what is uploaded in a folder. stubs/hosts routes those names to 127.0.0.1,
 * where one https server listens on 443 with the key that build/resources.sh made.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class StubServers {
    /** The folder the script server serves. */
    public static volatile File scripts;
    /** The folder Drive keeps its accounts in, one folder each. */
    public static volatile File drive;
    /** The quota of every Drive account. */
    public static volatile long quotaBytesTotal = 15L << 30;

    private static HttpsServer server;
    private static final Map<String, File> folders = new HashMap<>();
    private static final Map<String, File> uploads = new HashMap<>();
    private static int next;

    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServers::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
            if (host.equals("www.googleapis.com"))
                drive(ex);
            else
                file(ex);
        } catch (RuntimeException e) {
            send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void file(HttpExchange ex) throws IOException {
        File f = new File(scripts, ex.getRequestURI().getPath());
        if (f.isFile())
            send(ex, 200, Files.readAllBytes(f.toPath()));
        else
            send(ex, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    private static synchronized void drive(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            send(ex, 401, "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Any bearer token is accepted and names the account's folder, while Google's Drive checks
        // the token and answers 401 for one it rejects.
        File account = new File(drive, auth.substring(7));
        account.mkdirs();
        String path = ex.getRequestURI().getPath();
        String query = String.valueOf(ex.getRequestURI().getQuery());
        String method = ex.getRequestMethod();
        if (method.equals("GET") && path.equals("/drive/v2/about")) {
            JsonObject about = new JsonObject();
            about.addProperty("quotaBytesTotal", String.valueOf(quotaBytesTotal));
            about.addProperty("quotaBytesUsedAggregate", String.valueOf(used(account)));
            json(ex, 200, about);
        } else if (method.equals("POST") && path.equals("/drive/v2/files")) {
            JsonObject body = body(ex);
            // Every file made through this call becomes a folder whatever its mimeType, while
            // Drive makes the kind of file the metadata asks for.
            File dir = new File(parent(account, body), body.get("title").getAsString());
            dir.mkdirs();
            String id = "folder" + (++next);
            folders.put(id, dir);
            body.addProperty("id", id);
            json(ex, 200, body);
        } else if (method.equals("POST") && path.equals("/upload/drive/v2/files") && query.contains("uploadType=resumable")) {
            JsonObject body = body(ex);
            String id = "upload" + (++next);
            File f = new File(parent(account, body), body.get("title").getAsString());
            new RandomAccessFile(f, "rw").setLength(0);
            uploads.put(id, f);
            ex.getResponseHeaders().add("Location", "https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable&upload_id=" + id);
            send(ex, 200, new byte[0]);
        } else if (method.equals("PUT") && path.equals("/upload/drive/v2/files") && uploads.containsKey(query.replaceAll(".*upload_id=", ""))) {
            File f = uploads.get(query.replaceAll(".*upload_id=", ""));
            // Content-Range: bytes FIRST-LAST/TOTAL, or bytes */TOTAL with no bytes
            String range = ex.getRequestHeaders().getFirst("Content-Range").substring(6);
            byte[] data = in(ex).readAllBytes();
            String total = range.substring(range.indexOf('/') + 1);
            long end = 0;
            if (!range.startsWith("*")) {
                long first = Long.parseLong(range.substring(0, range.indexOf('-')));
                try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
                    out.seek(first);
                    out.write(data);
                }
                end = first + data.length;
            }
            if (!total.equals("*") && end >= Long.parseLong(total)) {
                JsonObject file = new JsonObject();
                file.addProperty("id", "file" + (++next));
                file.addProperty("title", f.getName());
                file.addProperty("fileSize", String.valueOf(f.length()));
                json(ex, 200, file);
            } else {
                ex.getResponseHeaders().add("Range", "bytes=0-" + (end - 1));
                send(ex, 308, new byte[0]);
            }
        } else {
            // Drive serves many more calls, such as listing, getting and deleting files; this stub
            // answers 404 to all of them.
            send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static File parent(File account, JsonObject body) {
        JsonArray parents = body.getAsJsonArray("parents");
        if (parents != null && parents.size() > 0) {
            File dir = folders.get(parents.get(0).getAsJsonObject().get("id").getAsString());
            if (dir != null)
                return dir;
        }
        return account;
    }

    private static long used(File f) {
        if (f.isFile())
            return f.length();
        long sum = 0;
        File[] files = f.listFiles();
        if (files != null)
            for (File c : files)
                sum += used(c);
        return sum;
    }

    private static JsonObject body(HttpExchange ex) {
        return new Gson().fromJson(new InputStreamReader(in(ex), StandardCharsets.UTF_8), JsonObject.class);
    }

    private static InputStream in(HttpExchange ex) {
        try {
            boolean gzip = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"));
            return gzip ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void json(HttpExchange ex, int code, JsonObject o) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        send(ex, code, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Each connection serves one exchange: the JDK's https server can miss a reused connection's next request. */
    private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
    }
}
