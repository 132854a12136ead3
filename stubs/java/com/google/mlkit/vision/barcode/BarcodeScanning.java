// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning (ML Kit's detector is native
// Android code that cannot run on the JVM): hands out the ZXing-based BarcodeScanner.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
