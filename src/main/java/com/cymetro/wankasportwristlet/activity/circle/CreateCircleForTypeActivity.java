/*
 * First step of circle creation: the user picks one of three circle types, keeps the agreement box
 * ticked and taps next. Next asks the server how many circles the user owns and may own. The reply
 * comes back through the handler from createHandler, which either shows a limit dialog or starts
 * the name step with the chosen type. A user who is not logged in gets a blocking dialog whose
 * positive button closes the screen, and result code 3 from the name step closes this screen too.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.ui.LoadingDialog;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppConnectionHolder;
import com.cymetro.wankasportwristlet.activity.UserAgreementActivity;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.IntegralRulesActivity;
import com.cymetro.wankasportwristlet.util.DialogHelper;
import com.cymetro.wankasportwristlet.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateCircleForTypeActivity extends BaseActivity implements
		OnClickListener {

	private LinearLayout layoutType1, layoutType2, layoutType3, nextLayout;
	private ImageView typeIcon1, typeIcon2, typeIcon3;
	private CheckBox agreeCheckBox;
	/**
	 * Starts true, and initViews sets the checkbox to match; the checkbox listener keeps it in
	 * sync afterwards.
	 */
	private boolean agreed = true;
	private TextView agreementTv;
	/**
	 * Holds 0, 1 or 2, set by the three type layouts and passed to the name step as "circleType";
	 * it stays 0 until the user picks another type.
	 */
	private int selectedType = 0;
	LoadingDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_circle_type);

		initViews();
		// The dialog can't be dismissed by back or by an outside touch, so the user must press its
		// button, which finishes the activity.
		if (!XmppConnectionHolder.getInstance().isLoggedIn()) {
			AlertDialog alertDialog = DialogHelper.buildDialog(this,
					getString(R.string.MainActivity_tishi),
					getString(R.string.wanka_226),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							if (arg1 == AlertDialog.BUTTON_POSITIVE) {
								finish();
							}
						}

					}, new String[] { getString(R.string.wanka_16) });

			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_next_layout:
			// Blocks the server query until the agreement is accepted.
			if (!agreed) {
				Toast.makeText(this, R.string.register_agree_agreement, Toast.LENGTH_SHORT).show();
				break;
			}
			queryGroupCount(App.getInstance().getUserInfo().getUserId());
			break;
		case R.id.linear_layout1:
			// The chosen type's icon gets the create_circle_type2 background and the other two get
			// create_circle_type1; the next two cases follow the same pattern.
			typeIcon1.setBackgroundResource(R.drawable.create_circle_type2);
			typeIcon2.setBackgroundResource(R.drawable.create_circle_type1);
			typeIcon3.setBackgroundResource(R.drawable.create_circle_type1);
			selectedType = 0;
			break;
		case R.id.linear_layout2:
			typeIcon1.setBackgroundResource(R.drawable.create_circle_type1);
			typeIcon2.setBackgroundResource(R.drawable.create_circle_type2);
			typeIcon3.setBackgroundResource(R.drawable.create_circle_type1);
			selectedType = 1;
			break;
		case R.id.linear_layout3:
			typeIcon1.setBackgroundResource(R.drawable.create_circle_type1);
			typeIcon2.setBackgroundResource(R.drawable.create_circle_type1);
			typeIcon3.setBackgroundResource(R.drawable.create_circle_type2);
			selectedType = 2;
			break;
		case R.id.agree_agreement_tv:
			Intent intent = new Intent(this, UserAgreementActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 3 comes back from the name step once the creation chain finishes, so this screen
		// closes with it.
		if (resultCode == 3) {
			finish();
		}
	}

	private void initViews() {
		setTitle(getResources().getString(R.string.check_circle_type));
		layoutType1 = (LinearLayout) findViewById(R.id.linear_layout1);
		layoutType2 = (LinearLayout) findViewById(R.id.linear_layout2);
		layoutType3 = (LinearLayout) findViewById(R.id.linear_layout3);
		nextLayout = (LinearLayout) findViewById(R.id.create_next_layout);
		typeIcon1 = (ImageView) findViewById(R.id.imageView1);
		typeIcon2 = (ImageView) findViewById(R.id.imageView2);
		typeIcon3 = (ImageView) findViewById(R.id.imageView3);

		layoutType1.setOnClickListener(this);
		layoutType2.setOnClickListener(this);
		layoutType3.setOnClickListener(this);
		nextLayout.setOnClickListener(this);
		agreementTv = (TextView) findViewById(R.id.agree_agreement_tv);
		agreementTv.setOnClickListener(this);
		agreeCheckBox = (CheckBox) findViewById(R.id.agree_agerrment_chb);
		agreeCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						if (arg1) {
							agreed = true;
						} else {
							agreed = false;
						}
					}
				});
		// Called after the listener is attached, so agreed and the box match from the start.
		agreeCheckBox.setChecked(agreed);
		progressDialog = new LoadingDialog(CreateCircleForTypeActivity.this);
	}

	@Override
	protected Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The reply is matched by comparing msg.what with the hash code of
				// "getGroupCount", the same tag queryGroupCount hands to RequestTask.
				if (msg.what == "getGroupCount".hashCode()) {
					// An empty reply, "time_out", or one of the codes "0", "300" or "500" counts
					// as a failure and only shows a toast.
					if ("".equals(msg.obj.toString())
							|| "time_out".equals(msg.obj.toString())
							|| "0".equals(msg.obj.toString())
							|| "300".equals(msg.obj.toString())
							|| "500".equals(msg.obj.toString())) {
						ToastUtils.showToast(
								CreateCircleForTypeActivity.this,
								getString(R.string.wanka_219),
								Toast.LENGTH_SHORT);
					} else {
						int allCount = -1;
						int haveCount = -1;
						try {
							JSONObject obj = new JSONObject(msg.obj.toString());
							Log.d("luo", "创建圈子JSONObject obj = " + obj);
							if (obj.has("allGroup")) {
								allCount = obj
										.getInt("allGroup");
							}
							if (obj.has("haveGroup")) {
								haveCount = obj
										.getInt("haveGroup");
							}
							// If either count is missing from the JSON, the handler returns
							// without any message to the user.
							if (allCount == -1 || haveCount == -1) {
								return;
							}
							if (haveCount >= allCount) {
								// The "%d/%d" placeholder is first substituted into the string
								// resource, and String.format then fills it: haveCount 3 and
								// allCount 3 give "3/3".
								String content = getString(R.string.wanka_220,
										"%d/%d");
								DialogHelper
										.buildDialog(
												CreateCircleForTypeActivity.this,
												getString(R.string.MainActivity_tishi),
												String.format(content,
														haveCount, allCount),
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Only the positive button opens the points rules
														// screen; this listener does nothing for the other
														// button.
														if (which == AlertDialog.BUTTON_POSITIVE) {
															Intent intent = new Intent(
																	CreateCircleForTypeActivity.this,
																	IntegralRulesActivity.class);
															startActivity(intent);
														}
													}
												},
												new String[] {
														getString(R.string.wanka_221),
														getString(R.string.wanka_70) })
										.show();

							} else if (haveCount < allCount) {
								Intent intent = new Intent(
										CreateCircleForTypeActivity.this,
										CreateCircleForNameActivity.class);
								intent.putExtra("circleType", selectedType);

								// The loading dialog is shown and cancelled right around the start
								// call, so it appears only briefly.
								if (progressDialog != null
										&& !progressDialog.isShowing()) {
									progressDialog.show();
								}
								startActivityForResult(intent, 1);
								if (progressDialog != null
										&& progressDialog.isShowing()) {
									progressDialog.cancel();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
	}

	/**
	 * Sends the user's id under "username"; if put fails, the request is still sent, with an empty
	 * object.
	 */
	public void queryGroupCount(String userName) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("username", userName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		new RequestTask().execute(jsonObject.toString(), "getGroupCount");
	}

	@Override
	public void finish() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		super.finish();
	}
}
