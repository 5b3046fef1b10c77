/*
 * Hosts the bind screen shared by both services. It binds an icon, a reminder text and a bind
 * button, then adds a headless fragment chosen by the thridParty extra, and that fragment sets
 * everything visible through updateState. Clicks reach this activity's onClick and are forwarded
 * to each attached fragment that is a click listener, so the fragments hold all bind logic.
 */
package com.cymetro.wankasportwristlet.activity.thrid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.common.base.BaseFragmentActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.FragmentUtils;

public class ThridPartyOAuthActivity extends BaseFragmentActivity implements View.OnClickListener {

	private Button bindButton;
	private TextView remindText;
	private ImageView iconView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewIncludeTopBar(R.layout.activity_qq_health);
		bindButton = (Button) findViewById(R.id.btn_bind_unbind);
		remindText = (TextView) findViewById(R.id.tv_remind);
		iconView = (ImageView) findViewById(R.id.iv_img);

		// Makes links in the remind text clickable.
		remindText.setMovementMethod(LinkMovementMethod.getInstance());

		Class<? extends Fragment> fragmentClass;
		// Any value other than 2, including a missing extra, selects QQ Health.
		switch (getIntent().getIntExtra("thridParty", 1)) {
		case 2:
			fragmentClass = WeChatFragment.class;
			break;
		default:
			fragmentClass = QqHealthFragment.class;
			break;
		}
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would create a duplicate.
		if (savedInstanceState == null) {
			// Add the fragment of the chosen service, tagged with its class name
			Fragment fragment = Fragment.instantiate(this, fragmentClass.getName(), getIntent().getExtras());
			// Added with no container id, so the fragment has no view; the intent extras given to
			// instantiate become its arguments, which is how showNextPager reaches
			// QqHealthFragment.
			getSupportFragmentManager().beginTransaction().add(fragment, fragmentClass.getSimpleName()).commit();
		}
	}

	/**
	 * Called by the fragments on each state change; relies on onCreate having bound the three
	 * views.
	 */
	public void updateState(BindState state) {
		setTitle(state.titleRes);
		iconView.setImageResource(state.imageRes);
		remindText.setText(state.description);
		bindButton.setText(state.buttonTextRes);
	}

	/**
	 * One screen state: title, icon and button text as resource ids, and the description as text
	 * so it can carry spans such as WeChatFragment's clickable link.
	 */
	static class BindState {
		int buttonTextRes;
		CharSequence description;
		int imageRes;
		int titleRes;

		public BindState(int titleRes, int imageRes, int descriptionRes, int buttonTextRes) {
			// Resolves the description at once with getText, which keeps styled spans that
			// getString would drop.
			this(titleRes, imageRes, App.getInstance().getText(descriptionRes), buttonTextRes);
		}

		public BindState(int titleRes, int imageRes, CharSequence description, int buttonTextRes) {
			super();
			this.buttonTextRes = buttonTextRes;
			this.description = description;
			this.imageRes = imageRes;
			this.titleRes = titleRes;
		}
	}

	@Override
	public void onClick(View v) {
		// Every click goes to all listener fragments, and each one filters by view id.
		for (Fragment fragment : FragmentUtils.getSupportFragments(getSupportFragmentManager())) {
			if (fragment instanceof View.OnClickListener) {
				((View.OnClickListener) fragment).onClick(v);
			}
		}
	}
}
