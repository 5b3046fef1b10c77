/*
 * Maps linearly between the range [min, max] and a fraction. With min 10 and max 20,
 * interpolate(0.5) gives 15 and valueToFraction(15) gives 0.5.
 */
package com.cymetro.wankasportwristlet.util;

@SuppressWarnings("unused")
public class FloatRange {
	private float min;
	private float max;

	public FloatRange() {}
	public FloatRange(float min, float max) {
		this.min = min;
		this.max = max;
	}

	public float interpolate(float fraction) {
		return min + (max - min) * fraction;
	}

	/**
	 * When min equals max, the float division yields NaN or Infinity rather than throwing.
	 */
	public float valueToFraction(float value) {
		return (value - min) / (max - min);
	}

	public void setRange(float min, float max) {
		setMin(min);
		setMax(max);
	}

	public void setMin(float value) {
		min = value;
	}
	public void setMax(float value) {
		max = value;
	}

	public float getMin() {
		return min;
	}

	public float getMax() {
		return max;
	}
}
