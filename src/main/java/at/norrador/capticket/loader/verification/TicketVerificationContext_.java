/*
 * Runs the verification singleton's work on the right threads. Each verify override queues the
 * parent's verify on BackgroundExecutor, and notifyVerificationDone posts the parent's listener
 * callback to the UI thread through UiThreadExecutor. A check thus goes from the caller thread to
 * a background task (lock, download), then to the UI thread (listener, unlock).
 */
package at.norrador.capticket.loader.verification;

import android.content.Context;

import java.util.Date;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TicketVerificationContext_
    extends TicketVerificationContext
{

    private Context context_;
    private Object rootFragment_;
    private static TicketVerificationContext_ instance_;

    private TicketVerificationContext_(Context context) {
        context_ = context;
    }

    private TicketVerificationContext_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    /**
     * Creates the single instance on first call with the application context, so a passed Activity
     * is not held; later calls ignore their argument.
     */
    public static TicketVerificationContext_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current OnViewChangedNotifier is swapped out during construction and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new TicketVerificationContext_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
    }

    @Override
    void notifyVerificationDone(final ITicketVerificationListener listener) {
        // Posted with no delay; the listener and the unlock run on the UI thread, not on the
        // background thread that did the download.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TicketVerificationContext_.super.notifyVerificationDone(listener);
            }
        }, 0);
    }

    @Override
    public void verify(final ITicketVerificationListener listener, final String imag, final Integer chipID, final String dsp1, final String dsp2, final String message, final String kenn, final Date creationDate, final boolean withSrnr, final Integer sres) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TicketVerificationContext_.super.verify(listener, imag, chipID, dsp1, dsp2, message, kenn, creationDate, withSrnr, sres);
                } catch (Throwable e) {
                    // A failure in the check is passed to the process's default uncaught-exception
                    // handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void verify(final ITicketVerificationListener listener, final String imag, final Integer chipID, final String dsp1, final String dsp2, final String message, final boolean withSrnr, final Integer sres) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // The parent's short overload calls verify with ten arguments, which
                    // dispatches to the override above, so this path queues a second background
                    // task before the check runs.
                    TicketVerificationContext_.super.verify(listener, imag, chipID, dsp1, dsp2, message, withSrnr, sres);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
