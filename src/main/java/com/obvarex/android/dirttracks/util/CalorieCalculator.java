/*
 * Estimates the calories spent between two consecutive Location fixes from their mean speed, the
 * time between them, the incline, the body weight and the activity. Cycling goes through a power
 * formula built from the CYCLING constants. Running and walking first get a per-minute rate from
 * runningMet or walkingMet, which is then scaled by time and weight. INVALID returns 0 before
 * either Location is read.
 */
package com.obvarex.android.dirttracks.util;

import android.location.Location;

public class CalorieCalculator {
    public static enum ActivityType {
        CYCLING, RUNNING, WALKING, INVALID
    }

    private static final double MINUTES_PER_SECOND = 1 / 60.0;
    private static final double GRAVITY = 9.81;
    private static final double RUNNING_SPEED_FACTOR = 0.9;
    private static final double CYCLING_GAS_LIBRE = 0.0053;
    private static final double CYCLING_APPARENT_MASS = 6.12;
    private static final double CYCLING_BETA_0 = 7.0;
    private static final double CYCLING_K_F = 0.185;
    private static final double CYCLING_ENERGY_FACTOR = 0.00234192037470726;

    public static double calculateCalories(Location locationFrom, Location locationTo, double incline, double weight, ActivityType activityType) {
        if (activityType == ActivityType.INVALID) {
            return 0;
        }

        // Check incline is a non-negative fraction
        if (incline < 0) {
            incline = 0;
        }

        double speed = (locationFrom.getSpeed() + locationTo.getSpeed()) / 2.0;
        // Fixes given out of order produce a negative time delta and so a negative result; nothing
        // rejects that.
        long timeDelta = locationTo.getTime() - locationFrom.getTime();
        double timeMinutes = (timeDelta * 0.001) * MINUTES_PER_SECOND;
        if (activityType == ActivityType.CYCLING) {
            double power = (GRAVITY * weight * speed * (incline + CYCLING_GAS_LIBRE) + speed * speed * speed * CYCLING_K_F) * CYCLING_APPARENT_MASS * 1.8 / weight + CYCLING_BETA_0;
            return power * timeMinutes * weight * CYCLING_ENERGY_FACTOR;
        }
        else {
            // Any type other than CYCLING or RUNNING, which here means WALKING, takes the walking
            // formula.
            double met = (activityType == ActivityType.RUNNING) ? runningMet(speed, incline) : walkingMet(speed, incline);
            return met * timeMinutes * weight * 0.001 * 5;
        }
    }

    private static double runningMet(double speed, double incline) {
        // Dividing by MINUTES_PER_SECOND multiplies by 60, turning m/s into m/min. For example, 3
        // m/s on flat ground gives 180 * 0.2 + 3.5 = 39.5, and the caller then returns 39.5 * 0.5
        // min * 70 kg * 0.001 * 5 ≈ 6.91.
        double speedInMetersPerMin = speed / MINUTES_PER_SECOND;
        return speedInMetersPerMin * 0.2 + speedInMetersPerMin * RUNNING_SPEED_FACTOR * incline + 3.5;
    }

    private static double walkingMet(double speed, double incline) {
        double speedInMetersPerMin = speed / MINUTES_PER_SECOND;
        return speedInMetersPerMin * 0.1 + speedInMetersPerMin * 1.8 * incline + 3.5;
    }
}
