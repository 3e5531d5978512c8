/*
 * Stores a colour both as a packed ARGB int and as its four 0–255 channels, and converts to and
 * from JSON, where each channel is a fraction of 255. Channels are split out with Color.alpha,
 * red, green and blue, or packed with Color.argb, so the two forms always agree.
 */
package tormelor.android.omninoteengine.db.infostruct;

import android.graphics.Color;
import android.util.JsonWriter;

import java.io.IOException;

import tormelor.android.omninoteengine.db.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

public class LineColor implements Jsonable{
	public class Name{
		public static final String COLOR_ALPHA = "colorA";
		public static final String COLOR_RED = "colorR";
		public static final String COLOR_GREEN = "colorG";
		public static final String COLOR_BLUE = "colorB";
	}
	private final int color;
	private final int alpha;
	private final int red;
	private final int green;
	private final int blue;
	
	public LineColor(int color){
		this.color = color;
		alpha = Color.alpha(color);
		red = Color.red(color);
		green = Color.green(color);
		blue = Color.blue(color);
	}
	
	public LineColor(int alpha, int red, int green, int blue) {
		super();
		this.alpha = alpha;
		this.red = red;
		this.green = green;
		this.blue = blue;
		color = Color.argb(alpha, red, green, blue);
	}
	/**
	 * Each stored fraction is scaled back by 255 and rounded: 0.5 gives 128, and a saved 128
	 * (about 0.50196) reads back as 128.
	 */
	public LineColor(JSONObject obj)throws JSONException{
		float a = (float)obj.getDouble(Name.COLOR_ALPHA);
		float r = (float)obj.getDouble(Name.COLOR_RED);
		float g = (float)obj.getDouble(Name.COLOR_GREEN);
		float b = (float)obj.getDouble(Name.COLOR_BLUE);
		
		alpha = Math.round(a * 255.0f);
		red = Math.round(r * 255.0f);
		green = Math.round(g * 255.0f);
		blue = Math.round(b * 255.0f);
		
		color = Color.argb(alpha, red, green, blue);
	}
	
	@Override
	public void save(JsonWriter writer) throws IOException {
		// Writes each channel as a fraction of 255, so 255 becomes 1.0 and 0 becomes 0.0, which is
		// the form the JSON constructor expects.
		float a = ((float)alpha)/255.0f;
		float r = ((float)red)/255;
		float g = ((float)green)/255;
		float b = ((float)blue)/255;
		
		writer.beginObject()
		.name(Name.COLOR_ALPHA).value(a)
		.name(Name.COLOR_RED).value(r)
		.name(Name.COLOR_GREEN).value(g)
		.name(Name.COLOR_BLUE).value(b)
		.endObject();
	}
	@Override
	public JSONObject getObject() throws JSONException {
		// Uses the same conversion as save, so both output paths give equal values.
		float a = ((float)alpha)/255.0f;
		float r = ((float)red)/255;
		float g = ((float)green)/255;
		float b = ((float)blue)/255;
		
		return new JSONObject().put(Name.COLOR_ALPHA, a)
				.put(Name.COLOR_RED, r)
				.put(Name.COLOR_GREEN, g)
				.put(Name.COLOR_BLUE, b);
	}
	public int getColor() {
		return color;
	}
	
}
