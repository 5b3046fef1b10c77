/*
 * Builds the chart view for a record and a draggable pen overlay whose touch handler shows the
 * time and value under the finger. createRecordView must run before the pen is touched, because it
 * picks the mode and stores the visible time range in public fields that the touch listener reads.
 * That range is in minutes of the day for the first item and in seconds from the sleep record for
 * the others. A touch x is mapped linearly from the view width onto that range, and the chart view
 * is asked for the bar value or the sleep segment at that x.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymetro.common.util.TimeUtils;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.DaySportData;
import com.cymetro.wankasportwristlet.model.SleepRecord;
import com.cymetro.wankasportwristlet.model.SortableItem;

import java.util.Calendar;

/**
 * 创建笔和记录view
 */
public class PenRecordFactory {
    public SleepTimelineView stepView;
    public ValueBarChartView minuteView;
    public boolean stepMode;
    /**
     * Time span covered by the chart width; its unit depends on stepMode, minutes since midnight
     * when false and record seconds when true.
     */
    public int rangeStart, rangeEnd, rangeLength;

    public View createRecordView(Context context, SortableItem data, int index, int width, int height) {
        // Index 0 is cast to DaySportData and drawn as a bar chart; any other index is cast to
        // SleepRecord, so a mismatched item type throws ClassCastException.
        if (index == 0) {
            stepMode = false;
            DaySportData hourStepData = (DaySportData) data;
            // For example, 06:30 to 22:00 gives rangeStart 390, rangeEnd 1320 and rangeLength 930.
            rangeStart = hourStepData.getStartHour() * 60 + hourStepData.getStartMin();
            rangeEnd = hourStepData.getEndHour() * 60 + hourStepData.getEndMin();
            rangeLength = rangeEnd - rangeStart;
            minuteView = new ValueBarChartView(context, hourStepData, width, height);
            return minuteView;
        } else {
            stepMode = true;
            SleepRecord sleepRecord = (SleepRecord) data;
            rangeStart = sleepRecord.getStartSeconds();
            rangeEnd = sleepRecord.getEndSeconds();
            rangeLength = rangeEnd - rangeStart;
            stepView = new SleepTimelineView(context, sleepRecord, width, height);
            return stepView;
        }
    }

    public View createPenView(Context context, View v) {
        // Every pen shares one listener that reads this factory's current mode and range, so the
        // latest createRecordView call decides what all pens display.
        View pen = LayoutInflater.from(context).inflate(R.layout.pen, null);
        pen.setOnTouchListener(touchListener);
        return pen;
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            View pen = v.findViewById(R.id.rl_pen_record);
            ImageView tvPenImage = (ImageView) v.findViewById(R.id.tv_pen_image);
            RelativeLayout.LayoutParams layoutParams;
            AbsoluteLayout.LayoutParams absLayoutParams;
            absLayoutParams = (AbsoluteLayout.LayoutParams) pen.getLayoutParams();
            // Touch x minus half the pen width; a touch at 200 with a 60px pen gives 170, and
            // adding the starting margin of 30 puts the marker at 200.
            int leftValue = (int) (event.getX() - pen.getWidth() / 2);
            layoutParams = (RelativeLayout.LayoutParams) tvPenImage.getLayoutParams();
            layoutParams.leftMargin = pen.getWidth() / 2;
            // The pen container stays at x=0, and only the inner marker image moves. In every
            // branch the marker margin equals the touch x.
            if (leftValue <= v.getWidth() - pen.getWidth() && leftValue >= 0) {
                absLayoutParams.x = 0;//位置不变
                layoutParams.leftMargin += leftValue;
            } else if (leftValue < 0) {
                absLayoutParams.x = 0;//位置不变
                layoutParams.leftMargin += leftValue;
            } else if (leftValue > v.getWidth() - pen.getWidth()) {
                absLayoutParams.x = 0;//位置不变
                layoutParams.leftMargin += leftValue;
            }
            tvPenImage.setLayoutParams(layoutParams);
            TextView tvPenRecord;
            TextView tvBu;
            TextView tvPenSteps;
            tvPenRecord = (TextView) v.findViewById(R.id.tv_pen_record);
            tvPenSteps = (TextView) v.findViewById(R.id.tv_pen_steps);
            tvBu = (TextView) v.findViewById(R.id.tv_bu);
            Log.d("rd65","hour1");
            if (stepMode) {
                float eventX = event.getX();
                // Segment codes 0 and 2 share the qianshui label, 3 shows shenshui, 1 shows
                // qingxing, and any other code clears the text.
                int segmentAt = stepView.getSegmentTypeAt(eventX);
                tvBu.setVisibility(View.GONE);
                if (segmentAt == 2 || segmentAt == 0)
                    tvPenSteps.setText(App.getInstance().getString(R.string.qianshui));
                else if (segmentAt == 3)
                    tvPenSteps.setText(App.getInstance().getString(R.string.shenshui));
                else if (segmentAt == 1)
                    tvPenSteps.setText(App.getInstance().getString(R.string.qingxing));
                else tvPenSteps.setText("");
                // A fraction of the width, not minutes: x 150 on a 600px view gives 0.25, so a
                // 28800-second record maps to its start plus 7200 seconds.
                float timeMinute = eventX / v.getWidth();
                long seconds = (long) ((double) timeMinute * rangeLength + rangeStart);
                Calendar instance = Calendar.getInstance();
                // The seconds are treated as epoch seconds and shown as hour and minute in the
                // device's default time zone.
                instance.setTimeInMillis(seconds * 1000);
                Log.d("rd65", "hour = " + instance.get(Calendar.MINUTE) + " x=" + event.getX() + " width =" + v.getWidth() + " timeMinute" + timeMinute);
                tvPenRecord.setText(TimeUtils.padTwoDigits(instance.get(Calendar.HOUR_OF_DAY)) + ":" + TimeUtils.padTwoDigits(instance.get(Calendar.MINUTE)));
            } else {
                float eventX = event.getX();
                tvPenSteps.setText("" + minuteView.getValueAt(eventX));
                // The multiply and divide by 100 cancel out; x 300 of 600 with range 390 to 1320
                // gives 390 + 465 = 855 minutes, shown as 14:15.
                float hour = (event.getX() / v.getWidth() * 100) / 100 * rangeLength + rangeStart;
                int minute = (int) (hour / 60);
                // Here minute holds the hour part and i holds the minutes.
                int i = (int) ((hour) % 60);
                tvPenRecord.setText(TimeUtils.padTwoDigits(minute) + ":" + TimeUtils.padTwoDigits(i));
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
                    // -1 is MATCH_PARENT, so the pen view stretches to its parent's height while
                    // pressed.
                    params.height = -1;
                    v.setLayoutParams(params);
                    break;
                case MotionEvent.ACTION_UP:
                    pen.setVisibility(View.INVISIBLE);
                    AbsoluteLayout.LayoutParams params1 = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
                    // Fixes the height at its current pixel height instead of MATCH_PARENT.
                    params1.height = v.getHeight();
                    v.setLayoutParams(params1);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The pen marker becomes visible only once the finger moves, and ACTION_UP
                    // hides it again.
                    pen.setVisibility(View.VISIBLE);
            }
            // Consuming every event keeps the MOVE and UP events of the gesture coming to this
            // listener.
            return true;
        }
    };

}
