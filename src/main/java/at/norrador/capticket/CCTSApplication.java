/*
 * Application object that sets up the default font for ViewPump and derives the barcode type and
 * chip ID from the stored barcode setting. It also advances the stored installed version code.
 * ActivityViewPagerMain reads its public fields, for example passing chipID when sending tickets.
 */
package at.norrador.capticket;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import at.norrador.capticket.tools.Settings;

import com.orm.SugarApp;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import org.androidannotations.annotations.EApplication;

@EApplication
public class CCTSApplication extends SugarApp {

    /**
     * Defaults kept when the stored barcode type is outside 0 to 3.
     */
    public BARCODES bcType = BARCODES.BARCODE_CAPCORN_QRCODE;
    public int bcInputType = GLOBALS.BARCODE_INPUT_IMAGER;
    public int chipID = 14;
    public String foreignPrefix = "";

    public static void hideKeyboard(Activity a) {
        // A null activity, or a window without a focused view, is ignored.
        if (a == null) {
            return;
        }
        View v = a.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void initFonts() {
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/OpenSans-Regular.otf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initFonts();

        Context applicationContext = getApplicationContext();
        int appVersionCode = Settings.getInstalledAppVersionCode(applicationContext);
        // The setting must be a decimal string, or parseInt throws. Example: "1" selects
        // BARCODE_SKIDATA_1D with chip ID 12.
        switch (Integer.parseInt(Settings.getBCType(applicationContext))) {
            case 0:
                bcType = BARCODES.BARCODE_CAPCORN_QRCODE;
                chipID = 14;
                break;
            case 1:
                bcType = BARCODES.BARCODE_SKIDATA_1D;
                chipID = 12;
                break;
            case 2:
                bcType = BARCODES.BARCODE_QRCODE;
                chipID = 14;
                break;
            case 3:
                bcType = BARCODES.QRCODE_OR_BARCODE;
                chipID = 12;
                break;
            default:
                break;
        }

        foreignPrefix = Settings.getForeignPrefix(applicationContext);

        // Writes each version code from the stored one plus one up to BuildConfig.VERSION_CODE,
        // ending with the current code stored. Example: stored 10 and current 12 write 11, then
        // 12; a stored code at or above the current one writes nothing.
        for (int versionCode = appVersionCode + 1; versionCode <= BuildConfig.VERSION_CODE; versionCode++) {
            Settings.setInstalledAppVersionCode(applicationContext, versionCode);
        }
    }

    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
