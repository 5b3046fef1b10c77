/*
 * Parses the server's reply to a login request inside a query element. Response text of "500" or
 * "0" broadcasts ACTION_LOGIN_MESSAGE with what -47; any other text is read as a JSON user
 * profile. parseIQ passes that JSON to saveUserProfile, then pushes the profile to a connected
 * band, broadcasts what 0 and queues background data fetches. On any exception it broadcasts what
 * -47, and skipToQueryEnd moves the parser to the closing query tag before an EmptyChildIQ is
 * returned.
 */
package com.cymetro.wankasportwristlet.XMPP;

import android.content.Intent;
import android.util.Log;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.NetworkUtils;
import com.cymetro.wankasportwristlet.wankahessian.HessianThreadHelper;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class LoginIQProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) {
        try {
            int eventType = parser.getEventType();
            Log.d("mira", parser.toString());
            String currentTag = "";
            do {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // only the response tag is tracked; other tags keep the previous value
                        String tagName = parser.getName();
                        if (tagName.equals("response")) {
                            currentTag = tagName;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String responseStr = parser.getText();
                        // currentTag is never reset after the response start tag, so every later
                        // text event before the closing query tag is also handled as response
                        // text.
                        if (currentTag.equals("response")) {
                            if ("500".equals(responseStr) || "0".equals(responseStr)) {
                                App.getInstance().sendBroadcast(new Intent("ACTION_LOGIN_MESSAGE")
                                        .putExtra("what", -47));
                            } else {
                                // Any text other than "500" or "0" must be valid JSON; a parse
                                // error falls to the outer catch, which reports what -47.
                                JSONObject json = new JSONObject(responseStr);
                                saveUserProfile(json);
                                // Runs after saveUserProfile and before getUserInfo, so the user
                                // read below is looked up after the new profile is stored.
                                App.getInstance().clearCachedUser();
                                UserInfo userInfo = App.getInstance().getUserInfo();
                                if(null != userInfo && NetworkUtils.isBleSupported()){
                                    // User info is pushed to the band only when address slot 1 is
                                    // non-empty and a band proxy exists and reports connected.
                                    if(!AppSettings.getInstance().getBluetoothAddress(1).equals("") && BleManager.getInstance().getBandProxy() != null && BleManager.getInstance().getBandProxy().isConnected()) {
                                        BleManager.getInstance().getDeviceSender().sendUserInfo();
                                        Log.d("nordwell_rd62", "同步用户信息");
                                    }
                                }
                                Intent intent = new Intent("ACTION_LOGIN_MESSAGE");
                                intent.putExtra("what", 0);
                                App.getInstance().sendBroadcast(intent);
                                HessianThreadHelper.run(new HessianThreadHelper.CallbackGetFamily());

                                long lastUploadTime = AppSettings.getInstance().getSportUpdateTime();
                                // Types 0 and 1 share one window. It runs from now()/1000 minus
                                // 31,536,000 (365 days of 86,400) to now()/1000 plus 86,400, and
                                // both fetches pass the stored sport update time. For example,
                                // now()/1000 = 1,700,000,000 gives 1,668,464,000 to 1,700,086,400.
                                HessianThreadHelper.run(new HessianThreadHelper.CallbackGetData(0, DateUtils.now() / 1000 - 365 * 24 * 3600, DateUtils.now() / 1000 + 24 * 3600, lastUploadTime));
                                HessianThreadHelper.run(new HessianThreadHelper.CallbackGetData(1, DateUtils.now() / 1000 - 365 * 24 * 3600, DateUtils.now() / 1000 + 24 * 3600, lastUploadTime));
                                HessianThreadHelper.run(new HessianThreadHelper.CallbackGetDataMaxUploadTime());
                            }
                        }
                        break;
                }
                if (eventType == XmlPullParser.END_TAG) {
                    // The loop ends on the closing query tag and leaves the parser on that end
                    // tag.
                    if ("query".equals(parser.getName())) {
                        break;
                    }
                }
                eventType = parser.next();
            } while (true);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures from JSON parsing, from saving the profile (wrapped as RuntimeException) or
            // from parsing the weight number all land here and report what -47.
            App.getInstance().sendBroadcast(new Intent("ACTION_LOGIN_MESSAGE")
                    .putExtra("what", -47));
            skipToQueryEnd(parser);
        }
        return new EmptyChildIQ();
    }

    /**
     * Advances until the current event is the closing query tag or the document ends, and does not
     * move if it is already there. Errors while advancing are printed and ignored.
     */
    private void skipToQueryEnd(XmlPullParser parser) {
        try {
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT
                    && !(type == XmlPullParser.END_TAG && "query".equals(parser.getName()))) {
                type = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh UserInfo from the profile JSON and saves it. Only the device setting carries
     * over from a stored user with the same username; a new user gets a JSON object with keys "1"
     * to "5" set to empty strings.
     */
    private synchronized void saveUserProfile(JSONObject json) {
        try {
            UserInfo userInfo = new UserInfo();
            UserInfo oldUser = UserInfoDao.findById(json.getString("username"));
            if(oldUser == null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("1","");
                jsonObject.put("2","");
                jsonObject.put("3","");
                jsonObject.put("4","");
                jsonObject.put("5","");
                userInfo.setDeviceSetting(jsonObject.toString());
            } else userInfo.setDeviceSetting(oldUser.getDeviceSetting());
            userInfo.setBlueAddress(json.getString("equipment"));
            userInfo.setHeadpath(json.getString("icon"));
            userInfo.setHeight(json.getInt("height"));
            userInfo.setMail(json.getString("email"));
            userInfo.setNick(json.getString("nickname"));
            userInfo.setPhone(json.getString("phoneNumber"));
            userInfo.setPoints(json.getInt("points"));
            userInfo.setRecentSport(json.getString("sportsType"));
            userInfo.setGender(json.getInt("gender"));
            userInfo.setSignature(json.getString("signature"));

            // goal arrives as a JSON string rather than a nested object, so it is parsed a second
            // time.
            JSONObject goal = new JSONObject(json.getString("goal"));
            userInfo.setSleepGoal(goal.getInt("sleepGoal"));
            userInfo.setSportGoal(goal.getInt("exGoal"));

            userInfo.setType(json.getInt("userType"));
            // weight is read as a string and parsed. A non-numeric value throws
            // NumberFormatException, which this catch does not handle, so it reaches the catch in
            // parseIQ.
            userInfo.setWeight(Double.parseDouble(json.getString("weight")));
            userInfo.setBirthDate(json.getString("birthday"));
            userInfo.setUserId(json.getString("username"));

            UserInfoDao.save(userInfo);

            // The login user id is set only after a successful save, so a missing key leaves it
            // unchanged.
            AppSettings.getInstance().setLoginUserId(userInfo.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing or mistyped key becomes a RuntimeException, which makes parseIQ report
            // failure.
            throw new RuntimeException(e);
        }
    }
}
