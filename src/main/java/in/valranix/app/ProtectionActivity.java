/*
 * Shows one of two guidance screens, picked by the "tool" extra in the launching intent. "upi"
 * builds a UPI ID or QR check whose verdict comes from UpiSafetyAssessment. Any other value builds
 * call guidance, with a video-call variant when the value is "video". Screens are assembled
 * through HawkUi, and buttons open other activities or close this one.
 */
package in.valranix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public final class ProtectionActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // A missing or unknown "tool" value falls through to the call screen.
        if ("upi".equals(getIntent().getStringExtra("tool"))) upi(); else calls();
    }

    private void help() { startActivity(new Intent(this, EmergencyActivity.class)); }

    /**
     * Shows the error text as a toast when no app can open the link or the launch is refused.
     */
    private void openOfficialPage(String url, String error) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    private void upi() {
        HawkUi u = new HawkUi(this, "UPI safety check",
                "Check a UPI ID or payment QR inside ScamHawk. The result can detect payment actions in supported QR data, but cannot label an account owner or fraud history.");
        EditText input = u.input("UPI ID (name@bank) or upi://pay QR payload", 4096);
        CheckBox expected = u.check("I am expecting money or a refund");
        TextView result = u.card("NEEDS CHECK • Enter a UPI ID or QR. Never enter your UPI PIN to receive money.");
        // Any edit or checkbox change replaces the last verdict, so a result never stays beside
        // input it was not computed for.
        Runnable clear = () -> result.setText("Input changed. Check again; no account has been verified.");
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { clear.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        expected.setOnCheckedChangeListener((b, c) -> clear.run());
        // The verdict is recomputed from the current text and checkbox on each tap; nothing is
        // checked while typing.
        u.button("Check UPI safety", () -> result.setText(
                UpiSafetyAssessment.assess(input.getText().toString(), expected.isChecked())));
        u.text("A UPI ID by itself cannot prove 'scam' or 'not scam'. ScamHawk has no authorized live UPI "
                + "fraud database or bank-owner lookup. Before paying, check the beneficiary name displayed "
                + "by your own UPI app and make sure it matches the person or business you intended to pay. "
                + "A matching name alone does not guarantee the request is safe.", 16);
        // Finishing returns the user to whatever screen launched this one.
        u.button("Read a QR image from the home screen", this::finish);
        u.button("Get help from a trusted person", this::help);
    }

    private void calls() {
        boolean video = "video".equals(getIntent().getStringExtra("tool"));
        HawkUi u = new HawkUi(this, video ? "Video-call safety" : "Call safety",
                video ? "Feel pressured on a video call? You can hang up and ask someone you trust for help."
                      : "Feel pressured by a caller? Pause and get help. You do not need to prove it is a scam first.");
        u.card("PAUSE • Be cautious if they threaten you, demand money or codes, ask you to install an app or "
                + "share your screen, or tell you to keep the call secret.");
        if (video) {
            // The dialog only gives directions; its positive button leads to the same help screen
            // as help().
            u.button("Show me how to end this video call", () -> new AlertDialog.Builder(this)
                    .setTitle("End the video call")
                    .setMessage("Return to the app where the call is happening and tap its red End call "
                            + "button. ScamHawk cannot disconnect a call inside WhatsApp or another app.")
                    .setPositiveButton("Get trusted help", (d, w) -> help())
                    .setNegativeButton("Got it", null).show());
            u.button("Get help from a trusted person", this::help);
        } else {
            u.button("Help me now / end phone call", this::help);
            u.button("Manage spam call blocking", () -> startActivity(new Intent(this, CallBlocklistActivity.class)));
        }
        // The video flag is passed on so the details screen matches the call type shown here.
        u.button("More details and reporting options", () -> startActivity(new Intent(this,
                CallSafetyInfoActivity.class).putExtra("video", video)));
    }
}
