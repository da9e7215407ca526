/*
 * Tests InAppPurchasing's installer flow end to end against a local HTTP server. The server sends
 * a random payload encrypted with AES, preceded by a 4-byte length header. The plug-in downloads
 * it into the app's external cache directory and must decrypt it back to the original bytes. The
 * test then checks the install intent and the file's removal. A second route announces 100 bytes
 * more than it sends, and the plug-in must then leave no installer file behind.
 */
package com.rennenia.licensing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.rennenia.app.AndroidPluginActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
	private final byte[] apk = new byte[5000];
	private HttpServer server;
	private AndroidPluginActivity activity;
	private InAppPurchasing purchasing;

	@Before
	public void serveTheEncryptedInstaller() throws Exception {
		// The fixed seed makes the payload identical on every run, so a failure can be reproduced.
		new Random(7).nextBytes(apk);
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
		byte[] body = cipher.doFinal(apk);
		// Port 0 lets the system pick a free port; download() reads it back from getAddress() to
		// build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/full.apk", exchange -> serve(exchange, body.length, body));
		// The header claims body.length + 100 bytes but only body.length follow, so the stream
		// ends before the announced length.
		server.createContext("/short.apk", exchange -> serve(exchange, body.length + 100, body));
		server.start();

		// The installer path lies under external storage, so the storage is reported as mounted
		// before the activity is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		purchasing = new InAppPurchasing();
	}

	/**
	 * Writes the claimed length as a big-endian int (ByteBuffer's default order), then the body;
	 * Content-Length is always the real size, 4 + body.length, whatever length is claimed.
	 */
	private static void serve(com.sun.net.httpserver.HttpExchange exchange, int length, byte[] body) throws java.io.IOException {
		exchange.sendResponseHeaders(200, 4 + body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(ByteBuffer.allocate(4).putInt(length).array());
			out.write(body);
		}
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Polls up to 500 times 20 ms (about 10 s) and requires progress to reach exactly 1, which the
	 * short download also reaches; it returns the path where the plug-in is expected to write
	 * Installer.apk.
	 */
	private File download(String path) throws InterruptedException {
		purchasing.SetApkLocation("http://127.0.0.1:" + server.getAddress().getPort() + path);
		assertTrue(purchasing.StartApkDownload());
		for (int i = 0; i < 500 && purchasing.ApkDownloadProgress() < 1; i++) {
			Thread.sleep(20);
		}
		assertEquals(1f, purchasing.ApkDownloadProgress(), 0f);
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + activity.getPackageName() + "/cache/Installer.apk");
	}

	@Test
	public void downloadDecryptsInstallsAndRemovesTheFullGame() throws Exception {
		File installer = download("/full.apk");
		assertArrayEquals(apk, Files.readAllBytes(installer.toPath()));
		assertTrue(purchasing.IsApkValid());

		assertTrue(purchasing.InstallApk());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(installer), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		assertTrue(purchasing.RemoveApk());
		assertFalse(installer.exists());
		// Once the file is gone, a second RemoveApk reports false.
		assertFalse(purchasing.RemoveApk());
	}

	@Test
	public void shortDownloadLeavesNoInstaller() throws Exception {
		assertFalse(download("/short.apk").exists());
	}

	@Test
	public void deviceIdIsThePhonesIdOrElseThePackageName() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The permission is granted but no id is set yet, so GetDeviceId falls back to the package
		// name; once the telephony shadow has an id, that id is returned.
		assertEquals(activity.getPackageName(), purchasing.GetDeviceId());
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		assertEquals("356938035643809", purchasing.GetDeviceId());
	}
}
