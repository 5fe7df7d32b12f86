/*
 * Stand-in for the panel server (not part of the app): serves what the app calls, for tests and the start command.
 *
 * HTTP on 127.0.0.1:<port>: /mobile-tools/ (health), /server/s_service.php?op=sms_gateway_app (GET poll, POST acks),
 * /server/s_service.php?op=sms_gateway_inbox (POST received SMS), /stub/received (read-back, plain text).
 * HTTPS on another loopback port, self-signed certificate made at run time: /update/manifest.json, /update/app.apk.
 * Standalone: java stubs/panel/PanelStub.java <port> [queue-file]   (queue-file lines: identifier;id;number;message)
 */
package panel;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

public final class PanelStub {
    private static final Charset UTF8 = StandardCharsets.UTF_8;

    private record Sms(long id, String number, String message, String kind, String destOper) {}

    private record Reply(int code, String type, byte[] body) {
        static Reply text(int code, String type, String body) { return new Reply(code, type + "; charset=utf-8", body.getBytes(UTF8)); }
    }

    private final ExecutorService pool;
    private final HttpServer http;
    private final HttpsServer https;
    private final SSLSocketFactory trust;
    private volatile boolean verbose; // standalone: print what arrives

    // State, guarded by "this".
    private final Map<String, List<Sms>> queue = new HashMap<>();
    private final Set<String> done = new HashSet<>(); // identifier + "/" + id of acked SMS
    private final Map<String, String> cfg = new HashMap<>(), cmd = new HashMap<>(), warn = new HashMap<>(); // cfg: JSON object
    private final List<Map<String, String>> acks = new ArrayList<>(), inbox = new ArrayList<>(), polls = new ArrayList<>();
    private final List<String> received = new ArrayList<>(); // one line per ack / inbox SMS
    private String manifest; // null until publishUpdate
    private byte[] apk;

    public PanelStub(int port) throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "panel-stub"); t.setDaemon(true); return t; });
        byte[] seed = new byte[16];
        new SecureRandom().nextBytes(seed);
        char[] pw = HexFormat.of().formatHex(seed).toCharArray(); // random keystore password
        KeyStore ks = selfSignedKeyStore(pw), ts = KeyStore.getInstance("PKCS12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        ts.load(null, null);
        ts.setCertificateEntry("panel-stub", ks.getCertificate("stub"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        trust = tls(null, tmf.getTrustManagers()).getSocketFactory();

        https = HttpsServer.create(new InetSocketAddress(lo, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(kmf.getKeyManagers(), null)));
        https.createContext("/", ex -> handle(ex, true));
        https.setExecutor(pool);
        http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        http.createContext("/", ex -> handle(ex, false));
        http.setExecutor(pool);
        https.start();
        http.start();
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
    public String manifestUrl() { return httpsBase() + "/update/manifest.json"; }

    public synchronized void queueSms(String identifier, long id, String number, String message, String kind, String destOper) {
        queue.computeIfAbsent(identifier, k -> new ArrayList<>()).add(new Sms(id, number, message, kind, destOper));
    }

    public synchronized void setCfg(String identifier, String key, int appVc, String appVn, String url) {
        cfg.put(identifier, "{\"key\":" + quote(key) + ",\"app_vc\":" + appVc + ",\"app_vn\":" + quote(appVn) + ",\"url\":" + quote(url) + "}");
    }

    public synchronized void setCmd(String identifier, String cmd) { this.cmd.put(identifier, cmd); }
    public synchronized void setWarn(String identifier, String warn) { this.warn.put(identifier, warn); }

    public synchronized void publishUpdate(int versionCode, String versionName, byte[] apk, String sha256, String apkUrl) {
        this.apk = apk.clone();
        if (sha256 == null) {
            try { sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)); }
            catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        }
        if (apkUrl == null) apkUrl = httpsBase() + "/update/app.apk";
        manifest = "{\"versionCode\":" + versionCode + ",\"versionName\":" + quote(versionName)
                + ",\"url\":" + quote(apkUrl) + ",\"sha256\":" + quote(sha256) + "}";
    }

    public synchronized List<Map<String, String>> acks() { return copy(acks); }
    public synchronized List<Map<String, String>> inbox() { return copy(inbox); }
    public synchronized List<Map<String, String>> polls() { return copy(polls); }
    public javax.net.ssl.SSLSocketFactory trustFactory() { return trust; }

    public void stop() { http.stop(0); https.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: java stubs/panel/PanelStub.java <port> [queue-file]   (lines: identifier;id;number;message)");
            System.exit(2);
        }
        try {
            PanelStub stub = new PanelStub(Integer.parseInt(args[0]));
            stub.verbose = true;
            stub.publishUpdate(0, "none", new byte[0], null, null); // placeholder: never newer than an installed app
            for (String line : args.length > 1 ? Files.readAllLines(Path.of(args[1]), UTF8) : List.<String>of()) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split(";", 4);
                if (f.length < 4) { System.out.println("skipping bad queue line: " + line); continue; }
                stub.queueSms(f[0].trim(), Long.parseLong(f[1].trim()), f[2].trim(), f[3], "", "");
                System.out.println("queued for " + f[0].trim() + ": id=" + f[1].trim() + " number=" + f[2].trim());
            }
            System.out.println("panel stub at " + stub.baseUrl() + ", update manifest at " + stub.manifestUrl());
            Thread.currentThread().join(); // run until killed
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    // ---- request handling ----

    private void handle(HttpExchange ex, boolean secure) {
        Reply r;
        try {
            r = route(ex, secure);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) { // malformed JSON / form
            r = Reply.text(400, "text/plain", "bad request: " + e.getMessage());
        } catch (Exception e) { // a stub bug: show it
            e.printStackTrace();
            r = Reply.text(500, "text/plain", String.valueOf(e));
        }
        try (ex) {
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
            ex.getResponseBody().write(r.body());
        } catch (IOException e) {
            System.err.println("panel stub: could not answer " + ex.getRequestURI() + ": " + e);
        }
    }

    private Reply route(HttpExchange ex, boolean secure) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String op = !secure && path.equals("/server/s_service.php") ? q.getOrDefault("op", "") : "";
        if (secure && path.equals("/update/manifest.json")) {
            synchronized (this) { if (manifest != null) return Reply.text(200, "application/json", manifest); }
        } else if (secure && path.equals("/update/app.apk")) {
            synchronized (this) { if (apk != null) return new Reply(200, "application/vnd.android.package-archive", apk); }
        } else if (!secure && path.startsWith("/mobile-tools")) {
            return Reply.text(200, "text/plain", "ok");
        } else if (op.equals("sms_gateway_app") && method.equals("GET")) {
            return Reply.text(200, "application/json", poll(q));
        } else if (op.equals("sms_gateway_app") && method.equals("POST")) {
            return Reply.text(200, "application/json", ack(body(ex)));
        } else if (op.equals("sms_gateway_inbox") && method.equals("POST")) {
            receiveInbox(form(body(ex)));
            return Reply.text(200, "text/plain", "OK");
        } else if (!secure && path.equals("/stub/received") && method.equals("GET")) {
            synchronized (this) { return Reply.text(200, "text/plain", received.isEmpty() ? "" : String.join("\n", received) + "\n"); }
        }
        return Reply.text(404, "text/plain", "not found: " + method + " " + ex.getRequestURI());
    }

    private synchronized String poll(Map<String, String> q) {
        polls.add(q);
        if (verbose) System.out.println("poll " + line(q));
        String id = q.getOrDefault("identifier", "");
        StringJoiner sms = new StringJoiner(",", "[", "]");
        for (Sms s : queue.getOrDefault(id, List.of())) {
            if (done.contains(id + "/" + s.id())) continue;
            sms.add("{\"id\":" + s.id() + ",\"ref\":" + quote(String.valueOf(s.id())) + ",\"number\":" + quote(s.number())
                    + ",\"message\":" + quote(s.message()) + ",\"kind\":" + quote(s.kind()) + ",\"dest_oper\":" + quote(s.destOper()) + "}");
        }
        String c = cfg.containsKey(id) ? ",\"cfg\":" + cfg.get(id) : "";
        return "{\"v\":3,\"sms\":" + sms + c + ",\"cmd\":" + quote(cmd.remove(id)) + ",\"warn\":" + quote(warn.get(id)) + "}";
    }

    private synchronized String ack(String body) {
        if (!(new Json(body).parse() instanceof Map<?, ?> m)) throw new IllegalArgumentException("body is not a JSON object");
        String identifier = str(m.get("identifier"));
        StringJoiner ids = new StringJoiner(",", "{\"done\":[", "]}");
        for (Object o : m.get("acks") instanceof List<?> list ? list : List.of()) {
            if (!(o instanceof Map<?, ?> a)) continue;
            Map<String, String> rec = new LinkedHashMap<>();
            if (identifier != null) rec.put("identifier", identifier);
            for (String k : List.of("id", "r", "e", "c")) if (a.get(k) != null) rec.put(k, str(a.get(k)));
            record(acks, "ack", rec);
            String id = rec.get("id");
            if (id == null) continue;
            done.add(identifier + "/" + id);
            ids.add(id.matches("-?\\d+") ? id : quote(id));
        }
        return ids.toString();
    }

    private synchronized void receiveInbox(Map<String, String> f) {
        Map<String, String> rec = new LinkedHashMap<>();
        for (String k : List.of("identifier", "from", "message")) if (f.containsKey(k)) rec.put(k, f.get(k));
        record(inbox, "inbox", rec);
    }

    private void record(List<Map<String, String>> list, String what, Map<String, String> rec) { // caller holds the lock
        list.add(rec);
        received.add(what + " " + line(rec));
        if (verbose) System.out.println(what + " " + line(rec));
    }

    // ---- helpers ----

    private String httpsBase() { return "https://127.0.0.1:" + https.getAddress().getPort(); }
    private static String body(HttpExchange ex) throws IOException { return new String(ex.getRequestBody().readAllBytes(), UTF8); }
    private static String str(Object o) { return o == null ? null : o.toString(); }

    /** Decodes a query string or form-urlencoded body; later duplicates win. */
    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!pair.isEmpty()) m.put(URLDecoder.decode(kv[0], UTF8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF8) : "");
        }
        return m;
    }

    /** "k=v k=v" on one line (backslashes and line breaks escaped). */
    private static String line(Map<String, String> m) {
        StringJoiner j = new StringJoiner(" ");
        m.forEach((k, v) -> j.add(k + "=" + v.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r")));
        return j.toString();
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> l) {
        return l.stream().<Map<String, String>>map(LinkedHashMap::new).toList();
    }

    /** JSON string literal (quote, backslash and control chars escaped); null is written as "". */
    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : (s == null ? "" : s).toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    /** Runs the JDK's keytool to make an RSA key + self-signed certificate for 127.0.0.1/localhost. */
    private static KeyStore selfSignedKeyStore(char[] pw) throws Exception {
        Path dir = Files.createTempDirectory("panelstub"), file = dir.resolve("stub.p12"); // private dir; keytool creates the file
        try {
            ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", file.toString(), "-storepass:env", "PANELSTUB_PW", "-keypass:env", "PANELSTUB_PW", "-noprompt");
            pb.environment().put("PANELSTUB_PW", new String(pw)); // not on the command line
            Process p = pb.redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), UTF8);
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) throw new IOException("keytool failed: " + out);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) { ks.load(in, pw); }
            return ks;
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
        }
    }

    /** TLS context from the JDK's own provider when present (test runners may install another one first). */
    private static SSLContext tls(KeyManager[] km, TrustManager[] tm) throws Exception {
        SSLContext c;
        try { c = SSLContext.getInstance("TLS", "SunJSSE"); } catch (NoSuchProviderException e) { c = SSLContext.getInstance("TLS"); }
        c.init(km, tm, null);
        return c;
    }

    /** Just enough JSON: objects, arrays, strings; numbers/true/false kept as their text, null as null. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object parse() {
            Object v = value();
            if (i != s.length()) throw err("trailing data");
            return v;
        }

        private Object value() { // leaves i after the value and any whitespace
            ws();
            if (i >= s.length()) throw err("unexpected end");
            char c = s.charAt(i);
            int start = i;
            Object v;
            if (c == '"') v = string();
            else if (c == '{' || c == '[') {
                boolean obj = c == '{';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (!eat(obj ? '}' : ']')) {
                    do { if (obj) { ws(); String k = string(); ws(); expect(':'); m.put(k, value()); } else l.add(value()); }
                    while (eat(','));
                    expect(obj ? '}' : ']');
                }
                v = obj ? m : l;
            } else {
                while (i < s.length() && "+-.0123456789eEtrufalsn".indexOf(s.charAt(i)) >= 0) i++;
                if (start == i) throw err("unexpected '" + c + "'");
                v = s.substring(start, i).equals("null") ? null : s.substring(start, i);
            }
            ws();
            return v;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw err("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append("btnfr".indexOf(e) >= 0 ? "\b\t\n\f\r".charAt("btnfr".indexOf(e)) : e); // else \" \\ \/
            }
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private boolean eat(char c) { return i < s.length() && s.charAt(i) == c && ++i > 0; }
        private void expect(char c) { if (!eat(c)) throw err("expected '" + c + "'"); }
        private IllegalArgumentException err(String m) { return new IllegalArgumentException("bad JSON at " + i + ": " + m); }
    }
}
