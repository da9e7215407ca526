/*
 * Stand-in for AllJoyn's bundled router set-up, which no registry here serves. PrepareDaemon
 * starts BundleDaemonService and marks the daemon ready.
 */
package org.alljoyn.bus.alljoyn;

import android.content.Context;
import android.content.Intent;

public class DaemonInit {
	private static boolean inited = false;

	public static boolean IsDaemonInited() {
		return inited;
	}

	public static boolean PrepareDaemon(Context context) {
		inited = context.startService(new Intent(context, BundleDaemonService.class)) != null;
		return inited;
	}
}
