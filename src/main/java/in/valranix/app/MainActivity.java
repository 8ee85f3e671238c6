/*
 * Runs the main screen for checking a message, a QR or UPI text, or a phone number for scam
 * signals. Text arrives by typing, pasting, sharing from another app or reviewing an image in a
 * separate activity. A scan sends only the editable text to the saved server origin through
 * AnalysisClient on one background thread, then shows the returned risk score, reasons and advice
 * beside advice built on the phone from the context answers. A generation counter, shared by the
 * UI thread and the worker callbacks, drops any result whose input, context, consent or
 * destination changed after it was sent. Phone numbers go to no server here; they are normalized,
 * copied and handed to the I4C lookup page.
 */
package in.valranix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Separate request codes tell the picker result from the review result; camera capture and
     * image review both report under REVIEW_IMAGE because both return reviewed text.
     */
    private static final int PICK_IMAGE = 41;
    private static final int REVIEW_IMAGE = 42;
    /**
     * One thread means at most one server request runs at a time; later tasks queue behind it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AnalysisClient client = new AnalysisClient();
    private EditText message, phoneNumber;
    private CheckBox consent;
    private Button scan;
    private TextView destination, status, count;
    private Spinner intention, initiation, requestedAction, verification;
    private View progress, result;
    private TextView inputSource;
    /**
     * Handle of the in-flight worker task, cancelled with interruption whenever the scan is
     * invalidated.
     */
    private Future<?> pending;
    /**
     * Raised by every invalidation and by each new scan; a scan keeps its own value, and its UI
     * callback runs only while the counter still equals it. Example: a scan takes 5, the user
     * edits the text so invalidateScan makes it 6, and the late response is dropped.
     */
    private int generation;
    /**
     * incompleteImage marks text from a partly read image and is passed to GuidedAssessment;
     * upiMode selects the QR / UPI labels and the extra UPI guidance computed on the phone.
     */
    private boolean incompleteImage, upiMode;
    /**
     * Loaded from private activity preferences and rewritten only after CloudPolicy accepts a new
     * value.
     */
    private String serverOrigin;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); setContentView(R.layout.activity_main);
        message = findViewById(R.id.message);
        phoneNumber = findViewById(R.id.phone_number);
        // Saving is turned off so a recreated activity does not restore a ticked consent box;
        // consent has to be given again.
        consent = findViewById(R.id.consent); consent.setSaveEnabled(false); scan = findViewById(R.id.scan);
        destination = findViewById(R.id.destination); status = findViewById(R.id.status);
        count = findViewById(R.id.count); progress = findViewById(R.id.progress);
        result = findViewById(R.id.result); inputSource = findViewById(R.id.input_source);
        serverOrigin = getPreferences(MODE_PRIVATE).getString(
                "server_origin", "https://scan-server.example");
        // An empty origin, or one of the listed local origins on port 8000, is replaced by the
        // default and written back, so the stored value matches what the screen shows.
        if (serverOrigin.isEmpty() || serverOrigin.equals("http://127.0.0.1:8000")
                || serverOrigin.equals("http://localhost:8000")
                || serverOrigin.equals("http://10.0.2.2:8000")) {
            serverOrigin = "https://scan-server.example";
            getPreferences(MODE_PRIVATE).edit().putString("server_origin", serverOrigin).apply();
        }
        View root = findViewById(R.id.root);
        // Base padding of 24 dp in pixels; at density 2.0 this is 48 px, added on each side to the
        // system inset.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        View.OnApplyWindowInsetsListener insetsListener = (view, insets) -> {
            // API 30 and later read system bar and display cutout insets through the typed API;
            // older versions use the system window insets. The insets are returned unconsumed so
            // child views still receive them.
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left + padding, bars.top + padding,
                        bars.right + padding, bars.bottom + padding);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft() + padding,
                        insets.getSystemWindowInsetTop() + padding,
                        insets.getSystemWindowInsetRight() + padding,
                        insets.getSystemWindowInsetBottom() + padding);
            }
            return insets;
        };
        root.setOnApplyWindowInsetsListener(insetsListener);
        // Forces a first inset pass so the padding is applied without waiting for a window change.
        root.requestApplyInsets();
        message.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s,int i,int c,int a) { }
            @Override public void onTextChanged(CharSequence s,int i,int b,int c) {
                // Any edit makes an earlier result stale, so the scan is cancelled and the context
                // answers go back to "Not sure".
                invalidateScan(); resetContext();
                // Counts code points, so an emoji stored as two chars counts once; the counter
                // turns red above 10,000, the same limit setIncomingText and scan enforce.
                int n = Character.codePointCount(s,0,s.length());
                count.setText(String.format(Locale.getDefault(),"%d / 10,000",n));
                count.setTextColor(Color.parseColor(n <= 10_000 ? "#526157" : "#B12626"));
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        RadioGroup type = findViewById(R.id.check_type);
        consent.setChecked(false);
        type.setOnCheckedChangeListener((group,id) -> updateCheckType(id));
        phoneNumber.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int i,int c,int a) { }
            public void onTextChanged(CharSequence s,int i,int b,int c) {
                findViewById(R.id.phone_status).setVisibility(View.GONE);
            }
            public void afterTextChanged(Editable s) { }
        });

        findViewById(R.id.settings).setOnClickListener(v -> configureServer());
        findViewById(R.id.emergency).setOnClickListener(v ->
                startActivity(new Intent(this, EmergencyActivity.class)));
        findViewById(R.id.data_notice).setOnClickListener(v ->
                startActivity(new Intent(this, DataNoticeActivity.class)));
        // Clearing goes through setIncomingText so the image flag and context answers are reset as
        // well.
        findViewById(R.id.clear).setOnClickListener(v -> { setIncomingText(""); phoneNumber.setText(""); message.requestFocus(); });
        findViewById(R.id.lookup_phone).setOnClickListener(v -> lookupPhone());
        findViewById(R.id.paste).setOnClickListener(v -> paste());
        findViewById(R.id.choose_image).setOnClickListener(v -> showImageSourceOptions());
        findViewById(R.id.context_toggle).setOnClickListener(v -> {
            View details = findViewById(R.id.context_details);
            boolean show = details.getVisibility() != View.VISIBLE;
            details.setVisibility(show ? View.VISIBLE : View.GONE);
            ((Button) v).setText(show ? "Hide optional context −" : "Add optional context +");
        });
        LinearLayout toolkit = findViewById(R.id.toolkit);
        String[] labels = {"UPI / QR check","Phone number check","Trusted contacts & help","Call safety","Video-call safety","Safety assistant"};
        String[] tools = {"upi","phone","trusted","call","video","assistant"};
        // Builds one full-width button, at least 60 dp high, per label, pairing labels and tool
        // keys by index, so both arrays must keep the same length and order. The upi and phone
        // keys open a new MainActivity with a check_type extra that receiveShare applies;
        // assistant receives the current origin, and the call and video keys go to
        // ProtectionActivity as a tool extra.
        for (int i=0;i<labels.length;i++){String tool=tools[i]; Button item=new Button(this);item.setText(labels[i]);item.setAllCaps(false);item.setMinHeight(Math.round(60*getResources().getDisplayMetrics().density));toolkit.addView(item,new LinearLayout.LayoutParams(-1,-2)); item.setOnClickListener(v->{if("upi".equals(tool)||"phone".equals(tool))startActivity(new Intent(this,MainActivity.class).putExtra("check_type",tool));else if("trusted".equals(tool))startActivity(new Intent(this,EmergencyActivity.class));else if("assistant".equals(tool))startActivity(new Intent(this,AssistantActivity.class).putExtra("origin",serverOrigin));else startActivity(new Intent(this,ProtectionActivity.class).putExtra("tool",tool));});}

        // Position 0 of each list is "Not sure", which resetContext restores. GuidedAssessment and
        // the UPI check receive only positions, so the order of entries carries their meaning.
        intention = contextSpinner(R.id.intention, new String[]{"Not sure","Receive money / refund","Pay for something I chose","Account or phone help","Other"});
        initiation = contextSpinner(R.id.initiation, new String[]{"Not sure","They contacted me","I started this myself"});
        requestedAction = contextSpinner(R.id.requested_action, new String[]{"Not sure","Approve payment / QR / PIN","Share a code or secret","Install app / allow access","Just information"});
        verification = contextSpinner(R.id.verification, new String[]{"Not sure","Not independently checked","Checked through a known contact"});

        scan.setOnClickListener(v -> scan());
        // Unticking consent while a task handle exists cancels the scan. The mode is then applied
        // from the radio group's current selection before the destination line is drawn.
        consent.setOnCheckedChangeListener((b,c)->{ if(!c && pending != null) invalidateScan(); }); updateCheckType(type.getCheckedRadioButtonId()); updateDestination();
        status.setText("Server check is selected. Nothing is sent until you tap Scan.");
        receiveShare(getIntent());
    }

    /**
     * Phone mode hides both the consent box and the destination line, since phone checks never go
     * through the server; otherwise the line names the current origin.
     */
    private void updateDestination(){boolean phone=((RadioGroup)findViewById(R.id.check_type)).getCheckedRadioButtonId()==R.id.check_phone; consent.setVisibility(phone?View.GONE:View.VISIBLE); destination.setVisibility(phone?View.GONE:View.VISIBLE); destination.setText(serverOrigin.isEmpty()?"No analysis server configured. Tap Server to connect.":"Server check: "+serverOrigin+" · Text is sent only when you tap Scan with consent.");}
    /**
     * Derives one of three modes from the checked id: UPI, phone, or message for any other id.
     * Phone mode swaps in the phone panel and hides scan and context; the other two share the text
     * panel and differ only in labels, hint and help text. It ends by invalidating, so no result
     * survives a mode change.
     */
    private void updateCheckType(int id){upiMode=id==R.id.check_upi;boolean phone=id==R.id.check_phone;boolean messageCheck=!upiMode&&!phone;findViewById(R.id.text_check_panel).setVisibility(phone?View.GONE:View.VISIBLE);findViewById(R.id.phone_check_panel).setVisibility(phone?View.VISIBLE:View.GONE);findViewById(R.id.context_toggle).setVisibility(phone?View.GONE:View.VISIBLE);if(phone)findViewById(R.id.context_details).setVisibility(View.GONE);findViewById(R.id.input_label).setVisibility(messageCheck||upiMode?View.VISIBLE:View.GONE);((TextView)findViewById(R.id.input_label)).setText(upiMode?"QR / UPI DETAILS TO CHECK":"MESSAGE TO CHECK");message.setHint(upiMode?"Paste a UPI ID, QR payload or payment request…":"Paste a message, or share text here from another app…");inputSource.setText(upiMode?"Enter a UPI ID or review QR text from an image. The server checks text for warning signs; it does not query account ownership or a fraud database.":"Share text or an image here from another app, or choose one image. Images are read on this phone; reviewed text is sent only when you tap Scan.");scan.setVisibility(phone?View.GONE:View.VISIBLE);scan.setText(upiMode?"Check QR / UPI text":"Scan message");invalidateScan();updateDestination();if(phone){status.setText("Phone lookup uses the official I4C site. ScamHawk does not query a phone reputation database.");}else{status.setText(serverOrigin.isEmpty()?"Connect a trusted analysis server in Server settings before scanning.":"Server check is selected. Nothing is sent until you tap Scan.");}}

    /**
     * Strips every non-digit, drops a leading 91 only when exactly twelve digits remain, then
     * requires ten digits starting with 6 to 9. Example: "+91 98765-43210" becomes "919876543210",
     * then "9876543210", which passes. The number is only copied to the clipboard before the I4C
     * page opens; if nothing can open the page, the copy stays and the status says so.
     */
    private void lookupPhone(){String raw=phoneNumber.getText().toString().trim().replaceAll("\\D","");if(raw.startsWith("91")&&raw.length()==12)raw=raw.substring(2);if(!raw.matches("[6-9][0-9]{9}")){findViewById(R.id.phone_status).setVisibility(View.VISIBLE);((TextView)findViewById(R.id.phone_status)).setText("Enter a valid Indian 10-digit mobile number. You can include +91.");return;}ClipboardManager clip=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);if(clip==null){findViewById(R.id.phone_status).setVisibility(View.VISIBLE);((TextView)findViewById(R.id.phone_status)).setText("Could not copy the number. It was not sent anywhere; copy it manually before opening I4C.");return;}clip.setPrimaryClip(ClipData.newPlainText("I4C mobile number",raw));((TextView)findViewById(R.id.phone_status)).setText("Number copied. Paste it into I4C and complete the CAPTCHA. ScamHawk did not send it to its server.");findViewById(R.id.phone_status).setVisibility(View.VISIBLE);try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://cybercrime.gov.in/suspect-search")));}catch(ActivityNotFoundException|SecurityException e){status.setText("Could not open I4C. The number remains copied; open cybercrime.gov.in/suspect-search yourself.");}}

    /**
     * Central reset used by edits, mode and context changes, consent loss, new intents and onStop.
     * Raising the generation first makes any callback of the old task return early even if
     * cancellation comes too late; then the task and client request are cancelled and the result,
     * status and busy state cleared.
     */
    private void invalidateScan() { generation++; if (pending != null) pending.cancel(true); client.cancel(); result.setVisibility(View.GONE); status.setText(""); setBusy(false); }
    private void setBusy(boolean b) { progress.setVisibility(b?View.VISIBLE:View.GONE); scan.setEnabled(!b); scan.setText(b?"Checking…":upiMode?"Check QR / UPI text":"Scan message"); }

    /**
     * Reads only the first clip item; an item without text, such as a bare URI, is refused with a
     * toast.
     */
    private void paste() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip() || cm.getPrimaryClip()==null
                || cm.getPrimaryClip().getItemCount()==0) { Toast.makeText(this,"No text available to paste.",Toast.LENGTH_SHORT).show(); return; }
        CharSequence text = cm.getPrimaryClip().getItemAt(0).getText();
        if (text == null) { Toast.makeText(this,"Copy plain text first.",Toast.LENGTH_SHORT).show(); return; }
        setIncomingText(text);
    }

    /**
     * Common entry for pasted, shared, cleared and image-reviewed text. It clears the image flag
     * first, so the review path must set incompleteImage again afterwards.
     */
    private void setIncomingText(CharSequence text) {
        incompleteImage = false;
        resetContext();
        inputSource.setText("Text input. Check names, amounts and destinations; remove private details before using the server.");
        // Text over 10,000 code points is not loaded at all; the field is emptied rather than
        // truncated.
        if (Character.codePointCount(text,0,text.length()) > 10_000) {
            message.setText("");
            status.setText("This text is longer than 10,000 characters. Copy a shorter message; nothing was scanned.");
            return;
        }
        // Setting the text fires the message watcher, which invalidates any scan and resets the
        // context again.
        message.setText(text.toString());
        status.setText("Text loaded. Review it, then tap Scan.");
    }

    private void receiveShare(Intent intent) {
        if (intent == null) return;
        // A check_type extra selects UPI or phone mode before any share handling; unknown values
        // leave the mode unchanged.
        String requested=intent.getStringExtra("check_type"); if("upi".equals(requested))((RadioGroup)findViewById(R.id.check_type)).check(R.id.check_upi); else if("phone".equals(requested))((RadioGroup)findViewById(R.id.check_type)).check(R.id.check_phone);
        // Only ACTION_SEND carries a shared item; other intents stop after the mode switch.
        if (!Intent.ACTION_SEND.equals(intent.getAction())) return;
        // Shared plain text always switches to message mode before loading, even when UPI mode was
        // selected.
        if ("text/plain".equals(intent.getType())) {
            try {
                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                if (text != null) {
                    ((RadioGroup) findViewById(R.id.check_type)).check(R.id.check_message);
                    setIncomingText(text);
                    status.setText("Shared text loaded. Review it and tap Scan to send it to the configured server.");
                }
            } catch (RuntimeException exception) {
                status.setText("Unable to read shared text. Paste the message instead.");
            }
            // The item is removed from the intent object after handling, so reading that same
            // object again finds nothing to load.
            intent.removeExtra(Intent.EXTRA_TEXT);
        } else if (intent.getType() != null && intent.getType().startsWith("image/")) {
            try {
                // More than one shared image is refused before any image is read.
                if (intent.getClipData() != null && intent.getClipData().getItemCount() > 1) {
                    status.setText("Share one image at a time. Nothing was read or scanned.");
                    intent.removeExtra(Intent.EXTRA_STREAM); intent.setClipData(null); return;
                }
                Uri image = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // When EXTRA_STREAM is absent, a single ClipData item supplies the URI instead.
                if (image == null && intent.getClipData() != null && intent.getClipData().getItemCount()==1) image=intent.getClipData().getItemAt(0).getUri();
                reviewImage(image);
            } catch (RuntimeException exception) {
                status.setText("Unable to read the shared image. Choose it with the image button instead.");
            }
            intent.removeExtra(Intent.EXTRA_STREAM); intent.setClipData(null);
        }
    }

    /**
     * Any selection change on the spinner, including one made by resetContext, invalidates the
     * current scan.
     */
    private Spinner contextSpinner(int id, String[] items){Spinner s=findViewById(id);ArrayAdapter<String>a=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,items);a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);s.setAdapter(a);s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id){invalidateScan();}public void onNothingSelected(AdapterView<?> p){invalidateScan();}});return s;}
    /**
     * Returns early while any spinner field is still null, which is the case until onCreate has
     * created all four.
     */
    private void resetContext(){if(intention==null||initiation==null||requestedAction==null||verification==null)return;intention.setSelection(0);initiation.setSelection(0);requestedAction.setSelection(0);verification.setSelection(0);}

    private void chooseImage() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        try {
            startActivityForResult(pick, PICK_IMAGE);
        } catch (ActivityNotFoundException exception) {
            status.setText("No image picker is available. Share one image from your photos app or paste text.");
        }
    }

    private void showImageSourceOptions() {
        new AlertDialog.Builder(this)
                .setTitle("Check a QR code or image")
                .setItems(new String[]{"Take a photo", "Choose an image from phone"},
                        (dialog, option) -> {
                            // Option 0 starts the camera activity, whose result is handled like a
                            // reviewed image; option 1 goes through the picker, whose URI later
                            // reaches reviewImage.
                            if (option == 0) {
                                startActivityForResult(new Intent(this, CapturePhotoActivity.class), REVIEW_IMAGE);
                            } else if (option == 1) chooseImage();
                        }).show();
    }

    private void reviewImage(Uri image) {
        // Any earlier result is dropped before a new image is considered, even when that image is
        // then refused.
        invalidateScan();
        // Only content URIs are accepted; file paths and web links are refused.
        if (image == null || !"content".equals(image.getScheme())) {
            status.setText("Choose or share one image file. Remote image links are not opened.");
            return;
        }
        // Read access is granted both by the flag and through ClipData carrying the same URI, so
        // the review activity can open an image it did not pick itself.
        Intent reviewIntent = new Intent(this,ImageReviewActivity.class).setData(image).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        reviewIntent.setClipData(ClipData.newRawUri("Selected image", image));
        startActivityForResult(reviewIntent, REVIEW_IMAGE);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_IMAGE && result == RESULT_OK && data != null) {
            // A picker result with several clip items is refused; otherwise its single data URI
            // goes on to review.
            if (data.getClipData() != null && data.getClipData().getItemCount() > 1) {
                status.setText("Choose one image at a time. Nothing was read or scanned.");
                return;
            }
            reviewImage(data.getData());
        } else if (request == REVIEW_IMAGE && result == RESULT_OK && data != null) {
            String text = data.getStringExtra(ImageReviewActivity.EXTRA_REVIEWED_TEXT);
            // A missing text extra leaves the screen as it was.
            if (text == null) return;
            setIncomingText(text);
            // Read after setIncomingText, which clears the flag; a missing extra counts as
            // incomplete.
            incompleteImage = data.getBooleanExtra(ImageReviewActivity.EXTRA_INCOMPLETE, true);
            inputSource.setText(incompleteImage
                    ? "Reviewed image text; reading was incomplete. Verification is still needed. Only the editable text can be sent to the server."
                    : "Reviewed image text. OCR and QR decoding can still miss details. Only the editable text can be sent to the server.");
            status.setText("Review the text and add context, then tap Scan. The image has not been sent.");
        }
    }

    /**
     * A new intent first drops any scan, then replaces the stored intent and is handled like a
     * launch intent.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); invalidateScan(); setIntent(intent); receiveShare(intent); }

    /**
     * Opens a dialog for the server origin; its neutral button opens cloud access setup for the
     * saved origin, not for the text being edited.
     */
    private void configureServer() {
        EditText input = new EditText(this); input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint("https://your-server.example"); input.setText(serverOrigin);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Analysis server")
                .setMessage("Use a trusted HTTPS server. Message and reviewed QR/UPI text are sent only when you tap Scan with consent. Each server needs its own individual access key. Phone-number lookup goes directly to I4C; ScamHawk does not send phone numbers to this server.")
                .setNeutralButton("Cloud access",(dialogInterface,which)->startActivity(new Intent(this,CloudAccessActivity.class).putExtra("origin",serverOrigin)))
                .setView(input).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
        // The Save listener is set after the dialog is shown so a click does not close it
        // automatically; the dialog stays open with a field error until CloudPolicy accepts the
        // input.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                String normalized = CloudPolicy.origin(input.getText().toString(), BuildConfig.DEBUG);
                // The scan is cancelled before the origin changes, so no request to the old server
                // can report under the new one.
                invalidateScan(); serverOrigin = normalized;
                getPreferences(MODE_PRIVATE).edit().putString("server_origin", serverOrigin).apply();
                // Require explicit, current consent for every destination. This
                // must be replaced only after destination validation succeeds;
                // a rejected origin must not erase consent the user already had
                // for the still-saved server.
                consent.setChecked(false);
                // Redraws the destination line with the accepted origin, then closes the dialog.
                updateDestination(); dialog.dismiss();
            } catch (IllegalArgumentException ex) { input.setError(ex.getMessage()); }
        }));
        dialog.show();
    }

    /**
     * Checks run in a fixed order: length, configured origin, consent, then stored access for this
     * origin. The first failure stops with a status message, and nothing is sent.
     */
    private void scan() {
        String content = message.getText().toString();
        // Text made only of spaces counts as empty; the upper limit counts code points as
        // elsewhere.
        if (content.trim().isEmpty()
                || content.codePointCount(0, content.length()) > 10_000) {
            status.setText("Enter between 1 and 10,000 characters."); return;
        }
        if (serverOrigin.isEmpty()) { configureServer(); return; }
        if (!consent.isChecked()) {
            status.setText("Confirm that you want to send this message or QR / UPI text to the displayed server.");
            return;
        }
        // Access must exist for this exact origin and allow analysis. A missing entry, any read
        // error or a false flag clears consent, so the user must confirm again after fixing
        // access.
        boolean allowSharing=consent.isChecked();try{if(!new CloudCredentials(this).forOrigin(serverOrigin).getBoolean("analysis_allowed"))throw new IllegalStateException();}catch(Exception missing){consent.setChecked(false);status.setText("No usable server access for this destination. Open Server → Cloud access to configure it.");return;}
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
        // The new generation is taken after the busy state is set and identifies this request to
        // its callbacks.
        result.setVisibility(View.GONE); setBusy(true); int mine = ++generation;
        // Origin, UPI guidance and context answers are captured on the UI thread, so the worker
        // and render use the values from the moment of the tap. UPI guidance is computed only in
        // UPI mode, with a flag saying whether the intention is "Receive money / refund";
        // otherwise it is empty, and render skips it.
        String origin = serverOrigin; String upi=upiMode?UpiSafetyAssessment.assess(content,intention.getSelectedItemPosition()==1):""; GuidedAssessment context = new GuidedAssessment(
                intention.getSelectedItemPosition(), initiation.getSelectedItemPosition(),
                requestedAction.getSelectedItemPosition(), verification.getSelectedItemPosition(),
                content, incompleteImage);
        status.setText("Contacting your analysis server…");
        pending = worker.submit(() -> {
            try {
                // A task cancelled before it starts returns without contacting the server.
                if (Thread.currentThread().isInterrupted()) return;
                JSONObject response = client.online(getApplicationContext(), origin, content, allowSharing);
                // Back on the UI thread, the result is dropped if the activity is gone or the
                // generation has moved on. A response missing an expected field makes render
                // throw, which shows as an incomplete result rather than a partial one.
                runOnUiThread(()->{if(isDestroyed()||mine!=generation)return;setBusy(false);try{render(response,context,upi);}catch(Exception e){result.setVisibility(View.GONE);status.setText("The result was incomplete. No safety assessment is available.");}});
            } catch (Exception exception) {
                runOnUiThread(()-> {
                    if (isDestroyed() || mine != generation) return;
                    setBusy(false); result.setVisibility(View.GONE);
                    // Messages from CloudAccessClient.Failure are shown as they are; any other
                    // exception gets a generic message.
                    status.setText(exception instanceof CloudAccessClient.Failure
                            ? exception.getMessage()
                            : "Could not complete the server check. Open Server → Cloud access and check your connection. No result is available.");
                });
            }
        });
    }
    /**
     * Labels come from the risk score: 80 and above strong, 60 high, 30 suspicious; below 30 the
     * context chooses between pause, verification and no strong signals. Example: 25 with
     * context.pause gives "Pause before continuing" in amber, while 65 is red whatever the
     * context.
     */
    private void render(JSONObject response, GuidedAssessment context, String upi) throws Exception {
        int risk=response.getInt("risk_score"); String label=risk>=80?"Strong scam signals":risk>=60?"High-risk signals":risk>=30?"Suspicious signals":context.pause?"Pause before continuing":context.uncertain?"Needs verification":"No strong text signals found";
        TextView title=findViewById(R.id.result_title);title.setText(label);title.setTextColor(Color.parseColor(risk>=60?"#A52A25":risk>=30||context.pause||context.uncertain?"#8C5700":"#526157"));
        ((TextView)findViewById(R.id.result_score)).setText("Risk score "+risk+"/100 · Server text scan\nThis score is not a probability.");
        // The body runs context advice, server reasons, server advice, optional UPI guidance, then
        // the disclaimer; the response must hold risk_score, reasons, advice and disclaimer.
        StringBuilder text=new StringBuilder(); text.append("Based on your context\n").append(context.advice).append("\n\n");
        append(text,"Why this result",response.getJSONArray("reasons")); append(text,"What to do",response.getJSONArray("advice"));
        if(!upi.isEmpty())text.append("UPI/QR format guidance (on this phone; no ownership or fraud-history lookup)\n").append(upi).append("\n\n");
        // After the body is set, the scroll is posted so it runs after layout, when the result's
        // top is known, and an accessibility event announces the new content.
        text.append(response.getString("disclaimer"));
        ((TextView)findViewById(R.id.result_body)).setText(text.toString()); result.setVisibility(View.VISIBLE); status.setText("Scan complete. Verify important requests independently.");
        ((ScrollView)findViewById(R.id.scroll)).post(()->((ScrollView)findViewById(R.id.scroll)).smoothScrollTo(0,result.getTop())); result.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }
    /**
     * Skips a section with no entries; otherwise writes the title, one bullet per item and a blank
     * line.
     */
    private static void append(StringBuilder s,String title,JSONArray values) throws Exception{if(values.length()==0)return;s.append(title).append('\n');for(int i=0;i<values.length();i++)s.append("• ").append(values.getString(i)).append('\n');s.append('\n');}
    /**
     * Redraws the destination line each time the screen returns to the foreground.
     */
    @Override protected void onResume() { super.onResume(); if (consent != null) updateDestination(); }
    /**
     * Leaving the screen cancels any scan, so no result arrives while the screen is hidden.
     */
    @Override protected void onStop() { invalidateScan(); super.onStop(); }
    /**
     * Unlike invalidateScan this leaves the views alone; it still raises the generation so queued
     * callbacks return, then cancels the work and shuts down the executor for good.
     */
    @Override protected void onDestroy() {generation++;if(pending!=null)pending.cancel(true);client.cancel();worker.shutdownNow();super.onDestroy();}
}
