/*
 * Asks for consent, then reads the image named by the launching intent's data on a background
 * thread. It shows the extracted text and QR summary for the user to correct. It returns the
 * edited text and an incomplete flag as the activity result. A 35-second main-thread deadline, the
 * expired flag and the identity of the current reader decide whether a finished read may still
 * update the screen; late or superseded results are dropped. The Use button is enabled only after
 * a completed read, a ticked review box, and non-blank text of at most 10,000 code points.
 */
package in.valranix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ImageReviewActivity extends Activity {
    /**
     * Result extra keys for the reviewed text and the incomplete-reading flag.
     */
    static final String EXTRA_REVIEWED_TEXT = "reviewed_image_text";
    static final String EXTRA_INCOMPLETE = "incomplete_image_reading";
    private ImageView preview;
    private TextView status, details, counter;
    private EditText extracted;
    private CheckBox reviewed;
    private Button use, retry;
    /**
     * done is set when an attempt succeeds, fails or times out. readingAuthorized is set only by
     * the consent dialog's positive button.
     */
    private boolean done, incomplete, readingAuthorized;
    private android.app.AlertDialog imageConsent;
    /**
     * The deadline and onDestroy set this. Only a retry in startReading clears it, and that retry
     * also replaces the reader.
     */
    private boolean expired;
    /**
     * A single thread runs read attempts one at a time, in submission order.
     */
    private final java.util.concurrent.ExecutorService worker =
        java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Not final because a retry after a timeout swaps in a fresh reader.
     */
    private LocalImageReader reader = new LocalImageReader();
    /**
     * Runs on the main looper, so the deadline touches views and flags on the UI thread, like the
     * read callbacks.
     */
    private final android.os.Handler timer = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Acts only while an attempt is still pending. It cancels the reader and marks done, so Use
     * stays off, then offers a retry.
     */
    private final Runnable deadline = () -> {
        if (!done && !isDestroyed()) {
            expired = true;
            reader.cancel(); done = true;
            retry.setVisibility(View.VISIBLE);
            status.setText("Image reading timed out. Go back and try a clearer image or paste text. No safety result is available.");
        }
    };
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(Color.parseColor("#F5F7F2"));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); int pad = dp(24); root.setPadding(pad, pad, pad, pad);
        scroll.addView(root); setContentView(scroll);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = insets.getInsets(android.view.WindowInsets.Type.systemBars()
                    | android.view.WindowInsets.Type.displayCutout());
                view.setPadding(safe.left + pad, safe.top + pad, safe.right + pad, safe.bottom + pad);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft() + pad,
                    insets.getSystemWindowInsetTop() + pad,
                    insets.getSystemWindowInsetRight() + pad,
                    insets.getSystemWindowInsetBottom() + pad);
            }
            return insets;
        });
        root.requestApplyInsets();
        addText(root, "Review image reading", 26);
        addText(root, "Reading happens on this phone. The image is not sent to the analysis server. Check every important word, number and QR against the original. Surrounding chat messages are not imported. Missing text cannot establish safety.", 16);
        preview = new ImageView(this); preview.setAdjustViewBounds(true); preview.setMaxHeight(dp(320));
        preview.setContentDescription("Selected image for checking the extracted content");
        root.addView(preview, new LinearLayout.LayoutParams(-1, dp(260)));
        // Status starts in the localized waiting-for-consent text, since nothing is read until
        // consent is given.
        status = addText(root, sdkWords().getString(R.string.sdk_consent_waiting), 16); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        retry = new Button(this); retry.setText("Retry reading this image"); retry.setAllCaps(false); retry.setVisibility(View.GONE);
        // A retry goes through startReading, which does nothing unless consent was granted.
        retry.setOnClickListener(v -> startReading()); root.addView(retry, new LinearLayout.LayoutParams(-1, dp(56)));
        details = addText(root, "", 15);
        extracted = new EditText(this); extracted.setMinLines(6); extracted.setGravity(Gravity.TOP);
        extracted.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        extracted.setHint("Extracted text and decoded QR content will appear here. Correct mistakes and remove private details.");
        extracted.setSaveEnabled(false);
        extracted.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        // Stays disabled until a read completes, so nothing can be typed before results arrive.
        extracted.setEnabled(false);
        root.addView(extracted, new LinearLayout.LayoutParams(-1, -2));
        counter = addText(root, "", 14);
        reviewed = new CheckBox(this); reviewed.setText("I checked the extracted content against the original and corrected errors. This does not verify the sender."); reviewed.setSaveEnabled(false); reviewed.setEnabled(false); root.addView(reviewed);
        use = new Button(this); use.setText("Use reviewed content"); use.setAllCaps(false); use.setEnabled(false); root.addView(use, new LinearLayout.LayoutParams(-1, dp(56)));
        reviewed.setOnCheckedChangeListener((b, c) -> updateUse());
        // Any edit unticks the review box, so changed content must be confirmed again. For
        // example, tick, then delete a word: the box clears and Use turns off.
        extracted.addTextChangedListener(new android.text.TextWatcher() { public void beforeTextChanged(CharSequence c,int s,int n,int a){} public void onTextChanged(CharSequence c,int s,int b,int a){ reviewed.setChecked(false); updateUse(); } public void afterTextChanged(android.text.Editable e){} });
        // The state is checked again at click time, so a stale enabled button cannot return
        // content.
        use.setOnClickListener(v -> { updateUse(); if (!use.isEnabled()) return;
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_REVIEWED_TEXT, extracted.getText().toString()).putExtra(EXTRA_INCOMPLETE, incomplete)); finish(); });
        Button cancel = new Button(this); cancel.setText("Back without using image"); cancel.setAllCaps(false); cancel.setOnClickListener(v -> finish());
        root.addView(cancel, new LinearLayout.LayoutParams(-1, dp(56)));
        Button help = new Button(this); help.setText("Help me now"); help.setOnClickListener(v -> startActivity(new Intent(this, EmergencyActivity.class)));
        root.addView(help, new LinearLayout.LayoutParams(-1, dp(56)));
        // Reading starts only from this dialog's positive button; declining or cancelling closes
        // the screen.
        askForImageConsent();
    }

    private android.content.Context sdkWords() {
        // The stored "hindi" preference wins. Without it, the default is Hindi only when the
        // device language is "hi".
        boolean hindi = getSharedPreferences("intervention_ui", MODE_PRIVATE)
            .getBoolean("hindi", "hi".equals(java.util.Locale.getDefault().getLanguage()));
        android.content.res.Configuration c =
            new android.content.res.Configuration(getResources().getConfiguration());
        c.setLocale(java.util.Locale.forLanguageTag(hindi ? "hi-IN" : "en-IN"));
        // Returns a separate context whose strings resolve in hi-IN or en-IN; the activity's own
        // configuration is unchanged.
        return createConfigurationContext(c);
    }

    private void askForImageConsent() {
        android.content.Context words = sdkWords();
        imageConsent = new android.app.AlertDialog.Builder(this)
            .setTitle(words.getString(R.string.sdk_consent_title))
            .setMessage(words.getString(R.string.sdk_consent_body))
            .setPositiveButton(words.getString(R.string.sdk_consent_enable), (d, w) -> {
                readingAuthorized = true; startReading();
            })
            .setNegativeButton(words.getString(R.string.sdk_consent_decline), (d, w) -> finish())
            .setNeutralButton(words.getString(R.string.sdk_consent_details), null)
            .setOnCancelListener(d -> finish())
            .create();
        // The details listener is set on the button itself after the dialog shows. Replacing the
        // default handler keeps the dialog open while the data notice opens.
        imageConsent.setOnShowListener(d -> imageConsent
            .getButton(android.app.AlertDialog.BUTTON_NEUTRAL)
            .setOnClickListener(v -> startActivity(new Intent(this, DataNoticeActivity.class))));
        imageConsent.show();
    }

    private void startReading() {
            if (!readingAuthorized || isDestroyed()) return;
            // Only after a timeout: the old reader was cancelled, so a new one is made. That also
            // turns callbacks still running from the old attempt into stale ones.
            if (expired) { expired = false; reader = new LocalImageReader(); }
            // All result views are cleared and disabled, so nothing from a previous attempt can be
            // submitted.
            done=false; incomplete=false; retry.setVisibility(View.GONE); preview.setImageDrawable(null);
            details.setText(""); extracted.setText(""); extracted.setEnabled(false); reviewed.setChecked(false);
            reviewed.setEnabled(false); use.setEnabled(false); Uri uri = getIntent().getData();
            status.setText("Reading Hindi/English text and QR content on this phone…");
            // Any earlier deadline is removed first, so only the current attempt has a 35,000 ms
            // timer.
            timer.removeCallbacks(deadline); timer.postDelayed(deadline, 35_000L);
            // A retry after a timeout replaces the reader, so callbacks of an older attempt see
            // that it is no longer theirs.
            LocalImageReader attempt = reader;
            worker.submit(() -> { try {
                // onDestroy calls shutdownNow, which interrupts this thread; a queued attempt then
                // exits before doing any work.
                if (isDestroyed() || Thread.currentThread().isInterrupted()) return;
                com.google.mlkit.common.MlKit.initialize(getApplicationContext());
                // Results are applied only if the screen still exists, the deadline has not
                // fired and no retry has replaced this attempt. A read finishing after the timeout
                // is discarded.
                LocalImageReader.Reading r = attempt.read(getContentResolver(), uri); runOnUiThread(() -> { if (isDestroyed() || expired || attempt != reader) return;
                    // Clearing the deadline here stops a late timeout from overwriting a
                    // successful result.
                    done = true; timer.removeCallbacks(deadline); incomplete = r.incomplete; preview.setImageBitmap(r.image); details.setText(r.qrSummary);
                    extracted.setText(r.text); extracted.setEnabled(true); reviewed.setEnabled(true); status.setText(
                        incomplete
                            ? "Reading incomplete or uncertain. Correct what you can; the scan will retain a verification warning."
                            : "Content recovered. OCR can miss or misread details. Review before continuing; nothing has been scanned or opened.");
                    updateUse(); }); }
                catch (Exception | OutOfMemoryError e) { runOnUiThread(() -> { if (isDestroyed() || expired || attempt != reader) return;
                    done = true; timer.removeCallbacks(deadline); retry.setVisibility(View.VISIBLE);
                    // Only IOException messages are shown directly; any other failure gets the
                    // generic text.
                    status.setText(e instanceof java.io.IOException ? e.getMessage()
                        : "Could not read this image reliably. Try a clearer PNG/JPEG image or paste text. No safety result is available."); }); }
            });
    }

    /**
     * Counts code points, not chars. For example, an emoji stored as two chars counts as one
     * toward the 10,000 limit.
     */
    private void updateUse() { String s = extracted.getText().toString(); int n = s.codePointCount(0, s.length());
        counter.setText(n + " / 10,000 characters. Edit to fit; nothing is silently cut off."); use.setEnabled(done && !expired && reviewed.isChecked() && !s.trim().isEmpty() && n <= 10_000); }
    private TextView addText(LinearLayout root, String value, int sp) { TextView t = new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(Color.parseColor("#16382C")); t.setPadding(0,dp(10),0,dp(10)); root.addView(t, new LinearLayout.LayoutParams(-1,-2)); return t; }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * expired is set first, so read callbacks still queued for the UI thread drop out through the
     * same check used for timeouts.
     */
    @Override protected void onDestroy() { expired = true;
        if (imageConsent != null) imageConsent.dismiss();
        timer.removeCallbacks(deadline);
        reader.cancel();
        // Interrupts a running read and discards queued ones.
        worker.shutdownNow();
        // Drops the view's reference to the decoded bitmap.
        if (preview != null) preview.setImageDrawable(null); super.onDestroy(); }
}
