/*
 * Keeps one greenDAO GpsDaySummary row per user and date, totalling that day's GPS sport sections.
 * markDone flags a day. calculateAll then recomputes every flagged row from SportSectionDao,
 * clears the flag and saves. loadSummaries reads the rows oldest first.
 */
package com.cymetro.wankasportwristlet.sql.dao;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.model.SportSection;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;
import com.cymetro.wankasportwristlet.sql.greendao.GpsDaySummary;
import com.cymetro.wankasportwristlet.sql.greendao.GpsDaySummaryDao;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;

import java.util.Date;
import java.util.List;

public class GpsDaySummaryHelper {
    public static GpsDaySummaryDao getDao() {
        return DeliverDatabase.getDaoSession().getGpsDaySummaryDao();
    }

    public static GpsDaySummary getSummary(Date date) {
        List<GpsDaySummary> summaryList = getDao().queryBuilder().where(
                GpsDaySummaryDao.Properties.userId.eq(App.getLoginUserId()),
                GpsDaySummaryDao.Properties.date.eq(date)
        ).list();
        // A missing day yields an unsaved summary with a null id and zero totals.
        return summaryList.size() > 0 ? summaryList.get(0) : newSummary(date);
    }

    public static GpsDaySummary newSummary(Date date) {
        return new GpsDaySummary(null, App.getLoginUserId(), date, 0, 0, 0, false);
    }

    public static long saveSummary(GpsDaySummary summary) {
        return getDao().insertOrReplace(summary);
    }

    public static void markDone(Date date,boolean sport){
        GpsDaySummary summary = getSummary(date);

        boolean save = false;
        // This sets needUpdateSport to true, queueing the day for calculateAll. It writes only
        // when the flag was still false, and a false sport argument does nothing.
        if(sport && !summary.getNeedUpdateSport()){
            summary.setNeedUpdateSport(true);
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
     *  @return 汇总信息　
     */
    public static List<GpsDaySummary> loadSummaries(int max) {
        de.greenrobot.dao.query.QueryBuilder<GpsDaySummary> builder = getDao().queryBuilder().where(
                GpsDaySummaryDao.Properties.userId.eq(App.getLoginUserId()),
                GpsDaySummaryDao.Properties.date.le(new Date()));
        // Always ascending by date. Dates after now are excluded, and a negative max returns every
        // row.
        builder.orderAsc(GpsDaySummaryDao.Properties.date);
        if (max >= 0) {
            builder.limit(max);
        }
        return builder.list();
    }

    public static void calculateAll() {
        long currentTimeMillis = System.currentTimeMillis();
        List<GpsDaySummary> list = getDao().queryBuilder().where(
                GpsDaySummaryDao.Properties.userId.eq(App.getLoginUserId()),
                GpsDaySummaryDao.Properties.needUpdateSport.eq(true)
        ).list();
        for (GpsDaySummary daySummary : list) {
            calculateSummary(daySummary);
            LogHelper.wGps("计算运动：", DateUtils.formatDateTime(daySummary.getDate()));
        }
        LogHelper.wGps("生成一天概要数据耗时：", DateUtils.formatElapsed(currentTimeMillis));
    }

    public static void calculateSummary(GpsDaySummary summary){
        int[] ymd = DateUtils.toYmd(summary.getDate());
        // Unlike DaySummaryHelper, the year, month and day go to the lookup unchanged, with no
        // byte narrowing.
        List<SportSection> sportSectionList = SportSectionDao.findByDate(ymd[0], ymd[1], ymd[2]);
        int sportDuration = 0;
        int distance = 0;
        int calorie = 0;
        // Distance sums data1 and duration sums data2. For example, two sections with data1 1200
        // and 800 store a distance of 2000. A day with no sections saves all zeros and still
        // clears the flag.
        for (SportSection sportSection : sportSectionList) {
            distance += sportSection.getData1();
            calorie += sportSection.getCalorie();
            sportDuration += sportSection.getData2();
        }
        summary.setDistance(distance);
        summary.setCalorie(calorie);
        summary.setSportDuration(sportDuration);
        summary.setNeedUpdateSport(false);
        saveSummary(summary);
    }
}
