/*
 * Receives incoming XMPP messages, reads each body as JSON and acts on its numeric type field.
 * Types found in either handler map are passed to that handler. The remaining known types update
 * local DAOs, system notices, relation records or family data, and most of them bump the unread
 * notice count and broadcast ACTION_MESSAGE_COME_REFRESH_INTERFACE. Chat messages (type 40) are
 * stored, broadcast and may raise a notification that opens ConversationActivity. Every broadcast
 * is limited to the app's own package, and a JSON error stops handling of that message.
 */
package com.cymetro.wankasportwristlet.XMPP.listener;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.cymetro.common.util.DateUtils;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.UserServiceIQ;
import com.cymetro.wankasportwristlet.XMPP.notify.FamilyHandler;
import com.cymetro.wankasportwristlet.XMPP.notify.GroupHandler;
import com.cymetro.wankasportwristlet.XMPP.notify.MessageHandler;
import com.cymetro.wankasportwristlet.XMPP.notify.SystemMessage;
import com.cymetro.wankasportwristlet.activity.circle.ConversationActivity;
import com.cymetro.wankasportwristlet.model.BodyFatRecord;
import com.cymetro.wankasportwristlet.model.ChatMessage;
import com.cymetro.wankasportwristlet.model.CircleActivity;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.model.GroupOrActivity;
import com.cymetro.wankasportwristlet.model.SocialMessage;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.ActivityDao;
import com.cymetro.wankasportwristlet.sql.dao.ChatMessageDao;
import com.cymetro.wankasportwristlet.sql.dao.CircleHelper;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.SystemNoticeDao;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;
import com.cymetro.wankasportwristlet.sql.dao.WeightDao;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.NotificationHelper;
import com.cymetro.wankasportwristlet.wankahessian.HessianThreadHelper;

import java.util.Date;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这里主要将消息包裹里面的消息提取出来。 
 * 对离线消息和在线消息的进行处理和区分。
 *
 */
public class MessagePacketListener  implements PacketListener {
	private String tag = "MessagePacketListener";
    /**
     * familyHandlers is filled from GroupHandler and circleHandlers from FamilyHandler;
     * processPacket checks familyHandlers first, so a type present in both maps is handled only
     * there.
     */
    private Map<Integer, MessageHandler> familyHandlers = GroupHandler.createHandlers();
    private Map<Integer, MessageHandler> circleHandlers = FamilyHandler.createHandlers();
    @Override
    public void processPacket(Packet packet) {
        // Only Message packets are handled; other packet kinds pass through with no effect.
        if(packet instanceof  Message)
        {
            Message msg=(Message)packet;
            String packetId=msg.getPacketID();
            String subject=msg.getSubject();
            try {
                // A body that is not JSON or lacks an int type throws JSONException, which is
                // caught at the end, so the message is dropped without any broadcast.
                JSONObject object=new JSONObject(msg.getBody());
                LogHelper.pp("message:", object);
                int messageType=object.getInt("type");
                if(familyHandlers.get(messageType) != null)
                    familyHandlers.get(messageType).handle(object);
                else if(circleHandlers.get(messageType) != null)
                    circleHandlers.get(messageType).handle(object);
                else if(messageType==46)
                {
                    int type=object.getInt("family_id");
                    String create_id=object.getString("user_id");
                    if(!TextUtils.isEmpty(create_id))
                        type=object.getInt("user_id");
                    int user_type=object.getInt("user_type");
                    // Type 46 carries the family in extra_finfo and an array of body fat records
                    // in extra_uinfo.
                    com.cymetro.wankasportwristlet.sql.greendao.GroupInfo family =new com.cymetro.wankasportwristlet.sql.greendao.GroupInfo(object.getJSONObject("extra_finfo"));
                    JSONArray userArrays=object.getJSONArray("extra_uinfo");
                    for (int i = 0; i < userArrays.length(); i++) {
                        JSONObject userJson=userArrays.getJSONObject(i);
                        BodyFatRecord bodyFat=new BodyFatRecord(userJson);
                        // Only records that insertIfAbsent reports as new get flag 10 and go out
                        // in an ordered ACTION_GATT_BODYFATINFO_NOTIFY_UI broadcast.
                        if(WeightDao.insertIfAbsent(bodyFat)) {
                            bodyFat.setFlag(10);
                            App.getInstance().sendOrderedBroadcast(new Intent("ACTION_GATT_BODYFATINFO_NOTIFY_UI").setPackage(App.getInstance().getPackageName()).putExtra("bodyFat", bodyFat), null);
                        }
                    }
                    // A current family must already exist locally. If the update count N differs,
                    // the full family is fetched from the server instead of saving this partial
                    // copy.
                    if(!family.getUpdateN().equals(FamilyHelper.getCurrentFamily().getUpdateN()))
                       HessianThreadHelper.run(new HessianThreadHelper.CallbackGetFamily());
                    else
                       FamilyHelper.saveFamily(family);
                }else if(messageType==1)
                {
                    // The handlers for types 1, 2 and 3 catch their own JSON errors, so a
                    // malformed field there does not stop the count and refresh that follow.
                    handleCircleInvite(object);
                    AppSettings.getInstance().incrementNoticeNum();
                    refreshMessageBroadcast();
                }else if (messageType == 2) { // 活动创建
                    handleActivityCreated(object);
                    AppSettings.getInstance().incrementNoticeNum();
                    refreshMessageBroadcast();
                } else if (messageType == 3) { // 被邀请进入活动
                    handleActivityInvite(object);
                    AppSettings.getInstance().incrementNoticeNum();
                    refreshMessageBroadcast();
                } else if (messageType == 17) {
                   	// Accepted invitations (17) and chat messages (40) refresh the message list
                   	// without counting a notice.
                   	handleActivityAccepted(object);
                    refreshMessageBroadcast();
                } else if (messageType == 40) { // 聊天信息
                    handleGroupMessage(msg);
                    refreshMessageBroadcast();
                } else if (messageType == 4) {
                    // The handlers for types 4, 10, 11 and 12 pass JSONException on, so a
                    // malformed message of these types is neither counted nor refreshed.
                    handleNoticeMessage(object);
                    AppSettings.getInstance().incrementNoticeNum();
                    refreshMessageBroadcast();
				} else if (messageType == 5) {
					// Types 5, 7, 9 and 111 make no local change; they only count the notice and
					// refresh.
					AppSettings.getInstance().incrementNoticeNum();
					refreshMessageBroadcast();
				} else if (messageType == 7) {
					AppSettings.getInstance().incrementNoticeNum();
                    refreshMessageBroadcast();
                } else if (messageType == 9) {
					AppSettings.getInstance().incrementNoticeNum();
                    refreshMessageBroadcast();
				} else if (messageType == 10) { // 被从圈子中删除
					handleRemovedFromCircle(object);
					AppSettings.getInstance().incrementNoticeNum();
					refreshMessageBroadcast();
				} else if (messageType == 11) {
                    handleMemberJoined(object);
                    AppSettings.getInstance().incrementNoticeNum();
                    refreshMessageBroadcast();
                } else if (messageType == 12) {
                    handleMemberLeft(object);
                    AppSettings.getInstance().incrementNoticeNum();
                    refreshMessageBroadcast();
                } else if (messageType == 111) {
                    AppSettings.getInstance().incrementNoticeNum();
                    refreshMessageBroadcast();
                } else if (messageType == 20) {
                    // Points rewards neither count a notice nor refresh the message list.
                    handlePointsReward(object);
                } else if (messageType == 30) {
                    AppSettings.getInstance().incrementNoticeNum();
                    SystemNoticeDao.save(new SocialMessage(object));
                    refreshMessageBroadcast();
                }else if (messageType == 31) {
                    AppSettings.getInstance().incrementNoticeNum();
                   SocialMessage socialMessage  = new SocialMessage(object);
                   SystemNoticeDao.save(socialMessage);
                   // Type 31 stores the notice and then imports its content string as family JSON,
                   // while type 30 only stores the notice.
                   FamilyHelper.importFamilyJson(socialMessage.getContent());
                    refreshMessageBroadcast();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
	
	private void handlePointsReward(JSONObject message) {
        try {
            // content is itself a JSON string and is parsed a second time. Example:
            // {"type":"register","totalPoints":120,"addPoint":20} broadcasts 120 and 20 and sets
            // the user's points to 120.
            JSONObject msgContent = new JSONObject(message.getString("content"));
            String msgType = msgContent.getString("type");
            int totalPoints = msgContent.getInt("totalPoints");
            int addPoint = msgContent.getInt("addPoint");
            // Any other reward type is ignored; a missing field is caught below, and nothing
            // changes.
            if (msgType.equals("shareWX") || msgType.equals("shareXL") || msgType.equals("shareTX")
                    || msgType.equals("goalFinish") || msgType.equals("register")) {
                if (msgType.equals("goalFinish")) {
                    AppSettings.getInstance().markGpsGoalFinished();
                }
                Intent intent = new Intent("ACTION_POINTS_REWARD_NOTIFICATION");
                intent.putExtra("totalPoints", totalPoints);
                intent.putExtra("addPoint", addPoint);
                sendAppBroadcast(intent);
                // The in-memory user is updated first, then persisted through UserInfoDao.
                App.getInstance().getUserInfo().setPoints(totalPoints);
                UserInfoDao.update(App.getInstance().getUserInfo());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

	}

    /**
     * Type 12: the system message's uid is used as an activity id, and that activity and its chat
     * history are deleted locally.
     */
    private void handleMemberLeft(JSONObject countentObj) throws JSONException {
        SystemMessage message=new SystemMessage(countentObj);
        String groupId=message.getUid();
        ActivityDao.deleteByUid(groupId);
        ChatMessageDao.deleteByGroup(groupId);
        sendAppBroadcast(new Intent("ACTION_REFRESH_INTERFACE"));
    }

    /**
     * Type 11: the system message's uid is used as a group id to remove the friend relation with
     * the logged-in user, the group and its chat history.
     */
    private void handleMemberJoined(JSONObject countentObj) throws JSONException {
        SystemMessage message=new SystemMessage(countentObj);
        String groupId=message.getUid();
        UserRelationStore.deleteFriendRelation(groupId, App.getLoginUserId());
        CircleHelper.deleteGroup(groupId);
        ChatMessageDao.deleteByGroup(groupId);
        sendAppBroadcast(new Intent("ACTION_REFRESH_INTERFACE"));
    }

    /**
     * 处理系统消息
     */
    private void handleNoticeMessage(JSONObject countentObj) throws JSONException {
        // The content object becomes the user record, and any relation of kind 2 for that user is
        // removed.
        UserInfo userInfo=new UserInfo(countentObj.getJSONObject("content"));
        UserRelationStore.deleteRelation(userInfo.getUserId(), 2);
        // If a kind-3 relation exists, a reply IQ built from the stored message id (action type 4,
        // oper userResponse) is sent, and only then is that relation deleted.
        if(UserRelationStore.hasRelation(userInfo.getUserId(), 3)) {
            UserServiceIQ serviceIQ=new UserServiceIQ(UserRelationStore.findMessageId(userInfo.getUserId()));
            XmppManager.getInstance().sendPacket(serviceIQ);
            UserRelationStore.deleteRelation(userInfo.getUserId(), 3);
        }
        // The user is then saved and linked with a message relation of kind 0.
        UserInfoDao.save(userInfo);
        UserRelationStore.insertMessageRelation(userInfo, 0);
        Intent intent = new Intent("ACTION_REFRESH_INTERFACE");
        sendAppBroadcast(intent);
    }

    private void refreshMessageBroadcast() {
        Intent intent = new Intent("ACTION_MESSAGE_COME_REFRESH_INTERFACE");
        sendAppBroadcast(intent);
    }

    private void sendAppBroadcast(Intent intent) {
        // Setting the package keeps these intents inside this app.
        intent.setPackage(App.getInstance().getPackageName());
        App.getInstance().sendBroadcast(intent);
    }

    public void handleGroupMessage(Message msg) {
        try {
            // Error-type stanzas are only logged and produce no chat entry.
            if(Message.Type.error.equals(msg.getType())){
                Log.d("rd65", "rev:"+msg.toXML().toString());
                return;
            }
            JSONObject object = new JSONObject(msg.getBody());
            String id = msg.getPacketID();
            String circleId = object.getString("groupId");
            String from = msg.getFrom();
            String to = msg.getTo();
            // JIDs are cut at the first @, so "123@host/res" becomes "123".
            String realFrom = from.split("@")[0];
            String realTo = to.split("@")[0];
            String body = msg.getBody();
            Date date = new Date();
            // A delay extension marks a stored message; its stamp replaces the receive time, so
            // offline messages keep the time they were sent.
            DelayInformation inf = (DelayInformation) msg.getExtension(
                    "delay", "urn:xmpp:delay");
            if (inf != null) {
                Log.i("rd72", inf.getStamp().toString());
                date = inf.getStamp();
            }
            // The time is formatted down to milliseconds, for example 13:05:09.042 for the time
            // part.
            String sendTime=DateUtils.formatDateWithPattern(date, "yyyy-MM-dd HH:mm:ss.SSS");
            // userId is stored as sender and nickname joined by a comma, for example "123,Tom";
            // openConversation splits it again.
            ChatMessage entity = new ChatMessage((realFrom + ","
                    + object.getString("nickName")), realTo,
                    object.getString("content"), sendTime,
                    1, 2, 0,circleId, id);
            // icon and destType are optional; without them the message is still saved with default
            // icon and destType.
            try {
                if (object.has("icon"))
                    entity.setIcon(object.getString("icon"));
                entity.setDestType(object.getInt("destType"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent("ACTION_INTENT_GET_NEW_MSG");
            intent.putExtra("msg", entity);
            sendAppBroadcast(intent);

            ChatMessageDao.save(entity);

            // Any exception from the notification step is caught here, so it cannot escape to the
            // packet listener after the message is saved.
            try {
                openConversation(entity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void openConversation(ChatMessage message) {
        Intent intent;
        GroupOrActivity target = null;
        // destType 2 looks up an activity and 1 a group; any other value, or an id with no local
        // record, means no notification.
        if (message.getDestType() == 2) {
            target = ActivityDao.findByUid(message
                    .getGroupId());
        } else if (message.getDestType() == 1) {
            target = CircleHelper.loadGroup(
                    message.getGroupId());
        }
        if (target != null) {
            intent = new Intent(App.getInstance().getApplicationContext(), ConversationActivity.class);
            if (message.getDestType() == 2) {
                intent.putExtra("title", App.getInstance().getString(R.string.TITLE_ACTIVITY));
                intent.putExtra("circle", ((CircleActivity) target));
            } else if (message.getDestType() == 1) {
                intent.putExtra("title", App.getInstance().getString(R.string.TITLE_CIRCLE));
                intent.putExtra("circle", ((GroupInfo) target));
            }
            String userId = message.getUserId();
            try {
                // For "123,Tom", ids[1] gives "Tom"; without a comma ids has length 1, ids[1]
                // throws, and the catch falls back to the whole stored value.
                String[] ids = userId.split(",");
                if (ids.length >= 1) {
                    userId = ids[1];
                }
            } catch (Exception e) {
                e.printStackTrace();
                userId = message.getUserId();
            }
            NotificationHelper.getInstance().notifyIfNeeded("com.cymetro.wankasportwristlet.activity.circle.ConversationActivity",
                    userId, message.getContent(), intent);
        }
    }

	/**
	 * 处理收到的邀请入圈子信息，
	 * 消息中含有 id、createUsername、createNickname
	 */
    public UserInfo handleCircleInvite(JSONObject messageContent) {
		UserInfo invitor =null;
        String circleId=null;
        try {
            // invitor is created before the fields are read, so a missing field leaves it partly
            // filled and circleId may stay null; the relation is still stored.
            invitor = new UserInfo();
			invitor.setUserId(messageContent.getString("createUsername"));
			invitor.setNick(messageContent.getString("createNickname"));
            circleId = messageContent.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(invitor!=null){
            invitor.setRelationStatus(3);
            UserRelationStore.handleMessage(invitor, new Object[]{circleId});
        }
		Intent intent = new Intent("ACTION_REFRESH_INTERFACE");
		sendAppBroadcast(intent);
        // The raw message is also saved as a system notice, after the refresh broadcast.
        SystemNoticeDao.save(new SocialMessage(messageContent));
		return invitor;
	}

	/**
	 * 处理创建活动后带来的消息。
	 * @param messageContent
	 */
    public void handleActivityCreated(JSONObject messageContent) {
		try {
            // Messages about activities created by the logged-in user return here, so no relation
            // or notice is stored for them.
            if (App.getLoginUserId().equals(messageContent.getString("createUsername"))) {
				return;
			}

            String createUsername = messageContent.getString("createUsername");
            String uid = messageContent.getString("uid");
            int type;

			UserInfo userInfo = new UserInfo();
            userInfo.setUserId(createUsername);

			// The creator record carries the message's createTime as its modified time and its id
			// as its signature; these are the values the relation store receives.
			userInfo.setModifiedTime(messageContent.getString("createTime"));
			userInfo.setSignature(messageContent.getString("id"));

            if (App.getLoginUserId().equals(createUsername)) {
				// 如果是自己创建的活动

                userInfo.setContent(messageContent
                        .getString("createNickname")
                        + App.getInstance().getString(R.string.chenggongchuangjianlezhutiwei)
                        + messageContent
                        .getString("title")+App.getInstance().getString(R.string.dequanzi));
                type =6;
                UserRelationStore.insertFullRelation(userInfo, uid,type);
			} else {

                userInfo.setContent(App.getInstance().getString(R.string.gongxininchenggongchuangjianlezhutiwei)
                        + messageContent
                        .getString("title")+App.getInstance().getString(R.string.dehuodong));
                // Activities created by other users are stored as relation kind 4 under the
                // activity uid.
                type = 4;
                UserRelationStore.insertFullRelation(userInfo, uid,type);
			}
            SystemNoticeDao.save(new SocialMessage(messageContent));
			} catch (JSONException e) {
				e.printStackTrace();
		}
	}

    public void handleActivityInvite(JSONObject messageContent) {
		Log.d("rd62", messageContent.toString());
        try {
            // Invitations created by the logged-in user are dropped here, as in
            // handleActivityCreated.
            if (App.getLoginUserId().equals(messageContent.getString("createUsername"))) {
				return;
			}

            String createUsername = messageContent.getString("createUsername");
            String uid = messageContent.getString("uid");
            int type;

			UserInfo userInfo = new UserInfo();
            userInfo.setUserId(createUsername);

			userInfo.setModifiedTime(messageContent.getString("createTime"));
			userInfo.setSignature(messageContent.getString("id"));

            if (App.getLoginUserId().equals(createUsername)) {
				// 如果是自己创建的活动

                userInfo.setContent(messageContent.getString("createNickname") + App.getInstance().getString(R.string.yaoqingwojiaruzhutiwei)
                        + messageContent.getString("title")+App.getInstance().getString(R.string.dehuodong));
                type =9;
                UserRelationStore.insertFullRelation(userInfo, uid,type);
			} else {

                userInfo.setContent(messageContent.getString("createNickname") + App.getInstance().getString(R.string.yaoqingwojiaruzhutiwei)
                        + messageContent.getString("title")+App.getInstance().getString(R.string.dehuodong));
                // Invitations from others get relation kind 7, keyed by the activity uid, and then
                // the notice is saved.
                type = 7;
                UserRelationStore.insertFullRelation(userInfo, uid,type);
            }
            SystemNoticeDao.save(new SocialMessage(messageContent));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the acceptance as a chat entry with from type 2; username is optional.
     */
    public void handleActivityAccepted(JSONObject messageContent) {
        Log.d("rd62",messageContent.toString());
        try {
            ChatMessage notifyUs=new ChatMessage();
            notifyUs.setFromType(2);
            // Example: start time T and title Run give the content "T Run"; the start time also
            // serves as the send time.
            notifyUs.setMessageId(messageContent.getString("activityId"));
            notifyUs.setContent(messageContent.getString("activityStartTime") + " "+ messageContent.getString("title"));
            notifyUs.setGroupId(messageContent.getString("groupId"));
            notifyUs.setSendTime(messageContent.getString("activityStartTime"));
            try {
                notifyUs.setUserId(messageContent.getString("username"));
            } catch (Exception e) {
            }

            // A missing required field throws before this save, so nothing is stored or broadcast.
            ChatMessageDao.save(notifyUs);
            Intent intent = new Intent("ACTION_ACCEPT_ACTIVITY_INVITE");
            intent.putExtra("msg", notifyUs);
            sendAppBroadcast(intent);
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * 处理被删除的情况：删除好友关系和该用户信息
	 * @param messageContent
	 */
    private void handleRemovedFromCircle(JSONObject messageContent) throws JSONException {
		LogHelper.pp("被删除：", messageContent);
		UserInfo userInfo = new UserInfo();
        // The createUsername field gives the id to remove; the type-10 branch of
        // UserServiceIQ.parseIQ makes the same relation and user deletions.
        userInfo.setUserId(messageContent.getString("createUsername"));
        UserRelationStore.deleteRelation(userInfo.getUserId(), 0);
		UserInfoDao.deleteById(userInfo.getUserId());
		Intent intent = new Intent("ACTION_REFRESH_INTERFACE");
		sendAppBroadcast(intent);
	}
	


	
}
