/*
 * Checks the app's wiring under Robolectric: the launcher intent must open MainActivity with its
 * tool labels and initial status, every activity in the manifest must build and stay open, and
 * every R field must resolve to a resource with the same entry name.
 */
package in.valranix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test public void launcherOpensMainScreenWithItsToolkit() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("in.valranix.app");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Each tool label is also the failure message, so a missing one is named in the report.
        for (String tool : new String[] {"UPI / QR check", "Phone number check", "Trusted contacts & help",
                "Call safety", "Video-call safety", "Safety assistant"}) {
            assertTrue(tool, Screens.shows(main, tool));
        }
        assertEquals("Server check is selected. Nothing is sent until you tap Scan.", Screens.text(main, R.id.status));
    }

    @Test public void everyActivityOfTheManifestOpens() throws Exception {
        standin.AndroidKeyStore.install();
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("in.valranix.app", PackageManager.GET_ACTIVITIES).activities;
        // Pins the manifest at 12 activities; adding or removing one makes this fail until the
        // number is updated.
        assertEquals(12, activities.length);
        for (ActivityInfo info : activities) {
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            // Every activity gets the same https origin extra, so screens that read one receive a
            // value that meets the https rule.
            Activity activity = Robolectric.buildActivity(type, new Intent().putExtra("origin", "https://a.example"))
                    .setup().get();
            android.view.ViewGroup content = activity.findViewById(android.R.id.content);
            // An activity that finishes itself during setup or shows no content fails with its
            // class name.
            assertTrue(info.name, content.getChildCount() > 0 && !activity.isFinishing());
        }
    }

    @Test public void everyIdOfRResolvesToItsResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // Walks each nested R class, such as string or id, by reflection.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // The entry name must equal the field name; string/data_notice_title, for example,
                // must resolve back to data_notice_title.
                assertEquals(type.getSimpleName() + "/" + field.getName(),
                        resources.getResourceEntryName(field.getInt(null)), field.getName());
            }
        }
    }
}
