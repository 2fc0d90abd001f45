/*
 * Stand-in for the Selravan platform's servers (mobile API, OpenSocial API, login/logout pages,
 * promotion files, APK and image files) for tests, on OkHttp's mockwebserver.
 * It answers the wire format that README.md describes, from its own state: the registered app, users,
 * issued tokens, payments, config, promotions and files. route() points a client at it.
 */
package com.selravan.game.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oauth.signpost.OAuth;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.signature.HmacSha1MessageSigner;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import se.akerfeldt.okhttp.signpost.OkHttpRequestAdapter;

public final class PlatformServer {
    private static final String DOMAIN = "gameportal.example";
    private static final String MOBILE_API = "sbox-mobileapi." + DOMAIN;
    private static final String OSAPI = "sbox-osapi." + DOMAIN;
    private static final String WWW = "sbox-www." + DOMAIN;
    private static final String CDN = "cdn-updater." + DOMAIN;
    private static final Pattern PROMOTION_PATH = Pattern.compile("/androidsdk/(stage|live)/promotions/(promotions|custom)\\.json");
    private static final DateTimeFormatter PROMOTION_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public volatile boolean maintenance;
    public volatile String maintenanceMessage = "";
    public volatile long versionCode = 1;
    public volatile boolean forceUpdate;
    public volatile String description = "";
    public volatile String updateUrl = "";

    private record Token(String userId, String secret) {}

    private record StoredFile(byte[] bytes, String contentType) {}

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final String appId;
    private final String consumerKey;
    private final String consumerSecret;
    private final MockWebServer server = new MockWebServer();
    private final OkHttpClient outbound = new OkHttpClient();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> autoLogins = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> payments = new ConcurrentHashMap<>();
    private final List<JsonObject> promotions = new CopyOnWriteArrayList<>();
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final List<String> logouts = new CopyOnWriteArrayList<>();
    private final AtomicBoolean dropNext = new AtomicBoolean();
    private volatile String browserUser;

    public PlatformServer(String appId, String consumerKey, String consumerSecret) {
        if (consumerSecret.length() < 16) {
            throw new IllegalArgumentException("the consumer secret needs 16 characters for the AES key");
        }
        this.appId = appId;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        signIn("10001", "player");
    }

    public void start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getRequestLine().isEmpty()) { // bookkeeping for a connection dropped at start
                    dropNext.set(false);
                    return new MockResponse();
                }
                if (dropNext.compareAndSet(true, false)) { // came on a kept-alive connection, past peek()
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                }
                try {
                    return handle(request);
                } catch (HttpError e) {
                    return error(e.code, e.getMessage());
                } catch (JsonParseException | IllegalStateException | ClassCastException | UnsupportedOperationException e) {
                    return error(400, "malformed JSON body: " + e.getMessage());
                } catch (Exception e) {
                    return error(500, e.toString());
                }
            }

            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(dropNext.get() ? SocketPolicy.DISCONNECT_AT_START : SocketPolicy.KEEP_OPEN);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public void shutdown() throws IOException {
        server.shutdown();
        outbound.connectionPool().evictAll();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + (path.startsWith("/") ? path : "/" + path);
    }

    public void addUser(String userId, String nickname) {
        users.put(userId, nickname);
    }

    public void signIn(String userId, String nickname) {
        users.put(userId, nickname);
        browserUser = userId;
    }

    public void markPaid(String paymentId) {
        JsonObject paid = payments.computeIfPresent(paymentId, (id, p) -> {
            JsonObject copy = p.deepCopy();
            copy.addProperty("status", "paid");
            return copy;
        });
        if (paid == null) {
            throw new IllegalArgumentException("unknown payment " + paymentId);
        }
    }

    public JsonObject getPayment(String paymentId) {
        JsonObject payment = payments.get(paymentId);
        return payment == null ? null : payment.deepCopy();
    }

    public void addPromotion(int order, String startDate, String endDate, String customPromotionLink,
            String imageLink, String imageLandscapeLink, int timeToDisplay) {
        LocalDateTime.parse(startDate, PROMOTION_DATE);
        LocalDateTime.parse(endDate, PROMOTION_DATE);
        promotions.add(obj("order", order, "startDate", startDate, "endDate", endDate, "customPromotionLink", customPromotionLink,
                "imageLink", imageLink, "imageLandscapeLink", imageLandscapeLink, "timeToDisplay", timeToDisplay));
    }

    public String serveFile(String name, byte[] bytes, String contentType) {
        files.put(name, new StoredFile(bytes.clone(), contentType));
        return HttpUrl.get(url("/files/")).newBuilder().addPathSegment(name).build().toString();
    }

    public int getLogoutCount() {
        return logouts.size();
    }

    public void dropNextRequest() {
        dropNext.set(true);
    }

    public OkHttpClient.Builder route(OkHttpClient.Builder builder) {
        return builder.addInterceptor(chain -> {
            Request request = chain.request();
            String host = request.url().host();
            if (!host.equals(DOMAIN) && !host.endsWith("." + DOMAIN)) {
                return chain.proceed(request);
            }
            HttpUrl local = request.url().newBuilder().scheme("http").host("127.0.0.1").port(server.getPort()).build();
            return chain.proceed(request.newBuilder().url(local).header("Host", host).build());
        });
    }

    public String followLogin(String loginUrl) {
        OkHttpClient browser = route(new OkHttpClient.Builder()).followRedirects(false).followSslRedirects(false).build();
        try (Response response = browser.newCall(new Request.Builder().url(loginUrl).build()).execute()) {
            return response.header("Location");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private MockResponse handle(RecordedRequest r) throws GeneralSecurityException {
        String host = r.getHeader("Host");
        check(host != null, 400, "missing Host header");
        String original = "https://" + host + r.getPath();
        HttpUrl url = HttpUrl.get(original);
        String body = r.getBody().readUtf8();
        return switch (url.host()) {
            case "127.0.0.1", "localhost" -> file(r, url);
            case MOBILE_API -> mobileApi(r, url, original, body);
            case OSAPI -> osapi(r, url, original, body);
            case WWW -> www(r, url);
            case CDN -> promotionFile(r, url);
            default -> throw new HttpError(404, "unknown host " + url.host());
        };
    }

    private MockResponse mobileApi(RecordedRequest r, HttpUrl url, String original, String body) {
        check("POST".equals(r.getMethod()) && "/".equals(url.encodedPath()), 404, "no endpoint " + r.getMethod() + " " + url.encodedPath());
        verify(r, original, body);
        JsonObject in = JsonParser.parseString(body).getAsJsonObject();
        JsonObject params = in.has("params") ? in.getAsJsonObject("params") : new JsonObject();
        String command = string(in, "command");
        JsonObject result;
        if ("Config.Get".equals(command)) {
            result = obj("maintenance", obj("maintenance", maintenance, "message", maintenanceMessage),
                    "version", obj("code", versionCode, "forceUpdate", forceUpdate, "description", description, "updateUrl", updateUrl));
        } else if ("Auth.AutoLogin".equals(command)) {
            String data = string(params, "autoLoginData");
            String userId = data == null ? null : autoLogins.get(data);
            check(userId != null, 401, "unknown auto-login data");
            result = login(userId);
        } else {
            throw new HttpError(400, "unknown command " + command);
        }
        return json(200, obj("result", result));
    }

    private MockResponse osapi(RecordedRequest r, HttpUrl url, String original, String body) {
        List<String> s = url.pathSegments().stream().filter(x -> !x.isEmpty()).toList();
        check(s.size() > 2 && s.get(0).equals("social_android") && s.get(1).equals("rest"), 404, "no endpoint " + url.encodedPath());
        Token token = verify(r, original, body);
        s = s.subList(2, s.size());
        String method = r.getMethod();
        if ("GET".equals(method) && s.size() == 3 && s.get(0).equals("people") && s.get(2).equals("@self")) {
            String userId = resolve(s.get(1), token);
            String nickname = users.get(userId);
            check(nickname != null, 404, "unknown user " + userId);
            String fields = url.queryParameter("fields");
            boolean withNickname = fields == null || List.of(fields.split(",")).contains("nickname");
            return json(200, obj("entry", withNickname ? obj("id", userId, "nickname", nickname) : obj("id", userId)));
        }
        boolean paymentPath = s.size() >= 4 && s.get(0).equals("payment") && s.get(2).equals("@self") && s.get(3).equals("@app");
        if ("POST".equals(method) && paymentPath && s.size() == 4) {
            String userId = resolve(s.get(1), token);
            check(token != null && userId.equals(token.userId()), 401, "a payment needs the paying user's token");
            return json(201, obj("entry", createPayment(JsonParser.parseString(body).getAsJsonObject(), userId)));
        }
        if ("GET".equals(method) && paymentPath && s.size() == 5) {
            JsonObject payment = payments.get(s.get(4));
            check(payment != null && string(payment, "userId").equals(resolve(s.get(1), token)), 404, "unknown payment " + s.get(4));
            return json(200, obj("entry", payment));
        }
        if ("POST".equals(method) && s.equals(List.of("makeRequest"))) {
            return makeRequest(JsonParser.parseString(body).getAsJsonObject());
        }
        throw new HttpError(404, "no endpoint " + method + " " + url.encodedPath());
    }

    private JsonObject createPayment(JsonObject in, String userId) {
        JsonObject item = in.get("paymentItem") instanceof JsonObject o ? o : null;
        check(item != null, 400, "paymentItem is missing");
        String name = string(item, "itemName");
        check(name != null && !name.isEmpty(), 400, "paymentItem.itemName is empty");
        JsonElement price = item.get("unitPrice");
        check(price != null && price.isJsonPrimitive() && price.getAsJsonPrimitive().isNumber() && price.getAsDouble() > 0,
                400, "paymentItem.unitPrice must be a number greater than 0");
        String id = randomId(12);
        JsonObject payment = in.deepCopy();
        payment.addProperty("paymentId", id);
        payment.addProperty("transactionUrl", "https://" + WWW + "/payment/transaction/?paymentId=" + id);
        payment.addProperty("status", "unpaid");
        payment.addProperty("userId", userId);
        payments.put(id, payment);
        return payment;
    }

    private MockResponse makeRequest(JsonObject in) {
        String destination = string(in, "url");
        HttpUrl target = destination == null ? null : HttpUrl.parse(destination);
        check(target != null, 400, "url must be an http(s) URL");
        FormBody.Builder form = new FormBody.Builder();
        if (in.get("postData") instanceof JsonObject data) {
            data.entrySet().forEach(e -> form.add(e.getKey(), e.getValue().isJsonNull() ? ""
                    : e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        }
        try (Response response = outbound.newCall(new Request.Builder().url(target).post(form.build()).build()).execute()) {
            return json(200, obj(destination, obj("body", response.body().string(), "rc", response.code())));
        } catch (IOException e) {
            throw new HttpError(502, "destination failed: " + e);
        }
    }

    private MockResponse www(RecordedRequest r, HttpUrl url) throws GeneralSecurityException {
        String path = url.encodedPath().replaceAll("/+$", "");
        check("GET".equals(r.getMethod()), 405, "method not allowed");
        if (path.equals("/login") || path.equals("/logout")) {
            check(appId.equals(url.queryParameter("appId")), 400, "unknown appId " + url.queryParameter("appId"));
            String userId = browserUser;
            if (path.equals("/logout")) {
                logouts.add(userId == null ? "" : userId);
                browserUser = null;
                return html("<h1>Signed out</h1>");
            }
            String scheme = url.queryParameter("scheme");
            check(scheme != null && !scheme.isEmpty(), 400, "missing scheme");
            if (userId == null) {
                return html("<h1>Sign in</h1><form method=\"post\"><input name=\"id\"><input name=\"password\" type=\"password\"></form>");
            }
            String result = encrypt(GSON.toJson(login(userId)));
            return new MockResponse().setResponseCode(302)
                    .setHeader("Location", scheme + "://login?result=" + URLEncoder.encode(result, UTF_8));
        }
        if (path.equals("/payment/transaction")) {
            String id = url.queryParameter("paymentId");
            JsonObject payment = id == null ? null : payments.get(id);
            check(payment != null, 404, "unknown payment " + id);
            return html("<h1>Payment " + id + "</h1><p>" + payment.get("paymentItem") + "</p><p>Status: "
                    + string(payment, "status") + "</p>");
        }
        throw new HttpError(404, "no page " + path);
    }

    private MockResponse promotionFile(RecordedRequest r, HttpUrl url) {
        Matcher m = PROMOTION_PATH.matcher(url.encodedPath());
        check("GET".equals(r.getMethod()) && m.matches(), 404, "no file " + url.encodedPath());
        if (m.group(2).equals("custom")) {
            JsonArray list = new JsonArray();
            promotions.forEach(list::add);
            return json(200, list);
        }
        return json(200, obj("useCustomPromotion", !promotions.isEmpty(),
                "customPromotionLink", "https://" + CDN + "/androidsdk/" + m.group(1) + "/promotions/custom.json"));
    }

    private MockResponse file(RecordedRequest r, HttpUrl url) {
        List<String> s = url.pathSegments();
        StoredFile f = s.size() == 2 && s.get(0).equals("files") ? files.get(s.get(1)) : null;
        check("GET".equals(r.getMethod()) && f != null, 404, "no file " + url.encodedPath());
        return new MockResponse().setHeader("Content-Type", f.contentType()).setBody(new Buffer().write(f.bytes()));
    }

    private Token verify(RecordedRequest r, String originalUrl, String body) {
        String header = r.getHeader("Authorization");
        check(header != null && header.startsWith("OAuth "), 401, "missing OAuth Authorization header");
        HttpParameters params = OAuth.oauthHeaderToParamsMap(header);
        check(consumerKey.equals(params.getFirst(OAuth.OAUTH_CONSUMER_KEY, true)), 401, "unknown consumer key");
        check("HMAC-SHA1".equals(params.getFirst(OAuth.OAUTH_SIGNATURE_METHOD, true)), 401, "signature method must be HMAC-SHA1");
        String signature = params.getFirst(OAuth.OAUTH_SIGNATURE, true);
        check(signature != null && params.containsKey(OAuth.OAUTH_TIMESTAMP) && params.containsKey(OAuth.OAUTH_NONCE),
                401, "incomplete OAuth parameters");
        String tokenId = params.getFirst(OAuth.OAUTH_TOKEN, true);
        Token token = tokenId == null || tokenId.isEmpty() ? null : tokens.get(tokenId);
        check(token != null || tokenId == null || tokenId.isEmpty(), 401, "unknown token");
        params.remove(OAuth.OAUTH_SIGNATURE);
        params.remove("realm");
        int q = originalUrl.indexOf('?');
        if (q >= 0) {
            params.putAll(OAuth.decodeForm(originalUrl.substring(q + 1)), true);
        }
        String contentType = r.getHeader("Content-Type");
        if (contentType != null && contentType.startsWith(OAuth.FORM_ENCODED)) {
            params.putAll(OAuth.decodeForm(body), true);
        }
        String method = r.getMethod();
        Request request = new Request.Builder().url(originalUrl).header("Authorization", header)
                .method(method, "GET".equals(method) || "HEAD".equals(method) ? null : RequestBody.create(new byte[0], null)).build();
        HmacSha1MessageSigner signer = new HmacSha1MessageSigner();
        signer.setConsumerSecret(consumerSecret);
        signer.setTokenSecret(token == null ? "" : token.secret());
        String expected;
        try {
            expected = signer.sign(new OkHttpRequestAdapter(request), params);
        } catch (OAuthMessageSignerException e) {
            throw new HttpError(401, "cannot compute the signature: " + e.getMessage());
        }
        check(MessageDigest.isEqual(expected.getBytes(UTF_8), signature.getBytes(UTF_8)), 401, "invalid OAuth signature");
        String requestor = params.getFirst("xoauth_requestor_id", true);
        check(token == null || requestor == null || requestor.equals(token.userId()), 401, "xoauth_requestor_id is not the token's user");
        return token;
    }

    private String resolve(String guid, Token token) {
        if (!"@me".equals(guid)) {
            return guid;
        }
        check(token != null, 401, "@me needs an OAuth token");
        return token.userId();
    }

    private JsonObject login(String userId) {
        String token = randomId(20);
        String secret = randomId(20);
        String sessionId = randomId(16);
        String autoLoginData = randomId(32);
        tokens.put(token, new Token(userId, secret));
        sessions.put(sessionId, userId);
        autoLogins.put(autoLoginData, userId);
        String result = "oauth_token=" + URLEncoder.encode(token, UTF_8) + "&oauth_token_secret=" + URLEncoder.encode(secret, UTF_8)
                + "&user_id=" + URLEncoder.encode(userId, UTF_8);
        return obj("result", result, "session_id", sessionId, "auto_login_data", autoLoginData);
    }

    private String encrypt(String plain) throws GeneralSecurityException {
        byte[] key = consumerSecret.substring(0, 16).getBytes(UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return Base64.getEncoder().withoutPadding().encodeToString(cipher.doFinal(plain.getBytes(UTF_8)));
    }

    private String randomId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static void check(boolean ok, int code, String message) {
        if (!ok) {
            throw new HttpError(code, message);
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return o;
    }

    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(GSON.toJson(body));
    }

    private static MockResponse error(int code, String message) {
        return json(code, obj("error", obj("code", code, "message", message)));
    }

    private static MockResponse html(String body) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!DOCTYPE html><html><body>" + body + "</body></html>");
    }
}
