// Stand-in for ML Kit's on-device text recogniser (com.google.mlkit.vision.text.TextRecognizer):
// hands the image on to Tesseract (net.sourceforge.tess4j with Debian's tesseract-ocr and its
// language data, or the tessdata folder TESSDATA_PREFIX names).
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sourceforge.tess4j.Tesseract;

/** Recognises the text of an image on a background thread. */
public class TextRecognizer {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "text-recognizer");
        thread.setDaemon(true);
        return thread;
    });

    private final String languages;

    TextRecognizer(String languages) {
        this.languages = languages;
    }

    public Task<Text> process(InputImage image) {
        return new Task<>(WORKER, () -> {
            Tesseract tesseract = new Tesseract();
            String data = System.getenv("TESSDATA_PREFIX");
            tesseract.setDatapath(data != null ? data : "/usr/share/tesseract-ocr/5/tessdata");
            tesseract.setLanguage(languages);
            return new Text(tesseract.doOCR(image.getBufferedImage()).trim());
        });
    }

    /** Each process call makes its own Tesseract, so there is nothing held to release. */
    public void close() {
    }
}
