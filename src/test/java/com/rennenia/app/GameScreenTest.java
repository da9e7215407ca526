package com.rennenia.app;

import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	@Test
	public void startShowsThePlayersView() {
		AndroidPluginActivity activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		assertTrue(activity.findViewById(android.R.id.content) != null);
		assertTrue(activity.mUnityPlayer.getParent() != null);
	}
}
