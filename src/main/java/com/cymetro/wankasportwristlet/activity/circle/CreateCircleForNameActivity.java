/*
 * Second step of circle creation: it takes the circle type passed in, checks the name the user
 * types, and forwards both to the head-portrait step, which it starts for a result. When that step
 * returns result code 3, this screen passes code 3 back to its own caller and closes, so the whole
 * creation chain unwinds.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.R;

public class CreateCircleForNameActivity extends BaseActivity implements
		OnClickListener {
	private EditText circleNameEdt;
	private LinearLayout nextLayout;
	private int circleType;
	private String circleName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_circle_name);
		// Defaults to type 0 when the caller passes no type.
		circleType = getIntent().getIntExtra("circleType", 0);
		initViews();
	}

	private void initViews() {
		setTitle(getResources().getString(R.string.input_circle_name));
		nextLayout = (LinearLayout) findViewById(R.id.create_next_layout);
		circleNameEdt = (EditText) findViewById(R.id.circle_name_edt);
		nextLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_next_layout:
			if (circleNameEdt.getText().toString().trim().equals("")) {
				Toast.makeText(this, R.string.circle_name_connot_null, Toast.LENGTH_SHORT).show();
				break;
			}
			// Checks the untrimmed length, so surrounding spaces count: " a " (length 3) passes,
			// while "a" (length 1) fails.
			if (circleNameEdt.getText().toString().length() < 2
					|| circleNameEdt.getText().toString().length() > 20) {
				Toast.makeText(this, R.string.circle_name_shi_dao_er, Toast.LENGTH_SHORT).show();
				break;
			}
			circleName = circleNameEdt.getText().toString();
			Intent intent = new Intent(this, CreateCircleForHeadPortraitActivity.class);
			intent.putExtra("circleType", circleType);
			intent.putExtra("circleName", circleName);
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only code 3 is forwarded; any other result leaves this screen open so the name can be
		// edited.
		if (resultCode == 3) {
			setResult(3);
			finish();
		}
	}
}
