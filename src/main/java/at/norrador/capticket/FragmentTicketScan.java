/*
 * Runs the ticket-scanning screen: it takes a ticket code, checks it offline, records it and, when
 * the offline check passes, has the server verify it. Codes arrive by four paths: the external
 * imager's broadcast receiver, the camera via the QRCodeScanHelper observer callback, the text
 * field's watcher, and the soft keyboard's Enter key. Each path ends in verifyTicket, guarded by
 * verificationInProgress. verifyTicket parses the code by application.bcType (set in onResume),
 * stores a Ticketscan row through SugarRecord, updates the display through setScanStatus and hands
 * back to reset via delayedReset. A self-restarting countdown checks connectivity every ten
 * seconds; when the check succeeds it resends unsent tickets and refreshes the statistics read
 * from the same table.
 */
package at.norrador.capticket;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import at.norrador.capticket.db.Ticketscan;
import at.norrador.capticket.loader.internetconnection.InternetConnectionCheckContext;
import at.norrador.capticket.loader.internetconnection.InternetConnectionListener;
import at.norrador.capticket.loader.login.LoginContext;
import at.norrador.capticket.loader.verification.ITicketVerificationContext;
import at.norrador.capticket.loader.verification.ITicketVerificationListener;
import at.norrador.capticket.loader.verification.TicketVerificationResponse;
import at.norrador.capticket.tools.Helper;
import at.norrador.capticket.tools.QRCodePrefixTicket;
import at.norrador.capticket.tools.QRCodeScanHelper;
import at.norrador.capticket.tools.QRCrypt;
import at.norrador.capticket.tools.QRMedaCrypt;
import at.norrador.capticket.tools.QROrS1DTicket;
import at.norrador.capticket.tools.S1DTicket;
import at.norrador.capticket.tools.Settings;

import com.google.mlkit.vision.barcode.Barcode;
import com.orm.SugarRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class FragmentTicketScan extends Fragment implements View.OnClickListener, QRCodeScanHelper.QRCodeScanObserver {

    private static final String TAG = FragmentTicketScan.class.getCanonicalName();

    /**
     * Request code sent with every camera permission request here; onRequestPermissionsResult
     * matches it to pick out the camera answer.
     */
    public static final int PERMISSION_REQUESTCODE_CAMERA = 390;

    /**
     * A trailing carriage return marks the text field's content as complete. The QR types need it;
     * for the 1D type it is an alternative to a valid length.
     */
    private static final String NEWLINE_TERMINATOR = "\r";
    /**
     * Length of one countdown in the connectivity chain: each countdown's onFinish runs a check
     * and starts the next, so a check happens about every ten seconds until onPause cancels it.
     */
    private static final long INTERVAL_INTERNETCHECK_DURATION_MILLIS = 10000;
    /**
     * Limit on consecutive re-logins after session errors from the server. Once the counter
     * reaches it, the next session error goes through the ordinary result handling instead.
     */
    private static final int MAX_INVALID_SESSION_HANDLING_TRIES= 3;
    
    /**
     * Application context taken in onCreate. Receivers registered on it outlive this fragment, so
     * they are unregistered explicitly in onPause and onDestroyView.
     */
    private Context ctx;
    /**
     * Host activity. It supplies the verification, connectivity and login contexts and holds the
     * isScanning flag shared with this fragment.
     */
    private ActivityViewPagerMain actViewPager;

    /**
     * Shared application state read and written here: bcType, bcInputType, chipID and
     * foreignPrefix.
     */
    private CCTSApplication application;

    /**
     * Static, so it applies across instances. It is set true in onCreate only when Build.MODEL
     * matches GLOBALS.ANDROID_11_SCANNER_MODEL, and nothing here sets it back. When true,
     * startScanning and stopScanning leave the camera alone and scan results come through the
     * broadcast receiver.
     */
    public static boolean isImagerConnected = false;
    /**
     * Filled in onCreateView with DEVTYPE_ANDROID_TABLET or DEVTYPE_ANDROID_PHONE, depending on
     * isTablet.
     */
    public Integer deviceType = 0;

    private final static Integer DEVTYPE_ANDROID_PHONE = 10;
    private final static Integer DEVTYPE_ANDROID_TABLET = 11;

    /**
     * Text field that receives keyboard or wedge input. Any change runs the watcher installed by
     * reInitMainInputField, including the empty text written by reset.
     */
    EditText ticketNumberInput;
    /**
     * Kept so the previous watcher can be removed before a new one is added. Without that, every
     * onResume would stack another watcher and one input would start several verifications.
     */
    private TextWatcher textWatcher;
    private ImageView statusImage;
    private TextView statusText;
    private TextView todayTotalText;
    private TextView todayOkText;
    private TextView todayErrorText;
    private TextView okTotalText;
    private TextView errorTotalText;
    private TextView offlineCountText;
    private TextView lastTicketDateText;
    private TextView loginNameText;
    private TextView offlineHintText;

    /**
     * Text shown in the VALID and INVALID states. It must be assigned before setScanStatus,
     * because updateScanStatus reads it at that moment. It may hold two lines joined by a newline.
     */
    private String validityStatusText;
    /**
     * Most recent ticket saved in the online listener's above-threshold branch. updateLastTicket
     * shows its send date.
     */
    private Ticketscan lastTicket;
    /**
     * Live countdown in the connectivity chain. It is replaced on every restart, so onPause
     * cancels the current one and no further check is scheduled.
     */
    private CountDownTimer internetCountdownTimer;

    /**
     * Static formatter built in onCreate with the current locale. It gives a day.month.year /
     * hour:minute stamp for the last-ticket label.
     */
    public static SimpleDateFormat datetimeFormat;

    /**
     * The six counters are written only by loadStatistics and shown only by updateStatistics, so a
     * refresh needs both calls, in that order.
     */
    private long heuteTotal;
    private long heuteOk;
    private long heuteFehler;
    private long okTotal;
    private long fehlerTotal;
    private long notbetrieb;

    /**
     * State that updateScanStatus draws. Changes made through setScanStatus repaint at once;
     * startScanning assigns it directly without repainting.
     */
    private SCANSTATUS scanstatus;

    /**
     * The three contexts come from the host activity in onCreate and are used for server
     * verification, connectivity checks and re-login.
     */
    ITicketVerificationContext ticketVerificationContext;
    InternetConnectionCheckContext internetConnectionCheckContext;
    LoginContext loginContext;

    protected boolean resumed = false;

    /**
     * Result of the latest connectivity check, passed into QROrS1DTicket. It is false until the
     * first check reports success.
     */
    private boolean isInternetConnected;
    /**
     * Guards against registering or unregistering the imager receiver twice.
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private boolean isBroadcastReceiverRegistered = false;
    /**
     * True from the end of onCreateView until onDestroyView. Code reached from timers or
     * visibility changes checks it, because the view fields are unusable outside that window.
     */
    private boolean viewCreated = false;
    /**
     * Single-flight flag for verification. verifyTicket sets it; reset clears it, and so does
     * invalidSessionHandling just before its retry. Every entry point checks it so that a second
     * scan during a check is dropped.
     */
    private boolean verificationInProgress = false;

    /**
     * Counts re-logins in a row. It is reset to zero whenever a server response is handled
     * normally.
     */
    private int invalidSessionHandlingTries = 0;

    /**
     * Camera helper created in onViewCreated, after zv_scanner is bound. startScanning sets its
     * barcode formats before the camera starts.
     */
    public QRCodeScanHelper qrCodeScanHelper;
    /**
     * Camera preview. It is visible only while the camera scans and is hidden again after a result
     * or a stop.
     */
    public PreviewView zv_scanner;

    /**
     * Broadcaster Register: Beko Imager integration
     */
    private void broadcasterSetup() {
        // Beko imager connection; don't attempt to set up the broadcast receiver if the application context is null
        if (ctx == null) return;

        // The receiver reads the SCAN_BARCODE1 and SCAN_STATE extras from broadcasts with this
        // action.
        IntentFilter intentFilter = new IntentFilter("nlscan.action.SCANNER_RESULT");
        ctx.registerReceiver(broadcastReceiver, intentFilter); //Register receiver
        // onResume sets the same flag after calling this method, so the flag is true on both
        // paths.
        isBroadcastReceiverRegistered = true;//Set broadcast receiver flag, so that not systematically attempt to register this for the current fragment.

        // Configure the scanner
        Intent aIntent = new Intent("ACTION_BAR_SCANCFG");
        // The configuration intent is fire-and-forget: nothing here waits for or reads any reply
        // from the scanner.
        aIntent.putExtra("EXTRA_SCAN_MODE", 3);
        aIntent.putExtra("EXTRA_SCAN_AUTOENT", 1);//Auto Enter
        ctx.sendBroadcast(aIntent);
    }

    /**
     * Beko Imager integration
     */
    private void checkScanMode() {
        // Forces the READY state so that onClickStatusView takes its start branch, moving to
        // IMAGERSCANNING and calling startScanning.
        setScanStatus(SCANSTATUS.READY);
        onClickStatusView();
    }

    /**
     * Executes a delayed reset with a delay from the settings in seconds
     */
    private void delayedReset() {
        // The setting holds seconds as a string and is multiplied into milliseconds; for example
        // "3" gives 3000 ms. A non-numeric value makes parseInt throw NumberFormatException before
        // anything is scheduled.
        int delay = Integer.parseInt(Settings.getDisplayDuration(ctx)) * 1000; //Im Setting Sec und Millisec gebraucht
        // The no-argument Handler binds to the Looper of the calling thread, so reset runs on the
        // thread that scheduled it, after the delay.
        new Handler().postDelayed(() -> reset(), delay);
    }

    /**
     * Reaction-Callback to broadcaster
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The barcode may be missing. It is logged only when present but is still passed on
            // when the state is "ok".
            String scanResult_1 = intent.getStringExtra("SCAN_BARCODE1");
            String scanStatus = intent.getStringExtra("SCAN_STATE");

            if (scanResult_1 != null) {
                Log.d("scanResult_1 RES: ", scanResult_1);
            }
            // Only the "ok" state leads to a check. Scanning is stopped first, which clears the
            // activity's isScanning flag; on imager devices the camera itself is left alone.
            if ("ok".equals(scanStatus)) {
                stopScanning();
                if (!verificationInProgress) {
                    // verifyResult moves the call onto the UI thread, where verifyTicket checks
                    // the flag again before starting.
                    verifyResult(scanResult_1);
                }
            }
        }
    };

    /**
     * Handle invalid session responses
     */
    private void invalidSessionHandling(Ticketscan ticketscan) {
        // Logs in again through loginContext. The callback either retries the same ticket or ends
        // the check with the login's message.
        loginContext.login((success, loginResponse) -> {
            if (success) {

                //Store logindata, including new token and timestamp
                Helper.saveLoginResponse(ctx, loginResponse);

                //Delete current ticketscan object (we cannot update a pre-existing ticketscan)
                SugarRecord.delete(ticketscan);

                //Re-try verification
                verificationInProgress = false;
                // On success the pre-saved row is deleted, and verificationInProgress is cleared
                // first because verifyTicket would otherwise drop the call. The retry uses the
                // number stored in that row and parses it from scratch, creating a new row.
                verifyTicket(ticketscan.getImag());

            } else {
                // The check ends with the login's answer; the ticket stays stored as unsent.
                validityStatusText = StringUtils.defaultString(loginResponse.info);
                // StringUtils.defaultString turns a null info into an empty string, so the INVALID
                // screen shows no text rather than failing; delayedReset then returns to READY.
                setScanStatus(SCANSTATUS.INVALID);
                delayedReset();
            }
        });
    }

    /**
     * Called from every onResume. It installs the text watcher, the character filter and the Enter
     * handler on the ticket field.
     */
    private void reInitMainInputField() {
        // Wenn der TextChangedListener verändert wird, muss man zuerst immer den alten löschen
        // Da man darauf keinen Zugriff hat, ist immer ein entferenen notwendig, bevor der normale neue
        // Listener implementiert wird.
        if (textWatcher != null) {
            ticketNumberInput.removeTextChangedListener(textWatcher);
        }

        // Only afterTextChanged acts. It runs on every edit, so the verificationInProgress check
        // keeps one code from starting several checks while a check is running.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Full text as it stands after this edit, including any trailing carriage return.
                String text = s.toString();
                if (!verificationInProgress) {
                    // NUR die Nummern holen! spezielle Zeichen und Leerzeichen Rausschneiden!
                    if (application.bcType.isBarcodeSkidata1D()) {
                        // Keeps only digits for the 1D type; for example "12 34-56\r" becomes
                        // "123456".
                        String imag = text.replaceAll("[^0-9]", "");

                        // A check starts as soon as the digits reach a length Helper accepts, or
                        // when the terminator arrives, even if the length is not accepted.
                        if (Helper.isTicketLengthValid(ctx, imag) || text.endsWith(NEWLINE_TERMINATOR)) {
                            verifyTicket(imag);
                        }

                    } else if (application.bcType.isCapcornQRCode()) {
                        if (text.endsWith(NEWLINE_TERMINATOR)) {
                            // trim removes the terminating carriage return and surrounding spaces,
                            // so "ABC123\r" is checked as "ABC123". The two branches below do the
                            // same for the other QR-capable types.
                            verifyTicket(text.trim());
                        }
                    } else if (application.bcType.isBarcodeQRCode()) {
                        if (text.endsWith(NEWLINE_TERMINATOR)) {
                            verifyTicket(text.trim());
                        }
                    } else if (application.bcType.isBarcodeOrQRCode()) {
                        if (text.endsWith(NEWLINE_TERMINATOR)) {
                            verifyTicket(text.trim());
                        }
                    }
                }
            }
        };

        ticketNumberInput.addTextChangedListener(textWatcher);

        // Looks only at the last character of the incoming text: null accepts the whole insertion
        // and "" drops all of it. A typed "#" is dropped, while a pasted "ab#c" is kept, because
        // its last character is a letter.
        InputFilter filterAz = (source, start, end, dest, dstart, dend) -> {
            try {
                String txt;
                // A deletion arrives as an empty source. substring(-1) then throws, the catch
                // falls through to return null, and the deletion goes through.
                if (source == null) txt = "";
                else txt = source.toString().substring(source.length() - 1);

                if (source != null && "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890-\r\n".contains(txt))
                    return null;
                else
                    return "";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        };

        // setFilters replaces the whole filter array, so this filter is the only one active on the
        // field.
        ticketNumberInput.setFilters(new InputFilter[]{filterAz});

        // Handles the soft keyboard's Enter key. The raw text is checked without digit stripping
        // or trimming.
        ticketNumberInput.setOnEditorActionListener((v, actionId, event) -> {
            // Identify Softkey pressed "Enter"
            String imag = ticketNumberInput.getText().toString();
            // Marks the input as keyboard entry, so verifyTicket stores sres 2 for this check.
            application.bcInputType = GLOBALS.BARCODE_INPUT_KEYBOARD;

            //Close CAM if open
            zv_scanner.setVisibility(View.INVISIBLE);
            stopScanning();

            //If set, automate verification on manual entry
            if (!verificationInProgress) {
                verifyTicket(imag);
            }

            ticketNumberInput.clearFocus();
            // Returning true consumes the action, so the keyboard does not handle it further.
            return true;
        });
    }

    /**
     * Returns the screen to idle. It is the normal end of every check, through delayedReset.
     */
    private void reset() {
        verificationInProgress = false;
        // READY has to be set before onClickStatusView below, because that method starts scanning
        // only from READY.
        setScanStatus(SCANSTATUS.READY);
        // Clearing the field also fires the text watcher once, with empty text.
        ticketNumberInput.setText("");
        application.bcInputType = GLOBALS.BARCODE_INPUT_IMAGER;

        if (Settings.getAutoscanEnabled(ctx)) {
            // With autoscan on, scanning restarts at once through onClickStatusView's start
            // branch.
            onClickStatusView();
        }

        // Beko imager connection
        if (isImagerConnected) {
            Log.d("BEKO RESET", "reset");
        }

    }

    /**
     * With permission granted, the helper starts the camera and this fragment registers as its
     * observer, so results reach qrCodeScanned. Otherwise a permission request is sent, and its
     * answer arrives in onRequestPermissionsResult.
     */
    private void scanWithBuiltInCam() {
        if (Helper.hasPermission(ctx, Manifest.permission.CAMERA)) {
            ticketNumberInput.setText("");
            application.bcInputType = GLOBALS.BARCODE_INPUT_IMAGER;
            setScanStatus(SCANSTATUS.CAMERASCANNING);//Set barcode camera mode
            zv_scanner.setVisibility(View.VISIBLE);
            qrCodeScanHelper.startCamera();
            qrCodeScanHelper.setObserver(this);
        } else {
            Log.d(TAG, "We do not have camera permission yet! Requesting them!");
            ActivityCompat.requestPermissions(
                    requireActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSION_REQUESTCODE_CAMERA
            );
        }
    }

    /**
     * Single place where a state change also repaints the status area.
     */
    private void setScanStatus(SCANSTATUS s) {
        this.scanstatus = s;
        updateScanStatus();
    }


    /**
     * Startet einen Timer, der in definierten Abständen die Internetverbindung prüft.
     */
    private void startInternetConnectionChecker() {
        // One-shot countdown of INTERVAL_INTERNETCHECK_DURATION_MILLIS; the one-second ticks are
        // ignored. onFinish runs a check and starts a fresh countdown, which forms the repeating
        // chain.
        internetCountdownTimer = new CountDownTimer(INTERVAL_INTERNETCHECK_DURATION_MILLIS, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                updateInternetConnectionStatus();
                startInternetConnectionChecker();
            }
        }.start();
    }

    /**
     * Triggers the internet connection check. As soon as the connection is verified in the
     * asynchronous call, all unsent tickets are retried, followed by the statistics and the UI
     * being updated.
     */
    private void updateInternetConnectionStatus() {
        // The callback hides the offline hint on success and shows it on failure. INVISIBLE keeps
        // the hint's layout space, so the screen does not shift.
        InternetConnectionListener internetConnectionListener = success -> {
            if (!success) isInternetConnected = false;

            boolean showIndefiniteOfflineMessage = !success;
            offlineHintText.setVisibility(showIndefiniteOfflineMessage ? View.VISIBLE : View.INVISIBLE);

            if (success) {
                isInternetConnected = true;
                // Resends stored unsent tickets using the chipID chosen in onResume, then
                // refreshes the counters and redraws the page.
                Helper.sendUnsentTickets(ctx, ticketVerificationContext, loginContext, application.chipID);
                loadStatistics();
                updateUi();
            }
        };
        internetConnectionCheckContext.checkInternetConnection(internetConnectionListener);
    }

    /**
     * Updates the date of the last ticket (from the statistics section)
     */
    private void updateLastTicket() {
        // The placeholder has the same shape as the "dd.MM.yyyy / HH:mm" pattern and is used when
        // there is no ticket or no send date yet.
        String displayDate = "- / -";
        if (lastTicket != null && lastTicket.getSendDate() != null) {
            displayDate = datetimeFormat.format(lastTicket.getSendDate());
        }
        lastTicketDateText.setText(displayDate);
    }

    /**
     * Updates the main UI field showing the current status, e.g. ready, scanning, verifying, valid,
     * invalid, etc.
     */
    private void updateScanStatus() {
        // Stops any animation on the status text, then picks text, icon and colour for the current
        // state, starting from the READY defaults.
        statusText.clearAnimation();
        String status = getString(R.string.lbl_scanstatus_ready);
        int icon = R.drawable.status_ok;
        int color = ContextCompat.getColor(ctx, R.color.ci_blue);
        
        Resources r = getResources();
        // Converts dp to pixels for this screen's density and truncates. At density 2.0, 80 dp
        // gives 160 px and 110 dp gives 220 px.
        int paddingHorizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, r.getDisplayMetrics());
        int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, r.getDisplayMetrics());
        // Padding is reset for every state, so the extra top padding used by VALID and INVALID
        // does not stay after leaving them.
        statusText.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);

        switch (scanstatus) {
            case READY:
                status = getString(R.string.lbl_scanstatus_ready);
                icon = R.drawable.status_ready;
                color = ContextCompat.getColor(ctx, R.color.ci_blue);
                break;
            case SCANNING:
                color = ContextCompat.getColor(ctx, R.color.ci_white);
                status = getString(R.string.lbl_scanstatus_scan_in_progress);
                icon = R.drawable.transparent_pixel;
                break;
            case CAMERASCANNING:
                color = ContextCompat.getColor(ctx, R.color.ci_white);
                status = "";
                icon = R.drawable.transparent_pixel;
                break;
            case SCANINPROGRESS:
                status = getString(R.string.lbl_scanstatus_scan_in_progress);
                icon = R.drawable.status_scan;
                color = ContextCompat.getColor(ctx, R.color.ci_white);
                break;
            case IMAGERSCANNING:
                status = getString(R.string.lbl_scanstatus_scan_in_progress);
                icon = R.drawable.status_scan;
                color = ContextCompat.getColor(ctx, R.color.ci_white);
                break;
            case VERIFICATION:
                status = getString(R.string.lbl_scanstatus_verification_in_progress);
                icon = R.drawable.status_scan;
                color = ContextCompat.getColor(ctx, R.color.ci_white);
                break;
            case VALID:
                // validityStatusText may hold the server's two display lines separated by a
                // newline.
                status = validityStatusText;
                icon = R.drawable.status_ok;
                color = ContextCompat.getColor(ctx, R.color.ci_white);
                statusText.setPadding(paddingHorizontal, paddingTop, paddingHorizontal, 0);
                break;
            case INVALID:
                status = validityStatusText;
                icon = R.drawable.status_stop;
                color = ContextCompat.getColor(ctx, R.color.ci_white);
                statusText.setPadding(paddingHorizontal, paddingTop, paddingHorizontal, 0);
                break;
            case OFFLINE:
                // Shows a value taken from Settings.getLoginMdgf instead of a fixed label.
                status = Settings.getLoginMdgf(ctx);
                icon = R.drawable.status_ok;
                color = ContextCompat.getColor(ctx, R.color.ci_white);
                break;
            // Any other state keeps the READY text and blue colour and shows the ready icon.
            default:
                icon = R.drawable.status_ready;
                break;
        }

        statusImage.setImageResource(icon);
        // Text longer than 16 characters is drawn at 18 sp, otherwise at 24 sp. "Ticket ungültig"
        // has 15 characters and so appears at 24 sp.
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, status.length() > 16 ? 18 : 24);
        statusText.setText(status);
        statusText.setTextColor(color);

        // Make the button visible
        statusImage.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
    }

    /**
     * Updates the daily and total statistics including okay, errors total and daily.
     */
    private void updateStatistics() {
        // Numbers are formatted with the current app locale, so digit shapes follow that locale.
        Locale lc = Helper.getCurrentLocale(ctx);
        todayTotalText.setText(String.format(lc, "%d", heuteTotal));
        todayOkText.setText(String.format(lc, "%d", heuteOk));
        todayErrorText.setText(String.format(lc, "%d", heuteFehler));
        okTotalText.setText(String.format(lc, "%d", okTotal));
        errorTotalText.setText(String.format(lc, "%d", fehlerTotal));
        offlineCountText.setText(String.format(lc, "%d", notbetrieb));
    }

    /**
     * Updates all the UI elements in the scanner page, including login name, scanning status, most
     * recent ticket and statistics.
     */
    private void updateUi() {
        // Skipped before onCreateView and after onDestroyView, because the connectivity callback
        // and setUserVisibleHint can call it at those times.
        if (viewCreated) {
            loginNameText.setText(Settings.getLoginName(ctx));
            updateScanStatus();
            updateLastTicket();
            updateStatistics();
        }
    }

    /**
     * Performs the ticket verifications on first offline basis and then online.
     *
     * @param ticketnummer The raw ticket number in plain text.
     */
    private void verifyTicket(String ticketnummer) {
        // Lambdas can capture only effectively final locals, so these holders work as mutable
        // out-values for the parsing lambdas and for verifyQrOrS1DTicket.
        AtomicReference<S1DTicket> s1DTicket = new AtomicReference<>(null);
        AtomicReference<QRCodePrefixTicket> qrCodePrefixTicket = new AtomicReference<>(null);
        AtomicReference<QROrS1DTicket> qrOrS1DTicket = new AtomicReference<>(null);

        AtomicBoolean offlineVerificationResultValid = new AtomicBoolean(false);
        AtomicBoolean istFremdprgrammTicket = new AtomicBoolean(false);

        AtomicReference<String> infoMessage = new AtomicReference<>("");
        // verifyQrOrS1DTicket can replace this number with a value taken from a URL, and
        // everything after parsing, including the saved row, uses the replaced value.
        AtomicReference<String> ticketNumber = new AtomicReference<>(ticketnummer);
        AtomicReference<String> subInfo = new AtomicReference<>("");

        // Lambda expressions required by the following QR or Capcorn offline verifications
        Consumer<String> skidataBarcodeOfflineVerification = text -> {
            try {
                s1DTicket.set(new S1DTicket(text, application.foreignPrefix));
                infoMessage.set(s1DTicket.get().infoMessage);
                subInfo.set(s1DTicket.get().subInfo);
                offlineVerificationResultValid.set(s1DTicket.get().isValid());
            } catch (Exception ex) {
                s1DTicket.set(null);
                Log.d(TAG, "MATH S1DTicket-Exception " + ex.getMessage());
            }
        };

        Consumer<String> qrCodeBarcodeOfflineVerification = (text -> {
            // The QR-only type marks every ticket as a foreign-program ticket before parsing. The
            // constructor receives the number holder itself rather than the text argument.
            istFremdprgrammTicket.set(true);
            try {
                qrCodePrefixTicket.set(new QRCodePrefixTicket(ticketNumber, application.foreignPrefix));
                infoMessage.set(qrCodePrefixTicket.get().infoMessage);
                subInfo.set(qrCodePrefixTicket.get().subInfo);
                offlineVerificationResultValid.set(qrCodePrefixTicket.get().isValid());
                Log.d(TAG, "MATH qrCodePrefixTicket isValid set");

            } catch (Exception e) {
                qrCodePrefixTicket.set(null);
                Log.d(TAG, "MATH qrCodePrefixTicket-Exception " + e.getMessage());
            }
        });

        // The combined type delegates to verifyQrOrS1DTicket, which fills every holder above.
        Consumer<String> barcodeOrForeignProgrammTicketOfflineVerification =
                (text -> verifyQrOrS1DTicket(ticketNumber, istFremdprgrammTicket, qrOrS1DTicket,
                        infoMessage, subInfo, offlineVerificationResultValid, text));

        Log.d(TAG, "MATH Called verifyTicket(\"" + ticketNumber.get() + "\")");

        // The whole check runs only when no other check is active. A call made while one is
        // running is only logged and its input is dropped.
        if (!verificationInProgress) {
            verificationInProgress = true;
            CCTSApplication.hideKeyboard(getActivity());

            Log.d(TAG, "Variable verificationInProgress is false. Going on in verification process.");

            TicketVerificationResponse response = new TicketVerificationResponse();

            // Set only when the second QR decoder's constructor completes. The offline-failure
            // branch later uses a non-null value to choose "-1000" over "-1001".
            QRCrypt qrCrypt = null;

            // For the first QR type two decoders are tried in order; the second runs only if the
            // first did not report a valid ticket. Each decoder that parses successfully
            // overwrites infoMessage and subInfo, so the last one to parse supplies the messages.
            if (application.bcType.isCapcornQRCode()) {
                // Norrador QR-codes
                try {
                    Log.d(TAG, "MATH Norrador QR-Code prüfen");
                    QRMedaCrypt qrMedaCrypt = new QRMedaCrypt(ticketnummer);
                    if (qrMedaCrypt.parsedOK) {
                        infoMessage.set(qrMedaCrypt.infoMessage);
                        subInfo.set(qrMedaCrypt.subInfo);
                        if (qrMedaCrypt.isValid()) {
                            offlineVerificationResultValid.set(true);
                        }
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "MATH QRMedaCrypt-Exception " + ex.getMessage());
                }

                // Capcorn QR-codes
                if (!offlineVerificationResultValid.get()) {
                    Log.d(TAG, "MATH Capcorn QR-Code prüfen");
                    try {
                        qrCrypt = new QRCrypt(ticketnummer);
                        if (qrCrypt.parsedOK) {
                            infoMessage.set(qrCrypt.infoMessage);
                            subInfo.set(qrCrypt.subInfo);
                            if (qrCrypt.isValid()) {
                                offlineVerificationResultValid.set(true);
                            }
                        }
                    } catch (Exception ex) {
                        Log.d(TAG, "MATH QRCrypt-Exception " + ex.getMessage());
                    }
                }

            } else if (application.bcType.isBarcodeSkidata1D()) {
                skidataBarcodeOfflineVerification.accept(ticketNumber.get());

            } else if (application.bcType.isBarcodeQRCode()) {
                qrCodeBarcodeOfflineVerification.accept(ticketNumber.get());

            } else if (application.bcType.isBarcodeOrQRCode()) {
                barcodeOrForeignProgrammTicketOfflineVerification.accept(ticketNumber.get());

            } else {
                Log.d(TAG, "MATH Unknown barcode type");
            }

            Ticketscan ticketscan;

            // 2 for manual keyboard entry, otherwise 0
            int sres = (application.bcInputType == GLOBALS.BARCODE_INPUT_KEYBOARD) ? 2 : 0;
            // Basic offline verification; occurs before the online verification.
            if (offlineVerificationResultValid.get()) {
                Log.d(TAG, "Basic offline verification successfully for " + ticketNumber.get());

                // Save as unprocessed before the response from the server arrives
                setScanStatus(SCANSTATUS.VERIFICATION);
                ticketscan = new Ticketscan(ticketNumber.get(), istFremdprgrammTicket.get());
                // Argument order matches the call in the failure branch: rslt, dsp1, dsp2, info,
                // creation date, send date. Here dsp1 is the offline info message and dsp2 is
                // empty.
                ticketscan.setResponse("0", infoMessage.get(), "", subInfo.get(), Ticketscan.formatDate(new Date()), null);
                ticketscan.setSres(sres);
                ticketscan.save();

                Log.d(TAG, "MATH Saved ticket " + ticketscan.getImag() + " before online verification");

                // Online verification (asynchronous)
                ITicketVerificationListener ticketVerificationListener =
                        (success, sendDate, verificationResponse) -> {

                            // The listener treats rslt as a numeric string; all branching below
                            // compares this integer.
                            int rslt = Integer.parseInt(verificationResponse.rslt);

                            Log.d(TAG, "MATH DEBUG: RSLT=" + verificationResponse.rslt + " INFO=" + verificationResponse.info + " DSP1=" + verificationResponse.dsp1 + " DSP2=" + verificationResponse.dsp2);

                            // A session error triggers a re-login and a retry of the same ticket.
                            // The early return skips delayedReset, so verificationInProgress stays
                            // set until invalidSessionHandling clears it.
                            if (rslt == LoginContext.INVALID_SESSION_ID || rslt == LoginContext.SESSION_ID_EXPIRED) {
                                //Session expired or invalid. Log in again.
                                if (invalidSessionHandlingTries < MAX_INVALID_SESSION_HANDLING_TRIES) {
                                    Log.d(TAG, "Session invalid: " + verificationResponse.rslt + "; info: " + verificationResponse.info);
                                    invalidSessionHandlingTries++;
                                    invalidSessionHandling(ticketscan);
                                    return;
                                }
                            }

                            // Any response handled normally restarts the retry budget, so a later
                            // session error again gets the full number of attempts.
                            invalidSessionHandlingTries = 0;

                            // A null sendDate marks the row as offline once, and the row keeps the
                            // values saved before sending.
                            ticketscan.setWasOfflineOnce(sendDate == null);

                            //Build the status text
                            if (sendDate == null) {
                                // Without a send date the display falls back to the pre-saved row;
                                // its dsp2 was saved empty, so only one line appears.
                                validityStatusText = ticketscan.getDsp1();//Just pre-fill the dialog with initial
                                if (!ticketscan.getDsp2().isEmpty()) validityStatusText += "\n" + ticketscan.getDsp2();
                            } else {
                                //Update Ticketscan from the server response
                                ticketscan.setSendDate(sendDate);
                                // With a send date the row takes the server's response, and the
                                // display shows the server's dsp1 plus dsp2 when dsp2 is not
                                // empty.
                                ticketscan.setResponsedata(verificationResponse);
                                validityStatusText = verificationResponse.dsp1;
                                if (!verificationResponse.dsp2.isEmpty()) validityStatusText += "\n" + verificationResponse.dsp2;
                            }

                            //Sound dependent on validity
                            String validSound = "beep1.mp3";
                            String invalidSound = "beep2.mp3";

                            // Any rslt above -1000 takes this branch, for example 0 or -5. VALID
                            // or INVALID then follows the success flag rather than rslt, so rslt
                            // -5 with success false is saved, shown as INVALID and plays beep2.
                            if (rslt > -1000) {//Valid
                                ticketscan.save();
                                Log.d(TAG, "Saved ticket " + ticketscan.getImag() + " after online verification");

                                lastTicket = ticketscan;

                                setScanStatus(success ? SCANSTATUS.VALID : SCANSTATUS.INVALID);
                                loadStatistics();//Update statistics
                                updateStatistics();//Display status update
                                updateLastTicket();
                                if (Settings.getSoundEnabled(ctx))
                                    Helper.playAlarmSound(ctx, true, success ? validSound : invalidSound);

                            } else {
                                String dsp1;
                                if (!verificationResponse.dsp1.isEmpty()) {
                                    dsp1 = verificationResponse.dsp1;
                                    validityStatusText = dsp1;
                                    if (!verificationResponse.dsp2.isEmpty()) validityStatusText += "\n" + verificationResponse.dsp2;
                                } else {
                                    validityStatusText = verificationResponse.info;
                                    dsp1 = "Ticket ungültig";
                                }

                                ticketscan.setResponse(verificationResponse.rslt, dsp1, verificationResponse.dsp2, verificationResponse.info, null, null);
                                ticketscan.save();

                                setScanStatus(SCANSTATUS.INVALID);
                                if (Settings.getSoundEnabled(ctx))
                                    Helper.playAlarmSound(ctx, true, invalidSound);
                            }
                            // Both result branches end here; only the session-retry path returned
                            // earlier.
                            delayedReset();//Inactivity countdown for the returned-message
                        };

                // Asynchronous call to the server. The listener above handles the answer, and this
                // method returns with verificationInProgress still set.
                ticketVerificationContext.verify(ticketVerificationListener, ticketNumber.get(), application.chipID, infoMessage.get(), "", subInfo.get(), istFremdprgrammTicket.get(), sres);

            } else {

                // A failed offline check never reaches the server from here. The row is saved at
                // once with a negative result, is marked offline once and gets sres 2.
                Log.d(TAG, "The basic offline verification was negative: " + response.info);

                // Handle invalid barcode (type combination)
                ticketscan = new Ticketscan(ticketNumber.get(), istFremdprgrammTicket.get());
                String rslt;
                String dsp1;
                String info;
                String creationDate;
                String sendDate;

                // For both QR types, a completed second-decoder constructor gives "-1000" with its
                // messages and anything else gives "-1001". The QR-only type never assigns
                // qrCrypt, so for it this always ends in the "-1001" case.
                if (application.bcType == BARCODES.BARCODE_CAPCORN_QRCODE
                        || application.bcType == BARCODES.BARCODE_QRCODE) {//Capcorn QR-Code

                    if (qrCrypt != null) {//Capcorn verification ok
                        rslt = "-1000";
                        dsp1 = validityStatusText = qrCrypt.infoMessage;
                        info = qrCrypt.subInfo;
                        creationDate = Ticketscan.formatDate(new Date());
                        sendDate = Ticketscan.formatDate(new Date());

                    } else {//Capcorn verification failed
                        rslt = "-1001";
                        validityStatusText = "Ticket ungültig";
                        dsp1 = "Ticket ungültig";
                        info = "QR-Code nicht korrekt";
                        creationDate = Ticketscan.formatDate(new Date());
                        sendDate = Ticketscan.formatDate(new Date());
                    }

                } else if (application.bcType == BARCODES.QRCODE_OR_BARCODE) {
                    // The combined type has three cases: a parsed, non-foreign code gives "-1000";
                    // a parsed foreign code gives "-1000" only when ticketIsCorrect holds; an
                    // unparsed code gives "-1001".
                    if (qrOrS1DTicket.get() != null && !Helper.isForeignQROrBarcode(ticketNumber.get())) {
                        rslt = "-1000";//Satus okay
                        validityStatusText = qrOrS1DTicket.get().getInfoMessage();
                        dsp1 = qrOrS1DTicket.get().getInfoMessage();
                        info = qrOrS1DTicket.get().getSubInfo();
                        creationDate = Ticketscan.formatDate(new Date());
                        sendDate = Ticketscan.formatDate(new Date());

                    } else if (qrOrS1DTicket.get() != null && Helper.isForeignQROrBarcode(ticketNumber.get())) {
                        validityStatusText = qrOrS1DTicket.get().getInfoMessage();

                        // a strictly correct ticket has to fulfill three conditions:
                        // 1. His prefix is not empty
                        // 2. His prefix is not a wildcard
                        // 3. Handed over ticket code has its PREFIX
                        boolean ticketIsCorrect =
                                (!application.foreignPrefix.isEmpty()) && (!application.foreignPrefix.equals(GLOBALS.WILDCARD_PREFIX)) && ticketNumber.get().startsWith(application.foreignPrefix);

                        // With foreignPrefix "AB", the number "AB123" gives "-1000" and "XY123"
                        // gives "-1001". An empty or wildcard prefix always gives "-1001".
                        rslt = (ticketIsCorrect) ? "-1000" : "-1001";
                        dsp1 = qrOrS1DTicket.get().getInfoMessage();
                        info = qrOrS1DTicket.get().getSubInfo();
                        creationDate = Ticketscan.formatDate(new Date());
                        sendDate = Ticketscan.formatDate(new Date());

                    } else {
                        rslt = "-1001";//Status error
                        validityStatusText = "Ticket ungültig";
                        dsp1 = "Ticket ungültig";
                        info = "Barcode nicht korrekt";
                        creationDate = Ticketscan.formatDate(new Date());
                        sendDate = Ticketscan.formatDate(new Date());
                    }

                } else {
                    // This branch serves the 1D type and any unrecognised type. For an
                    // unrecognised type s1DTicket stays null, so the result is "-1001".
                    if (s1DTicket.get() != null) {//S1D verification ok
                        rslt = "-1000";//Status otherwise ok
                        validityStatusText = s1DTicket.get().infoMessage;
                        dsp1 = s1DTicket.get().infoMessage;
                        info = s1DTicket.get().subInfo;
                        creationDate = Ticketscan.formatDate(new Date());
                        sendDate = Ticketscan.formatDate(new Date());

                    } else {//S1D verification failed
                        rslt = "-1001";//Status otherwise failed
                        validityStatusText = "Ticket ungültig";
                        dsp1 = "Ticket ungültig";
                        info = "Barcode nicht korrekt";
                        creationDate = Ticketscan.formatDate(new Date());
                        sendDate = Ticketscan.formatDate(new Date());
                    }
                }

                // Creation and send dates are both set to the current time, so the row does not
                // count as unsent.
                ticketscan.setResponse(rslt, dsp1, "", info, creationDate, sendDate);
                ticketscan.setWasOfflineOnce(true);
                ticketscan.setSres(2);
                ticketscan.save();
                // Both result values are negative, so loadStatistics counts this row among the
                // errors, including today's errors and today's total.
                loadStatistics();
                updateStatistics();
                updateLastTicket();
                // INVALID is shown for both "-1000" and "-1001"; the two values differ only in the
                // stored row and the text.
                setScanStatus(SCANSTATUS.INVALID);
                if (Settings.getSoundEnabled(ctx))
                    Helper.playAlarmSound(ctx, true, "beep2.mp3");
                delayedReset();
            }
        } else {
            Log.d(TAG, "Verification is running (verificationInProgress=false) - not sending anything to server");
        }
    }

    /**
     * Another entry point for a decoded string, marked as imager input. Activity.runOnUiThread
     * runs at once when already on the UI thread, so there verifyTicket starts before the camera
     * is stopped.
     */
    public void customBarcodeScanned(String vString) {
        Log.v(TAG, "Scanresult from ZBarScanner: " + vString);
        application.bcInputType = GLOBALS.BARCODE_INPUT_IMAGER;
        verifyResult(vString);
        // Close CAM and stop scanning
        stopScanning();
        zv_scanner.setVisibility(View.INVISIBLE);//Deactivate CAM
    }

    /**
     * Offline verification of a QR code or barcode. If the code is a URL and no wildcard prefix is
     * set, the value of its first query parameter is used as ticket number.
     *
     * @param ticketnummer        Barcode or QR code string used for ticket verification purposes.
     * @param istFremdprgrammTicket Whether the handed over ticket code is a foreign one
     * @param qrOrS1DTicket       Barcode or QR code result
     * @param infoMessage         Verification info message
     * @param subInfo             Verification sub info message
     * @param offlineValidationOk Whether the code passed the offline verification
     * @param scanString          The scanned string
     */
    public void verifyQrOrS1DTicket(AtomicReference<String> ticketnummer,
                                    AtomicBoolean istFremdprgrammTicket,
                                    AtomicReference<QROrS1DTicket> qrOrS1DTicket,
                                    AtomicReference<String> infoMessage,
                                    AtomicReference<String> subInfo,
                                    AtomicBoolean offlineValidationOk, String scanString) {
        // The URL test uses the number holder while parsing uses scanString; when called from
        // verifyTicket the two hold the same text.
        try {
            boolean wordIsURL = URLUtil.isValidUrl(ticketnummer.get());
            // A wildcard foreign prefix keeps URLs whole, so only non-wildcard setups pull the
            // ticket number out of a URL.
            boolean isCustomerMode = application.foreignPrefix.equals(GLOBALS.WILDCARD_PREFIX);
            boolean isScannedAsUrl = wordIsURL && !isCustomerMode;

            // Test whether the entered word is a proper URL and no wildcard prefix is set.
            if (isScannedAsUrl) {
                Uri uri = Uri.parse(scanString);
                Set<String> queryParameterNames = uri.getQueryParameterNames();
                if (!queryParameterNames.isEmpty()) {
                    // The first name the parameter set's iterator returns wins. For example, a
                    // query of code=12345 yields the number 12345; an empty or missing value
                    // leaves the whole URL as the number.
                    String key = queryParameterNames.iterator().next();
                    String val = uri.getQueryParameter(key);
                    if (val != null && !val.isEmpty()) {
                        ticketnummer.set(val);
                    }
                }
            }

            // The foreign flag is worked out from the final number, so it reflects any value taken
            // from the URL.
            istFremdprgrammTicket.set(Helper.isForeignQROrBarcode(ticketnummer.get()));
            // The connectivity state known at this moment is passed into the parser.
            qrOrS1DTicket.set(new QROrS1DTicket(ticketnummer.get(), application.foreignPrefix, isInternetConnected));

            infoMessage.set(qrOrS1DTicket.get().getInfoMessage());
            subInfo.set(qrOrS1DTicket.get().getSubInfo());
            offlineValidationOk.set(qrOrS1DTicket.get().isValid());

        } catch (Exception ex) {
            // On any exception the parse result is null and the offline result keeps its earlier
            // value, false on the verifyTicket path. verifyTicket then reaches its "-1001" case.
            qrOrS1DTicket.set(null);
            Log.d(TAG, "MATH qrOrS1DTicket-Exception " + ex.getMessage());
        }
    }

    /**
     * rslt is stored as text and cast to an integer in each query. Zero counts as OK, and the
     * offline count takes rows whose result is exactly 0 and that were offline once. A row with
     * "-1001" created today adds one to heuteTotal, heuteFehler and fehlerTotal.
     */
    private void loadStatistics() {
        // The following queries are dependent on the device date and time!
        heuteTotal = SugarRecord.count(Ticketscan.class, "date(creation_date) = date('now')", null);
        heuteOk = SugarRecord.count(Ticketscan.class, "date(creation_date) = date('now') and CAST(rslt as int) >= 0", null);
        heuteFehler = SugarRecord.count(Ticketscan.class, "date(creation_date) = date('now') and CAST(rslt as int) < 0", null);
        okTotal = SugarRecord.count(Ticketscan.class, "CAST(rslt as int) >= 0", null);
        fehlerTotal = SugarRecord.count(Ticketscan.class, "CAST(rslt as int) < 0", null);
        notbetrieb = SugarRecord.count(Ticketscan.class, "CAST(rslt AS int)=0 AND was_offline_once=1", null);
    }

    /**
     * Plain factory with no arguments; all setup happens in the lifecycle methods.
     */
    public static FragmentTicketScan newInstance() {
        return new FragmentTicketScan();
    }

    @Override
    public void onClick(View v) {
        // Only the status text registers this fragment as its click listener, in onCreateView.
        switch (v.getId()) {
            case R.id.tv_status://Button was pressed
                onClickStatusView();
                break;
        }
    }

    /**
     * Determines whether the device is tablet or phone based on the given view. Phone sizes below 7
     * inches return false, otherwise true.
     *
     * @param v The given view to cast for the pixel measures.
     *
     * @return Whether the device is detected to be tablet.
     */
    public boolean isTablet(View v) {
        // Diagonal in inches is the square root of (width/dpi)² + (height/dpi)², using the density
        // bucket. For 1080×1920 at 480 dpi this is √(2.25²+4²) ≈ 4.59, so a phone; for 1200×1920
        // at 240 dpi it is √(5²+8²) ≈ 9.43, so a tablet.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        double x = Math.pow((double) dm.widthPixels / dm.densityDpi, 2);
        double y = Math.pow((double) dm.heightPixels / dm.densityDpi, 2);
        double screenInches = Math.sqrt(x + y);//Screen sizein inches for calculation
        return screenInches >= 7.0;
    }

    /**
     * This restarts the camera view scanner and stops it once being clicked on.
     */
    public void onClickScannerView() {
        // Three-way toggle: READY starts the camera in SCANNING, SCANNING stops it and goes back
        // to READY, and any other state runs reset. After a granted permission,
        // onRequestPermissionsResult calls this method.
        if (scanstatus == SCANSTATUS.READY) {
            if (Helper.hasPermission(ctx, android.Manifest.permission.CAMERA)) {
                ticketNumberInput.setText("");
                application.bcInputType = GLOBALS.BARCODE_INPUT_IMAGER;
                setScanStatus(SCANSTATUS.SCANNING);//Camera view active
                zv_scanner.setVisibility(View.VISIBLE);
                qrCodeScanHelper.startCamera();
                qrCodeScanHelper.setObserver(this);
            } else {
                Log.d(TAG, "We do not have camera permission yet! Requesting them!");
                ActivityCompat.requestPermissions(
                        getActivity(),
                        new String[]{android.Manifest.permission.CAMERA},
                        FragmentTicketScan.PERMISSION_REQUESTCODE_CAMERA
                );
            }
        } else if (scanstatus == SCANSTATUS.SCANNING) {//Stop scanning
            stopScanning();
            zv_scanner.setVisibility(View.INVISIBLE);//Deactivate CAM
            setScanStatus(SCANSTATUS.READY);
        } else {
            reset();
        }
    }

    /**
     * Handles pressing of the main UI field, the current scanner status. During verifying or
     * scanning in progress no action is performed. A ready state starts scanning. Autoscanning
     * mode does not restart scanning action.
     */
    public void onClickStatusView() {
        int timeout = getContext().getResources().getInteger(R.integer.imagerTimeout);

        // Taps are ignored while a check or an autoscan session is running.
        if (scanstatus == SCANSTATUS.VERIFICATION || scanstatus == SCANSTATUS.SCANINPROGRESS) {
            return;
        }

        // From READY it moves to IMAGERSCANNING and starts scanning. On devices without the
        // imager, startScanning overwrites the state with SCANNING, and scanWithBuiltInCam then
        // shows CAMERASCANNING.
        if (scanstatus == SCANSTATUS.READY) {
            // enable image engine
            setScanStatus(SCANSTATUS.IMAGERSCANNING);//Barcode image mode
            updateScanStatus();
            startScanning();
        } else if (!Settings.getAutoscanEnabled(ctx)) {
            if (scanstatus == SCANSTATUS.IMAGERSCANNING) {
                stopScanning();
            } else {
                reset();
                qrCodeScanHelper.stopCamera();
                zv_scanner.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host activity must be an ActivityViewPagerMain, since it is cast directly; the
        // contexts and the shared isScanning flag come from it.
        super.onCreate(savedInstanceState);

        this.actViewPager = (ActivityViewPagerMain) this.getActivity();
        this.ctx = getActivity().getApplicationContext();

        // Static field, rebuilt on every onCreate with the locale current at that time.
        datetimeFormat = new SimpleDateFormat("dd.MM.yyyy / HH:mm", Helper.getCurrentLocale(this.ctx));
        application = (CCTSApplication) getActivity().getApplication();

        this.ticketVerificationContext = actViewPager.getTicketVerificationContext();
        this.internetConnectionCheckContext = actViewPager.getInternetConnectionCheckContext();
        this.loginContext = actViewPager.getLoginContext();


        // Default text for the VALID and INVALID states until a check supplies its own.
        validityStatusText = getString(R.string.lbl_ticket_invalid);

        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(200);
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);

        // Beko imager connection
        if (Build.MODEL.trim().equals(GLOBALS.ANDROID_11_SCANNER_MODEL)) {
            isImagerConnected = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Binds every view once; the methods that update the screen rely on these fields being
        // set.
        View view = inflater.inflate(R.layout.fragment_ticketscan, container, false);

        ticketNumberInput = view.findViewById(R.id.et_ticketnummer);
        zv_scanner = view.findViewById(R.id.zv_scanner);
        statusImage = view.findViewById(R.id.iv_status);
        statusText = view.findViewById(R.id.tv_status);
        statusText.setOnClickListener(this);
        todayTotalText = view.findViewById(R.id.tv_heute_total);
        todayOkText = view.findViewById(R.id.tv_heute_ok);
        todayErrorText = view.findViewById(R.id.tv_heute_fehler);
        okTotalText = view.findViewById(R.id.tv_ok_total);
        errorTotalText = view.findViewById(R.id.tv_fehler_total);
        offlineCountText = view.findViewById(R.id.tv_notbetrieb);
        lastTicketDateText = view.findViewById(R.id.tv_lastticket_datetime);
        loginNameText = view.findViewById(R.id.tv_loginname);
        offlineHintText = view.findViewById(R.id.tv_hint_notbetrieb);

        // check if tablet or phone and set devicetype number
        deviceType = this.isTablet(view) ? DEVTYPE_ANDROID_TABLET : DEVTYPE_ANDROID_PHONE;

        // Set last, after every view field is bound, so code that checks viewCreated can use them.
        viewCreated = true;

        return view;
    }

    @Override
    public void onDestroyView() {
        // Undoes the view-bound setup: the imager receiver is unregistered if still registered,
        // the watcher is removed, and viewCreated is cleared after super.
        Log.d(TAG, "DESTROY");

        // Beko imager connection
        if (isImagerConnected && isBroadcastReceiverRegistered) {
            ctx.unregisterReceiver(broadcastReceiver);
            isBroadcastReceiverRegistered = false;
        }

        ticketNumberInput.removeTextChangedListener(textWatcher);
        super.onDestroyView();
        viewCreated = false;
    }

    @Override
    public void onPause() {
        // Tears down scanning and the connectivity chain when the fragment leaves the foreground.
        resumed = false;

        // Beko imager connection
        if (actViewPager.isScanning) {//If scanning is in progress
            // Stops only when the activity reports that scanning is active.
            stopScanning();
        }

        // On imager devices the receiver is unregistered and the camera branch is skipped.
        // Otherwise the camera is closed only when autoscan is off.
        if (isImagerConnected && isBroadcastReceiverRegistered) {

            ctx.unregisterReceiver(broadcastReceiver);
            isBroadcastReceiverRegistered = false;
        } else if (!Settings.getAutoscanEnabled(ctx)) {//Camera active and no autoscan set
            qrCodeScanHelper.stopCamera();
            zv_scanner.setVisibility(View.INVISIBLE);//Deactivate CAM
        }

        if (internetCountdownTimer != null) {//Cleanup of internet time lapse
            // Cancels the live countdown, so no further connectivity check starts while paused.
            internetCountdownTimer.cancel();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUESTCODE_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "We got the permission!");
                // A grant runs onClickScannerView, which starts the camera if the state is still
                // READY.
                this.onClickScannerView();
            } else {
                Log.d(TAG, "We still do not have the permission!");
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    // User denied permission, but the app is allowed to ask another time.
                    Log.d(TAG, "Ask the user a second time for the permission and offer him to check the option 'Never ask for permission again'");
                    // When the system still allows a rationale, the permission is requested again
                    // straight away.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUESTCODE_CAMERA);
                } else {
                    // User denied permission permanently; handled in the parent activity.
                    Log.d(TAG, "This code can not be reached here because of android reasons. Reason: Permanent permission denial is handled in the parent activity. See onRequestPermissionsResult() in the activity!");
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Order matters here: the receiver is registered, the state is set, the barcode type and
        // chip are read from settings, then the counters, the UI, the connectivity chain and the
        // input watcher are set up.
        resumed = true;

        // Beko imager connection
        if (isImagerConnected && !isBroadcastReceiverRegistered) {//If NFT10
            // Registers the imager receiver and sends the scanner configuration broadcast.
            broadcasterSetup();//Connect to Beko imager
            isBroadcastReceiverRegistered = true;
        }

        // Autoscan selects SCANINPROGRESS, which makes onClickStatusView ignore taps, and starts
        // scanning at once if the view exists.
        setScanStatus(Settings.getAutoscanEnabled(ctx) ? SCANSTATUS.SCANINPROGRESS : SCANSTATUS.READY);
        if (viewCreated) {
            if (Settings.getAutoscanEnabled(ctx)) startScanning();
        }

        // The setting is a numeric string. Values 0 to 3 pick the barcode type and the chip ID
        // used for verification and resending; any other value leaves both as they were.
        switch (Integer.parseInt(Settings.getBCType(ctx))) {
            case 0:
                application.bcType = BARCODES.BARCODE_CAPCORN_QRCODE;
                application.chipID = 14;
                break;

            case 1:
                application.bcType = BARCODES.BARCODE_SKIDATA_1D;
                application.chipID = 12;
                break;

            case 2:
                application.bcType = BARCODES.BARCODE_QRCODE;
                application.chipID = 14;
                break;

            case 3:
                application.bcType = BARCODES.QRCODE_OR_BARCODE;
                application.chipID = 12;
                break;
        }

        loadStatistics();
        updateUi();
        startInternetConnectionChecker();
        reInitMainInputField();
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created once the view exists, so zv_scanner is bound. onResume runs after this, so
        // startScanning always finds the helper.
        qrCodeScanHelper = new QRCodeScanHelper(requireContext(), getViewLifecycleOwner(), zv_scanner);
    }

    @Override
    public void qrCodeScanned(@NotNull Barcode barcode) {
        String vString = barcode.getRawValue();
        int scanformat = barcode.getFormat();

        Log.v(TAG, "Scanresult from ZBarScanner: " + vString);
        Log.v(TAG, "Scanformat: " + scanformat);
        application.bcInputType = GLOBALS.BARCODE_INPUT_INTERNAL_CAM;

        verifyResult(vString);

        // Close CAM and stop scanning
        stopScanning();
        zv_scanner.setVisibility(View.INVISIBLE);  //Deactivate CAM
    }

    /**
     * Writing the field triggers the text watcher, so this follows the same rules as typed input.
     * Nothing happens while the fragment has no activity.
     */
    public void setBarcode(String vString) {
        Activity activity = getActivity();
        if (activity != null) {
            ((TextView) activity.findViewById(R.id.et_ticketnummer)).setText(vString);
        }
    }

    /**
     * Activates/deactivates the fragment based on if it is visible to the user and starts
     * scanning mode. The layout view is required. Furthermore, ticket statistics and the UI
     * are updated.
     *
     * @param isVisibleToUser Any boolean value indicating if the fragment is visible to the user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When the fragment becomes visible, imager devices show SCANINPROGRESS and autoscan
        // starts unless the activity already reports scanning. The counters are reloaded even
        // before the view exists, because only updateUi needs it. When hidden, the field is
        // cleared.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // fragment is visible to the user, so start scanning mode when auto-scanning is enabled
            if (viewCreated) {
                if (isImagerConnected) setScanStatus(SCANSTATUS.SCANINPROGRESS);
                if (!actViewPager.isScanning && Settings.getAutoscanEnabled(ctx)) {
                    startScanning();
                }
            }
            loadStatistics();
            updateUi();
        } else {
            // fragment is not visible to the user so we reset the input field
            if (viewCreated) {
                ticketNumberInput.setText("");
                application.bcInputType = GLOBALS.BARCODE_INPUT_IMAGER;
            }
        }
    }

    /**
     * Started scanning mode not for the Beko imager but using the camera depending on the option.
     */
    public void startScanning() {
        // Chooses the formats before the camera starts: ITF for the 1D type, QR plus ITF for the
        // combined type, and QR otherwise. The status icon and text are hidden while the preview
        // runs.
        if (!isImagerConnected) {
            scanstatus = SCANSTATUS.SCANNING;
            if (application.bcType.isBarcodeSkidata1D()) {
                qrCodeScanHelper.setBarcodeFormat(Barcode.FORMAT_ITF);
            } else if (application.bcType.isBarcodeOrQRCode()) {
                qrCodeScanHelper.setBarcodeFormat(Barcode.FORMAT_QR_CODE);
                qrCodeScanHelper.setSecondFormat(Barcode.FORMAT_ITF);
            } else {
                qrCodeScanHelper.setBarcodeFormat(Barcode.FORMAT_QR_CODE);
            }
            statusImage.setVisibility(View.INVISIBLE);//Deactivate symbol
            statusText.setVisibility(View.INVISIBLE);
            scanWithBuiltInCam();
        }

        // Set on imager devices too, so onPause and setUserVisibleHint see scanning as active.
        actViewPager.isScanning = true;//Camera active
    }

    public void stopScanning() {
        if (!isImagerConnected) {
            qrCodeScanHelper.stopCamera();
        }

        // Cleared on every call; on imager devices only this flag changes.
        actViewPager.isScanning = false;
    }

    public void verifyResult(String vString) {
        // Activity.runOnUiThread runs the check at once on the UI thread and posts it from any
        // other thread, so verifyTicket and the views are always touched on the UI thread.
        requireActivity().runOnUiThread(() -> verifyTicket(vString));
    }
}
