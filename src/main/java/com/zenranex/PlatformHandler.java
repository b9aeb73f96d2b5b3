package com.zenranex;

/**
 * JNI bridge between the Java side and the game's native code (libgame.so).
 */
public class PlatformHandler {
	static {
		// The library loads with the class, so a missing libgame.so fails at the first use of this
		// class, before any native call.
		System.loadLibrary("game");
	}

	/**
	 * Hands the outcome of a payment to the game; result is 1 for paid and 0 otherwise.
	 */
	public static native void UniPayAsynResultCB(String order, String productId, int result);

	/**
	 * Asks the game for the address of the pay page for this product and order.
	 */
	public static native String getZenranexPayUrl(String productId, String order);

	public static native void setMyLoc(double la, double lo, boolean located);

	public static native void showUserInfo(int userId);

	public static native void getSelectNearbyUser(double la, double lo);
}
