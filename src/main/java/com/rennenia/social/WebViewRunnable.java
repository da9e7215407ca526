/*
 * Drives one shared WebViewDialog from static state. Callers queue SHOW, HIDE and NAVIGATE
 * requests through synchronized static methods. Each instance posted to the activity's
 * runnableHandler applies at most one request, copies the dialog's URL and error state into static
 * fields, then posts a new instance to run 100 ms later.
 */
package com.rennenia.social;

import android.os.SystemClock;

import com.rennenia.app.AndroidPluginActivity;

import java.util.ArrayList;

public class WebViewRunnable extends Thread
{
	enum Action
	{
		SHOW, HIDE, NAVIGATE, NOACTION
	}
	private static WebViewDialog webViewDlg = null;
	private static String requestedURL, currentURL, title;
	private static ArrayList<Action> requests = null;
	private static int errorState, titleBarColor, titleTextColor;
	
	public WebViewRunnable(String titleTxt, int bgColor, int textColor)
	{
		// Title and colors only matter before the dialog is built; once it exists, later values
		// are ignored.
		if(webViewDlg == null)
		{
			title = titleTxt;
			titleBarColor = bgColor;
			titleTextColor = textColor;
		}
		if(requests == null)
		{
			requests = new ArrayList<Action>();
		}
	}
	
	public static synchronized void Show()
	{
		requests.add(Action.SHOW);
	}
	
	public static synchronized void Hide()
	{
		requests.add(Action.HIDE);
	}
	
	public static synchronized void NavigateTo(String url)
	{
		requestedURL = url;
		requests.add(Action.NAVIGATE);
	}
	
	public static synchronized String GetURL()
	{
		return currentURL;
	}
	
	public static synchronized int GetErrorState()
	{
		return errorState;
	}
	
	public static synchronized boolean IsNavigating()
	{
		// True while any NAVIGATE is still queued, not while the page itself is loading.
		for(int i = 0; i < requests.size(); i++)
		{
			if(requests.get(i) == Action.NAVIGATE)
			{
				return true;
			}
		}
		return false;
	}
	
	private static synchronized void SetURL(String url)
	{
		currentURL = url;
	}
	
	private static synchronized void SetErrorState(int state)
	{
		errorState = state;
	}
	
	private static synchronized WebViewDialog GetDialog()
	{
		return webViewDlg;
	}
	
	private static synchronized void SetDialog(WebViewDialog dlg)
	{
		webViewDlg = dlg;
	}
	
	/**
	 * Takes from the front, so requests are applied in the order they were queued, one per poll.
	 */
	private static synchronized Action GetTopAction()
	{
		Action returnedAction;
		if(requests.size() == 0)
		{
			returnedAction = Action.NOACTION;
		}
		else
		{
			returnedAction = requests.get(0);
			requests.remove(0);
		}
		return returnedAction;
	}
	
	@Override
	public void run()
	{
		if(GetDialog() == null)
		{
			SetDialog(new WebViewDialog(AndroidPluginActivity.curActivity, title, titleBarColor, titleTextColor));
			// Showing once runs onCreate, which builds the WebView; hiding right away keeps it
			// invisible until a SHOW arrives.
			GetDialog().show();
			GetDialog().hide();
		}
		if(webViewDlg.IsReady())
		{
			SetURL(webViewDlg.GetURL());
			// GetError clears the dialog's error, so this static copy holds it only until the next
			// poll overwrites it.
			SetErrorState(webViewDlg.GetError());
			
			switch(GetTopAction())
			{
				case SHOW:
					GetDialog().show();
					break;
				case HIDE:
					GetDialog().hide();
					break;
				case NAVIGATE:
					// requestedURL keeps only the latest URL, so several queued NAVIGATE entries
					// all load that same URL.
					GetDialog().NavigateTo(requestedURL);
					break;
				default:
					break;
			}
		}
		
		// Poll again for queued requests in 100 ms
		AndroidPluginActivity.curActivity.runnableHandler.postAtTime(new WebViewRunnable(title, 
				titleBarColor, titleTextColor), SystemClock.uptimeMillis() + 100);
	}
}
