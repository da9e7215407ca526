/*
 * Shows or removes a single text overlay on the current activity's content view. Running an
 * instance that carries a message replaces any overlay already shown, and running one built with
 * no arguments removes it. Position and size are given as fractions of the screen.
 */
package com.rennenia.social;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennenia.app.AndroidPluginActivity;

public class RunnableUserMessageHandling implements Runnable
{
	/**
	 * Static so that separate instances can find and remove the overlay added by an earlier one.
	 */
	private static TextView currentUserMessage = null;
	private String message;
	private float x, y, width, height;
	
	public RunnableUserMessageHandling()
	{
		message = null;
	}
	
	public RunnableUserMessageHandling(String message, float x, float y, float width, float height)
	{
		this.message = message;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	@Override
	public void run()
	{
		if(message != null)
		{
			if(currentUserMessage != null)
			{
				RemoveOldMessage();
			}
			PostNewMessage();
		}
		else
		{
			RemoveOldMessage();
		}
	}

	private void PostNewMessage()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		AndroidPluginActivity.curActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Context context = AndroidPluginActivity.curActivity.getApplicationContext();
		currentUserMessage = new TextView(context);
		currentUserMessage.setText(message);
		currentUserMessage.setTextColor(Color.argb(255, 255, 186, 0));
		// Position is applied as left and top padding: x = 0.25 on a 1080-pixel-wide screen gives
		// 270 pixels of left padding.
		currentUserMessage.setPadding(Math.round(metrics.widthPixels * x), Math.round(metrics.heightPixels * y), 0, 0);
		// The padding is added to the limit so the text area itself can span width times the
		// screen width.
		currentUserMessage.setMaxWidth(Math.round(metrics.widthPixels * width) + Math.round(metrics.widthPixels * x));
		currentUserMessage.setMaxHeight(Math.round(metrics.heightPixels * height) + Math.round(metrics.heightPixels * y));
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
		         ViewGroup.LayoutParams.WRAP_CONTENT);
		((ViewGroup)AndroidPluginActivity.curActivity.findViewById(android.R.id.content)).addView(currentUserMessage, params);
	}
	
	private void RemoveOldMessage()
	{
		if(currentUserMessage != null)
		{
			((ViewGroup)AndroidPluginActivity.curActivity.findViewById(android.R.id.content)).removeView(currentUserMessage);
			currentUserMessage = null;
		}
	}
}
