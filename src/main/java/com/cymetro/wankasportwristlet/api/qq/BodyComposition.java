/*
 * Gives reference ranges for body-composition metrics and grades a measured value against them.
 * Each MetricType constant computes a Range from age, height, a male flag and weight, some by
 * formula and some from tables picked by sex and age or weight through ThresholdLookup. evaluate
 * feeds in a FamilyMember, and Range.classify turns a value into a Level.
 */
package com.cymetro.wankasportwristlet.api.qq;

import com.cymetro.wankasportwristlet.model.FamilyMember;
import com.cymetro.wankasportwristlet.util.ThresholdLookup;

import java.util.Map;

public class BodyComposition {
    /**
     * Bounds are plain fields with no check that low is at most high; the no-argument constructor
     * leaves both at 0.0.
     */
    public static class Range {
        /**
         * 包含边界
         */
        double low;

        /**
         * 包含边界
         */
        double high;

        public Range() {
        }

        public Range(double low, double high) {
            this.low = low;
            this.high = high;
        }

        public Level classify(double value) {
            // Non-positive values count as missing. With Range(18.5, 25.0): 0 gives NONE, 18.4
            // gives LOW, 18.5 and 25.0 give NORMAL since both ends are inclusive, and 25.1 gives
            // HIGH.
            return value <= 0 ? Level.NONE : value < low ? Level.LOW : value <= high ? Level.NORMAL : Level.HIGH;
        }
    }

    /**
     * 评级
     */
    public static enum Level {
        /**
         * rank orders the grades from 0 for NONE up to 3 for HIGH.
         */
        NONE(0), LOW(1), NORMAL(2), HIGH(3);

        public int getRank() {
            return rank;
        }

        int rank;

        Level(int rank) {
            this.rank = rank;
        }
    }


    public static enum MetricType {
        WEIGHT {
            @Override
            public Range compute(int age, double height, boolean sex, double weight) {
                // Height-based formula, subtracting 80 with the male flag and 70 otherwise. A
                // height of 180 with the male flag gives (180 - 80) * 0.6 = 60, so the range is 54
                // to 66; a height of 160 without it gives 54, so the range is 48.6 to 59.4.
                double roundedWeight = (height - (sex ? 80 : 70)) * 0.6;

                return new Range(roundedWeight * 0.9, roundedWeight * 1.1);
            }
        },

        BMI {
            @Override
            public Range compute(int age, double height, boolean sex, double weight) {
                return new Range(18.5, 25.0);
            }
        },

        /**
         * 脂肪：参考体脂率
         */
        FAT {
            // The tables are listed in genderKeys order, true first, then false. Each pairs the
            // four age keys with five ranges, one more than the keys.
            final Map<Boolean, ThresholdLookup<Integer, Range>> bodyFatTable = ThresholdLookup.toMap(
                    Constants.genderKeys,
                    new ThresholdLookup<>(Constants.ageKeys, new Range[]{
                            new Range(12.1, 17.0),
                            new Range(12.5, 18.0),
                            new Range(13.1, 18.4),
                            new Range(13.5, 19.0),
                            new Range(14.1, 19.4),
                    }),
                    new ThresholdLookup<>(Constants.ageKeys, new Range[]{
                            new Range(15.1, 22.0),
                            new Range(15.5, 23.0),
                            new Range(16.1, 23.4),
                            new Range(16.5, 24.0),
                            new Range(17.1, 24.4),
                    }));

            @Override
            public Range compute(int age, double height, boolean sex, double weight) {
                // Weight and height are ignored; only sex and age pick the range.
                return bodyFatTable.get(sex).lookup(age);
            }
        },

        /**
         * 热量 ：参考每日热量
         */
        CALORIE {
            // Two age bounds with three values per table, for both the ratio and the offset.
            final Integer[] ageBounds = new Integer[]{31, 61};

            final Map<Boolean, ThresholdLookup<Integer, Double>> ratios = ThresholdLookup.toMap(Constants.genderKeys,
                    new ThresholdLookup<>(ageBounds, new Double[]{15.2, 11.5, 13.4}),
                    new ThresholdLookup<>(ageBounds, new Double[]{14.6, 8.6, 10.4}));

            final Map<Boolean, ThresholdLookup<Integer, Double>> offsets = ThresholdLookup.toMap(Constants.genderKeys,
                    new ThresholdLookup<>(ageBounds, new Double[]{680.0, 830.0, 490.0}),
                    new ThresholdLookup<>(ageBounds, new Double[]{450.0, 830.0, 600.0}));

            @Override
            public Range compute(int age, double height, boolean sex, double weight) {
                // Reuses the WEIGHT range and maps each end linearly. If the lookup yields ratio
                // 15.2 and offset 680, a range of 54 to 66 becomes 54 * 15.2 + 680 = 1500.8 up to
                // 66 * 15.2 + 680 = 1683.2.
                Range weightRange = WEIGHT.compute(age, height, sex, weight);

                double ratio = ratios.get(sex).lookup(age);
                double offset = offsets.get(sex).lookup(age);

                return new Range(weightRange.low * ratio + offset, weightRange.high * ratio + offset);
            }
        },

        /**
         * 水分：参考体水分
         */
        WATER {
            // Like FAT, a table per sex over the shared age keys, so only age and sex matter.
            final Map<Boolean, ThresholdLookup<Integer, Range>> waterTable = ThresholdLookup.toMap(Constants.genderKeys,
                    new ThresholdLookup<>(Constants.ageKeys, new Range[]{
                                    new Range(57, 62),
                                    new Range(56.5, 61.5),
                                    new Range(56, 61),
                                    new Range(55.5, 60.5),
                                    new Range(55, 60),
                            }),
                    new ThresholdLookup<>(Constants.ageKeys, new Range[]{
                                    new Range(54, 60),
                                    new Range(53.5, 59.5),
                                    new Range(53, 59),
                                    new Range(52.5, 58.5),
                                    new Range(52, 58),
                            })
            );

            @Override
            public Range compute(int age, double height, boolean sex, double weight) {
                return waterTable.get(sex).lookup(age);

            }
        },

        /**
         * 肌肉：参考肌肉率
         */
        MUSCLE {
            // One fixed range per sex, with no dependence on age, height or weight.
            final Map<Boolean, Range> muscleTable = ThresholdLookup.toMap(Constants.genderKeys,
                    new Range(0.1, 46),
                    new Range(0.1, 44));

            @Override
            public Range compute(int age, double height, boolean sex, double weight) {
                return muscleTable.get(sex);
            }
        },


        /**
         * 骨量：参考骨量
         */
        BONE {
            // Keyed on weight rather than age, with two thresholds and three ranges per sex;
            // height and age are ignored.
            final Map<Boolean, ThresholdLookup<Double, Range>> boneTable = ThresholdLookup.toMap(Constants.genderKeys,
                    new ThresholdLookup<>(new Double[]{60.0001, 75.0001},
                            new Range[]{new Range(0.5, 4.5),
                                    new Range(0.5, 6.0),
                                    new Range(0.5, 7.5)}),
                    new ThresholdLookup<>(new Double[]{45.0001, 60.0001},
                            new Range[]{new Range(0.5, 3.0),
                                    new Range(0.5, 4.2),
                                    new Range(0.5, 6.5)})
            );

            @Override
            public Range compute(int age, double height, boolean sex, double weight) {

                return boneTable.get(sex).lookup(weight);

            }
        },

        VISCERAL_FAT {
            @Override
            public Range compute(int age, double height, boolean sex, double weight) {
                // The same fixed range for every member.
                return new Range(9, 14);
            }
        };

        private static class Constants {
            /**
             * Shared by several constants, so the FAT and WATER tables use the same four age keys
             * and the same sex order.
             */
            public static final Boolean[] genderKeys = new Boolean[]{true, false};
            public static final Integer[] ageKeys = new Integer[]{18, 31, 41, 61};
        }

        /**
         * 评估
         */
        public Range evaluate(FamilyMember member) {
            // A gender of 0 becomes the male flag true; any other value gives false.
            return compute(member.getAge(), member.getHeight(), member.getGender() == 0, member.getWeight());
        }

        /**
         * 评估
         */
        public abstract Range compute(int age, double height, boolean isMale, double weight);
    }
}
