/*
 * Accumulates totals and extents for part of a trip. Distance, moving time, elevation gain and
 * calories grow through the add methods, the extents widen through the update methods, and the
 * times and maximum speed are set outright. merge folds another instance into this one.
 */
package com.obvarex.android.dirttracks.stats;

/**
 * Statistics of one stretch of a trip, or of several merged together. Units are those fed in:
 * times in ms, distances and elevations in metres, speeds in m/s. Latitude, longitude, elevation
 * and grade are kept as min/max extents.
 */
public class TripStatistics {

    private long startTime;
    private long stopTime;
    private long totalTime;
    private long movingTime;
    private double totalDistance;
    private double maxSpeed;
    private double totalElevationGain;
    private double calories;

    /**
     * Extents start at the infinities, so the first update sets both min and max to that value,
     * and merging with an instance that was never updated leaves them as they are.
     */
    private double minLatitude = Double.POSITIVE_INFINITY;
    private double maxLatitude = Double.NEGATIVE_INFINITY;
    private double minLongitude = Double.POSITIVE_INFINITY;
    private double maxLongitude = Double.NEGATIVE_INFINITY;
    private double minElevation = Double.POSITIVE_INFINITY;
    private double maxElevation = Double.NEGATIVE_INFINITY;
    private double minGrade = Double.POSITIVE_INFINITY;
    private double maxGrade = Double.NEGATIVE_INFINITY;

    public TripStatistics() {
    }

    /**
     * Copies every field, so merging into the copy leaves other unchanged.
     */
    public TripStatistics(TripStatistics other) {
        this.startTime = other.startTime;
        this.stopTime = other.stopTime;
        this.totalTime = other.totalTime;
        this.movingTime = other.movingTime;
        this.totalDistance = other.totalDistance;
        this.maxSpeed = other.maxSpeed;
        this.totalElevationGain = other.totalElevationGain;
        this.calories = other.calories;
        this.minLatitude = other.minLatitude;
        this.maxLatitude = other.maxLatitude;
        this.minLongitude = other.minLongitude;
        this.maxLongitude = other.maxLongitude;
        this.minElevation = other.minElevation;
        this.maxElevation = other.maxElevation;
        this.minGrade = other.minGrade;
        this.maxGrade = other.maxGrade;
    }

    /**
     * Adds other's sums (distance, total and moving time, elevation gain, calories) to these, and
     * widens the time span, the maximum speed and the extents to cover other's too.
     */
    public void merge(TripStatistics other) {
        // Sums add and spans widen: merging a stretch of 10 min and 2 km into one of 20 min and 5
        // km gives 30 min and 7 km, with startTime the earlier of the two starts.
        startTime = Math.min(startTime, other.startTime);
        stopTime = Math.max(stopTime, other.stopTime);
        totalTime += other.totalTime;
        movingTime += other.movingTime;
        totalDistance += other.totalDistance;
        // Speed is not summed; the higher of the two maxima is kept.
        maxSpeed = Math.max(maxSpeed, other.maxSpeed);
        totalElevationGain += other.totalElevationGain;
        calories += other.calories;
        minLatitude = Math.min(minLatitude, other.minLatitude);
        maxLatitude = Math.max(maxLatitude, other.maxLatitude);
        minLongitude = Math.min(minLongitude, other.minLongitude);
        maxLongitude = Math.max(maxLongitude, other.maxLongitude);
        minElevation = Math.min(minElevation, other.minElevation);
        maxElevation = Math.max(maxElevation, other.maxElevation);
        minGrade = Math.min(minGrade, other.minGrade);
        maxGrade = Math.max(maxGrade, other.maxGrade);
    }

    public void setStartTime(long startTime) { this.startTime = startTime; }
    public long getStartTime() { return this.startTime; }
    public void setStopTime(long stopTime) { this.stopTime = stopTime; }
    public void setTotalTime(long totalTime) { this.totalTime = totalTime; }
    public long getTotalTime() { return this.totalTime; }
    /**
     * Moving time only accumulates, while totalTime is set outright, so the caller keeps the two
     * apart.
     */
    public void addMovingTime(long time) { this.movingTime += time; }

    public void addTotalDistance(double distance) { this.totalDistance += distance; }
    public double getTotalDistance() { return this.totalDistance; }
    /**
     * Replaces the stored maximum, so the caller decides when a new speed is higher.
     */
    public void setMaxSpeed(double maxSpeed) { this.maxSpeed = maxSpeed; }
    public double getMaxSpeed() { return this.maxSpeed; }
    public void addTotalElevationGain(double gain) { this.totalElevationGain += gain; }
    public void addCalories(double calories) { this.calories += calories; }

    public void updateLatitude(double latitude) {
        minLatitude = Math.min(minLatitude, latitude);
        maxLatitude = Math.max(maxLatitude, latitude);
    }

    public void updateLongitude(double longitude) {
        minLongitude = Math.min(minLongitude, longitude);
        maxLongitude = Math.max(maxLongitude, longitude);
    }

    public void updateElevation(double elevation) {
        // Example: elevations of 120, 95 and 130 fed in turn leave minElevation at 95 and
        // maxElevation at 130.
        minElevation = Math.min(minElevation, elevation);
        maxElevation = Math.max(maxElevation, elevation);
    }

    public void updateGrade(double grade) {
        minGrade = Math.min(minGrade, grade);
        maxGrade = Math.max(maxGrade, grade);
    }
}
