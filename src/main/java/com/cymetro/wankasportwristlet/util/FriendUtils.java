/*
 * Turns phone contacts and the server's friend JSON into UserInfo lists. loadPhoneContacts reads
 * name and number pairs and drops numbers already stored. joinNumbers and sliceFriends cut the
 * same [startPos, startPos+batchSize) window out of a list, one as a comma-separated phone string
 * and the other as a sublist, so a caller can page through contacts batch by batch. parseFriends
 * builds UserInfo objects from a JSON array and marks family members.
 */
package com.cymetro.wankasportwristlet.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendUtils {
    public static ArrayList<UserInfo> loadPhoneContacts(Context context) {
        ArrayList<UserInfo> friends = new ArrayList<UserInfo>();
        // 国内版不添加通讯录数据
        if (!App.hasDomesticFeature()) {
            // The projection order fixes the column indexes read below: 1 is the display name and
            // 2 is the number.
            Cursor cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                    }, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String phone = cursor.getString(2); //获取电话号码
                    String name = cursor.getString(1);  //获取联系人姓名
                    // Rows with an empty name or number are skipped.
                    if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(name)) {
                        UserInfo friend = new UserInfo(normalizePhone(phone), 0, name);
                        // Only stored records are checked, so the same number appearing twice in
                        // the contacts gives two entries.
                        if (!UserInfoDao.existsByPhone(friend.getPhone())) {
                            friend.setRelationStatus(10);
                            friends.add(friend);
                        }
                    }
                }
                cursor.close();
            }
        }
        return friends;
    }

    private static String normalizePhone(String phone) {
        // Any leading "+" drops the first three characters, then every non-digit is removed, so
        // "+86 123-4567" becomes "1234567".
        if (phone.startsWith("+")) {
            phone = phone.substring("+86".length());
        }
        StringBuilder sb = new StringBuilder();
        for (char c : phone.toCharArray()) {
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String joinNumbers(List<UserInfo> friends, int batchSize, int startPos) {
        StringBuilder sb = new StringBuilder();
        // The end is clamped to the list size. With 5 friends, batchSize 2 and startPos 4, only
        // index 4 is used; a startPos at or past the end gives an empty string.
        int endPos = Math.min(startPos + batchSize, friends.size());
        for (int i = startPos; i < endPos; i++) {
            sb.append(friends.get(i).getPhone()).append(',');
        }
        // Removes the trailing comma left by the loop, and is skipped when nothing was appended.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public static List<UserInfo> sliceFriends(List<UserInfo> friends, int batchSize, int startPos) {
        List<UserInfo> batchFriends = new ArrayList<>();
        // Uses the same bounds as joinNumbers, so the returned batch matches the joined numbers
        // one for one.
        int endPos = Math.min(startPos + batchSize, friends.size());
        for (int i = startPos; i < endPos; i++) {
            batchFriends.add(friends.get(i));
        }
        return batchFriends;
    }

    public static List<UserInfo> parseFriends(String json) throws JSONException {
        List<UserInfo> friends = new ArrayList<>();
        JSONArray array = new JSONArray(json);
        // One matcher serves the whole array.
        FamilyHelper.FamilyMemberMatcher familyMemberMatcher = new FamilyHelper.FamilyMemberMatcher();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = (JSONObject) array.get(i);
            UserInfo friend = new UserInfo();
            // username and phoneNumber are required and throw JSONException when absent; the other
            // fields fall back to defaults.
            friend.setUserId(obj.getString("username"));
            friend.setPhone(obj.getString("phoneNumber"));
            friend.setNick(obj.has("nickname") ? obj.getString("nickname")
                    : App.getInstance().getString(R.string.unknown));
            friend.setHeadpath(obj.has("icon") ? obj.getString("icon") : "");
            friend.setGender(obj.has("gender") ? obj.getInt("gender") : 0);
            friend.setPoints(obj.has("points") ? obj.getInt("points") : 0);
            friend.setSignature(obj.has("signature") ? obj.getString("signature") : "");

            // 字段必须存在，否则抛出JSONException
            obj.getInt("isFriend");
            // Stored as a named attribute rather than a dedicated field.
            friend.setAttribute("isFamilyMember", familyMemberMatcher.containsMember(friend.getUserId()));
            friends.add(friend);
        }
        return friends;

    }
}
