/*
 * Lists system notices stored by SystemNoticeDao and lets the user act on, delete, or clear them.
 * Each resume registers a receiver for three broadcast actions feeding mHandler and requests
 * notices newer than the saved last-update time; onPause unregisters it. Acting on a notice sends
 * an XMPP IQ and records the notice in pendingMessage, and the handler uses that field to apply
 * the reply to the right notice before clearing it. The handler dispatches on msg.what compared
 * with String.hashCode of the action or request name, covering the three registered actions and
 * the two request names used here. Local storage, the adapter and the unread count are updated
 * together in each branch.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.UserServiceIQ;
import com.cymetro.wankasportwristlet.adapter.ActionCallback;
import com.cymetro.wankasportwristlet.adapter.NoticeAdapter;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.SocialMessage;
import com.cymetro.wankasportwristlet.sql.dao.SystemNoticeDao;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.DialogHelper;
import com.cymetro.wankasportwristlet.util.ToastHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统通知界面
 * 		- 每次进入时拉取一次新消息 (getMessageByUserName)
 *
 */

public class SystemNoticeActivity extends BaseActivity{
	
	/**
	 * A new receiver is created on every resume and unregistered in onPause, so the two calls must
	 * stay paired.
	 */
	ActionBroadcastReceiver receiver;
	ListView listView;
	NoticeAdapter adapter;
	
	ArrayList<SocialMessage> noticeList;
	/**
	 * The notice awaiting an XMPP reply; null means no action is outstanding and every reply
	 * branch then does nothing.
	 */
	SocialMessage pendingMessage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_notice);
		setTitle(getString(R.string.inform));
		initViews();
		// The right button clears all notices through the server.
		setRigthBtnText(getString(R.string.wanka_250));
		showRightBtn();
	}
	
	@Override
	protected void onRightBtnClick() {
		super.onRightBtnClick();
		// The empty check also keeps joinNoticeIds from running on an empty list.
		if(noticeList == null || noticeList.size() == 0){
			Toast.makeText(this, getString(R.string.wanka_251), Toast.LENGTH_SHORT).show();
		}else{
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.wanka_252))
		            .setPositiveButton(R.string.add_member_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(DialogInterface.BUTTON_POSITIVE == which){
								// Only sends the ids; local rows are deleted when the
								// updateUserMessageByID reply reaches the handler.
								markIdsRead(joinNoticeIds());
							}
						}
					})
		            .setNegativeButton(R.string.wanka_70, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
		            .create().show();
		}
	}
	
	/**
	 * Rereads from storage so the list reflects deletions made just before.
	 */
	private void reloadNotices() {
		noticeList = SystemNoticeDao.findAll();
		adapter.replaceNotices(noticeList);
	}
	
	private void initViews() {
		noticeList = SystemNoticeDao.findAll();
		listView = (ListView) findViewById(R.id.listview);
		
		adapter = new NoticeAdapter(this, noticeList);
		listView.setAdapter(adapter);
		adapter.setCallback(new ActionCallback() {
			@Override
			public void onAction(Object... v) {
				SocialMessage msg = (SocialMessage) v[0];
				pendingMessage = msg;
				// Type 1 sends an XMPP message to the creator; otherwise the notice type maps to
				// an operation code: 3 to 8, 2 to 6, 30 to 32, any other to 0, so a type 2 notice
				// sends operation 6.
				if (msg.getType() == 1) {
					sendXmppMessage(msg.getCreateUsername());
				} else {
					int type = 0;
					if (msg.getType() == 3) {
						type = 8;
					} else if (msg.getType() == 2) {
						type = 6;
					} else if(msg.getType() == 30){
						type = 32;
					}
					final String msgId = msg.getMessageId();
					final int actionType = type;
					// Operation 32 asks for confirmation first with join and cancel buttons; only
					// the positive button sends it.
					if(actionType == 32){
						DialogHelper.buildDialog(SystemNoticeActivity.this,
								SystemNoticeActivity.this.getString(R.string.join_xx) + msg.getTitle(),
								String.format(SystemNoticeActivity.this.getString(R.string.yes_or_no_join_new_family), msg.getCreateNickname(), msg.getTitle()),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (DialogInterface.BUTTON_POSITIVE == which) {
											sendOperation(actionType, msgId);
										}
									}
								}, new String[] {
										// 加入  取消
										SystemNoticeActivity.this.getString(R.string.join),
										SystemNoticeActivity.this.getString(R.string.cancel) }).show();
					} else {
						sendOperation(type, msgId);
					}
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						try {
							// Assumes list rows line up with noticeList indexes; any exception
							// just cancels the dialog.
							final SocialMessage item = noticeList.get(position);
							String negativeTxt = SystemNoticeActivity.this.getString(R.string.wanka_207);
							// Actionable notices whose process result is the empty string get a
							// different negative-button label; the action is the same.
							if (item.isActionable() && "".equals(item.getProcessResult())) {
								negativeTxt = SystemNoticeActivity.this.getString(R.string.wanka_253);
							}
							new AlertDialog.Builder(SystemNoticeActivity.this)
							.setTitle(	// 提示
									SystemNoticeActivity.this.getString(R.string.MainActivity_tishi))
							.setPositiveButton(
									SystemNoticeActivity.this.getString(R.string.wanka_70), null)
							.setNegativeButton(negativeTxt,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Deletes locally, asks the server to mark the id
											// read, then reloads from storage.
											SystemNoticeDao
													.deleteByMsgId(item
															.getMessageId());
											markIdsRead(item.getMessageId());
											noticeList = SystemNoticeDao.findAll();
											adapter.replaceNotices(noticeList);
										}
									}).show();

						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}
				});
		// Marks stored notices read once the views are built.
		SystemNoticeDao.markAllRead();
	}
	
	/**
	 * The IQ carries the mapped operation code and the notice id, sent over the connection
	 * XmppManager returns.
	 */
	private void sendOperation(int type, String msgId) {
		UserServiceIQ iq = new UserServiceIQ(type, msgId);
		XmppManager.getInstance().connect(this).sendPacket(iq);
	}
	
	/**
	 * Applies the remark to every notice that isDuplicateOf the prototype and persists only those
	 * changed ones.
	 */
	public void markProcessed(SocialMessage prototype, String remark){
		ArrayList<SocialMessage> updateList = new ArrayList<SocialMessage>();
		for(SocialMessage msg : noticeList){
			if(msg.isDuplicateOf(prototype)){
				msg.setProcessResult(remark);
				updateList.add(msg);
			}
		}
		SystemNoticeDao.saveAll(updateList);
	}

	@Override
	protected Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				if (msg.what == "com.lvtech.userservice".hashCode()) {
					// Success reply: mark duplicates processed, delete the notice, reload,
					// decrement the unread count, and remove the creator's relations of types 2
					// and 3.
					if (pendingMessage != null) {
						markProcessed(pendingMessage, App.getInstance()
								.getString(R.string.OPERATION_TYPE_PROCESS_OK));
						SystemNoticeDao.deleteByMsgId(pendingMessage.getMessageId());
						noticeList = SystemNoticeDao.findAll();
						adapter.replaceNotices(noticeList);
						AppSettings.getInstance().decrementNoticeNum();
						
						try {
							UserRelationStore.deleteRelation(pendingMessage.getCreateUsername(), 2);
							UserRelationStore.deleteRelation(pendingMessage.getCreateUsername(), 3);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						pendingMessage = null;
					}
				} else if (msg.what == "ACTION_SYSTEM_MESSAGE_PROCESS_FAIL"
						.hashCode()) { // 请求失败
					// Failure reply: keep the notice but store a failure result so the row shows
					// it.
					if(pendingMessage != null){
						pendingMessage.setProcessResult(App.getInstance().getString(R.string.OPERATION_TYPE_PROCESS_FAIL));
						SystemNoticeDao.save(pendingMessage);
						adapter.replaceNotices(noticeList);
						pendingMessage = null;
					}
				} else if (msg.what == "ACTION_REFRESH_INTERFACE".hashCode()) { // 请求返回结果
					if(pendingMessage != null){
						try {
							int type = msg.getData().getInt("type", -1);
							// Type 32 with text "5" shows a failure toast and drops the notice
							// without decrementing the count; any other reply takes the processed
							// path, which decrements.
							if (type == 32
									&& "5".equals(msg.getData().getString("text"))) {
								
								ToastHelper.showToast(R.string.add_failed_member_pass_8);
								
								SystemNoticeDao.deleteByMsgId(pendingMessage.getMessageId());
								reloadNotices();
							} else {
								markProcessed(pendingMessage, App.getInstance()
										.getString(R.string.OPERATION_TYPE_PROCESS_OK));
								SystemNoticeDao.deleteByMsgId(pendingMessage.getMessageId());
								AppSettings.getInstance().decrementNoticeNum();
								reloadNotices();
								Toast.makeText(SystemNoticeActivity.this, getString(R.string.wanka_209), Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
						}
						pendingMessage = null;
					}
				} else if (msg.what == "getMessageByUserName".hashCode()) {
					// A 300 or 500 reply only adds a toast; parsing still runs on the same text.
					if("300".equals(msg.obj.toString()) || "500".equals(msg.obj.toString())){
						Toast.makeText(SystemNoticeActivity.this, getString(R.string.wanka_254), Toast.LENGTH_SHORT).show();
					}
					
					ArrayList<SocialMessage> socialList = SocialMessage.parseList(msg.obj.toString());
					// Merges fetched notices by equality: an existing equal notice is replaced and
					// the fetched copy appended at the end, and for type 1 the earlier process
					// result is carried over so a local outcome is kept.
					for(SocialMessage socialMsg : socialList){
						if(noticeList.contains(socialMsg)){
							if(socialMsg.getType() == 1){
								SocialMessage former = noticeList.get(noticeList.indexOf(socialMsg));
								socialMsg.setProcessResult(former.getProcessResult());
							}
							noticeList.remove(socialMsg);
						}
						noticeList.add(socialMsg);
					}
					adapter.replaceNotices(noticeList);
					// Stores the newest create time so the next fetch asks only for later notices.
					updateLatestTime(noticeList);
					SystemNoticeDao.saveAll(noticeList);
					SystemNoticeDao.markAllRead();
				} else if(msg.what == "updateUserMessageByID".hashCode()){
					if("300".equals(msg.obj.toString()) || "500".equals(msg.obj.toString())){
						Toast.makeText(SystemNoticeActivity.this, getString(R.string.wanka_255), Toast.LENGTH_SHORT).show();
					}
					
					try {
						JSONObject json = new JSONObject(msg.obj.toString());
						String msgId = json.getString("id");
						// Ids arrive comma-joined as built by joinNoticeIds, so "a,b" deletes two
						// notices; the unread count is then set to what remains.
						String[] idArgs = msgId.split(",");
						for(int i = 0 ; i < idArgs.length; i++){
							SystemNoticeDao.deleteByMsgId(idArgs[i]);
						}
						noticeList = SystemNoticeDao.findAll();
						AppSettings.getInstance().setNoticeNum(noticeList.size());
						adapter.replaceNotices(noticeList);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	/**
	 * Times compare as strings, so the format must sort lexicographically in time order; starting
	 * from the empty string any non-empty time wins, and an empty list stores the empty string.
	 */
	public void updateLatestTime(ArrayList<SocialMessage> noticeList) {
		String latestTime = "";
		for(SocialMessage msg : noticeList){
			latestTime = msg.getCreateTime().compareTo(latestTime) > 0 ? msg.getCreateTime() : latestTime;
		}
		AppSettings.getInstance().setLastUpdateTime(latestTime);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		registerNoticeReceiver();

		fetchNotices();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}
	
	private void registerNoticeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_REFRESH_INTERFACE");
		filter.addAction("com.lvtech.userservice");
		filter.addAction("ACTION_SYSTEM_MESSAGE_PROCESS_FAIL");
		receiver = new ActionBroadcastReceiver(mHandler);
		registerReceiver(receiver, filter);
	}
	
	private void fetchNotices(){
		JSONObject json = new JSONObject();
		try {
			String lastUpdateTime = AppSettings.getInstance().getLastUpdateTime();
			json.put("username", App.getLoginUserId());
			json.put("createTime", lastUpdateTime);
			RequestTask request = new RequestTask();
			// The request name passed here is the one the handler matches on with its hashCode.
			request.execute(json.toString(), "getMessageByUserName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void markIdsRead(String ids){
		JSONObject json = new JSONObject();
		try {
			json.put("id", ids);
			RequestTask request = new RequestTask();
			request.execute(json.toString(), "updateUserMessageByID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends each id with a trailing comma and cuts the last one, so ids a and b give "a,b"; an
	 * empty list would make the end index -1.
	 */
	private String joinNoticeIds() {
		StringBuilder sb = new StringBuilder();
		for(SocialMessage msg : noticeList){
			sb.append(msg.getMessageId()).append(',');
		}
		return sb.subSequence(0, sb.length() - 1).toString();
	}
	
	/**
	 * The IQ is built from the message id UserRelationStore holds for that username, not the
	 * notice's own id.
	 */
	private void sendXmppMessage(String toName){
		UserServiceIQ iq = new UserServiceIQ(UserRelationStore.findMessageId(toName));
		Log.d("rd62", "send message" + iq.toXML());
		XmppManager.getInstance().connect(this).sendPacket(iq);
	}
	
}
