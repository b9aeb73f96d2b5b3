/*
 * Drives the pay page activity for product gem60 under Robolectric with a stub billing server, and
 * reads what reached the game from logs under the tag game. The tests cover the loaded pay address
 * and the page's JavaScript interfaces PayPage and return. They also cover the return button and
 * the back key, which finish the activity and ask billing about the order, and the asset error
 * page shown when loading fails.
 */
package com.zenranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zenranex.ymz.simple.cht.R;

import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	private WebviewActivity open(String order) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
				.putExtra("product_id", "gem60").putExtra("order", order);
		return Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
	}

	private static WebView page(WebviewActivity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	/**
	 * Finds the object the activity registered under this name on its WebView and invokes its
	 * first public method with the given name, as page script would.
	 */
	private static Object callPage(WebviewActivity activity, String name, String method, Object... args) throws Exception {
		Object target = shadowOf(page(activity)).getJavascriptInterface(name);
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	private static List<String> game() {
		return ShadowLog.getLogsForTag("game").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	/** Waits until the check with the billing service has come back. */
	private static void awaitBilling(WebviewActivity activity) throws InterruptedException {
		// The progress dialog field going back to null marks the billing answer as handled.
		Await.until(() -> activity.progressDialog == null);
	}

	@Test
	public void loadsTheGamesPayPageForTheOrder() {
		WebviewActivity activity = open("A100");
		// The expected address carries the intent's product and order as query parameters.
		assertEquals("http://billing.example/pay.aspx?product_id=gem60&order=A100",
				shadowOf(page(activity)).getLastLoadedUrl());
	}

	@Test
	public void pageReportsTheChargeToAnalyticsAndTheGame() throws Exception {
		WebviewActivity activity = open("A100");
		// clickOnAndroid takes an order, a product and a paid flag; the game's callback receives 1
		// for true and 0 for false.
		callPage(activity, "PayPage", "clickOnAndroid", "A100", "gem60", true);
		assertTrue(ShadowLog.getLogsForTag("TalkingData").stream().anyMatch(l -> l.msg.equals("onChargeSuccess A100")));
		assertEquals("UniPayAsynResultCB A100 gem60 1", game().get(0));

		callPage(activity, "PayPage", "clickOnAndroid", "A101", "gem60", false);
		assertEquals("UniPayAsynResultCB A101 gem60 0", game().get(1));
	}

	@Test
	public void returnOnAPaidOrderAsksBillingAndPaysTheGame() throws Exception {
		// The stub reports order A200 as paid, so returning gives the game result 1.
		server.markPaid("A200");
		WebviewActivity activity = open("A200");
		activity.findViewById(R.id.button).performClick();
		assertTrue(activity.isFinishing());
		awaitBilling(activity);
		assertEquals("UniPayAsynResultCB A200 gem60 1", game().get(0));
	}

	@Test
	public void backOnAnUnpaidOrderGivesTheGameNothing() throws Exception {
		WebviewActivity activity = open("A300");
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		awaitBilling(activity);
		// When billing does not mark the order as paid, leaving by the back key gives the game no
		// callback at all.
		assertTrue(game().isEmpty());
	}

	@Test
	public void returnWithBillingUnreachableTellsTheGameNotPaid() throws Exception {
		StubServer.stop();
		WebviewActivity activity = open("A500");
		activity.findViewById(R.id.button).performClick();
		assertTrue(activity.isFinishing());
		// This test waits for the game's callback itself, which reports 0 because billing could
		// not be reached.
		Await.until(() -> !game().isEmpty());
		assertEquals("UniPayAsynResultCB A500 gem60 0", game().get(0));
	}

	@Test
	public void returnGameClosesAndAFailedPageShowsTheErrorPage() throws Exception {
		WebviewActivity activity = open("A400");
		WebView page = page(activity);
		// -2 is WebViewClient's host-lookup error; the client answers it by loading the bundled
		// error.html.
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup", "http://billing.example/pay.aspx");
		assertEquals("file:///android_asset/error.html", shadowOf(page).getLastLoadedUrl());
		// Opening the asset shows that error.html exists in the app's assets.
		activity.getAssets().open("error.html").close();

		assertFalse(activity.isFinishing());
		// ReturnGame on the return interface closes the activity.
		callPage(activity, "return", "ReturnGame");
		assertTrue(activity.isFinishing());
	}
}
