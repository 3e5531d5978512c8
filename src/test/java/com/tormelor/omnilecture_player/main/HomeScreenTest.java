/*
 * Robolectric tests of the home screen: the intro and guide, creating and deleting folders, list
 * and grid modes, importing .lec files, gesture-driven reordering and moves between board and
 * folder, and rotation. Every test starts from a cleared Board singleton. Items are put on the
 * saved board before start when a test needs them. The main looper is idled by hand, so the idle
 * timings decide what has happened by each assert.
 */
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.tormelor.omnilecture_player.Lectures;
import com.tormelor.omnilecturewidget.boardview.BoardGridItemView;
import com.tormelor.omnilecturewidget.boardview.BoardGridViewBase;
import com.tormelor.omnilecturewidget.boardview.MainFolderGridView;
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
import tormelor.android.omninoteengine.db.Note;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	/**
	 * Kept so that configurationChange can be applied to the most recently started activity.
	 */
	private ActivityController<OmniLecturePlayerActivity> controller;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so a Board left by an earlier test is never reused.
		Lectures.freshBoard();
	}

	private OmniLecturePlayerActivity start() {
		// Each call builds and sets up a new activity and replaces controller, so later
		// configuration changes reach the latest one.
		controller = Robolectric.buildActivity(OmniLecturePlayerActivity.class).setup();
		return controller.get();
	}

	private View root(OmniLecturePlayerActivity home) {
		return home.getWindow().getDecorView();
	}

	@Test
	public void introThenGuideWhichCloseBackAndDoNotOpenHide() {
		OmniLecturePlayerActivity home = start();
		// The asserts place the guide's appearance between 900 and 1100 ms after start.
		idle(900);
		assertNull(findText(root(home), "Close"));
		idle(200);
		View close = findText(root(home), "Close");
		assertTrue(close.isShown());
		// Back hides the guide without finishing the activity.
		home.onBackPressed();
		assertFalse(close.isShown());
		assertFalse(home.isFinishing());

		// Each start is a new activity, but the SharedPreferences carry over between starts within
		// this test.
		home = start();
		idle(1100);
		findText(root(home), "Close").performClick();
		assertFalse(findText(root(home), "Close").isShown());

		home = start();
		idle(1100);
		findText(root(home), "Do not open again").performClick();
		// The choice is stored as GUIDE_ENABLE = false in HOME_SETTING, and the next start shows
		// no guide.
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
		// Button 0 of the dialog is taken as the confirm button.
		findAll(dialog.getWindow().getDecorView(), Button.class).get(0).performClick();

		findText(root(home), "New Folder").performClick();
		dialog = ShadowDialog.getLatestDialog();
		// The second dialog is confirmed with its name field left empty.
		findAll(dialog.getWindow().getDecorView(), Button.class).get(0).performClick();

		Board board = Board.getInstance();
		assertEquals(2, board.size());
		assertEquals("Math", board.getPack(0).getPackName());
		// New folders are appended, so Math is at 0 and the empty name was saved as noname at 1.
		assertEquals("noname", board.getPack(1).getPackName());
		// The board file and the second folder's pack file are both checked on storage, not only
		// in memory.
		String saved = new String(Files.readAllBytes(JsonParser.getBoardFile().toPath()), "UTF-8");
		assertTrue(saved.contains(board.getPack(0).getId()));
		assertTrue(JsonParser.getPackFile(java.util.UUID.fromString(board.getPack(1).getId())).exists());
		// The grid needs a short idle before it shows both item views.
		idle(100);
		assertEquals(2, findAll(root(home), BoardGridItemView.class).size());
	}

	private static View field(Object owner, String name) throws Exception {
		// getDeclaredField sees only fields declared on the owner's own class, not a superclass,
		// and the value must be a View.
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (View) field.get(owner);
	}

	@Test
	public void listModeDeletesEveryCheckedItemAfterConfirmation() throws Exception {
		OmniLecturePlayerActivity home = start();
		idle(1100);
		newFolder(home, "A");
		newFolder(home, "B");
		MainBoardView board = findAll(root(home), MainBoardView.class).get(0);
		// The switch moves the board into list mode.
		field(board, "topMenuUiTypeSwitch").performClick();
		idle(100);
		assertTrue(findAll(root(home), MainBoardListView.class).get(0).isShown());
		field(board, "topMenuEditBtn").performClick();
		// Edit mode, then check all, then delete; the confirmation dialog is accepted with its
		// first button.
		field(board, "topMenuCheckAllBtn").performClick();
		field(board, "topMenuDeleteBtn").performClick();
		findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).get(0).performClick();
		idle(100);
		assertEquals(0, Board.getInstance().size());
		// The saved board text is checked as well as the in-memory board.
		assertFalse(new String(Files.readAllBytes(JsonParser.getBoardFile().toPath()), "UTF-8").contains("PACK"));
	}

	@Test
	public void listModeOpensAFolderInPlaceRenamesInItAndBackLeavesIt() throws Exception {
		Lectures.boardFolder("F");
		Lectures.boardNote("N");
		// Board order is F then N. This call leaves F as the only board item, with N inside it,
		// which the later asserts on pack 0 note 0 rely on.
		Board.getInstance().insertNoteToPack(1, 0);
		OmniLecturePlayerActivity home = start();
		idle(1100);
		// The guide shows on this start as well and is closed before the board is used.
		findText(root(home), "Close").performClick();
		MainBoardView board = findAll(root(home), MainBoardView.class).get(0);
		field(board, "topMenuUiTypeSwitch").performClick();
		idle(100);
		MainBoardListView list = findAll(root(home), MainBoardListView.class).get(0);
		// Row 0 is F, and a click opens it in place in the list.
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle(100);
		assertTrue(list.isFolderOpened());
		assertTrue(field(board, "topMenuBackBtn").isShown());
		assertNotNull(findText(root(home), "F"));
		// New Folder is refused inside a folder
		findText(root(home), "New Folder").performClick();
		assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				home.getString(com.tormelor.omnilecture_player.R.string.str_cannot_create_folder_in_folder_msg)));
		ShadowDialog.getLatestDialog().dismiss();

		// a note inside a folder opens in the player
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent player = shadowOf(home).getNextStartedActivity();
		// The -99 defaults make a missing extra fail the assert instead of matching 0.
		assertEquals(0, player.getIntExtra("SELECTED_PACK_INDEX", -99));
		assertEquals(0, player.getIntExtra("CURRENTNOTEINDEX", -99));

		field(board, "topMenuEditBtn").performClick();
		// In edit mode, clicking row 0 selects the note for rename.
		list.performItemClick(list.getChildAt(0), 0, 0);
		field(board, "topMenuRenameBtn").performClick();
		View rename = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		findAll(rename, EditText.class).get(0).setText("Renamed");
		findAll(rename, Button.class).get(0).performClick();
		// read back from its saved file
		assertEquals("Renamed", new Note(Board.getInstance().getPack(0).getNote(0).getId()).getName());

		// Back leaves edit mode first, then the folder
		home.onBackPressed();
		// The first Back only leaves edit mode, so the folder is still open.
		assertTrue(list.isFolderOpened());
		home.onBackPressed();
		assertFalse(list.isFolderOpened());
		assertFalse(home.isFinishing());
	}

	/** New Note: picks fileName in the explorer, names the note and presses OK. */
	private View importLec(OmniLecturePlayerActivity home, String fileName, String noteName) {
		findText(root(home), "New Note").performClick();
		View explorer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ListView list = findAll(explorer, ListView.class).get(0);
		// The adapter's items are the row views here. Every row whose text matches fileName is
		// clicked, so duplicate names are all clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (findText((View) list.getAdapter().getItem(i), fileName) != null) {
				list.performItemClick((View) list.getAdapter().getItem(i), i, i);
			}
		}
		// null leaves the name field untouched; an empty string clears it.
		if (noteName != null) findAll(explorer, EditText.class).get(0).setText(noteName);
		findText(explorer, "OK").performClick();
		return explorer;
	}

	@Test
	public void importedLecBecomesANoteAndOpensThePlayer() throws Exception {
		Lectures.make("lecture", null, 1000);
		Lectures.make("encrypted", "<LEC_ZIP_PASSWORD>", 1000);
		// Three files on external storage: a plain one, one encrypted with the reader's password,
		// and one encrypted with a different password.
		File locked = Lectures.make("locked", "not-the-readers-password", 1000);
		OmniLecturePlayerActivity home = start();
		idle(1100);

		findText(root(home), "New Note").performClick();
		// OK with no file picked only shows a toast.
		findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
		assertEquals(home.getString(com.tormelor.omnilecture_player.R.string.str_no_selected_file_msg), ShadowToast.getTextOfLatestToast());
		// An empty note name is refused with its own toast.
		importLec(home, "lecture.lec", "");
		assertEquals(home.getString(com.tormelor.omnilecture_player.R.string.str_input_note_name_msg), ShadowToast.getTextOfLatestToast());
		importLec(home, "lecture.lec", "My lecture");

		final Board board = Board.getInstance();
		// The import finishes off the main thread, so the looper runs until the board holds the
		// note.
		Lectures.waitFor(() -> board.size() == 1);
		assertEquals(InsertableItem.ItemType.NOTE, board.getItemType(0));
		assertEquals("My lecture", board.getNote(0).getName());
		assertTrue(JsonParser.getNoteFolder(board.getNote(0).getUUID()).exists());
		idle(100);
		BoardGridItemView item = findAll(root(home), BoardGridItemView.class).get(0);

		// a tap on the note starts the player on it
		tap((View) item.getParent(), item.getLeft() + item.getWidth() / 2, item.getTop() + item.getHeight() / 2);
		Intent player = shadowOf(home).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(0, player.getIntExtra("CURRENTNOTEINDEX", -99));
		// A note on the board carries pack index -1; the default of 0 keeps a missing extra from
		// passing.
		assertEquals(-1, player.getIntExtra("SELECTED_PACK_INDEX", 0));
		assertTrue(player.getBooleanExtra("IS_PLAYER_APP", false));

		// a file encrypted with the reader's password is imported too
		importLec(home, "encrypted.lec", "Second");
		Lectures.waitFor(() -> board.size() == 2);
		assertEquals("Second", board.getNote(1).getName());

		// a file that the reader's password does not open is refused with its message
		importLec(home, locked.getName(), null);
		String wrongFile = home.getString(com.tormelor.omnilecture_player.R.string.str_play_only_or_wrong_file);
		// The refusal arrives asynchronously as an alert whose message is compared once it
		// appears.
		Lectures.waitFor(() -> wrongFile.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals(wrongFile, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The refused file adds nothing to the board.
		assertEquals(2, board.size());
	}

	static void tap(View view, float x, float y) {
		// With one point, drag sends DOWN, holds 50 ms, then sends UP at the same point 25 ms
		// later.
		Lectures.drag(view, 50, x, y);
	}

	private void newFolder(OmniLecturePlayerActivity home, String name) {
		findText(root(home), "New Folder").performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		findAll(dialog, EditText.class).get(0).setText(name);
		findAll(dialog, Button.class).get(0).performClick();
	}

	/** The centre of the grid's item at position, in the grid's coordinates. */
	private static float[] centre(ViewGroup grid, int position) {
		View item = grid.getChildAt(position);
		// Float division keeps half-pixel centres; the values are relative to the grid, since item
		// positions come from their parent.
		return new float[] { item.getLeft() + item.getWidth() / 2f, item.getTop() + item.getHeight() / 2f };
	}

	@Test
	public void gridEditModeRenamesReordersAndMovesNotesIntoAndOutOfAFolder() throws Exception {
		Lectures.boardNote("N1");
		Lectures.boardNote("N2");
		// Board order is N1, N2, F, at indices 0 to 2.
		Lectures.boardFolder("F");
		OmniLecturePlayerActivity home = start();
		idle(1100);
		Board board = Board.getInstance();
		MainBoardView boardView = findAll(root(home), MainBoardView.class).get(0);
		ViewGroup grid = findAll(root(home), BoardGridViewBase.class).get(0);

		// a long press enters edit mode
		Lectures.drag(grid, 1000, centre(grid, 0));
		assertTrue(boardView.isEditMode());

		// rename through the edit icon at the item's top left
		tap(grid, grid.getChildAt(0).getLeft() + 2, grid.getChildAt(0).getTop() + 2);
		View rename = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		findAll(rename, EditText.class).get(0).setText("Renamed");
		findAll(rename, Button.class).get(0).performClick();
		assertEquals("Renamed", new Note(board.getNote(0).getId()).getName());

		// N2 dropped on the left quarter of the first cell moves before it
		View first = grid.getChildAt(0);
		float[] from = centre(grid, 1);
		// The drop point is one eighth of the first cell's width from its left edge, inside its
		// left quarter, on the same row. The order becomes N2, Renamed, F.
		Lectures.drag(grid, 800, from[0], from[1], first.getLeft() + first.getWidth() / 8f, from[1]);
		assertEquals("N2", board.getNote(0).getName());

		// N2 passed over the folder and dropped below the last row stays on the board
		from = centre(grid, 0);
		float[] folder = centre(grid, 2);
		// The path starts at N2, now in cell 0, crosses F's centre and ends 10 px below F's
		// bottom. The board keeps three items.
		Lectures.drag(grid, 800, from[0], from[1], folder[0], folder[1], folder[0], grid.getChildAt(2).getBottom() + 10);
		assertEquals(3, board.size());

		// N2 dropped on the middle of the folder goes into it
		Lectures.drag(grid, 800, from[0], from[1], folder[0], folder[1]);
		assertEquals(2, board.size());
		assertEquals("N2", board.getPack(1).getNote(0).getName());
		// The pack's own file on storage must list the moved note.
		String saved = new String(Files.readAllBytes(JsonParser.getPackFile(board.getPack(1).getUUID()).toPath()), "UTF-8");
		assertTrue(saved.contains(board.getPack(1).getNote(0).getId()));

		// out of edit mode a tap opens the folder in a dialog, where a tap opens its note
		boardView.releaseEditMode();
		idle(100);
		// After edit mode is released, cell 1 is F, and a tap opens it in a MainFolderGridView
		// dialog.
		tap(grid, centre(grid, 1)[0], centre(grid, 1)[1]);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof MainFolderGridView);
		ViewGroup inner = findAll(dialog.getWindow().getDecorView(), BoardGridViewBase.class).get(0);
		tap(inner, centre(inner, 0)[0], centre(inner, 0)[1]);
		Intent player = shadowOf(home).getNextStartedActivity();
		// The player is told the folder's board index, 1, and the note's index within it, 0.
		assertEquals(1, player.getIntExtra("SELECTED_PACK_INDEX", -99));
		assertEquals(0, player.getIntExtra("CURRENTNOTEINDEX", -99));

		// a long press there enters its edit mode; the note dragged below the folder goes back to the board
		Lectures.drag(inner, 1000, centre(inner, 0));
		from = centre(inner, 0);
		// Dropping at twice the inner grid's height, below its content, returns N2 to the end of
		// the board at index 2, leaving the folder empty.
		Lectures.drag(inner, 800, from[0], from[1], from[0], inner.getHeight() * 2f);
		assertEquals(3, board.size());
		assertEquals(0, board.getPack(1).size());
		assertEquals("N2", board.getNote(2).getName());

		// the delete icon at an item's top right deletes it after confirmation
		dialog.dismiss();
		Lectures.drag(grid, 1000, centre(grid, 0));
		// The outer grid is used again: a long press, then a tap 2 px inside the top right corner
		// of cell 0 (Renamed) hits its delete icon. Once confirmed, this leaves F and N2.
		tap(grid, grid.getChildAt(0).getRight() - 2, grid.getChildAt(0).getTop() + 2);
		findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).get(0).performClick();
		assertEquals(2, board.size());
		assertEquals(InsertableItem.ItemType.PACK, board.getItemType(0));
	}

	@Test
	public void theLandscapeGridOfFiveColumnsDropsAnItemIntoItsSecondRow() throws Exception {
		// Six folders F0 to F5 at board indices 0 to 5.
		for (int i = 0; i < 6; i++) Lectures.boardFolder("F" + i);
		OmniLecturePlayerActivity home = start();
		idle(1100);
		Configuration land = new Configuration(home.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(land);
		idle(100);
		ViewGroup grid = findAll(root(home), BoardGridViewBase.class).get(0);
		// With five columns, F5 at position 5 is the first cell of the second row.
		assertEquals(5, ((android.widget.GridView) grid).getNumColumns());
		Lectures.drag(grid, 1000, centre(grid, 0));
		// F0 dropped on the left quarter of F5, the first cell of the second row, moves before it
		View sixth = grid.getChildAt(5);
		float[] from = centre(grid, 0);
		Lectures.drag(grid, 800, from[0], from[1], sixth.getLeft() + sixth.getWidth() / 8f, centre(grid, 5)[1]);
		// F0 leaves index 0 and is placed before F5, giving F1, F2, F3, F4, F0, F5, so F0 is at 4.
		assertEquals("F0", Board.getInstance().getPack(4).getPackName());
	}

	@Test
	public void explorerSwitchSearchesEveryLecFile() throws Exception {
		// The .lec is moved into a/b, so the only copy sits two folders deep.
		Lectures.make("deep", null, 1000).renameTo(new File(Lectures.folder("a/b"), "deep.lec"));
		OmniLecturePlayerActivity home = start();
		idle(1100);
		findText(root(home), "New Note").performClick();
		View explorer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ListView list = findAll(explorer, ListView.class).get(0);
		// The explorer's first toggle starts the search. It finishes off the main thread, so the
		// looper runs until rows appear, and exactly one match is expected.
		findAll(explorer, android.widget.ToggleButton.class).get(0).performClick();
		Lectures.waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(1, list.getAdapter().getCount());
		assertNotNull(findText((View) list.getAdapter().getItem(0), "deep.lec"));
	}

	@Test
	public void rotationRelaysTheHomeScreen() throws Exception {
		Lectures.boardFolder("F");
		OmniLecturePlayerActivity home = start();
		idle(1100);
		// The board is in list mode before the rotation.
		field(findAll(root(home), MainBoardView.class).get(0), "topMenuUiTypeSwitch").performClick();
		idle(100);
		Configuration land = new Configuration(home.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(land);
		idle(100);
		assertTrue(findText(root(home), "New Folder").isShown());
		// the list's rows are as wide as the list
		MainBoardListView list = findAll(root(home), MainBoardListView.class).get(0);
		// Checked after each rotation, so the rows follow the list's new width.
		assertEquals(list.getWidth(), list.getChildAt(0).getWidth());
		Configuration port = new Configuration(land);
		port.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(port);
		idle(100);
		// Close, never pressed in this test, is still shown after the return to portrait.
		assertTrue(findText(root(home), "Close").isShown());
		assertEquals(list.getWidth(), list.getChildAt(0).getWidth());
	}
}
