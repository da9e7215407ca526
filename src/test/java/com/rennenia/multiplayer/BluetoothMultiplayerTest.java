/*
 * Drives UnityMultiplayer through Robolectric's Bluetooth shadows. The test answers the enable and
 * discoverability prompts through the activity's started-for-result intents, and it injects found
 * devices as ACTION_FOUND broadcasts. A connection comes either from the plug-in connecting out or
 * from the shadow server socket accepting the peer. Once connected, fromPlugin reads the 9-byte
 * messages the plug-in writes and toPlugin feeds it messages. The static helpers value and message
 * reach the private bit-packing methods by reflection, and TouchAndMessageRulesTest reuses them.
 * Work done on the plug-in's own threads is awaited with waitFor rather than by idling the looper.
 */
package com.rennenia.multiplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.rennenia.app.AndroidPluginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothMultiplayerTest {
	static final String UUID_TEXT = "8ce255c0-200a-11e0-ac64-0800200c9a66";
	static final String PEER = "00:11:22:33:44:55";

	AndroidPluginActivity activity;
	BluetoothAdapter adapter;
	UnityMultiplayer multiplayer;
	BluetoothDevice peer;
	InputStream fromPlugin;
	OutputStream toPlugin;

	@Before
	public void start() {
		// _prevDiscTime is static and so outlives each UnityMultiplayer. Zeroing it keeps one
		// test's discoverability window from carrying into the next, so discover() always meets
		// the prompt it expects.
		ReflectionHelpers.setStaticField(UnityMultiplayer.class, "_prevDiscTime", 0L);
		activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		adapter = BluetoothAdapter.getDefaultAdapter();
		multiplayer = new UnityMultiplayer();
		// Runs whatever the constructor queued on the main looper before the test goes on.
		idle();
		peer = ShadowBluetoothDevice.newInstance(PEER);
		shadowOf(peer).setName("Peer");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks once, then up to 500 more times at 10 ms intervals (about 5 s), and fails the test if
	 * the condition never holds.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		boolean met = condition.getAsBoolean();
		for (int i = 0; i < 500 && !met; i++) {
			Thread.sleep(10);
			met = condition.getAsBoolean();
		}
		assertTrue(met);
	}

	/**
	 * Reads a field of the given width starting at a bit offset; in the messages below, the type
	 * sits in bits 0-3, the index in 4-19, the time in 20-43 and the payload from 44.
	 */
	static int value(UnityMultiplayer multiplayer, byte[] message, int start, int bits) {
		return ReflectionHelpers.callInstanceMethod(multiplayer, "GetValueFromMessage",
				ClassParameter.from(byte[].class, message), ClassParameter.from(int.class, start),
				ClassParameter.from(int.class, bits));
	}

	static byte[] message(UnityMultiplayer multiplayer, int[] values, int[] bits) {
		return ReflectionHelpers.callInstanceMethod(multiplayer, "CreateMessage",
				ClassParameter.from(int[].class, values), ClassParameter.from(int[].class, bits));
	}

	/** The user answers the system prompt the plug-in started. */
	private void answer(String action, int requestCode, int resultCode) {
		idle();
		// The prompt must be the next intent started for result, with the expected action and
		// request code (1 for enabling, 2 for discoverability).
		ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(action, prompt.intent.getAction());
		assertEquals(requestCode, prompt.requestCode);
		shadowOf(activity).receiveResult(prompt.intent, resultCode, null);
	}

	private void found(BluetoothDevice device) {
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
	}

	private void discover() {
		multiplayer.StartDeviceDiscovery("Game", UUID_TEXT);
		// For a discoverability request Android returns the granted duration in seconds as the
		// result code, so 120 means granted and RESULT_CANCELED means declined.
		answer(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, 2, 120);
		found(peer);
	}

	private void connected(BluetoothSocket socket) throws Exception {
		waitFor(multiplayer::IsConnected);
		ShadowBluetoothSocket shadow = shadowOf(socket);
		// The shadow's output sink receives what the plug-in writes and its input feeder supplies
		// what the plug-in reads, hence the names fromPlugin and toPlugin.
		fromPlugin = shadow.getOutputStreamSink();
		toPlugin = shadow.getInputStreamFeeder();
	}

	private void connectAsClient() throws Exception {
		discover();
		multiplayer.ConnectToDevice(PEER);
		// The plug-in's connect thread sets _connectedSocket, so the test waits for it before
		// taking its streams.
		waitFor(() -> ReflectionHelpers.getField(multiplayer, "_connectedSocket") != null);
		connected(ReflectionHelpers.getField(multiplayer, "_connectedSocket"));
	}

	private void connectAsServer() throws Exception {
		discover();
		Object server = ReflectionHelpers.getField(ReflectionHelpers.getField(multiplayer, "_serverAcceptThread"), "_serverSocket");
		// deviceConnected makes the accept thread's server socket yield a socket for peer, and the
		// test takes its streams from that socket.
		connected(((ShadowBluetoothServerSocket) Shadow.extract(server)).deviceConnected(peer));
	}

	private byte[] read() throws Exception {
		byte[] bytes = new byte[9];
		int n = 0;
		// A read may return fewer bytes than asked for, so the loop keeps reading until exactly
		// one 9-byte message is in.
		while (n < 9) {
			n += fromPlugin.read(bytes, n, 9 - n);
		}
		return bytes;
	}

	@Test
	public void enablingAndDiscoveryFollowTheUsersAnswers() {
		shadowOf(adapter).setEnabled(false);
		multiplayer.EnableBluetooth();
		assertFalse(multiplayer.IsDoneEnabling());
		answer(BluetoothAdapter.ACTION_REQUEST_ENABLE, 1, Activity.RESULT_OK);
		assertTrue(multiplayer.IsDoneEnabling());

		shadowOf(adapter).setEnabled(true);
		discover();
		assertTrue(multiplayer.IsDiscoveryAnswered());
		assertTrue(multiplayer.IsDiscoveryAllowed());
		assertTrue(adapter.isDiscovering());
		assertTrue(((Thread) ReflectionHelpers.getField(multiplayer, "_serverAcceptThread")).isAlive());

		found(peer);
		// peer has already been found once in discover(), and the second address is new, yet the
		// count stays 1: the repeated device is not added again and the other address is not
		// listed.
		found(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"));
		assertEquals(1, multiplayer.GetDeviceCount());
		assertEquals(PEER, multiplayer.GetDevice(0).getAddress());
	}

	@Test
	public void declinedDiscoverabilityIsNotAllowed() {
		multiplayer.StartDeviceDiscovery("Game", UUID_TEXT);
		answer(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, 2, Activity.RESULT_CANCELED);
		assertTrue(multiplayer.IsDiscoveryAnswered());
		assertFalse(multiplayer.IsDiscoveryAllowed());
		assertFalse(adapter.isDiscovering());
	}

	@Test
	public void clientExchangesMessagesAndSyncsTime() throws Exception {
		connectAsClient();
		assertFalse(multiplayer.IsServer());

		int[] values = { 5, 0, 0, 77 };
		// The widths add up to 4 + 16 + 24 + 7 = 51 bits, which fits the 72 bits of one 9-byte
		// message; a return of 0 is what this call gives here.
		assertEquals(0, multiplayer.SendMessage(values, new int[] { 4, 16, 24, 7 }));
		byte[] sent = read();
		assertEquals(5, value(multiplayer, sent, 0, 4));
		assertEquals(0, value(multiplayer, sent, 4, 16));
		assertEquals(values[2], value(multiplayer, sent, 20, 24));
		assertEquals(77, value(multiplayer, sent, 44, 7));

		// A message arriving in two pieces comes out whole, after the connection state.
		byte[] round = message(multiplayer, new int[] { 3, 9, 1234, 6 }, new int[] { 4, 16, 24, 8 });
		// Sending 4 bytes, pausing, then the remaining 5 makes the plug-in see a partial message
		// first.
		toPlugin.write(round, 0, 4);
		toPlugin.flush();
		Thread.sleep(50);
		toPlugin.write(round, 4, 5);
		toPlugin.flush();
		byte[][] received = new byte[1][];
		// GetMessages returns 9-byte messages back to back, so 18 means the connection-state
		// message plus the one received; the state has type 1 and its bit 44 set while connected.
		waitFor(() -> (received[0] = multiplayer.GetMessages()).length == 18);
		assertEquals(1, value(multiplayer, received[0], 0, 4));
		assertEquals(1, value(multiplayer, received[0], 44, 1));
		assertArrayEquals(round, Arrays.copyOfRange(received[0], 9, 18));

		// A key press goes out as an input message: left is input 4, pressed, from the client.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		byte[] input = read();
		assertEquals(2, value(multiplayer, input, 0, 4));
		// The index is 1 because the message sent earlier went out with index 0.
		assertEquals(1, value(multiplayer, input, 4, 16));
		assertEquals(4, value(multiplayer, input, 44, 4));
		assertEquals(1, value(multiplayer, input, 48, 1));
		assertEquals(1, value(multiplayer, input, 49, 1));

		// Time sync: the peer answers the request with its clock 4 s ahead.
		assertFalse(multiplayer.IsTimeSyncFinished());
		// The request carries its index and the sender's time. The reply (type 14) echoes both and
		// adds the peer's time 4000 ms later, which gives the 4 s offset; 4 + 16 + 24 + 24 = 68
		// bits still fit in one message.
		byte[] request = read();
		assertEquals(15, value(multiplayer, request, 0, 4));
		int index = value(multiplayer, request, 4, 16);
		int time = value(multiplayer, request, 20, 24);
		toPlugin.write(message(multiplayer, new int[] { 14, index, time, time + 4000 }, new int[] { 4, 16, 24, 24 }));
		toPlugin.flush();
		waitFor(multiplayer::IsTimeSyncFinished);
		assertEquals(4f, multiplayer.GetServerTimeOffset(), 0.001f);

		// A best round trip of exactly 40 ms is not fast enough: another request goes out.
		fromPlugin.skip(fromPlugin.available());
		ReflectionHelpers.setField(multiplayer, "_lastServerTimeReplySpeed", 40f);
		// Float.MIN_VALUE is the smallest positive float, so the last request looks long past and
		// the next check may send another.
		ReflectionHelpers.setField(multiplayer, "_lastSTRequestSent", Float.MIN_VALUE);
		assertFalse(multiplayer.IsTimeSyncFinished());
		assertEquals(9, fromPlugin.available());
		assertEquals(15, value(multiplayer, read(), 0, 4));

		// The peer closing the connection ends the session.
		toPlugin.close();
		waitFor(() -> !multiplayer.IsConnected());
		// After the peer closes, the state message's connected bit at 44 reads 0.
		assertEquals(0, value(multiplayer, multiplayer.GetMessages(), 44, 1));
	}

	@Test
	public void aConnectorReportingAfterTheOtherWonStartsNoSecondSession() throws Exception {
		// Both sides are live here: the accept thread from discovery and the outgoing
		// ConnectToDevice. The outgoing one wins, and the accept thread's late report must leave
		// the existing _connectionThread in place.
		discover();
		BluetoothConnectionStarter server = ReflectionHelpers.getField(multiplayer, "_serverAcceptThread");
		multiplayer.ConnectToDevice(PEER);
		waitFor(multiplayer::IsConnected);
		Object session = ReflectionHelpers.getField(multiplayer, "_connectionThread");
		multiplayer.ConnectionEstablished(server);
		assertSame(session, ReflectionHelpers.getField(multiplayer, "_connectionThread"));
	}

	@Test
	public void incomingConnectionMakesTheServerAndDeclineOrResetRestartsDiscovery() throws Exception {
		connectAsServer();
		assertTrue(multiplayer.IsServer());
		// Accepting a connection stops discovery.
		assertFalse(adapter.isDiscovering());

		// The discoverability window is still open, so declining clears the device list and
		// restarts discovery without a new prompt.
		multiplayer.DeclineInvite();
		assertFalse(multiplayer.IsServer());
		assertEquals(0, multiplayer.GetDeviceCount());
		assertTrue(adapter.isDiscovering());
		found(peer);
		assertEquals(1, multiplayer.GetDeviceCount());

		multiplayer.Reset();
		assertFalse(multiplayer.IsConnected());
		assertFalse(adapter.isDiscovering());
		assertFalse(multiplayer.IsDiscoveryAnswered());
		// Reset forgets the earlier answer, yet this restart discovers at once with no prompt
		// answered in the test.
		multiplayer.StartDeviceDiscovery("Game", UUID_TEXT);
		assertTrue(adapter.isDiscovering());
		assertTrue(multiplayer.IsDiscoveryAllowed());
	}

	@Test
	public void declineAfterTheWindowAsksAgainAndAFailedConnectionShows() throws Exception {
		connectAsServer();

		// The discoverability window has passed: the user is asked again, and the grant starts it.
		ReflectionHelpers.setStaticField(UnityMultiplayer.class, "_prevDiscTime", 0L);
		multiplayer.DeclineInvite();
		assertFalse(adapter.isDiscovering());
		answer(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, 2, 120);
		assertTrue(adapter.isDiscovering());
		assertTrue(((Thread) ReflectionHelpers.getField(multiplayer, "_serverAcceptThread")).isAlive());

		// A found device whose socket refuses at once.
		found(peer);
		peer.createRfcommSocketToServiceRecord(UUID.fromString(UUID_TEXT)).close();
		multiplayer.ConnectToDevice(PEER);
		waitFor(multiplayer::IsConnectionFailed);
	}
}
