package com.cymetro.wankasportwristlet.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.R;

/**
 * Contact us (the settings' support row on builds with App.isContactUsVersion()): one row opens
 * the official hotline list, the other the official website.
 */
public class ContactUsActivity extends BaseActivity implements View.OnClickListener {
	private TextView phoneRow;
	private TextView websiteRow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared top bar (a vertical LinearLayout) with the two rows below it.
		LinearLayout content = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_base_top_title, null);
		phoneRow = addRow(content, R.string.official_phone);
		websiteRow = addRow(content, R.string.official_website);
		setContentView(content);
		setTitle(getResources().getString(R.string.contact_us));
	}

	private TextView addRow(LinearLayout content, int textId) {
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				getResources().getDisplayMetrics());
		TextView row = new TextView(this);
		row.setText(textId);
		row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		row.setPadding(padding, padding, padding, padding);
		row.setOnClickListener(this);
		content.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return row;
	}

	@Override
	public void onClick(View v) {
		if (v == phoneRow) {
			startActivity(new Intent(this, OfficialPhoneActivity.class));
		} else if (v == websiteRow) {
			startActivity(new Intent(this, OfficialWebSiteActivity.class));
		}
	}
}
