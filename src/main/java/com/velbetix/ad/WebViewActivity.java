/*
 * Shows the address from the intent's url extra in a full-screen WebView with JavaScript on. It
 * then sends an inner-web record to ActionManager asynchronously, carrying that address and the ad
 * id and layout number from the intent's extras.
 */
package com.velbetix.ad;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.UserInfoData;

/**
 * Opens an ad's click address inside the app and records the visit.
 */
public class WebViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("url");

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// With a plain WebViewClient set, links the page follows load inside this view rather than
		// in another app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(url);

		UserInfoData userInfoData = new UserInfoData();
		userInfoData.setActionType(UserInfoData.ACTION_TYPE_URL_INNER_WEB);
		userInfoData.setAppID(AppConnection.getAppID());
		userInfoData.setAdType(UserInfoData.AD_TYPE_BANNER);
		userInfoData.setAdID(getIntent().getStringExtra("adid"));
		userInfoData.setAdLayout(getIntent().getStringExtra("ad_layout_no"));
		userInfoData.setTime(AppConnection.getTimeNow());
		userInfoData.setUserID(AppConnection.getDeviceID());
		userInfoData.setContent(url);
		ActionManager.actionASync(null, userInfoData);
	}
}
