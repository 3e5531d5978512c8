/*
 * Declares the contract for a drawing-view helper. It covers resetting the document and its
 * background, building the Android view group that hosts the graph view, touch modes, zoom and
 * display-to-model conversion, selection and shape style, file load and save, recording, commands,
 * and inserting images. Only signatures are given, so all behaviour belongs to implementing
 * classes. Many methods come as overload families, where the shorter form leaves out trailing
 * parameters such as a margin, a target size or a flag. Lifecycle hooks (onPause, onResume,
 * onDestroy, instance-state save and restore) sit beside the drawing calls.
 */
package com.sydalin.pengencore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.sydalin.pengencore.core.Box2d;
import com.sydalin.pengencore.core.GiCoreView;
import com.sydalin.pengencore.core.MgView;
import com.sydalin.pengencore.core.Point2d;
import com.sydalin.pengencore.view.OnViewScrollListener;

import java.util.List;
import java.util.Map;

public interface IViewHelper {
	/**
	 * The four interaction modes accepted by setMode.
	 */
	public enum Mode {
		Pen,
		Select,
		Erase,
		Move
	}
	
	/**
	 * @see {@link IViewHelper#resetDocument(String, float, float, float, float, boolean, boolean)}
	 * @param sceneID
	 */
	public IViewHelper resetDocument(long sceneID);
    
	/**
	 * Scene name plus a map rectangle given as origin and width and height. The IViewHelper return
	 * type lets calls be chained.
	 */
	public IViewHelper resetDocument(String sceneName, float mapX, float mapY, float mapW, float mapH);
    
	/**
	 * Fullest reset form, the one named by the javadoc above; it adds the clear and recycleAll
	 * flags.
	 */
	public IViewHelper resetDocument(String sceneName, float mapX, float mapY, float mapW, float mapH, boolean clear, boolean recycleAll);
    
	public void setBackgroundColor(int color);
	
	public void setBackgroundAsset(String image);
	
	public void setBackgroundDrawable(Drawable background);
	
	public void setDocumentInfo(float mapX, float mapY, float mapW, float mapH);
	
	public void setDocumentInfo(float mapX, float mapY, float mapW, float mapH, boolean setDocSize);
	
    public ViewGroup createGraphView(Context context, ViewGroup parent);

	/**
	 * Same as the two-argument form but takes a Bundle, which pairs with the state written by
	 * onSaveInstanceState.
	 */
	public ViewGroup createGraphView(Context context, ViewGroup parent, Bundle state);

    public View getView();

    public IGraphView getGraphView();
    
    public void setGraphView(IGraphView graphView);

    public IGraphView activeView();
	
	/**
	 * Options are written through typed setOption overloads but read back as a String-to-String
	 * map, so callers parse values themselves.
	 */
	public Map<String, String> getOptions();

	public void setOption(String key, int value);

	public void setOption(String key, float value);

	public void setOption(String key, boolean value);
	
	public String getVersion();

	public Context getContext();

	public ViewGroup getParent();
	
	public GiCoreView coreView();
	
	public MgView cmdView();

	public int cmdViewHandle();

    public void setMode(Mode mode);

	public void setOnUserTouchListener(View.OnTouchListener listener);
	
	public void onDestroy();
	
	public boolean onPause();
	
	public boolean onResume();
	
	public void setVelocityTrackerEnabled(boolean enable);
	
	public void clearCachedData();

	public void setOnScrollViewListener(OnViewScrollListener listener);
	
	public void setExtraContextImages(Context context, int[] imgs);
	
	public void setContextEditing(boolean set);

	public void eraseView();
	
	public void regenAll();
	
	public void setZoomEnabled(boolean enable);
	
	public boolean getZoomEnabled();
	
	public void setGestureEnabled(boolean enable);
	
	public boolean getGestureEnabled();
	
	public boolean canUndo();

	public void undo();

	public boolean canRedo();

	public void redo();

	public int addShapesForTest();

	/**
	 * viewName names the saved entry, so several helpers can share one Bundle.
	 * onRestoreInstanceState takes no name.
	 */
	public void onSaveInstanceState(Bundle outState, String viewName);

	public void onRestoreInstanceState(Bundle savedInstanceState);

	public Bitmap fullshot(boolean transparent);

	/**
	 * Variant of fullshot that bounds the bitmap by a maximum width.
	 */
	public Bitmap fullshot(int maxWidth, boolean transparent);
	

    
    /*
     * method:
     */
	public void setOnresetZoom(boolean oOnresetZoom);

	public void zoomTo(Point2d zoomToPoint);
	

	/**
	 * The four edges are left, top, right and bottom in model space; the overload below adds a
	 * margin.
	 */
	public boolean zoomToModel(float l, float t, float r, float b);

	public boolean zoomToModel(float l, float t, float r, float b, float margin);
	
	public boolean zoomPan(float toX, float toY);

	public boolean zoomToExtent();

	public boolean zoomToExtent(float margin);

	/**
	 * Converts a rectangle in view pixels to model coordinates; the overload below does the same
	 * for a single point.
	 */
	public RectF displayToModel(RectF displayRect);

	public PointF displayToModel(float viewX, float viewY);
	
	public PointF getCurrentModelPoint();
	
	public Point getCurrentPoint();

	/**
	 * setZoom and resetZoom take the same centre and factor, so one signature serves both the
	 * adjusting and the resetting call.
	 */
	public void setZoom(Point2d viewCenter, float zoomFactor);

	public void resetZoom(Point2d viewCenter, float zoomFactor);
	

    /*
     * select: 
     */
    public void setSelectedShapeID(int id);

	public void clearShapes();
	
	public int getSelectedShapeID();
	
	public int getSelectedHandle();

	public int getSelectedType();

	public int getSelectedCount();

	/**
	 * Colour given as four separate 0-255 style components, unlike setFillColor and setLineColor,
	 * which take one packed int plus a separate alpha setter.
	 */
	public void setSelectionColor(int red, int green, int blue, int alpha);
	
    
    /*
     * property:
     */
	public int getShapeCount();

	public int getUnlockedShapeCount();

	public void setFillColor(int color);

	public int getFillColor();

	public void setFillAlpha(int alpha);

	public int getFillAlpha();

	public void setLineColor(int color);

	public int getLineColor();

	public void setLineAlpha(int alpha);

	public int getLineAlpha();

	/**
	 * Width is set as a float, but getLineWidth returns an int, so a fractional width cannot be
	 * read back.
	 */
	public void setLineWidth(float width);

	public void setLineStyle(int style);

	public int getLineStyle();

	public int getLineWidth();

	public void setStrokeWidth(int width);

	public int getStrokeWidth();


    /*
     * draw:
     */
	public int getDrawCount();

	public int getChangeCount();


	/*
	 * test:
	 */
	public String getContent();

	public boolean setContent(String input);

	public boolean loadFromFile(String fileName);

	/**
	 * alwaysCreate is the extra flag the one-argument loadFromFile leaves out.
	 */
	public boolean loadFromFile(String fileName, boolean alwaysCreate);

	public boolean saveToFile(String fileName);

	/**
	 * Takes a sceneID of the same long type that resetDocument(long) takes.
	 */
	public boolean saveToAutoSaveFile(long sceneID, String fileName);

	public void close();

	public boolean closeWithSVG(ViewGroup curLayout, String fileName, String svgInfo);

	/**
	 * Unlike closeWithSVG, which returns only success, this returns a Bitmap.
	 */
	public Bitmap closeWithThumbnail(ViewGroup curLayout, String fileName, boolean overriteSVG);

	public String getImagePath();

	public void setImagePath(String newImagePath);

	public int getRecordTicks();

	public boolean exportSVG(String svgFileName);

	/**
	 * beginCoord, dragCoord and endCoord are declared as a begin, drag and end trio over object
	 * and control coordinates.
	 */
	public void beginCoord();

	public void dragCoord(int objX, int objY, int ctrlX, boolean alowWithinWorld);

	public void endCoord();
	

	/*
	 * record:
	 */
	public boolean startRecord(String fileName);

	public void stopRecord();

	public boolean startUndoRecord(String fileName);

	/**
	 * Unlike stopRecord, the undo variant takes the file name again when stopping.
	 */
	public void stopUndoRecord(String fileName);

	public boolean isPlaying();

	public boolean isRecording();

	public boolean isPaused();

	public boolean isUndoRecording();


	/*
	 * command:
	 */
	public String getCommand();

	/**
	 * Two setCommand overloads; the second also takes a description. getCommand and isCommand work
	 * with the same String id.
	 */
	public boolean setCommand(String id);
	
	public boolean switchCommand();
	
	public boolean isCommand(String id);

	public boolean setCommand(String id, String description);

	/*
	 * world:
	 */
	public Box2d setWorld(Box2d rcWorld);
	
	public boolean hasImageShape();
	
	/**
	 * The tag matches the imageTag parameter of insertImageFromFile, so a shape inserted with a
	 * tag can be found again by it.
	 */
	public int findShapeByTag(int tag);

	public int findShapeByImageID(String imageID);

	public List<Bundle> getImageShapes();

	public Rect getShapeBox(int pgnID);

	/**
	 * size is a caller-supplied float array, while the return value is only a boolean.
	 */
	public boolean getImageSize(float[] size, int cornerType);

	/*
	 * image:
	 */
	public int insertBitmapFromResource(String imageName);

	public int insertBitmapFromResource(int imageID);
	
	public int insertBitmapFromResource(int imageID, int nWidth, int nHeight);
	
	public int insertBitmapFromResource(String imageName, int nWidth, int nHeight);

	public int insertImageFromFile(String imageFile);

	/**
	 * Both insert families return an int, the same type used for shape IDs by setSelectedShapeID
	 * and findShapeByTag.
	 */
	public int insertImageFromFile(String imageFile, int nWidth, int nHeight, int imageTag);

	public int insertSVGFromResource(String svgName);
	
	public int insertSVGFromResource(String svgName, int nWidth, int nHeight);

	public int insertSVGFromResource(int imageID, int nWidth, int nHeight);

	public int insertSVGFromResource(int imageID);
	
}
