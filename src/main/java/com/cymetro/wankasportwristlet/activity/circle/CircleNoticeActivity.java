/*
 * Lists one group's messages, loaded with ChatMessageDao.findReceivedByGroup for the "groupid"
 * extra. The user can act on each row. The adapter callback sends an XMPP UserServiceIQ for the
 * chosen message. While the screen is resumed, an "ACTION_REFRESH_INTERFACE" broadcast makes the
 * handler re-read the list from the database and show a toast.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.UserServiceIQ;
import com.cymetro.wankasportwristlet.adapter.ActionCallback;
import com.cymetro.wankasportwristlet.adapter.CircleNoticeAdapter;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.ChatMessage;
import com.cymetro.wankasportwristlet.sql.dao.ChatMessageDao;

import java.util.ArrayList;

public class CircleNoticeActivity extends BaseActivity {

	ListView noticeListView;
	CircleNoticeAdapter noticeAdapter;
	ArrayList<ChatMessage> notices;
	String groupId;
	ActionBroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_notice);

		setTitle(getString(R.string.wanka_24));

		groupId = getIntent().getStringExtra("groupid");

		initViews();

	}

	private void reloadNotices() {

		// Replaces the list with a fresh query instead of appending, so the adapter shows exactly
		// what the store returns.
		notices = ChatMessageDao.findReceivedByGroup(groupId);
		noticeAdapter.setItems(notices);

	}

	private void initViews() {
		// First load happens here, before the adapter is created with the list.
		notices = ChatMessageDao.findReceivedByGroup(groupId);
		noticeListView = (ListView) findViewById(R.id.listview);
		noticeAdapter = new CircleNoticeAdapter(CircleNoticeActivity.this,
				notices);
		noticeListView.setAdapter(noticeAdapter);
		noticeAdapter.setListener(new ActionCallback() {

			@Override
			public void onAction(Object... args) {

				ChatMessage message = (ChatMessage) args[0];

				// The notice's message id is sent as the id, with action code 14.
				sendNotice(message.getMessageId(), 14);

			}
		});
	}

	@Override
	protected Handler createHandler() {

		return new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// The only branch; it matches by the hashCode of the action name, so any other
				// message is ignored.
				if (msg.what == "ACTION_REFRESH_INTERFACE"
						.hashCode()) {

					reloadNotices();

					Toast.makeText(CircleNoticeActivity.this,
							getString(R.string.wanka_209), Toast.LENGTH_SHORT)
							.show();
				}

			}
		};
	}

	/**
	 * Builds the IQ from the id and action code and sends it on the connection that connect
	 * returns.
	 */
	public void sendNotice(String anId, int type) {

		UserServiceIQ userServiceIQ = new UserServiceIQ(anId, type);
		XmppManager.getInstance().connect(CircleNoticeActivity.this)
				.sendPacket(userServiceIQ);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerRefreshReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(receiver);
	}

	/**
	 * A new receiver is made on every resume, matching the unregister in onPause.
	 */
	private void registerRefreshReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_REFRESH_INTERFACE");
		receiver = new ActionBroadcastReceiver(mHandler);
		registerReceiver(receiver, filter);
	}
}
