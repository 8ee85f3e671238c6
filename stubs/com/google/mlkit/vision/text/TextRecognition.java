// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition.
package com.google.mlkit.vision.text;

public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        // ML Kit's options interface has no tesseractLanguage method; only these stubs define it.
        return new TextRecognizer(options.tesseractLanguage());
    }
}
