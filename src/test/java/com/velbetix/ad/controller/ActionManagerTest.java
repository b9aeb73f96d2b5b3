/*
 * Checks ActionManager's rules against a connection loaded from the stub with the single ad 51.
 * The tests cover how often a click on that ad may be recorded, the init record being allowed only
 * until its marker file exists in the cache folder, and the query string built for each action
 * type. record fills a UserInfoData with fixed fields so the expected strings can be written out
 * in full.
 */
package com.velbetix.ad.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velbetix.ad.AdViewTest;
import com.velbetix.ad.AppConnection;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class ActionManagerTest {
	/**
	 * actionCheck returns the init code to allow an action and the action-check-failed code to
	 * refuse it.
	 */
	private static final short ALLOWED = AppConnection.ERROR_CODE_INIT;
	private static final short REFUSED = AppConnection.ERROR_CODE_ACTION_CHECK_FAILED;
	private AppConnection connection;

	@Before
	public void setUp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdViewTest.serve(activity, new String[][] { { "51", "3", "51.png" } });
		connection = AppConnection.getInstance(activity);
		Await.until(() -> connection.stateCode == AppConnection.ERROR_CODE_SUCCEED);
	}

	private static UserInfoData record(short actionType) {
		UserInfoData data = new UserInfoData();
		data.setActionType(actionType);
		data.setAppID(AppConnection.getAppID());
		data.setAdType(UserInfoData.AD_TYPE_BANNER);
		data.setAdID("51");
		data.setAdLayout("2");
		data.setTime("20261212080000");
		data.setContent("http://api.adrecord.example/go/51");
		return data;
	}

	@Test
	public void clicksOnOneAdAreRefusedUntilTwoWholeMinutesHavePassed() {
		UserInfoData click = record(UserInfoData.ACTION_TYPE_CLICKED);
		// An allowed click stamps the ad's last action time, which the following cases move back
		// by hand.
		assertEquals(ALLOWED, ActionManager.actionCheck("0", click));
		AdData ad = connection.getAdList().get(0);
		assertTrue(ad.getLastActionTime() > 0);

		ad.setLastActionTime(System.currentTimeMillis() - 1000);
		assertEquals(REFUSED, ActionManager.actionCheck("0", click));
		// 170 seconds back is still refused and 185 seconds back is allowed, so the window ends
		// somewhere between the two.
		ad.setLastActionTime(System.currentTimeMillis() - 170000);
		assertEquals(REFUSED, ActionManager.actionCheck("0", click));
		ad.setLastActionTime(System.currentTimeMillis() - 185000);
		assertEquals(ALLOWED, ActionManager.actionCheck("0", click));

		// Calls whose first argument is 5 or null are allowed despite the recent click.
		assertEquals(ALLOWED, ActionManager.actionCheck("5", click));
		assertEquals(ALLOWED, ActionManager.actionCheck(null, click));
	}

	@Test
	public void initIsRefusedOnceItsMarkerIsWritten() throws Exception {
		// The marker is named by the app id and sits in the cache folder the connection took from
		// the context.
		File marker = new File(AppConnection.cacheFolder, AppConnection.getAppID());
		UserInfoData init = record(UserInfoData.ACTION_TYPE_AD_INIT);
		// The connection's own init record writes the marker first.
		Await.until(marker::exists);
		marker.delete();
		assertEquals(ALLOWED, ActionManager.actionCheck(null, init));

		assertEquals(ALLOWED, ActionManager.actionASync(null, init));
		try {
			Await.until(marker::exists);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		assertEquals(REFUSED, ActionManager.actionCheck(null, init));
		// Once the marker exists, actionASync refuses as well and returns the same code, while
		// other action types stay allowed.
		assertEquals(REFUSED, ActionManager.actionASync(null, init));
		assertEquals(ALLOWED, ActionManager.actionCheck(null, record(UserInfoData.ACTION_TYPE_IMPRESSION)));
	}

	@Test
	public void urlParamsCarryEachActionsFields() {
		String device = "deviceid=" + AppConnection.getDeviceID() + "&time=20261212080000&";
		String mac = "dt=2&mac=" + AppConnection.getDeviceMacAddress();
		// The app id comes from the manifest meta-data, here ymz_cht. Display and inner-web
		// records share one field order, and the inner-web record adds the URL-encoded content.
		assertEquals("?ver=1.0&appid=ymz_cht&adid=51&" + device + "adlayout=2&actiontype=1&adtype=1&" + mac,
				ActionManager.actionUrlParams(record(UserInfoData.ACTION_TYPE_IMPRESSION)));
		assertEquals("?ver=1.0&appid=ymz_cht&adid=51&" + device + "adlayout=2&actiontype=3&adtype=1&" + mac
				+ "&content=http%3A%2F%2Fapi.adrecord.example%2Fgo%2F51",
				ActionManager.actionUrlParams(record(UserInfoData.ACTION_TYPE_URL_INNER_WEB)));
		// The init record orders its fields differently, puts the app id in adid and ends with
		// empty cy and ext.
		assertEquals("?ver=1.0&appid=ymz_cht&adid=ymz_cht&adlayout=2&adtype=1&" + device + "actiontype=4&" + mac
				+ "&cy=&ext=", ActionManager.actionUrlParams(record(UserInfoData.ACTION_TYPE_AD_INIT)));
		// The action-count type yields only the question mark.
		assertEquals("?", ActionManager.actionUrlParams(record(UserInfoData.ACTION_TYPE_ACTION_COUNT)));
	}
}
