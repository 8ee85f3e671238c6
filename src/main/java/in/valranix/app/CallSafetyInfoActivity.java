/*
 * Builds a fixed screen of warning signs, what the app can and cannot check, and buttons that open
 * official government reporting websites. The boolean "video" extra, false when absent, swaps in
 * the paragraph on how to end a call.
 */
package in.valranix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/** Local guidance and official reporting links. */
public final class CallSafetyInfoActivity extends Activity {
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    boolean videoMode = getIntent().getBooleanExtra("video", false);
    HawkUi ui =
        new HawkUi(this, "Call safety details", "Quick guidance, limits and official reporting options.");
    ui.text("Warning signs", 22);
    ui.text(
        "Pause if a caller threatens arrest, harm or account closure; demands money or an urgent refund; "
            + "asks for an OTP, PIN, screen sharing or an app install; or tells you not to contact family. "
            + "Hang up and verify through a number you already know.",
        16);
    ui.text("What ScamHawk can check", 22);
    ui.text(
        "ScamHawk does not listen to calls, inspect video, identify callers automatically or detect "
            + "deepfakes. Its number lookup opens an official complaint-based repository. A match is not proof "
            + "of guilt, and no match does not prove safety.",
        16);
    // Video calls run inside other apps, so only the regular-call text mentions the help screen's
    // attempt to hang up.
    if (videoMode) {
      ui.text(
          "To end a video call, switch back to the calling app and tap its red End call button. "
              + "ScamHawk cannot disconnect calls inside WhatsApp or another calling app.",
          16);
    } else {
      ui.text(
          "The help screen can attempt to end a regular phone call with your permission. Android or your "
              + "device may prevent it; use the phone app's hang-up control if needed.",
          16);
    }
    // Each button passes step-by-step directions, which are shown instead when the link cannot be
    // opened.
    ui.button(
        "Check a number in I4C",
        () -> open(
            "https://cybercrime.gov.in/suspect-search",
            "Open cybercrime.gov.in, choose Suspect Data → Suspect Search, then select Mobile."));
    ui.button(
        "Open I4C home page",
        () -> open(
            "https://cybercrime.gov.in/",
            "Open cybercrime.gov.in and choose Report & Check Suspect → Suspect Repository → Check Suspect."));
    ui.button(
        "Report a suspicious communication (Chakshu)",
        () -> open("https://sancharsaathi.gov.in/", "Open sancharsaathi.gov.in and choose Chakshu."));
    ui.text(
        "If you have already sent money, contact your bank immediately through its official app or a number "
            + "you already know. Keep transaction references and evidence private.",
        16);
  }

  /**
   * Hands the address to whatever app handles ACTION_VIEW. If no app can handle it, or the launch
   * is refused, the fallback directions appear in a long toast.
   */
  private void open(String url, String fallback) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException | SecurityException ignored) {
      Toast.makeText(this, fallback, Toast.LENGTH_LONG).show();
    }
  }
}
