/*
 * Checks saving on the settings screen against the server started by AppTestBase. A correct login
 * must store the server's answer and close the screen. A wrong PIN must show the server's info
 * text and leave the screen open with no session stored.
 */
package at.norrador.capticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import at.norrador.capticket.tools.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTestBase {

	@Test
	public void saveLogsInStoresTheAnswerAndCloses() {
		login(settings -> { });

		// The name, bclen 20 and zspr 5 come from the account added with addAccount(CCID, PIN,
		// "Kasse 1", 5, 20, "").
		assertEquals(32, Settings.getLoginSeid(context).length());
		assertEquals("Kasse 1", Settings.getLoginName(context));
		assertEquals(20, Settings.getLoginBclen(context));
		assertEquals(5, Settings.getLoginZspr(context));
		// The host saved is the loopback address that saveSettings filled in, with the server's
		// port.
		assertEquals("127.0.0.1:" + server.getPort(), Settings.getHostnameOrIp(context));
	}

	@Test
	public void wrongPinShowsTheServersInfoAndStays() {
		// PIN "1111" differs from the account's PIN, so the server refuses the login.
		ActivitySettings_ settings = saveSettings(s -> s.pinEdit.setText("1111"));
		// The progress dialog is shown first; the alert with the server's info follows it.
		idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the end of the message is compared: it must end with the server's info text.
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Mitgliedsnummer oder PIN falsch"));
		assertFalse(settings.isFinishing());
		// The save button must be enabled again so the user can correct the fields and retry.
		assertTrue(settings.saveView.isEnabled());
		assertEquals("", Settings.getLoginSeid(context));
	}
}
