/*
 * Starts AndroidPluginActivity under Robolectric and checks the game screen's behaviour from the
 * outside: the player view and lifecycle, the surface chosen from config.txt, key routing, video
 * playback, device facts and screen messages. The player's calls are read back from log lines
 * under UnityPlayer.TAG. Work the activity posts to the main looper is run by idling it before
 * results are read. Changes to the default locale or to config.txt are undone after each test.
 */
package com.rennenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennenia.utils.BuildSettings;
import com.rennenia.utils.Video;
import com.rennenia.utils.VideoPlayer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	/**
	 * Captured when the test instance is made, before any test body changes it, so restoreLocale
	 * can put it back.
	 */
	private final Locale defaultLocale = Locale.getDefault();

	@After
	public void restoreLocale() {
		// The default Locale is JVM-wide, so a locale set in one test would otherwise carry into
		// the next.
		Locale.setDefault(defaultLocale);
	}

	/**
	 * Package-private so DeviceKeyMappingTest reads the player's calls the same way; each entry is
	 * one logged message, in order.
	 */
	static List<String> engineCalls() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			calls.add(item.msg);
		}
		return calls;
	}

	@Test
	public void startShowsThePlayersViewAndForwardsTheLifecycle() {
		ActivityController<AndroidPluginActivity> controller = Robolectric.buildActivity(AndroidPluginActivity.class).setup();
		AndroidPluginActivity activity = controller.get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The player's view is the content view's first child, so views added later sit above it.
		assertSame(activity.mUnityPlayer.getView(), content.getChildAt(0));
		// The player's start-up call is matched as this whole logged string.
		assertTrue(engineCalls().contains("init 2 true"));

		// The controller runs pause, resume and a configuration change, then a second pause, stop
		// and destroy.
		controller.pause().resume().configurationChange(new Configuration(activity.getResources().getConfiguration()));
		controller.pause().stop().destroy();
		List<String> calls = engineCalls();
		// The first pause comes before the last resume, so the resume that follows the pause was
		// passed on too.
		assertTrue(calls.indexOf("pause") < calls.lastIndexOf("resume"));
		assertTrue(calls.stream().anyMatch(call -> call.startsWith("configurationChanged")));
		// Destroy ends the sequence, so the player's last call must be quit.
		assertEquals("quit", calls.get(calls.size() - 1));
	}

	@Test
	public void userConfigMsaaGivesTheCustomSurfaceFixedOnTallScreens() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// This is the same external files folder ConfigFile reads config.txt from.
		File config = new File(app.getExternalFilesDir(null), "config.txt");
		try (FileWriter writer = new FileWriter(config)) {
			writer.write("msaaSamples=4\n");
		}
		try {
			// At mdpi one dp is one pixel, so the screen is 1280 by 800 pixels.
			RuntimeEnvironment.setQualifiers("w1280dp-h800dp-mdpi");
			AndroidPluginActivity activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
			ViewGroup content = activity.findViewById(android.R.id.content);
			CustomSurfaceView view = (CustomSurfaceView) content.getChildAt(0);
			// With msaaSamples in config.txt, the first child is a CustomSurfaceView, whose
			// private fields are read by reflection; the 1280 x 800 screen is overridden to 1280 x
			// 720.
			assertTrue(ReflectionHelpers.getField(view, "_overrideScreenSize"));
			assertEquals(1280, (int) ReflectionHelpers.getField(view, "_screenWidth"));
			assertEquals(720, (int) ReflectionHelpers.getField(view, "_screenHeight"));
		} finally {
			// Deleting in finally keeps the file out of later tests even when an assertion fails.
			config.delete();
		}
	}

	@Test
	public void buildSettingsMissingFromThePackagesValuesFailToLoad() {
		Context app = RuntimeEnvironment.getApplication();
		// The other package has none of the four build values, so loading fails; the app's own
		// package has them, and its device type reads OTHER.
		assertFalse(BuildSettings.Instance().LoadFromValues(app, "com.example.other"));
		assertTrue(BuildSettings.Instance().LoadFromValues(app, app.getPackageName()));
		assertEquals(BuildSettings.DeviceTypeEnum.OTHER, BuildSettings.Instance().GetDeviceType());
	}

	@Test
	public void keyEventsReachTheHooksAndWhileInputIsEnabledThePlayer() {
		AndroidPluginActivity activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		List<Integer> hookKeys = new ArrayList<>();
		activity.hooks.add(new ActivityHook() {
			public void onTouchEvent(MotionEvent event) {}
			public void onKeyDown(int keyCode, KeyEvent event) { hookKeys.add(keyCode); }
			public void onKeyUp(int keyCode, KeyEvent event) { hookKeys.add(-keyCode); }
			public void onActivityResult(int requestCode, int resultCode, Intent data) {}
		});
		AndroidPluginUnityEntry entry = new AndroidPluginUnityEntry();

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		// Input is disabled only around the key-up of A.
		entry.DisableInput();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		entry.EnableInput();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));

		// The hooks get all three events, including the key-up sent while input was disabled; the
		// player gets both key-downs but not that key-up, so DisableInput gates only what reaches
		// the player.
		assertEquals(List.of(KeyEvent.KEYCODE_A, -KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B), hookKeys);
		List<String> calls = engineCalls();
		assertTrue(calls.contains("onKeyDown " + KeyEvent.KEYCODE_A));
		assertFalse(calls.contains("onKeyUp " + KeyEvent.KEYCODE_A));
		assertTrue(calls.contains("onKeyDown " + KeyEvent.KEYCODE_B));
	}

	@Test
	public void playVideoStartsThePlayerWhichSkipsToMarkersAndFinishes() {
		AndroidPluginActivity activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		Video video = new Video("/sdcard/intro.mp4", new int[] { 3000, 8000 });
		new AndroidPluginUnityEntry().PlayVideo(video.GetId(), true);
		// PlayVideo does not play anything itself; it starts VideoPlayer, and the recorded intent
		// is used below to build that activity with the same extras.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), started.getComponent().getClassName());

		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, started).setup().get();
		android.widget.VideoView view = (android.widget.VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("/sdcard/intro.mp4", shadowOf(view).getVideoPath());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// From position 0, the first skip seeks to the first marker, 3000, and the touch that
		// follows seeks to 8000; neither ends the activity.
		player.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(3000, view.getCurrentPosition());
		player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(8000, view.getCurrentPosition());
		assertFalse(player.isFinishing());
		// Completion is delivered by calling the listener VideoPlayer set on the view, which
		// finishes the activity.
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());

		// Not skippable: a touch neither seeks nor ends it.
		started.putExtra("skippable", false);
		player = Robolectric.buildActivity(VideoPlayer.class, started).setup().get();
		view = (android.widget.VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(0, view.getCurrentPosition());
		assertFalse(player.isFinishing());

		// Skippable with no marker left after the position: a skip ends it.
		started.putExtra("skippable", true);
		player = Robolectric.buildActivity(VideoPlayer.class, started).setup().get();
		view = (android.widget.VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		// 9000 is past the last marker, 8000, so the skip finds no marker and finishes.
		view.seekTo(9000);
		player.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(player.isFinishing());
	}

	@Test
	public void deviceFactsComeFromTheDevice() {
		AndroidPluginActivity activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		AndroidPluginUnityEntry entry = new AndroidPluginUnityEntry();
		Locale[] locales = { Locale.US, Locale.FRANCE, Locale.ITALY, Locale.GERMANY, new Locale("es", "ES"),
				Locale.JAPAN, Locale.KOREA, Locale.TAIWAN, Locale.SIMPLIFIED_CHINESE, new Locale("fi", "FI") };
		// Each locale becomes the JVM default in turn; the codes run from 1 to 9 in this order,
		// and Finnish, which is not among the nine, gives 1, like US English.
		int[] codes = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 1 };
		for (int i = 0; i < locales.length; i++) {
			Locale.setDefault(locales[i]);
			assertEquals(locales[i].toString(), codes[i], entry.GetLocale());
		}

		activity.getResources().getDisplayMetrics().xdpi = 319.6f;
		// 319.6 gives 320, so xdpi is rounded; truncating it would give 319.
		assertEquals(320, entry.GetDPI());

		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		// IsWifiEnabled follows the WifiManager's current state after each toggle.
		wifi.setWifiEnabled(false);
		assertFalse(entry.IsWifiEnabled());
		wifi.setWifiEnabled(true);
		assertTrue(entry.IsWifiEnabled());
		entry.OpenWifiSettings();
		// OpenWifiSettings starts the system Wi-Fi settings screen, seen here as the next started
		// activity's action.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void screenMessageIsShownReplacedAndHidden() {
		AndroidPluginActivity activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		int before = content.getChildCount();
		AndroidPluginUnityEntry entry = new AndroidPluginUnityEntry();

		entry.ShowScreenMessage("first", 0.1f, 0.2f, 0.5f, 0.3f);
		entry.ShowScreenMessage("second", 0.5f, 0.5f, 0.5f, 0.3f);
		shadowOf(Looper.getMainLooper()).idle();
		// Both messages are posted before a single idle, yet only one view is added and it shows
		// the second text, so a new message replaces the current one.
		assertEquals(before + 1, content.getChildCount());
		TextView message = (TextView) content.getChildAt(before);
		assertEquals("second", message.getText().toString());
		// The x value 0.5 becomes a left padding of half the screen width in pixels, rounded.
		assertEquals(Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.5f), message.getPaddingLeft());

		entry.HideCurrentScreenMessage();
		// Hiding is also posted to the main looper, so the view is gone only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, content.getChildCount());
	}
}
