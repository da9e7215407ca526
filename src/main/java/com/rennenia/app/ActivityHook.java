/*
 * Defines the callbacks through which AndroidPluginActivity passes input and activity results to
 * the objects in its hooks list. Touches reach hooks before the UnityPlayer sees them. Key down
 * and up events arrive after the active KeyEventMutator has rewritten them, and hooks get them
 * even while Unity input is disabled. Key-multiple events are never forwarded here. Activity
 * results are delivered over a copy of the list.
 */
package com.rennenia.app;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * This interface should be implemented by classes that need to receive the input events of AndroidPluginActivity.
 * AndroidPluginActivity forwards touch, key up/down and activity result events to every ActivityHook
 * contained in its hooks list.
 */
public interface ActivityHook {
	/**
	 * Called with each touch, unchanged, from both the content view's OnTouchListener and the
	 * activity's own onTouchEvent, just before the same event goes to the UnityPlayer. Nothing is
	 * returned, so a hook cannot consume the touch.
	 */
	void onTouchEvent( MotionEvent event );
	 
	/**
	 * Called to process key down events, after the event has been passed through the active key event mutator.
	 *
	 * @param keyCode int: The value in {@link KeyEvent#getKeyCode()}.
	 * @param event KeyEvent object containing full information about the event.
	 */
	void onKeyDown( int keyCode, KeyEvent event );
	 
	/**
	 * Called to process key up events, after the event has been passed through the active key event mutator.
	 *
	 * @param keyCode int: The value in {@link KeyEvent#getKeyCode()}.
	 * @param event KeyEvent object containing full information about the event.
	 */
	void onKeyUp( int keyCode, KeyEvent event );


	/**
	 * Called when an activity launched by AndroidPluginActivity exits, giving the requestCode
	 * it was started with, the resultCode it returned, and any additional data
	 * from it.
	 *
	 * @param requestCode The integer request code originally supplied to
	 *                    startActivityForResult(), allowing you to identify who this
	 *                    result came from.
	 * @param resultCode  The integer result code returned by the child activity
	 *                    through its setResult().
	 * @param data        An Intent, which can return result data to the caller
	 *                    (various data can be attached to Intent "extras").
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
