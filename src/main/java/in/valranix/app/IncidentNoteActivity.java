/*
 * Gives the user a private screen to write an incident note, then save it through
 * LocalIncidentStore, delete it, or export a plain-text copy to a location picked in the system
 * document picker. The layout is built in code inside a scroll view, and each label comes in
 * English or Hindi. Load, save, delete and export writes all run on one worker thread, and their
 * results come back to the UI thread through runOnUiThread. While a task runs, the busy flag locks
 * the controls, and update() sets which buttons are enabled. Export happens in two steps: a review
 * dialog stores the exact text, and the picker result later writes that text.
 */
package in.valranix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** User-written incident note. */
public final class IncidentNoteActivity extends Activity {
    /**
     * Request code for the document picker; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int EXPORT = 61;
    /**
     * A single thread runs load, save, delete and export writes one at a time, in the order they
     * were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LocalIncidentStore store;
    private EditText note;
    private CheckBox retention;
    private TextView status;
    private TextView count;
    private Button save;
    private Button export;
    private Button delete;
    /**
     * Set only while the code itself replaces the note text, so the text watcher does not show the
     * "changes not saved" status.
     */
    private boolean loading;
    /**
     * Holds the exact text confirmed in the review dialog. Edits, delete, picker failure, result
     * handling and onDestroy all clear it, so a null here means nothing gets written.
     */
    private String pendingExport;
    /**
     * Set when loading throws, and it disables save so the unreadable stored note cannot be
     * replaced. Only a successful delete clears it.
     */
    private boolean loadFailed;
    private boolean useHindi;
    /**
     * True while a worker task is pending. It disables editing, the checkbox and all three action
     * buttons.
     */
    private boolean busy;

    /**
     * Chooses the English or Hindi text based on the flag read once in onCreate.
     */
    private String t(String en, String hindi) {
        return useHindi ? hindi : en;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // The language comes from the "hindi" intent extra and defaults to English.
        useHindi = getIntent().getBooleanExtra("hindi", false);
        // FLAG_SECURE keeps the window's contents out of screenshots and off non-secure displays.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        store = new LocalIncidentStore(this);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);
        setContentView(scroll);
        // Adds the system bar and cutout insets on top of the fixed pad, so the content stays
        // clear of them. API 30 and later read typed Insets, and older versions use the deprecated
        // per-side getters.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                v.setPadding(bars.left + pad, bars.top + pad,
                        bars.right + pad, bars.bottom + pad);
            } else {
                //noinspection deprecation
                v.setPadding(insets.getSystemWindowInsetLeft() + pad,
                        insets.getSystemWindowInsetTop() + pad,
                        insets.getSystemWindowInsetRight() + pad,
                        insets.getSystemWindowInsetBottom() + pad);
            }
            return insets;
        });
        // Asks for an inset dispatch, so the listener above sets the padding once the view is
        // attached.
        root.requestApplyInsets();

        text(root, t("Private incident note", "निजी घटना नोट"), 26);
        text(root, t("Optional. Do not delay contacting your bank or 1930 to write this. Record the time, what happened, amount, masked transaction reference and steps you actually took. Do not include passwords, PINs, OTPs, CVV or full account/card numbers. This is not a filed complaint or verified evidence.", "यह वैकल्पिक है। इसे लिखने के लिए बैंक या 1930 से संपर्क करने में देर न करें। समय, घटना, राशि, छिपाया गया लेनदेन संदर्भ और सच में उठाए कदम लिखें। पासवर्ड, PIN, OTP, CVV या पूरे खाते/कार्ड नंबर न लिखें। यह दर्ज शिकायत या सत्यापित प्रमाण नहीं है।"), 17);
        note = new EditText(this);
        note.setMinLines(9);
        note.setGravity(Gravity.TOP);
        note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        note.setHint(t("When / what happened / amount / masked reference / actions taken", "कब / क्या हुआ / राशि / छिपाया संदर्भ / उठाए कदम"));
        // The note is left out of saved instance state and excluded from autofill. The checkbox is
        // also not saved, so it starts unchecked after the activity is recreated.
        note.setSaveEnabled(false);
        note.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        root.addView(note);
        count = text(root, "", 14);
        retention = new CheckBox(this);
        retention.setSaveEnabled(false);
        retention.setText(t("Save one encrypted note on this phone. It expires seven days after the last save and is deleted the next time this screen checks it. Saving replaces the prior note. Exported copies are outside this protection.", "इस फोन पर एक एन्क्रिप्टेड नोट सहेजें। आखिरी बार सहेजने के सात दिन बाद अगली जाँच पर यह हटेगा। सहेजने से पुराना नोट बदलेगा। निर्यात की गई प्रति इस सुरक्षा में नहीं है।"));
        root.addView(retention);
        status = text(root, "", 16);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        save = button(root, t("Save encrypted note", "एन्क्रिप्टेड नोट सहेजें"), v -> save());
        export = button(root, t("Review and export plain text", "देखें और साधारण टेक्स्ट निर्यात करें"), v -> reviewExport());
        delete = button(root, t("Delete saved note", "सहेजा नोट हटाएँ"), v -> new AlertDialog.Builder(this)
                .setTitle(t("Delete this saved note?", "सहेजा नोट हटाएँ?"))
                .setMessage(t("Deletes the app's saved encrypted note and its key. This cannot remove copies you exported elsewhere.", "ऐप का एन्क्रिप्टेड नोट और उसकी कुंजी हटेगी। बाहर निर्यात की गई प्रति इससे नहीं हटेगी।"))
                .setNegativeButton(t("Cancel", "रद्द करें"), null)
                .setPositiveButton(t("Delete", "हटाएँ"), (d, w) -> delete()).show());
        button(root, t("Back to help", "सहायता पर वापस"), v -> finish());
        note.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) {
                // Any edit unchecks consent and drops a reviewed export, so stale text can never
                // be saved or written without the user confirming again.
                retention.setChecked(false);
                pendingExport = null;
                update();
                if (!loading && !busy) status.setText(t("Changes are not saved. Check private details before saving or exporting.", "बदलाव सहेजे नहीं गए हैं। सहेजने या निर्यात से पहले निजी विवरण जाँचें।"));
            }
            public void afterTextChanged(Editable s) {}
        });
        retention.setOnCheckedChangeListener((b2, c) -> update());

        // Locks the controls until the stored note has been read.
        setBusy(true);
        worker.submit(() -> {
            try {
                String v = store.load();
                runOnUiThread(() -> {
                    // The activity may already be destroyed when the worker posts back, and in
                    // that case the result is dropped.
                    if (isDestroyed()) return;
                    // Guards the programmatic setText. The watcher still clears the checkbox and
                    // pendingExport, and it calls update().
                    loading = true;
                    note.setText(v);
                    loading = false;
                    setBusy(false);
                    status.setText(t("Nothing is sent automatically. Empty means no current saved note; expired notes are removed on opening.", "कुछ भी अपने आप नहीं भेजा जाता। खाली होने का अर्थ अभी कोई सहेजा नोट नहीं है; समय पूरा होने पर नोट खोलते समय हटता है।"));
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    loadFailed = true;
                    setBusy(false);
                    status.setText(t("The saved note could not be read. It was not overwritten. You may explicitly delete it to start again.", "सहेजा नोट पढ़ा नहीं जा सका। वह बदला नहीं गया। फिर शुरू करने के लिए उसे स्पष्ट रूप से हटा सकते हैं।"));
                });
            }
        });
    }

    private void update() {
        // Counts Unicode code points rather than UTF-16 units. For example, "a😀" has length() 3
        // but counts as 2 against the 4,000 limit.
        int chars = note.getText().toString().codePointCount(0, note.length());
        count.setText(chars + " / 4,000");
        // The text must have 1 to 4000 code points and cannot be only whitespace, so "   " is
        // invalid.
        boolean valid = chars <= 4000 && !note.getText().toString().trim().isEmpty();
        // Save also needs a successful load and a ticked checkbox. Export ignores both of those,
        // and delete stays enabled whenever the screen is not busy.
        save.setEnabled(!busy && !loadFailed && valid && retention.isChecked());
        export.setEnabled(!busy && valid);
        delete.setEnabled(!busy);
    }

    /**
     * Every change to busy toggles editing and recomputes the buttons through update().
     */
    private void setBusy(boolean value) {
        busy = value;
        note.setEnabled(!value);
        retention.setEnabled(!value);
        update();
    }

    private void save() {
        // Checks the same conditions that update() last applied before saving.
        if (!save.isEnabled()) return;
        // Reads the text on the UI thread before handing it to the worker.
        String value = note.getText().toString();
        setBusy(true);
        worker.submit(() -> {
            boolean ok;
            try {
                store.save(value);
                ok = true;
            } catch (Exception e) {
                ok = false;
            }
            // The lambda below needs an effectively final copy of ok.
            boolean success = ok;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                setBusy(false);
                // Clears consent after either outcome, so every save needs the box ticked again.
                retention.setChecked(false);
                status.setText(success ? t("Encrypted note saved on this phone. It was not reported or uploaded.", "एन्क्रिप्टेड नोट इस फोन पर सहेजा गया। वह रिपोर्ट या अपलोड नहीं हुआ।") : t("Could not save the note. Do not assume it was saved; reopen to check.", "नोट सहेजा नहीं जा सका। सहेजा गया है ऐसा न मानें; फिर खोलकर जाँचें।"));
            });
        });
    }

    private void delete() {
        setBusy(true);
        // Drops any reviewed export before the stored note is removed.
        pendingExport = null;
        worker.submit(() -> {
            boolean ok;
            try {
                store.delete();
                ok = true;
            } catch (Exception e) {
                ok = false;
            }
            boolean success = ok;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                // Only on success does it empty the field and clear loadFailed, which lets save be
                // enabled again. After a failure, both the text and the block on saving stay in
                // place.
                if (success) {
                    loadFailed = false;
                    loading = true;
                    note.setText("");
                    loading = false;
                }
                setBusy(false);
                status.setText(success ? t("Saved note removed. Exported copies must be deleted separately.", "सहेजा नोट हट गया। बाहर की प्रति अलग से हटानी होगी।") : t("Deletion could not be confirmed. Try again; do not assume the note was removed.", "हटने की पुष्टि नहीं हुई। फिर कोशिश करें; नोट हट गया ऐसा न मानें।"));
            });
        });
    }

    private void reviewExport() {
        // The same string is shown in the dialog, stored and then written: a fixed header, a blank
        // line and the note.
        String exact = "User-written incident note — not a filed complaint or verified record\n\n" + note.getText().toString();
        new AlertDialog.Builder(this).setTitle(t("Review the exact export", "निर्यात होने वाला टेक्स्ट जाँचें"))
                .setMessage(t("This copy will be plain text, not encrypted by this app. The location you choose may sync to cloud storage. Remove private details first.\n\n", "यह प्रति साधारण टेक्स्ट होगी; ऐप इसे एन्क्रिप्ट नहीं करेगा। चुना स्थान क्लाउड पर सिंक हो सकता है। पहले निजी विवरण हटाएँ।\n\n") + exact)
                .setNegativeButton(t("Cancel", "रद्द करें"), null)
                .setPositiveButton(t("Choose export location", "निर्यात स्थान चुनें"), (d, w) -> {
                    // Stored only after the user confirms, and onActivityResult reads it once the
                    // picker returns.
                    pendingExport = exact;
                    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("text/plain").putExtra(Intent.EXTRA_TITLE, "incident-note.txt");
                    // If no app handles the picker intent, the stored text is cleared and nothing
                    // is written.
                    try { startActivityForResult(i, EXPORT); } catch (ActivityNotFoundException e) { pendingExport = null; status.setText(t("No document picker available. Nothing exported.", "दस्तावेज़ चुनने का विकल्प नहीं है। कुछ निर्यात नहीं हुआ।")); }
                }).show();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != EXPORT) return;
        // Read and cleared before any check, so a reviewed text is written at most once and never
        // carried into a later result.
        String value = pendingExport;
        pendingExport = null;
        // A cancelled picker, a missing result intent or no stored text all end the export with
        // nothing written.
        if (result != RESULT_OK || data == null || value == null) {
            status.setText(t("Export cancelled or interrupted. No note content was written by the app.", "निर्यात रद्द या बाधित हुआ। ऐप ने नोट का टेक्स्ट नहीं लिखा।"));
            return;
        }
        Uri uri = data.getData();
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            status.setText(t("Export location unsupported. Nothing written.", "निर्यात स्थान समर्थित नहीं है। कुछ नहीं लिखा गया।"));
            return;
        }
        setBusy(true);
        worker.submit(() -> {
            boolean ok;
            // Mode "wt" truncates an existing file, so leftover bytes from a longer earlier file
            // do not remain after the new text. The try-with-resources block closes the stream
            // whatever the outcome.
            try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                // openOutputStream may return null, and that case is treated as a failure.
                if (out == null) throw new IOException();
                // The text is written as UTF-8 bytes, so the Hindi or other non-ASCII text in the
                // note is preserved.
                out.write(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                out.flush();
                ok = true;
            } catch (Exception e) {
                ok = false;
            }
            boolean success = ok;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                setBusy(false);
                status.setText(success ? t("Plain-text copy written to the chosen provider. This is not complaint submission or proof of cloud sync.", "चुने स्थान पर साधारण टेक्स्ट प्रति लिखी गई। यह शिकायत दर्ज होने या क्लाउड सिंक का प्रमाण नहीं है।") : t("Export failed or was interrupted. A partial file may remain at the selected location; check or delete it there.", "निर्यात विफल या बाधित हुआ। चुने स्थान पर अधूरी फ़ाइल हो सकती है; वहाँ जाँचें या हटाएँ।"));
            });
        });
    }

    /**
     * Converts dp to pixels. At density 2.0, dp(24) gives 48 and dp(60) gives 120.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private TextView text(LinearLayout root, String value, int size) {
        // Adds a label with 10 dp of vertical padding to root and returns it, so later code can
        // update the count and status fields.
        TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setPadding(0, dp(10), 0, dp(10)); root.addView(t); return t;
    }
    private Button button(LinearLayout root, String value, View.OnClickListener action) {
        // Buttons fill the full width, are at least 60 dp tall and keep their text case. The given
        // listener is attached before the button is returned.
        Button b = new Button(this); b.setText(value); b.setTextSize(18); b.setAllCaps(false); b.setMinHeight(dp(60));
        root.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); b.setOnClickListener(action); return b;
    }
    /**
     * Clears the export text, interrupts the running task and discards any queued ones.
     */
    @Override protected void onDestroy() { pendingExport = null; worker.shutdownNow(); super.onDestroy(); }
}
