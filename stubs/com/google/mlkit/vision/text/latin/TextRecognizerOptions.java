// Stand-in for ML Kit's Latin-script text recognizer options.
package com.google.mlkit.vision.text.latin;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public final class TextRecognizerOptions implements TextRecognizerOptionsInterface {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {}

    /**
     * ML Kit's Latin options have no such method; this gives English alone.
     */
    @Override public String tesseractLanguage() { return "eng"; }
}
