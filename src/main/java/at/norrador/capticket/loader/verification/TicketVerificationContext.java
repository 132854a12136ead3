/*
 * Checks a scanned ticket code against the server from a singleton. verify stores the chip ID and
 * calls downloadVerificationData, which builds the SOAP request with getBody, posts it, and fills
 * the shared response, ticketAccepted and sendDate fields. notifyVerificationDone then hands those
 * fields to the listener. verify calls lock.lock() before the download, and notifyVerificationDone
 * calls lock.unlock() only after the listener has run, which keeps one check's shared fields until
 * they are delivered.
 */
package at.norrador.capticket.loader.verification;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import at.norrador.capticket.loader.NorradorContext;
import at.norrador.capticket.tools.Settings;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@EBean(scope = EBean.Scope.Singleton)
public class TicketVerificationContext extends NorradorContext implements ITicketVerificationContext {
    private static final String TAG = TicketVerificationContext.class.getName();
    /**
     * Sent as the kenn attribute when Helper resends tickets that were stored while offline.
     */
    public static final String OFFLINE_TICKET_RESEND_KENNUNG = "4";

    @RootContext
    protected Context context;

    private Integer chipID=0;

    private TicketVerificationResponse response;
    private boolean ticketAccepted;
    private Date sendDate;

    /**
     * Nothing is thrown to the caller: each outcome is left in the three fields, and exceptions
     * end in the catch below.
     */
    private void downloadVerificationData(String urlString, String code, String kennung, Date creationDate, boolean withSrnr, Integer sres) {
        this.response = new TicketVerificationResponse();
        this.ticketAccepted = false;
        // Cleared first so a failed call never hands over the previous ticket's answer.
        this.sendDate = null;

        HttpURLConnection conn = null;
        try {
            String requestBody = getBody(code, kennung, creationDate, withSrnr, sres);
            conn = openPostConnection(urlString,Settings.getHostnameOrIp(context),requestBody.length());

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            // writeBytes writes one byte per char, its low eight bits, so the bytes sent match the
            // requestBody.length() given to openPostConnection.
            os.writeBytes(requestBody);

            os.flush();
            os.close();

            // Only logged; the request goes on the same way whether or not the server asked to
            // close the connection.
            if("close".equalsIgnoreCase(conn.getHeaderField("Connection"))){
                Log.e(TAG, "Android Bug!");
            }

            int statusCode = conn.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                Document document = parseDocument(conn.getInputStream());

                if (document != null) {
                    // Set before the fields are read, so a non-numeric rslt that makes parseInt
                    // throw reaches the catch with sendDate already set.
                    sendDate = new Date();

                    Element docElement = document.getDocumentElement();
                    this.response.rslt = getChildElementValue(docElement,"rslt");
                    this.response.srnr = getChildElementValue(docElement,"srnr");
                    this.response.lfdn = getChildElementValue(docElement,"lfdn");
                    this.response.tdat = getChildElementValue(docElement,"tdat");
                    this.response.dsp1 = getChildElementValue(docElement,"dsp1");
                    this.response.dsp2 = getChildElementValue(docElement,"dsp2");
                    this.response.info = getChildElementValue(docElement,"info");
                    this.response.vmnr = getChildElementValue(docElement,"vmnr");
                    // An rslt of "0" or "3" accepts the ticket and "-5" rejects it; a value that
                    // is not an integer makes parseInt throw into the catch.
                    this.ticketAccepted = Integer.parseInt(this.response.rslt) >= 0;
                } else {
                    Log.e(TAG, "Failed to get DomElement from XML-String. RequestBody: \n" + requestBody);
                    this.response.info = "Ungültiges XML-Datenformat";
                }
            }else {
                // A non-200 answer keeps ticketAccepted false, sendDate null and rslt "-1", and
                // passes the HTTP reason phrase on as info.
                Log.e(TAG,"Http status code is != 200: --> " + statusCode);
                this.response.info = conn.getResponseMessage();
            }


        } catch (Exception e) {
            e.printStackTrace();
            this.response.info = e.getLocalizedMessage();
            // A server that was not reached leaves the ticket to its offline check. An answer
            // without a numeric rslt counts as failed, as a status other than 200 does.
            this.ticketAccepted = sendDate == null;
            // Cleared so the listener gets no send date for a failed check, and rslt is forced to
            // -1 whatever was parsed.
            this.sendDate = null;
            this.response.rslt = "-1";
        } finally {
            if(conn!=null) conn.disconnect();
        }
    }

    /**
     * sres is an int here, so a null Integer from verify fails on unboxing inside the download's
     * try and is handled by its catch.
     */
    @NonNull
    private String getBody(String code, String kennung, Date creationDate, boolean withSrnr, int sres) {
        // No time zone is written, so tdat carries the device's local wall-clock time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String seid = Settings.getLoginSeid(context);
        Settings.getChid(context);

        // An empty or null kennung and a null creationDate drop their attribute entirely instead
        // of sending an empty value.
        String kennStr = StringUtils.isNotEmpty(kennung) ? " kenn=\"" + kennung + "\"\n" : "" ;
        String tdatStr = creationDate != null ? " tdat=\"" + simpleDateFormat.format(creationDate) + "\"\n" : "";

        // With withSrnr the code goes into srnr and imag is sent empty; otherwise it goes into
        // imag. htmlEncode turns characters such as & and " into entities inside the quoted
        // attribute.
        String requestBodyXML = "\t\t<transact>\n" +
                "\t\t\t<ccTicketCheck seid=\"" + seid + "\"" +
                (withSrnr ? " imag=\"\" srnr=\"" + TextUtils.htmlEncode(code) + "\"" : " imag=\"" + TextUtils.htmlEncode(code) + "\"") +
                " chid=\"" + chipID + "\" sres=\"" + sres + "\"" +
                kennStr +
                tdatStr +
                ">\n" +
                "\t\t\t</ccTicketCheck> \n" +
                "\t\t</transact>\n";

        return getSoapHeader() + requestBodyXML + getSoapFooter();
    }

    @UiThread
    void notifyVerificationDone(ITicketVerificationListener listener) {
        // The listener is optional; lock.unlock() runs even when none is given, ending the hold
        // taken in verify.
        if(listener!=null)
            listener.verificationDone(ticketAccepted,sendDate,response);
        lock.unlock();
    }

    @Background
    @Override
    public void verify(ITicketVerificationListener listener, String imag, Integer chipID, String dsp1, String dsp2, String message, String kenn, Date creationDate, boolean withSrnr, Integer sres) {
        lock.lock();
        this.chipID=chipID;
        downloadVerificationData(getUri(context),imag,kenn,creationDate,withSrnr,sres);
        notifyVerificationDone(listener);
    }

    @Background
    @Override
    public void verify(ITicketVerificationListener listener, String imag, Integer chipID, String dsp1, String dsp2, String message, boolean withSrnr, Integer sres) {
        // Forwards with a null kennung and creation date, so getBody omits kenn and tdat.
        verify(listener, imag,chipID, dsp1, dsp2, message, null, null, withSrnr, sres);
    }
}
