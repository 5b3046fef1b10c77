/*
 * Estimates calories burned from speed, time, body weight and a sport type. The three-argument
 * overload reads the weight from the current user's info and passes it on.
 */
package com.cymetro.wankasportwristlet.util;

import com.cymetro.wankasportwristlet.App;

/**
 * 根据跑步速度和时间 计算消耗的卡路里
 */
public class CalorieCalculator {

    public static double calculateCalories(double speed, double time, int sportType) {
        return calculateCalories(App.getInstance().getUserInfo().getWeight(), speed, time, sportType);
    }

    public static double calculateCalories(double weight, double speed, double time, int sportType) {
        // Speeds of 6 or below always give 0.
        if (speed <= 6) {
            return 0;
        }
        double calorie = 0;
        // Only types 1, 3 and 2 are handled; any other type leaves the result at 0.
        switch (sportType) {
            case 1:
            case 3:
                // For weight 60, speed 10, time 3600 and type 1: (3.5 + 2 + 0.09) / 3.5 * 60 * 1 *
                // 1000 gives about 95828.6.
                calorie = (3.5 + 0.2 * speed + 0.01 * speed * 0.9) / 3.5 * weight * time / 3600 * 1000;
                break;
            case 2:
                // With the same inputs, type 2 gives (3.5 + 1 + 0.18) / 3.5 * 60 * 1000, about
                // 80228.6.
                calorie = (3.5 + 0.1 * speed + 0.01 * speed * 1.8) / 3.5 * weight * time / 3600 * 1000;
                break;
        }
        return calorie;
    }
}
