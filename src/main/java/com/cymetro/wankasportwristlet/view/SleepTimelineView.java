/*
 * Draws a sleep record as a row of bars along the x axis. Each bar runs from one SleepInfo's time
 * to the next one's time. Its width is its share of the record's total duration, and its top
 * height depends on the sleep type. While drawing, each segment's x range is stored on its
 * SleepInfo, and getSegmentTypeAt uses those stored ranges to turn a touch position into a sleep
 * type. The ranges are therefore only current after onDraw has run.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.SleepInfo;
import com.cymetro.wankasportwristlet.model.SleepRecord;
import com.cymetro.wankasportwristlet.sql.dao.SportInfoDao;

import java.util.ArrayList;
import java.util.List;

public class SleepTimelineView extends View
{
  private int height;
  private long totalDuration;
  List<SleepInfo> segments;
  List<Object> pendingItems = new ArrayList<Object>();
  private int fixedWidth;
  private int drawWidth;

  /**
   * A width of zero or less falls back to the full screen width. The total duration is the end
   * value minus the start value of the record, in the same units as the segment times it is
   * divided into.
   */
  public SleepTimelineView(Context context, SleepRecord sleepRecord, int height, int width)
  {
    super(context);
    this.fixedWidth = width;
    if (fixedWidth > 0)
    {
      drawWidth = fixedWidth;
    }
    else
    {
      drawWidth = context.getResources().getDisplayMetrics().widthPixels;
    }
    this.height = height;
    long startTime = sleepRecord.getStartSeconds();
    long endTime = sleepRecord.getEndSeconds();
    totalDuration = endTime - startTime;
    segments = sleepRecord.getItems();
  }

  /**
   * The first segment whose stored range contains touchX wins. The result is -1 when none does,
   * for example left of every bar or before the first draw.
   */
  public int getSegmentTypeAt(float touchX)
  {
    int sleepType = -1;
    for (SleepInfo segment : segments)
    {
      if (segment.inRange(touchX))
      {
        sleepType = segment.getSleepType();
        break;
      }
    }
    return sleepType;
  }


  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    Paint paint = new Paint();
    paint.setColor(Color.RED);
    paint.setAntiAlias(true);
    paint.setStrokeWidth(5f);
    float lastX = 0f;

    for (int i = 0; i < segments.size(); i++)
    {
      // The last segment has no next time to end at, so it gets no bar and its range is never set
      // here.
      if (i >= segments.size() - 1)
      {
        continue;
      }

      SleepInfo current = segments.get(i);
      SleepInfo next = segments.get(i + 1);
      long startTime = current.getTimeSeconds();
      long endTime = next.getTimeSeconds();
      long duration = endTime - startTime;
      float startX = lastX;
      // The width is scaled by the share of total time. For example, a 3600 segment in a 28800
      // record on a 1080-pixel width spans 135 pixels. Bars are placed end to end from x 0.
      float stopX = startX + (((float) duration / totalDuration) * drawWidth);
      lastX = stopX;
      // Ranges are stored even for types that draw nothing, so a touch over a gap still reports
      // that segment's type.
      segments.get(i).setRangeMin(startX);
      segments.get(i).setRangeMax(stopX);


      // A lower top y means a taller bar: type 3 starts at 20% of the height, types 2 and 0 at
      // 40%, and type 1 at 59.5%.
      if (current.getSleepType() == 3)
      {
        paint.setColor(getResources().getColor(R.color.white_80percent));
        canvas.drawRect(startX, 0.2f * height, stopX, height, paint);
      }
      else if (current.getSleepType() == 2 || current.getSleepType() == 0)
      {
        paint.setColor(getResources().getColor(R.color.white_60percent));
        canvas.drawRect(startX, 0.4f * height, stopX, height, paint);
      }
      else if (current.getSleepType() == 1)
      {
        paint.setColor(getResources().getColor(R.color.sleep_wakeup_color));
        canvas.drawRect(startX, 0.595f * height, stopX, height, paint);
      }
      else if (current.getSleepType() == 4 &&
              duration < 3600 &&
              SportInfoDao.sumSteps(startTime, endTime) < 100)
      {
        // Type 4 is drawn like type 1 only when it lasts under 3600 and SportInfoDao sums fewer
        // than 100 steps over its interval. Otherwise it, like any other type, leaves an empty
        // stretch of the same width.
        paint.setColor(getResources().getColor(R.color.sleep_wakeup_color));
        canvas.drawRect(startX, 0.595f * height, stopX, height, paint);
      }
    }
  }

}
