package com.talvolia.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talvolia.component.client.ReqeustStatus;
import com.talvolia.scanner.client.BCScannerClient;
import com.talvolia.scanner.dispatcher.BCScannerDispatcher;
import com.talvolia.scanner.dispatcher.IServerResponseListener;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Test helper: starts the stand-in decoder (stubs/devices/ssi_decoder_peer, built next to the
 * stand-in libraries on java.library.path), opens BCScannerClient on its pseudo-terminal and
 * records what BCScannerDispatcher hands to its listeners.
 */
public final class ScannerSession implements AutoCloseable, IServerResponseListener {

	public final String port;
	private final Process peer;
	private final List<Object[]> received = new ArrayList<>();

	public ScannerSession() throws IOException {
		String nativeDir = System.getProperty("java.library.path").split(File.pathSeparator)[0];
		peer = new ProcessBuilder(new File(nativeDir, "ssi_decoder_peer").getPath())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		port = new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine();
		// The dispatcher's Handler binds to the thread that creates it: the main looper here.
		BCScannerDispatcher.getInstance().registerServerResponseListener(this);
		BCScannerClient.getInstance().init(RuntimeEnvironment.getApplication(), port, 9600, 20);
		if (BCScannerClient.getInstance().openClient() != 0) {
			close();
			throw new IOException("cannot open " + port);
		}
	}

	@Override
	public void handlerServerResponse(ReqeustStatus status, Object stateObj, Object dataObj) {
		received.add(new Object[] { stateObj, status, dataObj });
	}

	/**
	 * Runs the main looper (clock paused) until a result of that state arrives, at most 5 s, and
	 * takes it: returns its data; fails if none came or its status is not SUCCESSED.
	 */
	public Object await(BCScannerDispatcher.SCAN_STATE state) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Iterator<Object[]> it = received.iterator(); it.hasNext(); ) {
				Object[] r = it.next();
				if (r[0] == state) {
					it.remove();
					if (r[1] != ReqeustStatus.SUCCESSED) {
						throw new AssertionError(state + ": " + r[1]);
					}
					return r[2];
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + state + " within 5 s");
	}

	@Override
	public void close() {
		BCScannerClient.getInstance().closeClient();
		BCScannerDispatcher.getInstance().unregisterServerResponseListener(this);
		peer.destroy();
	}
}
