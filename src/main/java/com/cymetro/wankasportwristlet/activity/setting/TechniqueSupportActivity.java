/*
 * Technical-support page that shows a fixed layout under a localized title and closes itself when
 * any view routed to onClick is tapped.
 */
package com.cymetro.wankasportwristlet.activity.setting;

import android.os.Bundle;
import android.view.View;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.R;

public class TechniqueSupportActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.technique_support_layout);
		setTitle(getResources().getString(R.string.TechniqueSupportActivity_jiShuZhiCHi));
	}
	
	/**
	 * 退出此Activity
	 */
	public void onClick(View view) {
		finish();
	}
}
