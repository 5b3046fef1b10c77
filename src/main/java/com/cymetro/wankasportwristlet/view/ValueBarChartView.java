/*
 * Draws a day's step records as vertical bars in a time window that runs from the day data's start
 * minute to its end minute, inclusive. The constructor merges the records through SportUtils and
 * finds the largest step count. Bars are scaled to that maximum and shaded by which third of it
 * they fall in. A window under 60 minutes places bars in fixed per-minute slots, stepping by the
 * gap to the previous sample. A longer window places each bar by its minutes after the first
 * sample. Each bar's x range is stored on its record so getValueAt can map a touch back to a step
 * count.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.DaySportData;
import com.cymetro.wankasportwristlet.model.SportRecord;
import com.cymetro.wankasportwristlet.util.SportUtils;

import java.util.List;

public class ValueBarChartView extends View
{
  List<SportRecord> samples;
  private int totalMinutes;
  /**
   * With ratio 1, barArea is the whole width and gapArea is zero, so every gap term in onDraw adds
   * nothing unless this changes.
   */
  private float ratio = 1f;
  private float barArea;
  private float gapArea;
  private float padding;

  private int width;

  private int height;

  /**
   * This holds the largest step count among the merged samples and stays 0 when there are none.
   */
  private int maxValue;

  public ValueBarChartView(Context context, DaySportData dayData, int height, int width)
  {
    super(context);
    if (width > 0)
    {
      this.width = width;
    }
    else
    {
      // Without a given width, the chart uses 90% of the screen width.
      this.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);
    }
    this.padding = AppConfig.dpToPx(context, 5f);
    this.height = height;
    this.barArea = this.width * this.ratio;
    this.gapArea = this.width - this.barArea;
    int startTime = dayData.getStartHour() * 60 + dayData.getStartMin();
    int endTime = dayData.getEndHour() * 60 + dayData.getEndMin();
    // The +1 makes the window inclusive. For example, 08:00 to 08:29 is 480 to 509, which gives 30
    // minutes.
    totalMinutes = endTime - startTime + 1;

    samples = SportUtils.mergeSportRecords(dayData);
    for (int i = 0; i < samples.size(); i++)
    {
      maxValue = maxValue < samples.get(i).getSteps() ? samples.get(i).getSteps() : maxValue;
    }
  }

  /**
   * This returns the steps of the first bar whose stored range holds touchX, or 0 when none does
   * or before the first draw.
   */
  public int getValueAt(float touchX)
  {
    int value = 0;
    for (SportRecord sample : samples)
    {
      if (sample.inRange(touchX))
      {
        value = sample.getSteps();
        break;
      }
    }
    return value;
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    Paint paint = new Paint();
    paint.setColor(getResources().getColor(R.color.white));
    paint.setAntiAlias(true);
    paint.setStrokeWidth(5f);

    if (totalMinutes < 60)
    {
      // Each minute gets an equal slot. For example, a 30-minute window on 900 pixels gives
      // 30-pixel slots.
      float rectWidth = barArea / totalMinutes;
      float gap;
      // A one-minute window would make totalMinutes-1 zero, so the divisor is kept at 1.
      if (totalMinutes == 1)
      {
        gap = gapArea / (float) 1;
      }
      else
      {
        gap = gapArea / (float)(totalMinutes - 1);
      }

      float startX = 0f;
      float endX = startX + rectWidth;
      int tag;
      for (int i = 0; i<samples.size(); i++)
      {
        //获取前后差值
        if (i == 0)
        {
          tag = 0;
        }
        else
        {
          int endHour = samples.get(i - 1).getHour() * 60 + samples.get(i - 1).getMinute();
          int startHour = samples.get(i).getHour() * 60 + samples.get(i).getMinute();
          tag = startHour - endHour;
        }
        //按相差的分钟数移动x轴位置
        if (i != 0)
        {
          // The x position advances by the minute gap times the slot width. For example, samples
          // at 08:02 and 08:05 give tag 3, so x moves 90 pixels at 30 per slot. The first sample
          // always sits at x 0, not at its offset from the window start.
          startX = startX + (tag) * (rectWidth + gap);
          endX = startX + rectWidth;
        }

        int steps = samples.get(i).getSteps();
        // This local ratio is each bar's share of the maximum, so the largest sample fills the
        // full height.
        float ratio = ((float) steps / (float) maxValue);
        float rectHeight = height * ratio;


        // The thresholds use integer division. With a maximum of 100 they are 66 and 33, so 70
        // steps gets the 80% shade, 50 gets 60% and 20 gets 30%.
        if (steps > (maxValue / 3 * 2))
        {
          paint.setColor(getResources().getColor(R.color.white_80percent));
        }
        else if (steps > (maxValue / 3))
        {
          paint.setColor(getResources().getColor(R.color.white_60percent));
        }
        else
        {
          paint.setColor(getResources().getColor(R.color.white_30percent));
        }

        // The bar covers 90% of its slot, leaving the rest as visible spacing. The stored range
        // below uses the same right edge, so touches match what is drawn.
        canvas.drawRect(
                startX,
                height - rectHeight,
                (float) (startX + (0.9) * (endX - startX)),
                height,
                paint);

        samples.get(i).setRangeMin(startX);
        samples.get(i).setRangeMax((float) (startX + (0.9) * (endX - startX)));

        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(
                endX,
                0f,
                endX + gap,
                height,
                paint);
      }
    }
    else
    {
      // rectWidth is pixels per minute, while barWidth is fixed at barArea/120 whatever the window
      // length. For example, with 900 pixels and a 720-minute window, bars are 7.5 pixels wide and
      // start 1.25 pixels apart per minute.
      float rectWidth = barArea / totalMinutes;
      float gap = gapArea / (float) 60;
      float barWidth = barArea / 120;
      int tag;
      for (int i = 0; i != samples.size(); i++)
      {
        //与第一个数据的差值
        if (i == 0)
        {
          tag = 0;
        }
        else
        {
          // Offsets are measured from the first sample, not from the window start. For example, if
          // the first sample is at 07:00, one at 09:30 gets tag 150, which is 187.5 pixels at 1.25
          // per minute.
          int endHour = samples.get(0).getHour() * 60 + samples.get(0).getMinute();
          int startHour = samples.get(i).getHour() * 60 + samples.get(i).getMinute();
          tag = (startHour - endHour);
        }
        int steps = samples.get(i).getSteps();
        float ratio = ((float) steps / (float) maxValue);
        float rectHeight = height * ratio;

        if (steps > (maxValue / 3 * 2))
        {
          paint.setColor(getResources().getColor(R.color.white_80percent));
        }
        else if (steps > (maxValue / 3))
        {
          paint.setColor(getResources().getColor(R.color.white_60percent));
        }
        else
        {
          paint.setColor(getResources().getColor(R.color.white_30percent));
        }
        float startX = tag * rectWidth;
        float endX = startX + barWidth + gap;


        canvas.drawRect(
                startX,
                height - rectHeight,
                (startX + barWidth),
                height,
                paint);

        samples.get(i).setRangeMin(startX);
        samples.get(i).setRangeMax(startX + barWidth);
        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(
                startX + barWidth,
                0f,
                endX,
                height,
                paint);
      }
    }
  }
}
