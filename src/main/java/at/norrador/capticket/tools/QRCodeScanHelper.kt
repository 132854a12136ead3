package at.norrador.capticket.tools

import android.annotation.SuppressLint
import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Scans barcodes with the camera using ML Kit
 *
 * A second barcode format can be scanned in addition to the first one.
 */
internal class QRCodeScanHelper (
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val cameraView: PreviewView
){

    /**
     * Barcodetype to be scanned (default = Barcode.FORMAT_QR_CODE)
     */
    var barcodeFormat: Int = Barcode.FORMAT_QR_CODE

    /**
     * Sets a second Barcodetype to be scanned in addition
     */
    var secondFormat: Int? = null

    /**
     * When this is null, scan results are dropped.
     */
    var observer: QRCodeScanObserver? = null

    private var cameraExecutor: ExecutorService? = null

    interface QRCodeScanObserver {
        /**
         * Called with the first Barcode or QR-Code found in a camera frame
         */
        fun qrCodeScanned(result: Barcode)
    }

    /**
     * Reading imageProxy.image uses CameraX's experimental image access, so the lint opt-in check
     * is suppressed.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private fun createBarcodeScanner(): ImageAnalysis.Analyzer {

        return ImageAnalysis.Analyzer { imageProxy ->

            val mediaImage = imageProxy.image

            // Only frames that carry a media image are analysed; the others are closed at once.
            if (mediaImage != null) {
                val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
                // A new client is built for every frame, and closed with it, so changes to
                // barcodeFormat or secondFormat take effect on the next frame.
                val scanner = getScanner()

                // Only the first barcode of a frame is reported, and failures are ignored. The
                // frame must be closed when processing completes, because
                // STRATEGY_KEEP_ONLY_LATEST delivers no new frame until then.
                scanner.process(image)
                    .addOnSuccessListener { barcodes ->
                        observer?.qrCodeScanned(barcodes.firstOrNull() ?: return@addOnSuccessListener)
                    }
                    .addOnFailureListener { }
                    .addOnCompleteListener { imageProxy.close(); scanner.close() }
            } else imageProxy.close()
        }
    }

    private fun createAnalyzer(): ImageAnalysis {
        val analysis = ImageAnalysis
            .Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        // Analysis runs on its own thread, so ML Kit processing never blocks the main thread. The
        // thread of an earlier start ends here or in stopCamera.
        cameraExecutor?.shutdown()
        val cameraExecutor = Executors.newSingleThreadExecutor()
        this.cameraExecutor = cameraExecutor

        analysis.setAnalyzer(cameraExecutor, createBarcodeScanner())
        return analysis
    }

    private fun createImagePreview(): Preview {
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(cameraView.surfaceProvider)
        return preview
    }

    private fun getOptions(): BarcodeScannerOptions {
        // If secondFormat is set, both formats are scanned; otherwise only barcodeFormat is.
        val options =   secondFormat?.let {
            BarcodeScannerOptions.Builder().setBarcodeFormats(barcodeFormat, it)
                .build()
        }

        return options ?: BarcodeScannerOptions.Builder().setBarcodeFormats(barcodeFormat).build()

    }

    /**
     * Creates a scanner client for the configured barcode formats
     */
    private fun getScanner() = BarcodeScanning.getClient(getOptions())

    fun startCamera() {

        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        // The provider is used on the main executor once it is ready, which is where CameraX
        // expects binding to happen.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // Unbinding first lets startCamera be called again without binding the use cases
            // twice.
            cameraProvider.unbindAll()

            cameraProvider.bindToLifecycle(
                lifecycleOwner, cameraSelector, createImagePreview(), createAnalyzer()
            )

        }, ContextCompat.getMainExecutor(context))
    }

    fun stopCamera() {

        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            // This unbinds every use case bound to the process-wide provider, not only the ones
            // bound by this helper.
            cameraProvider.unbindAll()
            cameraExecutor?.shutdown()

        }, ContextCompat.getMainExecutor(context))
    }
}
