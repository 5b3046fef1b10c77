package com.cymetro.wankasportwristlet.httphessian;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cymetro.common.ui.LoadingDialog;
import com.cymetro.wankasportwristlet.bluetooth.MessageListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs requests on ThreadUtils threads and receives replies on a Handler. The loading dialog's
 * mode holds the message code of the pending request, which decides whether a reply is delivered.
 */
public class HTTP_USERUtils {
	Handler handler;
	MessageListener dataListener;// 接口回掉自定义接口
	LoadingDialog dialog;
	private static final String Tag = "HTTP_USERUtils";

	public HTTP_USERUtils(MessageListener dataListener) {
		this.dataListener = dataListener;
		// The listener must also be a Context; otherwise this cast throws ClassCastException.
		dialog = new LoadingDialog((Context) dataListener);
		createHandler();
	}

	/**
	 * 改变默认的对话框类型</br>
	 * {@link LoadingDialog#setMode(int)}
	 * 
	 * @param type
	 * @return
	 */
	public HTTP_USERUtils setLoadingType(int type) {
		dialog.setMode(type);
		return this;
	}

	public boolean isDialogShow() {
		return dialog.isShowing();
	}

	/**
	 * 设置是否需要禁止对话框的返回键
	 * 
	 * @param enable
	 */
	public void setNeedLimitBackBtn(boolean enable) {
		dialog.setKeepShowing(enable);
	}

	/**
	 * Leaves handler, listener and dialog unset, so the request and dialog methods need the other
	 * constructor.
	 */
	public HTTP_USERUtils() {

	}

	/**
	 * 创建handler对象 接受数据，处理数据
	 */
	private void createHandler() {
		// The Handler binds to the looper of the constructing thread, so build this object on the
		// UI thread.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// A new Message is forwarded because the incoming one is recycled once
				// handleMessage returns.
				Message m = new Message();
				m.what = msg.what;
				// Unless the code is 65576, 65577 (close) or 131072 (error), or the dialog mode is
				// 65584, a reply passes only if its code equals the dialog mode and the dialog is
				// showing. The dialog is then dismissed first. All other replies are dropped,
				// including a reply whose request was superseded by a later setMode.
				if (msg.what != 65576 && msg.what != 65577 && msg.what != 131072 && dialog.getMode() != 65584) {
					if (msg.what == dialog.getMode()) {
						if (dialog.isShowing()) {
							setNeedLimitBackBtn(false);
							dialog.dismiss();
						} else {
							Log.d("loading_dbg", "对话框没有显示");
							return;
						}
					} else {
						Log.d("loading_dbg", "不是正在加载的类型");
						return;
					}
				}
				switch (msg.what) {

				/*************************** 对话框操作 ***************************/
				case 65576:
					dialog.show();
					break;
				case 65577:
					dialog.dismiss();
					break;

				// Only the code is forwarded; obj is not copied.
				case 131072:
					// 只转发消息类型
					dataListener.onMessage(m);
					break;
				case 131075:
				case 131077:
				case 131078:
					// 注册账号
					m.obj = msg.obj;
					dataListener.onMessage(m);
					break;
					
				case 131113:
					// 解绑账号
					m.obj = msg.obj;
					dataListener.onMessage(m);
					break;
					
				case 131111:
					// 检查手机号是否已被使用
					m.what = msg.what;
					m.obj = msg.obj;
					dataListener.onMessage(m);
					break;
				case 131112:
					// 检查手机验证码是否正确
					m.what = msg.what;
					m.obj = msg.obj;
					dataListener.onMessage(m);
					break;

				default:
					break;
				}
			}

		};
	}

	/**
	 * 得到附近的人
	 */
	public void getNearByPeople(double lat, double lng, int pageSize, int pageNum) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("lat", lat);
		params.put("lng", lng);
		params.put("pageSize", pageSize);
		params.put("pageNum", pageNum);
		// The mode must be set before the thread starts so the reply's code matches it at the gate
		// in handleMessage.
		dialog.setMode(131075);
		new ThreadUtils(handler, 131075, params);
	}

	/**
	 * 
	 * 搜索用户
	 * 
	 * @param username
	 * @param cityId
	 * @param gender
	 * @param age
	 * @param pageNum
	 * @param pageSize
	 */
	public void getSearchPeople(String username, String cityId, String gender, String age, int pageNum, int pageSize) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Null or empty filters are left out of the map entirely, unlike searchUsers, which puts
		// every key even when the value is null.
		if (username != null && !"".equals(username))
			params.put("username", username);
		if (cityId != null && !"".equals(cityId))
			params.put("cityId", cityId);
		if (gender != null && !"".equals(gender))
			params.put("gender", gender);
		if (age != null && !"".equals(age))
			params.put("age", age);
		params.put("pageNum", pageNum);
		params.put("pageSize", pageSize);

		dialog.setMode(131077);
		new ThreadUtils(handler, 131077, params);
	}

	/**
	 * 注册账号
	 * 
	 * @param json
	 * @param icon
	 */
	public void regist(String json, byte icon[]) {
		Object[] params = { json, icon };
		dialog.setMode(131078);
		new ThreadUtils(handler, 131078, params);
	}
	
	/**
	 * 解绑账号
	 * @param username
	 * @param version
	 */
	public void deleteUser(String username, String version) {
		// Passed in this order: username, then version.
		Object[] params = { username, version};
		dialog.setMode(131113);
		new ThreadUtils(handler, 131113, params);
	}

	/**
	 * 
	 * 搜索用户
	 * 
	 * @param username
	 * @param cityId
	 * @param gender
	 * @param age
	 * @param pageNum
	 * @param pageSize
	 */
	public void searchUsers(String username, String cityId, String gender, String age, int pageNum, int pageSize) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		params.put("cityId", cityId);
		params.put("gender", gender);
		params.put("age", age);
		params.put("pageNum", pageNum);
		params.put("pageSize", pageSize);
		dialog.setMode(131077);
		new ThreadUtils(handler, 131077, params);
	}

	/**
	 * 
	 * 检查手机号是否已经被绑定
	 * @param phone
	 */
	public void checkPhone(String phone) {
		Object[] params = { phone };
		dialog.setMode(131111);
		new ThreadUtils(handler, 131111, params);
	}

	/**
	 * 检查手机验证码是否正确
	 * 
	 * @param phone
	 * @param code
	 */
	public void checkPhoneCode(String phone, String code) {
		Object[] params = { phone, code };
		dialog.setMode(131112);
		new ThreadUtils(handler, 131112, params);
	} 
	
}
