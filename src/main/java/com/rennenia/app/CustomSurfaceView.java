/*
 * Sets up a GLSurfaceView that chooses its own EGL config and context so it can ask for RGBA8888
 * color and multisampling. The constructor only stores the color and sample settings.
 * OverrideScreenSize can add a fixed buffer size, and Intialize then applies all of them to the
 * view and its holder. When EGL needs a config it calls chooseConfig, which asks for one config
 * and retries without multisampling if none matches. createContext then builds an OpenGL ES 2
 * context on that config.
 */
package com.rennenia.app;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import com.rennenia.utils.RenneniaLog;
import com.unity3d.player.UnityPlayer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class CustomSurfaceView extends GLSurfaceView
		implements GLSurfaceView.EGLConfigChooser,
				GLSurfaceView.EGLContextFactory {

	public CustomSurfaceView(Context context, UnityPlayer player,
			boolean use8888, int msaa) {
		super(context);
		_use8888 = use8888;
		_msaaSamples = msaa;
		_overrideScreenSize = false;
	}

	/**
	 * Reads the fields at the moment it runs, so OverrideScreenSize must be called first for the
	 * fixed size to apply. GLSurfaceView also expects the chooser and the factory to be set before
	 * a renderer is.
	 */
	public void Intialize() {

		// Select our own EGLConfig and EGLContext creation functions so that
		// MSAA and RGBA8888 configurations can be requested.
		setEGLConfigChooser(this);
		setEGLContextFactory(this);

		setEGLContextClientVersion(2);

		if (_overrideScreenSize) {
			getHolder().setFixedSize(_screenWidth, _screenHeight);
		}

		if (_use8888) {
			// A translucent holder format carries alpha, which matches the 8-bit alpha channel
			// that chooseConfig requests in this mode.
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
	}

	public void OverrideScreenSize(int width, int height) {
		_overrideScreenSize = true;
		_screenWidth = width;
		_screenHeight = height;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		super.surfaceChanged(holder, format, width, height);
	}

	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display,
			EGLConfig config) {
		// Version 2 is requested in the attribute list itself; the attribute pairs end at
		// EGL_NONE.
		int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
		return egl.eglCreateContext(display, config,
				EGL10.EGL_NO_CONTEXT, attrib_list);
	}

	@Override
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
		egl.eglDestroyContext(display, context);
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		RenneniaLog.w("MSAA", "choosing config");
		// Example: with _use8888 true and 4 samples, this asks for 8/8/8/8 color, 16-bit depth,
		// one sample buffer and 4 samples. With _use8888 false it asks for 5/6/5 color and no
		// alpha.
		int[] attrib_list = { EGL10.EGL_RED_SIZE, (_use8888 ? 8 : 5),
				EGL10.EGL_GREEN_SIZE, (_use8888 ? 8 : 6), EGL10.EGL_BLUE_SIZE,
				(_use8888 ? 8 : 5), EGL10.EGL_ALPHA_SIZE, (_use8888 ? 8 : 0),
				EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_STENCIL_SIZE, 0,
				EGL10.EGL_SAMPLE_BUFFERS,
				(this._msaaSamples != 0 ? 1 : 0), EGL10.EGL_SAMPLES,
				this._msaaSamples, EGL10.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] num_config = new int[1];
		// Only one matching config is taken. When none has the requested samples, MSAA is
		// dropped (no sample buffer, 0 samples) and the config chosen again.
		egl.eglChooseConfig(display, attrib_list, configs, 1, num_config);
		if (num_config[0] == 0) {
			// Counting from 0, index 13 holds the EGL_SAMPLE_BUFFERS value and index 15 the
			// EGL_SAMPLES value, so adding an attribute earlier in the list moves both.
			attrib_list[13] = 0;
			attrib_list[15] = 0;
			egl.eglChooseConfig(display, attrib_list, configs, 1, num_config);
		}
		// eglGetError reports the last EGL call, so this line is logged on every pass and reads No
		// Error when the last choose succeeded.
		RenneniaLog.w("MSAA", "Error choosing config: " + GetEGLError(egl));
		RenneniaLog.i("AndroidPlugin", "Driver selected config details: ");
		int[] configValue = new int[1];
		egl.eglGetConfigAttrib(display, configs[0], EGL10.EGL_SAMPLE_BUFFERS,
				configValue);
		RenneniaLog.i("AndroidPlugin", "EGL_SAMPLE_BUFFERS: " + configValue[0]);
		egl.eglGetConfigAttrib(display, configs[0], EGL10.EGL_SAMPLES,
				configValue);
		RenneniaLog.i("AndroidPlugin", "EGL_SAMPLES: " + configValue[0]);
		// If the retry also matched nothing, configs[0] is still null when it is queried and
		// returned.
		return configs[0];
	}

	private String GetEGLError(EGL10 egl) {

		int err = egl.eglGetError();
		if (err == EGL10.EGL_SUCCESS) {
			return "No Error";
		}
		return "Unknown Error Code: " + err;

	}

	private boolean _use8888;
	private int _msaaSamples;
	private int _screenWidth;
	private int _screenHeight;
	private boolean _overrideScreenSize;

	private static int USE_ORIGINAL_SURFACE_RESOLUTION = 0x00200000;
	private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
}
