/*
 * Collects static app utilities: alert dialogs, stream reading, logcat export and mail sharing,
 * barcode checks against the login settings, alarm playback and offline ticket handling. The login
 * values that saveLoginResponse stores in Settings drive isTicketLengthValid, isTicketPrefixValid
 * and verifyDoppelverwendungOffline. sendUnsentTickets finds unsent Ticketscan rows, logs in, then
 * resends each through verifyTicketBgr, which writes the send date and response back only when the
 * server answered. playAlarmSound and getMediaPlayer share one static MediaPlayer across calls.
 */
package at.norrador.capticket.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import at.norrador.capticket.db.Ticketscan;
import at.norrador.capticket.loader.login.LoginContext;
import at.norrador.capticket.loader.login.LoginResponse;
import at.norrador.capticket.loader.verification.ITicketVerificationContext;
import at.norrador.capticket.loader.verification.TicketVerificationContext;
import at.norrador.capticket.loader.verification.TicketVerificationResponse;

import com.orm.SugarRecord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class Helper {


    private static MediaPlayer player;
    private static final String TAG = Helper.class.getName();

    /**
     * The OK button has no listener, so pressing it only dismisses the dialog.
     */
    public static void alertDlg(Activity parent, String text) {
        AlertDialog.Builder alert = new AlertDialog.Builder(parent);
        alert.setMessage(text);
        alert.setNeutralButton(parent.getString(android.R.string.ok),null);
        Log.d(TAG,"Showing alertDlg dialog: "+text);
        alert.create().show();
    }

    public static void alertDlg(Activity parent, String titleText, String text) {
        AlertDialog.Builder alert = new AlertDialog.Builder(parent);
        alert.setMessage(text);
        alert.setTitle(titleText);
        alert.setNeutralButton(parent.getString(android.R.string.ok),null);
        Log.d(TAG,"Showing alertDlg dialog: "+text);
        alert.create().show();
    }

    public static void complainError(Activity parent, String message) {
        Log.e(TAG,"**** Error: "+message);
        alertDlg(parent,"Error: "+message);
    }

    public static String convertStreamToString(InputStream is) {
        return convertStreamToString(is,"UTF-8");
    }

    public static String convertStreamToString(InputStream is, String encoding) {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream;
        // an empty stream gives "".
        java.util.Scanner s = new java.util.Scanner(is, encoding).useDelimiter("\\A");
        return (s.hasNext()) ? s.next() : "";
    }

    public static Uri generateLogFile(Context context) {
        // The timestamp in the name keeps each export in its own file on external storage.
        String timeStamp = new SimpleDateFormat("yyyy.MM.dd_HH-mm-ss").format(Calendar.getInstance().getTime());
        File outputFile = new File(Environment.getExternalStorageDirectory(), "logcat"+timeStamp+".txt");

        try{
            // exec starts logcat as a separate process and returns at once; the URI below is built
            // whether or not starting it failed.
            Runtime.getRuntime().exec(
                    "logcat -f "+outputFile.getAbsolutePath());
        }catch(Exception ioe){
            Log.e(TAG,"Error on fetching logcat logs and exporting them to a file. Msg: "+ioe.getMessage(),ioe);
        }

        // The authority is the package name plus ".provider", which has to match a FileProvider
        // declared for the app.
        return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", outputFile);
    }


    public static boolean isForeignQROrBarcode(String codeStr) {
        boolean foreignCode = false;
        // "5123" is own; "4123", or any code longer than 20 characters, is foreign, even one
        // starting with 5.
        if(!codeStr.startsWith("5")||codeStr.length() > 20)
            foreignCode = true;
        return foreignCode;
    }

    /**
     * Null or empty fails; otherwise the length must equal the bclen stored by saveLoginResponse
     * exactly.
     */
    public static boolean isTicketLengthValid(Context context, String barcode) {
        if(StringUtils.isEmpty(barcode)) return false;
        boolean lenOK = false;
        int bcLen = Settings.getLoginBclen(context);
        if (barcode.length() == bcLen) {
            lenOK = true;
        }
        return lenOK;
    }

    private static boolean isTicketPrefixValid(Context context, String barcodeImage) {
        String start = Settings.getLoginStart(context);
        // No stored start prefix means every barcode passes.
        if(StringUtils.isEmpty(start)) return true;
        return StringUtils.startsWith(barcodeImage, start);
    }

    public static void openAppSettingsIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets this start from a non-Activity context; NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }


    /**
     * If the player is idle it loads the asset and plays it once. If it is busy it stops it and,
     * when restart is set, calls itself once with restart false; that call finds the player
     * stopped and starts the sound over.
     */
    public static void playAlarmSound(Context c, boolean restart, String soundFile) {
        try {
            MediaPlayer player = getMediaPlayer();
            if (!player.isPlaying()) {
                try {
                    // reset returns the player to its idle state, the only state in which
                    // setDataSource is allowed, even after an earlier stop or finished playback.
                    player.reset();  // we need to reset the player

                    AssetManager assetManager = c.getAssets();
                    AssetFileDescriptor afd = assetManager.openFd(soundFile);
                    player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
                    afd.close();
                    player.prepare();

                    player.setVolume(getVolume(), getVolume());
                    player.setLooping(false);
                    player.start();
                } catch (IOException e) {
                    Log.e("Mediaplayer", "IO-Error while trying to play sound");
                    e.printStackTrace();
                }
            } else {
                player.stop();
                // play the sound again from the beginning
                if (restart) Helper.playAlarmSound(c, false, soundFile);
            }

        } catch (Exception ex) {
            Log.e("playAlarmSound", "Error while trying to play sound");
            ex.printStackTrace();
        }
    }

    private static float getVolume() {
        float number = 1;
        // With number 1, log(1) is 0, so this returns 1 - 0 = 1.0, full volume.
        return 1 - (float) (Math.log(number) / Math.log(100));
    }

    private static MediaPlayer getMediaPlayer() {
        if (Helper.player == null) {
            Helper.player = new MediaPlayer();
        }
        Helper.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        return Helper.player;
    }

    public static void saveLoginResponse(Context context, LoginResponse response) {
        // These values feed later checks: seid goes into each request body, bclen into the length
        // check, start into the prefix check and zspr into the duplicate check.
        Settings.setLoginSeid(context, response.seid);
        Settings.setLoginName(context, response.name);
        Settings.setLoginMdgf(context, response.mdgf);
        Settings.setLoginBclen(context, response.bclen);
        Settings.setLoginStart(context, response.start);
        Settings.setLoginZspr(context, response.zspr);
    }

    public static Locale getCurrentLocale(Context context){
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context,permission)== PackageManager.PERMISSION_GRANTED;
    }

    public static void sendUnsentTickets(Context context,@NonNull ITicketVerificationContext mVerificationContext, @NonNull LoginContext mLoginContext, Integer chipID) {
        // Selects rows with no send date, rslt 0 and was_offline_once set to 1; the placeholders
        // get "0" and "1" in that order.
        String sql = "send_date IS NULL AND rslt=? AND was_offline_once=?";
        String[] params = {"0", "1"};
        List<Ticketscan> unsentTickets = SugarRecord.find(Ticketscan.class, sql, params);

        if (unsentTickets != null && unsentTickets.size() > 0) {
            // Logging in first refreshes the stored seid, which getBody puts into each resent
            // request.
            mLoginContext.login((success, loginResponse) -> {
                if(success) {
                    Helper.saveLoginResponse(context, loginResponse);
                    for (Ticketscan ticketscan : unsentTickets) {
                        // Each ticket gets its own asynchronous verify call with sres 1.
                        verifyTicketBgr(mVerificationContext, ticketscan, chipID, ticketscan.getDsp1(), ticketscan.getDsp2(), ticketscan.getInfo(),ticketscan.getWithSRNR(), 1);
                    }
                }else{
                    Log.d(TAG, "Login failed: "+loginResponse.toString());
                }
            });
        } else {
            Log.d(TAG, "No offline tickets to send.");
        }
    }

    private static void verifyTicketBgr(ITicketVerificationContext mVerificationContext, Ticketscan ticketscan, Integer chipID, String dsp1, String dsp2, String infoMessage, boolean withSrnr, Integer sres) {
        // Sends kennung "4" and the stored creation date, so the request carries kenn and tdat.
        mVerificationContext.verify((valid, sendDate, response) -> {
            // Only a parsed server answer sets sendDate; otherwise the row stays unchanged and
            // matches the query of the next sendUnsentTickets call.
            if(sendDate != null) {
                ticketscan.setSendDate(sendDate);
                ticketscan.setResponsedata(response);
                ticketscan.save();
            }

        }, ticketscan.getImag(), chipID, dsp1, dsp2, infoMessage, TicketVerificationContext.OFFLINE_TICKET_RESEND_KENNUNG, ticketscan.getCreationDate(), withSrnr, sres);
    }

    public static void shareFileByMail(Activity context, String emailAddress, Uri uri) {
        Intent mailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        mailIntent.setType("text/plain");

        mailIntent.putExtra(Intent.EXTRA_SUBJECT,"Log-File");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        mailIntent.putExtra(Intent.EXTRA_TEXT, "Bitte an den Entwickler weiterleiten!");

        // The file goes in as EXTRA_STREAM, and the recipient as a one-element array in
        // EXTRA_EMAIL.
        mailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mailIntent);
    }

    public static boolean verifyDoppelverwendungOffline(Context c, String code) {
        Log.d(TAG, "verifyDoppelverwendungOffline");
        // zspr is a window in minutes; for example, 10 means a code already accepted in the last
        // 10 minutes counts as a duplicate.
        int duplicateTicketIntervall = Settings.getLoginZspr(c);
        if(duplicateTicketIntervall<=0) return true;        // always true if no interval is set

        Calendar ticketValidFrom = Calendar.getInstance();
        // With zspr 10 the cutoff is now minus 10 minutes, and only rows created after it count.
        ticketValidFrom.add(Calendar.MINUTE, -duplicateTicketIntervall);

        List<Ticketscan> previousScannings = SugarRecord.find(Ticketscan.class,
                "imag = ? and rslt=? and creation_date > ?",
                code,"0",Ticketscan.formatDate(ticketValidFrom.getTime()));

        for(Ticketscan duplicates : previousScannings) {
            Log.d(TAG,duplicates.toString());
        }
        // True only when no earlier accepted scan (rslt "0") of the same code lies inside the
        // window.
        return previousScannings.size() == 0;
    }


    public static boolean verifyBasicOffline(Context c, String code, TicketVerificationResponse response) {
        return true;
    }

}
