/*
 * Checks the self-update flow the game starts with a handler message. After the player accepts the
 * confirmation, the activity reads a version file from the StubServer and compares versions. It
 * then either downloads the package and hands it to the installer, or shows a toast. Each test
 * serves its own files, drives the flow through updateNow and waits for an outcome with Await,
 * which keeps idling the main looper while other threads work.
 */
package com.zenranex.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zenranex.ymz.simple.cht.GameActivity;
import com.zenranex.ymz.simple.cht.R;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class UpdateSelfTest {
	private StubServer server;
	private GameActivity activity;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	/** The game asks to update and the player says yes; returns when the update has ended. */
	private void updateNow(BooleanSupplier ended) throws InterruptedException {
		// The message goes through the activity's handler, so the dialog exists only after the
		// main looper is idled.
		activity.handler.sendEmptyMessage(UiMsg.MT_ASK_UPDATE);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.mt_ask_update), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The condition is polled until true; if it never becomes true before the 10 s limit, the
		// test fails.
		Await.until(ended);
	}

	@Test
	public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		// The version file holds a version number on one line and the package address on the next.
		// Version 2 counts as newer, while 1 in the next test counts as the same.
		server.put("/ymz/version.txt", "2\nhttp://update.example/ymz/game.apk\n".getBytes("UTF-8"));
		server.put("/ymz/game.apk", new byte[100000]);
		updateNow(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the saved file, which holds all 100000 bytes served.
		assertEquals(100000, new File(install.getData().getPath()).length());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress dialog's last message shows 100 percent, and the dialog is closed once the
		// download ends.
		assertEquals(activity.getString(R.string.mt_dlprogress_update, 100), shadowOf(progress).getMessage());
		assertFalse(progress.isShowing());
	}

	@Test
	public void theSameVersionIsNoUpdate() throws Exception {
		server.put("/ymz/version.txt", "1\nhttp://update.example/ymz/game.apk\n".getBytes("UTF-8"));
		updateNow(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.mt_no_update), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aServerThatDoesNotAnswerFailsTheUpdate() throws Exception {
		// With the server stopped, the version fetch cannot succeed, and the flow ends in the
		// failure toast.
		StubServer.stop();
		updateNow(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.mt_dlfail_update), ShadowToast.getTextOfLatestToast());
	}
}
