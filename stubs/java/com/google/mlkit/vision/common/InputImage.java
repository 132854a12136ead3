// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (ML Kit's detector is native
// Android code that cannot run on the JVM): an android.media.Image for BarcodeScanner.
package com.google.mlkit.vision.common;

import android.media.Image;

public class InputImage {
    private final Image mediaImage;

    private InputImage(Image mediaImage) {
        this.mediaImage = mediaImage;
    }

    /**
     * The rotation is not kept: the stand-in camera's frames are upright, and the scanner decodes
     * the image as it is.
     */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(image);
    }

    public Image getMediaImage() {
        return mediaImage;
    }
}
