// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizerOptionsInterface: names the
// script, as the tesseract language that reads it.
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
    String tesseractLanguage();
}
