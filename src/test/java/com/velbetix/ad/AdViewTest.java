/*
 * Runs the ad view end to end under Robolectric against a stub server that serves the ad list and
 * ad files and collects the records the library sends. serve builds the XML list and files for
 * each case and clears the connection singleton and the display index, so every test starts from a
 * fresh load. records filters the sent requests by action type. The tests cover rotation with
 * display records, GIF frame playback, HTML ads in the shared web view and on the UI thread, the
 * click rule with its in-app page, and the long wait and restart when the service is down.
 */
package com.velbetix.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velbetix.ad.model.AdData;
import com.velbetix.gif.GIFView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
	/**
	 * Base address of the ad files on the stub. serve writes it into each ad's image attribute,
	 * and the HTML test expects the web view to load it plus the file name.
	 */
	static final String ADS = "http://api.adrecord.example/ads/";
	/** A 1x1 GIF of two frames, red then blue, 100 ms each. */
	static final byte[] GIF = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
			(byte) 0xFF, 0, 0, 0, 0, (byte) 0xFF,
			0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 0x01, 0,
			0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 0x01, 0,
			0x3B };

	StubServer server;
	Activity activity;
	RelativeLayout layout;
	AdView adView;

	/** Starts the ad service with these ads, each {id, file type, file}, and a fresh connection. */
	public static StubServer serve(Activity activity, String[][] ads) throws Exception {
		StubServer server = StubServer.start();
		StringBuilder list = new StringBuilder("<ads>");
		for (String[] ad : ads) {
			// Each ad gets the click address go/ plus its id and layout 2, which the click tests
			// expect back in intents and records.
			list.append("<ad id=\"" + ad[0] + "\" filetype=\"" + ad[1] + "\" image=\"" + ADS + ad[2]
					+ "\" click=\"http://api.adrecord.example/go/" + ad[0] + "\" layout=\"2\"/>");
			InputStream png = activity.getAssets().open("paopao.png");
			// The file served depends on the extension: .gif gets the two-frame bytes above, .png
			// the paopao.png asset, and anything else a small HTML body.
			server.put("/ads/" + ad[2], ad[2].endsWith(".gif") ? GIF : ad[2].endsWith(".png") ? png.readAllBytes() : "<p>ad</p>".getBytes());
			png.close();
		}
		server.put("/adlist.php", (list + "</ads>").getBytes("UTF-8"));
		// One connection per process: each test starts a new one.
		Field instance = AppConnection.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// The display index is reset as well, since the tests expect the list's first ad to be
		// shown first.
		DisplayAd.adIndex = 0;
		return server;
	}

	static List<String> records(StubServer server, String actionType) {
		// The & on both sides keeps, for example, actiontype=1 from matching a longer code that
		// starts with 1.
		return server.records().stream().filter(r -> r.contains("&actiontype=" + actionType + "&"))
				.collect(Collectors.toList());
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new RelativeLayout(activity);
		activity.setContentView(layout);
	}

	/** The host app shows these ads, each {id, file type, file}, every 3 seconds. */
	private void display(String[][] ads) throws Exception {
		server = serve(activity, ads);
		adView = new AdView(activity, layout);
		adView.DisplayAd(3);
	}

	@After
	public void tearDown() {
		adView.onDestory();
	}

	private View shown() {
		return layout.getChildCount() == 1 ? layout.getChildAt(0) : null;
	}

	@Test
	public void adsRotateInTheLayoutAndEachDisplayIsRecorded() throws Exception {
		display(new String[][] { { "11", "3", "11.png" }, { "12", "3", "12.png" } });
		Await.until(() -> shown() instanceof ImageView);
		View first = shown();
		assertSame(AppConnection.getInstance(null).getAdList().get(0).getAdView(), first);
		// Action type 1 is the display record; each shown ad adds one, carrying its id.
		Await.until(() -> records(server, "1").size() == 1);
		assertTrue(records(server, "1").get(0).contains("adid=11&"));

		Await.until(() -> shown() != first && shown() != null);
		assertSame(AppConnection.getInstance(null).getAdList().get(1).getAdView(), shown());
		Await.until(() -> records(server, "1").size() == 2);
		// Action type 4 is the init record, sent once when the connection loads, however many ads
		// rotate.
		assertEquals(1, records(server, "4").size());
	}

	@Test
	public void aGifAdPlaysItsFrames() throws Exception {
		display(new String[][] { { "21", "1", "21.gif" } });
		// File type 1 makes the view a GIFView, 3 an ImageView and 5 the shared web view.
		Await.until(() -> shown() instanceof GIFView);
		Field gif = GIFView.class.getDeclaredField("gif");
		gif.setAccessible(true);
		Set<Integer> colours = new HashSet<Integer>();
		// Samples the top-left pixel of the shown frame on every poll until both frame colours
		// have been seen, which shows that the view advances frames.
		Await.until(() -> {
			try {
				colours.add(((Bitmap) gif.get(shown())).getPixel(0, 0));
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
			return colours.size() == 2;
		});
		assertTrue(colours.contains(Color.RED) && colours.contains(Color.BLUE));
	}

	@Test
	public void anHtmlAdLoadsInTheSharedWebView() throws Exception {
		display(new String[][] { { "31", "5", "31.html" } });
		Await.until(() -> shown() != null);
		assertSame(AppConnection.webView, shown());
		assertEquals(ADS + "31.html", shadowOf(AppConnection.webView).getLastLoadedUrl());
	}

	@Test
	public void anHtmlAdIsLoadedOnTheUiThread() throws Exception {
		server = serve(activity, new String[][] { { "32", "5", "32.html" } });
		adView = new AdView(activity, layout);
		AppConnection connection = AppConnection.getInstance(null);
		Await.until(() -> connection.stateCode == AppConnection.ERROR_CODE_SUCCEED);
		// A one-element array, so the anonymous notifier can store the URL it saw.
		String[] loadedAtResponse = new String[1];
		connection.getDisplayAd(new DisplayAdNotifier() {
			public void getDisplayAdResponse(View view, AdData data) {
				loadedAtResponse[0] = String.valueOf(shadowOf(AppConnection.webView).getLastLoadedUrl());
			}

			public void getDisplayAdResponseFailed(String error) {
				loadedAtResponse[0] = "failed";
			}
		});
		// The main looper does not run while this waits.
		for (int i = 0; i < 500 && loadedAtResponse[0] == null; i++) {
			Thread.sleep(20);
		}
		// When the notifier ran, the web view had not yet loaded anything, because the load waits
		// on the main looper; idling the looper then performs it.
		assertEquals("null", loadedAtResponse[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ADS + "32.html", shadowOf(AppConnection.webView).getLastLoadedUrl());
	}

	@Test
	public void aClickIsRecordedOnceInTwoMinutesAndOpensTheAdsPage() throws Exception {
		display(new String[][] { { "41", "3", "41.png" } });
		Await.until(() -> shown() != null);
		shown().performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://api.adrecord.example/go/41", open.getStringExtra("url"));
		Robolectric.buildActivity(WebViewActivity.class, open).setup();
		// Action type 2 is the click record and 3 the inner-web page's own record, whose content
		// is the URL-encoded click address.
		Await.until(() -> records(server, "2").size() == 1 && records(server, "3").size() == 1);
		assertTrue(records(server, "3").get(0).endsWith("&content=http%3A%2F%2Fapi.adrecord.example%2Fgo%2F41"));

		// A second click straight away still opens the page, which adds another type 3 record, but
		// the click record stays at one because clicks on one ad count only once per window.
		shown().performClick();
		assertNotSame(null, shadowOf(activity).getNextStartedActivity());
		Robolectric.buildActivity(WebViewActivity.class, open).setup();
		Await.until(() -> records(server, "3").size() == 2);
		assertEquals(1, records(server, "2").size());
	}

	@Test
	public void withTheServiceDownNoAdIsShownAndDestroyEndsTheLongWait() throws Exception {
		serve(activity, new String[0][]);
		// With the stub stopped, the list fetch cannot connect and the state becomes the
		// host-connect error code.
		StubServer.stop();
		adView = new AdView(activity, layout);
		adView.DisplayAd(3);
		Await.until(() -> AppConnection.getInstance(null).stateCode != AppConnection.ERROR_CODE_INIT);
		assertEquals(AppConnection.ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT, AppConnection.getInstance(null).stateCode);
		assertEquals(0, layout.getChildCount());

		// The loop now waits long before it asks again; destroying ends it, and DisplayAd starts anew.
		Thread.sleep(500);
		Thread loop = adView.thread;
		adView.onDestory();
		loop.join(5000);
		assertFalse(loop.isAlive());

		// After onDestory, calling onPause and then DisplayAd must start a fresh loop thread
		// instead of reusing the one that ended.
		adView.onPause();
		adView.DisplayAd(3);
		Thread next = adView.thread;
		assertNotSame(loop, next);
		assertTrue(next.isAlive());
	}
}
