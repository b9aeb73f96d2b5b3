/*
 * On initOther, builds a main-looper handler that turns UiMsg codes into dialogs and toasts, then
 * hands that handler to NetworkInf for its WLAN check. The messages cover the quit and update
 * questions, a progress dialog reused across the check and download steps, and a closing toast for
 * each update outcome. The progress dialog is the only state the messages share: it is created on
 * first use and dropped when a result arrives.
 */
package com.zenranex.ymz.simple.cht;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.zenranex.comm.MyActivity;
import com.zenranex.comm.NetworkInf;
import com.zenranex.comm.UiMsg;

/**
 * The game's activity: MyActivity's views, the WLAN check, and the handler that shows what the
 * game and the self-update send.
 */
public class GameActivity extends MyActivity {
	private ProgressDialog progress = null;

	@Override
	protected void initOther() {
		// Binding to the main looper lets background threads post these codes while the dialogs
		// are touched only on the UI thread.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UiMsg.TIP2:
					ask(R.string.quit_game, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					break;
				case UiMsg.MT_ASK_UPDATE:
					ask(R.string.mt_ask_update, updateOcl);
					break;
				case UiMsg.MT_CHECK_UPDATE:
					showProgress(getString(R.string.mt_check_update));
					break;
				case UiMsg.MT_DLPROGRESS_UPDATE:
					// arg1 carries the download percentage, which is formatted into the string
					// resource.
					showProgress(getString(R.string.mt_dlprogress_update, msg.arg1));
					break;
				case UiMsg.MT_DLFINISH_UPDATE:
					// Zero makes showResult only close the progress, with no toast.
					showResult(0);
					break;
				case UiMsg.MT_NO_UPDATE:
					showResult(R.string.mt_no_update);
					break;
				case UiMsg.MT_NOSPACE_UPDATE:
					showResult(R.string.mt_nospace_update);
					break;
				case UiMsg.MT_DLFAIL_UPDATE:
					showResult(R.string.mt_dlfail_update);
					break;
				}
			}
		};
		new NetworkInf(this, handler).checkMacAddress();
	}

	private void ask(int message, DialogInterface.OnClickListener ok) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, ok)
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	private void showProgress(String message) {
		if (progress == null) {
			progress = new ProgressDialog(this);
			progress.setCancelable(false);
		}
		progress.setMessage(message);
		progress.show();
	}

	/** Closes the progress and shows the outcome, if there is one to tell. */
	private void showResult(int message) {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		if (message != 0) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
}
