/*
 * Models one social notification, such as a friend request, a circle, activity or family
 * invitation, a reply to one, or a family message, built from a JSON object and told apart by an
 * integer type code. parseList turns a JSON array string into these through the JSON constructor,
 * which copies the fields and then calls buildDisplayText to compose the localized text shown for
 * the message. That call can also fill processResult and, for type 31, createNickname.
 * getTypeLabel and isActionable switch on the same codes. equals and hashCode rest on messageId
 * alone, isDuplicateOf matches on type, sender and uid instead, and compareTo sorts newest
 * createTime first.
 */
package com.cymetro.wankasportwristlet.model;

import android.text.TextUtils;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.sql.greendao.GpsPoint;
import com.cymetro.wankasportwristlet.sql.greendao.GroupInfo;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.MemberStore;
import com.cymetro.wankasportwristlet.util.DateUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialMessage implements Comparable {
    int flags = 0;
    String messageId;//messageId
    String content;//消息内容
    String displayText;//显示内容
    String createNickname;//创建人
    String createTime;//创建时间
    String createUsername;//创建人username
    /**
     * The JSON constructor always starts it at 0; afterwards only setStatus changes it.
     */
    int status;//0 未处理 1 已处理
    String title;//圈子标题或者活动标题
    /**
     * Beyond the codes listed here, buildDisplayText, getTypeLabel and isActionable also handle 11
     * to 17, 30 and 31.
     */
    int type;//消息类型 1 加你为好友 2 邀请加入圈子 3 邀请加入活动 4 已为你的好友 5 拒绝了你的好友邀请 6 同意加入圈子 7 拒绝加入圈子 8 同意加入活动 9 拒绝加入活动 10删除了和你的好友关系
    String uid;//相应圈子或者活动的uid
    String username;//邀请人的username
    /**
     * Stays null unless buildDisplayText fills it for a type 2 or 3 message whose createUsername
     * is the logged-in user, or setProcessResult is called.
     */
    String processResult;//处理结果
    
    
    
    

    @Override
    public int compareTo(Object arg0) {
        // Casts without a check, so comparing with an object that is not a SocialMessage throws
        // ClassCastException; sorting a list of these puts the newest first.
        return compareByCreateTime((SocialMessage) arg0);
    }

    public SocialMessage(){
    }
    
    /**
     * getString and getInt throw on a missing key, so the first missing key skips every later
     * assignment, displayText included, and the exception is only printed; the object is still
     * built with the remaining fields at their defaults. displayText is built last because
     * buildDisplayText reads type, createNickname, createUsername, title and content.
     */
    public SocialMessage(JSONObject obj){
        try {
            messageId = obj.getString("id");
            type = obj.getInt("type");
            content = obj.getString("content");
            createNickname = obj.getString("createNickname");
            createTime = obj.getString("createTime");
            createUsername = obj.getString("createUsername");
            status = 0;
            title = obj.getString("title");
            uid = obj.getString("uid");
            username = obj.getString("username");
            //消息显示内容
            displayText = buildDisplayText();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public String getMessageId() {
        return messageId;
    }
    
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
    
    public String getContent() {
        return content;
    }
    
    public void setContent(String content) {
        this.content = content;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public String getCreateNickname() {
        return createNickname;
    }
    
    public void setCreateNickname(String createNickname) {
        this.createNickname = createNickname;
    }
    
    public String getCreateTime() {
        return createTime;
    }    
    
    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
    
    public String getCreateUsername() {
        return createUsername;
    }
    
    public void setCreateUsername(String createUsername) {
        this.createUsername = createUsername;
    }
    
    public int getStatus() {
        return status;
    }    
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    public String getTitle() {
        return title;
    }    
    
    public void setTitle(String title) {
        this.title = title;
    }    
    
    public int getType() {
        return type;
    }    
    
    public void setType(int type) {
        this.type = type;
    }
    
    public String getUid() {
        return uid;
    }
    
    public void setUid(String uid) {
        this.uid = uid;
    }
    
    public String getUsername() {
        return username;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }

    public String getProcessResult() {
        return processResult;
    }

    public void setProcessResult(String processResult) {
        this.processResult = processResult;
    }
    

    /**
     * Looser than equals. A type 1 message duplicates another type 1 from the same createUsername
     * whatever the uid; any other type also needs the same uid. A null createUsername or uid on
     * this side gives false, and a null msg throws.
     */
    public boolean isDuplicateOf(SocialMessage msg) {
        if ( type == 1 && type == msg.type && createUsername != null && createUsername.equals(msg.createUsername)) {
            return true;
        } else if (type == msg.type && createUsername != null && createUsername.equals(msg.createUsername) && uid!= null && uid.equals(msg.uid)) {
            return true;
        }
        return false;
    }
    
    /**
     * Picks the wording by type and joins in name, which is createNickname plus a trailing space
     * when App.needsNameSpacing() is true. Besides returning the text, it may set processResult
     * for types 2 and 3 and createNickname for type 31. Types 14 to 17, and any type not in the
     * switch, give an empty string.
     */
    public String buildDisplayText(){
        String text = "";
        String name = createNickname;
        if(App.needsNameSpacing()){
        	name = name+" ";
        }
        
        switch (this.type) {
            case 1:
                text =  name  + App.getInstance().getString(R.string.add_my_to_friend); //添加您为朋友
                break;
            case 2:
                // When the logged-in user is the creator, the text becomes a creation notice and
                // processResult is set to the completion string.
                if(App.getLoginUserId().equals(createUsername)){
                    text = App.getInstance().getString(R.string.gongxininchuangjian) + title + App.getInstance().getString(R.string.quanzichenggong);
                    processResult = App.getInstance().getString(R.string.OPERATION_TYPE_PROCESS_COMPLETE);
                }else{
                    text =  name + App.getInstance().getString(R.string.yaoqingwojiaruzhutiwei) + title +
                            App.getInstance().getString(R.string.wanka_320);
                    // For the "ru" language the title is wrapped in brackets and the wanka_320
                    // suffix is dropped; case 3 does the same but keeps its wanka_22 suffix.
                    if (App.getLanguage().equals("ru"))  text =  name + App.getInstance().getString(R.string.yaoqingwojiaruzhutiwei) + " ["+ title +"] ";
                }
                break;
            case 3:
                if(App.getLoginUserId().equals(createUsername)){
                    text =  App.getInstance().getString(R.string.gongxininchuangjian) + title + App.getInstance().getString(R.string.huodongchenggong);
                    processResult = App.getInstance().getString(R.string.OPERATION_TYPE_PROCESS_COMPLETE);
                  }else{
                    text =  name  + App.getInstance().getString(R.string.yaoqingwojiaruzhutiwei) + title +  App.getInstance().getString(R.string.wanka_22);
                    if (App.getLanguage().equals("ru"))   text =  name +App.getInstance().getString(R.string.yaoqingwojiaruzhutiwei) + " ["+ title +"] " + App.getInstance().getString(R.string.wanka_22);
                }
                break;
            case 4:
                text = name + App.getInstance().getString(R.string.yichengweinindehaoyou);
                break;
            case 5:
                text = name + App.getInstance().getString(R.string.jujuelenindehaoyouyaoqing);
                break;
            case 6:
                text = name +  App.getInstance().getString(R.string.jiarule) + title + App.getInstance().getString(R.string.wanka_320);
                break;
            case 7:
                text = name +  App.getInstance().getString(R.string.jujuejiaru) + title + App.getInstance().getString(R.string.wanka_320);
                break;
            case 8:
                text = name +  App.getInstance().getString(R.string.jiarule) + title + App.getInstance().getString(R.string.wanka_22);
                break;
            case 9:
                text = name +  App.getInstance().getString(R.string.jujuejiaru) + title + App.getInstance().getString(R.string.wanka_22);
                break;
            case 10:
                text = name +  App.getInstance().getString(R.string.shanchulehewodehaoyouguanxi);
                break;
            case 11:
                text = this.content;
                break;
            case 12:
                text = this.content;
                break;
            case 13:
                // Uses the same add-friend wording as type 1.
                text =  name + App.getInstance().getString(R.string.add_my_to_friend);
                break;
            case 14:
                text = "";
                break;
            case 15:
                text = "";
                break;
            case 16:
                text = "";
                break;
            case 17:
                text = "";
                break;
            case 30:
                //邀请你加入家庭
                text = name + App.getInstance().getString(R.string.invite_me_join) + title + App.getInstance().getString(R.string.family);
                break;
            case 31:
            	//xxx在xxx家庭给你留言
                GroupInfo family = FamilyHelper.getCurrentFamily();
                String family_name = App.getInstance().getString(R.string.unknown_family);
                // The family's name is used only when uid equals the current family's uid turned
                // into a string, e.g. uid "42" against getUid() 42; otherwise the unknown-family
                // string stays.
                if (uid.equals(family.getUid()+"")) {
                    family_name = family.getName();
                }
                // With no usable nickname, the sender is looked up as a family member by
                // createUsername. That value must parse as an integer, since Integer.valueOf
                // throws NumberFormatException otherwise, and the constructor catches only
                // JSONException. A nickname that is found overwrites the createNickname field.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim())) {
					GpsPoint gp = MemberStore.findFamilyMember(0,Integer.valueOf(createUsername));
					if (gp != null) {
						createNickname = gp.getNickname();
						if(App.needsNameSpacing()){
		                	name = createNickname+" ";
		                }
					}
				}
                // The text is formatted with createNickname, not name, so the spacing added to
                // name does not reach it.
                text=  App.getInstance().getString(R.string.xxx_t_you_from_xxx, createNickname,family_name);
            // Case 31 has no break, but default only breaks, so the text built above is kept.
            default:
                break;
        }
 
        return text;
    }

    /**
     * Maps the type code to a short label; any code not listed gets the system-message label,
     * including 0 when the constructor stopped before reading type.
     */
    public String getTypeLabel(){
        switch (type) {
            case 1:
                return App.getInstance().getString(R.string.TEXT_TYPE_FRIEND);
            case 2:
                return App.getInstance().getString(R.string.TEXT_TYPE_INVITE_JOIN_CICLE);
            case 3:
                return App.getInstance().getString(R.string.TEXT_TYPE_INVITE_JOIN_ACTIVITY_TO_USER);
            case 4:
                return App.getInstance().getString(R.string.TEXT_TYPE_AGREE_FRIND);
            case 5:
                return App.getInstance().getString(R.string.TEXT_TYPE_REJECT_FRIND);
            case 6:
                return App.getInstance().getString(R.string.TEXT_TYPE_AGREE_CIRCLE);
            case 7:
                return App.getInstance().getString(R.string.TEXT_TYPE_REJECT_CRICLE);
            case 8:
                return App.getInstance().getString(R.string.TEXT_TYPE_AGREE_ACTIVITY);
            case 9:
                return App.getInstance().getString(R.string.TEXT_TYPE_REJECT_ACTIVITY);
            case 10:
                return App.getInstance().getString(R.string.TEXT_TYPE_DELETE_FRIEND);
            case 11:
                return App.getInstance().getString(R.string.TEXT_TYPE_CIRCLE_LET_PEOPLE_GO);
            case 12:
                return App.getInstance().getString(R.string.TEXT_TYPE_ACTIVITY_LET_PEOPLE_GO);
            case 13:
                return App.getInstance().getString(R.string.TEXT_TYPE_JOIN_CIRCLE_BY_SELF);
            case 14:
                return App.getInstance().getString(R.string.TEXT_TYPE_JOIN_ACTIVITY_BY_SELF);
            case 15:
                return App.getInstance().getString(R.string.TEXT_TYPE_QUIT_CIRCLE_BY_SELF);
            case 16:
                return App.getInstance().getString(R.string.TEXT_TYPE_QUIT_ACTIVITY_BY_SELF);
            case 17:
                return App.getInstance().getString(R.string.TEXT_TYPE_INVITE_JOIN_ACTIVITY_TO_CIRCLE);
            case 30:
                return App.getInstance().getString(R.string.invite_join_family);
            case 31:
            	return App.getInstance().getString(R.string.family_t_user);
            default:
                return App.getInstance().getString(R.string.system_msg);
        }
    }

    /**
     * Returns an empty list when json is not a valid JSON array. An element that is not an object
     * is skipped while the rest are still parsed in array order. Elements missing keys are still
     * added, partly filled, since the constructor handles its own JSONException.
     */
    public static ArrayList<SocialMessage> parseList(String json){
        ArrayList<SocialMessage> socialMessages = new ArrayList<SocialMessage>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0 ; i < arr.length(); ++i){
                try {
                    socialMessages.add(new SocialMessage(arr.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return  socialMessages;
    }

    /**
     * True only for types 1, 2, 3 and 30, the friend, circle, activity and family invitations.
     */
    public boolean isActionable() {
        switch (type) {
            case 1: return true;
            case 2: return true;
            case 3: return true;
            case 30: return true;
            default: return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes messageId alone to match equals; a null id hashes to 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((messageId == null) ? 0 : messageId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal exactly when the messageIds are equal, two null ids counting as equal, so sets and
        // list removal treat messages by id only.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SocialMessage other = (SocialMessage) obj;
        if (messageId == null) {
            if (other.messageId != null)
                return false;
        } else if (!messageId.equals(other.messageId))
            return false;
        return true;
    }

    /**
     * Sorts newest first: a later createTime gives -1, an earlier one 1, and equal times 0. A
     * createTime that fails to parse counts as the oldest time, so such messages sort last.
     */
    public int compareByCreateTime(SocialMessage other) {
        try {
            long m1 = parseMillisOrMin(getCreateTime());
            long m2 = parseMillisOrMin(other.getCreateTime());
            // Example: m1 = 1000 and m2 = 2000 give 1, so this older message goes after; equal
            // values give 0; m1 = 3000 falls through to -1.
            if (m1 <= m2) {
                return (m1 < m2) ? 1 : 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when this time is later, and also when other is null, since
        // other.getCreateTime() then throws inside the try.
        return -1;
    }

    /**
     * Turns any failure of DateUtils.parseMillis into Long.MIN_VALUE so that compareByCreateTime
     * can still place the message, as the oldest; two unparseable times compare equal.
     */
    private static long parseMillisOrMin(String time) {
        try {
            return DateUtils.parseMillis(time);
        } catch (Exception e) {
            e.printStackTrace();
            return Long.MIN_VALUE;
        }
    }
}
