// Stand-in for ML Kit's Devanagari-script text recognizer options.
package com.google.mlkit.vision.text.devanagari;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public final class DevanagariTextRecognizerOptions implements TextRecognizerOptionsInterface {
    private DevanagariTextRecognizerOptions() {}

    // Like ML Kit's Devanagari model, it reads Latin script as well.
    @Override public String tesseractLanguage() { return "eng+hin"; }

    public static final class Builder {
        public DevanagariTextRecognizerOptions build() { return new DevanagariTextRecognizerOptions(); }
    }
}
