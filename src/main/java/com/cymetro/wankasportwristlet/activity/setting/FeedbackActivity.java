/*
 * Collects free-text feedback and posts it as an "addUserIdea" request. The title-bar right button
 * submits only non-empty text, while onClick for the send view submits whatever the box holds.
 * Both paths go through submitFeedback, which packs the login user id and the text into JSON for
 * RequestTask. The handler from createHandler reads the reply string: "1" closes the screen with a
 * toast, "300" and "500" show their own toasts, and "0" or anything else shows nothing.
 */
package com.cymetro.wankasportwristlet.activity.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.ToastHelper;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.SizeLimitEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {

	private SizeLimitEditText contentInput;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		initViews();
	}

	private void initViews() {
		setTitle(getString(R.string.wanka_304));
		showRightBtn();
		setRigthBtnText(getString(R.string.wanka_26));
		
		contentInput = (SizeLimitEditText)ViewUtils.findView(this, R.id.text);
		contentInput.hideCountView();
	}

	@Override
	protected void onRightBtnClick() {
		String text = contentInput.getText();
		
		if (TextUtils.isEmpty(text)) {
			ToastHelper.showToast(getString(R.string.wanka_305));
		} else {
			submitFeedback(text);
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.send:
				String text = contentInput.getText().toString();
				submitFeedback(text);
				break;
			default:
				break;
		}
	}

	private void submitFeedback(String text) {

		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("username", App.getLoginUserId());
			jsonObject.put("content", text);
			// RequestTask takes the JSON body and the method name; the handler below recognizes
			// the reply by the hashCode of that same name, so the two must change together.
			new RequestTask().execute(jsonObject.toString(), "addUserIdea");
		} catch (JSONException e1) {
			// On a JSON error nothing is sent and no message is shown.
			e1.printStackTrace();
		}
	}
	
	@Override
	protected Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == "addUserIdea".hashCode()) {
					LogHelper.pp(msg.obj);
					if ("0".equals(msg.obj)) {
						
					} else if ("1".equals(msg.obj)) {
						finish();

						ToastHelper.showToast(getString(R.string.wanka_306));
					} else if ("300".equals(msg.obj)) {
						ToastHelper.showToast(getString(R.string.wanka_307));
					} else if ("500".equals(msg.obj)) {
						ToastHelper.showToast(getString(R.string.wanka_308));
					}
				}
			}
		};
	}
}
