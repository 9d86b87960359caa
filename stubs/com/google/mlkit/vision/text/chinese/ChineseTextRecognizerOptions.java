// Stand-in for ML Kit's Chinese text recognition options
// (com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions).
package com.google.mlkit.vision.text.chinese;

/** Chooses the Chinese (and Latin) script recogniser. */
public class ChineseTextRecognizerOptions {
    private ChineseTextRecognizerOptions() {
    }

    public static class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
