/*
 * Stand-in for AllJoyn's bundled router service: a plain Service that the plug-in starts through
 * DaemonInit and stops itself. It routes nothing.
 */
package org.alljoyn.bus.alljoyn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BundleDaemonService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
