package com.zenranex.ymz.simple.cht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	@Test
	public void startsFromTheLauncherAndQuitsOnBack() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The manifest's launcher entry must be GameActivity.
		assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, launch).setup();
		GameActivity activity = controller.get();

		FrameLayout frame = (FrameLayout) activity.findViewById(android.R.id.content);
		FrameLayout content = (FrameLayout) frame.getChildAt(0);
		// The edit box comes first and the GL view second in the content frame, and the GL view
		// types into that box.
		Cocos2dxEditText edit = (Cocos2dxEditText) content.getChildAt(0);
		Cocos2dxGLSurfaceView gl = (Cocos2dxGLSurfaceView) content.getChildAt(1);
		assertNotNull(gl.getCocos2dxRenderer());
		assertSame(edit, gl.getTextField());

		controller.pause().resume();
		// A single pause must reach the GL view exactly once.
		assertEquals(1, ShadowLog.getLogsForTag("Cocos2dxGLSurfaceView").stream().filter(l -> l.msg.equals("onPause")).count());
		assertTrue(ShadowLog.getLogsForTag("TalkingData").stream().anyMatch(l -> l.msg.startsWith("onPause")));

		AlertDialog quit = pressBack(activity);
		assertEquals(activity.getString(R.string.quit_game), shadowOf(quit).getMessage());
		assertFalse(activity.isFinishing());
		// The negative answer closes the dialog and the game keeps running; only the positive one
		// finishes the activity.
		quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(quit.isShowing());
		assertFalse(activity.isFinishing());

		pressBack(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/** Presses back as a player does, through the activity's window, down then up. */
	private static AlertDialog pressBack(GameActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The up event is sent too, so a handler that acts on either half of the press sees it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(quit.isShowing());
		return quit;
	}
}
