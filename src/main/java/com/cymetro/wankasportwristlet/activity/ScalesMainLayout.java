/*
 * Lays out its children as a vertical stack whose positions are all driven by one fraction,
 * percent: each child has a FloatRange of top positions, and three extra ranges keyed 1, 2 and 3
 * drive the alpha of the dial, username and small weight views. Measuring sizes the children and
 * then rebuilds every range from the measured heights. Layout places each child at the value its
 * range gives for the current percent. Dragging any child with ViewDragHelper turns that child's
 * top back into a fraction, moves the other children to match and reports the fraction to the
 * listener; on release the drag settles at one end of the dragged child's range.
 */
package com.cymetro.wankasportwristlet.activity;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.FloatRange;
import com.cymetro.wankasportwristlet.util.MathUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ScalesMainLayout extends ViewGroup {
		/**
		 * Notified with the new fraction on every drag-driven position change; may stay null.
		 */
		private PercentListener callback;
		/**
		 * Last fraction reached by a drag; onLayout reuses it, so a relayout keeps the children
		 * where the drag left them.
		 */
		private float percent=0;
		private View bgView;
		private View dialLayout;
		private View headLayout;
		private View scaleView;
		private View lineAddView;
		private View myXxxLayout;
		private View userAvatar;
		private View usernameView;
		private View weightSmallView;
		
		// Child views map to their position ranges; the keys 1, 2 and 3 hold the alpha ranges
		private Map<Object,FloatRange> childParams=new HashMap<Object,FloatRange>();
		
		private ViewDragHelper dragHelper;
		private GestureDetector gestureDetector;

		public ScalesMainLayout(Context context) {
			super(context);
			initHelpers();
		}

		public ScalesMainLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
			initHelpers();
		}

		public ScalesMainLayout(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initHelpers();
		}

		private void initHelpers() {
			// The detector only answers whether a scroll is more vertical than horizontal;
			// onInterceptTouchEvent needs that answer before it takes a gesture from the children.
			this.gestureDetector = new GestureDetector(getContext(),new GestureDetector.SimpleOnGestureListener(){
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {
					return Math.abs(distanceY) > Math.abs(distanceX);
				}
			});
			// A sensitivity of 2f makes the helper start a drag after a shorter movement than the
			// default of 1.
			this.dragHelper = ViewDragHelper.create(this, 2f, new ViewDragHelper.Callback() {
				@Override
				public boolean tryCaptureView(View child, int pointerId) {
					// Any child can be grabbed; whichever one is dragged, its own range sets the
					// fraction for all the others.
					return true;
				}

				@Override
				public int getViewVerticalDragRange(View child) {
					// A nonzero vertical range lets the helper treat every child as vertically
					// draggable.
					return getMeasuredHeight();
				}

				@Override
				public int clampViewPositionVertical(View child, int top,
						int dy) {
					// Returns the median of interpolate(0), interpolate(1.1f) and the proposed
					// top; sorting makes this work whether the range runs down or up the screen,
					// e.g. bounds 900 and 600 with top 500 sort to [500, 600, 900] and give 600.
					FloatRange params = childParams.get(child);
					int[] arr=new int[]{MathUtils.roundToInt(params.interpolate(0)),
							top,
							MathUtils.roundToInt(params.interpolate(1.1f))};
					Arrays.sort(arr);
					return arr[1];
				}

				@Override
				public void onViewPositionChanged(View changedView, int left,
						int top, int dx, int dy) {
					FloatRange params = childParams.get(changedView);
					// The dragged child's top becomes a fraction of its own range, and the
					// listener hears it before the other children move; the dragged view is
					// excluded from applyPercent because the helper has already placed it.
					float range = params.valueToFraction(top);
					if (callback != null) {
						callback.onPercentChanged(range);
					}
					applyPercent(changedView, range);
					percent = range;
				}

				@Override
				public void onViewReleased(View releasedChild, float xvel, float yvel) {
					FloatRange params = childParams.get(releasedChild);
					float fraction = params.valueToFraction(releasedChild.getTop());
					// A fling faster than 800 px/s upward (negative yvel) settles at the range's
					// max and one faster than 800 downward at its min; slower releases go to max
					// only when the fraction is above 0.5, so exactly 0.5 settles at min.
					boolean settleToOpen = false;
					if (yvel < -800) {
						settleToOpen = true;
					} else if (yvel > 800) {
						settleToOpen = false;
					} else {
						if (fraction > 0.5) {
							settleToOpen = true;
						} else {
							settleToOpen = false;
						}
					}
					if (settleToOpen) {
						dragHelper.settleCapturedViewAt(0, MathUtils.roundToInt(params.getMax()));
					} else {
						dragHelper.settleCapturedViewAt(0, MathUtils.roundToInt(params.getMin()));
					}
					// Starts the animation frames; computeScroll then keeps the settle running.
					ViewCompat.postInvalidateOnAnimation(ScalesMainLayout.this);
				}
			});
		}

		@Override
		protected void onFinishInflate() {
			// All nine views must be found by these ids, since the measure, range and alpha code
			// reads them directly.
			this.bgView=findViewById(R.id.view_bg);
			this.dialLayout=findViewById(R.id.layout_dial);
			this.headLayout=findViewById(R.id.layout_head);
			this.scaleView=findViewById(R.id.mScaleView);
			this.lineAddView=findViewById(R.id.mLineAddView);
			this.myXxxLayout=findViewById(R.id.layout_my_xxx);
			this.userAvatar=findViewById(R.id.civ_user);
			this.usernameView=findViewById(R.id.tv_username);
			this.weightSmallView=findViewById(R.id.tv_weight_small);
			// Each direct child gets an empty range here so the map lookups in applyPercent and
			// the drag callbacks find an entry; the real bounds are filled in on every measure.
			for(int i=0;i<getChildCount();i++){
				childParams.put(getChildAt(i), new FloatRange());
			}
			// Ranges 1 and 2 are built as (1,0) and range 3 as (0,1), so the small weight view's
			// alpha moves opposite to the dial's and the username's.
			childParams.put(1, new FloatRange(1,0));
			childParams.put(2, new FloatRange(1,0));
			childParams.put(3, new FloatRange(0,1));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// Children must be measured first, because every range is built from measured heights.
			measureChildViews(widthMeasureSpec, heightMeasureSpec);
			updateChildParams();
		}

		private void updateChildParams() {
			// Each range pairs a start top with an end top, both taken from the container height
			// minus the heights stacked below the view.
			childParams.get(bgView).setRange(
					getMeasuredHeight()-scaleView.getMeasuredHeight()-headLayout.getMeasuredHeight()+userAvatar.getMeasuredHeight()/2 - bgView.getMeasuredHeight(),
					getMeasuredHeight()-scaleView.getMeasuredHeight()-lineAddView.getMeasuredHeight() - bgView.getMeasuredHeight()
					);
			childParams.get(myXxxLayout).setRange(
					getMeasuredHeight()-scaleView.getMeasuredHeight()-headLayout.getMeasuredHeight()+userAvatar.getMeasuredHeight()/2 - myXxxLayout.getMeasuredHeight(),
					(getMeasuredHeight()-scaleView.getMeasuredHeight()-lineAddView.getMeasuredHeight()-headLayout.getMeasuredHeight())/2 + (userAvatar.getMeasuredHeight()-myXxxLayout.getMeasuredHeight())/2
					);
			childParams.get(dialLayout).setRange(
					(getMeasuredHeight()-scaleView.getMeasuredHeight()-headLayout.getMeasuredHeight()+userAvatar.getMeasuredHeight()/2 - dialLayout.getMeasuredHeight())/2-dpToPx(6),
					(getMeasuredHeight()-scaleView.getMeasuredHeight()-lineAddView.getMeasuredHeight()-headLayout.getMeasuredHeight())/2 - (dpToPx(100)-userAvatar.getMeasuredHeight()/2)
					);
			childParams.get(headLayout).setRange(
					getMeasuredHeight()-scaleView.getMeasuredHeight()-headLayout.getMeasuredHeight(),
					(getMeasuredHeight()-scaleView.getMeasuredHeight()-lineAddView.getMeasuredHeight()-headLayout.getMeasuredHeight())/2
					);
			// With a 1920 px container, a 700 px scale view and a 600 px line add view, the scale
			// view runs from 1220, resting on the bottom edge, to 620, lifted so the line add view
			// fits beneath it.
			childParams.get(scaleView).setRange(
					getMeasuredHeight()-scaleView.getMeasuredHeight(),
					getMeasuredHeight()-scaleView.getMeasuredHeight()-lineAddView.getMeasuredHeight()
					);
			// The line add view runs from the bottom edge, just out of view (1920 in the example
			// above), up to 1320, where it is fully shown.
			childParams.get(lineAddView).setRange(
					getMeasuredHeight(),
					getMeasuredHeight()-lineAddView.getMeasuredHeight()
					);
		}

		private void measureChildViews(int widthMeasureSpec, int heightMeasureSpec) {
			measureChild(bgView, widthMeasureSpec, heightMeasureSpec);
			measureChild(dialLayout, widthMeasureSpec, heightMeasureSpec);
			measureChild(headLayout, widthMeasureSpec, heightMeasureSpec);
			measureChild(myXxxLayout, widthMeasureSpec, heightMeasureSpec);
			// The scale and line add views may each take at most half the height left after the
			// header, less 5dp; e.g. 1920 px with a 300 px header at density 3 gives 810 − 15 =
			// 795 px.
			int h=(getMeasuredHeight()-headLayout.getMeasuredHeight())/2-dpToPx(5);
			scaleView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
			lineAddView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			// The bounds passed in are ignored; every child is placed from the stored percent.
			applyPercent(null, percent);
		}

		private void applyPercent(View exculdeView, float percent) {
			for(int i=0;i<getChildCount();i++){
				View child=getChildAt(i);
				if(child!=exculdeView){
					// Children keep x 0 and their measured width; only the top comes from the
					// range.
					positionView(child, MathUtils.roundToInt(childParams.get(child).interpolate(percent)) );
				}
			}

			dialLayout.setAlpha(childParams.get(1).interpolate(percent));
			usernameView.setAlpha(childParams.get(2).interpolate(percent));
			weightSmallView.setAlpha(childParams.get(3).interpolate(percent));
		}

		private void positionView(View child, int top) {
			child.layout(0, top, child.getMeasuredWidth(), top+child.getMeasuredHeight());
		}

		////////////////////////////////////////////////////////////////////////////////
		// 可拖动部分
		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			boolean intercept = false;
			try {
				// An exception from the helper is logged and counts as no intercept.
				intercept = this.dragHelper.shouldInterceptTouchEvent(event);
			} catch (Exception e) {
		            e.printStackTrace();
			}
			// Interception needs both the helper and a mostly vertical scroll; because of the
			// short-circuit the detector only sees events the helper already wants.
			intercept = intercept && this.gestureDetector.onTouchEvent(event);
			return intercept;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			try{
		            this.dragHelper.processTouchEvent(event);
		        }catch(Exception e){
		            e.printStackTrace();
		        }           
			// Always consumes the event so the rest of the gesture keeps arriving here.
			return true;
		}

		@Override
		public void computeScroll() {
			// continueSettling(true) advances the settle by one step; re-posting each frame keeps
			// it going until the helper reports it has finished.
			if (this.dragHelper.continueSettling(true)){
				ViewCompat.postInvalidateOnAnimation(this);
			}
		}

		private int dpToPx(float dp) {
			return MathUtils.roundToInt(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
		}

		////////////////////////////////////////////////////////////////////////////////
		// Get / Setter
		public PercentListener getCallback() {
			return callback;
		}

		public void setCallback(PercentListener callback) {
			this.callback = callback;
		}

		public float getPercent() {
			// Stays 0 until the first drag.
			return percent;
		}


		/**
		 * 滑动回调监听器
		 */
		public interface PercentListener {
			/**
			 * Called from the drag callback, also while a release settles, with the dragged
			 * child's fraction.
			 */
			public void onPercentChanged(float percent);
		}
	}
