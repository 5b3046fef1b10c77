package com.cymetro.wankasportwristlet.api.qq.report;

import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.api.base.RequestParams;
import com.cymetro.wankasportwristlet.model.SleepInfo;
import com.cymetro.wankasportwristlet.model.SleepRecord;
import com.cymetro.wankasportwristlet.util.DateUtils;

/**
 * QQ 健康睡眠上报
 */
public class QqSleepReport extends QqReportRequest {


    private Integer endTime;//	end_time	int	是	起床时间(秒)
    private Integer startTime;//	start_time	int	是	入睡时间(秒)
    private Integer totalTime;//	total_time	int	是	总睡眠时长(分)
    private Integer lightSleep;//	light_sleep	int	是	浅睡时长(分)
    private Integer deepSleep;//	deep_sleep	int	是	深睡时长(分)
    private Integer awakeTime;//	awake_time	int	是	清醒时长(分)
    private Integer goal;//	goal	int	是	每日睡眠目标(分钟)
    private String detail;//	detail	string	是	详细睡眠信息

    private Integer sleepQuality;//	sleep_quality	int	否	该睡眠时段内的睡眠质量（1-优秀，2-一般，3-较差）
    private Integer heartRate;//	heart_rate	int	否	该睡眠时段内的平均心率（bpm）
    private Integer snore;//	snore	int	否	该睡眠时段内的打呼噜时长（分）

    public QqSleepReport() {
        super(AppConfig.getQqOpenApiUrl() + "/v3/health/report_sleep");
    }

    public QqSleepReport(SleepRecord model) {
        this();
        this.endTime = (int) (DateUtils.parseMillis(model.getEndTimeText()) / 1000);
        this.startTime = (int) (DateUtils.parseMillis(model.getStartTimeText()) / 1000);
        this.totalTime = model.getTotalSleepTime() / 60;
        this.lightSleep = model.getLightSleepTime() / 60;
        this.deepSleep = model.getDeepSleepTime() / 60;
        this.awakeTime = model.getAwakeTime() / 60;

        StringBuilder sb = new StringBuilder();
        for (SleepInfo info : model.getItems()) {
            long time = info.getTimeSeconds();

            int state;
            switch (info.getSleepType()) {
                case 3://深睡
                    state = 3;
                    break;
                case 0://浅睡
                case 2://浅睡
                    state = 2;
                    break;
                default:  //醒着
                    state = 1;
                    break;
            }

            if (sb.length() != 0) {
                sb.append(',');
            }
            sb.append('[').append(time).append(',').append(state).append(']');
        }
        this.detail = sb.toString();
    }

    @Override
    protected RequestParams buildParams() {
        return super.buildParams()
                .put("end_time", endTime)//	end_time	int	是	起床时间(秒)
                .put("start_time", startTime)//	start_time	int	是	入睡时间(秒)
                .put("total_time", totalTime)//	total_time	int	是	总睡眠时长(分)
                .put("light_sleep", lightSleep)//	light_sleep	int	是	浅睡时长(分)
                .put("deep_sleep", deepSleep)//	deep_sleep	int	是	深睡时长(分)
                .put("awake_time", awakeTime)//	awake_time	int	是	清醒时长(分)
                .put("goal", goal)//	goal	int	是	每日睡眠目标(分钟)
                .put("detail", detail)//	detail	string	是	详细睡眠信息
                .put("sleep_quality", sleepQuality)//	sleep_quality	int	否	该睡眠时段内的睡眠质量（1-优秀，2-一般，3-较差）
                .put("heart_rate", heartRate)//	heart_rate	int	否	该睡眠时段内的平均心率（bpm）
                .put("snore", snore);//	snore	int	否	该睡眠时段内的打呼噜时长（分）
    }
}
