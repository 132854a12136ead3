package at.norrador.capticket

/**
 * Indicator what type of barcodes scanners to enable on the Device
 * to scan for tickets
 */
enum class BARCODES {
    /**
     * Each is-property below tests exactly one constant, so at most one of them is true for a
     * value.
     */
    BARCODE_CAPCORN_QRCODE,
    BARCODE_SKIDATA_1D,
    BARCODE_QRCODE,
    /**
     * Only this value selects a scanner that reads barcodes and QR codes together.
     */
    QRCODE_OR_BARCODE;

    /**
     * Is used when a scanner is to used that can handle Barcodes
     * and QR-Codes simultaneously
     */
    val isBarcodeOrQRCode: Boolean
        get() = this == QRCODE_OR_BARCODE
    /**
     * Is used when a scanner is to be used that can only handle QR-Codes
     */
    val isBarcodeQRCode: Boolean
        get() = this == BARCODE_QRCODE
    /**
     * Is used when a scanner is to be used that can only handle Barcodes
     */
    val isBarcodeSkidata1D: Boolean
        get() = this == BARCODE_SKIDATA_1D
    /**
     * Is used when a scanner is to be used that can only handle QR-Codes
     */
    val isCapcornQRCode: Boolean
        get() = this == BARCODE_CAPCORN_QRCODE
}
