/*
 * Keeps four build settings in one shared instance. Defaults hold until LoadFromValues finds all
 * four resources by name in the given package and copies them in; the getters then return those
 * values.
 */
package com.rennenia.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * The build's settings, read by name from the app's resource values (res/values/build_settings.xml).
 */
public class BuildSettings
{
	public enum DeviceTypeEnum
	{
		XPERIA, LENOVO, CHOYA, OTHER
	}

	private static BuildSettings _instance = null;

	private DeviceTypeEnum _deviceType = DeviceTypeEnum.OTHER;
	private boolean _useTrueColor = true;
	private int _msaaSamples = 0;
	private boolean _lgeBuild = false;

	public static BuildSettings Instance() {
		// The instance is made on the first call and reused, so a load made through one caller is
		// seen by all.
		if ( _instance == null ) {
			_instance = new BuildSettings();
		}
		return _instance;
	}

	/**
	 * Returns false when any setting is missing from the values of the given package.
	 */
	public boolean LoadFromValues( Context context, String packageName ) {
		Resources res = context.getResources();
		int deviceType = res.getIdentifier( "build_device_type", "string", packageName );
		int trueColor = res.getIdentifier( "build_true_color", "bool", packageName );
		int msaaSamples = res.getIdentifier( "build_msaa_samples", "integer", packageName );
		int lge = res.getIdentifier( "build_lge", "bool", packageName );

		// getIdentifier returns 0 for a name it can't find; this check comes before any field is
		// set, so a failed load leaves every earlier value in place.
		if ( deviceType == 0 || trueColor == 0 || msaaSamples == 0 || lge == 0 ) {
			RenneniaLog.e( "BuildSettings", "Build settings are missing from the values of " + packageName );
			return false;
		}

		// The string must name a DeviceTypeEnum constant exactly, such as OTHER; any other text
		// makes valueOf throw IllegalArgumentException before the remaining fields are read.
		_deviceType = DeviceTypeEnum.valueOf( res.getString( deviceType ) );
		_useTrueColor = res.getBoolean( trueColor );
		_msaaSamples = res.getInteger( msaaSamples );
		_lgeBuild = res.getBoolean( lge );
		return true;
	}

	public void Print() {
		RenneniaLog.i( "BuildSettings", "deviceType: " + _deviceType + ", trueColor: " + _useTrueColor
				+ ", msaaSamples: " + _msaaSamples + ", lgeBuild: " + _lgeBuild );
	}

	public DeviceTypeEnum GetDeviceType() {
		return _deviceType;
	}

	public boolean UseTrueColor() {
		return _useTrueColor;
	}

	public int GetMSAASamples() {
		return _msaaSamples;
	}

	public boolean LGEBuild() {
		return _lgeBuild;
	}
}
