/*
 * Test helpers that build data and drive views under Robolectric. make builds a note through the
 * engine, copies its Notes and Pages folders into the cache dir, zips them into a .lec and deletes
 * the note. boardNote and boardFolder instead leave items on the saved board. drag and pinch send
 * MotionEvent sequences and run the main looper between them, while idle, waitFor and findAll let
 * tests advance time and find views. storage must run before any engine object is built; make,
 * boardNote and boardFolder call it themselves.
 */
package com.tormelor.omnilecture_player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

import tormelor.android.omninoteengine.db.BitmapCache;
import tormelor.android.omninoteengine.db.Board;
import tormelor.android.omninoteengine.db.JsonParser;
import tormelor.android.omninoteengine.db.Note;
import tormelor.android.omninoteengine.db.Pack;
import tormelor.android.omninoteengine.db.Page;
import tormelor.android.omninoteengine.db.infostruct.LineAction;
import tormelor.android.omninoteengine.db.infostruct.LineColor;
import tormelor.android.omninoteengine.db.infostruct.LineVertex;
import tormelor.android.omninoteengine.db.infostruct.OLEvent;
import tormelor.android.omninoteengine.utils.Utils;

/** Test data and view helpers: .lec files made through the note engine, and the views a user taps. */
public class Lectures {

	/** A fresh board for a test: the Board singleton is reloaded from this test's storage. */
	public static void freshBoard() throws Exception {
		// the host's storage: 400 MB free on the external storage
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// Setting the static field to null by reflection drops the Board kept from an earlier test
		// in the same JVM.
		Field single = Board.class.getDeclaredField("single");
		single.setAccessible(true);
		single.set(null, null);
	}

	/**
	 * Writes <external storage>/name.lec holding one note of the given page run times (ms), each page
	 * with an audio file that Robolectric's MediaPlayer plays for that long. password null: no
	 * encryption. The note stays out of the board.
	 */
	public static File make(String name, String password, long... runTimes) throws Exception {
		// Delegates with empty serials and an empty limit date.
		return make(name, password, "", "", "", runTimes);
	}

	/** As make, with the serials and limit date ("yyyy/m/d") that a protected export writes. */
	public static File make(String name, String password, String masterSerial, String clientSerial,
			String limitDate, long... runTimes) throws Exception {
		Application app = storage();
		Note note = newNote(name);
		// One page is made per run time, in order; with no run times the note has no pages.
		for (int i = 0; i < runTimes.length; i++) {
			Page page = note.createLastPage("page" + i);
			page.setRunTime(runTimes[i]);
			// a red stroke across the page, drawn from 400 ms to 500 ms into the page
			LineAction stroke = new LineAction.LineActionBuilder().setPenType(100).setPenSize(0.2f)
					.setLineColor(new LineColor(255, 255, 0, 0)).addVertex(new LineVertex(0.1f, 0.1f, 400))
					.addVertex(new LineVertex(0.5f, 0.5f, 450)).addVertex(new LineVertex(0.9f, 0.9f, 500)).build();
			// The event spans the stroke's own first and last vertex times.
			page.addEvent(new OLEvent(400, 500, stroke));
			// The page's recording file gets 64 zero bytes, so it exists to be copied and zipped.
			java.nio.file.Files.write(page.getRecordPath().toPath(), new byte[64]);
			page.save();
		}
		note.setSerialNo(masterSerial, true);
		note.setSerialNo(clientSerial, false);
		note.setLimitDate(limitDate);
		note.save();
		File lec = new File(Environment.getExternalStorageDirectory(), name + ".lec");
		// An earlier .lec of the same name is removed, so the zip is built fresh and not added to.
		lec.delete();
		ZipParameters params = new ZipParameters();
		params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		// With a password the entries use zip standard encryption; without one they are only
		// deflated.
		if (password != null) {
			params.setEncryptFiles(true);
			params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
			params.setPassword(password);
		}
		File root = JsonParser.getDefaultFolder();
		File staged = new File(app.getCacheDir(), "lec-" + name);
		// The staging folder is cleared first, so files from an earlier make of the same name do
		// not end up in the zip.
		JsonParser.deleteFile(staged);
		staged.mkdirs();
		// Only this note's folder and its own pages are copied, so the zip holds no other notes or
		// pages from the default folder.
		Utils.copyFile(new File(root, "Notes/" + note.getId()), new File(staged, "Notes/" + note.getId()));
		for (String pageId : note.getPageIdList()) {
			Utils.copyFile(new File(root, "Pages/" + pageId), new File(staged, "Pages/" + pageId));
		}
		ZipFile zip = new ZipFile(lec);
		// Notes and Pages go in as top-level folders, matching their layout under the default
		// folder.
		zip.addFolder(new File(staged, "Notes"), params);
		zip.addFolder(new File(staged, "Pages"), params);
		// The note is deleted only after its files are in the zip.
		note.delete();
		return lec;
	}

	/** The engine's storage as the home screen sets it up. */
	public static Application storage() {
		Application app = RuntimeEnvironment.getApplication();
		JsonParser.setPackageName(app.getPackageName());
		JsonParser.init(app, true);
		BitmapCache.init(app);
		return app;
	}

	/** An empty 80x128 note on the first style's background, in the engine's storage. */
	public static Note newNote(String name) {
		return new Note.Builder().setName(name).setWidth(80).setHeight(128)
				.setDefaultBackGroundName(JsonParser.getPackageName() + ":drawable/style_01").build();
	}

	/** Before the home screen starts: a one-page note on the board, as an import leaves it. */
	public static Note boardNote(String name) throws Exception {
		storage();
		Note note = newNote(name);
		note.createLastPage("page");
		note.save();
		Board.getInstance().addNote(note);
		// Saving the board lets the home screen find the note when it loads.
		Board.getInstance().save();
		return note;
	}

	/** Before the home screen starts: a folder on the board. */
	public static void boardFolder(String name) throws Exception {
		storage();
		Pack pack = new Pack(3, null);
		pack.setPackName(name);
		pack.save();
		// Saving the board lets the home screen find the folder when it loads.
		Board.getInstance().addPack(pack);
		Board.getInstance().save();
	}

	/**
	 * A finger on view's touchscreen: down at the first point, held holdMs, moved through the next
	 * ones 25 ms apart, up at the last.
	 */
	public static void drag(View view, long holdMs, float... xy) {
		idle(100); // the screen settles before the finger comes
		long down = android.os.SystemClock.uptimeMillis();
		// Example: four values (two points) give last = 1, and i runs 0..2: DOWN at point 0 at
		// time down, MOVE at point 1 at down+holdMs+25, then UP at point 1 at down+holdMs+50.
		int last = xy.length / 2 - 1;
		for (int i = 0; i <= last + 1; i++) {
			int p = Math.min(i, last);
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i > last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Every event shares down as its down time; point index p is clamped, so the UP
			// repeats the last point.
			MotionEvent event = MotionEvent.obtain(down, i == 0 ? down : down + holdMs + i * 25, action, xy[2 * p], xy[2 * p + 1], 0);
			event.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
			view.dispatchTouchEvent(event);
			// The looper runs for holdMs right after the down, so long-press timers fire before
			// any move arrives.
			if (i == 0) idle(holdMs);
		}
		// The looper runs another 600 ms, so work the gesture posted has time to run before the
		// caller checks.
		idle(600);
	}

	/** Two fingers side by side around (x, y) in the view, spread from one distance to another. */
	public static void pinch(View view, float x, float y, float from, float to) {
		pinch(view, x, y, from, to, 0);
	}

	/** As pinch, the fingers also turning by degrees as they move. */
	public static void pinch(View view, float x, float y, float from, float to, double degrees) {
		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		fingers[1].id = 1;
		// Events 0 and 1 use the starting spread, and events 2 to 4 the final one; only events 2
		// onward are turned.
		float[] spread = { from, from, to, to, to };
		// Five events: first finger down, second finger down, one move, second finger up, first
		// finger up. The pointer actions carry index 1 in their index bits.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP };
		long down = android.os.SystemClock.uptimeMillis();
		for (int i = 0; i < actions.length; i++) {
			// The first and last events carry only finger 0.
			int count = i == 0 || i == actions.length - 1 ? 1 : 2;
			MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
			for (int f = 0; f < count; f++) {
				at[f] = new MotionEvent.PointerCoords();
				double turn = i < 2 ? 0 : Math.toRadians(degrees);
				// Example: x = 100 and a spread of 40 at 0 degrees put the fingers at x 80 and
				// 120. At 90 degrees and a spread of 60 they sit at (100, y-30) and (100, y+30).
				at[f].x = x + (f == 0 ? -1 : 1) * spread[i] / 2 * (float) Math.cos(turn);
				at[f].y = y + (f == 0 ? -1 : 1) * spread[i] / 2 * (float) Math.sin(turn);
			}
			// Events are 50 ms apart on the clock, all with the same down time.
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50, actions[i], count, fingers, at, 0, 0, 1, 1, 0, 0,
					android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
		}
		idle(10);
	}

	/** The host's audio: every data source that MediaPlayer is handed plays for durationMs. */
	public static void registerAudio(int durationMs) {
		// The duration applies to every data source, whatever its value.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** The system's part for a player: each SurfaceView in the window gets its surface. */
	public static void createSurfaces(View root) {
		for (SurfaceView surface : findAll(root, SurfaceView.class)) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				// Each callback gets surfaceCreated and then surfaceChanged with the view's
				// current size, the order a real surface follows.
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
			}
		}
	}

	public static File folder(String path) {
		File folder = new File(Environment.getExternalStorageDirectory(), path);
		// mkdirs is harmless when the folder already exists.
		folder.mkdirs();
		return folder;
	}

	public static void idle(long ms) {
		// Runs the tasks due within ms on the paused main looper and moves its clock forward by
		// that much.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** Runs the main looper until check holds, for work that a worker thread hands back. */
	public static void waitFor(java.util.function.BooleanSupplier check) throws InterruptedException {
		// At most 200 rounds with 25 ms sleeps, about 5 s. A check that is still false is not
		// reported here; the caller's assertions fail instead.
		for (int i = 0; i < 200 && !check.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// One last idle, so work posted just as the check turned true has also run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static <T extends View> List<T> findAll(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Includes view itself and walks depth-first with parents before children, so get(0) is
		// the first match in tree order.
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) found.addAll(findAll(group.getChildAt(i), type));
		}
		return found;
	}

	public static TextView findText(View root, String text) {
		for (TextView view : findAll(root, TextView.class)) {
			// contentEquals accepts any CharSequence, such as spanned text; returns the first
			// match in tree order, or null.
			if (text.contentEquals(view.getText())) return view;
		}
		return null;
	}
}
