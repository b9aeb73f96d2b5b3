package com.velbetix.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Xml;

import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;
import com.velbetix.web.AdWebView;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * The app's connection to the ad service: loads the app's ad list and hands out the next ad.
 * The list is XML, one element per ad:
 * {@code <ads><ad id="7" filetype="3" image="http://..." click="http://..." layout="1"/></ads>}.
 */
public class AppConnection {
    /**
     * Tag for this class's log lines.
     */
    private static final String TAG = "AppConnection";
    /**
     * Also passed to DisplayAd as the base for fetching each ad to show.
     */
    private static final String AD_LIST_URL = "http://api.adrecord.example/adlist.php";
    /**
     * The app's ad id, a meta-data entry of the application in the manifest.
     */
    private static final String META_APP_ID = "VELBETIX_APPID";

    /**
     * stateCode and AppURLConnection.responseCode hold these codes or an HTTP status, so they
     * stay clear of the HTTP statuses; success is HTTP's own 200.
     */
    public static final short ERROR_CODE_INIT = 0;
    public static final short ERROR_CODE_SUCCEED = 200;
    public static final short ERROR_CODE_CANNOT_CONNECT_SERVER = 1001;
    public static final short ERROR_CODE_CANNOT_CONNECT_HOST_CONNECT = 1002;
    public static final short ERROR_CODE_CONNECT_TIMEOUT = 1003;
    public static final short ERROR_CODE_WRONG_DATA_FORMAT = 1004;
    public static final short ERROR_CODE_NULL_DATA_REQUEST = 1005;
    /**
     * ActionManager returns this when it refuses to send an action record.
     */
    public static final short ERROR_CODE_ACTION_CHECK_FAILED = 1006;

    /**
     * The app's cache directory, where the init record's marker file is kept.
     */
    public static String cacheFolder = "";
    /**
     * Shared view for HTML ads.
     */
    public static AdWebView webView = null;

    private static AppConnection instance = null;
    private static Context context = null;

    /**
     * Volatile because the loading thread writes it while other threads poll it for a result.
     */
    public volatile short stateCode = ERROR_CODE_INIT;
    private List<AdData> adList = new ArrayList<AdData>();
    private DisplayAd displayAd;

    /**
     * The first call keeps the context and starts loading the ad list in the background.
     */
    public static synchronized AppConnection getInstance(Context _context) {
        // Only the first call's context is kept. Later calls ignore their argument, so once the
        // instance exists callers may pass null.
        if (instance == null) {
            context = _context;
            // The statics are set before the instance is built, because the constructor and
            // runTime read them.
            cacheFolder = _context.getCacheDir().getPath();
            webView = new AdWebView(_context);
            instance = new AppConnection();
            // Loading does network I/O, so it runs off the calling thread. Callers watch stateCode
            // until it leaves ERROR_CODE_INIT.
            new Thread() {
                public void run() {
                    instance.runTime();
                }
            }.start();
        }
        return instance;
    }

    private AppConnection() {
        // DisplayAd is built from the static context, so context must be set before this
        // constructor runs.
        displayAd = new DisplayAd(context);
    }

    public List<AdData> getAdList() {
        return adList;
    }

    /**
     * Loads the ad list and sets stateCode; on success the init record is sent.
     */
    public void runTime() {
        // Reset so that a repeated call reads as still loading until it ends.
        stateCode = ERROR_CODE_INIT;
        AppURLConnection appURLConnection = new AppURLConnection();
        String response = appURLConnection.connectToURL(AD_LIST_URL, "?appid=" + getAppID());
        // On a null response or any code but 200, adList keeps its old contents and stateCode
        // takes the connection's code, such as 1002 when the host cannot be reached.
        if (response == null || appURLConnection.responseCode != ERROR_CODE_SUCCEED) {
            stateCode = appURLConnection.responseCode;
            return;
        }
        try {
            // The list is replaced only once it parses in full, so a bad response keeps the
            // previous list.
            adList = parseAdList(response);
        } catch (Exception e) {
            AppLog.e(TAG, "ad list: " + e.toString());
            stateCode = ERROR_CODE_WRONG_DATA_FORMAT;
            return;
        }
        stateCode = ERROR_CODE_SUCCEED;

        // The init record is sent only after a successful load. ActionManager refuses it once its
        // marker file exists.
        UserInfoData userInfoData = new UserInfoData();
        userInfoData.setActionType(UserInfoData.ACTION_TYPE_AD_INIT);
        userInfoData.setAppID(getAppID());
        userInfoData.setAdType(UserInfoData.AD_TYPE_BANNER);
        userInfoData.setTime(getTimeNow());
        userInfoData.setUserID(getDeviceID());
        ActionManager.actionASync(null, userInfoData);
    }

    private static List<AdData> parseAdList(String xml) throws Exception {
        List<AdData> list = new ArrayList<AdData>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Only <ad> start tags are read and everything else is skipped; a list with no <ad>
            // gives an empty list.
            if (event == XmlPullParser.START_TAG && "ad".equals(parser.getName())) {
                AdData ad = new AdData();
                ad.setAdID(parser.getAttributeValue(null, "id"));
                // A missing or non-numeric filetype throws, and the whole list then fails with
                // ERROR_CODE_WRONG_DATA_FORMAT. The other attributes may come back null.
                ad.setFileType(Short.parseShort(parser.getAttributeValue(null, "filetype")));
                ad.setImageURL(parser.getAttributeValue(null, "image"));
                ad.setClickURL(parser.getAttributeValue(null, "click"));
                ad.setLayoutNo(parser.getAttributeValue(null, "layout"));
                list.add(ad);
            }
        }
        return list;
    }

    public void getDisplayAd(DisplayAdNotifier notifier) {
        displayAd.getDisplayAdDataFromServer(AD_LIST_URL, DisplayAd.DISPLAY_AD_URL_PATH, notifier);
    }

    public static String getAppID() {
        try {
            // This throws if there is no context yet or the application has no meta-data, and the
            // catch turns that into "".
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // If the meta-data exists but lacks the key, String.valueOf of the null Object gives
            // "null".
            return String.valueOf(info.metaData.get(META_APP_ID));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceID() {
        // Nothing is caught here, so this needs getInstance to have set the context.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceMacAddress() {
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Any failure, including a missing Wi-Fi service or no connection info, gives "".
            return wifi.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getTimeNow() {
        // Fourteen digits from year down to second, in the device's time zone.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }
}
