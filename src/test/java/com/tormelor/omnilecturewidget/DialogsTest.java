package com.tormelor.omnilecturewidget;

import static com.tormelor.omnilecture_player.Lectures.findAll;
import static com.tormelor.omnilecture_player.Lectures.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.tormelor.omnilecturewidget.dialog.FolderExplorerDialog;
import com.tormelor.omnilecturewidget.dialog.UtilDialog;
import com.tormelor.omnilecturewidget.util.Lib;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	private static int row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (findText((View) list.getAdapter().getItem(i), text) != null) return i;
		}
		return -1;
	}

	private static void click(ListView list, int position) {
		list.performItemClick((View) list.getAdapter().getItem(position), position, position);
	}

	@Test
	public void folderExplorerGoesIntoAFolderAndHandsBackTheChosenOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Lib.initBaseValueForPortrait(activity);
		Lib.init(activity);
		File root = Environment.getExternalStorageDirectory();
		new File(root, "Lectures/2026").mkdirs();

		FolderExplorerDialog dialog = new FolderExplorerDialog(activity, "Folder", false, "", true);
		dialog.setFilter(root.getAbsolutePath(), "");
		dialog.setPopupBtn(FolderExplorerDialog.PopupBtnType.LEFT, "OK");
		final String[] chosen = new String[1];
		dialog.setOnPopupBtnClickListener(button -> chosen[0] = dialog.getSelectedFilePath());
		dialog.show();
		ListView list = findAll(dialog.getWindow().getDecorView(), ListView.class).get(0);

		click(list, row(list, "Lectures"));
		click(list, row(list, "Lectures"));
		click(list, row(list, "2026"));
		findText(dialog.getWindow().getDecorView(), "OK").performClick();
		assertEquals(new File(root, "Lectures/2026").getAbsolutePath(), chosen[0]);
		assertTrue(row(list, "..") >= 0);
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
}
