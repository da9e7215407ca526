/*
 * Rewrites standard gamepad key events into gamepad 1 codes: dpad keys pass through, and start, A,
 * B, X, Y, L1 and R1 become start, the four actions and the two shoulders. Every event is treated
 * as gamepad 1 whatever device sent it. The count is fixed at one, and gamepads turning on or off
 * are ignored.
 */
package com.rennenia.input;

import android.util.Log;
import android.view.KeyEvent;

public class KeyEventMutatorLogitech implements KeyEventMutator {

    public KeyEventMutatorLogitech(){
        Log.i("AndroidPlugin","Created KeyEventMutatorLogitech");
    }

	@Override
	public KeyEvent MutateEvent(KeyEvent event) {
		
			// The new event copies every field of the original except the key code. Example:
			// KEYCODE_BUTTON_Y becomes GP1_ACTION4, which ActionBufferSmartTV stores at slot 8.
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

            keyCode = KeyCodeToDevice1( keyCode );
            if ( keyCode != -1 ) {
                return new KeyEvent(downTime, eventTime, action, keyCode, repeatCount,
                        metaState, deviceId, scancode, flags, source);         
            } else {
                // Any key outside the map gives null, so a device's non-gamepad keys are dropped
                // as well.
                Log.i("AndroidPlugin", "Event was not originated from a logitech gamepad.");
                return null;
            }
		
	}

	@Override
	public int GetConnectedGamePadCount() {	
		return 1;
	}
        
        @Override
        public void GamePadTurnedOn( int id ){
            
        }
        
        @Override
        public void GamepadTurnedOff( int id ){
            
        }
     
        /**
         * -1 marks a key with no mapping, which MutateEvent checks before building the event.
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
            case KeyEvent.KEYCODE_BUTTON_START:
                mappedCode = GP1_START;
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                mappedCode = GP1_ACTION1;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                mappedCode = GP1_ACTION2;
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                mappedCode = GP1_ACTION3;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                mappedCode = GP1_ACTION4;
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                mappedCode = GP1_SHOULDER1;
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                mappedCode = GP1_SHOULDER2;
                break;
            default:
                mappedCode = -1;
        }
        return mappedCode;
    }

}
