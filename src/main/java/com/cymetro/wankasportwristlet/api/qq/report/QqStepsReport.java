package com.cymetro.wankasportwristlet.api.qq.report;

import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.api.base.RequestParams;
import com.cymetro.wankasportwristlet.model.DaySportData;
import com.cymetro.wankasportwristlet.util.DateUtils;

/**
 * QQ 健康运动步数上报
 */
public class QqStepsReport extends QqReportRequest {
    private Integer time;//	time	int	是	步数时刻(秒)
    private Integer distance;//	distance	int	是	走路距离(米)
    private Integer steps;//	steps	int	是	总步数
    private Integer duration;//	duration	int	是	活动时长(分钟)
    private Integer calories;//	calories	int	是	消耗能量(大卡)

    private Integer reserved;
    private Integer target;//	target	int	否	每日运动目标
    private Integer achieve;//	achieve	int	否	是否达成目标

    public QqStepsReport() {
        super(AppConfig.getQqOpenApiUrl() + "/v3/health/report_steps");
    }


    public QqStepsReport(DaySportData model) {
        this();
        this.time = (int) (DateUtils.parseMillis(model.getEndTime()) / 1000);
        this.distance = model.getTotalDistance();
        this.steps = model.getTotalSteps();
        this.duration = model.calculateSteps();
        this.calories = model.getTotalCalories() / 1000;
    }

    @Override
    protected RequestParams buildParams() {
        return super.buildParams()
                .put("time", time)//	time	int	是	步数时刻(秒)
                .put("distance", distance)//	distance	int	是	走路距离(米)
                .put("steps", steps)//	steps	int	是	总步数
                .put("duration", duration)//	duration	int	是	活动时长(分钟)
                .put("calories", calories)//	calories	int	是	消耗能量(大卡)
                .put("achieve", achieve)//	achieve	int	否	是否达成目标
                .put("target", target)//	target	int	否	每日运动目标
                .put("", reserved);
    }
}
