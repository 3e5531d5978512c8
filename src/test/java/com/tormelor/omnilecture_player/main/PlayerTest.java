/*
 * Drives the lecture player end to end under Robolectric. Each test builds a lecture file, opens
 * it the way another app would (through the home activity's ACTION_VIEW handling), then clicks
 * buttons, drags the seek bar or taps the page, and checks the page index, the clock, the red
 * pixels drawn and alert messages. open() is the shared entry point and must run first in every
 * test; it leaves the home activity and the player controller in fields that later steps rely on,
 * such as the rotation and the result returned to home. play() and the polling loops pair
 * Robolectric's clock with real sleeps, because replay runs on the player's own threads. Private
 * widget state is read by reflection.
 */
package com.tormelor.omnilecture_player.main;

import static com.tormelor.omnilecture_player.Lectures.findAll;
import static com.tormelor.omnilecture_player.Lectures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tormelor.omnilecture_player.Lectures;
import com.tormelor.omnilecture_player.playerview.LecPlayerCV;
import com.tormelor.omnilecture_player.playerview.LecPlayerProgressCtrl;
import com.tormelor.omnilecturewidget.util.Lib;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tormelor.android.omninoteengine.write.WriteView;

/**
 * The Robolectric runner supplies the framework and shadows such as ShadowAlertDialog, which the
 * tests read the player's messages from.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/** The password that JsonParser's protected extraction sets. */
	private static final String PROTECTED = "<PROTECTED_LEC_ZIP_PASSWORD>";

	/**
	 * Set by open(); the wrong-file test delivers the player's result to it to check that home
	 * finishes as well.
	 */
	private OmniLecturePlayerActivity home;
	/**
	 * Set by open(); the rotation test changes configuration through it and expects get() to
	 * return the same activity afterwards.
	 */
	private ActivityController<PlayerActivity> controller;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so no board state from an earlier test reaches the next lecture.
		Lectures.freshBoard();
		Lectures.registerAudio(1000);
	}

	/**
	 * Returns once the player has either shown its control panel or replaced the please-wait
	 * dialog with another message; the error tests rely on the second exit to read that message.
	 */
	private PlayerActivity open(File lec) throws Exception {
		// opened from another app: the home screen gets ACTION_VIEW and starts the player for a result
		home = Robolectric.buildActivity(OmniLecturePlayerActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(lec))).setup().get();
		// Home does not play the file itself: it passes the path on in the SELECTED_FILE extra,
		// and the player is built from that same intent.
		Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(lec.getAbsolutePath(), intent.getStringExtra("SELECTED_FILE"));
		controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		PlayerActivity player = controller.get();
		idle(300);
		String wait = player.getString(com.tormelor.omnilecture_player.R.string.str_please_wait);
		// Loading ends either way: a LecPlayerCV in the view tree means the lecture opened, while
		// a latest-dialog message other than please-wait means it was refused or failed.
		Lectures.waitFor(() -> !findAll(player.getWindow().getDecorView(), LecPlayerCV.class).isEmpty()
				|| !wait.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// the system's part: the player's drawing surface is created
		Lectures.createSurfaces(player.getWindow().getDecorView());
		// Gives the player time to react to its new surface before the test touches anything.
		idle(100);
		return player;
	}

	/**
	 * Reads a private field declared on the owner's exact class; getDeclaredField does not search
	 * superclasses, so a field declared only in a parent throws NoSuchFieldException.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The page as the player draws it: its play bitmap. */
	private static Bitmap page(WriteView writeView) throws Exception {
		return (Bitmap) field(writeView, "mPlayBitmap");
	}

	/**
	 * Counts strongly red pixels (red above 200, green and blue below 60) so that a test can see
	 * strokes appear: 255,0,0 counts, but 255,128,128 does not.
	 */
	private static int redPixels(Bitmap bitmap) {
		int count = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int c = bitmap.getPixel(x, y);
				if (Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60) count++;
			}
		}
		return count;
	}

	/** Advances the clock in small steps, giving the player's worker threads real time to follow. */
	private static void play(long ms) throws InterruptedException {
		// Each step pairs 50 ms of scheduler time with 40 ms of wall time; play(300) runs six
		// steps, about 240 ms of real waiting, and play(0) runs none.
		for (long t = 0; t < ms; t += 50) {
			idle(50);
			Thread.sleep(40);
		}
	}

	@Test
	public void playReplaysStrokesInTimeAndMovesToTheNextPage() throws Exception {
		// Two pages of 1000 ms each; the seek test's 1500 ms at three quarters of the bar matches
		// a 2000 ms total.
		PlayerActivity player = open(Lectures.make("two", "<LEC_ZIP_PASSWORD>", 1000, 1000));
		View root = player.getWindow().getDecorView();
		WriteView writeView = findAll(root, WriteView.class).get(0);
		Button play = findAll(findAll(root, LecPlayerCV.class).get(0), Button.class).get(1);
		// This is the baseline count before playing, so later comparisons see only strokes added
		// by replay.
		int before = redPixels(page(writeView));

		play.performClick();
		play(300);
		// At about 300 ms no stroke of the first page is due yet, so nothing new is drawn.
		assertEquals(before, redPixels(page(writeView)));
		play(300);
		// The draw happens on the play thread, so this polls up to 20 times 50 ms, about a second,
		// before asserting.
		for (int i = 0; i < 20 && redPixels(page(writeView)) == before; i++) {
			Thread.sleep(50);
		}
		assertTrue(redPixels(page(writeView)) > before);
		assertEquals(0, writeView.getCurrentNote().getPageIndex());

		// 600 more ms takes the clock past the 1000 ms boundary, onto page index 1.
		play(600);
		assertEquals(1, writeView.getCurrentNote().getPageIndex());

		// a pause that ends before the play thread reaches its wait does not hold it there
		Thread thread = (Thread) field(writeView, "mPlayThread");
		// Holding the runnable's lock keeps the play thread BLOCKED, so pause() and play() both
		// finish before it can reach its wait; the loop gives the thread up to 400 × 5 ms to
		// block.
		synchronized (field(field(writeView, "mPlayRunnable"), "lock")) {
			writeView.pause();
			for (int i = 0; i < 400 && thread.getState() != Thread.State.BLOCKED; i++) Thread.sleep(5);
			writeView.play();
		}
		long resumed = writeView.getCurrentPosition();
		play(100);
		// Had the short pause stuck, the position would not have moved.
		assertTrue(writeView.getCurrentPosition() > resumed);

		// pause holds the clock of the page, STOP goes back to page 0, HOME leaves
		List<Button> buttons = findAll(findAll(root, LecPlayerCV.class).get(0), Button.class);
		// A second click of the play button pauses.
		play.performClick();
		long paused = writeView.getCurrentPosition();
		play(300);
		assertEquals(paused, writeView.getCurrentPosition());
		// a pause after the page's last stroke (400 to 500 ms) holds it too
		play.performClick();
		play(500);
		play.performClick();
		paused = writeView.getCurrentPosition();
		// Another 500 ms of play takes the page clock past 500, after the page's last stroke.
		assertTrue(paused > 500);
		play(300);
		assertEquals(paused, writeView.getCurrentPosition());
		buttons.get(2).performClick();
		idle(100);
		assertEquals(0, writeView.getCurrentNote().getPageIndex());
		buttons.get(buttons.size() - 1).performClick();
		idle(100);
		assertTrue(player.isFinishing());
	}

	@Test
	public void forwardAndRewindMoveAcrossPages() throws Exception {
		PlayerActivity player = open(Lectures.make("skip", null, 1000, 1000));
		View root = player.getWindow().getDecorView();
		WriteView writeView = findAll(root, WriteView.class).get(0);
		List<Button> buttons = findAll(findAll(root, LecPlayerCV.class).get(0), Button.class);
		// Playback has to be running before the skip buttons are used.
		buttons.get(1).performClick();
		play(200);
		// 60 s forward is capped 100 ms before the end: page 1
		buttons.get(3).performClick();
		Lectures.waitFor(() -> writeView.getCurrentNote().getPageIndex() == 1);
		assertEquals(1, writeView.getCurrentNote().getPageIndex());
		play(100);
		// 60 s back is floored at the start: page 0
		buttons.get(0).performClick();
		Lectures.waitFor(() -> writeView.getCurrentNote().getPageIndex() == 0);
		assertEquals(0, writeView.getCurrentNote().getPageIndex());

		// two fingers spread on the page zoom in; rotation re-lays the player in place at actual size
		Lectures.pinch(writeView, 200, 300, 100, 200);
		float[] zoom = new float[9];
		writeView.getDragMatrix().getValues(zoom);
		// MSCALE_X above 1.5 shows the spread was taken as a zoom by the drag matrix.
		assertTrue(zoom[android.graphics.Matrix.MSCALE_X] > 1.5f);
		Configuration land = new Configuration(player.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Robolectric's configurationChange keeps the instance only if the activity handles the
		// change itself and otherwise recreates it, which the equality check below tests.
		controller.configurationChange(land);
		assertTrue(writeView.isShown());
		assertEquals(player, controller.get());
		// After rotation the matrix is identity again: the zoom is dropped and the page is at
		// actual size.
		assertTrue(writeView.getDragMatrix().isIdentity());
	}

	@Test
	public void aProtectedFileForAnotherDeviceIsNotAllowed() throws Exception {
		// A protected lecture with no serials or date is refused on this device with the
		// not-allowed message.
		PlayerActivity player = open(Lectures.make("protected", PROTECTED, 1000));
		assertEquals(player.getString(com.tormelor.omnilecture_player.R.string.str_not_allowed_lec_file),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aPassedLimitDateExpiresTheFileUnlessTheDeviceHoldsTheMasterSerial() throws Exception {
		// This device's serial goes into the lecture's serial slots. In the first slot it lifts
		// the past date; in the second slot it is a client, so the date decides.
		String device = android.os.Build.SERIAL;
		// Client serial with a past date: expired.
		PlayerActivity player = open(Lectures.make("expired", PROTECTED, "MASTER", device, "2000/1/1", 1000));
		assertEquals(player.getString(com.tormelor.omnilecture_player.R.string.str_expired_lec_file),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Client serial with a far future date: the panel appears.
		player = open(Lectures.make("client", PROTECTED, "MASTER", device, "2999/12/31", 1000));
		assertFalse(findAll(player.getWindow().getDecorView(), LecPlayerCV.class).isEmpty());
		// Master serial: it opens even though the date has passed.
		player = open(Lectures.make("master", PROTECTED, device, "", "2000/1/1", 1000));
		assertFalse(findAll(player.getWindow().getDecorView(), LecPlayerCV.class).isEmpty());
	}

	@Test
	public void seekBarReleasePlaysFromTheChosenTimeAndATapTogglesThePanel() throws Exception {
		PlayerActivity player = open(Lectures.make("seek", null, 1000, 1000));
		View root = player.getWindow().getDecorView();
		WriteView writeView = findAll(root, WriteView.class).get(0);
		LecPlayerProgressCtrl bar = findAll(root, LecPlayerProgressCtrl.class).get(0);
		// three quarters along the bar: 1500 ms, half a second into page 1
		float x = bar.getWidth() / 2 + Lib.intRatio(586) / 4f, y = bar.getHeight() / 2;
		long now = android.os.SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// ACTION_UP 300 ms after DOWN releases the bar, which starts play at the chosen time, so
		// the label reads 0:00:01.x.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(findAll(bar, TextView.class).get(0).getText().toString().startsWith("0:00:01."));
		Lectures.waitFor(() -> writeView.getCurrentNote().getPageIndex() == 1);
		assertEquals(1, writeView.getCurrentNote().getPageIndex());
		play(100);
		// At least 450 after about 100 ms of play shows that page 1's clock resumed near 500 ms,
		// not from 0.
		assertTrue(writeView.getCurrentPosition() >= 450);
		TextView label = findAll(bar, TextView.class).get(0);
		assertTrue(label.getText().toString().startsWith("0:00:01."));

		// a short tap on the page hides the panel, another shows it
		LecPlayerCV panel = findAll(root, LecPlayerCV.class).get(0);
		// Each short tap on the page toggles the panel's visibility.
		HomeScreenTest.tap(writeView, 100, 100);
		assertFalse(panel.isShown());
		HomeScreenTest.tap(writeView, 100, 100);
		assertTrue(panel.isShown());

		// past the end of the last page: back to page 0, progress 0
		Lectures.waitFor(() -> writeView.getCurrentNote().getPageIndex() == 0);
		assertEquals(0, writeView.getCurrentNote().getPageIndex());
		// The label reads h:mm:ss.hundredths; a finished lecture resets it to zero.
		assertEquals("0:00:00.00", label.getText().toString());

		// released past the bar's end: the end of the last page, so the lecture ends at once
		now = android.os.SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Released at the bar's full width, the time clamps to the end, so the lecture finishes at
		// once and is back at zero 500 ms later.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
		play(500);
		assertEquals(0, writeView.getCurrentNote().getPageIndex());
		assertEquals("0:00:00.00", label.getText().toString());
	}

	@Test
	public void aFileThatIsNoLecturePlayerShowsTheWrongFileMessage() throws Exception {
		// The name has the .lec extension, but the content is plain bytes and not a zip.
		File notLec = new File(RuntimeEnvironment.getApplication().getCacheDir(), "text.lec");
		java.nio.file.Files.write(notLec.toPath(), "no zip".getBytes());
		PlayerActivity player = open(notLec);
		assertEquals(player.getString(com.tormelor.omnilecture_player.R.string.str_play_only_or_wrong_file),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Confirming the message finishes the player.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertTrue(player.isFinishing());
		// the player's return closes the home screen that the other app started
		shadowOf(home).receiveResult(player.getIntent(), android.app.Activity.RESULT_CANCELED, null);
		assertTrue(home.isFinishing());
	}
}
