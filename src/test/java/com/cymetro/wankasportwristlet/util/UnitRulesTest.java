/*
 * Pins exact results for weight conversions, the scale's display unit, calories and step length.
 * The unit test leaves the unit set through WeightFormatter and reads it back from AppSettings.
 * The calorie test writes the app user's weight, so both tests change shared app state.
 */
package com.cymetro.wankasportwristlet.util;

import static org.junit.Assert.assertEquals;

import com.cymetro.wankasportwristlet.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Units, calories and step length: the rules behind the weights, distances and calories the app shows. */
@RunWith(RobolectricTestRunner.class)
public class UnitRulesTest {

    @Test
    public void poundsAndKilogramsConvertInTenths() {
        // 1000 tenths of a pound is 100 lb, which comes back as 45.4 kg to one decimal.
        assertEquals(45.4f, UnitUtils.lbToKg(1000), 0.0001f);
        assertEquals(100.0f, UnitUtils.kgToLb(45.4f), 0.0001f);
    }

    @Test
    public void theChosenScaleUnitConvertsKilograms() {
        WeightFormatter.setUnit(WeightFormatter.WeightUnit.UNIT_JIN);
        assertEquals(140.5, WeightFormatter.convertWeight(70.25), 1e-9); // rounded
        WeightFormatter.setUnit(WeightFormatter.WeightUnit.UNIT_KG);
        assertEquals(70.2, WeightFormatter.convertWeight(70.29), 1e-9); // truncated
        WeightFormatter.setUnit(WeightFormatter.WeightUnit.UNIT_LB);
        assertEquals(100.0, WeightFormatter.convertWeight(45.4), 1e-4);
        assertEquals(WeightFormatter.WeightUnit.UNIT_LB, AppSettings.getInstance().getScalesUnit());
    }

    @Test
    public void caloriesFollowSpeedTypeAndTheUsersWeight() {
        assertEquals(0, CalorieCalculator.calculateCalories(60, 6, 3600, 1), 0);
        assertEquals(0, CalorieCalculator.calculateCalories(60, 10, 3600, 4), 0);
        // Worked: (3.5 + 2 + 0.09) / 3.5 = 1.5971…, times 60 × 1000 gives about 95828.57; types 1
        // and 3 both give it.
        double run = (3.5 + 0.2 * 10 + 0.01 * 10 * 0.9) / 3.5 * 60 * 1000;
        assertEquals(run, CalorieCalculator.calculateCalories(60, 10, 3600, 1), 1e-6);
        assertEquals(run, CalorieCalculator.calculateCalories(60, 10, 3600, 3), 1e-6);
        // Type 2 uses 0.1 × speed and 1.8 instead: (3.5 + 1 + 0.18) / 3.5 × 60000 ≈ 80228.57.
        double ride = (3.5 + 0.1 * 10 + 0.01 * 10 * 1.8) / 3.5 * 60 * 1000;
        assertEquals(ride, CalorieCalculator.calculateCalories(60, 10, 3600, 2), 1e-6);
        // the guest, whose weight nobody entered, counts as 50 kg
        assertEquals(CalorieCalculator.calculateCalories(50, 10, 3600, 1), CalorieCalculator.calculateCalories(10, 3600, 1), 1e-6);
        // Once the app user's weight is 60, the overload without a weight gives the same value as
        // passing 60.
        App.getInstance().getUserInfo().setWeight(60);
        assertEquals(run, CalorieCalculator.calculateCalories(10, 3600, 1), 1e-6);
    }

    @Test
    public void stepLengthFollowsAgeHeightAndGender() {
        assertEquals(54, StepLengthCalc.calcStepLength(30, 170, 0));
        // Integer arithmetic at each step: 150/14 = 10, (150 − 10)/2 = 70, 5645/326 = 17, 70 − 17
        // = 53, 90·95/100 = 85, 85·53/100 = 45.
        assertEquals(90 * 95 / 100 * ((150 - 150 / 14) / 2 - (15000 - 9355) / 326) / 100,
                StepLengthCalc.calcStepLength(15, 150, 1));
    }
}
