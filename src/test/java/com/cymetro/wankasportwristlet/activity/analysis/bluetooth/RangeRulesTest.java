/*
 * Checks the scale metrics' range rules against the arrays in RangeTable. RangeClassifier rates a
 * value 0, 1 or 2 against a range with both ends inclusive. RangeCalculator picks a table by
 * metric, age and gender, and scales a weight range to whole-number basal calories. A gender other
 * than 0 or 1 is refused.
 */
package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The scale metrics' normal ranges and the low/normal/high rating against them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the age/gender tables need no app start
public class RangeRulesTest {

    @Test
    public void aValueIsLowBelowNormalWithinBothEndsAndHighAbove() {
        double[] bmi = RangeTable.baseRangeHigh; // 18.5 .. 25
        // 18.4 and 25.1 fall just outside 18.5 and 25, while both ends themselves rate 1, so both
        // bounds are inclusive.
        assertEquals(0, RangeClassifier.classifyValue(bmi, 18.4));
        assertEquals(1, RangeClassifier.classifyValue(bmi, 18.5));
        assertEquals(1, RangeClassifier.classifyValue(bmi, 25));
        assertEquals(2, RangeClassifier.classifyValue(bmi, 25.1));
        // classifyByFlag gives 2 for (7, 30) and 1 for (6, 5).
        assertEquals(2, RangeClassifier.classifyByFlag(7, 30));
        assertEquals(1, RangeClassifier.classifyByFlag(6, 5));
    }

    @Test
    public void ageBandsPickTheirTablesAtTheirEdges() {
        // Age 17 still uses the 17-or-less table and age 18 switches to the 18-to-30 one.
        assertArrayEquals(RangeTable.group0Age17OrLess, RangeCalculator.computeRange(3, 17, 0), 0);
        assertArrayEquals(RangeTable.group0Age18To30, RangeCalculator.computeRange(3, 18, 0), 0);
        assertArrayEquals(RangeTable.group1AgeOver60, RangeCalculator.computeRange(3, 61, 1), 0);
        // For metric 4, age 60 still falls in the 41-to-60 band.
        assertArrayEquals(RangeTable.group2Age41To60, RangeCalculator.computeRange(4, 60, 0), 0);
        assertArrayEquals(RangeTable.extraRange52To58, RangeCalculator.computeRange(4, 70, 1), 0);
        // A metric with no table gives {0, 0} rather than throwing.
        assertArrayEquals(new double[]{0, 0}, RangeCalculator.computeRange(9, 30, 1), 0);
    }

    @Test
    public void basalCaloriesScaleByGenderAndAgeBandAndCutToWholeNumbers() {
        double[] weight = {56.7, 69.3};
        // The same weight range gives different pairs at ages 30 and 31, so an age band edge lies
        // between them; every result is a whole number.
        assertArrayEquals(new double[]{1541, 1733}, RangeCalculator.computeScaledRange(weight, 30, 0), 0);
        assertArrayEquals(new double[]{1482, 1626}, RangeCalculator.computeScaledRange(weight, 31, 0), 0);
        assertArrayEquals(new double[]{1249, 1418}, RangeCalculator.computeScaledRange(weight, 61, 0), 0);
        assertArrayEquals(new double[]{1277, 1461}, RangeCalculator.computeScaledRange(weight, 25, 1), 0);
        // With 45 and 0, the upper bound is exactly 3130.
        assertEquals(3130.0, RangeClassifier.getScaledUpperBound(45, 0), 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aGenderOtherThanZeroOrOneIsRefused() {
        RangeCalculator.computeRange(3, 30, 2);
    }
}
