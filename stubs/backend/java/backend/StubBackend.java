// Stand-in for the app's backend (the reader API), used by tests and the start command.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A small HTTPS server on 127.0.0.1 that answers the reader API calls the app makes at start-up
 * and login. It works from an in-memory copy of the data file; nothing is written back.
 */
public final class StubBackend {

    private static final char[] STORE_PASS = "changeit".toCharArray();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One incoming call: method, normalised path, merged query + form params, caller's address. */
    record Request(String method, String path, Map<String, String> params, String remoteIp, String body) {
        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }
    }

    /** What to send back. */
    record Reply(int status, String body, String contentType, byte[] raw) {
        Reply(int status, String body, String contentType) {
            this(status, body, contentType, null);
        }
        static Reply json(int status, JsonElement body) {
            return new Reply(status, GSON.toJson(body), "application/json; charset=UTF-8");
        }
        static Reply message(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("message", message);
            return json(status, o);
        }
        static Reply ok(String message) {
            JsonObject o = new JsonObject();
            o.addProperty("status", "ok");
            if (message != null) o.addProperty("message", message);
            return json(200, o);
        }
        static Reply sessionTimeOut() {
            return new Reply(401, "Session time out", "text/plain; charset=UTF-8");
        }
    }

    private final JsonObject data;
    private final HttpsServer server;
    private community.CommunityServer communityServer;
    private final ExecutorService executor;
    private final Map<String, Function<Request, Reply>> routes = new HashMap<>();
    public final CheckoutStub checkout = new CheckoutStub(this);
    /** Bytes a second at which a download's zip is sent; 0 sends it at once (a test slows it to catch a download in flight). */
    public volatile int itemZipBytesPerSecond;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> sessions = new HashMap<>();     // authToken -> userId
    private final Map<String, String> communityTokens = new HashMap<>(); // communityToken -> userId
    private final Map<String, String> loginTokens = new HashMap<>();  // loginToken -> userId ("" if none)
    private final Map<String, String> ssoTokens = new HashMap<>();    // token the SSO page handed back -> userId
    private final Map<String, String> pendingOtps = new HashMap<>();  // email/phone key -> live code
    private final Map<String, String> issuedOtps = new HashMap<>();   // email/phone key -> last code issued
    private final Map<String, Integer> campaignClicks = new HashMap<>(); // "source/medium/content/campaign" -> installs
    private final Map<String, String[]> uploads = new HashMap<>();  // file name -> {owner's userId, content type, bytes as latin-1}

    private StubBackend(JsonObject data, HttpsServer server, ExecutorService executor) {
        this.data = data;
        this.server = server;
        this.executor = executor;
        routes.put("GET /readerapi/organizations/domainName", this::organizationByDomain);
        routes.put("GET /readerapi/ip/country/get", this::ipCountry);
        routes.put("POST /readerapi/login", this::login);
        routes.put("GET /readerapi/sso/{page}", this::ssoPage);
        routes.put("POST /readerapi/sso/{page}", this::ssoPage);
        routes.put("GET /readerapi/user/getById", this::userById);
        routes.put("POST /readerapi/fcm/token", this::fcmToken);
        routes.put("POST /t/api/appbuilder/public/android/play-integrity/validate", this::playIntegrity);
        routes.put("POST /readerapi/users/sendEmailOtp", this::sendEmailOtp);
        routes.put("POST /readerapi/users/verifyEmailOtp", this::verifyEmailOtp);
        routes.put("GET /readerapi/webhook/user/validate/send/otp", this::sendPhoneOtp);
        routes.put("POST /readerapi/webhook/login/otp/validate", this::validatePhoneOtp);
        routes.put("POST /readerapi/users", this::signUp);
        routes.put("GET /readerapi/campaign/public/campaignClicks", this::campaignClick);
        routes.put("GET /readerapi/content/public/store", this::store);
        routes.put("GET /readerapi/bs/organizations/{org}/subFilters/v3", this::subFilters);
        routes.put("GET /readerapi/bs/organizations/{org}/categories/level/v2", this::categoryLevel);
        routes.put("GET /readerapi/bs/organizations/{org}/suggest", this::suggest);
        routes.put("GET /readerapi/content/users/courses", this::userCourses);
        routes.put("GET /readerapi/content/public/membership/get", this::membership);
        routes.put("POST /readerapi/livesession/get/all", this::liveSessions);
        routes.put("GET /readerapi/livesession/get/{id}", req -> liveSession(req, true));
        routes.put("GET /readerapi/public/livesession/get/{id}", req -> liveSession(req, false));
        routes.put("POST /readerapi/livesession/{id}/register", this::registerLiveSession);
        routes.put("GET /readerapi/livesession/{id}/join", this::joinLiveSession);
        routes.put("GET /readerapi/v1/courses/{course}/liveclasses/{item}/get", this::liveClass);
        routes.put("GET /readerapi/v1/courses/liveclasses/{item}/get", this::liveClass);
        routes.put("POST /readerapi/courses/time/update", this::liveSessionTime);
        routes.put("POST /readerapi/users/becomeAffiliate", this::becomeAffiliate);
        routes.put("GET /readerapi/v1/users/circleData/get", this::libraryCourses);
        routes.put("POST /readerapi/courses/{course}/archive", req -> archive(req, true));
        routes.put("POST /readerapi/courses/{course}/unarchive", req -> archive(req, false));
        routes.put("GET /readerapi/organizations/{org}/activeUsers/count", this::activeUsers);
        routes.put("GET /readerapi/courses/{course}/certificate", this::certificate);
        routes.put("GET /readerapi/bookmarks/get", this::bookmarks);
        routes.put("GET /readerapi/circles/discussions/enabled/get", this::discussionGroups);
        routes.put("GET /readerapi/userfeed/get", this::feed);
        routes.put("GET /readerapi/userfeed/{id}/get", this::post);
        routes.put("POST /readerapi/userfeed/add", this::addPost);
        routes.put("POST /readerapi/activities/{id}/delete", this::deletePost);
        routes.put("POST /readerapi/feeds/{id}/comments", this::addComment);
        routes.put("GET /readerapi/feeds/trending/get", this::trending);
        routes.put("GET /readerapi/discussions/images/{file}", this::postImage);
        routes.put("POST /readerapi/feeds/{id}/reportabuse", req -> report(req, "post"));
        routes.put("POST /readerapi/comments/{id}/reportabuse", req -> report(req, "comment"));
        routes.put("POST /readerapi/users/{id}/reportabuse", req -> report(req, "user"));
        routes.put("POST /readerapi/users/{id}/block", req -> block(req, true));
        routes.put("POST /readerapi/users/{id}/unblock", req -> block(req, false));
        routes.put("GET /readerapi/{type}/description/{id}", this::itemDescription);
        for (String type : new String[] {"courses", "books", "videos", "assessments"})
            routes.put("GET /readerapi/packages/{id}/" + type, this::packageItems);
        routes.put("GET /readerapi/{type}/{id}/tests", this::itemTests);
        routes.put("POST /readerapi/assessments/{id}/start", this::startTest);
        routes.put("GET /readerapi/assessments/{id}/questions", this::testQuestions);
        routes.put("POST /readerapi/assessments/{id}/submit", this::submitTest);
        routes.put("GET /readerapi/v1/assessments/{id}/users", this::testReports);
        routes.put("GET /readerapi/assessments/{id}/org/reports", this::leaderboard);
        routes.put("GET /readerapi/wishlist/get", this::wishlist);
        routes.put("GET /readerapi/courses/{id}/description/reviews/get", this::reviews);
        routes.put("POST /readerapi/courses/{id}/review/add", this::addReview);
        routes.put("POST /readerapi/users/library/{action}", this::addToLibrary);
        routes.put("GET /readerapi/courses/{course}/toc", this::courseToc);
        routes.put("GET /readerapi/books/{book}/toc", this::bookToc);
        routes.put("GET /readerapi/activities/books/{book}", this::annotations);
        routes.put("GET /readerapi/courses/{course}/{kind}/{item}/get", this::itemInfo);
        routes.put("GET /readerapi/preview/courses/{course}/scorms/{item}/render/index.html", this::itemPage);
        routes.put("GET /readerapi/courses/{course}/articles/{item}/get", this::itemPage);
        routes.put("GET /readerapi/courses/{course}/{kind}/{item}/download", this::itemZip);
        routes.put("GET /readerapi/courses/{course}/{kind}/{item}/download/v1", this::itemZip);
        routes.put("GET /readerapi/courses/{course}/pdfs/{item}/download/zip", this::itemZip);
        routes.put("GET /readerapi/courses/{course}/pdfs/{item}/file", this::pdfFile);
        routes.put("GET /readerapi/courses/{course}/files/{item}/file", this::pdfFile);
        routes.put("GET /readerapi/courses/{course}/report/get", this::courseReport);
        routes.put("GET /readerapi/courses/{course}/{kind}/{item}/stream", this::itemStream);
        routes.put("GET /readerapi/publicapis/videos/{item}/caption/get/{path}", this::caption);
        routes.put("POST /readerapi/courses/{course}/time/update", this::courseTime);
        routes.put("POST /readerapi/courses/{course}/items/{item}/complete", this::completeItem);
        routes.put("GET /readerapi/videos/{video}/stream", this::videoStream);
        routes.put("POST /readerapi/users/videoSession/create", this::videoSession);
        routes.put("POST /readerapi/users/videoSession/time/update", this::videoSessionTime);
        routes.put("GET /readerapi/livesession/{session}/{file}", this::recording);
        routes.put("POST /readerapi/offline/courses/{course}/downloaded", req -> courseDevice(req, true, "course"));
        routes.put("POST /readerapi/offline/courses/{course}/remove", req -> courseDevice(req, false, "course"));
        routes.put("GET /readerapi/v3/offline/book/{book}/download", this::bookZip);
        routes.put("POST /readerapi/offline/bookId/{book}/downloaded", req -> courseDevice(req, true, "book"));
        routes.put("POST /readerapi/offline/bookId/{book}/remove", req -> courseDevice(req, false, "book"));
        routes.put("GET /readerapi/bs/organizations/{org}/institutes/list", this::institutes);
        routes.put("GET /readerapi/user/get", this::userByEmail);
        routes.put("POST /readerapi/users/{user}/profile", this::saveProfile);
        routes.put("POST /readerapi/users/{user}/uploadField", this::uploadField);
        routes.put("GET /readerapi/profile/images/{file}", this::profileImage);
        routes.put("POST /readerapi/users/{user}/changePassword", this::changePassword);
        routes.put("POST /readerapi/users/{user}/deleteOwnProfile", this::deleteOwnProfile);
        routes.put("POST /readerapi/users/blocked", this::blockedUsers);
        checkout.register(routes);
        new PurchasesStub(this).register(routes);
    }

    // ---------------------------------------------------------------- lifecycle

    public static StubBackend start(int port) throws IOException {
        JsonObject data;
        try (Reader r = Files.newBufferedReader(Path.of(System.getProperty("stub.data", "stubs/backend/data.json")),
                StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        SSLContext tls = tlsContext(new File(System.getProperty("stub.keystore", "target/stub-tls.p12")));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        ExecutorService executor = Executors.newFixedThreadPool(4, task -> {
            Thread t = new Thread(task, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        StubBackend backend = new StubBackend(data, server, executor);
        server.createContext("/", backend::handle);
        server.start();
        backend.communityServer = community.CommunityServer.start(backend);
        return backend;
    }

    /** The community server stand-in beside this backend: the community chat's REST API and socket. */
    public community.CommunityServer community() {
        return communityServer;
    }

    /** The user a login gave this community token, or null. */
    public synchronized String communityUser(String token) {
        return communityTokens.get(token);
    }

    public synchronized String userName(String userId) {
        JsonObject user = userWithId(userId);
        return user == null ? "" : str(user, "name");
    }

    /** The organisation's communities (entities) with their members, channels and messages, live. */
    public JsonArray communityEntities() {
        return organizations().get(0).getAsJsonArray("communityEntities");
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/readerapi/";
    }

    public void stop() {
        communityServer.stop();
        server.stop(0);
        executor.shutdownNow();
    }

    /** "METHOD path" of each request received, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The settings of the organisation with this id, live: a test changes what the next request sees. */
    public synchronized JsonObject settings(String orgId) {
        return organizations().stream().filter(o -> orgId.equals(str(o, "_id"))).findFirst()
                .orElseThrow().getAsJsonObject("settings");
    }

    /** The user with this id, live: a test reads what the app's requests changed. */
    public synchronized JsonObject user(String userId) {
        return userWithId(userId);
    }

    /** The last one-time code issued for this email or phone, or null. */
    public synchronized String lastOtp(String emailOrPhone) {
        return issuedOtps.get(otpKey(emailOrPhone));
    }

    public static void main(String[] args) throws Exception {
        StubBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(backend.baseUrl());
        System.out.println(backend.community().getBaseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- TLS

    /**
     * Creates the key store with keytool when missing, and returns a context that serves its key
     * and trusts its certificate. The context also becomes this JVM's default for HTTPS clients.
     */
    private static synchronized SSLContext tlsContext(File keystore) throws IOException {
        if (!keystore.exists()) {
            File dir = keystore.getAbsoluteFile().getParentFile();
            if (dir != null) dir.mkdirs();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                    "-storepass", "changeit", "-keypass", "changeit", "-alias", "stub",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost")
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            try {
                if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted while running keytool", e);
            }
        }
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, STORE_PASS);
            Certificate cert = keys.getCertificate("stub");
            if (cert == null) throw new IOException("no 'stub' certificate in " + keystore);

            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("stub", cert);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, STORE_PASS);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);

            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            SSLContext.setDefault(ctx);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot set up TLS from " + keystore, e);
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            if (uri.getScheme() == null && uri.getAuthority() != null) path = "/" + uri.getAuthority() + path; // "//x/..."
            path = path.replaceAll("/{2,}", "/");
            String method = ex.getRequestMethod().toUpperCase();
            requests.add(method + " " + path);

            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] raw = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().contains("x-www-form-urlencoded")) {
                parseForm(new String(raw, StandardCharsets.UTF_8), params);
            }
            // bs/organizations/{id}/... routes under one name; the id becomes the "org" parameter
            java.util.regex.Matcher org = java.util.regex.Pattern.compile("^(/readerapi/bs/organizations/)([^/]+)(/.*)$").matcher(path);
            if (org.matches()) {
                params.put("org", org.group(2));
                path = org.group(1) + "{org}" + org.group(3);
            }
            Function<Request, Reply> route = route(method + " " + path, params);
            boolean binary = type != null && type.toLowerCase().startsWith("multipart/");
            Request req = new Request(method, path, params, ex.getRemoteAddress().getAddress().getHostAddress(),
                    new String(raw, binary ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));

            Reply reply;
            try {
                synchronized (this) {
                    reply = route != null ? route.apply(req) : Reply.message(404, "Not found: " + path);
                }
            } catch (RuntimeException e) {
                reply = Reply.message(500, "Stub error: " + e);
            }

            byte[] body = reply.raw() != null ? reply.raw() : reply.body().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.contentType());
            if (reply.status() == 302) ex.getResponseHeaders().set("Location", reply.body());
            ex.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
            int rate = itemZipBytesPerSecond;
            if (rate > 0 && route != null && "application/zip".equals(reply.contentType()) && path.contains("/download")) {
                for (int at = 0; at < body.length; at += rate / 10) {
                    ex.getResponseBody().write(body, at, Math.min(rate / 10, body.length - at));
                    ex.getResponseBody().flush();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                return;
            }
            ex.getResponseBody().write(body);
        }
    }

    /** The route of "METHOD path"; a "{name}" segment of a route matches any one segment, passed on as the parameter name. */
    private Function<Request, Reply> route(String call, Map<String, String> params) {
        Function<Request, Reply> exact = routes.get(call);
        if (exact != null) return exact;
        String[] parts = call.split("/");
        Map.Entry<String, Function<Request, Reply>> best = null;
        Map<String, String> bestParams = null;
        for (Map.Entry<String, Function<Request, Reply>> e : routes.entrySet()) {
            String[] t = e.getKey().split("/");
            if (t.length != parts.length || !e.getKey().contains("{")) continue;
            Map<String, String> found = new HashMap<>();
            boolean match = true;
            for (int i = 0; i < t.length && match; i++) {
                if (t[i].startsWith("{")) found.put(t[i].substring(1, t[i].length() - 1), parts[i]);
                else match = t[i].equals(parts[i]);
            }
            if (match && (best == null || found.size() < bestParams.size())) {
                best = e;
                bestParams = found;
            }
        }
        if (best == null) return null;
        params.putAll(bestParams);
        return best.getValue();
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- data helpers

    private List<JsonObject> organizations() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("organizations")) out.add(e.getAsJsonObject());
        return out;
    }

    private List<JsonObject> users() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject org : organizations()) {
            JsonArray list = org.getAsJsonArray("users");
            if (list != null) for (JsonElement e : list) out.add(e.getAsJsonObject());
        }
        return out;
    }

    static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    JsonObject userWithId(String userId) {
        for (JsonObject u : users()) if (!userId.isEmpty() && str(u, "userId").equals(userId)) return u;
        return null;
    }

    /**
     * Finds a user by email (case-insensitive) or by phone (digits only), within orgId if given.
     * An email may carry its organisation's prefix ("spbm-asha@...").
     */
    JsonObject findUser(String field, String value, String orgId) {
        String key = otpKey(value);
        if (key.isEmpty()) return null;
        for (JsonObject u : users()) {
            if (!orgId.isEmpty() && !str(u, "orgId").equals(orgId)) continue;
            String own = otpKey(str(u, field));
            if (own.equals(key) || (orgPrefix(str(u, "orgId")) + own).equals(key)) return u;
        }
        return null;
    }

    /** "prefix-" of the organisation, lower-cased, or "" when it has none. */
    private String orgPrefix(String orgId) {
        for (JsonObject org : organizations()) {
            if (str(org, "_id").equals(orgId) && !str(org, "orgPrefix").isEmpty()) {
                return str(org, "orgPrefix").toLowerCase() + "-";
            }
        }
        return "";
    }

    /** Emails compare lower-cased; phones compare by their digits alone. */
    private static String otpKey(String emailOrPhone) {
        if (emailOrPhone == null) return "";
        String s = emailOrPhone.trim();
        return s.contains("@") ? s.toLowerCase() : s.replaceAll("\\D", "");
    }

    static String newToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return java.util.HexFormat.of().formatHex(b);
    }

    private String issueOtp(String emailOrPhone) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        pendingOtps.put(otpKey(emailOrPhone), code);
        issuedOtps.put(otpKey(emailOrPhone), code);
        return code;
    }

    /** True (and the code is used up) when code is the live code for this email or phone. */
    private boolean consumeOtp(String emailOrPhone, String code) {
        String key = otpKey(emailOrPhone);
        if (key.isEmpty() || code.isEmpty() || !code.equals(pendingOtps.get(key))) return false;
        pendingOtps.remove(key);
        return true;
    }

    private String newLoginToken(JsonObject user) {
        String token = newToken();
        loginTokens.put(token, user == null ? "" : str(user, "userId"));
        return token;
    }

    /** The user whose live session this request carries, or null. */
    JsonObject sessionUser(Request req) {
        String userId = req.param("userId");
        String owner = sessions.get(req.param("authToken"));
        return owner != null && owner.equals(userId) ? userWithId(userId) : null;
    }

    // ---------------------------------------------------------------- endpoints

    private Reply organizationByDomain(Request req) {
        String domain = req.param("domainName");
        for (JsonObject org : organizations()) {
            if (!domain.isEmpty() && str(org, "domainName").equalsIgnoreCase(domain)) {
                JsonObject copy = org.deepCopy();
                for (String content : new String[] {"users", "courses", "categories", "storeFilters", "membership", "liveSessions", "institutes", "promoCodes"})
                    copy.remove(content);
                return Reply.json(200, copy);
            }
        }
        return Reply.message(404, "Organization not found");
    }

    private Reply ipCountry(Request req) {
        JsonObject table = data.getAsJsonObject("ipCountries");
        JsonElement entry = table.has(req.remoteIp()) ? table.get(req.remoteIp()) : table.get("default");
        return Reply.json(200, entry.deepCopy());
    }

    private Reply login(Request req) {
        String orgId = req.param("orgId");
        String loginToken = req.param("loginToken");
        JsonObject user;
        boolean sso = "SSOTOKEN".equals(req.param("group"));
        if ("otp".equals(req.param("group"))) {
            if (req.param("phone").isEmpty()) return Reply.message(400, "Phone is required");
            user = findUser("phone", req.param("phone"), orgId);
        } else if (sso) {
            user = userWithId(ssoTokens.getOrDefault(req.param("email"), ""));
        } else {
            if (req.param("email").isEmpty()) return Reply.message(400, "Email is required");
            user = findUser("email", req.param("email"), orgId);
            if (user == null) user = userWithClid(req.param("email"), req.param("pubId"));
        }
        // an institute's login (pubId) is for that institute's learners alone
        if (user != null && !req.param("pubId").isEmpty() && !req.param("pubId").equals(str(user, "instituteId"))) user = null;
        boolean valid = user != null && (sso || (loginToken.isEmpty()
                ? !req.param("password").isEmpty() && req.param("password").equals(str(user, "password"))
                : str(user, "userId").equals(loginTokens.get(loginToken))));
        if (!valid) {
            JsonObject refused = new JsonObject();
            refused.addProperty("message", "Invalid email or password");
            // 100: the account exists and the password is wrong
            refused.addProperty("errorCode", user != null ? 100 : 403);
            return Reply.json(403, refused);
        }

        String authToken = newToken();
        sessions.put(authToken, str(user, "userId"));
        JsonObject o = new JsonObject();
        o.addProperty("_id", str(user, "orgId"));
        o.addProperty("userId", str(user, "userId"));
        o.addProperty("authToken", authToken);
        o.addProperty("microserviceAuthToken", newToken());
        String communityToken = newToken();
        communityTokens.put(communityToken, str(user, "userId"));
        o.addProperty("communityToken", communityToken);
        o.addProperty("userEmail", str(user, "email"));
        o.addProperty("phone", str(user, "phone"));
        o.addProperty("name", str(user, "name"));
        if (user.has("bookDevices")) o.add("downloadedBooks", devices(user, "book"));
        return Reply.json(200, o);
    }

    /**
     * The organisation's single sign-on page (sso/login, sso/signup): a learner of the data signs in
     * with email and password and is sent back to the page's address with an SSO token (?token=).
     */
    private Reply ssoPage(Request req) {
        String error = "";
        if (req.method().equals("POST")) {
            JsonObject user = findUser("email", req.param("email"), "");
            if (user != null && req.param("password").equals(str(user, "password"))) {
                String token = newToken();
                ssoTokens.put(token, str(user, "userId"));
                return new Reply(302, baseUrl() + "sso/" + req.param("page") + "?token=" + token, "text/plain");
            }
            error = "<p>Invalid email or password</p>";
        }
        return new Reply(200, "<html><body><h3>Sign in</h3>" + error + "<form method=\"post\"><input name=\"email\">"
                + "<input name=\"password\" type=\"password\"><button>Sign in</button></form></body></html>", "text/html; charset=UTF-8");
    }

    /** A learner of the institute pubId by the CLID the institute gave them, or null. */
    private JsonObject userWithClid(String clid, String pubId) {
        for (JsonObject u : users()) {
            if (!pubId.isEmpty() && str(u, "instituteId").equals(pubId) && str(u, "clid").equalsIgnoreCase(clid.trim())) return u;
        }
        return null;
    }

    private Reply userById(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return Reply.json(200, copy);
    }

    private Reply fcmToken(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        String token = req.param("token");
        if (token.isEmpty()) return Reply.message(400, "Token is required");
        JsonArray tokens = user.has("fcmTokens") ? user.getAsJsonArray("fcmTokens") : new JsonArray();
        if (!tokens.contains(new JsonPrimitive(token))) tokens.add(token);
        user.add("fcmTokens", tokens);
        user.addProperty("fcmPlatform", req.param("platform"));
        return Reply.ok(null);
    }

    private Reply playIntegrity(Request req) {
        if (req.param("integrityToken").isEmpty()) return Reply.message(400, "integrityToken is required");
        JsonObject o = new JsonObject();
        o.addProperty("deviceIntegrityVerified", false);
        return Reply.json(200, o);
    }

    private Reply sendEmailOtp(Request req) {
        String email = req.param("email");
        if (email.isEmpty()) return Reply.message(400, "Email is required");
        if (findUser("email", email, req.param("orgId")) == null && !"signup".equals(req.param("type"))) {
            return Reply.message(404, "User not found");
        }
        issueOtp(email);
        return Reply.ok("OTP sent");
    }

    private Reply verifyEmailOtp(Request req) {
        String email = req.param("email");
        if (!consumeOtp(email, req.param("code"))) return Reply.message(400, "Invalid OTP");
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        o.addProperty("loginToken", newLoginToken(findUser("email", email, req.param("orgId"))));
        o.addProperty("email", email);
        return Reply.json(200, o);
    }

    private Reply sendPhoneOtp(Request req) {
        String phone = req.param("phone");
        if (findUser("phone", phone, req.param("orgId")) == null) return Reply.message(404, "User not found");
        issueOtp(phone);
        return Reply.ok("OTP sent");
    }

    private Reply validatePhoneOtp(Request req) {
        String phone = req.param("phone");
        if (!consumeOtp(phone, req.param("otp"))) return Reply.message(400, "Invalid OTP");
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        o.addProperty("loginToken", newLoginToken(findUser("phone", phone, req.param("orgId"))));
        return Reply.json(200, o);
    }

    /** Creates a student of the caller's organisation from the user JSON of the sign-up form. */
    private Reply signUp(Request req) {
        String orgId = req.param("orgId");
        JsonObject org = null;
        for (JsonObject o : organizations()) if (str(o, "_id").equals(orgId)) org = o;
        if (org == null) return Reply.message(400, "Unknown organisation");
        JsonObject form;
        try {
            form = JsonParser.parseString(req.param("user")).getAsJsonObject();
        } catch (RuntimeException e) {
            return Reply.message(400, "user must be a JSON object");
        }
        String email = str(form, "email").toLowerCase();
        if (email.startsWith(orgPrefix(orgId))) email = email.substring(orgPrefix(orgId).length());
        if (!email.contains("@") || str(form, "password").isEmpty()) {
            return Reply.message(400, "Email and password are required");
        }
        if (findUser("email", email, orgId) != null) {
            return Reply.message(409, "An account with this email already exists");
        }
        JsonObject user = new JsonObject();
        String userId = "user-" + newToken().substring(0, 12);
        user.addProperty("_id", userId);
        user.addProperty("userId", userId);
        user.addProperty("orgId", orgId);
        user.addProperty("name", str(form, "fname"));
        user.addProperty("email", email);
        user.addProperty("password", str(form, "password"));
        user.addProperty("role", str(form, "role").isEmpty() ? "student" : str(form, "role"));
        for (String optional : new String[] {"referralCode", "utmSource", "provideMarketingConsent"}) {
            if (form.has(optional)) user.add(optional, form.get(optional));
        }
        if (!org.has("users")) org.add("users", new JsonArray());
        org.getAsJsonArray("users").add(user);
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return Reply.json(200, copy);
    }

    /** Counts an install that came from a marketing campaign. */
    private Reply campaignClick(Request req) {
        if (req.param("utm_source").isEmpty()) return Reply.message(400, "utm_source is required");
        String key = String.join("/", req.param("utm_source"), req.param("utm_medium"),
                req.param("utm_content"), req.param("utm_campaign"));
        int clicks = campaignClicks.merge(key, 1, Integer::sum);
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        o.addProperty("clicks", clicks);
        return Reply.json(200, o);
    }

    // ---------------------------------------------------------------- store

    JsonObject orgById(String orgId) {
        for (JsonObject o : organizations()) if (str(o, "_id").equals(orgId)) return o;
        return null;
    }

    List<JsonObject> list(JsonObject o, String field) {
        List<JsonObject> out = new ArrayList<>();
        if (o != null && o.has(field)) for (JsonElement e : o.getAsJsonArray(field)) out.add(e.getAsJsonObject());
        return out;
    }

    private static boolean inCategory(JsonObject course, String path) {
        if (path.isEmpty()) return true;
        for (JsonElement c : course.has("categories") ? course.getAsJsonArray("categories") : new JsonArray()) {
            if (c.getAsString().equals(path) || c.getAsString().startsWith(path + "/")) return true;
        }
        return false;
    }

    static double num(JsonObject o, String field) {
        return o.has(field) ? o.get(field).getAsDouble() : 0;
    }

    /** The store's front page: its curated filters, top-level categories (with their courses) and course count. */
    private Reply store(Request req) {
        JsonObject org = orgById(req.param("orgId"));
        if (org == null) return Reply.message(400, "Unknown organisation");
        List<JsonObject> courses = list(org, "courses");
        JsonArray categories = new JsonArray();
        for (JsonObject cat : list(org, "categories")) {
            if (str(cat, "title").contains("/")) continue;
            JsonObject c = new JsonObject();
            c.addProperty("label", str(cat, "title"));
            JsonArray inIt = new JsonArray();
            for (JsonObject course : courses) {
                if (!inCategory(course, str(cat, "title"))) continue;
                JsonObject item = new JsonObject();
                item.addProperty("id", str(course, "_id"));
                item.addProperty("coverVersion", str(course, "coverVersion"));
                item.addProperty("defaultCover", str(course, "thumbnailUrl"));
                inIt.add(item);
            }
            c.addProperty("count", inIt.size());
            c.add("courses", inIt);
            categories.add(c);
        }
        JsonObject o = new JsonObject();
        o.add("storeFilters", org.has("storeFilters") ? org.get("storeFilters").deepCopy() : new JsonArray());
        o.addProperty("cloudFrontDomain", "cdn." + str(org, "domainName"));
        o.addProperty("courseCount", courses.stream().filter(c -> !"package".equals(str(c, "courseType"))).count());
        o.add("categories", categories);
        return Reply.json(200, o);
    }

    /**
     * A page of store items (limit, skip) of one type (courses or packages): in a category, matching
     * a search or a curated query, free ones only (sortBy freeOnSignup), or sorted by users, date or
     * rating.
     */
    private Reply subFilters(Request req) {
        JsonObject org = orgById(req.param("org"));
        if (org == null) return Reply.message(404, "Organization not found");
        String category = req.param("category");
        String search = req.param("searchQuery").toLowerCase();
        if (!req.param("queryData").isEmpty()) {
            JsonObject query = JsonParser.parseString(req.param("queryData")).getAsJsonObject();
            if (query.has("category")) category = str(query, "category");
            // the store's category levels: filter1 "Exams", filter2 "Banking" is the category "Exams/Banking"
            for (int n = 1; query.has(FILTER + n); n++) category = (n == 1 ? "" : category + "/") + str(query, FILTER + n);
        }
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject c : itemsOfType(org, req.param("type"))) {
            if (!inCategory(c, category)) continue;
            if (!search.isEmpty() && !str(c, "title").toLowerCase().contains(search)) continue;
            if ("freeOnSignup".equals(req.param("sortBy")) && num(c, "price") != 0) continue;
            items.add(c);
        }
        String key = switch (req.param("sortBy")) {
            case "popularCourse" -> "userCount";
            case "createdDate" -> "createdAt";
            case "topRated" -> "rating";
            default -> "";
        };
        if (!key.isEmpty()) items.sort((a, b) -> key.equals("createdAt") ? str(b, key).compareTo(str(a, key))
                : Double.compare(num(b, key), num(a, key)));
        int skip = req.param("skip").isEmpty() ? 0 : Integer.parseInt(req.param("skip"));
        int limit = req.param("limit").isEmpty() ? 12 : Integer.parseInt(req.param("limit"));
        JsonArray page = new JsonArray();
        for (int i = Math.max(skip, 0); i < Math.min(items.size(), skip + limit); i++) page.add(items.get(i).deepCopy());
        JsonObject sub = new JsonObject();
        sub.addProperty("total", items.size());
        sub.add("data", page);
        JsonObject o = new JsonObject();
        o.add("sub-home", sub);
        if ("true".equals(req.param("isVerticalFilters"))) {
            // the categories one level below, each with the number of its items of this type
            JsonArray vertical = new JsonArray();
            int depth = category.isEmpty() ? 0 : category.split("/").length;
            for (JsonObject cat : list(org, "categories")) {
                String path = str(cat, "title");
                if (path.split("/").length != depth + 1 || (depth > 0 && !path.startsWith(category + "/"))) continue;
                JsonObject id = new JsonObject();
                id.addProperty(FILTER + (depth + 1), path.substring(path.lastIndexOf('/') + 1));
                JsonObject filter = new JsonObject();
                filter.add("_id", id);
                filter.addProperty("count", items.stream().filter(c -> inCategory(c, path)).count());
                vertical.add(filter);
            }
            o.add("verticalFilters", vertical);
        }
        return Reply.json(200, o);
    }

    private static final String FILTER = "galridex:resource.galridex:filter";

    /** The organisation's store items of one type: courses, packages, eBooks, videos or assessments. */
    private List<JsonObject> itemsOfType(JsonObject org, String type) {
        if (type.equals("eBooks") || type.equals("books")) return list(org, "books");
        if (type.equals("videos") || type.equals("assessments")) return list(org, type);
        boolean packages = type.equals("packages");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : list(org, "courses")) if (packages == "package".equals(str(c, "courseType"))) out.add(c);
        return out;
    }

    /** The item of that type whose _id or webUrlId is id, or null. */
    JsonObject item(JsonObject org, String type, String id) {
        for (JsonObject c : itemsOfType(org, type)) if (str(c, "_id").equals(id) || str(c, "webUrlId").equals(id)) return c;
        return null;
    }

    private JsonObject callerOrg(Request req) {
        return orgById(req.param("orgId"));
    }

    /** One store item with its description. */
    private Reply itemDescription(Request req) {
        JsonObject item = item(callerOrg(req), req.param("type"), req.param("id"));
        if (item == null) return Reply.message(404, "Item not found");
        JsonObject o = new JsonObject();
        if (req.param("type").equals("books")) {
            JsonArray data = new JsonArray();  // an eBook's description is a list of one
            data.add(item.deepCopy());
            o.add("data", data);
        } else {
            o.add("data", item.deepCopy());
        }
        return Reply.json(200, o);
    }

    /** What a package holds: its courses and eBooks as store resources, its videos and assessments as items. */
    private Reply packageItems(Request req) {
        JsonObject org = callerOrg(req);
        JsonObject pack = item(org, "packages", req.param("id"));
        if (pack == null) return Reply.message(404, "Package not found");
        String type = req.path().substring(req.path().lastIndexOf('/') + 1);
        JsonArray data = new JsonArray();
        for (JsonElement e : pack.has(type) ? pack.getAsJsonArray(type) : new JsonArray()) {
            String id = e.isJsonObject() ? str(e.getAsJsonObject(), "id") : e.getAsString();
            JsonObject item = item(org, type.equals("books") ? "eBooks" : type, id);
            if (item == null) continue;
            if (type.equals("courses") || type.equals("books")) {
                data.add(storeResource(item));
            } else {
                data.add(item.deepCopy());
            }
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        return Reply.json(200, o);
    }

    // ---------------------------------------------------------------- assessments

    private JsonObject test(JsonObject org, String id) {
        for (JsonObject t : list(org, "tests")) if (str(t, "_id").equals(id)) return t;
        return null;
    }

    /** The caller's attempts of the test, oldest first; userId "" for everyone's. */
    private List<JsonObject> attempts(JsonObject org, String testId, String userId) {
        return list(org, "attempts").stream().filter(a -> str(a, "testId").equals(testId)
                && (userId.isEmpty() || str(a, "userId").equals(userId))).toList();
    }

    /** Each taker's latest attempt of the test, best marks first. */
    private List<JsonObject> ranking(JsonObject org, JsonObject test) {
        Map<String, JsonObject> latest = new java.util.LinkedHashMap<>();
        for (JsonObject a : attempts(org, str(test, "_id"), "")) latest.put(str(a, "userId"), a);
        List<JsonObject> out = new ArrayList<>(latest.values());
        out.sort((a, b) -> Double.compare(score(test, b).get("marksObtained").getAsDouble(), score(test, a).get("marksObtained").getAsDouble()));
        return out;
    }

    /**
     * Scores an attempt: a question is correct when exactly its answer's options are picked,
     * skipped when none are, else incorrect; a correct one earns its marks (3 unless set), an
     * incorrect one loses the test's negative marks (1 unless set). Counts are kept per goal too.
     */
    private static JsonObject score(JsonObject test, JsonObject attempt) {
        JsonObject answers = attempt.getAsJsonObject("answers");
        double negative = test.has("negative") ? num(test, "negative") : 1, marks = 0, total = 0;
        int correct = 0, incorrect = 0, skipped = 0;
        Map<String, JsonObject> goals = new java.util.LinkedHashMap<>();
        for (JsonElement e : test.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject();
            double worth = q.has("marks") ? num(q, "marks") : 3;
            JsonArray picked = answers.has(str(q, "_id")) ? answers.getAsJsonArray(str(q, "_id")) : new JsonArray();
            JsonObject goal = goals.computeIfAbsent(str(q, "goal"), g -> {
                JsonObject o = new JsonObject();
                o.addProperty("goal", g);
                for (String f : new String[] {"correct", "incorrect", "skipped", "marksObtained", "totalQuestions"}) o.addProperty(f, 0);
                return o;
            });
            String result = picked.isEmpty() ? "skipped"
                    : new java.util.HashSet<>(picked.asList()).equals(new java.util.HashSet<>(q.getAsJsonArray("answer").asList())) ? "correct" : "incorrect";
            double earned = result.equals("correct") ? worth : result.equals("incorrect") ? -negative : 0;
            if (result.equals("correct")) correct++;
            else if (result.equals("incorrect")) incorrect++;
            else skipped++;
            marks += earned;
            total += worth;
            goal.addProperty(result, goal.get(result).getAsInt() + 1);
            goal.addProperty("marksObtained", goal.get("marksObtained").getAsDouble() + earned);
            goal.addProperty("totalQuestions", goal.get("totalQuestions").getAsInt() + 1);
        }
        JsonObject o = new JsonObject();
        o.addProperty("marksObtained", marks);
        o.addProperty("totalMarks", test.has("totalMarks") ? num(test, "totalMarks") : total);
        o.addProperty("correct", correct);
        o.addProperty("incorrect", incorrect);
        o.addProperty("skipped", skipped);
        o.addProperty("totalQuestions", test.getAsJsonArray("questions").size());
        o.addProperty("timeTaken", attempt.has("timeTaken") ? attempt.get("timeTaken").getAsInt() : 0);
        JsonArray list = new JsonArray();
        goals.values().forEach(list::add);
        o.add("goals", list);
        return o;
    }

    /** Whether a live test's opening time is still ahead. */
    private static boolean notOpenYet(JsonObject test) {
        return test.has("opensAt") && java.time.LocalDateTime.parse(str(test, "opensAt")).isAfter(java.time.LocalDateTime.now());
    }

    /**
     * The tests of a store item ({type}/{id}/tests: an assessment series, or a package's series)
     * for the caller: a card per subject (its goals, chapters, tests, and the share taken), the
     * tests not taken yet, and the tests taken with the marks of the latest attempt.
     */
    private Reply itemTests(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject org = orgById(str(user, "orgId"));
        JsonObject item = item(org, req.param("type"), req.param("id"));
        if (item == null) return Reply.message(404, "Item not found");
        List<JsonObject> series = req.param("type").equals("assessments") ? List.of(item) : !item.has("assessments") ? List.of()
                : item.getAsJsonArray("assessments").asList().stream().map(id -> item(org, "assessments", id.getAsString())).filter(java.util.Objects::nonNull).toList();
        Map<String, JsonObject> subjects = new java.util.LinkedHashMap<>();
        Map<String, java.util.Set<String>> goals = new HashMap<>(), chapters = new HashMap<>();
        JsonArray upcoming = new JsonArray(), recent = new JsonArray();
        for (JsonObject s : series) for (JsonElement id : s.getAsJsonArray("tests")) {
            JsonObject t = test(org, id.getAsString());
            String subject = str(t, "subject");
            JsonObject card = subjects.computeIfAbsent(subject, k -> new JsonObject());
            card.addProperty("tests", (card.has("tests") ? card.get("tests").getAsInt() : 0) + 1);
            chapters.computeIfAbsent(subject, k -> new java.util.HashSet<>()).add(str(t, "chapter"));
            for (JsonElement q : t.getAsJsonArray("questions")) goals.computeIfAbsent(subject, k -> new java.util.HashSet<>()).add(str(q.getAsJsonObject(), "goal"));
            List<JsonObject> mine = attempts(org, str(t, "_id"), str(user, "userId"));
            JsonObject row = new JsonObject();
            row.addProperty("_id", str(t, "_id"));
            row.addProperty("title", str(t, "title"));
            row.addProperty("subject", subject);
            if (mine.isEmpty()) {
                row.addProperty("duration", (int) num(t, "duration"));
                if (notOpenYet(t)) row.addProperty("opensAt", str(t, "opensAt"));
                upcoming.add(row);
                continue;
            }
            card.addProperty("taken", (card.has("taken") ? card.get("taken").getAsInt() : 0) + 1);
            JsonObject score = score(t, mine.get(mine.size() - 1));
            row.addProperty("type", str(t, "type"));
            row.add("totalMarks", score.get("totalMarks"));
            row.add("totalQuestions", score.get("totalQuestions"));
            row.add("marksObtained", score.get("marksObtained"));
            recent.add(row);
        }
        JsonArray categories = new JsonArray();
        subjects.forEach((subject, card) -> {
            JsonObject c = new JsonObject();
            c.addProperty("subject", subject);
            c.addProperty("goals", goals.getOrDefault(subject, java.util.Set.of()).size());
            c.addProperty("chapters", chapters.get(subject).size());
            c.addProperty("tests", card.get("tests").getAsInt());
            c.addProperty("completed", (card.has("taken") ? card.get("taken").getAsInt() : 0) * 100 / card.get("tests").getAsInt());
            categories.add(c);
        });
        JsonObject o = new JsonObject();
        o.add("categories", categories);
        o.add("upcoming", upcoming);
        o.add("recent", recent);
        return Reply.json(200, o);
    }

    /** Starts a test: refused before a live test opens and once it is taken; else its instructions and minutes. */
    private Reply startTest(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject org = orgById(str(user, "orgId"));
        JsonObject t = test(org, req.param("id"));
        if (t == null) return Reply.message(404, "No such test");
        if ("live".equals(str(t, "type")) && notOpenYet(t))
            return Reply.message(403, "This live test opens on " + str(t, "opensAt").replace('T', ' '));
        if ("live".equals(str(t, "type")) && !attempts(org, str(t, "_id"), str(user, "userId")).isEmpty())
            return Reply.message(403, "You have taken this live test already");
        JsonObject o = new JsonObject();
        o.addProperty("instructions", str(t, "instructions"));
        o.addProperty("duration", (int) num(t, "duration"));
        return Reply.json(200, o);
    }

    /** A test's questions, without their answers. */
    private Reply testQuestions(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject t = test(orgById(str(user, "orgId")), req.param("id"));
        if (t == null) return Reply.message(404, "No such test");
        JsonArray data = new JsonArray();
        for (JsonElement e : t.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject().deepCopy();
            q.remove("answer");
            q.addProperty("multiple", e.getAsJsonObject().getAsJsonArray("answer").size() > 1);
            data.add(q);
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        return Reply.json(200, o);
    }

    /** Records the caller's answers (question id → picked option indexes) and answers with the score. */
    private Reply submitTest(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject org = orgById(str(user, "orgId"));
        JsonObject t = test(org, req.param("id"));
        if (t == null) return Reply.message(404, "No such test");
        if ("live".equals(str(t, "type")) && !attempts(org, str(t, "_id"), str(user, "userId")).isEmpty())
            return Reply.message(403, "You have taken this live test already");
        JsonObject attempt = new JsonObject();
        attempt.addProperty("testId", str(t, "_id"));
        attempt.addProperty("userId", str(user, "userId"));
        attempt.addProperty("name", str(user, "name"));
        attempt.add("answers", JsonParser.parseString(req.param("answers").isEmpty() ? "{}" : req.param("answers")));
        attempt.addProperty("timeTaken", req.param("timeTaken").isEmpty() ? 0 : Integer.parseInt(req.param("timeTaken")));
        if (!org.has("attempts")) org.add("attempts", new JsonArray());
        org.getAsJsonArray("attempts").add(attempt);
        return Reply.json(200, score(t, attempt));
    }

    /**
     * The caller's reports of a test: "liveReport" for a live test, "practiceReport" else, from
     * the latest attempt, ranked among every taker's latest attempt; none before an attempt.
     */
    private Reply testReports(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject org = orgById(str(user, "orgId"));
        JsonObject t = test(org, req.param("id"));
        if (t == null) return Reply.message(404, "No such test");
        List<JsonObject> mine = attempts(org, str(t, "_id"), str(user, "userId"));
        JsonObject o = new JsonObject();
        if (mine.isEmpty()) return Reply.json(200, o);
        JsonObject report = score(t, mine.get(mine.size() - 1));
        List<JsonObject> ranking = ranking(org, t);
        report.addProperty("rank", 1 + ranking.stream().filter(a -> score(t, a).get("marksObtained").getAsDouble() > report.get("marksObtained").getAsDouble()).count());
        report.addProperty("totalUsers", ranking.size());
        report.addProperty("name", str(user, "name"));
        report.addProperty("userId", str(user, "userId"));
        o.add("live".equals(str(t, "type")) ? "liveReport" : "practiceReport", report);
        return Reply.json(200, o);
    }

    /** A page (skip, limit) of the test's leaderboard: each taker's latest attempt, best first, equal marks sharing a rank. */
    private Reply leaderboard(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject org = orgById(str(user, "orgId"));
        JsonObject t = test(org, req.param("id"));
        if (t == null) return Reply.message(404, "No such test");
        List<JsonObject> ranking = ranking(org, t);
        int skip = req.param("skip").isEmpty() ? 0 : Integer.parseInt(req.param("skip"));
        int limit = req.param("limit").isEmpty() ? 12 : Integer.parseInt(req.param("limit"));
        JsonArray data = new JsonArray();
        for (int i = Math.max(skip, 0); i < Math.min(ranking.size(), skip + limit); i++) {
            double marks = score(t, ranking.get(i)).get("marksObtained").getAsDouble();
            JsonObject row = new JsonObject();
            row.addProperty("userId", str(ranking.get(i), "userId"));
            row.addProperty("fname", str(ranking.get(i), "name"));
            row.addProperty("marksObtained", marks);
            row.addProperty("rank", 1 + ranking.stream().filter(a -> score(t, a).get("marksObtained").getAsDouble() > marks).count());
            data.add(row);
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        return Reply.json(200, o);
    }

    /** A course or an eBook as a store resource: its id, title, category, authors, publisher, book type and page. */
    private static JsonObject storeResource(JsonObject item) {
        JsonObject resource = new JsonObject();
        resource.addProperty("id", str(item, "_id"));
        resource.addProperty("galridex:title", str(item, "title"));
        resource.addProperty("galridex:subject-category", item.has("categories") ? item.getAsJsonArray("categories").get(0).getAsString() : "");
        resource.addProperty("galridex:authors", str(item, "authors"));
        resource.addProperty("galridex:publisher", str(item, "publisher"));
        resource.addProperty("galridex:bookType", str(item, "bookType"));
        resource.addProperty("galridex:webUrlId", str(item, "webUrlId"));
        JsonObject entry = new JsonObject();
        entry.addProperty("_id", str(item, "_id"));
        entry.add("galridex:resource", resource);
        return entry;
    }

    /** A page (skip, limit) of the caller's wishlist. */
    private Reply wishlist(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject org = orgById(str(user, "orgId"));
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement id : user.has("wishlist") ? user.getAsJsonArray("wishlist") : new JsonArray()) {
            JsonObject c = item(org, "courses", id.getAsString());
            if (c == null) c = item(org, "packages", id.getAsString());
            if (c != null) items.add(c);
        }
        return Reply.json(200, page(items, req));
    }

    static JsonObject page(List<JsonObject> items, Request req) {
        int skip = req.param("skip").isEmpty() ? 0 : Integer.parseInt(req.param("skip"));
        int limit = req.param("limit").isEmpty() ? 12 : Integer.parseInt(req.param("limit"));
        JsonArray data = new JsonArray();
        for (int i = Math.max(skip, 0); i < Math.min(items.size(), skip + limit); i++) data.add(items.get(i).deepCopy());
        JsonObject o = new JsonObject();
        o.addProperty("total", items.size());
        o.add("data", data);
        return o;
    }

    /** A page of a course's reviews by others; the caller's own review apart, as userReview. */
    private Reply reviews(Request req) {
        JsonObject course = item(callerOrg(req), "courses", req.param("id"));
        if (course == null) return Reply.message(404, "Course not found");
        JsonObject user = sessionUser(req);
        JsonObject mine = null;
        List<JsonObject> others = new ArrayList<>();
        for (JsonObject r : list(course, "reviews")) {
            if (user != null && str(r, "userId").equals(str(user, "userId"))) mine = r;
            else others.add(r);
        }
        JsonObject o = page(others, req);
        if (mine != null) o.add("userReview", mine.deepCopy());
        return Reply.json(200, o);
    }

    /** The caller's rating (1 to 5) and review of a course; a second one replaces the first. */
    private Reply addReview(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject course = item(orgById(str(user, "orgId")), "courses", req.param("id"));
        if (course == null) return Reply.message(404, "Course not found");
        int rating = req.param("rating").matches("[1-5]") ? Integer.parseInt(req.param("rating")) : 0;
        if (rating == 0 || req.param("text").isEmpty()) return Reply.message(400, "A rating of 1 to 5 and a review are required");
        JsonArray reviews = course.has("reviews") ? course.getAsJsonArray("reviews") : new JsonArray();
        for (int i = reviews.size() - 1; i >= 0; i--)
            if (str(reviews.get(i).getAsJsonObject(), "userId").equals(str(user, "userId"))) reviews.remove(i);
        JsonObject review = new JsonObject();
        review.addProperty("userId", str(user, "userId"));
        review.addProperty("userName", str(user, "name"));
        review.addProperty("rating", rating);
        review.addProperty("text", req.param("text"));
        review.addProperty("createdAt", java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.now()));
        reviews.add(review);
        course.add("reviews", reviews);
        return Reply.ok(null);
    }

    /** Adds a free store item (itemId) to the caller's library; a paid one must be bought. */
    private Reply addToLibrary(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject org = orgById(str(user, "orgId"));
        JsonObject item = null;
        for (String type : new String[] {"courses", "packages", "eBooks", "videos", "assessments"})
            if (item == null) item = item(org, type, req.param("itemId"));
        if (item == null) return Reply.message(404, "Item not found");
        if (num(item, "price") != 0 && num(item, "mrp") != 0) return Reply.message(403, "This item must be bought");
        JsonArray enrolments = user.has("enrolments") ? user.getAsJsonArray("enrolments") : new JsonArray();
        for (JsonElement e : enrolments)
            if (str(e.getAsJsonObject(), "courseId").equals(str(item, "_id"))) return Reply.ok("Already in the library");
        JsonObject enrolment = new JsonObject();
        enrolment.addProperty("courseId", str(item, "_id"));
        enrolment.addProperty("progress", 0);
        enrolments.add(enrolment);
        user.add("enrolments", enrolments);
        return Reply.ok(null);
    }

    /** The categories of one level, below parent when given, each with its course count and first course's cover. */
    private Reply categoryLevel(Request req) {
        JsonObject org = orgById(req.param("org"));
        if (org == null) return Reply.message(404, "Organization not found");
        int level = req.param("level").isEmpty() ? 1 : Integer.parseInt(req.param("level"));
        String parent = req.param("parent");
        JsonArray data = new JsonArray();
        for (JsonObject cat : list(org, "categories")) {
            String path = str(cat, "title");
            String[] parts = path.split("/");
            if (parts.length != level || (level > 1 && !path.startsWith(parent + "/"))) continue;
            JsonObject c = new JsonObject();
            c.addProperty("title", parts[parts.length - 1]);
            JsonArray crumbs = new JsonArray();
            for (String p : parts) crumbs.add(p);
            c.add("breadCrum", crumbs);
            c.addProperty("level", level);
            int count = 0;
            for (JsonObject course : list(org, "courses")) {
                if (!inCategory(course, path)) continue;
                if (count++ == 0) {
                    c.addProperty("courseId", str(course, "_id"));
                    c.addProperty("defaultCover", str(course, "thumbnailUrl"));
                }
            }
            c.addProperty("count", count);
            data.add(c);
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        return Reply.json(200, o);
    }

    /** Titles of the courses that contain the query. */
    private Reply suggest(Request req) {
        JsonObject org = orgById(req.param("org"));
        if (org == null) return Reply.message(404, "Organization not found");
        String query = req.param("query").toLowerCase();
        JsonArray out = new JsonArray();
        for (JsonObject c : list(org, "courses")) {
            if (!query.isEmpty() && str(c, "title").toLowerCase().contains(query)) {
                JsonObject s = new JsonObject();
                s.addProperty("title", str(c, "title"));
                s.addProperty("_id", str(c, "_id"));
                out.add(s);
            }
        }
        return Reply.json(200, out);
    }

    /** The caller's courses with their progress (its "enrolments"). */
    private Reply userCourses(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject org = orgById(str(user, "orgId"));
        JsonArray data = new JsonArray();
        for (JsonObject e : list(user, "enrolments")) {
            for (JsonObject c : list(org, "courses")) {
                if (!str(c, "_id").equals(str(e, "courseId"))) continue;
                JsonObject item = c.deepCopy();
                for (String k : e.keySet()) if (!k.equals("courseId")) item.add(k, e.get(k));
                data.add(item);
            }
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        return Reply.json(200, o);
    }

    private Reply membership(Request req) {
        JsonObject org = orgById(req.param("orgId"));
        if (org == null || !org.has("membership")) return Reply.message(404, "This organisation has no membership");
        return Reply.json(200, org.get("membership").deepCopy());
    }

    /**
     * A page (page, size) of the organisation's live sessions sorted by sortBy; a condition EQUALS
     * true keeps the sessions that have ended, false the others.
     */
    private Reply liveSessions(Request req) {
        JsonObject org = orgById(req.param("orgId"));
        if (org == null) return Reply.message(400, "Unknown organisation");
        JsonObject body = JsonParser.parseString(req.body().isEmpty() ? "{}" : req.body()).getAsJsonObject();
        String now = java.time.Instant.now().toString();
        List<JsonObject> sessions = new ArrayList<>();
        JsonObject user = sessionUser(req);
        JsonArray mine = user != null && user.has("liveSessions") ? user.getAsJsonArray("liveSessions") : new JsonArray();
        for (JsonObject s : list(org, "liveSessions")) {
            if ("library".equals(req.param("page")) && !mine.contains(new JsonPrimitive(str(s, "_id")))) continue;
            boolean ended = str(s, "endTime").compareTo(now) < 0;
            boolean keep = true;
            JsonObject group = body.has("filterGroup") && body.get("filterGroup").isJsonObject() ? body.getAsJsonObject("filterGroup") : new JsonObject();
            for (JsonObject c : list(group, "conditions")) keep &= c.get("value").getAsBoolean() == ended;
            keep &= !body.has("searchQuery") || str(s, "title").toLowerCase().contains(body.get("searchQuery").getAsString().toLowerCase());
            if (keep) sessions.add(s);
        }
        JsonObject sort = body.has("sortBy") ? body.getAsJsonObject("sortBy") : new JsonObject();
        String field = str(sort, "field").isEmpty() ? "startTime" : str(sort, "field");
        sessions.sort((a, b) -> "descend".equals(str(sort, "order")) ? str(b, field).compareTo(str(a, field)) : str(a, field).compareTo(str(b, field)));
        int size = body.has("size") && body.get("size").getAsInt() > 0 ? body.get("size").getAsInt() : 12;
        int from = body.has("skip") ? body.get("skip").getAsInt() : (body.has("page") ? body.get("page").getAsInt() : 0) * size;
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(sessions.size(), from + size); i++) page.add(sessionView(org, sessions.get(i), user));
        JsonObject o = new JsonObject();
        o.addProperty("total", sessions.size());
        o.addProperty("hasMore", from + size < sessions.size());
        o.add("data", page);
        return Reply.json(200, o);
    }

    /** A live session as the caller sees it: its status by the clock, its seats taken, and whether the caller holds one. */
    private JsonObject sessionView(JsonObject org, JsonObject s, JsonObject user) {
        JsonObject o = s.deepCopy();
        o.remove("meeting");
        String now = java.time.Instant.now().toString();
        o.addProperty("sessionStatus", str(s, "endTime").compareTo(now) < 0 ? "expired" : str(s, "startTime").compareTo(now) <= 0 ? "live" : "upcoming");
        int seats = 0;
        for (JsonObject u : list(org, "users")) if (holdsSeat(u, s)) seats++;
        o.addProperty("registrations", seats);
        if (user != null) o.addProperty("userRegistered", holdsSeat(user, s));
        return o;
    }

    private static boolean holdsSeat(JsonObject user, JsonObject session) {
        return user.has("liveSessions") && user.getAsJsonArray("liveSessions").contains(new JsonPrimitive(str(session, "_id")));
    }

    JsonObject liveSessionById(JsonObject org, String id) {
        for (JsonObject s : list(org, "liveSessions")) if (str(s, "_id").equals(id)) return s;
        return null;
    }

    /** One live session: the caller's view of it (mine), or the public one. */
    private Reply liveSession(Request req, boolean mine) {
        JsonObject org = orgById(req.param("orgId"));
        JsonObject user = sessionUser(req);
        if (mine && user == null) return Reply.sessionTimeOut();
        JsonObject s = liveSessionById(org, req.param("id"));
        return s == null ? Reply.message(404, "No such live session") : Reply.json(200, sessionView(org, s, user));
    }

    /**
     * Takes a free seat (or the free recording of a past session) for the caller: an order id, or
     * a message when the caller already holds one or the batch is full. Paid sessions go to checkout.
     */
    private Reply registerLiveSession(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject org = orgById(str(user, "orgId"));
        JsonObject s = liveSessionById(org, req.param("id"));
        if (s == null) return Reply.message(404, "No such live session");
        if (s.has("isPaid") && s.get("isPaid").getAsBoolean()) return Reply.message(402, "This session is paid");
        JsonObject view = sessionView(org, s, user);
        if (holdsSeat(user, s)) return Reply.message(200, "You are already registered for this session");
        if ("expired".equals(str(view, "sessionStatus")) && !(s.has("zoomResource") && s.getAsJsonObject("zoomResource").get("recordingCompleted").getAsBoolean()))
            return Reply.message(200, "Registrations are closed");
        if (s.has("batchLimit") && s.get("batchLimit").getAsBoolean() && view.get("registrations").getAsInt() >= s.get("batchSize").getAsInt())
            return Reply.message(200, "The batch is full");
        if (!user.has("liveSessions")) user.add("liveSessions", new JsonArray());
        user.getAsJsonArray("liveSessions").add(str(s, "_id"));
        JsonObject o = new JsonObject();
        o.addProperty("ORDERID", "LS" + String.format("%08d", RANDOM.nextInt(100_000_000)));
        return Reply.json(200, o);
    }

    /** The meeting of a live session that is on now, for a caller who holds a seat. */
    private Reply joinLiveSession(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject org = orgById(str(user, "orgId"));
        JsonObject s = liveSessionById(org, req.param("id"));
        if (s == null) return Reply.message(404, "No such live session");
        if (!holdsSeat(user, s)) return Reply.message(403, "Register for this session first");
        if (!"live".equals(str(sessionView(org, s, user), "sessionStatus"))) return Reply.message(400, "The session is not live");
        return Reply.json(200, s.getAsJsonObject("meeting").deepCopy());
    }

    /**
     * A live class's lobby state for the caller: seconds until it starts, its messages, whether it
     * is live or over, and the meeting token once it is live and the caller holds a seat.
     */
    private Reply liveClass(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject org = orgById(str(user, "orgId"));
        JsonObject s = liveSessionById(org, req.param("item"));
        if (s == null) return Reply.message(404, "No such live class");
        String status = str(sessionView(org, s, user), "sessionStatus");
        JsonObject resource = new JsonObject();
        resource.addProperty("preClassMessage", str(s, "preClassMessage"));
        resource.addProperty("postClassMessage", str(s, "postClassMessage"));
        resource.addProperty("isLive", status.equals("live"));
        resource.addProperty("streamEnded", status.equals("expired"));
        JsonObject o = new JsonObject();
        o.add("resource", resource);
        o.addProperty("timeToLive", Math.max(0, java.time.Instant.parse(str(s, "startTime")).getEpochSecond() - java.time.Instant.now().getEpochSecond()));
        o.addProperty("mobileParticipantAuthToken", status.equals("live") && holdsSeat(user, s) && s.has("meeting") ? str(s.getAsJsonObject("meeting"), "dyteAuthToken") : "");
        return Reply.json(200, o);
    }

    /**
     * Adds seconds spent in a stand-alone live session's meeting (no course: courses//time/update,
     * itemId, timeSpent) to the caller's watch time in that session; answers its total in minutes.
     */
    private Reply liveSessionTime(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject s = liveSessionById(orgById(str(user, "orgId")), req.param("itemId"));
        if (s == null || !holdsSeat(user, s)) return Reply.message(403, "Register for this session first");
        if (!req.param("timeSpent").matches("\\d+")) return Reply.message(400, "timeSpent must be a number of seconds");
        if (!user.has("liveWatched")) user.add("liveWatched", new JsonObject());
        JsonObject watched = user.getAsJsonObject("liveWatched");
        int total = (watched.has(str(s, "_id")) ? watched.get(str(s, "_id")).getAsInt() : 0) + Integer.parseInt(req.param("timeSpent"));
        watched.addProperty(str(s, "_id"), total);
        JsonObject o = new JsonObject();
        o.addProperty("watchedDuration", total / 60.0);
        return Reply.json(200, o);
    }

    /** Makes the caller an affiliate of its organisation. */
    private Reply becomeAffiliate(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        user.addProperty("affiliate", true);
        return Reply.ok(null);
    }

    // ---------------------------------------------------------------- community

    private static final java.time.format.DateTimeFormatter ISO_MILLIS = java.time.format.DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC);
    private static final java.util.regex.Pattern HASHTAG = java.util.regex.Pattern.compile("(?<![\\w&])#([a-z0-9]{2,})");

    /** The discussion groups the caller belongs to. */
    private Reply discussionGroups(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonArray data = new JsonArray();
        for (JsonObject g : list(orgById(str(user, "orgId")), "discussionGroups"))
            if (g.getAsJsonArray("members").contains(new JsonPrimitive(str(user, "userId")))) {
                JsonObject o = new JsonObject();
                o.addProperty("_id", str(g, "_id"));
                o.addProperty("name", str(g, "name"));
                data.add(o);
            }
        return data(data);
    }

    /**
     * A page (offset, limit) of a course's posts (courseId) or of the community's, pinned first,
     * then newest: those that carry #feed unless feed is "All", narrowed by filter: the caller's own
     * ("Started"), those the caller commented on ("Commented") or is tagged in ("Tagged"), or a
     * group's (its id).
     */
    private Reply feed(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        String me = str(user, "userId"), feed = req.param("feed"), filter = req.param("filter");
        List<JsonObject> posts = new ArrayList<>();
        for (JsonObject p : list(orgById(str(user, "orgId")), "discussions")) {
            if (!str(p, "courseId").equals(req.param("courseId"))) continue;
            if (!feed.isEmpty() && !feed.equals("All") && !hashtags(p).contains(feed)) continue;
            boolean keep = switch (filter) {
                case "Started" -> str(p, "ownerId").equals(me);
                case "Commented" -> list(p, "comments").stream().anyMatch(c -> str(c, "userId").equals(me));
                case "Tagged" -> p.has("mentions") && p.getAsJsonArray("mentions").contains(new JsonPrimitive(me));
                default -> filter.isEmpty() || filter.equals("All") || filter.equals(feed) || str(p, "groupId").equals(filter);
            };
            if (keep) posts.add(p);
        }
        posts.sort(java.util.Comparator.comparing((JsonObject p) -> !(p.has("pinned") && p.get("pinned").getAsBoolean()))
                .thenComparing(p -> str(p, "createdDate"), java.util.Comparator.reverseOrder()));
        int offset = req.param("offset").matches("\\d+") ? Integer.parseInt(req.param("offset")) : 0;
        int limit = req.param("limit").matches("\\d+") ? Integer.parseInt(req.param("limit")) : 12;
        JsonArray data = new JsonArray();
        for (JsonObject p : posts.subList(Math.min(offset, posts.size()), Math.min(offset + limit, posts.size())))
            data.add(postJson(p));
        return data(data);
    }

    private Reply post(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject p = discussion(user, req.param("id"));
        if (p == null) return Reply.message(404, "Post not found");
        JsonArray data = new JsonArray();
        data.add(postJson(p));
        return data(data);
    }

    /** A new post of the caller: into one of the caller's groups (groupId), a course (courseId, itemId) or the community. */
    private Reply addPost(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        if (req.param("post-html-text").isEmpty()) return Reply.message(400, "A post needs some text");
        String group = req.param("groupId");
        JsonObject org = orgById(str(user, "orgId"));
        if (!group.isEmpty() && list(org, "discussionGroups").stream().noneMatch(g -> str(g, "_id").equals(group)
                && g.getAsJsonArray("members").contains(new JsonPrimitive(str(user, "userId")))))
            return Reply.message(403, "Not a member of this group");
        JsonObject p = new JsonObject();
        p.addProperty("_id", "post-" + newToken().substring(0, 12));
        p.addProperty("ownerId", str(user, "userId"));
        p.addProperty("html", req.param("post-html-text"));
        p.addProperty("createdDate", ISO_MILLIS.format(java.time.Instant.now()));
        for (String k : new String[] {"groupId", "courseId", "itemId"})
            if (!req.param(k).isEmpty()) p.addProperty(k, req.param(k));
        if (!org.has("discussions")) org.add("discussions", new JsonArray());
        org.getAsJsonArray("discussions").add(p);
        JsonArray data = new JsonArray();
        data.add(postJson(p));
        return data(data);
    }

    /** The owner deletes a post; the other activities deleted by id are the user's annotations. */
    private Reply deletePost(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject p = discussion(user, req.param("id"));
        if (p == null) return deleteAnnotation(req);
        if (!str(p, "ownerId").equals(str(user, "userId"))) return Reply.message(403, "Only its author can delete a post");
        orgById(str(user, "orgId")).getAsJsonArray("discussions").remove(p);
        return Reply.ok("Post deleted");
    }

    private Reply addComment(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject p = discussion(user, req.param("id"));
        if (p == null) return Reply.message(404, "Post not found");
        if (req.param("comment-html-text").isEmpty()) return Reply.message(400, "A comment needs some text");
        JsonObject c = new JsonObject();
        c.addProperty("_id", "comment-" + newToken().substring(0, 12));
        c.addProperty("userId", str(user, "userId"));
        c.addProperty("html", req.param("comment-html-text"));
        c.addProperty("createdDate", ISO_MILLIS.format(java.time.Instant.now()));
        if (!p.has("comments")) p.add("comments", new JsonArray());
        p.getAsJsonArray("comments").add(c);
        return post(req);
    }

    /** The community's hashtags, by how many posts carry each, most first. */
    private Reply trending(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        Map<String, Integer> counts = new java.util.TreeMap<>();
        for (JsonObject p : list(orgById(str(user, "orgId")), "discussions"))
            if (str(p, "courseId").isEmpty()) for (String tag : hashtags(p)) counts.merge(tag, 1, Integer::sum);
        JsonArray data = new JsonArray();
        counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(10).forEach(e -> {
            JsonObject o = new JsonObject();
            o.addProperty("label", e.getKey());
            o.addProperty("count", e.getValue());
            data.add(o);
        });
        return data(data);
    }

    /** A post's picture, from the images folder beside the data file. */
    private Reply postImage(Request req) {
        Path file = Path.of(System.getProperty("stub.data", "stubs/backend/data.json")).resolveSibling("images").resolve(req.param("file"));
        try {
            return new Reply(200, "", "image/png", Files.readAllBytes(file));
        } catch (IOException e) {
            return Reply.message(404, "Not found");
        }
    }

    /** Records a report of a post, a comment or a member (by id) with its reason. */
    private Reply report(Request req, String type) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        String id = req.param("id");
        boolean found = switch (type) {
            case "post" -> discussion(user, id) != null;
            case "comment" -> list(orgById(str(user, "orgId")), "discussions").stream()
                    .anyMatch(p -> list(p, "comments").stream().anyMatch(c -> str(c, "_id").equals(id)));
            default -> userWithId(id) != null && !id.equals(str(user, "userId"));
        };
        if (!found) return Reply.message(404, "Nothing to report");
        JsonObject r = new JsonObject();
        r.addProperty("type", type);
        r.addProperty("id", id);
        r.addProperty("by", str(user, "userId"));
        r.addProperty("reason", req.param("reason"));
        JsonObject org = orgById(str(user, "orgId"));
        if (!org.has("reports")) org.add("reports", new JsonArray());
        org.getAsJsonArray("reports").add(r);
        return Reply.ok("Reported");
    }

    /** The caller blocks or unblocks another member (the list users/blocked shows). */
    private Reply block(Request req, boolean blocked) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        String id = req.param("id");
        if (userWithId(id) == null || id.equals(str(user, "userId"))) return Reply.message(404, "No such member");
        if (!user.has("blockedUsers")) user.add("blockedUsers", new JsonArray());
        JsonArray list = user.getAsJsonArray("blockedUsers");
        list.remove(new JsonPrimitive(id));
        if (blocked) list.add(id);
        return Reply.ok(blocked ? "Blocked" : "Unblocked");
    }

    private JsonObject discussion(JsonObject user, String id) {
        for (JsonObject p : list(orgById(str(user, "orgId")), "discussions")) if (str(p, "_id").equals(id)) return p;
        return null;
    }

    private static List<String> hashtags(JsonObject post) {
        List<String> tags = new ArrayList<>();
        java.util.regex.Matcher m = HASHTAG.matcher(str(post, "html"));
        while (m.find()) if (!tags.contains(m.group(1))) tags.add(m.group(1));
        return tags;
    }

    /** A post as the app reads it, its author's and commenters' names and roles joined in. */
    private JsonObject postJson(JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", str(p, "_id"));
        o.addProperty("ownerId", str(p, "ownerId"));
        o.add("owner-info", ownerInfo(str(p, "ownerId")));
        o.addProperty("post-html-text", str(p, "html"));
        o.addProperty("isPinned", p.has("pinned") && p.get("pinned").getAsBoolean());
        o.add("createdDate", mongoDate(str(p, "createdDate")));
        for (String k : new String[] {"courseId", "courseItemTitle"}) if (p.has(k)) o.add(k, p.get(k));
        if (p.has("image")) {
            JsonObject image = p.getAsJsonObject("image").deepCopy();
            image.addProperty("url", baseUrl() + "discussions/images/" + str(image, "file"));
            o.add("image", image);
        }
        JsonArray comments = new JsonArray();
        for (JsonObject c : list(p, "comments")) {
            JsonObject co = new JsonObject();
            co.addProperty("_id", str(c, "_id"));
            co.addProperty("userId", str(c, "userId"));
            co.add("comment-owner-info", ownerInfo(str(c, "userId")));
            co.addProperty("comment-html-text", str(c, "html"));
            co.add("createdDate", mongoDate(str(c, "createdDate")));
            comments.add(co);
        }
        o.add("comments", comments);
        return o;
    }

    private JsonObject ownerInfo(String userId) {
        JsonObject u = userWithId(userId), info = new JsonObject();
        info.addProperty("fname", u == null ? "Former member" : str(u, "name"));
        info.addProperty("role", u == null ? "student" : str(u, "role"));
        return info;
    }

    private static JsonObject mongoDate(String iso) {
        JsonObject d = new JsonObject();
        d.addProperty("$date", iso);
        return d;
    }

    private static Reply data(JsonArray data) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        return Reply.json(200, o);
    }

    // ---------------------------------------------------------------- library

    /** The caller's enrolment in the course of the request, or null. */
    private JsonObject enrolment(JsonObject user, String courseId) {
        for (JsonObject e : list(user, "enrolments")) if (str(e, "courseId").equals(courseId)) return e;
        return null;
    }

    private JsonObject course(JsonObject user, String courseId) {
        for (JsonObject c : list(orgById(str(user, "orgId")), "courses")) if (str(c, "_id").equals(courseId)) return c;
        return null;
    }

    /** A page (limit, skip) of the caller's eBooks as store resources, the latest added first when sort is "recent". */
    private Reply libraryBooks(JsonObject user, Request req) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement id : user.has("books") ? user.getAsJsonArray("books") : new JsonArray()) {
            JsonObject book = item(orgById(str(user, "orgId")), "books", id.getAsString());
            if (book != null) items.add(storeResource(book));
        }
        if (req.param("sort").equals("recent")) java.util.Collections.reverse(items);
        JsonObject o = new JsonObject();
        o.add("data", page(items, req));
        return Reply.json(200, o);
    }

    /** The caller's eBook (its id in the path) as a zip: its table of contents (toc.json) and a page per chapter; a PDF book as its PDF. */
    private Reply bookZip(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject book = item(orgById(str(user, "orgId")), "books", req.param("book"));
        if (book == null || !user.has("books") || !user.getAsJsonArray("books").contains(new JsonPrimitive(req.param("book"))))
            return Reply.message(403, "This book is not in your library");
        if ("pdf".equals(str(book, "bookType"))) return new Reply(200, pdf(str(book, "title")), "application/pdf");
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry("toc.json"));
            out.write(GSON.toJson(book.get("toc")).getBytes(StandardCharsets.UTF_8));
            for (JsonElement chapter : book.getAsJsonArray("chapterIds")) {
                out.putNextEntry(new java.util.zip.ZipEntry(chapter.getAsString() + ".html"));
                out.write(("<html><body><h1>" + chapter.getAsString() + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            return Reply.message(500, "Stub error: " + e);
        }
        return new Reply(200, "", "application/zip", zip.toByteArray());
    }

    /**
     * The caller's courses, archived or not: in the filters of queryData's "filter1" (all when none),
     * whose titles contain searchQuery, a page (limit, skip); with the filters of all of them
     * ("verticalFilters": each filter1 and its count) when isVerticalFilters.
     */
    private Reply libraryCourses(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        if (req.param("type").equals("books")) return libraryBooks(user, req);
        boolean archived = "true".equals(req.param("archived"));
        JsonObject query = JsonParser.parseString(req.param("queryData").isEmpty() ? "{}" : req.param("queryData")).getAsJsonObject();
        JsonArray filter = query.has("filter1") ? query.getAsJsonArray("filter1") : null;
        String search = req.param("searchQuery").toLowerCase();
        List<JsonObject> items = new ArrayList<>();
        Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        for (JsonObject e : list(user, "enrolments")) {
            JsonObject c = course(user, str(e, "courseId"));
            if (c == null || archived != (e.has("archived") && e.get("archived").getAsBoolean())) continue;
            counts.merge(str(c, "filter1"), 1, Integer::sum);
            if (filter != null && !filter.contains(new JsonPrimitive(str(c, "filter1")))) continue;
            if (!str(c, "title").toLowerCase().contains(search)) continue;
            JsonObject item = c.deepCopy();
            for (String k : e.keySet()) if (!k.equals("courseId")) item.add(k, e.get(k));
            items.add(item);
        }
        int skip = req.param("skip").isEmpty() ? 0 : Integer.parseInt(req.param("skip"));
        int limit = req.param("limit").isEmpty() ? 20 : Integer.parseInt(req.param("limit"));
        JsonArray page = new JsonArray();
        for (int i = skip; i < Math.min(items.size(), skip + limit); i++) page.add(items.get(i));
        JsonObject data = new JsonObject();
        data.addProperty("total", items.size());
        data.add("data", page);
        JsonObject o = new JsonObject();
        o.add("data", data);
        if ("true".equals(req.param("isVerticalFilters"))) {
            JsonArray filters = new JsonArray();
            counts.forEach((value, count) -> {
                JsonObject id = new JsonObject();
                id.addProperty("galridex:resource.galridex:filter1", value);
                JsonObject f = new JsonObject();
                f.add("_id", id);
                f.addProperty("count", count);
                filters.add(f);
            });
            o.add("verticalFilters", filters);
        }
        return Reply.json(200, o);
    }

    /** Moves one of the caller's courses into the archive or out of it. */
    private Reply archive(Request req, boolean archived) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject e = enrolment(user, req.param("course"));
        if (e == null) return Reply.message(404, "Not enrolled in this course");
        e.addProperty("archived", archived);
        return Reply.ok(null);
    }

    private Reply activeUsers(Request req) {
        JsonObject o = new JsonObject();
        o.addProperty("count", list(orgById(req.param("org")), "users").size());
        return Reply.json(200, o);
    }

    /** A one-page PDF certifying the caller for the course, when the course gives the caller one. */
    private Reply certificate(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject e = enrolment(user, req.param("course"));
        if (e == null || !e.has("certificate") || !e.get("certificate").getAsBoolean()) {
            return Reply.message(404, "No certificate for this course");
        }
        return new Reply(200, pdf(str(user, "name") + " completed " + str(course(user, req.param("course")), "title")), "application/pdf");
    }

    /** A one-page PDF that shows the text. */
    private static String pdf(String line) {
        String text = "(" + line + ")";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + (29 + text.length()) + " >>\nstream\nBT /F1 12 Tf 20 100 Td " + text + " Tj ET\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString();
    }

    /** The caller's bookmarks, each with its course's title. */
    private Reply bookmarks(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonArray data = new JsonArray();
        for (JsonObject b : list(user, "bookmarks")) {
            JsonObject item = b.deepCopy();
            JsonObject c = course(user, str(b, "courseId"));
            item.addProperty("courseTitle", c == null ? "" : str(c, "title"));
            data.add(item);
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        return Reply.json(200, o);
    }

    // ---------------------------------------------------------------- course contents and downloads

    /** The entry of the course's table of contents with this id (a section or an item), or null. */
    private static JsonObject tocEntry(JsonObject course, String id) {
        for (JsonElement e : course.has("toc") ? course.getAsJsonArray("toc") : course.has("tocItems") ? course.getAsJsonArray("tocItems") : new JsonArray()) {
            JsonObject section = e.getAsJsonObject();
            if (str(section, "_id").equals(id)) return section;
            for (JsonElement i : section.has("items") ? section.getAsJsonArray("items") : new JsonArray())
                if (str(i.getAsJsonObject(), "_id").equals(id)) return i.getAsJsonObject();
        }
        return null;
    }

    /** The enrolled caller's course, or null. */
    private JsonObject enrolledCourse(JsonObject user, Request req) {
        return user == null || enrolment(user, req.param("course")) == null ? null : course(user, req.param("course"));
    }

    /** The course's table of contents, each entry marked completed when the caller completed it. */
    private Reply courseToc(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject course = enrolledCourse(user, req);
        if (course == null) return Reply.message(403, "Not enrolled in this course");
        JsonArray done = enrolment(user, req.param("course")).has("completedItems")
                ? enrolment(user, req.param("course")).getAsJsonArray("completedItems") : new JsonArray();
        JsonArray toc = course.has("toc") ? course.getAsJsonArray("toc").deepCopy() : new JsonArray();
        for (JsonElement e : toc) {
            JsonObject section = e.getAsJsonObject();
            section.addProperty("completed", done.contains(section.get("_id")));
            for (JsonElement i : section.has("items") ? section.getAsJsonArray("items") : new JsonArray()) {
                i.getAsJsonObject().addProperty("completed", done.contains(i.getAsJsonObject().get("_id")));
                if (i.getAsJsonObject().has("variants")) {
                    JsonObject files = new JsonObject();
                    for (String quality : i.getAsJsonObject().getAsJsonObject("variants").keySet())
                        files.addProperty(quality, baseUrl() + "courses/" + req.param("course") + "/videos/" + str(i.getAsJsonObject(), "_id")
                                + "/stream?quality=" + quality + "&userId=" + req.param("userId") + "&authToken=" + req.param("authToken"));
                    i.getAsJsonObject().add("videoFiles", files);
                }
            }
        }
        return Reply.json(200, toc);
    }

    /** The course's entry of the caller who has the course, or of anyone when it is a sample section; else null. */
    private JsonObject openEntry(JsonObject user, Request req) {
        JsonObject course = user == null ? null : course(user, req.param("course"));
        JsonObject entry = course == null ? null : tocEntry(course, req.param("item"));
        boolean sample = course != null && course.has("sampleSections") && course.getAsJsonArray("sampleSections").contains(new JsonPrimitive(req.param("item")));
        return entry != null && (sample || enrolment(user, req.param("course")) != null) ? entry : null;
    }

    /** An item: a video's as videoInfo gives it; else its title, type, text, and a file's name and address. */
    private Reply itemInfo(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        if (req.param("kind").equals("videos") && enrolment(user, req.param("course")) != null) return videoInfo(req);
        JsonObject item = openEntry(user, req);
        if (item == null) return Reply.message(404, "No such item");
        JsonObject resource = new JsonObject();
        resource.addProperty("galridex:title", str(item, "title"));
        resource.addProperty("galridex:type", str(item, "type"));
        resource.addProperty("galridex:text", str(item, "text"));
        if (item.has("fileName")) {
            resource.addProperty("galridex:fileName", str(item, "fileName"));
            resource.addProperty("galridex:url", baseUrl() + "courses/" + req.param("course") + "/files/" + req.param("item")
                    + "/file?userId=" + req.param("userId") + "&authToken=" + req.param("authToken"));
        }
        JsonObject o = new JsonObject();
        o.add("galridex:resource", resource);
        return Reply.json(200, o);
    }

    /** A SCORM package's or an article's page: its title and text. */
    private Reply itemPage(Request req) {
        JsonObject org = orgById(req.param("orgId"));
        JsonObject course = org == null ? null : item(org, "courses", req.param("course"));
        JsonObject item = course == null ? null : tocEntry(course, req.param("item"));
        if (item == null) return Reply.message(404, "No such item");
        return new Reply(200, "<html><body><h1>" + str(item, "title") + "</h1><p>" + str(item, "text") + "</p></body></html>", "text/html; charset=UTF-8");
    }

    /** A video's state and the qualities it downloads in (name: size in bytes). */
    private Reply videoInfo(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject item = enrolledCourse(user, req) == null ? null : tocEntry(enrolledCourse(user, req), req.param("item"));
        if (item == null || !"video".equals(str(item, "type")) && !"audio".equals(str(item, "type"))) return Reply.message(404, "No such video");
        JsonObject resource = new JsonObject();
        resource.addProperty("galridex:title", str(item, "title"));
        resource.addProperty("galridex:description", str(item, "description"));
        resource.addProperty("galridex:underProcess", item.has("underProcess"));
        resource.addProperty("galridex:completed", true);
        if (item.has("variants")) resource.add("galridex:downloadVariants", item.get("variants"));
        JsonObject o = new JsonObject();
        o.add("galridex:resource", resource);
        return Reply.json(200, o);
    }

    /**
     * An item's download: a zip of "<item>/" with the item's file (the video in the quality asked
     * for, or the audio) and its info ("info.enc", AES under SHA-256 of the course id, Base64).
     * A PDF's zip holds only its info, whose "url" is where the PDF itself downloads.
     */
    private Reply itemZip(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject course = enrolledCourse(user, req);
        JsonObject item = course == null ? null : tocEntry(course, req.param("item"));
        if (item == null || !item.has("downloadable") || item.has("locked")) return Reply.message(403, "This item can not be downloaded");
        String courseId = req.param("course"), itemId = req.param("item");
        JsonObject info = new JsonObject();
        info.addProperty("title", str(item, "title"));
        info.addProperty("availability", "always");
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            if ("pdf".equals(str(item, "type"))) {
                info.addProperty("allowDownload", false);
                info.addProperty("p", str(item, "password"));
                info.addProperty("url", baseUrl() + "courses/" + courseId + "/pdfs/" + itemId + "/file?userId="
                        + req.param("userId") + "&authToken=" + req.param("authToken"));
            } else {
                out.putNextEntry(new java.util.zip.ZipEntry(itemId + "/" + itemId + ("audio".equals(str(item, "type")) ? ".mp3" : ".mp4")));
                out.write(media(item, req.param("quality")));
            }
            out.putNextEntry(new java.util.zip.ZipEntry(itemId + "/info.enc"));
            javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] key = java.util.Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-256").digest(courseId.getBytes(StandardCharsets.UTF_8)), 16);
            aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"));
            out.write(java.util.Base64.getEncoder().encode(aes.doFinal(GSON.toJson(info).getBytes(StandardCharsets.UTF_8))));
        } catch (IOException | java.security.GeneralSecurityException e) {
            return Reply.message(500, "Stub error: " + e);
        }
        return new Reply(200, "", "application/zip", zip.toByteArray());
    }

    private Reply pdfFile(Request req) {
        JsonObject item = openEntry(sessionUser(req), req);
        if (item == null) return Reply.message(403, "Not enrolled in this course");
        return new Reply(200, pdf(str(item, "title")), "application/pdf");
    }

    /** The caller's progress in the course: the share done and the items completed. */
    private Reply courseReport(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject e = enrolment(user, req.param("course"));
        if (e == null) return Reply.message(403, "Not enrolled in this course");
        JsonObject o = new JsonObject();
        o.addProperty("progress", e.has("progress") ? e.get("progress").getAsInt() : 0);
        o.add("completedItems", e.has("completedItems") ? e.get("completedItems").deepCopy() : new JsonArray());
        return Reply.json(200, o);
    }

    // ---------------------------------------------------------------- course player

    /** A video (WebM, in the quality named) or an audio item (WAV) as long as the item's duration. */
    private static byte[] media(JsonObject item, String quality) {
        int seconds = item.has("duration") ? item.get("duration").getAsInt() : 30;
        return "audio".equals(str(item, "type")) ? Media.wav(seconds) : Media.webm(seconds, quality);
    }

    /** An enrolled user's video or audio item, streamed; a locked item is refused. */
    private Reply itemStream(Request req) {
        JsonObject course = enrolledCourse(sessionUser(req), req);
        JsonObject item = course == null ? null : tocEntry(course, req.param("item"));
        if (item == null || item.has("locked") || !(str(item, "type") + "s").equals(req.param("kind")))
            return Reply.message(403, "Not enrolled in this course");
        return new Reply(200, "", "audio".equals(str(item, "type")) ? "audio/wav" : "video/webm", media(item, req.param("quality")));
    }

    /** A course video's caption file (WebVTT) of this path: its lines over the video's length. */
    private Reply caption(Request req) {
        for (JsonObject org : organizations())
            for (JsonObject course : list(org, "courses")) {
                JsonObject item = tocEntry(course, req.param("item"));
                for (JsonObject c : item == null ? List.<JsonObject>of() : list(item, "captions"))
                    if (str(c.getAsJsonObject("file"), "path").equals(req.param("path"))) {
                        List<String> lines = new ArrayList<>();
                        for (JsonElement line : c.getAsJsonArray("lines")) lines.add(line.getAsString());
                        return new Reply(200, Media.vtt(item.get("duration").getAsInt(), lines), "text/vtt; charset=UTF-8");
                    }
            }
        return Reply.message(404, "No such caption");
    }

    /**
     * A watch-time tick of an item (itemId, time: seconds, seekTime): adds to the minutes watched
     * and, for a course that runs on watch time (timeRemaining), takes the seconds off. Answers the
     * item's minutes watched against its watchLimit (warning from 80 %), the share used, and the
     * seconds the course has left.
     */
    private Reply courseTime(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject course = enrolledCourse(user, req);
        JsonObject item = course == null ? null : tocEntry(course, req.param("itemId"));
        if (item == null) return Reply.message(403, "Not enrolled in this course");
        int seconds;
        try {
            seconds = Integer.parseInt(req.param("time"));
        } catch (NumberFormatException e) {
            return Reply.message(400, "time must be a number of seconds");
        }
        JsonObject e = enrolment(user, req.param("course"));
        if (!e.has("watched")) e.add("watched", new JsonObject());
        JsonObject watched = e.getAsJsonObject("watched");
        int total = (watched.has(str(item, "_id")) ? watched.get(str(item, "_id")).getAsInt() : 0) + seconds;
        watched.addProperty(str(item, "_id"), total);
        double limit = item.has("watchLimit") ? item.get("watchLimit").getAsDouble() : 0;
        JsonObject o = new JsonObject();
        o.addProperty("watchedDuration", total / 60.0);
        o.addProperty("watchLimit", limit);
        o.addProperty("watchWarningLimit", limit * 0.8);
        o.addProperty("progress", limit > 0 ? (int) (total / 60.0 * 100 / limit) : 0);
        o.addProperty("progressThreshold", limit > 0 ? 100 : 0);
        if (e.has("timeRemaining")) {
            e.addProperty("timeRemaining", Math.max(0, e.get("timeRemaining").getAsInt() - seconds));
            if (e.get("timeRemaining").getAsInt() == 0) e.addProperty("expired", true);
            o.add("timeRemaining", e.get("timeRemaining"));
        }
        return Reply.json(200, o);
    }

    /** Completes an item (time: seconds watched since the last tick); one that forces completion needs 86 % of its length watched. */
    private Reply completeItem(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject course = enrolledCourse(user, req);
        JsonObject item = course == null ? null : tocEntry(course, req.param("item"));
        if (item == null) return Reply.message(403, "Not enrolled in this course");
        JsonObject e = enrolment(user, req.param("course"));
        JsonObject watched = e.has("watched") ? e.getAsJsonObject("watched") : new JsonObject();
        int total = (watched.has(req.param("item")) ? watched.get(req.param("item")).getAsInt() : 0)
                + (req.param("time").matches("\\d+") ? Integer.parseInt(req.param("time")) : 0);
        if (item.has("forceCompletion") && total * 100 < 86 * item.get("duration").getAsInt())
            return Reply.message(412, "Watch at least 86% of this video to complete it");
        if (!e.has("completedItems")) e.add("completedItems", new JsonArray());
        if (!e.getAsJsonArray("completedItems").contains(item.get("_id"))) e.getAsJsonArray("completedItems").add(item.get("_id"));
        return Reply.ok("Completed");
    }

    /** A store video (WebM) for a logged-in user. */
    private Reply videoStream(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        for (JsonObject v : list(orgById(str(user, "orgId")), "videos"))
            if (str(v, "_id").equals(req.param("video"))) return new Reply(200, "", "video/webm", media(v, ""));
        return Reply.message(404, "No such video");
    }

    /** Opens the caller's viewing session of a store video (videoId, videoTitle, videoType). */
    private Reply videoSession(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        for (JsonObject v : list(orgById(str(user, "orgId")), "videos"))
            if (str(v, "_id").equals(req.param("videoId"))) {
                if (!user.has("videoSessions")) user.add("videoSessions", new JsonObject());
                user.getAsJsonObject("videoSessions").addProperty(req.param("videoId"), 0);
                return Reply.ok("Session started");
            }
        return Reply.message(404, "No such video");
    }

    /** Adds the seconds of a tick (time) to the caller's open session of the video. */
    private Reply videoSessionTime(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject sessions = user.has("videoSessions") ? user.getAsJsonObject("videoSessions") : new JsonObject();
        if (!sessions.has(req.param("videoId"))) return Reply.message(404, "No session of this video");
        sessions.addProperty(req.param("videoId"), sessions.get(req.param("videoId")).getAsInt()
                + (req.param("time").matches("\\d+") ? Integer.parseInt(req.param("time")) : 0));
        return Reply.json(200, sessions);
    }

    /** A past live session's recording, to a caller who claimed or bought it: its playlist (index.m3u8) or a 10-second segment ("n.aac"). */
    private Reply recording(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        for (JsonObject s : list(orgById(str(user, "orgId")), "liveSessions")) {
            if (!str(s, "_id").equals(req.param("session")) || !s.has("recordingDuration")) continue;
            if (!holdsSeat(user, s)) return Reply.message(403, "Claim the recording first");
            int seconds = s.get("recordingDuration").getAsInt();
            if (req.param("file").equals("index.m3u8"))
                return new Reply(200, Media.hlsPlaylist(seconds, "userId=" + req.param("userId") + "&authToken=" + req.param("authToken")),
                        "application/vnd.apple.mpegurl");
            int segment = req.param("file").matches("\\d+\\.aac") ? Integer.parseInt(req.param("file").replace(".aac", "")) : -1;
            if (segment >= 0 && segment * 10 < seconds)
                return new Reply(200, "", "audio/aac", Media.adtsSegment(Math.min(10, seconds - segment * 10)));
        }
        return Reply.message(404, "No such recording");
    }

    /**
     * Records (or forgets) this device as holding the course (kind "course") or the eBook ("book").
     * One is held on at most the organisation's downloadsPerCourse (downloadsPerBook) devices:
     * another device is refused with 412. Answers with all the caller's courses (eBooks) and their
     * devices.
     */
    private Reply courseDevice(Request req, boolean add, String kind) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        String id = req.param(kind);
        boolean owned = kind.equals("course") ? enrolment(user, id) != null : user.has("books") && user.getAsJsonArray("books").contains(new JsonPrimitive(id));
        if (!owned) return Reply.message(403, kind.equals("course") ? "Not enrolled in this course" : "This book is not in your library");
        if (req.param("deviceId").isEmpty()) return Reply.message(400, "deviceId is required");
        if (!user.has(kind + "Devices")) user.add(kind + "Devices", new JsonObject());
        JsonObject all = user.getAsJsonObject(kind + "Devices");
        if (!all.has(id)) all.add(id, new JsonArray());
        JsonArray devices = all.getAsJsonArray(id);
        JsonPrimitive device = new JsonPrimitive(req.param("deviceId"));
        JsonElement limit = settings(str(user, "orgId")).get(kind.equals("course") ? "downloadsPerCourse" : "downloadsPerBook");
        if (add && !devices.contains(device) && limit != null && devices.size() >= limit.getAsInt()) {
            return Reply.message(412, "This " + kind + " is downloaded on " + limit.getAsString() + " devices already");
        }
        if (add && !devices.contains(device)) devices.add(device);
        if (!add) devices.remove(device);
        JsonObject o = new JsonObject();
        o.add(kind.equals("course") ? "downloadedCourses" : "downloadedBooks", devices(user, kind));
        return Reply.json(200, o);
    }

    /** The caller's courses (kind "course") or eBooks ("book") held on devices: [{courseId or bookId, devices}]. */
    private static JsonArray devices(JsonObject user, String kind) {
        JsonObject all = user.getAsJsonObject(kind + "Devices");
        JsonArray list = new JsonArray();
        for (String id : all.keySet()) {
            JsonObject c = new JsonObject();
            c.addProperty(kind + "Id", id);
            c.add("devices", all.get(id).deepCopy());
            list.add(c);
        }
        return list;
    }

    // ---------------------------------------------------------------- account

    /** The institutes of the organisation whose learners log in by email or CLID. */
    private Reply institutes(Request req) {
        JsonObject org = orgById(req.param("org"));
        if (org == null) return Reply.message(404, "Organization not found");
        JsonObject o = new JsonObject();
        o.add("data", org.has("institutes") ? org.get("institutes").deepCopy() : new JsonArray());
        return Reply.json(200, o);
    }

    /** The logged-in user, asked for by email (as the login answered it). */
    private Reply userByEmail(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        if (user != findUser("email", req.param("email"), str(user, "orgId"))) return Reply.message(404, "User not found");
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return Reply.json(200, copy);
    }

    /** The caller, when the path's user is the caller; else null. */
    private JsonObject pathUser(Request req) {
        JsonObject user = sessionUser(req);
        return user != null && str(user, "userId").equals(req.param("user")) ? user : null;
    }

    /** Adds the fields of userData (a JSON object) to the user's profile. */
    private Reply saveProfile(Request req) {
        JsonObject user = pathUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject fields;
        try {
            fields = JsonParser.parseString(req.param("userData")).getAsJsonObject();
        } catch (RuntimeException e) {
            return Reply.message(400, "userData must be a JSON object");
        }
        if (!user.has("profile")) user.add("profile", new JsonObject());
        for (String key : fields.keySet()) user.getAsJsonObject("profile").add(key, fields.get(key));
        return Reply.ok(null);
    }

    /** Keeps the multipart "file" of a profile field (the path names the field); answers the stored file's name. */
    private Reply uploadField(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        String body = req.body();
        int lineEnd = body.indexOf("\r\n");
        if (!body.startsWith("--") || lineEnd < 0) return Reply.message(400, "multipart body expected");
        String boundary = body.substring(0, lineEnd);
        for (String part : body.split(java.util.regex.Pattern.quote("\r\n" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            String headers = headersEnd < 0 ? "" : part.substring(0, headersEnd);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("name=\"file\";\\s*filename=\"([^\"]*)\"").matcher(headers);
            if (!file.find()) continue;
            java.util.regex.Matcher type = java.util.regex.Pattern.compile("Content-Type:\\s*(\\S+)").matcher(headers);
            String data = part.substring(headersEnd + 4);
            if (data.isEmpty()) return Reply.message(400, "The file is empty");
            String name = str(user, "userId") + "-" + req.param("user") + "-" + file.group(1).replaceAll("[^A-Za-z0-9._-]", "_");
            uploads.put(name, new String[] {str(user, "userId"), type.find() ? type.group(1) : "application/octet-stream", data});
            JsonObject o = new JsonObject();
            o.addProperty("fileName", name);
            return Reply.json(200, o);
        }
        return Reply.message(400, "No file in the request");
    }

    /** A profile file, to its owner. */
    private Reply profileImage(Request req) {
        JsonObject user = sessionUser(req);
        String[] upload = uploads.get(req.param("file"));
        if (user == null || upload == null || !upload[0].equals(str(user, "userId"))) return Reply.message(404, "Not found");
        return new Reply(200, "", upload[1].startsWith("image/") ? upload[1] : "image/" + upload[1], upload[2].getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Sets a new password once the old one is given right. */
    private Reply changePassword(Request req) {
        JsonObject user = pathUser(req);
        if (user == null) return Reply.sessionTimeOut();
        if (!req.param("oldPassword").equals(str(user, "password"))) return Reply.message(400, "The current password is not correct");
        if (req.param("newPassword").length() < 6) return Reply.message(400, "The new password needs at least 6 characters");
        user.addProperty("password", req.param("newPassword"));
        return Reply.ok("Password changed");
    }

    /** Removes the caller's account (with deleteProfileAgree=true) and ends its sessions. */
    private Reply deleteOwnProfile(Request req) {
        JsonObject user = pathUser(req);
        if (user == null) return Reply.sessionTimeOut();
        if (!"true".equals(req.param("deleteProfileAgree"))) return Reply.message(400, "deleteProfileAgree must be true");
        for (JsonObject org : organizations()) if (org.has("users")) org.getAsJsonArray("users").remove(user);
        sessions.values().removeIf(str(user, "userId")::equals);
        return Reply.ok("Account deleted");
    }

    /** The users the caller has blocked. */
    private Reply blockedUsers(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonArray out = new JsonArray();
        for (JsonElement id : user.has("blockedUsers") ? user.getAsJsonArray("blockedUsers") : new JsonArray()) {
            JsonObject blocked = userWithId(id.getAsString());
            if (blocked == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("userId", str(blocked, "userId"));
            o.addProperty("name", str(blocked, "name"));
            out.add(o);
        }
        return Reply.json(200, out);
    }

    // ---------------------------------------------------------------- e-books

    /** An eBook's table of contents (entries: id, label, branch of entries) and its chapters. */
    private Reply bookToc(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonObject book = item(orgById(str(user, "orgId")), "books", req.param("book"));
        if (book == null) return Reply.message(404, "Book not found");
        JsonObject o = new JsonObject();
        o.add("toc", book.get("toc").deepCopy());
        o.add("chapterIds", book.get("chapterIds").deepCopy());
        return Reply.json(200, o);
    }

    /** The caller's highlights and notes in the book (limit, skip). */
    private Reply annotations(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        int skip = req.param("skip").isEmpty() ? 0 : Integer.parseInt(req.param("skip"));
        int limit = req.param("limit").isEmpty() ? 20 : Integer.parseInt(req.param("limit"));
        JsonArray data = new JsonArray();
        List<JsonObject> mine = list(user, "annotations").stream().filter(a -> str(a, "bookId").equals(req.param("book"))).toList();
        for (int i = skip; i < Math.min(mine.size(), skip + limit); i++) data.add(mine.get(i).deepCopy());
        JsonObject o = new JsonObject();
        o.add("data", data);
        return Reply.json(200, o);
    }

    private Reply deleteAnnotation(Request req) {
        JsonObject user = sessionUser(req);
        if (user == null) return Reply.sessionTimeOut();
        JsonArray all = user.has("annotations") ? user.getAsJsonArray("annotations") : new JsonArray();
        for (int i = 0; i < all.size(); i++) {
            if (str(all.get(i).getAsJsonObject(), "_id").equals(req.param("id"))) {
                all.remove(i);
                return Reply.ok(null);
            }
        }
        return Reply.message(404, "No such annotation");
    }
}
