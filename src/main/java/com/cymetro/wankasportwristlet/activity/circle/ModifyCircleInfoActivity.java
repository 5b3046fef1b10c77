/*
 * Edits a circle's name, intro and avatar, and sends the changes as a GroupInfoIQ. The circle
 * arrives in the "circle" extra and fills the form in initViews. saveCircleInfo checks the
 * lengths, sends the packet and sets saved; the screen closes only when the
 * "ACTION_INTENT_CHANGE_GROUPPASSWORD" broadcast arrives after that. Images picked through
 * GetImgFragment are previewed, kept in pickedImages and deleted in finish.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.base.GetImgFragment;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.GroupInfoIQ;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.GroupOrActivity;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;
import com.cymetro.wankasportwristlet.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;

public class ModifyCircleInfoActivity extends BaseActivity implements  GetImgFragment.OnImageSelectedListener{

	GroupOrActivity circle;

	String circleId;

	private ImageView headImage;

	EditText nameEdit;
	EditText introEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_cicle_info2);

		// The "circle" extra must be present; its id is copied for the packet.
		circle = (GroupOrActivity) getIntent().getSerializableExtra("circle");
		circleId = circle.getId();
		setTitle(getString(R.string.wanka_238));
		initViews();
	}

	/**
	 * Dispatches by view id: the head button opens the image picker and the save button runs
	 * saveCircleInfo.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_modify_head:
			GetImgFragment.show2(this, true);

			break;
		case R.id.btn_save:
			saveCircleInfo();
			break;
		}
	};

	private void initViews() {
		nameEdit = (EditText) findViewById(R.id.et_name);
		introEdit = (EditText) findViewById(R.id.et_slavery);
		headImage = (ImageView) ViewUtils.findView(this, R.id.iv_head);

		introEdit.setText(circle.getContent());
		nameEdit.setText(circle.getName());
		ImageLoaderHelper.displayGroupAvatar(circle.getIcon(),
				headImage);

	}

	/**
	 * After trimming, the name must be 2 to 20 characters and the intro 2 to 60; for example, "A"
	 * or a 21-character name is rejected with a toast and nothing is sent.
	 */
	private void saveCircleInfo() {
		String name = nameEdit.getText().toString().trim();
		String intro = introEdit.getText().toString().trim();
		if (name.length() < 2) {
			Toast.makeText(this, getString(R.string.wanka_239), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (name.length() > 20) {
			Toast.makeText(this, getString(R.string.wanka_240), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (intro.length() < 2) {
			Toast.makeText(this, getString(R.string.wanka_241),
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (intro.length() > 60) {
			Toast.makeText(this, getString(R.string.wanka_242), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		try {

			// Only the last picked image is sent. All picks are deleted in finish().
			if (pickedImages.size() > 0) {
				GroupInfoIQ info = new GroupInfoIQ(circleId,
						name, intro, pickedImages.get(pickedImages.size() - 1).getPath(),
						circle.getTypeName());
				XmppManager.getInstance().connect(this).sendPacket(info);
			} else {

				// Without a picked image, the constructor without an image path is used.
				GroupInfoIQ info = new GroupInfoIQ(circleId,
						name, intro,circle.getTypeName());
				XmppManager.getInstance().connect(this).sendPacket(info);
			}

			// Set only after sendPacket returns; if it throws, the toast shows and saved stays
			// false, so a later broadcast will not close the screen.
			saved = true;

		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(this, getString(R.string.wanka_243), Toast.LENGTH_SHORT)
					.show();
		}
	}
	private boolean saved = false;

	ActionBroadcastReceiver receiver;

	@Override
	protected Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Closes only for this action, and only after a save made in this session.
				if (msg.what == "ACTION_INTENT_CHANGE_GROUPPASSWORD"
						.hashCode() && saved){
					ModifyCircleInfoActivity.this.finish();
				}

			};
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerChangeReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}
	
	@Override
	public void finish() {
		
		// delete every picked image; the one sent was already read into the request
		try {
			if (pickedImages.size() > 0) {
				for (int i = 0; i < pickedImages.size(); i++) {
					if ( pickedImages.get(i).exists())
						pickedImages.get(i).delete();
				}
		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}

	/**
	 * Registered on each resume and unregistered on each pause, so the confirmation is handled
	 * only while this screen is in front.
	 */
	private void registerChangeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_INTENT_CHANGE_GROUPPASSWORD");

		receiver = new ActionBroadcastReceiver(mHandler);
		registerReceiver(receiver, filter);
	}

	ArrayList<File> pickedImages = new ArrayList<File>();

	@Override
	public void onImageSelected(File imgFile) {
		try {
			// The file is recorded only after its preview is set, so finish deletes only images
			// that were shown.
			headImage.setImageURI(Uri.fromFile(imgFile));
			
			pickedImages.add(imgFile);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
