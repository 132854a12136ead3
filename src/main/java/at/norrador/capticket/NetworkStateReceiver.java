/*
 * Receives network-state broadcasts and holds a TicketVerificationContext that the annotation
 * framework fills through the @Bean field before onReceive runs.
 */
package at.norrador.capticket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.norrador.capticket.loader.verification.TicketVerificationContext;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EReceiver;

/**
 * Broadcast receiver for network state changes.
 *
 */
@EReceiver
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Set by the subclass's init_ on each broadcast, not in a constructor.
     */
    @Bean
    TicketVerificationContext ticketVerificationContext;

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
