/*
 * Holds the pressed state of the buttons of two gamepads, fed by key events whose codes have
 * already been rewritten to the GP1_ and GP2_ codes of KeyEventMutator. onKeyDown sets a slot to
 * true and onKeyUp sets the same slot to false, following the layout given on the arrays. Any
 * other key code leaves both arrays as they are. Readers fetch a gamepad's array through
 * GetGamepadButtonStates and see updates as they happen, because the array itself is handed out.
 */
package com.rennenia.input;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.rennenia.app.ActivityHook;

public class ActionBufferSmartTV implements ActivityHook {
    // Button index layout: 0 left, 1 right, 2 up, 3 down, 4 start,
    // 5-8 action1-4, 9-10 shoulder1-2.
    boolean[] gamepad1ButtonStates = new boolean[11];
    /**
     * Both arrays have 11 slots, and Java starts every slot as false, so each button reads as
     * released until its first key down.
     */
    boolean[] gamepad2ButtonStates = new boolean[11];

    public ActionBufferSmartTV() {
        for (int i = 0; i < 1; i++) {
            gamepad1ButtonStates[i] = false;
            gamepad2ButtonStates[i] = false;
        }
    }

    /**
     * Returns the live array, not a copy, so the caller sees later presses and any write by the
     * caller changes this buffer. Indexes other than 0 and 1 give null.
     */
    public boolean[] GetGamepadButtonStates(int gamepadIndex) {

        if (gamepadIndex == 0) {
            return gamepad1ButtonStates;
        } else if (gamepadIndex == 1) {
            return gamepad2ButtonStates;
        } else {
            return null;
        }
    }

    @Override
    public void onKeyUp(int keyCode, KeyEvent event) {
        // Only the key code is used; the event's device, repeat count and meta state play no part.
        // Case labels must be compile-time constants with distinct values, so every GP1_ and GP2_
        // code in KeyEventMutator has to stay constant and differ from all the others. Example: an
        // up event with GP2_LEFT clears gamepad2ButtonStates[0].
        switch (keyCode) {
            case KeyEventMutator.GP1_ACTION1:
                gamepad1ButtonStates[5] = false;
                break;
            case KeyEventMutator.GP1_ACTION2:
                gamepad1ButtonStates[6] = false;
                break;
            case KeyEventMutator.GP1_ACTION3:
                gamepad1ButtonStates[7] = false;
                break;
            case KeyEventMutator.GP1_ACTION4:
                gamepad1ButtonStates[8] = false;
                break;
            case KeyEventMutator.GP1_START:
                gamepad1ButtonStates[4] = false;
                break;
            case KeyEventMutator.GP1_SHOULDER1:
                gamepad1ButtonStates[9] = false;
                break;
            case KeyEventMutator.GP1_SHOULDER2:
                gamepad1ButtonStates[10] = false;
                break;
            case KeyEventMutator.GP1_UP:
                gamepad1ButtonStates[2] = false;
                break;
            case KeyEventMutator.GP1_LEFT:
                gamepad1ButtonStates[0] = false;
                break;
            case KeyEventMutator.GP1_DOWN:
                gamepad1ButtonStates[3] = false;
                break;
            case KeyEventMutator.GP1_RIGHT:
                gamepad1ButtonStates[1] = false;
                break;
            case KeyEventMutator.GP2_START:
                gamepad2ButtonStates[4] = false;
                break;
            case KeyEventMutator.GP2_ACTION1:
                gamepad2ButtonStates[5] = false;
                break;
            case KeyEventMutator.GP2_ACTION2:
                gamepad2ButtonStates[6] = false;
                break;
            case KeyEventMutator.GP2_ACTION3:
                gamepad2ButtonStates[7] = false;
                break;
            case KeyEventMutator.GP2_ACTION4:
                gamepad2ButtonStates[8] = false;
                break;
            case KeyEventMutator.GP2_UP:
                gamepad2ButtonStates[2] = false;
                break;
            case KeyEventMutator.GP2_LEFT:
                gamepad2ButtonStates[0] = false;
                break;
            case KeyEventMutator.GP2_DOWN:
                gamepad2ButtonStates[3] = false;
                break;
            case KeyEventMutator.GP2_RIGHT:
                gamepad2ButtonStates[1] = false;
                break;
            case KeyEventMutator.GP2_SHOULDER1:
                gamepad2ButtonStates[9] = false;
                break;
            case KeyEventMutator.GP2_SHOULDER2:
                gamepad2ButtonStates[10] = false;
                break;
            // Keys outside the two gamepad code sets are ignored here.
            default:
        }

    }

    @Override
    public void onKeyDown(int keyCode, KeyEvent event) {

        // Repeated down events from a held key simply set the slot to true again. The mapping to
        // slots must match onKeyUp case for case, or a button could stay pressed. Example:
        // GP1_SHOULDER2 sets gamepad1ButtonStates[10].
        switch (keyCode) {
            case KeyEventMutator.GP1_ACTION1:
                gamepad1ButtonStates[5] = true;
                break;
            case KeyEventMutator.GP1_ACTION2:
                gamepad1ButtonStates[6] = true;
                break;
            case KeyEventMutator.GP1_ACTION3:
                gamepad1ButtonStates[7] = true;
                break;
            case KeyEventMutator.GP1_ACTION4:
                gamepad1ButtonStates[8] = true;
                break;
            case KeyEventMutator.GP1_START:
                gamepad1ButtonStates[4] = true;
                break;
            case KeyEventMutator.GP1_SHOULDER1:
                gamepad1ButtonStates[9] = true;
                break;
            case KeyEventMutator.GP1_SHOULDER2:
                gamepad1ButtonStates[10] = true;
                break;
            case KeyEventMutator.GP1_UP:
                gamepad1ButtonStates[2] = true;
                break;
            case KeyEventMutator.GP1_LEFT:
                gamepad1ButtonStates[0] = true;
                break;
            case KeyEventMutator.GP1_DOWN:
                gamepad1ButtonStates[3] = true;
                break;
            case KeyEventMutator.GP1_RIGHT:
                gamepad1ButtonStates[1] = true;
                break;
            case KeyEventMutator.GP2_START:
                gamepad2ButtonStates[4] = true;
                break;
            case KeyEventMutator.GP2_ACTION1:
                gamepad2ButtonStates[5] = true;
                break;
            case KeyEventMutator.GP2_ACTION2:
                gamepad2ButtonStates[6] = true;
                break;
            case KeyEventMutator.GP2_ACTION3:
                gamepad2ButtonStates[7] = true;
                break;
            case KeyEventMutator.GP2_ACTION4:
                gamepad2ButtonStates[8] = true;
                break;
            case KeyEventMutator.GP2_UP:
                gamepad2ButtonStates[2] = true;
                break;
            case KeyEventMutator.GP2_LEFT:
                gamepad2ButtonStates[0] = true;
                break;
            case KeyEventMutator.GP2_DOWN:
                gamepad2ButtonStates[3] = true;
                break;
            case KeyEventMutator.GP2_RIGHT:
                gamepad2ButtonStates[1] = true;
                break;
            case KeyEventMutator.GP2_SHOULDER1:
                gamepad2ButtonStates[9] = true;
                break;
            case KeyEventMutator.GP2_SHOULDER2:
                gamepad2ButtonStates[10] = true;
                break;

            default:
        }
    }

    /**
     * This hook only tracks key state; activity results and touch events are accepted and ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    @Override
    public void onTouchEvent(MotionEvent event) {}
}
