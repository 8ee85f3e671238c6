/*
 * Launches the main screen under Robolectric and can drive it with the origin, key and message
 * system properties. It then prints every visible text and renders the whole screen, 1080 pixels
 * wide, into a PNG. The three driven steps run in that order, and each is skipped when its
 * property is absent; the key step also needs origin, which it passes to CloudAccessActivity. Each
 * networked step waits until its contacting text is gone, so the printout shows a finished state.
 */
package in.valranix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches MainActivity as the launcher does, prints the texts on its screen and
 * writes target/screen.png. Run it with README's start command; the test run leaves it out.
 * Given -Dorigin, it saves that server through the Server dialog; given -Dkey as well, it verifies
 * the key in Cloud access; given -Dmessage, it types the message and taps Scan with consent.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        standin.AndroidKeyStore.install();
        standin.AndroidKeyStore.trust();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup moves the activity through create, start and resume, so its views exist for the
        // clicks below.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        String origin = System.getProperty("origin"), key = System.getProperty("key"), message = System.getProperty("message");
        if (origin != null) {
            // The origin is entered through the same Server dialog a user sees, so it passes the
            // app's own origin check.
            Screens.click(activity, "Server");
            Screens.field(Screens.dialog()).setText(origin);
            Screens.press(Screens.dialog(), "Save");
        }
        // The access screen receives origin as its origin extra, so this step needs both
        // properties.
        if (origin != null && key != null) {
            Activity access = Robolectric.buildActivity(CloudAccessActivity.class,
                    new Intent().putExtra("origin", origin)).setup().get();
            Screens.type(access, "Individual cloud access key", key);
            Screens.click(access, "Verify and save access");
            // Blocks until the screen no longer shows its contacting text, whether verification
            // succeeded or failed.
            Screens.waitFor(() -> !Screens.shows(access, "Contacting the displayed server"));
            System.out.println("== Cloud access ==");
            print(access.getWindow().getDecorView());
        }
        // Consent is ticked directly on the checkbox, so the scan gets past the consent check.
        if (message != null) {
            ((TextView) activity.findViewById(R.id.message)).setText(message);
            ((android.widget.CheckBox) activity.findViewById(R.id.consent)).setChecked(true);
            Screens.click(activity, "Scan message");
            // Waits until the status no longer starts with Contacting, which covers both a result
            // and an error.
            Screens.waitFor(() -> !Screens.text(activity, R.id.status).startsWith("Contacting"));
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(screen);
        // The first measure, with an unbounded height, finds how tall the content is at 1080
        // pixels wide.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = screen.getMeasuredHeight();
        // The second pass fixes that height exactly, so layout and the bitmap have the same size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, height);
        // Ends running drawable transitions so the capture shows their final state.
        screen.jumpDrawablesToCurrentState();
        Bitmap picture = Bitmap.createBitmap(1080, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream does not create directories, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void print(View view) {
        // Hidden and gone views are skipped along with everything inside them.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in parentheses, such as (Name) for a hint Name; a
            // view with neither text nor hint prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) System.out.println(shown);
        }
        if (view instanceof ViewGroup) {
            // Depth-first with children in order, so the printout follows the layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
