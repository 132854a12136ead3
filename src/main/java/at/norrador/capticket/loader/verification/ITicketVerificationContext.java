/*
 * Declares the asynchronous ticket check, whose outcome goes to the passed listener; the second
 * overload leaves out kennung and creation date.
 */
package at.norrador.capticket.loader.verification;

import java.util.Date;

public interface ITicketVerificationContext {

    void verify(ITicketVerificationListener callBack, String imag, Integer chipID, String dsp1, String dsp2, String infoMessage, String kennung, Date creationDate, boolean withSrnr, Integer sres);

    void verify(ITicketVerificationListener callBack, String imag, Integer chipID, String dsp1, String dsp2, String infoMessage, boolean withSrnr, Integer sres);
}
