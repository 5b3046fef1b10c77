/*
 * Keeps one greenDAO DaySummary row per user and date, caching that day's sport and sleep totals.
 * Callers flag a day as stale with updateFlags. calculateAll later finds flagged rows, recomputes
 * them through calculateSport or calculateSleep from the sport and sleep tables, clears the flags
 * and saves. loadSummaries reads the cached rows for display.
 */
package com.cymetro.wankasportwristlet.sql.dao;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.model.DaySportData;
import com.cymetro.wankasportwristlet.model.SleepRecord;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;
import com.cymetro.wankasportwristlet.sql.greendao.DaySummary;
import com.cymetro.wankasportwristlet.sql.greendao.DaySummaryDao;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;

import java.util.Date;
import java.util.List;

public class DaySummaryHelper {
    public static DaySummaryDao getDao() {
        return DeliverDatabase.getDaoSession().getDaySummaryDao();
    }

    public static DaySummary getSummary(Date date) {
        List<DaySummary> summaryList = getDao().queryBuilder().where(
                DaySummaryDao.Properties.UserId.eq(App.getLoginUserId()),
                DaySummaryDao.Properties.Date.eq(date)
        ).list();
        // When no row exists, the fresh summary returned is not yet persisted; its id is null. It
        // is only written when a caller passes it to saveSummary.
        return summaryList.size() > 0 ? summaryList.get(0) : newSummary(date);
    }

    public static DaySummary newSummary(Date date) {
        // A new summary has every metric at 0 and both update flags false.
        return new DaySummary(null, App.getLoginUserId(), date, 0, 0,
                0, 0, 0, 0, 0, 0, false, false);
    }

    public static long saveSummary(DaySummary summary) {
        // A null id inserts a new row, and an existing id replaces that row.
        return getDao().insertOrReplace(summary);
    }

    public static void updateFlags(Date date,boolean sport,boolean sleep){
        DaySummary summary = getSummary(date);

        boolean save = false;
        // Flags are only ever raised here, never cleared. The row is written only when at least
        // one flag actually flips from false to true, so repeated calls for an already-flagged day
        // cost a query but no write.
        if(sport && !summary.getNeedUpdateSport()){
            summary.setNeedUpdateSport(true);
            save = true;
        }
        if(sleep && !summary.getNeedUpdateSleep()){
            summary.setNeedUpdateSleep(true);
            save = true;
        }
        if(save){
            saveSummary(summary);
        }
    }

    /**
     * 加载天的汇总信息
     *
     * @param max     最多返回多少条，-1代表全部
     * @param reverse 倒序
     * @return 汇总信息　
     */
    public static List<DaySummary> loadSummaries(int max, boolean reverse) {
        // The upper bound of today excludes rows for future dates. A negative max, such as -1,
        // skips the limit.
        de.greenrobot.dao.query.QueryBuilder<DaySummary> builder = getDao().queryBuilder().where(
                DaySummaryDao.Properties.UserId.eq(App.getLoginUserId()),
                DaySummaryDao.Properties.Date.le(new Date()));
        if (reverse) {
            builder.orderDesc(DaySummaryDao.Properties.Date);
        } else {
            builder.orderAsc(DaySummaryDao.Properties.Date);
        }
        if (max >= 0) {
            builder.limit(max);
        }
        return builder.list();
    }

    public static void calculateAll() {
        long currentTimeMillis = System.currentTimeMillis();
        List<DaySummary> list = getDao().queryBuilder().where(
                DaySummaryDao.Properties.UserId.eq(App.getLoginUserId()),
                DaySummaryDao.Properties.NeedUpdateSport.eq(true)
        ).list();
        for (DaySummary daySummary : list) {
            calculateSport(daySummary);
            LogHelper.wGps("计算运动：", DateUtils.formatDateTime(daySummary.getDate()));
        }

        // Re-queried after the sport pass, so a day flagged for both sport and sleep is loaded and
        // saved once in each pass.
        list = getDao().queryBuilder().where(
                DaySummaryDao.Properties.UserId.eq(App.getLoginUserId()),
                DaySummaryDao.Properties.NeedUpdateSleep.eq(true)
        ).list();
        for (DaySummary daySummary : list) {
            calculateSleep(daySummary);
            LogHelper.wGps("计算睡眠：", DateUtils.formatDateTime(daySummary.getDate()));
        }

        LogHelper.wGps("生成一天概要数据耗时：", DateUtils.formatElapsed(currentTimeMillis));
    }

    public static void calculateSleep(DaySummary summary){
        int[] ymd = DateUtils.toYmd(summary.getDate());
        // Year, month and day are narrowed to bytes as year-2000, month+1 and day. For example,
        // ymd {2016, 2, 5} becomes (16, 3, 5).
        SleepRecord record = SleepInfoTable.getDaySleep((byte)(ymd[0] - 2000),
                (byte)(ymd[1]+1),
                (byte)ymd[2]);

        summary.setSleepDeepDuration(record.getDeepSleepTime());
        summary.setSleepShallowDuration(record.getLightSleepTime());
        summary.setSleepWakeupDuration(record.getAwakeTime());
        summary.setSleepWakeupTimes(record.countAwakeEvents());
        summary.setNeedUpdateSleep(false);
        saveSummary(summary);
    }

    public static void calculateSport(DaySummary summary){
        int[] ymd = DateUtils.toYmd(summary.getDate());
        DaySportData data = SportInfoDao.summaryForDate((byte) (ymd[0]-2000), (byte) (ymd[1]+1), (byte) ymd[2]);
        // The local names are crossed, but the stored values follow the getters: distance comes
        // from getTotalDistance and calorie from getTotalCalories.
        int calorie = data.getTotalDistance();
        int distance = data.getTotalCalories();
        int steps = data.calculateSteps();

        summary.setDistance(calorie);
        summary.setCalorie(distance);
        // Sport duration takes the result of calculateSteps, and sport times takes getTotalSteps.
        summary.setSportDuration(steps);
        summary.setSportTimes(data.getTotalSteps());
        summary.setNeedUpdateSport(false);
        saveSummary(summary);
    }
}
