/*
 * Swaps the center dpad key with Alt plus Back when an input device present at construction labels
 * its center key with the O label. The check runs once, in the constructor, so devices attached
 * later do not change the choice. When no swap is needed, or the key is neither of the two,
 * MutateEvent returns the incoming event object itself. Otherwise it returns a new event with the
 * other key code and an adjusted meta state and scan code.
 */
package com.rennenia.input;

import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

public class KeyEventMutatorXperia implements KeyEventMutator {

    public KeyEventMutatorXperia() {
        needSwapXO = IsXOkeysSwapped();
    }

    @Override
    public KeyEvent MutateEvent(KeyEvent event) {
           
        if (needSwapXO) {
            long downTime = event.getDownTime();
            long eventTime = event.getEventTime();
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            int repeatCount = event.getRepeatCount();
            int metaState = event.getMetaState();
            int deviceId = event.getDeviceId();
            int flags = event.getFlags();
            int source = event.getSource();
            int scanCode;

            // Swap the center key and alt+back
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                // Alt is added so the result reads as Alt plus Back, the form that the second
                // branch turns back into the center key.
                metaState = metaState | KeyEvent.META_ALT_ON;
                keyCode = KeyEvent.KEYCODE_BACK;
                scanCode = circleScanCode;
                return new KeyEvent(downTime, eventTime, action, keyCode, repeatCount,
                        metaState, deviceId, scanCode, flags, source);
            } else if ((event.isAltPressed()) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                // invAltMask clears the general, left and right Alt bits together. Example: a meta
                // state of META_ALT_ON with META_ALT_LEFT_ON becomes 0 before the center key event
                // is built.
                metaState = metaState & invAltMask;
                keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
                scanCode = crossScanCode;
                return new KeyEvent(downTime, eventTime, action, keyCode, repeatCount,
                        metaState, deviceId, scanCode, flags, source);
            }
        }

        return event;
    }

    @Override
    public int GetConnectedGamePadCount() {
        return 1;
    }

    @Override
    public void GamePadTurnedOn(int id) {

    }

    @Override
    public void GamepadTurnedOff(int id) {

    }

    // Constants   
    private final int invAltMask = ~(KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_RIGHT_ON);
    private final int altMask = KeyEvent.META_ALT_ON;
    private final int crossScanCode = 304; // keybutton_a   
    private final int circleScanCode = 305; // keybutton_b  

    private final char DEFAULT_O_BUTTON_LABEL = '\u25CB';
    private boolean needSwapXO = false;

    // Check the label on the O button and return whether they are swapped.   
    private boolean IsXOkeysSwapped() {
        boolean result = false;
        try {
            int[] deviceIds = InputDevice.getDeviceIds();
            // A null id array ends the loop at once instead of throwing, and devices without a
            // character map are skipped.
            for (int i = 0; deviceIds != null && i < deviceIds.length; i++) {
                KeyCharacterMap deviceKeyCharMap = KeyCharacterMap.load(deviceIds[i]);
                if (deviceKeyCharMap == null) {
                    continue;
                }
                // Swapped when the center key carries the O label
                if (DEFAULT_O_BUTTON_LABEL == deviceKeyCharMap.getDisplayLabel(KeyEvent.KEYCODE_DPAD_CENTER)) {
                    result = true;
                    break;
                }
            }
            Log.i("AndroidPlugin", (result) ? "XO keys are swapped" : "XO keys are not swapped");
        } catch (NoClassDefFoundError err) {
            // If InputDevice cannot be loaded, result stays false and events pass through
            // unchanged.
            Log.e("AndroidPlugin", "Unable to access InputDevice, assuming XO keys are not swapped: " + err.getMessage());
        }
        return result;
    }
}
