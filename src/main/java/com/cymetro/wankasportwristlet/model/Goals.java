/*
 * Holds default activity goals, a 10000-step target plus fixed time values; only the step goal is
 * readable.
 */
package com.cymetro.wankasportwristlet.model;

import java.io.Serializable;

public class Goals implements Serializable {
    private int stepGoal = 10000;
    private final int targetSeconds = 10 * 3600;
    private final int alarmSeconds = 20 * 1000;
    private int idleSeconds = 8 * 3600;

    public int getStepGoal() {
        return stepGoal;
    }
}
