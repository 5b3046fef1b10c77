/*
 * Shows a resource-based alert dialog from any context by starting an activity that exists only to
 * host it. launch packs the title and message ids, the button-label ids and a serializable click
 * listener into intent extras, and onCreate rebuilds the dialog from them through DialogHelper.
 * Any dismissal of the dialog finishes the activity. The nested listeners send the positive button
 * to the bind screen for QQ Health (thridParty 1) or WeChat (thridParty 2), and the WeChat one
 * also clears the stored union id on cancel.
 */
package com.cymetro.wankasportwristlet.activity.thrid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.api.b.WeChatCallbackHub;
import com.cymetro.wankasportwristlet.util.DialogHelper;

import java.io.Serializable;

public class AlertDialogActivity extends FragmentActivity implements DialogInterface.OnDismissListener {

	private AlertDialog dialog;

	/**
	 * Serializable so an instance can travel as an intent extra; the empty onClick makes every
	 * button a no-op unless a subclass overrides it.
	 */
	public static class BaseDialogListener implements DialogInterface.OnClickListener, Serializable {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}

	/**
	 * Started from the application context, which has no task of its own, so
	 * FLAG_ACTIVITY_NEW_TASK is required; layoutId is stored under "title" and used as the dialog
	 * title, and passing no button ids yields an empty array.
	 */
	public static void launch(int layoutId, int descId, BaseDialogListener listener, int... bottonStrs) {
		App.getInstance().startActivity(
				new Intent(App.getInstance(), AlertDialogActivity.class).putExtra("title", layoutId).putExtra("msg",
						descId).putExtra("listener", listener).putExtra("buttonStrs", bottonStrs).setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialog = DialogHelper.buildDialogByRes(
				this,
				getIntent().getIntExtra("title", -1),
				getIntent().getIntExtra("msg", -1),
				(DialogInterface.OnClickListener) (getIntent().getSerializableExtra("listener")),
				getIntent().getIntArrayExtra("buttonStrs")
		);
		dialog.show();
		// Once the dialog is dismissed by any button or by back, onDismiss finishes this activity
		// so no empty screen is left behind.
		dialog.setOnDismissListener(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Covers the activity being destroyed while the dialog is still up, closing it so its
		// window is not leaked.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public static class QqHealthDialogListener extends BaseDialogListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Context context = ((Dialog) dialog).getContext();
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE: // Next
				// showNextPager false makes QqHealthFragment skip its intro page and go straight
				// to the bind state.
				context.startActivity(new Intent(context, ThridPartyOAuthActivity.class).putExtra(
						"showNextPager", false).putExtra("thridParty", 1));
				break;
			}
		}
	}

	public static class WeChatDialogListener extends BaseDialogListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Context context = ((Dialog) dialog).getContext();
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE: // Next
				context.startActivity(new Intent(context, ThridPartyOAuthActivity.class).putExtra("thridParty",
						2));
				break;
			case AlertDialog.BUTTON_NEGATIVE: // Cancel
				// An empty union id makes WeChatFragment treat the user as logged out and show its
				// login state.
				WeChatCallbackHub.setUnionId("");
				break;
			}
		}
	}
}
