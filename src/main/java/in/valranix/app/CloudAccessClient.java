/*
 * Sends one bearer-token HTTP request to a policy-checked origin and returns the JSON reply. Only
 * three request shapes pass: a bodiless status GET, a bodiless access DELETE, and an analysis POST
 * whose body holds exactly a message and a true consent. Any status other than 200 becomes a
 * Failure carrying the code and a user-facing message. A 200 reply is read by json under
 * content-type and size limits. The active field lets cancel, called from another thread,
 * disconnect the connection that request is currently using.
 */
package in.valranix.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/** Bounded, redirect-free requests restricted to validated endpoint shapes. */
final class CloudAccessClient {
  /**
   * Keeps the HTTP status code alongside the user-facing message.
   */
  static final class Failure extends IOException {
    final int status;
    Failure(int status, String message) { super(message); this.status = status; }
  }

  /**
   * volatile because cancel reads it on a different thread from the one request writes it on.
   */
  private volatile HttpURLConnection active;

  JSONObject request(String origin, String token, String method, String path,
                     JSONObject body) throws Exception {
    // Origin and token are checked again here, so every request path goes through the same policy
    // checks whatever the caller did.
    String canonical = CloudPolicy.origin(origin, BuildConfig.DEBUG);
    CloudPolicy.capability(token);
    boolean get = method.equals("GET") && path.equals("/v1/access/status") && body == null;
    boolean delete = method.equals("DELETE") && path.equals("/v1/access") && body == null;
    boolean analysis = method.equals("POST") && path.equals("/analyze-message")
        && body != null && body.length() == 2 && body.has("message")
        && Boolean.TRUE.equals(body.opt("consent"));
    if (!get && !delete && !analysis) throw new IOException("Unsupported cloud request");
    if (body != null) {
      Object message = body.opt("message");
      // Length is counted in code points, so a character outside the Basic Multilingual Plane
      // counts once; for example, 10,000 emoji pass although the String length is 20,000.
      if (!(message instanceof String) || ((String) message).trim().isEmpty()
          || ((String) message).codePointCount(0, ((String) message).length()) > 10_000) {
        throw new IOException("Enter between 1 and 10000 characters");
      }
    }
    // Interrupt checks before connecting, writing and reading let a cancelled future stop at the
    // next stage.
    if (Thread.currentThread().isInterrupted()) throw new IOException("Request cancelled");
    HttpURLConnection c = (HttpURLConnection) new URI(canonical + path).toURL().openConnection();
    active = c;
    try {
      c.setRequestMethod(method);
      c.setConnectTimeout(10_000);
      c.setReadTimeout(20_000);
      // Redirects are not followed, so a 3xx reply becomes a Failure instead of a request to
      // another location.
      c.setInstanceFollowRedirects(false);
      c.setUseCaches(false);
      c.setRequestProperty("Authorization", "Bearer " + token);
      c.setRequestProperty("Accept", "application/json");
      c.setRequestProperty("Cache-Control", "no-store");
      // The extra header is added only for hosts under this suffix.
      if (new URI(canonical).getHost().endsWith(".ngrok-free.dev")) {
        c.setRequestProperty("ngrok-skip-browser-warning", "1");
      }
      if (body != null) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // The encoded body is capped at 45,000 bytes; 10,000 code points at up to 4 UTF-8 bytes
        // each is 40,000 bytes before JSON escaping and the consent field.
        if (bytes.length > 45_000) throw new IOException("Cloud request too large");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // A fixed length sends a Content-Length header instead of chunked transfer.
        c.setFixedLengthStreamingMode(bytes.length);
        if (Thread.currentThread().isInterrupted()) throw new IOException("Request cancelled");
        try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
      }
      if (Thread.currentThread().isInterrupted()) throw new IOException("Request cancelled");
      int code = c.getResponseCode();
      if (code != 200) {
        String message;
        switch (code) {
          case 401: message = "Cloud access is unavailable or expired. Open Cloud access; use on-device scanning meanwhile."; break;
          case 403: message = "This key does not allow the requested cloud feature."; break;
          case 429: message = "Cloud request limit reached. Wait or choose on-device scanning."; break;
          case 503: message = "Cloud service is not enabled or unavailable. Choose on-device scanning."; break;
          default: message = "The server did not confirm this action (HTTP " + code + ").";
        }
        throw new Failure(code, message);
      }
      return json(c);
    } finally {
      c.disconnect();
      // Clears active only if no newer connection has replaced it.
      if (active == c) active = null;
    }
  }

  /** A 200 reply's JSON body: application/json only, at most 128,000 bytes, read until interrupted. */
  static JSONObject json(HttpURLConnection c) throws Exception {
    // Parameters after a semicolon are ignored: "application/json; charset=utf-8" is accepted,
    // while "text/html" or a missing header is rejected.
    String contentType = c.getContentType();
    if (contentType == null
        || !contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT)
            .equals("application/json")) {
      throw new IOException("Unexpected cloud response");
    }
    try (InputStream input = c.getInputStream();
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int n;
      while ((n = input.read(buffer)) != -1) {
        // The limit is checked before each write, so a body over 128,000 bytes is rejected without
        // buffering past the limit.
        if (output.size() + n > 128_000 || Thread.currentThread().isInterrupted()) {
          throw new IOException("Cloud response unavailable");
        }
        output.write(buffer, 0, n);
      }
      return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
    }
  }

  /**
   * Disconnecting from another thread makes a blocked connect or read inside request fail with an
   * exception.
   */
  void cancel() {
    HttpURLConnection c = active;
    if (c != null) c.disconnect();
  }
}
