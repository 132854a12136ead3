// Stand-in for ML Kit's com.google.mlkit.vision.barcode.Barcode (its detector is native Android code
// that cannot run on the JVM): a code that BarcodeScanner found with ZXing.
package com.google.mlkit.vision.barcode;

public class Barcode {
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;
    private final int format;

    Barcode(String rawValue, int format) {
        this.rawValue = rawValue;
        this.format = format;
    }

    /** The code's content as text. */
    public String getRawValue() {
        return rawValue;
    }

    /** One of the FORMAT_ constants. */
    public int getFormat() {
        return format;
    }
}
