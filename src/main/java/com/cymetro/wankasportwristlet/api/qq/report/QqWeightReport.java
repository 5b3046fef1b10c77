package com.cymetro.wankasportwristlet.api.qq.report;

import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.api.base.RequestParams;
import com.cymetro.wankasportwristlet.api.qq.BodyComposition;
import com.cymetro.wankasportwristlet.model.BodyFatRecord;
import com.cymetro.wankasportwristlet.model.FamilyMember;
import com.cymetro.wankasportwristlet.sql.dao.MemberStore;

/**
 * QQ 健康体重指标上报
 */
public class QqWeightReport extends QqReportRequest {
    private Integer time;//	time	int	是	测量时刻(秒)
    private Float weight;//	weight	float	是	体重(Kg)
    private Float fat;//	脂肪率比例(%)
    private Float bmi;//	身体质量指数(Kg/m^^2)
    private Float muscle;//	muscle_per	float	否	肌肉量比例(%)
    private Float bone;//	bone_mass	float	否	骨量(Kg)
    private Float water;//	water	float	否	水份率比例(%)

    private Integer weightResult;//	weight_result	int	否	体重评估(1-消瘦，2-偏瘦，3-标准，4-超重，5-肥胖
    private Integer fatResult;//	fat_result	int	否	脂肪率评估(1-充血,2-偏瘦,3-标准,4-偏胖）
    private Integer bmiResult;//	bmi_result	int	否	BMI评估(1-消瘦，2-偏瘦，3-标准，4-超重，5-肥胖)。注意：根据公式计算）
    private Integer muscleResult;//	muscle_result	int	否	肌肉评估(1-不足，2-正常，3-发达)
    private Integer boneResult;//	bone_result	int	否	骨量评估(1-缺乏，2-正常)
    private Integer waterResult;//	water_result	int	否	水份评估(1-不足，2-正常，3-充足)

    public QqWeightReport() {
        super(AppConfig.getQqOpenApiUrl() + "/v3/health/report_weight");
    }

    public QqWeightReport(BodyFatRecord model) {
        this();

        this.time = (int) (model.getTime() / 1000);
        this.weight = (float) model.getWeight();
        this.fat = (float) model.getFat();
        this.bmi = (float) model.getBmi();
        this.muscle = (float) model.getMuscle();
        this.bone = (float) model.getBones();
        this.water = (float) model.getWet();

        FamilyMember member = MemberStore.getMemberByType(model.getOwnerType(), model.getOwner());
        if (member != null) {//通过类型 得到个人资料 取得 等级配置
            BodyComposition.Range evaluator;
            BodyComposition.MetricType t;

            t = BodyComposition.MetricType.WEIGHT;
            evaluator = t.evaluate(member);
            weightResult = evaluator.classify(model.getWeight()).getRank();

            t = BodyComposition.MetricType.FAT;
            evaluator = t.evaluate(member);
            fatResult = evaluator.classify(model.getFat()).getRank();

            t = BodyComposition.MetricType.BMI;
            evaluator = t.evaluate(member);
            bmiResult = evaluator.classify(model.getBmi()).getRank();

            t = BodyComposition.MetricType.MUSCLE;
            evaluator = t.evaluate(member);
            muscleResult = evaluator.classify(model.getMuscle()).getRank();

            t = BodyComposition.MetricType.BONE;
            evaluator = t.evaluate(member);
            boneResult = evaluator.classify(model.getBones()).getRank();

            t = BodyComposition.MetricType.WATER;
            evaluator = t.evaluate(member);
            waterResult = evaluator.classify(model.getWet()).getRank();
        }


    }

    @Override
    protected RequestParams buildParams() {
        return super.buildParams()
                .put("time", time)//	time	int	是	测量时刻(秒)
                .put("weight", weight)//	weight	float	是	体重(Kg)
                .put("weight_result", weightResult)//	weight_result	int	否	体重评估(1-消瘦，2-偏瘦，3-标准，4-超重，5-肥胖
                .put("fat_per", fat)//	脂肪率比例(%)
                .put("fat_result", fatResult)//	fat_result	int	否	脂肪率评估(1-充血,2-偏瘦,3-标准,4-偏胖）
                .put("bmi", bmi)//	身体质量指数(Kg/m^^2)
                .put("bmi_result", bmiResult)//	bmi_result	int	否	BMI评估(1-消瘦，2-偏瘦，3-标准，4-超重，5-肥胖)。注意：根据公式计算）
                .put("muscle_per", muscle);//	muscle_per	float	否	肌肉量比例(%)
    }
}
