/*
 * Shows a banner ad page in a WebView and turns a tap on it into a click report plus a
 * WebViewActivity launch. setAdData stores the ad, checks its image URL with a HEAD request and
 * loads that URL on the main thread when the status is 200. The inner client sets couldClicked to
 * 1 only when the image URL finishes loading with no error seen since it started. The touch
 * listener acts on ACTION_UP only while couldClicked is 1.
 */
package com.velbetix.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velbetix.ad.AppConnection;
import com.velbetix.ad.WebViewActivity;
import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class AdWebView extends WebView {

	/**
	 * Set to 1 once the ad's image page has loaded without error, and 0 otherwise; it is reset on
	 * each setAdData call and each time that page starts loading.
	 */
	private short couldClicked = 0;

	private AdData data = null;

	/**
	 * Static, so the last AdWebView constructed sets the context that every instance starts
	 * WebViewActivity from.
	 */
	public static Context contextView;

	private String tempIndex = "0";

	private class AdWebViewClient extends WebViewClient {

		/**
		 * Holds the last error code seen; onPageFinished ignores the load while it is nonzero, and
		 * it is cleared when the ad's image URL starts loading or a link is followed.
		 */
		int error_code = 0;

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			error_code = errorCode;
			if (errorCode == ERROR_FILE_NOT_FOUND) {
				System.out.println("url = " + failingUrl);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (url.equals(getAdData().getImageURL())) {
				error_code = 0;
				couldClicked = 0;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (error_code != 0)
				return;
			if (url.equals(getAdData().getImageURL())) {
				couldClicked = 1;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			error_code = 0;
			// Returning false lets this WebView load the link itself.
			return false;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public AdWebView(Context context) {
		super(context);
		contextView = context;
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setUseWideViewPort(true);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		getSettings().setBlockNetworkImage(false);
		getSettings().setLoadsImagesAutomatically(true);
		setBackgroundColor(0x00000000);

		this.setWebViewClient(new AdWebViewClient());
		this.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_UP and ACTION_MOVE are consumed, and every other action returns false.
				boolean result = true;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (couldClicked == 1) {
						UserInfoData _data = new UserInfoData();
						_data.setActionType(UserInfoData.ACTION_TYPE_CLICKED);
						_data.setAppID(AppConnection.getAppID());
						_data.setAdType(UserInfoData.AD_TYPE_BANNER);
						_data.setAdID(data.getAdID());
						_data.setCY("");
						_data.setLat("");
						_data.setLon("");
						_data.setAdLayout(data.getLayoutNo());
						_data.setTime(AppConnection.getTimeNow());
						_data.setUserID(AppConnection.getDeviceID());
						_data.setContent(data.getClickURL());
						ActionManager.actionASync(tempIndex, _data);
						Intent it = new Intent(contextView,
								WebViewActivity.class);
						it.putExtra("url", data.getClickURL());
						it.putExtra("adid", data.getAdID());
						it.putExtra("ad_layout_no", data.getLayoutNo());
						contextView.startActivity(it);
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				} else {
					result = false;
				}

				return result;
			}
		});

	}

	public boolean setAdData(AdData data, String tempIndex) {
		boolean result = false;
		couldClicked = 0;
		this.data = data;
		this.tempIndex = tempIndex;
		if (this.data.getImageURL().startsWith("http://")
				&& getRespStatus(this.data.getImageURL()) == HttpStatus.SC_OK) {
			// The status is asked on the caller's thread; the page loads on the UI thread.
			final String url = this.data.getImageURL();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					loadUrl(url);
				}
			});
			result = true;
		}
		return result;
	}

	private int getRespStatus(String url) {
		// Stays -1 when the request throws an IOException, so it never matches SC_OK.
		int result = -1;
		try {
			HttpHead head = new HttpHead(url);
			HttpClient client = new DefaultHttpClient();
			HttpResponse resp;
			resp = client.execute(head);
			result = resp.getStatusLine().getStatusCode();
		} catch (IOException e) {
		}
		return result;
	}

	public AdData getAdData() {
		return data;
	}
}
