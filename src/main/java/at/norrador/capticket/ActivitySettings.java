/*
 * Settings screen that loads the stored connection, login, scanner and display values into its
 * views, writes them back when Save is pressed and then logs in again. Settings keeps the
 * persisted values as strings, while app (the shared CCTSApplication) holds the live barcode type,
 * chipID and foreign prefix. setupViews calls updateUi, which calls loadSettings, so the stored
 * values are in place before the spinner selection is chosen. Saving disables the save view until
 * the login callback re-enables it, and a successful login finishes the activity.
 */
package at.norrador.capticket;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import at.norrador.capticket.db.Ticketscan;
import at.norrador.capticket.loader.keepalive.KeepaliveContext;
import at.norrador.capticket.loader.login.LoginContext;
import at.norrador.capticket.loader.login.LoginListener;
import at.norrador.capticket.loader.login.LoginResponse;
import at.norrador.capticket.tools.Helper;
import at.norrador.capticket.tools.Settings;

import com.orm.SugarRecord;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

@EActivity(R.layout.activity_settings)
public class ActivitySettings extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private static final String TAG = ActivitySettings.class.getCanonicalName();
    private ActivityViewPagerMain actViewPager;
    @App
    CCTSApplication app;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the storage-permission answer.
     */
    public static final int PERMISSION_REQUESTCODE_WRITE_EXTERNAL_STORAGE = 826;

    @Bean
    LoginContext loginContext;

    @Bean
    KeepaliveContext keepaliveContext;

    @ViewById
    EditText hostnameEdit, membershipEdit, pinEdit, foreignPrefixEdit, uriPathEdit, chidEdit,
            displayDurationEdit, historyLinesEdit;

    @ViewById
    CheckBox httpsCheckBox, autoscanCheckBox, mirrorCheckBox;

    @ViewById
    Button truncateButton, sendLogsButton;

    @ViewById
    TextView ticketPrefixView, saveView, reuseTimeView, versionView;

    @ViewById
    Spinner bcTypeSpinner;

    /**
     * The base context captured in attachBaseContext, before the ViewPump wrapping. Every Settings
     * read and write goes through it, and updateUi does nothing while it is null.
     */
    Context context;


    /**
     * Package-level access to TAG, the class's canonical name, so other classes in this package
     * can log under the same tag.
     */
    static String getLogTag() {
        return TAG;
    }

    /**
     * Copies each stored setting into its view and refreshes app.foreignPrefix, app.bcType and
     * app.chipID from storage. The stored barcode type is a spinner position saved as text by
     * saveSettings, so it must parse as an integer: Integer.parseInt throws NumberFormatException
     * otherwise. A number outside 0 to 3 leaves app.bcType and app.chipID unchanged.
     */
    private void loadSettings(){

        hostnameEdit.setText(Settings.getHostnameOrIp(context));
        membershipEdit.setText(Settings.getCapCornMitgliedsnummer(context));
        pinEdit.setText(Settings.getCapCornPin(context));
        uriPathEdit.setText(Settings.getUriPath(context));
        chidEdit.setText(Settings.getChid(context));
        foreignPrefixEdit.setText(Settings.getForeignPrefix(context));
        app.foreignPrefix = Settings.getForeignPrefix(context);
        httpsCheckBox.setChecked(Settings.getHttpsEnabled(context));
        autoscanCheckBox.setChecked(Settings.getAutoscanEnabled(context));
        mirrorCheckBox.setChecked(Settings.getMirrorEnabled(context));
        displayDurationEdit.setText(Settings.getDisplayDuration(context));
        historyLinesEdit.setText(Settings.getHistoryLines(context));

        // Same position-to-type mapping as onItemSelected, so keep the two switches in step. For
        // example, stored "1" gives BARCODE_SKIDATA_1D with chipID 12, and "2" gives
        // BARCODE_QRCODE with chipID 14.
        switch(Integer.parseInt(Settings.getBCType(context))) {
            case 0: // CapCorn QR-Barcode
                app.bcType = BARCODES.BARCODE_CAPCORN_QRCODE;
                app.chipID = 14;
                break;
            case 1: // Skidata
                app.bcType = BARCODES.BARCODE_SKIDATA_1D;
                app.chipID = 12;
                break;
            case 2: // QR-code
                app.bcType = BARCODES.BARCODE_QRCODE;
                app.chipID = 14;
                break;
            case 3: // QR-code or barcode
                app.bcType = BARCODES.QRCODE_OR_BARCODE;
                app.chipID = 12;
                break;
        }
    }


    /**
     * Fills the barcode-type spinner, loads the stored settings and selects the spinner entry
     * matching app.bcType, then installs the PIN input filter. updateUi must run before the
     * selection block because it sets app.bcType from storage.
     */
    @AfterViews
    void setupViews(){
        // The order of this array matters: spinner positions are the codes stored by saveSettings
        // and mapped back in onItemSelected and loadSettings.
        ArrayList<String> bcTypes = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.bctypes_array)));

        if(Build.MODEL.equals(GLOBALS.ANDROID_11_SCANNER_MODEL)) {
            // Remove the fourth barcode type on this device model
            bcTypes.remove(3);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, bcTypes);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bcTypeSpinner.setAdapter(dataAdapter);
        // With the listener registered, a user's choice updates app.bcType and app.chipID at once,
        // without waiting for Save.
        bcTypeSpinner.setOnItemSelectedListener(this);

        updateUi();

        // Maps the live type back to its spinner position. If app.bcType matches none of the four
        // types, the spinner keeps its default selection.
        if (app.bcType == BARCODES.BARCODE_CAPCORN_QRCODE) {
            bcTypeSpinner.setSelection(0);
        } else if (app.bcType == BARCODES.BARCODE_SKIDATA_1D) {
            bcTypeSpinner.setSelection(1);
        } else if (app.bcType == BARCODES.BARCODE_QRCODE) {
            bcTypeSpinner.setSelection(2);
        } else if (app.bcType == BARCODES.QRCODE_OR_BARCODE) {
            bcTypeSpinner.setSelection(3);
        }

        // The listed characters are dropped from inserted text. Returning null keeps the input as
        // typed.
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            if(source != null) {
                // The set holds three typographic quotes, the apostrophe, the double quote and the
                // percent sign. For example, pasting ab%c into the PIN field gives abc.
                if (StringUtils.containsAny(source, "\u2018\u201e\u201c'\"%")) {
                    // User tried some unallowed character!
                    return StringUtils.replaceChars(source.toString(), "\u2018\u201e\u201c'\"%", "");
                }
            }
            return null;
        };
        // setFilters takes the whole array, so this single filter replaces any filters pinEdit had
        // before.
        pinEdit.setFilters(new InputFilter[]{filter});
    }

    /**
     * Applies a spinner choice to app at once; the position is persisted only by saveSettings when
     * Save is pressed. Positions other than 0 to 3 change nothing.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch(position) {
            case 0: // CapCorn QR-Barcode
                app.bcType = BARCODES.BARCODE_CAPCORN_QRCODE;
                app.chipID = 14;
                break;
            case 1: // Skidata
                app.bcType = BARCODES.BARCODE_SKIDATA_1D;
                app.chipID = 12;
                break;
            case 2: // QR-code
                app.bcType = BARCODES.BARCODE_QRCODE;
                app.chipID = 14;
                break;
            case 3: // QR-code or barcode
                app.bcType = BARCODES.QRCODE_OR_BARCODE;
                app.chipID = 12;
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    /**
     * Loads the settings into the views and shows the values of Settings.getLoginStart,
     * Settings.getLoginZspr and the app version name. The "" + concatenation turns whatever
     * Settings returns into text, so a null would show as the word null.
     */
    private void updateUi() {
        // Without a context no Settings value can be read, so the views keep the values from the
        // layout.
        if (context == null) {
            return;
        }

        loadSettings();
        ticketPrefixView.setText("" + Settings.getLoginStart(context));
        reuseTimeView.setText("" + Settings.getLoginZspr(context));
        versionView.setText(BuildConfig.VERSION_NAME);
    }

    /**
     * Keeps the unwrapped base context for Settings access, then gives the superclass a
     * ViewPump-wrapped context so the activity's inflation goes through ViewPump.
     */
    @Override
    protected void attachBaseContext(Context baseContext) {
        this.context = baseContext;
        super.attachBaseContext(ViewPumpContextWrapper.wrap(baseContext));
    }

    /**
     * On every resume, chooses reverse or normal portrait from the stored mirror flag, re-enables
     * the save view and hides the send-logs button.
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onResume() {
        if (Settings.getMirrorEnabled(context)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
        // Keeps the soft keyboard hidden when the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        saveView.setEnabled(true);
        sendLogsButton.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        // Hides the keyboard before the activity leaves the foreground.
        CCTSApplication.hideKeyboard(this);
        super.onPause();
    }

    /**
     * Deletes every stored Ticketscan record at once, with no confirmation step in this method.
     */
    public void onClickTruncateTickets(View view) {
        SugarRecord.deleteAll(Ticketscan.class);
        Log.d(TAG, "Alle Tickets gelöscht!");
    }

    public void onClickKeepAlive(View view) {
    }

    /**
     * Disables the save view so it cannot be pressed again while the login runs; the login
     * callback re-enables it. Settings are written first because the mirror and autoscan checks
     * below read them back from storage.
     */
    public void onClickSave(View view) {
        saveView.setEnabled(false);
        saveSettings();

        // Only the mirrored case changes the orientation here; switching mirroring off takes
        // effect at the next onResume.
        if (Settings.getMirrorEnabled(context)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }

        // With autoscan off and no imager connected, this stops and hides the camera preview of
        // the ticket-scan fragment, reached through the static field
        // ActivityViewPagerMain.fragTicketScan.
        if (!Settings.getAutoscanEnabled(context) && !FragmentTicketScan.isImagerConnected) {
            ActivityViewPagerMain.fragTicketScan.qrCodeScanHelper.stopCamera();
            ActivityViewPagerMain.fragTicketScan.zv_scanner.setVisibility(View.INVISIBLE);
        }

        // After save we have a new login
        login();
    }

    public void onClickLogout(View view) {
        logout();
    }

    /**
     * Shares a generated log file by mail when write permission for storage is held; otherwise it
     * asks for that permission. onRequestPermissionsResult calls back here once the permission is
     * granted.
     */
    public void onClickSendLogs(View view) {
        if (Helper.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // We have the permission to write
            Helper.shareFileByMail(this, "support@mail.example", Helper.generateLogFile(context));
        } else {
            Log.d(TAG, "We do not have camera permission yet! Requesting them!");
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUESTCODE_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * An empty grantResults array, as when the request is cancelled, counts as a denial. After a
     * denial the request is repeated while the system still allows a rationale. Once it no longer
     * does, a toast asks the user to grant storage access and the app settings screen is opened.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUESTCODE_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "We got the permission!");
                // Re-enters the send path; the view argument is not read there, so null is passed.
                onClickSendLogs(null);
            } else {
                Log.d(TAG, "We still do not have the permission!");
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The user just clicked 'No' but we can still ask him a second time
                    Log.d(TAG, "Ask the user a second time for the permission and offer him to check the option 'Never ask for permission again'");
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUESTCODE_WRITE_EXTERNAL_STORAGE);
                } else {
                    // The user seems to have said 'Never ask again for permission' and now we have to ask him to change it in app settings
                    Log.d(TAG, "The user seems to have said 'Never ask again for permission'");
                    app.toast(getString(R.string.toast_please_grant_storage_access_permission));
                    Helper.openAppSettingsIntent(this);
                }
            }
        }
    }

    /**
     * Writes every view's value back to Settings, turning EditText contents into strings with ""
     * +. The barcode type is stored as the spinner position, for example "2" for the third entry,
     * which loadSettings parses back. app.foreignPrefix is set at the same time so the live value
     * matches storage.
     */
    private void saveSettings() {
        Settings.setHostnameOrIp(context, ""+hostnameEdit.getText());
        Settings.setCapCornMitgliedsnummer(context, ""+membershipEdit.getText());
        Settings.setCapCornPin(context, ""+pinEdit.getText());
        Settings.setUriPath(context, ""+uriPathEdit.getText());
        Settings.setHttpsEnabled(context, httpsCheckBox.isChecked());
        Settings.setChid(context, ""+chidEdit.getText());
        Settings.setForeignPrefix(context, ""+foreignPrefixEdit.getText());
        app.foreignPrefix = ""+foreignPrefixEdit.getText();
        Settings.setAutoscanEnabled(context, autoscanCheckBox.isChecked());
        Settings.setMirrorEnabled(context, mirrorCheckBox.isChecked());
        Settings.setDisplayDuration(context, ""+displayDurationEdit.getText());
        Settings.setBCType(context, ""+bcTypeSpinner.getSelectedItemPosition());
        Settings.setHistoryLines(context, ""+historyLinesEdit.getText());
    }

    /**
     * Clears five stored login values to empty strings; only local settings change here.
     */
    private void logout() {
        Settings.setLoginSeid(context, "");
        Settings.setLoginName(context, "");
        Settings.setLoginMdgf(context, "");
        Settings.setLoginBclen(context, "");
        Settings.setLoginStart(context, "");
        Log.d(TAG, "Logout erfolgreich!");
    }

    /**
     * Shows a progress dialog that cannot be cancelled and starts loginContext.login. The listener
     * dismisses the dialog and re-enables the save view on both outcomes. On success the response
     * is stored through Helper.saveLoginResponse and the activity finishes.
     */
    private void login() {
        // Login
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.dlg_msg_login_in_progress));
        dialog.setCancelable(false);
        dialog.show();

        LoginListener listener = (boolean success, LoginResponse response) -> {
            if (success) {
                Helper.saveLoginResponse(context, response);
                finish();
            } else {
                // The failure path reads response.info, so it expects a non-null response.
                Helper.alertDlg(ActivitySettings.this, "" + getString(R.string.toast_login_failed) + "\n" + response.info);
            }
            Log.d(TAG, "Login " + (success ? "success" : "fail"));
            dialog.dismiss();
            saveView.setEnabled(true);
        };
        loginContext.login(listener);
    }
}
