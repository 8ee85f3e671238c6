/*
 * Builds the data notice screen in Hindi or English, choosing the language from the saved "hindi"
 * preference or, when none is saved, from the device language. Every string is read through the
 * words context, whose configuration carries that locale, so the whole screen follows the choice.
 * The two link buttons share open, which writes any failure into the status card created near the
 * end of onCreate.
 */
package in.valranix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Locale;

/** The data notice, in the language saved by the help and family screens. */
public final class DataNoticeActivity extends Activity {
  /**
   * Context configured for the chosen locale; open reads its failure texts from here as well, so
   * it must stay set after onCreate.
   */
  private Context words;
  private TextView status;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // A saved choice wins; with nothing saved, a device language of "hi" selects Hindi and any
    // other language selects English.
    boolean hindi = getSharedPreferences("intervention_ui", MODE_PRIVATE)
        .getBoolean("hindi", "hi".equals(Locale.getDefault().getLanguage()));
    // Works on a copy of the current configuration, so setting its locale leaves the activity's
    // own resources unchanged.
    Configuration configuration = new Configuration(getResources().getConfiguration());
    configuration.setLocale(Locale.forLanguageTag(hindi ? "hi-IN" : "en-IN"));
    words = createConfigurationContext(configuration);
    // Operator name and contact email pass through named, so an empty build value shows a dash in
    // the draft text instead of a blank.
    HawkUi ui = new HawkUi(this, words.getString(R.string.data_notice_title),
        words.getString(R.string.data_notice_draft, named(BuildConfig.POLICY_OPERATOR_NAME),
            named(BuildConfig.POLICY_CONTACT_EMAIL)));
    for (int id : new int[] {R.string.data_notice_local, R.string.data_notice_analysis,
        R.string.data_notice_family}) ui.text(words.getString(id), 16);
    // Size 22 sets this short line apart from the size-16 body texts around it.
    ui.text(words.getString(R.string.data_notice_sdk_short), 22);
    ui.text(words.getString(R.string.data_notice_sdk), 16);
    ui.text(words.getString(R.string.sdk_privacy_google), 16);
    for (int id : new int[] {R.string.data_notice_permissions, R.string.data_notice_retention,
        R.string.data_notice_controls}) ui.text(words.getString(id), 16);
    ui.button(words.getString(R.string.data_notice_policy),
        () -> open(BuildConfig.PRIVACY_POLICY_URL, R.string.data_notice_open_failed));
    ui.button(words.getString(R.string.data_notice_delete),
        () -> open(BuildConfig.ACCOUNT_DELETION_URL, R.string.data_notice_missing_delete));
    // Starts empty and is filled only when a link cannot be opened.
    status = ui.card("");
    ui.button(words.getString(R.string.data_notice_back), this::finish);
  }

  /**
   * An empty value becomes an em dash; a null value would throw here.
   */
  private static String named(String value) { return value.isEmpty() ? "—" : value; }

  /** Only an https link opens; an empty one shows its missing text instead. */
  private void open(String url, int missing) {
    if (!url.startsWith("https://")) { status.setText(words.getString(missing)); return; }
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException | SecurityException e) {
      // Reached when no app handles the view intent or the start is refused; the status then shows
      // the generic open-failure text.
      status.setText(words.getString(R.string.data_notice_open_failed));
    }
  }
}
