/*
 * Helps tests act on screens by what they show. Views are found by their text, or by an empty
 * field's hint, and are then clicked, typed into or read, while dialog buttons are pressed by
 * label. Clicks and presses idle the main looper so posted work runs. waitFor keeps idling and
 * polling until a condition holds, for work finished on other threads. server() starts one shared
 * server on first use, and saveAccess stores credentials verified against it.
 */
package in.valranix.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Finds and drives views as a person would, and waits for background work to land. */
final class Screens {
    /**
     * Static, so one server serves every test in the JVM, and server() guards it with
     * synchronized.
     */
    private static StandInServer server;

    private Screens() {}

    /** The stand-in server of this test run, with the phone's keystore and trust set up. */
    static synchronized StandInServer server() throws Exception {
        // The keystore install runs on every call, while trust and start run only the first time.
        standin.AndroidKeyStore.install();
        if (server == null) {
            standin.AndroidKeyStore.trust();
            server = StandInServer.start(0);
        }
        return server;
    }

    /** Saves access to the stand-in server as CloudAccessActivity does after verification. */
    static String saveAccess(android.content.Context context) throws Exception {
        // server() is called before each use, so the keystore and server are ready before the key
        // is issued.
        String key = server().issueKey();
        String origin = server().origin();
        // A status request with the new key must succeed before verified builds the credentials.
        // They are stamped in Unix seconds, milliseconds divided by 1000.
        new CloudCredentials(context).save(CloudCredentials.verified(origin, key,
                new CloudAccessClient().request(origin, key, "GET", "/v1/access/status", null),
                System.currentTimeMillis() / 1000L));
        return key;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            // Runs tasks posted to the main thread, so results handed back from background threads
            // show before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out");
            // The 20 ms pause gives other threads time between polls.
            Thread.sleep(20);
        }
    }

    /** The view showing exactly this text, else the first one containing it. */
    static View find(View root, String text) {
        // The tree is searched twice, exact first. Looking for "Delete" picks a view showing
        // exactly "Delete" even when "Delete saved note" comes earlier in the tree.
        View exact = find(root, text, true);
        return exact != null ? exact : find(root, text, false);
    }

    private static View find(View root, String text, boolean exact) {
        // A view that is not visible stops the search for its whole subtree.
        if (root.getVisibility() != View.VISIBLE) return null;
        // An empty EditText is matched by its hint and a filled one by its text. Buttons and
        // checkboxes match by label, being TextViews.
        CharSequence shown = root instanceof EditText && ((EditText) root).getText().length() == 0
                ? ((EditText) root).getHint() : root instanceof TextView ? ((TextView) root).getText() : null;
        if (shown != null && (exact ? shown.toString().equals(text) : shown.toString().contains(text))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Depth-first in child order, so the first match found wins.
                View found = find(((ViewGroup) root).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    static boolean shows(Activity activity, String text) { return find(activity, text) != null; }

    static void click(Activity activity, String label) {
        View view = find(activity, label);
        assertNotNull("No view shows " + label, view);
        view.performClick();
        // Idles so work posted by the click handler lands before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, String hint, String text) {
        // The field must still be empty to be found by its hint.
        EditText field = (EditText) find(activity, hint);
        assertNotNull("No field for " + hint, field);
        field.setText(text);
    }

    /**
     * The latest dialog shown in the test, whichever activity opened it.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** Clicks a dialog button by its label. */
    static void press(AlertDialog dialog, String label) {
        // Buttons the dialog lacks give null and are skipped, and labels must match exactly.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getText().toString().equals(label)) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("No dialog button " + label);
    }

    /** The first text field of a dialog. */
    static EditText field(AlertDialog dialog) {
        return first(dialog.getWindow().getDecorView());
    }

    static EditText first(View view) {
        // Depth-first; null when the tree holds no EditText.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = first(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        // The id must name a TextView in this activity's layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
