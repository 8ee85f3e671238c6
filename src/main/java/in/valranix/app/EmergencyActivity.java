/*
 * Builds a bilingual (English or Hindi) emergency screen in code and routes each button to a
 * phone, messaging, speech or reporting action. It can end the current regular call through
 * TelecomManager, call the first trusted contact, and open SMS or WhatsApp drafts of a fixed help
 * message for confirmed contacts. It also shows one of four guidance paths and can read it aloud
 * with TextToSpeech. Trusted contacts live as a JSON array string in preferences. They are loaded
 * into the contacts list once in onCreate, edited in place by dialogs and written back by
 * saveContacts. The language flag is also kept in preferences, and every language change rebuilds
 * the whole view tree.
 */
package in.valranix.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.telecom.TelecomManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EmergencyActivity extends Activity {
    /**
     * Request codes let onRequestPermissionsResult tell the two prompts apart: this one is for
     * ANSWER_PHONE_CALLS from endPhoneCall, and the next is for CALL_PHONE from callTrusted.
     */
    private static final int PHONE_PERMISSION_REQUEST = 201;

    private static final int CALL_PERMISSION_REQUEST = 202;
    /**
     * Checked only when adding a new person in configure; editing an existing entry never hits
     * this limit.
     */
    private static final int MAX_TRUSTED_CONTACTS = 10;
    /**
     * Sent unchanged through both SMS and WhatsApp, whatever the hindi flag says.
     */
    private static final String HELP_MESSAGE = "🚨 URGENT: I am being scammed and need help with a suspicious call or message. Please call me on my usual number now.";

    private SharedPreferences preferences;
    /**
     * Read by t() for every label, so a change only shows after buildScreen runs again.
     */
    private boolean hindi;
    /**
     * Index 0 to 3 of the selected guidance path, matching the four grid buttons; saved across
     * recreation in onSaveInstanceState.
     */
    private int path;
    private LinearLayout content;
    private TextView guideTitle;
    private TextView guideText;
    /**
     * Filled in grid order during buildScreen, so list position i is guidance index i.
     */
    private final ArrayList<Button> pathButtons = new ArrayList<>();
    private TextView contactStatus;
    private TextView actionStatus;
    private TextView speechStatus;
    private TextView callStatus;
    /**
     * Order matters: index 0 is the default for calls. Entries are mutated in place by dialogs and
     * reserialised whole by saveContacts.
     */
    private final ArrayList<JSONObject> contacts = new ArrayList<>();
    private TextToSpeech speech;
    /**
     * Set asynchronously by the TextToSpeech init callback and false until the engine reports
     * SUCCESS, so early taps on Read aloud only show a status message.
     */
    private boolean speechReady;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before loadContacts, which reads and rewrites this file.
        preferences = getSharedPreferences("trusted_contact", MODE_PRIVATE);
        loadContacts();
        // With no saved choice, Hindi is used only when the device language code is "hi".
        hindi = getSharedPreferences("intervention_ui", MODE_PRIVATE)
                .getBoolean("hindi", "hi".equals(Locale.getDefault().getLanguage()));
        // Clamps a restored value into 0..3 so selectPath always hits one of the four buttons,
        // e.g. 7 becomes 3 and -2 becomes 0.
        path = savedInstanceState == null ? 0
                : Math.max(0, Math.min(3, savedInstanceState.getInt("path", 0)));
        try {
            // The constructor can throw on some devices; the catch leaves speech null so the rest
            // of the screen still works without reading aloud.
            speech = new TextToSpeech(getApplicationContext(), status -> speechReady = status == TextToSpeech.SUCCESS);
        } catch (RuntimeException ignored) {
            speech = null;
            speechReady = false;
        }
        // Runs after loadContacts because buildScreen ends with refresh, which lists the loaded
        // contacts.
        buildScreen();
    }

    /**
     * Callers always pass both translations, and the current flag picks one at call time.
     */
    private String t(String english, String hindiText) { return hindi ? hindiText : english; }

    /**
     * Replaces the whole content view and reassigns every view field, so it can be called again
     * after a language switch; click handlers always write to the newest status views.
     */
    private void buildScreen() {
        // Without clearing, each rebuild would add four more buttons and selectPath would style
        // detached ones from the old tree.
        pathButtons.clear();
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Base padding; the insets listener below adds system bar and cutout sizes on top of it.
        int padding = dp(24);
        content.setPadding(padding, padding, padding, padding);
        content.setBackgroundColor(Color.parseColor("#F5F7F2"));
        scroll.addView(content);
        setContentView(scroll);
        // Keeps content clear of system bars and cutouts. Example: at density 3 the base is 72px,
        // so an 80px status bar gives 152px of top padding.
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            // API 30 and later use the typed Insets query; older versions fall back to the
            // system-window getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(padding + bars.left, padding + bars.top, padding + bars.right, padding + bars.bottom);
            } else {
                view.setPadding(
                        padding + insets.getSystemWindowInsetLeft(),
                        padding + insets.getSystemWindowInsetTop(),
                        padding + insets.getSystemWindowInsetRight(),
                        padding + insets.getSystemWindowInsetBottom()
                );
            }
            // Returns the insets unconsumed so other views still receive them.
            return insets;
        });
        // The view tree is new, so a dispatch is requested to apply padding right away.
        content.requestApplyInsets();

        // The label names the other language. Tapping stops any reading in the old language, flips
        // and saves the flag, then rebuilds.
        addButton(hindi ? "English" : "हिन्दी", v -> {
            stopSpeech();
            hindi = !hindi;
            // onResume rereads this key and rebuilds only when it differs from the field, so the
            // saved value and the field must stay in step.
            getSharedPreferences("intervention_ui", MODE_PRIVATE).edit().putBoolean("hindi", hindi).apply();
            buildScreen();
        });
        addText(t("You can pause this.", "आप रुक सकते हैं।"), 30, true);
        addText(t("Take one step at a time. You do not have to handle this alone.", "एक-एक कदम लें। आपको यह अकेले नहीं संभालना है।"), 20, false);

        addButton(t("End phone call now", "फोन कॉल अभी समाप्त करें"), v -> endPhoneCall());
        addButton(t("Call my trusted person", "भरोसेमंद व्यक्ति को कॉल करें"), v -> callTrusted());
        // A polite live region lets screen readers announce the result text that endPhoneCall
        // writes here.
        callStatus = addText(t("Regular phone calls only, where Android allows it. End WhatsApp/video calls in their own app. Emergency calls cannot be ended here.", "केवल सामान्य फोन कॉल, जहाँ Android अनुमति दे। WhatsApp/वीडियो कॉल उसी ऐप में समाप्त करें। आपातकालीन कॉल यहाँ से समाप्त नहीं होती।"), 16, false);
        callStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addButton(t("Show manual call-ending steps", "कॉल समाप्त करने के तरीके देखें"), v -> showManualSteps());

        addText(t("Reach someone you know", "किसी परिचित से संपर्क करें"), 24, true);
        // Left empty here; refresh fills it with the contact list or an empty-list prompt.
        contactStatus = addText("", 17, false);
        addButton(t("Send help message", "मदद का संदेश भेजें"), v -> chooseMessageChannel());
        actionStatus = addText(t("SMS/WhatsApp open drafts; tap Send there. Delivery and a response are not confirmed here. Opening a dialer or reporting page does not file a complaint.", "SMS/WhatsApp में मसौदा खुलेगा; वहीं भेजें दबाएँ। संदेश पहुँचने या जवाब की पुष्टि यहाँ नहीं होती। डायलर या रिपोर्ट पेज खोलना शिकायत दर्ज करना नहीं है।"), 16, false);
        actionStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addButton(t("Manage trusted people", "भरोसेमंद संपर्क प्रबंधित करें"), v -> manageContacts());
        addButton(t("Paired family support (pilot)", "परिवार से ऐप जोड़ें (पायलट)"), v ->
                startActivity(new Intent(this, FamilyActivity.class)));

        addText(t("What happened?", "क्या हुआ?"), 24, true);
        // Two rows of two equal-width buttons; index = row * 2 + column gives 0..3, e.g. row 1,
        // column 0 is index 2.
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            content.addView(line);
            for (int column = 0; column < 2; column++) {
                int index = row * 2 + column;
                Button choice = new Button(this);
                choice.setText(InterventionGuide.title(index, hindi));
                choice.setTextSize(18);
                choice.setAllCaps(false);
                choice.setMinHeight(dp(96));
                // Width 0 with weight 1 splits each row evenly between its two buttons.
                line.addView(choice, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                choice.setOnClickListener(v -> selectPath(index));
                pathButtons.add(choice);
            }
        }

        // Title and steps stay blank until selectPath runs at the end of buildScreen.
        guideTitle = addText("", 24, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            guideTitle.setAccessibilityHeading(true);
        }
        guideText = addText("", 20, false);
        // Selectable text lets the user copy the steps out of the app.
        guideText.setTextIsSelectable(true);
        guideText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addButton(t("Read guidance aloud", "निर्देश बोलकर सुनाएँ"), v -> speakGuidance());
        addButton(t("Stop reading", "सुनाना रोकें"), v -> {
            stopSpeech();
            speechStatus.setText(t("Stop requested. Written guidance remains available.", "रोकने का अनुरोध हुआ। लिखे निर्देश उपलब्ध हैं।"));
        });
        speechStatus = addText(t("Speech uses an installed offline voice when available. Other people may hear it. Notes and contact details are not read aloud.", "उपलब्ध होने पर पहले से मौजूद ऑफलाइन आवाज़ इस्तेमाल होगी। दूसरे लोग सुन सकते हैं। नोट और संपर्क विवरण नहीं पढ़े जाएँगे।"), 15, false);

        addText(t("Report financial cyber fraud in India", "भारत में वित्तीय साइबर धोखाधड़ी की रिपोर्ट करें"), 24, true);
        // The dialer is only opened with the number filled in; the user still has to press Call
        // there.
        addButton(t("Open 1930 in the dialer", "डायलर में 1930 खोलें"), v -> openReporting(false));
        addButton(t("Open cybercrime.gov.in", "cybercrime.gov.in खोलें"), v -> openReporting(true));
        // Passes the current language flag to the opened screen as an extra.
        addButton(t("Private incident note (optional)", "निजी घटना नोट (वैकल्पिक)"), v ->
                startActivity(new Intent(this, IncidentNoteActivity.class).putExtra("hindi", hindi)));
        addText(t("Practical guidance, not a monitored emergency service. If this phone may be compromised, use another trusted device. Help activation and accessibility still require studies with older users.", "यह व्यावहारिक मार्गदर्शन है, निगरानी वाली आपातकालीन सेवा नहीं। इस फोन पर संदेह हो तो दूसरा भरोसेमंद उपकरण लें। उपयोगिता और सुगम्यता की बुज़ुर्ग उपयोगकर्ताओं के साथ जाँच अभी बाकी है।"), 15, false);
        addButton(t("Back to message scanner", "संदेश जाँच पर वापस"), v -> finish());
        // Must run after the grid and guide views exist; it restores the saved or clamped path
        // onto the new views.
        selectPath(path);
        refresh();
    }

    /**
     * Stops speech first so a reading of the previous path does not continue over the new text. It
     * then shows the title and steps and marks only the chosen button. Example: for index 2,
     * button 2 becomes selected and bold, and its content description ends with the "selected"
     * suffix; the other three are reset.
     */
    private void selectPath(int index) {
        stopSpeech();
        path = index;
        guideTitle.setText(InterventionGuide.title(path, hindi));
        guideText.setText(InterventionGuide.steps(path, hindi));
        for (int i = 0; i < pathButtons.size(); i++) {
            Button choice = pathButtons.get(i);
            choice.setSelected(i == path);
            choice.setTypeface(null, i == path ? Typeface.BOLD : Typeface.NORMAL);
            pathButtons.get(i).setContentDescription(InterventionGuide.title(i, hindi)
                    + (i == path ? t(" — selected", " — चुना गया") : ""));
        }
    }

    /**
     * Chooses between the reporting web page and the dialer, and updates the status only if
     * startActivity returns without throwing.
     */
    private void openReporting(boolean web) {
        Intent intent = web
                ? new Intent(Intent.ACTION_VIEW, Uri.parse("https://cybercrime.gov.in/"))
                : new Intent(Intent.ACTION_DIAL, Uri.parse("tel:1930"));
        try {
            startActivity(intent);
            actionStatus.setText(web
                    ? t("Reporting page requested in your browser. No note was attached and no complaint was submitted by this app.", "ब्राउज़र में रिपोर्ट पेज खोलने का अनुरोध हुआ। ऐप ने नोट नहीं भेजा और शिकायत दर्ज नहीं की।")
                    : t("1930 opened in the dialer. Tap Call there. Connection and complaint registration are not confirmed here.", "डायलर में 1930 खुला। वहीं कॉल दबाएँ। यहाँ कॉल जुड़ने या शिकायत दर्ज होने की पुष्टि नहीं होती।"));
        } catch (ActivityNotFoundException | SecurityException e) {
            actionStatus.setText(t("Could not open that app. Use a trusted phone to dial 1930 or open https://cybercrime.gov.in yourself.", "वह ऐप नहीं खुला। भरोसेमंद फोन से 1930 डायल करें या https://cybercrime.gov.in खुद खोलें।"));
        }
    }

    /**
     * Reads only the current title and steps, never notes or contact details, and only through an
     * installed offline voice.
     */
    private void speakGuidance() {
        // Covers both a failed constructor and an engine whose init callback has not reported
        // success yet.
        if (!speechReady || speech == null) {
            speechStatus.setText(t("Speech is not ready. Use the written guidance; try again if an offline voice becomes available.", "आवाज़ अभी तैयार नहीं है। लिखे निर्देश पढ़ें; ऑफलाइन आवाज़ उपलब्ध हो तो फिर कोशिश करें।"));
            return;
        }
        try {
            // Pick an installed offline voice for the language, preferring an Indian locale
            Voice selected = null;
            Set<Voice> voices = speech.getVoices();
            // Keeps the latest offline, installed voice for the language and stops at the first
            // one whose country is IN. Example: iterating en-US, en-IN, en-GB selects en-US, then
            // en-IN, then breaks. With no IN voice, the last match wins, and Set order is not
            // specified.
            if (voices != null) for (Voice voice : voices) {
                if (!voice.isNetworkConnectionRequired() && voice.getLocale().getLanguage()
                        .equals(hindi ? "hi" : "en") && (voice.getFeatures() == null
                        || !voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))) {
                    selected = voice;
                    if ("IN".equals(voice.getLocale().getCountry())) break;
                }
            }
            // No download is started. A voice that setVoice rejects is handled the same as having
            // none.
            if (selected == null || speech.setVoice(selected) != TextToSpeech.SUCCESS) {
                speechStatus.setText(t("No installed offline voice for this language. Written guidance remains available; no download was started.", "इस भाषा की ऑफलाइन आवाज़ मौजूद नहीं है। लिखे निर्देश उपलब्ध हैं; कोई डाउनलोड शुरू नहीं हुआ।"));
                return;
            }
            // QUEUE_FLUSH drops anything still queued, so repeated taps restart the reading
            // instead of stacking it.
            int result = speech.speak(InterventionGuide.title(path, hindi) + ". "
                    + InterventionGuide.steps(path, hindi), TextToSpeech.QUEUE_FLUSH, null, "guide");
            speechStatus.setText(result == TextToSpeech.SUCCESS
                    ? t("Reading requested. Other people may hear it. Tap Stop reading to stop.", "सुनाने का अनुरोध हुआ। दूसरे लोग सुन सकते हैं। रोकने के लिए ‘सुनाना रोकें’ दबाएँ।")
                    : t("Speech request failed. Use the written guidance.", "सुनाने का अनुरोध विफल हुआ। लिखे निर्देश पढ़ें।"));
        } catch (RuntimeException e) {
            speechStatus.setText(t("Speech unavailable. Use the written guidance.", "आवाज़ उपलब्ध नहीं है। लिखे निर्देश पढ़ें।"));
        }
    }

    /**
     * Called before every path change, language change, pause and destroy; engine errors are
     * ignored because stopping is best effort.
     */
    private void stopSpeech() {
        if (speech != null) {
            try { speech.stop(); } catch (RuntimeException ignored) {}
        }
    }

    @Override
    protected void onPause() {
        // Stops reading so it does not continue once the screen leaves the foreground.
        stopSpeech();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds only when the saved language differs, so an ordinary resume keeps the scroll
        // position and any text the user selected.
        boolean savedHindi = getSharedPreferences("intervention_ui", MODE_PRIVATE)
                .getBoolean("hindi", "hi".equals(Locale.getDefault().getLanguage()));
        if (savedHindi != hindi) {
            stopSpeech();
            hindi = savedHindi;
            buildScreen();
        }
    }

    @Override
    protected void onDestroy() {
        stopSpeech();
        // Releases the engine after stopping it; the field is not used again once the activity is
        // destroyed.
        if (speech != null) {
            try { speech.shutdown(); } catch (RuntimeException ignored) {}
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the path is saved; contacts and language are reloaded from preferences.
        outState.putInt("path", path);
        super.onSaveInstanceState(outState);
    }

    /**
     * Converts dp to pixels and rounds, e.g. 24 at density 2.75 gives 66.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Tries to end the current regular call. endCall and the ANSWER_PHONE_CALLS permission need
     * API 28, so older versions go straight to the manual steps.
     */
    private void endPhoneCall() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            callStatus.setText(t("Direct call ending is unavailable on this Android version. Return to the ongoing call and tap its red End button.", "इस Android संस्करण पर सीधे कॉल समाप्त नहीं हो सकती। जारी कॉल पर लौटकर लाल End बटन दबाएँ।"));
            showManualSteps();
            return;
        }
        // Explains the permission first and requests it only on Continue. The result handler just
        // updates text, so the user must tap the button again to end the call.
        if (checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setTitle(t("Allow phone-call control?", "फोन कॉल नियंत्रण की अनुमति दें?"))
                    .setMessage(t("Android requires Phone permission to attempt ending a regular call. This app uses it only when you tap End phone call now. It does not record calls or read your call history. After granting permission, tap the button again to end the current call.", "सामान्य कॉल समाप्त करने की कोशिश के लिए Android को Phone अनुमति चाहिए। ऐप इसे केवल बटन दबाने पर इस्तेमाल करता है; कॉल रिकॉर्ड या कॉल इतिहास नहीं पढ़ता। अनुमति देने के बाद वर्तमान कॉल समाप्त करने के लिए फिर बटन दबाएँ।"))
                    .setNegativeButton(t("Not now", "अभी नहीं"), (dialog, which) -> showManualSteps())
                    .setPositiveButton(t("Continue", "आगे बढ़ें"), (dialog, which) ->
                            requestPermissions(new String[]{Manifest.permission.ANSWER_PHONE_CALLS}, PHONE_PERMISSION_REQUEST))
                    .show();
            return;
        }
        try {
            TelecomManager telecom = (TelecomManager) getSystemService(TELECOM_SERVICE);
            // A missing telecom service counts as not ended; false from endCall also covers calls
            // the system will not end.
            boolean ended = telecom != null && telecom.endCall();
            callStatus.setText(ended
                    ? t("Android accepted the request to end the foreground phone call. Check that the call has stopped.", "Android ने वर्तमान फोन कॉल समाप्त करने का अनुरोध स्वीकार किया। जाँचें कि कॉल बंद हुई है।")
                    : t("Android did not confirm ending a call. It may be an app-managed video call, an emergency call, or unavailable. Return to the call and use its End button.", "Android ने कॉल समाप्त होने की पुष्टि नहीं की। यह दूसरे ऐप की वीडियो कॉल, आपातकालीन कॉल या अनुपलब्ध सुविधा हो सकती है। कॉल में जाकर End बटन दबाएँ।"));
            if (!ended) showManualSteps();
        } catch (SecurityException | UnsupportedOperationException e) {
            callStatus.setText(t("Android blocked this call-control request. End the call in the phone or video-call app.", "Android ने अनुरोध रोका। फोन या वीडियो कॉल ऐप में जाकर कॉल समाप्त करें।"));
            showManualSteps();
        } catch (RuntimeException e) {
            callStatus.setText(t("Call control was unavailable. Do not assume the call has ended; use its End button.", "कॉल नियंत्रण उपलब्ध नहीं था। कॉल समाप्त हो गई ऐसा न मानें; उसका End बटन दबाएँ।"));
            showManualSteps();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The call-permission result is reported on actionStatus only; the call is not placed
        // automatically.
        if (requestCode == CALL_PERMISSION_REQUEST) {
            // An empty result array, as when the request is interrupted, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            actionStatus.setText(granted
                    ? t("Permission enabled. Tap Call my trusted person to place the call.", "अनुमति मिली। कॉल करने के लिए भरोसेमंद व्यक्ति वाला बटन फिर दबाएँ।")
                    : t("Permission not granted. Use WhatsApp or SMS drafts from Send help message, or call manually. Permissions can be changed in Android app settings.", "अनुमति नहीं मिली। मदद के संदेश से WhatsApp/SMS मसौदा खोलें या खुद कॉल करें। अनुमति Android ऐप सेटिंग में बदली जा सकती है।"));
            return;
        }
        // Any other request code is ignored.
        if (requestCode != PHONE_PERMISSION_REQUEST) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callStatus.setText(t("Permission enabled. Tap End phone call now to end the current regular phone call.", "अनुमति मिली। वर्तमान सामान्य कॉल समाप्त करने के लिए बटन फिर दबाएँ।"));
        } else {
            callStatus.setText(t("Phone permission was not granted. Use the ongoing call's red End button. You can manage permission in Android app settings.", "Phone अनुमति नहीं मिली। जारी कॉल का लाल End बटन इस्तेमाल करें। अनुमति Android ऐप सेटिंग में बदल सकते हैं।"));
        }
    }

    /**
     * Shows instructions only and takes no action on the call.
     */
    private void showManualSteps() {
        new AlertDialog.Builder(this)
                .setTitle(t("End the call in its own app", "कॉल उसी ऐप में समाप्त करें"))
                .setMessage(t("Return to the ongoing call using Android's recent apps or call notification, then tap its red End button. For WhatsApp/video calls, use that app's controls. Turn off camera and microphone while finding the controls if needed.\n\nYou do not need the caller's permission to stop. This app cannot force-disconnect app-managed or emergency calls.", "Android के हाल के ऐप या कॉल सूचना से जारी कॉल पर जाएँ और लाल End बटन दबाएँ। WhatsApp/वीडियो कॉल उसी ऐप से बंद करें। बटन खोजते समय ज़रूरत हो तो कैमरा और माइक्रोफोन बंद करें।\n\nरुकने के लिए कॉल करने वाले की अनुमति नहीं चाहिए। यह ऐप दूसरे ऐप की कॉल या आपातकालीन कॉल जबरदस्ती बंद नहीं कर सकता।"))
                .setPositiveButton(t("I understand", "समझ गया/गई"), null)
                .show();
    }
    /**
     * Appends to the current content layout and returns the view so callers can keep status
     * fields; must run after buildScreen has created content.
     */
    private TextView addText(String text, int size, boolean bold) {
        TextView view = new TextView(this); view.setText(text); view.setTextSize(size);
        view.setTextColor(Color.parseColor("#16382C")); view.setPadding(0, dp(10), 0, dp(12));
        if (bold) view.setTypeface(null, Typeface.BOLD); content.addView(view); return view;
    }

    /**
     * Full-width button with a 60dp minimum height and an 8dp top gap, appended to the current
     * content layout.
     */
    private void addButton(String text, View.OnClickListener action) {
        Button button = new Button(this); button.setText(text); button.setAllCaps(false);
        button.setTextSize(18); button.setMinHeight(dp(60));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8); button.setLayoutParams(params);
        button.setOnClickListener(action); content.addView(button);
    }

    /**
     * Loads the JSON array from contacts_v2. If that key is absent, it turns the older
     * single-contact keys into one entry with a fresh id and keeps its confirmed flag. A migrated
     * number stays exactly as stored, which is why configure normalises bare ten-digit numbers
     * when checking for duplicates.
     */
    private void loadContacts() {
        String saved = preferences.getString("contacts_v2", null);
        try {
            if (saved != null) {
                JSONArray array = new JSONArray(saved);
                // A non-object element throws JSONException; entries already added stay in the
                // list.
                for (int i = 0; i < array.length(); i++) contacts.add(array.getJSONObject(i));
            } else {
                // Migrate the single contact stored by the older format
                String oldPhone = preferences.getString("phone", "");
                if (!oldPhone.isEmpty()) {
                    JSONObject migrated = new JSONObject();
                    migrated.put("id", UUID.randomUUID().toString()); migrated.put("name", preferences.getString("name", "Trusted person"));
                    migrated.put("phone", oldPhone); migrated.put("confirmed", preferences.getBoolean("confirmed_by_user", false));
                    contacts.add(migrated);
                }
                // Runs even with nothing to migrate and writes "[]", so the next launch takes the
                // first branch.
                saveContacts();
            }
        } catch (JSONException e) {
            new AlertDialog.Builder(this).setTitle("Trusted contacts could not be loaded")
                    .setMessage("Use your phone's contacts to reach someone you know. Reopen the app before editing saved contacts.")
                    .setPositiveButton("Back", (dialog, which) -> finish()).setCancelable(false).show();
        }
    }

    /**
     * Writes the list in its current order, so list position decides the default. It also removes
     * the older single-contact keys so migration cannot run again.
     */
    private void saveContacts() {
        JSONArray array = new JSONArray(); for (JSONObject contact : contacts) array.put(contact);
        preferences.edit().putString("contacts_v2", array.toString()).remove("name").remove("phone").remove("confirmed_by_user").apply();
    }

    /**
     * Example: A confirmed first and B unconfirmed second gives "Default for calls: A · number —
     * confirmed by you" and "Available for drafts: B · number — needs confirmation", followed by
     * the disclaimer.
     */
    private void refresh() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < contacts.size(); i++) {
            JSONObject contact = contacts.get(i);
            builder.append(t(i == 0 ? "Default for calls: " : "Available for drafts: ", i == 0 ? "कॉल का पहला संपर्क: " : "मसौदे के लिए उपलब्ध: ")).append(label(contact))
                    .append(contact.optBoolean("confirmed") ? t(" — confirmed by you", " — आपने पुष्टि की") : t(" — needs confirmation", " — पुष्टि बाकी है")).append("\n");
        }
        contactStatus.setText(contacts.isEmpty() ? t("No trusted people saved. Add someone using a number you already know.", "कोई भरोसेमंद संपर्क सहेजा नहीं है। पहले से परिचित नंबर से संपर्क जोड़ें।")
                : builder + t("Identity and availability are not independently verified. No automatic alerts are sent; confirmed contacts are available for your message drafts.", "पहचान और उपलब्धता की स्वतंत्र जाँच नहीं हुई है। अपने आप कोई संदेश नहीं भेजा जाता; पुष्ट संपर्कों के लिए मसौदा खोल सकते हैं।"));
    }

    /**
     * optString gives an empty string for a missing field, so a broken entry still renders.
     */
    private String label(JSONObject contact) {
        return contact.optString("name") + " · " + contact.optString("phone");
    }

    /**
     * Row 0 is Add; row i maps to contacts index i - 1, e.g. tapping the third row opens
     * contacts.get(1).
     */
    private void manageContacts() {
        ArrayList<String> options = new ArrayList<>(); options.add("+ Add trusted person (up to " + MAX_TRUSTED_CONTACTS + ")");
        for (int i = 0; i < contacts.size(); i++) options.add((i == 0 ? "Default: " : "") + label(contacts.get(i)));
        new AlertDialog.Builder(this).setTitle("Trusted people").setItems(options.toArray(new String[0]), (dialog, which) -> {
            if (which == 0) configure(null); else contactOptions(contacts.get(which - 1));
        }).setNegativeButton("Done", null).show();
    }

    private void contactOptions(JSONObject contact) {
        // Item indices 0 to 3 match the four labels: confirm, make default, edit, remove.
        new AlertDialog.Builder(this).setTitle(label(contact)).setItems(new String[]{"Confirm identity and willingness", "Make default for calls", "Edit", "Remove"}, (dialog, which) -> {
            if (which == 0) confirmContact(contact);
            // Moving the contact to the front makes it the default for calls and shifts earlier
            // entries down by one.
            if (which == 1) { contacts.remove(contact); contacts.add(0, contact); saveContacts(); refresh(); }
            if (which == 2) configure(contact);
            // Removal asks first; removing index 0 makes the next entry the default because the
            // list shifts.
            if (which == 3) new AlertDialog.Builder(this).setTitle("Remove trusted person?").setMessage(label(contact) + " will be removed. If this is the default, the next person becomes default.")
                    .setNegativeButton("Cancel", null).setPositiveButton("Remove", (d, w) -> { contacts.remove(contact); saveContacts(); refresh(); }).show();
        }).setNegativeButton("Back", (dialog, which) -> manageContacts()).show();
    }

    /**
     * A null argument adds a new person; otherwise the given object is edited in place.
     */
    private void configure(JSONObject existing) {
        if (existing == null && contacts.size() >= MAX_TRUSTED_CONTACTS) { actionStatus.setText("You can save up to " + MAX_TRUSTED_CONTACTS + " trusted people. Remove someone before adding another."); return; }
        LinearLayout fields = new LinearLayout(this); fields.setOrientation(LinearLayout.VERTICAL); fields.setPadding(dp(20), 0, dp(20), 0);
        EditText name = new EditText(this); name.setHint("Name or relationship"); name.setSingleLine(true); name.setText(existing == null ? "" : existing.optString("name"));
        // New entries start with the +91 prefix; edits show the stored number unchanged.
        EditText phone = new EditText(this); phone.setHint("International number, e.g. +91…"); phone.setInputType(InputType.TYPE_CLASS_PHONE); phone.setText(existing == null ? "+91" : existing.optString("phone"));
        fields.addView(name); fields.addView(phone);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Save trusted person")
                .setMessage("Use a known number and ask if they are willing to help. Include + and the country code for SMS and WhatsApp. Details stay on this phone and are not uploaded to the analysis server. The first person is the default for calls.")
                .setView(fields).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
        // Replace the positive button's listener so invalid input keeps the dialog open
        dialog.setOnShowListener(shown -> {
            // The positive button exists only after show, so the listener is attached here. This
            // listener does not dismiss the dialog on its own, so invalid input keeps it open.
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            save.setOnClickListener(view -> {
                // Strips spaces, brackets and hyphens, e.g. "+91 98765-43210" becomes
                // "+919876543210".
                String newName = name.getText().toString().trim(); String newPhone = phone.getText().toString().trim().replaceAll("[ ()-]", "");
                if (newName.isEmpty() || newName.length() > 60) { name.setError("Enter a name up to 60 characters."); return; }
                // The raw text may contain only digits, +, spaces, brackets and hyphens. The
                // stripped form must be + followed by a non-zero digit and then 6 to 14 more
                // digits, so 7 to 15 digits in total.
                if (!phone.getText().toString().trim().matches("[+0-9 ()-]+")
                        || !newPhone.matches("\\+[1-9][0-9]{6,14}")) { phone.setError("Include + and country code, with 7–15 digits."); return; }
                // The entry being edited is skipped by reference, so re-saving its own number is
                // not a duplicate.
                for (JSONObject other : contacts) {
                    // Older entries may hold a bare 10-digit Indian mobile number
                    String otherPhone = other.optString("phone"); if (otherPhone.matches("[6-9][0-9]{9}")) otherPhone = "+91" + otherPhone;
                    if (other != existing && newPhone.equals(otherPhone)) { phone.setError("This number is already saved."); return; }
                }
                try {
                    JSONObject target = existing == null ? new JSONObject() : existing;
                    // Computed before the puts below. Any change of name or number clears
                    // confirmation, while re-saving identical values keeps it.
                    boolean unchanged = newName.equals(target.optString("name")) && newPhone.equals(target.optString("phone"));
                    if (existing == null) target.put("id", UUID.randomUUID().toString()); target.put("name", newName); target.put("phone", newPhone);
                    if (!unchanged) target.put("confirmed", false);
                    // Only new entries are appended. The list is saved and redrawn before the
                    // dialog closes, then an unconfirmed person gets the confirm prompt.
                    if (existing == null) contacts.add(target); saveContacts(); refresh(); dialog.dismiss();
                    if (!target.optBoolean("confirmed")) confirmContact(target);
                } catch (JSONException e) { actionStatus.setText("Contact could not be saved."); }
            });
        }); dialog.show();
    }

    /**
     * Sets confirmed on the same object held in contacts, so saveContacts persists it; Not yet
     * leaves the flag unchanged.
     */
    private void confirmContact(JSONObject contact) {
        new AlertDialog.Builder(this).setTitle("Confirm " + contact.optString("name"))
                .setMessage("Check " + contact.optString("phone") + " through a route you already know or in person. Confirm identity and willingness to help. A profile picture alone is not verification. Only confirm after doing this; the app does not verify identity.")
                .setNegativeButton("Not yet", null).setPositiveButton("I have confirmed", (dialog, which) -> {
                    try { contact.put("confirmed", true); saveContacts(); refresh(); } catch (JSONException e) { actionStatus.setText("Confirmation could not be saved."); }
                }).show();
    }

    /**
     * Checks in order: no contacts opens Add, an unconfirmed default opens confirmation, and
     * missing CALL_PHONE triggers a request. Only then does ACTION_CALL place the call without a
     * dialer step.
     */
    private void callTrusted() {
        if (contacts.isEmpty()) { configure(null); return; }
        JSONObject target = contacts.get(0);
        if (!target.optBoolean("confirmed")) { confirmContact(target); return; }
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, CALL_PERMISSION_REQUEST); return;
        }
        try {
            // fromParts puts the stored number in the scheme-specific part of the tel URI and
            // encodes it.
            Intent call = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", target.optString("phone"), null));
            startActivity(call);
            actionStatus.setText("Call requested to " + label(target) + ". Connection is not confirmed. Android may ask which SIM to use.");
        } catch (ActivityNotFoundException | SecurityException e) {
            actionStatus.setText("Android could not place the call. Open your phone app to call " + label(target) + ".");
        }
    }

    /**
     * Returns a new list in stored order, so the drafts panels list people in default-first order.
     */
    private ArrayList<JSONObject> confirmedContacts() {
        ArrayList<JSONObject> confirmed = new ArrayList<>();
        for (JSONObject contact : contacts) if (contact.optBoolean("confirmed")) confirmed.add(contact);
        return confirmed;
    }

    /**
     * With contacts but none confirmed, opens the management list so the user can confirm someone
     * before any draft is offered.
     */
    private void chooseMessageChannel() {
        if (contacts.isEmpty()) { configure(null); return; }
        if (confirmedContacts().isEmpty()) { manageContacts(); return; }
        new AlertDialog.Builder(this).setTitle("Send help message").setMessage(HELP_MESSAGE + "\n\nChoose SMS or WhatsApp. Open each confirmed person, review the message and tap Send in that app, then return for the next person. You can use both methods. No SMS permission is needed; the app cannot confirm sending or delivery.")
                .setPositiveButton("SMS", (dialog, which) -> smsDrafts())
                .setNeutralButton("WhatsApp", (dialog, which) -> whatsappRecipients())
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Builds one button per confirmed contact, and the dialog stays open so the user can work
     * through them one at a time.
     */
    private void whatsappRecipients() {
        ArrayList<JSONObject> recipients = confirmedContacts();
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); int pad = dp(16); panel.setPadding(pad, 0, pad, pad);
        for (JSONObject contact : recipients) {
            Button button = new Button(this); button.setAllCaps(false); button.setMinHeight(dp(60));
            button.setText("Open chat: " + label(contact));
            button.setOnClickListener(view -> {
                String international = contact.optString("phone");
                // Rechecked here because migrated or older entries may lack the + form; wa.me
                // needs an international number.
                if (!international.matches("\\+[1-9][0-9]{6,14}")) {
                    actionStatus.setText("Edit " + contact.optString("name") + " to include + and country code before using WhatsApp.");
                    new AlertDialog.Builder(this).setMessage(actionStatus.getText()).setPositiveButton("OK", null).show();
                    return;
                }
                String phone = international.substring(1);
                Uri uri = Uri.parse("https://wa.me/" + phone).buildUpon().appendQueryParameter("text", HELP_MESSAGE).build();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    // Relabels the button so the user can see which drafts were opened; it does
                    // not mean the message was sent.
                    button.setText("Draft opened — check Send: " + contact.optString("name"));
                    actionStatus.setText("WhatsApp link opened. Tap Send in the chat, then return for the next person. Opening a draft does not confirm sending or receipt.");
                } catch (ActivityNotFoundException e) { actionStatus.setText("No app could open WhatsApp. Use SMS or call your trusted person."); }
            });
            panel.addView(button);
        }
        ScrollView scroll = new ScrollView(this); scroll.addView(panel);
        new AlertDialog.Builder(this).setTitle("WhatsApp: send to each person").setMessage("Tap each person, check the recipient and tap Send in WhatsApp. Return here for the next person. WhatsApp and internet access are required. Draft-opened labels do not confirm sending.")
                .setView(scroll).setPositiveButton("Done", null).show();
    }

    /**
     * Needs no number format check, since the smsto URI accepts the stored number as is;
     * unconfirmed contacts are already excluded by confirmedContacts.
     */
    private void smsDrafts() {
        ArrayList<JSONObject> recipients = confirmedContacts();
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        for (JSONObject contact : recipients) {
            Button button = new Button(this); button.setAllCaps(false); button.setMinHeight(dp(60));
            button.setText("Open SMS: " + label(contact));
            button.setOnClickListener(view -> {
                Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", contact.optString("phone"), null));
                // sms_body is the extra messaging apps commonly read to prefill the draft text.
                sms.putExtra("sms_body", HELP_MESSAGE);
                try { startActivity(sms); button.setText("Draft opened — check Send: " + contact.optString("name"));
                    actionStatus.setText("SMS draft opened. Tap Send there, then return for the next person. Sending and delivery are not confirmed here."); }
                catch (ActivityNotFoundException e) { actionStatus.setText("No SMS app found. Use WhatsApp or call."); }
            });
            panel.addView(button);
        }
        ScrollView scroll = new ScrollView(this); scroll.addView(panel);
        // The dialog only hosts the buttons; each draft opens in the SMS app, which does the
        // actual sending.
        new AlertDialog.Builder(this).setTitle("SMS drafts: send to each person").setMessage("Open each confirmed person, check the number and tap Send in your SMS app. Return here for the next person. Unconfirmed people are excluded. SMS permission is not required. Carrier charges and multiple SMS parts may apply.")
                .setView(scroll).setPositiveButton("Done", null).show();
    }

}
