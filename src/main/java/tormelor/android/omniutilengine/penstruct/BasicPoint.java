/*
 * Plain mutable record of one pen reading: position, pressure and timestamp.
 */
package tormelor.android.omniutilengine.penstruct;

public class BasicPoint {
    public float x;
    public float y;
    public float pressure;
    public long time;

    public BasicPoint(float x, float y, long time, float pressure) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
        this.time = time;
    }
}
