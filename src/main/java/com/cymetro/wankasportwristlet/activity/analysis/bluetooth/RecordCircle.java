/*
 * A ring gauge with a rotating pointer bitmap, sized to that bitmap. setState picks a target angle
 * from a mode, a value and a status, then animates the angle up to it. The animation runs on a
 * background Timer, and each step is posted through a Handler to setAngle, which redraws. In modes
 * 0, 1, 2 and 7 the ring shows three fixed coloured segments; in the other modes one arc grows
 * with the angle.
 */
package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.cymetro.wankasportwristlet.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 报警环view
 *
 */
public class RecordCircle extends View {

	private Paint paint;
	private Bitmap directionBitmap;
	private float width, height;// 视图的宽高

	private double angle = 30;
	private int[] arcColors = { Color.parseColor("#84cff1"),
			Color.parseColor("#6ecc96"), Color.parseColor("#f57c74") };
	private int arcColor = Color.parseColor("#dedede");
	private int mode = 1;
	private double value = 0;

	public RecordCircle(Context context) {
		super(context);
		init(context);
	}

	public RecordCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RecordCircle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The layout specs are ignored; the view always takes the direction bitmap's size.
		setMeasuredDimension((int) width, (int) height);
	}

	private void init(Context context) {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.STROKE);

		Resources res = context.getResources();
		BitmapDrawable dir = (BitmapDrawable) res.getDrawable(R.drawable.record_dir);
		directionBitmap = dir.getBitmap();

		width = directionBitmap.getWidth();
		height = directionBitmap.getHeight();
	}

	public void setState(int mode, double value, int status) {
		double d = 0;
		this.value = value;
		this.mode = mode;
		if (mode == 7
				|| mode == 2
				|| mode == 0
				|| mode == 1) {
			// In these modes status 0, 1 and anything else give 60, 180 and 300 degrees; a zero
			// value leaves the target at 0.
			if (value != 0)
				d += status == 0 ? 60
						: status == 1 ? 180 : 300;
		} else {
			if (value == 0)
				arcColor = Color.parseColor("#f4f4f4");
			else {
				// The value is read as a percentage capped at 100; e.g. 45 gives 0.45*360 = 162
				// degrees, and 150 gives 360.
				d += ((value / 100) > 1 ? 1 : value / 100) * 360;
				if (status == 0)
					arcColor = arcColors[0];
				else if (status == 1)
					arcColor = arcColors[1];
				else
					arcColor = arcColors[2];
			}
		}
		animateTo(d);
	}

	private Timer timer;
	private Handler handler;

	private void animateTo(final double d) {
		if (timer == null)
			timer = new Timer();
		if (handler == null)
			handler = new Handler();

		// Timer runs its tasks one after another on one thread, so a second setState waits until
		// the running animation has finished.
		timer.schedule(new TimerTask() {

			double x = 0;
			boolean running = true;
			int time = 0;

			@Override
			public void run() {
				while (running) {
					// The step shrinks by 0.15 each 50 ms frame (10, 9.85, 9.7, ...); for a 60
					// degree target, seven steps pass 60 after about 350 ms and x snaps to 60.
					x += 10 - 0.15 * time;
					// Once the step reaches zero or below (the 67th frame), x also jumps to the
					// target, so each animation ends exactly on the target.
					if (x >= d || 10 - 0.15 * time <= 0) {
						x = d;
						running = false;
					}
					// The Handler belongs to the thread that first called animateTo, so setAngle
					// and invalidate run there rather than on the timer thread.
					handler.post(new Runnable() {

						@Override
						public void run() {
							setAngle(x);
						}
					});

					SystemClock.sleep(50);
					time++;
				}

			}
		}, 0);
	}

	protected void setAngle(double angle) {
		this.angle = angle;
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Nulling the timer lets a later animateTo create a new one after the view is attached
		// again.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		RectF oval = new RectF(10, 10, width - 10, height - 10);// 用于定义的圆弧的形状和大小的界限

		paint.setStrokeWidth(20);
		paint.setColor(Color.parseColor("#f4f4f4"));
		// A full light ring is drawn first as the track, inset 10 px so the 20 px stroke stays
		// inside the bounds.
		canvas.drawArc(oval, 0, 360, false, paint);

		if (mode == 7
				|| mode == 2
				|| mode == 0
				|| mode == 1) {
			if (value != 0) {
				paint.setColor(arcColors[0]);
				// The three segments are 120 degrees each and start at 270, 30 and 150, so
				// together they close the ring clockwise from the top.
				canvas.drawArc(oval, 270, 360 / 3, false, paint);
				paint.setColor(arcColors[1]);
				canvas.drawArc(oval, 30, 360 / 3, false, paint);
				paint.setColor(arcColors[2]);
				canvas.drawArc(oval, 150, 360 / 3, false, paint);
			}
		} else {
			paint.setColor(arcColor);
			// The arc starts at the top (270) and sweeps clockwise by the current animated angle.
			canvas.drawArc(oval, 270, (float) angle, false, paint);
		}

		Matrix matrix = new Matrix();
		// The pointer turns about the view's centre by the same angle as the arc.
		matrix.setRotate((float) angle, width / 2, height / 2);
		canvas.drawBitmap(directionBitmap, matrix, paint);

		super.onDraw(canvas);
	}

}
