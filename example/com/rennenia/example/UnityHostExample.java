/*
 * Drives the plug-in through one session under Robolectric and prints each answer rather than
 * asserting it. A MarketBillingService is registered for the billing bind intent and
 * AndroidPluginActivity is started first, so every later call runs against a live activity and a
 * connectable billing service. The Unity-side classes are then called in turn. Wherever a call
 * hands its work to the main looper, idle follows it, so that work runs before the printed result
 * is read.
 */
package com.rennenia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.rennenia.app.AndroidPluginActivity;
import com.rennenia.app.AndroidPluginUnityEntry;
import com.rennenia.licensing.InAppPurchasing;
import com.rennenia.math.Polygon;
import com.rennenia.multiplayer.UnityMultiplayer;
import com.rennenia.social.RenneniaFacebook;
import com.rennenia.social.UnityWebView;
import com.rennenia.utils.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

/**
 * Starts the plug-in as Android and the game's Unity scripts do, and prints what it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() {
		// Android's part: the Market's billing service for its bind intent, then the launcher activity.
		Application app = RuntimeEnvironment.getApplication();
		// The service is registered before InAppPurchasing is created, so a bind with this intent,
		// scoped to the com.android.vending package, connects to this MarketBillingService
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingService(app));
		// setup() runs the activity through creation, start and resume, so it is in the resumed
		// state before any entry call.
		AndroidPluginActivity activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();

		// The Unity scripts' part.
		AndroidPluginUnityEntry entry = new AndroidPluginUnityEntry();
		System.out.println("GetLocale: " + entry.GetLocale());
		System.out.println("GetDPI: " + entry.GetDPI());
		// Mode 4 is enabled before the key is sent; DeviceKeyMappingTest shows this mode turning
		// BUTTON_A into GP1_ACTION1, which sets the printed state.
		entry.EnableKeyEventMutator(4);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		System.out.println("GetGamepadButtonStates(0) after BUTTON_A down: " + Arrays.toString(entry.GetGamepadButtonStates(0)));
		entry.ShowScreenMessage("Player 2 joined", 0.1f, 0.2f, 0.5f, 0.3f);
		// The message view is added through the main looper, so it appears in the content view
		// only after this idle, as its last child.
		idle(0);
		ViewGroup content = activity.findViewById(android.R.id.content);
		System.out.println("ShowScreenMessage shows: " + ((TextView) content.getChildAt(content.getChildCount() - 1)).getText());
		// Video ids and Video.videos positions both start at 0 and grow together, so PlayVideo is
		// given GetId() rather than a hand-picked number.
		Video intro = new Video("/sdcard/intro.mp4", new int[] { 3000, 8000 });
		entry.PlayVideo(intro.GetId(), true);
		// PlayVideo starts an activity, which Robolectric records instead of launching; its
		// videoName extra carries the file path.
		System.out.println("PlayVideo started: " + shadowOf(activity).getNextStartedActivity().getStringExtra("videoName"));
		entry.StartAllJoynService();
		System.out.println("StartAllJoynService started: " + shadowOf(app).getNextStartedService().getComponent().getShortClassName());

		InAppPurchasing purchasing = new InAppPurchasing();
		// InAppPurchasing binds to the billing service when it is created, and the connection
		// arrives through the main looper, so billing is checked only after this idle; BillingTest
		// shows it reads false before.
		idle(0);
		purchasing.AddCatalogEntry("fullgame", "com.rennenia.fullgame", true);
		System.out.println("IsBillingSupported: " + purchasing.IsBillingSupported());
		System.out.println("PurchaseItem: " + purchasing.PurchaseItem("fullgame"));
		System.out.println("GetPurchaseState (6 = user cancelled, unpaid): " + purchasing.GetPurchaseState("fullgame"));

		// For the triangle these corners span, (20, 20) lies inside since 20 + 20 < 100, and (90,
		// 90) lies outside since 90 + 90 = 180 > 100.
		Polygon pad = new Polygon();
		pad.AddCorner(0, 0);
		pad.AddCorner(100, 0);
		pad.AddCorner(0, 100);
		System.out.println("Polygon ContainsPoint(20, 20): " + pad.ContainsPoint(20, 20) + ", (90, 90): " + pad.ContainsPoint(90, 90));

		UnityMultiplayer multiplayer = new UnityMultiplayer();
		idle(0);
		System.out.println("IsBluetoothSupported: " + multiplayer.IsBluetoothSupported());

		UnityWebView webView = new UnityWebView("News", 0xff202020, 0xffffffff);
		webView.NavigateTo("https://example.com/news");
		// The page is given 300 ms of main-looper time, so tasks posted with delays up to that run
		// before GetURL reads the address.
		idle(300);
		System.out.println("UnityWebView GetURL: " + webView.GetURL());

		RenneniaFacebook facebook = new RenneniaFacebook("1234");
		facebook.postOnWall("I won!");
		// The post's first step runs on the main looper, so idle(0) lets it begin before the
		// progress is read.
		idle(0);
		System.out.println("Facebook GetPostProgress (1 = authorizing): " + facebook.GetPostProgress());
	}

	/**
	 * Moves the main looper's clock forward by millis and runs every task due by then; 0 runs only
	 * the tasks already due.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
