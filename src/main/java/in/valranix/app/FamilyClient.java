/*
 * Sends one JSON request to the origin saved in a credential and returns the parsed reply. request
 * runs the origin through CloudPolicy, then checks path, method and token against fixed patterns
 * before any connection opens, so only the listed endpoints, with ids in UUID form, can be
 * reached. The open connection is published in active so that cancel, called from another thread,
 * can disconnect it. A status other than 200 is thrown as Failure with that code.
 */
package in.valranix.app;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Bounded, redirect-free requests to the family server. The device authenticates with its secret
 * device id unless the caller passes an enrolment bearer.
 */
final class FamilyClient {
  /**
   * Carries the HTTP status so callers can branch on it; a 401, for example, has the message "HTTP
   * 401".
   */
  static final class Failure extends IOException {
    final int statusCode;
    Failure(int statusCode) { super("HTTP " + statusCode); this.statusCode = statusCode; }
  }

  /**
   * Lowercase hex in the 8-4-4-4-12 form; uppercase hex digits are refused.
   */
  private static final String ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
  /**
   * String.matches must cover the whole path, so /pairs/<id>/confirm passes while
   * /pairs/<id>/other or any path with a query string does not.
   */
  private static final String PATHS = "/enroll|/registration(/(enroll|recover|resume))?"
      + "|/invites(/(preview|accept))?|/pairs(/" + ID + "(/confirm)?)?"
      + "|/alerts(/" + ID + "/(opened|acknowledge))?|/device";

  /**
   * volatile so that cancel, running on another thread, sees the connection that request stored.
   */
  private volatile HttpURLConnection active;

  /** A server-issued pair or alert id, checked before it becomes part of a path. */
  static String id(String value) {
    // null is refused before matching; any text before or after the id also fails, because the
    // full string must match.
    if (value == null || !value.matches(ID)) throw new IllegalArgumentException("Invalid id");
    return value;
  }

  JSONObject request(JSONObject credential, String method, String path, JSONObject body,
                     String bearer) throws Exception {
    String origin = CloudPolicy.origin(credential.getString("origin"), BuildConfig.DEBUG);
    // An enrolment bearer replaces the device id, and either one must still pass the token check
    // below.
    String token = bearer != null ? bearer : credential.getString("device_id");
    // The token must be 32 to 128 printable ASCII characters, so no line break can reach the
    // header; a 64-character hex device id passes.
    if (!path.matches(PATHS) || !method.matches("GET|POST|DELETE")
        || !token.matches("[\\x20-\\x7E]{32,128}")) {
      throw new IOException("Unsupported family request");
    }
    // A thread that is already interrupted stops here before any connection is opened.
    if (Thread.currentThread().isInterrupted()) throw new IOException("Request cancelled");
    HttpURLConnection c = (HttpURLConnection) new URI(origin + path).toURL().openConnection();
    // Stored before any network step, so cancel can reach even a connect that is still pending.
    active = c;
    try {
      c.setRequestMethod(method);
      c.setConnectTimeout(10_000);
      c.setReadTimeout(20_000);
      // Redirects are not followed, so a 3xx comes back as its own code and becomes a Failure
      // instead of a request to another origin.
      c.setInstanceFollowRedirects(false);
      c.setUseCaches(false);
      c.setRequestProperty("Authorization", "Bearer " + token);
      c.setRequestProperty("Accept", "application/json");
      c.setRequestProperty("Cache-Control", "no-store");
      if (body != null) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // The limit applies to UTF-8 bytes, not characters: 8,000 bytes pass and 8,001 fail,
        // before any output stream opens.
        if (bytes.length > 8_000) throw new IOException("Family request too large");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Sends a Content-Length of the exact byte count rather than buffering the body.
        c.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
      }
      int code = c.getResponseCode();
      // Only 200 counts as success; every other code, 2xx codes included, throws Failure.
      if (code != 200) throw new Failure(code);
      return CloudAccessClient.json(c);
    } finally {
      c.disconnect();
      // Cleared only if it still holds this connection, so a connection stored by a later request
      // is left in place.
      if (active == c) active = null;
    }
  }

  void cancel() {
    // Read once into a local variable, so a clear between the null check and disconnect cannot
    // cause a null dereference.
    HttpURLConnection c = active;
    if (c != null) c.disconnect();
  }
}
