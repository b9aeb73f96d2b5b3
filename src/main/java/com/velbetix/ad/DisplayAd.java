/*
 * Shows one ad at a time from the list held by AppConnection, rotating through it with the static
 * adIndex. getDisplayAdDataFromServer drops any running worker and starts a new ConnectTask
 * thread. That thread takes the ad at adIndex and then does one of three things: it returns the
 * ad's cached view, renders an HTML ad in the shared web view, or downloads the image and builds
 * an ImageView or GIFView through checkImageResponse. It then advances adIndex. Built views are
 * stored on the AdData for reuse. Notifier callbacks run on the worker thread, and a click on a
 * built view reports the click through ActionManager and opens WebViewActivity.
 */
package com.velbetix.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;
import com.velbetix.gif.GIFView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class DisplayAd {
    private static final String TAG = "DisplayAd";
    public static final String DISPLAY_AD_URL_PATH = "";

    private Context context;
    private String adClickURL;
    private ConnectTask connectTask = null;

    /**
     * Static, so the last call to getDisplayAdDataFromServer on any instance decides which
     * notifier every task reports to.
     */
    private static DisplayAdNotifier displayAdNotifier;
    private static AppURLConnection appURLConnection = null;

    private String clickURL = "";
    private String baseURL = "";
    private String urlParams = "";

    /**
     * Shared by all instances and advanced once per finished task, wrapping at the list size: with
     * 3 ads the order is 0, 1, 2, 0.
     */
    public static int adIndex = 0; // 目前顯示的廣告

    final String DISPLAY_AD = "Display Ad";

    /**
     * Written by the worker thread, and each run overwrites both fields.
     */
    View adView;
    Bitmap bitmapImage;

    /**
     * Constructor
     * 
     * @param context context of APP
     */
    public DisplayAd(Context context) {
        this.context = context;
        appURLConnection = new AppURLConnection();
    }

    /**
     * 向伺服器取得廣告Data
     */
    public synchronized void getDisplayAdDataFromServer(String strURL, String strXMLParams,
            DisplayAdNotifier displayAdRcvr) {

        // The method is synchronized so that two callers cannot both replace connectTask at once;
        // it returns at once and the work happens on the new thread.
        this.baseURL = strURL;
        AppLog.d(TAG, "baseURL  " + baseURL);
        clickURL = String.valueOf(baseURL);
        AppLog.d(TAG, "clickURL  " + clickURL);

        urlParams = strXMLParams;
        AppLog.d(TAG, "urlParams  " + urlParams);

        displayAdNotifier = displayAdRcvr;
        // An earlier task that is still alive is sent interrupt() and dropped, so only the newest
        // task is tracked here.
        if (connectTask != null) {
            if (connectTask.isAlive()) {
                connectTask.interrupt();
            }
            connectTask = null;
        }
        connectTask = new ConnectTask();
        connectTask.start();
    }

    /**
     * ConnectTask<br/>
     * 取得廣告資料，並且回傳給 notifier
     */
    private class ConnectTask extends Thread {
        private ConnectTask() {
        }

        public void run() {
            boolean returnValue = false;

            // With an empty list the body is skipped and adIndex goes 0 to 1 and back to 0.
            List<AdData> adList = AppConnection.getInstance(context).getAdList();

            if (adList.size() > 0) {
                // adIndex is read here but only advanced at the end of run, so this task works on
                // the ad at the current index.
                AdData ad = adList.get(adIndex);

                adClickURL = ad.getClickURL();
                AppLog.d(TAG, "adClickURL " + adClickURL);

                // A view built on an earlier rotation is handed to the notifier again as the same
                // View object.
                if (ad.getAdView() != null) {
                    // 已有快取的 View
                    returnValue = true;
                    displayAdNotifier.getDisplayAdResponse(ad.getAdView(), ad);
                } else {
                    File readDir = context.getCacheDir();
                    if (readDir == null || !readDir.exists()) {
                        readDir.mkdirs();
                    }
                    // The cache file is named by the ad ID alone, for example "42" inside the
                    // app's cache directory.
                    String readPath = readDir.getPath() + File.separator + ad.getAdID();
                    AppLog.d(TAG, "readPath " + readPath);

                    // check cache file
                    File imgCacheFile = new File(readPath);
                    // When a file exists at that path it is only opened and closed: no view is
                    // built, returnValue stays false and no notifier callback fires for this ad.
                    if (imgCacheFile.exists()) {
                        InputStream readInput = null;
                        try {
                            readInput = new FileInputStream(imgCacheFile);
                            if (readInput != null) {
                                readInput.close();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (readInput != null) {
                                try {
                                    readInput.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        switch (ad.getFileType()) {
                            // An HTML ad is rendered by the shared AppConnection.webView.
                            // setAdData decides whether the notifier hears success or failure.
                            // The web view is touched only on the UI thread.
                            case AdData.AD_TYPE_HTML:
                                adView = AppConnection.webView;

                                // post returns at once, so clearFormData may run after setAdData
                                // below has already started.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        AppConnection.webView.clearFormData();
                                    }
                                });
                                returnValue = AppConnection.webView.setAdData(ad, String.valueOf(adIndex));

                                if (returnValue == true) {
                                    displayAdNotifier.getDisplayAdResponse(adView, ad);
                                } else {
                                    displayAdNotifier.getDisplayAdResponseFailed("");
                                }
                                break;

                            default:
                                // The image URL is used as the whole request, with an empty
                                // parameter string.
                                HttpResponse response = appURLConnection.connectToURLForImage(ad.getImageURL(), "");
                                AppLog.d(TAG, "ad.getImageURL() " + ad.getImageURL());
                                // Only a 200 status goes on to build a view; a null response or
                                // any other status just logs a warning and leaves returnValue
                                // false.
                                if (response != null && HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {

                                    HttpEntity entity = response.getEntity();

                                    InputStream imgStream = null;
                                    try {
                                        // checkImageResponse reads the stream, and the finally
                                        // block closes it afterwards whether decoding succeeded or
                                        // not.
                                        imgStream = entity.getContent();
                                        returnValue = checkImageResponse(imgStream,
                                                ad);
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        try {
                                            if (imgStream != null) {
                                                imgStream.close();
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    AppLog.w("ConnectTask", "無法鏈接廣告圖片(INSTALL 不須抓圖)");
                                }
                                break;

                        }
                    }

                }
            }

            if (returnValue == false) {
                AppLog.w(TAG, "已回傳資訊過 or 無法顯示廣告");
            }

            // The index advances whatever the outcome, so a failed ad is skipped next time: with 3
            // ads, index 2 becomes 3 and then wraps to 0.
            adIndex++;
            if (adIndex >= adList.size())
                adIndex = 0;
        }
    }

    /**
     * 由圖片串流建立廣告 View，並回傳給 notifier<br/>
     * 
     * @param imgStream image stream
     * @param adData ad data
     * @return true if the view was created
     */
    private boolean checkImageResponse(InputStream imgStream,
            final AdData adData) {

        // Builds the view for a downloaded image, stores it on adData, attaches the click handler
        // and notifies; the result is true only once the notifier has been called.
        boolean retValue = false;

        try {
            // Captured before run increments adIndex, so a later click reports the index this ad
            // was shown under.
            final String tempIndex = String.valueOf(adIndex);

            switch (adData.getFileType()) {
                case AdData.AD_TYPE_GIF:
                    // A GIF is decoded as an animation, and every other type as a still bitmap.
                    adView = new GIFView(context, imgStream);
                    break;

                default:
                    adView = new ImageView(context);

                    bitmapImage = BitmapFactory.decodeStream(imgStream);
                    // When decoding fails, nothing is cached or delivered, so a later rotation
                    // downloads the ad again.
                    if (bitmapImage != null) {
                        ((ImageView) adView).setImageBitmap(bitmapImage);
                        ((ImageView) adView).setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else {
                        AppLog.e("NOT SUPPORT", "ad file not support");
                        return false;
                    }
                    break;

            }
            // The view keeps its natural size and is centered when its parent is a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            adView.setLayoutParams(layoutParams);

            // The view is stored before notifying, so the next rotation to this ad takes the
            // cached-view branch in run.
            adData.setAdView(adView);

            adView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //user click action
                    UserInfoData userInfoData = new UserInfoData();
                    // The click action with the banner ad type is the click event sent through
                    // ActionManager before the WebView activity opens.
                    userInfoData.setActionType(UserInfoData.ACTION_TYPE_CLICKED);
                    userInfoData.setAppID(AppConnection.getAppID());
                    userInfoData.setAdType(UserInfoData.AD_TYPE_BANNER);
                    userInfoData.setAdID(adData.getAdID());
                    // Country, latitude and longitude are sent as empty strings for clicks.
                    userInfoData.setCY("");
                    userInfoData.setLat("");
                    userInfoData.setLon("");
                    userInfoData.setAdLayout(adData.getLayoutNo());
                    userInfoData.setTime(AppConnection.getTimeNow());
                    userInfoData.setUserID(AppConnection.getDeviceID());
                    userInfoData.setContent(adData.getClickURL());

                    // The click is reported asynchronously, so the activity opens without waiting
                    // for the report.
                    ActionManager.actionASync(tempIndex, userInfoData);

                    // The extra keys "url", "adid" and "ad_layout_no" carry the click target and
                    // ad identity to WebViewActivity.
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", adData.getClickURL());
                    AppLog.d(TAG, "url " + adData.getClickURL());
                    intent.putExtra("adid", adData.getAdID());
                    AppLog.d(TAG, "adid " + adData.getAdID());
                    intent.putExtra("ad_layout_no", adData.getLayoutNo());
                    AppLog.d(TAG, "ad_layout_no " + adData.getLayoutNo());
                    context.startActivity(intent);
                }
            });

            // This callback runs on the ConnectTask thread.
            displayAdNotifier.getDisplayAdResponse(adView, adData);
            retValue = true;

        } catch (Exception e) {
            // Any exception while building the view, for example from GIFView, ends here, so the
            // method returns false and the notifier is not called.
            AppLog.e(DISPLAY_AD, "Error parsing XML: " + e.toString());
            e.printStackTrace();
        }

        return retValue;
    }

}
