/*
 * Hosts the UnityPlayer full screen and sits between Android input and it. onCreate loads the
 * build settings and the user config, picks a KeyEventMutator from the device type, and installs
 * either Unity's own view or a multisampled CustomSurfaceView. Every key event is rewritten by the
 * active mutator, shown to the hooks and then, unless input is disabled, handed to Unity; touches
 * reach hooks unchanged. The static curActivity is how AndroidPluginUnityEntry reaches this
 * instance, so that bridge works only after onCreate has run.
 */
package com.rennenia.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteController;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rennenia.input.ActionBufferSmartTV;
import com.rennenia.input.KeyEventMutator;
import com.rennenia.input.KeyEventMutatorChoya;
import com.rennenia.input.KeyEventMutatorLenovo;
import com.rennenia.input.KeyEventMutatorLogitech;
import com.rennenia.input.KeyEventMutatorXperia;
import com.rennenia.utils.BuildSettings;
import com.rennenia.utils.BuildSettings.DeviceTypeEnum;
import com.rennenia.utils.ConfigFile;
import com.rennenia.utils.RenneniaLog;
import com.rennenia.utils.Video;
import com.rennenia.utils.VideoPlayer;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class AndroidPluginActivity extends Activity implements View.OnTouchListener {
	/**
	 * Assigned at the start of onCreate and cleared by no method here; every
	 * AndroidPluginUnityEntry call dereferences it.
	 */
	public static AndroidPluginActivity curActivity = null;
	private static final String TAG  = "AndroidPlugin";
	private WebView mWebView;
	
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * built the activity, and runnables posted to it run there.
	 */
	public Handler runnableHandler = new Handler();
	
	/**
	 *  The classes that implement the ActivityHook interface and add themselves to this list will have their touch, key up/down and activity result events processed.
	 */
	public ArrayList<ActivityHook> hooks = new ArrayList<ActivityHook>();
	
	public static boolean USE_LENOVO_GAMEPAD = true;

	public UnityPlayer mUnityPlayer;

	private boolean _inputEnabled = true;
	
	private CustomSurfaceView customView;
	
	/**
	 * Null means MutateEvent returns events unchanged; set by EnableKeyEventMutator or
	 * SetKeyEventMutator.
	 */
	private KeyEventMutator _activeMutator = null;
	/**
	 * Non-null when EnableKeyEventMutator last chose type 2, 3 or 4; it is then also an entry of
	 * hooks, so it sees every mutated key down and up event.
	 */
	private ActionBufferSmartTV _actionBuffer = null;
	
	
	/**
	 * True from PlayVideo until the next onResume; while it is set, onPause does not end the
	 * process on DeviceTypeEnum.LENOVO.
	 */
	private boolean _playingVideo = false;
	
	/**
	 * Compared in IsXOkeysSwapped with the label each device's key map gives KEYCODE_DPAD_CENTER.
	 */
	private final char DEFAULT_O_BUTTON_LABEL = '\u25CB';
	
	// Setup activity layout
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		
		curActivity = this;
		BuildSettings build = BuildSettings.Instance();
		
		// If the build values cannot be loaded, the process ends here and nothing below runs.
		if ( !build.LoadFromValues( this, getPackageName() ) ) {
			System.exit( 0 );
		}
		
		RenneniaLog.i( "AndroidPluginActivity", "OnCreate" );
		
		build.Print();
		
		ConfigFile config = new ConfigFile();
		config.LoadFromFile();
		
		// XPERIA selects type 1, LENOVO type 2, CHOYA type 3, and any other device type 0 (no
		// mutator). Types 2 and 3 also add the action buffer hook.
		switch ( build.GetDeviceType() ) {
			case XPERIA:
				EnableKeyEventMutator( 1 );
				break;
			case LENOVO:
				EnableKeyEventMutator( 2 );
				break;
			case CHOYA:
				EnableKeyEventMutator( 3 );
				break;
			default:
				EnableKeyEventMutator( 0 );
				break;
		}

		super.onCreate( savedInstanceState );

		setTheme( android.R.style.Theme_NoTitleBar_Fullscreen );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags(	WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN );

		mUnityPlayer = new UnityPlayer( this );
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( metrics );
		
		Log.i( TAG, "Width: " + metrics.widthPixels + ", Height: " + metrics.heightPixels + "." );
		
		mUnityPlayer.init( 2, build.UseTrueColor() );
		
		int msaaSamples = build.GetMSAASamples();
		
		// A user config value overrides the build's MSAA setting
		if ( config.HasKey( "msaaSamples" ) ) {
			
			// The config value must parse as a decimal int; otherwise parseInt throws
			// NumberFormatException out of onCreate.
			msaaSamples = Integer.parseInt( config.GetValue( "msaaSamples" ) );
		
		}
		
		// Zero keeps Unity's own view. Any other count routes rendering through CustomSurfaceView
		// with that many samples. Either way this activity becomes the view's touch listener.
		if ( msaaSamples == 0 ) {
			View playerView = mUnityPlayer.getView();
			setContentView( playerView );
			playerView.requestFocus();
			
			playerView.setOnTouchListener( this );
		}
		else {
			customView = new CustomSurfaceView( this, mUnityPlayer, build.UseTrueColor(), msaaSamples );

			// Displays taller than 720 pixels render at a fixed 1280x720. For example, a 1920x1080
			// display is overridden to 1280x720, while a 1280x720 display is left as it is.
			if ( metrics.heightPixels > 720 ) {
				customView.OverrideScreenSize( 1280, 720 );
			}
			
			customView.Intialize();
			customView.setRenderer( mUnityPlayer );

			setContentView( customView );

			customView.setOnTouchListener( this );
		}

		
		
		// On DeviceTypeEnum.LENOVO the system remote controller's cursor is hidden and it is put
		// into gesture-only mode; onResume repeats these steps on every resume.
		if ( build.GetDeviceType() == DeviceTypeEnum.LENOVO ) {
			RemoteController rc = (RemoteController) getSystemService( "remotecontroller" );
	        if (rc.isDisplayCursor()) {
	            rc.displayCursor(false);
	        }
	        rc.setRcGestureOnly();
		}
        
        
        if ( build.GetDeviceType() == DeviceTypeEnum.LENOVO ) {
        	IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.os.RemoteControllerService.Broadcast");
            GamepadDetector gamepad = new GamepadDetector();
            registerReceiver(gamepad, intentFilter);
        }
		
		
		RenneniaLog.i( "AndroidPluginActivity", "onCreate" );
		// LG support
		if (build.LGEBuild()) {
			 // For LGEBuild builds a layout found by name is inflated over the player view. Its
			 // WebView gets JavaScript and a client that keeps link navigation inside it.
			 setLayout( );
			 mWebView.getSettings().setJavaScriptEnabled(true);
			 mWebView.loadUrl("http://kr.lgworld.com/ui/p.dev?i=PAP000006647");
			 mWebView.setWebViewClient(new WebViewClientClass());
		 }
		
	}
	
	/**
	 * Receives the remote-controller broadcasts registered in onCreate and turns link_up and
	 * link_down events into gamepad on and off calls on the mutator, keyed by the broadcast's id
	 * extra.
	 */
	private class GamepadDetector extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			int id = intent.getIntExtra("id", 0);
			String device = intent.getStringExtra("device");
			String event = intent.getStringExtra("event");
			Log.i("AndroidPlugin", "Receive === id=" + id + ", device=" + device + ", event=" + event);
			
			// The mutator can be replaced later through EnableKeyEventMutator, so broadcasts are
			// dropped unless a KeyEventMutatorLenovo is still active.
			if (_activeMutator == null || !(_activeMutator instanceof KeyEventMutatorLenovo)) {
				return;
			}
				
			
			if(event.compareTo("link_up")==0) {
				// Gamepad turned on
				_activeMutator.GamePadTurnedOn(id);
			} else if(event.compareTo("link_down")==0) {
				// Gamepad turned off
				_activeMutator.GamepadTurnedOff(id);
			} else {
				Log.w( TAG, "Unhandled broadcast event: " + event );
			}

		}
	}
	
	protected void onDestroy( ) {
		super.onDestroy( );
		
		mUnityPlayer.quit( );
		RenneniaLog.i( "AndroidPluginActivity", "onDestroy" );
	}
	
	@Override
	protected void onPause( ) {
		super.onPause( );
		// customView exists only when MSAA was non-zero, so it is paused only then; the Unity
		// player is paused in both layouts.
		if ( customView != null ) {
			customView.onPause( );
		}
		
		mUnityPlayer.pause( );
		
		RenneniaLog.i( "AndroidPluginActivity", "onPause" );
		
		// On DeviceTypeEnum.LENOVO, leaving the activity ends the process, except while the
		// activity started by PlayVideo is in front.
		if ( BuildSettings.Instance().GetDeviceType() == DeviceTypeEnum.LENOVO && !_playingVideo )
	    {
	        System.exit(0);
	        android.os.Process.killProcess(android.os.Process.myPid());
	    }
	}
	
	@Override
	protected void onResume( ) {
		if ( BuildSettings.Instance().GetDeviceType( ) == DeviceTypeEnum.LENOVO ) {
			RemoteController rc = (RemoteController)getSystemService( "remotecontroller" );
			if( rc.isDisplayCursor() ) {
				rc.displayCursor( false );
			}
			rc.setRcGestureOnly( );
		}
		
		super.onResume( );
		
		if ( customView != null ) {
			customView.onResume( );
		}
		
		mUnityPlayer.resume( );
		
		RenneniaLog.i( "AndroidPluginActivity", "onResume" );
		
		// Coming back from the video player passes through here, so clearing the flag makes
		// onPause end the process again on the next pause.
		_playingVideo = false;
	}
	
	@Override
	public void onConfigurationChanged( Configuration aConfig ) {
		super.onConfigurationChanged( aConfig );
		mUnityPlayer.configurationChanged( aConfig );
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A copy, since a hook may remove itself while it handles the result
		for ( ActivityHook hook : new ArrayList<ActivityHook>( hooks ) ) {
			hook.onActivityResult( requestCode, resultCode, data );
		}
		super.onActivityResult( requestCode, resultCode, data );
	}
	
	/**
	 * Checks whether any input device labels the DPAD center key with the O symbol.
	 */
	private boolean IsXOkeysSwapped( ) {
		// Scans every input device id and stops at the first whose key character map labels
		// KEYCODE_DPAD_CENTER with DEFAULT_O_BUTTON_LABEL. No devices, no matching device, or the
		// caught error all give false.
		boolean found = false;
		/**
		 *  The InputDevice class may be missing on older API levels, so a try/catch block is necessary here.
		 */
		try {
			int[] ids = InputDevice.getDeviceIds( );
			for ( int i = 0; ids != null && i < ids.length; ++i ) {
				KeyCharacterMap map = KeyCharacterMap.load( ids[ i ] );
				if ( map != null ) {
					if ( DEFAULT_O_BUTTON_LABEL == map.getDisplayLabel( KeyEvent.KEYCODE_DPAD_CENTER ) ) {
						found = true;
						break;
					}
				}
			}
			RenneniaLog.i( TAG, found ? "XO keys are swapped" : "XO keys are not swapped" );
		} catch ( NoClassDefFoundError e ) {
			RenneniaLog.e( TAG, "Unable to access InputDevice, assuming XO keys are not swapped: " + e.getMessage( ) );
		}
		return found;
	}
	
	/**
	 * Starts VideoPlayer with the file, its markers and the skippable flag as extras. The flag is
	 * set first because onPause runs as this activity goes behind the player.
	 */
	public void PlayVideo( Video aVideo, boolean aSkippable ) {
		_playingVideo = true;
		Intent nextScreen = new Intent( getApplicationContext(), VideoPlayer.class );
		nextScreen.putExtra( "videoName", aVideo.GetFile() );
		nextScreen.putExtra( "markers", aVideo.GetMarkersArray() );
		nextScreen.putExtra( "skippable", aSkippable );
		
		// NO_HISTORY and EXCLUDE_FROM_RECENTS keep the player out of the back stack once it leaves
		// and out of the recent tasks list.
		nextScreen.addFlags( Intent.FLAG_FROM_BACKGROUND | Intent.FLAG_ACTIVITY_NO_ANIMATION
				| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY );
		
		startActivity( nextScreen );
	}
	
	/**
	 * Only gates delivery to UnityPlayer. The mutator and hooks still see every key down and up
	 * event, and touches are never gated.
	 */
	public void EnableInput() {
		_inputEnabled = true;
	}
	
	public void DisableInput() {
		_inputEnabled = false;
	}
	
	public void KillProcess() {
		RenneniaLog.i( "AndroidPluginActivity", "KillProcess" );
		// finish only schedules the close; System.exit then ends the process directly.
		finish();
		System.exit(0);
	}
	
	/**
	 * Fallback for touches that no view consumed. Like onTouch, it shows the event to hooks first
	 * and returns Unity's result.
	 */
	public boolean onTouchEvent( MotionEvent event ) {
		for ( ActivityHook hook : hooks ) {
			hook.onTouchEvent( event );
		}
		return mUnityPlayer.onTouchEvent( event );
	}
	
	/**
	 * Registered in onCreate on whichever content view was installed, so touches on that view
	 * arrive here.
	 */
	public boolean onTouch( View view, MotionEvent event ) {
		for ( ActivityHook hook : hooks ) {
			hook.onTouchEvent( event );
		}
		return mUnityPlayer.onTouchEvent( event );
	}

	/**
	 * Called to process key multiple events.
	 *
	 * @param keyCode  The value in event.getKeyCode().
	 * @param repeatCount The number of times the action was made.
	 * @param event A KeyEvent object containing full information about
	 *        the event.
	 */
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event){

		// The search key is ignored on Lenovo devices
		if(BuildSettings.Instance().GetDeviceType() == DeviceTypeEnum.LENOVO && keyCode == KeyEvent.KEYCODE_SEARCH)
		{

		}
		else
		{
			{
				// Unlike onKeyDown and onKeyUp, hooks do not see these events. A null from the
				// mutator returns false, leaving the event to the framework, and with input
				// disabled the event is consumed with true.
				Log.i(TAG, "Mutating multiple " + event.getDeviceId());
				event = MutateEvent( event );
				
				if ( event != null ) {
					if( _inputEnabled )
					{
						return mUnityPlayer.onKeyMultiple( event.getKeyCode(), repeatCount, event );
					}
					return true;
				}
				else {
					return false;
				}
			}
		}

		// Reached only for the search key on DeviceTypeEnum.LENOVO, which is consumed without
		// reaching the mutator, hooks or Unity.
		return true;
	}

	/**
	 * Called to process key down events. The event is passed through the active key event mutator,
	 * then forwarded to the hooks and, if input is enabled, to the Unity player.
	 *
	 * @param keyCode int: The value in {@link KeyEvent#getKeyCode()}.
	 * @param event KeyEvent object containing full information about the event.
	 */
	public boolean onKeyDown( int keyCode, KeyEvent event ) {

		if(BuildSettings.Instance().GetDeviceType() == DeviceTypeEnum.LENOVO && keyCode == KeyEvent.KEYCODE_SEARCH)
		{

		}
		else
		{
			{
				Log.i(TAG, "Mutating Down " + event.getDeviceId() + ", " + event.getKeyCode());
				// After mutation only event.getKeyCode() is forwarded, not the keyCode parameter,
				// so a remapped code reaches hooks and Unity alike.
				event = MutateEvent( event );
				
				if ( event != null ) {
					for ( ActivityHook hook : hooks ) {
						hook.onKeyDown( event.getKeyCode(), event );
					}
					if( _inputEnabled )
						return mUnityPlayer.onKeyDown( event.getKeyCode(), event );
					
					return true;
				}
				else {
					// A null from the mutator drops the event; returning false lets the framework
					// apply its default handling.
					return false;
				}
				
			}
		}

		return true;

	}

	/**
	 * Called to process key up events. The event is passed through the active key event mutator,
	 * then forwarded to the hooks and, if input is enabled, to the Unity player.
	 *
	 * @param keyCode int: The value in {@link KeyEvent#getKeyCode()}.
	 * @param event KeyEvent object containing full information about the event.
	 */
	public boolean onKeyUp( int keyCode, KeyEvent event ) {
		if(BuildSettings.Instance().GetDeviceType() == DeviceTypeEnum.LENOVO && keyCode == KeyEvent.KEYCODE_SEARCH)
		{

		}
		else
		{
			{
				Log.i(TAG, "Mutating Up " + event.getDeviceId() + ", " + event.getKeyCode());
				// Follows the same steps as onKeyDown: the search key on DeviceTypeEnum.LENOVO is
				// consumed, a null mutation returns false, and hooks see the mutated event even
				// with input disabled.
				event = MutateEvent( event );
	
				
				if ( event != null ) {
					for ( ActivityHook hook : hooks ) {
						hook.onKeyUp( event.getKeyCode(), event );
					}
					
					if( _inputEnabled )
					{
						return mUnityPlayer.onKeyUp( event.getKeyCode(), event );
					}
					return true;
				}
				else {
					return false;
				}
			}
		}

		return true;
	}
	
	/**
	 * With no active mutator the event comes back unchanged; otherwise the mutator's result is
	 * returned, which may be a different event or null.
	 */
	public KeyEvent MutateEvent( KeyEvent event ) {
		if ( _activeMutator != null ) {
			return _activeMutator.MutateEvent( event );
		}
		return event;
	}
	
	/**
	 * Types 2, 3 and 4 pair a mutator with the ActionBufferSmartTV hook, which is created once and
	 * kept if already present. Types 0, 1 and unknown values take that hook out of hooks and null
	 * the buffer. For example, switching from 2 to 1 drops the buffer, while switching from 2 to 3
	 * keeps the same one.
	 */
	public void EnableKeyEventMutator( int aType ) {
		switch( aType ) {
			case 0: {
				_activeMutator = null;
				
				if ( _actionBuffer != null ) {
					this.hooks.remove( this._actionBuffer );
					_actionBuffer = null;
				}
				break;
			}
			
			case 1: {
				_activeMutator = new KeyEventMutatorXperia( );
				Log.i( "AndroidPlugin", "Set KeyEventMutatorXperia" );
				
				if ( _actionBuffer != null ) {
					this.hooks.remove( this._actionBuffer );
					_actionBuffer = null;
				}
				break;
			}
			
			case 2: {
				// The system remote controller is fetched on every call, so each switch to type 2
				// builds a new mutator.
				_activeMutator = new KeyEventMutatorLenovo( (RemoteController) getSystemService( "remotecontroller" ) );
				if ( _actionBuffer == null ) {
					this._actionBuffer = new ActionBufferSmartTV();
					this.hooks.add( _actionBuffer );
				}
			
				Log.i( "AndroidPlugin", "Set KeyEventMutatorLenovo" );
				break;
			}
			
			case 3: {
				_activeMutator = new KeyEventMutatorChoya( );
				if ( _actionBuffer == null ) {
					this._actionBuffer = new ActionBufferSmartTV();
					this.hooks.add( _actionBuffer );
				}
				
				Log.i( "AndroidPlugin", "Set KeyEventMutatorChoyaLenovo" );
				break;
			}
			
			case 4: {
				// Sets the mutator on curActivity, the most recently created instance, rather than
				// assigning this instance's field.
				curActivity.SetKeyEventMutator( new KeyEventMutatorLogitech( ) );
				Log.i( "AndroidPlugin", "Set KeyEventMutatorLogitech" );
				
				if ( this._actionBuffer == null ) {
					this._actionBuffer = new ActionBufferSmartTV();
					this.hooks.add( _actionBuffer );
				}
				break;
			}
			default: {
				_activeMutator = null;
				Log.e( "AndroidPlugin", "Unknown KeyEventMutator type provided: " + aType + ". Using no mutator." );
				
				if ( _actionBuffer != null ) {
					this.hooks.remove( this._actionBuffer );
					_actionBuffer = null;
				}
			}
		}
	}
	
	/**
	 * Replaces only the mutator; unlike EnableKeyEventMutator, it leaves _actionBuffer and hooks
	 * as they are.
	 */
	public void SetKeyEventMutator( KeyEventMutator mutator ) {
		_activeMutator = mutator;
	}
	
	public KeyEventMutator GetKeyEventMutator() {
		return _activeMutator;
	}
	
	public boolean HasActionBuffer() {
		return _actionBuffer != null;
	}
	
	public ActionBufferSmartTV GetActionBuffer() {
		return _actionBuffer;
	}
	
	// LG
	
	private void setLayout( ) {
		// The layout and view ids are looked up by name at runtime, and the inflated layout is
		// added to the content root after the view set earlier.
		View.inflate( this, getResources().getIdentifier( "lg_webview", "layout", getPackageName( ) ),
				(ViewGroup) findViewById( android.R.id.content ) );
		mWebView = (WebView) findViewById( getResources()
				.getIdentifier( "webview", "id", getPackageName( ) ) );
	}

	private class WebViewClientClass extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
		}
	}
}
