/*
 * Contract for types that write themselves to a JsonWriter and also produce a JSONObject.
 */
package tormelor.android.omninoteengine.db;

import android.util.JsonWriter;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface Jsonable {

	public abstract void save(JsonWriter jwriter) throws IOException;
	
	public abstract JSONObject getObject() throws JSONException;
}
