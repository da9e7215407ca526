/*
 * Gives callers a plain facade over the static request queue in WebViewRunnable; constructing it
 * posts the first polling runnable, which creates the web dialog.
 */
package com.rennenia.social;

import com.rennenia.app.AndroidPluginActivity;

public class UnityWebView
{
	private String lastMessage = "NoMessage";
	
	public UnityWebView(String title, int titleBarColor, int titleTextColor)
	{
		AndroidPluginActivity.curActivity.runnableHandler.post(new WebViewRunnable(title, titleBarColor, titleTextColor));
	}
	
	public void NavigateTo(String url)
	{
		// Only queues the request; the page loads on a later poll.
		WebViewRunnable.NavigateTo(url);
		lastMessage = "Navigating to: " + url + "\nActivity: " + AndroidPluginActivity.curActivity;
	}
	
	public void Show()
	{
		WebViewRunnable.Show();
	}
	
	public void Hide()
	{
		WebViewRunnable.Hide();
	}
	
	public String GetLastMessage()
	{
		String toReturn = lastMessage;
		// Read-once: each call returns the last navigation note and resets it to NoMessage.
		lastMessage = "NoMessage";
		return toReturn;
	}
	
	public String GetURL()
	{
		return WebViewRunnable.GetURL();
	}
	
	public boolean IsNavigating()
	{
		return WebViewRunnable.IsNavigating();
	}
	
	public int GetErrorState()
	{
		return WebViewRunnable.GetErrorState();
	}
}
