/*
 * Stand-in for the Cocos2d-x engine's GL view. It keeps its renderer and text field; no GL thread
 * runs here, so pause and resume are only logged. As the engine's view does for the game, it is
 * focusable in touch mode, takes the focus when resumed and takes the back key, so keys reach the
 * game.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private static final String TAG = "Cocos2dxGLSurfaceView";
	private Cocos2dxRenderer renderer;
	private Cocos2dxEditText textField;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		setFocusableInTouchMode(true);
	}

	public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
		this.renderer = renderer;
	}

	public void setTextField(Cocos2dxEditText textField) {
		this.textField = textField;
	}

	public Cocos2dxRenderer getCocos2dxRenderer() {
		return renderer;
	}

	public Cocos2dxEditText getTextField() {
		return textField;
	}

	@Override
	public void onPause() {
		// Skips super: no renderer is set, so GLSurfaceView has no GL thread to pause.
		Log.d(TAG, "onPause");
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		requestFocus();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/** The engine takes every touch it is handed. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
