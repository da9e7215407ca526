/*
 * Rewrites key events from up to two gamepads reported by a RemoteController into gamepad 1 and
 * gamepad 2 codes. Device ids are kept in a list whose order decides the pad: position 0 is
 * gamepad 1 and position 1 is gamepad 2. The list is filled at construction and changed by
 * GamePadTurnedOn and GamepadTurnedOff. Until button 1 is pressed on the device at position 0,
 * every event is dropped and the count reports zero. After that, events are mapped by their
 * device's position, and unknown devices or keys give null.
 */
package com.rennenia.input;

import android.os.RemoteController;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.util.ArrayList;

public class KeyEventMutatorLenovo implements KeyEventMutator {

    public KeyEventMutatorLenovo(RemoteController remoteController) {
        Log.i("AndroidPlugin", "Creating KeyEventMutatorLenovo");
        // The list must exist before DiscoverGamePads runs, since that call adds to it.
        devices = new ArrayList<Integer>();
        _remoteController = remoteController;
        _aPressed = false;
        DiscoverGamePads();
        Log.i("AndroidPlugin", "Done creating KeyEventMutatorLenovo");
    }

    @Override
    public KeyEvent MutateEvent(KeyEvent event) {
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

        if (_aPressed) {
            // A keyboard back press is treated as start on the first gamepad
            if (event.getSource() == InputDevice.SOURCE_KEYBOARD && keyCode == KeyEvent.KEYCODE_BACK
                    && devices.size() > 0) {
                // Replacing the device id with the one at position 0 routes the press through
                // KeyCodeToDevice1, where BUTTON_12 maps to GP1_START. The source must equal
                // SOURCE_KEYBOARD exactly, and an empty list skips this branch, so get(0) is never
                // reached.
                keyCode = KeyEvent.KEYCODE_BUTTON_12;
                deviceId = devices.get(REMOTE_CONTROLLER_INDEX);
            }
            // Each list entry is unboxed for the comparison, so ids are compared by value.
            // Example: with devices [5, 7], an event from device 7 is found at position 1 and
            // mapped with KeyCodeToDevice2.
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i) == deviceId) {
                    if (i == 0) {
                        keyCode = KeyCodeToDevice1(keyCode);
                        if (keyCode != -1) {
                            return new KeyEvent(downTime, eventTime, action, keyCode, repeatCount,
                                    metaState, deviceId, scancode, flags, source);
                        } else {
                            Log.i("AndroidPlugin", "Could not mutate for gamepad1");
                        }
                    } else if (i == 1) {
                        keyCode = KeyCodeToDevice2(keyCode);
                        if (keyCode != -1) {
                            return new KeyEvent(downTime, eventTime, action, keyCode, repeatCount,
                                    metaState, deviceId, scancode, flags, source);
                        } else {
                            Log.i("AndroidPlugin", "Could not mutate for gamepad2");
                        }
                    } else {
                        // Devices at position 2 or later are logged and dropped.
                        Log.i("AndroidPlugin", "Only supporting gamepad 0 and gamepad 1."
                                + " Unplug all other input devices and restart the game if this is the "
                                + "right gamepad.");
                    }
                    // A device that matched returns here even when its key was unmapped, so the
                    // log after the loop is reached only for device ids not in the list.
                    return null;
                }
            }
            Log.i("AndroidPlugin", "Event was not originated from a lenovo gamepad.");
            return null;
        } else {
            // Gamepads are only accepted once button 1 was pressed on the first one
            if (keyCode == KeyEvent.KEYCODE_BUTTON_1) {
                // The activating press is itself consumed and returns null, as is every other
                // event before activation. Nothing shown resets _aPressed afterwards.
                if (devices.size() > 0 && deviceId == devices.get(REMOTE_CONTROLLER_INDEX)) {
                    _aPressed = true;
                }
            }
            return null;
        }
    }

    @Override
    public int GetConnectedGamePadCount() {
        // Reports zero before activation, so nothing treats the pads as present until the first
        // one has pressed button 1.
        if (_aPressed) {
            return devices.size();
        } else {
            return 0;
        }
    }

    @Override
    public void GamePadTurnedOn(int id) {
        // Only ids that match the controller's entries 1 or 2 are kept. New ids go at the end of
        // the list, which can reorder the pads. Example: with devices [5, 7], device 5 turns off
        // leaving [7], then turns on giving [7, 5], so device 7 is now gamepad 1.
        if (id != _remoteController.getDeviceId(FIRST_GAMEPAD_INDEX)
                && id != _remoteController.getDeviceId(SECOND_GAMEPAD_INDEX)) {
            Log.i("AndroidPlugin", "A device turned on, it wasn't gamepad1 or gamepad2.");
        } else {
            devices.add(id);
            Log.i("AndroidPlugin", "Gamepad turned on, now got " + devices.size() + " gamepads");
        }
    }

    @Override
    public void GamepadTurnedOff(int id) {
        if (devices.contains(id)) {
            // indexOf supplies a position for remove(int); passing the int id straight to remove
            // would remove by position instead of by value.
            devices.remove(devices.indexOf(Integer.valueOf(id)));
            Log.i("AndroidPlugin", "Gamepad turned off, now got " + devices.size() + " gamepads");
        }
    }

    final long SOURCE_JOYSTICK = 0x01000511L;
    final int CTRL_LEFT = KeyEvent.KEYCODE_CTRL_LEFT;
    final int CTRL_RIGHT = KeyEvent.KEYCODE_CTRL_RIGHT;
    /**
     * REMOTE_CONTROLLER_INDEX indexes the devices list, while FIRST_GAMEPAD_INDEX and
     * SECOND_GAMEPAD_INDEX are passed to the controller's getDeviceId.
     */
    final int REMOTE_CONTROLLER_INDEX = 0;
    final int FIRST_GAMEPAD_INDEX = 1;
    final int SECOND_GAMEPAD_INDEX = 2;

    /**
     * Example: BUTTON_4 maps to GP1_ACTION1, which ActionBufferSmartTV stores at slot 5. Enter and
     * BUTTON_12 both give start, and -1 means no mapping.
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
            case KeyEvent.KEYCODE_BUTTON_12:
                mappedCode = GP1_START;
                break;
            case KeyEvent.KEYCODE_BUTTON_1:
                mappedCode = GP1_ACTION3;
                break;
            case KeyEvent.KEYCODE_BUTTON_2:
                mappedCode = GP1_ACTION4;
                break;
            case KeyEvent.KEYCODE_BUTTON_3:
                mappedCode = GP1_ACTION2;
                break;
            case KeyEvent.KEYCODE_BUTTON_4:
                mappedCode = GP1_ACTION1;
                break;
            case KeyEvent.KEYCODE_BUTTON_7:
                mappedCode = GP1_SHOULDER1;
                break;
            case KeyEvent.KEYCODE_BUTTON_8:
                mappedCode = GP1_SHOULDER2;
                break;
            default:
                mappedCode = -1;
        }
        return mappedCode;
    }

    /**
     * Takes the same key set as KeyCodeToDevice1, but the dpad keys also change to the GP2_
     * direction codes.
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
            case KeyEvent.KEYCODE_BUTTON_12:
                mappedCode = GP2_START;
                break;
            case KeyEvent.KEYCODE_BUTTON_1:
                mappedCode = GP2_ACTION3;
                break;
            case KeyEvent.KEYCODE_BUTTON_2:
                mappedCode = GP2_ACTION4;
                break;
            case KeyEvent.KEYCODE_BUTTON_3:
                mappedCode = GP2_ACTION2;
                break;
            case KeyEvent.KEYCODE_BUTTON_4:
                mappedCode = GP2_ACTION1;
                break;
            case KeyEvent.KEYCODE_BUTTON_7:
                mappedCode = GP2_SHOULDER1;
                break;
            case KeyEvent.KEYCODE_BUTTON_8:
                mappedCode = GP2_SHOULDER2;
                break;
            default:
                mappedCode = -1;
        }
        return mappedCode;
    }

    private void DiscoverGamePads() {
        // Only ids above zero are added, and the first controller id is added before the second.
        // If only the second id is valid, it lands at position 0 and becomes gamepad 1.
        int firstControllerId = _remoteController.getDeviceId(FIRST_GAMEPAD_INDEX);
        if (firstControllerId > 0) {
            devices.add(firstControllerId);
        }
        int secondControllerId = _remoteController.getDeviceId(SECOND_GAMEPAD_INDEX);
        if (secondControllerId > 0) {
            devices.add(secondControllerId);
        }
    }

    /**
     * Stays false until button 1 arrives from the device at list position 0.
     */
    private boolean _aPressed;

    private ArrayList<Integer> devices;
    private RemoteController _remoteController;
}
