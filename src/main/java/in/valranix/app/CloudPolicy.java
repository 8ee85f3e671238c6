package in.valranix.app;

import java.io.IOException;
import java.util.Locale;

/** The rules every cloud request and saved credential must meet before anything is sent. */
final class CloudPolicy {
  private CloudPolicy() {}

  /**
   * The canonical origin, by the rule of AnalysisClient.normalizeServer, in lower case as scheme and
   * host are case-insensitive. Plain http for the local development hosts passes only when debug
   * is set as well.
   */
  static String origin(String value, boolean debug) {
    String origin = AnalysisClient.normalizeServer(value == null ? "" : value).toLowerCase(Locale.ROOT);
    if (!debug && !origin.startsWith("https://")) {
      throw new IllegalArgumentException("Enter an HTTPS server origin, such as https://your-server.example.");
    }
    return origin;
  }

  /** An individual access key: 32 to 256 URL-safe characters, so it fits a header as it is. */
  static void capability(String token) {
    if (token == null || !token.matches("[A-Za-z0-9_-]{32,256}")) {
      throw new IllegalArgumentException("Invalid access key");
    }
  }

  /** Both in epoch seconds; access that ends at or before now is refused. */
  static void live(long expiresAt, long now) throws IOException {
    if (expiresAt <= now) throw new IOException("Cloud access has expired. Verify the key again.");
  }

  /** A saved record serves only the origin it was verified for. */
  static void sameOrigin(String saved, String selected, boolean debug) throws IOException {
    if (!origin(saved, debug).equals(origin(selected, debug))) {
      throw new IOException("The saved key belongs to another server.");
    }
  }

  static void consent(boolean given) throws IOException {
    if (!given) throw new IOException("Consent is required before any text is sent.");
  }
}
