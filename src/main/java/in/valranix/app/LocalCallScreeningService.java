/*
 * Rejects incoming calls whose number is on a blocklist kept in private shared preferences.
 * onScreenCall extracts the tel number and hands it, with the stored set, to matchesUserBlocklist,
 * which compares digit-only forms.
 */
package in.valranix.app;

import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import java.util.Collections;
import java.util.Set;

/** Rejects incoming calls from numbers on the user's locally stored blocklist. */
public final class LocalCallScreeningService extends CallScreeningService {
    /**
     * Any code that writes the blocklist must use this file and key, or this service will not see
     * it.
     */
    static final String PREFS = "local_call_safety";
    static final String BLOCKED_NUMBERS = "blocked_numbers";

    @Override
    public void onScreenCall(Call.Details details) {
        boolean blocked = false;
        // Call direction exists only from Android Q, so older versions and outgoing calls skip the
        // check and are allowed.
        if (details != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && details.getCallDirection() == Call.Details.DIRECTION_INCOMING) {
            Uri handle = details.getHandle();
            // A non-tel handle gives null, which normalizes to an empty string and never matches.
            String number = handle != null && "tel".equals(handle.getScheme())
                    ? handle.getSchemeSpecificPart() : null;
            Set<String> stored = getSharedPreferences(PREFS, MODE_PRIVATE)
                    .getStringSet(BLOCKED_NUMBERS, Collections.emptySet());
            blocked = matchesUserBlocklist(number, stored);
        }
        CallResponse.Builder response = new CallResponse.Builder();
        if (blocked) response.setDisallowCall(true).setRejectCall(true);
        // A response is sent on every path; a builder left unchanged lets the call through.
        respondToCall(details, response.build());
    }

    static boolean matchesUserBlocklist(String calledNumber, Set<String> storedNumbers) {
        String called = normalize(calledNumber);
        // Numbers with fewer than seven digits never match, and neither does an empty number.
        if (called.length() < 7 || storedNumbers == null) return false;
        for (String entry : storedNumbers) {
            String blocked = normalize(entry);
            if (blocked.length() < 7) continue;
            if (called.equals(blocked)) return true;
            // Exact comparison plus the common +91-vs-ten-digit representation. No regex/fuzzy matching.
            if (called.length() == 10 && blocked.length() == 12 && blocked.startsWith("91")
                    && blocked.substring(2).equals(called)) return true;
            // Example: a stored +91 12345 67890 becomes 911234567890 and matches a caller's
            // 1234567890; this branch covers the caller carrying the 91.
            if (blocked.length() == 10 && called.length() == 12 && called.startsWith("91")
                    && called.substring(2).equals(blocked)) return true;
        }
        return false;
    }

    private static String normalize(String number) {
        if (number == null) return "";
        // Keeps digit characters only, dropping spaces, dashes, brackets and a leading plus.
        StringBuilder out = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            if (Character.isDigit(number.charAt(i))) out.append(number.charAt(i));
        }
        return out.toString();
    }
}
