package com.talvolia.component.android.os;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registrants that are notified by their what. Safe to use from several threads.
 */
public class RegistrantList {

    private final List<Registrant> registrants = new ArrayList<>();

    public synchronized void add(Registrant r) {
        registrants.add(r);
    }

    /**
     * Notifies each registrant registered for what, in the order they were added.
     */
    public synchronized void notifyResult(int what, Object result) {
        for (Registrant r : registrants) {
            if (r.getWhat() == what) {
                r.notifyResult(result);
            }
        }
    }

    public synchronized void remove(int what) {
        for (Iterator<Registrant> it = registrants.iterator(); it.hasNext(); ) {
            if (it.next().getWhat() == what) {
                it.remove();
            }
        }
    }

    public synchronized void remove(Handler handler) {
        for (Iterator<Registrant> it = registrants.iterator(); it.hasNext(); ) {
            if (it.next().getHandler() == handler) {
                it.remove();
            }
        }
    }
}
