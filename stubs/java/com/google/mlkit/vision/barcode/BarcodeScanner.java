// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner (its detector is native
// Android code that cannot run on the JVM): decodes the image's luminance with ZXing, for QR codes
// and ITF barcodes as the options allow.
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {
    private final BarcodeScannerOptions options;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    /**
     * Decodes the image on the calling thread; the returned Task is complete, and its listeners
     * (without an executor) run on the main thread. It holds at most one barcode.
     */
    public Task<List<Barcode>> process(InputImage image) {
        TaskCompletionSource<List<Barcode>> result = new TaskCompletionSource<>();
        try {
            result.setResult(decode(image.getMediaImage()));
        } catch (RuntimeException e) {
            result.setException(e);
        }
        return result.getTask();
    }

    /** The stand-in holds nothing to release. */
    public void close() {
    }

    private List<Barcode> decode(Image image) {
        List<BarcodeFormat> formats = new ArrayList<>();
        if ((options.formats & Barcode.FORMAT_QR_CODE) != 0) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        if ((options.formats & Barcode.FORMAT_ITF) != 0) {
            formats.add(BarcodeFormat.ITF);
        }
        // ZXing would try every format for an empty list.
        if (formats.isEmpty()) {
            return Collections.emptyList();
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        // The Y plane (the first) is the luminance of a YUV_420_888 image.
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                luminance[y * width + x] = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride());
            }
        }
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        try {
            Result found = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            int format =
                    found.getBarcodeFormat() == BarcodeFormat.QR_CODE ? Barcode.FORMAT_QR_CODE : Barcode.FORMAT_ITF;
            return Collections.singletonList(new Barcode(found.getText(), format));
        } catch (NotFoundException e) {
            return Collections.emptyList();
        }
    }
}
