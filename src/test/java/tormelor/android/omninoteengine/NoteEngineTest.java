/*
 * Tests the note storage engine, with most tests saving a note and opening it again by id so that
 * only what reached the files counts. It covers notes saved as encrypted single-line files, the
 * Board's deletion of entries and how the current page index follows reordering. It also covers a
 * page's drawing image file, the stroke event file and its JSON form, and converting a note
 * between recording and notebook types, including one lowered to dbVersion 2. A DrawPoint test
 * draws a pen dab straight into a bitmap. setUp calls Lectures.storage() before each test.
 */
package tormelor.android.omninoteengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tormelor.omnilecture_player.Lectures;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tormelor.android.omninoteengine.db.Board;
import tormelor.android.omninoteengine.db.JsonParser;
import tormelor.android.omninoteengine.db.Note;
import tormelor.android.omninoteengine.db.OLEventParser;
import tormelor.android.omninoteengine.db.Page;
import tormelor.android.omninoteengine.db.RecordSettingData;
import tormelor.android.omninoteengine.db.infostruct.ActionInfo;
import tormelor.android.omninoteengine.db.infostruct.LineAction;
import tormelor.android.omninoteengine.db.infostruct.LineColor;
import tormelor.android.omninoteengine.db.infostruct.LineVertex;
import tormelor.android.omninoteengine.db.infostruct.OLEvent;
import tormelor.android.omninoteengine.utils.Utils;
import tormelor.android.omniutilengine.penstruct.DrawPoint;

@RunWith(RobolectricTestRunner.class)
public class NoteEngineTest {

	@Before
	public void setUp() {
		Lectures.storage();
	}

	@Test
	public void savedNoteOpensAgainFromItsEncryptedFile() throws Exception {
		Note note = Lectures.newNote("Lecture 1");
		note.createLastPage("p1");
		note.createLastPage("p2");
		note.save();

		File dat = JsonParser.getEncNoteFile(note.getUUID());
		// The encrypted note is one line, and the note's name never appears in it as plain text.
		assertEquals(1, Files.readAllLines(dat.toPath()).size());
		assertFalse(new String(Files.readAllBytes(dat.toPath()), "UTF-8").contains("Lecture 1"));

		// Opening by id reads from the files, so the matching name and page order prove they were
		// saved.
		Note reopened = new Note(note.getId());
		assertEquals("Lecture 1", reopened.getName());
		assertEquals(note.getPageIdList(), reopened.getPageIdList());

		// an empty file reads as nothing
		File empty = new File(dat.getParentFile(), "empty.json");
		assertTrue(empty.createNewFile());
		// parse returns null for a zero-length file rather than throwing.
		assertNull(JsonParser.parse(empty));
	}

	@Test
	public void theBoardDeletesItemsNotOpenedSinceTheStart() throws Exception {
		Lectures.freshBoard();
		Lectures.boardFolder("folder");
		Note note = Lectures.boardNote("note");
		// Calling freshBoard a second time marks a new start, so the folder and note made before
		// it count as not opened since then.
		Lectures.freshBoard();
		Board board = Board.getInstance();
		// Index 1 goes first so that index 0 still names the remaining item whichever way the list
		// shifts; afterwards the board is empty and the note's folder is gone.
		assertEquals(JsonParser.FILE_WRITE_ERROR.OK, board.delete(1));
		assertEquals(JsonParser.FILE_WRITE_ERROR.OK, board.delete(0));
		assertEquals(0, board.size());
		assertFalse(new File(JsonParser.getDefaultNoteDirectory(), note.getId()).exists());
	}

	@Test
	public void theCurrentPageFollowsAMoveAndANewLastPage() throws Exception {
		Note note = Lectures.newNote("pages");
		for (int i = 0; i < 3; i++) note.createLastPage("p" + i);
		String first = note.getPageIdList().get(0);
		note.moveToPage(0);
		// Page 0 is current. Moving it to position 3 of three pages puts it last and returns its
		// new index 2, and the current index follows it there.
		assertEquals(2, note.movePagePosition(0, 3));
		assertEquals(2, note.getPageIndex());
		assertEquals(first, note.getPageIdList().get(note.getPageIndex()));
		note.moveToPage(0);
		// A new last page becomes current, at index 3 of four.
		Page last = note.createLastPage("p3");
		assertEquals(3, note.getPageIndex());
		assertEquals(last.getId(), note.getPageIdList().get(note.getPageIndex()));
	}

	@Test
	public void pageDrawingSavedAsDatReadsBackThroughUtils() throws Exception {
		Note note = Lectures.newNote("draw");
		Page page = note.createLastPage("p1");
		// One red pixel at (10, 20) on a transparent 80x128 image; page.save() writes it as
		// drawImage.dat in the page's image folder.
		Bitmap drawing = Bitmap.createBitmap(80, 128, Bitmap.Config.ARGB_8888);
		drawing.setPixel(10, 20, Color.RED);
		page.updateDrawBitmap(drawing);
		page.save();

		File dat = new File(JsonParser.getImageFolder(page.getUUID()), "drawImage.dat");
		Bitmap read = Utils.getImageFromFile(dat, null);
		assertEquals(Color.RED, read.getPixel(10, 20));
		assertEquals(0, read.getPixel(11, 20));
		// Its neighbour reads 0, so only the drawn pixel changed, and the decoded bitmap is
		// mutable so it can be drawn on again.
		assertTrue(read.isMutable());
	}

	@Test
	public void strokesAndAllClearSavedReadBackWithTheirVerticesAndTimes() throws Exception {
		Note note = Lectures.newNote("events");
		Page page = note.createLastPage("p1");
		// A two-vertex stroke at times 100 and 250, held by an event spanning the same 100 to 250.
		LineAction line = new LineAction.LineActionBuilder().setPenType(100).setPenSize(0.5f)
				.setLineColor(new LineColor(255, 255, 0, 0))
				.addVertex(new LineVertex(1.5f, 2.5f, 100)).addVertex(new LineVertex(3f, 4f, 250)).build();
		page.addEvent(new OLEvent(100, 250, line));
		LineAction clear = new LineAction.LineActionBuilder().setPenType(100).setPenSize(0.5f)
				.setLineColor(new LineColor(255, 0, 0, 0)).addVertex(new LineVertex(0, 0, 300)).build();
		// An all-clear event at 300, its LineAction wrapped under the ACTION_ALL_CLEAR name.
		page.addEvent(new OLEvent(300, 300, ActionInfo.createFromValue(LineAction.ACTION_ALL_CLEAR, clear)));
		page.saveEvent();

		// saveEvent writes the event file, and the parser returns the events in the order they
		// were added.
		LinkedList<OLEvent> events = OLEventParser.parse(JsonParser.getEventFile(page.getUUID()));
		assertEquals(2, events.size());
		LineAction readLine = (LineAction) events.get(0).getActionInfo();
		assertEquals(LineAction.ACTION_NAME, readLine.getActionName());
		assertEquals(Color.RED, readLine.getColor());
		// getNext walks a cursor over the vertices: the first call gives (1.5, 2.5), the second
		// gives (3, 4) at time 250.
		LineVertex second = readLine.getNext();
		second = readLine.getNext();
		assertEquals(3f, second.getX(), 0f);
		assertEquals(250, second.getTime());
		// pullTime(100) gives the vertex 100 earlier: 250 - 100 = 150.
		assertEquals(150, second.pullTime(100).getTime());
		assertEquals(LineAction.ACTION_ALL_CLEAR, events.get(1).getActionInfo().getActionName());
		// the JSON form reads back too
		for (OLEvent event : events) {
			// Each event is rebuilt from its JSON object and keeps its action name.
			ActionInfo copy = new OLEvent(event.getObject()).getActionInfo();
			assertEquals(event.getActionInfo().getActionName(), copy.getActionName());
		}
	}

	@Test
	public void recordingNoteConvertsToNotebookAndBackWithTheChosenSound() throws Exception {
		Note note = Lectures.newNote("convert");
		note.createLastPage("p1");
		note.save();
		// Converting the saved note to a notebook marks both the note and its page, and the page
		// JSON loses pageRecordInfo.
		note.convertToNtbType(null);
		Note read = new Note(note.getId());
		assertTrue(read.isNoteBook());
		assertTrue(read.getPage(0).isNoteBook());

		assertFalse(read.getPage(0).getObject().has("pageRecordInfo"));

		// Converting back keeps the given sample rate 22050 and channel 2, as read from the
		// reopened note.
		read.convertToRecordType(new RecordSettingData(22050, (short) 2, (short) 16), null);
		read = new Note(note.getId());
		assertFalse(read.isNoteBook());
		assertFalse(read.getPage(0).isNoteBook());
		assertEquals(22050, read.getRecordSettingData().getSampleRate());
		assertEquals(2, read.getRecordSettingData().getChannel());

		// a note of version 2, which has no notebook flag, is a notebook after its conversion too
		File pageFile = JsonParser.getPageFile(read.getPage(0).getUUID());
		JSONObject page = (JSONObject) JsonParser.parse(pageFile);
		// Each .dat image gets a PNG copy with the same base name beside it before the page and
		// note files are marked dbVersion 2.
		for (File dat : JsonParser.getImageFolder(read.getPage(0).getUUID()).listFiles()) {
			try (java.io.FileOutputStream png = new java.io.FileOutputStream(dat.getPath().replace(".dat", ".png"))) {
				Utils.getImageFromFile(dat, null).compress(Bitmap.CompressFormat.PNG, 100, png);
			}
		}
		Files.write(pageFile.toPath(), page.put("dbVersion", 2).toString().getBytes());
		JSONObject old = (JSONObject) JsonParser.parse(JsonParser.getEncNoteFile(note.getUUID()));
		// The note is decrypted from its encrypted file and written back as plain JSON with
		// version 2.
		Files.write(JsonParser.getNoteFile(note.getUUID()).toPath(), old.put("dbVersion", 2).toString().getBytes());
		new Note(note.getId()).convertToNtbType(null);
		read = new Note(note.getId());
		assertTrue(read.isNoteBook());
		assertTrue(read.getPage(0).isNoteBook());
	}

	@Test
	public void penPointDrawsIntoTheBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		// A dab at (20, 20) in blue covers its centre but not the corner point (2, 2).
		new DrawPoint(20, 20, 5, 1, 0, DrawPoint.AlphaRateState.PRESSURE).drawPoint(bitmap, Color.BLUE);
		assertEquals(Color.BLUE, bitmap.getPixel(20, 20));
		assertNotEquals(Color.BLUE, bitmap.getPixel(2, 2));

		// through a quarter turn the dab keeps its size
		Bitmap turned = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		android.graphics.Matrix quarter = new android.graphics.Matrix();
		// A 90 degree rotation about the dab's own centre, so the centre stays at (20, 20); the
		// point 3 below it is still covered.
		quarter.setRotate(90, 20, 20);
		android.graphics.Paint paint = new android.graphics.Paint();
		paint.setColor(Color.BLUE);
		new DrawPoint(20, 20, 5, 1, 0, DrawPoint.AlphaRateState.PRESSURE).drawPoint(new android.graphics.Canvas(turned), quarter, paint);
		assertEquals(Color.BLUE, turned.getPixel(20, 23));
	}
}
