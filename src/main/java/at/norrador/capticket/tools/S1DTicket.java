/*
 * Classifies a scanned barcode string in the constructor, and isValid just returns the stored
 * result. A barcode starting with '5' must be exactly 20 characters. Its remaining digits are
 * parsed as a number, and the top bits give a year code, month and day, which are compared with
 * today's date. Any other barcode is accepted only when it begins with a non-empty foreignPrefix,
 * and everything else is rejected with a status code and message.
 */
package at.norrador.capticket.tools;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class S1DTicket {
	public String imag;
	public Integer errorCode = 0;
	public String errorMessage = "";
	public String infoMessage = "";
	public String subInfo = "";
	public Boolean parsedOK = false;
	/**
	 * An empty prefix turns off foreign-barcode matching entirely.
	 */
	public String foreignPrefix = "";
	
	public S1DTicket(String inputImag, String inputPrefix) {
		// The result is discarded, but a null inputImag throws here before any field is set.
		inputImag.length();
		foreignPrefix = inputPrefix;
		imag = inputImag;
		parseImage();
	}  //S1DTicket

	/**
	 * Maps the 2-bit year code to a relative year: the current year's code gives 2, the next 3,
	 * the previous 1 and the remaining one 0. Then it compares ticket and today as
	 * year*10000+month*100+day. Example: with today March 5, today is 20305, and a current-year
	 * ticket for March 4 gives 20304, which is smaller, so it returns false.
	 */
	private boolean isDateValid(Integer sdy, Integer sdm, Integer sdd_ ){
		Date currentDate = new Date();
		int valyear = 0;
		int validyear[] = { 0, 1, 2, 3 };
		valyear = (currentDate.getYear()+ 1900) % 4;
		validyear[valyear]   = 2;
		validyear[ (valyear+1) % 4] = 3;
		validyear[ (valyear+3) % 4] = 1;
		validyear[ (valyear+2) % 4] = 0;

		int actdate = currentDate.getMonth()+1;
		actdate = actdate * 100 + 20000;
		actdate = actdate + currentDate.getDate();
		// sdy is always 0 to 3 here because the caller masks it with & 3.
		int scandate = validyear[sdy] * 10000 + sdm * 100 +sdd_;

		if (scandate < actdate) return (false);
		else return (true);
	}

	private void parseImage () {
		String barcode5x, scandigit;
		// Takes the first prefix-length characters for the foreign check, and StringUtils.left
		// returns the whole string when the prefix is longer.
		scandigit = StringUtils.left(imag, foreignPrefix.length());

		if (imag.charAt(0) == '5') { // ticket == 20 digits
			if (imag.length() < 20) {
				errorCode = -10;
				errorMessage = "Barcode is too short";
				infoMessage = "Ticket ungültig";
				subInfo = "Barcode nicht korrekt";
				return;
			} else if (imag.length() > 20) {
				errorCode = -11;
				errorMessage = "Barcode is too long";
				infoMessage = "Ticket ungültig";
				subInfo = "Barcode nicht korrekt";
				return;
			} else {
				long value = 0;
				Integer sdylyb;
				Integer sdmm;
				Integer sdddd;
				// The leading '5' is dropped and the next 19 digits are read as one long, whose
				// bits from 52 up carry the date.
				barcode5x = imag.substring(1,imag.length());
				value = Long.parseLong(barcode5x);
				value = value >> 52;

				// After the shift, bits 0–1 give the year code, bits 2–5 the month and bits 6–10
				// the day.
				sdylyb = (int) (value) & 3;
				sdmm = (int) (value >> 2) & 15;
				sdddd = (int) (value >> 6) & 31;

				// Month 0 or above 12 is rejected before any date comparison.
				if (sdmm == 0 || sdmm > 12) {
					errorCode = -12;
					errorMessage = "Barcode is not correct";
					infoMessage = "Ticket ungültig";
					subInfo = "Barcode nicht korrekt";
					return;
				}

				if (isDateValid(sdylyb, sdmm, sdddd)) {
					parsedOK = true;
					errorCode = 0;
					errorMessage = "Skidata-Barcode is basically valid";
					infoMessage = "Ticket gültig";
					subInfo = "";
				} else {
					errorCode = -13;
					errorMessage = "Ticket expired";
					infoMessage = "Ticket abgelaufen";
					subInfo = "Ticket expired";
					return;
				}
			}
		} else if ((!foreignPrefix.equals("")) && foreignPrefix.equals(scandigit)) {
			parsedOK = true;
			errorCode = 0;
			errorMessage = "Foreign-Barcode is basically valid";
			infoMessage = "Ticket gültig";
			subInfo = "";
			return;
		} else {
			errorCode = -12;
			errorMessage = "Barcode is not a SKIDATA barcode";
			infoMessage = "Ticket ungültig";
			subInfo = "Barcode ist nicht korrekt";
			return;
		}
	}  //ParseImage

	public Boolean isValid (){
		return parsedOK;
	}
}
