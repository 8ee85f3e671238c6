/*
 * Exercises FamilyActivity against the server returned by Screens.server(), with the app's own
 * FamilyClient acting as a second phone. Tests enrol this phone through its form, then cover
 * invitations in both directions, confirming pairs by comparison digits, help alerts, removing a
 * phone, deleting the account, recovery with a backup code and the Hindi switch. Results are
 * checked both on screen and through what the other phone reads from the server. Every tap that
 * starts server work is followed by settle, which waits until "Working…" is gone, so assertions
 * see the finished outcome rather than the busy state.
 */
package in.valranix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
    private StandInServer server;
    /**
     * One client sends every second-phone request; each call passes the credential record of the
     * phone it acts as.
     */
    private final FamilyClient otherClient = new FamilyClient();

    @Before public void setUp() throws Exception { server = Screens.server(); }

    private FamilyActivity open() throws Exception {
        FamilyActivity family = Robolectric.buildActivity(FamilyActivity.class).setup().get();
        // Opening waits for the busy text to clear, the same as after a tap, so no test starts
        // mid-load.
        settle(family);
        return family;
    }

    private static void settle(FamilyActivity family) throws Exception {
        // Polls through Screens.waitFor until "Working…" is no longer shown.
        Screens.waitFor(() -> !Screens.shows(family, "Working…"));
    }

    private static void tap(FamilyActivity family, String label) throws Exception {
        Screens.click(family, label);
        settle(family);
    }

    /**
     * Presses a button in the latest dialog, then waits, because dialog buttons also start server
     * work.
     */
    private static void confirmDialog(FamilyActivity family, String button) throws Exception {
        Screens.press(Screens.dialog(), button);
        settle(family);
    }

    /**
     * Sets the checked state directly; the enrol or recover button is tapped afterwards.
     */
    private static void tick(FamilyActivity family, String label) {
        ((CheckBox) Screens.find(family, label)).setChecked(true);
    }

    /** Enrols with a fresh code and confirms the backup code; returns that backup code. */
    private String enrol(FamilyActivity family, String label) throws Exception {
        // Each enrolment uses a fresh code from server.issueCode().
        Screens.type(family, "Family server", server.origin());
        Screens.type(family, "Your nickname", label);
        Screens.type(family, "Individual enrolment code", server.issueCode());
        tick(family, "I agree that this server stores my nickname, this device and my pairs");
        tap(family, "Enrol this phone");
        assertTrue(Screens.shows(family, "This phone is enrolled."));
        // The backup code is read from the stored record's backup_pending field so the test can
        // check it is on screen and reuse it for recovery.
        String backup = new FamilyCredentials(family).load().getString("backup_pending");
        assertTrue(Screens.shows(family, backup));
        tick(family, "I have written down the backup code.");
        // Once the user confirms saving it, the backup code must leave the screen.
        tap(family, "I saved the backup code");
        assertTrue(Screens.shows(family, "Backup code removed from this screen."));
        return backup;
    }

    /** The other phone, played by the app's own client with its own record. */
    private JSONObject otherPhone(String label) throws Exception {
        // The record carries a device_id and a backup_pending code. Enrolment sends only a hash of
        // that code as new_recovery_hash, and a fresh enrolment code as the last argument.
        JSONObject record = FamilyCredentials.individual(server.origin(), label, false);
        otherClient.request(record, "POST", "/registration/enroll", new JSONObject()
                .put("device_id", record.getString("device_id")).put("label", label)
                .put("new_recovery_hash", FamilyCredentials.secretHash(record.getString("backup_pending"))),
                server.issueCode());
        return record;
    }

    private JSONArray list(JSONObject phone, String what) throws Exception {
        // The path and the response's array key share a name: list(ravi, "pairs") sends GET /pairs
        // and returns its "pairs" array.
        return otherClient.request(phone, "GET", "/" + what, null, null).getJSONArray(what);
    }

    private static String shown(FamilyActivity family, String pattern) {
        // Finds the TextView by the pattern's first eight characters, then returns capture group
        // 1. "Invitation code: ([0-9a-f]{32})" is located by "Invitati" and yields the 32 hex
        // characters; "these digits: ([0-9]{8})" is located by "these di". A non-matching text
        // fails the assertion.
        Matcher match = Pattern.compile(pattern).matcher(((TextView) Screens.find(family, pattern.substring(0, 8))).getText());
        assertTrue(match.find());
        return match.group(1);
    }

    @Test public void inviteConfirmWithDigitsAndSendHelp() throws Exception {
        FamilyActivity family = open();
        enrol(family, "Asha");
        tap(family, "Invite a family member");
        // Asha invites; Ravi previews and sees Asha's label, then accepts and receives comparison
        // digits that Asha must type to confirm.
        String code = shown(family, "Invitation code: ([0-9a-f]{32})");
        JSONObject ravi = otherPhone("Ravi");
        assertEquals("Asha", otherClient.request(ravi, "POST", "/invites/preview", new JSONObject().put("code", code), null).getString("label"));
        String digits = otherClient.request(ravi, "POST", "/invites/accept", new JSONObject().put("code", code), null).getString("comparison");

        tap(family, "Refresh");
        assertTrue(Screens.shows(family, "Ravi · waiting for confirmation"));
        // The digits Ravi received are typed here; afterwards both sides see the pair as active.
        Screens.click(family, "Confirm Ravi");
        AlertDialog dialog = Screens.dialog();
        Screens.field(dialog).setText(digits);
        confirmDialog(family, "Digits match");
        assertTrue(Screens.shows(family, "Pair confirmed."));
        assertTrue(Screens.shows(family, "Ravi · active"));
        assertEquals("active", list(ravi, "pairs").getJSONObject(0).getString("state"));

        Screens.click(family, "Ask Ravi for help");
        confirmDialog(family, "Send");
        assertTrue(Screens.shows(family, "Help request stored."));
        // The alert reaches Ravi marked incoming and carrying Asha's label.
        JSONObject alert = list(ravi, "alerts").getJSONObject(0);
        assertTrue(alert.getBoolean("incoming"));
        assertEquals("Asha", alert.getString("label"));
    }

    @Test public void joinThenOpenAndAcknowledgeAnIncomingAlertThenRevoke() throws Exception {
        FamilyActivity family = open();
        enrol(family, "Asha");
        JSONObject ravi = otherPhone("Ravi");
        // The direction is reversed here: Ravi issues the invite and Asha joins, so Asha sees the
        // digits and Ravi confirms with them over the server.
        String code = otherClient.request(ravi, "POST", "/invites", new JSONObject(), null).getString("code");
        Screens.click(family, "Join with an invitation code");
        Screens.field(Screens.dialog()).setText(code);
        confirmDialog(family, "Check invitation");
        assertTrue(org.robolectric.Shadows.shadowOf(Screens.dialog()).getTitle().toString().equals("Pair with Ravi?"));
        confirmDialog(family, "Accept");
        String digits = shown(family, "these digits: ([0-9]{8})");
        assertTrue(Screens.shows(family, "Waiting for the person who invited you"));
        String pair = list(ravi, "pairs").getJSONObject(0).getString("id");
        otherClient.request(ravi, "POST", "/pairs/" + pair + "/confirm", new JSONObject().put("comparison", digits), null);
        // A random request_id is generated for Ravi's alert, which Asha sees as requested after
        // Refresh.
        otherClient.request(ravi, "POST", "/alerts", new JSONObject().put("pair_id", pair)
                .put("request_id", java.util.UUID.randomUUID().toString()), null);

        tap(family, "Refresh");
        assertTrue(Screens.shows(family, "From Ravi · requested"));
        Screens.click(family, "Open request from Ravi");
        // Opening and acknowledging are separate steps, each confirmed in its own dialog; Ravi
        // then sees the state acknowledged.
        confirmDialog(family, "Open");
        assertTrue(Screens.shows(family, "Request opened."));
        confirmDialog(family, "Acknowledge");
        assertTrue(Screens.shows(family, "Request acknowledged."));
        assertEquals("acknowledged", list(ravi, "alerts").getJSONObject(0).getString("state"));

        Screens.click(family, "Remove pairing with Ravi");
        confirmDialog(family, "Remove pairing");
        assertTrue(Screens.shows(family, "Pairing removed."));
        // Removal also empties Ravi's pair list.
        assertEquals(0, list(ravi, "pairs").length());
    }

    @Test public void unknownInvitationAndWrongDigitsShowTheirMessages() throws Exception {
        FamilyActivity family = open();
        enrol(family, "Asha");
        Screens.click(family, "Join with an invitation code");
        // A well-formed 32-hex code the server never issued gets the unknown-invitation message.
        Screens.field(Screens.dialog()).setText("0123456789abcdef0123456789abcdef");
        confirmDialog(family, "Check invitation");
        assertTrue(Screens.shows(family, "This invitation or pair is unknown, used or expired."));

        tap(family, "Invite a family member");
        String code = shown(family, "Invitation code: ([0-9a-f]{32})");
        JSONObject ravi = otherPhone("Ravi");
        String digits = otherClient.request(ravi, "POST", "/invites/accept", new JSONObject().put("code", code), null).getString("comparison");
        tap(family, "Refresh");
        Screens.click(family, "Confirm Ravi");
        // Chooses digits sure to differ from the real ones: 12345678, or 87654321 if the real
        // digits happen to be 12345678.
        Screens.field(Screens.dialog()).setText(digits.equals("12345678") ? "87654321" : "12345678");
        confirmDialog(family, "Digits match");
        assertTrue(Screens.shows(family, "The code or secret was not accepted."));
        // A rejected confirmation leaves the pair waiting rather than removing it.
        assertTrue(Screens.shows(family, "Ravi · waiting for confirmation"));
    }

    @Test public void removeThisPhoneAndDeleteTheAccount() throws Exception {
        FamilyActivity family = open();
        enrol(family, "Asha");
        // The record is kept so that, after removal, the server can be shown to answer its
        // credentials with 401.
        JSONObject record = new FamilyCredentials(family).load();
        Screens.click(family, "Remove this phone");
        confirmDialog(family, "Remove");
        assertTrue(Screens.shows(family, "This phone was removed."));
        // load() returns null once the phone has been removed.
        assertEquals(null, new FamilyCredentials(family).load());
        FamilyClient.Failure refused = assertThrows(FamilyClient.Failure.class,
                () -> otherClient.request(record, "GET", "/pairs", null, null));
        assertEquals(401, refused.statusCode);

        // Enrolling again after removal works; deleting the account then returns the screen to the
        // enrol form.
        enrol(family, "Asha");
        Screens.click(family, "Delete family account");
        confirmDialog(family, "Remove");
        assertTrue(Screens.shows(family, "Family account deleted."));
        assertTrue(Screens.shows(family, "Enrol this phone"));
    }

    @Test public void recoverOnANewPhoneWithTheBackupCode() throws Exception {
        FamilyActivity family = open();
        String backup = enrol(family, "Asha");
        // The old record is kept to check that recovery keeps its account_id and that the old
        // device's credentials are then refused with 401.
        JSONObject old = new FamilyCredentials(family).load();
        Screens.click(family, "Reset local data");
        // Only local data is deleted; the server account remains for the backup code to recover.
        confirmDialog(family, "Delete local data");
        tap(family, "I have a backup code from my earlier phone");
        Screens.type(family, "Family server", server.origin());
        Screens.type(family, "Your nickname", "Asha");
        Screens.type(family, "Backup code from your earlier phone", backup);
        tick(family, "I agree to move my family account to this phone.");
        tap(family, "Recover my account on this phone");
        assertTrue(Screens.shows(family, "Account recovered on this phone."));
        JSONObject recovered = new FamilyCredentials(family).load();
        assertEquals(old.getString("account_id"), recovered.getString("account_id"));
        assertEquals(401, assertThrows(FamilyClient.Failure.class,
                () -> otherClient.request(old, "GET", "/pairs", null, null)).statusCode);
    }

    @Test public void hindiSwitchShowsTheScreenInHindi() throws Exception {
        FamilyActivity family = open();
        // The screen redraws in Hindi at once, and the switch then offers English.
        Screens.click(family, "हिन्दी");
        assertTrue(Screens.shows(family, "परिवार से जुड़ी सहायता"));
        assertTrue(Screens.shows(family, "यह फोन नामांकित करें"));
        assertTrue(Screens.shows(family, "English"));
    }
}
