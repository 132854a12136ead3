/*
 * Wraps one private SharedPreferences file in a typed getter and setter for each key. Every read
 * fetches the preferences again through the given Context, and every write is an asynchronous
 * apply. Most defaults come from BuildConfig, a few are literals in the getters, and the login
 * values default to empty strings. The numeric login values are stored as text and converted on
 * read.
 */
package at.norrador.capticket.tools;

import android.content.Context;
import android.content.SharedPreferences;

import at.norrador.capticket.BuildConfig;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * The app's settings, kept in SharedPreferences. Defaults come from BuildConfig.
 */
public class Settings {

    /**
     * The name of the stored file; changing it loses every saved setting.
     */
    private static final String PREFS_NAME = "capticket_settings";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    private static void setString(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after a set sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    private static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getHostnameOrIp(Context context) {
        // The key strings are the stored names; renaming one drops the value a user saved under
        // it.
        return getString(context, "hostname", BuildConfig.settingHostDefault);
    }

    public static void setHostnameOrIp(Context context, String value) {
        setString(context, "hostname", value);
    }

    public static String getCapCornMitgliedsnummer(Context context) {
        return getString(context, "mitgliedsnummer", BuildConfig.settingCapcornMitgliedsnummer);
    }

    public static void setCapCornMitgliedsnummer(Context context, String value) {
        setString(context, "mitgliedsnummer", value);
    }

    public static String getCapCornPin(Context context) {
        return getString(context, "pin", BuildConfig.settingCapcornPin);
    }

    public static void setCapCornPin(Context context, String value) {
        setString(context, "pin", value);
    }

    public static String getUriPath(Context context) {
        return getString(context, "uripath", BuildConfig.settingUriPath);
    }

    public static void setUriPath(Context context, String value) {
        setString(context, "uripath", value);
    }

    /**
     * Stored as a boolean; reading a key stored with another type throws ClassCastException.
     */
    public static boolean getHttpsEnabled(Context context) {
        return getBoolean(context, "https", BuildConfig.settingHttpsEnabled);
    }

    public static void setHttpsEnabled(Context context, boolean value) {
        setBoolean(context, "https", value);
    }

    public static String getChid(Context context) {
        return getString(context, "chid", BuildConfig.settingChid);
    }

    public static void setChid(Context context, String value) {
        setString(context, "chid", value);
    }

    public static String getForeignPrefix(Context context) {
        return getString(context, "foreignprefix", BuildConfig.settingForeignPrefix);
    }

    public static void setForeignPrefix(Context context, String value) {
        setString(context, "foreignprefix", value);
    }

    public static boolean getAutoscanEnabled(Context context) {
        return getBoolean(context, "autoscan", BuildConfig.settingAutoScanEnabled);
    }

    public static void setAutoscanEnabled(Context context, boolean value) {
        setBoolean(context, "autoscan", value);
    }

    public static boolean getMirrorEnabled(Context context) {
        // Off unless set; the default is not taken from BuildConfig.
        return getBoolean(context, "mirror", false);
    }

    public static void setMirrorEnabled(Context context, boolean value) {
        setBoolean(context, "mirror", value);
    }

    public static boolean getSoundEnabled(Context context) {
        // On unless set.
        return getBoolean(context, "sound", true);
    }

    public static void setSoundEnabled(Context context, boolean value) {
        setBoolean(context, "sound", value);
    }

    public static String getDisplayDuration(Context context) {
        // Kept as text; any conversion to a number is up to the caller.
        return getString(context, "displayduration", BuildConfig.settingDisplayDuration);
    }

    public static void setDisplayDuration(Context context, String value) {
        setString(context, "displayduration", value);
    }

    public static String getBCType(Context context) {
        return getString(context, "bctype", BuildConfig.settingBCType);
    }

    public static void setBCType(Context context, String value) {
        setString(context, "bctype", value);
    }

    public static String getHistoryLines(Context context) {
        return getString(context, "historylines", BuildConfig.settingHistoryLines);
    }

    public static void setHistoryLines(Context context, String value) {
        setString(context, "historylines", value);
    }

    public static int getInstalledAppVersionCode(Context context) {
        // 0 until the first set, since nothing is stored before then.
        return prefs(context).getInt("installedversioncode", 0);
    }

    public static void setInstalledAppVersionCode(Context context, int value) {
        prefs(context).edit().putInt("installedversioncode", value).apply();
    }

    /**
     * Host and port that the internet check connects to.
     */
    public static String getInternetProbeHost(Context context) {
        // Used together with the port default of 53 below when nothing is stored.
        return getString(context, "probehost", "8.8.8.8");
    }

    public static void setInternetProbeHost(Context context, String value) {
        setString(context, "probehost", value);
    }

    public static int getInternetProbePort(Context context) {
        // An int preference; a value stored under this key with another type throws
        // ClassCastException.
        return prefs(context).getInt("probeport", 53);
    }

    public static void setInternetProbePort(Context context, int value) {
        prefs(context).edit().putInt("probeport", value).apply();
    }

    public static String getLoginSeid(Context context) {
        // The login values read as "" until a set stores them.
        return getString(context, "login_seid", "");
    }

    public static void setLoginSeid(Context context, String value) {
        setString(context, "login_seid", value);
    }

    public static String getLoginName(Context context) {
        return getString(context, "login_name", "");
    }

    public static void setLoginName(Context context, String value) {
        setString(context, "login_name", value);
    }

    public static String getLoginMdgf(Context context) {
        return getString(context, "login_mdgf", "");
    }

    public static void setLoginMdgf(Context context, String value) {
        setString(context, "login_mdgf", value);
    }

    /**
     * The server sends the barcode length as text; anything not a number reads as 0.
     */
    public static int getLoginBclen(Context context) {
        // "12" gives 12, while "12a", "" or a missing key gives 0.
        return NumberUtils.toInt(getString(context, "login_bclen", ""), 0);
    }

    public static void setLoginBclen(Context context, String value) {
        // Stored as given without a check; the conversion happens only in getLoginBclen.
        setString(context, "login_bclen", value);
    }

    public static String getLoginStart(Context context) {
        return getString(context, "login_start", "");
    }

    public static void setLoginStart(Context context, String value) {
        setString(context, "login_start", value);
    }

    /**
     * Re-use interval in minutes, sent by the server as text; anything not a number reads as 0.
     */
    public static int getLoginZspr(Context context) {
        // "5" gives 5 minutes; an empty or missing value gives 0.
        return NumberUtils.toInt(getString(context, "login_zspr", ""), 0);
    }

    public static void setLoginZspr(Context context, String value) {
        // Stored unchecked as text; getLoginZspr does the conversion.
        setString(context, "login_zspr", value);
    }
}
