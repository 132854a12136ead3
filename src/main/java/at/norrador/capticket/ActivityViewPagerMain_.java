/*
 * Subclass that carries out the injection declared by annotations on ActivityViewPagerMain. init_
 * fills the application and the four context beans before super.onCreate. setContentView then
 * looks up the views and calls initViews. The static intent methods build Intents aimed at this
 * subclass.
 */
package at.norrador.capticket;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import at.norrador.capticket.loader.internetconnection.InternetConnectionCheckContext_;
import at.norrador.capticket.loader.keepalive.KeepaliveContext_;
import at.norrador.capticket.loader.login.LoginContext_;
import at.norrador.capticket.loader.verification.TicketVerificationContext_;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActivityViewPagerMain_
    extends ActivityViewPagerMain
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this activity; it collects view-change listeners registered while it is
     * swapped in during onCreate and is fired by each setContentView overload.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    public ActivityViewPagerMain_() {
    }

    private void init_(Bundle savedInstanceState) {
        // Registers this activity with whichever notifier is current, which during onCreate is
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        app = CCTSApplication_.getInstance();
        loginContext = LoginContext_.getInstance_(this);
        keepaliveContext = KeepaliveContext_.getInstance_(this);
        ticketVerificationContext = TicketVerificationContext_.getInstance_(this);
        internetConnectionCheckContext = InternetConnectionCheckContext_.getInstance_(this);
    }

    /**
     * Looks up the per-activity bean map by class; returns null for a class never put.
     */
    @Override
    public<T >T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The own notifier is swapped in around init_ and super.onCreate so listeners registered
        // there attach to this activity, then the previous one is restored. setContentView comes
        // after super.onCreate, so views are bound and initViews runs before onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_viewpager);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies after the content is set, so onViewChanged can find the views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // internalFindViewById returns null for an id missing from the layout.
        viewPager = ((ViewPager) hasViews.internalFindViewById(R.id.vpPager));
        soundIcon = ((ImageView) hasViews.internalFindViewById(R.id.iv_sound_enabled));
        tabDots = ((TabLayout) hasViews.internalFindViewById(R.id.tabDots));
        settingsIcon = ((ImageView) hasViews.internalFindViewById(R.id.settingsIcon));
        // Both fields use the iv_sound_enabled id, so the one view found is reused.
        soundToggleIcon = soundIcon;
        // initViews runs only after every view field is assigned, since it uses viewPager, tabDots
        // and both icons.
        initViews();
    }

    public static ActivityViewPagerMain_.IntentBuilder_ intent(Context context) {
        return new ActivityViewPagerMain_.IntentBuilder_(context);
    }

    public static ActivityViewPagerMain_.IntentBuilder_ intent(Fragment fragment) {
        return new ActivityViewPagerMain_.IntentBuilder_(fragment);
    }

    public<T extends View >T internalFindViewById(int id) {
        return findViewById(id);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ActivityViewPagerMain_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ActivityViewPagerMain_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment must be attached, because its getActivity() supplies the context.
            super(fragment.getActivity(), ActivityViewPagerMain_.class);
            this.fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment-based builder starts through the fragment so the result returns to it. An
            // Activity context uses ActivityCompat with lastOptions. Any other context starts
            // plainly and cannot receive a result, so requestCode is ignored.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    Activity activity = ((Activity) context);
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
