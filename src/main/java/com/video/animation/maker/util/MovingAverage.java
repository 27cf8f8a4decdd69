package com.video.animation.maker.util;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Utility class to help calculate a moving average.
 */
public class MovingAverage {

    private final Queue<Long> samples;
    private final int capacity;
    private long sum;

    /**
     * Constructs a MovingAverage with a given capacity.
     *
     * @param capacity Number of samples to store in the moving average.
     */
    public MovingAverage(int capacity) {
        samples = new LinkedList<Long>();
        this.capacity = capacity;
        sum = 0;
    }

    /**
     * Adds a new value to the moving average.
     *
     * @param value New value to add to the moving average.
     */
    public void add(long value) {
        // Sum is updated before eviction so it always matches the queued samples.
        sum += value;
        samples.add(value);
        if (samples.size() > capacity) {
            sum -= samples.poll();
        }
    }

    /**
     * Gets the mean of the values in the current moving average.
     *
     * @return The mean of the stored samples.
     */
    public long average() {
        // Integer division truncates, and an empty window returns 0 rather than dividing by zero.
        return samples.isEmpty() ? 0 : sum / samples.size();
    }

}
