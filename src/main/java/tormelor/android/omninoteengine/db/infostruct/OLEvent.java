/*
 * Pairs a stroke action with the start and end time it covers, and offers time edits that return
 * new events rather than changing this one. Each edit also calls the matching edit on the action,
 * so the event's bounds and the vertex times move together. Reading JSON passes the nested action
 * object to ActionInfo.createFromJsonObject, and writing nests the action's own output under the
 * action key.
 */
package tormelor.android.omninoteengine.db.infostruct;

import android.util.JsonWriter;

import java.io.IOException;

import tormelor.android.omninoteengine.db.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * on line event
 */
public class OLEvent implements Jsonable{
	private final long startTime;
	private final long endTime;
	private final ActionInfo actionInfo;
	
	
	public class Name{
		public static final String START_TIME = "startTime";
		public static final String END_TIME = "endTime";
		public static final String ACTION = "action";
	}
	public OLEvent(long startTime,long endTime,ActionInfo actionInfo){
		this.startTime = startTime;
		this.endTime = endTime;
		this.actionInfo = actionInfo;
	}
	public OLEvent(JSONObject obj) throws JSONException{
		this.startTime = obj.getLong(Name.START_TIME);
		this.endTime = obj.getLong(Name.END_TIME);
		this.actionInfo = ActionInfo.createFromJsonObject(obj.getJSONObject(Name.ACTION));
	}
	
	@Override
	public void save(JsonWriter writer) throws IOException {
		writer.beginObject()
		.name(Name.START_TIME).value(startTime)
		.name(Name.END_TIME).value(endTime)
		.name(Name.ACTION);
		actionInfo.save(writer);
		writer.endObject();
	}
	
	/**
	 * Subtracts value from both bounds: an event from 1000 to 1600 pulled by 400 becomes 600 to
	 * 1200.
	 */
	public OLEvent pullTime(long value){
		long startT = startTime - value;
		long endT = endTime - value; 
		ActionInfo action = actionInfo.pullTime(value);
		return new OLEvent(startT, endT, action);
	}
	
	/**
	 * Splits at time into two events that share that moment as a boundary: 100 to 500 cut at 300
	 * gives 100 to 300 and 300 to 500, with the action's vertices split the same way.
	 */
	public OLEvent[] cutStartTime(long time){
		OLEvent[] events = new OLEvent[2];
		long startT = this.startTime;
		long endT = time;
		ActionInfo[] actionInfos = actionInfo.cutStartTime(time);
		events[0] = new OLEvent(startT, endT, actionInfos[0]);
		startT = time;
		endT = this.endTime;
		events[1] = new OLEvent(startT, endT, actionInfos[1]);
		return events;
	}
	
	/**
	 * The new start is the given startTime, not this event's. Both times become relative to
	 * gapTime: startTime 1200, end 1800 and 1000 give 200 and 800.
	 */
	public OLEvent cutEndTime(long startTime,long gapTime){
		long startT = startTime - gapTime;
		long endT = this.endTime - gapTime;
		ActionInfo action = actionInfo.cutEndTime(startTime, gapTime);
		return new OLEvent(startT, endT, action);
	}
	
	@Override
	public JSONObject getObject() throws JSONException {
		JSONObject obj = null;
		
		obj = new JSONObject().put(Name.START_TIME, startTime)
				.put(Name.END_TIME, endTime)
				.put(Name.ACTION, actionInfo.getObject());
		
		return obj;
	}
	public long getStartTime() {
		return startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public ActionInfo getActionInfo() {
		return actionInfo;
	}
	
}
