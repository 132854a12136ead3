package at.norrador.capticket

/**
 * The BARCODE_INPUT_* values must stay distinct, because they tell the input source apart.
 */
object GLOBALS {

    /**
     * Indicates that the barcode was read from the Keyboard
     */
    const val BARCODE_INPUT_KEYBOARD = 0
    /**
     * Indicates that the barcode was read from the internal Camera
     */
    const val BARCODE_INPUT_INTERNAL_CAM = 1
    /**
     * Indicates that the barcode was read from the Imager
     */
    const val BARCODE_INPUT_IMAGER = 2

    /**
     * Wildcard Prefix for scanning multiple Barcodes
     */
    const val WILDCARD_PREFIX = "*"

    /**
     * Scanner model used on Android 11
     */
    const val ANDROID_11_SCANNER_MODEL = "NLS-NFT10"

    /**
     * Check result codes
     */
    const val CR_OKAY = 0x00
    /**
     * The CR_* codes are distinct values from 0x00 to 0x04, and only CR_OKAY is zero.
     */
    const val CR_EMGD = 0x01
    const val CR_MANU = 0x02
    const val CR_EXTD = 0x03
    const val CR_EELR = 0x04
}
