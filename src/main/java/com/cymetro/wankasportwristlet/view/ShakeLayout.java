/*
 * Wraps a seek bar that picks a count in a min..max range, shifting the bar's zero-based progress
 * by the minimum so callers see real values. setRange must run first, since every conversion uses
 * minValue. After that, drags update the current-count label live, and a registered
 * ProgressCallback gets the final value when the touch ends.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.HtmlFormatter;
import com.cymetro.wankasportwristlet.util.ViewUtils;

public class ShakeLayout extends FrameLayout implements
        SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private TextView currTimesView;
    private TextView totalTimeView;
    private int minValue;
    private int maxValue;
    private int totalTimes;

    public ShakeLayout(Context context) {
        super(context);
        initViews();
    }

    public ShakeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ShakeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.shake_layout, this);
        seekBar = (SeekBar) ViewUtils.findView(this, R.id.shake_seekbar);
        currTimesView = (TextView) ViewUtils.findView(this, R.id.shake_tv_curr_times);
        totalTimeView = (TextView) ViewUtils.findView(this, R.id.shake_tv_total_time);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Maps the range onto the bar's 0-based scale. Example: min 5, max 20 and default 8 give a bar
     * max of 15 and progress 3, which getProgress turns back into 8.
     */
    public void setRange(int min, int max, int total, int defaultValue) {
        minValue = min;
        maxValue = max;
        totalTimes = total;
        seekBar.setMax(maxValue - minValue);
        totalTimeView.setText(HtmlFormatter.formatHtml(R.string.shake_total_times, maxValue));
        currTimesView.setText(HtmlFormatter.formatHtml(R.string.shake_curr_times, minValue, totalTimes));
        // Set last so the bar max and labels are in place first; if the progress changes,
        // onProgressChanged rewrites the current label.
        seekBar.setProgress(defaultValue - min);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Fires for drags and for programmatic changes alike, adding minValue back to the raw bar
        // position.
        currTimesView.setText(HtmlFormatter.formatHtml(R.string.shake_curr_times,minValue + progress, totalTimes));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(callback != null){
            // Reports only when the finger lifts, passing the offset value rather than the raw bar
            // position.
            callback.onProgressStop(seekBar, getProgress());
        }
    }

    public interface ProgressCallback{
        public void onProgressStop(SeekBar seekBar, int progress);
    }

    private ProgressCallback callback;

    public int getProgress() {
        return seekBar.getProgress() + minValue;
    }

    public void setCallback(ProgressCallback callback){
        this.callback = callback;
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress - minValue);
        // Writes the label directly because setting the same progress again does not fire
        // onProgressChanged.
        currTimesView.setText(HtmlFormatter.formatHtml(R.string.shake_curr_times, progress, totalTimes));
    }

    public void setShow(boolean show){
        setVisibility(show ? VISIBLE : GONE);
    }

}
