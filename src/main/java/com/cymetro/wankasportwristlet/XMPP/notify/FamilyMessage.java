/*
 * Reads one family notice from JSON. The ids and types are required keys, while the nested family
 * and member objects are optional.
 */
package com.cymetro.wankasportwristlet.XMPP.notify;

import android.text.TextUtils;

import com.cymetro.wankasportwristlet.model.FamilyMember;
import com.cymetro.wankasportwristlet.sql.greendao.GroupInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMessage {
    private int type;
    private int familyId;
    private int userId;
    private int userType;
    private GroupInfo familyInfo;
    private FamilyMember userInfo;

    public FamilyMessage(JSONObject jObj) throws JSONException {
        type = jObj.getInt("type");
        familyId = jObj.getInt("family_id");
        // An empty user_id string gives 0, for example "" gives 0 and "12" gives 12. A missing key
        // still throws JSONException.
        userId = TextUtils.isEmpty(jObj.getString("user_id")) ? 0 : jObj.getInt("user_id");
        userType = jObj.getInt("user_type");
        // If extra_finfo is absent or JSON null, familyInfo stays null.
        familyInfo = null;
        if (!jObj.isNull("extra_finfo")) {
            familyInfo = new GroupInfo(jObj.getJSONObject("extra_finfo"));
        }
        userInfo = null;
        if (!jObj.isNull("extra_uinfo")) {
            // The member is built with this notice's user type and family id, so both keys must be
            // read before this step.
            userInfo = FamilyMember.create(userType, familyId, jObj.getJSONObject("extra_uinfo"));
        }
    }

    public int getUserId() {
        return userId;
    }

    public int getUserType() {
        return userType;
    }

    public GroupInfo getFamilyInfo() {
        return familyInfo;
    }

    public FamilyMember getUserInfo() {
        return userInfo;
    }
}
