/*
 * Models one drawn stroke: a fixed pen type, pen size and colour, plus an ordered list of timed
 * vertices. Instances come from the builder, the constructors or a JSON object, and each of these
 * paths ends with addEnd, so the shared vertex cursor starts before the first vertex. Playback
 * code walks that cursor with getNext, getPrev, hasNext and isStart, and reset rewinds it. The
 * time operations never change this stroke; they return new LineActions with the same pen settings
 * and selected or shifted vertices. save and getObject write the same keys the JSON constructor
 * reads.
 */
package tormelor.android.omninoteengine.db.infostruct;

import android.annotation.SuppressLint;
import android.util.JsonWriter;

import java.io.IOException;
import java.util.LinkedList;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineAction extends ActionInfo{
	public static final String ACTION_NAME = "line";
	public static final String ACTION_ALL_CLEAR = "AllClear";
	public class Name{
		public static final String PEN_TYPE = "penType"; 
		public static final String PEN_SIZE = "penSize";
		public static final String COLOR = "color";
		public static final String VERTEX = "vertex";
	}
	
	private final int penType;
	private final float penSize;
	private final LineColor lineColor;
	
	private final LinkedList<LineVertex> vertexList;
	
	/**
	 * Single cursor shared by all callers; a LinkedList iterator stays usable only while the list
	 * is not changed, so in this class every vertex is added before addEnd creates the cursor.
	 */
	private ListIterator<LineVertex> vertexIterator;
	
	/**
	 * True before the first getNext and again after reset, since nothing then lies behind the
	 * cursor.
	 */
	public boolean isStart(){
		return !vertexIterator.hasPrevious();
	}
	public LineVertex getNext(){
		return vertexIterator.next();
	}
	/**
	 * Steps the cursor back and returns the vertex an earlier getNext returned; it throws
	 * NoSuchElementException when isStart is true.
	 */
	public LineVertex getPrev(){
		return vertexIterator.previous();
	}
	public boolean hasNext(){
		return vertexIterator.hasNext();
	}
	public static class LineActionBuilder{
		public LineActionBuilder(){
			lineVertexList = new LinkedList<LineVertex>();
		}
		
		private int penType;
		private float penSize;
		private LineColor lineColor;
		private LinkedList<LineVertex> lineVertexList;
		
		
		public LineActionBuilder setPenType(int penType) {
			this.penType = penType;
			return this;
		}
		public LineActionBuilder setPenSize(float penSize) {
			this.penSize = penSize;
			return this;
		}
		public LineActionBuilder setLineColor(LineColor lineColor) {
			this.lineColor = lineColor;
			return this;
		}
		
		public LineActionBuilder addVertex(LineVertex vertex){
			lineVertexList.add(vertex);
			return this;
		}
		
		/**
		 * Reads the first and last added vertex, so both throw NoSuchElementException until
		 * addVertex has been called at least once.
		 */
		public long getStartTime(){
			return lineVertexList.getFirst().getTime();
		}
		public long getEndTime(){
			return lineVertexList.getLast().getTime();
		}
		
		/**
		 * Copies the collected vertices into the stroke's own new list in insertion order, so
		 * adding to the builder afterwards does not change the built stroke.
		 */
		public LineAction build(){
			LineAction lineAction = new LineAction(penType,penSize,lineColor);
			for(LineVertex vertex : lineVertexList){
				lineAction.addVertex(vertex);
			}
			lineAction.addEnd();
			return lineAction;
		}
	}
	

	public LineAction(int penType, float penSize, LineColor lineColor){
		this.penType = penType;
		this.penSize = penSize;
		this.lineColor = lineColor;
		this.vertexList = new LinkedList<LineVertex>();
		actionName = ACTION_NAME;
	}
	
	/**
	 * Keeps the given list itself rather than copying it, so adding to that list afterwards would
	 * make the cursor created by addEnd throw on its next use.
	 */
	public LineAction(int penType, float penSize, LineColor lineColor,LinkedList<LineVertex> vertexList) {
		this.penType = penType;
		this.penSize = penSize;
		this.lineColor = lineColor;
		this.vertexList = vertexList;
		this.addEnd();
		actionName = ACTION_NAME;
	}
	/**
	 * Vertices keep their JSON array order; any missing key throws JSONException.
	 */
	public LineAction(JSONObject obj) throws JSONException{
		penType = obj.getInt(Name.PEN_TYPE);
		penSize = (float) obj.getDouble(Name.PEN_SIZE);
		lineColor = new LineColor(obj.getJSONObject(Name.COLOR));
		
		JSONArray lineVertexArray = obj.getJSONArray(Name.VERTEX);
		int numOfVertex = lineVertexArray.length();

		this.vertexList = new LinkedList<LineVertex>();
		for(int i=0; i< numOfVertex; i++)
		{
			this.addVertex(new LineVertex(lineVertexArray.getJSONObject(i)));
		}
		this.addEnd();
	}
	private void addVertex(LineVertex lineVertex){
		this.vertexList.add(lineVertex);
	}
	// resets the vertex iterator to the start of the list
	private void addEnd(){
		this.vertexIterator = this.vertexList.listIterator();
	}
	public int getPenType() {
		return penType;
	}
	public float getPenSize() {
		return penSize;
	}
	public LineColor getLineColor() {
		return lineColor;
	}
	public int getColor(){
		return lineColor.getColor();
	}
	public void getVertexList() {
		this.vertexList.iterator();
	}
	@Override
	@SuppressLint("NewApi")
	public void save(JsonWriter writer) throws IOException{
		writer.beginObject().name(ActionInfo.Name.ACTION_NAME).value(actionName)
		.name(Name.PEN_TYPE).value(penType)
		.name(Name.PEN_SIZE).value(penSize)
		.name(Name.COLOR);
		
		lineColor.save(writer);
		
		writer.name(Name.VERTEX).beginArray();
		for(LineVertex lv : vertexList){
			lv.save(writer);
		}
		writer.endArray().endObject();
	}
	
	@Override
	public JSONObject getObject() throws JSONException {
		JSONObject obj = null;
		JSONArray array = new JSONArray();
		
		for(LineVertex v : vertexList){
			array.put(v.getObject());
		}
		
		obj = new JSONObject().put(ActionInfo.Name.ACTION_NAME, actionName)
				.put(Name.PEN_TYPE, penType)
				.put(Name.PEN_SIZE, penSize)
				.put(Name.COLOR, lineColor.getObject())
				.put(Name.VERTEX, array);
		
		return obj;
	}

	@Override
	public ActionInfo pullTime(long value) {
		// Builds a new stroke from each vertex's pullTime result and leaves this stroke's vertices
		// and cursor untouched.
		LineAction lineAction = new LineAction(penType,penSize,lineColor);
		for(LineVertex vertex : vertexList){
			lineAction.addVertex(vertex.pullTime(value));
		}
		lineAction.addEnd();
		return lineAction;
	}

	@Override
	public ActionInfo[] cutStartTime(long time) {
		// Index 0 receives the vertices before time and index 1 all the rest, both with this
		// stroke's pen settings.
		LineAction[] actionInfos = new LineAction[]{
				new LineAction(penType,penSize,lineColor),
				new LineAction(penType,penSize,lineColor)
		};
		ListIterator<LineVertex> iterator = vertexList.listIterator();
		while(iterator.hasNext()){
			LineVertex vertex = iterator.next();
			long vertexT = vertex.getTime();
			// Stops at the first vertex at or after time; with times 10, 20 and 30 cut at 20, the
			// first part gets 10 and the second gets 20 and 30.
			if(!(vertexT < time))
			{
				// Steps back so that the vertex which ended the loop is read again by the next
				// loop and lands in the second part.
				iterator.previous();
				break;
			}
			// The same vertex objects are placed in the new stroke, not copies, so they are shared
			// with this stroke.
			actionInfos[0].addVertex(vertex);
		}
		actionInfos[0].addEnd();
		while(iterator.hasNext()){
			LineVertex vertex = iterator.next();
			actionInfos[1].addVertex(vertex);
		}
		actionInfos[1].addEnd();
		return actionInfos;
	}
	
	/**
	 * Keeps vertices from the first one at or after startTime and shifts each by
	 * gapTime. Times 10, 20, 30 with startTime 20 and gapTime 15 give 5 and
	 * 15.
	 */
	@Override
	public ActionInfo cutEndTime(long startTime,long gapTime) {
		LineAction lineAction = new LineAction(penType,penSize,lineColor);
		ListIterator<LineVertex> iterator = vertexList.listIterator();
		while(iterator.hasNext()){
			LineVertex vertex = iterator.next();
			long vertexT = vertex.getTime();
			if(!(vertexT < startTime))
			{
				// Without this step back, the first vertex at or after startTime would be skipped.
				iterator.previous();
				break;
			}
		}
		while(iterator.hasNext()){
			LineVertex vertex = iterator.next();
			lineAction.addVertex(vertex.pullTime(gapTime));
		}
		lineAction.addEnd();
		
		return lineAction;
	}
	@Override
	public void reset() {
		// Rewinds the cursor to the first vertex so playback can run again; the vertices
		// themselves do not change.
		this.addEnd();
	}
}
