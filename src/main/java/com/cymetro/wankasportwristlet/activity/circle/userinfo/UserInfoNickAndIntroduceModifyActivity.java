/*
 * Lets the user edit either the nickname (type 0) or the self-introduction (any other type) in a
 * length-limited text field and submits it over XMPP. onCreate reads the type and starting text
 * from the intent, fills the field and sets the counter. The finish button sends the text with
 * sendFullRequest and keeps it in initialValue. The reply arrives as a broadcast, received only
 * between onResume and onPause, and reaches handler; a matching reply with any status other than
 * "500" makes onModifyFinished save initialValue into the shared user info and close the screen.
 */
package com.cymetro.wankasportwristlet.activity.circle.userinfo;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.common.RegisterXmppServiceActivity;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;
import com.cymetro.wankasportwristlet.view.LoadingDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 修改昵称和个人介绍
 */
public class UserInfoNickAndIntroduceModifyActivity extends RegisterXmppServiceActivity implements View.OnClickListener{
	private LinearLayout finishLayout;
	private EditText inputEdit;
	private TextView numberText;
	private LoadingDialog progressDialog; //加载中动画
	/**
	 * 0 edits the nickname; any other value edits the self-introduction.
	 */
	private int type=0;//0修改昵称  1自我展示
	private int maxLength=10;
	private String initialValue;
	ActionBroadcastReceiver receiver;
	/**
	 * Holds the one action the receiver listens for; the handler checks messages against the same
	 * action string's hashCode.
	 */
	IntentFilter filter = new IntentFilter();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_nick_introduce);
		progressDialog = new LoadingDialog(this);
		filter.addAction("ACTION_INTENT_MODIFY_PERSONAL_DATA");
		receiver = new ActionBroadcastReceiver(handler);
		type=getIntent().getIntExtra("type", 0);
		// Must be non-null, since its length is read below.
		initialValue=getIntent().getStringExtra("string");
		initViews();
		if(type==0){
			// Both types end up with a limit of 30 characters, overriding the field default.
			maxLength=30;
			setTitle(getResources().getString(R.string.user_modify_nick));
		}else{
			maxLength=30;
			setTitle(getResources().getString(R.string.user_modify_introduce));
		}
		// The length filter is appended to the field's existing filters rather than replacing
		// them.
		List<InputFilter> inputFilters=new ArrayList<InputFilter>(Arrays.asList(inputEdit.getFilters()));
		inputFilters.add(new InputFilter.LengthFilter(maxLength));
		inputEdit.setFilters(inputFilters.toArray(new InputFilter[inputFilters.size()]));
		// The text was set in initViews before the filter existed, so it can exceed the limit; the
		// counter is then clamped to 0, e.g. 35 characters show 0 instead of -5.
		if((maxLength-initialValue.length())<0){
			numberText.setText(" "+0+" ");
			}else{
			numberText.setText(" "+(maxLength-initialValue.length())+" ");
			}
		
	}
	private void initViews(){
		finishLayout=(LinearLayout) findViewById(R.id.user_finishi_layout);
		finishLayout.setOnClickListener(this);
		inputEdit=(EditText) findViewById(R.id.user_input_edt);
		numberText=(TextView) findViewById(R.id.number);
		inputEdit.setText(initialValue);
inputEdit.addTextChangedListener(new TextWatcher() {
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Shows the characters left, e.g. 12 typed of 30 shows 18.
		numberText.setText(" "+(maxLength-s.toString().length())+" ");
		
	}
});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_finishi_layout:
			if(type==0){
				// Blank or whitespace-only nicknames are rejected with a toast and nothing is
				// sent.
				if (inputEdit.getText().toString().trim().length()==0) {
					Toast.makeText(this, R.string.nick_can_not_null, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Stored before sending so onModifyFinished saves exactly what was sent.
				initialValue=inputEdit.getText().toString();
				
				XmppManager
				.getInstance()
				.connect(this, false)
				.sendFullRequest(initialValue, "", "", "", "", "", "", "", "", "", "", "");
			}else{
				
				// An empty or whitespace-only introduction is sent and stored as two spaces.
				String signatrue="  ";
				if (inputEdit.getText().toString().trim().length()!=0) {
					signatrue=inputEdit.getText().toString();
				}
				
				XmppManager
				.getInstance()
				.connect(this, false)
				.sendFullRequest("", signatrue, "", "", "", "", "", "", "", "", "", "");
				initialValue=signatrue;
			}
			break;

		default:
			break;
		}
	}
	 Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				// Only messages whose what equals the action string's hashCode are handled; the
				// loading dialog is dismissed for every message.
				if (msg.what=="ACTION_INTENT_MODIFY_PERSONAL_DATA".hashCode()) {
					String statue=msg.obj.toString();
						if (statue.equals("500")) {//服务器异常
							Toast.makeText(UserInfoNickAndIntroduceModifyActivity.this, R.string.ModifiPersonalDataActivity_serverAbnormal, Toast.LENGTH_SHORT).show();
						}else if (statue.equals("1")) {//成功
							onModifyFinished(null);
						}
						else{
							onModifyFinished(statue);
						}
				}
			};
		};
	/**
	 * errorStr is not read. Every reply except "500" stores initialValue into the user, saves it
	 * with update, shows the success toast and closes the screen.
	 */
	public void onModifyFinished(String errorStr){

		
			// initialValue now holds the submitted text from onClick, not the value the screen
			// opened with.
			if (type==1) {
				App.getInstance().getUserInfo().setSignature(initialValue);
				
			}else{
				App.getInstance().getUserInfo().setNick(initialValue);
			}
			UserInfoDao.update(App.getInstance().getUserInfo());
			Toast.makeText(UserInfoNickAndIntroduceModifyActivity.this, R.string.setting_succeed, Toast.LENGTH_SHORT).show();
			finish();
		
	}
	@Override
		protected void onResume() {
			// Registered only while resumed, so replies broadcast while paused are not received
			// here.
			registerReceiver(receiver, filter);
			super.onResume();
		}

	@Override
		protected void onPause() {
			unregisterReceiver(receiver);
			super.onPause();
		}
}
