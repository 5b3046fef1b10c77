package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend replacement's people, standing in for the social server's user side: friend requests (the notice
 * the requested account answers by its id), friendships on both sides (Accounts.friends, which also feeds the
 * roster), finding accounts by name or phone, phone invitations (texted to the console), a friend's points and
 * last day, and the points ranking. Its public methods are the UService calls of that name.
 */
public class Friends {

    private final Backend backend;
    /** Phones each account invited by text. */
    private final Map<String, Set<String>> invitedPhones = new TreeMap<>();

    Friends(Backend backend) {
        this.backend = backend;
    }

    /** What others see of an account: the user JSON the app reads. */
    JSONObject card(String id) throws JSONException {
        JSONObject u = backend.accounts.users.get(id);
        return new JSONObject().put("username", id).put("icon", u.optString("icon"))
                .put("updateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("nickname", u.optString("nickname")).put("weight", u.optString("weight"))
                .put("height", u.optInt("height")).put("phoneNumber", u.optString("phoneNumber"))
                .put("gender", u.optInt("gender")).put("points", u.optInt("points"))
                .put("signature", u.optString("signature"));
    }

    /** The account id of an id, e-mail or phone (the app sends either as "username"), or the text itself. */
    String idOf(String login) {
        JSONObject u = backend.accounts.find(login);
        return u == null ? login : u.optString("username");
    }

    int points(String id) {
        return backend.accounts.users.get(id).optInt("points");
    }

    /** The badge level of these points, 1 to 5, as the app draws it. */
    static int level(int points) {
        return points < 500 ? 1 : points < 2000 ? 2 : points < 10000 ? 3 : points < 40000 ? 4 : 5;
    }

    /** The accounts by points, most first (the earlier account first on equal points). */
    List<String> byPoints(Iterable<String> ids) {
        List<String> sorted = new ArrayList<>();
        for (String id : ids) {
            sorted.add(id);
        }
        sorted.sort((a, b) -> points(b) != points(a) ? points(b) - points(a) : a.compareTo(b));
        return sorted;
    }

    static <T> List<T> page(List<T> all, JSONObject q) {
        int rows = q.optInt("pageRow", 10);
        int from = Math.max(q.optInt("pageNum", 1) - 1, 0) * rows;
        return all.subList(Math.min(from, all.size()), Math.min(from + rows, all.size()));
    }

    // ---- com.lvtech.userservice ----

    /** inviteUser 1: asks the other account to be friends; answers its id, "0" for oneself, a friend or nobody. */
    String request(String user, String other) throws JSONException {
        if (other.equals(user) || !backend.accounts.users.containsKey(other)
                || backend.accounts.friendsOf(user).contains(other)) {
            return "0";
        }
        for (JSONObject n : backend.notices.notices.getOrDefault(other, new ArrayList<>())) {
            if (n.getInt("type") == 1 && n.getString("createUsername").equals(user) && n.getInt("isOperation") == 0) {
                return other; // asked already: the request stands
            }
        }
        backend.notices.send(other, 1, user, user, "", "");
        return other;
    }

    /** userResponse 4: accepts the friend request of this notice id; both are friends; answers the requester. */
    String accept(String user, String noticeId) throws JSONException {
        JSONObject n = backend.notices.open(user, noticeId, 1);
        if (n == null) {
            return "0";
        }
        Notices.answered(n);
        String requester = n.getString("createUsername");
        backend.accounts.friendsOf(user).add(requester);
        backend.accounts.friendsOf(requester).add(user);
        backend.notices.send(requester, 4, user, user, "", card(user));
        return requester;
    }

    /** tuser 10: ends the friendship on both sides and tells the other; answers the other's id. */
    String remove(String user, String other) throws JSONException {
        if (!backend.accounts.friendsOf(user).remove(other)) {
            return "0";
        }
        backend.accounts.friendsOf(other).remove(user);
        backend.notices.send(other, 10, user, user, "", "");
        return other;
    }

    // ---- UService ----

    /** {value, pageNum, pageRow, username}: the other accounts whose nickname, e-mail, phone or id holds value. */
    public String getUsers(String json) throws JSONException {
        JSONObject q = new JSONObject(json);
        String value = q.optString("value").trim().toLowerCase(Locale.ROOT);
        JSONObject me = backend.accounts.find(q.optString("username"));
        List<String> found = new ArrayList<>();
        for (JSONObject u : backend.accounts.users.values()) {
            if (!value.isEmpty() && u != me && (u.optString("nickname").toLowerCase(Locale.ROOT).contains(value)
                    || u.optString("email").contains(value) || u.optString("phoneNumber").contains(value)
                    || u.optString("username").equals(value))) {
                found.add(u.optString("username"));
            }
        }
        JSONArray a = new JSONArray();
        for (String id : page(found, q)) {
            a.put(card(id));
        }
        return a.toString();
    }

    /** {phone: "p1,p2", username}: the phones that have an account, with whether it is a friend already. */
    public String getFriendByPhone(String json) throws JSONException {
        JSONObject q = new JSONObject(json);
        String user = idOf(q.optString("username"));
        JSONArray a = new JSONArray();
        for (String phone : q.optString("phone").split(",")) {
            JSONObject u = phone.isEmpty() ? null : backend.accounts.find(phone);
            if (u != null && !u.optString("username").equals(user)) {
                String id = u.optString("username");
                a.put(card(id).put("phoneNumber", phone).put("isFriend", backend.accounts.friendsOf(user).contains(id) ? 1 : 0));
            }
        }
        return a.toString();
    }

    /**
     * {phone, username}: texts the phone an invitation (printed to the console) and answers the phone; "31" when
     * this account invited it already, "0" when it is no mobile number or has an account.
     */
    public String sendInvite(String json) throws JSONException {
        JSONObject q = new JSONObject(json);
        String phone = q.optString("phone");
        if (!phone.matches("\\d{5,15}") || backend.accounts.find(phone) != null) {
            return "0";
        }
        if (!invitedPhones.computeIfAbsent(idOf(q.optString("username")), k -> new HashSet<>()).add(phone)) {
            return "31";
        }
        Backend.console("SMS to " + phone + ": " + backend.accounts.nickname(idOf(q.optString("username")))
                + " invites you to join the sport social network");
        return phone;
    }

    /**
     * {username}: {points, summary}: the account's last day of sport records (daytime, distance in metres,
     * calories, sleeplen in minutes: the span of the night's sleep records before it) or "" without records.
     */
    public String getFriendInfo(String json) throws JSONException, ParseException {
        String id = idOf(new JSONObject(json).optString("username"));
        JSONObject reply = new JSONObject().put("points", backend.accounts.users.containsKey(id) ? points(id) : -1);
        TreeMap<String, JSONObject> sport = backend.records.sport.get(id);
        if (sport == null || sport.isEmpty()) {
            return reply.put("summary", "").toString();
        }
        String day = sport.lastKey().substring(0, 10);
        long distance = 0;
        long calories = 0;
        for (JSONObject r : sport.tailMap(day).values()) {
            distance += r.optLong("distance");
            calories += r.optLong("calories");
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long dayStart = f.parse(day + " 00:00:00").getTime();
        String sleepLen = "";
        TreeMap<String, JSONObject> sleep = backend.records.sleep.get(id);
        if (sleep != null) {
            // the night before the day: from 16:00 the day before to 16:00 that day, as the app cuts it
            String from = f.format(new Date(dayStart - 8 * 3600000L));
            String to = f.format(new Date(dayStart + 16 * 3600000L));
            TreeMap<String, JSONObject> night = new TreeMap<>(sleep.subMap(from, to));
            if (night.size() > 1) {
                sleepLen = String.valueOf((f.parse(night.lastKey()).getTime() - f.parse(night.firstKey()).getTime()) / 60000);
            }
        }
        JSONObject summary = new JSONObject().put("daytime", day + " 00:00:00").put("distance", String.valueOf(distance))
                .put("calories", calories).put("sleeplen", sleepLen);
        return reply.put("summary", summary).toString();
    }

    /** {pageNum, pageRow}: the accounts by points, most first: [{icon, username, level, nickname, points}]. */
    public String getPointRanking(String json) throws JSONException {
        JSONArray a = new JSONArray();
        for (String id : page(byPoints(backend.accounts.users.keySet()), new JSONObject(json))) {
            JSONObject u = backend.accounts.users.get(id);
            a.put(new JSONObject().put("icon", u.optString("icon")).put("username", id)
                    .put("level", level(points(id))).put("nickname", u.optString("nickname")).put("points", points(id)));
        }
        return a.toString();
    }

    /** {username}: {ranking (1 the most points), points}. */
    public String getMyPointRanking(String json) throws JSONException {
        String id = idOf(new JSONObject(json).optString("username"));
        return new JSONObject().put("ranking", byPoints(backend.accounts.users.keySet()).indexOf(id) + 1)
                .put("points", points(id)).toString();
    }
}
