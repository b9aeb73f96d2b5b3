/*
 * Stand-in for the Cocos2d-x engine's GL view. It keeps its renderer and text field; no GL thread
 * runs here, so pause and resume are only logged.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private static final String TAG = "Cocos2dxGLSurfaceView";
	private Cocos2dxRenderer renderer;
	private Cocos2dxEditText textField;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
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
		Log.d(TAG, "onPause");
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
	}

	/** The engine takes every touch it is handed. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
