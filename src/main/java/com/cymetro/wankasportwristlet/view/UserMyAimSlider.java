/*
 * A horizontal slider built from a background bar, a progress fill and a draggable thumb, all
 * inflated from one layout. Tapping the bar or dragging the thumb changes the thumb's left margin,
 * clamped to the bar, and stretches the fill to the thumb's centre. The margin is turned into a
 * progress number scaled by value, so value must be set before getProgress or setProgress give
 * meaningful results. When a sender is set, that number is passed to it in a single reused Message
 * on a tap, on release and on cancel.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.bluetooth.MessageListener;

public class UserMyAimSlider extends LinearLayout {
    private ImageView backgroundView, progressView, itemView;
    private int messageWhat;
    private MessageListener sender;
    /**
     * One Message is reused for every notification, so a listener that keeps it will see its obj
     * and what overwritten later.
     */
    private Message message;
    /**
     * Progress reported when the thumb is at the far right; setProgress divides by it.
     */
    private double value;
    private OnTouchListener backgroundTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int[] itemLocation = new int[2];
                    itemView.getLocationOnScreen(itemLocation);
                    int left = itemLocation[0];
                    isDragging = true;
                    float rawX = event.getRawX();
                    // Both positions are screen coordinates, so the thumb's left edge jumps to the
                    // touch point, clamped by moveItemBy.
                    moveItemBy(rawX - left);
                    lastRawX = rawX;
                    if (sender != null) {
                        message.obj = getProgress();
                        message.what = messageWhat;
                        sender.onMessage(message);
                    }
                    break;
                default:
                    break;
            }

            // Returning false means later events of this gesture do not reach this listener,
            // though isDragging stays true.
            return false;
        }
    };
    /**
     * Set on ACTION_DOWN by either listener; thumb MOVE events only shift the thumb while it is
     * true.
     */
    private boolean isDragging = false;
    private Context context;
    private OnTouchListener itemTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isDragging = true;
                    lastRawX = event.getRawX();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    isDragging = false;

                    if (sender != null) {
                        message.obj = getProgress();
                        message.what = messageWhat;
                        sender.onMessage(message);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isDragging) {
                        // Movement since the previous event, so each MOVE shifts the thumb by the
                        // finger's delta rather than to an absolute point.
                        float f = event.getRawX() - lastRawX;
                        moveItemBy(f);
                        lastRawX = event.getRawX();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    isDragging = false;
                    if (sender != null) {
                        message.obj = getProgress();
                        message.what = messageWhat;
                        sender.onMessage(message);
                    }

                    break;
                default:
                    break;
            }
            return true;
        }
    };
    /**
     * Raw screen x of the last handled touch, shared by both listeners.
     */
    private float lastRawX;

    public UserMyAimSlider(Context context) {
        super(context);
        this.context = context;
        message = new Message();
        initViews();
    }

    public UserMyAimSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        message = new Message();
        initViews();
    }

    /**
     * Notifications are sent only after this is called; what is copied into every message.
     */
    public void setMessageSender(MessageListener sender, int what) {
        this.sender = sender;
        this.messageWhat = what;
    }

    public void setIv_background(int resId) {
        this.backgroundView.setBackgroundResource(resId);
    }

    public void setIv_progress(int resId) {
        this.progressView.setBackgroundResource(resId);
    }

    public void setIv_item(int resId) {
        this.itemView.setBackgroundResource(resId);
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.user_aim_item, this);
        backgroundView = (ImageView) findViewById(R.id.iv_background);
        progressView = (ImageView) findViewById(R.id.iv_progress);
        itemView = (ImageView) findViewById(R.id.iv_item);
        itemView.setOnTouchListener(itemTouchListener);
        backgroundView.setOnTouchListener(backgroundTouchListener);
    }

    // Shifts the thumb horizontally within the background and stretches the progress bar to follow it
    private void moveItemBy(float offset) {
        RelativeLayout.LayoutParams itemParams = (RelativeLayout.LayoutParams) itemView.getLayoutParams();

        // Clamped to 0 up to the background width minus the thumb width; with a 300px bar and 40px
        // thumb, margin 10 plus offset 300 becomes 260.
        int nextMarginLeft = (int) (itemParams.leftMargin + offset);
        if (nextMarginLeft < 0) {
            nextMarginLeft = 0;
        } else if (nextMarginLeft > backgroundView.getWidth() - itemView.getWidth()) {
            nextMarginLeft = backgroundView.getWidth() - itemView.getWidth();
        }
        itemParams.leftMargin = nextMarginLeft;
        itemView.setLayoutParams(itemParams);

        RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progressView.getLayoutParams();
        if (nextMarginLeft != 0) {
            // The fill ends at the thumb's centre, using the layout width rather than the measured
            // one: margin 260 with a 40px thumb gives 280.
            progressParams.width = itemParams.width / 2 + nextMarginLeft;
        } else {
            progressParams.width = 0;
        }
        progressView.setLayoutParams(progressParams);
    }

    public int getProgress() {
        RelativeLayout.LayoutParams backgroundLp = (RelativeLayout.LayoutParams) backgroundView.getLayoutParams();
        RelativeLayout.LayoutParams itemLp = (RelativeLayout.LayoutParams) itemView.getLayoutParams();
        // Uses layout-param widths, so both must be exact pixel sizes; margin 130 over a 300 - 40
        // = 260px track with value 10000 gives 5000.
        return (int) (itemLp.leftMargin / (double) (backgroundLp.width - itemLp.width) * value);
    }

    public void setProgress(double progress) {
        RelativeLayout.LayoutParams backgroundLp = (RelativeLayout.LayoutParams) backgroundView.getLayoutParams();
        RelativeLayout.LayoutParams itemLp = (RelativeLayout.LayoutParams) itemView.getLayoutParams();
        RelativeLayout.LayoutParams progressLp = (RelativeLayout.LayoutParams) progressView.getLayoutParams();
        // Inverse of getProgress: progress 5000 with value 10000 on a 260px track gives margin
        // 130.
        itemLp.leftMargin = (int) (progress / value * (backgroundLp.width - itemLp.width));

        if (itemLp.leftMargin > 0) {
            // Progress above value would push the thumb past the bar, so it is held at the right
            // end.
            if (itemLp.leftMargin + itemLp.width >= backgroundLp.width) {
                itemLp.leftMargin = backgroundLp.width - itemLp.width;
            }
            progressLp.width = itemLp.leftMargin + itemLp.width / 2;
        } else {
            // Zero or negative progress puts the thumb at the left edge with an empty fill.
            progressLp.width = 0;
            itemLp.leftMargin = 0;
        }

        itemView.setLayoutParams(itemLp);
        progressView.setLayoutParams(progressLp);
    }
}
