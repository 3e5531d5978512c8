/*
 * Exercises the widget library's explorers, info dialog, Lib helpers, board data and board views
 * directly on plain Robolectric activities, without the player. Each UI test first calls
 * Lib.initBaseValueForPortrait and then Lib.init with its activity, before any dialog or view is
 * built, and keeps that order. The dialogs' lists are driven by row() and click(), which treat
 * adapter items as views. Board tests reset the shared Board singleton with Lectures.freshBoard
 * before adding notes, because Board.getInstance() outlives a single test. Private fields are read
 * by reflection to check labels, icons and icon placement.
 */
package com.tormelor.omnilecturewidget;

import static com.tormelor.omnilecture_player.Lectures.findAll;
import static com.tormelor.omnilecture_player.Lectures.findText;
import static com.tormelor.omnilecture_player.Lectures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.tormelor.omnilecture_player.Lectures;
import com.tormelor.omnilecturewidget.boardview.BoardGridItemView;
import com.tormelor.omnilecturewidget.boardview.BoardGridViewBase;
import com.tormelor.omnilecturewidget.boardview.BoardItemData;
import com.tormelor.omnilecturewidget.boardview.BoardItemDataMngr;
import com.tormelor.omnilecturewidget.boardview.BoardListItemView;
import com.tormelor.omnilecturewidget.boardview.MainBoardView;
import com.tormelor.omnilecturewidget.dialog.FileExplorerDialog;
import com.tormelor.omnilecturewidget.dialog.FolderExplorerDialog;
import com.tormelor.omnilecturewidget.dialog.UtilDialog;
import com.tormelor.omnilecturewidget.util.Lib;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tormelor.android.omninoteengine.db.Board;
import tormelor.android.omninoteengine.db.InsertableItem;
import tormelor.android.omninoteengine.db.JsonParser;
import tormelor.android.omninoteengine.db.Note;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	/**
	 * Returns the first adapter position whose item view contains the text, or -1; getItem is cast
	 * to View, so the adapter's items must be views.
	 */
	private static int row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (findText((View) list.getAdapter().getItem(i), text) != null) return i;
		}
		return -1;
	}

	private static void click(ListView list, int position) {
		// Clicks as the list would, passing the item's view and using the position as the id too.
		list.performItemClick((View) list.getAdapter().getItem(position), position, position);
	}

	@Test
	public void folderExplorerGoesIntoAFolderAndHandsBackTheChosenOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Lib.initBaseValueForPortrait(activity);
		Lib.init(activity);
		File root = Environment.getExternalStorageDirectory();
		// Two levels under external storage give the explorer a path to walk down.
		new File(root, "Lectures/2026").mkdirs();

		FolderExplorerDialog dialog = new FolderExplorerDialog(activity, "Folder", false, "", true);
		dialog.setFilter(root.getAbsolutePath(), "");
		dialog.setPopupBtn(FolderExplorerDialog.PopupBtnType.LEFT, "OK");
		final String[] chosen = new String[1];
		// The listener reads the selection when OK is pressed, so chosen holds the path of that
		// moment.
		dialog.setOnPopupBtnClickListener(button -> chosen[0] = dialog.getSelectedFilePath());
		dialog.show();
		ListView list = findAll(dialog.getWindow().getDecorView(), ListView.class).get(0);

		click(list, row(list, "Lectures"));
		// Lectures is clicked twice before its child 2026 shows up as a row.
		click(list, row(list, "Lectures"));
		click(list, row(list, "2026"));
		findText(dialog.getWindow().getDecorView(), "OK").performClick();
		assertEquals(new File(root, "Lectures/2026").getAbsolutePath(), chosen[0]);
		// The list now shows the inside of Lectures, including a parent row "..".
		assertTrue(row(list, "..") >= 0);
	}

	/** The left and right buttons of a shown popup stand as far from its edges. */
	private static void assertCentred(android.app.Dialog dialog, String left, String right) {
		View decor = dialog.getWindow().getDecorView();
		View leftButton = findText(decor, left), rightButton = findText(decor, right);
		// The buttons' parent is the reference: the left margin must equal the right one within 2
		// px.
		int width = ((View) leftButton.getParent()).getWidth();
		assertTrue(rightButton.getRight() <= width);
		assertEquals(leftButton.getLeft(), width - rightButton.getRight(), 2);
	}

	@Test
	public void explorersCentreThreeButtonsAndShowAMiddleOneWithoutALeftOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Lib.initBaseValueForPortrait(activity);
		Lib.init(activity);
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		// The first pass uses three buttons and checks the OK/Cancel symmetry; the second drops
		// the left button and checks that both dialogs still show with only middle and right.
		for (boolean withLeft : new boolean[] { true, false }) {
			FolderExplorerDialog folders = new FolderExplorerDialog(activity, "Folder", false, "", true);
			folders.setFilter(root, "");
			FileExplorerDialog files = new FileExplorerDialog(activity, "File", false, "");
			files.setFilter(root, "lec");
			if (withLeft) {
				folders.setPopupBtn(FolderExplorerDialog.PopupBtnType.LEFT, "OK");
				files.setPopupBtn(FileExplorerDialog.PopupBtnType.LEFT, "OK");
			}
			folders.setPopupBtn(FolderExplorerDialog.PopupBtnType.MIDDLE, "New");
			folders.setPopupBtn(FolderExplorerDialog.PopupBtnType.RIGHT, "Cancel");
			files.setPopupBtn(FileExplorerDialog.PopupBtnType.MIDDLE, "New");
			files.setPopupBtn(FileExplorerDialog.PopupBtnType.RIGHT, "Cancel");
			folders.show();
			files.show();
			idle(10);
			if (withLeft) {
				assertCentred(folders, "OK", "Cancel");
				assertCentred(files, "OK", "Cancel");
			}
			assertTrue(folders.isShowing() && files.isShowing());
			folders.dismiss();
			files.dismiss();
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void libReadsPortraitSizesOnALandscapeDeviceAndCopiesOverALongerFile() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Lib.initBaseValueForPortrait(activity);
		// Even with a landscape configuration, the base sizes come out portrait: width below
		// height.
		assertTrue(Lib.baseMaxWindowWidth < Lib.baseMaxWindowHeight);
		// landscape at rotation 0: the device is landscape by nature
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(android.view.Surface.ROTATION_0);
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, Lib.getDeviceDefaultOrientation(activity));

		File source = new File(activity.getCacheDir(), "new.json"), target = new File(activity.getCacheDir(), "old.json");
		Files.write(source.toPath(), "{}".getBytes());
		// The target starts longer than the source, so a copy that wrote in place without
		// truncating would leave trailing old bytes.
		Files.write(target.toPath(), "{\"a longer old file\":1}".getBytes());
		Lib.copyFile(source, target);
		// Only "{}" remains, so copyFile replaces the whole target.
		assertEquals("{}", new String(Files.readAllBytes(target.toPath())));
	}

	@Test
	public void boardDataKeepsAnItemDroppedOnItsOwnPlaceAndARowTakesANewItemsLabelAndIcon() throws Exception {
		Lectures.freshBoard();
		Lectures.boardNote("A");
		Lectures.boardNote("B");
		BoardItemDataMngr items = new BoardItemDataMngr(Board.getInstance());
		// Moving item 0 onto position 0 returns OK and leaves the order A, B in both the item list
		// and the Board.
		assertEquals(JsonParser.FILE_WRITE_ERROR.OK, items.moveItemPosition(0, 0));
		assertEquals("A", items.getBoardItem(0).itemLabelText);
		assertEquals("A", Board.getInstance().getNote(0).getName());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Lib.initBaseValueForPortrait(activity);
		Lib.init(activity);
		// a row that showed a folder with no label takes the note's label and icon
		BoardListItemView row = new BoardListItemView(activity, 0, new BoardItemData(BoardItemData.ITEM_TYPE.FOLDER, null, 0), 400, 60);
		Field label = BoardListItemView.class.getDeclaredField("labelTextView"), icon = BoardListItemView.class.getDeclaredField("itemTypeBitmap");
		label.setAccessible(true);
		icon.setAccessible(true);
		// Kept by reference: the check below asserts a different bitmap object after updateData,
		// not different pixels.
		Object folderIcon = icon.get(row);
		row.updateData(items.getBoardItem(0), false, false);
		// The null folder label is replaced by the note's name A.
		assertEquals("A", ((android.widget.TextView) label.get(row)).getText().toString());
		assertTrue(folderIcon != icon.get(row));
	}

	@Test
	public void infoDialogShowsItsText() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Lib.initBaseValueForPortrait(activity);
		Lib.init(activity);
		AlertDialog dialog = UtilDialog.showInfoDialog(activity, "Info", "Saved to slides.lec");
		assertTrue(dialog.isShowing());
		assertNotNull(findText(dialog.getWindow().getDecorView(), "Saved to slides.lec"));
	}

	private static Rect convertIcon(ViewGroup grid) throws Exception {
		Field field = BoardGridItemView.class.getDeclaredField("convertIconRect");
		field.setAccessible(true);
		// Copies the first child's convertIconRect, so a later change to the rect the view holds
		// cannot alter the value saved here.
		return new Rect((Rect) field.get(grid.getChildAt(0)));
	}

	/** Taps the convert icon of the board's first item. */
	private static void tapConvert(ViewGroup grid) throws Exception {
		Rect icon = convertIcon(grid);
		// The rect is relative to the child, so the child's left and top are added to hit the
		// icon's centre in grid coordinates.
		Lectures.drag(grid, 50, grid.getChildAt(0).getLeft() + icon.centerX(), grid.getChildAt(0).getTop() + icon.centerY());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-mdpi") // the app's design width: icons are not scaled
	public void boardConvertButtonsTurnARecordingIntoANotebookAndBackWithTheChosenSound() throws Exception {
		Lectures.freshBoard();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Lib.initBaseValueForPortrait(activity);
		Lib.init(activity);
		Note note = Lectures.boardNote("Lecture");
		Board board = Board.getInstance();
		// the app's screen: a board that offers conversion
		activity.setContentView(new MainBoardView(activity, board, true));
		idle(100);
		ViewGroup grid = findAll(activity.getWindow().getDecorView(), BoardGridViewBase.class).get(0);
		float[] centre = { grid.getChildAt(0).getLeft() + 20, grid.getChildAt(0).getTop() + 30 };
		// The icon rect is read only after this drag on the first item, and that copy is what the
		// final assertion compares against.
		Lectures.drag(grid, 1000, centre);
		Rect icon = convertIcon(grid);

		tapConvert(grid);
		// The positive button confirms; the change of type is polled for rather than read at once.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Lectures.waitFor(() -> board.getItemType(0) == InsertableItem.ItemType.NOTE_BOOK);
		// A note loaded again from its id confirms the notebook flag, beyond the board's item
		// type.
		assertTrue(new Note(note.getId()).isNoteBook());
		Lectures.waitFor(() -> activity.getString(R.string.str_convert_done_msg)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// back to a recording, with 22050 Hz stereo 8-bit chosen in the sound settings
		tapConvert(grid);
		AlertDialog convert = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button opens the sound settings over the convert question.
		convert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(10);
		View sound = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		findText(sound, "22050").performClick();
		findText(sound, "Stereo").performClick();
		findText(sound, "8 bits").performClick();
		// The first button that is not a radio or check box confirms the settings.
		for (Button button : findAll(sound, Button.class)) {
			if (!(button instanceof CompoundButton)) {
				button.performClick();
				break;
			}
		}
		// The choice is stored in the REC_SETTING preferences before the conversion runs.
		assertEquals(22050, activity.getSharedPreferences("REC_SETTING", 0).getInt("SAMPLE_RATE", 0));
		// the convert question comes back
		idle(10);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Lectures.waitFor(() -> board.getItemType(0) == InsertableItem.ItemType.NOTE);
		Note recording = new Note(note.getId());
		assertFalse(recording.isNoteBook());
		// The recording takes the chosen rate, two channels and 8 bits from those preferences.
		assertEquals(22050, recording.getRecordSettingData().getSampleRate());
		assertEquals(2, recording.getRecordSettingData().getChannel());
		assertEquals(8, recording.getRecordSettingData().getBitSamples());
		// the board still draws, with the convert icon where it was
		assertEquals(icon, convertIcon(grid));
		// Drawing into a bitmap of the grid's size must not throw after the item changed type
		// twice.
		grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
	}
}
