/*
 * Singleton subclass of InternetConnectionCheckContext handed out by getInstance_, which stores
 * the application Context into rootContext and runs initialize once. Its overrides wrap the base
 * methods: each checkInternetConnection body runs on BackgroundExecutor. Because the base body
 * calls notifyListener virtually, that call lands in the override here and is posted to the UI
 * thread through UiThreadExecutor.
 */
package at.norrador.capticket.loader.internetconnection;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InternetConnectionCheckContext_
    extends InternetConnectionCheckContext
{

    private static InternetConnectionCheckContext_ instance_;
    private Context context_;
    private Object rootFragment_;

    private InternetConnectionCheckContext_(Context context) {
        context_ = context;
    }

    private InternetConnectionCheckContext_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    /**
     * Builds the single instance lazily on the first call, and later calls return it and ignore
     * their context argument. The application context is kept rather than the caller's, so the
     * instance does not hold on to an Activity.
     */
    public static InternetConnectionCheckContext_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current OnViewChangedNotifier is detached while the instance is built and
            // restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new InternetConnectionCheckContext_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // rootContext must be set before initialize and before any check, since isNetworkAvailable
        // and the Settings lookups read it.
        rootContext = context_;
        initialize();
    }

    @Override
    void notifyListener(final InternetConnectionListener listener, final boolean isConnected) {
        // Queued with a 0 ms delay, so super.notifyListener runs later on the UI thread rather
        // than inline on the background thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                InternetConnectionCheckContext_.super.notifyListener(listener, isConnected);
            }

        }
        , 0L);
    }

    @Override
    public void checkInternetConnection(final InternetConnectionListener listener) {
        // Runs the base method off the caller's thread with no delay. The base method then calls
        // notifyListener, which dispatches back to the override above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    InternetConnectionCheckContext_.super.checkInternetConnection(listener);
                } catch (Throwable e) {
                    // Any Throwable from the check is passed to the default uncaught-exception
                    // handler instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void checkInternetConnection(final InternetConnectionListener listener, final String url) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    InternetConnectionCheckContext_.super.checkInternetConnection(listener, url);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
