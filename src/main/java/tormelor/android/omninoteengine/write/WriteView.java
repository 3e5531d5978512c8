/*
 * Shows one page of a note on a SurfaceView and lets the user write on it, zoom and pan it, record
 * strokes with timing and replay them. Each frame draws a background bitmap and an ink bitmap
 * (mPlayBitmap) through drawMatrix, which chains the pan/zoom matrix with the page-to-view scale.
 * Touch input is mapped to page pixels and then goes to panning or zooming, or to a Splines pen
 * that draws into a cache bitmap and merges it into the ink bitmap when the stroke ends. While
 * recording, each stroke is also stored on the page as normalized vertices with times.
 * PlayRunnable replays those events on a worker thread and passes dirty rectangles through a queue
 * to a main-thread handler. The first surfaceChanged must run before page bitmaps exist; until
 * then page moves are held in startPageIdx.
 */
package tormelor.android.omninoteengine.write;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import tormelor.android.omninoteengine.R;
import tormelor.android.omninoteengine.db.JsonParser;
import tormelor.android.omninoteengine.db.JsonParser.FILE_WRITE_ERROR;
import tormelor.android.omninoteengine.db.Note;
import tormelor.android.omninoteengine.db.Page;
import tormelor.android.omninoteengine.db.infostruct.ActionInfo;
import tormelor.android.omninoteengine.db.infostruct.LineAction;
import tormelor.android.omninoteengine.db.infostruct.LineAction.LineActionBuilder;
import tormelor.android.omninoteengine.db.infostruct.LineColor;
import tormelor.android.omninoteengine.db.infostruct.LineVertex;
import tormelor.android.omninoteengine.db.infostruct.OLEvent;
import tormelor.android.omninoteengine.utils.ToolFunc;
import tormelor.android.omninoteengine.utils.Utils;
import tormelor.android.omniutilengine.hw_pen.EquilPenCtrl;
import tormelor.android.omniutilengine.hw_pen.DraveVelPenCtrl;
import tormelor.android.omniutilengine.hw_pen.SydaLinPenCtrl;
import tormelor.android.omniutilengine.penstruct.pen.AirBrush;
import tormelor.android.omniutilengine.penstruct.pen.BSplines;
import tormelor.android.omniutilengine.penstruct.pen.Brush;
import tormelor.android.omniutilengine.penstruct.pen.Eraser;
import tormelor.android.omniutilengine.penstruct.pen.Splines;
import tormelor.android.omniutilengine.utils.StaticObject;

public class WriteView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Message code for uiHandler, which shows the out-of-space dialog; worker threads send it
     * instead of touching the UI themselves.
     */
    private static final int ERROR_SAVE = 1000;
    /**
     * Largest pen width in 800-pixel-wide page units. It is scaled to maxPenWidth in the
     * constructor, and recorded pen sizes are stored as baseWidth / maxPenWidth.
     */
    public static final float MAX_PEN_WIDTH = 23.0f;

    /**
     * The ordinals match the ids that getPen gives each pen (PEN 0 to ERASER 4), and recordStart
     * and onTouchEvent rely on this through PenType.values()[getId()].
     */
    public enum PenType {
        PEN,
        BRUSH,
        MARKER,
        HIGHLIGHTER,
        ERASER
    }

    ///////////////////////////////////// zoom pinch mode
    private static final int NONE = 0;
    /**
     * Pan/zoom gesture state. In non-zoom mode, ZOOM means a two-finger pan is in progress and
     * DRAG means one finger of such a gesture is still down.
     */
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mode = NONE;
    /**
     * Finger spacing at the last applied pinch step; the scale of the next step is the new spacing
     * divided by this.
     */
    private float oldDist;
    /**
     * Static, so every instance shares it; surfaceChanged sets it to the surface size.
     */
    private static Rect viewRect = new Rect();
    /**
     * Pan/zoom in page-pixel space, applied before the page-to-view scale in drawMatrix;
     * reverseMatrix is its inverse and is passed to the pen for finger input.
     */
    private Matrix zoomMatrix;
    private Matrix reverseMatrix;
    /**
     * Last primary-pointer position; drag and pan steps translate by the movement since this
     * point.
     */
    private PointF start;
    /**
     * Pinch midpoint when the current scale step started; savedMid is scratch space for the new
     * midpoint.
     */
    private PointF mid;
    private PointF savedMid;

    /**
     * When true, one finger on the touchscreen pans and two fingers pinch-zoom. When false, one
     * finger draws and two fingers pan.
     */
    private boolean zoomMode = false;
    /////////////////////////////////////

    private boolean isPageEdit = false;
    /**
     * MAX_PEN_WIDTH in this page's pixel scale; the divisor and multiplier for recorded pen sizes.
     */
    private float maxPenWidth = MAX_PEN_WIDTH;

    private SurfaceHolder mHolder;
    private Paint mFilterPaint = StaticObject.getFilterPaint();

    /**
     * The part of the page, in page pixels at zoom 1, that fits the view; updatePageMatrix sets
     * it.
     */
    private Rect pageViewRect = new Rect();
    /**
     * Scales view pixels to page pixels (ratio = page size / view size); reversePageCoMatrix maps
     * page pixels back to the view.
     */
    private Matrix pageCoMatrix = new Matrix();
    private Matrix reversePageCoMatrix = new Matrix();

    private Context context = null;
    /**
     * The background scaled to the page size, and rotated 90 degrees for horizontal pages so it
     * matches the ink bitmap.
     */
    private Bitmap bgBitmap = null;
    /**
     * The ink layer, in page pixels (height by width for horizontal pages). It holds saved ink,
     * new strokes and replayed strokes.
     */
    private Bitmap mPlayBitmap = null;
    /**
     * Holds the stroke in progress until drawEvent merges it into the target on ACTION_UP.
     */
    private Bitmap mCacheBitmap = null;
    private PenType currentPenType;
    /**
     * The type that was active before the last setPenType call; eraserActivate(false) restores it.
     */
    private PenType backupPenType;

    private Note mNote = null;
    private Page mPage = null;

    private int viewWidth, viewHeight;
    private int pageDefaultWidth, pageDefaultHeight;

    /**
     * Has no bitmap at creation; drawEvent points it at the stroke target on ACTION_UP, and the
     * AllClear replay clears whatever it points at.
     */
    private Canvas mDrawCanvas;
    private Canvas mCacheCanvas;

    /**
     * True from a stroke's first drawEvent until its ACTION_UP. While true, drawOnSurface also
     * overlays the live stroke on a full redraw.
     */
    private boolean isDrawing = false;

    /**
     * Set by the first surfaceChanged and cleared by surfaceDestroyed; page bitmaps exist only
     * while it is true.
     */
    private boolean isPrepareDone = false;

    /**
     * Page index requested before the surface was ready; -999 means none. initForDrawing applies
     * it.
     */
    private int startPageIdx = -999;

    /**
     * The pen that user input draws with, taken from penList by setPenType.
     */
    private Splines mSplines;
    private PlayerCallback mPlayerCallback;
    private boolean recordStart; // record start is true. but, animation start
    // is false;

    private ConcurrentLinkedQueue<Rect> drawOnSurfaceQueue = new ConcurrentLinkedQueue<Rect>();
    private final Rect EMPTY_RECT = new Rect();

    /**
     * Gathers the vertices of the stroke being recorded; each ACTION_DOWN during recording
     * replaces it.
     */
    private LineActionBuilder lineActionBuilder;
    /**
     * Uptime that recorded times are measured from. It is shifted back by the page's existing run
     * time, so new vertices continue after the old recording.
     */
    private long recordStartTime;

    private OnNeedUpdateUiListener onNeedUpdateUiListener;

    /**
     * One-shot flag from nextPage(boolean); the other nextPage overload reads it and sets it back
     * to true after a page change.
     */
    private boolean needUpdateScreen = true;

    /**
     * w and h are the portrait page size in pixels. The pen scale follows w; for example, w = 1600
     * makes maxPenWidth 23 * 1600 / 800 = 46.
     */
    public WriteView(Context context, int w, int h) {
        super(context);

        this.context = context;

        mHolder = getHolder();
        mHolder.addCallback(this);
        // RGBA_8888 keeps the alpha channel of the drawn bitmaps on the surface.
        mHolder.setFormat(PixelFormat.RGBA_8888);

        pageDefaultWidth = w;
        pageDefaultHeight = h;

        maxPenWidth = getMappedPenWidth(MAX_PEN_WIDTH);

        zoomMatrix = new Matrix();
        reverseMatrix = new Matrix();
        start = new PointF();
        mid = new PointF();
        savedMid = new PointF();

    }

    public void setPlayerCallback(PlayerCallback playerCallback) {
        mPlayerCallback = playerCallback;
    }

    /**
     * mSplines is set only by setPenType, so a pen type must be chosen before this call.
     */
    public void setPenColor(int color) {
        mSplines.setColor(color);
    }

    /**
     * width is in 800-pixel-page units and is scaled to this page's pixel size.
     */
    public void setPenWidth(float width) {
        mSplines.setBaseWidth(getMappedPenWidth(width));
    }

    /**
     * Changes the cached eraser instance, which getPen creates the first time ERASER is selected
     * through setPenType.
     */
    public void resetEraseWidthAsDefault() {
        penList.get(PenType.ERASER).setBaseWidth(getMappedPenWidth(20.0f));
    }

    /**
     * Replaces the top byte of the ARGB color and keeps the RGB. Only the low 8 bits of alpha
     * survive the shift: alpha 0x80 on black 0xFF000000 gives 0x80000000.
     */
    public void setPenAlpha(int alpha) {
        if (mSplines != null) {
            int color = mSplines.getColor();
            color = (alpha << 24) | (0x00FFFFFF & color);
            mSplines.setColor(color);
        }
    }

    /**
     * Turning the eraser off returns to backupPenType. That undoes just one switch, because every
     * setPenType call overwrites the backup.
     */
    public void eraserActivate(boolean activate) {
        if (activate)
            setPenType(PenType.ERASER);
        else
            setPenType(backupPenType);
    }

    public void setPenType(PenType type) {
        backupPenType = currentPenType;
        currentPenType = type;
        mSplines = getPen(type);
    }

    /**
     * One pen per type, so color and width changes survive when the user switches pens and back.
     */
    private Hashtable<PenType, Splines> penList = new Hashtable<PenType, Splines>();

    /**
     * Creates each pen on first use with its default color, a width in 800-pixel units, and an id
     * equal to its PenType ordinal, then caches it.
     */
    private Splines getPen(PenType type) {
        Splines mSplines = (Splines) penList.get(type);
        if (mSplines == null) {
            switch (type) {
                case PEN:
                    mSplines = new BSplines();
                    mSplines.setColor(Color.BLACK);
                    mSplines.setBaseWidth(getMappedPenWidth(1));
                    mSplines.setId(0);
                    break;
                case BRUSH:
                    mSplines = new Brush();
                    mSplines.setColor(Color.BLACK);
                    mSplines.setBaseWidth(getMappedPenWidth(5));
                    mSplines.setId(1);
                    break;
                case MARKER:
                    mSplines = new BSplines();
                    mSplines.setColor(Color.BLACK);
                    mSplines.setBaseWidth(getMappedPenWidth(20));
                    mSplines.setId(2);
                    break;
                case HIGHLIGHTER:
                    mSplines = new AirBrush();
                    mSplines.setColor(Color.YELLOW);
                    mSplines.setBaseWidth(getMappedPenWidth(20));
                    mSplines.setId(3);
                    break;
                case ERASER:
                    mSplines = new Eraser();
                    mSplines.setBaseWidth(getMappedPenWidth(20));
                    mSplines.setId(4);
                    break;
            }

            penList.put(type, mSplines);
        }

        return mSplines;
    }

    /**
     * Always builds a fresh pen with defaults, so replay never changes the user's cached pens; the
     * replay then sets width and color from the recorded action.
     */
    private Splines getPenForPlay(PenType type) {
        Splines mSplines = null;
        switch (type) {
            case PEN:
                mSplines = new BSplines();
                mSplines.setColor(Color.BLACK);
                mSplines.setBaseWidth(getMappedPenWidth(1));
                mSplines.setId(0);
                break;
            case BRUSH:
                mSplines = new Brush();
                mSplines.setColor(Color.BLACK);
                mSplines.setBaseWidth(getMappedPenWidth(5));
                mSplines.setId(1);
                break;
            case MARKER:
                mSplines = new BSplines();
                mSplines.setColor(Color.BLACK);
                mSplines.setBaseWidth(getMappedPenWidth(20));
                mSplines.setId(2);
                break;
            case HIGHLIGHTER:
                mSplines = new AirBrush();
                mSplines.setColor(Color.YELLOW);
                mSplines.setBaseWidth(getMappedPenWidth(20));
                mSplines.setId(3);
                break;
            case ERASER:
                mSplines = new Eraser();
                mSplines.setBaseWidth(getMappedPenWidth(20));
                mSplines.setId(4);
                break;
        }

        return mSplines;
    }

    public void setToolFunc(ToolFunc toolFunc) {
        this.toolFunc = toolFunc;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    private boolean isStylusUsing = false;

    public void stylusUsing(boolean isUsing) {
        isStylusUsing = isUsing;
    }

    /**
     * Inserts the PDF's pages in the current page's orientation and saves the note, then shows the
     * page index the note reports. Returns -999 if the insert fails. A save failure still switches
     * pages but posts the error dialog.
     */
    public int insertPdfFile(String fileName, Handler handler) {
        int newPageId = -999;
        FILE_WRITE_ERROR err = FILE_WRITE_ERROR.OK;

        if (mNote != null) {
            err = mNote.insertPdfPages(mPage.isHorizontal(), fileName, handler);
        }

        if (err != FILE_WRITE_ERROR.OK) {
            return newPageId;
        }

        // Page ids in this class are indexes reported by the note after each change.
        try {
            mNote.save();
        } catch (IOException e) {
            e.printStackTrace();
            uiHandler.sendEmptyMessage(ERROR_SAVE);
        }
        newPageId = mNote.getPageIndex();

        // The outgoing page releases its resources before the next page is loaded; every page
        // switch in this class follows the same steps.
        if (mPage != null)
            mPage.releaseResource();

        mPage = mNote.getPage(newPageId);
        isPageEdit = false;
        // The background must be rebuilt before initPlayBitmap and drawOnSurface, because
        // updateBgImg also refreshes the page matrices that drawing uses.
        updateBgImg();
        initPlayBitmap(true);
        drawOnSurface();
        if (mPlayerCallback != null)
            mPlayerCallback.setPage(mPage);
        return newPageId;
    }

    /**
     * Removes the page at index. On success it saves the note and shows the page the note now
     * points at; otherwise it returns -999 and changes nothing.
     */
    public int deletePage(int index) {
        int newPageId = -999;

        boolean result = mNote.removePage(index);
        if (result) {
            try {
                mNote.save();
            } catch (IOException e) {
                e.printStackTrace();
                uiHandler.sendEmptyMessage(ERROR_SAVE);
            }
            newPageId = mNote.getPageIndex();

            if (mPage != null)
                mPage.releaseResource();
            mPage = mNote.getPage(newPageId);
            isPageEdit = false;
            updateBgImg();
            initPlayBitmap(true);
            drawOnSurface();
            if (mPlayerCallback != null)
                mPlayerCallback.setPage(mPage);
        }

        return newPageId;
    }

    /**
     * Creates a page, makes it current and returns its index, or -999 if the note created none. A
     * save failure here is only logged.
     */
    public int insertPage() {
        Page newPage = mNote.createNewPage("NoName");

        if (newPage != null) {
            if (mPage != null)
                mPage.releaseResource();
            mPage = newPage;
            isPageEdit = false;

            try {
                mNote.save();
            } catch (IOException e) {
                e.printStackTrace();
            }

            updateBgImg();
            initPlayBitmap(true);
            drawOnSurface();
            if (mPlayerCallback != null)
                mPlayerCallback.setPage(mPage);

            return mNote.getPageIndex();
        }

        return -999;
    }

    /**
     * Before saving, the current ink is written into the page so it is stored along with the new
     * template background.
     */
    public void changePageTemplate(int tempResID) {
        mPage.changeBackgroundByResourceID(tempResID);
        updateDrawBitmap(mPlayBitmap);

        try {
            mPage.save();
        } catch (IOException e) {
            uiHandler.sendEmptyMessage(ERROR_SAVE);
        }
        updateBgImg();
        drawOnSurface();
    }

    /**
     * DISABLE_BY_TOUCH holds auto-centering off while a finger is down, so replay or pen-driven
     * centering does not move the view under the user's hand; ACTION_UP sets it back to ENABLE.
     */
    private enum AUTO_MOVE_MODE {
        ENABLE, DISABLE, DISABLE_BY_TOUCH,
    }

    private AUTO_MOVE_MODE enableAutoMoveViewRect = AUTO_MOVE_MODE.ENABLE;

    public Note getCurrentNote() {
        return mNote;
    }

    /**
     * Before the surface is ready there are no bitmaps to fill, so the index is saved and
     * initForDrawing applies it later.
     */
    public void movePageByIndex(int index, boolean updateScreen) {
        if (isPrepareDone) {
            if (mPage != null)
                mPage.releaseResource();
            mPage = mNote.moveToPage(index);
            isPageEdit = false;
            updateBgImg();
            initPlayBitmap(true);
            if (updateScreen)
                drawOnSurface();
            if (mPlayerCallback != null)
                mPlayerCallback.setPage(mPage);
        } else {
            startPageIdx = index;
        }
    }

    public void setOnSeekToCompleteListener(
            OnSeekToCompleteListener onSeekToCompleteListener) {
        this.onSeekToCompleteListener = onSeekToCompleteListener;
    }

    public void setZoomMode(boolean zoomIn) {
        zoomMode = zoomIn;
    }

    /**
     * While recording, returns the time since the shifted record base. For example, run time 5000
     * and recordStart at uptime 100000 give base 95000, so at uptime 101000 this returns 6000.
     * Otherwise it returns the page's stored run time.
     */
    public long getDuration() {
        if (recordStart) {
            long realTime = SystemClock.uptimeMillis();
            return realTime - recordStartTime;
        } else {
            return mPage.getRunTime();
        }
    }

    public long getCurrentPosition() {
        return mPlayRunnable.getCurrentPosition();
    }

    public void seekTo(long position) {
        mPlayRunnable.seekTo(position);
    }

    public void cut(long startPosition, long endPosition) {
        mPlayRunnable.cut(startPosition, endPosition);
    }

    public void confirm() {
        mPlayRunnable.confirm();
    }

    public void clearCutInfo() {
        mPlayRunnable.clearCutInfo();
    }

    private Splines getSplines(int currentPage) {
        return mSplines;
    }

    /**
     * Returns false if already recording. For a new recording it clears the page's recorded data
     * and adds a color-0 stroke with vertices at times 0 and 1; its span under 5 ms makes
     * PlayRunnable.init skip it. It then starts from the pre-draw image rather than the saved ink.
     */
    public boolean recordStart(boolean isNewPage) {
        if (!recordStart) {
            recordStart = true;
            isPageEdit = false;

            if (isNewPage) {
                mPage.recordDataReset();
                isPageEdit = true;
                int penType = getActionPenType(PenType.values()[mSplines
                        .getId()]);
                LineColor color = new LineColor(0);
                lineActionBuilder = new LineActionBuilder()
                        .setLineColor(color)
                        .setPenSize(
                                ((mSplines.getBaseWidth()) / maxPenWidth))
                        .setPenType(penType);

                LineVertex point = new LineVertex(0, 0, 0);
                lineActionBuilder.addVertex(point);

                point = new LineVertex(0, 0, 1);
                lineActionBuilder.addVertex(point);

                LineAction action = lineActionBuilder.build();
                long startTime = lineActionBuilder.getStartTime();
                long endTime = lineActionBuilder.getEndTime();
                OLEvent event = new OLEvent(startTime, endTime, action);
                mPage.addEvent(event);
                initPlayBitmap(false);
            } else {
                initPlayBitmap(true);
            }

            // Replay state shares the ink bitmap while recording, so the same flag is set for
            // both.
            mPlayRunnable.drawOnPlayBitmap = true;
            drawOnSurface();

            // Puts the base in the past by the existing run time, so the new vertex times continue
            // after the old recording.
            recordStartTime = SystemClock.uptimeMillis() - mPage.getRunTime();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A position of zero or more commits: it sets the run time, stores the ink if anything was
     * drawn, and saves; it returns false only when the save fails. A negative position discards
     * the session by reloading the page's stored events. Returns false if not recording.
     */
    public boolean recordEnd(long currentPosition) {
        if (recordStart) {
            if (currentPosition >= 0) {
                try {
                    mPage.setRunTime(currentPosition);
                    recordStart = false;
                    if (isPageEdit) {
                        updateDrawBitmap(mPlayBitmap);
                    }
                    mPlayRunnable.drawOnPlayBitmap = false;
                    drawOnSurface();
                    mPage.save();
                } catch (IOException e) {
                    uiHandler.sendEmptyMessage(ERROR_SAVE);
                    drawOnSurface();
                    return false;
                }
            } else {
                isDrawing = false;
                mPage.clearOLEvent();
                mPage.loadOLEvent();
                recordStart = false;
                mPlayRunnable.drawOnPlayBitmap = false;
                drawOnSurface();
            }
            return true;
        } else {
            return false;
        }
    }

    public void init() {
        mPlayRunnable.init();
    }

    /**
     * Resumes a paused replay, or starts a new thread on the same runnable. Returns false if
     * already playing.
     */
    public boolean play() {
        if (mPlayRunnable.isPlaying()) {
            return false;
        } else {
            if (mPlayRunnable.isPaused()) {
                mPlayRunnable.resume();
            } else {
                mPlayThread = new Thread(mPlayRunnable);
                mPlayThread.start();
            }

            return true;
        }
    }

    public boolean isPaused() {
        return mPlayRunnable.isPaused();
    }

    public boolean isPlaying() {
        return mPlayRunnable.isPlaying();
    }

    public boolean isStarted() {
        return mPlayRunnable.isStarted();
    }

    /**
     * Tells the replay to stop, waits for its thread, clears replay state and reloads the saved
     * ink, so the screen returns to the page's stored drawing.
     */
    public boolean stop() throws InterruptedException {
        if (mPlayRunnable.isStarted()) {
            mPlayRunnable.stop();
            mPlayThread.join();
            mPlayThread = null;
            mPlayRunnable.resetData();
            isDrawing = false;
            initPlayBitmap(true);
            drawOnSurface();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Like stop, but keeps the replay state and the partly drawn ink bitmap as they are.
     */
    public boolean stopWithoutScreenUpdate() throws InterruptedException {
        if (mPlayRunnable.isStarted()) {
            mPlayRunnable.stop();
            mPlayThread.join();
            mPlayThread = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only sets a flag; the play thread notices it between vertices.
     */
    public boolean pause() throws InterruptedException {
        if (!mPlayRunnable.isPaused()) {
            mPlayRunnable.pause();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replays a page's events against the clock. playStartTime is the uptime that matches position
     * 0, and currentPosition is the elapsed replay time.
     */
    public class PlayRunnable implements Runnable {
        /**
         * These are read and written across the UI, play and seek threads, hence volatile; lock is
         * what a paused thread waits on.
         */
        private volatile boolean animate;
        private volatile boolean pause;
        private final Object lock = new Object();
        private boolean drawOnPlayBitmap = false;
        private volatile long currentPosition;
        /**
         * The events left to replay and the action being stepped; null means replay has not been
         * set up since the last reset.
         */
        private Iterator<OLEvent> currentEventList = null;
        private ActionInfo actionInfo = null;
        /**
         * Vertices whose time is at or past breakTime are not drawn, and playAction stops there.
         * Seeking sets it to the seek position; run sets it to the full run time.
         */
        private long breakTime = 0;
        private boolean hasPrev = false;
        private Rect bounds = new Rect();
        /**
         * While true, vertices are drawn at once, without waiting or posting screen updates; seeks
         * use this to rebuild the bitmap quickly.
         */
        private boolean isSkipping = false;
        /**
         * The last replayed point in ink-bitmap pixels; after a seek the view is centered on it.
         */
        float drawPosX = 0f;
        float drawPosY = 0f;

        private Splines splines;
        private long playStartTime;

        public Bitmap getTargetBitmap() {
            return mPlayBitmap;
        }

        /**
         * Restarts the page's event iterator and loads its first action. A first line event
         * shorter than 5 ms, such as the placeholder recordStart adds, is reset and skipped.
         */
        public void init() {
            resetData();
            currentEventList = mPage.getEventIterator();
            if (currentEventList.hasNext()) {
                OLEvent event = currentEventList.next();
                actionInfo = event.getActionInfo();

                if (actionInfo.getActionName().equals("line")) {
                    LineAction lineAction = (LineAction) actionInfo;
                    if ((event.getEndTime() - event.getStartTime()) < 5) {
                        lineAction.reset();
                        actionInfo = null;
                    }
                }
            }
        }

        public void resetData() {
            hasPrev = false;
            actionInfo = null;
            bounds.setEmpty();
            currentEventList = null;
            currentPosition = 0;
        }

        public void cut(long startPosition, long endPosition) {
            mPage.cut(startPosition, endPosition);
        }

        /**
         * Applies the cut, replays the whole remaining recording straight into the ink bitmap,
         * stores that as the page's drawing, and then rebuilds the bitmap at position 0.
         * getDuration is read after mPage.confirm, so it is the post-cut run time when not
         * recording.
         */
        public void confirm() {
            mPage.confirm();
            long drawPosition = getDuration();
            resetData();
            initPlayBitmap(false);
            drawOnPlayBitmap = true;
            drawLimitPositionWithoutThread(drawPosition);
            updateDrawBitmap(mPlayBitmap);
            // With breakTime 0, the first vertex is already at or past the limit, so nothing is
            // drawn beyond the pre-draw image.
            drawLimitPositionWithoutThread(0);
            drawOnPlayBitmap = false;

            try {
                mPage.save();
            } catch (IOException e) {
                uiHandler.sendEmptyMessage(ERROR_SAVE);
            }

            drawOnSurface();
        }

        /**
         * cut(0, 0) is what clears a pending cut range.
         */
        public void clearCutInfo() {
            mPage.cut(0, 0);
            resetData();
            initPlayBitmap(true);
            drawOnSurface();
        }

        public void seekTo(long position) {
            drawOnPlayBitmap = true;
            drawLimitPosition(position);
        }

        /**
         * Rebuilds the ink bitmap up to position on the calling thread. Every vertex with a time
         * below position is drawn at once. Afterwards breakTime becomes the full run time, so a
         * later run continues from here.
         */
        private long drawLimitPositionWithoutThread(long position) {
            isSkipping = true;
            long currentTime = SystemClock.uptimeMillis();
            // Making playStartTime uptime minus position sets currentPosition to position.
            playStartTime = currentTime - position;
            breakTime = position;
            init();
            initPlayBitmap(false);

            boolean isContinue;
            do {
                isContinue = playAction();
            } while (isContinue);

            breakTime = mPage.getRunTime();

            // checkAndMoveViewRectToCenterPoint redraws only when it pans, so the redraw here
            // covers the other case without drawing twice.
            if (!checkAndMoveViewRectToCenterPoint(drawPosX, drawPosY)) {
                drawOnSurface();
            }

            isSkipping = false;

            // The listener must be set before any seek or confirm.
            onSeekToCompleteListener.onSeekToComplete();
            currentPosition = position;

            return currentTime;
        }

        /**
         * Same as drawLimitPositionWithoutThread, but the replay runs on a new thread. The method
         * returns at once, and the listener is called from that thread.
         */
        private long drawLimitPosition(long position) {
            isSkipping = true;
            long currentTime = SystemClock.uptimeMillis();
            playStartTime = currentTime - position;
            breakTime = position;
            init();
            initPlayBitmap(false);

            Thread seekThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    boolean isContinue;
                    do {
                        isContinue = playAction();
                    } while (isContinue);

                    breakTime = mPage.getRunTime();

                    if (!checkAndMoveViewRectToCenterPoint(drawPosX, drawPosY)) {
                        drawOnSurface();
                    }

                    isSkipping = false;

                    onSeekToCompleteListener.onSeekToComplete();
                    currentPosition = position;
                }
            });

            seekThread.start();
            return currentTime;
        }

        /**
         * Handles at most one vertex per call. Returns false when the events run out or the next
         * vertex reaches breakTime, and true otherwise, including after a 5 ms wait for a vertex
         * that is not yet due.
         */
        private boolean playAction() {
            long actionTime = 0;
            long currentTime = SystemClock.uptimeMillis();
            currentPosition = currentTime - playStartTime;

            // A null action means the last one finished, so the next event is taken from the
            // iterator.
            if (actionInfo == null) {
                if (currentEventList.hasNext()) {
                    OLEvent event = currentEventList.next();
                    actionInfo = event.getActionInfo();
                } else {
                    return false;
                }
            }

            String actionName = actionInfo.getActionName();

            if (actionName.equals("line")) {
                LineAction lineAction = (LineAction) actionInfo;
                int drawAction = MotionEvent.ACTION_MOVE;
                // isStart is checked before getNext, so the first vertex of an action becomes
                // ACTION_DOWN.
                if (lineAction.isStart()) {
                    drawAction = MotionEvent.ACTION_DOWN;
                }

                if (lineAction.hasNext()) {
                    LineVertex point = lineAction.getNext();
                    actionTime = point.getTime();
                    // Steps back so that a later run with a larger breakTime starts at this same
                    // vertex.
                    boolean actionBreak = (breakTime <= actionTime);
                    if (actionBreak) {
                        lineAction.getPrev();
                        return false;
                    }

                    // The vertex just taken was the last one, so it ends the stroke with
                    // ACTION_UP.
                    if (!lineAction.hasNext()) {
                        drawAction = MotionEvent.ACTION_UP;
                    }

                    if (isSkipping || (currentPosition >= actionTime)) {
                        Bitmap bm = getTargetBitmap();
                        drawPosX = point.getX();
                        drawPosY = point.getY();

                        float tempX = drawPosX;

                        // Undoes the normalization done at record time. For a horizontal page with
                        // width 800 and height 1200, the stored (0.5, 0.75) gives x = 0.25 * 1200
                        // = 300 and y = 0.5 * 800 = 400, the point that was recorded.
                        if (!mPage.isHorizontal()) {
                            drawPosX *= pageDefaultWidth;
                            drawPosY *= pageDefaultHeight;
                        } else {
                            drawPosX = (1.0f - drawPosY) * pageDefaultHeight;
                            drawPosY = tempX * pageDefaultWidth;
                        }

                        MotionEvent event = MotionEvent.obtain(actionTime,
                                actionTime, drawAction, drawPosX, drawPosY, 0);

                        // Each recorded stroke gets a fresh pen with its own width fraction times
                        // maxPenWidth and its own color.
                        if (drawAction == MotionEvent.ACTION_DOWN) {
                            PenType penType = getPenTypeByAction(lineAction
                                    .getPenType());
                            splines = getPenForPlay(penType);
                            splines.rewind();
                            splines.setBaseWidth((lineAction.getPenSize())
                                    * maxPenWidth);
                            splines.setColor(lineAction.getColor());
                            if (!isSkipping) {
                                checkAndMoveViewRectToCenterPoint(drawPosX,
                                        drawPosY);
                            }
                        }

                        Rect drawBounds = drawEvent(splines, event, bm, null);

                        // Sends a message only if none is pending; the handler then takes every
                        // rectangle queued so far in a single redraw.
                        if (!(isSkipping || drawBounds.isEmpty())) {
                            drawOnSurfaceQueue.offer(drawBounds);
                            if (!drawOnSurfaceHandler
                                    .hasMessages(WHAT_DRAW_ON_SURFACE)) {
                                drawOnSurfaceHandler
                                        .sendEmptyMessage(WHAT_DRAW_ON_SURFACE);
                            }
                        }
                        event.recycle();
                    } else {
                        // not yet time for this vertex: step back and wait
                        try {
                            lineAction.getPrev();
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    lineAction.reset();
                    actionInfo = null;
                }
            } else if (actionName.equals("AllClear")) {
                LineAction lineAction = (LineAction) actionInfo;
                if (lineAction.hasNext()) {
                    LineVertex point = lineAction.getNext();
                    actionTime = point.getTime();

                    if (isSkipping || (currentPosition >= actionTime)) {
                        mDrawCanvas.drawColor(Color.TRANSPARENT,
                                PorterDuff.Mode.CLEAR);
                        if (!isSkipping) {
                            drawOnSurfaceHandler
                                    .removeMessages(WHAT_DRAW_ON_SURFACE);
                            drawOnSurfaceQueue.clear();
                            drawOnSurface();
                        }
                    } else {
                        try {
                            lineAction.getPrev();
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    lineAction.reset();
                    actionInfo = null;
                }
            }

            return true;
        }

        /**
         * On a fresh start it sets up the events and the pre-draw bitmap. After a seek,
         * currentEventList is already set, so replay continues from currentPosition.
         */
        @Override
        public void run() {

            isSkipping = false;
            animate = true;
            pause = false;

            drawOnPlayBitmap = true;
            if (currentEventList == null) {
                init();
                initPlayBitmap(false);
            }

            drawOnSurface();
            playStartTime = SystemClock.uptimeMillis() - currentPosition;
            if (mPlayerCallback != null)
                mPlayerCallback.onPlay();

            breakTime = mPage.getRunTime();

            // The inner loop plays until pause, stop or the end of the events. Only when pausing
            // with events left does it wait and then loop again; anything else leaves the loop.
            loopContinue: while (animate) {
                boolean isContinue = false;
                while (!pause && animate) {
                    isContinue = playAction();
                    if (!isContinue) {
                        break;
                    }
                }

                if (isContinue && animate) {
                    synchronized (lock) {
                        if (!holdWhilePaused())
                            return;
                    }
                } else {
                    break loopContinue;
                }
            }

            // After the last stroke the position keeps advancing until the recorded run time, so
            // trailing idle time in the recording is played too. A pause holds it there as above.
            while (animate) {
                synchronized (lock) {
                    if (pause) {
                        if (!holdWhilePaused())
                            return;
                        continue;
                    }
                }
                currentPosition = SystemClock.uptimeMillis() - playStartTime;
                if (currentPosition > mPage.getRunTime()) {
                    break;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // isPlaying is still true only if the replay ran out on its own. That case calls this
            // runnable's stop, which also fires onStop, and then onComplete.
            currentPosition = mPage.getRunTime();
            currentEventList = null;
            if (actionInfo != null) {
                actionInfo.reset();
                actionInfo = null;
            }

            if (isPlaying()) {
                stop();
                if (mPlayerCallback != null)
                    mPlayerCallback.onComplete();
            }
            drawOnPlayBitmap = false;
        }

        /**
         * Called holding lock. stop() and resume() both clear pause and notify it, so a pause
         * already ended is not waited for. On resume, resumed() rebases the clock so the paused
         * time is not counted. False when the thread was interrupted.
         */
        private boolean holdWhilePaused() {
            try {
                paused();
                if (pause)
                    lock.wait();
                resumed();
                return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        /**
         * Called from other threads while the play thread writes the value.
         */
        private synchronized long getCurrentPosition() {
            return currentPosition;
        }

        private synchronized void paused() {
            if (mPlayerCallback != null)
                mPlayerCallback.onPause();
        }

        /**
         * Moves the start back so paused time is not counted: paused at 4000 and resumed at uptime
         * 20000 gives playStartTime 16000.
         */
        private synchronized void resumed() {
            playStartTime = SystemClock.uptimeMillis() - currentPosition;
            if (mPlayerCallback != null)
                mPlayerCallback.onResume();
        }

        public void pause() {
            pause = true;
        }

        /**
         * pause is cleared before waking the lock, so a waiting thread returns from
         * holdWhilePaused and then sees animate false.
         */
        public void stop() {
            pause = false;
            animate = false;
            synchronized (lock) {
                lock.notifyAll();
            }
            if (mPlayerCallback != null)
                mPlayerCallback.onStop();
        }

        public void resume() {
            pause = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        /**
         * Both flags require a started replay; after stop, neither reports true.
         */
        public boolean isPaused() {
            return (pause) && (animate);
        }

        public boolean isPlaying() {
            return (animate) && (!pause);
        }

        public boolean isStarted() {
            return animate;
        }
    }

    /**
     * One runnable is reused by every play thread, so the replay state carries over between plays
     * and seeks.
     */
    private PlayRunnable mPlayRunnable = new PlayRunnable();
    private ToolFunc toolFunc;

    private Thread mPlayThread;

    /**
     * Handles ERROR_SAVE on the thread that created the view, so the play thread can report save
     * failures. The OK button redraws and calls onNeedUpdateUiListener, which must be set.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ERROR_SAVE:
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.str_error_msg_title)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.str_error_msg_no_space_saving_page)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    drawOnSurface();
                                    onNeedUpdateUiListener.OnSaveError();
                                }
                            }).show();
                    break;
            }
        }
    };

    private static final int WHAT_DRAW_ON_SURFACE = 2000;
    private OnSeekToCompleteListener onSeekToCompleteListener;

    /**
     * Takes only the entries present at the start, so rectangles queued meanwhile wait for the
     * next message. The rest are merged into one rectangle: (10,10,20,20) and (15,5,30,18) give
     * (10,5,30,20). An empty entry means a full redraw and drops the rest.
     */
    public Handler drawOnSurfaceHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            int size = drawOnSurfaceQueue.size();
            if (size > 0) {
                Rect dirtyBounds = new Rect();
                for (int i = 0; i < size; i++) {
                    Rect queued = drawOnSurfaceQueue.poll();

                    // The play thread may have cleared the queue and redrawn the whole page.
                    if (queued == null)
                        break;
                    if (queued.isEmpty()) {
                        drawOnSurfaceQueue.clear();
                        drawOnSurface();
                        return true;
                    }
                    if (dirtyBounds.isEmpty())
                        dirtyBounds.set(queued);
                    else
                        dirtyBounds.union(queued);
                }

                drawOnSurface(dirtyBounds);
                dirtyBounds.setEmpty();
            }

            return true;
        }
    });

    /**
     * Calls come from the play thread as well as from the view's own page-change methods.
     */
    public interface PlayerCallback {
        public void onPrepare();

        public void onPlay();

        public void onPause();

        public void onResume();

        public void onStop();

        public void onComplete();

        public void setPage(Page page);
    }

    public interface OnSeekToCompleteListener {
        public void onSeekToComplete();
    }

    /**
     * Nothing is set up here; surfaceChanged does it, because it receives the surface size.
     */
    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
    }

    /**
     * The first call after creation sets up bitmaps and the background for the new size. Later
     * calls only recompute the page matrices. vectorMatrix scales surface pixels to 0..1; with w =
     * 1080, x = 540 becomes 0.5.
     */
    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int w, int h) {
        viewWidth = w;
        viewHeight = h;

        viewRect.set(0, 0, viewWidth, viewHeight);

        if (!isPrepareDone) {
            isPrepareDone = true;
            initForDrawing();
            updateBgImg();
        } else {
            if (mPage != null)
                updatePageMatrix();
        }

        vectorMatrix = new Matrix();
        vectorMatrix.setScale((float) 1 / w, (float) 1 / h, 0.0f, 0.0f);

        if (toolFunc != null) {
            if (toolFunc.isToolRunning()) {
                toolFunc.setOrientationChanged();
            }
        }

        drawOnSurface();
    }

    /**
     * Frees the page bitmaps and clears isPrepareDone, so the next surfaceChanged allocates them
     * again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        if (mPlayBitmap != null && !mPlayBitmap.isRecycled()) {
            mPlayBitmap.recycle();
            mPlayBitmap = null;
        }

        if (mCacheBitmap != null && !mCacheBitmap.isRecycled()) {
            mCacheBitmap.recycle();
            mCacheBitmap = null;
        }

        if (mPage != null)
            mPage.releaseResource();

        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
            bgBitmap = null;
        }

        isPrepareDone = false;
    }

    /**
     * Returns the previous note and throws IllegalArgumentException for a null or empty note.
     * Opens at the note's first page through initIterator and getNextPage, and prepares drawing
     * now only if the surface is ready.
     */
    public Note setNote(Note note) {
        Note returnVal = mNote;
        mNote = note;

        if (mNote == null || mNote.size() <= 0) {
            throw new IllegalArgumentException();
        }

        mNote.initIterator();
        if (mPage != null)
            mPage.releaseResource();
        mPage = mNote.getNextPage();
        isPageEdit = false;
        if (isPrepareDone) {
            initForDrawing();
            updateBgImg();
        }
        if (mPlayerCallback != null)
            mPlayerCallback.setPage(mPage);
        return returnVal;
    }

    /**
     * With updateScreen false, the next page change skips its redraw. If there is no next page,
     * the flag stays false until a later page change uses it.
     */
    public void nextPage(boolean updateScreen) {
        needUpdateScreen = updateScreen;
        nextPage(false, null);
    }

    /**
     * Returns the new page's index. If there is no next page, it returns the current index unless
     * createIfNeed allows appending one; content-book notes never append. It returns -999 if
     * creating or saving the new page fails.
     */
    public int nextPage(boolean createIfNeed, String name) {
        Page nextPage = mNote.getNextPage();
        if (nextPage == null) {
            if (createIfNeed) {
                if (!mNote.isSydaLinContentBook()) {
                    nextPage = mNote.createLastPage(name);
                    if (nextPage != null) {
                        try {
                            mNote.save();
                        } catch (IOException e) {
                            return -999;
                        }
                    } else {
                        return -999;
                    }
                } else {
                    return mNote.getPageIndex();
                }
            } else
                return mNote.getPageIndex();
        }
        if (mPage != null)
            mPage.releaseResource();
        mPage = nextPage;
        isPageEdit = false;
        updateBgImg();
        initPlayBitmap(true);

        if (needUpdateScreen)
            drawOnSurface();
        else
            needUpdateScreen = true;

        if (mPlayerCallback != null)
            mPlayerCallback.setPage(mPage);
        return mNote.getPageIndex();
    }

    /**
     * Returns 0 when there is no previous page, without changing anything.
     */
    public int prevPage() {
        Page prevPage = mNote.getPrevPage();
        if (prevPage != null) {
            if (mPage != null)
                mPage.releaseResource();
            mPage = prevPage;
            isPageEdit = false;
            updateBgImg();
            initPlayBitmap(true);
            drawOnSurface();
            if (mPlayerCallback != null)
                mPlayerCallback.setPage(mPage);
            return mNote.getPageIndex();
        } else
            return 0;
    }

    /**
     * Input is checked in order: the running tool, finger pan/zoom, then drawing. Drawing happens
     * for notebooks, or while recording when no replay is running. Every path returns true except
     * unknown-source events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getSource() == InputDevice.SOURCE_UNKNOWN) {
            return false;
        }

        if (toolFunc != null) {
            // Stylus events (InputDevice.SOURCE_STYLUS) skip the running tool and the page-coordinate
            // transform, and are drawn without reverseMatrix.
            if (toolFunc.isToolRunning() && event.getSource() != InputDevice.SOURCE_STYLUS) {
                toolFunc.onMotionEvent(event);
                return true;
            }
        }

        // The full action with its pointer index. Single-pointer cases compare it directly; the
        // switches mask it.
        int action = event.getAction();

        ///////////////////////// event mapping
        if (event.getSource() != InputDevice.SOURCE_STYLUS) {
            // Converts view pixels to page pixels in place: with page width 1600 on an 800-pixel
            // view the ratio is 2, so x = 100 becomes 200.
            event.transform(pageCoMatrix);
            if (enableAutoMoveViewRect != AUTO_MOVE_MODE.DISABLE) {
                if (action == MotionEvent.ACTION_DOWN) {
                    enableAutoMoveViewRect = AUTO_MOVE_MODE.DISABLE_BY_TOUCH;
                } else if (action == MotionEvent.ACTION_UP) {
                    enableAutoMoveViewRect = AUTO_MOVE_MODE.ENABLE;
                }
            }
        }
        ////////////////////////////

        if (!zoomMode && event.getSource() == InputDevice.SOURCE_TOUCHSCREEN) {
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mode = NONE;
                    start.set(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    mode = ZOOM;
                    // The stroke started by the first finger is thrown away. This applies only to
                    // pens that draw straight into the target, and not during replay.
                    if (!mPlayRunnable.animate && mSplines.isNeedDirectBitmap()) {
                        mCacheCanvas.drawColor(Color.TRANSPARENT,
                                PorterDuff.Mode.CLEAR);
                        isDrawing = false;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (mode == DRAG){
                        mode = NONE;
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    mode = DRAG;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mode == ZOOM) {
                        zoomMatrix.postTranslate(event.getX() - start.x,
                                event.getY() - start.y);
                        start.set(event.getX(), event.getY());
                    }
            }

            // During replay, the full redraw goes through the queue as an empty rectangle. It then
            // runs on the handler's thread, in order with the play thread's partial updates.
            if (mode != NONE) {
                limitRect();
                if (!mPlayRunnable.isStarted()) {
                    drawOnSurface();
                } else {
                    drawOnSurfaceHandler
                            .removeMessages(WHAT_DRAW_ON_SURFACE);
                    drawOnSurfaceQueue.clear();
                    drawOnSurfaceQueue.offer(EMPTY_RECT);
                    drawOnSurfaceHandler
                            .sendEmptyMessage(WHAT_DRAW_ON_SURFACE);
                }

                return true;
            }

            // While a stylus is in use, single-finger touches neither draw nor pan.
            if (isStylusUsing) {
                return true;
            }
        }

        // Zoom mode: one finger pans and two fingers pinch. Spacings of 10 pixels or less are
        // ignored so the scale never divides by a near-zero distance.
        if (zoomMode && event.getSource() == InputDevice.SOURCE_TOUCHSCREEN) {
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mode = DRAG;
                    start.set(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    if (mode == DRAG) {
                        zoomMatrix.postTranslate(event.getX() - start.x,
                                event.getY() - start.y);
                    } else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            // Moves by the midpoint's shift and then scales around the earlier
                            // midpoint. Spacing 100 growing to 150 gives a scale of 1.5.
                            float scale = newDist / oldDist;

                            midPoint(savedMid, event);
                            zoomMatrix.postTranslate(savedMid.x - mid.x,
                                    savedMid.y - mid.y);
                            zoomMatrix.postScale(scale, scale, mid.x, mid.y);
                        }
                    }
                    mode = NONE;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        zoomMatrix.postTranslate(event.getX() - start.x,
                                event.getY() - start.y);
                        start.set(event.getX(), event.getY());
                    } else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            float scale = newDist / oldDist;

                            midPoint(savedMid, event);
                            zoomMatrix.postTranslate(savedMid.x - mid.x,
                                    savedMid.y - mid.y);
                            zoomMatrix.postScale(scale, scale, mid.x, mid.y);
                            // Saving the new spacing and midpoint makes each MOVE apply only the
                            // change since the last one, so the steps multiply into the total
                            // zoom.
                            oldDist = newDist;
                            mid.set(savedMid);
                        }
                    }
                    break;
            }

            limitRect();
            if (!mPlayRunnable.isStarted()) {
                drawOnSurface();
            } else {
                drawOnSurfaceHandler
                        .removeMessages(WHAT_DRAW_ON_SURFACE);
                drawOnSurfaceQueue.clear();
                drawOnSurfaceQueue.offer(EMPTY_RECT);
                drawOnSurfaceHandler
                        .sendEmptyMessage(WHAT_DRAW_ON_SURFACE);
            }

            return true;
        }

        // Notebook pages draw with no recording. Finger points go through reverseMatrix to undo
        // pan/zoom; stylus points are drawn as given.
        if (mNote.isNoteBook()) {
            isPageEdit = true;
            Rect bounds;
            if (event.getSource() != InputDevice.SOURCE_STYLUS) {
                bounds = drawEvent(mSplines, event, mPlayBitmap, reverseMatrix);
            } else {
                bounds = drawEvent(mSplines, event, mPlayBitmap, null);
            }

            // When any of the three external pen controllers reports a connection, the view is
            // centered on the start of each stroke.
            if (action == MotionEvent.ACTION_DOWN && (EquilPenCtrl.isEquilConnected
                    || DraveVelPenCtrl.isConnected || SydaLinPenCtrl.isConnected)) {
                checkAndMoveViewRectToCenterPoint(event.getX(), event.getY());
            }
            if (!bounds.isEmpty())
                drawOnSurface(bounds);
            return true;
        } else if (mPlayRunnable.isStarted()) {
            return true;
        } else if (recordStart) {
            isPageEdit = true;
            Rect bounds;
            if (event.getSource() != InputDevice.SOURCE_STYLUS) {
                bounds = drawEvent(mSplines, event, mPlayBitmap, reverseMatrix);
            } else {
                bounds = drawEvent(mSplines, event, mPlayBitmap, null);
            }

            if (action == MotionEvent.ACTION_DOWN && (EquilPenCtrl.isEquilConnected
                    || DraveVelPenCtrl.isConnected || SydaLinPenCtrl.isConnected)) {
                checkAndMoveViewRectToCenterPoint(event.getX(), event.getY());
            }
            if (!bounds.isEmpty())
                drawOnSurface(bounds);

            // The new stroke stores the pen's current color, its width as a fraction of
            // maxPenWidth, and its numeric pen code. For example, width 5 with maxPenWidth 23
            // gives about 0.217.
            if (action == MotionEvent.ACTION_DOWN) {
                int penType = getActionPenType(PenType.values()[mSplines
                        .getId()]);
                LineColor color = new LineColor(mSplines.getColor());
                lineActionBuilder = new LineActionBuilder()
                        .setLineColor(color)
                        .setPenSize(
                                ((mSplines.getBaseWidth()) / maxPenWidth))
                        .setPenType(penType);
            }

            // Historical samples are stored first, oldest first, so fast movements keep every
            // point and the times stay in order.
            int historySize = event.getHistorySize();

            for (int i = 0; i < historySize; i++) {
                float aX, aY;
                // Normalizes to 0..1 of the portrait page. Horizontal pages are rotated back: with
                // width 800 and height 1200, the point (300, 400) becomes (400 / 800, (1200 - 300)
                // / 1200) = (0.5, 0.75).
                if (!mPage.isHorizontal()) {
                    aX = event.getHistoricalX(i) / pageDefaultWidth;
                    aY = event.getHistoricalY(i) / pageDefaultHeight;
                } else {
                    aX = event.getHistoricalY(i) / pageDefaultWidth;
                    aY = (pageDefaultHeight - event.getHistoricalX(i))
                            / pageDefaultHeight;
                }
                // Times are relative to recordStartTime, so they follow on from the page's earlier
                // run time.
                long historyTime = event.getHistoricalEventTime(i)
                        - recordStartTime;

                LineVertex point = new LineVertex(aX, aY, historyTime);
                lineActionBuilder.addVertex(point);
            }

            float aX, aY;
            if (!mPage.isHorizontal()) {
                aX = event.getX() / pageDefaultWidth;
                aY = event.getY() / pageDefaultHeight;
            } else {
                aX = event.getY() / pageDefaultWidth;
                aY = (pageDefaultHeight - event.getX()) / pageDefaultHeight;
            }

            long historyTime = event.getEventTime() - recordStartTime;

            LineVertex point = new LineVertex(aX, aY, historyTime);
            lineActionBuilder.addVertex(point);

            // Only a completed stroke becomes a page event; a stroke with no ACTION_UP stays in
            // the builder.
            if (action == MotionEvent.ACTION_UP) {
                LineAction strokeAction = lineActionBuilder.build();
                long startTime = lineActionBuilder.getStartTime();
                long endTime = lineActionBuilder.getEndTime();
                OLEvent strokeEvent = new OLEvent(startTime, endTime, strokeAction);
                mPage.addEvent(strokeEvent);
            }
            return true;
        }

        return true;
    }

    /**
     * Pans with a single pointer given from outside, whatever zoomMode is: DOWN records the start
     * point, MOVE translates by the movement since then, and UP ends the pan.
     */
    public void forceDrag(MotionEvent event) {
        int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                start.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_UP:
                mode = NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                zoomMatrix.postTranslate(event.getX() - start.x,
                        event.getY() - start.y);
                start.set(event.getX(), event.getY());
                break;
        }

        if (mode != NONE) {
            limitRect();
            drawOnSurface();
        }
    }

    public void forceDrag(float dx, float dy) {
        forceDragWithoutScreenUpdate(dx, dy);
        drawOnSurface();
    }

    /**
     * Translates and then clamps; limitRect also refreshes reverseMatrix and drawMatrix.
     */
    private void forceDragWithoutScreenUpdate(float dx, float dy) {
        zoomMatrix.postTranslate(dx, dy);
        limitRect();
    }

    /**
     * Back to the plain page-to-view mapping. The inverse and drawMatrix must be recomputed after
     * the reset, or pen input and drawing would keep the old zoom.
     */
    public void restoreZoomToActualSize() {
        zoomMatrix.reset();
        zoomMatrix.invert(reverseMatrix);
        resetDrawMatrix();
        drawOnSurface();
    }

    /**
     * Clamps zoomMatrix after each pan or zoom and then rebuilds its inverse and drawMatrix. If
     * the view rectangle mapped by the zoom is smaller than the view, it scales up by the larger
     * needed factor; zoom 0.5 maps a width of 800 to 400, so the factor is 2.
     */
    private void limitRect() {
        RectF bounds = new RectF(0, 0, viewWidth, viewHeight);
        RectF originBounds = new RectF(bounds);
        RectF fitRect = null;
        if (!mPage.isHorizontal()) {
            fitRect = new RectF(0, 0, pageDefaultWidth, pageDefaultHeight);
        } else {
            fitRect = new RectF(0, 0, pageDefaultHeight, pageDefaultWidth);
        }

        zoomMatrix.mapRect(bounds, originBounds);
        float rectWidth = bounds.width();
        float rectHeight = bounds.height();

        float scaleX = 1;
        float scaleY = 1;

        if (rectWidth < viewWidth) {
            scaleX = viewWidth / rectWidth;
        }

        if (rectHeight < viewHeight) {
            scaleY = viewHeight / rectHeight;
            scaleX = scaleX < scaleY ? scaleY : scaleX;
        }

        zoomMatrix.postScale(scaleX, scaleX);
        zoomMatrix.mapRect(bounds, originBounds);

        // fitRect is the page's full size in its displayed orientation, mapped by the zoom, and
        // gives the page's extent for the right and bottom checks.
        zoomMatrix.mapRect(fitRect);

        // A positive mapped origin would leave a gap at the left or top, so the zoom is shifted
        // back by that amount.
        if (bounds.left > 0f) {
            zoomMatrix.postTranslate(-bounds.left, 0f);
        }

        if (bounds.top > 0f) {
            zoomMatrix.postTranslate(0f, -bounds.top);
        }

        // The page's right and bottom edges must reach the edges of the visible page area; any
        // shortfall is closed by shifting the content.
        if (fitRect.width() + bounds.left < pageViewRect.width()) {
            zoomMatrix.postTranslate(pageViewRect.width()
                    - (fitRect.width() + bounds.left), 0f);
        }

        if (fitRect.height() + bounds.top < pageViewRect.height()) {
            zoomMatrix.postTranslate(0, pageViewRect.height()
                    - (fitRect.height() + bounds.top));
        }

        zoomMatrix.invert(reverseMatrix);
        resetDrawMatrix();
    }

    /**
     * Feeds one event to the pen and returns the changed area in surface pixels, or an empty
     * rectangle. ACTION_DOWN always returns empty, so callers skip the partial redraw. Passing a
     * null matrix uses the event's coordinates as given.
     */
    private Rect drawEvent(Splines splines, MotionEvent event, Bitmap bm,
            Matrix matrix) {
        int action = event.getAction();
        isDrawing = true;
        Rect refreshArea = new Rect();

        if (action == MotionEvent.ACTION_MOVE) {
            splines.move(event, matrix);
            refreshArea = splines.drawBitmap(mCacheBitmap, bm);
        } else if (action == MotionEvent.ACTION_DOWN) {
            splines.start(event, matrix);
            // Pens that need the target bitmap start the cache as a copy of the existing ink.
            if (splines.isNeedDirectBitmap()) {
                mCacheCanvas.drawBitmap(bm, 0, 0, mFilterPaint);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            splines.end(event, matrix);
            refreshArea = splines.drawBitmap(mCacheBitmap, bm);

            // Merges the finished stroke into the target. For pens that draw straight into the
            // target, the cache is erased first so the merge adds nothing, and then the cache is
            // cleared for the next stroke.
            mDrawCanvas.setBitmap(bm);
            if (splines.isNeedDirectBitmap()) {
                mCacheBitmap.eraseColor(Color.TRANSPARENT);
            }
            mDrawCanvas.drawBitmap(mCacheBitmap, 0, 0, mFilterPaint);
            mCacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            isDrawing = false;
        }

        // Maps page pixels to surface pixels and rounds outward, so partly covered pixels are
        // redrawn: left 10.4 and right 20.2 become 10 and 21.
        if (!refreshArea.isEmpty()) {
            RectF refreshRectF = new RectF(refreshArea);
            drawMatrix.mapRect(refreshRectF);
            int left = (int) Math.floor(refreshRectF.left);
            int top = (int) Math.floor(refreshRectF.top);
            int right = (int) Math.ceil(refreshRectF.right);
            int bottom = (int) Math.ceil(refreshRectF.bottom);
            refreshArea.set(left, top, right, bottom);
        }
        return refreshArea;
    }

    public void drawOnSurface() {
        drawOnSurface(null);
    }

    /**
     * Casts toward zero and then grows the rectangle by one pixel per side: 10.7 to 20.2 becomes 9
     * to 21.
     */
    public void drawOnSurfaceF(RectF dirty) {
        int left = (int) dirty.left - 1;
        int top = (int) dirty.top - 1;
        int right = (int) dirty.right + 1;
        int bottom = (int) dirty.bottom + 1;

        drawOnSurface(left, top, right, bottom);
    }

    public void drawOnSurface(int left, int top, int right, int bottom) {
        drawOnSurface(new Rect(left, top, right, bottom));
    }

    /**
     * A null clip redraws the whole surface. If no canvas is obtained after three tries, as
     * happens while the surface is not ready, nothing is drawn. The page bitmaps must already
     * exist.
     */
    public void drawOnSurface(Rect clip) {
        Canvas mCanvas = null;
        int retry = 0;

        // try to lock the canvas up to three times
        while (mCanvas == null && retry++ < 3)
            mCanvas = mHolder.lockCanvas(clip);

        if (mCanvas != null) {
            mCanvas.save();
            mCanvas.drawBitmap(bgBitmap, drawMatrix, mFilterPaint);
            mCanvas.drawBitmap(mPlayBitmap, drawMatrix, mFilterPaint);

            // A running tool draws its own overlay in place of the live stroke.
            if (toolFunc != null && toolFunc.isToolRunning()) {
                toolFunc.drawTool(mCanvas);
            } else if (clip != null || isDrawing) {
                Splines splines;
                if (mPlayRunnable.animate) {
                    splines = mPlayRunnable.splines;
                } else {
                    splines = mSplines;
                }
                if (splines != null) {
                    // Pens that draw straight into the ink bitmap have nothing in the cache to
                    // show.
                    if (!splines.isNeedDirectBitmap()) {
                        mCanvas.drawBitmap(mCacheBitmap, drawMatrix,
                                mFilterPaint);

                    }
                    splines.drawLastPoint(mCanvas, drawMatrix);
                }
            }

            mCanvas.restore();
            mHolder.unlockCanvasAndPost(mCanvas);
        }
    }

    /**
     * Draws insertBitmap, placed by insertMatrix in page pixels, into a copy of the page's stored
     * background. Horizontal backgrounds are rotated to the displayed orientation before drawing
     * and back afterwards. If the page rejects the bitmap or the save fails, the error dialog is
     * posted.
     */
    public void mergeInsertBitmapToBg(Bitmap insertBitmap, Matrix insertMatrix) {
        Bitmap tempBgBitmap = mPage.getBackgroundBitmap().copy(Config.ARGB_8888,
                true);
        Matrix matrix = new Matrix();
        Matrix rotate = new Matrix();

        if (mPage.isHorizontal()) {
            rotate.setRotate(90);
            tempBgBitmap = Bitmap.createBitmap(tempBgBitmap, 0, 0,
                    tempBgBitmap.getWidth(), tempBgBitmap.getHeight(), rotate,
                    false);
            // Converts page pixels to background pixels: a 2400-pixel-wide background for an
            // 800-pixel page gives a factor of 3.
            matrix.setScale((float) tempBgBitmap.getWidth() / pageDefaultHeight,
                    (float) tempBgBitmap.getHeight() / pageDefaultWidth);
        } else {
            matrix.setScale((float) tempBgBitmap.getWidth() / pageDefaultWidth,
                    (float) tempBgBitmap.getHeight() / pageDefaultHeight);
        }

        // preConcat applies insertMatrix first, so the placement is given in page pixels and then
        // scaled to the background's resolution.
        matrix.preConcat(insertMatrix);

        Canvas newBg = new Canvas(tempBgBitmap);
        newBg.drawBitmap(insertBitmap, matrix, mFilterPaint);

        if (mPage.isHorizontal()) {
            rotate.reset();
            rotate.postRotate(-90);
            tempBgBitmap = Bitmap.createBitmap(tempBgBitmap, 0, 0,
                    tempBgBitmap.getWidth(), tempBgBitmap.getHeight(), rotate,
                    false);
        }

        if (mPage.setBackgroundBitmap(tempBgBitmap)) {
            try {
                // The ink is written into the page before saving, so it is stored together with
                // the new background.
                updateDrawBitmap(mPlayBitmap);
                mPage.save();
                updateBgImg();
            } catch (IOException e) {
                uiHandler.sendEmptyMessage(ERROR_SAVE);
            }
        } else {
            uiHandler.sendEmptyMessage(ERROR_SAVE);
        }
    }

    /**
     * Numeric pen codes stored in recorded strokes; getPenTypeByAction reverses them.
     */
    private int getActionPenType(PenType penType) {
        switch (penType) {
            case PEN:
                return 100;
            case BRUSH:
                return 101;
            case MARKER:
                return 102;
            case HIGHLIGHTER:
                return 103;
            case ERASER:
                return 99;
        }
        return -1;
    }

    /**
     * Any code not listed is replayed with the default pen.
     */
    private PenType getPenTypeByAction(int type) {
        switch (type) {
            case 99:
                return PenType.ERASER;
            case 100:
                return PenType.PEN;
            case 101:
                return PenType.BRUSH;
            case 102:
                return PenType.MARKER;
            case 103:
                return PenType.HIGHLIGHTER;
        }
        return PenType.PEN;
    }

    /**
     * Distance between the first two pointers; the event must have at least two. Points (0,0) and
     * (30,40) give 50.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes into point so no object is allocated during a pinch.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    public boolean isCurrentPageHorizontal() {
        return mPage.isHorizontal();
    }

    /**
     * Loads the page's pre-recording image (a file name chosen by the page's db version) and
     * stretches it over the whole ink bitmap. A horizontal page's image is first scaled to
     * portrait size and rotated 90 degrees. If the file does not exist, the bitmap stays empty.
     */
    private void updatePreDrawImg(Canvas canvas) {
        File pDrawImgFile;
        if (mPage.getDbVersion() < 3) {
            pDrawImgFile = new File(
                    JsonParser.getImageFolder(mPage.getUUID()),
                    "pdrawImage.png");
        } else {
            pDrawImgFile = new File(
                    JsonParser.getImageFolder(mPage.getUUID()),
                    "pdrawImage.dat");
        }

        if (pDrawImgFile.exists()) {
            Bitmap pDrawImg = Utils.getImageFromFile(pDrawImgFile, null);
            Matrix matrix;

            if (mPage.isHorizontal()) {
                matrix = new Matrix();
                matrix.postRotate(90.0f);
                pDrawImg = Bitmap.createScaledBitmap(pDrawImg, pageDefaultWidth,
                        pageDefaultHeight, false);
                pDrawImg = Bitmap.createBitmap(pDrawImg, 0, 0,
                        pDrawImg.getWidth(), pDrawImg.getHeight(), matrix,
                        false);
            }

            int w = mPlayBitmap.getWidth();
            int h = mPlayBitmap.getHeight();
            Rect bounds = new Rect(0, 0, w, h);
            canvas.drawBitmap(pDrawImg, null, bounds, mFilterPaint);
            pDrawImg.recycle();
        }
    }

    public void setOnNeedUpdateUiListener(
            OnNeedUpdateUiListener onNeedUpdateUiListener) {
        this.onNeedUpdateUiListener = onNeedUpdateUiListener;
    }

    public interface OnNeedUpdateUiListener {
        public void OnSaveError();
    }

    /**
     * Only an edited notebook page is stored, and isPageEdit is then cleared so repeated calls do
     * not save again.
     */
    public void savePageForNoteBook() {
        if (mNote.isNoteBook() && isPageEdit) {
            updateDrawBitmap(mPlayBitmap);
            mPlayRunnable.drawOnPlayBitmap = false;

            try {
                mPage.save();
            } catch (IOException e) {
                uiHandler.sendEmptyMessage(ERROR_SAVE);
            }
            isPageEdit = false;
        }
    }

    /**
     * With true, it loads the page's saved drawing; with false, it loads the pre-recording image.
     * It clears the bitmap first and also clears the stroke cache.
     */
    private void initPlayBitmap(boolean updatePDrawImg) {
        mPlayBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(mPlayBitmap);
        int w = mPlayBitmap.getWidth();
        int h = mPlayBitmap.getHeight();
        Rect bounds = new Rect(0, 0, w, h);

        if (!updatePDrawImg) {
            updatePreDrawImg(canvas);
        } else {
            Bitmap tempDrawBitmap;

            // Stored drawings are portrait; horizontal pages are scaled to portrait size and
            // rotated 90 degrees to match the ink bitmap.
            if (!mPage.isHorizontal()) {
                tempDrawBitmap = Bitmap.createScaledBitmap(
                        mPage.getDrawBitmap(), pageDefaultWidth,
                        pageDefaultHeight, false);
            } else {
                Matrix matrix = new Matrix();
                matrix.postRotate(90.0f);
                tempDrawBitmap = Bitmap.createScaledBitmap(
                        mPage.getDrawBitmap(), pageDefaultWidth,
                        pageDefaultHeight, false);
                tempDrawBitmap = Bitmap.createBitmap(tempDrawBitmap, 0, 0,
                        tempDrawBitmap.getWidth(), tempDrawBitmap.getHeight(),
                        matrix, false);
            }
            canvas.drawBitmap(tempDrawBitmap, null, bounds, mFilterPaint);
            tempDrawBitmap.recycle();
        }
        if (mCacheBitmap != null)
            mCacheBitmap.eraseColor(Color.TRANSPARENT);
    }

    public boolean isPageEditted() {
        return isPageEdit;
    }

    /**
     * Rebuilds the background from the page at the page's pixel size, rotated 90 degrees for
     * horizontal pages, and then recomputes the page matrices for the current orientation.
     */
    private void updateBgImg() {
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
            bgBitmap = null;
        }

        Matrix matrix;

        if (!mPage.isHorizontal()) {
            bgBitmap = Bitmap.createScaledBitmap(
                    mPage.getBackgroundBitmap(), pageDefaultWidth,
                    pageDefaultHeight, false);
        } else {
            matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap tempBgBitmap = Bitmap.createScaledBitmap(
                    mPage.getBackgroundBitmap(), pageDefaultWidth,
                    pageDefaultHeight, false);
            bgBitmap = Bitmap.createBitmap(tempBgBitmap, 0, 0,
                    tempBgBitmap.getWidth(), tempBgBitmap.getHeight(), matrix,
                    false);
        }

        updatePageMatrix();
    }

    /**
     * Fits the page across the view. Portrait pages fit the view's width: width 800 on a 400x600
     * view gives ratio 2 and a visible area of 800x1200. Does nothing until the surface size is
     * known.
     */
    private void updatePageMatrix() {
        if (viewWidth > 0 && viewHeight > 0) {
            float ratio;
            if (!mPage.isHorizontal()) {
                ratio = (float) pageDefaultWidth / viewWidth;
                pageViewRect.set(0, 0, pageDefaultWidth, pageDefaultWidth
                        * viewHeight / viewWidth);
            } else {
                // A horizontal page is shown 1200 wide and 800 tall. On a 1920x1080 view, 1.5 <
                // 1.78, so it fits the width: ratio 1200 / 1920 = 0.625, with a visible area of
                // 1200x675 computed in integers. Otherwise it fits the height.
                if (viewHeight <= viewWidth
                        && (float) pageDefaultHeight / pageDefaultWidth < (float) viewWidth
                                / viewHeight) {
                    ratio = (float) pageDefaultHeight / viewWidth;
                    pageViewRect.set(0, 0, pageDefaultHeight, pageDefaultHeight
                            * viewHeight / viewWidth);
                } else {
                    ratio = (float) pageDefaultWidth / viewHeight;
                    pageViewRect.set(0, 0,
                            pageDefaultWidth * viewWidth / viewHeight,
                            pageDefaultWidth);
                }
            }

            pageCoMatrix.reset();
            pageCoMatrix.postScale(ratio, ratio);
            pageCoMatrix.invert(reversePageCoMatrix);
            resetDrawMatrix();
        }
    }

    /**
     * Allocates the ink and cache bitmaps in the current page's displayed orientation, and then
     * either loads the saved drawing or applies the page index held in startPageIdx.
     */
    private void initForDrawing() {
        if (isPrepareDone) {
            if (mPage != null) {
                if (mPlayBitmap != null && !mPlayBitmap.isRecycled()) {
                    mPlayBitmap.recycle();
                    mPlayBitmap = null;
                }

                if (mCacheBitmap != null && !mCacheBitmap.isRecycled()) {
                    mCacheBitmap.recycle();
                    mCacheBitmap = null;
                }

                if (!mPage.isHorizontal()) {
                    mPlayBitmap = Bitmap.createBitmap(pageDefaultWidth,
                            pageDefaultHeight, Config.ARGB_8888);
                    mCacheBitmap = Bitmap.createBitmap(pageDefaultWidth,
                            pageDefaultHeight, Config.ARGB_8888);
                } else {
                    mPlayBitmap = Bitmap.createBitmap(pageDefaultHeight,
                            pageDefaultWidth, Config.ARGB_8888);
                    mCacheBitmap = Bitmap.createBitmap(pageDefaultHeight,
                            pageDefaultWidth, Config.ARGB_8888);
                }

                mDrawCanvas = new Canvas();
                mCacheCanvas = new Canvas(mCacheBitmap);

                if (startPageIdx < 0) {
                    initPlayBitmap(true);
                } else {
                    movePageByIndex(startPageIdx, false);
                    startPageIdx = -999;
                }
            } else if (startPageIdx >= 0) {
                movePageByIndex(startPageIdx, false);
                startPageIdx = -999;
            }
        }
    }

    /**
     * Hands the page an immutable version of the ink, rotated back by -90 degrees for horizontal
     * pages, because stored drawings are portrait.
     */
    private void updateDrawBitmap(Bitmap tempDrawBitmap) {
        tempDrawBitmap = Bitmap.createBitmap(tempDrawBitmap);

        if (mPage.isHorizontal()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(-90.0f);

            tempDrawBitmap = Bitmap.createBitmap(tempDrawBitmap, 0, 0,
                    tempDrawBitmap.getWidth(), tempDrawBitmap.getHeight(),
                    matrix, false);
        }

        mPage.updateDrawBitmap(tempDrawBitmap);
    }

    /**
     * Returns the live matrix; changing it changes this view's input mapping.
     */
    public Matrix getPageMapMatrix() {
        return pageCoMatrix;
    }

    public Matrix getPageMapInvertMatrix() {
        return reversePageCoMatrix;
    }

    public Matrix getDragMatrix() {
        return zoomMatrix;
    }

    public int getPageDefaultWidth() {
        return pageDefaultWidth;
    }

    public int getPageDefaultHeight() {
        return pageDefaultHeight;
    }

    /**
     * True when the visible page area is smaller than the portrait page in either dimension, so
     * panning can show more: a visible area of 800x675 against an 800x1200 page gives true.
     */
    public boolean canPageScroll() {
        return ((pageViewRect.width() < pageDefaultWidth) || (pageViewRect
                .height() < pageDefaultHeight));
    }

    /**
     * Pen widths are defined for an 800-pixel-wide page: width 5 on a 1600-pixel page becomes 10.
     */
    private float getMappedPenWidth(float penWidth) {
        return pageDefaultWidth * penWidth / 800.0f;
    }

    /**
     * When auto-centering is enabled and the view can scroll or is zoomed in, it pans so that a
     * point outside the visible area moves to its center. Returns true only if it panned and
     * redrew. values[0] is the horizontal scale factor of zoomMatrix.
     */
    public boolean checkAndMoveViewRectToCenterPoint(float centerPointX,
            float centerPointY) {
        if (enableAutoMoveViewRect == AUTO_MOVE_MODE.ENABLE) {
            float[] values = new float[9];
            zoomMatrix.getValues(values);
            final float rate = values[0];

            if ((canPageScroll() || rate > 1.0f)) {
                RectF viewRect = new RectF(pageViewRect);
                Matrix correctMatrix = new Matrix();
                zoomMatrix.invert(correctMatrix);
                // The visible area mapped through the inverse zoom, which puts it in the same
                // coordinates as the point.
                correctMatrix.mapRect(viewRect);

                if (!viewRect.contains(centerPointX, centerPointY)) {
                    float standardPointX = (viewRect.right + viewRect.left) / 2;
                    float standardPointY = (viewRect.bottom + viewRect.top) / 2;

                    // The offset is multiplied by the zoom scale to turn it into a pan: center
                    // (400,300), point (400,900) and scale 1 give a pan of (0, -600).
                    float tempCheckPointX = (standardPointX - centerPointX)
                            * rate;
                    float tempCheckPointY = (standardPointY - centerPointY)
                            * rate;
                    forceDragWithoutScreenUpdate(tempCheckPointX,
                            tempCheckPointY);
                    drawOnSurface();
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Set in surfaceChanged to scale surface pixels by 1/width and 1/height.
     */
    private Matrix vectorMatrix;

    /**
     * Maps page pixels to surface pixels; every bitmap draw and dirty rectangle uses it.
     */
    private Matrix drawMatrix = new Matrix();

    /**
     * The zoom is applied first, in page pixels, and the page-to-view scale second; this must be
     * recomputed whenever either matrix changes.
     */
    private void resetDrawMatrix() {
        drawMatrix.set(zoomMatrix);
        drawMatrix.postConcat(reversePageCoMatrix);
    }

}
