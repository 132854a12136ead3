// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScannerOptions (ML Kit's detector is
// native Android code that cannot run on the JVM): the formats a BarcodeScanner looks for.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    /** The Barcode.FORMAT_ constants, or-ed together. */
    final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int more : moreFormats) {
                formats |= more;
            }
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
