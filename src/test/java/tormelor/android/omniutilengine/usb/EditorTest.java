/*
 * Drives the editor through WriteView and ToolFunc inside a Robolectric activity. The tests cover
 * recording and cutting strokes, notebook saving, page insert, template and delete, pasting a
 * gallery photo or camera shot, and USB four-point and Bluetooth two-point pen calibration. open()
 * saves a one-page note, hosts a WriteView in EditorHost and routes activity results and pen
 * events to ToolFunc; every test but the plain PointManager one starts with it. Results are
 * checked by reopening the note from storage through saved(). Reflection reads the running paste
 * tool's private fields to find its menu areas and its transform.
 */
package tormelor.android.omniutilengine.usb;

import static com.tormelor.omnilecture_player.Lectures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.nortenix.bt.lib.PNFPenController;
import com.tormelor.omnilecture_player.Lectures;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tormelor.android.omninoteengine.db.Note;
import tormelor.android.omninoteengine.db.Page;
import tormelor.android.omninoteengine.db.infostruct.OLEvent;
import tormelor.android.omninoteengine.utils.ToolFunc;
import tormelor.android.omninoteengine.write.WriteView;
import tormelor.android.omniutilengine.hw_pen.DraveVelPenCtrl;
import tormelor.android.omniutilengine.hw_pen.EquilPenCtrl;
import tormelor.android.omniutilengine.hw_pen.SydaLinPenCtrl;

/** The editor on WriteView, hosted as an app hosts it: its own UsbPenActivity with a ToolFunc. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	/**
	 * Forwards results and pen events to toolFunc, which open() assigns right after building the
	 * activity and before anything is sent; the end of a calibration adds "origin" to the
	 * inherited calls list.
	 */
	public static class EditorHost extends PenInputTest.PenHost {
		ToolFunc toolFunc;

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			toolFunc.onActivityResult(requestCode, resultCode, data);
		}

		@Override
		protected void onPenEvent(PenEvent event) {
			toolFunc.onPenEvent(event);
		}

		@Override
		public void originEndCallback() {
			calls.add("origin");
		}
	}

	private EditorHost host;
	private WriteView writeView;
	private Note note;

	/** An 800x1280 note of one page on the editor, its surface created, a red pen chosen. */
	private void open(boolean notebook) throws Exception {
		Lectures.freshBoard();
		Application app = Lectures.storage();
		// The notebook flag picks between a notebook and a recording note; the note is saved so
		// that saved() can reopen it.
		note = new Note.Builder().setName("edit").setWidth(800).setHeight(1280).setAsNotebook(notebook)
				.setDefaultBackGroundName(app.getPackageName() + ":drawable/style_01").build();
		note.createLastPage("p0");
		note.save();
		host = Robolectric.buildActivity(EditorHost.class).setup().get();
		writeView = new WriteView(host, 800, 1280);
		// ToolFunc is made with the WriteView and set on the host before the view becomes the
		// content.
		host.toolFunc = new ToolFunc(host, writeView);
		host.setContentView(writeView);
		writeView.setNote(note);
		writeView.setOnSeekToCompleteListener(() -> {});
		writeView.setPenType(WriteView.PenType.PEN);
		writeView.setPenColor(Color.RED);
		writeView.setPenWidth(10);
		// Looper time runs first, then surfaces are created on the decor view.
		idle(10);
		Lectures.createSurfaces(host.getWindow().getDecorView());
	}

	/**
	 * Counts pixels within 60 of each channel of the colour and with alpha above 200, so softened
	 * edges and scaled copies still count but faint ones do not.
	 */
	private static int pixels(Bitmap bitmap, int color) {
		int count = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int c = bitmap.getPixel(x, y);
				if (Math.abs(Color.red(c) - Color.red(color)) < 60 && Math.abs(Color.green(c) - Color.green(color)) < 60
						&& Math.abs(Color.blue(c) - Color.blue(color)) < 60 && Color.alpha(c) > 200) count++;
			}
		}
		return count;
	}

	/**
	 * Opens a new Note by id, so it reflects only what was saved.
	 */
	private Page saved(int index) throws Exception {
		return new Note(note.getId()).getPage(index);
	}

	@Test
	public void recordedStrokesAreSavedAndACutShortensThePage() throws Exception {
		open(false);
		writeView.recordStart(true);
		idle(200);
		Lectures.drag(writeView, 0, 60, 60, 120, 120, 160, 200);
		idle(300);
		// recordEnd(2000) sets the page's run time to 2000.
		writeView.recordEnd(2000);

		Page page = saved(0);
		page.loadOLEvent();
		int events = 0;
		// The loop's update step advances the iterator, so the body only counts.
		for (Iterator<OLEvent> it = page.getEventIterator(); it.hasNext(); it.next()) events++;
		assertEquals(2, events); // the blank mark that starts a recording, and the stroke
		assertEquals(2000, page.getRunTime());

		Iterator<OLEvent> it = page.getEventIterator();
		it.next();
		long strokeStart = it.next().getStartTime();

		// a cut before the stroke, confirmed: the page is shorter, the stroke comes that much earlier
		// and is replayed into its image
		writeView.cut(100, 250);
		writeView.confirm();
		page = saved(0);
		assertEquals(1850, page.getRunTime());
		page.loadOLEvent();
		it = page.getEventIterator();
		it.next();
		assertEquals(strokeStart - 150, it.next().getStartTime());
		assertTrue(pixels(page.getDrawBitmap(), Color.RED) > 0);
	}

	@Test
	public void notebookDrawingIsSavedWithThePage() throws Exception {
		open(true);
		Lectures.drag(writeView, 0, 60, 60, 120, 120, 160, 200);
		// A notebook page is stored by this explicit save, with no recording involved.
		writeView.savePageForNoteBook();
		assertTrue(pixels(saved(0).getDrawBitmap(), Color.RED) > 0);
	}

	@Test
	public void pagesAreInsertedGivenATemplateAndDeleted() throws Exception {
		open(false);
		// insertPage returns the new page's index 1, and the template change lands on it, its
		// background path ending in style_02; deletePage(1) returns 0, the page left current.
		assertEquals(1, writeView.insertPage());
		assertEquals(2, new Note(note.getId()).size());
		writeView.changePageTemplate(com.tormelor.omnilecture_player.R.drawable.style_02);
		assertTrue(saved(1).getBackgroundPath(), saved(1).getBackgroundPath().endsWith("style_02"));
		assertEquals(0, writeView.deletePage(1));
		assertEquals(1, new Note(note.getId()).size());
	}

	/** A field of the running paste tool: a menu slot's area or its matrix. */
	@SuppressWarnings("unchecked")
	private <T> T paste(String name) throws Exception {
		// Reads ToolFunc's private currentTool, then the named field on that object's runtime
		// class; the cast to T is unchecked.
		Field tool = ToolFunc.class.getDeclaredField("currentTool");
		tool.setAccessible(true);
		Object paste = tool.get(host.toolFunc);
		Field field = paste.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(paste);
	}

	@Test
	public void aPhotoFromTheGalleryIsFlippedAndPastedIntoThePageBackground() throws Exception {
		open(false);
		File photo = new File(Lectures.folder("DCIM"), "photo.png");
		Bitmap blue = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			blue.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// No blue in the background before the paste.
		assertEquals(0, pixels(saved(0).getBackgroundBitmap(), Color.BLUE));

		host.toolFunc.startTool(ToolFunc.Tool.PHOTO);
		// The neutral button of the photo dialog starts the gallery pick, which arrives as an
		// ACTION_PICK for result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(10);
		Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// the gallery hands back the photo
		shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The result reaches toolFunc through onActivityResult and switches to the PASTE tool.
		assertEquals(ToolFunc.Tool.PASTE, host.toolFunc.getCurrentToolID());

		// one finger moves the 200x100 image from the page's corner by (300, 400)
		float[] drag = { 100, 50, 400, 450 };
		// The drag points are given in page coordinates and converted to the view's coordinates
		// before they are touched.
		writeView.getPageMapInvertMatrix().mapPoints(drag);
		Lectures.drag(writeView, 0, drag[0], drag[1], drag[0], drag[1], drag[2], drag[3]);
		// two fingers spread to twice their distance around its centre (page 400, 450): 400x200
		Lectures.pinch(writeView, drag[2], drag[3], 20, 40);
		// turned by ten degrees, the fit menu sets it square again
		Lectures.pinch(writeView, drag[2], drag[3], 40, 40, 10);
		// A menu slot is tapped as a one-point drag at its area's centre; after the fit there is
		// no skew and the scale is 2.
		RectF fit = paste("menuFitBoxArea");
		Lectures.drag(writeView, 0, fit.centerX(), fit.centerY());
		float[] matrix = new float[9];
		this.<android.graphics.Matrix>paste("pasteMatrix").getValues(matrix);
		assertEquals(0, matrix[android.graphics.Matrix.MSKEW_Y], 0.001f);
		assertEquals(2, matrix[android.graphics.Matrix.MSCALE_X], 0.01f);
		// then it is flipped and pasted
		RectF flip = paste("menuHFlipBoxArea");
		Lectures.drag(writeView, 0, flip.centerX(), flip.centerY());
		RectF paste = paste("menuPasteBoxArea");
		Lectures.drag(writeView, 0, paste.centerX(), paste.centerY());
		// The positive button confirms the paste, then the test waits until the tool stops
		// running.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		Lectures.waitFor(() -> !host.toolFunc.isToolRunning());
		Bitmap background = saved(0).getBackgroundBitmap();
		// The saved background may have another width, so page points are scaled. The 400x200
		// image centred on (400, 450) spans 200 to 600 by 350 to 550: both (400, 450) and (580,
		// 540) are blue, and the old corner (100, 50) is not.
		float scale = background.getWidth() / 800f;
		assertEquals(Color.BLUE, background.getPixel((int) (400 * scale), (int) (450 * scale)));
		assertEquals(Color.BLUE, background.getPixel((int) (580 * scale), (int) (540 * scale)));
		assertTrue(background.getPixel((int) (100 * scale), (int) (50 * scale)) != Color.BLUE);

		// the camera's result: it wrote the picture to the file the tool names (starting the camera
		// itself needs the media provider, which Robolectric lacks)
		File shot = new File(Lectures.folder(host.getPackageName()), "image.jpg");
		try (FileOutputStream out = new FileOutputStream(shot)) {
			blue.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		host.onActivityResult(19825 /* REQUEST_CAMERA_SELECT */, Activity.RESULT_OK, null);
		// Taking the result consumes the shot file and switches to the PASTE tool.
		assertFalse(shot.exists());
		assertEquals(ToolFunc.Tool.PASTE, host.toolFunc.getCurrentToolID());
	}

	/**
	 * A tap is action 0 followed by action 1 50 ms later at the same point, with raw and mapped
	 * coordinates equal.
	 */
	private void penTap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		host.onPenEvent(PenEvent.obtain(now, now, 0, x, y, x, y, -1f));
		host.onPenEvent(PenEvent.obtain(now, now + 50, 1, x, y, x, y, -1f));
	}

	@Test
	public void usbFourPointCalibrationMapsPenPointsOntoTheTargets() throws Exception {
		open(false);
		host.toolFunc.startTool(ToolFunc.Tool.ORIGIN);
		// Taps on the corners of 1000..9000 by 1000..7000, whose centre (5000, 4000) should land
		// on the screen's centre.
		penTap(1000, 1000);
		penTap(9000, 1000);
		penTap(9000, 7000);
		penTap(1000, 7000);
		assertTrue(host.calls.contains("origin"));
		assertTrue(PointManager.isInitPoint());
		// the pen's centre lands on the centre of the screen's targets
		DisplayMetrics screen = host.getResources().getDisplayMetrics();
		PointF centre = PointManager.getPointManager().getPoint(new PointF(5000, 4000));
		assertEquals(screen.widthPixels / 2f, centre.x, 2f);
		assertEquals(screen.heightPixels / 2f, centre.y, 2f);
	}

	@Test
	public void aCalibrationIsKeptAndOneThatCannotBeBuiltIsNotUsed() {
		Application app = Lectures.storage();
		PointManager points = new PointManager(app);
		// Targets at the corners of a 100 square, pen taps at the same corners shifted by 10; so
		// (10, 60) maps to (0, 50).
		points.setNewOrigin(new PointF(0, 0), new PointF(100, 0), new PointF(100, 100), new PointF(0, 100));
		// the pen's taps lie 10 right of and below the targets, so the left edge maps onto x = 0
		points.setOrigin(new PointF(10, 10), new PointF(110, 10), new PointF(110, 110), new PointF(10, 110));
		assertTrue(PointManager.isInitPoint());
		// A fresh PointManager reads the stored calibration, so it survives a new instance.
		PointF edge = new PointManager(app).getPoint(new PointF(10, 60));
		assertEquals(0, edge.x, 0.01f);
		assertEquals(50, edge.y, 0.01f);

		// four taps on one spot give no calibration, so the pen's points go unmapped
		points.setOrigin(new PointF(10, 10), new PointF(10, 10), new PointF(10, 10), new PointF(10, 10));
		assertFalse(PointManager.isInitPoint());
		// nor is a stored calibration that does not read back used
		points.setOrigin(new PointF(10, 10), new PointF(110, 10), new PointF(110, 110), new PointF(10, 110));
		// A non-number written into the stored POINT_A_X makes a new instance report no
		// calibration.
		app.getSharedPreferences("OmniPointManager", 0).edit().putString("POINT_A_X", "x").commit();
		new PointManager(app);
		assertFalse(PointManager.isInitPoint());
	}

	@Test
	public void twoPointCalibrationOfEachBluetoothPenMapsWithItsOrigin() throws Exception {
		open(false);
		// One flag is set per pass, so each pen's controller in turn takes the calibration.
		EquilPenCtrl.penController = new PNFPenController();
		for (int pen = 0; pen < 3; pen++) {
			EquilPenCtrl.isEquilConnected = pen == 0;
			DraveVelPenCtrl.isConnected = pen == 1;
			SydaLinPenCtrl.isConnected = pen == 2;
			host.toolFunc.startTool(ToolFunc.Tool.ORIGIN);
			// the targets are confirmed on the info box, then the pen taps them
			ViewGroup content = host.findViewById(android.R.id.content);
			// The origin view is the last child added to the content; a tap at the middle of its
			// top confirms the info box.
			View origin = content.getChildAt(content.getChildCount() - 1);
			float x = host.getResources().getDisplayMetrics().widthPixels / 2f;
			Lectures.drag(origin, 0, x, 50);
			penTap(1000, 1000);
			// Halfway between (1000, 1000) and (9000, 15000) is (5000, 8000), which lands on (400,
			// 640), the middle of the 800x1280 page.
			penTap(9000, 15000);
			PointF mapped = pen == 0 ? EquilPenCtrl.getMappedPosition(5000, 8000)
					: pen == 1 ? DraveVelPenCtrl.getMappedPosition(5000, 8000) : SydaLinPenCtrl.getMappedPosition(5000, 8000);
			// halfway between the pen's taps is halfway between the targets, at 15% and 85% of the page
			assertEquals(400, mapped.x, 1f);
			assertEquals(640, mapped.y, 1f);
			// The tool is stopped so the next pass starts a new calibration.
			host.toolFunc.stopTool();
		}
		assertEquals(3, host.calls.stream().filter("origin"::equals).count());
		// The static connection flags are reset so no later test sees a connected pen.
		EquilPenCtrl.isEquilConnected = DraveVelPenCtrl.isConnected = SydaLinPenCtrl.isConnected = false;
	}
}
