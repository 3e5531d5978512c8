/*
 * Reads a recorded pen-event file into a list of OLEvent objects with a Jackson streaming parser.
 * parse walks the top-level array and hands each element to parseOLEvent, which reads startTime,
 * endTime and an action. parseAction reads the pen fields, reads a vertex array through
 * parseVertex and reads a color through parseColor. Each helper consumes its own START_OBJECT with
 * nextToken and stops on the matching END_OBJECT, leaving that token current for its caller. Field
 * names are matched case-insensitively, and missing fields keep their defaults.
 */
package tormelor.android.omninoteengine.db;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import tormelor.android.omninoteengine.db.infostruct.ActionInfo;
import tormelor.android.omninoteengine.db.infostruct.LineAction;
import tormelor.android.omninoteengine.db.infostruct.LineColor;
import tormelor.android.omninoteengine.db.infostruct.LineVertex;
import tormelor.android.omninoteengine.db.infostruct.OLEvent;

public class OLEventParser {

	/**
	 * Returns an empty list when the file does not start with an array, which includes an empty
	 * file; parse errors from Jackson propagate to the caller.
	 */
	public static LinkedList<OLEvent> parse(File file) throws JsonParseException, IOException {
		LinkedList<OLEvent> eventList = new LinkedList<OLEvent>();

		// Jackson 스트리밍 파서로 이벤트 목록을 읽음
		JsonFactory jsonFactory = new JsonFactory();
		com.fasterxml.jackson.core.JsonParser jParser = jsonFactory.createParser(file);
		JsonToken token = jParser.nextToken();

		// Check first token.
		if (token == JsonToken.START_ARRAY) {
			// Each helper call moves past one element: after an event the current token is its
			// END_OBJECT, and the call that meets ']' returns null with END_ARRAY current.
			// Example: [{..},{..}] gives two events plus a third call that ends the loop; [] ends
			// on the first call.
			while(token != JsonToken.END_ARRAY) {
				OLEvent event = parseOLEvent(jParser);

				if (event != null) {
					eventList.add(event);
				}

				token = jParser.getCurrentToken();
			}
		}

		else {
			Log.i("OLEventParser", "parse error");
		}

		jParser.close();

		return eventList;
	}


	private static OLEvent parseOLEvent(com.fasterxml.jackson.core.JsonParser jParser) throws JsonParseException, IOException {

		// 입력 변수.
		long start = 0;
		long end = 0;
		ActionInfo action = null;

		// check first token
		JsonToken token = jParser.nextToken();

		// Anything other than an object gives null, which parse skips.
		if (token == JsonToken.START_OBJECT) {

			// Tokens that are not field names, such as the scalar values of unknown fields, are
			// passed over.
			while(token != JsonToken.END_OBJECT) {

				token = jParser.nextToken();

				if (token == JsonToken.FIELD_NAME) {

					String name = jParser.getCurrentName();

					if (name.equalsIgnoreCase("startTime")) {
						token = jParser.nextToken();
						start = jParser.getLongValue();
					}

					else if (name.equalsIgnoreCase("endTime")) {
						token = jParser.nextToken();
						end = jParser.getLongValue();
					}

					else if (name.equalsIgnoreCase("action")) {
						action = parseAction(jParser);
					}
				}
			}

			// Missing times default to 0 and a missing action to null.
			return new OLEvent(start, end, action);
		}

		else {
			return null;
		}
	}

	private static ActionInfo parseAction(com.fasterxml.jackson.core.JsonParser jParser) throws JsonParseException, IOException {

		// 입력 변수.
		String actionName = null;
		float penSize = 0;
		int penType = 0;
		LineColor color = null;
		LinkedList<LineVertex> vertexList = new LinkedList<LineVertex>();

		// check first token
		JsonToken token = jParser.nextToken();

		if (token == JsonToken.START_OBJECT) {

			while(token != JsonToken.END_OBJECT) {

				token = jParser.nextToken();

				if (token == JsonToken.FIELD_NAME) {

					String name = jParser.getCurrentName();

					if (name.equalsIgnoreCase("actionName")) {
						token = jParser.nextToken();
						actionName = jParser.getText();
					}

					else if (name.equalsIgnoreCase("penSize")) {
						token = jParser.nextToken();
						penSize = (float) jParser.getDoubleValue();
					}

					else if (name.equalsIgnoreCase("penType")) {
						token = jParser.nextToken();
						penType = jParser.getIntValue();
					}

					else if (name.equalsIgnoreCase("vertex")) {

						token = jParser.nextToken();

						// A vertex value that is not an array is skipped; the array loop ends the
						// same way as in parse, when parseVertex meets ']'.
						if (token == JsonToken.START_ARRAY) {

							while (token != JsonToken.END_ARRAY) {

								LineVertex vertex = parseVertex(jParser);

								if (vertex != null) {
									vertexList.add(vertex);
								}

								token = jParser.getCurrentToken();
							}
						}

					}

					else if (name.equalsIgnoreCase("color")) {
						color = parseColor(jParser);
					}
				}
			}

			// Defaults are penType 0, penSize 0, color null and an empty vertex list; actionName
			// stays null when it is absent.
			LineAction action = new LineAction(penType, penSize, color, vertexList);

			return ActionInfo.createFromValue(actionName, action);
		}

		else {
			return null;
		}
	}

	private static LineVertex parseVertex(com.fasterxml.jackson.core.JsonParser jParser) throws JsonParseException, IOException {
		// 입력 변수.
		float x = 0;
		float y = 0;
		long time = 0;

		// check first token
		JsonToken token = jParser.nextToken();

		if (token == JsonToken.START_OBJECT) {

			while(token != JsonToken.END_OBJECT) {

				token = jParser.nextToken();

				if (token == JsonToken.FIELD_NAME) {

					String name = jParser.getCurrentName();

					if (name.equalsIgnoreCase("x")) {
						token = jParser.nextToken();
						x = (float) jParser.getDoubleValue();
					}

					else if (name.equalsIgnoreCase("y")) {
						token = jParser.nextToken();
						y = (float) jParser.getDoubleValue();
					}

					else if (name.equalsIgnoreCase("time")) {
						token = jParser.nextToken();
						time = jParser.getLongValue();
					}
				}
			}

			// Missing coordinates or time default to 0.
			return new LineVertex(x, y, time);
		}

		else {
			return null;
		}
	}

	private static LineColor parseColor(com.fasterxml.jackson.core.JsonParser jParser) throws JsonParseException, IOException {
		// 입력 변수.
		int a = 255;
		int r = 0;
		int g = 0;
		int b = 0;

		// check first token
		JsonToken token = jParser.nextToken();

		if (token == JsonToken.START_OBJECT) {

			while(token != JsonToken.END_OBJECT) {

				token = jParser.nextToken();

				if (token == JsonToken.FIELD_NAME) {

					String name = jParser.getCurrentName();

					if (name.equalsIgnoreCase("colorA")) {
						token = jParser.nextToken();
						// Components are fractions scaled to 0 to 255 and rounded; for example,
						// 0.5 becomes 127.5 and then 128. Alpha stays 255 when colorA is absent,
						// and the other channels stay 0.
						a = Math.round((float) jParser.getDoubleValue() * 255.0F);
					}

					else if (name.equalsIgnoreCase("colorR")) {
						token = jParser.nextToken();
						r = Math.round((float) jParser.getDoubleValue() * 255.0F);
					}

					else if (name.equalsIgnoreCase("colorG")) {
						token = jParser.nextToken();
						g = Math.round((float) jParser.getDoubleValue() * 255.0F);
					}

					else if (name.equalsIgnoreCase("colorB")) {
						token = jParser.nextToken();
						b = Math.round((float) jParser.getDoubleValue() * 255.0F);
					}
				}
			}
			return new LineColor(a, r, g, b);
		}

		else {
			return null;
		}
	}

}
