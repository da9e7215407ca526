/*
 * Exposes plain methods that reach the running AndroidPluginActivity through its static
 * curActivity, so each call needs that activity's onCreate to have run. Video, input, mutator and
 * gamepad calls are relayed to the activity, its mutator or its action buffer. Locale and DPI are
 * turned into ints. Starting and stopping the AllJoyn daemon share the multicast lock kept in
 * _wifiLock, and on-screen messages are posted to the activity's handler.
 */
package com.rennenia.app;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.rennenia.input.KeyEventMutator;
import com.rennenia.social.RunnableUserMessageHandling;
import com.rennenia.utils.RenneniaLog;
import com.rennenia.utils.Video;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.alljoyn.bus.alljoyn.BundleDaemonService;
import org.alljoyn.bus.alljoyn.DaemonInit;

public class AndroidPluginUnityEntry {

	
	public void PlayVideo( int aVideoId, boolean aSkippable ) {
		Video video = null;
		// Linear search for the first video with a matching id; if none matches, video stays null
		// and is passed on as it is.
		for ( int i = 0; i < Video.videos.size(); ++i ) {
			if ( Video.videos.get( i ).GetId() == aVideoId ) {
				video = Video.videos.get( i );
				break;
			}
		}
		AndroidPluginActivity.curActivity.PlayVideo( video, aSkippable );
	}
	
	public void EnableInput( ) {
		AndroidPluginActivity.curActivity.EnableInput( );
	}
	
	public void DisableInput( ) {
		AndroidPluginActivity.curActivity.DisableInput( );
	}
	
	public void KillProcess() {
		AndroidPluginActivity.curActivity.KillProcess();
	}
	
	public int GetDPI( ) {
		float xdpi = AndroidPluginActivity.curActivity.getResources().getDisplayMetrics( ).xdpi;
		// Rounds xdpi to the nearest int: 159.6 + 0.5 = 160.1, which is truncated to 160.
		return (int)(xdpi + 0.5);
	}
	
	public int GetLocale() {
		Locale locale = Locale.getDefault();

		Log.i( "AndroidPlugin", "locale: " + locale.toString( ) );
		
		// Checked first because both locales report the language zho, which would otherwise give
		// 9. For example, zh_TW returns 8 and zh_CN returns 9.
		if ( locale.equals( Locale.TAIWAN ) || locale.equals( Locale.TRADITIONAL_CHINESE ) ) {
			return 8;
		}
		
		// Where a language has two ISO 639-2 codes (fre/fra, ger/deu, chi/zho), both give the same
		// value; unknown languages fall back to 1, the same as eng.
		if ( locale.getISO3Language().compareTo( "eng" ) == 0) {
			return 1;
		} else if ( locale.getISO3Language().compareTo( "fre" ) == 0 ) {
			return 2;
		} else if ( locale.getISO3Language().compareTo( "fra" ) == 0 ) {
			return 2;
		} else if ( locale.getISO3Language().compareTo( "ita" ) == 0 ) {
			return 3;
		} else if ( locale.getISO3Language().compareTo( "ger" ) == 0 ) {
			return 4;
		} else if ( locale.getISO3Language().compareTo( "deu" ) == 0 ) {
			return 4;
		} else if ( locale.getISO3Language().compareTo( "spa" ) == 0 ) {
			return 5;
		} else if ( locale.getISO3Language().compareTo( "jpn" ) == 0 ) {
			return 6;
		} else if ( locale.getISO3Language().compareTo( "kor" ) == 0 ) {
			return 7;
		} else if ( locale.getISO3Language().compareTo( "chi" ) == 0 ) {
			return 9;
		} else if ( locale.getISO3Language().compareTo( "zho" ) == 0 ) {
			return 9;
		} else {
			Log.w( "AndroidPlugin", "Unknown language encountered: " + locale.getISO3Language() + ", country: " + locale.getISO3Country() );
			return 1;
		}
	}
	
	public void EnableKeyEventMutator( int aType ) {
		AndroidPluginActivity.curActivity.EnableKeyEventMutator( aType );
	}
	
	public boolean[] GetGamepadButtonStates( int aIndex ) {
		// Without an action buffer (mutator type 0, 1 or unknown), twelve false states are
		// returned instead of buffered ones.
		if ( AndroidPluginActivity.curActivity.HasActionBuffer() ) {
			return AndroidPluginActivity.curActivity.GetActionBuffer().GetGamepadButtonStates( aIndex );
		}
		else {
			Log.e( "AndroidPlugin", "Action buffer is not in use, returning no buffered gamepad input." );
			boolean[] returnVal = new boolean[12];
			for ( int i = 0; i < 12; ++i ) {
				returnVal[ i ] = false;
			}
		
			return returnVal;
		}
	}
	
	public int GetGamepadCount() {
		KeyEventMutator mutator = AndroidPluginActivity.curActivity.GetKeyEventMutator();
		// -1 means no mutator is active, which sets it apart from a mutator that reports zero
		// pads.
		if ( mutator != null ) {
			return mutator.GetConnectedGamePadCount();
		}
		else {
			return -1;
		}
	}
	
	public void StartAllJoynService() {
		
		
		// Skipped once DaemonInit reports the daemon is ready, so repeated calls neither acquire
		// the lock again nor reload the library.
		if (!DaemonInit.IsDaemonInited())
		{
			
			RenneniaLog.i("AndroidPluginUnity", "Acquiring Lock on WifiManager...");
			//lock wifi
			WifiManager wm = (WifiManager) AndroidPluginActivity.curActivity.getSystemService(Context.WIFI_SERVICE);
			_wifiLock = wm.createMulticastLock("BundleDaemonService");
			// Not reference counted, so the single release in StopAllJoynService frees the lock
			// however many times acquire ran.
			_wifiLock.setReferenceCounted(false);
			_wifiLock.acquire();
			
			
			RenneniaLog.i("AndroidPluginUnity", "Loading AllJoyn lib...");
			System.loadLibrary("alljoyn_java");

			RenneniaLog.i("AndroidPluginUnity", "Prepare AllJoyn Daemon...");
			DaemonInit.PrepareDaemon(AndroidPluginActivity.curActivity.getApplicationContext());
			RenneniaLog.i("AndroidPluginUnity", "AllJoyn Started");
		}
	}
	
	public void StopAllJoynService()
	{

		if (this._wifiLock != null)
			this._wifiLock.release();
		
		Context ctx = AndroidPluginActivity.curActivity.getApplicationContext();
		Intent bundler = new Intent(ctx,BundleDaemonService.class);
		// stopService reports whether a running BundleDaemonService was stopped; the result is
		// only logged.
		boolean resLock = AndroidPluginActivity.curActivity.stopService(bundler);
		RenneniaLog.i( "AndroidPluginUnityEntry", "StopAllJoynService : " + resLock);
	}
	
    public boolean IsTethering()
    {
            WifiManager wmgr = (WifiManager) AndroidPluginActivity.curActivity.getSystemService(Context.WIFI_SERVICE);
            // isWifiApEnabled is hidden, so it is looked up by reflection
            for(Method method: wmgr.getClass().getDeclaredMethods()){
                // Returns the first invocation's result. A failed invocation is printed and the
                // scan goes on, and if no such method exists the answer is false.
                if(method.getName().equals("isWifiApEnabled")){ 
                	try {
						return (Boolean) method.invoke(wmgr);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
                }
            }
            return false;
    }

    public boolean IsWifiEnabled() {
        WifiManager wmgr = (WifiManager) AndroidPluginActivity.curActivity.getSystemService(Context.WIFI_SERVICE);
    	return wmgr.isWifiEnabled();
    }
    
    public void OpenWifiSettings() {
    	AndroidPluginActivity.curActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
	
	public void ShowScreenMessage( final String message, final float centerX, final float centerY, final float width, final float height ) {
		// Posted to the activity's handler, so the runnable runs on the thread that created the
		// activity, whatever thread calls this.
		AndroidPluginActivity.curActivity.runnableHandler.post( new RunnableUserMessageHandling( message, centerX, centerY, width, height ) );
	}
	
	public void HideCurrentScreenMessage() {
		AndroidPluginActivity.curActivity.runnableHandler.post( new RunnableUserMessageHandling() );
	}
	
	/**
	 * Shared by StartAllJoynService and StopAllJoynService; null until a start call on this
	 * instance creates it.
	 */
	private WifiManager.MulticastLock _wifiLock;
}
