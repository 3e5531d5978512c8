/*
 * Exercises the library's file jobs under Robolectric. It writes a PDF from page images and reads
 * it back with PDFBox, and builds a note whose pages take a PDF as their background. It also
 * exports pages into encrypted .lec zip archives, and keeps pen-book and pen-document records in
 * SydaLinDocMngr and BookDataHelper. Each test gets the Application from Lectures.storage() in
 * setUp and writes its scratch files into that app's cache directory. The pen service test sends
 * broadcasts and then drains the main looper, so the receiver has run before anything is asserted.
 */
package tormelor.android.omninoteengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.pengenerations.lib.data.document.DocumentData;
import com.pengenerations.lib.data.document.DocumentInfo;
import com.pengenerations.lib.data.page.PageData;
import com.pengenerations.lib.data.pen.PenInfo;

import com.tormelor.omnilecture_player.Lectures;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tormelor.android.omninoteengine.db.JsonParser;
import tormelor.android.omninoteengine.db.Note;
import tormelor.android.omnipdfengine.PdfDocumentManager;
import tormelor.android.omniutilengine.pg.doc.BookDataHelper;
import tormelor.android.omniutilengine.pg.doc.SydaLinDocMngr;
import tormelor.android.omniutilengine.usb.PenEvent;
import tormelor.android.omniutilengine.usb.PenService;

@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

	/**
	 * Set again before every test, so each test reads its own cache directory and storage.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Lectures.storage();
	}

	/**
	 * Builds two pages from the same 40x60 red bitmap, one 400x600 and one 300x200, through the
	 * PdfDocumentManager singleton in the order create, add, save; every call overwrites the same
	 * two.pdf in the cache.
	 */
	private File pdfOfTwoPages() {
		PdfDocumentManager pdf = PdfDocumentManager.getInstance();
		assertTrue(pdf.createNewEmptyPDF());
		// A solid red image, so any pixel later sampled from a background rendered off these pages
		// should come out red.
		Bitmap red = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		pdf.addNewPageToCreatePDF(400, 600, red);
		pdf.addNewPageToCreatePDF(300, 200, red);
		File file = new File(app.getCacheDir(), "two.pdf");
		pdf.saveAndFinishCreatePDF(file.getAbsolutePath());
		return file;
	}

	@Test
	public void pdfWrittenFromPageImagesReadsBackWithItsPagesAndSizes() throws Exception {
		// Checking page 0's width and page 1's height shows each page keeps its own size rather
		// than the first page's; try-with-resources closes the document.
		try (PDDocument read = PDDocument.load(pdfOfTwoPages())) {
			assertEquals(2, read.getNumberOfPages());
			assertEquals(400f, read.getPage(0).getMediaBox().getWidth(), 0.01f);
			assertEquals(200f, read.getPage(1).getMediaBox().getHeight(), 0.01f);
		}
	}

	@Test
	public void noteBuiltFromPdfHasOnePageEachWithThePdfAsBackground() throws Exception {
		// One note page is made per PDF page, so two pages here, and the centre of page 0's
		// rendered background is the red image.
		Note note = new Note.Builder().setName("from pdf").setWidth(80).setHeight(128)
				.setDefaultBackGroundName(JsonParser.getPackageName() + ":drawable/style_01")
				.setPdfFile(pdfOfTwoPages()).build();
		assertEquals(2, note.size());
		Bitmap background = note.getPage(0).getBackgroundBitmap();
		assertEquals(Color.RED, background.getPixel(background.getWidth() / 2, background.getHeight() / 2));

		// A text file named .pdf: build() still returns without throwing, and the failure is only
		// recorded in buildResult, which callers have to check.
		File notPdf = new File(app.getCacheDir(), "not.pdf");
		Files.write(notPdf.toPath(), "plain text".getBytes());
		Note.Builder builder = new Note.Builder().setName("bad").setWidth(80).setHeight(128)
				.setDefaultBackGroundName(JsonParser.getPackageName() + ":drawable/style_01").setPdfFile(notPdf);
		builder.build();
		assertEquals(JsonParser.FILE_WRITE_ERROR.PDF_ERROR, builder.buildResult);
	}

	@Test
	public void exportedLecHoldsTheChosenPagesAndTheProtectedOneItsSerialAndDate() throws Exception {
		// Saved before exporting, so the note and page files exist to be packed.
		Note note = Lectures.newNote("export");
		note.createLastPage("p1");
		note.createLastPage("p2");
		note.save();

		File lec = new File(app.getCacheDir(), "export.lec");
		// Index 1 exports only the second page: entries under Pages/ start with that page's id,
		// none with page 0's, and a note.dat sits under Notes/.
		assertEquals(JsonParser.FILE_WRITE_ERROR.OK, note.exportPage(lec.getAbsolutePath(), 1));
		ZipFile zip = new ZipFile(lec);
		assertTrue(zip.isEncrypted());
		List<String> names = new ArrayList<String>();
		// getFileHeaders returns an untyped list in this zip4j API, so each header is cast to
		// FileHeader.
		for (Object header : zip.getFileHeaders()) names.add(((FileHeader) header).getFileName());
		// The list of names is the failure message, so a failing run shows which entries the
		// archive actually holds.
		assertTrue(names.toString(), names.stream().anyMatch(n -> n.startsWith("Pages/" + note.getPageIdList().get(1))));
		assertFalse(names.stream().anyMatch(n -> n.startsWith("Pages/" + note.getPageIdList().get(0))));
		assertTrue(names.stream().anyMatch(n -> n.startsWith("Notes/") && n.endsWith("note.dat")));

		File protectedLec = new File(app.getCacheDir(), "protected.lec");
		// A protected export of page 0 that carries a serial and a limit date inside the note.
		note.exportPageWithProtect(protectedLec.getAbsolutePath(), "SERIAL-1", "2030/6/15", 0);
		// Re-initialising JsonParser for the app fixes the folders the archive is extracted into,
		// and the note is then opened from the first entry listed in the default note directory.
		JsonParser.init(app, false);
		ZipFile protectedZip = new ZipFile(protectedLec);
		// The password has to be set before extractAll, or the encrypted entries cannot be read.
		protectedZip.setPassword("OMNIPROT@$@%");
		protectedZip.extractAll(JsonParser.getDefaultFolder().getAbsolutePath());
		Note read = new Note(JsonParser.getDefaultNoteDirectory().listFiles()[0].getName());
		assertTrue(read.checkSerialMatch("SERIAL-1"));
		assertFalse(read.checkSerialMatch("OTHER"));
		// The limit date itself passes and the day after fails, so the limit is inclusive.
		assertTrue(read.checkLimitDate("2030/6/15"));
		assertFalse(read.checkLimitDate("2030/6/16"));
	}

	@Test
	public void penDocumentStoreKeepsDocumentsAndNoteDeleteRemovesItsRecord() throws Exception {
		// The XML describes one book by name, guid, page count and a 64-bit address range from
		// 4096 to 4097.
		SydaLinDocMngr store = SydaLinDocMngr.init(app);
		File xml = new File(app.getCacheDir(), "doc_info.xml");
		Files.write(xml.toPath(), ("<document_info File_Name=\"Workbook\" File_Guid=\"guid-1\" Page_Count=\"2\""
				+ " Start_Address64=\"4096\" Stop_Address64=\"4097\"/>").getBytes());
		// The record is found again by its XML path, which returns the guid, and by address 4097;
		// that is the stop address, so the range includes its end.
		DocumentInfo info = store.updateDocInfo(xml.getAbsolutePath(), false, null);
		assertEquals("Workbook", info.GetDisplayName());
		assertEquals("guid-1", store.isBookExist(xml.getAbsolutePath()));
		assertEquals(info.Idx, store.getDocumentInfo(4097).Idx);
		assertEquals(1, store.getDocumentInfoList().size());
		BookDataHelper books = BookDataHelper.getInstance(app);

		// a book whose pages run past page 107 ("0.0.0.1.107") goes on at pages 0 and 1 of the next
		File crossing = new File(app.getCacheDir(), "crossing.xml");
		// Three pages from 4203 to 8193, with the image names given in page order. Address 8192
		// finds p1 and 8193 finds p2, so the lookup does not just subtract the start: 8192 - 4203
		// would lie far past three pages.
		Files.write(crossing.toPath(), ("<document_info File_Name=\"Crossing\" Page_Count=\"3\" Start_Address64=\"4203\""
				+ " Stop_Address64=\"8193\"><image_info/></document_info>").getBytes());
		DocumentInfo crossed = store.updateDocInfo(crossing.getAbsolutePath(), false, new LinkedList<String>(Arrays.asList("p0", "p1", "p2")));
		assertTrue(books.getDocumentImage(crossed, 8192).File_Path.contains("p1"));
		assertTrue(books.getDocumentImage(crossed, 8193).File_Path.contains("p2"));
		// The crossing book is removed by its start address so that it does not stay in the store
		// for the checks that follow.
		store.deleteDocInfo(4203);

		// a note made with that pen book
		UUID noteId = UUID.randomUUID();
		// The note file is written directly as plain JSON, dbVersion 3, marked isNTB and given the
		// Workbook's range 4096 to 4097. Deleting the note removes that document record and the
		// note's folder.
		JsonParser.getNoteFolder(noteId).mkdirs();
		Files.write(JsonParser.getNoteFile(noteId).toPath(), ("{\"dbVersion\":3,\"isNTB\":true,\"startAddress64\":\"4096\","
				+ "\"stopAddress64\":\"4097\",\"pageList\":[],\"noteInfo\":{\"noteName\":\"pen\",\"pageWidth\":80,"
				+ "\"pageHeight\":128,\"pageResource\":\"style_01\"}}").getBytes());
		new Note(noteId).delete();
		assertNull(store.getDocumentInfo(4096));
		assertFalse(new File(JsonParser.getDefaultNoteDirectory(), noteId.toString()).exists());

		// a pen's documents of pages: deleting one document, then the pen, removes pages, documents and pen
		PenInfo pen = books.getPenInfo(77L, "pen", "", "");
		DocumentData[] docs = new DocumentData[2];
		for (int i = 0; i < docs.length; i++) {
			docs[i] = new DocumentData();
			docs[i].Pen_Info_Idx = pen.Idx;
			docs[i].Document_State = DocumentData.DocumentState.Normal;
			// addDocumentData returns the new row id as a long, narrowed here to the int Idx.
			docs[i].Idx = (int) books.addDocumentData(docs[i]);
			PageData page = new PageData();
			page.State = PageData.PageState.Normal;
			books.addPageData(page, docs[i]);
		}
		// a page written before its document was known moves from its temporary file into it
		PageData written = new PageData();
		written.UserId = "pen";
		written.Address64 = 4096;
		// With true the path is the page's temporary raw file and with false its place in the
		// document; the parent folders are made first so the two bytes can be written there.
		written.File_Path = PageData.getPageRawFilePath(app, docs[0], "pen", 4096, true);
		new File(written.File_Path).getParentFile().mkdirs();
		Files.write(new File(written.File_Path).toPath(), new byte[] { 1, 2 });
		books.doMoveTempPageToDocument(written, docs[0]);
		assertTrue(new File(PageData.getPageRawFilePath(app, docs[0], "pen", 4096, false)).isFile());
		// The second document is deleted alone; then deleting the pen also takes the first
		// document and its pages, leaving a page count of 0.
		books.doDeleteDocumentData(docs[1]);
		assertNull(books.getDocumentData(docs[1].Idx));
		books.doDeletePenInfo(pen);
		assertNull(books.getPenInfo(pen.Idx));
		assertNull(books.getDocumentData(docs[0].Idx));
		assertEquals(0, books.getPageCount(docs[0].Idx));
	}

	@Test
	public void penServiceTurnsBroadcastsIntoPenEventsWithMovesMerged() {
		// Final list and one-slot array, so the anonymous listener can record into them.
		final List<PenEvent> events = new ArrayList<PenEvent>();
		final boolean[] connected = new boolean[1];
		PenService.getInstance().registerReceiver(app, new PenService.OnPenEventListener() {
			public void onPen(PenEvent event) { events.add(event); }
			public void onButtonPressed() {}
			public void onButtonReleased() {}
			public void isConnected(boolean isConnected) { connected[0] = isConnected; }
		});
		// A connect broadcast with CONNECT 1, which should reach isConnected as true.
		app.sendBroadcast(new Intent("TORMELOR_USB_CONNECT_EVENT").putExtra("CONNECT", 1));
		// One down at (10, 10), then three moves, two of them at the same point (20, 25).
		float[][] points = { { 10, 10 }, { 20, 25 }, { 20, 25 }, { 30, 40 } };
		int[] actions = { 0, 2, 2, 2 };
		for (int i = 0; i < points.length; i++) {
			app.sendBroadcast(new Intent("TORMELOR_USB_ACTION_EVENT").putExtra("MAPPED_POINT_X", points[i][0])
					.putExtra("MAPPED_POINT_Y", points[i][1]).putExtra("ACTION", actions[i]).putExtra("TIME", 100L + i));
		}
		// Broadcasts are queued on the main looper; idling it delivers them all before the
		// receiver is unregistered.
		shadowOf(Looper.getMainLooper()).idle();
		PenService.getInstance().unregisterReceiver(app);

		assertTrue(connected[0]);
		// Two events come out: the down at x 10, and a single move at x 30 carrying one history
		// point, so the repeated (20, 25) counts only once.
		assertEquals(2, events.size());
		assertEquals(0, events.get(0).getAction());
		assertEquals(10f, events.get(0).getX(), 0f);
		assertEquals(2, events.get(1).getAction());
		assertEquals(30f, events.get(1).getX(), 0f);
		assertEquals(1, events.get(1).getHistorySize());
	}
}
