/*
 * Stand-in for the TalkingData game analytics service's charge records: each call is logged.
 */
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAVirtualCurrency {
	public static void onChargeSuccess(String orderId) {
		Log.i(TalkingDataGA.TAG, "onChargeSuccess " + orderId);
	}
}
