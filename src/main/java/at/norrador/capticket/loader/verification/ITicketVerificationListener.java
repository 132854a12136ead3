/*
 * Callback receiving a ticket check's acceptance, send time and server response.
 */
package at.norrador.capticket.loader.verification;

import java.util.Date;

public interface ITicketVerificationListener {
    void verificationDone(boolean valid, Date sendDate, TicketVerificationResponse response);
}
