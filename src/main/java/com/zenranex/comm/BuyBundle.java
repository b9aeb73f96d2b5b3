package com.zenranex.comm;

import android.os.Bundle;

/**
 * 使用BuyBundle对象作为查询参数
 * 支付支付结果返回后，会调用到java层的回调函数，请继承BuyItemResultListener实现回调接口，完成后可以直接使用sdk
 */
public class BuyBundle {
    //游戏id号
    public String gameId;

    //用户id
    public String userId;

    //用户token
    public String accessToken;

    //校验串
    public String mac;

    //充值金额
    public double productPrice;

    //充值数量，如：钻石数量，点卷数量，月卡天数等
    public int productNumber;

    //服务器id
    public String serverId;

    //服务器名称
    public String serverName;

    //商品id
    public String productId;

    //商品名称，显示在支付界面里的商品名称
    public String productName;

    //平台账号
    public String userName;

    //昵称
    public String nickName;

    //支付地址
    public String payUrl;

    //平台UIN
    public String platformUIN;

    //其他
    public Bundle extra;
}
