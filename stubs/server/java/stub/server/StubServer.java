// Stand-in of the app's compliance server (stubs/server): plain HTTP on 127.0.0.1, settings from
// stubs/keys.properties (the same file the keys stand-in reads). JSON POSTs are decrypted and
// answered as the app's EncryptionHelper does it; uploads, file GETs and downloads go to Api.
// Start: mvn -q test-compile exec:java -Dexec.mainClass=stub.server.StubServer -Dexec.classpathScope=test
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

/**
 * Runs a loopback HTTP server with one handler: GETs are answered from api.file (404 when it
 * returns null), multipart bodies or a data= query go to upload, and every other request goes to
 * post. post collects candidate AES keys, which are the base64 key in the obsanex_info header if
 * present, otherwise the caller's bound session key, the api's live keys and the salt key. It
 * tries each key until the body decrypts to a JSON array, encrypts the reply with the salt, the
 * bound key or the key that worked, and answers 401 if no key fits. Settings are loaded once from
 * the keys file, and keys.* system properties override them.
 */
public final class StubServer {
    private static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;
    private static Properties settings;

    private final HttpServer http;
    final Api api;

    private StubServer(int port) throws IOException {
        api = new Api();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last one-time password the server issued to this user name, or null. */
    public String otp(String userName) {
        return api.lastOtp(userName);
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(URI.create(setting("client_host")).getPort());
        System.out.println("Compliance server stand-in on http://127.0.0.1:" + s.port() + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    // ---- settings ----

    static synchronized String setting(String name) {
        if (settings == null) {
            settings = new Properties();
            String file = System.getProperty("keys.file", "stubs/keys.properties");
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        return System.getProperty("keys." + name, settings.getProperty(name, ""));
    }

    // ---- crypto, as the app's EncryptionHelper ----

    static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance(setting("algorithm_mode"));
        c.init(mode, new SecretKeySpec(key, setting("algorithm")), new IvParameterSpec(new byte[16]));
        return c.doFinal(data);
    }

    /** Android's Base64.DEFAULT: lines of 76 characters, each ended by a line feed. */
    static String b64(byte[] data) {
        String s = Base64.getEncoder().encodeToString(data);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i += 76) b.append(s, i, Math.min(s.length(), i + 76)).append('\n');
        return b.toString();
    }

    static byte[] unb64(String s) {
        return Base64.getDecoder().decode(s.replaceAll("\\s", ""));
    }

    static String encrypt(byte[] key, String plain) {
        try {
            return b64(aes(Cipher.ENCRYPT_MODE, key, plain.getBytes(UTF8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String decrypt(byte[] key, String text) {
        try {
            return new String(aes(Cipher.DECRYPT_MODE, key, unb64(text)), UTF8);
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] key(String name) {
        return setting(name).getBytes(UTF8);
    }

    // ---- HTTP ----

    private void serve(HttpExchange x) throws IOException {
        try {
            String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            if ("GET".equals(x.getRequestMethod())) {
                String path = URLDecoder.decode(x.getRequestURI().getRawPath().replace("+", "%2B"), "UTF-8");
                byte[] file = api.file(path);
                if (file == null) send(x, 404, "text/plain", "not found".getBytes(UTF8));
                else send(x, 200, mime(path), file);
            } else if (type.startsWith("multipart/") || String.valueOf(x.getRequestURI().getRawQuery()).contains("data=")) {
                upload(x, type);
            } else {
                post(x);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
        } finally {
            x.close();
        }
    }

    private void post(HttpExchange x) throws Exception {
        String body = new String(x.getRequestBody().readAllBytes(), UTF8);
        String info = x.getRequestHeaders().getFirst(Text.t("obsanex_info"));
        String caller = x.getRequestHeaders().getFirst(Text.t("caller_name"));
        Api.Session bound = api.byForm(caller);
        byte[] salt = key("salt_key");
        List<byte[]> keys = new ArrayList<>();
        if (info != null && !info.isBlank()) {
            keys.add(unb64(info));
        } else {
            if (bound != null) keys.add(bound.key);
            keys.addAll(api.liveKeys());
            keys.add(salt);
        }
        for (byte[] k : keys) {
            String plain = decrypt(k, body);
            JSONArray env;
            try {
                env = plain == null ? null : new JSONArray(plain);
            } catch (Exception e) {
                env = null;
            }
            if (env == null) continue;
            Api.Reply r = api.handle(env, k);
            if (r.raw != null) {
                send(x, r.code, "text/plain", r.raw.getBytes(UTF8));
            } else {
                byte[] out = Arrays.equals(k, salt) ? salt : bound != null ? bound.key : k;
                send(x, 200, "text/plain", encrypt(out, r.json.toString()).getBytes(UTF8));
            }
            return;
        }
        send(x, 401, "text/plain", Text.t("invalid_session").getBytes(UTF8));
    }

    private void upload(HttpExchange x, String type) throws IOException {
        String query = String.valueOf(x.getRequestURI().getRawQuery());
        int at = query.indexOf("data=");
        String data = at < 0 ? "" : URLDecoder.decode(query.substring(at + 5).replace("+", "%2B"), "UTF-8");
        Map<String, byte[]> parts = parts(x.getRequestBody().readAllBytes(), type);
        String answer;
        try {
            answer = api.upload(new JSONArray(new String(unb64(data), UTF8)), parts);
        } catch (Exception e) {
            answer = "invalid request";
        }
        send(x, "success".equals(answer) ? 200 : 400, "text/plain", answer.getBytes(UTF8));
    }

    /** The file parts of a multipart/form-data body, by file name (or part name). */
    private static Map<String, byte[]> parts(byte[] body, String type) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String boundary = type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] sep = ("--" + boundary).getBytes(UTF8);
        int start = indexOf(body, sep, 0);
        while (start >= 0) {
            int head = start + sep.length + 2;
            int next = indexOf(body, sep, head);
            int split = indexOf(body, "\r\n\r\n".getBytes(UTF8), head);
            if (next < 0 || split < 0 || split > next) break;
            String headers = new String(body, head, split - head, UTF8);
            String name = headers.replaceAll("(?is).*?filename=\"([^\"]*)\".*", "$1");
            if (name.equals(headers)) name = headers.replaceAll("(?is).*?name=\"([^\"]*)\".*", "$1");
            if (!name.equals(headers)) parts.put(name, Arrays.copyOfRange(body, split + 4, next - 2));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String mime(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "pdf": return "application/pdf";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
