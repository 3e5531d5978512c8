package com.tormelor.omnilecture_player.main;

import static com.tormelor.omnilecture_player.Lectures.findAll;
import static com.tormelor.omnilecture_player.Lectures.findText;
import static com.tormelor.omnilecture_player.Lectures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.tormelor.omnilecture_player.Lectures;
import com.tormelor.omnilecturewidget.boardview.BoardGridItemView;
import com.tormelor.omnilecturewidget.boardview.MainBoardListView;
import com.tormelor.omnilecturewidget.boardview.MainBoardView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tormelor.android.omninoteengine.db.Board;
import tormelor.android.omninoteengine.db.InsertableItem;
import tormelor.android.omninoteengine.db.JsonParser;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	private ActivityController<OmniLecturePlayerActivity> controller;

	@Before
	public void setUp() throws Exception {
		Lectures.freshBoard();
	}

	private OmniLecturePlayerActivity start() {
		controller = Robolectric.buildActivity(OmniLecturePlayerActivity.class).setup();
		return controller.get();
	}

	private View root(OmniLecturePlayerActivity home) {
		return home.getWindow().getDecorView();
	}

	@Test
	public void introThenGuideWhichCloseBackAndDoNotOpenHide() {
		OmniLecturePlayerActivity home = start();
		idle(900);
		assertNull(findText(root(home), "Close"));
		idle(200);
		View close = findText(root(home), "Close");
		assertTrue(close.isShown());
		home.onBackPressed();
		assertFalse(close.isShown());
		assertFalse(home.isFinishing());

		home = start();
		idle(1100);
		findText(root(home), "Close").performClick();
		assertFalse(findText(root(home), "Close").isShown());

		home = start();
		idle(1100);
		findText(root(home), "Do not open again").performClick();
		assertFalse(home.getSharedPreferences("HOME_SETTING", 0).getBoolean("GUIDE_ENABLE", true));
		home = start();
		idle(1100);
		assertNull(findText(root(home), "Close"));
	}

	@Test
	public void newFolderIsSavedAndShownAndAnEmptyNameBecomesNoname() throws Exception {
		OmniLecturePlayerActivity home = start();
		idle(1100);
		findText(root(home), "New Folder").performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		findAll(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("Math");
		findAll(dialog.getWindow().getDecorView(), Button.class).get(0).performClick();

		findText(root(home), "New Folder").performClick();
		dialog = ShadowDialog.getLatestDialog();
		findAll(dialog.getWindow().getDecorView(), Button.class).get(0).performClick();

		Board board = Board.getInstance();
		assertEquals(2, board.size());
		assertEquals("Math", board.getPack(0).getPackName());
		assertEquals("noname", board.getPack(1).getPackName());
		String saved = new String(Files.readAllBytes(JsonParser.getBoardFile().toPath()), "UTF-8");
		assertTrue(saved.contains(board.getPack(0).getId()));
		assertTrue(JsonParser.getPackFile(java.util.UUID.fromString(board.getPack(1).getId())).exists());
		idle(100);
		assertEquals(2, findAll(root(home), BoardGridItemView.class).size());
	}

	private static View field(Object owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (View) field.get(owner);
	}

	@Test
	public void listModeDeletesEveryCheckedItemAfterConfirmation() throws Exception {
		OmniLecturePlayerActivity home = start();
		idle(1100);
		for (String name : new String[] { "A", "B" }) {
			findText(root(home), "New Folder").performClick();
			View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			findAll(dialog, EditText.class).get(0).setText(name);
			findAll(dialog, Button.class).get(0).performClick();
		}
		MainBoardView board = findAll(root(home), MainBoardView.class).get(0);
		field(board, "topMenuUiTypeSwitch").performClick();
		idle(100);
		assertTrue(findAll(root(home), MainBoardListView.class).get(0).isShown());
		field(board, "topMenuEditBtn").performClick();
		field(board, "topMenuCheckAllBtn").performClick();
		field(board, "topMenuDeleteBtn").performClick();
		findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).get(0).performClick();
		idle(100);
		assertEquals(0, Board.getInstance().size());
		assertFalse(new String(Files.readAllBytes(JsonParser.getBoardFile().toPath()), "UTF-8").contains("PACK"));
	}

	@Test
	public void importedLecBecomesANoteAndOpensThePlayer() throws Exception {
		Lectures.make("lecture", null, 1000);
		File locked = Lectures.make("locked", "not-the-readers-password", 1000);
		OmniLecturePlayerActivity home = start();
		idle(1100);

		findText(root(home), "New Note").performClick();
		View explorer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		findText(explorer, "OK").performClick();
		assertEquals(home.getString(com.tormelor.omnilecture_player.R.string.str_no_selected_file_msg), ShadowToast.getTextOfLatestToast());
		ListView list = findAll(explorer, ListView.class).get(0);
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (findText((View) list.getAdapter().getItem(i), "lecture.lec") != null) position = i;
		}
		list.performItemClick((View) list.getAdapter().getItem(position), position, position);
		findAll(explorer, EditText.class).get(0).setText("My lecture");
		findText(explorer, "OK").performClick();

		final Board board = Board.getInstance();
		Lectures.waitFor(() -> board.size() == 1);
		assertEquals(InsertableItem.ItemType.NOTE, board.getItemType(0));
		assertEquals("My lecture", board.getNote(0).getName());
		assertTrue(JsonParser.getNoteFolder(board.getNote(0).getUUID()).exists());
		idle(100);
		BoardGridItemView item = findAll(root(home), BoardGridItemView.class).get(0);

		// J5: a tap on the note starts the player on it
		tap((View) item.getParent(), item.getLeft() + item.getWidth() / 2, item.getTop() + item.getHeight() / 2);
		Intent player = shadowOf(home).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(0, player.getIntExtra("CURRENTNOTEINDEX", -99));
		assertEquals(-1, player.getIntExtra("SELECTED_PACK_INDEX", 0));
		assertTrue(player.getBooleanExtra("IS_PLAYER_APP", false));

		// a file that the reader's password does not open is refused with its message
		findText(root(home), "New Note").performClick();
		explorer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		list = findAll(explorer, ListView.class).get(0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (findText((View) list.getAdapter().getItem(i), locked.getName()) != null) position = i;
		}
		list.performItemClick((View) list.getAdapter().getItem(position), position, position);
		findText(explorer, "OK").performClick();
		Lectures.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(home.getString(com.tormelor.omnilecture_player.R.string.str_play_only_or_wrong_file),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, board.size());
	}

	static void tap(View view, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(600);
	}

	@Test
	public void explorerSwitchSearchesEveryLecFile() throws Exception {
		Lectures.make("deep", null, 1000).renameTo(new File(Lectures.folder("a/b"), "deep.lec"));
		OmniLecturePlayerActivity home = start();
		idle(1100);
		findText(root(home), "New Note").performClick();
		View explorer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ListView list = findAll(explorer, ListView.class).get(0);
		findAll(explorer, android.widget.ToggleButton.class).get(0).performClick();
		Lectures.waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(1, list.getAdapter().getCount());
		assertNotNull(findText((View) list.getAdapter().getItem(0), "deep.lec"));
	}

	@Test
	public void rotationRelaysTheHomeScreen() {
		OmniLecturePlayerActivity home = start();
		idle(1100);
		Configuration land = new Configuration(home.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(land);
		idle(100);
		assertTrue(findText(root(home), "New Folder").isShown());
		Configuration port = new Configuration(land);
		port.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(port);
		assertTrue(findText(root(home), "Close").isShown());
	}
}
