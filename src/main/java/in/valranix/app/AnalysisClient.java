/*
 * Produces a validated risk-analysis JSON result for a piece of text, either from an embedded
 * Python module or from a configured server. Both paths end in validate, so callers get the same
 * shape from either source: an integer score, a matching level, three bounded string arrays and a
 * disclaimer. normalizeServer reduces a user-entered address to a bare origin, and cancel aborts a
 * server request in flight.
 */
package in.valranix.app;

import android.content.Context;

import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.IOException;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AnalysisClient {
  private final CloudAccessClient cloud = new CloudAccessClient();

  static String normalizeServer(String value) {
    try {
      URI uri = new URI(value.trim());
      String host = uri.getHost();
      boolean local = "127.0.0.1".equals(host) || "localhost".equals(host) || "10.0.2.2".equals(host);
      if (host == null
          || host.isEmpty()
          || uri.getUserInfo() != null
          || uri.getQuery() != null
          || uri.getFragment() != null
          || !(uri.getPath().isEmpty() || "/".equals(uri.getPath()))
          || uri.getPort() < -1
          || uri.getPort() > 65535
          || (!"https".equals(uri.getScheme())
              && !(BuildConfig.DEBUG && local && "http".equals(uri.getScheme())))) {
        throw new IllegalArgumentException();
      }
      return new URI(uri.getScheme(), null, host, uri.getPort(), null, null, null).toString();
    } catch (Exception ignored) {
      throw new IllegalArgumentException(
          "Enter an HTTPS server origin, such as https://your-server.example. Debug builds also allow HTTP localhost or 10.0.2.2.");
    }
  }

  JSONObject offline(Context context, String text) throws Exception {
    // Starts the Python runtime once per process, using the application context so no activity is
    // held.
    if (!Python.isStarted()) Python.start(new AndroidPlatform(context.getApplicationContext()));
    String json = Python.getInstance().getModule("detector").callAttr("analyze_json", text).toString();
    return validate(new JSONObject(json));
  }

  JSONObject online(Context context, String origin, String text, boolean consent) throws Exception {
    CloudPolicy.consent(consent);
    // codePointCount counts a surrogate pair such as an emoji as one character toward the 10,000
    // limit.
    if (text == null || text.trim().isEmpty() || text.codePointCount(0, text.length()) > 10_000) {
      throw new IOException("Enter between 1 and 10000 characters");
    }
    // The request goes to the origin stored with the saved credential, not the argument, and only
    // if that credential permits analysis.
    JSONObject saved = new CloudCredentials(context).forOrigin(origin);
    if (!saved.getBoolean("analysis_allowed")) {
      throw new IOException("Cloud analysis is not enabled for this key");
    }
    JSONObject response =
        cloud.request(
            saved.getString("origin"),
            saved.getString("token"),
            "POST",
            "/analyze-message",
            new JSONObject().put("message", text).put("consent", true));
    return validate(response);
  }

  void cancel() {
    cloud.cancel();
  }

  private static JSONObject validate(JSONObject data) throws JSONException {
    // Only an Integer passes, so a fractional value such as 75.5 is rejected even though it is in
    // range.
    Object scoreValue = data.get("risk_score");
    if (!(scoreValue instanceof Integer)
        || (Integer) scoreValue < 0
        || (Integer) scoreValue > 100) {
      throw new JSONException("Invalid risk score");
    }
    int score = (Integer) scoreValue;
    // The level must match the score band: 29 is LOW, 30 MEDIUM, 60 HIGH, and 80 or more CRITICAL.
    String expected = score >= 80 ? "CRITICAL" : score >= 60 ? "HIGH" : score >= 30 ? "MEDIUM" : "LOW";
    if (!expected.equals(data.getString("risk_level"))) throw new JSONException("Inconsistent risk level");
    for (String key : new String[] {"categories", "reasons", "advice"}) {
      JSONArray array = data.getJSONArray(key);
      // Each array holds at most 256 entries, each a string of at most 8,000 chars; a missing key
      // throws from getJSONArray.
      if (array.length() > 256) throw new JSONException("Too many result items");
      for (int i = 0; i < array.length(); i++) {
        Object item = array.get(i);
        if (!(item instanceof String) || ((String) item).length() > 8_000) {
          throw new JSONException("Invalid result item");
        }
      }
    }
    Object disclaimer = data.get("disclaimer");
    if (!(disclaimer instanceof String) || ((String) disclaimer).length() > 8_000) {
      throw new JSONException("Invalid disclaimer");
    }
    return data;
  }
}
