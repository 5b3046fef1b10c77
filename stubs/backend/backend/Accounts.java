package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend replacement's accounts: registration by phone (with the SMS code it prints) or e-mail, the XMPP
 * login, the login profile and its edits, password resets, deletion, friends (the roster) and points.
 * Its public methods are the BasicAPI and UService calls of that name.
 */
public class Accounts {

    /** Points an account earns for what the app reports through com.lvtech.userpoint. */
    static final Map<String, Integer> POINTS = new HashMap<>();

    static {
        POINTS.put("register", 50);
        POINTS.put("goalFinish", 10);
        POINTS.put("shareWX", 5);
        POINTS.put("shareXL", 5);
        POINTS.put("shareTX", 5);
    }

    private final Backend backend;
    /**
     * Accounts by id: the login profile the app reads, plus "password", "rewarded" (events paid once) and
     * "settings" (the band settings saved, by kind).
     */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** Friend ids of each account. */
    public final Map<String, Set<String>> friends = new HashMap<>();
    /** SMS codes sent, by phone, until checked; the phones whose code was checked, until they register. */
    public final Map<String, String> codes = new HashMap<>();
    private final Set<String> verified = new HashSet<>();
    /** The feedback sent, oldest first. */
    public final List<JSONObject> feedback = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 20001;

    Accounts(Backend backend) {
        this.backend = backend;
    }

    /** The account whose id, e-mail or phone this is, or null. */
    public JSONObject find(String login) {
        if (login == null || login.isEmpty()) {
            return null;
        }
        for (JSONObject u : users.values()) {
            if (login.equalsIgnoreCase(u.optString("username")) || login.equalsIgnoreCase(u.optString("email"))
                    || login.equals(u.optString("phoneNumber"))) {
                return u;
            }
        }
        return null;
    }

    /** The id of the account these credentials open, or null. */
    String authenticate(String login, String password) {
        JSONObject u = find(login);
        return u != null && u.optString("password").equals(password) ? u.optString("username") : null;
    }

    Set<String> friendsOf(String id) {
        return friends.computeIfAbsent(id, k -> new LinkedHashSet<>());
    }

    String nickname(String id) {
        JSONObject u = users.get(id);
        return u == null ? "" : u.optString("nickname");
    }

    private String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    private static boolean isPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    // ---- BasicAPI (userapi) ----

    /** "true": registered already; "0": not a mobile number; "1": free, and the SMS code is sent. */
    public String checkPhone(String phone) {
        if (!isPhone(phone)) {
            return "0";
        }
        return find(phone) != null ? "true" : getCode(phone);
    }

    /** Sends a new SMS code ("1"); "0" for a number that takes none. */
    public String getCode(String phone) {
        if (!isPhone(phone)) {
            return "0";
        }
        String code = newCode();
        codes.put(phone, code);
        verified.remove(phone);
        Backend.console("SMS to " + phone + ": your verification code is " + code);
        return "1";
    }

    /** "1": the code sent; "2": another code; "0": none sent (or used already). */
    public String checkPhoneCode(String phone, String code) {
        String sent = codes.get(phone);
        if (sent == null) {
            return "0";
        }
        if (!sent.equals(code)) {
            return "2";
        }
        codes.remove(phone);
        verified.add(phone);
        return "1";
    }

    /** "true": registered already, "false": free. */
    public String checkEmail(String email) {
        return find(email) != null ? "true" : "false";
    }

    /** {phoneNumber (its code checked) or email, password}: "1" registered; "0" refused. */
    public String regist(String json, byte[] icon) throws JSONException {
        JSONObject r = new JSONObject(json);
        String phone = r.optString("phoneNumber");
        String email = r.optString("email").toLowerCase();
        String password = r.optString("password");
        if (password.isEmpty() || phone.isEmpty() == email.isEmpty() || find(phone.isEmpty() ? email : phone) != null
                || !phone.isEmpty() && !verified.remove(phone)) {
            return "0";
        }
        String id = String.valueOf(nextId++);
        JSONObject u = new JSONObject().put("username", id).put("equipment", "").put("icon", "").put("height", 0)
                .put("email", email).put("nickname", phone.isEmpty() ? email.substring(0, email.indexOf('@')) : phone)
                .put("phoneNumber", phone).put("points", 0).put("sportsType", "").put("gender", 0)
                .put("signature", "").put("goal", new JSONObject().put("sleepGoal", 8 * 3600).put("exGoal", 10000).toString())
                .put("userType", 0).put("weight", "0").put("birthday", "").put("password", password);
        if (icon != null) {
            u.put("icon", backend.web.put(".jpg", icon));
        }
        users.put(id, u);
        Backend.console("registered account " + id + " (" + (phone.isEmpty() ? email : phone) + ")");
        return "1";
    }

    /** {username: the id, password}: "1" deleted, with its friendships; "403" another password. */
    public String deleteUser(String json) throws JSONException {
        JSONObject r = new JSONObject(json);
        String id = r.optString("username");
        JSONObject u = users.get(id);
        if (u == null || !u.optString("password").equals(r.optString("password"))) {
            return "403";
        }
        users.remove(id);
        for (String friend : friendsOf(id)) {
            friendsOf(friend).remove(id);
        }
        friends.remove(id);
        backend.xmpp.drop(id);
        Backend.console("deleted account " + id);
        return "1";
    }

    // ---- UService: password resets ----

    /** {email, language}: mails a new password ("1"); "2" no such account. */
    public String findpswByEmail(String json) throws JSONException {
        JSONObject u = find(new JSONObject(json).optString("email"));
        if (u == null || u.optString("email").isEmpty()) {
            return "2";
        }
        String password = newCode();
        u.put("password", password);
        Backend.console("mail to " + u.optString("email") + ": your password was reset; your new password is " + password);
        return "1";
    }

    /** {phone}: texts a reset code ("1"); "2" no account has this phone. */
    public String sendSms(String json) throws JSONException {
        String phone = new JSONObject(json).optString("phone");
        return find(phone) == null ? "2" : getCode(phone);
    }

    /** {phone, newPassword, code}: "1" the password is the new one; "2" not the code sent. */
    public String findpswBySms(String json) throws JSONException {
        JSONObject r = new JSONObject(json);
        JSONObject u = find(r.optString("phone"));
        if (u == null || !"1".equals(checkPhoneCode(r.optString("phone"), r.optString("code")))) {
            return "2";
        }
        verified.remove(r.optString("phone"));
        u.put("password", r.optString("newPassword"));
        return "1";
    }

    // ---- UService: what the app keeps on the server ----

    /** The band settings of a kind (type) an account saved: the settings JSON; the request's tag comes back. */
    public String addUserSetting(String userId, int type, String setting, String tag) throws JSONException {
        JSONObject u = users.get(userId);
        if (u == null) {
            return "0";
        }
        JSONObject settings = u.optJSONObject("settings");
        if (settings == null) {
            u.put("settings", settings = new JSONObject());
        }
        settings.put(String.valueOf(type), setting);
        return tag;
    }

    /** {username, content}: feedback, kept and printed for the people who read it; "1". */
    public String addUserIdea(String json) throws JSONException {
        JSONObject r = new JSONObject(json);
        if (r.optString("content").trim().isEmpty()) {
            return "300";
        }
        feedback.add(r);
        Backend.console("feedback from " + r.optString("username") + ": " + r.optString("content"));
        return "1";
    }

    // ---- XMPP ----

    /** com.lvtech.vcard: the login profile (LoginIQProvider's fields). */
    String profile(String id) throws JSONException {
        JSONObject u = new JSONObject(users.get(id).toString());
        u.remove("password");
        u.remove("rewarded");
        u.remove("settings");
        return u.toString();
    }

    /**
     * com.lvtech.userinfo (type 1): the profile edit; an empty field leaves its value. "1", or the new avatar's name
     * when one came with it.
     */
    String modifyProfile(String id, Map<String, String> q) throws JSONException {
        JSONObject u = users.get(id);
        for (String field : new String[]{"nickname", "signature", "email", "weight", "phoneNumber", "gender", "height",
                "birthday", "sportsType", "goal"}) {
            String value = q.get(field);
            if (value != null && !value.isEmpty()) {
                u.put(field, field.equals("gender") || field.equals("height") ? Integer.parseInt(value) : value);
            }
        }
        String icon = q.get("icon");
        if (icon != null && !icon.trim().isEmpty()) {
            u.put("icon", backend.web.put(".jpg", Base64.getMimeDecoder().decode(icon)));
            return u.getString("icon");
        }
        return "1";
    }

    /** com.lvtech.userpoint: the event's points (registering pays once); the new total arrives as message 20. */
    String earn(String id, String type) throws JSONException {
        JSONObject u = users.get(id);
        Integer add = POINTS.get(type);
        JSONObject rewarded = u.optJSONObject("rewarded");
        if (rewarded == null) {
            rewarded = new JSONObject();
            u.put("rewarded", rewarded);
        }
        if (add == null || "register".equals(type) && rewarded.has(type)) {
            return "0";
        }
        rewarded.put(type, true);
        u.put("points", u.getInt("points") + add);
        JSONObject content = new JSONObject().put("type", type).put("totalPoints", u.getInt("points")).put("addPoint", add);
        backend.xmpp.push(id, "system", new JSONObject().put("type", 20).put("content", content.toString()));
        return String.valueOf(u.getInt("points"));
    }
}
