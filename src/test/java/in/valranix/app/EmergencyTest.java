/*
 * Drives EmergencyActivity under Robolectric through its help flows: guidance read aloud in
 * English and Hindi, ending a phone call, managing trusted people, carrying an older saved contact
 * into the new list, opening SMS and chat drafts, and the reporting links. Each test builds a
 * fresh activity with open(), taps controls by their visible labels through Screens, and checks
 * the shown text, the requested permissions or the started intents. The helpers item and save act
 * on the latest dialog, so they must follow the tap that opens it. Both idle the main looper, so
 * the app's follow-up work is done before the next assertion.
 */
package in.valranix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.Voice;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {
    /**
     * Application context used to seed and read the "trusted_contact" shared preferences directly,
     * outside the activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume, so its views exist before any
     * click.
     */
    private static EmergencyActivity open() {
        return Robolectric.buildActivity(EmergencyActivity.class).setup().get();
    }

    /**
     * Picks an entry in the latest AlertDialog by label prefix, so "Dad" matches a longer entry
     * that starts with Dad. The first match wins, and a missing label fails the test with an error
     * that names it.
     */
    private static void item(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().startsWith(label)) {
                shadowOf(dialog).clickOnItem(i);
                // Idling the main looper lets work posted by the click, such as opening the next
                // dialog, finish before the caller looks for it.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No item " + label);
    }

    /** Fills the open trusted-person form and taps Save; returns the form's phone field. */
    private static EditText save(String name, String phone) {
        AlertDialog form = Screens.dialog();
        EditText nameField = Screens.field(form);
        // The phone field is taken as the second child of the name field's parent, so this relies
        // on name and phone sitting in that order in one LinearLayout.
        EditText phoneField = (EditText) ((LinearLayout) nameField.getParent()).getChildAt(1);
        nameField.setText(name);
        phoneField.setText(phone);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The phone field is returned so callers can read the validation error the form set when
        // Save was refused.
        return phoneField;
    }

    @Test public void guidesSwitchLanguageAndReadAloud() {
        EmergencyActivity help = open();
        Screens.click(help, "I already paid");
        // Guide 1 in English (false); the Hindi switch below checks the same guide with true.
        assertTrue(Screens.shows(help, InterventionGuide.steps(1, false)));
        // Only an en-IN voice is registered, so English read-aloud works and the Hindi request
        // later reports that no offline voice exists.
        ShadowTextToSpeech.addVoice(new Voice("en-in", new Locale("en", "IN"), Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, null));
        // The phone's speech engine reports that it is ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Screens.click(help, "Read guidance aloud");
        assertTrue(Screens.shows(help, "Reading requested."));
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().startsWith("I already paid. 1. Contact your bank"));

        Screens.click(help, "हिन्दी");
        assertTrue(Screens.shows(help, InterventionGuide.steps(1, true)));
        Screens.click(help, "निर्देश बोलकर सुनाएँ");
        assertTrue(Screens.shows(help, "इस भाषा की ऑफलाइन आवाज़ मौजूद नहीं है।"));
        // A newly built activity opens in Hindi, so the language choice outlives the activity
        // where it was made.
        assertTrue(Screens.shows(open(), "आप रुक सकते हैं।"));
    }

    @Test public void endPhoneCallAsksForPermissionThenAsksTelecom() {
        EmergencyActivity help = open();
        Screens.click(help, "End phone call now");
        // The first tap only explains and, after Continue, requests ANSWER_PHONE_CALLS; the call
        // is only attempted after the permission is granted and the button is tapped again.
        Screens.press(Screens.dialog(), "Continue");
        assertEquals(Manifest.permission.ANSWER_PHONE_CALLS, shadowOf(help).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        Screens.click(help, "End phone call now");
        // Robolectric's TelecomManager answers that no call was ended.
        assertTrue(Screens.shows(help, "Android did not confirm ending a call."));
        assertEquals("End the call in its own app", shadowOf(Screens.dialog()).getTitle().toString());
    }

    @Test public void trustedPeopleAreAddedConfirmedEditedAndCalled() {
        EmergencyActivity help = open();
        Screens.click(help, "Manage trusted people");
        item("+ Add trusted person");
        // "+91 98765 43210" is shown as "+919876543210", so spaces are dropped before the number
        // is stored and compared.
        save("Mum", "+91 98765 43210");
        Screens.press(Screens.dialog(), "I have confirmed");
        assertTrue(Screens.shows(help, "Default for calls: Mum · +919876543210 — confirmed by you"));

        Screens.click(help, "Manage trusted people");
        item("+ Add trusted person");
        // The duplicate check uses the normalised number and matches Mum. The form stays open, so
        // the next save fills the same fields.
        assertEquals("This number is already saved.", save("Dad", "+919876543210").getError().toString());
        // A number without a leading + is refused, even with 10 digits.
        assertEquals("Include + and country code, with 7–15 digits.", save("Dad", "9812345678").getError().toString());
        save("Dad", "+919812345678");
        // "Not yet" leaves Dad unconfirmed, which is why making him the default shows "needs
        // confirmation".
        Screens.press(Screens.dialog(), "Not yet");
        Screens.click(help, "Manage trusted people");
        item("Dad");
        item("Make default for calls");
        assertTrue(Screens.shows(help, "Default for calls: Dad · +919812345678 — needs confirmation"));
        // With an unconfirmed default, the first tap asks for confirmation and the second requests
        // CALL_PHONE. Only the third, with the permission granted, starts ACTION_CALL with the
        // number as the tel data.
        Screens.click(help, "Call my trusted person");
        Screens.press(Screens.dialog(), "I have confirmed");
        Screens.click(help, "Call my trusted person");
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(help).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Screens.click(help, "Call my trusted person");
        Intent call = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("+919812345678", call.getData().getSchemeSpecificPart());

        Screens.click(help, "Manage trusted people");
        item("Default: Dad");
        item("Edit");
        // Editing asks for confirmation again; "Not yet" leaves Papa unconfirmed even though Dad
        // had been confirmed.
        save("Papa", "+919812345678");
        Screens.press(Screens.dialog(), "Not yet");
        assertTrue(Screens.shows(help, "Default for calls: Papa · +919812345678 — needs confirmation"));
        Screens.click(help, "Manage trusted people");
        item("Default: Papa");
        item("Remove");
        // Removing the default passes the default to Mum, the one person left.
        Screens.press(Screens.dialog(), "Remove");
        assertTrue(Screens.shows(help, "Default for calls: Mum · +919876543210"));
    }

    @Test public void legacyContactMigratesAndDraftsOpenForConfirmedPeople() {
        // Writes the older single-contact keys; opening the activity must carry them into the list
        // under contacts_v2 and keep the confirmation.
        context.getSharedPreferences("trusted_contact", Context.MODE_PRIVATE).edit()
                .putString("name", "Mum").putString("phone", "9876543210").putBoolean("confirmed_by_user", true).apply();
        EmergencyActivity help = open();
        assertTrue(Screens.shows(help, "Default for calls: Mum · 9876543210 — confirmed by you"));
        assertTrue(context.getSharedPreferences("trusted_contact", Context.MODE_PRIVATE).getString("contacts_v2", "").contains("Mum"));

        Screens.click(help, "Send help message");
        Screens.press(Screens.dialog(), "SMS");
        // Tapping Mum's entry in the sender dialog opens an smsto draft to her stored number, with
        // a body that starts with the urgent marker.
        Screens.find(Screens.dialog().getWindow().getDecorView(), "Open SMS: Mum").performClick();
        Intent sms = shadowOf(help).getNextStartedActivity();
        assertEquals("smsto:9876543210", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("🚨 URGENT"));

        Screens.click(help, "Send help message");
        Screens.press(Screens.dialog(), "WhatsApp");
        Screens.find(Screens.dialog().getWindow().getDecorView(), "Open chat: Mum").performClick();
        // The migrated number 9876543210 has no + and country code, so SMS accepted it but the
        // WhatsApp path refuses it and asks for an edit.
        assertTrue(Screens.shows(help, "Edit Mum to include + and country code before using WhatsApp."));
    }

    @Test public void reportingOpensTheDialerAndTheCybercrimePage() {
        EmergencyActivity help = open();
        // The helpline opens with ACTION_DIAL, which fills the dialer without calling, unlike the
        // ACTION_CALL used for trusted people.
        Screens.click(help, "Open 1930 in the dialer");
        Intent dial = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1930", dial.getDataString());
        Screens.click(help, "Open cybercrime.gov.in");
        assertEquals("https://cybercrime.gov.in/", shadowOf(help).getNextStartedActivity().getDataString());
        Screens.click(help, "Private incident note (optional)");
        // The note screen is launched as an explicit component naming IncidentNoteActivity.
        assertEquals("in.valranix.app.IncidentNoteActivity", shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }
}
