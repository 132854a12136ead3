/*
 * Checks that a new application start rebuilds its state from the stored Settings, and that a
 * fresh settings screen shows every stored value. Both tests write values through Settings first
 * and only then build the object under test, since each one reads the values during its own
 * startup.
 */
package at.norrador.capticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import at.norrador.capticket.tools.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestBase {

	/**
	 * Starts the application anew over the stored settings, as Android does for a new process.
	 */
	static CCTSApplication startApp(Context context) {
		CCTSApplication app = new CCTSApplication_();
		// Attaching must come before onCreate: it gives the application its base context, and
		// without that the stored settings can't be reached.
		shadowOf(app).callAttach(context);
		app.onCreate();
		return app;
	}

	@Test
	public void startReadsBarcodeTypeAndRaisesVersionCode() {
		Settings.setBCType(context, "3");
		Settings.setForeignPrefix(context, "FX");
		Settings.setInstalledAppVersionCode(context, 9);

		CCTSApplication app = startApp(context);

		// Worked case: the stored type string "3" must come out as QRCODE_OR_BARCODE with chip id
		// 12.
		assertEquals(BARCODES.QRCODE_OR_BARCODE, app.bcType);
		assertEquals(12, app.chipID);
		assertEquals("FX", app.foreignPrefix);
		// A stored version code of 9 must be replaced by the build's own code during start.
		assertEquals(BuildConfig.VERSION_CODE, Settings.getInstalledAppVersionCode(context));
	}

	@Test
	public void settingsScreenShowsStoredSettings() {
		Settings.setHostnameOrIp(context, "host.example:81");
		Settings.setCapCornMitgliedsnummer(context, "42");
		Settings.setCapCornPin(context, "9999");
		Settings.setUriPath(context, "pfad");
		Settings.setChid(context, "7");
		Settings.setForeignPrefix(context, "FX");
		Settings.setHttpsEnabled(context, false);
		Settings.setAutoscanEnabled(context, false);
		Settings.setMirrorEnabled(context, true);
		Settings.setDisplayDuration(context, "9");
		Settings.setHistoryLines(context, "30");
		Settings.setBCType(context, "2");
		Settings.setLoginStart(context, "77");
		Settings.setLoginZspr(context, "15");

		// The screen is built only after all the setters, because it fills its fields from storage
		// when it is set up.
		ActivitySettings_ s = Robolectric.buildActivity(ActivitySettings_.class).setup().get();

		assertEquals("host.example:81", s.hostnameEdit.getText().toString());
		assertEquals("42", s.membershipEdit.getText().toString());
		assertEquals("9999", s.pinEdit.getText().toString());
		assertEquals("pfad", s.uriPathEdit.getText().toString());
		assertEquals("7", s.chidEdit.getText().toString());
		assertEquals("FX", s.foreignPrefixEdit.getText().toString());
		assertEquals(false, s.httpsCheckBox.isChecked());
		assertEquals(false, s.autoscanCheckBox.isChecked());
		assertTrue(s.mirrorCheckBox.isChecked());
		assertEquals("9", s.displayDurationEdit.getText().toString());
		assertEquals("30", s.historyLinesEdit.getText().toString());
		// The stored type "2" must select spinner position 2.
		assertEquals(2, s.bcTypeSpinner.getSelectedItemPosition());
		// The login start and login zspr values show in the ticket prefix and reuse time views.
		assertEquals("77", s.ticketPrefixView.getText().toString());
		assertEquals("15", s.reuseTimeView.getText().toString());
	}
}
