package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the outside services the app calls over plain HTTP, which can't be had: QQ's open API (the QQ Health
 * reports), WeChat's open API (a sign-in code exchanged for an access token) and the WeChat sport service
 * (WeiXinService: subscribe state, day steps).
 * A QQ token is checked by what it carries (see the QQ Connect stand-in, com.tencent.tauth.Tencent): the app id, the
 * open id and its end. A WeChat code carries the WeChat account and the app id (see the WeChat app stand-in,
 * wechat.WeChat), and is good once.
 */
public class OpenApis {

    private final Backend backend;
    /** The servers' clock, by which a QQ token's end is judged. */
    public Clock clock = Clock.systemUTC();
    /** Per QQ open id: the reports kept, each its parameters and "kind" (steps, sleep, weight). */
    public final Map<String, List<Map<String, String>>> qqReports = new HashMap<>();
    /** The WeChat codes already exchanged. */
    private final Set<String> usedCodes = new HashSet<>();
    /** The WeChat sport service's days' steps per union id (day's end, seconds, to steps). */
    public final Map<String, TreeMap<Integer, Integer>> weChatSteps = new HashMap<>();
    /** The union ids that follow the official account: the service takes steps from these alone. */
    public final Set<String> subscribed = new HashSet<>();

    OpenApis(Backend backend) {
        this.backend = backend;
    }

    /** Registers the services' paths with the HTTPS server. */
    void serve(Web web) {
        for (final String kind : new String[]{"steps", "sleep", "weight"}) {
            web.handle("/v3/health/report_" + kind, ex -> answer(ex, qqReport(kind, params(ex))));
        }
        web.handle("/sns/oauth2/access_token", ex -> answer(ex, accessToken(params(ex))));
        web.handle("/WeiXinService/wx/subscribeState", ex -> {
            String unionId = params(ex).get("unionid");
            answer(ex, () -> new JSONObject().put("state", subscribed.contains(unionId)));
        });
        web.handle("/WeiXinService/wx/step", ex -> answer(ex, step(params(ex))));
    }

    private interface Service {
        JSONObject answer() throws JSONException;
    }

    private void answer(HttpExchange ex, Service service) throws IOException {
        String body;
        try {
            synchronized (backend) {
                body = service.answer().toString();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        Web.reply(ex, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The query's and a form body's parameters. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
        }
        for (String part : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** {ret, msg}: ret 0 keeps the report; -23 when the token is not this app's and open id's, or has ended. */
    private Service qqReport(String kind, Map<String, String> p) {
        return () -> {
            String[] token = String.valueOf(p.get("access_token")).split("\\.");
            if (token.length != 4 || !token[0].equals(p.get("oauth_consumer_key")) || !token[1].equals(p.get("openid"))
                    || Long.parseLong(token[2]) <= clock.millis() / 1000) {
                return new JSONObject().put("ret", -23).put("msg", "access token expired or invalid");
            }
            Map<String, String> report = new LinkedHashMap<>(p);
            report.put("kind", kind);
            qqReports.computeIfAbsent(token[1], k -> new ArrayList<>()).add(report);
            return new JSONObject().put("ret", 0).put("msg", "ok");
        };
    }

    /** A code (account.nonce.appId) good once, for the app it was given to: the token and the account's ids. */
    private Service accessToken(Map<String, String> p) {
        return () -> {
            String code = String.valueOf(p.get("code"));
            String[] parts = code.split("\\.", 3);
            if (parts.length != 3 || !parts[2].equals(p.get("appid")) || !usedCodes.add(code)) {
                return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
            }
            return new JSONObject().put("access_token", id(code)).put("expires_in", 7200)
                    .put("openid", id(parts[2] + parts[0])).put("scope", "snsapi_userinfo").put("unionid", id(parts[0]));
        };
    }

    private static String id(String of) {
        return UUID.nameUUIDFromBytes(of.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /** {code, message}: the day's steps kept; code 3 for a union id that does not follow the official account. */
    private Service step(Map<String, String> p) {
        return () -> {
            String unionId = p.get("unionid");
            if (!subscribed.contains(unionId)) {
                return new JSONObject().put("code", 3).put("message", "not following the official account");
            }
            weChatSteps.computeIfAbsent(unionId, k -> new TreeMap<>())
                    .put(Integer.valueOf(p.get("timestamp")), Integer.valueOf(p.get("step")));
            return new JSONObject().put("code", 0).put("message", "ok");
        };
    }
}
