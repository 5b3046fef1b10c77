package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend replacement's families, standing in for the server's side of the body scale's family: each account
 * is in one family (made for it when the app first asks for it), with account members and members without an
 * account, and the weigh-ins the app uploads for them. A change one account makes is pushed to the family's other
 * accounts as the family message the app's listener reads (41 family details, 42 a member added or changed, 43 a
 * member removed, 44 an account left, 46 new weigh-ins). Its public methods are the UService calls of that name;
 * invite, accept and remove are com.lvtech.userservice's inviteUser 30, userResponse 32 and tuser 31.
 */
public class Families {

    /** The most members a family has, the app's visitor left out. */
    static final int MEMBERS = 8;

    /** One family: its details as the app reads them (family_info), its members and their weigh-ins. */
    public static class Family {
        public final JSONObject info;
        /** Account members by account id: {nick_in_group, weight_h, weight_l}, in joining order. */
        public final Map<String, JSONObject> accounts = new LinkedHashMap<>();
        /** Members without an account by uid: the nwk_user JSON. */
        public final Map<Integer, JSONObject> others = new LinkedHashMap<>();
        /** The weigh-ins uploaded, as the app sent them, gen_timestamp with milliseconds. */
        public final List<JSONObject> weighIns = new ArrayList<>();

        Family(JSONObject info) {
            this.info = info;
        }

        int uid() {
            return info.optInt("uid");
        }

        int size() {
            return accounts.size() + others.size();
        }
    }

    private final Backend backend;
    /** Families by uid. */
    public final Map<Integer, Family> families = new LinkedHashMap<>();
    /** The family uid of each account. */
    public final Map<String, Integer> familyOf = new HashMap<>();
    private int nextFamily = 1001;
    private int nextMember = 1;
    private long lastUpload;

    Families(Backend backend) {
        this.backend = backend;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    /** The account's family, made (with the account alone in it) the first time; null for no account. */
    Family of(String user) throws JSONException {
        if (!backend.accounts.users.containsKey(user)) {
            return null;
        }
        Integer uid = familyOf.get(user);
        return uid != null ? families.get(uid) : create(user);
    }

    private Family create(String owner) throws JSONException {
        String time = now();
        Family f = new Family(new JSONObject().put("uid", nextFamily++).put("name", "Family of " + backend.accounts.nickname(owner))
                .put("owner", owner).put("signature", "").put("icon", "").put("n", 1).put("create_time", time)
                .put("last_update_time", time));
        families.put(f.uid(), f);
        join(f, owner);
        return f;
    }

    private void join(Family f, String user) throws JSONException {
        f.accounts.put(user, new JSONObject().put("nick_in_group", backend.accounts.nickname(user)).put("weight_h", 0)
                .put("weight_l", 0));
        familyOf.put(user, f.uid());
    }

    /** The account's family if it is the one of this uid, else null. */
    private Family mine(String user, Object uid) throws JSONException {
        Family f = of(user);
        return f != null && String.valueOf(f.uid()).equals(String.valueOf(uid)) ? f : null;
    }

    /** A change to the family's members: its update count n, which the app and the scale compare, goes up. */
    private static void changed(Family f) throws JSONException {
        f.info.put("n", f.info.getInt("n") + 1).put("last_update_time", now());
    }

    /** An account member as the family lists it (wk_user_list): its profile and its place in the family. */
    private JSONObject account(Family f, String id) throws JSONException {
        JSONObject u = backend.accounts.users.get(id);
        JSONObject m = f.accounts.get(id);
        return new JSONObject().put("username", id).put("nick_in_group", m.getString("nick_in_group"))
                .put("nickname", u.optString("nickname")).put("weight", Double.parseDouble(u.optString("weight", "0")))
                .put("weight_h", m.getDouble("weight_h")).put("weight_l", m.getDouble("weight_l"))
                .put("height", u.optInt("height")).put("gender", u.optInt("gender")).put("birthday", u.optString("birthday"))
                .put("icon", u.optString("icon")).put("signature", u.optString("signature"));
    }

    /** {family_info, wk_user_list, nwk_user_list}: what getMyFamily answers and the app imports. */
    private JSONObject json(Family f) throws JSONException {
        JSONArray wk = new JSONArray();
        for (String id : f.accounts.keySet()) {
            wk.put(account(f, id));
        }
        return new JSONObject().put("family_info", f.info).put("wk_user_list", wk)
                .put("nwk_user_list", new JSONArray(f.others.values()));
    }

    /** The family message of this type to the family's accounts other than the one that made the change. */
    private void push(Family f, String from, int type, int userType, Object userId, Object member) throws JSONException {
        for (String id : f.accounts.keySet()) {
            if (!id.equals(from)) {
                backend.xmpp.push(id, "system", new JSONObject().put("type", type).put("family_id", f.uid())
                        .put("user_id", String.valueOf(userId)).put("user_type", userType).put("extra_finfo", f.info)
                        .put("extra_uinfo", member == null ? JSONObject.NULL : member));
            }
        }
    }

    /** The picture sent with a member or family (its suffix in the icon field), else the icon the request names. */
    private String icon(String named, byte[] picture, String kept) {
        if (picture != null && picture.length > 0) {
            return backend.web.put(named.startsWith(".") ? named : ".jpg", picture);
        }
        return named.isEmpty() || named.startsWith(".") ? kept : named;
    }

    private static JSONObject detail(JSONObject request) throws JSONException {
        JSONObject d = request.optJSONObject("user_detail");
        return d != null ? d : new JSONObject(request.getString("user_detail"));
    }

    /** A member without an account, from the user_detail the app sends. */
    private JSONObject other(int uid, JSONObject d, String icon) throws JSONException {
        return new JSONObject().put("uid", uid).put("nick", d.getString("nick")).put("gender", d.getInt("gender"))
                .put("height", d.getDouble("height")).put("birthday", d.getString("birthday"))
                .put("weight", d.getDouble("weight")).put("weight_h", d.getDouble("weight_h"))
                .put("weight_l", d.getDouble("weight_l")).put("icon", icon).put("signature", d.optString("signature"));
    }

    // ---- UService ----

    /** {username}: the account's family with its members; "2" for no account. */
    public String getMyFamily(String json) throws JSONException {
        Family f = of(new JSONObject(json).optString("username"));
        return f == null ? "2" : json(f).toString();
    }

    /** {username, uid, name, signature} and a picture or null: the new family details; "300" without a name. */
    public String modifyFamily(String json, byte[] icon) throws JSONException {
        JSONObject r = new JSONObject(json);
        Family f = mine(r.optString("username"), r.opt("uid"));
        String name = r.optString("name").trim();
        if (f == null) {
            return "500";
        }
        if (name.isEmpty()) {
            return "300";
        }
        f.info.put("name", name).put("signature", r.optString("signature")).put("last_update_time", now())
                .put("icon", icon(r.optString("icon"), icon, f.info.optString("icon")));
        push(f, r.getString("username"), 41, 0, "", null);
        return f.info.toString();
    }

    /** {username, family_id, user_detail} and a picture or null: {family_info, nwk_user}; "5" when it is full. */
    public String addNwkUserToFamily(String json, byte[] icon) throws JSONException {
        JSONObject r = new JSONObject(json);
        Family f = mine(r.optString("username"), r.opt("family_id"));
        JSONObject d = detail(r);
        if (f == null) {
            return "403";
        }
        if (d.optString("nick").trim().isEmpty()) {
            return "300";
        }
        if (f.size() >= MEMBERS) {
            return "5";
        }
        JSONObject member = other(nextMember++, d, icon(d.optString("icon"), icon, ""));
        f.others.put(member.getInt("uid"), member);
        changed(f);
        push(f, r.getString("username"), 42, 1, member.getInt("uid"), member);
        return new JSONObject().put("family_info", f.info).put("nwk_user", member).toString();
    }

    /**
     * {username, family_id, user_detail} and a new picture or null: a member's details (an account member's body
     * figures are its profile's), {family_info, user_info}; "2" for no such member.
     */
    public String modifyUserInFamily(String json, byte[] icon) throws JSONException {
        JSONObject r = new JSONObject(json);
        Family f = mine(r.optString("username"), r.opt("family_id"));
        JSONObject d = detail(r);
        if (f == null) {
            return "403";
        }
        String id = d.optString("user_id");
        JSONObject member;
        if (d.optInt("user_type") == 0 && f.accounts.containsKey(id)) {
            f.accounts.get(id).put("nick_in_group", d.getString("nick")).put("weight_h", d.getDouble("weight_h"))
                    .put("weight_l", d.getDouble("weight_l"));
            JSONObject u = backend.accounts.users.get(id);
            u.put("weight", String.valueOf(d.getDouble("weight"))).put("height", (int) d.getDouble("height"))
                    .put("gender", d.getInt("gender")).put("birthday", d.getString("birthday"))
                    .put("icon", icon(d.optString("icon"), icon, u.optString("icon")));
            member = account(f, id);
        } else if (d.optInt("user_type") == 1 && f.others.containsKey(d.optInt("user_id"))) {
            JSONObject old = f.others.get(d.getInt("user_id"));
            member = other(d.getInt("user_id"), d, icon(d.optString("icon"), icon, old.optString("icon")));
            f.others.put(d.getInt("user_id"), member);
        } else {
            return "2";
        }
        changed(f);
        push(f, r.getString("username"), 42, d.getInt("user_type"), id, member);
        return new JSONObject().put("family_info", f.info).put("user_info", member).toString();
    }

    /** {username, family_id, user_id}: the member without an account leaves the family; "1", or "2" for none. */
    public String deleteNwkUserFromFamily(String json) throws JSONException {
        JSONObject r = new JSONObject(json);
        Family f = mine(r.optString("username"), r.opt("family_id"));
        if (f == null) {
            return "403";
        }
        if (f.others.remove(r.optInt("user_id")) == null) {
            return "2";
        }
        changed(f);
        push(f, r.getString("username"), 43, 1, r.optInt("user_id"), null);
        return "1";
    }

    /**
     * {username, family_id, items:[{owner, owner_type, weight, fat, wet, bones, muscle, visceral_fat, calorie, bmi,
     * gen_timestamp}]}: the weigh-ins are kept (once each) and sent to the family's other accounts; {uploadTime}.
     */
    public String uploadMeasureItems(String json) throws JSONException, ParseException {
        JSONObject r = new JSONObject(json);
        Family f = mine(r.optString("username"), r.opt("family_id"));
        if (f == null) {
            return "403";
        }
        JSONArray items = r.getJSONArray("items");
        JSONArray added = new JSONArray();
        SimpleDateFormat at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = new JSONObject(items.getJSONObject(i).toString());
            item.remove("uid"); // the phone's own row id
            item.put("gen_timestamp", stamp.format(at.parse(item.getString("gen_timestamp"))));
            if (find(f, item) == null) {
                f.weighIns.add(item);
                added.put(item);
            }
        }
        if (added.length() > 0) {
            push(f, r.getString("username"), 46, 0, r.getString("username"), added);
        }
        lastUpload = Math.max(System.currentTimeMillis(), lastUpload + 1);
        return new JSONObject().put("uploadTime", lastUpload).toString();
    }

    private static JSONObject find(Family f, JSONObject item) {
        for (JSONObject w : f.weighIns) {
            if (w.optInt("owner") == item.optInt("owner") && w.optInt("owner_type") == item.optInt("owner_type")
                    && w.optString("gen_timestamp").equals(item.optString("gen_timestamp"))
                    && w.optDouble("weight") == item.optDouble("weight")) {
                return w;
            }
        }
        return null;
    }

    /** {username, user_type, user_id, start_day, end_day}: the member's weigh-ins on those days, oldest first. */
    public String getHealthDayDetail(String json) throws JSONException, ParseException {
        JSONObject r = new JSONObject(json);
        Family f = of(r.optString("username"));
        if (f == null) {
            return "2";
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        long from = day.parse(r.getString("start_day")).getTime();
        long to = day.parse(r.getString("end_day")).getTime() + 86400000L;
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject w : f.weighIns) {
            long t = stamp.parse(w.getString("gen_timestamp")).getTime();
            if (w.getInt("owner_type") == r.optInt("user_type") && w.getInt("owner") == r.optInt("user_id")
                    && t >= from && t < to) {
                found.add(w);
            }
        }
        found.sort((a, b) -> a.optString("gen_timestamp").compareTo(b.optString("gen_timestamp")));
        return new JSONArray(found).toString();
    }

    // ---- com.lvtech.userservice ----

    /**
     * inviteUser 30 (uid: the family, users: the account asked): the account is sent the invitation (notice 30);
     * answers its id, "6" when it is in the family already, "0" for no such account or another's family.
     */
    public String invite(String user, String uid, String invited) throws JSONException {
        Family f = mine(user, uid);
        if (f == null || invited == null || !backend.accounts.users.containsKey(invited)) {
            return "0";
        }
        if (f.accounts.containsKey(invited)) {
            return "6";
        }
        backend.notices.send(invited, 30, user, uid, f.info.getString("name"), "");
        return invited;
    }

    /**
     * userResponse 32 (uid: the invitation's notice id): the account leaves its family for the one it was invited
     * to; answers that family as getMyFamily does, "5" when it is full, "0" for no open invitation.
     */
    public String accept(String user, String noticeId) throws JSONException {
        JSONObject n = backend.notices.open(user, noticeId, 30);
        Family f = n == null ? null : families.get(n.optInt("uid"));
        if (f == null) {
            return "0";
        }
        if (f.accounts.containsKey(user)) {
            return json(f).toString();
        }
        if (f.size() >= MEMBERS) {
            return "5";
        }
        Notices.answered(n);
        leave(user);
        join(f, user);
        changed(f);
        push(f, user, 42, 0, user, account(f, user));
        return json(f).toString();
    }

    /** The account leaves its family; those still in it are told (44), and a family left with no account goes. */
    private void leave(String user) throws JSONException {
        Family old = families.get(familyOf.get(user));
        if (old != null) {
            out(old, user);
            if (old.accounts.isEmpty()) {
                families.remove(old.uid());
            } else {
                push(old, user, 44, 0, user, null);
            }
        }
    }

    /** The account is no longer in the family; the first account left owns it if it was the owner. */
    private static void out(Family f, String user) throws JSONException {
        f.accounts.remove(user);
        if (f.info.getString("owner").equals(user) && !f.accounts.isEmpty()) {
            f.info.put("owner", f.accounts.keySet().iterator().next());
        }
        changed(f);
    }

    /**
     * tuser 31 (uid: the family, users: an account member): the account is put out of the family into one of its
     * own, and told so with notice 31 carrying that family; the others are told (43). Answers its id, "0" if it is
     * not in the family.
     */
    public String remove(String user, String uid, String member) throws JSONException {
        Family f = mine(user, uid);
        if (f == null || member == null || member.equals(user) || !f.accounts.containsKey(member)) {
            return "0";
        }
        out(f, member);
        push(f, user, 43, 0, member, null);
        backend.notices.send(member, 31, user, uid, f.info.getString("name"), json(create(member)).toString());
        return member;
    }
}
