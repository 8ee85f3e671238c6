package in.valranix.app;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class QrPreview {
    /**
     * Measured in UTF-16 chars by String.length, and checked before any URI parsing.
     */
    static final int MAX_PAYLOAD = 4096;
    final String summary;
    final boolean paymentRequest;
    /**
     * Set for input that was rejected and also for input in an unsupported scheme, so callers can
     * treat both as unusable.
     */
    final boolean malformed;

    private QrPreview(String summary, boolean paymentRequest, boolean malformed) {
        this.summary = summary;
        this.paymentRequest = paymentRequest;
        this.malformed = malformed;
    }

    /**
     * Works per code point, so supplementary characters stay whole. Each ISO control or Unicode
     * format code point becomes a hex tag padded to four digits: a tab becomes "[U+0009]" and a
     * zero-width space becomes "[U+200B]".
     */
    static String visible(String text) {
        StringBuilder out = new StringBuilder();
        text.codePoints().forEach(point -> {
            if (Character.isISOControl(point) || Character.getType(point) == Character.FORMAT) {
                out.append(String.format(Locale.ROOT, "[U+%04X]", point));
            } else {
                out.appendCodePoint(point);
            }
        });
        return out.toString();
    }

    static QrPreview parse(String payload) {
        if (payload == null || payload.isEmpty() || payload.length() > MAX_PAYLOAD) {
            return new QrPreview("QR content is empty or too long to inspect. Verify independently.", false, true);
        }
        try {
            URI uri = new URI(payload);
            if ("upi".equalsIgnoreCase(uri.getScheme())) {
                if (!"pay".equalsIgnoreCase(uri.getRawAuthority()) ||
                        uri.getRawFragment() != null || (uri.getRawPath() != null && !uri.getRawPath().isEmpty()) ||
                        uri.getRawQuery() == null) throw new IllegalArgumentException();
                Map<String, String> fields = new LinkedHashMap<>();
                // The -1 limit keeps trailing empty pairs. "pa=a@b&&" therefore yields two empty
                // keys and fails the duplicate check below, and every such pair counts toward the
                // limit of 32.
                String[] pairs = uri.getRawQuery().split("&", -1);
                if (pairs.length > 32) throw new IllegalArgumentException();
                for (String pair : pairs) {
                    String[] parts = pair.split("=", 2);
                    // Lowercasing makes "PA" and "pa" the same key. URLDecoder turns '+' into a
                    // space and throws on a broken percent escape, which the catch below reports
                    // as malformed.
                    String key = URLDecoder.decode(parts[0], StandardCharsets.UTF_8.name()).toLowerCase(Locale.ROOT);
                    String value = parts.length == 2 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8.name()) : "";
                    // A key repeated after decoding and lowercasing rejects the payload rather
                    // than keeping either value.
                    if (fields.put(key, value) != null) throw new IllegalArgumentException();
                    // Only values are checked. The claimed name is printed into the summary
                    // without escaping.
                    if (value.codePoints().anyMatch(point -> Character.isISOControl(point) || Character.getType(point) == Character.FORMAT)) {
                        throw new IllegalArgumentException();
                    }
                }
                String payee = fields.getOrDefault("pa", "");
                // pa is required, and a missing one defaults to "" and fails. It allows 1–128 of
                // letters, digits, dot, underscore or hyphen, then one '@', then 1–64 of letters,
                // digits, dot or hyphen.
                if (!payee.matches("[A-Za-z0-9._-]{1,128}@[A-Za-z0-9.-]{1,64}")) {
                    throw new IllegalArgumentException();
                }
                String amount = fields.get("am");
                // am is optional. "0.50" passes. "01" and "1.234" fail the pattern. "0" and "0.00"
                // pass the pattern but fail signum. The pattern caps the integer part at twelve
                // digits.
                if (amount != null && (!amount.matches("(?:0|[1-9][0-9]{0,11})(?:\\.[0-9]{1,2})?") ||
                        new BigDecimal(amount).signum() <= 0)) throw new IllegalArgumentException();
                // A missing cu counts as INR, and any other currency rejects the payload.
                String currency = fields.getOrDefault("cu", "INR");
                if (!"INR".equalsIgnoreCase(currency)) throw new IllegalArgumentException();
                String name = fields.getOrDefault("pn", "Not supplied");
                return new QrPreview(
                        "UPI payment request — unverified\nUPI ID: " + payee +
                                "\nClaimed name: " + name +
                                "\nAmount: " + (amount == null ? "Not fixed in QR" : "INR " + amount) +
                                "\nApproving a payment can send money. This QR does not prove who owns the account or that money was received.",
                        true, false);
            }
            if ("https".equalsIgnoreCase(uri.getScheme()) ||
                    "http".equalsIgnoreCase(uri.getScheme())) {
                // getHost is null when the authority is not a valid server name. Any user-info
                // part (user@host) is refused.
                if (uri.getHost() == null || uri.getUserInfo() != null) {
                    throw new IllegalArgumentException();
                }
                return new QrPreview("Website QR — unverified\nHost: " + visible(uri.getHost()) +
                        "\nThe destination was not opened, checked for redirects or authenticated. HTTPS alone does not establish safety.",
                        false, false);
            }
            // A payload with no scheme also lands here.
            return new QrPreview("Other QR content — needs verification\nThis format was not interpreted. No destination was opened and no action was performed.", false, true);
        } catch (Exception ignored) {
            return new QrPreview("QR could not be interpreted reliably. It may be malformed, ambiguous or an unsupported format. Verify independently.", false, true);
        }
    }

    static List<QrPreview> paymentPreviewsIn(String payload) {
        List<QrPreview> previews = new ArrayList<>();
        Matcher matcher = Pattern.compile("(?i)upi://[^\\s<>\\\"]+").matcher(payload);
        while (matcher.find()) {
            if (previews.size() == 8) {
                previews.add(new QrPreview("Additional UPI content was not interpreted. Check one request at a time.", false, true));
                break;
            }
            previews.add(parse(matcher.group()));
        }
        return previews;
    }
}
