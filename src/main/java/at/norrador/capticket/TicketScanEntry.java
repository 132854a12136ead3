/*
 * Display model built either from a stored Ticketscan row or from a bare message string, exposing
 * dates, status, texts and offline flags to the list adapter.
 */
package at.norrador.capticket;

import at.norrador.capticket.db.Ticketscan;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class TicketScanEntry {
	/**
	 * Compared against the trimmed rslt in wasOfflineDoppelverwendung.
	 */
	public static final String ERRORCODE_OFFLINE_DOPPELVERWENDUNG = "-515";

	private Date creationDate;
	private Date sendDate;
	private String titel;
	private SCANSTATUS status;
	private String info;
	private String ticketNumber;
	private long id;
	private boolean wasOfflineOnce;

	private String rslt;

	public TicketScanEntry(Ticketscan t) {
		this.creationDate = t.getCreationDate();
		this.sendDate = t.getSendDate();
		this.titel = t.getDsp1();
		this.info = t.getInfo();
		// Status defaults to INVALID; only a non-empty rslt whose trimmed integer is zero or more
		// gives VALID, e.g. " 3" is VALID and "-515" stays INVALID. A non-numeric rslt makes
		// parseInt throw NumberFormatException.
		status = SCANSTATUS.INVALID;
		if (StringUtils.isNotEmpty(t.getRslt())) {
			status = (Integer.parseInt(t.getRslt().trim()) >= 0) ? SCANSTATUS.VALID : status;
		}
		// The ticket number is always empty for entries built from a Ticketscan.
		this.ticketNumber = "";
		this.id = t.getId();
		setWasOfflineOnce(t.wasOfflineOnce());
		this.rslt = t.getRslt();
	}

	/**
	 * Only info is set; the other fields stay null, false or zero, so getStatus returns null.
	 */
	public TicketScanEntry(String exeption) {
		this.info = exeption;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public long getId() {
		return id;
	}

	public String getInfo() {
		return info;
	}

	public Date getSendDate() {
		return sendDate;
	}

	public SCANSTATUS getStatus() {
		return status;
	}

	public String getTicketNumber() {
		return ticketNumber;
	}

	public String getTitel() {
		return titel;
	}

	public void setTitel(String titel) {
		this.titel = titel;
	}

	public void setWasOfflineOnce(boolean wasOfflineOnce) {
		this.wasOfflineOnce = wasOfflineOnce;
	}

	@Override
	public String toString() {
		// A new formatter is made per call; null fields print as "null" in the newline-separated
		// output.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy / HH:mm");
		String cr = creationDate != null ? sdf.format(creationDate) : null;
		String sd = sendDate != null ? sdf.format(sendDate) : null;
		return String.format("%s\n%s\n%s\n%s\n%s\n%s\n%s", ticketNumber, status, cr, sd, titel, info, rslt);
	}

	public boolean wasOfflineDoppelverwendung() {
		return rslt != null && rslt.trim().equals(ERRORCODE_OFFLINE_DOPPELVERWENDUNG);
	}

	public boolean wasOfflineOnce() {
		return wasOfflineOnce;
	}
}
