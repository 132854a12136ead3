/*
 * Robolectric tests of the decoder frame format as ScannerExtendClient encodes and resolves it.
 * encode frames requests, resolveReceiveData parses a reply and refuses a bad checksum, and a
 * Client with no I/O checks that two frames in one read are both handed on. Each frame starts with
 * a length byte that counts itself and the body, and ends with a two-byte checksum.
 */
package com.talvolia.scanner.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.talvolia.component.client.Client;
import com.talvolia.component.client.DataRequest;
import com.talvolia.component.client.ResolveResult;
import com.talvolia.protocol.datatype.Bytes;
import com.talvolia.protocol.datatype.UINT8;
import com.talvolia.scanner.client.ScannerExtendClient;
import com.talvolia.scanner.protocol.client.ServerDecoderRevisionRequest;
import com.talvolia.scanner.protocol.client.ServerUsersPreferencesRequest;
import com.talvolia.scanner.protocol.server.ServerDecoderRevisionResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketTest {

	/**
	 * A new instance per test method, shared by that test's encode and resolve calls.
	 */
	private final ScannerExtendClient extend = new ScannerExtendClient(null);

	private byte[] encode(Packet request) {
		extend.initSendData(DataRequest.obtain(request, null, null, 0));
		return extend.encodeSendData(request);
	}

	private static byte[] hex(String hex) {
		// Parses the string as base 16 into its bytes.
		return new Bytes(hex, 16).getByteArrayData();
	}

	@Test
	public void requestsEncodeFrameWithChecksum() {
		// The checksum is 0x10000 minus the sum of the counted bytes: 04+A3+04+00 = 0xAB, and
		// 0x10000 − 0xAB = 0xFF55.
		assertArrayEquals(hex("04A30400FF55"), encode(new ServerDecoderRevisionRequest()));
		// A parameter send carries the beep byte 0xFF, counted in the length.
		ServerUsersPreferencesRequest setting = new ServerUsersPreferencesRequest();
		setting.setParameter(new UINT8(0x8A));
		setting.setValue(new UINT8(2));
		// Here the seven counted bytes sum to 0x25C, giving 0x10000 − 0x25C = 0xFDA4.
		assertArrayEquals(hex("07C60400FF8A02FDA4"), encode(setting));
	}

	@Test
	public void receivedFrameIsParsedAndBadChecksumRejected() {
		// revision reply "R1 x"
		byte[] frame = hex("08A4000052312078FE39");
		// The eight counted bytes sum to 0x1C7, which matches the checksum FE39; a position equal
		// to the frame length means the whole frame was consumed.
		ResolveResult result = extend.resolveReceiveData(frame, 0);
		assertEquals(ResolveResult.ResolveStatus.SUCCESS, result.getStatus());
		assertEquals(frame.length, result.getPosition());
		ServerDecoderRevisionResponse revision = new ServerDecoderRevisionResponse();
		revision.initPacket((Packet) result.getObject());
		revision.initExpand();
		assertEquals("R1", revision.getVersion());

		// Flipping the low bit of the last checksum byte breaks the sum, so the frame is refused.
		frame[frame.length - 1] ^= 1;
		assertEquals(ResolveResult.ResolveStatus.ERROR, extend.resolveReceiveData(frame, 0).getStatus());
	}

	@Test
	public void packetBuiltFromCommandAndDataCarriesTheData() {
		assertArrayEquals(hex("0102"), new Packet(0xC6, "0102", 0, "C6").getDataBuffer());
	}

	@Test
	public void replyAndAcknowledgementInOneReadAreBothHandled() {
		List<Object> handled = new ArrayList<>();
		// A Client whose I/O does nothing; receive exposes onReceiveData so that a read can be fed
		// in by hand.
		var client = new Client() {
			public boolean canSend() { return true; }
			public void handlerReceiveData(Object obj) { handled.add(obj); }
			public void onCloseDone() {}
			public void onException(String tag, Exception e) {}
			public void onOpenDone() {}
			protected int doClose() { return 0; }
			protected int doOpen() { return 0; }
			protected int doReceive() { return 0; }
			protected int doSend(byte[] data) { return 0; }
			void receive(byte[] read) { onReceiveData(read); }
		};
		client.initClient(extend);
		// Sends the revision request first, so the read follows an outstanding request.
		client.sendData(new ServerDecoderRevisionRequest(), null);
		// revision reply "R1 x", then an acknowledgement
		client.receive(hex("08A4000052312078FE39" + "04D00000FF2C"));
		assertEquals(2, handled.size());
		// The acknowledgement, opcode D0, is handled second.
		assertEquals(0xD0, ((Packet) handled.get(1)).getOpCode());
	}
}
