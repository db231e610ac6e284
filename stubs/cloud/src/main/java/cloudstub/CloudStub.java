// Stands in for the app's cloud web API (the host the app reaches at "https://" + R.string.urlProd:
// /oauth2/token, the /api/... paths, the device relay /api/module/<id>/<endpoint>, pool images).
// This file is the transport: an HTTPS server bound to 127.0.0.1 with a self-signed certificate
// made at start, request parsing (JSON body, form body or query string) and the public API that
// tests and the start runner call. What each path does lives in CloudApi, the state in seed.json.
package cloudstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public final class CloudStub {

    public static final int DEFAULT_PORT = 8443;
    public static final Path DEFAULT_SEED = Paths.get("stubs", "cloud", "seed.json");

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpsServer server;
    private final ExecutorService executor;
    private final SSLContext clientContext;
    private X509TrustManager trustManager;
    private final CloudApi api;
    private final Path workDir;

    private CloudStub(HttpsServer server, ExecutorService executor, SSLContext clientContext, CloudApi api, Path workDir) {
        this.server = server;
        this.executor = executor;
        this.clientContext = clientContext;
        this.api = api;
        this.workDir = workDir;
    }

    /**
     * Starts the stand-in on 127.0.0.1:port (0 picks a free port) with its state read from seed.
     */
    public static CloudStub start(int port, Path seed) throws IOException {
        JsonObject seedJson;
        try (var reader = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            seedJson = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Path workDir = Files.createTempDirectory("cloudstub");
        char[] pass = HexFormat.of().formatHex(randomBytes(12)).toCharArray();
        Path keystore = workDir.resolve("cloudstub.p12");
        // The certificate is self-signed, so a client that uses the default trust store fails the
        // TLS handshake. Callers must connect through clientContext() or trustManager(), which
        // trust only this certificate.
        generateCertificate(keystore, pass);
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keystore)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext serverContext = SSLContext.getInstance("TLS");
            serverContext.init(kmf.getKeyManagers(), null, null);

            // The client side trusts this one certificate and nothing else.
            Certificate cert = ks.getCertificate("cloudstub");
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            trust.setCertificateEntry("cloudstub", cert);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext clientContext = SSLContext.getInstance("TLS");
            clientContext.init(null, tmf.getTrustManagers(), null);

            // The server listens on the loopback address only, so it answers only callers on this
            // machine.
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
            ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "cloudstub");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            CloudApi api = new CloudApi(seedJson);
            CloudStub stub = new CloudStub(server, executor, clientContext, api, workDir);
            stub.trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            server.createContext("/", stub::handle);
            server.start();
            api.setBaseUrl("https://localhost:" + server.getAddress().getPort());
            return stub;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cloud stand-in: TLS setup failed", e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try (Stream<Path> files = Files.walk(workDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    /** An SSLContext that trusts exactly this server's certificate. */
    public SSLContext clientContext() {
        return clientContext;
    }

    /** The trust manager of clientContext(), for the clients that take both (OkHttp). */
    public X509TrustManager trustManager() {
        return trustManager;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** host:port, the value urlProd takes to point the app here. */
    public String host() {
        return "localhost:" + port();
    }

    public String baseUrl() {
        return "https://" + host();
    }

    /** The state, for tests that want to look at what the app sent. */
    public CloudApi api() {
        return api;
    }

    /** java cloudstub.CloudStub [port] [seed.json]; logs each call to stderr (-Dcloudstub.log=false to stop). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path seed = args.length > 1 ? Paths.get(args[1]) : DEFAULT_SEED;
        if (System.getProperty("cloudstub.log") == null) System.setProperty("cloudstub.log", "true");
        CloudStub stub = start(port, seed);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("cloud stand-in listening on " + stub.baseUrl() + " (seed " + seed + ")");
        Thread.currentThread().join();
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    private static void generateCertificate(Path keystore, char[] pass) throws IOException {
        Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
        String tool = Files.isExecutable(keytool) ? keytool.toString() : "keytool";
        List<String> cmd = List.of(tool, "-genkeypair", "-alias", "cloudstub",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.toString(),
                "-storepass", new String(pass), "-keypass", new String(pass));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("keytool interrupted", e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP plumbing
    // ---------------------------------------------------------------------------------------------

    /** One parsed request. */
    static final class Req {
        String method;
        String path;
        /** Query-string and body parameters merged; the body wins on a clash. */
        JsonObject params = new JsonObject();
        byte[] body = new byte[0];
        String contentType = "";
        Map<String, String> headers = new LinkedHashMap<>();

        String header(String name) {
            return headers.getOrDefault(name.toLowerCase(Locale.ROOT), "");
        }
    }

    /** One answer: status, content type and bytes. */
    static final class Res {
        final int status;
        final String contentType;
        final byte[] body;

        Res(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Res json(int status, JsonElement e) {
            return new Res(status, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        static Res ok(JsonElement e) {
            return json(200, e);
        }

        static Res text(int status, String contentType, String text) {
            return new Res(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        /** The app's failure shape: {"err":{"code":..,"message":..}}. */
        static Res err(int status, String code, String message) {
            JsonObject err = new JsonObject();
            err.addProperty("code", code);
            err.addProperty("message", message);
            JsonObject o = new JsonObject();
            o.add("err", err);
            return json(status, o);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req req = parse(ex);
            res = api.handle(req);
        } catch (Exception e) {
            res = Res.err(500, "internal_error", String.valueOf(e));
        }
        if (Boolean.getBoolean("cloudstub.log")) {
            System.err.println("cloudstub " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + res.status);
        }
        ex.getResponseHeaders().set("Content-Type", res.contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        boolean noBody = "HEAD".equals(ex.getRequestMethod()) || res.status == 204;
        ex.sendResponseHeaders(res.status, noBody ? -1 : res.body.length);
        if (!noBody) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(res.body);
            }
        }
        ex.close();
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        req.path = ex.getRequestURI().getPath();
        ex.getRequestHeaders().forEach((k, v) -> {
            if (!v.isEmpty()) req.headers.put(k.toLowerCase(Locale.ROOT), v.get(0));
        });
        req.contentType = req.header("Content-Type").toLowerCase(Locale.ROOT);
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            in.transferTo(bos);
            req.body = bos.toByteArray();
        }
        String query = ex.getRequestURI().getRawQuery();
        if (query != null && !query.isEmpty()) {
            mergeForm(req.params, query);
        }
        if (req.body.length > 0 && !req.contentType.startsWith("multipart/")) {
            String text = new String(req.body, StandardCharsets.UTF_8).trim();
            if (req.contentType.contains("x-www-form-urlencoded")) {
                mergeForm(req.params, text);
            } else if (text.startsWith("{")) {
                try {
                    JsonObject b = JsonParser.parseString(text).getAsJsonObject();
                    b.entrySet().forEach(en -> req.params.add(en.getKey(), en.getValue()));
                } catch (RuntimeException ignored) {
                    // not JSON after all: the handlers see only the query string
                }
            }
        }
        return req;
    }

    /** a=1&b[]=x&b[]=y&c={"k":1} as JSON values: numbers, booleans, null, JSON text, arrays. */
    private static void mergeForm(JsonObject target, String form) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (k.endsWith("[]")) {
                k = k.substring(0, k.length() - 2);
                JsonElement cur = target.get(k);
                JsonArray arr = cur != null && cur.isJsonArray() ? cur.getAsJsonArray() : new JsonArray();
                arr.add(formValue(v));
                target.add(k, arr);
            } else {
                target.add(k, formValue(v));
            }
        }
    }

    private static JsonElement formValue(String v) {
        if (v.equals("true") || v.equals("false")) return new JsonPrimitive(Boolean.parseBoolean(v));
        if (v.equals("null")) return JsonNull.INSTANCE;
        if (v.matches("-?(0|[1-9]\\d{0,14})")) return new JsonPrimitive(Long.parseLong(v));
        if (v.matches("-?(0|[1-9]\\d{0,14})\\.\\d+")) return new JsonPrimitive(Double.parseDouble(v));
        if (v.startsWith("{") || v.startsWith("[")) {
            try {
                return JsonParser.parseString(v);
            } catch (RuntimeException ignored) {
            }
        }
        return new JsonPrimitive(v);
    }

    /** The parts of a multipart/form-data body: name -> bytes. */
    static Map<String, byte[]> multipart(Req req) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String ct = req.header("Content-Type");
        int b = ct.indexOf("boundary=");
        if (b < 0) return parts;
        String boundary = ct.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> marks = new ArrayList<>();
        outer:
        for (int i = 0; i + sep.length <= req.body.length; i++) {
            for (int j = 0; j < sep.length; j++) {
                if (req.body[i + j] != sep[j]) continue outer;
            }
            marks.add(i);
        }
        for (int m = 0; m + 1 < marks.size(); m++) {
            int start = marks.get(m) + sep.length + 2; // skip CRLF
            int end = marks.get(m + 1) - 2;            // drop CRLF before the next boundary
            if (start >= end) continue;
            String head = null;
            int bodyStart = -1;
            for (int i = start; i + 3 < end; i++) {
                if (req.body[i] == '\r' && req.body[i + 1] == '\n' && req.body[i + 2] == '\r' && req.body[i + 3] == '\n') {
                    head = new String(req.body, start, i - start, StandardCharsets.ISO_8859_1);
                    bodyStart = i + 4;
                    break;
                }
            }
            if (head == null) continue;
            int n = head.indexOf("name=\"");
            if (n < 0) continue;
            String name = head.substring(n + 6, head.indexOf('"', n + 6));
            byte[] content = new byte[end - bodyStart];
            System.arraycopy(req.body, bodyStart, content, 0, content.length);
            parts.put(name, content);
        }
        return parts;
    }
}
