/*
 * Stand-in for the Facebook SDK's session and Graph client, whose service can't be reached here.
 * authorize starts a sign-in screen for a result, and authorizeCallback finishes it from that
 * result. request answers as the Graph service would: a new object id for a post made with a valid
 * session, an error object otherwise.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	public static final int FORCE_DIALOG_AUTH = 4100;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private static long nextObjectId = 1;

	private final String appId;
	private boolean sessionValid = false;
	private int authRequestCode;
	private DialogListener authListener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return sessionValid;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		authRequestCode = activityCode;
		authListener = listener;
		Intent intent = new Intent("com.facebook.android.AUTHORIZE");
		intent.putExtra("client_id", appId);
		intent.putExtra("scope", String.join(",", permissions));
		activity.startActivityForResult(intent, activityCode);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != authRequestCode || authListener == null) {
			return;
		}
		DialogListener listener = authListener;
		authListener = null;
		if (resultCode == Activity.RESULT_OK) {
			sessionValid = true;
			listener.onComplete(data != null && data.getExtras() != null ? data.getExtras() : new Bundle());
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
		} else {
			listener.onError(new DialogError("Sign-in failed with result " + resultCode));
		}
	}

	/**
	 * A POST needs a valid session and the content its path takes: a message on me/feed, a url on
	 * me/photos, an achievement on me/achievements.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws JSONException {
		if (!sessionValid) {
			return error("OAuthException", "An active access token must be used.");
		}
		if (!"POST".equals(httpMethod)) {
			return error("GraphMethodException", "Unsupported method " + httpMethod + ".");
		}
		String needed = "me/feed".equals(graphPath) ? "message"
				: "me/photos".equals(graphPath) ? "url"
				: "me/achievements".equals(graphPath) ? "achievement" : null;
		if (needed == null) {
			return error("GraphMethodException", "Unknown path " + graphPath + ".");
		}
		byte[] value = params.getByteArray(needed);
		if (value == null || value.length == 0) {
			return error("OAuthException", "(#100) Missing " + needed + ".");
		}
		synchronized (Facebook.class) {
			return new JSONObject().put("id", appId + "_" + nextObjectId++).toString();
		}
	}

	private static String error(String type, String message) throws JSONException {
		JSONObject error = new JSONObject();
		error.put("type", type);
		error.put("message", message);
		return new JSONObject().put("error", error).toString();
	}
}
