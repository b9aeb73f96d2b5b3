/*
 * Callback that receives the outcome of a purchase for one product.
 */
package com.zenranex.comm;

public interface BuyItemResultListener {
    public void onBuyItemResult(boolean bWin, String productId, String result);
}
