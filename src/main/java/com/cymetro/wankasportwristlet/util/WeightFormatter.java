/*
 * Converts and formats weights given in kilograms into the unit chosen in AppSettings: jin, kg or
 * lb. The static unit is read from settings when the class loads. setUnit stores a new unit in
 * settings and in that cached field. The format and convert methods then use the cached unit. Each
 * enum value carries the radio-button id used to select it and supplies its own conversion and
 * label.
 */
package com.cymetro.wankasportwristlet.util;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;

public class WeightFormatter {
    /**
     * If reading the setting throws, getUnit falls back to kilograms.
     */
    private static WeightUnit unit = getUnit();

    public static void setUnit(WeightUnit unit) {
        AppSettings.getInstance().setScalesUnit(unit);
        WeightFormatter.unit = unit;
    }

    public static WeightUnit getUnit() {
        WeightUnit u;
        try {
            u = AppSettings.getInstance().getScalesUnit();
        } catch (Exception e) {
            u = WeightUnit.UNIT_KG;
        }
        return u;
    }

    public enum WeightUnit {
        UNIT_JIN(R.id.rb_unit_jin) {
            @Override
            public double convert(double kg, int digits) {
                return toJin(kg, digits);
            }

            @Override
            public String getUnitLabel() {
                return App.getInstance().getStringSafe(R.string.unit_jin);
            }
        },
        UNIT_KG(R.id.rb_unit_kg) {
            @Override
            public double convert(double kg, int digits) {
                return toKg(kg, digits);
            }

            @Override
            public String getUnitLabel() {
                return App.getInstance().getStringSafe(R.string.unit_kg);
            }
        },
        UNIT_LB(R.id.rb_unit_lb) {
            @Override
            public double convert(double kg, int digits) {
                // digits is ignored here, and kg is narrowed to float before conversion.
                return UnitUtils.kgToLb((float) kg);
            }

            @Override
            public String getUnitLabel() {
                return App.getInstance().getStringSafe(R.string.unit_lb);
            }
        };

        private int resId;

        WeightUnit(int res) {
            resId = res;
        }

        public int getResId() {
            return resId;
        }

        public abstract double convert(double kg, int digits);

        public abstract String getUnitLabel();
    }

    public static String formatWeight(double kg) {
        return formatWeight(kg, 1);
    }

    public static String formatWeight(double kg, int digits) {
        // Uses the default locale, so some locales print a decimal comma. For example, jin with
        // digits 1 for 60.25 kg formats the rounded value of 120.5.
        return String.format("%." + digits + "f", unit.convert(kg, digits));
    }

    public static double convertWeight(double kg) {
        return convertWeight(kg, 1);
    }

    public static double convertWeight(double kg, int digits) {
        return unit.convert(kg, digits);
    }

    public static String getUnitLabel() {
        // The literal label is kept if the unit's label lookup throws.
        String unitLabel = "公斤";
        try {
            unitLabel = unit.getUnitLabel();
        } catch (Exception e) {
        }
        return unitLabel;
    }

    // conversion
    static double toJin(double kg, int digits) {
        // One kilogram is two jin, and the doubled value is rounded to digits places by MathUtils.
        return MathUtils.roundDouble(2 * kg, digits);
    }

    static double toKg(double kg, int digits) {
        // Kilograms are truncated rather than rounded.
        return MathUtils.truncateDouble(kg, digits);
    }
}
