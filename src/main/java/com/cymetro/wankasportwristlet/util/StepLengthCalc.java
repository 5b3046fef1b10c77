/*
 * Estimates step length in hundredths of a metre from a user's age, height and gender, and
 * converts between steps and metres with it. The constructor copies the user's values, fills zeros
 * with defaults and computes stepDistance once; both conversion methods depend on it.
 * calcStepLength and stepsToDistance log to FileLogger.
 */
package com.cymetro.wankasportwristlet.util;

import com.cymetro.wankasportwristlet.model.UserInfo;

public class StepLengthCalc {

    /**
     * 默认计算中使用的步长（1/100米）
     */
    int stepDistance;

    int age;
    int weight;
    int height;
    int gender;

    public StepLengthCalc(UserInfo userInfo) {
        this.age = userInfo.getAge();
        this.weight = (int) Math.round(userInfo.getWeight());
        this.height = userInfo.getHeight();
        // Only 1 stays as gender 1; any other code is treated as 0 in calcStepLength.
        this.gender = userInfo.getGender() != 1 ? 0 : 1; // 用于计算
        computeStepInterval();
    }

    private void computeStepInterval() {
        // 未设置时使用默认值
        if (age == 0) {
            age = 30;
        }
        if (weight == 0) {
            weight = 60;
        }
        if (height == 0) {
            height = 170;
        }
        stepDistance = calcStepLength(age, height, gender);
    }

    /**
     * 获取步长
     */
    public static int calcStepLength(int age, int height, int gender) {
        //1.根据年龄获取步长。
        int step_dis = 70;         // 步长

        // Integer division buckets age by decade: 10–19 → 90, 20–39 → 100, 40s → 95, 50s → 90, 60s
        // → 85. Under 10, or 70 and above, keeps 70.
        int age_mark = age / 10;
        switch (age_mark) {
            case 1:
                step_dis = 90;
                break;
            case 2:
            case 3:
                step_dis = 100;
                break;
            case 4:
                step_dis = 95;
                break;
            case 5:
                step_dis = 90;
                break;
            case 6:
                step_dis = 85;
                break;
            default:
                break;
        }

        // A non-zero gender takes 95% of the base with integer truncation, so 100 becomes 95.
        if (gender != 0)
            step_dis = step_dis * 95 / 100;

        //2.根据身高对步长进行修正。

        int adjustHeight;    // 修正身高

        // Trace for age 30, height 170, gender 0: base 100, adjustHeight (170-8)/2 = 81,
        // heightOffset (17000-13053)/141 = 27, result 100*(81-27)/100 = 54. With gender 1 the
        // offset is 7645/326 = 23 and the result is 95*58/100 = 55.
        if (height >= 166) {
            adjustHeight = (height - height / 21) / 2;
        } else if (height >= 140 && height < 166) {
            adjustHeight = (height - height / 14) / 2;
        } else {
            adjustHeight = (height - height * 2 / 21) / 2;
        }

        int heightOffset;    // 身高修正量

        if (gender == 0) {
            if (height > 131) {
                heightOffset = (height * 100 - 13053) / 141;
            } else {
                heightOffset = 15;
            }
        } else {
            if (height > 94) {
                heightOffset = (height * 100 - 9355) / 326;
            } else {
                heightOffset = 18;
            }
        }
        // The char cast keeps the low 16 bits as an unsigned value before it widens back to int.
        step_dis = (char) (step_dis * (adjustHeight - heightOffset) / 100);

        FileLogger.write(String.format("init: height %s, step_dis %s \r\n", height, step_dis));

        return step_dis;
    }

    /**
     * 传入距离（米）后转换为步数，sportMode当前未参与计算
     */
    public int distanceToSteps(char sportMode, int distance) {
        // Integer division truncates, so 1000 m at 54 per step gives 100000/54 = 1851 steps.
        int step = distance * 100 / stepDistance;
        return step;
    }

    /**
     * 传入步数后转换为距离（米），四舍五入，sportMode仅用于日志
     */
    public int stepsToDistance(char sportMode, int steps) {
        int dis = 0;
        if (steps == 0) {
            dis = 0;
        } else {
            int a = steps * stepDistance;
            // Rounds half up to whole metres: 1851 steps at 54 is 99954, remainder 54, so the
            // result is 1000 m.
            if (a % 100 >= 50) {
                dis = a / 100 + 1;
            } else {
                dis = a / 100;
            }
            FileLogger.write(String.format("step2Distance: sportMode = %s,distance = %s,steps=%s,stepDisInterval=%s, height = %s\r\n",
                    sportMode, dis, steps,
                    stepDistance, height));
        }
        return dis;
    }


}
