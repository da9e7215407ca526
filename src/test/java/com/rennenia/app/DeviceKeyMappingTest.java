/*
 * Checks how the key-mapping modes chosen with EnableKeyEventMutator rewrite, drop or pass on keys
 * before the hooks and the player see them, and how pads are counted and ordered. Each test starts
 * from a fresh activity with a recording hook and a cleared log. Keys carry explicit device ids,
 * so the mapping for each pad can be seen.
 */
package com.rennenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.RemoteController;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.rennenia.input.KeyEventMutator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceKeyMappingTest {
	/**
	 * Device ids of the two pads given to the remote-controller service; ids 99 and 42 in the
	 * tests belong to neither.
	 */
	private static final int PAD_A = 7;
	private static final int PAD_B = 8;

	private AndroidPluginActivity activity;
	private final AndroidPluginUnityEntry entry = new AndroidPluginUnityEntry();
	private final List<Integer> hookKeys = new ArrayList<>();

	@Before
	public void startWithARemoteController() {
		Application app = RuntimeEnvironment.getApplication();
		((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("remotecontroller",
				new RemoteController(5, PAD_A, PAD_B));
		activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		activity.hooks.add(new ActivityHook() {
			public void onTouchEvent(MotionEvent event) {}
			public void onKeyDown(int keyCode, KeyEvent event) { hookKeys.add(keyCode); }
			public void onKeyUp(int keyCode, KeyEvent event) {}
			public void onActivityResult(int requestCode, int resultCode, Intent data) {}
		});
		// Clearing the log drops the player calls logged during start-up, so engineCalls sees only
		// calls made by the test itself.
		ShadowLog.clear();
	}

	private void press(int keyCode, int deviceId, int action) {
		// This KeyEvent constructor takes the device id as its seventh argument; the other fields
		// are zero.
		activity.dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0, 0, 0));
	}

	private void down(int keyCode, int deviceId) {
		press(keyCode, deviceId, KeyEvent.ACTION_DOWN);
	}

	@Test
	public void choyaAndLogitechMapOntoGamepadOneAndSwallowOtherKeys() {
		// The count is -1 before any mode is enabled, unlike the 0 a pad-counting mode gives
		// before its first pad.
		assertEquals(-1, entry.GetGamepadCount());
		entry.EnableKeyEventMutator(3);
		down(KeyEvent.KEYCODE_ENTER, 1);
		down(KeyEvent.KEYCODE_X, 1);
		down(KeyEvent.KEYCODE_Q, 1);
		entry.EnableKeyEventMutator(4);
		down(KeyEvent.KEYCODE_BUTTON_A, 1);
		down(KeyEvent.KEYCODE_BUTTON_R1, 1);
		// Q is sent in both modes to show that unmapped keys are dropped rather than passed on.
		down(KeyEvent.KEYCODE_Q, 1);

		// The hook sees only mapped codes: ENTER, X, BUTTON_A and BUTTON_R1 become these four, and
		// neither Q appears.
		assertEquals(List.of(KeyEventMutator.GP1_START, KeyEventMutator.GP1_ACTION3,
				KeyEventMutator.GP1_ACTION1, KeyEventMutator.GP1_SHOULDER2), hookKeys);
		assertFalse(GameScreenTest.engineCalls().contains("onKeyDown " + KeyEvent.KEYCODE_Q));
		assertTrue(GameScreenTest.engineCalls().contains("onKeyDown " + KeyEventMutator.GP1_SHOULDER2));
		assertEquals(1, entry.GetGamepadCount());
		// Index 5 is set by the ACTION1 press; the pad test below finds the same slot for
		// GP1_ACTION1.
		assertTrue(entry.GetGamepadButtonStates(0)[5]);
	}

	@Test
	public void xperiaPassesKeysThroughWhenTheCentreKeyIsNotLabelledO() {
		entry.EnableKeyEventMutator(1);
		down(KeyEvent.KEYCODE_DPAD_CENTER, 1);
		assertEquals(List.of(KeyEvent.KEYCODE_DPAD_CENTER), hookKeys);
		// In this mode one pad counts once a key arrives, but the key code itself is left
		// unchanged.
		assertEquals(1, entry.GetGamepadCount());
		// Without an action buffer, no gamepad state is kept.
		assertArrayEquals(new boolean[12], entry.GetGamepadButtonStates(0));
	}

	@Test
	public void lenovoPadsCountOnlyAfterButtonOneOnTheFirstPad() {
		entry.EnableKeyEventMutator(2);
		down(KeyEvent.KEYCODE_BUTTON_4, PAD_A);
		// Presses before BUTTON_1 on PAD_A register no pad; even BUTTON_1 on PAD_B alone leaves
		// the count at 0.
		down(KeyEvent.KEYCODE_BUTTON_1, PAD_B);
		assertEquals(0, entry.GetGamepadCount());
		down(KeyEvent.KEYCODE_BUTTON_1, PAD_A);
		// The presses that register pads reach no hook.
		assertEquals(List.of(), hookKeys);
		assertEquals(2, entry.GetGamepadCount());

		down(KeyEvent.KEYCODE_BUTTON_4, PAD_A);
		down(KeyEvent.KEYCODE_DPAD_LEFT, PAD_B);
		// Device 99 is not a known pad, so its press is dropped.
		down(KeyEvent.KEYCODE_BUTTON_4, 99);
		assertEquals(List.of(KeyEventMutator.GP1_ACTION1, KeyEventMutator.GP2_LEFT), hookKeys);
		// Pad 2's index 0 follows its DPAD_LEFT, and the ACTION_UP below clears it again.
		assertTrue(entry.GetGamepadButtonStates(0)[5]);
		assertTrue(entry.GetGamepadButtonStates(1)[0]);
		press(KeyEvent.KEYCODE_DPAD_LEFT, PAD_B, KeyEvent.ACTION_UP);
		assertFalse(entry.GetGamepadButtonStates(1)[0]);

		// Turning the first pad off and on again moves it behind the second.
		KeyEventMutator mutator = activity.GetKeyEventMutator();
		mutator.GamepadTurnedOff(PAD_A);
		assertEquals(1, entry.GetGamepadCount());
		mutator.GamePadTurnedOn(PAD_A);
		// 42 is not one of the controller's pads, so turning it on adds none; the count is back to
		// 2, with PAD_B now first.
		mutator.GamePadTurnedOn(42);
		assertEquals(2, entry.GetGamepadCount());
		hookKeys.clear();
		down(KeyEvent.KEYCODE_BUTTON_12, PAD_B);
		down(KeyEvent.KEYCODE_BUTTON_12, PAD_A);
		// BUTTON_12 maps to the START of whichever slot the pad holds, so PAD_B now gives
		// GP1_START and PAD_A gives GP2_START.
		assertEquals(List.of(KeyEventMutator.GP1_START, KeyEventMutator.GP2_START), hookKeys);
	}
}
