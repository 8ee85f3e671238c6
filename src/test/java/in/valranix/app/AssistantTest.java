/*
 * Drives the assistant screen on its offline path and its cloud path. Each test opens
 * AssistantActivity with the origin from Screens.server(). The cloud answer test saves access
 * first with Screens.saveAccess; the refusal test saves none, so it expects the no-access message
 * once consent is given. Missing consent is reported before missing access.
 */
package in.valranix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssistantTest {
    /**
     * Hint text that locates the question field.
     */
    private static final String QUESTION = "Describe the suspicious message";

    private AssistantActivity open() throws Exception {
        return Robolectric.buildActivity(AssistantActivity.class,
                new Intent().putExtra("origin", Screens.server().origin())).setup().get();
    }

    @Test public void offlineGuideAnswersFromTheDetector() throws Exception {
        AssistantActivity assistant = open();
        // Asking with an empty box must be refused before any analysis runs.
        Screens.click(assistant, "Ask offline guide");
        assertTrue(Screens.shows(assistant, "Describe the situation first."));
        Screens.type(assistant, QUESTION, "A caller from customs says I will be arrested unless I install AnyDesk");
        Screens.click(assistant, "Ask offline guide");
        // The answer can arrive later, so the test waits for its heading before checking the
        // details.
        Screens.waitFor(() -> Screens.shows(assistant, "OFFLINE SAFETY GUIDE"));
        // The exact score this text gets from the detector; a rule change that moves it breaks
        // this line.
        assertTrue(Screens.shows(assistant, "Text risk score: 55/100"));
        assertTrue(Screens.shows(assistant, "• Do not install apps or share your screen on a stranger's request."));
    }

    @Test public void cloudAnswerComesThroughTheRelayWithConsent() throws Exception {
        // Access is saved before the screen opens, so the screen finds it for this origin.
        Screens.saveAccess(RuntimeEnvironment.getApplication());
        AssistantActivity assistant = open();
        Screens.click(assistant, "Use OpenAI through my configured server");
        Screens.type(assistant, QUESTION, "Someone on WhatsApp wants my UPI PIN to send a refund");
        ((CheckBox) Screens.find(assistant, "Send this question to my server")).setChecked(true);
        Screens.click(assistant, "Ask OpenAI with consent");
        Screens.waitFor(() -> Screens.shows(assistant, "OPENAI • stand-in relay"));
        assertTrue(Screens.shows(assistant, "Someone on WhatsApp wants my UPI PIN to send a refund"));
        assertTrue(Screens.shows(assistant, "Never share an OTP, UPI PIN, CVV or password."));
        // Consent is cleared after the send, so a second question needs it ticked again.
        assertEquals(false, ((CheckBox) Screens.find(assistant, "Send this question to my server")).isChecked());
    }

    @Test public void cloudAnswerNeedsConsentAndAccessForTheOrigin() throws Exception {
        AssistantActivity assistant = open();
        Screens.click(assistant, "Use OpenAI through my configured server");
        Screens.type(assistant, QUESTION, "Is this loan offer real?");
        Screens.click(assistant, "Ask OpenAI with consent");
        // Without consent the consent message appears, so consent is checked first.
        assertTrue(Screens.shows(assistant, "Consent is required for this question."));
        ((CheckBox) Screens.find(assistant, "Send this question to my server")).setChecked(true);
        Screens.click(assistant, "Ask OpenAI with consent");
        // Consent is now given, but this test saved no access, so the request is refused at the
        // access step.
        assertTrue(Screens.shows(assistant, "No usable cloud access for this server."));
    }
}
