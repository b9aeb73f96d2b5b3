/*
 * Holds one ad's state as kept in AppConnection's ad list: its ID, click and image URLs, file type
 * code, view, update flag, layout number and the time of its first recorded click. ActionManager
 * reads and sets lastActionTime to throttle repeat clicks, and the other fields are plain getters
 * and setters.
 */
package com.velbetix.ad.model;

import android.view.View;

public class AdData {
    /**
     * Codes for fileType. They describe the ad's media format and are separate from UserInfoData's
     * AD_TYPE codes, which are sent as adtype.
     */
    public static final short AD_TYPE_NONE = 0;
    public static final short AD_TYPE_GIF = 1;// gif
    public static final short AD_TYPE_BMP = 2;// bmp
    public static final short AD_TYPE_PNG = 3;// png
    public static final short AD_TYPE_JPG = 4;// jpg
    public static final short AD_TYPE_HTML = 5;// html
    private String adID = null;
    private String clickURL = null;
    private String imageURL = null;
    private boolean needUpdated = false;
    private short fileType = AD_TYPE_NONE;
    private View adView = null;
    /**
     * Milliseconds since the epoch, where 0 means no click is recorded yet.
     * ActionManager.actionCheck sets it once, on the first click.
     */
    private long lastActionTime = 0;
    private String layoutNo = "0";
    public void setAdID(String _adID)
    {
        adID = _adID;
    }
    public String getAdID()
    {
        return adID;
    }
    public void setClickURL(String _clickURL)
    {
        clickURL = _clickURL;
    }
    public String getClickURL()
    {
        return clickURL;
    }
    public void setImageURL(String _imageURL)
    {
        imageURL = _imageURL;
    }
    public String getImageURL()
    {
        return imageURL;
    }
    public void setNeedUpdated(boolean _needUpdated)
    {
        needUpdated = _needUpdated;
    }
    public boolean getNeedUpdated()
    {
        return needUpdated;
    }
    public void setFileType(short _fileType)
    {
        fileType = _fileType;
    }
    public short getFileType()
    {
        return fileType;
    }
    public void setAdView(View _adView)
    {
        adView = _adView;
    }
    public View getAdView()
    {
        return adView;
    }
    public void setLastActionTime(long _lastActionTime)
    {
        lastActionTime = _lastActionTime;
    }
    public long getLastActionTime()
    {
        return lastActionTime;
    }
    public void setLayoutNo(String _layoutNo)
    {
        layoutNo = _layoutNo;
    }
    public String getLayoutNo()
    {
        return layoutNo;
    }
}
