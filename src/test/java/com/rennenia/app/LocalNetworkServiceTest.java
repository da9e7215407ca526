/*
 * Checks that StartAllJoynService takes a Wi-Fi multicast lock, prepares the AllJoyn daemon and
 * starts BundleDaemonService, that a second start adds nothing, and that StopAllJoynService
 * releases the same lock and stops the service.
 */
package com.rennenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiManager;

import org.alljoyn.bus.alljoyn.BundleDaemonService;
import org.alljoyn.bus.alljoyn.DaemonInit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocalNetworkServiceTest {
	@Test
	public void startTakesTheMulticastLockAndPreparesTheDaemonStopUndoesIt() {
		Robolectric.buildActivity(AndroidPluginActivity.class).setup();
		Application app = RuntimeEnvironment.getApplication();
		AndroidPluginUnityEntry entry = new AndroidPluginUnityEntry();

		entry.StartAllJoynService();
		// The lock is read from the entry's private field by reflection and kept, so the stop can
		// be checked on the same object.
		WifiManager.MulticastLock lock = ReflectionHelpers.getField(entry, "_wifiLock");
		assertTrue(lock.isHeld());
		assertTrue(DaemonInit.IsDaemonInited());
		assertEquals(BundleDaemonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		entry.StartAllJoynService();
		// A start while the service is already running starts no second service.
		assertNull(shadowOf(app).getNextStartedService());

		entry.StopAllJoynService();
		assertFalse(lock.isHeld());
		assertEquals(BundleDaemonService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
