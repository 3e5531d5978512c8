/*
 * Immutable stroke point with float coordinates and a long time, stored under the keys in Name. It
 * can be written by streaming into a JsonWriter or by building a JSONObject, and the JSONObject
 * constructor reads the same three keys back.
 */
package tormelor.android.omninoteengine.db.infostruct;

import android.util.JsonWriter;

import java.io.IOException;

import tormelor.android.omninoteengine.db.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One point of a stroke: its position and its time in the page's recording.
 */
public class LineVertex implements Jsonable{
	public class Name{
		public static final String X = "x";
		public static final String Y = "y";
		public static final String TIME = "time";
	}
	private final float x;
	private final float y;
	private final long time;
	
	public LineVertex(float x, float y, long time) {
		this.x = x;
		this.y = y;
		this.time = time;
	}
	
	/**
	 * Each key must be present, or JSONException is thrown; x and y are read back as double and
	 * narrowed to float.
	 */
	public LineVertex(JSONObject obj) throws JSONException {
		this((float)obj.getDouble(Name.X), (float)obj.getDouble(Name.Y), obj.getLong(Name.TIME));
	}
	
	public float getX() {
		return x;
	}
	public float getY() {
		return y;
	}
	public long getTime() {
		return time;
	}
	
	/**
	 * A new vertex at the same place, value earlier.
	 */
	public LineVertex pullTime(long value) {
		// Example: a time of 500 with value 400 gives 100. A value larger than time gives a
		// negative time.
		return new LineVertex(x, y, time - value);
	}
	
	@Override
	public void save(JsonWriter writer) throws IOException {
		writer.beginObject().name(Name.X).value(x)
		.name(Name.Y).value(y)
		.name(Name.TIME).value(time)
		.endObject();
	}
	
	@Override
	public JSONObject getObject() throws JSONException {
		return new JSONObject().put(Name.X, x).put(Name.Y, y).put(Name.TIME, time);
	}
}
