/*
 * Runs server requests on background workers and hands each reply back to a MessageListener, using
 * a LoadingDialog to track which reply is awaited. Each request method packs its arguments, sets
 * the dialog mode to a request code or to 65584, and starts a ThreadUtils with the shared handler
 * and a code. The worker posts 65576 first, then its result under that same code, then 65577. The
 * handler filters each result against the dialog mode, shows or dismisses the dialog, and copies
 * accepted results into a fresh Message for the listener. Only the one-argument constructor
 * creates the dialog and handler, so requests need an instance built that way.
 */
package com.cymetro.wankasportwristlet.httphessian;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.cymetro.common.ui.LoadingDialog;
import com.cymetro.wankasportwristlet.bluetooth.MessageListener;

public class Http_FileUtils {
	private static final String Tag = "Http_FileUtils";
	/**
	 * Receives every forwarded reply; in the one-argument constructor it also supplies the Context
	 * for the dialog.
	 */
	MessageListener dataListener;
	/**
	 * Its mode holds the request code whose reply is awaited, and the handler compares each
	 * incoming code against it.
	 */
	LoadingDialog dialog ;		

	public Http_FileUtils(MessageListener dataListener) {
		super();
		this.dataListener = dataListener;
		// A Fragment listener lends its host activity as the dialog's context; any other listener
		// is cast to Context, so a listener that is neither throws ClassCastException.
		if (dataListener instanceof Fragment) {
			dialog= new LoadingDialog(((Fragment)dataListener).getActivity());	
		}else {
			dialog= new LoadingDialog((Context)dataListener);	
		}
		// The Handler is created without a Looper argument, so it binds to the constructing
		// thread's Looper; the constructor must run on a thread that has one, and replies are
		// delivered on that thread.
		createHandler();
	}
	
	/**
	 * Leaves dataListener, dialog and handler null, while every request method dereferences dialog
	 * and handler.
	 */
	public Http_FileUtils() {
		super();
	}
	
	 
	
	/**
	 * 获取指定路径文件的内容
	 * @param path
	 */
	public void getFile(String path) {
		// downloadBigFile sets the same mode again and asks for the file from offset 0 with an
		// empty version string.
		dialog.setMode(65584);
		downloadBigFile(path,0,"");
	}
	

	/**
	 * 获取头像
	 * @param path
	 */
	public void getIcon(String path) {
		dialog.setMode(65584);
		// The path is passed bare, not in an array, because the worker's getIcon casts its
		// argument straight to String.
		new ThreadUtils(handler, 131076,path);
	}
	

	/**
	 * 对数据进行赞操作
	 * @param commentId
	 * @param uuid
	 */
	public void getPraise(int commentId,String uuid){
		// commentId is boxed as an Integer; the worker reads it back through toString and
		// Long.parseLong, so any int value converts cleanly.
		Object[] objects = {commentId,uuid};
		dialog.setMode(131080);
		new ThreadUtils(handler,131080 ,objects);
	}
	
	/**
	 * 获取未读评论数
	 * @param uuid
	 */
	public void getUnreadCommentsCount(String uuid){
		Object[] objects = {uuid};
		dialog.setMode(131081);
		new ThreadUtils(handler,131081 ,objects);
	}
	
	/**
	 * 忘记密码
	 * @param uuid
	 */
	public void forgetPassword(String uuid){
		Object[] objects = {uuid};
		dialog.setMode(131088);
		new ThreadUtils(handler,131088 ,objects);
	}
	/**
	 * 检查是否更新
	 * @param os
	 * @param version
	 */
	public void checkAppUpdate(int os,String version){
		// os is boxed as an Integer, and the worker casts element 0 back to Integer, so the boxed
		// type has to stay.
		Object[] objects = {os,version};
		dialog.setMode(131089);
		new ThreadUtils(handler,131089 ,objects);
	}
	/**
	 * 上传大文件的分段文件到服务器
	 * @param file
	 * @param tag
	 * @param hasPre
	 */
	public void uploadSingleBigFile(byte[] file,String tag,boolean hasPre){
		Object[] objects = {file,tag,hasPre};
		dialog.setMode(65584);
		// The mode is 65584 but the code is 131091, so the reply passes the filter without closing
		// the dialog; the 65577 that follows closes it.
		new ThreadUtils(handler,131091 ,objects);
	}
	
	public void downloadBigFile(String path,int offset,String version){
		Object[] objects = {path,offset,version};
		dialog.setMode(65584);
		new ThreadUtils(handler,131090 ,objects);
	}
	/**
	 * 检查手机是否被绑定
	 */
	public void checkPhoneBoundStatus(String phoneNum){
		Object[] objects = {phoneNum};
		dialog.setMode(131092);
		new ThreadUtils(handler,131092 ,objects);
	}
	/**
	 * 绑定手机时获取验证码
	 */
	public void BoundPhoneGetCode(String phoneNum){
		Object[] objects = {phoneNum};
		dialog.setMode(131093);
		new ThreadUtils(handler,131093 ,objects);
	}
	/**
	 * 手机绑定
	 */
	public void bindPhone(String uuid,String phoneNum,String code){
		Object[] objects = {uuid,phoneNum,code};
		dialog.setMode(131094);
		new ThreadUtils(handler,131094 ,objects);
	}
	/**
	 * 根据群id获取群信息，包含群成员信息
	 */
	public void getGroupById(String groupId, int planformId){
		Object[] objects = {groupId,planformId};
		dialog.setMode(131095);
		new ThreadUtils(handler,131095 ,objects);
	}
	
	/**
	 * 根据日志id获取分享的日志
	 */
	public void getShareLogById(String planformId, long shareId){
		// shareId is boxed as a Long, which the worker casts back with (Long).
		Object[] objects = {planformId,shareId};
		dialog.setMode(131096);
		new ThreadUtils(handler,131096 ,objects);
	}
	/**
	 * 根据id获取分享的评论
	 * @param shareId
	 * @param page
	 * @param pageSize
	 */
	public void getShareComments(long shareId, int page , int pageSize){
		Object[] objects = {shareId,page,pageSize};
		dialog.setMode(131079);
		new ThreadUtils(handler,131079 ,objects);
	}
	
	/**
	 * 检查用户名是否存在
	 * @param username
	 */
	public void checkUsername(String username){
		Object[] objects = {username};
		dialog.setMode(131104);
		new ThreadUtils(handler,131104 ,objects);
	}
	
	/**
	 * 检查邮箱是否存在
	 * @param email
	 */
	public void checkEmail(String email){
		Object[] objects = {email};
		dialog.setMode(131105);
		new ThreadUtils(handler,131105 ,objects);
	}
	
	/**
	 * 检查用户名和邮箱是否匹配
	 * @param username
	 * @param email
	 */
	public void checkUsernameAndEmail(String username,String email){
		Object[] objects = {username,email};
		dialog.setMode(131106);
		new ThreadUtils(handler,131106 ,objects);
	}
	/**
	 *     添加用户设置
	 */
	public void addUserSetting(String uuid,int platform,String type,String value){
		// Mode 65584 lets this reply through regardless of its code 131107; the dialog is closed
		// by the trailing 65577.
		Object[] objects = {uuid,platform,type,value};
		dialog.setMode(65584);
		new ThreadUtils(handler,131107 ,objects);
	}
	/**
	 *   获取云端的日的详情
	 */
	public void getExerciseLogDetailByNum(String uuid,String dataTypes,int num){
		Object[] objects = {uuid,dataTypes,num};
		dialog.setMode(65584);
		new ThreadUtils(handler,131109 ,objects);
	}
	
	/**
	 *   获取云端的日的睡眠的详情
	 */
	public void getSleepLogDetailByNum(String uuid,String dataTypes,int num){
		Object[] objects = {uuid,dataTypes,num};
		dialog.setMode(65584);
		new ThreadUtils(handler,131108 ,objects);
	}
	/**
	 *   修改用户的手机号
	 */
	public void updateUserPhone(String uuid,String phone){
		Object[] objects = {uuid,phone};
		dialog.setMode(65584);
		new ThreadUtils(handler,131110 ,objects);
	}
	 
	Handler handler;
	
	private void createHandler() {
		handler = new Handler(){
			public void handleMessage(Message msg) {
				// Messages 65576, 65577 (close) and 131072 (error) always pass. In mode 65584
				// everything passes, and the dialog is closed only by 65577. In any other mode a
				// reply must match the mode and find the dialog showing, and it then closes the
				// dialog itself.
				if (msg.what!=65576&&msg.what!=65577&&msg.what!=131072&&dialog.getMode()!=65584) {
					if (msg.what!=dialog.getMode()) {
						Log.d("cymetro_rd62", "不是正在加载的类型"+dialog.getMode());
						return;
					}if (!dialog.isShowing()) {
						Log.d("cymetro_rd62", "对话框没有显示");
						return;
					}
					// In the mode-matching path the dialog is dismissed here, and the switch below
					// still forwards the result. Example: mode 131080 with a showing dialog and a
					// reply of 131080 is dismissed then forwarded; a reply of 131081 is logged and
					// dropped.
					dialog.dismiss();
				}
				switch (msg.what) {
				case 65576:
					if (dialog!=null) {
						dialog.show();
					}
					break;
				case 65577:
					if (dialog!=null) {
						dialog.dismiss();
					}
					break;
				case 131072:
					// The listener gets only the code here; no obj is carried.
					Message msg9=new Message();
					msg9.what=msg.what;
					dataListener.onMessage(msg9);
					break;
				case 131073:
				case 131076:
				case 131090:
					Message msg3=new Message();
					msg3.what=msg.what;
					// A null obj is still forwarded, so the listener must treat a null obj as a
					// failed download.
					if (msg.obj!=null) {
						msg3.obj=msg.obj;
					}else {
						System.out.println("下载文件失败");
						msg3.obj=null;
					}
					dataListener.onMessage(msg3);
					break;
				case 131080:
				case 131081:
				case 131088:
				case 131089:
					Message msg4=new Message();
					msg4.what=msg.what;
					if (msg.obj!=null) {
						msg4.obj=msg.obj;
					}else {
						msg4.obj=null;
					}
					dataListener.onMessage(msg4);
					break;
				case 131074:
				case 131079:
				case 131091:
				case 131092:
				case 131093:
				case 131094:
				case 131095:
				case 131096:
				case 131106:
					Message msg2=new Message();
					msg2.what=msg.what;
					msg2.obj=msg.obj;
					dataListener.onMessage(msg2);
					break;
				// Only this group checks dataListener for null before forwarding.
				case 131104:
				case 131105:
				case 131107:
				case 131108:
				case 131109:
				case 131110:
					Message msg13=new Message();
					msg13.what=msg.what;
					msg13.obj=msg.obj;
					if (dataListener!=null) {
						dataListener.onMessage(msg13);
					}
					break;
				// Codes with no case here, such as 131075, are ignored even though the worker
				// handles them.
				default:
					break;
				}
			}	
		};
	}
}
