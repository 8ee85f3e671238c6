/*
 * Reads a shared image and turns it into text for a later check. `read` copies the content URI
 * into memory with a size cap, decodes a downsampled bitmap and applies EXIF orientation. It then
 * runs Latin OCR, Devanagari OCR and a QR scanner in parallel. It merges the chosen OCR text with
 * each decoded QR payload and warns when a single UPI ID in the text differs from a single QR
 * payee. `cancel` may be called from another thread while `read` runs; it sets a shared flag that
 * `read` polls between steps and closes the stream that `read` is blocked on.
 */
package in.valranix.app;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LocalImageReader {
    /**
     * 12 * 1024 * 1024 = 12,582,912 bytes, checked chunk by chunk while streaming, so an oversized
     * image fails before it is fully buffered.
     */
    static final int MAX_BYTES = 12 * 1024 * 1024;
    /**
     * Matches an ID-like token: 1 to 128 of letters, digits, dot, underscore or hyphen, then @,
     * then 1 to 64 letters, digits, dots or hyphens, in any case. The lookarounds stop a match
     * from starting or ending inside a longer run of those characters.
     */
    private static final Pattern UPI_ID = Pattern.compile(
            "(?i)(?<![A-Z0-9._-])[A-Z0-9._-]{1,128}@[A-Z0-9.-]{1,64}(?![A-Z0-9.-])");
    /**
     * Multiline mode lets ^ and $ match at each line of a QR summary, so group 1 is whatever
     * follows "UPI ID: " on its own line.
     */
    private static final Pattern QR_PAYEE = Pattern.compile("(?m)^UPI ID: ([^\\r\\n]+)$");
    /**
     * Set only by cancel() and never cleared, so once cancel() has run, every later read on this
     * instance fails at its first check.
     */
    private volatile boolean cancelled;
    /**
     * The stream read() is currently consuming, exposed so cancel() can close it; null outside the
     * copy loop.
     */
    private volatile InputStream active;

    /**
     * Result of one read; incomplete is set whenever orientation, OCR, QR decoding or the text
     * amount leave the result open to doubt.
     */
    static final class Reading {
        final Bitmap image; final String text; final String qrSummary; final boolean incomplete;
        Reading(Bitmap image, String text, String qrSummary, boolean incomplete) {
            this.image = image; this.text = text; this.qrSummary = qrSummary; this.incomplete = incomplete;
        }
    }

    void cancel() {
        cancelled = true;
        final InputStream input = active;
        if (input != null) {
            // Closing on a separate daemon thread keeps the caller from waiting on close(); the
            // close makes a read() blocked in the copy loop fail.
            final Thread closer = new Thread(() -> {
                try { input.close(); } catch (IOException ignored) {}
            }, "image-stream-close");
            closer.setDaemon(true);
            closer.start();
        }
    }

    /**
     * Blocks for up to 25 seconds on the recognizers; Tasks.await requires this to run off the
     * main thread. Any failure or cancellation surfaces as an exception.
     */
    Reading read(ContentResolver resolver, Uri uri) throws Exception {
        if (uri == null || !"content".equals(uri.getScheme())) {
            throw new IOException("Choose or share an image file.");
        }
        byte[] bytes;
        try (InputStream input = resolver.openInputStream(uri);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException("Image access is unavailable. Choose it again.");
            active = input;
            checkCancelled();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) != -1) {
                checkCancelled();
                // Checked before writing, e.g. 12,570,000 bytes already held plus a full
                // 16,384-byte chunk is 12,586,384, which exceeds the cap and throws.
                if (output.size() + read > MAX_BYTES) {
                    throw new IOException("Image exceeds 12 MB. Choose a smaller screenshot.");
                }
                output.write(buffer, 0, read);
            }
            bytes = output.toByteArray();
        } finally { active = null; }
        checkCancelled();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the header; when the bytes are not a decodable image the width and height
        // stay non-positive and are rejected below.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // The pixel limit is checked in long arithmetic: 16000 x 2500 = 40,000,000 passes, while
        // 7000 x 6000 = 42,000,000 is rejected.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth > 16000 || bounds.outHeight > 16000
                || (long) bounds.outWidth * bounds.outHeight > 40_000_000L) {
            throw new IOException("Image is unreadable or too large. Choose a clear PNG, JPEG or WebP screenshot.");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits 3072 after integer division, e.g.
        // 8000 wide gives 8000, then 4000, then 2000, so the factor is 4.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 3072) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) throw new IOException("This image format could not be read. Try a PNG or JPEG screenshot.");
        boolean incomplete = false;
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(bytes));
            Matrix matrix = new Matrix();
            // The mirror is applied before the rotation, and the bitmap is copied only when the
            // combined matrix actually changes it.
            if (exif.isFlipped()) matrix.postScale(-1, 1);
            matrix.postRotate(exif.getRotationDegrees());
            if (!matrix.isIdentity()) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (IOException orientationUnknown) {
            // EXIF orientation is advisory only; the unrotated image is still read, but the result is marked incomplete.
            incomplete = true;
        }
        checkCancelled();

        // Declared outside the try so the finally block closes only the clients that were actually
        // created.
        TextRecognizer latin = null; TextRecognizer hindi = null; BarcodeScanner scanner = null;
        try {
            latin = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            hindi = TextRecognition.getClient(new DevanagariTextRecognizerOptions.Builder().build());
            scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
            // Rotation 0 because the bitmap has already been turned upright above.
            InputImage image = InputImage.fromBitmap(bitmap, 0);
            Task<Text> englishTask = latin.process(image);
            Task<Text> hindiTask = hindi.process(image);
            Task<List<Barcode>> qrTask = scanner.process(image);
            // whenAllComplete finishes when every task has succeeded or failed, so one failing
            // recognizer does not block the others; exceeding 25 seconds throws instead.
            Tasks.await(Tasks.whenAllComplete(englishTask, hindiTask, qrTask),
                    25, TimeUnit.SECONDS);
            checkCancelled();
            incomplete |= !englishTask.isSuccessful() || !hindiTask.isSuccessful() || !qrTask.isSuccessful();
            String english = englishTask.isSuccessful() ? englishTask.getResult().getText() : "";
            String hindiText = hindiTask.isSuccessful() ? hindiTask.getResult().getText() : "";
            // Devanagari output wins if it holds any character in U+0900 to U+097F, or if the
            // Latin text is blank; otherwise the Latin text is used.
            String text = hindiText.matches("(?s).*[\\u0900-\\u097f].*") || english.trim().isEmpty()
                    ? hindiText : english;
            StringBuilder combined = new StringBuilder(text.trim());
            StringBuilder qrSummary = new StringBuilder();
            // Insertion order is kept and identical raw values from repeated QR codes collapse
            // into one.
            LinkedHashSet<String> payloads = new LinkedHashSet<>();
            List<String> qrPayeeIds = new ArrayList<>();
            if (qrTask.isSuccessful()) {
                for (Barcode barcode : qrTask.getResult()) {
                    String value = barcode.getRawValue();
                    if (value == null || value.length() > QrPreview.MAX_PAYLOAD) {
                        incomplete = true;
                        continue;
                    }
                    payloads.add(value);
                    // Counts distinct payloads only, so the ninth different QR aborts the whole
                    // read.
                    if (payloads.size() > 8) {
                        throw new IOException("More than eight QR codes found. Crop to the message or QR you want to check.");
                    }
                }
            }
            for (String value : payloads) {
                QrPreview preview = QrPreview.parse(value);
                incomplete |= preview.malformed;
                qrSummary.append(preview.summary).append("\n\n");
                // Payees come only from well-formed payment QRs, parsed back out of the summary
                // text.
                if (preview.paymentRequest && !preview.malformed) {
                    Matcher qrPayee = QR_PAYEE.matcher(preview.summary);
                    // The same payee in several QR codes counts once, ignoring case.
                    if (qrPayee.find() && qrPayeeIds.stream().noneMatch(qrPayee.group(1).trim()::equalsIgnoreCase)) {
                        qrPayeeIds.add(qrPayee.group(1).trim());
                    }
                }
                if (combined.length() > 0) combined.append("\n\n");
                combined.append("QR content (unverified):\n").append(QrPreview.visible(value));
            }
            List<String> textPayeeIds = extractUpiIds(text);
            // Fires only for exactly one ID on each side, e.g. text "shop@bank" and QR
            // "sh0p@bank"; two IDs in the text skip the comparison.
            if (textPayeeIds.size() == 1 && qrPayeeIds.size() == 1
                    && !textPayeeIds.get(0).equalsIgnoreCase(qrPayeeIds.get(0))) {
                String warning = "UPI ID MISMATCH — image text shows "
                        + QrPreview.visible(textPayeeIds.get(0)) + " but the QR decodes to "
                        + QrPreview.visible(qrPayeeIds.get(0))
                        + ". OCR may have misread a character. Check both against the original and do not pay until the difference is resolved. The QR's claimed name is not verified.";
                incomplete = true;
                qrSummary.insert(0, warning + "\n\n");
                combined.insert(0, warning + "\n\n");
            }
            // Without a QR, fewer than 8 non-space characters, such as "Pay 50", is too little
            // text to judge.
            if (payloads.isEmpty() && text.replaceAll("\\s", "").length() < 8) incomplete = true;
            if (combined.toString().trim().isEmpty()) {
                throw new IOException("No readable text or QR content was recovered. Choose a clearer image or paste the text. No safety result is available.");
            }
            return new Reading(bitmap, combined.toString(),
                    qrSummary.length() == 0 ? "No QR was decoded. A missed or unreadable QR is still possible." : qrSummary.toString(),
                    incomplete);
        } finally {
            // Runs on every exit path, including timeout and cancellation, releasing each
            // recognizer that was opened.
            if (latin != null) latin.close();
            if (hindi != null) hindi.close();
            if (scanner != null) scanner.close();
        }
    }

    private void checkCancelled() throws IOException {
        // Interruption is honoured as well, so the owning thread can stop the read without calling
        // cancel().
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new IOException("Image reading cancelled.");
        }
    }

    /**
     * Collects ID-like tokens in order of appearance, keeping the first spelling of IDs that
     * differ only in case: "a.b@bank A.B@BANK" yields one entry.
     */
    private static List<String> extractUpiIds(String value) {
        List<String> ids = new ArrayList<>();
        Matcher match = UPI_ID.matcher(value == null ? "" : value);
        while (match.find()) {
            String id = match.group();
            boolean duplicate = false;
            for (String existing : ids) duplicate |= existing.toLowerCase(Locale.ROOT)
                    .equals(id.toLowerCase(Locale.ROOT));
            if (!duplicate) ids.add(id);
        }
        return ids;
    }
}
