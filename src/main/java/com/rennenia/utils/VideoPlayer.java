/*
 * Reads the file path, markers and skip flag from its starting intent and plays the file in a
 * VideoView. It ends through finish, either from the completion listener or from Skip.
 */
package com.rennenia.utils;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

/**
 * Plays a video full screen and finishes when it completes, returning to the game. While the video
 * is skippable, a touch or key press jumps to the next marker after the current position, or ends
 * the video when none is left.
 */
public class VideoPlayer extends Activity implements MediaPlayer.OnCompletionListener
{
	private VideoView _videoView;
	private int[] _markers;
	private boolean _skippable;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		_markers = getIntent().getIntArrayExtra( "markers" );
		// Without the extra the video is not skippable.
		_skippable = getIntent().getBooleanExtra( "skippable", false );

		_videoView = new VideoView( this );
		setContentView( _videoView );
		_videoView.setOnCompletionListener( this );
		_videoView.setVideoPath( getIntent().getStringExtra( "videoName" ) );
		_videoView.start();
	}

	@Override
	public void onCompletion( MediaPlayer player ) {
		RenneniaLog.i( "VideoPlayer", "Video completed" );
		finish();
	}

	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
			Skip();
		}
		// Every touch is consumed, but only ACTION_DOWN skips, so one tap moves one marker.
		return true;
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		Skip();
		return true;
	}

	private void Skip() {
		if ( !_skippable ) {
			return;
		}
		int position = _videoView.getCurrentPosition();
		// Markers are scanned in array order for the first one strictly after the position. With
		// {3000, 8000}, a skip at 0 seeks to 3000, one at 3000 seeks to 8000, and one at 9000
		// finds none and finishes; null markers finish at once.
		for ( int i = 0; _markers != null && i < _markers.length; ++i ) {
			if ( _markers[ i ] > position ) {
				_videoView.seekTo( _markers[ i ] );
				return;
			}
		}
		finish();
	}
}
