/*
 * Stand-in for the Cocos2d-x engine's host activity (org.cocos2dx.lib). The engine itself is not
 * part of this project; this keeps the members the game's Java side uses.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class Cocos2dxActivity extends FragmentActivity {
	protected static Context thisContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisContext = this;
	}

	/** The engine hands the package name to its native side; there is none here. */
	protected void setPackageName(String packageName) {
	}
}
