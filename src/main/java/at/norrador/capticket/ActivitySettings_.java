/*
 * Concrete ActivitySettings subclass that injects the application, LoginContext and
 * KeepaliveContext, sets the settings layout, binds each view field by resource id and then calls
 * setupViews. onCreate swaps in this activity's OnViewChangedNotifier while init_ registers the
 * activity, so every later setContentView call reaches onViewChanged. IntentBuilder_ starts this
 * activity from either a Context or a support Fragment.
 */
package at.norrador.capticket;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import at.norrador.capticket.loader.keepalive.KeepaliveContext_;
import at.norrador.capticket.loader.login.LoginContext_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActivitySettings_
  extends ActivitySettings
  implements BeanHolder, HasViews, OnViewChangedListener
{

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Beans stored by putBean and returned by getBean, keyed by class. getBean returns null for a
   * class that was never put.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<Class<?> , Object>();

  /**
   * Runs before super.onCreate, so app, loginContext and keepaliveContext are set before any
   * base-class code can use them.
   */
  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    app = CCTSApplication_.getInstance();
    loginContext = LoginContext_.getInstance_(this);
    keepaliveContext = KeepaliveContext_.getInstance_(this);
  }

  @Override
  public <T> T getBean(Class<T> beanClass) {
    return ((T) beans_.get(beanClass));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The swap makes registerOnViewChangedListener in init_ attach to this activity's notifier;
    // the previous notifier is restored right after super.onCreate.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Setting the layout here triggers onViewChanged, which binds the views and calls setupViews.
    setContentView(R.layout.activity_settings);
  }

  /**
   * All three overloads notify after the view is set, so the views are rebound and setupViews runs
   * again on every setContentView call.
   */
  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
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
  public <T extends View> T internalFindViewById(int id) {
    // Unchecked cast, so callers must ask for the type that the view with this id really has.
    return ((T) findViewById(id));
  }

  public static ActivitySettings_.IntentBuilder_ intent(Context context) {
    return new ActivitySettings_.IntentBuilder_(context);
  }

  public static ActivitySettings_.IntentBuilder_ intent(Fragment supportFragment) {
    return new ActivitySettings_.IntentBuilder_(supportFragment);
  }

  /**
   * Field names do not match the ids (for example, hostnameEdit is bound to et_servername_or_ip),
   * so a renamed layout id must be changed here as well. An id missing from the layout leaves its
   * field null. setupViews runs last because it uses the bound views.
   */
  @Override
  public void onViewChanged(HasViews hasViews) {
    hostnameEdit = ((EditText) hasViews.internalFindViewById(R.id.et_servername_or_ip));
    membershipEdit = ((EditText) hasViews.internalFindViewById(R.id.et_mitgliednr));
    pinEdit = ((EditText) hasViews.internalFindViewById(R.id.et_pin));
    foreignPrefixEdit = ((EditText) hasViews.internalFindViewById(R.id.et_foreignprefix));
    uriPathEdit = ((EditText) hasViews.internalFindViewById(R.id.et_path));
    chidEdit = ((EditText) hasViews.internalFindViewById(R.id.et_chid));
    httpsCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.cb_https_enabled));
    autoscanCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.cb_autoscan));
    mirrorCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.cb_mirror));
    truncateButton = ((Button) hasViews.internalFindViewById(R.id.btn_truncate_tickets));
    ticketPrefixView = ((TextView) hasViews.internalFindViewById(R.id.tv_obligatory_ticketprefix));
    bcTypeSpinner = ((Spinner) hasViews.internalFindViewById(R.id.sp_bctype));
    saveView = ((TextView) hasViews.internalFindViewById(R.id.tv_save));
    displayDurationEdit = ((EditText) hasViews.internalFindViewById(R.id.et_displayduration));
    historyLinesEdit = ((EditText) hasViews.internalFindViewById(R.id.et_historylines));
    reuseTimeView = ((TextView) hasViews.internalFindViewById(R.id.tv_doppelverwendungszeit));
    versionView = ((TextView) hasViews.internalFindViewById(R.id.tv_versionnumber));
    sendLogsButton = ((Button) hasViews.internalFindViewById(R.id.btn_send_logs));
    setupViews();
  }

  @Override
  public <T> void putBean(Class<T> beanClass, T bean) {
    beans_.put(beanClass, bean);
  }

  public static class IntentBuilder_
      extends ActivityIntentBuilder<ActivitySettings_.IntentBuilder_>
  {

    private Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, ActivitySettings_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      // The fragment's activity becomes the context, so the fragment must already be attached when
      // the builder is created.
      super(fragment.getActivity(), ActivitySettings_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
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
