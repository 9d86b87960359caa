// Stand-in for ML Kit's text recognition entry (com.google.mlkit.vision.text.TextRecognition).
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

/** Hands out recognisers. */
public class TextRecognition {
    /** The Chinese recogniser reads simplified Chinese and Latin script. */
    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        return new TextRecognizer("chi_sim+eng");
    }
}
