/*
 * Runs one modal tool at a time on top of a WriteView: a photo picker, a paste tool that places a
 * chosen image and merges it into the page, and several pen calibration tools. startTool calls
 * onExit on any current tool, builds the new one, calls onEntry and reports STARTED to the
 * listener. stopTool calls onExit, clears the tool and reports STOPPED. The host passes touches,
 * pen events, canvas drawing, orientation changes and activity results in here, and the first four
 * go on to the current tool's hooks. capturedBitmap links the steps: onActivityResult decodes and
 * rotates the chosen photo into it before starting PASTE, and the paste tool scales, moves, merges
 * and recycles it. The calibration tools turn on-page target points and pen readings into origin
 * data for PointManager or a pen controller, then call the activity's originEndCallback.
 */
package tormelor.android.omninoteengine.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import tormelor.android.omninoteengine.R;
import tormelor.android.omninoteengine.db.BitmapCache;
import tormelor.android.omninoteengine.write.WriteView;
import tormelor.android.omniutilengine.hw_pen.CalData;
import tormelor.android.omniutilengine.hw_pen.CalDataMngr;
import tormelor.android.omniutilengine.hw_pen.EquilPenCtrl;
import tormelor.android.omniutilengine.hw_pen.DraveVelPenCtrl;
import tormelor.android.omniutilengine.hw_pen.SydaLinPenCtrl;
import tormelor.android.omniutilengine.usb.PenEvent;
import tormelor.android.omniutilengine.usb.PointManager;
import tormelor.android.omniutilengine.usb.UsbPenActivity;

public class ToolFunc {
	/**
	 * Request codes given to startActivityForResult. The host activity must route its result back
	 * through onActivityResult below, which picks the decode branch by these values.
	 */
	private final static int REQUEST_ALBUM_SELECT = 19824;
	private final static int REQUEST_CAMERA_SELECT = 19825;
	private final static int REQUEST_SEND = 18243;

	/**
	 * Gets STARTED after startTool builds and enters a tool. Gets STOPPED on every stopTool call,
	 * even one made when no tool was running.
	 */
	private OnToolStateChangedListener onToolStateChangedListener;
	private UsbPenActivity mainActivity;
	/**
	 * Set to the Tool value of the latest startTool call, even for values that build no tool
	 * object, and cleared only by stopTool.
	 */
	private Tool currentToolID;
	/**
	 * The active tool object, or null when none is active. The dispatch methods check it for null,
	 * except drawTool.
	 */
	private ToolClass currentTool;

	private WriteView writeView;

	/**
	 * Shared between onActivityResult, which fills it, and PasteTool, whose onEntry reads its
	 * size. It must therefore be non-null before startTool(Tool.PASTE). The merge thread recycles
	 * it and sets it back to null.
	 */
	private Bitmap capturedBitmap;

	public enum Tool {
		PHOTO, ORIGIN, PDF_INSERT, SEND, CHANGE_TEMPLATE, DELETE_PAGE, ADD_PAGE, PASTE
	};

	public enum ToolState {
		STARTED, STOPPED
	}

	public interface OnToolStateChangedListener {
		void onToolStateChanged(ToolState toolState);
	}

	/**
	 * Base class for the tools, with empty hooks. A subclass overrides only the hooks it needs, so
	 * events sent to a hook it does not override are dropped.
	 */
	public class ToolClass {
		public void onEntry() {
		}

		public void onExit() {
		}

		public void event(MotionEvent motionEvent) {
		}

		public void draw(Canvas canvas) {
		}

		public void onPenEvent(PenEvent penEvent) {
		}

		public void setOrientationChanged() {
		}
	}

	/**
	 * When writeView is null it is not stored. PasteTool and every ORIGIN tool call writeView from
	 * their constructors, so those tools need a view passed in here.
	 */
	public ToolFunc(UsbPenActivity activity, WriteView writeView) {
		mainActivity = activity;

		if (writeView != null) {
			this.writeView = writeView;
			// The view is made transparent and given this object through setToolFunc.
			writeView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			writeView.setToolFunc(this);
		}
	}

	public void setOnToolStateChangedListener(
			OnToolStateChangedListener onToolStateChangedListener) {
		this.onToolStateChangedListener = onToolStateChangedListener;
	}

	/**
	 * Forwards a touch only while a tool is active. PasteTool transforms the event in place, so
	 * the caller sees changed coordinates afterwards.
	 */
	public void onMotionEvent(MotionEvent motionEvent) {
		if (currentTool != null) {
			currentTool.event(motionEvent);
		}
	}

	public void onPenEvent(PenEvent penEvent) {
		if (currentTool != null) {
			currentTool.onPenEvent(penEvent);
		}
	}

	/**
	 * Equivalent to currentTool != null. Hosts should check it before calling drawTool.
	 */
	public boolean isToolRunning() {
		if (currentTool == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The old tool's onExit runs before the new tool is built, so the new constructor never runs
	 * alongside a live predecessor. For ORIGIN, the calibration variant is chosen by the first pen
	 * controller whose static connection flag is set.
	 */
	public void startTool(Tool selectedTool) {
		if (currentTool != null) {
			currentTool.onExit();
		}
		switch (selectedTool) {
		case PHOTO:
			currentTool = new PhotoTool();
			break;
		case ORIGIN:
			// Order of the checks matters: if several flags are set at once, the Equil tool wins,
			// then DraveVel, then SydaLin, and the screen-based OriginTool is the fallback.
			if (EquilPenCtrl.isEquilConnected) {
				currentTool = new OriginToolForEquil();
			} else if (DraveVelPenCtrl.isConnected) {
				currentTool = new OriginToolForDraveVel();
			} else if (SydaLinPenCtrl.isConnected) {
				currentTool = new OriginToolForPenGeneration();
			} else {
				currentTool = new OriginTool();
			}
			break;
		case PASTE:
			currentTool = new PasteTool();
			break;
		// Other Tool values build nothing, so currentTool keeps the value it had before this call.
		default:
			break;
		}

		// 상태 업데이트를 해준다.
		currentToolID = selectedTool;
		// onEntry runs after the constructor. For PASTE this means the zoom reset in the
		// constructor happens before onEntry fits the bitmap to the page.
		if (currentTool != null) {
			currentTool.onEntry();
			if (onToolStateChangedListener != null) {
				onToolStateChangedListener.onToolStateChanged(ToolState.STARTED);
			}
		}
	}

	public Tool getCurrentToolID() {
		return currentToolID;
	}

	/**
	 * Safe to call with no tool active: onExit is skipped, but the listener still hears STOPPED.
	 */
	public void stopTool() {
		if (currentTool != null) {
			currentTool.onExit();
		}
		currentTool = null;
		currentToolID = null;
		if (onToolStateChangedListener != null) {
			onToolStateChangedListener.onToolStateChanged(ToolState.STOPPED);
		}
	}

	/**
	 * No null check here. Callers must only draw while isToolRunning() is true.
	 */
	public void drawTool(Canvas canvas) {
		currentTool.draw(canvas);
	}

	public void setOrientationChanged() {
		if (currentTool != null) {
			currentTool.setOrientationChanged();
		}
	}

	/**
	 * The camera app writes to this path and the camera branch of onActivityResult reads it back.
	 * Both calls must build the same File: a folder named after the package in external storage,
	 * holding image.jpg.
	 */
	private File getTempFile() {
		File file = new File(Environment.getExternalStorageDirectory(),
				mainActivity.getPackageName());

		// The folder is created on first use so the camera app has somewhere to write.
		if (!file.exists()) {
			file.mkdir();
		}
		return new File(file, "image.jpg");
	}

	/**
	 * Shows a dialog with up to three buttons; a button whose label is null
	 * is left out.
	 */
	private AlertDialog btnDialog(Context context, String title, View v,
			String btn1Msg, DialogInterface.OnClickListener btn1Listener,
			String btn2Msg, DialogInterface.OnClickListener btn2Listener,
			String btn3Msg, DialogInterface.OnClickListener btn3Listener) {
		// Buttons map in order to positive, neutral and negative. A null label leaves that button
		// out, and a null title leaves the title out.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		if (btn1Msg != null) {
			builder.setPositiveButton(btn1Msg, btn1Listener);
		}
		if (btn2Msg != null) {
			builder.setNeutralButton(btn2Msg, btn2Listener);
		}
		if (btn3Msg != null) {
			builder.setNegativeButton(btn3Msg, btn3Listener);
		}

		// show() builds and displays the dialog. The dialog is returned so the caller can add a
		// cancel listener.
		return builder.show();
	}

	/**
	 * A cancelled result stops the active tool for any request code, before the code is looked at.
	 * Request codes not matched below are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_CANCELED) {
			stopTool();
			return;
		}

		switch (requestCode) {
		case REQUEST_CAMERA_SELECT: {
			// The photo was written by the camera app to the same temp path that showCameraApp
			// passed as EXTRA_OUTPUT.
			File file = getTempFile();
			try {
				// Reset so that a failed decode leaves null, which selects the toast branch below.
				capturedBitmap = null;
				BitmapFactory.Options op = new BitmapFactory.Options();
				// Retries the decode after each OutOfMemoryError with inSampleSize one higher.
				// BitmapFactory treats 0 and 1 as full size, so the first retry decodes at full
				// size again and the second at half width and height. The loop has no upper bound
				// and ends on a decode, including one that returns null for unreadable data, or on
				// an I/O exception.
				while (true) {
					try {
						// A new stream is opened on each attempt, because a stream that was partly
						// read by a failed decode cannot be decoded again.
						InputStream input = mainActivity.getContentResolver()
								.openInputStream(Uri.fromFile(file));
						capturedBitmap = BitmapFactory.decodeStream(input,
								null, op);
						input.close();
						break;
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						op.inSampleSize++;
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file leaves capturedBitmap null, which leads to the no-image toast and
				// stopTool.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (capturedBitmap != null) {
				try {
					// The rotation comes from the file's EXIF orientation tag.
					ExifInterface exif = new ExifInterface(file
							.getAbsolutePath());

					// A missing tag reads as -1. That value, the normal value and any mirrored
					// value match no case, so they all leave degree at 0.
					int imgOrientation = exif.getAttributeInt(
							ExifInterface.TAG_ORIENTATION, -1);

					int degree = 0;

					switch (imgOrientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						degree = 90;
						break;

					case ExifInterface.ORIENTATION_ROTATE_180:
						degree = 180;
						break;

					case ExifInterface.ORIENTATION_ROTATE_270:
						degree = 270;
						break;
					}

					// Rotates about the bitmap centre. createBitmap applies the matrix and sizes
					// the result to the rotated bounds, so a 4000x3000 photo tagged 90 comes out
					// 3000x4000.
					Matrix m = new Matrix();
					m.setRotate(degree, ((float) capturedBitmap.getWidth() / 2),
							((float) capturedBitmap.getHeight() / 2));

					capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0,
							capturedBitmap.getWidth(),
							capturedBitmap.getHeight(), m, true);
				} catch (IOException e) {
					// An EXIF read failure keeps the unrotated bitmap, and the paste still starts.
					e.printStackTrace();
				}
				// Starting PASTE first runs onExit on the PhotoTool that launched the camera, then
				// fits the new bitmap to the page.
				startTool(Tool.PASTE);

			} else {
				Toast.makeText(
						mainActivity,
						mainActivity
								.getString(R.string.str_no_image),
						1000).show();

				// Nothing could be decoded, so the tool ends.
				stopTool();
			}

			// The temp file is deleted whether or not the decode worked, so the next capture
			// starts from an empty path.
			file.delete();
		}
			break;

		case REQUEST_ALBUM_SELECT: {
			try {
				// Same decode and retry scheme as the camera branch, reading the content Uri the
				// picker returned in data.
				capturedBitmap = null;
				BitmapFactory.Options op = new BitmapFactory.Options();
				while (true) {
					try {
						capturedBitmap = BitmapFactory.decodeStream(
								mainActivity.getContentResolver()
										.openInputStream(data.getData()),
								null, op);
						break;
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						op.inSampleSize++;
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (capturedBitmap != null) {
				// Gallery images are rotated by the MediaStore ORIENTATION column instead of EXIF.
				// A null cursor or an empty result leaves degree at 0.
				Cursor cursor = mainActivity.getContentResolver().query(
						data.getData(),
						new String[] { ImageColumns.ORIENTATION }, null, null,
						null);

				int degree = 0;
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						degree = cursor.getInt(0);
					}
					cursor.close();
				}

				// No new bitmap is made when no rotation is needed.
				if (degree != 0) {
					Matrix m = new Matrix();
					m.setRotate(degree, ((float) capturedBitmap.getWidth() / 2),
							((float) capturedBitmap.getHeight() / 2));

					capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0,
							capturedBitmap.getWidth(),
							capturedBitmap.getHeight(), m, true);
				}

				// Hands the decoded and rotated bitmap to a new PasteTool.
				startTool(Tool.PASTE);
			} else {
				Toast.makeText(
						mainActivity,
						mainActivity
								.getString(R.string.str_no_image),
						1000).show();

				stopTool();
			}
		}
			break;

		}
	}

	/**
	 * Distance between pointers 0 and 1. The event must carry at least two pointers. For example,
	 * (0,0) and (30,40) give 50.
	 */
	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Writes into the given point instead of returning one, so the caller's PointF is reused on
	 * every move.
	 */
	private static void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Angle of the line from pointer 1 to pointer 0 in degrees, from -180 to 180, as given by
	 * atan2. For example, dx=10 and dy=10 give 45.
	 */
	private static float getDegree(MotionEvent event) {
		float delta_x = (event.getX(0) - event.getX(1));
		float delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	/**
	 * Asks for an image source as soon as it is constructed. The tool stays current while the
	 * camera or gallery app is open, and the result comes back through onActivityResult, which
	 * either starts PASTE or stops the tool.
	 */
	private class PhotoTool extends ToolClass {

		public PhotoTool() {
			String titleStr = mainActivity
					.getString(R.string.str_insert_img_title);
			String cameraStr = mainActivity.getString(R.string.str_btn_camera);
			String photoStr = mainActivity.getString(R.string.str_btn_photo);
			String cancelStr = mainActivity.getString(R.string.str_btn_cancel);

			// Camera, gallery and cancel map to the positive, neutral and negative buttons.
			AlertDialog dialog = btnDialog(mainActivity, titleStr, null,
					cameraStr, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showCameraApp();
						}
					}, photoStr, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showGalleryApp();
						}
					}, cancelStr, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							stopTool();
						}
					});

			// Back or a touch outside the dialog also stops the tool, so it never stays active
			// with no dialog shown.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					stopTool();
				}
			});

		}

		/**
		 * EXTRA_OUTPUT asks the camera to save the full image at the temp path. onActivityResult
		 * then reads that file rather than the result intent.
		 */
		private void showCameraApp() {
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(getTempFile()));
			mainActivity.startActivityForResult(intent,
					REQUEST_CAMERA_SELECT);
		}

		private void showGalleryApp() {
			Intent intent = new Intent(Intent.ACTION_PICK);
			// The picker is limited to image directory content. The chosen item's Uri comes back
			// in data.getData().
			intent.setType("vnd.android.cursor.dir/image");
			mainActivity.startActivityForResult(intent,
					REQUEST_ALBUM_SELECT);
		}

	}

	/**
	 * Overrides no hooks, so all of its events do nothing.
	 */
	private class PDFTool extends ToolClass {

	}

	/**
	 * Places capturedBitmap on the page. pasteMatrix maps bitmap pixels to page coordinates. draw
	 * and event add the view's drag matrix and the inverse page map to reach the screen. One
	 * finger moves the image, or scrolls the page in scroll mode. Two fingers scale and rotate it.
	 * A strip of menu cells acts on release: paste, snap to a right angle, flip either way, and
	 * toggle scroll mode.
	 */
	public class PasteTool extends ToolClass {
		/**
		 * The menu codes share the mode field with NONE, DRAG and ZOOM, so the two groups must
		 * stay distinct: 0 to 2 for gestures and 3 to 7 for menu cells.
		 */
		private static final int MENU_PASTE = 3;
		private static final int MENU_FIT = 4;
		private static final int MENU_H_FLIP = 5;
		private static final int MENU_V_FLIP = 6;
		private static final int MENU_SCROLL = 7;

		private static final int NONE = 0;
		private static final int DRAG = 1;
		private static final int ZOOM = 2;

		/**
		 * The transform that is handed to mergeInsertBitmapToBg. Only gestures and menu actions
		 * change it.
		 */
		private Matrix pasteMatrix = new Matrix();

		/**
		 * Finger angle when the second pointer went down, and the last scale factor.
		 */
		private float degree, scale;
		/**
		 * NONE, DRAG or ZOOM during a gesture. Between a press and a release on the menu strip it
		 * holds a menu code, which matches none of the move branches, so dragging across the strip
		 * does nothing.
		 */
		private int mode = NONE;

		private final int INFO_BOX_SIZE = 70;

		/**
		 * Finger spacing when the second pointer went down. Later spacings are divided by it.
		 */
		private float oldDist = 1;
		/**
		 * Snapshot of pasteMatrix taken at the start of a gesture. Each move rebuilds pasteMatrix
		 * from it, so the changes from successive moves are not compounded.
		 */
		private Matrix savedMatrix = new Matrix();
		/**
		 * Drag anchor in page coordinates.
		 */
		private PointF start = new PointF();
		/**
		 * Two-finger midpoint when zoom started. savedMid holds the current midpoint on each move.
		 */
		private PointF mid = new PointF();
		private PointF savedMid = new PointF();

		/**
		 * Hit and draw boxes in device pixels, because checkMenuItemArea is called with
		 * untransformed touch coordinates.
		 */
		private RectF infoBoxArea, menuPasteBoxArea, menuFitBoxArea,
				menuHFlipBoxArea, menuVFlipBoxArea, menuScrollBoxArea;
		/**
		 * Move events are ignored while this is true.
		 */
		private boolean showMergePopup = false;
		private Paint textPaint = new Paint();
		private Paint textHighlightPaint = new Paint();
		private Paint infoBoxPaint = new Paint();

		private Dialog dialog;
		/**
		 * Ratio of the shorter screen side to 800. It scales text, icons and menu cell sizes.
		 */
		private float sizeRate = 1.0f;
		/**
		 * When true, a one-finger drag scrolls the page instead of moving the image.
		 */
		private boolean isScrollMode = false;

		private Paint selectBlackPaint, selectWhitePaint, bitmapFilterPaint;

		private Bitmap infoBoxBg, infoBoxIconScroll, infoBoxIconScrollDisable,
				infoBoxIconScrollSel;

		/**
		 * Reused by draw and event to build the screen transform without allocating a new matrix.
		 */
		private Matrix drawMatrix = new Matrix();

		public PasteTool() {
			isScrollMode = false;
			// The zoom is reset first, so the bitmap and the page start at actual size.
			writeView.restoreZoomToActualSize();

			DisplayMetrics d = new DisplayMetrics();
			WindowManager wm = (WindowManager) mainActivity
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(d);
			int mCanvasWidth = d.widthPixels;
			int mCanvasHeight = d.heightPixels;

			// Uses the shorter side, so the rate does not change with rotation. For example, a
			// 1080x1920 screen gives 1080/800 = 1.35.
			if (mCanvasHeight > mCanvasWidth) {
				sizeRate = (float) mCanvasWidth / 800.0f;
			} else {
				sizeRate = (float) mCanvasHeight / 800.0f;
			}

			// Two dashed strokes of 3 on, 3 off. The white one is offset by a phase of 3, so its
			// dashes fall in the black one's gaps and the border reads as black and white on any
			// background.
			selectBlackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			selectBlackPaint.setPathEffect(new DashPathEffect(new float[] {
					3.0f, 3.0f }, 0));
			selectBlackPaint.setStyle(Paint.Style.STROKE);
			selectBlackPaint.setColor(Color.BLACK);
			selectWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			selectWhitePaint.setPathEffect(new DashPathEffect(new float[] {
					3.0f, 3.0f }, 3.0f));
			selectWhitePaint.setStyle(Paint.Style.STROKE);
			selectWhitePaint.setColor(Color.WHITE);
			// Filtering and dithering smooth the bitmap when the paste matrix scales or rotates
			// it.
			bitmapFilterPaint = new Paint(Paint.ANTI_ALIAS_FLAG
					| Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(20.0f * sizeRate);
			textPaint.setTextAlign(Paint.Align.LEFT);

			textHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textHighlightPaint.setColor(Color.rgb(158, 243, 67));
			textHighlightPaint.setTextSize(20.0f * sizeRate);
			textHighlightPaint.setTextAlign(Paint.Align.LEFT);

			infoBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			infoBoxPaint.setColor(Color.argb(200, 100, 100, 100));
			infoBoxPaint.setStyle(Style.FILL);

			// Icons come from BitmapCache under their resource names and are replaced by scaled
			// copies when sizeRate is not 1.
			infoBoxBg = BitmapCache.getInstance().get(
					mainActivity.getResources().getResourceName(
							R.drawable.paste_infobox_bg));
			infoBoxIconScroll = BitmapCache.getInstance().get(
					mainActivity.getResources().getResourceName(
							R.drawable.paste_infobox_icon_scroll));
			infoBoxIconScrollDisable = BitmapCache.getInstance().get(
					mainActivity.getResources().getResourceName(
							R.drawable.paste_infobox_icon_scroll_dis));
			infoBoxIconScrollSel = BitmapCache.getInstance().get(
					mainActivity.getResources().getResourceName(
							R.drawable.paste_infobox_icon_scroll_sel));
			if (sizeRate != 1.0f) {
				infoBoxBg = Bitmap.createScaledBitmap(infoBoxBg,
						(int) (infoBoxBg.getWidth() * sizeRate),
						(int) (infoBoxBg.getHeight() * sizeRate), true);
				infoBoxIconScroll = Bitmap.createScaledBitmap(infoBoxIconScroll,
						(int) (infoBoxIconScroll.getWidth() * sizeRate),
						(int) (infoBoxIconScroll.getHeight() * sizeRate), true);
				infoBoxIconScrollDisable = Bitmap.createScaledBitmap(
						infoBoxIconScrollDisable,
						(int) (infoBoxIconScrollDisable.getWidth() * sizeRate),
						(int) (infoBoxIconScrollDisable.getHeight() * sizeRate), true);
				infoBoxIconScrollSel = Bitmap.createScaledBitmap(infoBoxIconScrollSel,
						(int) (infoBoxIconScrollSel.getWidth() * sizeRate),
						(int) (infoBoxIconScrollSel.getHeight() * sizeRate), true);
			}

			// Must run after the scaling above, because the layout is centred on the scaled width
			// of infoBoxBg.
			setInfoBoxArea();
		}

		/**
		 * Centres infoBoxBg horizontally and splits its right end into five cells, each
		 * 70*sizeRate wide and 10 to 80 scaled pixels high. From left to right the cells are
		 * paste, fit, horizontal flip, vertical flip and scroll, and the text area is to their
		 * left. Example: width 800, rate 1, background 600 wide gives margins 100 and 700, text
		 * 100 to 350, paste 350 to 420, and scroll 630 to 700.
		 */
		private void setInfoBoxArea() {
			DisplayMetrics d = new DisplayMetrics();
			WindowManager wm = (WindowManager) mainActivity
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(d);
			int mCanvasWidth = d.widthPixels;
			int mCanvasHeight = d.heightPixels;

			// Integer division. An odd leftover width rounds down.
			int infoBoxLeftMargin = (mCanvasWidth - infoBoxBg.getWidth()) / 2;
			int infoBoxRightMargin = infoBoxLeftMargin + infoBoxBg.getWidth();

			infoBoxArea = new RectF(infoBoxLeftMargin, 10.0f * sizeRate,
					infoBoxRightMargin - (70.0f * 5.0f) * sizeRate,
					(80.0f) * sizeRate);
			menuPasteBoxArea = new RectF(infoBoxRightMargin
					- (70.0f * 5.0f) * sizeRate, 10.0f * sizeRate,
					infoBoxRightMargin - 70.0f * 4.0f * sizeRate, (80.0f)
							* sizeRate);
			menuFitBoxArea = new RectF(infoBoxRightMargin - 70.0f * 4.0f
					* sizeRate, 10.0f * sizeRate, infoBoxRightMargin - 70.0f
					* 3.0f * sizeRate, (80.0f) * sizeRate);
			menuHFlipBoxArea = new RectF(infoBoxRightMargin - 70.0f * 3.0f
					* sizeRate, 10.0f * sizeRate, infoBoxRightMargin - 70.0f
					* 2.0f * sizeRate, (80.0f) * sizeRate);
			menuVFlipBoxArea = new RectF(infoBoxRightMargin - 70.0f * 2.0f
					* sizeRate, 10.0f * sizeRate, infoBoxRightMargin - 70.0f
					* 1.0f * sizeRate, (80.0f) * sizeRate);
			menuScrollBoxArea = new RectF(infoBoxRightMargin - 70.0f * 1.0f
					* sizeRate, 10.0f * sizeRate, infoBoxRightMargin - 70.0f
					* 0.0f * sizeRate, (80.0f) * sizeRate);
		}

		/**
		 * A new width moves the strip, so the boxes are rebuilt, and scroll mode is turned off.
		 */
		@Override
		public void setOrientationChanged() {
			isScrollMode = false;
			setInfoBoxArea();
		}

		/**
		 * Starts the bitmap at the page origin and shrinks it by one uniform factor, the smaller
		 * of the two fit ratios, so it fits the page. Smaller images are not enlarged. Example: a
		 * 4000x3000 photo on a 1000x1400 page gives rateW 0.25 and rateH about 0.47, so 0.25 is
		 * used and the image becomes 1000x750.
		 */
		@Override
		public void onEntry() {
			pasteMatrix.reset();

			int captureBmpW = capturedBitmap.getWidth();
			int captureBmpH = capturedBitmap.getHeight();
			int pageWidth, pageHeight;

			// A horizontal page swaps the default width and height before comparing.
			if (!writeView.isCurrentPageHorizontal()) {
				pageWidth = writeView.getPageDefaultWidth();
				pageHeight = writeView.getPageDefaultHeight();
			} else {
				pageWidth = writeView.getPageDefaultHeight();
				pageHeight = writeView.getPageDefaultWidth();
			}

			float rateW = 1.0f;
			float rateH = 1.0f;

			if (captureBmpW > pageWidth) {
				rateW = (float) pageWidth / (float) captureBmpW;
			}

			if (captureBmpH > pageHeight) {
				rateH = (float) pageHeight / (float) captureBmpH;
			}

			// Both ratios are 1 when the bitmap already fits, so nothing is scaled.
			if (rateW < 1.0f || rateH < 1.0f) {
				if (rateW < rateH) {
					pasteMatrix.postScale(rateW, rateW);
				} else {
					pasteMatrix.postScale(rateH, rateH);
				}
			}

			// Redraws the whole surface so the placed bitmap appears at once.
			writeView.drawOnSurface();
		}

		/**
		 * The dashed frame and the bitmap share one screen matrix, so the frame stays on the
		 * image's bounding box through rotation. The menu strip and hint text are drawn last, on
		 * top.
		 */
		@Override
		public void draw(Canvas canvas) {
			RectF r = new RectF(0, 0, capturedBitmap.getWidth(),
					capturedBitmap.getHeight());
			// Order: bitmap to page, then the view's drag, then page to screen. postConcat applies
			// each matrix after the ones before it.
			drawMatrix.set(pasteMatrix);
			drawMatrix.postConcat(writeView.getDragMatrix());
			drawMatrix.postConcat(writeView.getPageMapInvertMatrix());
			// mapRect gives the axis-aligned bounds, so a rotated image gets an upright frame
			// around it.
			drawMatrix.mapRect(r);
			canvas.drawRect(r, selectBlackPaint);
			canvas.drawRect(r, selectWhitePaint);

			canvas.drawBitmap(capturedBitmap, drawMatrix, bitmapFilterPaint);

			canvas.drawBitmap(infoBoxBg, infoBoxArea.left, infoBoxArea.top, bitmapFilterPaint);
			// Three icon states: disabled when the page cannot scroll, selected when scroll mode
			// is on, plain otherwise.
			if (writeView.canPageScroll()) {
				if (isScrollMode) {
					canvas.drawBitmap(infoBoxIconScrollSel, menuScrollBoxArea.left, menuScrollBoxArea.top, bitmapFilterPaint);
				} else {
					canvas.drawBitmap(infoBoxIconScroll, menuScrollBoxArea.left, menuScrollBoxArea.top, bitmapFilterPaint);
				}
			} else {
				canvas.drawBitmap(infoBoxIconScrollDisable, menuScrollBoxArea.left, menuScrollBoxArea.top, bitmapFilterPaint);
			}

			// Baseline of the first text row: a quarter of the box height plus 0.3 of the text
			// size. Example: height 70 and size 20 give 17.5 + 6, which rounds to 24. The second
			// row adds half the box height.
			int textCenterY = Math.round( (infoBoxArea.height() / 4) + (textPaint.getTextSize() * 0.3f) );
			if (writeView.canPageScroll() && isScrollMode) {
				canvas.drawText("Page scroll : 1 finger", infoBoxArea.left + 40.0f * sizeRate, infoBoxArea.top + textCenterY, textHighlightPaint);
			} else {
				canvas.drawText("Move : 1 finger", infoBoxArea.left + 40.0f * sizeRate, infoBoxArea.top + textCenterY, textPaint);
			}
			canvas.drawText("Zoom and Rotate : 2 fingers", infoBoxArea.left + 40.0f * sizeRate, infoBoxArea.top + ((infoBoxArea.height() * 0.5f) + textCenterY), textPaint);
		}

		/**
		 * Each touch is read in device coordinates for the menu and in page coordinates for the
		 * image. The old and new screen bounds of the image are joined and redrawn at the end.
		 */
		@Override
		public void event(MotionEvent motionEvent) {

			// Captured before transform(), because the menu boxes are in device pixels.
			float getXonDevice = motionEvent.getX(), getYonDevice = motionEvent
					.getY();
			int act = motionEvent.getAction();

			// Map the touch into page coordinates.
			motionEvent.transform(writeView.getPageMapMatrix());
			// transform() changes the event in place. From here on, every coordinate read from
			// motionEvent, including the pointers used by spacing, midPoint and getDegree, is in
			// page coordinates.
			float getX = motionEvent.getX();
			float getY = motionEvent.getY();

			// Screen bounds before this event changes anything. These are joined with the bounds
			// afterwards so that the area the image leaves is also redrawn.
			RectF prevDrawRectF = new RectF();

			int width = capturedBitmap.getWidth();
			int height = capturedBitmap.getHeight();

			RectF drawRectF = new RectF(0, 0, width, height);
			RectF pasteRectF = new RectF(0, 0, width, height);

			// Bitmap bounds in page coordinates. The fit and flip actions turn about its centre.
			pasteMatrix.mapRect(pasteRectF);
			drawMatrix.set(pasteMatrix);
			drawMatrix.postConcat(writeView.getDragMatrix());
			drawMatrix.postConcat(writeView.getPageMapInvertMatrix());
			drawMatrix.mapRect(drawRectF);
			// Grown by 2 pixels on each side so the dashed frame is inside the redrawn area.
			drawRectF.inset(-2, -2);

			prevDrawRectF.set(drawRectF);

			// ACTION_MASK strips the pointer index, so second-finger down and up events match the
			// POINTER cases.
			switch (act & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Snapshot taken on every press, including menu presses. The menu actions restore
				// from it.
				savedMatrix.set(pasteMatrix);

				// A touch on a menu item is handled when it is released.
				if ((mode = checkMenuItemArea(getXonDevice, getYonDevice)) == MENU_PASTE
						|| mode == MENU_FIT || mode == MENU_H_FLIP
						|| mode == MENU_V_FLIP || mode == MENU_SCROLL) {
					break;
				} else {
					mode = NONE;
				}

				// Not a menu press: the anchor is set here, and the first move sets it again and
				// switches to DRAG.
				start.set(getX, getY);
				mode = NONE;
				break;
			case MotionEvent.ACTION_UP:
				// Menu actions fire only when the release is inside some menu cell, and they use
				// the code saved at press time. A press on the canvas that ends on the strip
				// leaves mode at NONE or DRAG, which matches no case.
				int touchedMenuItem = checkMenuItemArea(getXonDevice, getYonDevice);
				if (touchedMenuItem != 0) {
					switch (mode) {
					case MENU_PASTE:
						// The confirmation dialog is shown through the Handler on its looper,
						// after this event returns. The callback does not check the message code.
						mergePopupHandler.sendEmptyMessage(1445);
						break;
					case MENU_FIT:
						// Restores the transform from the press. No move acts while a menu cell is
						// held, so it matches pasteRectF's source.
						pasteMatrix.set(savedMatrix);
						float[] v = new float[9];
						pasteMatrix.getValues(v);
						// The angle comes from the skew-Y and scale-X entries, which both carry
						// any scale, so only their ratio matters. The image is then turned about
						// its centre from that angle onto its nearest multiple of 90 degrees,
						// flipped or not. Example: an angle of 100 gives a nearest multiple of 90
						// and a turn of -10.
						float rAngle = (float) (Math.atan2(v[Matrix.MSKEW_Y],
								v[Matrix.MSCALE_X]) * (180 / Math.PI));
						// Math.round rounds halves up. For an angle of -135, -1.5 rounds to -1, so
						// the turn is 45 and the image ends at -90.
						float newRAngle = Math.round((rAngle / 90)) * 90 - rAngle;
						pasteMatrix.postRotate(newRAngle, pasteRectF.centerX(),
								pasteRectF.centerY());
						break;
					case MENU_H_FLIP:
						// Mirrors about the centre of the page-space bounds. The bounds of a
						// rotated image share its centre, so the image stays in place.
						pasteMatrix.set(savedMatrix);
						pasteMatrix.postScale(-1, 1, pasteRectF.centerX(),
								pasteRectF.centerY());
						break;
					case MENU_V_FLIP:
						pasteMatrix.set(savedMatrix);
						pasteMatrix.postScale(1, -1, pasteRectF.centerX(),
								pasteRectF.centerY());
						break;
					case MENU_SCROLL:
						// Toggled even when the page cannot scroll. Only the text area and the
						// scroll cell are redrawn, because nothing else changed.
						isScrollMode = !isScrollMode;

						RectF tempInfoArea = new RectF(infoBoxArea);
						tempInfoArea.union(menuScrollBoxArea);
						writeView.drawOnSurfaceF(tempInfoArea);
						break;
					}
				}

				// Ends every gesture or menu press.
				mode = NONE;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// When one of two fingers lifts, the current transform is snapshotted and mode
				// becomes NONE. The remaining finger then starts a fresh drag from where the zoom
				// left the image.
				savedMatrix.set(pasteMatrix);
				mode = NONE;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Records the spacing, angle and midpoint of the two fingers. Each following move
				// scales and turns relative to these values.
				oldDist = spacing(motionEvent);
				degree = getDegree(motionEvent);

				scale = 1;

				savedMatrix.set(pasteMatrix);
				midPoint(mid, motionEvent);
				mode = ZOOM;
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves are ignored while showMergePopup is true.
				if (!showMergePopup) {
					if (mode == NONE) {
						// The first move after a press only sets the anchor. The image starts
						// moving on the second move.
						start.set(getX, getY);
						mode = DRAG;
					} else if (mode == DRAG) {
						// Move mode translates the snapshot by the total offset since the anchor.
						// Scroll mode sends only the step since the last move to forceDrag and
						// moves the anchor, so the page is dragged by increments.
						if (!isScrollMode) {
							pasteMatrix.set(savedMatrix);
							pasteMatrix.postTranslate(getX - start.x, getY
									- start.y);
						} else {
							writeView.forceDrag(getX - start.x, getY - start.y);
							start.set(getX, getY);
						}
					} else if (mode == ZOOM) {
						// Scales about the starting midpoint by the spacing ratio, then shifts by
						// how far the midpoint has moved, then turns about the new midpoint by the
						// angle change. Example: fingers that start 100 apart and move to 150
						// apart give a scale of 1.5.
						float newDist = spacing(motionEvent);
						pasteMatrix.set(savedMatrix);

						scale = (float) newDist / oldDist;
						pasteMatrix.postScale(scale, scale, mid.x, mid.y);

						midPoint(savedMid, motionEvent);
						pasteMatrix.postTranslate(savedMid.x - mid.x, savedMid.y
								- mid.y);

						float currentDegree = getDegree(motionEvent) - degree;

						pasteMatrix
								.postRotate(currentDegree, savedMid.x, savedMid.y);

					}
				}
				break;
			}

			// Bounds after this event's change, computed the same way as before it.
			drawRectF.set(0, 0, width, height);
			drawMatrix.set(pasteMatrix);
			drawMatrix.postConcat(writeView.getDragMatrix());
			drawMatrix.postConcat(writeView.getPageMapInvertMatrix());
			drawMatrix.mapRect(drawRectF);
			drawRectF.inset(-2, -2);

			prevDrawRectF.union(drawRectF);

			// Redraws only the union of the old and new bounds, not the whole surface.
			writeView.drawOnSurfaceF(prevDrawRectF);
		}

		/**
		 * Returns the first cell in strip order that holds the point, or 0. RectF.contains
		 * includes left and top but not right and bottom, so a point on a shared edge belongs to
		 * the cell on its right.
		 */
		private int checkMenuItemArea(float posX, float posY) {
			if (menuPasteBoxArea.contains(posX, posY)) {
				return MENU_PASTE;
			} else if (menuFitBoxArea.contains(posX, posY)) {
				return MENU_FIT;
			} else if (menuHFlipBoxArea.contains(posX, posY)) {
				return MENU_H_FLIP;
			} else if (menuVFlipBoxArea.contains(posX, posY)) {
				return MENU_V_FLIP;
			} else if (menuScrollBoxArea.contains(posX, posY)) {
				return MENU_SCROLL;
			} else {
				return 0;
			}
		}

		/**
		 * Created with the constructor, so it is bound to the looper of the thread that builds the
		 * PasteTool.
		 */
		private Handler mergePopupHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				String titleStr = mainActivity
						.getString(R.string.str_paste_title);
				String positiveStr = mainActivity
						.getString(R.string.str_btn_ok);
				String neutralStr = mainActivity
						.getString(R.string.str_btn_no);
				String negativeStr = mainActivity
						.getString(R.string.str_btn_cancel);

				// OK merges, No keeps the paste tool open for more editing, and Cancel stops the
				// tool without merging.
				btnDialog(mainActivity, titleStr, null, positiveStr,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Guards against a second OK after the bitmap has been merged and
								// recycled.
								if (capturedBitmap != null
										&& !capturedBitmap.isRecycled()) {
									// The tool is stopped and the surface redrawn only when this
									// progress dialog is dismissed, which the merge thread does
									// when it finishes.
									final ProgressDialog progressDialog = ProgressDialog
											.show(mainActivity,
													null,
													mainActivity
															.getString(R.string.str_please_wait_for_paste));

									progressDialog
											.setOnDismissListener(new DialogInterface.OnDismissListener() {

												@Override
												public void onDismiss(
														DialogInterface dialog) {
													stopTool();
													writeView.drawOnSurface();
												}
											});
									// The merge runs off the calling thread so the progress dialog
									// can be shown. The bitmap is recycled only after
									// mergeInsertBitmapToBg returns, and it is set to null so
									// later checks see that it is gone.
									Thread mergeBmpThread = new Thread(
											new Runnable() {
												@Override
												public void run() {
													RectF rectF = new RectF(0,
															0, capturedBitmap
																	.getWidth(),
															capturedBitmap
																	.getHeight());

													pasteMatrix.mapRect(rectF);

													writeView
															.mergeInsertBitmapToBg(
																	capturedBitmap,
																	pasteMatrix);

													capturedBitmap.recycle();
													capturedBitmap = null;

													progressDialog.dismiss();
												}
											});
									mergeBmpThread.start();

								} else {
									// There is no bitmap left to merge, so the tool just closes.
									stopTool();
									writeView.drawOnSurface();
								}
							}
						},
						neutralStr,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the dialog closes. The paste tool stays current, with its
								// transform unchanged.
								dialog.dismiss();
								writeView.drawOnSurface();
							}
						},
						negativeStr,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								stopTool();
								writeView.drawOnSurface();
							}
						});

				return true;
			}
		});
	}

	/**
	 * Screen-based four-corner calibration on a white overlay. A pen press highlights the current
	 * target corner. On release the pen reading is stored and the target moves to the next corner.
	 * After the fourth release, the screen corners and pen corners go to PointManager.
	 */
	public class OriginTool extends ToolClass {
		private boolean isStart;
		private boolean isEnd;

		private OriginView originView;
		private Paint visiblePointPaint, textPaint;
		private float visiblePointX, visiblePointY;
		private boolean isVisiblePointSelected;

		/**
		 * Its white background covers the page, so only the target mark is visible while
		 * calibrating.
		 */
		protected class OriginView extends View {

			public OriginView(Context context) {
				super(context);

				FrameLayout.LayoutParams originViewParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.FILL_PARENT);
				setLayoutParams(originViewParams);

				setVisibility(View.VISIBLE);
				// The same mark is drawn by the tool's own draw method.
				setBackgroundColor(Color.WHITE);
			}

			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);

				if (isVisiblePointSelected) {
					visiblePointPaint.setColor(Color.RED);
				} else {
					visiblePointPaint.setColor(Color.BLUE);
				}

				canvas.drawCircle(visiblePointX, visiblePointY, 10,
						visiblePointPaint);
				canvas.drawCircle(visiblePointX, visiblePointY, 20,
						visiblePointPaint);
				canvas.drawCircle(visiblePointX, visiblePointY, 30,
						visiblePointPaint);

				canvas.drawLine(visiblePointX - 40, visiblePointY,
						visiblePointX + 40, visiblePointY, visiblePointPaint);
				canvas.drawLine(visiblePointX, visiblePointY - 40,
						visiblePointX, visiblePointY + 40, visiblePointPaint);

			}
		}

		/**
		 * Moves the mark and repaints it. It uses originView, so it must not run before onEntry.
		 */
		private void visiblePoint(float x, float y, boolean isSelected) {
			visiblePointX = x;
			visiblePointY = y;
			isVisiblePointSelected = isSelected;

			originView.invalidate();
		}

		/**
		 * Targets sit 15% in from each screen edge, in order top-left, top-right, bottom-right,
		 * bottom-left. Example: 1080x1920 gives x 162 and 918, y 288 and 1632.
		 */
		public OriginTool() {
			isEnd = false;
			isStart = false;
			visiblePointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			visiblePointPaint.setStrokeWidth(1);
			visiblePointPaint.setStyle(Paint.Style.STROKE);

			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(20);
			textPaint.setColor(Color.BLACK);

			DisplayMetrics d = new DisplayMetrics();
			WindowManager wm = (WindowManager) mainActivity
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(d);
			mCanvasWidth = d.widthPixels;
			mCanvasHeight = d.heightPixels;

			float originRate = 0.15f;
			float x1 = mCanvasWidth * originRate;
			float y1 = mCanvasHeight * originRate;
			float x2 = mCanvasWidth * (1 - originRate);
			float y2 = mCanvasHeight * (1 - originRate);

			// Field initializers, including the empty eight-element array declared further down,
			// run before this constructor body, so this assignment is the one that remains.
			originPoints = new float[] {

			x1, y1, x2, y1, x2, y2, x1, y2

			};
		}

		private int mCanvasWidth, mCanvasHeight;

		/**
		 * A new overlay is added each time the tool is entered, and onExit only hides it. The
		 * first corner is shown unselected.
		 */
		@Override
		public void onEntry() {
			isEnd = false;

			originView = new OriginView(mainActivity);
			mainActivity.addContentView(originView, originView.getLayoutParams());

			visiblePoint(originPoints[0], originPoints[1], false);
		}

		@Override
		public void onExit() {
			originView.setVisibility(View.GONE);
		}

		/**
		 * Paints the same mark on the WriteView canvas when the host calls drawTool.
		 */
		@Override
		public void draw(Canvas canvas) {
			if (isVisiblePointSelected) {
				visiblePointPaint.setColor(Color.RED);
			} else {
				visiblePointPaint.setColor(Color.BLUE);
			}

			canvas.drawCircle(visiblePointX, visiblePointY, 10,
					visiblePointPaint);
			canvas.drawCircle(visiblePointX, visiblePointY, 20,
					visiblePointPaint);
			canvas.drawCircle(visiblePointX, visiblePointY, 30,
					visiblePointPaint);

			canvas.drawLine(visiblePointX - 40, visiblePointY, visiblePointX
					+ 40, visiblePointY, visiblePointPaint);
			canvas.drawLine(visiblePointX, visiblePointY - 40, visiblePointX,
					visiblePointY + 40, visiblePointPaint);
		}

		// Screen points of the four corners, as x/y pairs.
		private float[] originPoints = new float[8];
		// Pen coordinates captured for each corner, as x/y pairs.
		private float[] penPoints = new float[8];
		/**
		 * Index of the corner waiting for the pen, from 0 to 3. It is the pair index into both
		 * arrays.
		 */
		private int originCount = 0;

		@Override
		public void onPenEvent(PenEvent penEvent) {
			switch (penEvent.getAction()) {
			case PenEvent.ACTION_DOWN:
				// isStart makes repeated down events within one press highlight the target only
				// once.
				if (isStart == false) {
					isStart = true;

					if (originCount == 0) {
						visiblePoint(originPoints[0], originPoints[1], true);
					} else if (originCount == 1) {
						visiblePoint(originPoints[2], originPoints[3], true);
					} else if (originCount == 2) {
						visiblePoint(originPoints[4], originPoints[5], true);
					} else if (originCount == 3) {
						visiblePoint(originPoints[6], originPoints[7], true);
					}
				}
				break;

			case PenEvent.ACTION_UP:
				// A release with no matching press is ignored, so no reading is recorded.
				if (isStart == false) {
					return;
				}

				isStart = false;

				// Stored at the same pair index as the corner it belongs to.
				penPoints[originCount * 2] = penEvent.getPenX();
				penPoints[(originCount * 2) + 1] = penEvent.getPenY();

				// After a release the next corner is shown unselected. The fourth release commits
				// the data instead.
				if (originCount == 0) {
					visiblePoint(originPoints[2], originPoints[3], false);
				} else if (originCount == 1) {
					visiblePoint(originPoints[4], originPoints[5], false);
				} else if (originCount == 2) {
					visiblePoint(originPoints[6], originPoints[7], false);
				} else if (originCount == 3) {
					// If any reading is NaN, the method returns before originCount is incremented.
					// The count stays at 3, so the next press retakes the fourth corner.
					float[] ptTemp = penPoints;
					for (float pv : ptTemp) {
						if (Float.isNaN(pv)) {
							return;
						}
					}

					// Screen corners and pen corners are passed in the same corner order, so pair
					// n of one matches pair n of the other.
					PointManager.getPointManager().setNewOrigin(
							new PointF(originPoints[0], originPoints[1]),
							new PointF(originPoints[2], originPoints[3]),
							new PointF(originPoints[4], originPoints[5]),
							new PointF(originPoints[6], originPoints[7]));

					PointManager.getPointManager().setOrigin(
							new PointF(penPoints[0], penPoints[1]),
							new PointF(penPoints[2], penPoints[3]),
							new PointF(penPoints[4], penPoints[5]),
							new PointF(penPoints[6], penPoints[7]));

					// Reset so that the next run starts again at the first corner.
					originCount = 0;
					isEnd = true;

					mainActivity.originEndCallback();
					break;
				}

				originCount++;

				break;
			}
		}

	}

	@SuppressWarnings("deprecation")
	public class OriginToolForDraveVel extends ToolClass {
		/**
		 * Set after the second pen tap. From then on, pen events are ignored.
		 */
		private boolean isOriginEnd = false;
		/**
		 * Pairs a pen release with its press, as in OriginTool.
		 */
		private boolean isStart = false;

		/**
		 * Paint 0 is for the target at originPoints[0] and paint 1 for the target at
		 * originPoints[2]. drawPoint(i) draws corner i*2.
		 */
		private Paint[] pointPaint = new Paint[2];
		/**
		 * originPointSize is the target's half-size for hit tests and its full size for drawing.
		 * originCount is 0 before the first pen tap and 1 before the second.
		 */
		private int originPointSize, originCount = 0;
		/**
		 * Corners in page coordinates, ordered top-left, top-right, bottom-right, bottom-left.
		 * Only indices 0 to 3 are read.
		 */
		private PointF originPoints[] = new PointF[9];
		/**
		 * The same corners mapped to screen pixels by reCalculatePointsDraw, used only for
		 * drawing.
		 */
		private PointF originPointsForDraw[] = new PointF[9];
		/**
		 * Pen readings stored by corner index, matching originPoints.
		 */
		private PointF penPoints[] = new PointF[9];
		private float sizeRate = 1.0f;
		/**
		 * The touch phase, where targets are dragged and the page panned, runs while this is
		 * false. The pen phase is enabled once a tap on the info box sets it true.
		 */
		private boolean isPositioningDone = false;
		/**
		 * Added when a tap places a target and subtracted when drawing. Orientation changes reset
		 * it to 0.
		 */
		private int rotateOffsetY = 0;

		/**
		 * Local screen-to-page matrix. After the view is dragged it becomes the WriteView page map
		 * followed by the inverse drag, and pageMapInvertMatrix is kept as its inverse for
		 * drawing.
		 */
		private Matrix pageMapMatrix = new Matrix();
		private Matrix pageMapInvertMatrix = new Matrix();
		private Matrix dragMatrix = new Matrix();

		private OriginView originView;
		private Paint originRectPaint;
		private int mCanvasWidth, mCanvasHeight;

		/**
		 * Transparent overlay that takes every touch during calibration.
		 */
		protected class OriginView extends View {
			private float originPointX, originPointY, pointX, pointY;
			private boolean isPointSelected = false;
			private boolean isInfoBoxSelected = false;
			private int selectedPointIndex = -1;
			private Paint textPaint = new Paint(), infoBoxPaint = new Paint();
			private RectF infoBoxArea = new RectF();

			public OriginView(Context context) {
				super(context);

				FrameLayout.LayoutParams originViewParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.FILL_PARENT);
				setLayoutParams(originViewParams);

				setVisibility(View.VISIBLE);
				setBackgroundColor(Color.TRANSPARENT);

				// Uses the outer sizeRate, which the tool constructor sets before onEntry builds
				// this view.
				setInfoBoxArea();

				textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				textPaint.setColor(Color.WHITE);
				textPaint.setTextSize(25.0f * sizeRate);
				textPaint.setTextAlign(Align.CENTER);

				infoBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				infoBoxPaint.setColor(Color.argb(200, 100, 100, 100));
				infoBoxPaint.setStyle(Style.FILL);

				setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						// Three forms of the touch are used: raw device pixels for the info box,
						// the WriteView page map for pan steps, and the local matrix, which
						// includes the drag, for target hit tests and placement.
						float deviceTouchX = motionEvent.getX();
						float deviceTouchY = motionEvent.getY();

						float[] tempAry = new float[] { deviceTouchX,
								deviceTouchY };
						writeView.getPageMapMatrix().mapPoints(tempAry);

						float originTouchX = tempAry[0];
						float originTouchY = tempAry[1];

						// Map the touch into page coordinates.
						motionEvent.transform(pageMapMatrix);
						float touchX = motionEvent.getX();
						float touchY = motionEvent.getY();

						// Hit test against the target centres, in page coordinates.
						int isSelectedPointIndex = isPointSelected(touchX,
								touchY);
						int action = motionEvent.getAction();

						// A press on a target selects it. Otherwise, before positioning is done, a
						// press in the info box arms it, and the release decides.
						if (action == MotionEvent.ACTION_DOWN
								&& isSelectedPointIndex >= 0) {
							isPointSelected = true;
							selectedPointIndex = isSelectedPointIndex;
						} else if (action == MotionEvent.ACTION_DOWN
								&& isPositioningDone == false
								&& infoBoxArea.contains(deviceTouchX,
										deviceTouchY)) {
							isInfoBoxSelected = true;
						}

						if (isPointSelected == true
								&& isPositioningDone == false) {
							switch (action) {
							case MotionEvent.ACTION_DOWN:
								pointX = touchX;
								pointY = touchY;

								// 간혹 1번 포인트를 잘못 잡아서 화면 아래로 넘어갈 때 예외처리
								if (selectedPointIndex == 1) {
									// The tap is skipped when it lands less than three point sizes
									// below the first target. Example: size 80 and first target y
									// 200 give 360 > 400 - 80 for a touch at y 400, so nothing
									// moves, while a touch at y 500 passes.
									if (originPoints[0].y
											+ (originPointSize * 2) > touchY
											- originPointSize) {
										break;
									}
								}

								// The target jumps so that it sits one point size above the touch,
								// in screen terms. Example: touchY 500, size 80, page scaleY 1 and
								// no offset give y 420.
								float[] values = new float[9];
								pageMapMatrix.getValues(values);

								float scaleY = values[Matrix.MSCALE_Y];

								originPoints[selectedPointIndex * 2].y = (touchY
										- originPointSize * scaleY + rotateOffsetY);
								reCalculatePointsDraw();
								originView.invalidate();
								break;

							// Release clears the selection. selectedPointIndex at -1 brings back
							// the grey backing drawn behind each target.
							case MotionEvent.ACTION_UP:
								isPointSelected = false;
								selectedPointIndex = -1;
								originView.invalidate();
								break;

							// The proposed position follows the finger's step since the last
							// accepted move. x and y are checked separately, so a target can slide
							// along one axis while held on the other.
							case MotionEvent.ACTION_MOVE:
								float newPosX = originPoints[selectedPointIndex * 2].x
										+ (touchX - pointX);
								float newPosY = originPoints[selectedPointIndex * 2].y
										+ (touchY - pointY);

								// Keep the two points from crossing each other.
								if ((selectedPointIndex == 0 && originPointSize * 2
										+ newPosX <= originPoints[2].x)
										|| (selectedPointIndex == 1 && originPoints[0].x
												+ originPointSize * 2 <= newPosX)) {
									// The targets must stay at least two point sizes apart on each
									// axis. Example: size 80 with the second target at x 900 keeps
									// the first target at x 740 or less.
									originPoints[selectedPointIndex * 2].x = newPosX;
									// The anchor moves only when the step is accepted. A blocked
									// finger's offset keeps building up until the limit allows it.
									pointX = touchX;
								}

								if ((selectedPointIndex == 0 && originPointSize * 2
										+ newPosY <= originPoints[2].y)
										|| (selectedPointIndex == 1 && originPoints[0].y
												+ originPointSize * 2 <= newPosY)) {
									originPoints[selectedPointIndex * 2].y = newPosY;
									pointY = touchY;
								}

								reCalculatePointsDraw();
								originView.invalidate();
								break;
							}
						} else if (isInfoBoxSelected) {
							// A release inside the armed info box ends positioning. The first
							// target is styled as the next pen target and the view is centred on
							// it. If the view moved, the local matrices are rebuilt from the new
							// drag.
							if (infoBoxArea.contains(deviceTouchX, deviceTouchY)) {
								if (action == MotionEvent.ACTION_UP) {
									isPositioningDone = true;
									isInfoBoxSelected = false;
									pointPaint[0].setColor(Color.BLUE);
									pointPaint[0].setStrokeWidth(3.0f);
									pointPaint[0].setAlpha(150);
									pointPaint[1].setColor(Color.BLACK);

									if (writeView
											.checkAndMoveViewRectToCenterPoint(
													originPoints[0].x,
													originPoints[0].y)) {
										dragMatrix.set(writeView
												.getDragMatrix());
										dragMatrix.invert(dragMatrix);
										pageMapMatrix.set(writeView
												.getPageMapMatrix());
										pageMapMatrix.postConcat(dragMatrix);
										pageMapMatrix
												.invert(pageMapInvertMatrix);
										reCalculatePointsDraw();
									}

									originView.invalidate();
								}
							} else {
								// Leaving the box disarms it and makes the touch a pan anchor, so
								// the same finger can go on to drag the page.
								isInfoBoxSelected = false;

								originPointX = originTouchX;
								originPointY = originTouchY;
							}
						} else if (isPointSelected == false
								&& isPositioningDone == false) {
							// Nothing is selected: a drag pans the page by the step since the last
							// event and rebuilds the local matrices, so the targets stay fixed on
							// the page while the view moves.
							switch (action) {
							case MotionEvent.ACTION_DOWN:
								originPointX = originTouchX;
								originPointY = originTouchY;
								break;
							case MotionEvent.ACTION_MOVE:
								writeView.forceDrag(originTouchX - originPointX,
										originTouchY - originPointY);

								dragMatrix.set(writeView.getDragMatrix());
								dragMatrix.invert(dragMatrix);
								pageMapMatrix.set(writeView.getPageMapMatrix());
								pageMapMatrix.postConcat(dragMatrix);
								pageMapMatrix.invert(pageMapInvertMatrix);

								reCalculatePointsDraw();
								originView.invalidate();

								// The anchor moves to the current position, so each forceDrag
								// receives only the new step.
								originPointX = originTouchX;
								originPointY = originTouchY;
								break;
							}
						}
						// Returning true takes the whole gesture, so views under the overlay get
						// no touches during calibration.
						return true;
					}
				});

			}

			/**
			 * A box 760*sizeRate wide, centred on the screen and spanning 10 to 100 scaled pixels.
			 * Example: width 1080 and rate 1.35 give an offset of 540 - 513 = 27, so the box runs
			 * from 27 to 1053.
			 */
			public void setInfoBoxArea() {
				DisplayMetrics d = new DisplayMetrics();
				WindowManager wm = (WindowManager) mainActivity
						.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(d);

				float offset = (d.widthPixels / 2) - (380.0f * sizeRate);
				infoBoxArea.set(offset, (10.0f * sizeRate), d.widthPixels
						- offset, (100.0f * sizeRate));
			}

			/**
			 * Returns 0 or 1 for the first target whose square of half-size originPointSize holds
			 * the point, or -1 if none does.
			 */
			private int isPointSelected(float posX, float posY) {
				int result = -1;

				for (int i = 0; i < 2; i++) {
					if (Math.abs(posX - originPoints[i * 2].x) <= originPointSize
							&& Math.abs(posY - originPoints[i * 2].y) <= originPointSize) {
						result = i;
						break;
					}
				}

				return result;
			}

			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);

				// The red rectangle between the two targets is shown only while they can still be
				// moved.
				if (!isPositioningDone) {
					canvas.drawRect(originPointsForDraw[0].x,
							originPointsForDraw[0].y - rotateOffsetY,
							originPointsForDraw[2].x, originPointsForDraw[2].y
									- rotateOffsetY, originRectPaint);
				}

				// Targets are drawn before the info box, so the box covers any target under it.
				for (int i = 0; i < pointPaint.length; i++) {
					drawPoint(canvas, i, pointPaint[i]);
				}

				// The text swaps from the positioning instructions to the pen instructions once
				// positioning is done.
				canvas.drawRoundRect(infoBoxArea, 20, 20, infoBoxPaint);

				if (!isPositioningDone) {
					canvas.drawText(
							mainActivity
									.getString(R.string.str_origin_point_set_msg1),
							(infoBoxArea.left + infoBoxArea.right) / 2,
							(infoBoxArea.top + infoBoxArea.bottom) / 2
									- ((int) (10.0f * sizeRate)), textPaint);

					canvas.drawText(
							mainActivity
									.getString(R.string.str_origin_point_set_msg2),
							(infoBoxArea.left + infoBoxArea.right) / 2,
							(infoBoxArea.top + infoBoxArea.bottom) / 2
									+ ((int) (25.0f * sizeRate)), textPaint);
				} else {
					canvas.drawText(
							mainActivity
									.getString(R.string.str_origin_guide_msg1_dravevel),
							(infoBoxArea.left + infoBoxArea.right) / 2,
							(infoBoxArea.top + infoBoxArea.bottom) / 2
									- ((int) (10.0f * sizeRate)), textPaint);

					canvas.drawText(
							mainActivity
									.getString(R.string.str_origin_guide_msg2_dravevel),
							(infoBoxArea.left + infoBoxArea.right) / 2,
							(infoBoxArea.top + infoBoxArea.bottom) / 2
									+ ((int) (25.0f * sizeRate)), textPaint);
				}
			}

			/**
			 * The grey backing marks a target that can be dragged and is left off while it is
			 * held. The rings use integer division: a size of 108 gives radii 13, 27 and 40, and
			 * the cross spans the full size.
			 */
			private void drawPoint(Canvas canvas, int index, Paint pointPaint) {
				if (isPositioningDone == false && selectedPointIndex != index) {
					canvas.drawRoundRect(
							new RectF(originPointsForDraw[index * 2].x
									- originPointSize / 2,
									originPointsForDraw[index * 2].y
											- originPointSize / 2
											- rotateOffsetY,
									originPointsForDraw[index * 2].x
											+ originPointSize / 2,
									originPointsForDraw[index * 2].y
											+ originPointSize / 2
											- rotateOffsetY), 10.0f, 10.0f,
							infoBoxPaint);
				}

				canvas.drawCircle(originPointsForDraw[index * 2].x,
						originPointsForDraw[index * 2].y - rotateOffsetY,
						originPointSize / 8, pointPaint);
				canvas.drawCircle(originPointsForDraw[index * 2].x,
						originPointsForDraw[index * 2].y - rotateOffsetY,
						originPointSize * 2 / 8, pointPaint);
				canvas.drawCircle(originPointsForDraw[index * 2].x,
						originPointsForDraw[index * 2].y - rotateOffsetY,
						originPointSize * 3 / 8, pointPaint);
				canvas.drawLine(originPointsForDraw[index * 2].x
						- originPointSize / 2,
						originPointsForDraw[index * 2].y - rotateOffsetY,
						originPointsForDraw[index * 2].x + originPointSize / 2,
						originPointsForDraw[index * 2].y - rotateOffsetY,
						pointPaint);
				canvas.drawLine(originPointsForDraw[index * 2].x,
						originPointsForDraw[index * 2].y - originPointSize / 2
								- rotateOffsetY,
						originPointsForDraw[index * 2].x,
						originPointsForDraw[index * 2].y + originPointSize / 2
								- rotateOffsetY, pointPaint);
			}
		}

		/**
		 * Page measures are taken at actual zoom. The target size follows the page width: a width
		 * of 1200 gives a rate of 1.5 and a size of 120.
		 */
		public OriginToolForDraveVel() {

			writeView.restoreZoomToActualSize();

			mCanvasWidth = writeView.getPageDefaultWidth();
			mCanvasHeight = writeView.getPageDefaultHeight();

			sizeRate = (float) mCanvasWidth / 800.0f;
			originPointSize = (int) (80.0f * sizeRate);

			for (int i = 0; i < pointPaint.length; i++) {
				pointPaint[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
				pointPaint[i].setStrokeWidth(1);
				pointPaint[i].setStyle(Paint.Style.STROKE);
				pointPaint[i].setColor(Color.GREEN);
			}

			originRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			originRectPaint.setStrokeWidth(1);
			originRectPaint.setStyle(Paint.Style.STROKE);
			originRectPaint.setColor(Color.RED);

			float originRate = 0.15f;

			SharedPreferences originSetting = mainActivity.getSharedPreferences(
					"ORIGIN_SETTING", Activity.MODE_PRIVATE);
			
			// Saved points use portrait page axes. Before the first save, the defaults sit 15% in
			// from the edges.
			float x1 = originSetting.getFloat("FIRST_POINT_X", mCanvasWidth * originRate);
			float y1 = originSetting.getFloat("FIRST_POINT_Y", mCanvasHeight * originRate);
			float x2 = originSetting.getFloat("SECOND_POINT_X", mCanvasWidth * (1.0f - originRate));
			float y2 = originSetting.getFloat("SECOND_POINT_Y", mCanvasHeight * (1.0f - originRate));

			// Every slot is filled, so later field writes on penPoints never hit null.
			for (int i = 0; i < 9; i++) {
				originPoints[i] = new PointF();
				penPoints[i] = new PointF();
			}

			// 세로
			if (writeView.isCurrentPageHorizontal() == false) {
				// Portrait pages use the saved points as they are.
				originPoints[0] = new PointF(x1, y1);
				originPoints[1] = new PointF(x2, y1);
				originPoints[2] = new PointF(x2, y2);
				originPoints[3] = new PointF(x1, y2);
			} else {
				// 가로
				originPoints[0] = new PointF(mCanvasHeight - y2, x1);
				// A landscape page maps a portrait point (x, y) to (H - y, x), with H the default
				// height. Example: H 1400 with saved corners (150,210) and (850,1190) gives corner
				// 0 at (210,150) and corner 2 at (1190,850).
				originPoints[1] = new PointF(mCanvasHeight - y1, x1);
				originPoints[2] = new PointF(mCanvasHeight - y1, x2);
				originPoints[3] = new PointF(mCanvasHeight - y2, x2);
			}

			// The matrix must be set first, because reCalculatePointsDraw maps with its inverse.
			updatePageMapMatrix();
			reCalculatePointsDraw();
		}

		/**
		 * The overlay is built here rather than in the constructor, and onExit only hides it, so
		 * each entry adds a new view.
		 */
		@Override
		public void onEntry() {
			isOriginEnd = false;

			originView = new OriginView(mainActivity);
			mainActivity.addContentView(originView, originView.getLayoutParams());

			originView.invalidate();
		}

		public void onExit() {
			originView.setVisibility(View.GONE);
		}

		/**
		 * Rebuilds from the WriteView matrix, dropping any drag composed in by panning, and moves
		 * the info box for the new width.
		 */
		@Override
		public void setOrientationChanged() {
			updatePageMapMatrix();
			reCalculatePointsDraw();
			rotateOffsetY = 0;

			originView.setInfoBoxArea();
			originView.invalidate();
		}

		/**
		 * Copies the WriteView page map and keeps its inverse for drawing.
		 */
		private void updatePageMapMatrix() {
			pageMapMatrix.set(writeView.getPageMapMatrix());
			pageMapMatrix.invert(pageMapInvertMatrix);
		}

		/**
		 * Maps the four page corners to screen pixels with the inverse page map, filling indices 0
		 * to 3.
		 */
		private void reCalculatePointsDraw() {
			float[] tempPointAry = new float[] { originPoints[0].x,
					originPoints[0].y, originPoints[1].x, originPoints[1].y,
					originPoints[2].x, originPoints[2].y, originPoints[3].x,
					originPoints[3].y, };

			pageMapInvertMatrix.mapPoints(tempPointAry);

			for (int i = 0; i < 4; i++) {
				originPointsForDraw[i] = new PointF(tempPointAry[i * 2],
						tempPointAry[(i * 2) + 1]);
			}
		}

		@Override
		public void onPenEvent(PenEvent penEvent) {
			// Pen events count only after the info box tap and before calibration has finished.
			if (isOriginEnd || isPositioningDone == false) {
				return;
			}

			switch (penEvent.getAction()) {
			case PenEvent.ACTION_DOWN:
				// The pending target turns red while the pen is down.
				if (isStart == false) {
					isStart = true;

					if (originCount == 0) {
						pointPaint[0].setColor(Color.RED);
					} else {
						pointPaint[1].setColor(Color.RED);
					}

					originView.invalidate();
				}
				break;

			case PenEvent.ACTION_UP:
				if (isStart == false) {
					return;
				}

				isStart = false;

				// First tap: the reading goes to corner 0. The second target becomes the
				// highlighted one, and the view is centred on it so it is reachable.
				if (originCount == 0) {
					penPoints[originCount].x = penEvent.getPenX();
					penPoints[originCount].y = penEvent.getPenY();

					pointPaint[0].setColor(Color.BLACK);
					pointPaint[0].setStrokeWidth(1.0f);
					pointPaint[0].setAlpha(255);
					pointPaint[1].setColor(Color.BLUE);
					pointPaint[1].setStrokeWidth(3.0f);
					pointPaint[1].setAlpha(150);

					originCount++;

					// Move the view so that the second point is centered.
					if (writeView.checkAndMoveViewRectToCenterPoint(
							originPoints[2].x, originPoints[2].y)) {
						dragMatrix.set(writeView.getDragMatrix());
						dragMatrix.invert(dragMatrix);
						pageMapMatrix.set(writeView.getPageMapMatrix());
						pageMapMatrix.postConcat(dragMatrix);
						pageMapMatrix.invert(pageMapInvertMatrix);
						reCalculatePointsDraw();
					}

					originView.invalidate();
				} else {
					// Second tap: corners 1 and 3 of both rectangles come from the two taps,
					// (second x, first y) and (first x, second y). The four corners then form an
					// upright rectangle.
					penPoints[2].x = penEvent.getPenX(); 
					penPoints[2].y = penEvent.getPenY();
					penPoints[1].x = penEvent.getPenX(); 
					penPoints[1].y = penPoints[0].y;
					penPoints[3].x = penPoints[0].x; 
					penPoints[3].y = penEvent.getPenY();

					pointPaint[1].setColor(Color.BLACK);
					originPoints[1] = new PointF(originPoints[2].x,
							originPoints[0].y);
					originPoints[3] = new PointF(originPoints[0].x,
							originPoints[2].y);

					originView.invalidate();

					// The count is reset, and isOriginEnd blocks further pen events on this tool.
					originCount = 0;
					isOriginEnd = true;

					float x1, y1, x2, y2, penX1, penY1, penX2, penY2;
					// Converts back to the portrait axes used by the saved keys.
					if (writeView.isCurrentPageHorizontal() == false) {
						// 세로
						x1 = originPoints[0].x;
						// Portrait values are stored unchanged.
						y1 = originPoints[0].y;
						x2 = originPoints[2].x;
						y2 = originPoints[2].y;
						penX1 = penPoints[0].x;
						penY1 = penPoints[0].y;
						penX2 = penPoints[2].x;
						penY2 = penPoints[2].y;
					} else {
						// 가로
						x1 = originPoints[0].y;
						// The inverse of the constructor's landscape mapping: x = landscape y and
						// y = H - landscape x. With the example above, this gives back (150,210)
						// and (850,1190). The pen y values swap between the two corners and the x
						// values stay.
						y1 = mCanvasHeight - originPoints[2].x;

						x2 = originPoints[2].y;
						y2 = mCanvasHeight - originPoints[0].x;

						penX1 = penPoints[0].x;
						penY1 = penPoints[2].y;

						penX2 = penPoints[2].x;
						penY2 = penPoints[0].y;
					}

					// commit() writes synchronously. The next calibration tool built reads these
					// points as its starting targets.
					SharedPreferences originSetting = mainActivity
							.getSharedPreferences("ORIGIN_SETTING",
									Activity.MODE_PRIVATE);

					Editor prefEditor = originSetting.edit();
					prefEditor.putFloat("FIRST_POINT_X", x1);
					prefEditor.putFloat("FIRST_POINT_Y", y1);
					prefEditor.putFloat("SECOND_POINT_X", x2);
					prefEditor.putFloat("SECOND_POINT_Y", y2);

					prefEditor.putFloat("FIRST_PEN_X", penX1);
					prefEditor.putFloat("FIRST_PEN_Y", penY1);
					prefEditor.putFloat("SECOND_PEN_X", penX2);
					prefEditor.putFloat("SECOND_PEN_Y", penY2);
					prefEditor.commit();

					// The controller gets the same portrait values that were saved.
					DraveVelPenCtrl.setOriginBaseData(x1, y1, x2, y2);
					DraveVelPenCtrl.setOriginPenData(penX1, penY1, penX2, penY2);

					// The activity is told the run is complete. The tool stays current until the
					// host stops it.
					mainActivity.originEndCallback();
				}
				break;
			}
		}
	}

	/**
	 * Same two-point flow as OriginToolForDraveVel. It differs in how pen readings are turned on a
	 * horizontal page, and it also passes the page size and orientation to the controller.
	 */
	@SuppressWarnings("deprecation")
	public class OriginToolForEquil extends ToolClass {
		/**
		 * Phase flags and geometry fields have the same roles as in the DraveVel tool.
		 */
		private boolean isOriginEnd = false;
		private boolean isStart = false;

		private Paint[] pointPaint = new Paint[2];
		private int originPointSize, originCount = 0;
		private PointF originPoints[] = new PointF[9];
		private PointF originPointsForDraw[] = new PointF[9];
		private PointF penPoints[] = new PointF[9];
		private float sizeRate = 1.0f;
		private boolean isPositioningDone = false;
		private int rotateOffsetY = 0;

		private Matrix pageMapMatrix = new Matrix();
		private Matrix pageMapInvertMatrix = new Matrix();
		private Matrix dragMatrix = new Matrix();

		private OriginView originView;
		private Paint originRectPaint;
		private int mCanvasWidth, mCanvasHeight;

		/**
		 * Touch handling for target placement, panning and the info box.
		 */
		protected class OriginView extends View {
			private float originPointX, originPointY, pointX, pointY;
			private boolean isPointSelected = false;
			private boolean isInfoBoxSelected = false;
			private int selectedPointIndex = -1;
			private Paint textPaint = new Paint(), infoBoxPaint = new Paint();
			private RectF infoBoxArea = new RectF();

			public OriginView(Context context) {
				super(context);

				FrameLayout.LayoutParams originViewParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.FILL_PARENT);
				setLayoutParams(originViewParams);

				setVisibility(View.VISIBLE);
				setBackgroundColor(Color.TRANSPARENT);

				setInfoBoxArea();

				textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				textPaint.setColor(Color.WHITE);
				textPaint.setTextSize(25.0f * sizeRate);
				textPaint.setTextAlign(Align.CENTER);

				infoBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				infoBoxPaint.setColor(Color.argb(200, 100, 100, 100));
				infoBoxPaint.setStyle(Style.FILL);

				setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						// Device pixels go to the info box, the WriteView page map gives pan
						// steps, and the local matrix gives target positions.
						float deviceTouchX = motionEvent.getX();
						float deviceTouchY = motionEvent.getY();

						float[] tempAry = new float[] { deviceTouchX,
								deviceTouchY };
						writeView.getPageMapMatrix().mapPoints(tempAry);

						float originTouchX = tempAry[0];
						float originTouchY = tempAry[1];

						// Map the touch into page coordinates.
						motionEvent.transform(pageMapMatrix);
						float touchX = motionEvent.getX();
						float touchY = motionEvent.getY();

						int isSelectedPointIndex = isPointSelected(touchX,
								touchY);
						int action = motionEvent.getAction();

						if (action == MotionEvent.ACTION_DOWN
								&& isSelectedPointIndex >= 0) {
							isPointSelected = true;
							selectedPointIndex = isSelectedPointIndex;
						} else if (action == MotionEvent.ACTION_DOWN
								&& isPositioningDone == false
								&& infoBoxArea.contains(deviceTouchX,
										deviceTouchY)) {
							isInfoBoxSelected = true;
						}

						if (isPointSelected == true
								&& isPositioningDone == false) {
							switch (action) {
							case MotionEvent.ACTION_DOWN:
								pointX = touchX;
								pointY = touchY;

								// 간혹 1번 포인트를 잘못 잡아서 화면 아래로 넘어갈 때 예외처리
								if (selectedPointIndex == 1) {
									// Same placement rule as in OriginToolForDraveVel: a press less
									// than three point sizes below the first target leaves the
									// second one in place.
									if (originPoints[0].y
											+ (originPointSize * 2) > touchY
											- originPointSize) {
										break;
									}
								}

								float[] values = new float[9];
								pageMapMatrix.getValues(values);

								float scaleY = values[Matrix.MSCALE_Y];

								// Example: touchY 500, size 80 and scaleY 1 put the target at y
								// 420.
								originPoints[selectedPointIndex * 2].y = (touchY
										- originPointSize * scaleY + rotateOffsetY);
								reCalculatePointsDraw();
								originView.invalidate();
								break;

							case MotionEvent.ACTION_UP:
								isPointSelected = false;
								selectedPointIndex = -1;
								originView.invalidate();
								break;

							case MotionEvent.ACTION_MOVE:
								// x and y limits are checked separately, with a minimum gap of two
								// point sizes.
								float newPosX = originPoints[selectedPointIndex * 2].x
										+ (touchX - pointX);
								float newPosY = originPoints[selectedPointIndex * 2].y
										+ (touchY - pointY);

								// Keep the two points from crossing each other.
								if ((selectedPointIndex == 0 && originPointSize * 2
										+ newPosX <= originPoints[2].x)
										|| (selectedPointIndex == 1 && originPoints[0].x
												+ originPointSize * 2 <= newPosX)) {
									originPoints[selectedPointIndex * 2].x = newPosX;
									pointX = touchX;
								}

								if ((selectedPointIndex == 0 && originPointSize * 2
										+ newPosY <= originPoints[2].y)
										|| (selectedPointIndex == 1 && originPoints[0].y
												+ originPointSize * 2 <= newPosY)) {
									originPoints[selectedPointIndex * 2].y = newPosY;
									pointY = touchY;
								}

								reCalculatePointsDraw();
								originView.invalidate();
								break;
							}
						} else if (isInfoBoxSelected) {
							// A release inside the armed box ends positioning and centres the view
							// on the first target.
							if (infoBoxArea.contains(deviceTouchX, deviceTouchY)) {
								if (action == MotionEvent.ACTION_UP) {
									isPositioningDone = true;
									isInfoBoxSelected = false;
									pointPaint[0].setColor(Color.BLUE);
									pointPaint[0].setStrokeWidth(3.0f);
									pointPaint[0].setAlpha(150);
									pointPaint[1].setColor(Color.BLACK);

									if (writeView
											.checkAndMoveViewRectToCenterPoint(
													originPoints[0].x,
													originPoints[0].y)) {
										dragMatrix.set(writeView
												.getDragMatrix());
										dragMatrix.invert(dragMatrix);
										pageMapMatrix.set(writeView
												.getPageMapMatrix());
										pageMapMatrix.postConcat(dragMatrix);
										pageMapMatrix
												.invert(pageMapInvertMatrix);
										reCalculatePointsDraw();
									}

									originView.invalidate();
								}
							} else {
								isInfoBoxSelected = false;

								originPointX = originTouchX;
								originPointY = originTouchY;
							}
						} else if (isPointSelected == false
								&& isPositioningDone == false) {
							// Panning moves the page by small steps and rebuilds the local
							// matrices so the targets follow it.
							switch (action) {
							case MotionEvent.ACTION_DOWN:
								originPointX = originTouchX;
								originPointY = originTouchY;
								break;
							case MotionEvent.ACTION_MOVE:
								writeView.forceDrag(originTouchX - originPointX,
										originTouchY - originPointY);

								dragMatrix.set(writeView.getDragMatrix());
								dragMatrix.invert(dragMatrix);
								pageMapMatrix.set(writeView.getPageMapMatrix());
								pageMapMatrix.postConcat(dragMatrix);
								pageMapMatrix.invert(pageMapInvertMatrix);

								reCalculatePointsDraw();
								originView.invalidate();

								originPointX = originTouchX;
								originPointY = originTouchY;
								break;
							}
						}
						return true;
					}
				});

			}

			/**
			 * Box width is 760*sizeRate, centred, from 10 to 100 scaled pixels.
			 */
			public void setInfoBoxArea() {
				DisplayMetrics d = new DisplayMetrics();
				WindowManager wm = (WindowManager) mainActivity
						.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(d);

				float offset = (d.widthPixels / 2) - (380.0f * sizeRate);
				infoBoxArea.set(offset, (10.0f * sizeRate), d.widthPixels
						- offset, (100.0f * sizeRate));
			}

			/**
			 * Returns 0, 1 or -1, using a square of half-size originPointSize.
			 */
			private int isPointSelected(float posX, float posY) {
				int result = -1;

				for (int i = 0; i < 2; i++) {
					if (Math.abs(posX - originPoints[i * 2].x) <= originPointSize
							&& Math.abs(posY - originPoints[i * 2].y) <= originPointSize) {
						result = i;
						break;
					}
				}

				return result;
			}

			/**
			 * After positioning, the guide text switches to the Equil pen messages.
			 */
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);

				if (!isPositioningDone) {
					canvas.drawRect(originPointsForDraw[0].x,
							originPointsForDraw[0].y - rotateOffsetY,
							originPointsForDraw[2].x, originPointsForDraw[2].y
									- rotateOffsetY, originRectPaint);
				}

				for (int i = 0; i < pointPaint.length; i++) {
					drawPoint(canvas, i, pointPaint[i]);
				}

				canvas.drawRoundRect(infoBoxArea, 20, 20, infoBoxPaint);

				if (!isPositioningDone) {
					canvas.drawText(
							mainActivity
									.getString(R.string.str_origin_point_set_msg1),
							(infoBoxArea.left + infoBoxArea.right) / 2,
							(infoBoxArea.top + infoBoxArea.bottom) / 2
									- ((int) (10.0f * sizeRate)), textPaint);

					canvas.drawText(
							mainActivity
									.getString(R.string.str_origin_point_set_msg2),
							(infoBoxArea.left + infoBoxArea.right) / 2,
							(infoBoxArea.top + infoBoxArea.bottom) / 2
									+ ((int) (25.0f * sizeRate)), textPaint);
				} else {
					canvas.drawText(
							mainActivity
									.getString(R.string.str_origin_guide_msg1_equil),
							(infoBoxArea.left + infoBoxArea.right) / 2,
							(infoBoxArea.top + infoBoxArea.bottom) / 2
									- ((int) (10.0f * sizeRate)), textPaint);

					canvas.drawText(
							mainActivity
									.getString(R.string.str_origin_guide_msg2_equil),
							(infoBoxArea.left + infoBoxArea.right) / 2,
							(infoBoxArea.top + infoBoxArea.bottom) / 2
									+ ((int) (25.0f * sizeRate)), textPaint);
				}
			}

			/**
			 * The rings have radii of 1/8, 2/8 and 3/8 of the size, using integer division.
			 */
			private void drawPoint(Canvas canvas, int index, Paint pointPaint) {
				if (isPositioningDone == false && selectedPointIndex != index) {
					canvas.drawRoundRect(
							new RectF(originPointsForDraw[index * 2].x
									- originPointSize / 2,
									originPointsForDraw[index * 2].y
											- originPointSize / 2
											- rotateOffsetY,
									originPointsForDraw[index * 2].x
											+ originPointSize / 2,
									originPointsForDraw[index * 2].y
											+ originPointSize / 2
											- rotateOffsetY), 10.0f, 10.0f,
							infoBoxPaint);
				}

				canvas.drawCircle(originPointsForDraw[index * 2].x,
						originPointsForDraw[index * 2].y - rotateOffsetY,
						originPointSize / 8, pointPaint);
				canvas.drawCircle(originPointsForDraw[index * 2].x,
						originPointsForDraw[index * 2].y - rotateOffsetY,
						originPointSize * 2 / 8, pointPaint);
				canvas.drawCircle(originPointsForDraw[index * 2].x,
						originPointsForDraw[index * 2].y - rotateOffsetY,
						originPointSize * 3 / 8, pointPaint);
				canvas.drawLine(originPointsForDraw[index * 2].x
						- originPointSize / 2,
						originPointsForDraw[index * 2].y - rotateOffsetY,
						originPointsForDraw[index * 2].x + originPointSize / 2,
						originPointsForDraw[index * 2].y - rotateOffsetY,
						pointPaint);
				canvas.drawLine(originPointsForDraw[index * 2].x,
						originPointsForDraw[index * 2].y - originPointSize / 2
								- rotateOffsetY,
						originPointsForDraw[index * 2].x,
						originPointsForDraw[index * 2].y + originPointSize / 2
								- rotateOffsetY, pointPaint);
			}
		}

		/**
		 * Target size is 80 at a page width of 800 and grows in proportion with the width.
		 */
		public OriginToolForEquil() {

			writeView.restoreZoomToActualSize();

			mCanvasWidth = writeView.getPageDefaultWidth();
			mCanvasHeight = writeView.getPageDefaultHeight();

			sizeRate = (float) mCanvasWidth / 800.0f;
			originPointSize = (int) (80.0f * sizeRate);

			for (int i = 0; i < pointPaint.length; i++) {
				pointPaint[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
				pointPaint[i].setStrokeWidth(1);
				pointPaint[i].setStyle(Paint.Style.STROKE);
				pointPaint[i].setColor(Color.GREEN);
			}

			originRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			originRectPaint.setStrokeWidth(1);
			originRectPaint.setStyle(Paint.Style.STROKE);
			originRectPaint.setColor(Color.RED);

			float originRate = 0.15f;

			SharedPreferences originSetting = mainActivity.getSharedPreferences(
					"ORIGIN_SETTING", Activity.MODE_PRIVATE);
			
			// Portrait page axes, with 15% defaults, as in OriginToolForDraveVel.
			float x1 = originSetting.getFloat("FIRST_POINT_X", mCanvasWidth * originRate);
			float y1 = originSetting.getFloat("FIRST_POINT_Y", mCanvasHeight * originRate);
			float x2 = originSetting.getFloat("SECOND_POINT_X", mCanvasWidth * (1.0f - originRate));
			float y2 = originSetting.getFloat("SECOND_POINT_Y", mCanvasHeight * (1.0f - originRate));

			// Every slot is filled so later writes never hit null.
			for (int i = 0; i < 9; i++) {
				originPoints[i] = new PointF();
				penPoints[i] = new PointF();
			}

			// 세로
			if (writeView.isCurrentPageHorizontal() == false) {
				// Portrait pages use the saved corners as they are.
				originPoints[0] = new PointF(x1, y1);
				originPoints[1] = new PointF(x2, y1);
				originPoints[2] = new PointF(x2, y2);
				originPoints[3] = new PointF(x1, y2);
			} else {
				// 가로
				originPoints[0] = new PointF(mCanvasHeight - y2, x1);
				// Landscape pages place a portrait point (x, y) at (H - y, x).
				originPoints[1] = new PointF(mCanvasHeight - y1, x1);
				originPoints[2] = new PointF(mCanvasHeight - y1, x2);
				originPoints[3] = new PointF(mCanvasHeight - y2, x2);
			}

			// The inverse page map must be ready before the screen copies are computed.
			updatePageMapMatrix();
			reCalculatePointsDraw();
		}

		/**
		 * Adds a new overlay on each entry. onExit hides it.
		 */
		@Override
		public void onEntry() {
			isOriginEnd = false;

			originView = new OriginView(mainActivity);
			mainActivity.addContentView(originView, originView.getLayoutParams());

			originView.invalidate();
		}

		public void onExit() {
			originView.setVisibility(View.GONE);
		}

		/**
		 * Drops any drag composition and lays out the info box again.
		 */
		@Override
		public void setOrientationChanged() {
			updatePageMapMatrix();
			reCalculatePointsDraw();
			rotateOffsetY = 0;

			originView.setInfoBoxArea();
			originView.invalidate();
		}

		private void updatePageMapMatrix() {
			pageMapMatrix.set(writeView.getPageMapMatrix());
			pageMapMatrix.invert(pageMapInvertMatrix);
		}

		/**
		 * Fills originPointsForDraw 0 to 3 in screen pixels.
		 */
		private void reCalculatePointsDraw() {
			float[] tempPointAry = new float[] { originPoints[0].x,
					originPoints[0].y, originPoints[1].x, originPoints[1].y,
					originPoints[2].x, originPoints[2].y, originPoints[3].x,
					originPoints[3].y, };

			pageMapInvertMatrix.mapPoints(tempPointAry);

			for (int i = 0; i < 4; i++) {
				originPointsForDraw[i] = new PointF(tempPointAry[i * 2],
						tempPointAry[(i * 2) + 1]);
			}
		}

		@Override
		public void onPenEvent(PenEvent penEvent) {
			// Pen input is accepted only between the info box tap and the second pen tap.
			if (isOriginEnd || isPositioningDone == false) {
				return;
			}

			switch (penEvent.getAction()) {
			case PenEvent.ACTION_DOWN:
				if (isStart == false) {
					isStart = true;

					if (originCount == 0) {
						pointPaint[0].setColor(Color.RED);
					} else {
						pointPaint[1].setColor(Color.RED);
					}

					originView.invalidate();
				}
				break;

			case PenEvent.ACTION_UP:
				if (isStart == false) {
					return;
				}

				isStart = false;

				// First tap records corner 0 and moves the highlight and the view to corner 2.
				if (originCount == 0) {
					penPoints[originCount].x = penEvent.getPenX();
					penPoints[originCount].y = penEvent.getPenY();

					pointPaint[0].setColor(Color.BLACK);
					pointPaint[0].setStrokeWidth(1.0f);
					pointPaint[0].setAlpha(255);
					pointPaint[1].setColor(Color.BLUE);
					pointPaint[1].setStrokeWidth(3.0f);
					pointPaint[1].setAlpha(150);

					originCount++;

					// Move the view so that the second point is centered.
					if (writeView.checkAndMoveViewRectToCenterPoint(
							originPoints[2].x, originPoints[2].y)) {
						dragMatrix.set(writeView.getDragMatrix());
						dragMatrix.invert(dragMatrix);
						pageMapMatrix.set(writeView.getPageMapMatrix());
						pageMapMatrix.postConcat(dragMatrix);
						pageMapMatrix.invert(pageMapInvertMatrix);
						reCalculatePointsDraw();
					}

					originView.invalidate();
				} else {
					// Second tap completes both rectangles from the two readings.
					penPoints[2].x = penEvent.getPenX();
					penPoints[2].y = penEvent.getPenY();
					penPoints[1].x = penEvent.getPenX();
					penPoints[1].y = penPoints[0].y;
					penPoints[3].x = penPoints[0].x;
					penPoints[3].y = penEvent.getPenY();

					pointPaint[1].setColor(Color.BLACK);
					originPoints[1] = new PointF(originPoints[2].x,
							originPoints[0].y);
					originPoints[3] = new PointF(originPoints[0].x,
							originPoints[2].y);

					originView.invalidate();

					originCount = 0;
					isOriginEnd = true;

					float x1, y1, x2, y2, penX1, penY1, penX2, penY2;
					// Portrait pages store the page and pen corners as they are.
					if (writeView.isCurrentPageHorizontal() == false) {
						// 세로
						x1 = originPoints[0].x;
						y1 = originPoints[0].y;
						x2 = originPoints[2].x;
						y2 = originPoints[2].y;

						penX1 = penPoints[0].x;
						penY1 = penPoints[0].y;

						penX2 = penPoints[2].x;
						penY2 = penPoints[2].y;
					} else {
						// 가로
						x1 = originPoints[0].y;
						// Page corners go back to portrait axes by x = landscape y and y = H -
						// landscape x.
						y1 = mCanvasHeight - originPoints[2].x;

						x2 = originPoints[2].y;
						y2 = mCanvasHeight - originPoints[0].x;

						// Landscape page: map the pen corners onto the portrait page axes.
						if (EquilPenCtrl.penController.getModelCode() != 4) {
							// Swaps the x readings between the two corners and keeps the y
							// readings with theirs.
							penX1 = penPoints[2].x;
							penY1 = penPoints[0].y;

							penX2 = penPoints[0].x;
							penY2 = penPoints[2].y;							
						} else {
							// Model 4 instead rebuilds the box about the centre of the two
							// readings, with the x and y extents exchanged. The signs follow which
							// reading is larger. Example: readings (100,200) and (500,400) give
							// centre (300,300), halfHeight 200 and halfWidth 100, so x runs 200 to
							// 400 and y runs 100 to 500.
							float centerPx = (penPoints[0].x + penPoints[2].x) / 2.0f;
							float centerPy = (penPoints[0].y + penPoints[2].y) / 2.0f;
							float halfHeight = Math.abs(penPoints[0].x - penPoints[2].x) / 2.0f;
							float halfWidth = Math.abs(penPoints[0].y - penPoints[2].y) / 2.0f;

							if (penPoints[2].x > penPoints[0].x) {
								penX1 = centerPx - halfWidth;
								penX2 = centerPx + halfWidth;
							} else {
								penX1 = centerPx + halfWidth;
								penX2 = centerPx - halfWidth;
							}

							if (penPoints[2].y > penPoints[0].y) {
								penY1 = centerPy - halfHeight;
								penY2 = centerPy + halfHeight;
							} else {
								penY1 = centerPy + halfHeight;
								penY2 = centerPy - halfHeight;
							}
						}
					}

					// Saved under the same keys the constructor reads, so the next run starts from
					// these targets.
					SharedPreferences originSetting = mainActivity
							.getSharedPreferences("ORIGIN_SETTING",
									Activity.MODE_PRIVATE);

					Editor prefEditor = originSetting.edit();
					prefEditor.putFloat("FIRST_POINT_X", x1);
					prefEditor.putFloat("FIRST_POINT_Y", y1);
					prefEditor.putFloat("SECOND_POINT_X", x2);
					prefEditor.putFloat("SECOND_POINT_Y", y2);

					prefEditor.putFloat("FIRST_PEN_X", penX1);
					prefEditor.putFloat("FIRST_PEN_Y", penY1);
					prefEditor.putFloat("SECOND_PEN_X", penX2);
					prefEditor.putFloat("SECOND_PEN_Y", penY2);
					prefEditor.commit();

					EquilPenCtrl.setOriginBaseData(x1, y1, x2, y2);
					EquilPenCtrl.setOriginPenData(penX1, penY1, penX2, penY2);
					// The default page size is sent in portrait measures, together with the
					// orientation flag.
					EquilPenCtrl.setDefaultPageSize(mCanvasWidth, mCanvasHeight,
							writeView.isCurrentPageHorizontal());

					// The run is complete. The host decides when to stop the tool.
					mainActivity.originEndCallback();
				}
				break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	public class OriginToolForPenGeneration extends ToolClass {
		/**
		 * Phase and geometry fields have the same roles as in the other two-point calibration
		 * tools.
		 */
		private boolean isOriginEnd = false;
		private boolean isStart = false;

		private Paint[] pointPaint = new Paint[2];
		private int originPointSize, originCount = 0;
		private PointF originPoints[] = new PointF[9];
		private PointF originPointsForDraw[] = new PointF[9];
		private PointF penPoints[] = new PointF[9];
		private float sizeRate = 1.0f;
		private boolean isPositioningDone = false;
		private int rotateOffsetY = 0;

		private Matrix pageMapMatrix = new Matrix();
		private Matrix pageMapInvertMatrix = new Matrix();
		private Matrix dragMatrix = new Matrix();

		private OriginView originView;
		private Paint originRectPaint;
		private int mCanvasWidth, mCanvasHeight;

		/**
		 * Overlay with the same touch rules as the other two-point tools. Only the guide text
		 * differs.
		 */
		protected class OriginView extends View {
			private float originPointX, originPointY, pointX, pointY;
			private boolean isPointSelected = false;
			private boolean isInfoBoxSelected = false;
			private int selectedPointIndex = -1;
			private Paint textPaint = new Paint(), infoBoxPaint = new Paint();
			private RectF infoBoxArea = new RectF();

			public OriginView(Context context) {
				super(context);

				FrameLayout.LayoutParams originViewParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.FILL_PARENT);
				setLayoutParams(originViewParams);

				setVisibility(View.VISIBLE);
				setBackgroundColor(Color.TRANSPARENT);

				setInfoBoxArea();

				textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				textPaint.setColor(Color.WHITE);
				textPaint.setTextSize(25.0f * sizeRate);
				textPaint.setTextAlign(Align.CENTER);

				infoBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				infoBoxPaint.setColor(Color.argb(200, 100, 100, 100));
				infoBoxPaint.setStyle(Style.FILL);

				setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						// Device pixels go to the info box, the WriteView map gives pan steps, and
						// the local matrix gives target positions.
						float deviceTouchX = motionEvent.getX();
						float deviceTouchY = motionEvent.getY();

						float[] tempAry = new float[] { deviceTouchX,
								deviceTouchY };
						writeView.getPageMapMatrix().mapPoints(tempAry);

						float originTouchX = tempAry[0];
						float originTouchY = tempAry[1];

						// Map the touch into page coordinates.
						motionEvent.transform(pageMapMatrix);
						float touchX = motionEvent.getX();
						float touchY = motionEvent.getY();

						int isSelectedPointIndex = isPointSelected(touchX,
								touchY);
						int action = motionEvent.getAction();

						if (action == MotionEvent.ACTION_DOWN
								&& isSelectedPointIndex >= 0) {
							isPointSelected = true;
							selectedPointIndex = isSelectedPointIndex;
						} else if (action == MotionEvent.ACTION_DOWN
								&& isPositioningDone == false
								&& infoBoxArea.contains(deviceTouchX,
										deviceTouchY)) {
							isInfoBoxSelected = true;
						}

						if (isPointSelected == true
								&& isPositioningDone == false) {
							switch (action) {
							case MotionEvent.ACTION_DOWN:
								pointX = touchX;
								pointY = touchY;

								// 간혹 1번 포인트를 잘못 잡아서 화면 아래로 넘어갈 때 예외처리
								if (selectedPointIndex == 1) {
									// A tap less than three point sizes below the first target
									// leaves the second target where it is.
									if (originPoints[0].y
											+ (originPointSize * 2) > touchY
											- originPointSize) {
										break;
									}
								}

								float[] values = new float[9];
								pageMapMatrix.getValues(values);

								float scaleY = values[Matrix.MSCALE_Y];

								// Places the target one point size above the touch, in screen
								// terms.
								originPoints[selectedPointIndex * 2].y = (touchY
										- originPointSize * scaleY + rotateOffsetY);
								reCalculatePointsDraw();
								originView.invalidate();
								break;

							case MotionEvent.ACTION_UP:
								isPointSelected = false;
								selectedPointIndex = -1;
								originView.invalidate();
								break;

							case MotionEvent.ACTION_MOVE:
								// The targets keep a gap of at least two point sizes on each axis.
								float newPosX = originPoints[selectedPointIndex * 2].x
										+ (touchX - pointX);
								float newPosY = originPoints[selectedPointIndex * 2].y
										+ (touchY - pointY);

								// Keep the two points from crossing each other.
								if ((selectedPointIndex == 0 && originPointSize * 2
										+ newPosX <= originPoints[2].x)
										|| (selectedPointIndex == 1 && originPoints[0].x
												+ originPointSize * 2 <= newPosX)) {
									originPoints[selectedPointIndex * 2].x = newPosX;
									pointX = touchX;
								}

								if ((selectedPointIndex == 0 && originPointSize * 2
										+ newPosY <= originPoints[2].y)
										|| (selectedPointIndex == 1 && originPoints[0].y
												+ originPointSize * 2 <= newPosY)) {
									originPoints[selectedPointIndex * 2].y = newPosY;
									pointY = touchY;
								}

								reCalculatePointsDraw();
								originView.invalidate();
								break;
							}
						} else if (isInfoBoxSelected) {
							// A release inside the armed box starts the pen phase and centres the
							// view on the first target.
							if (infoBoxArea.contains(deviceTouchX, deviceTouchY)) {
								if (action == MotionEvent.ACTION_UP) {
									isPositioningDone = true;
									isInfoBoxSelected = false;
									pointPaint[0].setColor(Color.BLUE);
									pointPaint[0].setStrokeWidth(3.0f);
									pointPaint[0].setAlpha(150);
									pointPaint[1].setColor(Color.BLACK);

									if (writeView
											.checkAndMoveViewRectToCenterPoint(
													originPoints[0].x,
													originPoints[0].y)) {
										dragMatrix.set(writeView
												.getDragMatrix());
										dragMatrix.invert(dragMatrix);
										pageMapMatrix.set(writeView
												.getPageMapMatrix());
										pageMapMatrix.postConcat(dragMatrix);
										pageMapMatrix
												.invert(pageMapInvertMatrix);
										reCalculatePointsDraw();
									}

									originView.invalidate();
								}
							} else {
								isInfoBoxSelected = false;

								originPointX = originTouchX;
								originPointY = originTouchY;
							}
						} else if (isPointSelected == false
								&& isPositioningDone == false) {
							// Pan by steps and rebuild the local matrices so the targets stay on
							// the page.
							switch (action) {
							case MotionEvent.ACTION_DOWN:
								originPointX = originTouchX;
								originPointY = originTouchY;
								break;
							case MotionEvent.ACTION_MOVE:
								writeView.forceDrag(originTouchX - originPointX,
										originTouchY - originPointY);

								dragMatrix.set(writeView.getDragMatrix());
								dragMatrix.invert(dragMatrix);
								pageMapMatrix.set(writeView.getPageMapMatrix());
								pageMapMatrix.postConcat(dragMatrix);
								pageMapMatrix.invert(pageMapInvertMatrix);

								reCalculatePointsDraw();
								originView.invalidate();

								originPointX = originTouchX;
								originPointY = originTouchY;
								break;
							}
						}
						return true;
					}
				});

			}

			/**
			 * Box width is 760*sizeRate, centred, from 10 to 100 scaled pixels.
			 */
			public void setInfoBoxArea() {
				DisplayMetrics d = new DisplayMetrics();
				WindowManager wm = (WindowManager) mainActivity
						.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(d);

				float offset = (d.widthPixels / 2) - (380.0f * sizeRate);
				infoBoxArea.set(offset, (10.0f * sizeRate), d.widthPixels
						- offset, (100.0f * sizeRate));
			}

			/**
			 * Returns 0, 1 or -1, using a square of half-size originPointSize.
			 */
			private int isPointSelected(float posX, float posY) {
				int result = -1;

				for (int i = 0; i < 2; i++) {
					if (Math.abs(posX - originPoints[i * 2].x) <= originPointSize
							&& Math.abs(posY - originPoints[i * 2].y) <= originPointSize) {
						result = i;
						break;
					}
				}

				return result;
			}

			/**
			 * After positioning, the guide text switches to the SydaLin messages.
			 */
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);

				if (!isPositioningDone) {
					canvas.drawRect(originPointsForDraw[0].x,
							originPointsForDraw[0].y - rotateOffsetY,
							originPointsForDraw[2].x, originPointsForDraw[2].y
									- rotateOffsetY, originRectPaint);
				}

				for (int i = 0; i < pointPaint.length; i++) {
					drawPoint(canvas, i, pointPaint[i]);
				}

				canvas.drawRoundRect(infoBoxArea, 20, 20, infoBoxPaint);

				if (!isPositioningDone) {
					canvas.drawText(
							mainActivity
									.getString(R.string.str_origin_point_set_msg1),
							(infoBoxArea.left + infoBoxArea.right) / 2,
							(infoBoxArea.top + infoBoxArea.bottom) / 2
									- ((int) (10.0f * sizeRate)), textPaint);

					canvas.drawText(
							mainActivity
									.getString(R.string.str_origin_point_set_msg2),
							(infoBoxArea.left + infoBoxArea.right) / 2,
							(infoBoxArea.top + infoBoxArea.bottom) / 2
									+ ((int) (25.0f * sizeRate)), textPaint);
				} else {
					canvas.drawText(
							mainActivity
									.getString(R.string.str_origin_guide_msg1_sydalin),
							(infoBoxArea.left + infoBoxArea.right) / 2,
							(infoBoxArea.top + infoBoxArea.bottom) / 2
									- ((int) (10.0f * sizeRate)), textPaint);

					canvas.drawText(
							mainActivity
									.getString(R.string.str_origin_guide_msg2_sydalin),
							(infoBoxArea.left + infoBoxArea.right) / 2,
							(infoBoxArea.top + infoBoxArea.bottom) / 2
									+ ((int) (25.0f * sizeRate)), textPaint);
				}
			}

			/**
			 * Draws the grey backing and the rings, like the other overlays.
			 */
			private void drawPoint(Canvas canvas, int index, Paint pointPaint) {
				if (isPositioningDone == false && selectedPointIndex != index) {
					canvas.drawRoundRect(
							new RectF(originPointsForDraw[index * 2].x
									- originPointSize / 2,
									originPointsForDraw[index * 2].y
											- originPointSize / 2
											- rotateOffsetY,
									originPointsForDraw[index * 2].x
											+ originPointSize / 2,
									originPointsForDraw[index * 2].y
											+ originPointSize / 2
											- rotateOffsetY), 10.0f, 10.0f,
							infoBoxPaint);
				}

				canvas.drawCircle(originPointsForDraw[index * 2].x,
						originPointsForDraw[index * 2].y - rotateOffsetY,
						originPointSize / 8, pointPaint);
				canvas.drawCircle(originPointsForDraw[index * 2].x,
						originPointsForDraw[index * 2].y - rotateOffsetY,
						originPointSize * 2 / 8, pointPaint);
				canvas.drawCircle(originPointsForDraw[index * 2].x,
						originPointsForDraw[index * 2].y - rotateOffsetY,
						originPointSize * 3 / 8, pointPaint);
				canvas.drawLine(originPointsForDraw[index * 2].x
						- originPointSize / 2,
						originPointsForDraw[index * 2].y - rotateOffsetY,
						originPointsForDraw[index * 2].x + originPointSize / 2,
						originPointsForDraw[index * 2].y - rotateOffsetY,
						pointPaint);
				canvas.drawLine(originPointsForDraw[index * 2].x,
						originPointsForDraw[index * 2].y - originPointSize / 2
								- rotateOffsetY,
						originPointsForDraw[index * 2].x,
						originPointsForDraw[index * 2].y + originPointSize / 2
								- rotateOffsetY, pointPaint);
			}
		}

		/**
		 * Target size follows the page width, with a rate of width / 800.
		 */
		public OriginToolForPenGeneration() {

			writeView.restoreZoomToActualSize();

			mCanvasWidth = writeView.getPageDefaultWidth();
			mCanvasHeight = writeView.getPageDefaultHeight();

			sizeRate = (float) mCanvasWidth / 800.0f;
			originPointSize = (int) (80.0f * sizeRate);

			for (int i = 0; i < pointPaint.length; i++) {
				pointPaint[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
				pointPaint[i].setStrokeWidth(1);
				pointPaint[i].setStyle(Paint.Style.STROKE);
				pointPaint[i].setColor(Color.GREEN);
			}

			originRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			originRectPaint.setStrokeWidth(1);
			originRectPaint.setStyle(Paint.Style.STROKE);
			originRectPaint.setColor(Color.RED);

			// Starting targets come from the controller's stored base data when there is any.
			// Otherwise they come from the saved preferences, with 15% defaults.
			RectF originPointArea = SydaLinPenCtrl.getOriginBaseData();
			
			float pageWidth;
			float pageHeight;
			
			// Unlike the other two-point tools, the start points are read directly on the current
			// page's axes, with the width and height swapped for a horizontal page.
			if(!writeView.isCurrentPageHorizontal()) {
				pageWidth = mCanvasWidth;
				pageHeight = mCanvasHeight;
			} else {
				pageWidth = mCanvasHeight;
				pageHeight = mCanvasWidth;
			}
			
			float x1, y1, x2, y2;
			
			if(originPointArea != null) {
				x1 = originPointArea.left;
				y1 = originPointArea.top;
				x2 = originPointArea.right;
				y2 = originPointArea.bottom;
				
				// Each edge is clamped on its own. A negative left or top edge moves to 15% in.
				if(x1 < 0) {
					x1 = pageWidth * 0.15f;
				}
				
				// An edge past the page is mirrored from the start edge after any clamp of that
				// edge. Example: page width 1000, left -20 and right 1100 give left 150 and right
				// 850.
				if(x2 > pageWidth) {
					x2 = pageWidth - x1;
				}
				
				if(y1 < 0) {
					y1 = pageHeight * 0.15f;
				}
				
				if(y2 > pageHeight) {
					y2 = pageHeight - y1;
				}
			} else {
				float originRate = 0.15f;
				
				SharedPreferences originSetting = mainActivity.getSharedPreferences(
						"ORIGIN_SETTING", Activity.MODE_PRIVATE);
				
				x1 = originSetting.getFloat("FIRST_POINT_X", pageWidth * originRate);
				y1 = originSetting.getFloat("FIRST_POINT_Y", pageHeight * originRate);
				x2 = originSetting.getFloat("SECOND_POINT_X", (1.0f - originRate) * pageWidth);
				y2 = originSetting.getFloat("SECOND_POINT_Y", (1.0f - originRate) * pageHeight);
			}

			// Every slot is filled so later writes never hit null.
			for (int i = 0; i < 9; i++) {
				originPoints[i] = new PointF();
				penPoints[i] = new PointF();
			}

			// Used as they are, without the landscape rotation the other two tools apply.
			originPoints[0] = new PointF(x1, y1);
			originPoints[1] = new PointF(x2, y1);
			originPoints[2] = new PointF(x2, y2);
			originPoints[3] = new PointF(x1, y2);

			// The inverse page map must be ready before the screen copies are computed.
			updatePageMapMatrix();
			reCalculatePointsDraw();
		}

		/**
		 * Adds a new overlay on each entry. onExit hides it.
		 */
		@Override
		public void onEntry() {
			isOriginEnd = false;

			originView = new OriginView(mainActivity);
			mainActivity.addContentView(originView, originView.getLayoutParams());

			originView.invalidate();
		}

		public void onExit() {
			originView.setVisibility(View.GONE);
		}

		/**
		 * Drops any drag composition and lays out the info box again.
		 */
		@Override
		public void setOrientationChanged() {
			updatePageMapMatrix();
			reCalculatePointsDraw();
			rotateOffsetY = 0;

			originView.setInfoBoxArea();
			originView.invalidate();
		}

		private void updatePageMapMatrix() {
			pageMapMatrix.set(writeView.getPageMapMatrix());
			pageMapMatrix.invert(pageMapInvertMatrix);
		}

		/**
		 * Fills originPointsForDraw 0 to 3 in screen pixels.
		 */
		private void reCalculatePointsDraw() {
			float[] tempPointAry = new float[] { originPoints[0].x,
					originPoints[0].y, originPoints[1].x, originPoints[1].y,
					originPoints[2].x, originPoints[2].y, originPoints[3].x,
					originPoints[3].y, };

			pageMapInvertMatrix.mapPoints(tempPointAry);

			for (int i = 0; i < 4; i++) {
				originPointsForDraw[i] = new PointF(tempPointAry[i * 2],
						tempPointAry[(i * 2) + 1]);
			}
		}

		@Override
		public void onPenEvent(PenEvent penEvent) {
			// Pen input is accepted only between the info box tap and the second pen tap.
			if (isOriginEnd || isPositioningDone == false) {
				return;
			}

			switch (penEvent.getAction()) {
			case PenEvent.ACTION_DOWN:
				if (isStart == false) {
					isStart = true;

					if (originCount == 0) {
						pointPaint[0].setColor(Color.RED);
					} else {
						pointPaint[1].setColor(Color.RED);
					}

					originView.invalidate();
				}
				break;

			case PenEvent.ACTION_UP:
				if (isStart == false) {
					return;
				}

				isStart = false;

				// First tap records corner 0 and moves the highlight and the view to corner 2.
				if (originCount == 0) {
					penPoints[originCount].x = penEvent.getPenX();
					penPoints[originCount].y = penEvent.getPenY();

					pointPaint[0].setColor(Color.BLACK);
					pointPaint[0].setStrokeWidth(1.0f);
					pointPaint[0].setAlpha(255);
					pointPaint[1].setColor(Color.BLUE);
					pointPaint[1].setStrokeWidth(3.0f);
					pointPaint[1].setAlpha(150);

					originCount++;

					// Move the view so that the second point is centered.
					if (writeView.checkAndMoveViewRectToCenterPoint(
							originPoints[2].x, originPoints[2].y)) {
						dragMatrix.set(writeView.getDragMatrix());
						dragMatrix.invert(dragMatrix);
						pageMapMatrix.set(writeView.getPageMapMatrix());
						pageMapMatrix.postConcat(dragMatrix);
						pageMapMatrix.invert(pageMapInvertMatrix);
						reCalculatePointsDraw();
					}

					originView.invalidate();
				} else {
					// Second tap completes both rectangles from the two readings.
					penPoints[2].x = penEvent.getPenX();
					penPoints[2].y = penEvent.getPenY();
					penPoints[1].x = penEvent.getPenX();
					penPoints[1].y = penPoints[0].y;
					penPoints[3].x = penPoints[0].x;
					penPoints[3].y = penEvent.getPenY();

					pointPaint[1].setColor(Color.BLACK);
					originPoints[1] = new PointF(originPoints[2].x,
							originPoints[0].y);
					originPoints[3] = new PointF(originPoints[0].x,
							originPoints[2].y);

					originView.invalidate();

					originCount = 0;
					isOriginEnd = true;

					// Page and pen corners are stored with no orientation conversion.
					float x1, y1, x2, y2;
					x1 = originPoints[0].x;
					y1 = originPoints[0].y;
					x2 = originPoints[2].x;
					y2 = originPoints[2].y;

					File calDataFile = mainActivity.getCalDataFile();

					// When the activity supplies a calibration file, the data goes there together
					// with the default page size. Otherwise it goes to the shared preferences
					// keys.
					if (calDataFile != null) {
						CalData calData = new CalData();
						calData.setPointAreaData(x1, y1, x2, y2);
						calData.setPenAreaData(penPoints[0].x, penPoints[0].y,
								penPoints[2].x, penPoints[2].y);
						calData.setWindowSize(mCanvasWidth, mCanvasHeight);

						CalDataMngr.writeCalDataFile(calDataFile, calData);
					} else {
						SharedPreferences originSetting = mainActivity
								.getSharedPreferences("ORIGIN_SETTING",
										Activity.MODE_PRIVATE);

						Editor prefEditor = originSetting.edit();
						prefEditor.putFloat("FIRST_POINT_X", x1);
						prefEditor.putFloat("FIRST_POINT_Y", y1);
						prefEditor.putFloat("SECOND_POINT_X", x2);
						prefEditor.putFloat("SECOND_POINT_Y", y2);

						prefEditor.putFloat("FIRST_PEN_X", penPoints[0].x);
						prefEditor.putFloat("FIRST_PEN_Y", penPoints[0].y);
						prefEditor.putFloat("SECOND_PEN_X", penPoints[2].x);
						prefEditor.putFloat("SECOND_PEN_Y", penPoints[2].y);
						prefEditor.commit();
					}

					// The controller is updated in both cases, with the same page and pen corners.
					SydaLinPenCtrl.setOriginBaseData(x1, y1, x2, y2);
					SydaLinPenCtrl.setOriginPenData(penPoints[0].x, penPoints[0].y,
							penPoints[2].x, penPoints[2].y);

					// Tells the activity the calibration has ended.
					mainActivity.originEndCallback();
				}
				break;
			}
		}
	}
}
