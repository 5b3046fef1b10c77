/*
 * Runs remote service calls off the main thread and sends each result to a success or failure
 * handler, with handlers that pull family, sleep and sport data from the server into the local
 * database. run calls a Callback's method in the task's doInBackground step, then in onPostExecute
 * checks the returned string against failStringMap: a null result or a listed status code goes to
 * onFail, anything else to onSuccess. The max-upload-time callback asks the server for the last
 * upload time of twelve monthly ranges and starts a data callback for each range whose local copy
 * is older. The data callback stores the records on its own thread, marks the affected days and
 * broadcasts a change.
 */
package com.cymetro.wankasportwristlet.wankahessian;

import android.content.Intent;
import android.util.Log;

import com.cymetro.common.util.MyAsyncTask;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.SleepInfo;
import com.cymetro.wankasportwristlet.model.SportRecord;
import com.cymetro.wankasportwristlet.sql.dao.DaySummaryHelper;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.SleepInfoTable;
import com.cymetro.wankasportwristlet.sql.dao.SportInfoDao;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HessianThreadHelper {

    /**
     * method performs the remote call and returns its raw reply; run passes the same callback
     * object back as the first argument of onSuccess or onFail.
     */
    public interface Callback{
        String method() throws JSONException;
        void onSuccess(Callback callback, String data) throws JSONException;
        boolean onFail(Callback callback, String status);
    }

    /**
     * Maps the reply strings that count as failures to message resource ids, so adding a key here
     * turns that reply from success into failure in run; the null key covers a call that threw or
     * returned nothing.
     */
    public static Map<String,Integer> failStringMap = new HashMap<String, Integer>();

    static {
        failStringMap.put(null, R.string.base_net_error);
        failStringMap.put("500",R.string.base_service_error);
        failStringMap.put("0",R.string.base_operate_failed);
        failStringMap.put("403",R.string.base_no_permission);
        failStringMap.put("2",R.string.base_no_user);
        failStringMap.put("3",R.string.base_illegal_file_type);
        failStringMap.put("30",R.string.base_already_added_group);
        failStringMap.put("31",R.string.base_already_invited);
        failStringMap.put("100",R.string.base_over_upper_limit);
        failStringMap.put("101",R.string.base_upload_time_error);
        failStringMap.put("300", R.string.base_json_form_error);
        failStringMap.put("UnknownHost",R.string.base_unknown_host);
    }

    public static void run(final Callback callback){
        new MyAsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Any exception from the remote call, including errors while building the request
                // JSON, is printed and leaves ret null, which onPostExecute then sends to onFail
                // through the null key.
                String ret=null;
                try {
                    ret=callback.method();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String result) {
                LogHelper.pp(result);
                try {
                    // Only an exact match of the whole reply with a key counts as failure: a reply
                    // of "403" fails, while a JSON body whose status field is 403 goes to
                    // onSuccess.
                    if (failStringMap.get(result) != null) {
                        callback.onFail(callback, result);
                    } else {
                        callback.onSuccess(callback, result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /*--------------------HessianThread Classes Below--------------------------------*/
    public static class CallbackGetFamily implements Callback {

        @Override
        public String method() throws JSONException {
            // Sends the logged-in user id as the username field and hands the server's reply
            // unchanged to importFamilyJson on success.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", App.getLoginUserId());
            return HessianUtil.getUService().getMyFamily(jsonObject.toString());
        }

        @Override
        public void onSuccess(Callback callback, String data) throws JSONException {
            FamilyHelper.importFamilyJson(data);
        }

        @Override
        public boolean onFail(Callback callback, String status) {
            return true;
        }

    }

    /**
     * Checks which monthly ranges of sleep data are newer on the server than locally and starts a
     * fetch for each of them.
     */
    public static class CallbackGetDataMaxUploadTime implements Callback {

        @Override
        public String method() throws JSONException {
            JSONObject obj = new JSONObject();
		    obj.put("uploadType", 1);
            obj.put("username", App.getLoginUserId());

            // Moves the calendar to midnight at the start of the next day; seconds are cleared but
            // milliseconds keep their current value.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) +  1);
		    StringBuilder stringBuilder = new StringBuilder();

            int iSize = 12;
            // Steps back twelve months so the loop below covers the year that ends at that
            // midnight.
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 12);//12个月
            Log.e("rd95", "method: calendar" + calendar.toString());
            // Each pass appends the current month boundary, advances one month and appends the new
            // boundary, so the ranges come out as start,end pairs d0,d1,d1,d2,...,d11,d12: 24
            // entries for 12 ranges, with no comma after the last.
            for (int i = 0; i < iSize; i++) {
                stringBuilder.append(DateUtils.formatDateTime(calendar.getTimeInMillis()) + ",");
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
                if (i == iSize - 1) {
                    stringBuilder.append("" + DateUtils.formatDateTime(calendar.getTimeInMillis()));
                } else {
                    stringBuilder.append(DateUtils.formatDateTime(calendar.getTimeInMillis()) + ",");
                }
            }

            Log.e("rd95", "method: calendar" + stringBuilder);
		    // Passes upload type 1, the boundary list and the user id as separate arguments.
		    return HessianUtil.getRService().getDataMaxUploadTime(1, stringBuilder.toString(), App.getLoginUserId());
        }

        @Override
        public void onSuccess(Callback callback, String data) throws JSONException {
            JSONObject json = new JSONObject(data);
            // The reply's data field is itself a JSON string holding an array, hence the second
            // parse; startTime and endTime arrive in seconds and are turned into milliseconds for
            // the local query.
            JSONArray uploads = new JSONArray(json.getString("data"));
            for(int i=0;i<uploads.length();i++){
                JSONObject upload = new JSONObject(uploads.getString(i));
                long startTime = upload.getLong("startTime")*1000;
                long endTime = upload.getLong("endTime")*1000;

                long maxUploadTime = SleepInfoTable.getLatestUpdateTime(startTime,endTime, App.getLoginUserId());
                // A range is fetched only when the server's uploadTime is later than the newest
                // local update in it; CallbackGetData gets the times back in seconds, e.g. a
                // startTime of 1000 becomes 1000000 for the query and 1000 again in the request.
                if(maxUploadTime<upload.getLong("uploadTime")){
                    run(new CallbackGetData(1,startTime/1000,endTime/1000,maxUploadTime));
                }
            }
        }

        @Override
        public boolean onFail(Callback callback, String status) {
            Log.e("liu","数据拉取失败  CallbackGetDataMaxUploadTime ="+status);
            return true;
        }

    }

    /**
     * Fetches one range of records, sleep when uploadType is 1 and sport when it is 0, and writes
     * them to the local tables.
     */
    public static class CallbackGetData implements Callback {

        private int uploadType;
        /**
         * startTime and endTime are in seconds; method multiplies them by 1000 before formatting
         * them for the request.
         */
        private long startTime;
        private long endTime;
        private long uploadTime;

        public CallbackGetData(int type,long start,long end,long uploadTime){
            this.uploadType = type;
            this.startTime = start;
            this.endTime = end;
            this.uploadTime= uploadTime;
        }

        @Override
        public String method() throws JSONException {
            JSONObject obj = new JSONObject();

            obj.put("uploadType", uploadType);          //1：sleep； 0：sport
            obj.put("username", App.getLoginUserId());
            {
                obj.put("startTime", DateUtils.formatDateTime(startTime * 1000));
                obj.put("endTime", DateUtils.formatDateTime(endTime * 1000));
            }

            obj.put("uploadTime", uploadTime);
            // Sport replies are limited to 50 records and sleep replies to 100000; onSuccess
            // treats a full sport page as a sign that more remain.
            if (uploadType == 0) {
                obj.put("count", 50);
            } else {
                obj.put("count", 100000);
            }

            Log.e("rd95", "method: 下拉数据参数"+obj);

            String rv = HessianUtil.getRService().getData(obj.toString());

            Log.e("rd95", "method: 下拉数据结果"+rv);

            return rv;
        }

        @Override
        public void onSuccess(Callback callback, String data) throws JSONException {
            final JSONObject jsonObject = new JSONObject(data);
            // Reading uploadType makes a reply without that field throw here, before any thread
            // starts, so run prints the error and nothing is stored.
            jsonObject.getInt("uploadType");
            // Database writes run on a separate thread so the post-execute step returns at once;
            // the branch is chosen by this callback's own uploadType, not by the reply's.
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (CallbackGetData.this.uploadType == 1) {
                            JSONArray uploads = jsonObject.getJSONArray("data");
                            ArrayList<SleepInfo> list = new ArrayList<>();
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < uploads.length(); i++) {
                                JSONObject upload = new JSONObject(uploads.get(i).toString());
                                SleepInfo si = new SleepInfo(upload);
                                list.add(si);
                                // Collects each distinct day once, joined by the xccg separator;
                                // the indexOf test is a substring match on the joined text.
                                if (sb.indexOf(si.getDayString()) == -1)
                                    sb.append(si.getDayString() + "xccg");
                            }

                            String[] dayStrings = sb.toString().split("xccg");
                            // Deleting the uploaded sleep rows of every affected day before saving
                            // means a fetched day is replaced rather than added to; the day flags
                            // are set only after all saves.
                            for (int i = 0; i < dayStrings.length; i++) {
                                SleepInfoTable.deleteUploadedSleepInfoOfDay(dayStrings[i]);
                            }
                            for (SleepInfo sleepInfo : list) {
                                SleepInfoTable.saveSleepInfo(sleepInfo, App.getLoginUserId());
                            }
                            for (int i = 0; i < dayStrings.length; i++) {
                                DaySummaryHelper.updateFlags(DateUtils.parseDate(dayStrings[i], "yyyy-MM-dd"), false, true);
                            }

                        } else if (CallbackGetData.this.uploadType == 0) {
                            JSONArray uploads = jsonObject.getJSONArray("data");
                            long uploadTime = AppSettings.getInstance().getSportUpdateTime();

                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < uploads.length(); i++) {
                                JSONObject upload = new JSONObject(uploads.get(i).toString());
                                // A record for another username ends the whole thread at once, so
                                // no later records, day flags, stored update time or broadcast
                                // follow for this reply, while records already upserted stay.
                                if (!App.getLoginUserId().equals(upload.getString("username"))) {
                                    return;
                                }
                                SportRecord sr = new SportRecord(upload);
                                // Tracks the newest upload time seen, starting from the stored
                                // value, so the saved time never moves backwards.
                                if (uploadTime < sr.getUploadTime())
                                    uploadTime = sr.getUploadTime();
                                SportInfoDao.upsert(sr);
                                // Only timestamps longer than ten characters give a day, and their
                                // first ten characters are read as yyyy-MM-dd.
                                if (sr.getTimestamp().length() > 10) {
                                    String dayString = sr.getTimestamp().substring(0, 10);
                                    if (sb.indexOf(dayString) == -1)
                                        sb.append(dayString + "xccg");
                                }
                            }

                            String[] dayStrings = sb.toString().split("xccg");
                            for (int i = 0; i < dayStrings.length; i++) {
                                DaySummaryHelper.updateFlags(DateUtils.parseDate(dayStrings[i], "yyyy-MM-dd"), true, false);
                            }

                            AppSettings.getInstance().setSportUpdateTime(uploadTime);
                            // A page of 50 or more records means the server may hold more, so
                            // another sport fetch starts with the newest upload time and a window
                            // from 365 days (31,536,000 seconds) before now to one day (86,400
                            // seconds) after; paging stops at the first page under 50.
                            if(uploads.length()>49){
                                HessianThreadHelper.run(new CallbackGetData(0,(DateUtils.now()/1000)-(365*24*3600),(DateUtils.now()/1000)+(24*3600),uploadTime));
                            }
                        }
                        // Listeners are told after either branch, including when the reply held no
                        // records.
                        Intent intent = new Intent("ACTION_SPORT_DATA_CHANGED");
                        App.getInstance().sendBroadcast(intent);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

        @Override
        public boolean onFail(Callback callback, String status) {
            return true;
        }

    }


    /*-------------------End of HessianThread Classes-----------------------------*/


}
