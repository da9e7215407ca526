/*
 * Builds a UnityWebView on an activity and checks its WebViewDialog's title, close button,
 * navigation, showing and hiding, error reporting and closing. Each call from the game takes
 * effect only after the main looper runs, so tick() advances the looper 100 ms between a call and
 * its check. The error state, as observed here, is 2 right after a load error, 0 a tick later, and
 * 5 once the user closes the page.
 */
package com.rennenia.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rennenia.app.AndroidPluginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	private static void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Depth-first search that returns the first view of the given type in the tree, or null if
	 * none matches.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void webPageNavigatesShowsHidesAndReportsErrorsAndClosing() {
		Robolectric.buildActivity(AndroidPluginActivity.class).setup();
		UnityWebView page = new UnityWebView("News", 0xff202020, 0xffffffff);
		tick();
		// The constructor builds the dialog but leaves it hidden until Show().
		WebViewDialog dialog = (WebViewDialog) ShadowDialog.getLatestDialog();
		View root = dialog.getWindow().getDecorView();
		assertEquals("News", find(root, TextView.class).getText().toString());
		ImageButton close = find(root, ImageButton.class);
		assertNotNull(close.getDrawable());
		assertFalse(dialog.isShowing());

		page.NavigateTo("https://example.com/news");
		assertTrue(page.IsNavigating());
		tick();
		assertFalse(page.IsNavigating());
		// The URL is reported only after a further tick.
		tick();
		assertEquals("https://example.com/news", page.GetURL());

		page.Show();
		tick();
		assertTrue(dialog.isShowing());
		page.Hide();
		tick();
		assertFalse(dialog.isShowing());

		WebView web = find(root, WebView.class);
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://example.com/news");
		tick();
		assertEquals(2, page.GetErrorState());
		tick();
		assertEquals(0, page.GetErrorState());

		page.Show();
		tick();
		close.performClick();
		// The close button hides the dialog at once, while the error state turns 5 only after the
		// looper runs.
		assertFalse(dialog.isShowing());
		tick();
		assertEquals(5, page.GetErrorState());
		dialog.show();
		// A back press after the close leaves the state at 5.
		dialog.onBackPressed();
		tick();
		assertEquals(5, page.GetErrorState());
	}
}
