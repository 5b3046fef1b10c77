package com.cymetro.wankasportwristlet;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * Backend addresses and app-wide constants. The server comes from the setting the debug screen
 * edits (R.string.pref_key_custom_service in the default SharedPreferences), in the form
 * "host:xmppPort:hessianPort/serviceDir"; without it the app talks to the local default.
 */
public class AppConfig {

    public static final String DEFAULT_SERVER = "127.0.0.1:5222:8443/sport";

    /** Broadcast that closes the scale screen (sent when its login is left with back). */
    public static final String finishScaleAction = "com.cymetro.wankasportwristlet.ACTION_FINISH_SCALE";

    // WeChat open-platform ids: come from the same settings, empty when not configured.
    public static final String wechatAppId = App.getPreferences().getString("wechat_app_id", "");
    public static final String wechatAppIdSecondary = App.getPreferences().getString("wechat_app_id_secondary", wechatAppId);
    public static final String wechatAppSecret = App.getPreferences().getString("wechat_app_secret", "");

    /** Base URL of avatar and circle icons on the file server. */
    public static final String iconsUrl = getServerConfig().baseUrl() + "icons/";

    /** Local folder for images made on the phone (circle head portraits). */
    public static final String imageDir = new File(App.getInstance().getFilesDir(), "images").getPath();

    static {
        new File(imageDir).mkdirs();
    }

    /** The data of the logged-in session sent with profile requests: the user id. */
    public static final DataHolder dataHolder = new DataHolder();

    /** Visible session: the number of started activities, 0 while the app is in the background. */
    public static final SessionState sessionState = new SessionState();

    public static ServerConfig getServerConfig() {
        String custom = App.getPreferences().getString(
                App.getInstance().getString(R.string.pref_key_custom_service), "");
        if (!TextUtils.isEmpty(custom)) {
            try {
                return new ServerConfig(custom);
            } catch (RuntimeException e) {
                // a bad setting falls back to the default server
            }
        }
        return new ServerConfig(DEFAULT_SERVER);
    }

    public static String getHost() {
        return getServerConfig().host;
    }

    public static int getXmppPort() {
        return getServerConfig().xmppPort;
    }

    public static int getHessianPort() {
        return getServerConfig().hessianPort;
    }

    public static String getSportServiceDir() {
        return getServerConfig().serviceDir;
    }

    /** Base URL of the WeChat step/subscribe service (WeiXinService) on the backend server. */
    public static String getWeChatServiceUrl() {
        return getServerConfig().hostUrl() + "/WeiXinService";
    }

    /** Base URL of the WeChat open API (sns/oauth2); a setting, the backend server by default. */
    public static String getWeChatApiUrl() {
        return App.getPreferences().getString("wechat_api_url", getServerConfig().hostUrl());
    }

    /** Base URL of the QQ open API (v3/health); a setting, the backend server by default. */
    public static String getQqOpenApiUrl() {
        return App.getPreferences().getString("qq_open_api_url", getServerConfig().hostUrl());
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static class ServerConfig {
        public final String host;
        public final int xmppPort;
        public final int hessianPort;
        public final String serviceDir;

        /**
         * Parses "host:xmppPort:hessianPort/serviceDir"; throws on any other form.
         */
        public ServerConfig(String text) {
            int slash = text.indexOf('/');
            String[] parts = text.substring(0, slash).split(":");
            if (parts.length != 3 || parts[0].trim().isEmpty() || slash == text.length() - 1) {
                throw new IllegalArgumentException(text);
            }
            host = parts[0].trim();
            xmppPort = Integer.parseInt(parts[1].trim());
            hessianPort = Integer.parseInt(parts[2].trim());
            serviceDir = text.substring(slash + 1).trim();
        }

        /** https://host:hessianPort/serviceDir/ */
        public String baseUrl() {
            return hostUrl() + "/" + serviceDir + "/";
        }

        /** https://host:hessianPort */
        public String hostUrl() {
            return "https://" + host + ":" + hessianPort;
        }

        public String describe() {
            return "host " + host + ", XMPP " + xmppPort + ", Hessian " + hessianPort + ", dir " + serviceDir;
        }

        @Override
        public String toString() {
            return host + ":" + xmppPort + ":" + hessianPort + "/" + serviceDir;
        }
    }

    public static class DataHolder {
        public String getValue() {
            return App.getLoginUserId();
        }
    }

    public static class SessionState {
        private int startedActivities;

        synchronized void onStarted() {
            startedActivities++;
        }

        synchronized void onStopped() {
            if (startedActivities > 0) {
                startedActivities--;
            }
        }

        public synchronized int getStartedActivityCount() {
            return startedActivities;
        }
    }
}
