/*
 * Stand-in for the app's backend (which can't be had): a small HTTP server on 127.0.0.1 that speaks
 * the API client's wire format (POST body = base64 of the transmission cipher over zero-padded JSON;
 * reply = 8 hex chars of the plain length + base64 of the ciphered JSON; "Authorization: <token>").
 * It keeps in memory what it is sent and answers each endpoint from what it holds (Endpoints.java).
 *
 * Settings (system property, else environment variable):
 *   talrato.backend.port        / TALRATO_BACKEND_PORT        (0 = any free port)
 *   talrato.api.key             / TALRATO_API_KEY             transmission key, same as the app's
 *   talrato.api.tx_cipher       / TALRATO_API_TX_CIPHER       cipher algorithm name (8-byte blocks)
 *   talrato.api.tx_transformation / TALRATO_API_TX_TRANSFORMATION
 * Run: java -cp <app classpath> com.talrato.backend.BackendServer; in tests: new BackendServer(...).start().
 */
package com.talrato.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class BackendServer {

  /** One request as an endpoint sees it. */
  public static final class Call {
    public final String userId;            // null when no valid session was sent
    public final JsonObject body;
    public final List<String> args;        // path segments after the endpoint
    public final Map<String, String> query;

    Call(String userId, JsonObject body, List<String> args, Map<String, String> query) {
      this.userId = userId;
      this.body = body;
      this.args = args;
      this.query = query;
    }

    public String str(String key) {
      JsonElement e = body.get(key);
      return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public String arg(int i) {
      return i < args.size() ? args.get(i) : "";
    }
  }

  /** An answer of the form {"error":{"code","message"}}. */
  public static final class Failure extends Exception {
    final int code;

    public Failure(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  public interface Endpoint {
    JsonElement handle(Call call) throws Failure;
  }

  private final int requestedPort;
  private final String key;
  private final String algorithm;
  private final String transformation;
  private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
  private final Map<String, Boolean> open = new LinkedHashMap<>();
  final Store store = new Store();
  private HttpServer http;
  private java.util.concurrent.ExecutorService executor;

  public BackendServer(int port, String key, String algorithm, String transformation) {
    this.requestedPort = port;
    this.key = key;
    this.algorithm = algorithm;
    this.transformation = transformation;
    Endpoints.register(this);
    MoreEndpoints.register(this);
    AvatarEndpoints.register(this);
    BizEndpoints.register(this);
    ChatEndpoints.register(this);
    MapEndpoints.register(this);
    SettingEndpoints.register(this);
  }

  public static BackendServer fromSettings() {
    return new BackendServer(Integer.parseInt(setting("talrato.backend.port", "0")),
        setting("talrato.api.key", null), setting("talrato.api.tx_cipher", null),
        setting("talrato.api.tx_transformation", null));
  }

  static String setting(String name, String fallback) {
    String v = System.getProperty(name);
    if (v == null) v = System.getenv(name.toUpperCase().replace('.', '_'));
    if (v == null && fallback == null) throw new IllegalStateException("setting " + name + " is not set");
    return v == null ? fallback : v;
  }

  /** Registers an endpoint that needs a session. */
  void on(String path, Endpoint e) {
    endpoints.put(path, e);
  }

  /** Registers an endpoint that is answered without a session (sign up, log in). */
  void onOpen(String path, Endpoint e) {
    endpoints.put(path, e);
    open.put(path, true);
  }

  public synchronized int start() throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
    http.createContext("/", this::serve);
    executor = Executors.newFixedThreadPool(4, r -> {
      Thread t = new Thread(r, "backend");
      t.setDaemon(true);
      return t;
    });
    http.setExecutor(executor);
    http.start();
    return port();
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + port() + "/";
  }

  public synchronized void stop() {
    if (http != null) http.stop(0);
    http = null;
    if (executor != null) executor.shutdownNow();
    executor = null;
  }

  private void serve(HttpExchange ex) throws IOException {
    if (ex.getRequestURI().getPath().startsWith("/files/")) {
      serveFile(ex);
      return;
    }
    String reply;
    try {
      reply = answer(ex);
    } catch (Failure f) {
      reply = error(f.code, f.getMessage()).toString();
    } catch (Exception e) {
      reply = error(6, String.valueOf(e)).toString();
    }
    byte[] out;
    try {
      out = encode(reply).getBytes(StandardCharsets.US_ASCII);
    } catch (Exception e) {
      ex.sendResponseHeaders(500, -1);
      ex.close();
      return;
    }
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    ex.sendResponseHeaders(200, out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
  }

  /**
   * Files of the buckets: GET answers the stored bytes (Last-Modified; 304 when If-Modified-Since
   * is not older; 404 when missing); PUT with a session stores the body.
   */
  private void serveFile(HttpExchange ex) throws IOException {
    String key = ex.getRequestURI().getPath().substring("/files/".length());
    try {
      if ("PUT".equals(ex.getRequestMethod()) || "POST".equals(ex.getRequestMethod())) {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        boolean allowed;
        synchronized (store) {
          allowed = token != null && store.sessions.containsKey(token);
        }
        if (!allowed) {
          ex.sendResponseHeaders(401, -1);
          return;
        }
        byte[] body = readAll(ex.getRequestBody());
        synchronized (store) {
          store.files.put(key, new Store.StoredFile(body, System.currentTimeMillis() / 1000 * 1000));
        }
        ex.sendResponseHeaders(200, -1);
        return;
      }
      Store.StoredFile f;
      synchronized (store) {
        f = store.files.get(key);
      }
      if (f == null) {
        ex.sendResponseHeaders(404, -1);
        return;
      }
      ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(java.time.Instant.ofEpochMilli(f.modified)));
      String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
      if (since != null) {
        try {
          if (parseHttpDate(since) >= f.modified) {
            ex.sendResponseHeaders(304, -1);
            return;
          }
        } catch (java.time.format.DateTimeParseException ignored) {
          // an unreadable date asks for the file
        }
      }
      ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
      ex.sendResponseHeaders(200, f.bytes.length == 0 ? -1 : f.bytes.length);
      try (OutputStream os = ex.getResponseBody()) {
        os.write(f.bytes);
      }
    } finally {
      ex.close();
    }
  }

  /** RFC 1123 dates ("GMT"), and the app's own form with "UTC" for the zone. */
  static long parseHttpDate(String text) {
    String t = text.trim();
    if (t.endsWith(" UTC")) t = t.substring(0, t.length() - 4) + " GMT";
    return java.time.ZonedDateTime.parse(t, HTTP_DATE).toInstant().toEpochMilli();
  }

  private static final java.time.format.DateTimeFormatter HTTP_DATE =
      java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.withZone(java.time.ZoneOffset.UTC);

  private String answer(HttpExchange ex) throws Exception {
    String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
    List<String> segments = new ArrayList<>(Arrays.asList(path.split("/")));
    String name = null;
    List<String> args = new ArrayList<>();
    for (int n = segments.size(); n > 0 && name == null; n--) {
      String candidate = String.join("/", segments.subList(0, n));
      if (endpoints.containsKey(candidate)) {
        name = candidate;
        args = segments.subList(n, segments.size());
      }
    }
    if (name == null) throw new Failure(12, "unknown endpoint " + path);

    JsonObject body = new JsonObject();
    byte[] raw = readAll(ex.getRequestBody());
    if (raw.length > 0) {
      JsonElement parsed = JsonParser.parseString(decode(new String(raw, StandardCharsets.US_ASCII)));
      if (parsed.isJsonObject()) body = parsed.getAsJsonObject();
    }

    String token = ex.getRequestHeaders().getFirst("Authorization");
    String userId = token == null ? null : store.sessions.get(token);
    if (userId == null && !open.containsKey(name)) throw new Failure(13, "invalid token");

    Map<String, String> query = new LinkedHashMap<>();
    String q = ex.getRequestURI().getRawQuery();
    if (q != null) for (String kv : q.split("&")) {
      int i = kv.indexOf('=');
      if (i > 0) query.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
    }

    JsonElement result;
    synchronized (store) {
      result = endpoints.get(name).handle(new Call(userId, body, new ArrayList<>(args), query));
    }
    return result == null ? ok().toString() : result.toString();
  }

  static JsonObject ok() {
    JsonObject o = new JsonObject();
    o.addProperty("success", true);
    return o;
  }

  static JsonObject error(int code, String message) {
    JsonObject e = new JsonObject();
    e.addProperty("code", code);
    e.addProperty("message", message);
    JsonObject o = new JsonObject();
    o.add("error", e);
    return o;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
    return bos.toByteArray();
  }

  private Cipher cipher(int mode) throws Exception {
    Cipher c = Cipher.getInstance(transformation);
    c.init(mode, new SecretKeySpec(key.getBytes(), algorithm));
    return c;
  }

  /** Request body: base64 of the ciphered, zero-padded JSON. */
  String decode(String base64) throws Exception {
    byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(base64));
    int len = plain.length;
    while (len > 0 && plain[len - 1] == 0) len--;
    return new String(plain, 0, len, StandardCharsets.UTF_8);
  }

  /** Reply: 8 hex chars of the plain length, then base64 of the ciphered, zero-padded JSON. */
  String encode(String json) throws Exception {
    byte[] src = json.getBytes(StandardCharsets.UTF_8);
    byte[] padded = Arrays.copyOf(src, (src.length + 7) / 8 * 8);
    byte[] enc = cipher(Cipher.ENCRYPT_MODE).doFinal(padded);
    return String.format("%08x", src.length) + Base64.getEncoder().encodeToString(enc);
  }

  public static void main(String[] args) throws Exception {
    BackendServer server = fromSettings();
    server.start();
    System.out.println("backend listening on " + server.baseUrl());
  }
}
