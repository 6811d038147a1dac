/*
 * Keeps the last capacity values in a circular array: next is the slot the next add overwrites,
 * and count, capped at capacity, is how many slots hold values.
 */
package com.obvarex.android.dirttracks.stats;

/**
 * A moving window over the last {@code capacity} values: once full, each add drops the oldest.
 * The average of an empty window is 0.
 */
class RollingAverage {

    private final double[] values;
    private int next;
    private int count;

    RollingAverage(int capacity) {
        this.values = new double[capacity];
    }

    void add(double value) {
        values[next] = value;
        next = (next + 1) % values.length;
        if (count < values.length) {
            count++;
        }
    }

    double getAverage() {
        if (count == 0) {
            return 0.0D;
        }
        double sum = 0.0D;
        // Before the window fills, the written slots are exactly 0 to count-1; once it is full,
        // all of them are.
        for (int i = 0; i < count; i++) {
            sum += values[i];
        }
        return sum / count;
    }

    boolean isFull() {
        return count == values.length;
    }

    void reset() {
        next = 0;
        count = 0;
    }
}
