package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend replacement's system notices, standing in for the social server's message store: what one account
 * does that concerns another (a friend request, an invitation, an acceptance, a removal) is kept for that account
 * with its read state and pushed to it as a chat message whose JSON body the app's message listener reads. Its
 * public methods are the UService calls of that name.
 */
public class Notices {

    private final Backend backend;
    /**
     * The notices of each account, oldest first: {id, type, username (whose), createUsername, createNickname,
     * createTime (UTC), uid, title, content, isRead, isOperation (answered)}.
     */
    public final Map<String, List<JSONObject>> notices = new HashMap<>();
    private int nextId = 1;
    private long lastTime;

    Notices(Backend backend) {
        this.backend = backend;
    }

    /** Keeps a notice of this type from one account for another, and pushes it. */
    JSONObject send(String to, int type, String from, String uid, String title, Object content) throws JSONException {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject n = new JSONObject().put("id", "m" + nextId++).put("type", type).put("username", to)
                .put("createUsername", from).put("createNickname", backend.accounts.nickname(from))
                .put("createTime", utc.format(new Date(lastTime))).put("uid", uid).put("title", title)
                .put("content", content).put("isRead", 0).put("isOperation", 0);
        notices.computeIfAbsent(to, k -> new ArrayList<>()).add(n);
        backend.xmpp.push(to, "system", n);
        return n;
    }

    /** The account's notice with this id and type that is not answered yet, or null. */
    JSONObject open(String user, String id, int type) {
        for (JSONObject n : notices.getOrDefault(user, new ArrayList<>())) {
            if (n.optString("id").equals(id) && n.optInt("type") == type && n.optInt("isOperation") == 0) {
                return n;
            }
        }
        return null;
    }

    /** The notice is answered, and so read. */
    static void answered(JSONObject n) throws JSONException {
        n.put("isOperation", 1).put("isRead", 1);
    }

    // ---- UService ----

    /** {username, createTime}: the account's unread notices made after createTime, oldest first. */
    public String getMessageByUserName(String json) throws JSONException {
        JSONObject q = new JSONObject(json);
        JSONArray found = new JSONArray();
        for (JSONObject n : notices.getOrDefault(q.optString("username"), new ArrayList<>())) {
            if (n.getInt("isRead") == 0 && n.getString("createTime").compareTo(q.optString("createTime")) > 0) {
                found.put(n);
            }
        }
        return found.toString();
    }

    /** {id: "a,b"}: those notices are read; answers the ids. */
    public String updateUserMessageByID(String json) throws JSONException {
        String ids = new JSONObject(json).optString("id");
        for (String id : ids.split(",")) {
            for (List<JSONObject> mine : notices.values()) {
                for (JSONObject n : mine) {
                    if (n.getString("id").equals(id)) {
                        n.put("isRead", 1);
                    }
                }
            }
        }
        return new JSONObject().put("id", ids).toString();
    }

    /** {username}: {count} of the account's unread notices. */
    public String getMessageCount(String json) throws JSONException {
        int count = 0;
        for (JSONObject n : notices.getOrDefault(new JSONObject(json).optString("username"), new ArrayList<>())) {
            count += n.getInt("isRead") == 0 ? 1 : 0;
        }
        return new JSONObject().put("count", count).toString();
    }
}
