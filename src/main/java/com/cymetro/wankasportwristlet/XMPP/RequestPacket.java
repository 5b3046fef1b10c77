package com.cymetro.wankasportwristlet.XMPP;

import android.text.TextUtils;

import com.cymetro.wankasportwristlet.XMPP.iq.CustomIQ;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The requests sent through XmppManager whose replies come back to the registered providers:
 * creating a circle or an activity (groupNamespace, reply parsed by GroupActivityProvider with
 * type "group" or "activity"), asking for the own profile (vcardNamespace, reply parsed by
 * LoginIQProvider) and editing the profile (userInfoNamespace, type 1, reply parsed by
 * ModifyPersonalDataProvider). Images go Base64-encoded in the icon child, as in GroupInfoIQ.
 */
public class RequestPacket extends CustomIQ {

    public static String groupNamespace = "com.lvtech.group";
    public static String vcardNamespace = "com.lvtech.vcard";
    public static String userInfoNamespace = "com.lvtech.userinfo";

    private RequestPacket(String namespace) {
        super();
        setType(Type.SET);
        setNamespace(namespace);
    }

    /**
     * 创建圈子: name, type (0..2 as picked on the type screen), owner id and the avatar file.
     */
    public RequestPacket(String name, int type, String uid, String imagePath) {
        this(groupNamespace);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("groupName", name);
            jsonObject.put("groupType", type);
            jsonObject.put("groupOwner", uid);
            jsonObject.put("groupIcon", ".jpg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setChildText("type", "group");
        setChildText("groupInfo", jsonObject.toString());
        setIcon(imagePath);
    }

    /**
     * 创建活动: the activity JSON, the receivers "me,u1,..." and the activity image.
     */
    public RequestPacket(String json, String receivers, String imagePath) {
        this(groupNamespace);
        setChildText("type", "activity");
        setChildText("activityInfo", json);
        setChildText("users", receivers);
        setIcon(imagePath);
    }

    /**
     * 请求个人资料: the reply holds the profile JSON.
     */
    public RequestPacket(int type) {
        this(vcardNamespace);
        setChildText("type", type + "");
    }

    /**
     * 修改个人资料: an empty string leaves that field unchanged, a null one is not sent. The avatar
     * is read from the given file.
     */
    public RequestPacket(String nickname, String signature, String email, String weight,
                         String phoneNumber, String gender, String height, String birthday,
                         String sportsType, String iconPath, String userId, String goal) {
        this(userInfoNamespace);
        setChildText("type", "1");
        setChildText("nickname", nickname);
        setChildText("signature", signature);
        setChildText("email", email);
        setChildText("weight", weight);
        setChildText("phoneNumber", phoneNumber);
        setChildText("gender", gender);
        setChildText("height", height);
        setChildText("birthday", birthday);
        setChildText("sportsType", sportsType);
        setChildText("username", userId);
        setChildText("goal", goal);
        if (!TextUtils.isEmpty(iconPath)) {
            setIcon(iconPath);
        }
    }

    /**
     * An empty or missing path writes an empty icon child. If the file cannot be read, the error
     * is only logged and no icon child is written.
     */
    private void setIcon(String path) {
        if (TextUtils.isEmpty(path)) {
            setChildText("icon", "");
        } else {
            try {
                setChildText("icon", readFileAsBase64(path));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public CharSequence getChildElementXML() {
        return this.queryElement.asXML();
    }
}
