/*
 * Exercises the phone-side safety tools: the UPI check in ProtectionActivity, the call and video
 * pages and the details screen they open, the block list screen with its call-screening role
 * request, and LocalCallScreeningService deciding on incoming calls. Navigation is checked through
 * the next started intent that Robolectric records, not by opening each target.
 * CallSafetyInfoActivity is the exception; it is built from the recorded intent so its extras
 * arrive unchanged. The screening test writes blocked_numbers straight into the local_call_safety
 * preferences before the service starts.
 */
package in.valranix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.widget.CheckBox;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowCallScreeningService;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallSafetyTest {
    /**
     * Application context used for the role setup and the preference writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The tool extra picks the page ProtectionActivity shows: upi, call or video here.
     */
    private static ProtectionActivity protection(String tool) {
        return Robolectric.buildActivity(ProtectionActivity.class, new Intent().putExtra("tool", tool)).setup().get();
    }

    @Test public void upiToolAssessesAnIdAndARefundPayload() {
        ProtectionActivity upi = protection("upi");
        Screens.type(upi, "UPI ID (name@bank)", "shop.kart@okaxis");
        Screens.click(upi, "Check UPI safety");
        // A plausible ID format is still reported as not verified.
        assertTrue(Screens.shows(upi, "NOT VERIFIED • The UPI ID format looks plausible"));
        // Editing the first field after a check marks the earlier result as out of date instead of
        // leaving it shown.
        Screens.first(upi.getWindow().getDecorView()).setText("upi://pay?pa=refund.desk@okbank&am=4999");
        assertTrue(Screens.shows(upi, "Input changed. Check again"));
        ((CheckBox) Screens.find(upi, "I am expecting money or a refund")).setChecked(true);
        Screens.click(upi, "Check UPI safety");
        assertTrue(Screens.shows(upi, "STOP • THIS QR REQUESTS A PAYMENT WHILE YOU EXPECT TO RECEIVE MONEY."));
    }

    @Test public void callAndVideoPagesOpenHelpBlockingAndDetails() {
        ProtectionActivity call = protection("call");
        Screens.click(call, "Help me now / end phone call");
        // getNextStartedActivity removes the recorded intent, so each assertion sees only the
        // intent from the click just before it.
        assertEquals("in.valranix.app.EmergencyActivity", shadowOf(call).getNextStartedActivity().getComponent().getClassName());
        Screens.click(call, "Manage spam call blocking");
        assertEquals("in.valranix.app.CallBlocklistActivity", shadowOf(call).getNextStartedActivity().getComponent().getClassName());
        Screens.click(call, "More details and reporting options");
        // The call page must send video=false; the default of true makes a missing extra fail.
        assertFalse(shadowOf(call).getNextStartedActivity().getBooleanExtra("video", true));

        ProtectionActivity video = protection("video");
        Screens.click(video, "Show me how to end this video call");
        // The video page asks through a dialog before starting the help screen.
        Screens.press(Screens.dialog(), "Get trusted help");
        assertEquals("in.valranix.app.EmergencyActivity", shadowOf(video).getNextStartedActivity().getComponent().getClassName());
        Screens.click(video, "More details and reporting options");
        Intent details = shadowOf(video).getNextStartedActivity();
        // The default of false here means only an explicit true passes.
        assertTrue(details.getBooleanExtra("video", false));

        // Built from the captured intent, so the details screen receives the same video extra.
        CallSafetyInfoActivity info = Robolectric.buildActivity(CallSafetyInfoActivity.class, details).setup().get();
        assertTrue(Screens.shows(info, "To end a video call, switch back to the calling app"));
        String[][] links = {{"Check a number in I4C", "https://cybercrime.gov.in/suspect-search"},
                {"Open I4C home page", "https://cybercrime.gov.in/"},
                {"Report a suspicious communication (Chakshu)", "https://sancharsaathi.gov.in/"}};
        // Each link button must start an intent whose data is exactly the listed address.
        for (String[] link : links) {
            Screens.click(info, link[0]);
            assertEquals(link[1], shadowOf(info).getNextStartedActivity().getDataString());
        }
    }

    @Test public void blockListAddsRefusesAndRemovesNumbersAndAsksForTheRole() {
        RoleManager roles = context.getSystemService(RoleManager.class);
        // The role is made available but not held, so the screen starts in its off state.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        org.robolectric.android.controller.ActivityController<CallBlocklistActivity> controller =
                Robolectric.buildActivity(CallBlocklistActivity.class).setup();
        CallBlocklistActivity list = controller.get();
        assertTrue(Screens.shows(list, "CALL SCREENING OFF"));
        Screens.click(list, "Add a number to block");
        // 12345 has five digits, below the minimum of 7, so it is refused with a toast and nothing
        // is added.
        Screens.field(Screens.dialog()).setText("12345");
        Screens.press(Screens.dialog(), "Add");
        assertEquals("Enter a valid phone number (7–15 digits).", ShadowToast.getTextOfLatestToast());
        Screens.click(list, "Add a number to block");
        // Spaces and a plus sign are accepted; the twelve digits of this number fall within 7 to
        // 15.
        Screens.field(Screens.dialog()).setText("+91 98765 43210");
        Screens.press(Screens.dialog(), "Add");
        assertTrue(Screens.shows(list, "Remove blocked number: +91 98765 43210"));

        Screens.click(list, "Enable call screening");
        // Tapping only starts the system role request; the screen does not change until the role
        // is held.
        assertEquals("android.app.role.action.REQUEST_ROLE", shadowOf(list).getNextStartedActivityForResult().intent.getAction());
        shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        // Pausing and resuming lets the screen read the role state again.
        controller.pause().resume();
        assertTrue(Screens.shows(list, "CALL SCREENING ENABLED"));

        Screens.click(list, "Remove blocked number: +91 98765 43210");
        // Removing a number goes through a confirmation dialog.
        Screens.press(Screens.dialog(), "Remove");
        assertTrue(Screens.shows(list, "Your block list is empty."));
    }

    @Test public void screeningRejectsListedCallersOnly() {
        // Written directly to preferences, bypassing the screen, before the service is set up.
        context.getSharedPreferences("local_call_safety", Context.MODE_PRIVATE).edit()
                .putStringSet("blocked_numbers", Set.of("+91 98765 43210")).apply();
        LocalCallScreeningService service = Robolectric.setupService(LocalCallScreeningService.class);
        ShadowCallScreeningService shadow = shadowOf(service);
        // The second column is the expected rejection: 9876543210 matches the saved +91 entry,
        // while +919812345678 matches nothing.
        String[][] calls = {{"9876543210", "true"}, {"+919812345678", "false"}};
        for (String[] call : calls) {
            service.onScreenCall(CallDetailsBuilder.newBuilder().setCallDirection(Call.Details.DIRECTION_INCOMING)
                    .setHandle(Uri.fromParts("tel", call[0], null)).build());
            CallScreeningService.CallResponse response = shadow.getLastRespondToCallInput().get().getCallResponse();
            // Reject and disallow must both follow the match result.
            assertEquals(call[0], Boolean.parseBoolean(call[1]), response.getRejectCall());
            assertEquals(call[0], Boolean.parseBoolean(call[1]), response.getDisallowCall());
        }
        // A saved entry with a space still matches a number that carries the 91 prefix.
        assertTrue(LocalCallScreeningService.matchesUserBlocklist("919876543210", Set.of("98765 43210")));
        // An identical six-digit entry does not match.
        assertFalse(LocalCallScreeningService.matchesUserBlocklist("123456", Set.of("123456")));
    }
}
