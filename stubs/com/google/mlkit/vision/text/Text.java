// Stand-in for ML Kit's text recognition result (com.google.mlkit.vision.text.Text).
package com.google.mlkit.vision.text;

/** The recognised text, lines separated by newlines. */
public class Text {
    private final String text;

    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
