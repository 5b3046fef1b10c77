/*
 * Draws a rotating circular dial of 120 ticks and 24 number labels and animates it to a target
 * value, one value step being 15 degrees. setNewduo starts a Timer whose task moves rotation
 * toward the target degree by speedStep per tick and asks the Handler to redraw. Each time
 * rotation lands on a multiple of 15, the task rewrites one label slot so the numbers run on past
 * the 24 slots, wrapping between 0 and maxValue - 1. setNewduoNoAinm does the same stepping in a
 * loop followed by one redraw, and draw paints ticks and labels offset by rotation around the
 * radius set in onMeasure.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.cymetro.wankasportwristlet.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 表盘
 */
public class BiaoPan extends View {

    /**
     * Holds 24 slot texts, with slot i drawn at i*15 degrees minus rotation; the stepping code
     * rewrites them in place.
     */
    private ArrayList<String> labels;//时间文字信息

    private int radius;//半径

    private int majorTickSize = 10;
    private int minorTickSize = 4;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint tickPaint = new Paint();

    private int textColor = 0;
    /**
     * Current dial turn in degrees. It can go below 0 or past 360, since steps are only added or
     * subtracted.
     */
    private int rotation = 0;
    /**
     * Degree the dial has reached, set equal to rotation after each step; newDegree is the degree
     * being moved to.
     */
    private int oldDegree = 0;
    private int newDegree = 0;
    /**
     * Value whose label is drawn black while animating is true; set by setNewduo and
     * setNewduoNoAinm.
     */
    private float targetValue = 100000;
    /**
     * False while timer steps run and true again when message 2 arrives, so the target label is
     * highlighted only at rest.
     */
    private boolean animating = true;
    private int maxValue = 180;
    Timer timer;
    TimerTask timerTask;
    /**
     * Degrees moved per timer tick: 1, 3 or 5, picked from the distance to travel.
     */
    int speedStep = 1;


    public BiaoPan(Context context) {
        super(context);
        initLabels();
    }

    public BiaoPan(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLabels();
    }

    /**
     * Fills the slots with 0 to 11 and then maxValue - 12 to maxValue - 1, so slot 0 at the top
     * reads 0 and the last slots read the values just below maxValue. With maxValue 180, slots 12
     * to 23 read 168 to 179.
     */
    private void initLabels() {
        labels = new ArrayList<String>();
        for (int i = 0; i < 12; i++) {
            labels.add(i + "");
        }
        for (int i = 0; i < 12; i++) {
            labels.add((maxValue + i - 12) + "");
        }

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        tickPaint.setColor(Color.BLACK);
        tickPaint.setAntiAlias(true);
        tickPaint.setStrokeWidth(2);
        tickPaint.setTextSize(dp2px(10));
        drawDial(canvas);

    }

    /**
     * Tick a of 120 sits at a*3 - rotation degrees clockwise from the top, around the center
     * (radius, radius), and is drawn inward from the rim by its length. Every fifth tick is a long
     * black one and the others are short gray ones.
     */
    private void drawDial(Canvas canvas) {

        textPaint.setAlpha(1000);

        for (int a = 0; a < 120; a++) {
            int length;
            if (a % 5 == 0) {
                length = dp2px(majorTickSize);//大刻线
                canvas.drawText(a + "", 0, 0, tickPaint);
                tickPaint.setColor(Color.BLACK);
            } else {
                length = dp2px(minorTickSize);//小刻线
                tickPaint.setColor(getContext().getResources().getColor(R.color.gray_99));
            }
            // Example: a = 30 with rotation 0 gives 90 degrees, so the tick runs from (2*radius,
            // radius) leftward by length.
            float startX = radius + (float) Math.sin(Math.toRadians(a * 3 - rotation)) * radius;
            float endX = startX - (float) Math.sin(Math.toRadians(a * 3 - rotation)) * length;
            float startY = radius - (float) Math.cos(Math.toRadians(a * 3 - rotation)) * radius;
            float endY = startY + (float) Math.cos(Math.toRadians(a * 3 - rotation)) * length;


            canvas.drawLine(startX, startY, endX, endY, tickPaint);

        }
        // Labels go every 15 degrees over a full turn, 22 dp inside the rim.
        drawLabels(0, 360, 15, radius - dp2px(22), canvas, tickPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The dial fits the smaller of the two measured sides.
        radius = Math.min(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        invalidate();

    }

    /**
     * Moves the canvas origin to the center and turns it by -rotation, then by one labelInterval
     * per slot, drawing each text straight up at labelRadius, so slot i ends at i*15 - rotation
     * degrees. With sweep 360 and interval 15, length is 25 and the loop draws slots 0 to 23. In
     * the second branch the index labels.size() + i - length + 1 equals i, so both branches read
     * slot i.
     */
    private void drawLabels(float startAngle, float sweepAngle, float labelInterval, float labelRadius, Canvas canvas, Paint tickPaint) {

        canvas.save();
        canvas.translate(radius, radius);
        canvas.rotate(-rotation);
        int length = (int) (sweepAngle / labelInterval) + 1;//绘制时间文字24次

        for (int i = 0; i < length - 1; i++) {
            if (i != 0) {
                canvas.rotate(labelInterval);
            }

            if (i < length / 2) {

                String showLabel = labels.get(i);
                if (animating && targetValue == Float.parseFloat(showLabel)) {

                    tickPaint.setColor(Color.BLACK);
                } else {
                    tickPaint.setColor(getContext().getResources().getColor(R.color.gray_99));
                }

                // The text is pulled left by 3, 6 or 8 dp for one, two or more characters, as this
                // paint keeps the default left alignment.
                canvas.drawText(showLabel, -dp2px(showLabel.length() == 1 ? 3 : showLabel.length() == 2 ? 6 : 8), -labelRadius, tickPaint);
            } else {
                String showLabel = labels.get(labels.size() + (i - (length) + 1));
                if (animating && targetValue == Float.parseFloat(showLabel)) {
                    tickPaint.setColor(Color.BLACK);
                } else {
                    tickPaint.setColor(getContext().getResources().getColor(R.color.gray_99));
                }

                canvas.drawText(showLabel, -dp2px(showLabel.length() == 1 ? 3 : showLabel.length() == 2 ? 6 : 8), -labelRadius, tickPaint);
            }

        }

        canvas.restore();

    }

    /**
     * Returns the target in degrees (value times 15), not the value passed to setNewduo.
     */
    public int getNewduo() {
        return this.newDegree;
    }

    /**
     * Runs on the thread that built the view, so timer ticks reach invalidate through messages.
     * Message 1 redraws; message 2 cancels the task and Timer, sets animating so the target label
     * turns black, and redraws.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                invalidate();
            } else if (msg.what == 2) {
                if (timerTask != null) {
                    timerTask.cancel();
                }
                if (timer != null) {
                    timer.cancel();
                }
                animating = true;
                invalidate();
            }


        }
    };

    /**
     * Starts an animation toward newduo, with newDegree = newduo / 24 * 360, so 10 gives 150
     * degrees. Any running task and Timer are cancelled first, and nothing starts when the dial is
     * already at that degree.
     */
    public void setNewduo(float newduo) {
        targetValue = newduo;
        this.newDegree = (int) ((newduo / 24) * 360);
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }


        if (newDegree - oldDegree != 0) {

            // Integer division: a distance under 4000 degrees gives step 1, 4000 to 5999 gives 3,
            // and 6000 or more gives 5.
            if ((Math.abs(newDegree - oldDegree) / (2000)) > 2) {//这样不用随着值的变大而太慢
                speedStep = 5;
            } else if ((Math.abs(newDegree - oldDegree) / (2000)) > 1) {//这样不用随着值的变大而太慢
                Log.d("dial", "Math.abs(newduo-oldduo)/2000=" + (Math.abs(newDegree - oldDegree) / (2000)));
                speedStep = 3;
            } else {
                speedStep = 1;
            }


            timer = new Timer();


            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread. Each tick moves rotation by at most speedStep
                    // without passing newDegree and copies it to oldDegree; once the two match, it
                    // posts message 2.
                    animating = false;
                    if (oldDegree == newDegree) {
                        handler.sendEmptyMessage(2);
                        return;
                    } else if (oldDegree < newDegree) {
                        rotation += Math.min(speedStep, newDegree - oldDegree);
                    } else if (oldDegree > newDegree) {
                        rotation -= Math.min(speedStep, oldDegree - newDegree);
                    }

                    // Moving up on a label boundary, the slot 11 places past the top one,
                    // (rotation/15 % 24 + 11) % 24, gets one more than its neighbour, wrapping to
                    // 0 at maxValue. Example: rotation 15 brings slot 1 to the top and sets slot
                    // 12 to 11 + 1 = 12, replacing 168.
                    if (rotation % 15 == 0) {
                        if ((rotation - oldDegree) > 0) {
                            int rot = (rotation / 15);
                            int index = rot % 24;
                            index = (index + 11) % 24;
                            String showLabel = labels.get(index);

                            int lastIndex = index == 0 ? 23 : index - 1;
                            String lastLabel = labels.get(lastIndex);


                            if (Integer.parseInt(lastLabel) + 1 >= maxValue) {
                                labels.set(index, "0");
                            } else {
                                labels.set(index, (Integer.parseInt(lastLabel) + 1) + "");
                            }


                        } else if ((rotation - oldDegree) < 0) {
                            int idex = rotation / 15;
                            int index = idex % 24;
                            index = (index + 12) % 24;
                            index = (index + 24) % 24;
                            String showLabel = labels.get(index == 23 ? 0 : index + 1);

                            if (Integer.parseInt(showLabel) - 1 < 0) {
                                labels.set(index, (maxValue - 1) + "");
                            } else {
                                labels.set(index, (Integer.parseInt(showLabel) - 1) + "");
                            }
                        }


                    }
                    oldDegree = rotation;
                    handler.sendEmptyMessage(1);
                }
            };


            // The tick period in ms is speedStep * 2000 / distance, at least 1 and at most 50, and
            // the first tick waits 500 ms. Example: 150 degrees at step 1 gives 13 ms, while 15
            // degrees gives 133, capped to 50.
            int delaytime = (speedStep * 2000 / Math.abs(newDegree - oldDegree)) != 0 ? (speedStep * 2000 / Math.abs(newDegree - oldDegree)) : 1;
            if (delaytime > 50) {
                delaytime = 50;
            }
            Log.d("dial", "yanshi=" + delaytime + "   jia=" + speedStep);


            timer.schedule(timerTask, 500, delaytime);
        }
    }

    /**
     * Adds 0.5 before truncating so the result rounds: 10 dp at density 1.75 is 17.5, plus 0.5
     * gives 18.
     */
    public int dp2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Jumps to newduo on the calling thread. The same stepping runs in a loop until oldDegree
     * reaches newDegree, rewriting a label at each multiple of 15 as the Timer task does, and then
     * one redraw message is posted.
     */
    public void setNewduoNoAinm(float newduo) {
        this.targetValue = newduo;
        this.newDegree = (int) ((newduo / 24) * 360);

        if (newDegree - oldDegree != 0) {

            if ((Math.abs(newDegree - oldDegree) / (2000)) > 2) {//这样不用随着值的变大而太慢
                speedStep = 5;
            } else if ((Math.abs(newDegree - oldDegree) / (2000)) > 1) {//这样不用随着值的变大而太慢
                Log.d("dial", "Math.abs(newduo-oldduo)/2000=" + (Math.abs(newDegree - oldDegree) / (2000)));
                speedStep = 3;
            } else {
                speedStep = 1;
            }


            while (oldDegree != newDegree) {
                if (oldDegree == newDegree) {
                    handler.sendEmptyMessage(2);
                    return;
                } else if (oldDegree < newDegree) {
                    rotation += Math.min(speedStep, newDegree - oldDegree);
                } else if (oldDegree > newDegree) {
                    rotation -= Math.min(speedStep, oldDegree - newDegree);
                }

                if (rotation % 15 == 0) {
                    if ((rotation - oldDegree) > 0) {
                        int rot = (rotation / 15);
                        int index = rot % 24;
                        index = (index + 11) % 24;
                        String showLabel = labels.get(index);

                        int lastIndex = index == 0 ? 23 : index - 1;
                        String lastLabel = labels.get(lastIndex);


                        // Removing and re-adding at index keeps all 24 slots while replacing one
                        // text.
                        labels.remove(index);
                        if (Integer.parseInt(lastLabel) + 1 >= maxValue) {
                            labels.add(index, "0");
                        } else {
                            labels.add(index, (Integer.parseInt(lastLabel) + 1) + "");
                        }


                    } else if ((rotation - oldDegree) < 0) {
                        int idex = rotation / 15;
                        int index = idex % 24;
                        index = (index + 12) % 24;
                        index = (index + 24) % 24;
                        String showLabel = labels.get(index == 23 ? 0 : index + 1);

                        labels.remove(index);
                        if (Integer.parseInt(showLabel) - 1 < 0) {
                            labels.add(index, (maxValue - 1) + "");
                        } else {
                            labels.add(index, (Integer.parseInt(showLabel) - 1) + "");
                        }
                    }


                }
                oldDegree = rotation;

            }
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Rebuilds every label for the new maximum, dropping values the stepping wrote, and redraws;
     * rotation keeps its value.
     */
    public void setMax(int maxValue) {
        this.maxValue = maxValue;
        initLabels();

        invalidate();
    }
}
