/*
 * Scan record persisted through Sugar ORM. It stores dates as strings in yyyy-MM-dd HH:mm:ss form
 * and converts them to and from Date in its accessors. A new record stamps its creation time.
 * Server results arrive later through setResponsedata or setResponse, which overwrite the display,
 * info and result fields.
 */
package at.norrador.capticket.db;

import android.util.Log;

import at.norrador.capticket.loader.verification.TicketVerificationResponse;

import com.orm.SugarRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Ticketscan extends SugarRecord {

	/**
	 * Static: formatDate and parseDate share this one instance across all records.
	 */
	private static SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private String creationDate;
	private String sendDate;

	private String dsp1;
	private String dsp2;
	private String imag;
	private String info;

	private String lfdn;

	private String rslt;

	private String srnr;

	private String tdat;
	private boolean withSRNR;
	private boolean wasOfflineOnce;
	private int sres;

	public Ticketscan() {
		// The creation time is taken at construction and kept as a formatted string.
		this.creationDate = formatDate(new Date());
	}

	public Ticketscan(String image, boolean scanSrnr) {
		this();
		this.imag = image;
		this.withSRNR = scanSrnr;
		this.sres = 0;
	}

	public static String formatDate(Date value) {
		// A null date becomes an empty string, which parseDate cannot parse; it logs a warning and
		// returns null.
		if (value == null) {
			return "";
		}
		return datetimeFormat.format(value);
	}

	public static Date parseDate(String value) {
		// Returns null both for null input and for text that does not match the format.
		Date date = null;
		if (value != null) {
			try {
				date = datetimeFormat.parse(value);
			} catch (ParseException e) {
				Log.w("DateConvertError",
						"Could not convert string '" + value + "' (using " + datetimeFormat + ")!");
			}
		}
		return date;
	}

	public Date getCreationDate() {
		return parseDate(creationDate);
	}

	public String getDsp1() {
		return dsp1;
	}

	public String getDsp2() {
		return dsp2;
	}

	public String getImag() {
		return imag;
	}

	public String getInfo() {
		return info;
	}

	public String getLfdn() {
		return lfdn;
	}

	public String getRslt() {
		return rslt;
	}

	public Date getSendDate() {
		return parseDate(sendDate);
	}

	public int getSres() {
		return sres;
	}

	public String getSrnr() {
		return srnr;
	}

	public String getTdat() {
		return tdat;
	}

	public boolean getWithSRNR() {
		return withSRNR;
	}

	/**
	 * Sets the response fields directly; lfdn is always set to "1".
	 */
	public void setResponse(String rslt, String dsp1, String dsp2, String info,
			String tdat, String sendDate) {
		this.rslt = rslt;
		this.dsp1 = dsp1;
		this.dsp2 = dsp2;
		this.info = info;
		this.tdat = tdat;
		this.lfdn = "1";
		// Unlike setSendDate, this stores the string as given, so it must already match yyyy-MM-dd
		// HH:mm:ss for getSendDate to read it back.
		this.sendDate = sendDate;
	}

	/**
	 * Leaves sendDate, sres and the offline flag untouched; those are set separately.
	 */
	public void setResponsedata(TicketVerificationResponse response) {
		this.dsp1 = response.dsp1;
		this.dsp2 = response.dsp2;
		this.info = response.info;
		this.lfdn = response.lfdn;
		this.rslt = response.rslt;
		this.srnr = response.srnr;
		this.tdat = response.tdat;
	}

	public void setSendDate(Date sendDate) {
		this.sendDate = formatDate(sendDate);
	}

	/**
	 * Unboxing a null Integer here throws NullPointerException.
	 */
	public void setSres(Integer value) {
		this.sres = value;
	}

	public void setWasOfflineOnce(boolean wasOfflineOnce) {
		this.wasOfflineOnce = wasOfflineOnce;
	}

	public boolean wasOfflineOnce() {
		return this.wasOfflineOnce;
	}

}
