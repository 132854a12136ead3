package at.norrador.capticket

/**
 * States of the ticket scanner
 */
enum class SCANSTATUS {
    /**
     * Indicates the scanner is scanning but no barcode was scanned yet
     */
    SCANNING,

    /**
     * Indicates that the last barcode was valid
     */
    VALID,

    /**
     * Indicates that the last barcode was invalid
     */
    INVALID,

    /**
     * Indicates that the last barcode was ready for verification
     */
    VERIFICATION,
    /**
     * Indicated the scanner is ready for scanning
     */
    READY,

    /**
     * Indicates that no internet connection is available
     */
    OFFLINE,
    /**
     * Indicates the Imager is scanning
     */
    IMAGERSCANNING,

    /**
     * Indicates that a scan is in progress
     */
    SCANINPROGRESS,

    /**
     * Indicates that the camera is scanning
     */
    CAMERASCANNING
}
