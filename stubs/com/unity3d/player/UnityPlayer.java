/*
 * Stand-in for the Unity engine's player, which cannot run here. It is a plain view that accepts
 * every call the plug-in makes, renders nothing, returns true for the events, and logs each call
 * under the tag "UnityPlayer" so that what reached the engine can be read back.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class UnityPlayer extends FrameLayout implements GLSurfaceView.Renderer {
	public static final String TAG = "UnityPlayer";

	public UnityPlayer(Activity activity) {
		super(activity);
		Log.i(TAG, "created");
	}

	public void init(int glesVersion, boolean trueColor) {
		Log.i(TAG, "init " + glesVersion + " " + trueColor);
	}

	public View getView() {
		return this;
	}

	public void quit() {
		Log.i(TAG, "quit");
	}

	public void pause() {
		Log.i(TAG, "pause");
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	public void configurationChanged(Configuration config) {
		Log.i(TAG, "configurationChanged " + config.orientation);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i(TAG, "onTouchEvent " + event.getActionMasked());
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown " + keyCode);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyUp " + keyCode);
		return true;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		Log.i(TAG, "onKeyMultiple " + keyCode + " " + repeatCount);
		return true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.i(TAG, "onSurfaceCreated");
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.i(TAG, "onSurfaceChanged " + width + "x" + height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
