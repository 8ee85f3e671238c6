/*
 * Covers the cloud path against the server from Screens.server(): verifying, checking, removing
 * and forgetting an access key, scanning messages from the main screen, and the refusals that stop
 * text from leaving. Scans go through mainWithServer, which picks the server in the Server dialog
 * as a user would, then through scan, which fills the text, ticks consent and taps the scan
 * button. cloudPolicyRules calls CloudPolicy directly to pin its origin, key, expiry, same-origin
 * and consent rules.
 */
package in.valranix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CloudScanTest {
    private StandInServer server;
    private Context context;

    @Before public void setUp() throws Exception {
        server = Screens.server();
        context = RuntimeEnvironment.getApplication();
    }

    /** Main screen with the server chosen through the Server dialog. */
    private MainActivity mainWithServer(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Screens.click(main, "Server");
        AlertDialog dialog = Screens.dialog();
        Screens.field(dialog).setText(server.origin());
        Screens.press(dialog, "Save");
        // The destination line must show the chosen origin, which proves the dialog save took
        // effect.
        assertTrue(Screens.text(main, R.id.destination).contains(server.origin()));
        return main;
    }

    private void scan(MainActivity main, String text) throws Exception {
        ((EditText) main.findViewById(R.id.message)).setText(text);
        ((CheckBox) main.findViewById(R.id.consent)).setChecked(true);
        // Clicks by the button's current text rather than a fixed label, so the same helper serves
        // every check type.
        Screens.click(main, main.<TextView>findViewById(R.id.scan).getText().toString());
        // Finishes when a result shows or the status leaves its Contacting text, so a refusal also
        // ends the wait.
        Screens.waitFor(() -> main.findViewById(R.id.result).getVisibility() == View.VISIBLE
                || !Screens.text(main, R.id.status).startsWith("Contacting"));
    }

    @Test public void accessKeyIsVerifiedCheckedRemovedAndForgotten() throws Exception {
        CloudAccessActivity access = Robolectric.buildActivity(CloudAccessActivity.class,
                new Intent().putExtra("origin", server.origin())).setup().get();
        // A key issued by this server, so the verify call can succeed.
        String key = server.issueKey();
        Screens.type(access, "Individual cloud access key", key);
        Screens.click(access, "Verify and save access");
        Screens.waitFor(() -> Screens.shows(access, "Saved access for: " + server.origin()));
        Screens.click(access, "Check saved access status");
        // The status check leads to the same saved-for line, which confirms the check ended with
        // access still present.
        Screens.waitFor(() -> Screens.shows(access, "Saved access for: " + server.origin()));

        Screens.click(access, "Remove access from server and phone");
        Screens.press(Screens.dialog(), "Remove access");
        Screens.waitFor(() -> Screens.shows(access, "Server confirmed removal"));
        // Removal also wipes the local record; load returns null when nothing is saved.
        assertEquals(null, new CloudCredentials(context).load());
        // The removed key is refused by the server itself with a 401, not only forgotten on the
        // phone.
        CloudAccessClient.Failure refused = assertThrows(CloudAccessClient.Failure.class, () ->
                new CloudAccessClient().request(server.origin(), key, "GET", "/v1/access/status", null));
        assertEquals(401, refused.status);

        // A new access is saved so the local-only forget path can be tested.
        Screens.saveAccess(context);
        Screens.click(access, "Forget key on this phone only");
        Screens.press(Screens.dialog(), "Forget locally");
        assertTrue(Screens.shows(access, "No cloud key saved."));
    }

    @Test public void scamMessageScansHighAndPlainMessageLow() throws Exception {
        Screens.saveAccess(context);
        MainActivity main = mainWithServer(new Intent());
        // Combines urgency, a request for an OTP and an http link, and must score the full 100.
        scan(main, "URGENT: your bank account will be blocked today. Share the OTP to update KYC: http://kyc-update.xyz/now");
        assertEquals("Strong scam signals", Screens.text(main, R.id.result_title));
        assertTrue(Screens.text(main, R.id.result_body).contains("Asks for an OTP, PIN, CVV or password."));
        assertTrue(Screens.text(main, R.id.result_score).startsWith("Risk score 100/100"));

        // Each contains text a loose substring match could mistake for a signal, such as fir in
        // First and fire or won in won't; every one must score 0.
        for (String plain : new String[] {"Hi, are we still meeting for lunch at one?",
                "Happy birthday! First cake slice is yours.", "Warranty card attached, thanks for the courtesy.",
                "The finest fire safety kit is here.", "I won't be home for dinner"}) {
            scan(main, plain);
            // A zero score still gets the Needs verification title.
            assertEquals(plain, "Needs verification", Screens.text(main, R.id.result_title));
            assertTrue(plain, Screens.text(main, R.id.result_score).startsWith("Risk score 0/100"));
        }
        // Each threat phrase on its own must add the threat reason.
        for (String threat : new String[] {"An FIR is filed against you", "A warrant is out", "Your account is suspended"}) {
            scan(main, threat);
            assertTrue(threat, Screens.text(main, R.id.result_body).contains("Uses threats such as arrest, a blocked account or a KYC deadline."));
        }
        scan(main, "Congratulations, you have won");
        assertTrue(Screens.text(main, R.id.result_body).contains("Promises a prize, easy job income or returns."));
    }

    @Test public void upiModeAddsThePhonesUpiGuidance() throws Exception {
        Screens.saveAccess(context);
        // check_type upi starts the main screen in UPI mode.
        MainActivity main = mainWithServer(new Intent().putExtra("check_type", "upi"));
        scan(main, "upi://pay?pa=refund.desk@okbank&pn=Refund%20Desk&am=4999");
        // The body must hold both the UPI/QR guidance section and the payment-request finding.
        assertTrue(Screens.text(main, R.id.result_body).contains("UPI/QR format guidance"));
        assertTrue(Screens.text(main, R.id.result_body).contains("PAYMENT REQUEST FOUND"));
    }

    @Test public void scanStopsWithoutTextConsentOrAccess() throws Exception {
        MainActivity main = mainWithServer(new Intent());
        // Empty text is refused first, with the range of 1 to 10,000 characters.
        Screens.click(main, "Scan message");
        assertEquals("Enter between 1 and 10,000 characters.", Screens.text(main, R.id.status));
        ((EditText) main.findViewById(R.id.message)).setText("Your parcel is held, pay the fee");
        // Text without ticked consent gives the consent message.
        Screens.click(main, "Scan message");
        assertEquals("Confirm that you want to send this message or QR / UPI text to the displayed server.",
                Screens.text(main, R.id.status));
        ((CheckBox) main.findViewById(R.id.consent)).setChecked(true);
        // With text and consent but no saved access, the scan is refused before anything is sent.
        Screens.click(main, "Scan message");
        assertEquals("No usable server access for this destination. Open Server → Cloud access to configure it.",
                Screens.text(main, R.id.status));
        // That refusal also clears consent, so a retry needs it ticked again.
        assertFalse(((CheckBox) main.findViewById(R.id.consent)).isChecked());
    }

    @Test public void serverDialogRefusesAPlainHttpOriginAndKeepsConsent() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CheckBox consent = main.findViewById(R.id.consent);
        assertFalse(consent.isChecked());
        consent.setChecked(true);
        Screens.click(main, "Server");
        AlertDialog dialog = Screens.dialog();
        Screens.field(dialog).setText("http://scan-server.example");
        // Plain http fails the https rule outside debug, so the dialog stays open and shows a
        // field error.
        Screens.press(dialog, "Save");
        assertTrue(dialog.isShowing());
        assertTrue(Screens.field(dialog).getError().toString().startsWith("Enter an HTTPS server origin"));
        // A refused server change leaves the earlier consent ticked.
        assertTrue(consent.isChecked());
    }

    @Test public void cloudPolicyRules() throws Exception {
        // Surrounding spaces and the trailing slash are dropped, and the port is kept.
        assertEquals("https://scan.example:8443", CloudPolicy.origin(" https://scan.example:8443/ ", false));
        // Plain http to localhost passes only with debug true; the same value fails in the loop
        // below, where debug is false.
        assertEquals("http://localhost:8000", CloudPolicy.origin("http://localhost:8000", true));
        // A path, user info, a query, another scheme and null all fail; null becomes an empty
        // string before normalizing.
        for (String bad : new String[] {"http://localhost:8000", "http://scan.example", "https://scan.example/api",
                "https://user@scan.example", "https://scan.example?x=1", "ftp://scan.example", null}) {
            assertThrows(String.valueOf(bad), IllegalArgumentException.class, () -> CloudPolicy.origin(bad, false));
        }
        CloudPolicy.capability(server.issueKey());
        // Too short, containing spaces, and 257 characters each fail; 256 characters is the
        // longest accepted.
        for (String bad : new String[] {"short", "has spaces in it but is long enough to pass", "x".repeat(257), null}) {
            assertThrows(IllegalArgumentException.class, () -> CloudPolicy.capability(bad));
        }
        // An expiry one second after now passes, and an expiry equal to now fails.
        CloudPolicy.live(101, 100);
        assertThrows(Exception.class, () -> CloudPolicy.live(100, 100));
        // Differences in case and a trailing slash still count as the same origin.
        CloudPolicy.sameOrigin("https://scan.example", "https://SCAN.example/", false);
        assertThrows(Exception.class, () -> CloudPolicy.sameOrigin("https://scan.example", "https://other.example", false));
        assertThrows(Exception.class, () -> CloudPolicy.consent(false));
    }
}
