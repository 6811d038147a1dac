/*
 * Feeds hand-made GPS fixes into TripStatsTracker and checks the combined distance, time and
 * speeds it derives. It also covers how a too-near fix and a pause marker are handled. It then
 * checks CalorieCalculator's results for each activity type. Expected distances are built with
 * Location.distanceTo on the same fixes, so they match the tracker's geometry within half a metre.
 */
package com.obvarex.android.dirttracks.stats;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.obvarex.android.dirttracks.util.CalorieCalculator;
import com.obvarex.android.dirttracks.util.CalorieCalculator.ActivityType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripStatsTrackerTest {

    private static final long START = 1500000000000L;

    static Location fix(double lat, double lng, float speed, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setTime(time);
        return location;
    }

    @Test
    public void aRunOfFixesGivesDistanceTimeAndSpeed() {
        TripStatsTracker tracker = new TripStatsTracker(START);
        Location[] fixes = new Location[5];
        for (int i = 0; i < fixes.length; i++) {
            // Consecutive fixes are 0.0002 degrees of latitude apart, about 22 m, and 10 s apart,
            // all reporting 2.5 m/s.
            fixes[i] = fix(46.0 + i * 0.0002, 7.0, 2.5f, START + i * 10000L);
            tracker.onLocation(fixes[i], 5, true, ActivityType.WALKING, 70);
        }
        double leg = fixes[0].distanceTo(fixes[1]);
        TripStatistics stats = tracker.getCombinedStatistics();
        // Five fixes make four legs; the 0.5 m tolerance absorbs rounding.
        assertEquals(4 * leg, stats.getTotalDistance(), 0.5);
        // The first fix to the fifth is 4 times 10 s.
        assertEquals(40000L, stats.getTotalTime());
        assertEquals(2.5, stats.getMaxSpeed(), 1e-6);
        // The average equals the reported 2.5 m/s although each leg covers only about 22 m in 10
        // s, so it follows the fixes' speeds, not distance over time.
        assertEquals(2.5, tracker.getAverageSpeed(), 1e-6);

        // A fix closer than the minimum recording distance is not counted.
        Location near = fix(46.0008 + 0.00001, 7.0, 0.1f, START + 50000L);
        // This fix is 0.00001 degrees, about 1.1 m, past fixes[4], so the distance stays at four
        // legs.
        tracker.onLocation(near, 5, true, ActivityType.WALKING, 70);
        assertEquals(4 * leg, tracker.getCombinedStatistics().getTotalDistance(), 0.5);

        // A pause (latitude 100) closes the stretch, with the step left out so far; the next
        // stretch adds to it.
        tracker.onLocation(fix(100, 0, 0, START + 60000L), 5, true, ActivityType.WALKING, 70);
        // The step from the pause to this fix is not added; a new stretch starts here.
        tracker.onLocation(fix(46.001, 7.0, 2.5f, START + 70000L), 5, true, ActivityType.WALKING, 70);
        tracker.onLocation(fix(46.0012, 7.0, 2.5f, START + 80000L), 5, true, ActivityType.WALKING, 70);
        // Worked total: four legs before the pause, plus the held step from fixes[4] to near, plus
        // one more 0.0002-degree leg from 46.001 to 46.0012. The jump from near to 46.001 is left
        // out.
        assertEquals(5 * leg + fixes[4].distanceTo(near), tracker.getCombinedStatistics().getTotalDistance(), 0.5);
        // 80 s is the span from START to the last fix, so the pause is not taken out of the total
        // time.
        assertEquals(80000L, tracker.getCombinedStatistics().getTotalTime());
    }

    @Test
    public void caloriesDependOnTheActivityType() {
        Location from = fix(46, 7, 2f, START);
        Location to = fix(46.001, 7, 2f, START + 60000L);
        // The two points are 0.001 degrees apart, about 111 m in 60 s, at a reported 2 m/s.
        // Running gives 9.625 and walking 5.425 for the same move.
        assertEquals(9.625, CalorieCalculator.calculateCalories(from, to, 0, 70, ActivityType.RUNNING), 1e-9);
        assertEquals(5.425, CalorieCalculator.calculateCalories(from, to, 0, 70, ActivityType.WALKING), 1e-9);
        // A downhill incline counts as flat.
        assertEquals(9.625, CalorieCalculator.calculateCalories(from, to, -0.2, 70, ActivityType.RUNNING), 1e-9);
        // INVALID gives exactly zero rather than an error.
        assertEquals(0, CalorieCalculator.calculateCalories(from, to, 0, 70, ActivityType.INVALID), 0);
        double cycling = CalorieCalculator.calculateCalories(from, to, 0, 70, ActivityType.CYCLING);
        // The expected value repeats the cycling formula term by term, so any change to its
        // constants in CalorieCalculator must be mirrored here.
        assertEquals(((9.81 * 70 * 2 * 0.0053 + 8 * 0.185) * 6.12 * 1.8 / 70 + 7.0) * 70 * 0.00234192037470726,
                cycling, 1e-9);
        // The same points and speed over twice the time give twice the calories, so the result
        // scales with elapsed time at the reported speed.
        assertEquals(cycling * 2, CalorieCalculator.calculateCalories(from, fix(46.001, 7, 2f, START + 120000L),
                0, 70, ActivityType.CYCLING), 1e-9);
    }
}
