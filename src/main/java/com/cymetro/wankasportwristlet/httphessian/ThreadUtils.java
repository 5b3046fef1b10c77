/*
 * Performs one server call on its own thread and reports the outcome to a Handler. The constructor
 * stores the handler, request code and argument, posts 65576 and starts the thread, so
 * constructing the object is the whole call. run() chooses the BasicApiImpl call by code. Each
 * helper unpacks the argument shape it expects: a String, a Map, or an Object array in a fixed
 * order. On success the result is posted under the same code followed by 65577; any exception
 * instead posts 65577 and then 131072 with no result. sendBigFile reads a local file in chunks and
 * calls uploadSingleBigFile once per chunk, reusing the object field to pass each chunk's
 * arguments.
 */
package com.cymetro.wankasportwristlet.httphessian;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public class ThreadUtils extends Thread{
	private String Tag ="ThreadUtils";
	/**
	 * Selects the call in run() and is echoed back as the reply's what.
	 */
	private int TYPE=0;
	private Handler callBackHandler;
	/**
	 * Its shape depends on TYPE; sendBigFile replaces it during its upload loop.
	 */
	private Object object;
	public ThreadUtils(Handler callBackHandler,int TYPE,Object object){
		this.callBackHandler = callBackHandler;
		this.TYPE = TYPE;
		this.object = object;
		// Asks the handler to show the loading dialog before the worker starts, so the reply comes
		// after it.
		this.callBackHandler.sendEmptyMessage(65576);
		// All fields are assigned before start, so the new thread sees them set.
		this.start();
	} 
	@Override
	public void run() {
		// Stays null for a code with no case, and is then posted with a null obj.
		Object resultObject=null;
		try {
			switch (TYPE) {
			case 131075:
				resultObject=getNearByPeople();
				break;
			case 131074:
				resultObject=sendFile();
				break;
			case 131076:
				resultObject=getIcon();
				break;
			case 131077:
				resultObject=getSearchPeople();
				break;
			case 131078:
				resultObject=regist();
				break;
			case 131080:
				resultObject= praise();
				break;
			case 131079:
				resultObject= getShareComments();
				break;
			case 131081:
				resultObject= getUnreadCommentsCount();
				break;
			case 131088:
				resultObject= pwdForgotten();
				break;
			case 131089:
				resultObject= checkAppUpdate();
				break;
			case 131090:
				resultObject= downloadBigFile();
				break;
			case 131091:
				resultObject= sendBigFile();
				// sendBigFile returns an array on each of its paths, so resultObject is non-null
				// here.
				Log.e("upload", resultObject.toString());
				break;
			case 131092:
				resultObject= checkPhoneBoundStatus();
				break;
			case 131093:
				resultObject= getCode();
				break;
			case 131094:
				resultObject= bindPhone();
				break;
			case 131095:
				resultObject=getGroupById();
				break;
			case 131096:
				resultObject=getShareLogById();
				break;
			case 131113:
				resultObject=deleteUser();
				break;
			case 131104:
				resultObject=checkUsername();
				break;
			case 131105:
				resultObject=checkEmail();
				break;
			case 131106:
				resultObject=checkUsernameAndEmail();
				break;
			case 131107:
				resultObject=addUserSetting();
				break;
			case 131111:
				resultObject=checkPhone();
				break;
			case 131112:
				resultObject=checkPhoneCode();
				break;
			case 131109:
				resultObject=getExerciseLogDetailByNum();
				break;
			case 131108:
				resultObject=getSleepLogDetailByNum();
				break;
			case 131110:
				resultObject=updateUserPhone();
				break;
			case 131073:
				// A null download leaves resultObject null; otherwise the bytes are paired with
				// the requested path.
				byte[] bytes = recvFile();
				if(bytes != null)
					resultObject= new Object[]{bytes ,(String)object};
				break;
			default:
				break;
			}
			
			Message message = new Message();
			message.what = TYPE;
			message.obj = resultObject;
			Log.d("liu", "resultObject=" + resultObject);
			Log.d("liu", "msg112231=" + message.toString());
			
			// Both messages go into the same handler queue in this order, so the result is handled
			// before 65577 dismisses the dialog.
			callBackHandler.sendMessage(message);
			callBackHandler.sendEmptyMessage(65577);
		} catch (Exception e) {
			e.printStackTrace();
			// Exceptions from any helper end up here, including ClassCastException or
			// NumberFormatException from unpacking arguments; 65577 is posted before the 131072
			// error, the reverse of the success order.
			callBackHandler.sendEmptyMessage(65577);
			Message message1 = new Message();
			message1.what = 131072;
			callBackHandler.sendMessage(message1);
		}
	}
	private String getUnreadCommentsCount() {
		Object[] Objects = (Object[])object;
		String uuid = (String)Objects[0];
		return BasicApiImpl.getUnreadCommentsCount(uuid);
	}
	private String praise() {
		Object[] Objects = (Object[])object;
		// Going through toString and parseLong accepts the id whether it was boxed as Integer or
		// Long.
		long commentId = Long.parseLong(Objects[0].toString());
		String uuid = Objects[1].toString();
		return BasicApiImpl.praise(commentId, uuid);
	}
	private String pwdForgotten() {
		Object[] Objects = (Object[])object;
		String uuid = Objects[0].toString();
		return BasicApiImpl.pwdForgotten(uuid);
	}
	private String getShareComments() {
		Object[] Objects = (Object[])object;
		long shareId = Long.parseLong(Objects[0].toString());
		int page = Integer.parseInt(Objects[1].toString());
		int pageSize = Integer.parseInt(Objects[2].toString());
		return BasicApiImpl.getShareComments(shareId, page, pageSize);
	}
	private byte[] getIcon() {
		String path = (String)object;		
		return BasicApiImpl.getIcon(path);
	}
	private String getNearByPeople() {
		Map hashMap2 =(Map) object;
		return BasicApiImpl.getNearByPeople(hashMap2);
	}
	private String getSearchPeople() {
		Map hashMap2 =(Map) object;
		return BasicApiImpl.getSearchPeople(hashMap2);
	}
	private byte[] recvFile(){
		String path = (String)object;
		return  BasicApiImpl.recvFile(path);
	}
	public Object[] sendFile() {
		Object[] Objects = (Object[])object;		
		byte[] file = (byte[]) Objects[0];
		String path = (String) Objects[1];
		// The server reply is paired with the third argument, which passes through unchanged.
		return new Object[]{BasicApiImpl.sendFile(file,path),Objects[2]};
	}
	public String regist() {
		Object[] Objects = (Object[])object;
		String data =  (String) Objects[0];
		byte[] file = (byte[]) Objects[1];
		return BasicApiImpl.regist(data,file);
	}
	public String deleteUser(){
		Object[] Objects = (Object[])object;
		String device = (String) Objects[0];
		String uuid = (String) Objects[1];
		return BasicApiImpl.deleteUser(device,uuid);
	}
	public String checkAppUpdate() {
		Object[] Objects = (Object[])object;
		int os =  (Integer) Objects[0];
		String version =  (String) Objects[1];
		return BasicApiImpl.getAppUpdate(os,version);
	}
	public String uploadSingleBigFile() {
		Object[] Objects = (Object[])object;
		byte[] file =  (byte[]) Objects[0];
		String path =  (String) Objects[1];
		boolean hasPer = (Boolean) Objects[2];		
		return BasicApiImpl.uploadSingleBigFile(file,path,hasPer);
	}
	public byte[] downloadBigFile() {
		Object[] Objects = (Object[])object;
		String path =  (String) Objects[0];
		int offset =  (Integer) Objects[1];
		String version =  (String) Objects[2];		
		return BasicApiImpl.downloadBigFile(path,offset,version);
	}
	/**
	 * 按100KB分段读取本地文件并逐段上传，成功返回"@@@"+名称，失败返回"$$$"+名称
	 */
	public Object[] sendBigFile() {
		// Element 0 is read as a local file path and element 1 as the name used in each upload and
		// in the result; element 2 is copied into results[1] before the loop overwrites it.
		Object[] Objects = (Object[])object;
		String path =  (String) Objects[0];
		String strName = (String) Objects[1];
		Object[] results = new Object[2];
		results[1] = Objects[2];		
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(path);
			// Each read returns at most 102400 bytes. A 250,000-byte file is usually read as
			// 102400, 102400 and 45200 bytes, giving three uploads.
			byte[] bytes = new byte[1024*100];
			boolean hasPer = false;
			int len = 0;
			while((len=inputStream.read(bytes))!=-1)
			{
			    // copyOf trims each chunk to len, so the shorter last chunk does not carry stale
			    // bytes from the previous read.
			    Objects[0] = Arrays.copyOf(bytes, len);
			    Log.i("rd72", "len="+len+"、bytes="+bytes.length+"、objects[0]="+((byte[])Objects[0]).length);
			    Objects[1] = strName;
			    Objects[2] = hasPer;
			    // uploadSingleBigFile reads its arguments from object. The same array is
			    // overwritten on each pass, so the caller's array ends holding the last chunk.
			    object = Objects;
				// Any reply other than 1 stops the upload with "$$$"+name. A non-numeric reply
				// throws NumberFormatException, which the catch turns into the same result.
				if(Integer.parseInt(uploadSingleBigFile())!=1){
					results[0] = "$$$"+strName;
					return results;
				}
				// Every chunk after the first is sent with the flag true.
				hasPer = true;
			}
			// An empty file never enters the loop, so nothing is uploaded and the result is still
			// "@@@"+name.
			results[0] = "@@@"+strName;
			return results;
		} catch (Exception e) {
			e.printStackTrace();
			results[0] = "$$$"+strName;
			return results;
		} finally{
			if(inputStream != null)
			{
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public String checkPhoneBoundStatus() {
		Object[] Objects = (Object[])object;
		String phoneNum =  (String) Objects[0];
		return BasicApiImpl.checkPhoneBoundStatus(phoneNum);
	}
	
	public String getCode(){
		Object[] Objects = (Object[])object;
		String phoneNum =  (String) Objects[0];
		return BasicApiImpl.getCode(phoneNum);
	}
	
	public String bindPhone(){
		Object[] Objects = (Object[])object;
		String phoneNum =  (String) Objects[0];
		String username =  (String) Objects[1];
		String md5Password =  (String) Objects[2];
		return BasicApiImpl.bindPhone(phoneNum,username,md5Password);
	}
	
	public Object getGroupById(){
		Object[] objects = (Object[])object;
		String planformId =  (String)objects[0];
		objects[1].toString();
		// The server reply replaces element 0 and the same array is returned, so the caller
		// receives the reply alongside the second argument.
		objects[0] = BasicApiImpl.getGroupById(planformId);
		return objects;
	}
	
	public String getShareLogById(){
		Object[] objects = (Object[])object;
		String planformId =  (String)objects[0];
		// The Long cast succeeds because the request method's long parameter is boxed as Long.
		long shareLogId = (Long) objects[1];
		return BasicApiImpl.getShareLogById(planformId,shareLogId);
	}
	
	public String checkEmail(){
		Object[] objects = (Object[])object;
		String username =  (String)objects[0];
		return BasicApiImpl.checkEmail(username);
	}
	public String checkUsername(){
		Object[] objects = (Object[])object;
		String username =  (String)objects[0];
		return BasicApiImpl.checkUsername(username);
	}
	public String checkUsernameAndEmail(){
		Object[] objects = (Object[])object;
		String username =  (String)objects[0];
		String email =  (String)objects[1];
		return BasicApiImpl.checkUsernameAndEmail(username, email);
	}
	public String addUserSetting(){
		Object[] objects = (Object[])object;
		String uuid =  (String)objects[0];
		// The Integer cast matches the boxing of the int platform argument.
		int platform =  (Integer)objects[1];
		String type =  (String)objects[2];
		String value =  (String)objects[3];
		return BasicApiImpl.addUserSetting(uuid,platform,type,value);
	}
	public String getExerciseLogDetailByNum(){
		Object[] objects = (Object[])object;
		String uuid =  (String)objects[0];
		String dataTypes =  (String)objects[1];
		// num arrives boxed as Integer from the int parameter of the matching request method.
		int num =  (Integer)objects[2];
		return BasicApiImpl.getExerciseLogDetailByNum(uuid,dataTypes,num);
	}
	public String getSleepLogDetailByNum(){
		Object[] objects = (Object[])object;
		String uuid =  (String)objects[0];
		String dataTypes =  (String)objects[1];
		int num =  (Integer)objects[2];
		return BasicApiImpl.getSleepLogDetailByNum(uuid,dataTypes,num);
	}
	public String updateUserPhone(){
		Object[] objects = (Object[])object;
		String uuid =  (String)objects[0];
		String phone =  (String)objects[1];
		return BasicApiImpl.updateUserPhone(uuid,phone);
	}
	public String checkPhone(){
		Object[] objects = (Object[])object;
		String phone =  (String)objects[0];
		return BasicApiImpl.checkPhone(phone);
	}
	public String checkPhoneCode(){
		Object[] objects = (Object[])object;
		String phone =  (String)objects[0];
		String code =  (String)objects[1];
		return BasicApiImpl.checkPhoneCode(phone,code);
	}
}
