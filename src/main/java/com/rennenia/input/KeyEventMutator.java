/*
 * Defines the key codes that mutators write into rewritten events and that input buffers read
 * back. It also defines the calls a mutator supports: rewrite one event, report how many gamepads
 * are active, and hear when a gamepad's device turns on or off. Gamepad 1 directions reuse the
 * platform dpad codes, and every other code is a fixed number.
 */
package com.rennenia.input;

import android.view.KeyEvent;

public interface KeyEventMutator {
      public static final int GP1_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
      public static final int GP1_UP = KeyEvent.KEYCODE_DPAD_UP;
      public static final int GP1_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
      public static final int GP1_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
      public static final int GP1_ACTION1 = 30;
      public static final int GP1_ACTION2 = 31;
      public static final int GP1_ACTION3 = 53;
      public static final int GP1_ACTION4 = 54;
      public static final int GP1_SHOULDER1 = 57;
      public static final int GP1_SHOULDER2 = 58;
      public static final int GP1_START = 29;

      public static final int GP2_DOWN = 39;
      public static final int GP2_UP = 37;
      public static final int GP2_LEFT = 38;
      public static final int GP2_RIGHT = 40;
      public static final int GP2_ACTION1 = 33;
      public static final int GP2_ACTION2 = 34;
      public static final int GP2_ACTION3 = 50;
      public static final int GP2_ACTION4 = 51;
      public static final int GP2_SHOULDER1 = 43;
      public static final int GP2_SHOULDER2 = 46;
      public static final int GP2_START = 32;

    public int GetConnectedGamePadCount();

    /**
     * The implementations shown return null for an event they do not map, so callers must handle
     * null.
     */
    public KeyEvent MutateEvent(KeyEvent originalEvent);
    public void GamePadTurnedOn(int gamepadDeviceId);
    public void GamepadTurnedOff(int gamepadDeviceId);
}
