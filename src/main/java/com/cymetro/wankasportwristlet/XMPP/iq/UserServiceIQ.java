/*
 * Builds the custom user-service IQ stanzas the app sends and parses the server's replies to them.
 * Every constructor first runs the no-argument one, which makes a SET stanza in the service
 * namespace. It then writes child text elements such as type, uid, users and oper through
 * setChildText, and getChildElementXML returns the resulting query element as XML. As an
 * IQProvider, parseIQ walks the pull-parser events of an incoming query and remembers the numeric
 * type element. When it reaches the response text, it updates local stores and sends in-app
 * broadcasts according to that type. Any value it returns is an EmptyChildIQ, so callers learn
 * outcomes from the broadcasts, not from the returned packet.
 */
package com.cymetro.wankasportwristlet.XMPP.iq;

import android.content.Intent;
import android.util.Log;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.XMPP.EmptyChildIQ;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.ActivityDao;
import com.cymetro.wankasportwristlet.sql.dao.ChatMessageDao;
import com.cymetro.wankasportwristlet.sql.dao.CircleHelper;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;
import com.cymetro.wankasportwristlet.util.LogHelper;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** 
 * 自定义的userIQ
 * */
public class UserServiceIQ extends CustomIQ implements IQProvider {
	/**
	 * Namespace written on every stanza built here, and also the key passed to XmppManager.showTip
	 * when a response arrives.
	 */
	protected String serviceNamespace = "com.lvtech.userservice";
	public UserServiceIQ() {
		super();
		setType(IQ.Type.SET);
		setNamespace(serviceNamespace);
	}
	/**
	 * 接受信息的IQ
	 * @param result
	 * @param id
	 */
	public UserServiceIQ(int result, String id) {
		this();
		setActionType(result);
		setUid(id);
		setOper("userResponse");
	}

	/**
	 * Writes oper enter with the given request type; the (String, int, int) overload below writes
	 * the same children except that oper is quit.
	 */
	public UserServiceIQ(String userId,int requestType) {
		this();
		setActionType(requestType);
		setUid(userId);
        setOper("enter");
	}  
    
	/**
	 * 退出的IQ，第三个参数不参与请求内容
	 * @param uid
	 * @param type
	 */
	public UserServiceIQ(String uid, int type, int flag) {
		this();
		setActionType(type);
		setUid(uid);
        setOper("quit");
	}  

	/**
	 * Writes oper tuser with users as given; its int-first parameter order is what separates it
	 * from the three-String invite constructor.
	 */
	public UserServiceIQ(int type,String uid,String users) {
		this();
		setActionType(type);
		setUid(uid);
		setUsers(users);
        setOper("tuser");
	}
    /**
     * 加好友IQ
     */
	public UserServiceIQ(String otherId,String nickName,String uid) {
		// Friend invitation: the action type is fixed at 1, the other user's id goes into users,
		// and title is written as an empty element.
		this();
		setActionType(1);
		setTitle("");
		setUsers(otherId);
		setUid(uid);
		setNickname(nickName);
        setOper("inviteUser");
	}
	/**
	 * 同步
	 */
	public UserServiceIQ(String groupId) {
		// Example: new UserServiceIQ("g1") writes type 4, uid g1 and oper userResponse, the same
		// children as new UserServiceIQ(4, "g1"); MessagePacketListener sends this form with an id
		// from UserRelationStore.findMessageId.
		this();
		setActionType(4);
		setUid(groupId);
        setOper("userResponse");
	}
	/**
	 * 创建群组、活动的IQ
	 */
	public UserServiceIQ(String title,String users, int type,String uid,String nickName) {
		this();
		setActionType(type);
		setTitle(title);
		setUsers(users);
		setUid(uid);
		setNickname(nickName);
        setOper("inviteUser");
	}

	public void setTitle(String title){
		this.setChildText("title", title);
	}
	public void setUsers(String users){
		this.setChildText("users", users);
	}
	public void setActionType(int type) {   
        // The int is written as decimal text, so type 30 becomes the element text "30", which
        // parseIQ reads back with Integer.parseInt.
        this.setChildText("type", type+"");
	}
	
	public void setUid(String id){
		this.setChildText("uid", id);
	}
	public void setNickname(String nickName){
		this.setChildText("nickname", nickName);
	}
	/**
	 * 请求的方法名。
	 * @param oper
	 */
	public void setOper(String oper){
		this.setChildText("oper", oper);
	}

	@Override
	public CharSequence getChildElementXML() {
        // queryElement comes from CustomIQ and holds the children written by the setters above.
        return this.queryElement.asXML();
	}

	private static void sendAppBroadcast(Intent intent) {
		// Setting the package limits delivery to receivers inside this app.
		intent.setPackage(App.getInstance().getPackageName());
		App.getInstance().sendBroadcast(intent);
	}


	@Override
	public IQ parseIQ(XmlPullParser parser) throws IOException,
			JSONException, XmlPullParserException {
	    Log.d("rd62", "ceshi");
		// str keeps the name of the most recent start tag until the next one opens, so each TEXT
		// event is attributed to the element opened last.
		String str = "";
		String text = "";
		int eventType = parser.getEventType();  
		// iqtype stays -1 until a type element is read; a response that comes before its type
		// matches none of the branches below, and only the filter and failure checks run for it.
		int iqtype = -1;
		while (true) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				str = parser.getName();
				break;
			case XmlPullParser.END_TAG:
				break;
			case XmlPullParser.TEXT:
				if(str.equals("type")){
					iqtype = Integer.parseInt(parser.getText());
				}
				if(str != null&&str.equals("response")){
                    String addSucc="";
                    // 命中过滤时直接返回空结果
                    if(XmppManager.getInstance().showTip(serviceNamespace)){
                        return new EmptyChildIQ();
                    }
					text = parser.getText();
					// Response text of exactly 0, 100 or 500 counts as failure: only the fail
					// broadcast goes out, and the break leaves the switch, not the loop, so
					// parsing goes on to the closing query tag without touching any store.
					boolean bl = "0".equals(text)||"100".equals(text)||"500".equals(text);
					if(bl){
						//返回错误的情况，显示不能接收该数据。
						Intent intent = new Intent("ACTION_SYSTEM_MESSAGE_PROCESS_FAIL");
						sendAppBroadcast(intent);
						break;
					}
					if(iqtype==1){
						// Type 1 records the response text as a relation of kind 2 before
						// broadcasting it as the result.
						UserRelationStore.insertRelation(text, 2);
						//添加好友
						Intent intent= new Intent("com.lvtech.userservice");
                        intent.putExtra("result", text);
                        sendAppBroadcast(intent);
					}else if(iqtype==2){
						Intent intent = new Intent("ACTION_REFRESH_INTERFACE");
						sendAppBroadcast(intent);
					}else if (iqtype== 3) {
						Intent intent = new Intent("ACTION_REFRESH_INTERFACE");
						sendAppBroadcast(intent);
                    }else if (iqtype == 30){
                        sendAppBroadcast(new Intent("ACTION_REFRESH_INTERFACE").putExtra("type", iqtype).putExtra("userId", text));
                    }else if (iqtype == 32){ //家庭通知
                        // Text of 5 is broadcast but not imported as family JSON.
                        if(!"5".equals(text))  
                            FamilyHelper.importFamilyJson(text);
                        sendAppBroadcast(new Intent("ACTION_REFRESH_INTERFACE").putExtra("type", iqtype).putExtra("text", text));
                    }else if (iqtype == 4) {
						addSucc = text;
						//接受请求。
						Intent intent = new Intent("com.lvtech.userservice");
                        intent.putExtra("result", addSucc);
                        sendAppBroadcast(intent);
					}else if(iqtype==8){
					    Log.d("rd62", text);
						// The text must be JSON here; a parse failure throws JSONException out of
						// parseIQ.
						CircleActivity activity = new CircleActivity(new JSONObject(text));
						activity.setRole(3);
                        ActivityDao.save(activity);
						Intent intent= new Intent("ACTION_REFRESH_INTERFACE");
						sendAppBroadcast(intent);
					}else if(iqtype==6){
						GroupInfo groupInfo = new GroupInfo(new JSONObject(text));
						CircleHelper.saveGroup(groupInfo);
						// The group is stored first, then its relation of kind 4 goes through
						// updateOrDeleteType with the flag true.
						UserRelationStore.updateOrDeleteType(groupInfo.getGroupId(), 4, true);
						Intent intent= new Intent("ACTION_REFRESH_INTERFACE");
						sendAppBroadcast(intent);	
					}else if(iqtype == 14){
					    Log.d("rd62", "");
						Intent intent = new Intent("ACTION_REFRESH_INTERFACE");
                        // For type 14, and for type 13 below, the text 5 adds a type extra of "5"
                        // and skips all storage; any other text is parsed as JSON.
                        if("5".equals(text)){
                            intent.putExtra("type", "5");
                        }else{
                            CircleActivity activity = new CircleActivity(new JSONObject(text));
                            activity.setRole(3);
                            ActivityDao.save(activity);
                            UserInfo userInfo =new UserInfo();
                            userInfo.setUserId(App.getLoginUserId());
                            ChatMessageDao.markFailed(activity.getUid());
                        }
						sendAppBroadcast(intent);
					}else if (iqtype == 10) {  //删除好友
						Log.d("rd62", "");
						 // Removes relation kind 0 and the user record for the id in the text;
						 // MessagePacketListener's type-10 handler makes the same two calls.
						 UserRelationStore.deleteRelation(text, 0);
						 UserInfoDao.deleteById(text);
						Intent intent = new Intent("USER_SERVICE_DELETE_FRIEND");
						sendAppBroadcast(intent);
                    }else if(iqtype==13){
						Intent intent = new Intent("ACTION_REFRESH_INTERFACE");
                        if("5".equals(text)){
                            intent.putExtra("type", "5");
                        }else{
                            GroupInfo groupInfo = new GroupInfo(new JSONObject(text));
                            CircleHelper.saveGroup(groupInfo);
                            UserInfo userInfo =new UserInfo();
                            userInfo.setUserId(App.getLoginUserId());
                            UserRelationStore.insertFullRelation(userInfo, groupInfo.getGroupId(), 4);
                            }
						sendAppBroadcast(intent);	
					}else if (iqtype == 15) {  //退出登录
						Log.d("rd62",text);
						Log.d("rd62","xmpp接收到退出登录的消息");
                        //删除好友  退出群组
                        UserRelationStore.deleteFriendRelation(text, App.getLoginUserId());
                        CircleHelper.deleteGroup(text);
						//删除聊天记录
						ChatMessageDao.deleteByGroup(text);
						Intent intent = new Intent("ACTION_REFRESH_INTERFACE");
                        intent.putExtra("result", 15);
                        sendAppBroadcast(intent);
					}else if(iqtype == 16){  //退出活动
						// Leaving an activity sets the role to 0 and lowers the stored user count
						// by one, for example from 5 to 4, before the chat history is removed.
						CircleActivity circleActivity = ActivityDao.findByUid(text);
                        circleActivity.setRole(0);
                        circleActivity.setUserCount(circleActivity.getUserCount() - 1);
                        ActivityDao.save(circleActivity);

                        //删除聊天记录
                        ChatMessageDao.deleteByGroup(text);
						Intent intent= new Intent("ACTION_REFRESH_INTERFACE");
                        intent.putExtra("result", 16);
						sendAppBroadcast(intent);
					}else if(iqtype == 11){
						LogHelper.pp("圈子t人",text);
						//用户删除圈子
						Intent intent= new Intent("USER_SERVICE_DELETE_CIRCLE_MEMBER");
                        intent.putExtra("text", text);
                        sendAppBroadcast(intent);
					}else if(iqtype == 12){ //用户删除活动
						Intent intent= new Intent("USER_SERVICE_DELETE_ACTIVITY_MEMBER");
                        intent.putExtra("text", text);
						sendAppBroadcast(intent);
						LogHelper.pp("活动t人",text);
					}else if (iqtype == 31) {  //被删除出家庭
                        Intent intent = new Intent("USER_SERVICE_DELETE_FAMILY_MEMBER");
                        intent.putExtra("text", text);
                        sendAppBroadcast(intent);
                        LogHelper.pp("家庭t人", text);
                    }
					break;
				}
                break;
			default:
				break;
			}
			// The closing query tag ends parsing normally; until it appears, the loop keeps
			// advancing the parser.
			if(eventType == XmlPullParser.END_TAG&&"query".equals(parser.getName())){
				return new EmptyChildIQ();
			}
			eventType = parser.next();  
		}
	}
	
	
	
}
