/*
 * Collects the samples of one stroke into parallel fixed-size arrays of mapped position, time,
 * pressure rate and velocity rate. The public addPoint splits a MotionEvent into its batched
 * history and its current sample. The private addPoint drops samples closer than 2 pixels to the
 * last kept one, then turns pressure and a short moving-average speed into bounded rates. Callers
 * read the first npoints entries and trim used ones from the front with removePoint or
 * removePoints; rewind starts a new stroke.
 */
package tormelor.android.omniutilengine.penstruct;

import android.graphics.Matrix;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 필압과 속도 등을 담아 관리하는 구조체
 */
public class PointPolygon {
    private float[] timeHistory;
    private float[] distanceHistory;

    /**
     * Scratch queue that holds one event's raw samples until their transformed coordinates are
     * read.
     */
    private Queue<PointStruct> pointQueue;

    private static final float sMinPressure = .15f;
    private static final float sMaxPressure = .55f;
    private static final float sMinPressureRate = .1f;
    private static final float sMaxPressureRate = 1.f;

    private static final float sMinVelocity = .1f;
    private static final float sMaxVelocity = 2.f;
    private static final float sMinVelocityRate = .3f;
    private static final float sMaxVelocityRate = 1.f;

    /**
     * Capacity of every array. Nothing grows them, so npoints must stay below 400.
     */
    private static final int sListLength = 400;
    private static final float sPointTolerance = 2.0f;
    private static final int sVelocityHistoryCount = 6;

    public float[] xList;
    public float[] yList;
    public long[] timeList;
    public float[] pressureList;
    public float[] velocityList;

    /**
     * Next write slot in the six-entry ring of timeHistory and distanceHistory; the stack count
     * caps how many ring entries are averaged while fewer than six exist.
     */
    private int velocityHistoryCount;
    private int velocityHistoryStackCount;

    public int npoints;

    private float prevX;
    private float prevY;
    private long prevTime;

    private class PointStruct {
        float x;
        float y;
        float pressure;
        long time;

        PointStruct() {
            pressure = 1f;
        }
    }

    public PointPolygon() {
        this.npoints = 0;
        prevY = prevX = 0.f;
        prevTime = 0;
        velocityHistoryCount = 0;

        timeHistory = new float[sVelocityHistoryCount];
        distanceHistory = new float[sVelocityHistoryCount];

        xList = new float[sListLength];
        yList = new float[sListLength];
        timeList = new long[sListLength];
        pressureList = new float[sListLength];
        velocityList = new float[sListLength];

        pointQueue = new LinkedList<PointStruct>();
    }

    /**
     * The ring is not cleared, but old entries are ignored because the stack count restarts at
     * zero. With prevTime at 0, the first new sample's dt is its whole event time, so its speed
     * clamps to the minimum.
     */
    public void rewind() {
        npoints = 0;
        prevX = -1;
        prevY = -1;
        prevTime = 0;
        velocityHistoryCount = 0;
        velocityHistoryStackCount = 0;
    }

    private boolean addPoint(float x, float y,
                             float mapX, float mapY,
                             long time, float pressure, boolean isEraser) {

        // a forced point always passes the distance tolerance
        float d2 = sPointTolerance;
        // Distance uses raw coordinates, so the tolerance is in screen pixels whatever the touch
        // matrix is. Eraser samples skip this test and set prevTime to the current time, which
        // gives them a dt of 0.
        if (!isEraser) {
            float dx = Math.abs(x - prevX);
            float dy = Math.abs(y - prevY);
            d2 = (float) Math.sqrt(dx * dx + dy * dy);
        } else {
            prevTime = time;
        }

        if (d2 < sPointTolerance) {
            return false;
        } else {
            xList[npoints] = mapX;
            yList[npoints] = mapY;

            timeList[npoints] = time;

            // Clamps pressure to [0.15, 0.55] and maps it linearly onto [0.1, 1]; for example,
            // 0.35 gives ratio 0.5 and rate 0.55. Non-stylus samples carry 1, which clamps to the
            // top and yields 1.
            if (pressure < sMinPressure)
                pressure = sMinPressure;
            else if (pressure > sMaxPressure)
                pressure = sMaxPressure;

            float ratio = (pressure - sMinPressure) / (sMaxPressure - sMinPressure);
            float pressureRate = sMinPressureRate + (ratio * (sMaxPressureRate - sMinPressureRate));
            pressureList[npoints] = pressureRate;

            long dt = time - prevTime;
            // Each sample is written into the ring at the current slot, which wraps after six, so
            // the average covers at most the last six kept samples.
            timeHistory[velocityHistoryCount] = dt;
            distanceHistory[velocityHistoryCount] = d2;
            ++velocityHistoryCount;
            ++velocityHistoryStackCount;

            if (velocityHistoryCount == sVelocityHistoryCount) {
                velocityHistoryCount = 0;
            }

            int effectiveCount = velocityHistoryStackCount < sVelocityHistoryCount ? velocityHistoryStackCount : sVelocityHistoryCount;

            float timeSum = 0;
            float distanceSum = 0;
            for(int i=0; i<effectiveCount; ++i) {
                timeSum += timeHistory[i];
                distanceSum += distanceHistory[i];
            }

            // Mean distance divided by mean time, in pixels per millisecond. A zero time sum with
            // zero distance gives NaN, treated as slowest; with positive distance it gives
            // infinity, treated as fastest.
            float velocity = distanceSum / timeSum;

            if (Float.isNaN(velocity)) {
                velocity = sMinVelocity;
            } else if (Float.isInfinite(velocity)) {
                velocity = sMaxVelocity;
            } else if (velocity > sMaxVelocity) {
                velocity = sMaxVelocity;
            } else if (velocity < sMinVelocity) {
                velocity = sMinVelocity;
            }

            ratio = (velocity - sMinVelocity) / (sMaxVelocity - sMinVelocity);
            // The mapping is inverse, so a faster stroke gets a lower rate: velocity 0.1 gives 1,
            // 2 gives 0.3, and 1.05 gives ratio 0.5 and rate 0.65.
            float velocityRate = sMinVelocityRate + ((1f - ratio) * (sMaxVelocityRate - sMinVelocityRate));
            velocityList[npoints] = velocityRate;

            ++npoints;

            prevX = x;
            prevY = y;
            prevTime = time;

            return true;
        }
    }

    /**
     * Mutates the given event when touchMatrix is non-null, and returns true even if every sample
     * was dropped.
     */
    public boolean addPoint(MotionEvent event, Matrix touchMatrix, boolean isEraser) {
        pointQueue.clear();
        int source = event.getSource();
        boolean isStylus = (source & InputDevice.SOURCE_STYLUS) == InputDevice.SOURCE_STYLUS;

        int historyCount = event.getHistorySize();

        for (int i = 0; i < historyCount; i++) {
            PointStruct pointStruct = new PointStruct();

            pointStruct.x = event.getHistoricalX(i);
            pointStruct.y = event.getHistoricalY(i);
            pointStruct.time = event.getHistoricalEventTime(i);
            if (isStylus)
                pointStruct.pressure = event.getHistoricalPressure(i);

            pointQueue.offer(pointStruct);
        }

        PointStruct pointStruct = new PointStruct();

        pointStruct.x = event.getX();
        pointStruct.y = event.getY();
        pointStruct.time = event.getEventTime();
        if (isStylus)
            pointStruct.pressure = event.getPressure();

        // Raw values must be read before this in-place transform, because afterwards getX and
        // getHistoricalX return mapped coordinates.
        if (touchMatrix != null)
            event.transform(touchMatrix);

        for (int i = 0; i < historyCount; i++) {
            PointStruct struct = pointQueue.poll();

            float mapX = event.getHistoricalX(i);
            float mapY = event.getHistoricalY(i);

            addPoint(struct.x, struct.y, mapX, mapY, struct.time, struct.pressure, isEraser);
        }

        float mapX = event.getX();
        float mapY = event.getY();

        addPoint(pointStruct.x, pointStruct.y, mapX, mapY, pointStruct.time, pointStruct.pressure, isEraser);

        return true;
    }

    /**
     * Drops the oldest kept sample by shifting every array left one slot. Requires npoints of at
     * least 1.
     */
    public void removePoint() {
        --npoints;

        for (int i = 0; i < npoints; i++) {
            xList[i] = xList[i + 1];
            yList[i] = yList[i + 1];
            timeList[i] = timeList[i + 1];
            pressureList[i] = pressureList[i + 1];
            velocityList[i] = velocityList[i + 1];
        }
    }

    /**
     * Drops the oldest count samples; count must not exceed npoints. For example, with 10 points
     * and count 3, entries 3 to 9 move to slots 0 to 6.
     */
    public void removePoints(int count) {
        npoints -= count;

        for (int i = 0; i < npoints; i++) {
            xList[i] = xList[i + count];
            yList[i] = yList[i + count];
            timeList[i] = timeList[i + count];
            pressureList[i] = pressureList[i + count];
            velocityList[i] = velocityList[i + count];
        }
    }
}
