/*
 * Passes each tag and message unchanged to the matching android.util.Log level.
 */
package com.rennenia.utils;

import android.util.Log;

/**
 * The plug-in's logging calls, handed on to android.util.Log.
 */
public class RenneniaLog
{
	public static void i( String tag, String message ) {
		Log.i( tag, message );
	}

	public static void w( String tag, String message ) {
		Log.w( tag, message );
	}

	public static void e( String tag, String message ) {
		Log.e( tag, message );
	}

	public static void d( String tag, String message ) {
		Log.d( tag, message );
	}
}
