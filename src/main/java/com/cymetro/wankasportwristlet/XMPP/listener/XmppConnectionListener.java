/*
 * Reacts to the XMPP connection closing with an error on behalf of XmppConnectionService; the
 * other connection callbacks do nothing. An error that mentions a conflict logs the user out and
 * clears data, and every other error goes back to the service.
 */
package com.cymetro.wankasportwristlet.XMPP.listener;

import android.content.Intent;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.XMPP.XmppConnectionService;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.LogHelper;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Xmpp连接监听器
 */
public class XmppConnectionListener implements ConnectionListener {
	private XmppConnectionService service;

	public XmppConnectionListener(
			XmppConnectionService connectionService) {
		this.service = connectionService;
	}

	@Override
	public void connected(XMPPConnection connection) {
	}

	@Override
	public void authenticated(XMPPConnection connection) {

	}

	@Override
	public void connectionClosed() {
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		// 1.被人踢下线 2.其他连接错误
		if (e.getMessage() != null && e.getMessage().contains("conflict")) {// 被人踢下线
			LogHelper.pp("被挤下线");
			// Logout runs first, then the ordered LOG_OUT_CLEAR_DATA broadcast limited to this
			// app, the stored login type and message 10000 on the main handler.
			service.logout();
			Intent intent = new Intent("LOG_OUT_CLEAR_DATA");
			intent.setPackage(service.getPackageName());
			service.sendOrderedBroadcast(intent, null);
			AppSettings.getInstance().setLoginType("isOrtheLogin");
			App.getMainHandler().sendEmptyMessage(10000);
		} else {
			service.handleConnectionError(e);
		}
	}

	@Override
	public void reconnectingIn(int i) {
		// 正在重新连接

	}

	@Override
	public void reconnectionFailed(Exception exception) {
		// 重新连接失败
	
	}

	@Override
	public void reconnectionSuccessful() {
		// 重新连接成功
	
	}

}
