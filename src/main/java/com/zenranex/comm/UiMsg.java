/*
 * Integer message codes sent through an Android Handler between the game and native UI code; TIP2
 * is the one sent when the back key is pressed. Every value shown is distinct, which a receiver
 * that switches on these codes depends on.
 */
package com.zenranex.comm;

public class UiMsg {
	public static final int TIP1 =160;
	public static final int TIP2 =161;

    public static final int WIFIERROR =177;
    public static final int LOGIN_OVERTIME =178;
    public static final int FU_KUAN=179;
	public static final int MAIL_WINDOW = 176;
    public static final int NETWORKERROR =193;

	public static final int LOGIN_PLATFORM	= 2561;
    public static final int BUY_ITEM = 2562;
    public static final int BUY_CARD = 2563;

    public static final int SHOW_MAP_VIEW = 4353;
    public static final int HIDE_MAP_VIEW = 4354;
    public static final int INIT_MAP_VIEW = 4355;
    public static final int CLEAR_MAP_VIEW = 4356;

    public static final int FACEBOOK_LOGIN = 4357;
    public static final int FACEBOOK_LOGINOUT = 4358;
    public static final int FACEBOOK_BIND = 4359;
    public static final int FACEBOOK_GET_LOCAL_INFO = 4360;
    public static final int FACEBOOK_SHARE_STORY = 4361;
    public static final int FACEBOOK_REQUEST_FRIEND_INFO = 4368;

	//自己更新
	public static final int MT_ASK_UPDATE	= 3840;
	public static final int MT_CHECK_UPDATE	= 3841;
	public static final int MT_NO_UPDATE	= 3842;
	public static final int MT_NOSPACE_UPDATE	= 3843;
	public static final int MT_DLPROGRESS_UPDATE	= 3844;
	public static final int MT_DLFINISH_UPDATE	= 3845;
	public static final int MT_DLFAIL_UPDATE	= 3846;
}
