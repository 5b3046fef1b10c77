/*
 * Draws a vertical column of index letters and turns touches on it into letter selections. A
 * pre-draw listener records the view size and derives a cell height and top offset. onDraw and
 * dispatchTouchEvent both use those two values to map letters to rows, and lastIndex links them by
 * marking which row is highlighted. The letter array is static, so setLetterArray on one instance
 * changes what every SideBar draws.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;

public class SideBar extends View {
	public static String[] letters = {};
	/**
	 * -1 means no row is highlighted; touches set it and release clears it.
	 */
	private int lastIndex = -1;
	private LetterChangeListener listener;
	private Paint paint = new Paint();

	private int viewHeight = 0;
	private int viewWidth = 0;

	private int cellHeight = 0;
	private int topOffset = 0;

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayoutListener();
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayoutListener();
	}

	public SideBar(Context context) {
		super(context);
		initLayoutListener();
	}

	private TextView textView;

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	private void initLayoutListener() {

		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Measures on every pre-draw with a non-zero size. Example: height
				// 540 gives cellHeight 20, and 26 letters give topOffset (540 - 520) / 2 = 10,
				// which centres the column.
				if (getHeight() != 0 && getWidth() != 0) {
					viewHeight = getHeight();
					viewWidth = getWidth();

					// The divisor stays at 27 whatever the letter count, so fewer letters leave
					// more spare height, which topOffset splits above and below.
					cellHeight = viewHeight / 27;
					topOffset = (viewHeight - cellHeight * letters.length) / 2;
				}

				return true;
			}
		});
	}

	public void setLetterArray(String[] letter) {
		letters = letter;
		invalidate();
	}

	/**
	 * 重写这个方法
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        
		for (int i = 0; i < letters.length; i++) {
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(30);
			int color = this.getResources().getColor(R.color.red);
			float widths = paint.measureText(letters[i]);

			float xPos = viewWidth / 2 - widths / 2;

			float yPos = topOffset + cellHeight * i;

			Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();

			// Centres the glyph box in its cell, since top is negative. Example: cellHeight 40,
			// top -32 and bottom 8 give (40 - 8 + 32) / 2 = 32, so the glyph spans 0 to 40 within
			// the cell.
			int baseLine = topOffset + i * cellHeight + (cellHeight - fontMetricsInt.bottom - fontMetricsInt.top) / 2;

			if (i == lastIndex) {

                // The circle is drawn first so the white letter sits on top; the paint keeps its
                // size and typeface for the text.
                drawIndexCircle(canvas, paint,i, yPos);
                drawTextWhite(canvas, paint, letters[i], xPos,baseLine);

			} else {
				paint.setColor(color);
				canvas.drawText(letters[i], xPos, baseLine, paint);
			}
			// Reset clears the colour and bold flag left by the highlight, which is why the
			// settings above are reapplied on every pass.
			paint.reset();// 重置画笔
		}

	}

    private void drawTextWhite(Canvas canvas, Paint paint,String text,float x,float baseLine) {
        paint.setColor(Color.WHITE);
        paint.setFakeBoldText(true);
        canvas.drawText(text,x,baseLine,paint);
    }

    private void drawIndexCircle(Canvas canvas, Paint paint,int i, float yPos) {

        paint.setColor(getResources().getColor(R.color.red));
        canvas.drawCircle(viewWidth/2,yPos+cellHeight/2,viewWidth*0.6f/2f,paint);
    }

    @Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY() - topOffset;
		final int oldIndex = lastIndex;
		final LetterChangeListener Listener = listener;
		// Example: topOffset 10, cellHeight 20 and a touch at y 55 give 45 / 20 = 2.25, truncated
		// to row 2. Truncation toward zero also maps points just above the column to row 0.
		final int curIndex = (int) (y / cellHeight);

		switch (action) {
		case MotionEvent.ACTION_UP:
			setBackgroundDrawable(new ColorDrawable(0x00000000));
			// Release reports the letter under the finger even if it was already reported during
			// the move, then clears the highlight and hides the preview text.
			if (curIndex >= 0 && curIndex < letters.length) {
				if (Listener != null) {
					Listener.onLetterChanged(letters[curIndex]);
				}
			}
			lastIndex = -1;
			invalidate();
			if (textView != null) {
				textView.setVisibility(View.INVISIBLE);
			}
			break;

		default:
			// Other events notify only when the row changes and lies within the array; the event
			// is consumed either way.
			if (oldIndex != curIndex) {
				if (curIndex >= 0 && curIndex < letters.length) {
					if (textView != null) {
						textView.setText(letters[curIndex]);
						textView.setVisibility(View.VISIBLE);
					}
					if (Listener != null) {
						Listener.onLetterChanged(letters[curIndex]);
					}
					lastIndex = curIndex;
					invalidate();
				}
			}
			break;
		}
		return true;
	}

	public void setOnTouchingLetterChangedListener(LetterChangeListener listener) {
		this.listener = listener;
	}

	public interface LetterChangeListener {
		void onLetterChanged(String s);
	}

}
