/*
 * Provides a pull-down panel: a content card that the user drags down to uncover a header strip
 * showing loading, warning or completion messages. A ViewDragHelper moves contentLayout, and each
 * move becomes a ratio against pullThreshold. That ratio fades the header layouts and steps State
 * between FIXED, PULL_DOWN_TO_REFRESH and RELEASE_TO_LOAD, asking the PtrCallback whether
 * refreshing or loading is allowed. HeaderType decides where the card comes to rest: at 0 or at
 * the measured header height. Callers drive the resting header with showLoading, showError,
 * showIdle and showComplete. The ptr_ child views must exist in the inflated layout, since
 * onFinishInflate looks them up and later code uses them unchecked.
 */
package com.cymetro.wankasportwristlet.activity.devsport;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.FloatRange;
import com.cymetro.wankasportwristlet.util.HtmlFormatter;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.TouchDispatcher;

/**
 * Description: 类似' 前拉刷新 '和' 后拉加载 '控件
 */
public class PtrLayout extends FrameLayout implements View.OnClickListener {

	/**
	 * Description: 前拉刷新、或后拉加载状态回调
	 */
	public interface PtrCallback {

		/**
		 * 判断是否可以前拉刷新，返回false时显示默认提示
		 */
		boolean canRefresh(PtrLayout ptrLayout);

		/**
		 * 判断是否可以后拉加载，返回false时显示默认提示
		 */
		boolean canLoad(PtrLayout ptrLayout);

		/**
		 * PtrLayout恢复为固定状态
		 *
		 * @see PtrLayout#showLoading(int, boolean, int)
		 * @see PtrLayout#showError(int, boolean)
		 * @see PtrLayout#showComplete(int, boolean)
		 * @see PtrLayout#showIdle()
		 */
		void onFixed(PtrLayout ptrLayout);

		/**
		 * Receives taps on the message or state layout, forwarded only while the state is FIXED.
		 */
		void onClick(View ptrLayout);

	}

	/**
	 * Description: 手势监听器
	 */
	class GestureListener implements TouchDispatcher.TouchListener {

		@Override
		public boolean onDown(MotionEvent ev) {
			return false;
		}

		@Override
		public boolean onUp(MotionEvent ev, float dx, float dy) {
			// Undoes the disallow-intercept request that onTouchEvent makes during moves, so the
			// parent can intercept again.
			getParent().requestDisallowInterceptTouchEvent(false);
			return false;
		}

	}

	/**
	 * The header layer the card rests on: getContentSettleY maps ZERO to 0, and LOADING and TOPING
	 * to the header's measured height.
	 */
	enum HeaderType {
		/**
		 * 第一层，占顶部0dp
		 */
		ZERO,
		/**
		 * 第二层，占顶部Header高度---loading
		 */
		LOADING,
		/**
		 * 第三层，占顶部Header高度---警告或错误
		 */
		TOPING
	}

	private TouchDispatcher gestureTracker;
	/**
	 * 阈值
	 */
	private int pullThreshold;
	private ViewGroup topLayout;
	private ViewGroup contentLayout;
	private ViewDragHelper dragHelper;

	/**
	 * Slides the card back to the rest position for the current HeaderType. When it is already
	 * there, no animation runs, so the header alphas are reset to the 0 end directly.
	 */
	private Runnable settleTask = new Runnable() {
		@Override
		public void run() {
			boolean b = dragHelper.smoothSlideViewTo(contentLayout, 0, getContentSettleY());
			if (b) {
				ViewCompat.postInvalidateOnAnimation(PtrLayout.this);
			}else{
				updateAlpha(0.f);
			}
		}
	};
	//消息、状态透明度
	private FloatRange stateAlpha = new FloatRange(), msgAlpha = new FloatRange();
	//拖拽比例
	private float dragRatio = 2;
	//是否为首次布局
	private boolean firstLayout = true;
	//当前状态
	private PtrLayout.State state = PtrLayout.State.FIXED;
	private ViewGroup stateLayout, msgLayout;
	private TextView msgText, stateText;
	private ImageView stateIcon;
	private ProgressBar progressBar;
	private PtrCallback callback;
	private HeaderType headerType = HeaderType.ZERO;
	private int errorResId = R.string.ptr_dev_unbind;
	private int loadingResId = R.string.ptr_connecting;
	private int loadingIconRes;
	private int pullDownResId = R.string.ptr_empty;
	private int releaseResId = R.string.ptr_empty;
	/**
	 * Used only for the delayed hide in showComplete, and cleared before each post so just one
	 * hide is pending.
	 */
	private Handler handler = new Handler();
	private boolean progressVisible = false;
	private boolean errorFlag;
	private int completeResId;
	private boolean completeFlag;

	public PtrLayout(Context context) {
		super(context);
		setupDragging();
	}

	public PtrLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupDragging();
	}

	public PtrLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupDragging();
	}

	@Override
	public void onClick(View v) {
		LogHelper.pp("点击", v);
		// Taps during a drag or while the completion message shows are ignored.
		if (callback != null && state == State.FIXED) {
			callback.onClick(v);
		}
	}

	/**
	 * 复位
	 */
	public void reset() {
		// A COMPLETE state on a non-ZERO header is first forced back to FIXED, so the header shows
		// its loading or error message again before the card settles.
		if (state == State.COMPLETE && headerType != HeaderType.ZERO)
			restoreStatus(true);

		settleTask.run();
	}

	/**
	 * 获得Content卡片默认位置，如果header显示则为 header高度，否则为0
	 */
	private int getContentSettleY() {
		// Example: with a 120 px header, LOADING and TOPING rest at 120, and ZERO rests at 0 with
		// the header laid out above the view.
		int scrollTo = 0;
		switch (headerType) {
			case LOADING:
				scrollTo = topLayout.getMeasuredHeight();
				break;
			case TOPING:
				scrollTo = topLayout.getMeasuredHeight();
				break;
		}
		return scrollTo;
	}

	private void setFixedType(HeaderType type) {
		// Sets where the card rests and the alpha ranges that updateAlpha interpolates with the
		// drag ratio. Only TOPING gives ranges with differing ends, so only it crossfades the
		// message and state layouts during a drag.
		headerType = type;
		switch (headerType) {
			case ZERO:
				stateAlpha.setRange(1, 1);
				msgAlpha.setRange(0, 0);
				break;
			case LOADING:
				stateAlpha.setRange(1, 1);
				msgAlpha.setRange(0, 0);
				break;
			case TOPING:
				stateAlpha.setRange(0, 1);
				msgAlpha.setRange(1, 0);
				break;
		}
	}

	/**
	 * 恢复状态到Loading/ToP
	 *
	 * @param force false 仅当当前未固定时才强制恢复到固定状态，true 无论当前是何状态都强制恢复固定状态
	 */
	private void restoreStatus(boolean force) {
		// With force false, an already FIXED state is left alone, so moving near the rest position
		// does not redraw the header on every move.
		if (!force && state == State.FIXED) {
			return;
		}

		// ZERO shows nothing new; LOADING and TOPING redisplay the text saved by showLoading or
		// showError.
		state = State.FIXED;
		switch (headerType) {
			case ZERO:
				break;
			case LOADING:
				showMessage(loadingResId, progressVisible, false, loadingIconRes);
				break;
			case TOPING:
				showErrorMessage(errorResId, errorFlag);
				break;
		}
	}

	private void showErrorMessage(int errorResId, boolean err) {
		msgText.setText(HtmlFormatter.formatHtml(errorResId));
		int icon = err ? R.drawable.ptr_dev_error_ico : R.drawable.ptr_dev_warn_ico;
		msgText.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		
		// 14 dp converted to pixels for the current screen density.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
		stateLayout.setPadding(0, padding, 0, padding);
		msgLayout.setPadding(0, padding, 0, padding);
		// Re-measures the header now, so getContentSettleY, which reads its measured height, sees
		// the height of the new text before the card settles.
		topLayout.measure(
				MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
				0);
	}

	/**
	 * 显示一般消息
	 *
	 * @param msgResId  消息
	 * @param progress  是否显示进度条
	 * @param iconResId 消息前的图标
	 */
	public void showMessage(int msgResId, boolean progress, boolean succFlag, int iconResId) {
		stateText.setTextSize(12);
		stateText.setText(HtmlFormatter.formatHtml(msgResId));
		Log.e("ptr_debug",""+ HtmlFormatter.formatHtml(msgResId));
		progressBar.setVisibility(progress ? View.VISIBLE : View.GONE);

		// Zero or a negative value means no icon, which is how the pull prompts and showComplete
		// call this method.
		if (iconResId > 0) {
			stateIcon.setVisibility(View.VISIBLE);
			stateIcon.setImageResource(iconResId);
		} else {
			stateIcon.setVisibility(View.GONE);
		}
		stateLayout.setBackgroundColor(getResources().getColor(succFlag ? R.color.green : android.R.color.transparent));
		stateText.setTextColor(getResources().getColor(succFlag ? R.color.white : R.color.gray_92));

		// Success messages use a tighter 5 dp padding on a green background; other messages use 14
		// dp on a transparent one.
		int pdp = succFlag ? 5 : 14;
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pdp, getResources().getDisplayMetrics());
		stateLayout.setPadding(0, padding, 0, padding);
		msgLayout.setPadding(0, padding, 0, padding);
		topLayout.measure(
				//宽度最多为自身宽度，高度不限
				MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
				0);
	}

	/**
	 * 进入下拉状态（加载中或完成时除外）
	 **/
	private void enterPullDown() {
		// Ignored while already pulling, while resting on a loading header, or while complete. The
		// callback is asked once per entry, and a refusal swaps in the pullDownResId prompt.
		if (state != State.PULL_DOWN_TO_REFRESH
				&& !(state == State.FIXED && headerType == HeaderType.LOADING)
				&& state != State.COMPLETE) {
			state = State.PULL_DOWN_TO_REFRESH;
			if (callback != null) {
				boolean b = callback.canRefresh(this);
				if (!b) {
					showMessage(pullDownResId, false, false, 0);
				}
			}
		}
	}

	/**
	 * 进入松开加载状态（加载中或完成时除外）
	 */
	private void enterReleaseToLoad() {
		// Same guards as enterPullDown; a refused load shows the releaseResId prompt instead.
		if (state != State.RELEASE_TO_LOAD
				&& !(state == State.FIXED && headerType == HeaderType.LOADING)
				&& state != State.COMPLETE) {
			state = State.RELEASE_TO_LOAD;
			if (callback != null) {
				boolean b = callback.canLoad(this);
				if (!b) {
					showMessage(releaseResId, false, false, 0);
				}
			}
		}
	}

	/**
	 * 如果不在加载状态，进入固定状态
	 */
	private void enterFixedState() {
		// Reached when the card is released past the threshold. onFixed is the caller's cue to
		// start work, and it is skipped while a loading header is already resting, e.g. after
		// showLoading.
		if (!(state == State.FIXED && headerType == HeaderType.LOADING)) {
			state = State.FIXED;
			if (callback != null) {
				callback.onFixed(this);
			}
		}//showLoading()调用后会restoreStatus
	}

	/**
	 * 显示'结束页'，并且在一定时间后隐藏掉
	 *
	 * @param msgResId 消息
	 * @param success  是否成功
	 */
	public void showComplete(int msgResId, boolean success) {
		// Repeat calls while complete are ignored, so the hide timer is not restarted.
		if (state != State.COMPLETE) {
			state = State.COMPLETE;
			LogHelper.pp("显示, 完成");
			completeResId = msgResId;
			completeFlag = success;
			showMessage(msgResId, success, true, 0);
			// Switching to LOADING first makes settleTask slide the card down to the header height
			// so the message is visible. ZERO is set afterwards, so the later slide targets 0.
			setFixedType(HeaderType.LOADING);

			//退出当前状态，恢复默认值
			//非拖拽状态时强制退出
			if (dragHelper.getViewDragState() != 1) {
				settleTask.run();
			}
			setFixedType(HeaderType.ZERO);
			updateAlpha(0.f);

			//结束时,处于可认为是无响应，只是消失
			handler.removeCallbacksAndMessages(null);
			// Fires 1500 ms later and again yields to an active drag.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (dragHelper.getViewDragState() == 1) {
						return;
					}
					// Slides the card back to 0 under the ZERO header. If it is already there, the
					// state is forced to FIXED and settled at once. Otherwise the state stays
					// COMPLETE until reset or a drag back to rest clears it.
					boolean b = dragHelper.smoothSlideViewTo(contentLayout, 0, getContentSettleY());
					if (b) {
						ViewCompat.postInvalidateOnAnimation(PtrLayout.this);
					} else {
						restoreStatus(true);
						settleTask.run();
					}
				}
			}, 1500);
		}
	}

	public void showError(int errorResId, boolean warnChecked) {
		LogHelper.pp("显示, 错误");

		// Stores the text and icon choice for restoreStatus. During a drag only the header type
		// changes, and the message appears once the card returns to rest.
		this.errorResId = errorResId;
		this.errorFlag = warnChecked;
		setFixedType(HeaderType.TOPING);
		if (state == State.FIXED) {
			restoreStatus(true);
			settleTask.run();
		}
	}

	public void showLoading(int loadingResId, boolean showProgressbar, int iconRes) {
		// Same pattern as showError, for the loading text, the progress bar and the icon.
		this.loadingResId = loadingResId;
		this.progressVisible = showProgressbar;
		this.loadingIconRes = iconRes;
		setFixedType(HeaderType.LOADING);
		if (state == State.FIXED) {
			restoreStatus(true);
			settleTask.run();
		}

	}

	public void showIdle() {
		LogHelper.pp("显示，Zero");

		// Hides the header by making the card rest at 0.
		setFixedType(HeaderType.ZERO);
		if (state == State.FIXED) {
			restoreStatus(true);
			settleTask.run();
		}
	}

	/**
	 * 拖拽，配置
	 */
	private void setupDragging() {
		//編輯模式下顯示Loading
		if (isInEditMode()) {
			// In edit mode the layout preview rests on the loading header.
			headerType = HeaderType.LOADING;
		}

		dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
			@Override
			public boolean tryCaptureView(View child, int pointerId) {
				//只有contentLayout可拖动
				return child == contentLayout;
			}

			@Override
			public int clampViewPositionVertical(View child, int left, int dx) {
				// The proposed top (named left here) minus dx is the current top, so only
				// dx/dragRatio is added. With ratio 2, a 40 px finger move from top 100 gives 120.
				// The card never goes above 0.
				return child == contentLayout ? Math.max(0, (int) (dx / dragRatio + (left - dx))) : left;
			}

			@Override
			public int getViewVerticalDragRange(View child) {
				// Any positive range lets ViewDragHelper pass its vertical slop check and capture
				// the card; the value is not used as a limit.
				return 1;
			}

			@Override
			public void onViewCaptured(View capturedChild, int activePointerId) {
			}

			@Override
			public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
				if (changedView == contentLayout) {
					//控制状态变化
					float topSplace = getContentSettleY();
					// Example: a 100 px header gives a threshold of 160. Resting ZERO at 0, top 80
					// gives 0.5 (pull down) and top 160 gives 1 (release to load). Resting LOADING
					// at 100, top 130 gives 0.5.
					float val = ((float) top - topSplace) / (pullThreshold - topSplace);
					updateAlpha(val);
					//自动切换状态(等同于,固定,或下拉,或松开):上>1,下<0,中间
					if (val <= 0.0) {
						restoreStatus(false);
					} else if (val < 1) {
						enterPullDown();
					} else {
						enterReleaseToLoad();
					}
					// Moves the header by the same dy, so it stays directly above the card.
					layoutView(topLayout, topLayout.getTop() + dy);
				}
			}

			@Override
			public void onViewReleased(View releasedChild, float xvel, float yvel) {
				if (releasedChild == contentLayout) {
					//停止
					if (state == State.RELEASE_TO_LOAD) {
						enterFixedState();
					}
					// Settles to the current HeaderType's rest position, which may have changed
					// during the drag through showLoading and the like.
					int finalY = getContentSettleY();
					if (dragHelper.settleCapturedViewAt(0, finalY)) {
						ViewCompat.postInvalidateOnAnimation(PtrLayout.this);
					}
				}
			}
		});
		gestureTracker = new TouchDispatcher(new GestureListener());
	}

	private void updateAlpha(float val) {
		float msgAlpha = this.msgAlpha.interpolate(val);
		float statusAlpha = stateAlpha.interpolate(val);
		msgLayout.setAlpha(msgAlpha);
		stateLayout.setAlpha(statusAlpha);
		// A layout at exactly 0 alpha is set GONE, so it cannot receive the click listeners set in
		// onFinishInflate.
		msgLayout.setVisibility(msgAlpha == 0 ? GONE : VISIBLE);
		stateLayout.setVisibility(statusAlpha == 0 ? GONE : VISIBLE);
	}

	@Override
	public void computeScroll() {
		// Keeps the slide started by smoothSlideViewTo or settleCapturedViewAt running, frame by
		// frame.
		if (dragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	protected void onFinishInflate() {
		topLayout = (ViewGroup) findViewById(R.id.ptr_top_layout);
		contentLayout = (ViewGroup) findViewById(R.id.ptr_content_layout);
		msgLayout = (ViewGroup) findViewById(R.id.ptr_msg_layout);
		stateLayout = (ViewGroup) findViewById(R.id.ptr_state_layout);
		msgText = (TextView) findViewById(R.id.ptr_tv_msg);
		stateText = (TextView) findViewById(R.id.ptr_tv_state);
		stateIcon = (ImageView) findViewById(R.id.ptr_iv_state);
		progressBar = (ProgressBar) findViewById(R.id.ptr_progress);

		topLayout.setClickable(true);
		contentLayout.setClickable(true);
		//记录点击事件
		msgLayout.setOnClickListener(this);
		stateLayout.setOnClickListener(this);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// A 100 px header gives a 160 px threshold. It is recomputed on every layout because the
		// header height changes with its message.
		pullThreshold = (int) (topLayout.getMeasuredHeight() * 1.6f);

		// The first pass puts the card at the rest position for the initial header type. Later
		// passes keep the card's current top, so a relayout during a drag or slide does not make
		// it jump.
		if (firstLayout) {
			firstLayout = false;
			state = State.FIXED;
			setFixedType(headerType);
			updateAlpha(0.f);
			top = getContentSettleY();
		} else {
			top = contentLayout.getTop();
		}
		int contentTop = top;

		//顶部布局紧贴在内容布局之上
		top = top - topLayout.getMeasuredHeight();
		// Resting LOADING with a 100 px header, the card sits at 100 and the header at 0. Resting
		// ZERO, the header sits at -100, above the view.
		layoutView(contentLayout, contentTop);
		layoutView(topLayout, top);
	}

	private void layoutView(View child, int top) {
		child.layout(
				0,
				top,
				child.getMeasuredWidth(),
				top + child.getMeasuredHeight());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The TouchDispatcher sees every event, including those a child consumes, before normal
		// dispatch.
		gestureTracker.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			// An exception from the drag helper is swallowed and treated as not intercepting.
			return dragHelper.shouldInterceptTouchEvent(ev);
		} catch (Exception e) {
			//忽略拖拽处理中的异常
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			dragHelper.processTouchEvent(event);
		} catch (Exception e) {
			//忽略拖拽处理中的异常
		}
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Once the finger moves, the parent is asked not to steal the gesture;
			// GestureListener.onUp lifts that request.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// Returns true so the layout keeps receiving the rest of the gesture.
		return true;
	}

	/**
	 * Description: Swipe方式刷新列表的状态
	 */
	enum State {
		//未开始
		INIT,
		//顶部固定，可能处于loading或空闲状态
		FIXED,
		//下拉加载
		PULL_DOWN_TO_REFRESH,
		//松开加载
		RELEASE_TO_LOAD,
		//结束状态
		COMPLETE
	}

	public void setPtrCallback(PtrCallback callback) {
		// Without a callback, pulls still change state but show no refusal prompts and trigger no
		// onFixed or tap forwarding.
		this.callback = callback;
	}

}
