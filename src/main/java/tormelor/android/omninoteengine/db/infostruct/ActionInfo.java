package tormelor.android.omninoteengine.db.infostruct;

import tormelor.android.omninoteengine.db.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActionInfo implements Jsonable{
	protected String actionName;
	
	/**
	 * for json
	 */
	public class Name{
		public static final String ACTION_NAME = "actionName";
	}
	
	/**
	 * The line and AllClear names yield a LineAction, as in createFromValue. The name is set here
	 * because the JSON constructor of LineAction leaves it unset.
	 */
	public static ActionInfo createFromJsonObject(JSONObject obj) throws JSONException{
		ActionInfo actionInfo = null;
		String actionName = obj.getString(Name.ACTION_NAME);
		if(actionName.equals(LineAction.ACTION_NAME) || actionName.equals(LineAction.ACTION_ALL_CLEAR)){
			actionInfo = new LineAction(obj);
		}
		actionInfo.actionName = actionName;
		return actionInfo;
	}
	
	/**
	 * Returns the given action itself, not a copy, with its name replaced. AllClear is accepted as
	 * well as line.
	 */
	public static ActionInfo createFromValue(String actionName,LineAction action){
		ActionInfo actionInfo = null;
		if(actionName.equals(LineAction.ACTION_NAME) || actionName.equals(LineAction.ACTION_ALL_CLEAR)){
			actionInfo = action;
		}
		actionInfo.actionName = actionName;
		return actionInfo;
	}
	
	public String getActionName() {
		return actionName;
	}

	public abstract ActionInfo pullTime(long value);
	
	public abstract ActionInfo[] cutStartTime(long time);
	
	public abstract ActionInfo cutEndTime(long time,long gapTime);
	
	public abstract void reset();
}
