/*
 * Subclass of NetworkStateReceiver that fills the verification context from
 * TicketVerificationContext_.getInstance_ and then hands the broadcast to the parent's onReceive.
 */
package at.norrador.capticket;

import android.content.Context;
import android.content.Intent;

import at.norrador.capticket.loader.verification.TicketVerificationContext_;

public final class NetworkStateReceiver_
    extends NetworkStateReceiver
{


    private void init_(Context context) {
        ticketVerificationContext = TicketVerificationContext_.getInstance_(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Injection must come before super.onReceive so that the field is set when the parent
        // reads it.
        init_(context);
        super.onReceive(context, intent);
    }

}
