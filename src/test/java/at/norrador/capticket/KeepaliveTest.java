/*
 * Checks the keepalive: after the session expires on the server, the next keepalive must log in
 * again with the stored data. Also checks that a keepalive on a new start, when the stored login
 * data no longer matches, opens the settings screen. Time is advanced on the main looper, and the
 * tests wait for the background answers with idleUntil.
 */
package at.norrador.capticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import at.norrador.capticket.tools.Settings;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class KeepaliveTest extends AppTestBase {

	@Test
	public void keepaliveEveryMinuteLogsInAgainWhenTheSessionExpired() {
		startAndLogin(s -> { });
		String seid = Settings.getLoginSeid(context);
		// The server now rejects the current session id, so only a new login can change it.
		server.expireSessions();

		// Moving the looper clock on by 60 seconds lets one keepalive period pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		idleUntil(() -> !seid.equals(Settings.getLoginSeid(context)));
		// The new session id must again be 32 characters long.
		assertEquals(32, Settings.getLoginSeid(context).length());
	}

	@Test
	public void invalidLoginDataOpenTheSettingsScreen() throws Exception {
		startAndLogin(s -> { });
		main.pause().stop().destroy();
		// Adding the account again with PIN "1111" means the stored PIN no longer matches the
		// server's account.
		server.addAccount(CCID, "1111", "Kasse 1", 5, 20, "");

		// The next start has a stored session: its keepalive is answered with -20010.
		main = Robolectric.buildActivity(ActivityViewPagerMain_.class).setup();
		// Started intents without a component, such as permission requests, are not the settings
		// screen and are passed over.
		idleUntil(() -> {
			Intent next = shadowOf(main.get()).peekNextStartedActivity();
			return next != null && next.getComponent() != null;
		});
		assertEquals(ActivitySettings_.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		// The stored session id must not be cleared when the settings screen is opened this way.
		assertNotEquals("", Settings.getLoginSeid(context));
	}
}
