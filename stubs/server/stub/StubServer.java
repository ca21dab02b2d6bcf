/*
 * Stub server: a stand-in for every server the app calls at its fixed URLs, none of which exist.
 *  - sign-in (https api.service.example): loginApi, logoutApi, checkTicketApi — accounts from
 *    stubs/data/accounts.txt; tickets live in memory until logout.
 *  - app version (api.example appVersionApi) — stubs/data/version.txt.
 *  - notices feed (info.service.example /dlpro/?json=get_recent_posts) — stubs/data/notices.txt.
 *  - update count and newest patch (updateApi), daily and patch downloads (dataDownloadApi),
 *    initial database downloads (initialDataDownloadApi) on api.example, api.auction-data.example,
 *    dlapi.example, data-api.example and download.example (http and https) — from
 *    stubs/data/auction.txt, patches.txt, master.sql and auction.sql (the .dldb files are built
 *    with sqlite-jdbc into target/stub).
 *  - speed-test files on staging.example (initialDataDownloadApi.php, Master.dldb.zip,
 *    MV_DL_AUCTION_yyyyMMdd.txt.zip).
 * It listens on 127.0.0.1, port 80 (http) and 443 (https, a self-signed certificate made with
 * keytool at start for every name in stubs/hosts). Callers run with the working directory at the
 * project root and
 *   -Djdk.net.hosts.file=stubs/hosts
 *   -Djavax.net.ssl.trustStore=target/stub/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 * and call StubServer.start() (once per JVM; later calls do nothing), or run main().
 */
package stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static final String PASSWORD = "changeit";
    static final Path HOSTS = Paths.get("stubs", "hosts");
    static final Path KEYSTORE = StubData.OUT.resolve("keystore.p12");
    static final Path TRUSTSTORE = StubData.OUT.resolve("truststore.p12");
    static final Charset SJIS = Charset.forName("Shift_JIS");
    static final Pattern API = Pattern.compile("(?:/dlpapi|/sp)?/webapp/(\\w+)\\.php");
    static final Pattern STAGING_DAILY = Pattern.compile("/(MV_DL_AUCTION_(\\d{8})\\.txt)\\.zip");
    private static final String STARTED = "stub.server.started";

    private static boolean started;
    private static final Map<String, String> tickets = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private StubServer() {
    }

    /**
     * Starts the stub once per JVM. Under a sandboxing class loader (Robolectric) the copy of this
     * class in the system class loader is started instead, so that there is one server and
     * sqlite-jdbc runs outside the sandbox.
     */
    public static synchronized void start() {
        ClassLoader sys = ClassLoader.getSystemClassLoader();
        if (StubServer.class.getClassLoader() != sys) {
            try {
                Class<?> c = Class.forName(StubServer.class.getName(), true, sys);
                if (c != StubServer.class) {
                    c.getMethod("start").invoke(null);
                    return;
                }
            } catch (ClassNotFoundException e) {
                // not on the system class path: run here
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                        : new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (started || System.getProperty(STARTED) != null) {
            return;
        }
        try {
            List<String> hosts = hostNames();
            SSLContext ssl = sslContext(hosts);
            InetAddress lo = InetAddress.getByName("127.0.0.1");
            HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (HttpServer s : new HttpServer[] {http, https}) {
                s.createContext("/", StubServer::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
            }
            // Started from a daemon thread, so the servers' dispatcher threads are daemons too
            // and never keep a test JVM alive.
            Thread starter = new Thread(() -> {
                http.start();
                https.start();
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            started = true;
            System.setProperty(STARTED, "127.0.0.1:80,443");
        } catch (Exception e) {
            throw new IllegalStateException("stub server failed to start: " + e, e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server on 127.0.0.1:80 (http) and :443 (https) for " + hostNamesQuietly());
        new CountDownLatch(1).await();
    }

    // ---- certificate ----

    static List<String> hostNames() throws IOException {
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(HOSTS, StandardCharsets.UTF_8)) {
            String[] f = l.trim().split("\\s+");
            if (f.length > 1 && !f[0].startsWith("#")) {
                out.addAll(Arrays.asList(f).subList(1, f.length));
            }
        }
        return out;
    }

    private static List<String> hostNamesQuietly() {
        try {
            return hostNames();
        } catch (IOException e) {
            return List.of();
        }
    }

    private static SSLContext sslContext(List<String> hosts) throws Exception {
        if (!certCovers(hosts)) {
            makeCert(hosts);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf;
        SSLContext ctx;
        try { // the JDK's own provider, whatever a test has put first in the provider list
            kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            ctx = SSLContext.getInstance("TLS", "SunJSSE");
        } catch (Exception e) {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            ctx = SSLContext.getInstance("TLS");
        }
        kmf.init(ks, PASSWORD.toCharArray());
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** True when both stores exist and the certificate names every host. */
    private static boolean certCovers(List<String> hosts) {
        if (!Files.isRegularFile(KEYSTORE) || !Files.isRegularFile(TRUSTSTORE)) {
            return false;
        }
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD.toCharArray());
            X509Certificate c = (X509Certificate) ks.getCertificate("stub");
            List<String> names = new ArrayList<>();
            if (c != null && c.getSubjectAlternativeNames() != null) {
                for (List<?> n : c.getSubjectAlternativeNames()) {
                    names.add(String.valueOf(n.get(1)));
                }
            }
            return names.containsAll(hosts);
        } catch (Exception e) {
            return false;
        }
    }

    private static void makeCert(List<String> hosts) throws IOException, InterruptedException {
        Files.createDirectories(StubData.OUT);
        Path dir = Files.createTempDirectory(StubData.OUT, "cert");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : hosts) {
            san.append("dns:").append(h).append(',');
        }
        san.append("dns:localhost,ip:127.0.0.1");
        Path ks = dir.resolve("keystore.p12"), crt = dir.resolve("stub.crt"), ts = dir.resolve("truststore.p12");
        keytool(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-sigalg", "SHA256withRSA", "-validity", "3650", "-dname", "CN=stub server",
                "-ext", san.toString(), "-keystore", ks.toString(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool(keytool, "-exportcert", "-rfc", "-alias", "stub", "-keystore", ks.toString(),
                "-storepass", PASSWORD, "-file", crt.toString());
        keytool(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", crt.toString(),
                "-keystore", ts.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        Files.move(ks, KEYSTORE, StandardCopyOption.REPLACE_EXISTING);
        Files.move(ts, TRUSTSTORE, StandardCopyOption.REPLACE_EXISTING);
        Files.move(crt, StubData.OUT.resolve("stub.crt"), StandardCopyOption.REPLACE_EXISTING);
        Files.delete(dir);
    }

    private static void keytool(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + String.join(" ", cmd) + "\n" + out);
        }
    }

    // ---- requests ----

    private static void handle(HttpExchange ex) {
        try {
            route(ex);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=UTF-8", ("stub error: " + t + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    private static void route(HttpExchange ex) throws Exception {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase().replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex);
        if (host.equals("staging.example")) {
            staging(ex, path);
            return;
        }
        if ((path.equals("/dlpro/") || path.equals("/dlpro")) && "get_recent_posts".equals(p.get("json"))) {
            notices(ex);
            return;
        }
        Matcher m = API.matcher(path);
        if (!m.matches()) {
            notFound(ex);
            return;
        }
        switch (m.group(1)) {
            case "loginApi": {
                String user = p.get("userId"), pw = p.get("password");
                if (user != null && pw != null && pw.equals(StubData.accounts().get(user))) {
                    byte[] b = new byte[16];
                    random.nextBytes(b);
                    String ticket = HexFormat.of().formatHex(b);
                    tickets.put(ticket, user);
                    xml(ex, "error_cd", "0", "ticket_id", ticket);
                } else {
                    xml(ex, "error_cd", "1");
                }
                break;
            }
            case "checkTicketApi": {
                String t = p.get("ticketId");
                if (ticketValid(t)) {
                    xml(ex, "error_cd", "0", "ticket_id", t);
                } else {
                    xml(ex, "error_cd", "1");
                }
                break;
            }
            case "logoutApi": {
                String t = p.get("ticketId");
                xml(ex, "error_cd", t != null && tickets.remove(t) != null ? "0" : "1");
                break;
            }
            case "appVersionApi":
                xml(ex, "error_cd", "0", "version", StubData.version());
                break;
            case "updateApi":
                update(ex, p);
                break;
            case "dataDownloadApi":
                dataDownload(ex, p);
                break;
            case "initialDataDownloadApi":
                initialDownload(ex, p);
                break;
            default:
                notFound(ex);
        }
    }

    static boolean ticketValid(String t) {
        return t != null && tickets.containsKey(t);
    }

    /** updateApi: auction_count since startTakeYmd, end_take_ymd, patch_no. */
    private static void update(HttpExchange ex, Map<String, String> p) throws IOException {
        LocalDate today = LocalDate.now();
        List<StubData.Row> rows = StubData.auction(today);
        List<String> kv = new ArrayList<>(List.of("error_cd", "0"));
        if (p.containsKey("startTakeYmd")) {
            LocalDate from = StubData.parseYmd(p.get("startTakeYmd"));
            if (from == null) {
                xml(ex, "error_cd", "1");
                return;
            }
            int n = 0;
            for (StubData.Row r : rows) {
                if (!r.day.isBefore(from)) {
                    n++;
                }
            }
            kv.addAll(List.of("auction_count", Integer.toString(n)));
        }
        kv.addAll(List.of("end_take_ymd", StubData.newestDay(rows, today).format(StubData.YMD),
                "patch_no", Integer.toString(StubData.newestPatch(today))));
        xml(ex, kv.toArray(new String[0]));
    }

    /** dataDownloadApi: fileload=1 daily files from startTakeYmd, fileload=2 patches after patchNo. */
    private static void dataDownload(HttpExchange ex, Map<String, String> p) throws IOException {
        if (!ticketValid(p.get("ticketId"))) {
            refuse(ex);
            return;
        }
        LocalDate today = LocalDate.now();
        List<StubData.Row> rows = StubData.auction(today);
        LocalDate newest = StubData.newestDay(rows, today);
        Map<String, byte[]> files = new LinkedHashMap<>();
        String name;
        Map<String, String> headers = new LinkedHashMap<>();
        if ("1".equals(p.get("fileload"))) {
            LocalDate from = StubData.parseYmd(p.get("startTakeYmd"));
            if (from == null) {
                badRequest(ex, "startTakeYmd=yyyyMMdd required");
                return;
            }
            for (LocalDate d = from; !d.isAfter(newest); d = d.plusDays(1)) {
                files.put("MV_DL_AUCTION_" + d.format(StubData.YMD) + ".txt",
                        StubData.dailyText(rows, d).getBytes(StandardCharsets.UTF_8));
            }
            name = "MV_DL_AUCTION_" + from.format(StubData.YMD)
                    + (from.isAfter(newest) ? "" : "_" + newest.format(StubData.YMD)) + ".zip";
        } else if ("2".equals(p.get("fileload"))) {
            int after;
            try {
                after = Integer.parseInt(p.getOrDefault("patchNo", "0").trim());
            } catch (NumberFormatException e) {
                after = 0;
            }
            TreeMap<Integer, List<String>> patches = StubData.patches(today);
            for (Map.Entry<Integer, List<String>> e : patches.tailMap(after, false).entrySet()) {
                files.put("PATCH_" + e.getKey() + ".txt",
                        (String.join("\n", e.getValue()) + "\n").getBytes(StandardCharsets.UTF_8));
            }
            int last = StubData.newestPatch(today);
            headers.put("patch_no", Integer.toString(last));
            name = "PATCH_" + after + "_" + last + ".zip";
        } else {
            badRequest(ex, "fileload=1 or fileload=2 required");
            return;
        }
        headers.put("end_take_ymd", newest.format(StubData.YMD));
        sendZip(ex, name, StubData.zip(files), headers);
    }

    /** initialDataDownloadApi?dldb=1 (Auction.dldb) or 2 (Master.dldb); GET or a body-less POST. */
    private static void initialDownload(HttpExchange ex, Map<String, String> p) throws Exception {
        if (!ticketValid(p.get("ticketId"))) {
            refuse(ex);
            return;
        }
        String db = "1".equals(p.get("dldb")) ? "Auction.dldb" : "2".equals(p.get("dldb")) ? "Master.dldb" : null;
        if (db == null) {
            badRequest(ex, "dldb=1 or dldb=2 required");
            return;
        }
        sendZip(ex, db + ".zip", StubData.dbZip(db), Map.of());
    }

    /** staging.example: the speed test's files, no ticket. */
    private static void staging(HttpExchange ex, String path) throws Exception {
        if (path.equals("/initialDataDownloadApi.php")) {
            sendZip(ex, "Auction.dldb.zip", StubData.dbZip("Auction.dldb"), Map.of());
            return;
        }
        if (path.equals("/Master.dldb.zip")) {
            sendZip(ex, "Master.dldb.zip", StubData.dbZip("Master.dldb"), Map.of());
            return;
        }
        Matcher m = STAGING_DAILY.matcher(path);
        LocalDate d = m.matches() ? StubData.parseYmd(m.group(2)) : null;
        if (d == null) {
            notFound(ex);
            return;
        }
        // The rows that lie d.getDayOfMonth() days back in the data, dated d, with their own ids.
        StringBuilder sb = new StringBuilder();
        int seq = 0;
        for (StubData.Row r : StubData.auction(LocalDate.now())) {
            if (Long.parseLong(r.f[StubData.OPEN_DATE].trim()) == d.getDayOfMonth()) {
                String id = d.format(StubData.YMD).substring(2) + String.format("%03d", ++seq);
                sb.append(r.line(d, id)).append('\n');
            }
        }
        sendZip(ex, m.group(1) + ".zip",
                StubData.zip(Map.of(m.group(1), sb.toString().getBytes(StandardCharsets.UTF_8))), Map.of());
    }

    private static void notices(HttpExchange ex) throws IOException {
        List<String[]> list = StubData.notices();
        StringBuilder sb = new StringBuilder("{\"status\":\"ok\",\"count\":").append(list.size())
                .append(",\"count_total\":").append(list.size()).append(",\"pages\":1,\"posts\":[");
        for (int i = 0; i < list.size(); i++) {
            String[] n = list.get(i);
            String content = n.length > 4 ? n[4] : "<p>" + n[2] + "</p>";
            sb.append(i == 0 ? "" : ",").append("{\"id\":").append(Integer.parseInt(n[0].trim()))
                    .append(",\"type\":\"post\",\"title\":").append(json(n[2]))
                    .append(",\"date\":").append(json(n[1])).append(",\"url\":").append(json(n[3]))
                    .append(",\"content\":").append(json(content)).append('}');
        }
        sb.append("]}");
        send(ex, 200, "application/json; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    /** Query and form body (UTF-8, URL-encoded), the body winning. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), m);
        try (InputStream in = ex.getRequestBody()) {
            parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), m);
        }
        return m;
    }

    private static void parseForm(String s, Map<String, String> m) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            try {
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                m.put(k, v);
            }
        }
    }

    /** Shift_JIS XML: a &lt;root&gt; holding flat leaf elements given as name, value pairs. */
    private static void xml(HttpExchange ex, String... kv) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"Shift_JIS\"?>\n<root>");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            sb.append('<').append(kv[i]).append('>').append(escape(kv[i + 1])).append("</").append(kv[i]).append('>');
        }
        sb.append("</root>\n");
        send(ex, 200, "text/xml; charset=Shift_JIS", sb.toString().getBytes(SJIS));
    }

    private static void sendZip(HttpExchange ex, String name, byte[] zip, Map<String, String> headers) throws IOException {
        rawHeader(ex, "error_cd", "0");
        rawHeader(ex, "Content-Disposition", "attachment; filename=\"" + name + "\"");
        for (Map.Entry<String, String> h : headers.entrySet()) {
            rawHeader(ex, h.getKey(), h.getValue());
        }
        send(ex, 200, "application/zip", zip);
    }

    /** A ticket the stub did not issue, or one logged out: error_cd 1 and 403. */
    private static void refuse(HttpExchange ex) throws IOException {
        rawHeader(ex, "error_cd", "1");
        send(ex, 403, "text/plain; charset=UTF-8", "invalid ticket\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void badRequest(HttpExchange ex, String why) throws IOException {
        rawHeader(ex, "error_cd", "0");
        send(ex, 400, "text/plain; charset=UTF-8", (why + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=UTF-8", "not found\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        rawHeader(ex, "Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    // The app matches some header names case-sensitively (error_cd, end_take_ymd, patch_no,
    // Content-Disposition), but com.sun.net.httpserver.Headers rewrites every name to "Xxxx"
    // form. Such headers are therefore put straight into the Headers object's own map, reached
    // through sun.misc.Unsafe (the module does not open the field to reflection).
    private static Object unsafe;
    private static Method getObject;
    private static long mapOffset = -1;

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, List<String>> rawMap(Headers h) {
        try {
            if (mapOffset < 0) {
                Class<?> uc = Class.forName("sun.misc.Unsafe");
                Field f = uc.getDeclaredField("theUnsafe");
                f.setAccessible(true);
                unsafe = f.get(null);
                mapOffset = (long) uc.getMethod("objectFieldOffset", Field.class)
                        .invoke(unsafe, Headers.class.getDeclaredField("map"));
                getObject = uc.getMethod("getObject", Object.class, long.class);
            }
            return (Map<String, List<String>>) getObject.invoke(unsafe, h, mapOffset);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    static void rawHeader(HttpExchange ex, String name, String value) {
        Headers h = ex.getResponseHeaders();
        Map<String, List<String>> m = rawMap(h);
        if (m != null) {
            m.put(name, new ArrayList<>(List.of(value)));
        } else {
            h.set(name, value);
        }
    }
}
