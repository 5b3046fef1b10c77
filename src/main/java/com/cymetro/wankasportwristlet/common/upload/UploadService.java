/*
 * Runs uploads on the IntentService worker thread, one intent at a time, and routes each by its
 * "target" extra. Target 0 runs a batched UploadTask from the uploaders map. Target 1 sends single
 * Qq reports, and target 2 posts step summaries with a WeChat union id. A failed batch sets an
 * AppSettings flag bit and registers a connectivity receiver so NetworkChangeReceiver can retry
 * it; success clears the bit.
 */
package com.cymetro.wankasportwristlet.common.upload;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.api.base.HttpException;
import com.cymetro.wankasportwristlet.api.b.WeChatCallbackHub;
import com.cymetro.wankasportwristlet.api.qq.QqAuthHelper;
import com.cymetro.wankasportwristlet.api.qq.report.QqSleepReport;
import com.cymetro.wankasportwristlet.api.qq.report.QqStepsReport;
import com.cymetro.wankasportwristlet.api.qq.report.QqWeightReport;
import com.cymetro.wankasportwristlet.api.a.StepUploadRequest;
import com.cymetro.wankasportwristlet.model.BodyFatRecord;
import com.cymetro.wankasportwristlet.model.DaySportData;
import com.cymetro.wankasportwristlet.model.SleepRecord;
import com.cymetro.wankasportwristlet.sql.dao.SleepInfoTable;
import com.cymetro.wankasportwristlet.sql.dao.SportInfoDao;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.wankahessian.HessianThreadHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends IntentService {


    /**
     * Keys are the upload types, which also serve as the flag bits and the "type" extra;
     * NetworkChangeReceiver iterates them for retries. Each task instance is shared across intents
     * and keeps its current batch in items.
     */
    static Map<Integer, UploadTask> uploaders = new HashMap<Integer, UploadTask>();

    static {
        uploaders.put(10, new MeasureItemUploader());
        uploaders.put(1, new SportRecordUploader());
        uploaders.put(0, new HeartRecordUploader());
        uploaders.put(2, new DeviceRecordUploader());
    }

    public UploadService() {
        super("upload");
    }

    /**
     * Returns without queuing anything when App.isDefaultUser() is false.
     */
    public static void startTypeUpload(int type) {
        if (!App.isDefaultUser()) {
            LogHelper.pp("未登录，不上传    ");
            return;
        }

        Intent intent = new Intent(App.getInstance(), UploadService.class)
                .putExtra("type", type)
                .putExtra("target", 0);
        App.getInstance().startService(intent);
    }

    /**
     * Target 2 needs a legacy build and a non-empty union id; the HashSet goes in as a
     * Serializable extra and is read back as a Set<Long>.
     */
    public static void uploadByIds(HashSet<Long> ids) {
        if (!App.isLegacyBuild()) return;
        if (TextUtils.isEmpty(WeChatCallbackHub.getUnionId())) return;

        Intent intent = new Intent(App.getInstance(), UploadService.class)
                .putExtra("target", 2)
                .putExtra("data", ids);
        App.getInstance().startService(intent);
    }

    /**
     * Target 1 needs a legacy build, a valid Qq session and non-null data; BodyFatRecord data is
     * also checked against its owner fields.
     */
    public static void startSerializableUpload(int type, Serializable data) {
        if (!App.isLegacyBuild()) return;
        if (!QqAuthHelper.getClient().isSessionValid()) return;
        if (data == null) return;
        if (data instanceof BodyFatRecord) {
            BodyFatRecord rec = (BodyFatRecord) data;
            if (rec.getOwnerType() != 0 || rec.getOwner() != Integer.valueOf(App.getLoginUserId()))
                return;
        }

        Intent intent = new Intent(App.getInstance(), UploadService.class)
                .putExtra("target", 1)
                .putExtra("type", type)
                .putExtra("data", data);
        App.getInstance().startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing target or type defaults to 0; a type with no uploader gives null, which
        // uploadTask ignores.
        int target = intent.getIntExtra("target", 0);
        switch (target) {
            case 0:
                UploadTask uploader = uploaders.get(intent.getIntExtra("type", 0));
                uploadTask(uploader);
                break;
            case 1:
                dispatchUpload(intent.getSerializableExtra("data"), intent.getIntExtra("type", 0));
                break;
            case 2:
                sendItemTimes((Set<Long>) intent.getSerializableExtra("data"));
                break;
        }
    }

    private void sendItemTimes(Set<Long> ids) {
        for (Long e : ids) {
            try {
                // Each id is a timestamp for one day's step summary; the end time goes from millis
                // to seconds, e.g. 1,700,000,000,000 becomes 1,700,000,000.
                DaySportData data = SportInfoDao.summaryForTimestamp(e.longValue());
                int time = (int) (DateUtils.parseMillis(data.getEndTime()) / 1000);
                StepUploadRequest r = new StepUploadRequest(time, data.getTotalSteps(), WeChatCallbackHub.getUnionId());
                r.execute();
            } catch (HttpException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Types 0 and 1 expect a Set<Long> of timestamps, type 10 a single BodyFatRecord; other types
     * do nothing.
     */
    private void dispatchUpload(Serializable data, int type) {
        switch (type) {
            case 0: {
                for (Long time : (Set<Long>) data) {
                    try {
                        DaySportData spdata = SportInfoDao.summaryForTimestamp(time);
                        QqStepsReport r = new QqStepsReport(spdata);
                        r.execute();
                    } catch (HttpException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 1: {
                for (Long time : (Set<Long>) data) {
                    try {
                        SleepRecord info = SleepInfoTable.getDaySleepByTime(time);
                        // Days without sleep items are not reported.
                        if (info.getItems().size() > 0) {
                            QqSleepReport r = new QqSleepReport(info);
                            r.execute();
                        }
                    } catch (HttpException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 10: {
                try {
                    QqWeightReport r = new QqWeightReport((BodyFatRecord) data);
                    r.execute();
                } catch (HttpException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.life();
    }

    /**
     * Loads one batch and stores it in the shared task so that requestUpload and markUploaded see
     * the same rows. A result found in failStringMap sets the flag bit and registers for a retry.
     * Otherwise the rows are marked uploaded, and a full batch recurses: HeartRecordUploader
     * loading 100 rows runs again, while 40 rows stops and clears the bit.
     */
    private void uploadTask(UploadTask uploader) {
        if (uploader == null) return;
        List data = uploader.loadPendingItems();
        uploader.setItems(data);
        LogHelper.pp("上传数据", "type=" + uploader.getType(), "list.size()=" + (data == null ? 0 : data.size()), "list=" + data);
        String result = null;
        if (data != null && data.size() > 0) {
            try {
                // Any exception leaves result null, and null is then looked up in failStringMap
                // like any other reply.
                result = uploader.requestUpload();
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogHelper.pp("上传数据结果", "type=" + uploader.getType(), "result=" + result);
            if (HessianThreadHelper.failStringMap.get(result) == null) {
                long time = 0L;
                try {
                    JSONObject o = new JSONObject(result);
                    time = o.getLong("uploadTime");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                uploader.markUploaded(time);
                if (data.size() >= uploader.getLimit()) { //如果这批数据达到上限，则再次检查一下
                    uploadTask(uploader);
                } else {
                    AppSettings.getInstance().clearUploadFlagBit(uploader.getType());
                }
            } else {
                AppSettings.getInstance().setUploadFlagBit(uploader.getType());
                App.getInstance().registerConnectivityReceiver();
            }
        } else {
            // With nothing pending the bit is cleared, so a retry with no work stops here.
            AppSettings.getInstance().clearUploadFlagBit(uploader.getType());
        }

        // Empties the batch list after each pass so the shared task does not carry rows into the
        // next intent.
        if (uploader.getItems() != null) {
            uploader.getItems().clear();
        }
    }

}
