/*
 * Checks how UnityMultiplayer turns touches and key presses on the activity into queued input
 * messages, and the bit-level rules of its message fields. inputs() decodes GetMessages: the first
 * 9 bytes are the connection-state message, and each later 9-byte block is one input, with its id
 * in bits 44-47 and the pressed flag at bit 48. Touch areas come from SetTouchRect as four
 * coordinates or, when the last argument is a Polygon id, as that polygon.
 */
package com.rennenia.multiplayer;

import static com.rennenia.multiplayer.BluetoothMultiplayerTest.message;
import static com.rennenia.multiplayer.BluetoothMultiplayerTest.value;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.rennenia.app.AndroidPluginActivity;
import com.rennenia.math.Polygon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchAndMessageRulesTest {
	private AndroidPluginActivity activity;
	private UnityMultiplayer multiplayer;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		multiplayer = new UnityMultiplayer();
	}

	/** The input messages queued for the game, as "input+" for a press and "input-" for a release. */
	private List<String> inputs() {
		byte[] messages = multiplayer.GetMessages();
		List<String> inputs = new ArrayList<>();
		// Starting at 9 skips the state message that heads every GetMessages result.
		for (int i = 9; i < messages.length; i += 9) {
			byte[] one = java.util.Arrays.copyOfRange(messages, i, i + 9);
			inputs.add(value(multiplayer, one, 44, 4) + (value(multiplayer, one, 48, 1) == 1 ? "+" : "-"));
		}
		return inputs;
	}

	private static Polygon polygon(float... corners) {
		Polygon polygon = new Polygon();
		for (int i = 0; i < corners.length; i += 2) {
			polygon.AddCorner(corners[i], corners[i + 1]);
		}
		return polygon;
	}

	private void touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Pointer ids run 0..count-1 in order. The trailing arguments are meta and button state,
		// x/y precision 1, device id, edge flags, source and flags.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void fingersPressAndReleaseTheKeysOfTheirAreas() {
		multiplayer.EnableTouchControlls();
		// The first area spans 0..50 on both axes and holds a finger at (25, 25); the polygon
		// entries pass zero coordinates and a polygon id instead.
		multiplayer.SetTouchRect(2, 0, 50, 50, 0);
		multiplayer.SetTouchRect(7, 100, 50, 150, 0);
		multiplayer.SetTouchRect(10, 0, 0, 0, polygon(60, 100, 110, 100, 60, 150).GetId());
		multiplayer.SetTouchRect(5, 100, 170, 150, 120);
		multiplayer.SetTouchRect(9, 0, 0, 0, polygon(200, 300, 250, 300, 250, 350).GetId());

		touch(MotionEvent.ACTION_DOWN, 25, 25);
		// A new gesture first cancels the held one, so its key is released and pressed again.
		touch(MotionEvent.ACTION_DOWN, 25, 25);
		// The second finger, pointer index 1, lands at (70, 110), inside the triangle (60,100),
		// (110,100), (60,150), so it presses 4.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 25, 25, 70, 110);
		// (140, 120) leaves the triangle, releasing 4, and lies on the lower edge of the 100..150
		// by 120..170 area, pressing 5.
		touch(MotionEvent.ACTION_MOVE, 25, 25, 140, 120);
		// (240, 340) lies on the edge y = x + 100 of the second triangle; edges count as inside,
		// so 5 is released and 7 pressed.
		touch(MotionEvent.ACTION_MOVE, 25, 25, 240, 340);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 25, 25, 240, 340);
		touch(MotionEvent.ACTION_UP, 25, 25);
		// Action 1 is B (input 1), left 4, right 5, down 7.
		assertEquals(List.of("1+", "1-", "1+", "4+", "4-", "5+", "5-", "7+", "7-", "1-"), inputs());
	}

	private void key(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void buttonConfigsPermuteTheActionInputs() {
		// Each row gives the inputs that B, C, Y and Z send under that config; left always sends
		// 4, and Q sends nothing.
		int[][] expected = { { 1, 0, 3, 2 }, { 0, 1, 3, 2 }, { 0, 3, 1, 2 }, { 1, 3, 0, 2 } };
		for (int config = 0; config < 4; config++) {
			multiplayer.SetButtonConfig(config);
			key(KeyEvent.KEYCODE_B);
			key(KeyEvent.KEYCODE_C);
			key(KeyEvent.KEYCODE_Y);
			key(KeyEvent.KEYCODE_Z);
			key(KeyEvent.KEYCODE_DPAD_LEFT);
			key(KeyEvent.KEYCODE_Q);
			int[] ids = expected[config];
			// The list holds only this pass's ten entries, so reading GetMessages in inputs() must
			// empty the queue each time.
			assertEquals("config " + config, List.of(ids[0] + "+", ids[0] + "-", ids[1] + "+", ids[1] + "-",
					ids[2] + "+", ids[2] + "-", ids[3] + "+", ids[3] + "-", "4+", "4-"), inputs());
		}
	}

	@Test
	public void fieldsRoundTripAtOddBitOffsetsAndOverflowWithinTheirWidth() {
		// The widths total 65 bits within the 72 of a message, and each value fits its width; for
		// example, 99999 < 2^17 = 131072.
		int[] bits = { 3, 7, 13, 5, 11, 17, 9 };
		int[] values = { 5, 100, 8000, 17, 1500, 99999, 300 };
		byte[] packed = message(multiplayer, values, bits);
		for (int i = 0, start = 0; i < bits.length; start += bits[i++]) {
			assertEquals(values[i], value(multiplayer, packed, start, bits[i]));
		}
		// 0x1ff needs 9 bits; packed into 8 it keeps only 0xff, and the ninth bit does not spill
		// into the next field.
		packed = message(multiplayer, new int[] { 0x1ff, 0 }, new int[] { 8, 8 });
		assertEquals(0xff, value(multiplayer, packed, 0, 8));
		assertEquals(0, value(multiplayer, packed, 8, 8));
	}

	@Test
	public void timeWrapsAt24BitsAndTheIndexAt16() {
		// 2^24 ms is 16777.216 s, so 16782.216 s gives 16782216 ms, which wraps once to 5000 ms;
		// the tolerance of 2 absorbs float rounding.
		multiplayer.SyncUnityElapsedTime((1 << 24) / 1000f + 5f);
		assertEquals(1, multiplayer.GetTimeOverflows());
		assertEquals(5000, multiplayer.GetWrappedTime(), 2);
		// 2^16 + 2 = 65538 wraps once to index 2.
		ReflectionHelpers.setField(multiplayer, "_msgIdx", (1L << 16) + 2);
		assertEquals(2, multiplayer.GetWrappedIdx());
		assertEquals(1, multiplayer.GetMsgIdxOverflows());
	}
}
