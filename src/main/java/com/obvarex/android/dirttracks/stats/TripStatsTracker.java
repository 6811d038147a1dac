/*
 * Turns a stream of Android locations into trip statistics. onLocation is the single entry point:
 * it updates the open segment in tripStats, and when an invalid location arrives it closes that
 * segment and starts a new one. Altitude, distance, grade and speed each pass through their own
 * RollingAverage window, and the helper updaters write the smoothed values back into tripStats.
 * previousLocation and referenceLocation carry state from one call to the next, so locations must
 * be fed in time order. getCombinedStatistics reports the closed segments in totalStats plus the
 * open one.
 */
package com.obvarex.android.dirttracks.stats;

import android.location.Location;
import android.util.Log;

import com.obvarex.android.dirttracks.util.CalorieCalculator;
import com.obvarex.android.dirttracks.util.LocationUtils;

public class TripStatsTracker {//股市中的统计大盘和个股

    private static final String TAG = "e";
    /**
     * Holds only closed segments; the open segment stays in tripStats until a location with
     * latitude 100.0 merges it in.
     */
    private final TripStatistics totalStats;
    private TripStatistics tripStats;
    private final RollingAverage altitudeWindow = new RollingAverage(25);
    private final RollingAverage distanceWindow = new RollingAverage(25);
    private final RollingAverage gradeWindow = new RollingAverage(5);
    private final RollingAverage speedWindow = new RollingAverage(25);
    /**
     * previousLocation follows every valid fix, even skipped ones; referenceLocation moves only
     * when a fix is counted, so the two differ after a skipped short move.
     */
    private Location previousLocation;
    private Location referenceLocation;

    public TripStatsTracker(long time) {
        this.totalStats = this.createStatistics(time);
        this.tripStats = this.createStatistics(time);
    }

    public void updateTime(long time) {
        tripStats.setStopTime(time);//更新个股的结束时间
        // Total time is the full span of the open segment, stops included; moving time is added
        // separately in onLocation.
        tripStats.setTotalTime(time - tripStats.getStartTime());//总共时间为最后的时间减去起始时间
    }

    public TripStatistics getCombinedStatistics() {
        TripStatistics combinedStat = new TripStatistics(totalStats);//创建一个大盘实例（时间是前一次的）
        combinedStat.merge(tripStats);//整合个股资料，包括时间
        return combinedStat;
    }

    public void onLocation(Location location, int minRecordingDistance, boolean calorieEnabled, CalorieCalculator.ActivityType activityType, double weight) {//将点加入大小盘统计

        updateTime(location.getTime());//先更新统计时间

        // Any invalid fix ends the open segment, but only a latitude of exactly 100.0 keeps its
        // data by merging it into totals; any other invalid fix discards it.
        if (!LocationUtils.isValidLocation(location)) {//收到的点是无效点
            if (location.getLatitude() == 100.0D) {//如果是100点
                // Skipped short moves added no distance, so the stretch from referenceLocation to
                // previousLocation is added before the segment is closed.
                if (this.previousLocation != null && this.referenceLocation != null && this.previousLocation != this.referenceLocation) {//之前有点
                    this.tripStats.addTotalDistance(this.referenceLocation.distanceTo(this.previousLocation));//加上最后一段的距离
                }

                this.totalStats.merge(this.tripStats);//加到大盘中
            }

            this.tripStats = this.createStatistics(location.getTime());//新建一个统计实例

            this.previousLocation = null;//保留的点
            this.referenceLocation = null;

            // The windows are reset so that averages from the old segment do not carry into the
            // new one.
            this.altitudeWindow.reset();
            this.distanceWindow.reset();
            this.gradeWindow.reset();
            this.speedWindow.reset();
            return;//离开
        }

        //以下处理有效点
        this.tripStats.updateLatitude(location.getLatitude());//盘面加点
        this.tripStats.updateLongitude(location.getLongitude());
        double deltaGain = 0.0D;
        if (location.hasAltitude()) {//取得海拔变化
            deltaGain = this.updateAltitude(location.getAltitude());
        }

        if (this.previousLocation != null && this.referenceLocation != null) {//已经存了一个点，才可以算变化
            double distance = this.referenceLocation.distanceTo(location);//只算距离，与上个点没关系
            // A fix is skipped only if it is both closer than minRecordingDistance to
            // referenceLocation and has no speed or a speed under 0.224; with a 5 m minimum, a 3 m
            // move reported at speed 1.0 is still counted.
            if (distance < minRecordingDistance && (!location.hasSpeed() || location.getSpeed() < 0.224)) {//距离太小，且没有speed或speed较小
                this.speedWindow.reset();
                // Only previousLocation moves, so distance keeps building up from
                // referenceLocation until a fix passes the check.
                this.previousLocation = location;//保留的是“新点”
                return;
            }

            // Measured from previousLocation, so time spent on skipped fixes is left out: fixes at
            // 0 s, 10 s (skipped) and 12 s add 2 s of moving time.
            long duration = location.getTime() - this.previousLocation.getTime();//两个点的时间差（ms）
            // Out-of-order timestamps are dropped without adding distance, time or calories.
            if (duration < 0L) {//奇怪的问题才会出现？
                this.previousLocation = location;
                return;
            }

            this.tripStats.addTotalDistance(distance);//当个点差，加到统计中
            this.tripStats.addMovingTime(duration);//向上加ms
            // Grade uses the step from previousLocation, unlike the distance total, which uses
            // referenceLocation.
            this.updateGrade(this.previousLocation.distanceTo(location), deltaGain);//统计倾斜度
            if (location.hasSpeed() && this.previousLocation.hasSpeed()) {//前后两个点有speed
                this.updateSpeed(location.getTime(), location.getSpeed(), this.previousLocation.getTime(), this.previousLocation.getSpeed());
            }

            if (calorieEnabled) {//如果计算卡路里
                // Calories use the smoothed grade and the same referenceLocation span as the
                // distance total.
                double calories = CalorieCalculator.calculateCalories(this.referenceLocation, location, gradeWindow.getAverage(), weight, activityType);
                this.tripStats.addCalories(calories);//加统计中卡路里
            }

            this.previousLocation = location;
            this.referenceLocation = location;
        } else {//新开始
            this.previousLocation = location;
            this.referenceLocation = location;
        }
    }

    public double getAltitude() {//取得altitude窗口的平均值
        return this.altitudeWindow.getAverage();
    }

    public double getAverageSpeed() {
        return this.speedWindow.getAverage();
    }

    void updateSpeed(long trackPointLocationTime, double trackPointLocationSpeed, long lastTrackPointLocationTime, double lastTrackPointLocationSpeed) {//根据点speed维护speedWindow
        // A reading below 0.224 empties the window, so smoothing starts again after a stop.
        if (trackPointLocationSpeed < 0.224D) {
            this.speedWindow.reset();
        } else if (this.isSpeedValid(trackPointLocationTime, trackPointLocationSpeed, lastTrackPointLocationTime, lastTrackPointLocationSpeed)) {
            this.speedWindow.add(trackPointLocationSpeed);
            // Max speed is the peak of the smoothed average, not of any single raw reading.
            if (this.speedWindow.getAverage() > this.tripStats.getMaxSpeed()) {//窗口平均值大于最大速度
                this.tripStats.setMaxSpeed(this.speedWindow.getAverage());//将最大值边界向上推
            }
        } else {
            Log.d(TAG, "Invalid speed. speed: " + trackPointLocationSpeed + " lastLocationSpeed: " + lastTrackPointLocationSpeed);
        }

    }

    /**
     * Returns the change in smoothed altitude, and only rises count as gain: an average going from
     * 100.0 to 100.4 adds 0.4 and returns 0.4, while a drop returns a negative value and adds
     * nothing.
     */
    double updateAltitude(double altitude) {//维护altitudeWindow altitudeWindow.getAverage()是平均值
        double lastAverage = this.altitudeWindow.getAverage();//取平均值
        this.altitudeWindow.add(altitude);//加入窗口
        double average = this.altitudeWindow.getAverage();//取新平均值（已含当前值）
        this.tripStats.updateElevation(average);//更新海拔
        double diff = average - lastAverage;//算差值
        if (diff > 0.0D) {
            this.tripStats.addTotalElevationGain(diff);//加入总和，不是平均值
        }

        return diff;
    }

    void updateGrade(double currentDistance, double deltaGain) {//这两个差值是“当个点差”，随着两点间距离的加大而加大
        this.distanceWindow.add(currentDistance);//加入窗口
        double averageDistance = this.distanceWindow.getAverage();
        // If the average step is under 5 m, no grade sample is taken and the grade in tripStats
        // stays as it was.
        if (averageDistance < 5.0D) {//低于5米，认为不是新点？
        } else {
            // Grade is rise over run: a 2 m altitude change over an average step of 10 m gives
            // 0.2.
            this.gradeWindow.add(deltaGain / averageDistance);//一个差值比例
            this.tripStats.updateGrade(this.gradeWindow.getAverage());//取倾斜平均值
        }
    }

    private TripStatistics createStatistics(long time) {//起止时间都设为time
        TripStatistics stats = new TripStatistics();
        stats.setStartTime(time);
        stats.setStopTime(time);
        return stats;
    }

    /**
     * Rejects zero, any value within 1.0 of 128.0, and changes larger than 0.02 per millisecond
     * between the two fixes.
     */
    private boolean isSpeedValid(long trackPointLocationTime, double speed, long lastTrackPointLocationTime, double lastSpeed) {//判断speed是否合理
        if (speed == 0.0D) {
            return false;
        } else if (Math.abs(speed - 128.0D) < 1.0D) {//speed接近128.0，有问题
            return false;
        } else {
            double speedDiff = Math.abs(lastSpeed - speed);//这次和上次的diff
            // For example, fixes 1000 ms apart allow a change of 20, so a jump from 5 to 30 (a
            // difference of 25) is rejected.
            double maxSpeedDiff = (trackPointLocationTime - lastTrackPointLocationTime) * 0.02D;//按两次的ms差距算允许的差值
            if (speedDiff > maxSpeedDiff) {
                return false;
            } else if (this.speedWindow.isFull()) {//与窗口平均值比较
                double windowAverage = this.speedWindow.getAverage();//取平均值
                double diffWithWindowAverage = Math.abs(windowAverage - speed);//这次speed与平均值的差距
                return speed < windowAverage * 10.0D && diffWithWindowAverage < maxSpeedDiff;//不能10倍，差距不能超过允许的差值
            } else {
                return true;
            }
        }
    }
}
