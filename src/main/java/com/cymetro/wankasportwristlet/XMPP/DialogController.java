/*
 * Routes loading-dialog show, hide and tagged dismissal, plus one fixed toast, through a single
 * Handler, so callers on any thread can ask for them while the dialog work runs on the Handler's
 * thread. Subclasses supply the dialog field. Each message code selects one branch, and every
 * branch except the toast does nothing while the dialog is null.
 */
package com.cymetro.wankasportwristlet.XMPP;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cymetro.common.ui.LoadingDialog;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.ToastUtils;

public  class DialogController {

	protected  LoadingDialog dialog;

	protected final int msgHideDialog = 0x1;
	protected final int msgShowDialog = 0x2;
	protected final int msgText = 0x3;
	protected final int msgToast = 0x4;
	protected  Handler handler;

	protected DialogController() {

		// The no-argument Handler binds to the Looper of the thread running this constructor, so
		// the controller must be built on a thread that has one, such as the main thread.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == msgShowDialog) {


					if (dialog != null) {
						try {
							dialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}


					}
				} else if (msg.what == msgHideDialog) {
					if (dialog != null) {
						try {
							dialog.setKeepShowing(false);
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}  else if (msg.what == msgText) {
					if (dialog != null) {
						try {
							dialog.setKeepShowing(false);
							if (dialog.isShowing()) {
								dialog.dismissByTag((String) msg.obj);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}else if(msg.what == msgToast)
				{
					ToastUtils.showToast(App.getInstance().getApplicationContext(), App.getInstance().getApplicationContext().getString(R.string.wanka_332), 3000);
				}
			};
		};
	}

	/**
	 * Sends msgHideDialog, whose branch clears keep-showing and dismisses the dialog.
	 */
	public  void hideDialog() {

		if (handler != null) {
			handler.sendEmptyMessage(msgHideDialog);
		}
	}

	
	/**
	 * Returns true only when the dialog is in state 1 and already carries the same tag, so the
	 * repeated request is dropped. Otherwise a non-empty tag is queued as msgText, and false is
	 * returned whether or not anything was queued.
	 */
	public boolean showTip(String tag)
	{
		if (handler != null && dialog != null)
		{
			if (!TextUtils.isEmpty(tag))
			{
				if (dialog.getState() == 1 && tag.equals(dialog.getTag()))
				{
					Log.i("rd72", "拦截" + dialog.getTag());
					return true;
				}
				Message msg = Message.obtain();
				msg.obj = tag;
				msg.what = msgText;
				handler.sendMessage(msg);
			}

		}
		return false;
	}


}
