/*
 * Lists the third-party services and opens ThridPartyOAuthActivity for the tapped row, passing
 * thridParty 1 for the QQ Health row or 2 for the WeChat Sport row, which selects the fragment
 * that runs that service's bind flow.
 */
package com.cymetro.wankasportwristlet.activity.thrid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cymetro.common.base.BaseFragmentActivity;
import com.cymetro.wankasportwristlet.R;

public class ThridPartyActivity extends BaseFragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewIncludeTopBar(R.layout.activity_thrid_party_activity);
		setTitle(R.string.thrid_parth_service);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_qq_health:
			startActivity(new Intent(this, ThridPartyOAuthActivity.class).putExtra("thridParty",
					1));
			break;
		case R.id.ll_we_chat_sport:
			startActivity(new Intent(this, ThridPartyOAuthActivity.class).putExtra("thridParty",
					2));
			break;
		}
	}

}
