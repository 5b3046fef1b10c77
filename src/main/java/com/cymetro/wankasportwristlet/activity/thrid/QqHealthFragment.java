/*
 * Drives the QQ Health bind screen from inside ThridPartyOAuthActivity, which forwards its button
 * clicks here. From whether the Tencent session is valid and whether the intro page is still
 * pending, it picks one of three BindStates and pushes it to the host activity. Successive presses
 * walk intro, then login, then bound; a press while bound logs out and clears the saved login
 * info. A login response is both saved in AppSettings and applied to the client through
 * QqAuthHelper.
 */
package com.cymetro.wankasportwristlet.activity.thrid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.api.qq.QqAuthHelper;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.ToastHelper;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QqHealthFragment extends Fragment implements View.OnClickListener {

	private Tencent tencent;
	private boolean showNextPager;
	private ThridPartyOAuthActivity.BindState boundState;
	private ThridPartyOAuthActivity.BindState nextState;
	private ThridPartyOAuthActivity.BindState bindState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tencent = QqAuthHelper.getClient();
		// Defaults to true, so the intro page shows unless the launcher passes false; the
		// arguments are the host activity's intent extras.
		showNextPager = getArguments().getBoolean("showNextPager", true);

		boundState = new ThridPartyOAuthActivity.BindState(R.string.qq_health, R.drawable.qq_health_bind,
				R.string.qq_health_bind, R.string.qq_unbind); // 解除绑定

		nextState = new ThridPartyOAuthActivity.BindState(R.string.qq_health, R.drawable.qq_health_next,
				R.string.qq_health_next, R.string.qq_next);// 下一步

		bindState = new ThridPartyOAuthActivity.BindState(R.string.qq_health, R.drawable.qq_health_bind,
				R.string.qq_health_bind, R.string.qq_bind);// 绑
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the host's onCreate has finished, so the views that updateState writes to are
		// already bound.
		refreshState();
	}

	/**
	 * Priority order: a valid session wins and also clears showNextPager, so after a later logout
	 * the bind state appears rather than the intro; otherwise showNextPager chooses between intro
	 * and bind.
	 */
	private void refreshState() {
		ThridPartyOAuthActivity activity = (ThridPartyOAuthActivity) getActivity();
		// Null once the fragment is detached, for example when a login callback arrives after the
		// activity is gone; then nothing is updated.
		if (activity != null) {
			if (tencent.isSessionValid()) {
				activity.updateState(boundState);
				showNextPager = false;
			} else if (showNextPager) {
				activity.updateState(nextState);
			} else {
				activity.updateState(bindState);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bind_unbind:
			// Same test order as refreshState, so each press acts on the state currently shown.
			if (tencent.isSessionValid()) {
				// 解除绑定
				tencent.logout(getActivity());
				// Empties the saved login info so it no longer holds the logged-out token.
				AppSettings.getInstance().setQqHealthLoginInfo("");
				refreshState();
			} else if (showNextPager) {
				// The first press only leaves the intro page; login starts on the next press.
				showNextPager = false;
				refreshState();
			} else {
				tencent.login(this, "all", new IUiListener() {
					@Override
					public void onComplete(Object response) {
						// The raw response JSON is saved and applied to the live client, after
						// which refreshState shows the bound state if the session is now valid.
						AppSettings.getInstance().setQqHealthLoginInfo(response.toString());
						QqAuthHelper.applyTokenJson(tencent, response.toString());
						refreshState();
					}

					@Override
					public void onError(UiError e) {
						ToastHelper.showToast(e.errorMessage);
					}

					@Override
					public void onCancel() {
						ToastHelper.showToast(R.string.cancel_login);
					}
				});
			}
			break;
		}
	}
}
