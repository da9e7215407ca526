/*
 * Builds a dialog that holds a colored title bar with a close button above a JavaScript-enabled
 * WebView, sized to the screen minus a density-scaled margin. Load errors and the user closing the
 * dialog are stored as a numeric error state, which GetError returns once and then clears. Closing
 * only hides the dialog, so the same instance and page can be shown again.
 */
package com.rennenia.social;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennenia.utils.RenneniaLog;

public class WebViewDialog extends Dialog
{
	/**
	 * Amounts in density-independent pixels subtracted from the display width and height in each
	 * orientation.
	 */
	static final float[] DIMENSIONS_DIFF_LANDSCAPE = {20, 60};
	static final float[] DIMENSIONS_DIFF_PORTRAIT = {40, 60};
	static final int MARGIN = 4;
	static final int PADDING = 2;

	private int _errorState = 0; //0 no error, 1 timeout, 2 host down, 3 connection fail, 4 unknown, 5 user closed
	private ProgressDialog _progDlg;
	private String _titleTxt;
	private int _titleBarColor, _titleTextColor;
	private TextView _title;
	private WebView _webView;
	private LinearLayout _layout;
	
	public WebViewDialog(Context ctx, String title, int titleBarColor, int titleTextColor)
	{
		super(ctx);
		_titleTxt = title;
		_titleBarColor = titleBarColor;
		_titleTextColor = titleTextColor;
	}

	public String GetURL()
	{
		return _webView.getUrl();
	}
	
	public void NavigateTo(String url)
	{
		_webView.loadUrl(url);
	}
	
	/**
	 * The WebView exists only after onCreate has run, so GetURL and NavigateTo need this to be
	 * true first.
	 */
	public Boolean IsReady()
	{
		if(_webView != null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Read-and-clear: a stored error is returned once, and later calls return 0 until another
	 * error is recorded.
	 */
	public int GetError()
	{
		int toReturn;
		if(_errorState != 0)
		{
			toReturn = _errorState;
			_errorState = 0;
		}
		else
		{
			toReturn = 0;
		}
		
		return toReturn;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_errorState = 0;
		
		// Must come before addContentView below, since Android rejects window features requested
		// after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		_progDlg = new ProgressDialog(getContext());
		_progDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		_progDlg.setMessage("Loading...");

		_layout = new LinearLayout(getContext());
		_layout.setOrientation(LinearLayout.VERTICAL);
		
		SetupTitleBar();
		SetupWebView();
		
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		float scale = getContext().getResources().getDisplayMetrics().density;
		float[] dimensions;
		if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			dimensions = DIMENSIONS_DIFF_LANDSCAPE;
		}
		else
		{
			dimensions = DIMENSIONS_DIFF_PORTRAIT;
		}
		// Example: density 2 in landscape gives 20 * 2 + 0.5 = 40.5, truncated to 40, so the
		// dialog is 40 pixels narrower and 120 pixels shorter than the display; the + 0.5 rounds
		// to nearest.
		addContentView(_layout, new LinearLayout.LayoutParams(
				display.getWidth() - ((int) (dimensions[0] * scale + 0.5f)),
				display.getHeight() - ((int) (dimensions[1] * scale + 0.5f))));
	}
	
	@Override
	public void onBackPressed()
	{
		// Hides instead of dismissing so the WebView and its page are kept for a later show; state
		// 5 tells pollers the user closed it.
		hide();
		_errorState = 5;
	}
	
	private void SetupTitleBar()
	{
		LinearLayout titleLayout = new LinearLayout(getContext());
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleLayout.setBackgroundColor(_titleBarColor);

		_title = new TextView(getContext());
		_title.setText(_titleTxt);
		_title.setTextColor(_titleTextColor);
		_title.setTypeface(Typeface.DEFAULT_BOLD);
		_title.setPadding(MARGIN+2, MARGIN, MARGIN, MARGIN);
		_title.setCompoundDrawablePadding(MARGIN+2);
		_title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		_title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		_title.setGravity(Gravity.CENTER_VERTICAL);
		titleLayout.addView(_title);
		
		ImageButton closeButton = new ImageButton(getContext());
		closeButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 0.0f));
		
		// The close icon is looked up by resource name in the app's own package at run time.
		int x24_resId = getContext().getResources().getIdentifier("x_button_24x24", "drawable", 
				getContext().getPackageName());
		closeButton.setImageResource(x24_resId);
		// Resource 0 clears the default button background so only the icon shows.
		closeButton.setBackgroundResource(0);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The close button reuses the back-key behaviour.
				WebViewDialog.this.onBackPressed();
			}
		});
		titleLayout.addView(closeButton);
		
		_layout.addView(titleLayout);
	}

	private void SetupWebView()
	{
		_webView = new WebView(getContext());
		
		_webView.setVerticalScrollBarEnabled(false);
		_webView.setHorizontalScrollBarEnabled(false);
		_webView.setWebViewClient(new Client());
		_webView.setWebChromeClient(new ChromeClient());
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		_layout.addView(_webView);
	}

	private class Client extends WebViewClient
	{
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Any error code not matched below stays 4, unknown.
			_errorState = 4;
			switch (errorCode)
			{
				case ERROR_HOST_LOOKUP:
					_errorState = 2;
					break;
				case ERROR_CONNECT:
					_errorState = 3;
					break;
				case ERROR_TIMEOUT:
					_errorState = 1;
					break;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loads every followed link inside this WebView instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}
	}
	
	private static native boolean OnNavigateCallback(String navigateTo, long callbackHandle);
	
	private class ChromeClient extends WebChromeClient
	{
		@Override
		public void onCloseWindow(WebView window)
		{
			// Only logs; a page-initiated window close does not hide the dialog.
			RenneniaLog.d("ChromeClient", "Closing webview");
		}
	}
}
