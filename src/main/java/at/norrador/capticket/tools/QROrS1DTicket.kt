package at.norrador.capticket.tools

import at.norrador.capticket.GLOBALS
import java.util.Date

/**
 * Object to carry the most important information after a "ticket" (barcode/qrcode) has been scanned
 */
class QROrS1DTicket
/**
 * Parsing runs in init, so every result field is final once construction returns. An empty imag
 * throws in parseImage.
 */
constructor(imag: String, fprefix: String, hasInternetConnection: Boolean) {
    /**
     * Error-Code (Negative values mean an Error)
     */
    var errorCode: Int = 0

    /**
     * Indicator that the given barcode is a valid barcode
     */
    var parsedOK: Boolean = false

    /**
     * Error-Message
     */
    var errorMessage: String = ""

    /**
     * Info-Message
     */
    var infoMessage: String = ""

    /**
     * Sub-Info-Message
     */
    var subInfo: String = ""

    /**
     * Foreign Prefix (Used in the constructor to determine if barcode is foreign)
     */
    var foreignPrefix: String = ""

    /**
     * Wildcard Prefix is set, if the foreign Prefix = "*"
     */
    var isWildcardPrefix : Boolean = false

    /**
     * The given-in barcode to be checked
     */
    var imag: String = ""

    /**
     * Is set to TRUE when foreignPrefix matches the barcode
     */
    var foreignPrefixMatches: Boolean = false

    init {
        errorMessage = ""
        infoMessage = ""
        subInfo = ""
        foreignPrefix = ""

        foreignPrefix = fprefix
        //set if foreignPrefix is wildcard
        isWildcardPrefix = (fprefix==GLOBALS.WILDCARD_PREFIX)

        this.imag = imag
        // An empty prefix never matches, although startsWith("") would be true for every barcode.
        foreignPrefixMatches = this.foreignPrefix != "" && this.imag.startsWith(this.foreignPrefix)
        parseImage( hasInternetConnection)
    }

    private fun isDateValid(eyear: Int, emonth: Int, eday: Int): Boolean {
        val iday: Int
        val imonth: Int
        val t: Int
        val t2: Int
        val now = Date()
        // maps the two-bit year of the barcode onto the current four-year cycle (current year = 2)
        val factors = intArrayOf(0, 1, 2, 3)
        // Date.year counts from 1900. Example: if the current year mod 4 is 1, the year bits 1→2
        // (this year), 2→3 (next year), 0→1 (last year) and 3→0.
        val i = (now.year + 1900) % 4
        factors[i] = 2
        factors[(i+1) % 4] = 3
        factors[(i+2) % 4] = 0
        factors[(i+3) % 4] = 1

        // Date.month is zero-based, and date is the day of the month.
        imonth = now.month + 1
        iday = now.date

        // For today, 5 March, t = 20305. An expiry of 10 Feb in this year's bits gives t2 = 20210,
        // which is expired. The expiry day itself is still valid, next year is always valid, and
        // earlier years are never valid.
        t = iday + 100 * imonth + 20000
        t2 = eday + 100 * emonth + 10000 * factors[eyear]
        return t2 >= t
    }

    private fun parseImage( hasInternetConnection: Boolean) {
        var edatum: Long
        // The length includes the leading '5'.
        val skiDataBarCode_Len  = 20
        val internType: Int
        val eyear: Int
        val emonth: Int
        val eday: Int

        // A leading '5' takes precedence over the prefix checks.
        if (imag[0] == '5') {// SKIDATA-Barcode

            if (imag.length < skiDataBarCode_Len) {
                errorCode = -10
                errorMessage = "Barcode is too short"
                infoMessage = "Ticket ungültig"
                subInfo="Barcode nicht korrekt"
                return
            } else if (imag.length > skiDataBarCode_Len) {
                errorCode = -11
                errorMessage = "Barcode is too long"
                infoMessage = "Ticket ungültig"
                subInfo="Barcode nicht korrekt"
                return
            }

            // The 19 digits after the '5' must be numeric and at most Long.MAX_VALUE, or toLong
            // throws.
            edatum = imag.substring(1,imag.length).toLong()

            // expiry date is packed into the top bits: year (2), month (4), day (5)
            internType = (edatum shr 52).toInt()
            // Example: year 2, month 3 and day 5 give internType = 2 + (3 shl 2) + (5 shl 6) =
            // 334.
            eyear = internType.ushr(0).and(3)
            emonth = internType.ushr(2).and(15)
            eday = internType.ushr(6).and(31)
            if (emonth==0||emonth>12) {
                errorCode = -12
                errorMessage = "Barcode is not correct"
                infoMessage = "Ticket ungültig"
                subInfo="Barcode nicht korrekt"
                return
            }

            if (isDateValid(eyear,emonth,eday)) {
                parsedOK = true
                errorCode = 0
                errorMessage = "Skidata-Barcode is basically valid"
                infoMessage = "Ticket gültig"
                subInfo = ""
            }
            else {
                errorCode = -13
                errorMessage = "Ticket expired"
                infoMessage = "Ticket abgelaufen"
                subInfo="Ticket expired"
            }

        } else if (!isWildcardPrefix && !foreignPrefixMatches) {

            // A barcode without a leading '5' is accepted only with a wildcard or a matching
            // foreign prefix.
            errorCode = -12
            errorMessage = "Barcode is not a SKIDATA barcode"
            infoMessage = "Ticket ungültig"
            subInfo="Barcode ist nicht korrekt"

        }
        else if (isWildcardPrefix && hasInternetConnection) {
            //Is Wildcard
            parsedOK = true
            errorCode = 0
            errorMessage = "Foreign-Barcode is basically valid"
            infoMessage = "Ticket gültig"
            subInfo = ""

        }
        else if (isWildcardPrefix && !hasInternetConnection){
            //Is Wildcard but no internet
            parsedOK = false
            // Wildcard barcodes are rejected while offline, and they share -12 with the other
            // rejections.
            errorCode = -12
            errorMessage = "Wildcard Barcode can only be validated with internet connection"
            infoMessage = "Offline Prüfung nicht möglich - Karte ungültig"
            subInfo="Karte ungültig weil das Gerät offline ist"

        }
        else {

                // A non-wildcard prefix match is accepted whether or not the device is online.
                parsedOK = true
                errorCode = 0
                errorMessage = "Foreign-Barcode is basically valid"
                infoMessage = "Ticket gültig"
                subInfo = ""

        }
    }

    fun isValid(): Boolean {

        return parsedOK
    }
}
