/*
 * Posts a message, a photo link or an achievement to Facebook for a caller that then polls a
 * numeric progress code. The public calls record what to post, set progress to 1 or 2, and queue
 * work on the activity's runnableHandler. If no session is valid, that work opens the authorize
 * dialog, and its onComplete callback performs the request. The request runs on a new thread while
 * the queued work waits on a latch, then progress becomes 3 or 4. The object stays in the
 * activity's hook list so login results reach the SDK, and it leaves that list once a post
 * finishes or fails.
 */
package com.rennenia.social;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.rennenia.app.ActivityHook;
import com.rennenia.app.AndroidPluginActivity;

import java.util.concurrent.CountDownLatch;

public class RenneniaFacebook implements ActivityHook, Facebook.DialogListener
{
	private Facebook _facebook;
	private String[] _requestedPermissions = {"publish_actions"};
	private int _postProgress = 0; //0 - nothing to do, 1 - authorizing, 2 - posting, 3 - error, 4 - posted
	private String _postingMessage;
	private String _postingURL;
	private String _postingAchievementUrl;
	String errorMessage;
	/**
	 * Counted down by the worker thread in MakePost or MakeAchievement once the request and
	 * progress update are done; a fresh latch is made for each request.
	 */
	CountDownLatch latch;
	
	public RenneniaFacebook(String id)
	{
		_facebook = new Facebook(id);
		_postingAchievementUrl = null;
		AndroidPluginActivity.curActivity.hooks.add(this);
	}

	public void dispose()
	{
		AndroidPluginActivity.curActivity.hooks.remove(this);
	}
	
	public void postOnWall(String message)
	{
		postOnWall(message, null);
	}
	
	public void postOnWall(String message, String url)
	{	
		_postingMessage = message;
		_postingURL = url;
		
		// Progress is set here, before the queued work runs, so a caller polling GetPostProgress
		// right after this call already sees 1 or 2 rather than 0.
		if(_facebook.isSessionValid())
		{
			_postProgress = 2;
		}
		else
		{
			_postProgress = 1;
		}
		
		AndroidPluginActivity.curActivity.runnableHandler.post(new Runnable()
		{
			@Override
			public void run()
			{	
				if(_facebook.isSessionValid())
				{
					MakePost();
				}
				else
				{
					AuthorizeFacebook();
				}
			}
		});
	}
	
	public void ObtainAchievement(String obtainPageURL)
	{
		ObtainAchievement(obtainPageURL, null);
	}
	
	public void ObtainAchievement(String obtainPageURL, String userMessage)
	{	
		_postingMessage = userMessage;
		// A non-null achievement URL is what makes onComplete choose MakeAchievement over MakePost
		// after authorization.
		_postingAchievementUrl = obtainPageURL;
		
		if(_facebook.isSessionValid())
		{
			_postProgress = 2;
		}
		else
		{
			_postProgress = 1;
		}
		
		AndroidPluginActivity.curActivity.runnableHandler.post(new Runnable()
		{
			@Override
			public void run()
			{	
				if(_facebook.isSessionValid())
				{
					MakeAchievement();
				}
				else
				{
					AuthorizeFacebook();
				}
			}
		});
	}
	
	public int GetPostProgress()
	{
		return _postProgress;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Lets the SDK finish a login that came back as an activity result; this only arrives
		// while the object is in the activity's hook list.
		_facebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public void onTouchEvent(MotionEvent ev) { }

	@Override
	public void onKeyDown(int keyCode, KeyEvent event) { }

	@Override
	public void onKeyUp(int keyCode, KeyEvent event) { }

	@Override
	public void onCancel()
	{
		dispose();
		// Cancelling authorization counts as an error (3) and clears the achievement URL so a
		// later login is not routed to MakeAchievement.
		_postProgress = 3;
		_postingAchievementUrl = null;
	}

	@Override
	public void onComplete(Bundle values)
	{
		if(_postingAchievementUrl != null)
		{
			MakeAchievement();
		}
		else
		{
			MakePost();
		}
	}

	@Override
	public void onError(DialogError e)
	{
		messageBox(e.getMessage());
		_postProgress = 3;
		dispose();
		_postingAchievementUrl = null;
	}

	@Override
	public void onFacebookError(FacebookError e)
	{
		messageBox(e.getMessage());
		_postProgress = 3;
		dispose();
		_postingAchievementUrl = null;
	}
	
	private void AuthorizeFacebook()
	{
		_postProgress = 1;
		// Re-registers the hook if an earlier dispose removed it, without adding a duplicate.
		if(!AndroidPluginActivity.curActivity.hooks.contains(this))
		{
			AndroidPluginActivity.curActivity.hooks.add(this);
		}
		_facebook.authorize(AndroidPluginActivity.curActivity, _requestedPermissions, Facebook.FORCE_DIALOG_AUTH, this);
	}
	
	/**
	 * Blocks the calling thread until the worker counts down the latch, so the error dialog below
	 * is shown only after the request has ended.
	 */
	private void MakePost()
	{		
		_postProgress = 2;
		errorMessage = "";
		latch = new CountDownLatch(1);
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String attachmentResponse = "";
					
					Bundle params = new Bundle();
					// With a URL the request goes to me/photos with the message sent as the name;
					// otherwise the message is posted to the feed.
					if(_postingURL != null)
					{
						params.putByteArray("name", _postingMessage.getBytes());
						params.putByteArray("url", _postingURL.getBytes());
						attachmentResponse = _facebook.request("me/photos", params, "POST");
					}
					else
					{
						params.putByteArray("message", _postingMessage.getBytes());
						attachmentResponse = _facebook.request("me/feed", params, "POST");
					}
					
					// A response whose JSON lacks an id counts as failure (3) but leaves
					// errorMessage empty, so no dialog is shown for it.
					if(!Util.parseJson(attachmentResponse).has("id"))
					{
						_postProgress = 3;
					}
					else
					{
						_postProgress = 4;
					}
					dispose();
				}
				catch (Throwable e)
				{
					if(e.getLocalizedMessage() != null)
					{
						errorMessage = e.getLocalizedMessage();
					}
					else
					{
						errorMessage = e.toString();
					}
					
					_postProgress = 3;
					dispose();
				}
				
				latch.countDown();
			}
		});
		
		t.start();
		try
		{ latch.await();}
		catch (InterruptedException e){}
		
		if(_postProgress == 3 && errorMessage.compareTo("") != 0)
		{
			messageBox(errorMessage);
		}
	}
	
	private void MakeAchievement()
	{
		_postProgress = 2;
		errorMessage = "";
		latch = new CountDownLatch(1);
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{				
				try
				{
					String response = "";
					
					Bundle params = new Bundle();
					params.putByteArray("achievement", _postingAchievementUrl.getBytes());
					// The message field is sent only when it is non-null and non-empty.
					if(_postingMessage != null && _postingMessage.length() > 0)
					{
						params.putByteArray("message", _postingMessage.getBytes());
					}

					response = _facebook.request("me/achievements", params, "POST");
					
					if(!Util.parseJson(response).has("id"))
					{
						_postProgress = 3;
					}
					else
					{
						_postProgress = 4;
					}
					dispose();
				}
				catch (Throwable e)
				{
					if(e.getLocalizedMessage() != null)
					{
						errorMessage = e.getLocalizedMessage();
					}
					else
					{
						errorMessage = e.toString();
					}
					
					_postProgress = 3;
					dispose();
				}
				
				latch.countDown();
			}
		});
		
		t.start();
		try
		{ latch.await();}
		catch (InterruptedException e){}
		
		if(_postProgress == 3 && errorMessage.compareTo("") != 0)
		{
			Log.e("AndroidPlugin", "Facebook obtain achievement error: " + errorMessage);
			messageBox(errorMessage);
		}
		
		// Cleared after every attempt so the next authorization completes into MakePost unless
		// ObtainAchievement is called again.
		_postingAchievementUrl = null;
	}
	
	private static void messageBox(String message)
	{
		new FacebookErrorDialog(message);
	}
}
