/*
 * Checks the history page and the resend of unsent scans. The test logs in with a history limit of
 * four and then writes five scans straight into the database with staggered times. It reads the
 * rows back through the page's list adapter, newest first, and waits for the server to receive the
 * unsent scan.
 */
package at.norrador.capticket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.norrador.capticket.db.Ticketscan;

import com.orm.SugarRecord;

import java.util.Date;

import org.junit.Test;

public class HistoryTest extends AppTestBase {

	/**
	 * The scan is created minutesAgo minutes back. If it was sent, its send date equals its tdat;
	 * if not, the send date stays null, and that null marks it for resending.
	 */
	private static void scan(String rslt, String dsp1, int minutesAgo, boolean sent, boolean offline) {
		Ticketscan scan = new Ticketscan("50000000000000000000", false);
		String tdat = Ticketscan.formatDate(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
		scan.setResponse(rslt, dsp1, "", "", tdat, sent ? tdat : null);
		scan.setWasOfflineOnce(offline);
		scan.save();
	}

	private static void assertRow(TicketScanAdapter adapter, int position, int icon, String title) {
		View row = adapter.getView(position, null, null);
		assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.iv_status)).getDrawable()).getCreatedFromResId());
		assertEquals(title, ((TextView) row.findViewById(R.id.tv_titel)).getText().toString());
	}

	@Test
	public void historyListsTheNewestScansUpToTheSettingAndResendsUnsentOnes() {
		// A limit of 4 with five saved scans means the oldest one (5 minutes ago) must not be
		// listed.
		startAndLogin(s -> s.historyLinesEdit.setText("4"));
		scan("0", "Ticket gültig", 5, true, false);
		scan("0", "Ticket gültig", 4, true, true);
		scan("-10", "Ticket bereits verwendet", 3, true, false);
		scan("-1000", "Ticket abgelaufen", 2, true, true);
		// This is the newest scan: unsent, with no display text, so its row must get the offline
		// title instead.
		scan("0", null, 1, false, true);

		main.get().viewPager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		TicketScanAdapter adapter = ActivityViewPagerMain.fragScanHistory.getListAdapter();
		assertEquals(4, adapter.getCount());
		// Rows 1 and 3 were offline once and expect q_ icons, while row 2 was not and expects
		// c_nok.
		assertRow(adapter, 0, R.drawable.flash, "Offline – noch nicht gesendet");
		assertRow(adapter, 1, R.drawable.q_nok, "Ticket abgelaufen");
		assertRow(adapter, 2, R.drawable.c_nok, "Ticket bereits verwendet");
		assertRow(adapter, 3, R.drawable.q_ok, "Ticket gültig");
		assertEquals(false, main.get().isScanning);

		// Only the single unsent scan may reach the server.
		idleUntil(() -> server.getChecks().size() == 1);
		idleUntil(() -> SugarRecord.last(Ticketscan.class).getSendDate() != null);
		// The resent check carries kenn "4", as the offline resend in OfflineTest also does.
		assertEquals("4", server.getChecks().get(0).get("kenn"));
	}
}
