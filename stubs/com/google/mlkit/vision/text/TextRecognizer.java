// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizer: reads the image with Debian's
// tesseract-ocr in the options' language, from a temporary PPM copy of its pixels.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public final class TextRecognizer implements java.io.Closeable {
    private final String language;

    TextRecognizer(String language) { this.language = language; }

    public Task<Text> process(InputImage image) {
        return Task.run(() -> {
            File picture = File.createTempFile("ocr", ".ppm");
            try {
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(picture))) {
                    out.write(("P6\n" + image.width + " " + image.height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                    for (int pixel : image.pixels) {
                        out.write(pixel >> 16);
                        out.write(pixel >> 8);
                        out.write(pixel);
                    }
                }
                Process tesseract = new ProcessBuilder("tesseract", picture.getPath(), "stdout", "-l", language)
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (!tesseract.waitFor(20, TimeUnit.SECONDS) || tesseract.exitValue() != 0) {
                    tesseract.destroyForcibly();
                    throw new IllegalStateException("Text recognition failed");
                }
                return new Text(text.strip());
            } finally {
                picture.delete();
            }
        });
    }

    /**
     * Frees nothing, and process keeps working afterwards, whereas a closed ML Kit recognizer
     * fails later calls.
     */
    @Override public void close() {}
}
