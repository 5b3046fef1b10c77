/*
 * A screen that shows the upgrade layout and stays open until a broadcast with the action
 * "finish.xx.com" arrives, at which point it closes itself.
 */
package com.cymetro.wankasportwristlet.sql;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.cymetro.wankasportwristlet.R;

public class UpgradActivity extends Activity {

	private FinishReceiver finishReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrad);
		finishReceiver = new FinishReceiver();
		// Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
		// long as the activity.
		registerReceiver(finishReceiver, new IntentFilter(
				"finish.xx.com"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishReceiver);
	}
	class FinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter already limits delivery to this action, so the check only confirms it
			// before the activity closes.
			if(action.equals("finish.xx.com")){
				finish();
			}
		}
	}
}
