/*
 * Gives the support FragmentActivity the same top-bar, loading and remote-call scaffolding as
 * BaseActivity. Its inner FragmentRequestTask makes the same reflective service call and posts
 * replies to messageHandler. Most view helpers catch and print any exception instead of letting it
 * propagate. The disconnect toast shows only when showTimeoutToast is set, and loading is gated by
 * the overridable shouldShowLoading. setTitle(int) also writes the title bar text.
 */
package com.cymetro.common.base;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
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
public class BaseFragmentActivity extends FragmentActivity {
	protected ProgressBar baseProgressBar;
	protected RelativeLayout titleBarLayout;
	protected Button rightBtn;
	protected ImageButton rightImageButton;
	protected ImageButton leftImageButton;
	protected LoadingDialog myProgressDialog;
	protected String title = "";
	protected TextView titleView;
	protected Handler messageHandler;
	
	private boolean isRightTextBtnShow = false;
	private boolean isRightImageBtnShow = false;
	protected boolean needShowLoading = true;
	
	/**
	 * False by default, so a failed call shows no toast unless a subclass turns it on.
	 */
	protected boolean showTimeoutToast = false;
	private ProgressDialog baseProgressDialog = null;
	
	protected void setContentViewIncludeTopBar(int res){
		ViewGroup contentView = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_base_top_title, null);
		getLayoutInflater().inflate(res, contentView,true);
		setContentView(contentView);
	}

	
	/**
	 * Uses the same id dispatch as BaseActivity.onclick: the left button goes back, the other
	 * buttons call empty hooks.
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

	/**
	 * Wraps onBackPressed so an exception from it is printed rather than thrown.
	 */
	@Deprecated
	private void onLeftBtnClick() {
		try {
			onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onRightImageBtnClick() {
	}

	protected void setRightImageBtnBg(int resId) {
		try {
			if (rightImageButton == null) {
				rightImageButton = (ImageButton) findViewById(R.id.base_right_imagebtn);
			}
			rightImageButton.setImageDrawable(getResources().getDrawable(resId));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void setLeftImageBtnBg(int resId) {
		try {
			if (leftImageButton == null) {
				leftImageButton = (ImageButton) findViewById(R.id.base_left_imagebtn);
			}
			leftImageButton.setImageDrawable(getResources().getDrawable(resId));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets isRightImageBtnShow so that dismissLoading shows the button again after loading.
	 */
	protected void showRightImageButton() {
		if (rightImageButton == null) {
			rightImageButton = (ImageButton) findViewById(R.id.base_right_imagebtn);
		}
		rightImageButton.setVisibility(View.VISIBLE);
		isRightImageBtnShow = true;
	}

	protected void dismissRightImageButton() {
		try {
			if (rightImageButton == null) {
				rightImageButton = (ImageButton) findViewById(R.id.base_right_imagebtn);
			}
			rightImageButton.setVisibility(View.INVISIBLE);
			isRightImageBtnShow = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Stores the title and shows it if the view is already found; otherwise onStart applies the
	 * stored value.
	 */
	public void setTitleText(String title) {
		try {
			this.title = title;
			if (titleView != null) {
				titleView.setText(title);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Also routes the string through setTitleText, so the custom title view shows it and not only
	 * the window title.
	 */
	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		setTitleText(getString(titleId));
	}

	/**
	 * One LoadingDialog is reused; right buttons are hidden with GONE but their flags are kept for
	 * dismissLoading.
	 */
	public void showLoading() {
		try {
			if (myProgressDialog == null) {
				myProgressDialog = new LoadingDialog(this);
			}
			if (!myProgressDialog.isShowing()) {
				myProgressDialog.show();
			}
			if (rightBtn != null && rightBtn.getVisibility() == View.VISIBLE) {
				rightBtn.setVisibility(View.GONE);
			}
			if (rightImageButton != null && rightImageButton.getVisibility() == View.VISIBLE) {
				rightImageButton.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Cancels the dialog if it is showing and makes a right button visible again when its flag is
	 * set.
	 */
	public void dismissLoading() {
		try {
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
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built on the main thread; subclasses override createHandler to receive the posted
		// replies.
		messageHandler = createHandler();
		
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
	 * Mirrors BaseActivity.RequestTask: the last execute parameter names the remote method, the
	 * rest are its arguments, and the reply reaches messageHandler.
	 */
	public class FragmentRequestTask extends MyAsyncTask {
		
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
			// Needs at least one parameter; ["id7", "getInfo"] gives method "getInfo" and args
			// ["id7"].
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
				
				// The U service is searched first; the first public method with that name is
				// called and its reply cast to String.
				Method[] methods = ins.getClass().getMethods();
				for(Method m : methods){
					if(m.getName().equals(method)){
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
			// Any exception, or a name missing from both services, yields the shared time-out
			// reply.
			return new CallResult(method,BaseActivity.LOADING_TIME_OUT);
		}
		
		@Override
		protected void onPreExecute() {
			// shouldShowLoading lets a subclass decide per call whether to show the dialog; by
			// default it reads needShowLoading.
			if (shouldShowLoading()) {
				showLoading();
			}
		}
		
		protected void handleResult(CallResult result){
			super.onPostExecute(result);
			dismissLoading();
			// The toast needs both the time-out reply and showTimeoutToast; the reply is still
			// posted either way.
			if (BaseActivity.LOADING_TIME_OUT.equals(result.result)&&showTimeoutToast) {
				Toast.makeText(BaseFragmentActivity.this, R.string.internet_disconnect, Toast.LENGTH_SHORT).show();
			}
			if (messageHandler != null) {
				Message msg = Message.obtain();
				// The message id is the method name's hash, so handlers compare msg.what with
				// "getInfo".hashCode().
				msg.what = result.method.hashCode();
				msg.obj = result.result;
				messageHandler.sendMessage(msg);
			}
		}
		
	}
	
	
	@Override
	public void startActivity(Intent intent, Bundle options) {
		super.startActivity(intent, options);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Sends null options through the three-argument overload.
		startActivityForResult(intent, requestCode, null);
	}

	
	
	@Override
	public void finish() {
		// Cancels the loading dialog so it does not outlive the finishing screen.
		if (myProgressDialog != null) {
			if (myProgressDialog.isShowing()) {
				myProgressDialog.cancel();
			}
		}
		super.finish();
	}
	
	protected Handler createHandler(){
		return new Handler();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Looks the top-bar views up again on each start and applies the stored title.
		findTopView();
		titleView = (TextView) findViewById(R.id.titleView);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	protected void findTopView(){
		leftImageButton = (ImageButton) findViewById(R.id.base_left_imagebtn);
		rightImageButton = (ImageButton) findViewById(R.id.base_right_imagebtn);
		baseProgressBar = (ProgressBar) findViewById(R.id.base_progressBar);
		titleBarLayout = (RelativeLayout) findViewById(R.id.base_titleView_top);
	}

	protected void setTitleBg(int rId) {
		try {
			if (titleBarLayout == null) {
				titleBarLayout = (RelativeLayout) findViewById(R.id.base_titleView_top);
			}
			titleBarLayout.setBackground(getResources().getDrawable(rId));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Takes a string resource id, which Toast resolves to text.
	 */
	public void showToastResId(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
	
	protected boolean shouldShowLoading(){
		return this.needShowLoading;
	}
	
}
