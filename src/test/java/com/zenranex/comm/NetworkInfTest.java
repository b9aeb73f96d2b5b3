/*
 * Checks how the game obtains a Wi-Fi MAC address at startup and keeps it in shared preferences.
 * wifiGives makes Robolectric's WifiManager report an address with Wi-Fi on, and stored reads back
 * what was kept. With Wi-Fi off, the activity asks through a dialog: its positive button retries
 * and its negative button ends the process.
 */
package com.zenranex.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zenranex.ymz.simple.cht.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkInfTest {
	private Context app;
	private WifiManager wifi;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	private void wifiGives(String mac) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);
	}

	private String stored() {
		// Returns null while nothing has been stored.
		return app.getSharedPreferences("locojoymac", 0).getString("mac", null);
	}

	@Test
	public void wifiOnStoresTheAddressWithoutColons() {
		wifiGives("aa:bb:cc:dd:ee:ff");
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// The stored form drops the colons, so aa:bb:cc:dd:ee:ff becomes aabbccddeeff.
		assertEquals("aabbccddeeff", stored());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		wifiGives("11:22:33:44:55:66");
		// Once stored, that address wins: a different adapter address later is ignored.
		assertEquals("aabbccddeeff", new NetworkInf(activity, null).getMacAddress());
	}

	@Test
	public void wifiOffAsksUntilRetryFindsAnAddress() {
		wifi.setWifiEnabled(false);
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// With nothing stored and Wi-Fi off, the address is empty and the dialog is up.
		assertEquals("", new NetworkInf(activity, null).getMacAddress());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());

		// Retrying while Wi-Fi is still off keeps the dialog open and stores nothing.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ask.isShowing());
		assertNull(stored());

		wifiGives("aa:bb:cc:dd:ee:ff");
		// Once an address is available, retry stores it, closes the dialog and opens a different
		// one.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("aabbccddeeff", stored());
		assertFalse(ask.isShowing());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(ask, notice);
		assertTrue(notice.isShowing());
	}

	@Test
	public void exitEndsTheProcess() {
		wifi.setWifiEnabled(false);
		Robolectric.buildActivity(GameActivity.class).setup();
		// The negative button of the startup dialog kills the app's own process.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
