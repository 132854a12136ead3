/*
 * Checks whether a scanned image starts with a given foreign prefix. The constructor copies the
 * image and prefix, and parseImage fills parsedOK, errorCode and the messages, which isValid then
 * reports. An empty prefix is always rejected.
 */
package at.norrador.capticket.tools;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class QRCodePrefixTicket {

    public String imag;
    public String foreignPrefix = "";

    public Integer errorCode = 0;
    public String errorMessage = "";
    public String infoMessage = "";
    public String subInfo = "";

    public Boolean parsedOK = false;

    public QRCodePrefixTicket(AtomicReference<String> imag, String foreignPrefix) {
        // fails early on a missing image
        imag.get().length();
        this.foreignPrefix = foreignPrefix;
        this.imag = imag.get();

        parseImage();
    }

    /**
     * The empty check has to come first, because left(imag, 0) is "", which would match an empty
     * prefix. For example, prefix "AB" accepts "AB123" but rejects "A", since left returns the
     * whole shorter image.
     */
    private void parseImage() {
        String prefix = StringUtils.left(imag, this.foreignPrefix.length());

        if (this.foreignPrefix.equals("")) {
            this.errorCode = -12;
            this.errorMessage = "Barcode is not a QR-Code with correct prefix";
            this.infoMessage = "Ticket ungültig";
            this.subInfo = "Barcode ist nicht korrekt";
        } else if (this.foreignPrefix.equals(prefix)) {
            this.parsedOK = true;
            this.errorCode = 0;
            this.errorMessage = "Barcode is basically valid";
            this.infoMessage = "Ticket gültig";
            this.subInfo = "";
        } else {
            this.errorCode = -12;
            this.errorMessage = "Barcode is not a QR-Code with correct prefix";
            this.infoMessage = "Ticket ungültig";
            this.subInfo = "Barcode ist nicht korrekt";
        }
    }

    public Boolean isValid() {
        return this.parsedOK;
    }
}
