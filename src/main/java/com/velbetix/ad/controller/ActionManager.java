/*
 * Records ad actions (impressions, clicks, in-app web visits and a first-run init) by sending a
 * query string to a record endpoint and reading the reply. Every send first goes through
 * actionCheck, which can block a click repeated within a few minutes of that ad's stored first
 * click time, or an init once a marker file named after the app ID exists in the cache folder.
 * actionSync makes the request on the calling thread and returns a status code. actionASync hands
 * the request to a background AsyncTask, and only that path runs actionSucceed, which writes the
 * init marker. Shared state is the static connectTask plus AppConnection's ad list and cache
 * folder.
 */
package com.velbetix.ad.controller;

import android.os.AsyncTask;

import com.velbetix.ad.AppConnection;
import com.velbetix.ad.AppLog;
import com.velbetix.ad.AppURLConnection;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

public class ActionManager {
    private static final String TAG = "ActionManager";
    public static final String ACTION_AD_ID = "adid";
    public static final String ACTION_CONTENT = "content";
    public static final String ACTION_AD_LAYOUT = "adlayout";
    public static final String ACTION_AD_TYPE = "adtype";
    public static final String ACTION_ACT_TYPE = "actiontype";
    /**
     * Throttle window in whole minutes, using integer division of the gap. A gap of 179999 ms
     * gives 179999/1000/60 = 2, and 2 <= 2 blocks the click; 180000 ms gives 3 and the click is
     * allowed.
     */
    private static int acceptMinute = 2;
    /**
     * Holds the most recently started background task; each actionASync call that passes the check
     * replaces it.
     */
    static ConnectActionTask connectTask = null;
    /**
     * Writes text's bytes in the platform default charset to filename, replacing any earlier
     * content. Returns 0 on success and 1 if opening, writing or closing failed. A null text
     * throws NullPointerException, which neither catch block handles.
     */
    public static short initWriteFile(String filename,String text)
    {
        short returnValue = 0;
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(filename);
            byte[] buf = text.getBytes();
            output.write(buf);
        } catch (FileNotFoundException e) {
            AppLog.d("TestFile", "File not found.");
            returnValue = 1;
        } catch (IOException e) {
            AppLog.d("TestFile", "File write error.");
            returnValue = 1;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                // A failed close also reports failure, even when the write itself succeeded.
                returnValue = 1;
            }
        }
        return returnValue;
    }

    /**
     * Returns ERROR_CODE_INIT to let the action through, or ERROR_CODE_ACTION_CHECK_FAILED to
     * block it; only CLICKED and AD_INIT can block.
     */
    public static short actionCheck(Object _command,UserInfoData _data)
    {
        short returnValue = AppConnection.ERROR_CODE_INIT;
        switch (_data.getActionType()) {
            case UserInfoData.ACTION_TYPE_IMPRESSION:
                break;
            case UserInfoData.ACTION_TYPE_CLICKED: {
                long lastTime = 0;
                AdData ad = null;
                try {
                    // _command must be the ad's list index as a String. A cast or parse failure, a
                    // missing list or a bad index lands in the catch, which leaves ad null and
                    // lastTime 0, so the click is allowed.
                    int adIndex = Integer.parseInt((String)_command);
                    List<AdData> _adList = AppConnection.getInstance(null).getAdList();
                    if (_adList.size()>0 && adIndex<_adList.size()) {
                        ad = _adList.get(adIndex);
                        lastTime = ad.getLastActionTime();
                    }
                }
                catch (Exception e){

                }

                // First click on this ad, or no ad found: stamp the current time and allow it.
                // Later clicks never refresh the stamp, so the window always counts from the first
                // recorded click.
                if (lastTime == 0)
                {
                    lastTime = System.currentTimeMillis();
                    if (ad!=null) {
                        ad.setLastActionTime(lastTime);
                    }
                }
                else
                {
                    long tempTimes = System.currentTimeMillis();
                    long msGaps = tempTimes-lastTime;
                    // A gap of zero or less, meaning the same millisecond or a clock set back,
                    // skips the test and is allowed.
                    if (msGaps>0) {
                        long gaps = msGaps/1000/60;
                        if (gaps <= acceptMinute) {
                            returnValue = AppConnection.ERROR_CODE_ACTION_CHECK_FAILED;
                        }
                    }
                }
            }
                break;
            case UserInfoData.ACTION_TYPE_URL_INNER_WEB:
                break;
            case UserInfoData.ACTION_TYPE_AD_INIT:
                // An existing marker file means the init was already recorded, so it is not sent
                // again. An empty cacheFolder disables this test.
                if (AppConnection.cacheFolder.length()>0)
                {
                    File readFile = new File(AppConnection.cacheFolder + File.separator + AppConnection.getAppID());
                    if (readFile.exists())
                    {
                        AppLog.d(TAG,AppConnection.cacheFolder + File.separator + AppConnection.getAppID());
                        returnValue = AppConnection.ERROR_CODE_ACTION_CHECK_FAILED;
                    }
                }
                break;
            case UserInfoData.ACTION_TYPE_ACTION_COUNT:
                break;
        }
        return returnValue;
    }
    /**
     * Builds the query string, starting with "?", for the record request. Values are appended as
     * they are, without URL encoding, except the content, which is encoded. An action type with no
     * case, including ACTION_COUNT, gives just "?".
     */
    public static String actionUrlParams(UserInfoData _data)
    {
        StringBuffer urlParams = new StringBuffer("?");
        switch (_data.getActionType()) {
            case UserInfoData.ACTION_TYPE_IMPRESSION:
            case UserInfoData.ACTION_TYPE_CLICKED:
                urlParams.append("ver=1.0&");
                urlParams.append("appid=" + _data.getAppID() + "&");
                urlParams.append("adid=" + _data.getAdID() + "&");
                urlParams.append("deviceid=" + AppConnection.getDeviceID() + "&");
                urlParams.append("time=" + _data.getTime() + "&");
                urlParams.append("adlayout=" + _data.getAdLayout() + "&");
                urlParams.append("actiontype=" + _data.getActionType() + "&");
                urlParams.append("adtype=" + _data.getAdType() + "&");
                urlParams.append("dt=2&");
                urlParams.append("mac=" + AppConnection.getDeviceMacAddress());
                break;
            case UserInfoData.ACTION_TYPE_URL_INNER_WEB:
            {
                urlParams.append("ver=1.0&");
                urlParams.append("appid=" + _data.getAppID() + "&");
                urlParams.append("adid=" + _data.getAdID() + "&");
                urlParams.append("deviceid=" + AppConnection.getDeviceID() + "&");
                urlParams.append("time=" + _data.getTime() + "&");
                urlParams.append("adlayout=" + _data.getAdLayout() + "&");
                urlParams.append("actiontype=" + _data.getActionType() + "&");
                urlParams.append("adtype=" + _data.getAdType() + "&");
                urlParams.append("dt=2&");
                urlParams.append("mac=" + AppConnection.getDeviceMacAddress() + "&");
                // The one-argument encode uses the platform default encoding; a null content
                // throws NullPointerException.
                urlParams.append("content=" + URLEncoder.encode(_data.getContent()));
            }
            break;
            case UserInfoData.ACTION_TYPE_AD_INIT:
            {
                urlParams.append("ver=1.0&");
                urlParams.append("appid=" + _data.getAppID() + "&");
                // For AD_INIT the adid parameter carries the app ID, not _data's ad ID.
                urlParams.append("adid=" + _data.getAppID() + "&");
                urlParams.append("adlayout=" + _data.getAdLayout() + "&");
                urlParams.append("adtype=" + _data.getAdType() + "&");
                urlParams.append("deviceid=" + AppConnection.getDeviceID() + "&");
                urlParams.append("time=" + _data.getTime() + "&");
                urlParams.append("actiontype=" + _data.getActionType() + "&");
                urlParams.append("dt=2&");
                urlParams.append("mac=" + AppConnection.getDeviceMacAddress() + "&");
                // cy and ext are always sent empty here; _data's cy field is not used.
                urlParams.append("cy=&");
                urlParams.append("ext=");
            }
            break;
            case UserInfoData.ACTION_TYPE_ACTION_COUNT:
            {

            }
            break;
        }
        return urlParams.toString();
    }
    /**
     * Makes the request on the calling thread. Returns the check failure,
     * ERROR_CODE_NULL_DATA_REQUEST for null data, checkResponse's code for a non-empty reply, or
     * the connection's responseCode when the reply is null or empty. It never calls actionSucceed,
     * so an init sent this way writes no marker file.
     */
    public static short actionSync(Object _command,UserInfoData _data)
    {
        AppLog.d("ConnectTask", "actionSync-Start");
        short returnValue = AppConnection.ERROR_CODE_INIT;
        //check data
        if (_data!=null && actionCheck(_command,_data)== AppConnection.ERROR_CODE_ACTION_CHECK_FAILED)
        {
            returnValue = AppConnection.ERROR_CODE_ACTION_CHECK_FAILED;
            AppLog.d("ConnectTask", "ERROR_CODE_ACTION_CHECK_FAILED "+ returnValue);
        }
        else
        {
            if(_data==null)
            {
                returnValue = AppConnection.ERROR_CODE_NULL_DATA_REQUEST;
            }
            else {
                AppURLConnection appURLConnection = new AppURLConnection();
                String serverUrl = "https://api.adrecord.example/record.php";
                String urlParams = actionUrlParams(_data);
                System.out.println("action = " + urlParams);
                String response = appURLConnection.connectToURL(serverUrl, urlParams);
                if (response != null && response.length() != 0) {
                    returnValue = checkResponse(response);
                } else {
                    AppLog.w("ConnectTask", "connect error");
                    returnValue = appURLConnection.responseCode;
                }
            }
        }
        return returnValue;
    }
    /**
     * Returns ERROR_CODE_INIT once the task is started, not the outcome of the request. Unlike
     * actionSync there is no null guard, and actionCheck dereferences _data.
     */
    public static short actionASync(Object _command,UserInfoData _data)
    {
        short returnValue = AppConnection.ERROR_CODE_INIT;
        if (actionCheck(_command,_data)== AppConnection.ERROR_CODE_ACTION_CHECK_FAILED)
        {
            returnValue = AppConnection.ERROR_CODE_ACTION_CHECK_FAILED;
        }
        else {
            connectTask = new ConnectActionTask();
            connectTask.setData(_data);
            connectTask.setCommand(_command);
            connectTask.execute();
        }
        return returnValue;
    }
    /**
     * Only AD_INIT has an effect: it writes the marker file holding _data's time, which makes
     * later actionCheck calls block repeat inits. The returned 1 is ignored by its caller.
     */
    private static short actionSucceed(Object _command,UserInfoData _data)
    {
        switch (_data.getActionType()) {
            case UserInfoData.ACTION_TYPE_IMPRESSION:
                break;
            case UserInfoData.ACTION_TYPE_CLICKED:
                break;
            case UserInfoData.ACTION_TYPE_URL_INNER_WEB:
                break;
            case UserInfoData.ACTION_TYPE_AD_INIT:
                if (AppConnection.cacheFolder.length()>0)
                {
                    File readFile = new File(AppConnection.cacheFolder + File.separator + AppConnection.getAppID());
                    if (!readFile.exists())
                    {
                        if (initWriteFile(AppConnection.cacheFolder + File.separator + AppConnection.getAppID(),_data.getTime())==0)
                        {
                            AppLog.d(TAG,"write init file succeed");
                        }
                        else
                        {
                            AppLog.d(TAG,"write init file wrong");
                        }
                    }
                }
                break;
            case UserInfoData.ACTION_TYPE_ACTION_COUNT:
                break;
        }
        return 1;
    }

    /**
     * Has no effect; the caller ignores its result.
     */
    private static short actionFailed(Object _command,UserInfoData _data)
    {
        return 0;
    }
    /**
     * Success means the reply contains "1" anywhere: "1" and "201" succeed, while "0" or "" give
     * ERROR_CODE_WRONG_DATA_FORMAT.
     */
    private static short checkResponse(String response)
    {
        int strIndex = response.indexOf("1");
        return strIndex>=0?AppConnection.ERROR_CODE_SUCCEED:AppConnection.ERROR_CODE_WRONG_DATA_FORMAT;
    }
    /**
     * Background sender created by actionASync. setData and setCommand must be called before
     * execute, because doInBackground reads both fields.
     */
    private static class ConnectActionTask extends AsyncTask<Void, Void, Boolean> {
        private UserInfoData _data;
        private Object _command;
        public void setData(UserInfoData tdata) {
            _data = tdata;
        }
        public void setCommand(Object tcommand) {
            _command = tcommand;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            short returnValue = AppConnection.ERROR_CODE_INIT;
            if(_data==null)
            {
                returnValue = AppConnection.ERROR_CODE_NULL_DATA_REQUEST;
            }
            AppURLConnection appURLConnection = new AppURLConnection();
            String serverUrl = "https://api.adrecord.example/record.php";
            String urlParams = actionUrlParams(_data);
            System.out.println("action = " + urlParams);
            String response = appURLConnection.connectToURL(serverUrl, urlParams);
            // Returns false only when the server replied without a "1". An empty or null reply is
            // logged and still returns true.
            if (response != null && response.length() != 0) {
                returnValue = checkResponse(response);
                if (returnValue == AppConnection.ERROR_CODE_SUCCEED)
                {
                    actionSucceed(_command, _data);
                }
                else
                {
                    actionFailed(_command, _data);
                    return false;
                }
            } else {
                AppLog.w("ConnectTask", "connect error");
            }
            return true;
        }
    }
}
