/*
 * Drives MainActivity under Robolectric as a user would. Each test builds the activity from an
 * intent, then acts on it through Screens helpers that find views by their shown text. It then
 * checks the status text, the clipboard, a toast or the intent of the next started activity. The
 * intent's check_type extra and any ACTION_SEND text decide what the screen shows, so a case that
 * needs a different intent opens a fresh activity.
 */
package in.valranix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static MainActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so views and listeners
        // exist before a test touches them.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test public void phoneCheckCopiesAValidNumberAndOpensI4c() {
        MainActivity main = open(new Intent().putExtra("check_type", "phone"));
        ((EditText) main.findViewById(R.id.phone_number)).setText("12345");
        // "12345" has five digits, short of the ten required, so the click only sets the error
        // status and starts nothing, as the null below confirms.
        Screens.click(main, "Copy number and open I4C");
        assertEquals("Enter a valid Indian 10-digit mobile number. You can include +91.", Screens.text(main, R.id.phone_status));
        assertNull(shadowOf(main).getNextStartedActivity());

        ((EditText) main.findViewById(R.id.phone_number)).setText("+91 98765-43210");
        Screens.click(main, "Copy number and open I4C");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds the bare ten digits: "+91 98765-43210" loses its +91 prefix, the space
        // and the hyphen before copying.
        assertEquals("9876543210", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // getNextStartedActivity removes intents as it returns them, so this is the only start
        // since the test began, made by the valid click.
        assertEquals("https://cybercrime.gov.in/suspect-search", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(Screens.text(main, R.id.phone_status).startsWith("Number copied."));
    }

    @Test public void pasteLoadsClipboardTextAndRefusesAnEmptyClipboard() {
        MainActivity main = open(new Intent());
        Screens.click(main, "Paste");
        // With nothing on the clipboard, Paste only raises this toast.
        assertEquals("No text available to paste.", ShadowToast.getTextOfLatestToast());
        ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("sms", "Your KYC expires today"));
        Screens.click(main, "Paste");
        assertEquals("Your KYC expires today", Screens.text(main, R.id.message));
        assertEquals("Text loaded. Review it, then tap Scan.", Screens.text(main, R.id.status));
        // Clear empties the box after a paste filled it.
        Screens.click(main, "Clear");
        assertEquals("", Screens.text(main, R.id.message));
    }

    @Test public void sharedTextLandsInTheMessageBox() {
        // check_type is "upi" here, yet the label checked below is the plain message one, not the
        // UPI label seen when the same type comes without shared text, so shared text decides the
        // label.
        MainActivity main = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra("check_type", "upi").putExtra(Intent.EXTRA_TEXT, "Send Rs 10 to get Rs 5000 back"));
        assertEquals("Send Rs 10 to get Rs 5000 back", Screens.text(main, R.id.message));
        assertEquals("MESSAGE TO CHECK", Screens.text(main, R.id.input_label));
        assertTrue(Screens.text(main, R.id.status).startsWith("Shared text loaded."));
    }

    @Test public void counterCountsCodePointsAndTurnsRedPastTheLimit() {
        MainActivity main = open(new Intent());
        EditText message = main.findViewById(R.id.message);
        // Two emoji are four UTF-16 chars, so the shown 2 means the counter counts code points,
        // not String.length().
        message.setText("😀😀");
        assertEquals("2 / 10,000", Screens.text(main, R.id.count));
        message.setText("a".repeat(10_001));
        TextView count = main.findViewById(R.id.count);
        // The current count prints without a grouping separator, while the limit keeps its comma.
        assertEquals("10001 / 10,000", count.getText().toString());
        // One character past the limit switches the counter to this colour.
        assertEquals(Color.parseColor("#B12626"), count.getCurrentTextColor());
    }

    @Test public void toolkitButtonsOpenTheirScreens() {
        MainActivity main = open(new Intent());
        // Each row is a button label, the expected activity's simple name, and the expected extra
        // or null. MainActivity rows are checked against check_type and ProtectionActivity rows
        // against tool, while null rows skip the extra check.
        String[][] tools = {{"UPI / QR check", "MainActivity", "upi"}, {"Phone number check", "MainActivity", "phone"},
                {"Trusted contacts & help", "EmergencyActivity", null}, {"Call safety", "ProtectionActivity", "call"},
                {"Video-call safety", "ProtectionActivity", "video"}, {"Safety assistant", "AssistantActivity", null}};
        for (String[] tool : tools) {
            Screens.click(main, tool[0]);
            // Each click's intent is popped before the next click, so a button that starts nothing
            // gives null here and the next line fails with a NullPointerException.
            Intent opened = shadowOf(main).getNextStartedActivity();
            // The label is the assertion message, naming the button whose target was wrong.
            assertEquals(tool[0], "in.valranix.app." + tool[1], opened.getComponent().getClassName());
            if (tool[2] != null) {
                assertEquals(tool[2], tool[1].equals("MainActivity")
                        ? opened.getStringExtra("check_type") : opened.getStringExtra("tool"));
            }
        }
        MainActivity upi = open(new Intent().putExtra("check_type", "upi"));
        assertEquals("QR / UPI DETAILS TO CHECK", Screens.text(upi, R.id.input_label));
        // The click goes to the first activity, which still handles it after the second one was
        // built.
        Screens.click(main, "Data notice");
        assertEquals("in.valranix.app.DataNoticeActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
