/*
 * Checks offline operation. With the server stopped, a Skidata ticket is checked locally and kept
 * unsent, and the main screen's hint counts it. Once the server runs again on the same port, the
 * next internet check resends the ticket with its original time, and the stored scan takes the
 * server's answer. nextInternetCheck moves the looper clock by one check interval so the periodic
 * probe runs without real waiting.
 */
package at.norrador.capticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import at.norrador.capticket.db.Ticketscan;

import capcorn.CapcornServer;

import com.orm.SugarRecord;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;

public class OfflineTest extends AppTestBase {

	private void nextInternetCheck() {
		// 10 seconds of looper time is one internet check interval.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	@Test
	public void ticketCheckedOfflineIsKeptAndResentOnceTheServerIsBack() throws Exception {
		// Spinner position 1 is the Skidata type, whose tickets can be judged offline.
		FragmentTicketScan page = startAndLogin(s -> s.bcTypeSpinner.setSelection(1));
		View hint = main.get().findViewById(R.id.tv_hint_notbetrieb);
		// The port is kept, because the app's host and the internet probe both point at it.
		int port = server.getPort();
		server.stop();

		// skidataCode(1) expires at the end of next year, so the offline check must find it valid
		// and give rslt "0".
		typeTicket(page, skidataCode(1));
		idleUntil(() -> SugarRecord.last(Ticketscan.class).wasOfflineOnce());
		Ticketscan kept = SugarRecord.last(Ticketscan.class);
		assertNull(kept.getSendDate());
		assertEquals("0", kept.getRslt());
		assertEquals("Ticket gültig", text(R.id.tv_status));
		nextInternetCheck();
		idleUntil(() -> hint.getVisibility() == View.VISIBLE);
		// The offline hint counts one kept scan that has not been sent.
		assertEquals("1", text(R.id.tv_notbetrieb));

		// The server is restarted on the same port and with the same account, so the stored host
		// and session data still reach it.
		server = new CapcornServer(port).addAccount(CCID, PIN, "Kasse 1", 5, 20, "").start();
		nextInternetCheck();
		idleUntil(() -> SugarRecord.last(Ticketscan.class).getSendDate() != null);
		assertEquals(View.INVISIBLE, hint.getVisibility());
		Map<String, String> resent = server.getChecks().get(0);
		assertEquals("4", resent.get("kenn"));
		// The resent tdat is the scan's creation time in ISO form, so the server sees when it was
		// scanned, not when it was sent.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(kept.getCreationDate()), resent.get("tdat"));
		Ticketscan stored = SugarRecord.last(Ticketscan.class);
		assertEquals("0", stored.getRslt());
		// The stored tdat takes the same time with a space in place of the 'T'.
		assertEquals(resent.get("tdat").replace('T', ' '), stored.getTdat());
		// The offline flag stays set after a successful resend.
		assertTrue(stored.wasOfflineOnce());
	}
}
