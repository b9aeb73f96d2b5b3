/*
 * Carries one action to be recorded. ActionManager.actionUrlParams copies its app ID, ad ID, time,
 * layout, action type, ad type and content into the query string, and actionCheck switches on its
 * action type. The user ID, cy, lon and lat are stored but not read by ActionManager.
 */
package com.velbetix.ad.model;

public class UserInfoData {

    /**
     * Action codes that ActionManager switches on. Any other value, including the default 0, gets
     * no checks and a query string of just "?".
     */
    public static final short ACTION_TYPE_IMPRESSION = 1;
    public static final short ACTION_TYPE_CLICKED = 2;
    public static final short ACTION_TYPE_URL_INNER_WEB = 3;
    public static final short ACTION_TYPE_AD_INIT = 4;
    public static final short ACTION_TYPE_ACTION_COUNT = 5;

    /**
     * Ad kind codes, sent as the adtype parameter.
     */
    public static final short AD_TYPE_BANNER = 1;
    public static final short AD_TYPE_CRAZY_AD = 2;
    public static final short AD_TYPE_OTHER = 3;

    private String appID = null;
    private String adID = null;
    private String userID = null;
    private String cy = null;
    /**
     * Sent unchanged as the time parameter, and for AD_INIT also written into the init marker
     * file. It must not be null there, or the write throws.
     */
    private String time = null;
    private String lon = null;
    private String lat = null;
    /**
     * URL-encoded and sent only for URL_INNER_WEB actions, where it must not be null.
     */
    private String content = null;
    private String adLayout = "0";
    private short actionType = 0; //for 1:impression; 2:clicked;
    private short adType = 0;//for  1:BANNER; 2:CRAZY_AD; 3:OTHER;
    public void setAppID(String _appID)
    {
        appID = _appID;
    }
    public String getAppID()
    {
        return appID;
    }
    public void setAdID(String _adID)
    {
        adID = _adID;
    }
    public String getAdID()
    {
        return adID;
    }
    public void setUserID(String _userID)
    {
        userID = _userID;
    }
    public String getUserID()
    {
        return userID;
    }
    public void setCY(String _cy)
    {
        cy = _cy;
    }
    public String getCY()
    {
        return cy;
    }
    public void setTime(String _time)
    {
        time = _time;
    }
    public String getTime()
    {
        return time;
    }
    public void setLon(String _lon)
    {
        lon = _lon;
    }
    public String getLon()
    {
        return lon;
    }
    public void setLat(String _lat)
    {
        lat = _lat;
    }
    public String getLat()
    {
        return lat;
    }

    public void setActionType(short _actionType)
    {
        actionType = _actionType;
    }
    public short getActionType()
    {
        return actionType;
    }
    public void setAdType(short _adType)
    {
        adType = _adType;
    }
    public short getAdType()
    {
        return adType;
    }
    public void setContent(String _content)
    {
        content = _content;
    }
    public String getContent()
    {
        return content;
    }
    public void setAdLayout(String _adLayout)
    {
        adLayout = _adLayout;
    }
    public String getAdLayout()
    {
        return adLayout;
    }
}
