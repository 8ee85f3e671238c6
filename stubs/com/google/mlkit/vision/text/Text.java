// Stand-in for ML Kit's com.google.mlkit.vision.text.Text: the recognised text.
package com.google.mlkit.vision.text;

public final class Text {
    private final String text;

    Text(String text) { this.text = text; }

    public String getText() { return text; }
}
