/*
 * Dialog with an animated indicator and an optional message; its timeouts only notify the Callback
 * and do not close the dialog. showMessage clears earlier timers before scheduling a new one,
 * while showWithTimeout adds a timer on top of any pending ones, and dismiss cancels all of them.
 * Back closes it and reports onCancel unless blockBack was set.
 */
package com.cymetro.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.common.R;

public class WaitingDialog extends Dialog {
    private boolean blockBack;
    private Callback callback;
    private AnimationDrawable animation;
    private final ImageView imageView;
    private final TextView messageView;

    public WaitingDialog(Context context, boolean blockBack, String msg, Callback callback) {
        super(context, R.style.dialog_with_alpha);
        this.blockBack = blockBack;
        this.callback = callback;
        this.setContentView(R.layout.running_animation_layout);
        imageView = (ImageView) this.findViewById(R.id.iv_waiting_dialog_show);
        messageView = (TextView) this.findViewById(R.id.text);
        if (!TextUtils.isEmpty(msg)) {
            messageView.setText(msg);
        }
        this.setCanceledOnTouchOutside(false);
        handler = new Handler();
    }

    @Override
    public void show() {
        super.show();
        // Fetched after super.show, so if show never ran, animation is still null and dismiss
        // skips stopping it.
        animation = (AnimationDrawable) imageView.getBackground();
        animation.start();
    }

    public void showWithTimeout(int timeoutSeconds) {
        show();
        scheduleDismiss(timeoutSeconds);
    }

    public void showMessage(String message, int timeoutSeconds) {
        if (!isShowing()) {
            show();
        }
        messageView.setText(message);
        handler.removeCallbacksAndMessages(null);
        scheduleDismiss(timeoutSeconds);
    }

    /**
     * Seconds become milliseconds, so 5 becomes 5000. The runnable only calls onTimeout and leaves
     * dismissal to the callback.
     */
    private void scheduleDismiss(int timeout) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onTimeout();
                }
            }
        }, timeout * 1000);
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (animation != null) {
            animation.stop();
        }
        handler.removeCallbacksAndMessages(null);
    }

    Handler handler;

    @Override
    public void onBackPressed() {
        // With blockBack set, the key is ignored entirely and onCancel never fires.
        if (!blockBack){
            super.onBackPressed();
            if (callback != null) {
                callback.onCancel(this);
            }
        }
    }

    public interface Callback {
        void onTimeout();

        void onCancel(WaitingDialog dialog);
    }
}
