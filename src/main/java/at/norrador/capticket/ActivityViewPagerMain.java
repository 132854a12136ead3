/*
 * Hosts a two-page pager, with a ticket-scan page and a scan-history page, and keeps the scanner's
 * server session alive. Key events are collected in dispatchKeyEvent into scanBuffer and passed to
 * the scan page on ENTER. While the activity is resumed, a CountDownTimer loop sends keepalives. A
 * negative result starts a login, and an accepted login saves the response and sends unsent
 * tickets. The ActivityViewPagerMain_ subclass fills the injected contexts, the application and
 * the views, and runs initViews from onCreate, so ctx is set before onResume uses it.
 */
package at.norrador.capticket;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import at.norrador.capticket.loader.internetconnection.InternetConnectionCheckContext;
import at.norrador.capticket.loader.keepalive.KeepaliveContext;
import at.norrador.capticket.loader.keepalive.KeepaliveListener;
import at.norrador.capticket.loader.keepalive.KeepaliveResponse;
import at.norrador.capticket.loader.login.LoginContext;
import at.norrador.capticket.loader.login.LoginListener;
import at.norrador.capticket.loader.login.LoginResponse;
import at.norrador.capticket.loader.verification.ITicketVerificationContext;
import at.norrador.capticket.loader.verification.TicketVerificationContext;
import at.norrador.capticket.tools.Helper;
import at.norrador.capticket.tools.Settings;

import com.google.android.material.tabs.TabLayout;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

@EActivity(R.layout.activity_viewpager)
public class ActivityViewPagerMain extends AppCompatActivity {

    private static final String TAG = ActivityViewPagerMain.class.getCanonicalName();

    private static final String NEWLINE_TERMINATOR = "\n";

    @Bean
    LoginContext loginContext;

    @Bean
    KeepaliveContext keepaliveContext;

    @Bean(TicketVerificationContext.class)
    ITicketVerificationContext ticketVerificationContext;

    @Bean
    InternetConnectionCheckContext internetConnectionCheckContext;

    @App
    CCTSApplication app;

    @ViewById(R.id.vpPager)
    ViewPager viewPager;

    @ViewById(R.id.iv_sound_enabled)
    ImageView soundIcon;
    @ViewById(R.id.tabDots)
    TabLayout tabDots;
    @ViewById(R.id.settingsIcon)
    ImageView settingsIcon;
    @ViewById(R.id.iv_sound_enabled)
    ImageView soundToggleIcon;

    /**
     * Static so FragmentScanHistory can reach the scan page; set in
     * MyPagerAdapter.instantiateItem, shared by all instances of this activity and null until the
     * pager first creates that page.
     */
    public static FragmentTicketScan fragTicketScan;
    public static FragmentScanHistory fragScanHistory;

    /**
     * Lets showOfflineDialog show its note only once until a non-null date rearms it.
     */
    private boolean offlineDialogAlreadyShownOnce = false;
    /**
     * Holds only the most recently started timer; onPause cancels it and onResume starts a fresh
     * one.
     */
    private CountDownTimer keepaliveTimer;
    public Integer deviceType = 0;
    public boolean isScanning = false;
    /**
     * Application context, set in initViews; null before that runs.
     */
    private Context ctx;
    /**
     * Set to true whenever settings is opened automatically and never cleared in this class, so
     * onResume and the keepalive listener open it at most once per activity instance; the settings
     * icon opens it regardless.
     */
    private boolean settingsActivityStarted = false;
    private KeepaliveListener keepaliveListener = new KeepaliveListener() {
        @Override
        public void keepaliveDone(boolean success, KeepaliveResponse response) {
            // response.rslt must be a decimal integer string, or parseInt throws. The
            // INVALID_LOGIN_PARAM case is tested before the general negative case, so it takes the
            // settings branch even if its value is negative.
            if (Integer.parseInt(response.rslt) == LoginContext.INVALID_LOGIN_PARAM) {
                if (!settingsActivityStarted) {
                    ActivitySettings_.intent(ActivityViewPagerMain.this).start();
                }
                settingsActivityStarted = true;
                Log.d(ActivityViewPagerMain.getLogTag(), "Keep alive failed: "+response.rslt+"; info: "+response.info+"; Trying to login!");
            } else if (Integer.parseInt(response.rslt) < 0) {
                // Any other negative result starts a new login; zero or positive results do
                // nothing.
                loginContext.login(loginListener);
                Log.d(ActivityViewPagerMain.getLogTag(), "Keep alive failed: "+response.rslt+"; info: "+response.info+"; Trying to re-login!");
            }
        }
    };

    private LoginListener loginListener = new LoginListener() {
        @Override
        public void loginDone(boolean loginAccepted, LoginResponse response) {
            // Only an accepted login saves the response and pushes unsent tickets, using the chip
            // ID chosen in CCTSApplication.onCreate.
            if (loginAccepted) {
                Helper.saveLoginResponse(ctx, response);
                Helper.sendUnsentTickets(ctx, ticketVerificationContext, loginContext, app.chipID);
            }
            Log.d(getLogTag(), "Login " + (loginAccepted ? "success" : "failed"));
        }
    };

    /**
     * Characters collected from key events since the last ENTER; emptied on every ENTER whichever
     * page is shown.
     */
    String scanBuffer = "";

    /**
     * Static accessor so the anonymous listeners log with the same tag.
     */
    static String getLogTag(){
        return TAG;
    }

    /**
     * Sends one keepalive at once when a SEID is stored, then starts a timer that calls this
     * method again when it finishes, forming a loop with one round per INTERVAL_DURATION_MILLIS.
     */
    private void startKeepaliveTimer() {
        if (StringUtils.isNotEmpty(Settings.getLoginSeid(ctx))) {
            keepaliveContext.keepalive(keepaliveListener);
        } else {
            Log.d(TAG, "Skipping KeepAlive because SEID is still empty");
        }
        // The tick interval has no effect because onTick is empty; only onFinish matters. Each
        // call replaces keepaliveTimer, so onPause can cancel only the latest one.
        keepaliveTimer = new CountDownTimer(KeepaliveContext.INTERVAL_DURATION_MILLIS, 5 * 60 * 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Log.d(ActivityViewPagerMain.getLogTag(), "Countdowntimer finished");
                // The timer runs even without a SEID, so a SEID saved later is used on the next
                // round.
                startKeepaliveTimer();
            }
        }.start();
    }

    /**
     * Shows sound_on unless sound is disabled in Settings; also called right after each toggle.
     */
    private void updateSoundIcon() {
        int iconId = R.drawable.sound_on;
        if (!Settings.getSoundEnabled(ctx)) {
            iconId = R.drawable.sound_off;
        }
        soundIcon.setImageResource(iconId);
    }

    private void updateUi() {
        updateSoundIcon();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping with ViewPump makes the Calligraphy font interceptor set up in
        // CCTSApplication.initFonts apply to views inflated by this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // getCurrentFragment() is null until the pager sets a primary page, which makes both
        // instanceof checks false.
        MyPagerAdapter adapterViewPager = (MyPagerAdapter) viewPager.getAdapter();
        // On the scan page the manual ticket field loses focus on every key event, before the key
        // is collected.
        if (adapterViewPager!=null && adapterViewPager.getCurrentFragment() instanceof FragmentTicketScan) {
            ((FragmentTicketScan)adapterViewPager.getCurrentFragment()).ticketNumberInput.clearFocus();
        }
        // Only ACTION_DOWN of a key that gives a character is counted, so each such key adds one
        // character (shift adds none). ENTER ends the code and is not stored.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_ENTER && event.getUnicodeChar() != 0) {
            scanBuffer = scanBuffer + (char) event.getUnicodeChar();
        }
        // ENTER on key-down ends a code. Example: keys A, 1, 2, ENTER pass "A12" to
        // customBarcodeScanned and the buffer is emptied.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (adapterViewPager!=null && adapterViewPager.getCurrentFragment() instanceof FragmentTicketScan) {
                // Removes a single trailing newline character that reached the buffer through a
                // key other than ENTER.
                if (scanBuffer.endsWith(NEWLINE_TERMINATOR)) {
                    scanBuffer = scanBuffer.substring(0, scanBuffer.length()-1);
                }
                ((FragmentTicketScan)adapterViewPager.getCurrentFragment()).customBarcodeScanned(scanBuffer);
            }
            // Emptied even when another page is shown, so keys typed on the history page are
            // dropped at ENTER.
            scanBuffer = "";
        }
        // The event is always passed on, so normal key handling still runs after collection.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Getters used by fragments, such as FragmentScanHistory.onCreate, to share this activity's
     * injected contexts.
     */
    public InternetConnectionCheckContext getInternetConnectionCheckContext(){
        return internetConnectionCheckContext;
    }

    public LoginContext getLoginContext(){
        return loginContext;
    }

    public ITicketVerificationContext getTicketVerificationContext(){
        return ticketVerificationContext;
    }

    @SuppressLint("ClickableViewAccessibility")
    @AfterViews
    void initViews() {
        Log.d(TAG, "Started ActivityMain!");
        ctx = getApplicationContext();
        // The pager uses the support fragment manager, so its pages live in this activity's
        // fragment manager.
        MyPagerAdapter adapterViewPager = new MyPagerAdapter(ctx, getSupportFragmentManager());
        viewPager.setAdapter(adapterViewPager);
        // With autoRefresh true the dots follow adapter changes; tab texts come from getPageTitle.
        tabDots.setupWithViewPager(viewPager, true);
        // Both touch handlers act on ACTION_UP only and return true, consuming every touch;
        // performClick keeps accessibility click handling working.
        settingsIcon.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                ActivitySettings_.intent(ActivityViewPagerMain.this).start();
                v.performClick();
            }
            return true;
        });
        soundToggleIcon.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Flips the stored sound flag and redraws the icon at once.
                Settings.setSoundEnabled(ctx, !Settings.getSoundEnabled(ctx));
                updateSoundIcon();
                v.performClick();
            }
            return true;
        });
    }

    /**
     * Tracks the page currently shown and publishes each page it creates in the outer activity's
     * static fields.
     */
    private static class MyPagerAdapter extends FragmentPagerAdapter {
        private final Context ctx;
        private Fragment mCurrentFragment;

        MyPagerAdapter(Context ctx, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.ctx = ctx;
        }

        @Override
        public int getCount() {
            // Two pages: 0 is ticket scan, 1 is scan history; getItem and getPageTitle return null
            // for any other position.
            return 2;
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public Fragment getItem(int position){
            switch (position){
                case 0: // Fragment 1
                    // getItem is only asked for a page when the fragment manager holds none for
                    // that position; restored pages skip it.
                    return FragmentTicketScan.newInstance();
                case 1: // Fragment 2
                    return FragmentScanHistory.newInstance(1, "f2");
                default:
                    return null;
            }
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return ctx.getString(R.string.lbl_bottom_navigation_ticket_scan);
                case 1:
                    return ctx.getString(R.string.lbl_bottom_navigation_history);
                default:
                    return null;
            }
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // super returns either the fragment already in the fragment manager or a new one from
            // getItem, so assigning the static fields here covers restored and new pages alike.
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0: // Fragment 1
                    fragTicketScan = (FragmentTicketScan) createdFragment;
                    break;
                case 1: // Fragment 2
                    fragScanHistory = (FragmentScanHistory) createdFragment;
                    break;
            }
            return createdFragment;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Records the page shown so dispatchKeyEvent can route scans to it; the reference
            // check skips reassigning the same page.
            if (getCurrentFragment() != object) {
                mCurrentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "ActivityPagerMain onDestroy!");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The timer is null if onPause runs before the first onResume; cancelling stops the
        // keepalive loop until the next onResume.
        if (keepaliveTimer != null) {
            keepaliveTimer.cancel();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request made by FragmentTicketScan is handled; an empty grantResults, as
        // on a cancelled request, does nothing.
        if (requestCode == FragmentTicketScan.PERMISSION_REQUESTCODE_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // We still do not have the permission
                Log.d(TAG, "We still do not have the permission!");
                // After a denial Android returns false here when the user chose not to be asked
                // again, so a toast is shown and the app settings page is opened instead.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    Log.d(TAG, "This code can/should not be reached here because of android reasons. Reason: The permission-request is shown from the fragment. See onRequestPermissionsResult() in the fragment!");
                } else {
                    Log.d(TAG, "The user seems to have said 'Never ask again for permission'");
                    app.toast(getString(R.string.toast_please_grant_camera_permission));
                    Helper.openAppSettingsIntent(this);
                }
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onResume() {
        Log.d(TAG, "Activity onResume!");
        super.onResume();
        // Mirror mode turns the screen upside down by requesting reverse portrait.
        if (Settings.getMirrorEnabled(ctx)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Without a stored SEID the settings screen is opened once; the flag stops it reopening on
        // later resumes.
        if (StringUtils.isEmpty(Settings.getLoginSeid(ctx)) && !settingsActivityStarted) {
            Log.d("SAMPLE SETTINGS", "A ACTIVITY STARTED");
            ActivitySettings_.intent(this).start();
            settingsActivityStarted = true;
        }
        // Keeps the soft keyboard hidden when the window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        updateUi();
        // Each resume starts a new keepalive round; onPause has cancelled the previous timer.
        startKeepaliveTimer();
    }

    /**
     * A null date shows the restricted-use note with info appended, once; a non-null date rearms
     * it. Example: calls with null, null, a date, null show the dialog on the first and fourth
     * call only.
     */
    public void showOfflineDialog(Date d, String info) {
        if (d == null) {
            if (offlineDialogAlreadyShownOnce) {
                return;
            }
            String msg = getString(R.string.dlg_offline_mode_restricted_usage);
            msg = msg + "\n" + info;
            Helper.alertDlg(ActivityViewPagerMain.this, getString(R.string.dlg_title_note), msg);
            offlineDialogAlreadyShownOnce = true;
        }
        else {
            offlineDialogAlreadyShownOnce = false;
        }
    }
}
