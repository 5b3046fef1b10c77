/*
 * Loading dialog with a frame animation that counts nested show calls, so each show needs a
 * matching dismiss before the dialog hides. mode 1 stops it from showing, keepShowing blocks
 * dismissal, and a 60-second timer forces it closed; state records how it last closed.
 */
package com.cymetro.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.widget.ImageView;

import com.cymetro.common.R;

public class LoadingDialog extends Dialog {
    private int mode;
    private boolean keepShowing;
    private String tag;
    private Context context;
    private ImageView imageView;
    /**
     * Number of outstanding show calls while the dialog is visible; reset to 1 each time it is
     * freshly shown.
     */
    int showCount = 0;
    // 3 = shown, 2 = dismissed by tag, 1 = dismissed otherwise
    private int state = 0;

    AnimationDrawable animation;
    public LoadingDialog(Context context) {
        super(context, R.style.dialog);
        this.setContentView(R.layout.running_animation_layout);
        this.context = context;
        this.handler = new Handler();
        imageView = (ImageView) findViewById(R.id.iv_waiting_dialog_show);
        animation = (AnimationDrawable) imageView.getBackground();
		this.setCanceledOnTouchOutside(false);
    }
    
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setKeepShowing(boolean keepShowing) {
        this.keepShowing = keepShowing;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void show() {
	try{
        	if(mode == 1)
        		return;
        	if(isShowing()){
        		showCount++;
        	}else{
        		showCount = 1;
        		// Posted to the view's message queue, so the animation starts after this show call
        		// has finished.
        		imageView.post(new Runnable() {
        	        @Override
        	        public void run() {
        	             animation.start();
        	        }
        	    });
                // Only the newest timeout is kept. After 60000 ms it clears keepShowing and calls
                // dismiss, which hides the dialog only if showCount is 1 by then.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        keepShowing = false;
                        LoadingDialog.this.dismiss();
                    }
                }, 60000);
        		super.show();
        		state = 3;
        	}
	   } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void dismissByTag(String tag) {
        // A null or empty tag never matches, so untagged dialogs ignore this call. state is set to
        // 2 before dismiss so that dismiss keeps that value.
        if(this.tag != null && !this.tag.equals("") && this.tag.equals(tag)){
            keepShowing = false;
    	     state = 2;
    	     dismiss();
    	}
    }
    
    
    @Override
    public void dismiss() {
	try {
        	// Example: two show calls give showCount 2; the first dismiss lowers it to 1 and the
        	// dialog stays, and the second hides it. While keepShowing is set on a visible dialog,
        	// calls return without counting.
        	if((isShowing()) && (keepShowing))
        		return;
        	if(showCount > 1)
        		showCount --;
        	else if(isShowing()){
        		showCount --;
        	    	super.dismiss();
        	    	animation.stop();
                    imageView.clearAnimation();;
        		if(state != 2)
        			state = 1;
        	}
	    } catch (Exception e) {
	            e.printStackTrace();
	    }
    }
    
    public int getState(){
    	return state;
    }
    
    Handler handler;
    
}
