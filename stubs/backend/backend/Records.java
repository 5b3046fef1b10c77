package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend replacement's record service (RService): the band's sport records, the sleep records and the GPS
 * workouts each account uploads, kept by start time with the time they came in, and paged back to the app.
 */
public class Records {

    private final Backend backend;
    /** Per account: sport (type 0) and sleep (type 1) records by start time; GPS workouts (type 2) by id. */
    public final Map<String, TreeMap<String, JSONObject>> sport = new HashMap<>();
    public final Map<String, TreeMap<String, JSONObject>> sleep = new HashMap<>();
    public final Map<String, Map<String, JSONObject>> workouts = new HashMap<>();
    /** The last upload time handed out: every record gets a later one than the one before. */
    private long lastUpload;

    Records(Backend backend) {
        this.backend = backend;
    }

    private long nextUploadTime() {
        lastUpload = Math.max(System.currentTimeMillis(), lastUpload + 1);
        return lastUpload;
    }

    private static long millis(String time) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
    }

    /**
     * Type 0: [{type, startTime, steps, calories, distance, sustain_mins}]; 1: {removeTime:[{startTime, endTime}]
     * (the days sent again), data:[{type, startTime}]}; 2: [{sportID, ...}]. Answers {uploadTime} (the last
     * record's), or "403" for an account that doesn't exist.
     */
    public String addLoadData(int type, String data, String tag, String userId) throws JSONException, ParseException {
        if (!backend.accounts.users.containsKey(userId)) {
            return "403";
        }
        long time = 0;
        if (type == 1) {
            JSONObject upload = new JSONObject(data);
            TreeMap<String, JSONObject> mine = sleep.computeIfAbsent(userId, k -> new TreeMap<>());
            JSONArray days = upload.getJSONArray("removeTime");
            for (int i = 0; i < days.length(); i++) {
                long a = days.getJSONObject(i).getLong("startTime");
                long b = days.getJSONObject(i).getLong("endTime");
                for (String start : mine.keySet().toArray(new String[0])) {
                    long t = millis(start);
                    if (t >= Math.min(a, b) && t <= Math.max(a, b)) {
                        mine.remove(start);
                    }
                }
            }
            JSONArray items = upload.getJSONArray("data");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                mine.put(item.getString("startTime"), item.put("uploadTime", time = nextUploadTime()));
            }
        } else if (type == 0 || type == 2) {
            JSONArray items = new JSONArray(data);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i).put("username", userId).put("uploadTime", time = nextUploadTime());
                if (type == 0) {
                    sport.computeIfAbsent(userId, k -> new TreeMap<>()).put(item.getString("startTime"), item);
                } else {
                    workouts.computeIfAbsent(userId, k -> new HashMap<>()).put(item.getString("sportID"), item);
                }
            }
        } else {
            return "300";
        }
        return new JSONObject().put("uploadTime", time).toString();
    }

    /**
     * {uploadType, username, startTime, endTime, uploadTime, count}: the records started in the window and uploaded
     * after uploadTime, oldest upload first, count at most: {uploadType, data:[...]}.
     */
    public String getData(String json) throws JSONException, ParseException {
        JSONObject q = new JSONObject(json);
        int type = q.getInt("uploadType");
        TreeMap<String, JSONObject> mine = (type == 0 ? sport : sleep).getOrDefault(q.getString("username"), new TreeMap<>());
        TreeMap<Long, JSONObject> found = new TreeMap<>();
        long from = millis(q.getString("startTime"));
        long to = millis(q.getString("endTime"));
        for (JSONObject r : mine.values()) {
            long t = millis(r.getString("startTime"));
            if (t >= from && t <= to && r.getLong("uploadTime") > q.getLong("uploadTime")) {
                found.put(r.getLong("uploadTime"), r);
            }
        }
        JSONArray data = new JSONArray();
        for (JSONObject r : found.values()) {
            if (data.length() == q.getInt("count")) {
                break;
            }
            data.put(r);
        }
        return new JSONObject().put("uploadType", type).put("data", data).toString();
    }

    /**
     * The last upload time of the account's records of this type in each window of the comma-separated start, end
     * pairs: {data:[{startTime, endTime (seconds), uploadTime}]}, windows without records left out.
     */
    public String getDataMaxUploadTime(int type, String dates, String userId) throws JSONException, ParseException {
        TreeMap<String, JSONObject> mine = (type == 0 ? sport : sleep).getOrDefault(userId, new TreeMap<>());
        String[] d = dates.split(",");
        JSONArray data = new JSONArray();
        for (int i = 0; i + 1 < d.length; i += 2) {
            long from = millis(d[i]);
            long to = millis(d[i + 1]);
            long max = 0;
            for (JSONObject r : mine.values()) {
                long t = millis(r.getString("startTime"));
                if (t >= from && t < to) {
                    max = Math.max(max, r.getLong("uploadTime"));
                }
            }
            if (max > 0) {
                data.put(new JSONObject().put("startTime", from / 1000).put("endTime", to / 1000).put("uploadTime", max));
            }
        }
        return new JSONObject().put("data", data).toString();
    }
}
