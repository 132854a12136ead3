/*
 * Singleton subclass of KeepaliveContext returned by getInstance_ and built once with the
 * application Context. keepalive runs the base method on BackgroundExecutor. The base method's
 * call to deliverKeepaliveResult reaches the override here, which posts the base delivery, and the
 * lock release with it, to the UI thread.
 */
package at.norrador.capticket.loader.keepalive;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class KeepaliveContext_
    extends KeepaliveContext
{

    private static KeepaliveContext_ instance_;
    private Context context_;
    private Object rootFragment_;

    private KeepaliveContext_(Context context) {
        context_ = context;
    }

    private KeepaliveContext_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    /**
     * Creates the instance on the first call only; context arguments on later calls are ignored.
     */
    public static KeepaliveContext_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new KeepaliveContext_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // rootContext must be set before keepalive runs, since getUri and the Settings lookups
        // read it.
        rootContext = context_;
    }

    @Override
    void deliverKeepaliveResult(final KeepaliveListener listener) {
        // Queued for the UI thread with a 0 ms delay, so the listener call and unlock happen there
        // and not on the background thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                KeepaliveContext_.super.deliverKeepaliveResult(listener);
            }

        }
        , 0L);
    }

    @Override
    public void keepalive(final KeepaliveListener listener) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    KeepaliveContext_.super.keepalive(listener);
                } catch (Throwable e) {
                    // Throwables escaping the keepalive run are passed to the default
                    // uncaught-exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
