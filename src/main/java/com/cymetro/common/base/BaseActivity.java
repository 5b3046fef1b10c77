/*
 * Base screen that owns a shared top bar and a loading dialog, and runs remote calls through the
 * inner RequestTask. The top bar has a back button, right text and image buttons, and a title.
 * Subclasses lay out their content with setContentViewIncludeTopBar, and onStart finds the bar's
 * views and applies the stored title. A RequestTask shows the loading dialog before its call and
 * invokes a named method on a service object fetched by reflection in the background. It then
 * hides the dialog and posts the reply to the Handler made by createHandler in onCreate. The show
 * and dismiss methods record which right buttons should reappear once loading ends.
 */
package com.cymetro.common.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.R;
import com.cymetro.common.ui.LoadingDialog;
import com.cymetro.common.util.MyAsyncTask;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class BaseActivity extends Activity{
	
	protected ProgressBar base_progressBar;
	protected RelativeLayout layout_2;
	protected Button rightBtn;
	protected ImageButton rightImageButton;
	protected ImageButton leftImageButton;
	protected LoadingDialog myProgressDialog;
	protected String title = "";
	protected TextView titleView;

	protected Handler mHandler;
	/**
	 * Reply text that stands for any failed or unmatched call; handlers receive it in place of a
	 * reply, and BaseFragmentActivity's task reuses it.
	 */
	protected static final String LOADING_TIME_OUT = "time_out";
	private boolean isLeftImageBtnShow;
	/**
	 * Set by the show and dismiss methods; dismisLoading reads these right-side flags to restore
	 * only buttons that were showing before showLoading hid them.
	 */
	private boolean isRightTextBtnShow = false;
	private boolean isRightImageBtnShow = false;
	/**
	 * Read in RequestTask.onPreExecute; set it false for calls that should run without the loading
	 * dialog.
	 */
	protected boolean needShowLoading = true;
	/**
	 * Held only between showProgressTip calls so the next call, or finish, can dismiss it.
	 */
	private ProgressDialog baseProgressDialog = null;

	/**
	 * Routes a click by view id to the matching top-bar hook; views with other ids are ignored.
	 * The left button goes back, the others call empty hooks for subclasses to override.
	 */
	public void onclick(View v) {
		if (v.getId() == R.id.base_left_imagebtn) {
			onLeftBtnClick();
		} else if (v.getId() == R.id.base_right_btn) {
			onRightBtnClick();
		} else if (v.getId() == R.id.base_right_imagebtn) {
			onRightImageBtnClick();
		} else if (v.getId() == R.id.titleView) {
			onTitleClick();
		}
	}

	protected void onTitleClick() {
	}

	protected void onRightBtnClick() {
	}

	@Deprecated
	private void onLeftBtnClick() {
		onBackPressed();
	}

	protected void onRightImageBtnClick() {
	}

	/**
	 * Looks the button up on first use if findTopView has not set it yet.
	 */
	protected void setRightImageBtnBg(int resId) {
		if (rightImageButton == null) {
			rightImageButton = (ImageButton) findViewById(R.id.base_right_imagebtn);
		}
		rightImageButton.setImageDrawable(getResources().getDrawable(resId));
	}

	protected void setLiftImageBtnBg(int resId) {
		if (leftImageButton == null) {
			leftImageButton = (ImageButton) findViewById(R.id.base_left_imagebtn);
		}
		leftImageButton.setImageDrawable(getResources().getDrawable(resId));
	}

	/**
	 * Sets the label and makes the button visible, so isRightTextBtnShow becomes true and
	 * dismisLoading will restore it.
	 */
	public void setRigthBtnText(String text) {
		if (rightBtn == null) {
			rightBtn = (Button) findViewById(R.id.base_right_btn);
		}
		rightBtn.setText(text);
		showRightBtn();
	}
	/**
	 * The size is read in scaled pixels, so it follows the user's font scale; 14 gives 14sp.
	 */
	public void setRigthBtnText(String text,float size) {
		if (rightBtn == null) {
			rightBtn = (Button) findViewById(R.id.base_right_btn);
		}
		rightBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		rightBtn.setText(text);
		showRightBtn();
	}

	public void showRightBtn() {
		if (rightBtn == null) {
			rightBtn = (Button) findViewById(R.id.base_right_btn);
		}
		rightBtn.setVisibility(View.VISIBLE);
		isRightTextBtnShow = true;
	}

	public void dismisRightBtn() {
		if (rightBtn == null) {
			rightBtn = (Button) findViewById(R.id.base_right_btn);
		}
		rightBtn.setVisibility(View.GONE);
		isRightTextBtnShow = false;
	}

	protected void showRightImageButton() {
		if (rightImageButton == null) {
			rightImageButton = (ImageButton) findViewById(R.id.base_right_imagebtn);
		}
		rightImageButton.setVisibility(View.VISIBLE);
		isRightImageBtnShow = true;
	}

	protected void dismissRightImageButton() {
		if (rightImageButton == null) {
			rightImageButton = (ImageButton) findViewById(R.id.base_right_imagebtn);
		}
		// INVISIBLE keeps the button's space in the bar, unlike the GONE used by dismisRightBtn
		// and showLoading.
		rightImageButton.setVisibility(View.INVISIBLE);
		isRightImageBtnShow = false;
	}

	protected void dismissLeftImageButton() {
		if (leftImageButton == null) {
			leftImageButton = (ImageButton) findViewById(R.id.base_left_imagebtn);
		}
		leftImageButton.setVisibility(View.INVISIBLE);
		isLeftImageBtnShow = false;
	}

	protected void showLeftImageButton() {
		if (leftImageButton == null) {
			leftImageButton = (ImageButton) findViewById(R.id.base_left_imagebtn);
		}
		leftImageButton.setVisibility(View.VISIBLE);
		isLeftImageBtnShow = true;
	}

	/**
	 * Only stores the text while the title view is not found yet; onStart applies the stored title
	 * once it looks the view up.
	 */
	public void setTitle(String title) {
		this.title = title;
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Reuses one LoadingDialog per screen, created on first call and shown only if not already
	 * showing, so repeated calls stack no dialogs. Right buttons are hidden with GONE while their
	 * flags are left as they were, so dismisLoading can bring them back.
	 */
	public void showLoading() {
		if (myProgressDialog == null) {
			myProgressDialog = new LoadingDialog(this);
		}
		if (!myProgressDialog.isShowing()) {
			myProgressDialog.show();
		}
		if (rightBtn != null && rightBtn.getVisibility() == View.VISIBLE) {
			rightBtn.setVisibility(View.GONE);
		}
		if (rightImageButton != null
				&& rightImageButton.getVisibility() == View.VISIBLE) {
			rightImageButton.setVisibility(View.GONE);
		}

	}
	/**
	 * Cancels the dialog if it is showing, then restores each right button whose flag says it was
	 * shown through showRightBtn, setRigthBtnText or showRightImageButton.
	 */
	public void dismisLoading() {
		if (myProgressDialog != null) {
			if (myProgressDialog.isShowing()) {
				myProgressDialog.cancel();
			}
		}
		if(isRightImageBtnShow){
			rightImageButton.setVisibility(View.VISIBLE);
		}
		
		if(isRightTextBtnShow){
			rightBtn.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is built here on the main thread, so results are handled there; subclasses
		// override createHandler to return one that handles the posted replies.
		mHandler = createHandler();
		
	}
	
	/**
	 * Inflates the shared top-bar layout, then inflates the screen's layout into it with attach
	 * true, so the content becomes a child of the bar's root view group.
	 */
	protected void setContentViewIncludeTopBar(int res){
		ViewGroup contentView = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_base_top_title, null);
		getLayoutInflater().inflate(res, contentView,true);
		setContentView(contentView);
	}


	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	
	/**
	 * Runs one remote call per execute: onPreExecute on the main thread may show loading,
	 * doInBackground makes the call, and onPostExecute hands the CallResult to handleResult.
	 */
	public class RequestTask extends MyAsyncTask {
		
		@Override
		protected Object doInBackground(Object... params) {
			return doRequest(params);
		}


		@Override
		protected void onPostExecute(Object result) {
			handleResult((CallResult)result);
		}
		
		// The last parameter is the remote method name, the rest are its arguments;
		// the method is looked up on the U service first, then on the R service.
		protected CallResult doRequest(Object... params){
			// Needs at least one parameter: with params ["u1", 5, "login"], method is "login" and
			// args is ["u1", 5]; an empty array fails here with index -1, outside the try.
			String method = (String) params[params.length-1];
			Object[] args = new Object[params.length-1];
			for(int i =0;i<params.length-1;i++){
				args[i] = params[i];
			}
			Class<?> hessianUtil;
			try {
				hessianUtil = Class.forName("com.cymetro.wankasportwristlet.wankahessian.HessianUtil");
				Method uget = hessianUtil.getMethod("getUService");
				Method rget = hessianUtil.getMethod("getRService");
				Object ins = uget.invoke(null);
				
				// Matches by name only and calls the first public method with that name, so
				// overloads are not told apart and args must fit that method's parameters.
				Method[] methods = ins.getClass().getMethods();
				for(Method m : methods){
					if(m.getName().equals(method)){
						// The reply is cast to String; a name missing from both services falls
						// through to the time-out result below.
						String resultString= (String) m.invoke(ins, args);
						return new CallResult(method, resultString);
					}
				}
				
				ins =  rget.invoke(null);
				methods = ins.getClass().getMethods();
				for(Method m : methods){
					if(m.getName().equals(method)){
						String resultString= (String) m.invoke(ins, args);
						return new CallResult(method, resultString);
					}
				}
			}catch (SecurityException e) {
				e.printStackTrace();
			}catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached on any exception above or when neither service has the method, so callers
			// see one time-out reply for all failures.
			return new CallResult(method, LOADING_TIME_OUT);
		}
		
		@Override
		protected void onPreExecute() {
			if (needShowLoading) {
				showLoading();
			}
		}
		
		/**
		 * Dismisses loading first, shows a disconnect toast only for the time-out reply, then
		 * posts the reply; nothing is posted when mHandler is null.
		 */
		protected void handleResult(CallResult result){
			super.onPostExecute(result);
			dismisLoading();
			// A null reply is passed on, so the handlers can check for it.
			if (LOADING_TIME_OUT.equals(result.result)) {
				Toast.makeText(BaseActivity.this,
						R.string.internet_disconnect,
						Toast.LENGTH_SHORT).show();
			}
			if (mHandler != null) {
				Message msg = Message.obtain();
				// The message id is the method name's hash, so a handler matches with
				// "login".hashCode(); for a name "ab" that is 97*31+98 = 3105.
				msg.what = result.method.hashCode();
				msg.obj = result.result;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	
	@Override
	public void startActivity(Intent intent, Bundle options) {
		super.startActivity(intent, options);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Forwards to the three-argument overload with null options, so both entry points end in
		// one path.
		startActivityForResult(intent, requestCode, null);
	}

	
	
	@Override
	public void finish() {
		// Closes both dialogs before finishing so neither stays attached to the finishing window.
		if (myProgressDialog != null) {
			if (myProgressDialog.isShowing()) {
				myProgressDialog.cancel();
			}
		}
		if (baseProgressDialog != null && baseProgressDialog.isShowing()) {
			baseProgressDialog.dismiss();
		}
		super.finish();
	}
	
	protected Handler createHandler(){
		return new Handler();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-finds the top-bar views on each start and writes the stored title, which covers
		// setTitle calls made before the layout existed.
		findTopView();
		titleView = (TextView) findViewById(R.id.titleView);
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	protected void findTopView(){
		leftImageButton = (ImageButton) findViewById(R.id.base_left_imagebtn);
		rightImageButton = (ImageButton) findViewById(R.id.base_right_imagebtn);
		base_progressBar = (ProgressBar) findViewById(R.id.base_progressBar);
		layout_2 = (RelativeLayout) findViewById(R.id.base_titleView_top);
	}

	protected void setTitleBg(int rId) {
		if (layout_2 == null) {
			layout_2 = (RelativeLayout) findViewById(R.id.base_titleView_top);
		}
		layout_2.setBackground(getResources().getDrawable(rId));
	}
	
	protected void setTitleBgColor(int rId) {
		if (layout_2 == null) {
			layout_2 = (RelativeLayout) findViewById(R.id.base_titleView_top);
		}
		// rId is used as a color value, not a resource id; pass an ARGB int such as 0xFF000000 for
		// black.
		layout_2.setBackgroundColor(rId);
	}
	
	protected void showTosat(String message){
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Any tip already showing is dismissed first, and show false only clears it. The dialog cannot
	 * be cancelled, so it stays until the next call or until finish().
	 */
	protected void showProgressTip(String message,boolean show){
		if(baseProgressDialog != null && baseProgressDialog.isShowing()){
			baseProgressDialog.dismiss();
		}
		baseProgressDialog = null;
		if(show){
			baseProgressDialog = ProgressDialog.show(this, null, message);
			baseProgressDialog.setCancelable(false);
		}
	}
	
	
}
