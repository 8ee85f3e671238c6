/*
 * Exercises the encrypted incident note and the data notice under Robolectric. The note test saves
 * a note, reopens it in a new activity, exports it through the document picker to a FileProvider
 * file and deletes it. After each step it waits for the screen's status text, since the work lands
 * later. The expiry test writes an eight-day-old sealed note file with the saved key, then checks
 * that opening the screen erases the text, the file and the key. The notice test checks its texts,
 * its two link buttons, the links to it from two other screens and the Hindi setting.
 */
package in.valranix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoteAndNoticeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, ahead of any keystore use by the store, the screens or keyStore()
     * below.
     */
    @Before public void setUp() { standin.AndroidKeyStore.install(); }

    private static IncidentNoteActivity openNote() throws Exception {
        IncidentNoteActivity note = Robolectric.buildActivity(IncidentNoteActivity.class).setup().get();
        // Loading ends in one of these two texts, so waiting for either returns after the read
        // whether it succeeded or failed. Otherwise waitFor fails the test after 60 seconds.
        Screens.waitFor(() -> Screens.shows(note, "Nothing is sent automatically.") || Screens.shows(note, "could not be read"));
        return note;
    }

    @Test public void noteIsSavedReopenedExportedAndDeleted() throws Exception {
        IncidentNoteActivity note = openNote();
        // The note field is the first EditText in the window.
        Screens.first(note.getWindow().getDecorView()).setText("10:40 paid Rs 4999 to refund.desk@okbank, ref ****1234");
        ((CheckBox) Screens.find(note, "Save one encrypted note on this phone.")).setChecked(true);
        Screens.click(note, "Save encrypted note");
        Screens.waitFor(() -> Screens.shows(note, "Encrypted note saved on this phone."));

        // A second activity carries no state from the first, so the same text here proves the note
        // was read back from storage.
        IncidentNoteActivity again = openNote();
        assertEquals("10:40 paid Rs 4999 to refund.desk@okbank, ref ****1234",
                Screens.first(again.getWindow().getDecorView()).getText().toString());
        Screens.click(again, "Review and export plain text");
        Screens.press(Screens.dialog(), "Choose export location");
        // The dialog button starts the document picker for a result, and the recorded intent is
        // needed later to answer that request.
        Intent picker = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The file sits under the cache's captures folder so getUriForFile can map it for the
        // captures authority. That call throws IllegalArgumentException for a file outside the
        // authority's configured roots.
        File target = new File(context.getCacheDir(), "captures/incident-note.txt");
        // Made first so the folder exists when the export opens the file for writing.
        target.getParentFile().mkdirs();
        Uri document = FileProvider.getUriForFile(context, "in.valranix.app.captures", target);
        // Answers the picker with RESULT_OK and this URI, as if the user chose it, which starts
        // the write.
        shadowOf(again).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        Screens.waitFor(() -> Screens.shows(again, "Plain-text copy written"));
        // The note follows the header's closing words after a blank line.
        assertTrue(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8)
                .endsWith("not a filed complaint or verified record\n\n10:40 paid Rs 4999 to refund.desk@okbank, ref ****1234"));

        Screens.click(again, "Delete saved note");
        Screens.press(Screens.dialog(), "Delete");
        Screens.waitFor(() -> Screens.shows(again, "Saved note removed."));
        // Once deleted, a fresh store loads the empty string rather than null.
        assertEquals("", new LocalIncidentStore(context).load());
    }

    @Test public void expiredNoteIsRemovedOnOpening() throws Exception {
        // Saving first creates the key under the alias read below, so the written file is sealed
        // with that same key.
        new LocalIncidentStore(context).save("old note");
        // Rewrites the saved note as the store would have eight days ago.
        SecretKey key = (SecretKey) keyStore().getKey("incident_note_v1", null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher makes a fresh random one, read back with getIV below.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD("ValraNix incident v1".getBytes(StandardCharsets.UTF_8));
        // 8 × 86,400,000 ms is 691,200,000 ms, eight days before now.
        byte[] sealed = cipher.doFinal(new JSONObject().put("saved_ms", System.currentTimeMillis() - 8L * 86_400_000)
                .put("text", "old note").toString().getBytes(StandardCharsets.UTF_8));
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "incident_v1.enc"))) {
            // The file is a leading byte of 1, then the IV, then the ciphertext with its GCM tag.
            out.write(1);
            out.write(cipher.getIV());
            out.write(sealed);
        }
        IncidentNoteActivity note = openNote();
        assertEquals("", Screens.first(note.getWindow().getDecorView()).getText().toString());
        assertTrue(!new File(context.getFilesDir(), "incident_v1.enc").exists());
        // Opening removes the expired note from the field, the file and the key alias together.
        assertTrue(!keyStore().containsAlias("incident_note_v1"));
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        // load(null) is required before any lookup on this keystore type.
        keys.load(null);
        return keys;
    }

    @Test public void dataNoticeOpensFromItsScreensAndSaysThatNoLinkIsSet() throws Exception {
        DataNoticeActivity notice = Robolectric.buildActivity(DataNoticeActivity.class).setup().get();
        for (int id : new int[] {R.string.data_notice_title, R.string.data_notice_local, R.string.data_notice_analysis,
                R.string.data_notice_family, R.string.data_notice_sdk, R.string.data_notice_permissions,
                R.string.data_notice_retention, R.string.data_notice_controls}) {
            // shows tries an exact match before a containing one, so each whole string must appear
            // on the screen.
            assertTrue(Screens.shows(notice, notice.getString(id)));
        }
        Screens.click(notice, "Request account deletion");
        // The deletion button leaves this message on the notice screen.
        assertTrue(Screens.shows(notice, notice.getString(R.string.data_notice_missing_delete)));
        Screens.click(notice, "Open privacy policy");
        // Opening the privacy policy ends with the failure message shown on this screen.
        assertTrue(Screens.shows(notice, notice.getString(R.string.data_notice_open_failed)));

        FamilyActivity family = Robolectric.buildActivity(FamilyActivity.class).setup().get();
        // waitFor runs the main looper until the family screen shows its Data notice label.
        Screens.waitFor(() -> Screens.shows(family, "Data notice"));
        Screens.click(family, "Data notice");
        assertEquals(DataNoticeActivity.class.getName(), shadowOf(family).getNextStartedActivity().getComponent().getClassName());
        ImageReviewActivity review = Robolectric.buildActivity(ImageReviewActivity.class).setup().get();
        // The review screen opens a dialog during setup, and its Data notice button starts the
        // notice. The assert after that shows the dialog stays open.
        Screens.press(Screens.dialog(), "Data notice");
        assertEquals(DataNoticeActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Screens.dialog().isShowing());

        // The notice reads the "hindi" flag of "intervention_ui" when built, so a notice built
        // after this write shows its title in Hindi.
        context.getSharedPreferences("intervention_ui", Context.MODE_PRIVATE).edit().putBoolean("hindi", true).apply();
        assertTrue(Screens.shows(Robolectric.buildActivity(DataNoticeActivity.class).setup().get(), "डेटा सूचना"));
    }
}
