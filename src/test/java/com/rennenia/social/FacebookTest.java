/*
 * Tests RenneniaFacebook's posting on a Robolectric activity. Without a session, a post or
 * achievement first starts a sign-in activity for result, which signIn() answers. GetPostProgress
 * then reports the state as these tests observe it: 1 while signing in, 2 while posting, 3 for a
 * cancel or an error, 4 for success. Once sign-in ends, the object is no longer in activity.hooks.
 */
package com.rennenia.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.rennenia.app.AndroidPluginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private AndroidPluginActivity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
	}

	/** Runs the queued call, then answers the sign-in screen it started with the given result. */
	private void signIn(int resultCode) {
		// The sign-in is started from work queued on the main looper, so that work runs before the
		// started intent is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(signIn);
		// An empty Intent is passed as the result data rather than null.
		shadowOf(activity).receiveResult(signIn.intent, resultCode, new Intent());
	}

	@Test
	public void postOnWallAuthorizesThenPosts() {
		RenneniaFacebook facebook = new RenneniaFacebook("1234");
		facebook.postOnWall("I won!");
		assertEquals(1, facebook.GetPostProgress());
		signIn(Activity.RESULT_OK);
		assertEquals(4, facebook.GetPostProgress());
		assertFalse(activity.hooks.contains(facebook));

		// With a session and a URL, the post goes to the photos, which take a URL and no message.
		facebook.postOnWall("", "https://example.com/shot.png");
		assertEquals(2, facebook.GetPostProgress());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, facebook.GetPostProgress());
	}

	@Test
	public void obtainAchievementPostsTheAchievement() {
		RenneniaFacebook facebook = new RenneniaFacebook("1234");
		facebook.ObtainAchievement("https://example.com/achievement/1");
		signIn(Activity.RESULT_OK);
		assertEquals(4, facebook.GetPostProgress());
	}

	@Test
	public void cancelledSignInGivesThree() {
		RenneniaFacebook facebook = new RenneniaFacebook("1234");
		facebook.postOnWall("I won!");
		signIn(Activity.RESULT_CANCELED);
		assertEquals(3, facebook.GetPostProgress());
		// The failed sign-in still unregisters the hook, and the retry below starts a fresh
		// sign-in.
		assertFalse(activity.hooks.contains(facebook));

		// Trying again on the same object signs in and posts.
		facebook.postOnWall("I won!");
		signIn(Activity.RESULT_OK);
		assertEquals(4, facebook.GetPostProgress());
	}

	@Test
	public void wallPostAfterACancelledAchievementGoesToTheWall() {
		RenneniaFacebook facebook = new RenneniaFacebook("1234");
		facebook.ObtainAchievement("https://example.com/achievement/1");
		signIn(Activity.RESULT_CANCELED);
		// An empty wall message ends in the wall's own error; the old achievement would be posted.
		facebook.postOnWall("");
		signIn(Activity.RESULT_OK);
		// Progress 3 rather than 4 shows that the empty wall message was sent, not the earlier
		// achievement.
		assertEquals(3, facebook.GetPostProgress());
	}

	@Test
	public void errorReplyGivesThreeAndShowsTheErrorDialog() {
		RenneniaFacebook facebook = new RenneniaFacebook("1234");
		facebook.postOnWall("");
		signIn(Activity.RESULT_OK);
		assertEquals(3, facebook.GetPostProgress());
		// Besides progress 3, the error reply is shown to the user in a dialog carrying its
		// message.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Missing message"));
	}
}
