/*
 * Tests reading images and QR codes on the device: a camera photo, a picked or shared image
 * arriving in MainActivity, the review screen's consent prompt, retry and result, and
 * LocalImageReader's warnings and limits. draw renders known text lines and QR codes into a PNG,
 * image stores one under the cache captures folder as a content uri, review accepts the read
 * prompt and waits for a final state, and use ticks the check box and returns the result intent.
 * Results are passed back by hand with receiveResult, from review to CapturePhotoActivity or
 * MainActivity and from capture to MainActivity.
 */
package in.valranix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ImageCheckTest {
    /**
     * UPI payment link with payee address refund.desk@okbank, drawn as a QR code and expected back
     * in the main message.
     */
    private static final String PAYMENT = "upi://pay?pa=refund.desk@okbank&pn=Refund%20Desk&am=4999";
    private final Context context = RuntimeEnvironment.getApplication();

    /** Black text lines and QR codes on white, as a PNG. */
    private static void draw(OutputStream out, String[] lines, String... codes) throws Exception {
        // Codes sit three to a row, so rows rounds up: 9 codes give (9+2)/3 = 3 rows, 1 gives 1,
        // none gives 0.
        int rows = (codes.length + 2) / 3;
        // Width 1200 holds three 360-pixel codes at 390-pixel steps from x 30, the last ending at
        // 1170. Height is an 80-pixel margin plus 70 per text line and 420 per code row; two lines
        // and no codes give 220.
        Bitmap bitmap = Bitmap.createBitmap(1200, 80 + 70 * lines.length + 420 * rows, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(44);
        // Text baselines start at y 80 and step by 70.
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 40, 80 + 70 * i, paint);
        for (int i = 0; i < codes.length; i++) {
            BitMatrix matrix = new QRCodeWriter().encode(codes[i], BarcodeFormat.QR_CODE, 360, 360);
            // Code i sits in column i%3 and row i/3; with no text lines, code 4 lands at left
            // 30+390 = 420 and top 40+420 = 460.
            int left = 30 + 390 * (i % 3), top = 40 + 70 * lines.length + 420 * (i / 3);
            for (int x = 0; x < 360; x++) {
                // Only dark modules are painted, since the bitmap is already white.
                for (int y = 0; y < 360; y++) if (matrix.get(x, y)) bitmap.setPixel(left + x, top + y, Color.BLACK);
            }
        }
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    /** An image the phone holds, as a content uri of the capture provider. */
    private Uri image(String name, String[] lines, String... codes) throws Exception {
        // Files go under the cache captures folder, which the in.valranix.app.captures provider
        // serves; the photo test later expects that folder empty.
        File file = new File(context.getCacheDir(), "captures/" + name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) { draw(out, lines, codes); }
        return FileProvider.getUriForFile(context, "in.valranix.app.captures", file);
    }

    /** Agrees to reading, waits for it and returns the review screen. */
    private ImageReviewActivity review(Intent intent) throws Exception {
        // The intent must name ImageReviewActivity before the activity is built from it.
        assertEquals(ImageReviewActivity.class.getName(), intent.getComponent().getClassName());
        ImageReviewActivity review = Robolectric.buildActivity(ImageReviewActivity.class, intent).setup().get();
        Screens.press(Screens.dialog(), "Read image");
        // Waiting ends on any final state: reading incomplete, content recovered, or the retry
        // offer.
        Screens.waitFor(() -> Screens.shows(review, "Reading incomplete") || Screens.shows(review, "Content recovered")
                || review.findViewById(android.R.id.content) != null && Screens.shows(review, "Retry reading"));
        return review;
    }

    /**
     * Ticks the check box before using the content, and requires RESULT_OK with a result intent.
     */
    private static Intent use(ImageReviewActivity review) {
        ((CheckBox) Screens.find(review, "I checked the extracted content")).setChecked(true);
        Screens.click(review, "Use reviewed content");
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        return shadowOf(review).getResultIntent();
    }

    @Test public void photoOfAMessageComesBackAsEditableText() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(main, "Image / QR");
        // Entry 0 of the Image / QR list takes a photo; entry 1 opens the document picker.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent toCapture = shadowOf(main).getNextStartedActivityForResult().intent;
        CapturePhotoActivity capture = Robolectric.buildActivity(CapturePhotoActivity.class, toCapture).setup().get();
        Screens.click(capture, "Open camera");
        Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The PNG is written to the camera intent's output uri, then RESULT_OK is reported.
        try (OutputStream out = context.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            draw(out, new String[] {"Your electricity will be cut", "tonight. Call 9876543210 now"});
        }
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
        Intent toReview = shadowOf(capture).getNextStartedActivityForResult().intent;
        ImageReviewActivity review = review(toReview);
        assertTrue(Screens.first(review.getWindow().getDecorView()).getText().toString().contains("electricity"));
        // Once the reviewed result returns, capture finishes and the captures folder is empty, so
        // the photo is not kept.
        shadowOf(capture).receiveResult(toReview, Activity.RESULT_OK, use(review));
        assertTrue(capture.isFinishing());
        assertEquals(0, new File(context.getCacheDir(), "captures").listFiles().length);
        // Capture's result goes on to main, which fills the message and marks its source as
        // reviewed image text.
        shadowOf(main).receiveResult(toCapture, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertTrue(Screens.text(main, R.id.message).contains("electricity will be cut"));
        assertTrue(Screens.text(main, R.id.input_source).startsWith("Reviewed image text"));
    }

    @Test public void chosenPaymentQrShowsItsSummaryAndReturnsItsContent() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(main, "Image / QR");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(image("qr.png", new String[0], PAYMENT)));
        Intent toReview = shadowOf(main).getNextStartedActivityForResult().intent;
        ImageReviewActivity review = review(toReview);
        // The summary names the UPI ID taken from pa and labels the request unverified.
        assertTrue(Screens.shows(review, "UPI payment request — unverified\nUPI ID: refund.desk@okbank"));
        shadowOf(main).receiveResult(toReview, Activity.RESULT_OK, use(review));
        // The returned text stays marked unverified and keeps the full link.
        assertTrue(Screens.text(main, R.id.message).contains("QR content (unverified):\n" + PAYMENT));
    }

    @Test public void sharedImageReachesReviewAndDecliningReadsNothing() throws Exception {
        Uri shared = image("shared.png", new String[] {"KYC pending, account blocked"});
        // A shared image arrives as EXTRA_STREAM on ACTION_SEND; main forwards that uri unchanged
        // to review.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, shared)).setup().get();
        Intent toReview = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(shared, toReview.getData());
        ImageReviewActivity review = Robolectric.buildActivity(ImageReviewActivity.class, toReview).setup().get();
        // Declining finishes the review, leaves the text empty and keeps the waiting message.
        Screens.press(Screens.dialog(), "Not now");
        assertTrue(review.isFinishing());
        assertEquals("", Screens.first(review.getWindow().getDecorView()).getText().toString());
        assertTrue(Screens.shows(review, "Waiting for your permission"));
    }

    @Test public void retryAfterATimeoutShowsOnlyTheNewReading() throws Exception {
        // slow.png becomes a hard link to a named pipe, so opening it blocks the reader until the
        // pipe is opened for writing.
        File captures = new File(context.getCacheDir(), "captures"), slow = new File(captures, "slow.png"), pipe = new File(captures, "pipe");
        image("ready.png", new String[] {"KYC pending, account blocked"});
        // mkfifo must exit with 0 for the blocking setup to exist.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Files.createLink(slow.toPath(), pipe.toPath());
        ImageReviewActivity review = Robolectric.buildActivity(ImageReviewActivity.class, new Intent()
                .setData(FileProvider.getUriForFile(context, "in.valranix.app.captures", slow))).setup().get();
        Screens.press(Screens.dialog(), "Read image");
        // Moving main-looper time 35 seconds ahead lets the read time out so the retry button
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        Screens.click(review, "Retry reading this image");
        // The timed-out read still waits on the pipe; the retry finds the image in its place.
        Files.move(new File(captures, "ready.png").toPath(), slow.toPath(), StandardCopyOption.ATOMIC_MOVE);
        // Opening and closing the pipe for writing releases the first read with empty input; the
        // thread is a daemon so a stuck open cannot keep the JVM alive.
        Thread writer = new Thread(() -> { try { new FileOutputStream(pipe).close(); } catch (IOException ignored) { } });
        writer.setDaemon(true);
        writer.start();
        // Recovered content proves the retry's reading is shown, not the stale first read.
        Screens.waitFor(() -> !Screens.shows(review, "Reading Hindi/English text"));
        assertTrue(Screens.shows(review, "Content recovered"));
    }

    @Test public void nonContentImageIsRefused() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.png"))).setup().get();
        assertEquals("Choose or share one image file. Remote image links are not opened.", Screens.text(main, R.id.status));
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
    }

    @Test public void readerWarnsOfAUpiIdMismatchAndRefusesMoreThanEightQrCodes() throws Exception {
        LocalImageReader.Reading reading = new LocalImageReader().read(context.getContentResolver(),
                image("mismatch.png", new String[] {"Pay the fee to shop.kart@okaxis"}, PAYMENT));
        assertTrue(reading.text, reading.text.startsWith("UPI ID MISMATCH — image text shows shop.kart@okaxis"));
        assertTrue(reading.incomplete);
        String[] nine = new String[9];
        // Nine distinct links in three rows exceed the eight-code limit, so read throws
        // IOException.
        for (int i = 0; i < 9; i++) nine[i] = "https://example.com/" + i;
        IOException refused = assertThrows(IOException.class, () -> new LocalImageReader()
                .read(context.getContentResolver(), image("nine.png", new String[0], nine)));
        assertTrue(refused.getMessage().startsWith("More than eight QR codes found"));
    }
}
