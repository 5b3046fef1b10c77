package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The releases the backend replacement offers for download: the app and the devices' firmware, each with its file.
 */
public class Releases {

    private final Backend backend;
    /**
     * The entries as the app reads them (type: 1 app, 4 and 5 the bands, 7 the scale; fileName, updateDesc,
     * downloadURL, pubTime, version, size in KB), each with "for": the app type, band region or scale it is for.
     */
    final List<JSONObject> releases = new ArrayList<>();

    Releases(Backend backend) {
        this.backend = backend;
    }

    /** Publishes a release; its file is served from its downloadURL from then on. */
    public void publish(int type, String forWhat, String version, String fileName, byte[] file, String desc)
            throws JSONException {
        synchronized (backend) {
            releases.add(new JSONObject().put("type", type).put("for", forWhat).put("fileName", fileName)
                    .put("updateDesc", desc).put("version", version).put("size", file.length / 1024.0)
                    .put("pubTime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                    .put("downloadURL", backend.web.url(backend.web.put("-" + fileName, file))));
        }
    }

    /** {appLog, versionLog, scaleLog}: the latest release of each kind for this app type, band region and scale. */
    public String getAppInfoNew(String json) throws JSONException {
        JSONObject q = new JSONObject(json);
        Map<String, JSONObject> latest = new LinkedHashMap<>();
        for (JSONObject r : releases) {
            String forWhat = r.getString("for");
            if (forWhat.equals(q.optString("appLog")) || forWhat.equals(q.optString("versionLog"))
                    || forWhat.equals(q.optString("scaleLog"))) {
                // a kind: the type and the file's name without its version (firmware has a code and a picture file)
                latest.put(r.getInt("type") + r.getString("fileName").replaceAll("[0-9.]", ""), r);
            }
        }
        return new JSONArray(latest.values()).toString();
    }
}
