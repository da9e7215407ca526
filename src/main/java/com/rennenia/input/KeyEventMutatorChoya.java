/*
 * Rewrites key events from a keyboard-style device into gamepad 1 codes: dpad keys pass through,
 * while Enter, A, B, O, P, X and Y become start, the actions and the shoulders. MutateEvent copies
 * every field of the incoming event, swaps in the mapped key code and builds a new event. Unmapped
 * keys are logged and yield null. It always reports one gamepad and ignores gamepads turning on or
 * off.
 */
package com.rennenia.input;

import android.util.Log;
import android.view.KeyEvent;

public class KeyEventMutatorChoya implements KeyEventMutator {
    public KeyEventMutatorChoya() {
    }

    @Override
    public KeyEvent MutateEvent(KeyEvent event) {

        // All fields are read first so the rebuilt event keeps the original timing, action, repeat
        // count, meta state, device, scan code, flags and source; only the key code differs.
        long downTime = event.getDownTime();
        long eventTime = event.getEventTime();
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        int repeatCount = event.getRepeatCount();
        int metaState = event.getMetaState();
        int deviceId = event.getDeviceId();
        int scancode = event.getScanCode();
        int flags = event.getFlags();
        int source = event.getSource();

        // Example: KEYCODE_X maps to GP1_ACTION3, which ActionBufferSmartTV stores at slot 7. A
        // key outside the switch maps to -1, and the event is dropped.
        keyCode = KeyCodeToDevice1(keyCode);
        if (keyCode != -1) {
            return new KeyEvent(downTime, eventTime, action, keyCode, repeatCount,
                    metaState, deviceId, scancode, flags, source);
        } else {
            Log.i("AndroidPlugin", "Could not mutate keyevent, unhandled keycode: " + event.getKeyCode());
        }
        return null;
    }

    @Override
    public int GetConnectedGamePadCount() {
        // The count is fixed at one, whatever devices are attached.
        return 1;
    }

    /**
     * Nothing is tracked here, since this mutator has a single fixed gamepad.
     */
    @Override
    public void GamePadTurnedOn(int id) {

    }

    @Override
    public void GamepadTurnedOff(int id) {

    }

    final int GAMEPAD1_ID = 0;


    /**
     * -1 marks a key with no mapping, and MutateEvent tests for it before building an event.
     */
    private int KeyCodeToDevice1(int keyCode) {
        int mappedCode;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                mappedCode = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                mappedCode = KeyEvent.KEYCODE_DPAD_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mappedCode = KeyEvent.KEYCODE_DPAD_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mappedCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
            case KeyEvent.KEYCODE_ENTER:
                mappedCode = GP1_START;
                break;
            case KeyEvent.KEYCODE_A:
                mappedCode = GP1_ACTION1;
                break;
            case KeyEvent.KEYCODE_B:
                mappedCode = GP1_ACTION2;
                break;
            case KeyEvent.KEYCODE_O:
                mappedCode = GP1_SHOULDER1;
                break;
            case KeyEvent.KEYCODE_P:
                mappedCode = GP1_SHOULDER2;
                break;
            case KeyEvent.KEYCODE_X:
                mappedCode = GP1_ACTION3;
                break;
            case KeyEvent.KEYCODE_Y:
                mappedCode = GP1_ACTION4;
                break;
            default:
                mappedCode = -1;
        }
        return mappedCode;
    }

    /**
     * Maps the same keys to gamepad 2 codes. Unlike gamepad 1, the dpad keys change to the GP2_
     * direction codes instead of passing through.
     */
    private int KeyCodeToDevice2(int keyCode) {
        int mappedCode;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                mappedCode = GP2_DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                mappedCode = GP2_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mappedCode = GP2_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mappedCode = GP2_RIGHT;
                break;
            case KeyEvent.KEYCODE_ENTER:
                mappedCode = GP2_START;
                break;
            case KeyEvent.KEYCODE_A:
                mappedCode = GP2_ACTION1;
                break;
            case KeyEvent.KEYCODE_B:
                mappedCode = GP2_ACTION2;
                break;
            case KeyEvent.KEYCODE_O:
                mappedCode = GP2_SHOULDER1;
                break;
            case KeyEvent.KEYCODE_P:
                mappedCode = GP2_SHOULDER2;
                break;
            case KeyEvent.KEYCODE_X:
                mappedCode = GP2_ACTION3;
                break;
            case KeyEvent.KEYCODE_Y:
                mappedCode = GP2_ACTION4;
                break;
            default:
                mappedCode = -1;
        }
        return mappedCode;
    }
}
