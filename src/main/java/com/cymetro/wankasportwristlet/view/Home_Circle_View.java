/*
 * Draws a circular progress ring: a gray full circle with a colored arc on top that starts at
 * startAngle. The arc's sweep comes from setProgress as a share of 360 degrees, or from
 * startRotate, whose timer grows it in 5 degree steps and posts each value to the main thread for
 * redrawing. The timer stops on stopRotate, or by itself once the BLE connection reports that it
 * is not connected.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;

import java.util.Timer;
import java.util.TimerTask;

public class Home_Circle_View extends View{

	int	sweepAngle = 0;
	int	startAngle = 270;
	String color = "#cf132a";
	float width;
	Timer timer ;
	Handler handler = new Handler();
	int angle = 0;
	Context context;
	public Home_Circle_View(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(this.isInEditMode()) {
            width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
            sweepAngle = 90;
        }else {
           
        	width = AppConfig.dpToPx(context, 4);
        }
		this.context = context;
	}

	public void startRotate(){

		// The null check keeps a second timer from starting while one is running.
		if(timer==null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// A full cycle takes 72 ticks of 20 ms, about 1.4 s, before angle wraps to 0.
					// The view itself is touched only inside the posted Runnable.
					angle += 5;
					if (angle >= 360) {
						angle = 0;
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							sweepAngle = angle;
							invalidate();
						}
					});
					// stop rotating once the connection is gone
					if (!(BleConnectionManager.getProxy(1).isConnected())) {
						try {
							timer.cancel();
							timer = null;
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, 0, 20);
		}
	}
	public void stopRotate(){
		if(timer!=null) {
			try {
				timer.cancel();
				timer = null;
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public Home_Circle_View(Context context) {
		super(context);
		width = AppConfig.dpToPx(context, 4);
		this.context = context;
	}
	
	public void setProgress(int val,int max){
		if(AppConfig.sessionState.getStartedActivityCount()!=0) {
			// For example, val 50 of max 200 gives 90 degrees. While the started activity count is
			// 0 the value is ignored, though the view still redraws.
			sweepAngle = (int) (((double)val)/max*360.0d);
		}
		invalidate();
	}
	public void setWidth(float width){
		this.width = width;
	}
	
	public void setColor(String color){
		this.color = color;
	}
	
	public void setStartAngle(int startAngle){
		this.startAngle = startAngle;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(width);
		paint.setStyle(Paint.Style.STROKE);
		// The oval is a square based on getWidth, inset by half the stroke width so the stroke
		// stays inside the view.
		RectF oval = new RectF(0.0F + width / 2, 0.0F + width / 2, getWidth() - width / 2, getWidth() - width / 2);
		paint.setColor(this.getResources().getColor(R.color.gray_d7));
		canvas.drawArc(oval, 0, 360, false, paint);

		paint.setColor(Color.parseColor(color));

		canvas.drawArc(oval, startAngle, sweepAngle, false, paint);

	}
}
