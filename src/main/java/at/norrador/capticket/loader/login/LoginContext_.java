/*
 * Singleton subclass of LoginContext handed out by getInstance_, with the application Context as
 * rootContext. login executes the base method on BackgroundExecutor. The base method's call to
 * deliverLoginResult dispatches to the override here, which posts the listener call and the unlock
 * to the UI thread.
 */
package at.norrador.capticket.loader.login;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginContext_
    extends LoginContext
{

    private static LoginContext_ instance_;
    private Context context_;
    private Object rootFragment_;

    private LoginContext_(Context context) {
        context_ = context;
    }

    private LoginContext_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    /**
     * The first call creates and initialises the instance; later calls return it unchanged.
     */
    public static LoginContext_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LoginContext_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        rootContext = context_;
    }

    @Override
    void deliverLoginResult(final LoginListener listener) {
        // Queued with a 0 ms delay, so delivery runs later on the UI thread, not inline.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                LoginContext_.super.deliverLoginResult(listener);
            }

        }
        , 0L);
    }

    @Override
    public void login(final LoginListener listener) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    LoginContext_.super.login(listener);
                } catch (Throwable e) {
                    // Throwables from the login run go to the default uncaught-exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
