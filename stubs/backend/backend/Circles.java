package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend replacement's circles and activities, standing in for the social server's group side: creating them
 * (within the quota the creator's points allow), editing them, members joining, leaving, invited and removed (each
 * change pushed to the other members as a count change), activity recommendations to circles, the group chat
 * fanned out to the members, the lists and rankings the app pages through, and shared images served back by URL.
 * Its public methods are the UService calls of that name; the custom IQs of com.lvtech.group, groupName,
 * activityrecommend and userservice come in through the methods Xmpp registers.
 */
public class Circles {

    /** Members a circle or an activity holds at most. */
    static final int MEMBERS = 50;

    private final Backend backend;
    /** Circles by id: the group JSON the app reads, without the counts (userCount, isHot) made on each reply. */
    public final Map<String, JSONObject> circles = new LinkedHashMap<>();
    /** Activities by id: the activity JSON the app reads, without userCount and isCreator (per reader). */
    public final Map<String, JSONObject> activities = new LinkedHashMap<>();
    /** The members of each circle and activity, the creator first, then in the order they joined. */
    public final Map<String, Set<String>> members = new HashMap<>();
    /** The group chat of each circle and activity: {from, body, time}. */
    public final Map<String, List<JSONObject>> chats = new HashMap<>();
    private int nextCircle = 30001;
    private int nextActivity = 40001;

    Circles(Backend backend) {
        this.backend = backend;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static long millis(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    Set<String> membersOf(String id) {
        return members.computeIfAbsent(id, k -> new LinkedHashSet<>());
    }

    private boolean exists(String id) {
        return circles.containsKey(id) || activities.containsKey(id);
    }

    /** A circle's JSON as the app reads it. */
    JSONObject group(String id) throws JSONException {
        int count = membersOf(id).size();
        return new JSONObject(circles.get(id).toString()).put("userCount", count).put("isHot", count >= 10 ? "1" : "0")
                .put("groupStatus", 1);
    }

    /** An activity's JSON as this reader sees it: isCreator 1 for its creator, 3 for a member, else "". */
    JSONObject activity(String id, String reader) throws JSONException {
        JSONObject a = activities.get(id);
        long now = System.currentTimeMillis();
        Set<String> in = membersOf(id);
        return new JSONObject(a.toString()).put("userCount", in.size()).put("isHot", in.size() >= 10 ? "1" : "0")
                .put("status", millis(a.getString("endTime")) < now ? 2 : millis(a.getString("startTime")) > now ? 0 : 1)
                .put("isCreator", a.getString("username").equals(reader) ? "1" : in.contains(reader) ? "3" : "");
    }

    private JSONObject json(String id, String reader) throws JSONException {
        return circles.containsKey(id) ? group(id) : activity(id, reader);
    }

    private String owner(String id) {
        return circles.containsKey(id) ? circles.get(id).optString("groupOwner") : activities.get(id).optString("username");
    }

    private String name(String id) {
        return circles.containsKey(id) ? circles.get(id).optString("groupName") : activities.get(id).optString("title");
    }

    private boolean ended(String activityId) {
        return millis(activities.get(activityId).optString("endTime")) < System.currentTimeMillis();
    }

    /** Pushes a member-count change to the other members: {type, groupId, username (who), nickname}. */
    private void tellMembers(String id, int type, String user) throws JSONException {
        JSONObject body = new JSONObject().put("type", type).put("groupId", id).put("username", user)
                .put("nickname", backend.accounts.nickname(user));
        for (String m : membersOf(id)) {
            if (!m.equals(user)) {
                backend.xmpp.push(m, "system", body);
            }
        }
    }

    private int quota(String user, int perLevel) {
        return Friends.level(backend.friends.points(user)) * perLevel;
    }

    private int circlesOwned(String user) {
        int n = 0;
        for (JSONObject c : circles.values()) {
            n += c.optString("groupOwner").equals(user) ? 1 : 0;
        }
        return n;
    }

    private int activitiesRunning(String user) {
        int n = 0;
        for (String a : activities.keySet()) {
            n += activities.get(a).optString("username").equals(user) && !ended(a) ? 1 : 0;
        }
        return n;
    }

    private String saveImage(String base64) {
        return base64 == null || base64.trim().isEmpty() ? ""
                : backend.web.put(".jpg", Base64.getMimeDecoder().decode(base64));
    }

    // ---- com.lvtech.group: create a circle or an activity ----

    /**
     * type "group", groupInfo {groupName, groupType}, icon: the new circle, its creator the first member.
     * type "activity", activityInfo {title, content, startTime, endTime, groupId: "own circle,circles to
     * recommend it to"}, users "creator,friends to invite", icon: the new activity. "300" past the quota, "100"
     * for what can't be made.
     */
    public String create(String user, Map<String, String> q) throws JSONException {
        if ("group".equals(q.get("type"))) {
            JSONObject info = new JSONObject(q.get("groupInfo"));
            String name = info.optString("groupName").trim();
            if (name.isEmpty()) {
                return "100";
            }
            if (circlesOwned(user) >= quota(user, 1)) {
                return "300";
            }
            String id = String.valueOf(nextCircle++);
            circles.put(id, new JSONObject().put("groupId", id).put("groupName", name).put("groupOwner", user)
                    .put("groupCreationDate", now()).put("groupSlogan", "").put("groupType", info.optInt("groupType"))
                    .put("groupIcon", saveImage(q.get("icon"))).put("groupClassify", "").put("groupLabel", "")
                    .put("groupPlace", "").put("lat", 0).put("lng", 0).put("updateTime", now()));
            membersOf(id).add(user);
            return group(id).toString();
        }
        JSONObject info = new JSONObject(q.get("activityInfo"));
        String[] groups = info.optString("groupId").split(",");
        if (!circles.containsKey(groups[0]) || !membersOf(groups[0]).contains(user)
                || info.optString("title").trim().isEmpty()
                || millis(info.optString("endTime")) <= millis(info.optString("startTime"))) {
            return "100";
        }
        if (activitiesRunning(user) >= quota(user, 3)) {
            return "300";
        }
        String id = String.valueOf(nextActivity++);
        activities.put(id, new JSONObject().put("uid", id).put("groupId", groups[0]).put("username", user)
                .put("createTime", now()).put("title", info.optString("title")).put("content", info.optString("content"))
                .put("startTime", info.optString("startTime")).put("endTime", info.optString("endTime"))
                .put("icon", saveImage(q.get("icon"))).put("place", ""));
        membersOf(id).add(user);
        invite(user, id, 3, q.get("users"));
        recommend(user, id, info.optString("groupId"));
        return activity(id, user).toString();
    }

    // ---- com.lvtech.groupName: the owner edits a circle or an activity ----

    /** groupInfo {groupId, groupName, groupSlogan} or {uid, title, content}, type, icon: the edited JSON. */
    public String edit(String user, Map<String, String> q) throws JSONException {
        JSONObject info = new JSONObject(q.get("groupInfo"));
        boolean circle = "group".equals(q.get("type"));
        String id = info.optString(circle ? "groupId" : "uid");
        if (!(circle ? circles : activities).containsKey(id) || !owner(id).equals(user)) {
            return "500";
        }
        JSONObject target = (circle ? circles : activities).get(id);
        for (String field : circle ? new String[]{"groupName", "groupSlogan"} : new String[]{"title", "content"}) {
            if (info.has(field)) {
                target.put(field, info.getString(field));
            }
        }
        String icon = saveImage(q.get("icon"));
        if (!icon.isEmpty()) {
            target.put(circle ? "groupIcon" : "icon", icon);
        }
        if (circle) {
            target.put("updateTime", now());
        }
        return json(id, user).toString();
    }

    // ---- com.lvtech.activityrecommend ----

    /**
     * groupId (circles), activityId, users (friends): recommends the activity to the circles' members and
     * invites the friends; answers the activity id, "0" when the sender is not in it.
     */
    public String recommend(String user, Map<String, String> q) throws JSONException {
        String id = q.get("activityId");
        if (!activities.containsKey(id) || !membersOf(id).contains(user)) {
            return "0";
        }
        invite(user, id, 3, q.get("users"));
        recommend(user, id, q.get("groupId"));
        return id;
    }

    /** Message 17 to each member of these circles: the activity, with a join button in the circle's chat. */
    private void recommend(String user, String activityId, String groupIds) throws JSONException {
        JSONObject a = activities.get(activityId);
        for (String g : groupIds == null ? new String[0] : groupIds.split(",")) {
            if (!circles.containsKey(g)) {
                continue;
            }
            JSONObject body = new JSONObject().put("type", 17).put("activityId", activityId)
                    .put("activityStartTime", a.getString("startTime")).put("title", a.getString("title"))
                    .put("groupId", g).put("username", user);
            for (String m : membersOf(g)) {
                backend.xmpp.push(m, "system", body);
            }
        }
    }

    /** Invitation notices (2 circle, 3 activity) to the listed accounts that are not in it yet. */
    private void invite(String user, String id, int type, String users) throws JSONException {
        for (String other : users == null ? new String[0] : users.split(",")) {
            if (backend.accounts.users.containsKey(other) && !membersOf(id).contains(other)) {
                backend.notices.send(other, type, user, id, name(id), "");
            }
        }
    }

    // ---- com.lvtech.userservice ----

    /**
     * oper and type as the app sends them: inviteUser 1 (friend), 2 and 3 (circle, activity); userResponse 4
     * (friend), 6 and 8 (circle, activity invitation); enter 13, 14; quit 15, 16; tuser 10 (friend), 11, 12
     * (remove a member); the family's inviteUser 30, userResponse 32 and tuser 31 (Families). "0" for what is not
     * allowed, "500" for what this replacement doesn't serve.
     */
    public String userService(String user, Map<String, String> q) throws JSONException {
        String oper = q.getOrDefault("oper", "");
        int type = Integer.parseInt(q.getOrDefault("type", "0"));
        String uid = q.getOrDefault("uid", "");
        String users = q.getOrDefault("users", "");
        switch (oper + type) {
            case "inviteUser1":
                return backend.friends.request(user, users);
            case "inviteUser2":
            case "inviteUser3":
                if (!exists(uid) || !membersOf(uid).contains(user)) {
                    return "0";
                }
                invite(user, uid, type, users);
                return uid;
            case "userResponse4":
                return backend.friends.accept(user, uid);
            case "userResponse6":
            case "userResponse8":
                return acceptInvitation(user, uid, type);
            case "enter13":
            case "enter14":
                return enter(user, uid, type);
            case "quit15":
            case "quit16":
                return quit(user, uid, type);
            case "tuser10":
                return backend.friends.remove(user, users);
            case "tuser11":
            case "tuser12":
                return removeMember(user, uid, users, type);
            case "inviteUser30":
                return backend.families.invite(user, uid, users);
            case "userResponse32":
                return backend.families.accept(user, uid);
            case "tuser31":
                return backend.families.remove(user, uid, users);
            default:
                return "500";
        }
    }

    /** enter 13 (circle) or 14 (activity): the JSON as a member sees it; "5" when it is full. */
    private String enter(String user, String id, int type) throws JSONException {
        if (!(type == 13 ? circles : activities).containsKey(id)) {
            return "0";
        }
        if (!membersOf(id).contains(user)) {
            if (membersOf(id).size() >= MEMBERS) {
                return "5";
            }
            membersOf(id).add(user);
            tellMembers(id, type, user);
        }
        return json(id, user).toString();
    }

    /** userResponse 6 or 8: joins the circle or activity of this invitation notice. */
    private String acceptInvitation(String user, String noticeId, int type) throws JSONException {
        JSONObject n = backend.notices.open(user, noticeId, type == 6 ? 2 : 3);
        if (n == null || !exists(n.getString("uid"))) {
            return "0";
        }
        String id = n.getString("uid");
        if (!membersOf(id).contains(user)) {
            if (membersOf(id).size() >= MEMBERS) {
                return "500";
            }
            membersOf(id).add(user);
            tellMembers(id, type, user);
        }
        Notices.answered(n);
        return json(id, user).toString();
    }

    /** quit 15 or 16: leaves; the creator, alone in it, deletes it. Answers the id. */
    private String quit(String user, String id, int type) throws JSONException {
        if (!exists(id) || !membersOf(id).contains(user)) {
            return "0";
        }
        if (owner(id).equals(user)) {
            if (membersOf(id).size() > 1) {
                return "0";
            }
            circles.remove(id);
            activities.remove(id);
            members.remove(id);
            return id;
        }
        membersOf(id).remove(user);
        tellMembers(id, type, user);
        return id;
    }

    /** tuser 11 or 12: the creator removes a member, who is told (notice 11, 12); the others see the count drop. */
    private String removeMember(String user, String id, String member, int type) throws JSONException {
        if (!exists(id) || !owner(id).equals(user) || member.equals(user) || !membersOf(id).remove(member)) {
            return "0";
        }
        backend.notices.send(member, type, user, id, name(id),
                backend.accounts.nickname(user) + " removed you from " + name(id));
        tellMembers(id, type == 11 ? 18 : 19, member);
        return id;
    }

    // ---- group chat ----

    /** A chat message a member sent to id@gpchat.host: kept and pushed to the other members as it came. */
    public void chat(String user, String id, String body) throws JSONException {
        if (!exists(id) || !membersOf(id).contains(user) || !body.trim().startsWith("{")) {
            return;
        }
        JSONObject message = new JSONObject(body);
        chats.computeIfAbsent(id, k -> new ArrayList<>())
                .add(new JSONObject().put("from", user).put("body", message).put("time", now()));
        for (String m : membersOf(id)) {
            if (!m.equals(user)) {
                backend.xmpp.push(m, user, message);
            }
        }
    }

    // ---- UService ----

    /** {username, ...}: {friend: the account's friends, myGroup: its circles}. */
    public String getLoginInfo(String json) throws JSONException {
        String user = backend.friends.idOf(new JSONObject(json).optString("username"));
        JSONArray friends = new JSONArray();
        for (String f : backend.accounts.friendsOf(user)) {
            friends.put(backend.friends.card(f));
        }
        JSONArray mine = new JSONArray();
        for (String c : circles.keySet()) {
            if (membersOf(c).contains(user)) {
                mine.put(group(c));
            }
        }
        return new JSONObject().put("friend", friends).put("myGroup", mine).toString();
    }

    private List<String> byMembers(Iterable<String> ids) {
        List<String> sorted = new ArrayList<>();
        for (String id : ids) {
            sorted.add(id);
        }
        sorted.sort((a, b) -> membersOf(b).size() != membersOf(a).size() ? membersOf(b).size() - membersOf(a).size()
                : b.compareTo(a));
        return sorted;
    }

    private JSONArray groups(List<String> ids, JSONObject q) throws JSONException {
        JSONArray a = new JSONArray();
        for (String id : Friends.page(ids, q)) {
            a.put(group(id));
        }
        return a;
    }

    /** {pageNum, pageRow}: the circles with the most members first. */
    public String getHotGroup(String json) throws JSONException {
        return groups(byMembers(circles.keySet()), new JSONObject(json)).toString();
    }

    /** {condition, pageNum, pageRow}: the circles whose name or slogan holds the condition. */
    public String serachGroup(String json) throws JSONException {
        JSONObject q = new JSONObject(json);
        String condition = q.optString("condition").trim().toLowerCase(Locale.ROOT);
        List<String> found = new ArrayList<>();
        for (String id : byMembers(circles.keySet())) {
            JSONObject c = circles.get(id);
            if (!condition.isEmpty() && (c.optString("groupName").toLowerCase(Locale.ROOT).contains(condition)
                    || c.optString("groupSlogan").toLowerCase(Locale.ROOT).contains(condition))) {
                found.add(id);
            }
        }
        return groups(found, q).toString();
    }

    /** {username}: {allGroup: circles its points allow (one a level), haveGroup: circles it created}. */
    public String getGroupCount(String json) throws JSONException {
        String user = backend.friends.idOf(new JSONObject(json).optString("username"));
        return new JSONObject().put("allGroup", quota(user, 1)).put("haveGroup", circlesOwned(user)).toString();
    }

    /** {username}: {allActivity: three a level, haveActivity: its activities not ended yet}. */
    public String getActivityCount(String json) throws JSONException {
        String user = backend.friends.idOf(new JSONObject(json).optString("username"));
        return new JSONObject().put("allActivity", quota(user, 3)).put("haveActivity", activitiesRunning(user)).toString();
    }

    /** {uid, pageNum, pageRow}: the members of a circle or an activity, the creator first. */
    public String getMember(String json) throws JSONException {
        JSONObject q = new JSONObject(json);
        JSONArray a = new JSONArray();
        for (String m : Friends.page(new ArrayList<>(membersOf(q.optString("uid"))), q)) {
            a.put(backend.friends.card(m));
        }
        return a.toString();
    }

    /** {uid}: the member ids. */
    public String getGroupOrActivityUsers(String json) throws JSONException {
        return new JSONArray(membersOf(new JSONObject(json).optString("uid"))).toString();
    }

    /** {uid, pageNum, pageRow}: the members by points, most first. */
    public String getMemberSortByPoint(String json) throws JSONException {
        JSONObject q = new JSONObject(json);
        JSONArray a = new JSONArray();
        for (String m : Friends.page(backend.friends.byPoints(membersOf(q.optString("uid"))), q)) {
            a.put(backend.friends.card(m));
        }
        return a.toString();
    }

    /** {username, uid}: {ranking}: the account's place by points among the members (0: not a member). */
    public String getRankingGA(String json) throws JSONException {
        JSONObject q = new JSONObject(json);
        List<String> ranked = backend.friends.byPoints(membersOf(q.optString("uid")));
        return new JSONObject().put("ranking", ranked.indexOf(backend.friends.idOf(q.optString("username"))) + 1).toString();
    }

    /** {username, pageNum, pageRow}: the activities not ended, the most members first. */
    public String getHotActivity(String json) throws JSONException {
        JSONObject q = new JSONObject(json);
        String user = backend.friends.idOf(q.optString("username"));
        List<String> running = new ArrayList<>();
        for (String a : byMembers(activities.keySet())) {
            if (!ended(a)) {
                running.add(a);
            }
        }
        JSONArray a = new JSONArray();
        for (String id : Friends.page(running, q)) {
            a.put(activity(id, user));
        }
        return a.toString();
    }

    /**
     * The activities of a circle (groupId) or those an account is in (friendname), isend 0: not ended, by start;
     * 1: ended, the last first. {activity, systemTime, isend, pageNum}.
     */
    private String activityPage(JSONObject q, boolean ofCircle) throws JSONException {
        String user = backend.friends.idOf(q.optString("username"));
        boolean wantEnded = q.optInt("isend") == 1;
        List<String> found = new ArrayList<>();
        for (String a : activities.keySet()) {
            boolean in = ofCircle ? activities.get(a).optString("groupId").equals(q.optString("groupId"))
                    : membersOf(a).contains(backend.friends.idOf(q.optString("friendname")));
            if (in && ended(a) == wantEnded) {
                found.add(a);
            }
        }
        found.sort((a, b) -> (wantEnded ? -1 : 1)
                * activities.get(a).optString("startTime").compareTo(activities.get(b).optString("startTime")));
        JSONArray list = new JSONArray();
        for (String id : Friends.page(found, q)) {
            list.put(activity(id, user));
        }
        return new JSONObject().put("activity", list).put("systemTime", now()).put("isend", q.optInt("isend"))
                .put("pageNum", q.optInt("pageNum", 1)).toString();
    }

    public String getActivityByGroupId(String json) throws JSONException {
        return activityPage(new JSONObject(json), true);
    }

    public String getFriendActivity(String json) throws JSONException {
        return activityPage(new JSONObject(json), false);
    }

    /** {type, suffix, username, ...} and the image: where the image is served now. */
    public String uploadSharePhotoByte(String json, byte[] photo) throws JSONException {
        String suffix = new JSONObject(json).optString("suffix", ".jpg");
        return backend.web.url(backend.web.put(suffix, photo));
    }
}
