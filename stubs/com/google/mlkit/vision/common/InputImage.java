// Stand-in for ML Kit's image input (com.google.mlkit.vision.common.InputImage): the image file
// decoded for Tesseract.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** A decoded image to recognise. */
public class InputImage {
    private final BufferedImage image;

    private InputImage(BufferedImage image) {
        this.image = image;
    }

    public static InputImage fromFilePath(Context context, Uri imageUri) throws IOException {
        BufferedImage image = ImageIO.read(new File(imageUri.getPath()));
        if (image == null) {
            throw new IOException("Not a decodable image: " + imageUri);
        }
        return new InputImage(image);
    }

    public BufferedImage getBufferedImage() {
        return image;
    }
}
