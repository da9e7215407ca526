/*
 * Stand-in for the Facebook SDK's error: an error object in a Graph reply.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
