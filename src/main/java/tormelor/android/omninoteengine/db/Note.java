/*
 * Holds one stored note: its ordered page ids, a lazily filled cache of loaded pages, recording
 * settings, serial and limit-date protection, and an optional SydaLin address range. The
 * constructors read the note from its plain or encrypted JSON file, and save() writes the whole
 * state back as encrypted JSON. A ListIterator cursor, together with pageMoveOrientation and
 * currentPageIndex, tracks the current page; every navigation, insert, remove and move method
 * re-aligns or rebuilds that cursor. Export copies chosen pages into a temporary folder and zips
 * it with encryption. Builder makes new notes, optionally filled with pages rendered from a PDF.
 */
package tormelor.android.omninoteengine.db;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.UUID;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import tormelor.android.omninoteengine.Version;
import tormelor.android.omninoteengine.db.JsonParser.FILE_WRITE_ERROR;
import tormelor.android.omninoteengine.utils.Utils;
import tormelor.android.omnipdfengine.PdfDocumentManager;
import tormelor.android.omnipdfengine.PdfException;
import tormelor.android.omniutilengine.pg.doc.SydaLinDocMngr;
import tormelor.android.omniutilengine.utils.StaticObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Note implements Jsonable {

    /**
     * Process-wide note slot, read and written only through setNote and getNote; nothing else in
     * this class assigns it.
     */
    private static Note mNote = null;

    public static void setNote(Note note) {
        mNote = note;
    }

    public static Note getNote() {
        return mNote;
    }

    /**
     * Recording defaults, used when no RecordSettingData is given or when the stored note is a
     * notebook or has dbVersion 1; they are persisted only for dbVersion above 1 on non-notebooks.
     */
    private int sampleRate = 8000;
    private short channel = 1; // 1: Mono, 2:Stereo
    private short bitSamples = 16;

    /**
     * An empty string means no serial or no limit; hasSerial and hasLimitDate test the length, and
     * save() writes the serial keys only when masterSerial is non-empty.
     */
    private String masterSerial = "";
    private String clientSerial = "";
    private String limitDate = "";
    private boolean isNTB = false;

    /**
     * Names the note's folder and file through JsonParser; renewalNote replaces it with a new
     * random UUID.
     */
    private UUID noteId;
    private int dbVersion;
    private NoteInfo noteInfo;

    /**
     * pageIdList is the page order and is what gets saved; pageTable caches Page objects by id and
     * is filled lazily by getPageById, so it may hold fewer entries than the list.
     */
    private LinkedList<String> pageIdList;
    private Hashtable<String, Page> pageTable;

    /**
     * Sentinel -999 for both means no SydaLin range; the constructor treats any negative address
     * as not SydaLin.
     */
    private long pgStart64 = -999;
    private long pgStop64 = -999;

    /**
     * With POSITION_FORWARD the last cursor step was next(), so the current page sits just before
     * the cursor; with POSITION_BACKWARD it sits just after. 0 means nothing has been returned
     * yet. Methods that change direction first step once to undo this offset.
     */
    private ListIterator<String> pageIterator;
    private int pageMoveOrientation = 0;
    private int currentPageIndex = -1;

    private static final int POSITION_BACKWARD = -1;
    private static final int POSITION_FORWARD = 1;

    private boolean isSydaLinContext = false;

    public void setName(String name) {
	noteInfo.setNoteName(name);
    }

    public String getName() {
	return noteInfo.getNoteName();
    }

    /**
     * Builds a new object from the current fields on each call, so changing the returned value
     * does not change the note.
     */
    public RecordSettingData getRecordSettingData() {
	return new RecordSettingData(sampleRate, channel, bitSamples);
    }

    public String getId() {
	return noteId.toString();
    }

    public UUID getUUID() {
	return noteId;
    }

    /**
     * Changes memory only; save() must follow for the serial to reach the note file.
     */
    public void setSerialNo(String serialNo, boolean isMaster) {
	if (isMaster) {
	    masterSerial = serialNo;
	} else {
	    clientSerial = serialNo;
	}
    }

    public String getSerialNo(boolean isMaster) {
	return (isMaster)?(masterSerial):(clientSerial);
    }

    public void setLimitDate(String limitDate) {
	this.limitDate = limitDate;
    }

    public String getLimitDate() {
	return limitDate;
    }

    public boolean isNoteBook() {
	return isNTB;
    }

    public void setAsNoteBook(boolean isNTB) {
	this.isNTB = isNTB;
    }

    public LinkedList<String> getPageIdList() {
	return pageIdList;
    }

    public long getSydaLinStartAddress64() {
	return pgStart64;
    }

    public long getSydaLinStopAddress64() {
	return pgStop64;
    }

    public boolean isSydaLinContentBook() {
	return isSydaLinContext;
    }

    /**
     * Clears the range in memory; because isSydaLinContext becomes false, the next save() writes
     * no address keys.
     */
    public void removeSydaLinData() {
	pgStart64 = -999L;
	pgStop64 = -999L;
	isSydaLinContext = false;
    }

    /**
     * Removes the SydaLin record, which is keyed by the start address, then the note folder and
     * every page folder, and empties both collections.
     */
    public void delete() {
	// The SydaLin record is removed by pgStart64, so this must run before anything resets the
	// addresses.
	if(isSydaLinContext) {
	    SydaLinDocMngr.getInstance().deleteDocInfo(pgStart64);
	}
	File noteFolder = JsonParser.getNoteFolder(noteId);
	JsonParser.deleteFile(noteFolder);

	// Page folders are found by id, so the list must be walked before it is cleared below.
	for(String pageID : pageIdList) {
	    File pageFolder = JsonParser.getPageFolder(UUID.fromString(pageID));
	    JsonParser.deleteFile(pageFolder);
	}
	pageIdList.clear();
	pageTable.clear();
    }

    /**
     * Gives every page folder and, unless this is a SydaLin book, the note folder a new UUID by
     * renaming it, then saves under the new id. Returns the note id afterwards.
     */
    public String renewalNote(String newNoteName, boolean isNtb, RecordSettingData recordSettingData) throws JSONException, IOException {
	// Each page folder under the default page directory is renamed to a fresh UUID, and the id is
	// replaced in place, so page order is kept.
	int length = pageIdList.size();
	for (int i = 0; i < length; i++) {
	    String oldPageUuid = pageIdList.get(i);
	    String uuid = UUID.randomUUID().toString();

	    File oldFile = new File(JsonParser.getDefaultPageDirectory(), oldPageUuid);
	    File newFile = new File(JsonParser.getDefaultPageDirectory(), uuid);
	    oldFile.renameTo(newFile);
	    pageIdList.set(i, uuid);
	}

	String oldNoteUuid = noteId.toString();
	// A SydaLin book keeps its note id and folder; only the page ids change.
	if(!isSydaLinContext) {
	    File oldNoteFile = new File(JsonParser.getDefaultNoteDirectory(), oldNoteUuid);
	    noteId = UUID.randomUUID();
	    File newNoteFile = new File(JsonParser.getDefaultNoteDirectory(), noteId.toString());
	    oldNoteFile.renameTo(newNoteFile);
	}

	// Only a notebook-to-recording change is applied. For example, isNTB true with isNtb false
	// converts the pages, while isNTB false with isNtb true leaves the type unchanged.
	if (isNTB!= isNtb && isNtb == false) {
	    //from ntb to non-ntb
	    isNTB = isNtb;
	    if (recordSettingData != null) {
		this.sampleRate = recordSettingData.getSampleRate();
		this.channel = recordSettingData.getChannel();
		this.bitSamples = recordSettingData.getBitSamples();
	    } else {
		this.sampleRate = 8000;
		this.channel = 1; // 1: Mono, 2:Stereo
		this.bitSamples = 16;
	    }

	    // Pages are converted without progress reports, and before save(), so the saved note file
	    // already carries the new type.
	    convertAllPagesToRecordType(null);
	}

	setName(newNoteName);

	save();

	return noteId.toString();
    }

    ////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////
    public Note(UUID noteId) throws JSONException {
	// The plain JSON file is preferred when it exists; otherwise the encrypted file is parsed. If
	// parsing yields null, noteInfo, pageIdList and pageTable stay null. This constructor never
	// builds pageIterator, so initIterator or moveToPage must run before navigating.
	this.noteId = noteId;

	JSONObject obj = null;

	File noteFile = JsonParser.getNoteFile(noteId);
	if(noteFile.exists()) {
	    obj = (JSONObject) JsonParser.parse(noteFile);
	} else {
	    obj = (JSONObject) JsonParser.parse(JsonParser.getEncNoteFile(noteId));
	}

	if (obj != null) {
	    // DB_VERSION, NOTE_INFO and PAGE_LIST are required, and a missing one throws
	    // JSONException; IS_NTB, the serial keys and the address keys are optional.
	    dbVersion = obj.getInt(Name.DB_VERSION);

	    if (obj.has(Name.IS_NTB)) {
		isNTB = obj.getBoolean(Name.IS_NTB);
	    } else {
		isNTB = false;
	    }

	    if(obj.has(Name.START_ADDRESS_64)) {
		// Addresses are stored as strings; the stop key must be present whenever the start key is,
		// and non-numeric text throws NumberFormatException.
		pgStart64 = Long.parseLong(obj.getString(Name.START_ADDRESS_64));
		pgStop64 = Long.parseLong(obj.getString(Name.STOP_ADDRESS_64));
	    }

	    noteInfo = new NoteInfo(obj.getJSONObject(Name.NOTE_INFO));
	    pageIdList = new LinkedList<String>();
	    pageTable = new Hashtable<String, Page>();

	    JSONArray pageArray = obj.getJSONArray(Name.PAGE_LIST);
	    int length = pageArray.length();
	    for (int i = 0; i < length; i++) {
		String uuid = pageArray.getString(i);
		pageIdList.add(uuid);
	    }

	    // Mirrors save(), which writes these three keys only for dbVersion above 1 on
	    // non-notebooks.
	    if (dbVersion > 1 && isNTB==false) {
		this.sampleRate = obj.getInt(Name.SAMPLE_RATE);
		this.channel = (short) obj.getInt(Name.CHANNEL);
		this.bitSamples = (short) obj.getInt(Name.BITS_PER_SAMPLE);
	    } else {
		this.sampleRate = 8000;
		this.channel = 1; // 1: Mono, 2:Stereo
		this.bitSamples = 16;
	    }

	    // save() writes master serial, client serial and limit date together, so the presence of
	    // the master key implies the other two.
	    if (obj.has(Name.MASTER_SERIAL)) {
		masterSerial = obj.getString(Name.MASTER_SERIAL);
		clientSerial = obj.getString(Name.CLIENT_SERIAL);
		limitDate = obj.getString(Name.LIMIT_DATE);
	    } else {
		masterSerial = "";
		clientSerial = "";
		limitDate = "";
	    }

	    // -999 marks no SydaLin range; either address below zero means this is not a SydaLin book.
	    if (pgStart64 < 0 || pgStop64 < 0) {

		isSydaLinContext = false;

	    } else {
		isSydaLinContext = true;
	    }
	}
    }

    /**
     * A malformed id string makes UUID.fromString throw IllegalArgumentException before any file
     * is read.
     */
    public Note(String noteId) throws JSONException {
	this(UUID.fromString(noteId));
    }

    /**
     * Creates an in-memory note with a random id; nothing is written to disk until save().
     */
    public Note(NoteInfo noteInfo, RecordSettingData recordSettingData,
	    boolean isNTB) {

	if(recordSettingData != null) {
	    this.sampleRate = recordSettingData.getSampleRate();
	    this.channel = recordSettingData.getChannel();
	    this.bitSamples = recordSettingData.getBitSamples();
	} else {
	    this.sampleRate = 8000;
	    this.channel = 1; // 1: Mono, 2:Stereo
	    this.bitSamples = 16;
	}
	// New notes use dbVersion 3, which is what saves IS_NTB and the SydaLin addresses.
	this.dbVersion = Version.omniNoteDbVersion;
	this.noteInfo = noteInfo;
	this.noteId = UUID.randomUUID();
	this.pageIdList = new LinkedList<String>();
	this.pageTable = new Hashtable<String, Page>();
	this.isNTB = isNTB;
	isSydaLinContext = false;
	initIterator();
    }


    ////////////////////////////////////////////////////////////////////
    // Save JSON File
    ////////////////////////////////////////////////////////////////////
    @SuppressLint("NewApi")
    public void save() throws IOException {

	// The constructor reads the plain file before the encrypted one, so a leftover plain file
	// would hide the content written here; deleting it makes the encrypted file the one that
	// loads.
	File noteFile = JsonParser.getNoteFile(noteId);
	if(noteFile.exists()) {
	    noteFile.delete();
	}

	noteFile = JsonParser.getEncNoteFile(noteId);

	// Opening the FileWriter truncates the encrypted file at once, before the JSON is built.
	FileWriter noteFileWriter = new FileWriter(noteFile);
	StringWriter noteStringWriter = new StringWriter();

	JsonWriter noteJsonWriter = new JsonWriter(noteStringWriter);

	noteJsonWriter.flush();

	noteJsonWriter.beginObject();

	noteJsonWriter.name(Name.DB_VERSION).value(dbVersion);
	if (dbVersion > 1 && isNTB == false) {
	    noteJsonWriter.name(Name.SAMPLE_RATE).value(sampleRate);
	    noteJsonWriter.name(Name.CHANNEL).value(channel);
	    noteJsonWriter.name(Name.BITS_PER_SAMPLE).value(bitSamples);
	}
	// Client serial and limit date are written only alongside a master serial; a null or empty
	// limit date is written as "" so the constructor's getString still finds the key.
	if(masterSerial != null && masterSerial.length()>0) {
	    noteJsonWriter.name(Name.MASTER_SERIAL).value(masterSerial);
	    noteJsonWriter.name(Name.CLIENT_SERIAL).value(clientSerial);

	    if(limitDate != null && limitDate.length()>0) {
		noteJsonWriter.name(Name.LIMIT_DATE).value(limitDate);
	    } else {
		noteJsonWriter.name(Name.LIMIT_DATE).value("");
	    }
	}

	// A notebook converted from an older version writes its flag too, or it reloads as a recording.
	if (dbVersion >= 3 || isNTB) {
	    noteJsonWriter.name(Name.IS_NTB).value(isNTB);

	    // Addresses are written only when both are above zero; after removeSydaLinData the flag is
	    // false, so the -999 sentinel never reaches the file.
	    if(isSydaLinContext) {
		if(pgStart64 > 0 && pgStop64 > 0) {
		    noteJsonWriter.name(Name.START_ADDRESS_64).value(String.valueOf(pgStart64));
		    noteJsonWriter.name(Name.STOP_ADDRESS_64).value(String.valueOf(pgStop64));
		}
	    }
	}

	noteJsonWriter.name(Name.PAGE_LIST);
	noteJsonWriter.beginArray();
	for (String pageId : pageIdList) {
	    noteJsonWriter.value(pageId);
	}
	noteJsonWriter.endArray();

	noteJsonWriter.name(Name.NOTE_INFO);
	noteInfo.save(noteJsonWriter);

	noteJsonWriter.endObject();

	noteJsonWriter.flush();
	noteJsonWriter.close();

	String encStr;
	try {
	    // The whole JSON text is encrypted by Utils.encrypt and written as one string; any failure
	    // closes the writer and is rethrown as IOException.
	    encStr = Utils.encrypt(noteStringWriter.toString());
	    BufferedWriter bw = new BufferedWriter(noteFileWriter);
	    bw.write(encStr);
	    bw.flush();
	    bw.close();
	} catch (Exception e) {
	    e.printStackTrace();
	    // The caller learns that the note was not stored.
	    noteFileWriter.close();
	    throw e instanceof IOException ? (IOException) e : new IOException(e);
	}
	noteStringWriter.close();
	noteFileWriter.close();
    }

    /**
     * Ignores the given writer and writes this note's own encrypted file.
     */
    @Deprecated
    @Override
    public void save(JsonWriter jsonWriter) throws IOException {
	save();
    }

    /**
     * Unlike save(), this object leaves out serials, limit date and SydaLin addresses.
     */
    @Override
    public JSONObject getObject() throws JSONException {

	JSONArray pageArray = new JSONArray();
	for (String pageId : pageIdList) {
	    pageArray.put(pageId);
	}

	JSONObject ret;

	// The recording keys follow the same dbVersion-and-notebook test as save(), but IS_NTB is
	// always put here, while save() writes it only for dbVersion 3 and up or for notebooks.
	if (dbVersion > 1 && isNTB==false) {
	    ret = new JSONObject().put(Name.DB_VERSION, dbVersion)
		    .put(Name.SAMPLE_RATE, sampleRate)
		    .put(Name.CHANNEL, channel)
		    .put(Name.BITS_PER_SAMPLE, bitSamples)
		    .put(Name.IS_NTB, isNTB)
		    .put(Name.NOTE_INFO, noteInfo.getObject())
		    .put(Name.PAGE_LIST, pageArray);
	} else {
	    ret = new JSONObject().put(Name.DB_VERSION, dbVersion)
		    .put(Name.IS_NTB, isNTB)
		    .put(Name.NOTE_INFO, noteInfo.getObject())
		    .put(Name.PAGE_LIST, pageArray);
	}

	return ret;
    }

    /**
     * JSON keys shared by the constructor, save() and getObject(); changing a value stops existing
     * files from yielding that field.
     */
    public class Name {
	public static final String DB_VERSION = "dbVersion";
	public static final String SAMPLE_RATE = "sampleRate";
	public static final String CHANNEL = "channel";
	public static final String BITS_PER_SAMPLE = "bitSamples";
	public static final String IS_NTB = "isNTB";

	public static final String NOTE_INFO = "noteInfo";
	public static final String PAGE_LIST = "pageList";

	public static final String MASTER_SERIAL = "MS";
	public static final String CLIENT_SERIAL = "CS";
	public static final String LIMIT_DATE = "L_DATE";

	public static final String START_ADDRESS_64 = "startAddress64";
	public static final String STOP_ADDRESS_64 = "stopAddress64";
    }

    /**
     * A null setting falls back to 8000 Hz, mono, 16 bits; each page is converted and then the
     * note file is saved with the new type.
     */
    public void convertToRecordType(RecordSettingData recordSettingData,
	    Handler progressHandler) throws IOException {
	this.isNTB = false;
	if (recordSettingData != null) {
	    this.sampleRate = recordSettingData.getSampleRate();
	    this.channel = recordSettingData.getChannel();
	    this.bitSamples = recordSettingData.getBitSamples();
	} else {
	    this.sampleRate = 8000;
	    this.channel = 1; // 1: Mono, 2:Stereo
	    this.bitSamples = 16;
	}

	convertAllPagesToRecordType(progressHandler);
	save();
    }

    /**
     * The recording fields stay in memory but are not saved, because save() omits them for
     * notebooks.
     */
    public void convertToNtbType(Handler progressHandler) throws IOException {
	this.isNTB = true;
	convertAllPagesToNtbType(progressHandler);
	save();
    }

    private void convertAllPagesToRecordType(Handler progressHandler)
	    throws IOException {
	// getPage loads any uncached page from disk and adds it to pageTable, so every page ends up
	// cached.
	int length = pageIdList.size();
	for (int i = 0; i < length; i++) {
	    Page page = getPage(i);
	    page.convertToRecordType();

	    if (progressHandler != null) {
		Message msg = progressHandler.obtainMessage();
		Bundle b = new Bundle();
		// Progress is kept in tenths of a percent: with 3 pages, i=0 gives 333 and "33.3", and the
		// last page gives 1000 and "100.0". With no pages the loop never runs, so there is no
		// division by zero.
		int per = (((i + 1) * 1000) / length);
		b.putString("PerStr", "" + (per / 10) + "."
			+ (per % 10));
		msg.setData(b);
		progressHandler.sendMessage(msg);
	    }
	}
    }

    private void convertAllPagesToNtbType(Handler progressHandler)
	    throws IOException {

	int length = pageIdList.size();
	for (int i = 0; i < length; i++) {
	    Page page = getPage(i);
	    page.convertToNtbType();

	    if (progressHandler != null) {
		Message msg = progressHandler.obtainMessage();
		Bundle b = new Bundle();
		int per = (((i + 1) * 1000) / length);
		b.putString("PerStr", "" + (per / 10) + "."
			+ (per % 10));
		msg.setData(b);
		progressHandler.sendMessage(msg);
	    }
	}
    }

    /**
     * pageNum holds page indexes; passing none exports a note with an empty page list.
     */
    public JsonParser.FILE_WRITE_ERROR exportPage(String path, int... pageNum) {
	File file = new File(path);
	return exportPage(file, false, null, null, pageNum);
    }

    public JsonParser.FILE_WRITE_ERROR exportPageWithProtect(String path, String masterSerial, String limitDate, int... pageNum) {
	File file = new File(path);
	return exportPage(file, true, masterSerial, limitDate, pageNum);
    }

    /**
     * Builds Notes and Pages folders in a temporary tree, copies the chosen page folders, saves a
     * new note that lists those pages, copies its folder, and zips both subfolders with
     * encryption. Each failure path deletes the temporary tree and returns an error code instead
     * of throwing.
     */
    public JsonParser.FILE_WRITE_ERROR exportPage(File file, boolean protect, String masterSerial, String limitDate, int... pageNum) {

	// The temporary tree is wiped first so that files left from an earlier export cannot end up in
	// the zip.
	File tempLecFolder = JsonParser.getTempLecDirectory();
	if(tempLecFolder.exists()) {
	    JsonParser.deleteFile(tempLecFolder);
	}
	tempLecFolder.mkdir();

	File lecNoteFolder = new File(tempLecFolder, "Notes");
	lecNoteFolder.mkdir();

	File lecPageFolder = new File(tempLecFolder, "Pages");
	lecPageFolder.mkdir();

	// create note
	Note exportNote = new Note(this.noteInfo, new RecordSettingData(
		this.sampleRate, this.channel, this.bitSamples), this.isNTB);

	// copy page files
	String[] pageIds = new String[pageNum.length];
	for (int i = 0; i < pageNum.length; i++) {
	    // Indexes are used directly, so an out-of-range index throws IndexOutOfBoundsException
	    // rather than returning an error code, and a repeated index lists the same page id twice.
	    pageIds[i] = this.pageIdList.get(pageNum[i]);
	    exportNote.pageIdList.add(pageIds[i]);
	    File tempPageFolder = JsonParser.getPageFolder(UUID
		    .fromString(pageIds[i]));
	    try {
		Utils.copyFile(tempPageFolder, new File(lecPageFolder,
			tempPageFolder.getName()));
	    } catch (FileNotFoundException e) {
		JsonParser.deleteFile(tempLecFolder);
		return JsonParser.FILE_WRITE_ERROR.FILE_NOT_FOUND;
	    } catch (IOException e) {
		JsonParser.deleteFile(tempLecFolder);
		return JsonParser.FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
	    }
	}

	// Protection marks only the exported note; this note's serials are unchanged. A null limit
	// date leaves the export's limit empty.
	if(protect==true) {
	    exportNote.setSerialNo(masterSerial, true);
	    if(limitDate != null) {
		exportNote.setLimitDate(limitDate);
	    }
	}

	// exportNote.save() writes into the live note directory under the export note's new id; that
	// folder is copied into the temporary tree and then deleted, so the export note never remains
	// among the stored notes.
	File noteFolder = JsonParser.getNoteFolder(exportNote.getUUID());
	try {
	    // This note's pg_cal_data.dat, when present, goes into the export note's folder so that it
	    // is included in the zip.
	    File calDataFile = new File(JsonParser.getNoteFolder(this.noteId), "pg_cal_data.dat");
	    if(calDataFile.exists()) {
		Utils.copyFile(calDataFile, new File(noteFolder, "pg_cal_data.dat"));
	    }
	    exportNote.save();
	} catch (IOException e) {
	    JsonParser.deleteFile(noteFolder);
	    JsonParser.deleteFile(tempLecFolder);
	    return JsonParser.FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
	}

	try {
	    Utils.copyFile(noteFolder, new File(lecNoteFolder,
		    noteFolder.getName()));
	} catch (FileNotFoundException e) {
	    JsonParser.deleteFile(noteFolder);
	    JsonParser.deleteFile(tempLecFolder);
	    return JsonParser.FILE_WRITE_ERROR.FILE_NOT_FOUND;
	} catch (IOException e) {
	    JsonParser.deleteFile(noteFolder);
	    JsonParser.deleteFile(tempLecFolder);
	    return JsonParser.FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
	}
	JsonParser.deleteFile(noteFolder);

	// Both zip paths use deflate at the highest level with standard zip encryption; only the
	// password depends on protect.
	ZipParameters zparam = new ZipParameters();
	zparam.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
	zparam.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);
	zparam.setEncryptFiles(true);
	zparam.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);

	if(protect==true) {
	    zparam.setPassword("OMNIPROT@$@%");
	} else {
	    zparam.setPassword("forui2425");
	}

	try {
	    ZipFile zfile = new ZipFile(file);
	    zfile.addFolder(lecNoteFolder, zparam);
	    zfile.addFolder(lecPageFolder, zparam);
	} catch (ZipException e) {
	    // On a zip failure the partly written output file is removed along with the temporary
	    // tree.
	    JsonParser.deleteFile(file);
	    JsonParser.deleteFile(tempLecFolder);
	    return JsonParser.FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
	}

	JsonParser.deleteFile(tempLecFolder);

	return JsonParser.FILE_WRITE_ERROR.OK;
    }

    /**
     * The client serial is saved into this note's encrypted file, and then the entire default note
     * directory is zipped, not only this note. A failed save makes the result false, but the zip
     * is still attempted.
     */
    public boolean exportWithClientSerial(File file, String clientSerial) {
	boolean ret = true;

	setSerialNo(clientSerial, false);//set client serial
	try {
	    save();// must be save for writing client serial
	} catch (IOException e1) {
	    e1.printStackTrace();
	    ret = false;
	}

	ZipParameters zparam = new ZipParameters();
	zparam.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
	zparam.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);
	zparam.setEncryptFiles(true);
	zparam.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
	zparam.setPassword("OMNIPROT@$@%");
	try {
	    ZipFile zfile = new ZipFile(file);
	    zfile.addFolder(JsonParser.getDefaultNoteDirectory(), zparam);
	} catch (ZipException e) {
	    e.printStackTrace();
	    return false;
	}

	return ret;
    }

    public boolean checkSerialMatch(String serial) {
	boolean ret = false;

	// && binds tighter than ||, so a match needs a non-empty serial of the same kind that is equal
	// to the argument. An empty argument never matches, since hasSerial requires at least one
	// character.
	if (hasSerial(true) && masterSerial.equals(serial)
		|| hasSerial(false) && clientSerial.equals(serial)) {
	    ret = true;
	}

	return ret;
    }

    public boolean hasSerial(boolean isMaster) {
	boolean ret = true;
	if (isMaster) {
	    if (masterSerial == null || masterSerial.length() < 1) {
		ret = false;
	    }
	} else {
	    if (clientSerial == null || clientSerial.length() < 1) {
		ret = false;
	    }
	}
	return ret;
    }

    public boolean hasLimitDate() {
	if (limitDate == null || limitDate.length() < 1) {
	    return false;
	} else {
	    return true;
	}
    }

    /**
     * Both dates are year/month/day numbers split on "/"; the result is true up to and including
     * the limit day, so the same day passes and the next day fails. No limit always passes, and
     * malformed text throws from split indexing or Integer.parseInt.
     */
    public boolean checkLimitDate(String currentDate) {
	boolean ret = false;

	if (hasLimitDate()) {
	    String[] curDate = currentDate.split("/");
	    int curYear = Integer.parseInt(curDate[0]);
	    int curMonth = Integer.parseInt(curDate[1]);
	    int curDay = Integer.parseInt(curDate[2]);

	    String[] lmtDate = limitDate.split("/");
	    int lmtYear = Integer.parseInt(lmtDate[0]);
	    int lmtMonth = Integer.parseInt(lmtDate[1]);
	    int lmtDay = Integer.parseInt(lmtDate[2]);

	    if (curYear < lmtYear || (curYear == lmtYear && curMonth < lmtMonth)
		    || (curYear == lmtYear && curMonth == lmtMonth
		    && curDay <= lmtDay)) {
		ret = true;
	    }
	} else {
	    ret = true;
	}

	return ret;
    }

    ////////////////////////////////////////////////////////////////////
    // PDF Document
    ////////////////////////////////////////////////////////////////////
    private FILE_WRITE_ERROR createPdfPages(File pdfFile,
	    Handler progressHandler) {
	PdfDocumentManager pdfMng = PdfDocumentManager.getInstance();

	try {
	    pdfMng.open(pdfFile.getAbsolutePath());
	} catch (PdfException e) {
	    return FILE_WRITE_ERROR.PDF_ERROR;
	}

	boolean isHorizontal = false;
	Page page = null;
	int count = pdfMng.getMaxPage();

	// A PDF with no pages adds nothing and still sets the portrait style and returns OK.
	if (count != 0) {
	    for (int i = 0; i < count; i++) {
		if (pdfMng.move(i)) {

		    int width = noteInfo.getPageWidth();
		    int height = noteInfo.getPageHeight();

		    Bitmap background = Bitmap.createBitmap(width, height,
			    Bitmap.Config.ARGB_8888);
		    Canvas tempcanvas = new Canvas(background);

		    Bitmap back, result;

		    if (pdfMng.getPageWidth() > pdfMng.getPageHeight()) {

			back = BitmapCache.getInstance().get(
				JsonParser.getPackageName()
				+ ":drawable/style_10");
			tempcanvas.drawBitmap(back, null, new Rect(0, 0,
				width, height), StaticObject.getFilterPaint());
			result = Utils.imgRotate(background, 90);
			pdfMng.draw(result);
			result = Utils.imgRotate(result, -90);

			isHorizontal = true;
		    } else {

			back = BitmapCache.getInstance().get(
				JsonParser.getPackageName()
				+ ":drawable/style_01");
			tempcanvas.drawBitmap(back, null, new Rect(0, 0,
				width, height), StaticObject.getFilterPaint());
			pdfMng.draw(background);
			result = background;

			isHorizontal = false;
		    }

		    try {
			String name = "page" + i;
			page = new Page(name, width, height, result, isHorizontal, isNTB);
			addPageLast(page);

			if (progressHandler != null) {
			    Message msg = progressHandler.obtainMessage();
			    Bundle b = new Bundle();
			    int per = (((i + 1) * 1000) / count);
			    b.putString("PerStr",
				    "" + (per / 10) + "." + (per % 10));
			    msg.setData(b);
			    progressHandler.sendMessage(msg);
			}

			// The bitmap resources are released once the page is stored; the Page object stays in
			// pageTable.
			page.releaseResource();
		    } catch (IOException e) {
			// Pages appended before the failure remain in the note.
			return FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
		    }
		}
	    }
	}

	// The style follows the last page drawn and becomes the background that createLastPage and
	// createNewPage use.
	if (isHorizontal) {
	    noteInfo.setPageResource(JsonParser.getPackageName()
		    + ":drawable/style_10");
	} else {
	    noteInfo.setPageResource(JsonParser.getPackageName()
		    + ":drawable/style_01");
	}

	return FILE_WRITE_ERROR.OK;
    }

    /**
     * Unlike createPdfPages, orientation comes from isHorizontalNote rather than from each PDF
     * page. Pages are collected first and inserted after the current page only when all succeed.
     * progressHandler must not be null here, because obtainMessage is called without a check.
     */
    public FILE_WRITE_ERROR insertPdfPages(boolean isHorizontalNote, String pdfFilePath, Handler progressHandler) {
	FILE_WRITE_ERROR result = FILE_WRITE_ERROR.OK;
	File pdfFile = new File(pdfFilePath);
	PdfDocumentManager pdfMng = PdfDocumentManager.getInstance();

	try {
	    pdfMng.open(pdfFile.getAbsolutePath());
	} catch (PdfException e) {
	    return FILE_WRITE_ERROR.PDF_ERROR;
	}

	boolean isHorizontal = isHorizontalNote;
	Page page = null;
	int count = pdfMng.getMaxPage();

	if (count != 0) {

	    // Aligns the cursor just after the current page, so nextIndex is the insert position:
	    // current page 2 gives index 3.
	    if(pageMoveOrientation == POSITION_BACKWARD) {
		pageIterator.next();
		pageMoveOrientation = POSITION_FORWARD;
	    }

	    // Pages are inserted starting at this index, and the first inserted page becomes current:
	    // with current page 2 and 3 PDF pages, they occupy 3 to 5 and currentPageIndex becomes 3.
	    int index = pageIterator.nextIndex();
	    ArrayList<Page> tempInsertPageAry = new ArrayList<Page>();

	    for (int i = 0; i < count; i++) {
		if (pdfMng.move(i)) {

		    int width = noteInfo.getPageWidth();
		    int height = noteInfo.getPageHeight();

		    Bitmap background = Bitmap.createBitmap(width, height,
			    Bitmap.Config.ARGB_8888);
		    Canvas tempcanvas = new Canvas(background);

		    Bitmap bitmap, pageBackground;

		    if (isHorizontalNote) {

			bitmap = BitmapCache.getInstance().get(
				JsonParser.getPackageName()
				+ ":drawable/style_10");
			tempcanvas.drawBitmap(bitmap, null, new Rect(0, 0,
				width, height), StaticObject.getFilterPaint());
			pageBackground = Utils.imgRotate(background, 90);
			pdfMng.draw(pageBackground);
			pageBackground = Utils.imgRotate(pageBackground, -90);

			isHorizontal = true;
		    } else {
			bitmap = BitmapCache.getInstance().get(
				JsonParser.getPackageName()
				+ ":drawable/style_01");
			tempcanvas.drawBitmap(bitmap, null, new Rect(0, 0,
				width, height), StaticObject.getFilterPaint());
			pdfMng.draw(background);
			pageBackground = background;

			isHorizontal = false;
		    }

		    try {
			String name = "page" + i;
			page = new Page(name, width, height, pageBackground, isHorizontal, isNTB);
			tempInsertPageAry.add(page);

			Message msg = progressHandler.obtainMessage();
			Bundle b = new Bundle();
			int per = (((i + 1) * 1000) / count);
			b.putString("PerStr", "" + (per / 10) + "."
				+ (per % 10));
			msg.setData(b);
			page.releaseResource();
			progressHandler.sendMessage(msg);


		    } catch (IOException e) {
			// Folders of pages already built are deleted, and the cursor is rebuilt on the
			// unchanged current page.
			for(Page tempPage: tempInsertPageAry) {
			    File pageFolder = JsonParser.getPageFolder(UUID.fromString(tempPage.getId()));
			    JsonParser.deleteFile(pageFolder);
			}

			pageIterator = pageIdList.listIterator(currentPageIndex);
			pageIterator.next();
			pageMoveOrientation = POSITION_FORWARD;

			return FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
		    }
		}
	    }

	    // Each addPageNext inserts at the cursor and advances currentPageIndex, so the pages keep
	    // their PDF order.
	    for (Page pageToStore : tempInsertPageAry) {
		addPageNext(pageToStore);
	    }
	    tempInsertPageAry.clear();

	    currentPageIndex = index;
	    pageIterator = pageIdList.listIterator(currentPageIndex);
	    pageIterator.next();
	    pageMoveOrientation = POSITION_FORWARD;
	}

	return result;
    }

    /**
     * Puts the cursor before the first page with no direction; the next getNextPage returns page
     * 0.
     */
    public void initIterator() {
	this.pageIterator = pageIdList.listIterator();
	pageMoveOrientation = 0;
    }

    public void addPageLast(Page page) {
	// The appended page becomes the current page: empty note gives 0, then 1, and so on.
	int i = pageIdList.size();
	pageIdList.add(page.getId());
	pageTable.put(page.getId(), page);
	currentPageIndex = i;
	// Rebuilding the cursor leaves it just after the new page, so getNextPage continues after it.
	pageIterator = pageIdList.listIterator(currentPageIndex);
	pageIterator.next();
	pageMoveOrientation = POSITION_FORWARD;
    }

    /**
     * Works out the new current index before removing anything. Removing the current page keeps
     * its index, now the following page, or moves back one when it was last. Removing an earlier
     * page shifts the index down, so current 3 with location 1 gives 2. The note file is not saved
     * here.
     */
    public boolean removePage(int location) {
	boolean ret = true;


	int newPageIndex = currentPageIndex;

	// Aligns the cursor just after the current page, so hasNext tells whether the current page has
	// a successor.
	if (pageMoveOrientation == POSITION_BACKWARD) {
	    pageIterator.next();
	}
	if (location == currentPageIndex) {
	    // arrange current page index
	    if (pageIterator.hasNext() == false) {
		if (currentPageIndex > 0) {
		    newPageIndex = currentPageIndex - 1;
		} else {
		    // Removing the only page first appends a blank page at index 1; newPageIndex stays 0,
		    // which is that page once the old one is removed. If no page can be built, nothing is
		    // removed and false is returned.
		    Page tempPage = createLastPage("noname");
		    if(tempPage== null) {
			pageIterator = pageIdList.listIterator(currentPageIndex);
			pageIterator.next();
			pageMoveOrientation = POSITION_FORWARD;

			return false;
		    }
		}
	    }

	} else if (location < currentPageIndex) {
	    newPageIndex = currentPageIndex - 1;
	}

	// delete
	String pageId = pageIdList.remove(location);
	// The page folder is deleted on disk immediately, not at the next save.
	File pageFolder = JsonParser.getPageFolder(UUID.fromString(pageId));
	JsonParser.deleteFile(pageFolder);

	pageTable.remove(pageId);

	currentPageIndex = newPageIndex;
	pageIterator = pageIdList.listIterator(currentPageIndex);
	pageIterator.next();
	pageMoveOrientation = POSITION_FORWARD;
	return ret;
    }

    /**
     * Inserts a copy of the id at toPosition and then removes the original, which has shifted by
     * one when moving up. With [A,B,C,D], moving 3 to 1 gives [A,D,B,C], and moving 1 to 3 gives
     * [A,C,B,D], so a page moved down lands at toPosition-1. A negative product below means the
     * current index lies strictly between the two positions.
     */
    public int movePagePosition(int fromPosition, int toPosition) {
	LinkedList<String> tempPageIDList =  new LinkedList<String>(pageIdList);
	String tempPageId = pageIdList.get(fromPosition);
	pageIdList.add(toPosition, tempPageId );


	int newCurrentPageIdx = currentPageIndex;
	if(fromPosition == currentPageIndex) {
	    if(fromPosition > toPosition) {
		newCurrentPageIdx = toPosition;
	    } else {
		newCurrentPageIdx = toPosition - 1;
	    }
	} else if (toPosition < fromPosition && (currentPageIndex == toPosition || (currentPageIndex-fromPosition) * (currentPageIndex - toPosition) < 0) ){
	    //pageIndex 가 toPosition <= pageIndex < fromPosition 일 경우
	    newCurrentPageIdx = currentPageIndex + 1;
	} else if (toPosition > fromPosition && (currentPageIndex-fromPosition) * (currentPageIndex - toPosition) < 0){
	    //pageIndex 가 fromPosition < pageIndex < toPosition 일 경우
	    newCurrentPageIdx = currentPageIndex - 1;
	}
	if(toPosition < fromPosition) {
	    pageIdList.remove(fromPosition+1);
	} else {
	    pageIdList.remove(fromPosition);
	}

	try {
	    save();
	} catch (IOException e) {
	    // If the save fails, the snapshot is restored, the cursor returns to the unchanged current
	    // page, and -999 is returned instead of an index.
	    pageIdList.clear();
	    pageIdList = new LinkedList<String>(tempPageIDList);
	    pageIterator = pageIdList.listIterator(currentPageIndex);
	    pageIterator.next();
	    pageMoveOrientation = POSITION_FORWARD;
	    return -999;
	}

	currentPageIndex = newCurrentPageIdx;
	pageIterator = pageIdList.listIterator(newCurrentPageIdx);
	pageIterator.next();
	pageMoveOrientation = POSITION_FORWARD;
	return newCurrentPageIdx;
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException; the page is loaded from disk on
     * first access.
     */
    public Page getPage(int index) {
	String pageId = pageIdList.get(index);
	return getPageById(pageId);
    }

    /**
     * ListIterator.add inserts before the implicit cursor and steps past it, so the new page
     * directly follows the old current page and becomes current. On a fresh note, index -1 becomes
     * 0.
     */
    public void addPageNext(Page page) {
	if (pageMoveOrientation == POSITION_BACKWARD) {
	    pageIterator.next();
	}
	currentPageIndex = currentPageIndex+1;
	pageMoveOrientation = POSITION_FORWARD;
	pageIterator.add(page.getId());
	pageTable.put(page.getId(), page);

    }

    public int getPageIndex() {
	return currentPageIndex;
    }

    public Page getNextPage() {
	Page ret;

	// After a backward step, the cursor is moved past the current page so that next() returns the
	// page after it.
	if (pageMoveOrientation == POSITION_BACKWARD) {
	    pageIterator.next();
	}
	pageMoveOrientation = POSITION_FORWARD;

	if (pageIterator.hasNext() == false) {
	    ret =  null;
	} else {
	    currentPageIndex = pageIterator.nextIndex();

	    String pageId = pageIterator.next();
	    ret = getPageById(pageId);
	}

	return ret;
    }

    public Page getPrevPage() {

	// After a forward step, the cursor is moved back over the current page. For example, current
	// page 2 makes previous() return page 1. At page 0 this returns null with the cursor before
	// the first page.
	if (pageMoveOrientation == POSITION_FORWARD) {
	    pageIterator.previous();
	}

	pageMoveOrientation = POSITION_BACKWARD;
	if (pageIterator.hasPrevious() == false) {
	    return null;
	}else {
	    currentPageIndex = pageIterator.previousIndex();
	    String pageId = pageIterator.previous();
	    return getPageById(pageId);
	}
    }

    /**
     * Leaves the cursor just after the page at index, the same state next() produces, so
     * pageMoveOrientation is set to POSITION_FORWARD.
     */
    public Page moveToPage(int index) {
	currentPageIndex = index;
	pageIterator = pageIdList.listIterator(currentPageIndex);
	pageIterator.next();
	pageMoveOrientation = POSITION_FORWARD;

	String pageId = pageIdList.get(index);
	return getPageById(pageId);
    }

    /**
     * A cache miss loads the page by id. On JSONException the trace is printed, null is returned
     * and nothing is cached, so a later call tries again.
     */
    private Page getPageById(String pageId) {
	Page ret = pageTable.get(pageId);
	if (ret == null) {
	    try {
		ret = new Page(pageId);
		pageTable.put(pageId, ret);
	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	}
	return ret;
    }

    public int size() {
	return pageIdList.size();
    }

    public long getPageRunTimeByIndex(int pageIndex) {
	return getPage(pageIndex).getRunTime();
    }

    /**
     * New pages take the note's current background resource, size and notebook flag; a null build
     * result leaves the page list unchanged.
     */
    public Page createLastPage(String name) {

	Page.Builder pageBuilder = new Page.Builder()
	.setBackGroundName(noteInfo.getPageResource())
	.setWidth(noteInfo.getPageWidth())
	.setHeight(noteInfo.getPageHeight())
	.setAsNotebook(isNTB)
	.setName(name);

	Page page = pageBuilder.build();
	if(page != null) {
	    addPageLast(page);
	}
	return page;
    }

    /**
     * Inserts after the current page through addPageNext instead of appending.
     */
    public Page createNewPage(String name) {

	Page.Builder pageBuilder = new Page.Builder()
	.setBackGroundName(noteInfo.getPageResource())
	.setWidth(noteInfo.getPageWidth())
	.setHeight(noteInfo.getPageHeight())
	.setAsNotebook(isNTB)
	.setName(name);

	Page page = pageBuilder.build();
	if(page != null) {
	    addPageNext(page);
	}
	return page;

    }


    /**
     * buildResult is read after build() to learn the outcome of the PDF import; the note is
     * returned even on failure, holding the pages made so far.
     */
    public static class Builder {
	private String defaultBackgroundName;
	private String mName = null;

	private File pdfFile = null;
	private int width;
	private int height;
	private RecordSettingData recordSettingData;
	private boolean isNoteBook = false;

	public FILE_WRITE_ERROR buildResult = FILE_WRITE_ERROR.OK;

	public Builder setPdfFile(File file) {

	    pdfFile = file;

	    // A missing file clears pdfFile before throwing, so a later build() makes a note without
	    // PDF pages.
	    if (!pdfFile.exists()) {
		pdfFile = null;
		throw new IllegalArgumentException();
	    }

	    return this;
	}

	public Builder setPdfPath(String path) {
	    pdfFile = new File(path);

	    if (!pdfFile.exists()) {
		pdfFile = null;
		throw new IllegalArgumentException();
	    }

	    return this;
	}

	public Builder setDefaultBackgroundId(int id) {
	    // Turns a resource id into the name stored in NoteInfo, using BitmapCache.
	    this.defaultBackgroundName = BitmapCache.getInstance().getResourceName(id);
	    return this;
	}

	public Builder setDefaultBackGroundName(String name) {
	    this.defaultBackgroundName = name;
	    return this;
	}

	public Builder setName(String name) {
	    mName = name;
	    return this;
	}

	public Builder setWidth(int width) {
	    this.width = width;
	    return this;
	}

	public Builder setHeight(int height) {
	    this.height = height;
	    return this;
	}

	public Builder setRecordSetting(RecordSettingData recordSettingData) {
	    this.recordSettingData = recordSettingData;
	    return this;
	}

	public Builder setAsNotebook(boolean isNotebook) {
	    this.isNoteBook = isNotebook;
	    return this;
	}

	/**
	 * Width and height default to 0 when not set, and a null record setting gives the 8000 Hz mono
	 * 16-bit defaults. The note is not saved here.
	 */
	public Note build() {
	    NoteInfo noteInfo = new NoteInfo(mName, width, height,
		    defaultBackgroundName);

	    // Instance Create & Init
	    Note note = new Note(noteInfo, recordSettingData, isNoteBook);

	    if (pdfFile != null) {
		buildResult = note.createPdfPages(pdfFile, null);
	    } else {
		buildResult = FILE_WRITE_ERROR.OK;
	    }

	    return note;
	}

	public Note build(Handler progressHandler) {
	    NoteInfo noteInfo = new NoteInfo(mName, width, height,
		    defaultBackgroundName);

	    // Instance Create & Init
	    Note note = new Note(noteInfo, recordSettingData, isNoteBook);

	    if (pdfFile != null) {
		buildResult = note.createPdfPages(pdfFile, progressHandler);
	    } else {
		buildResult = FILE_WRITE_ERROR.OK;
	    }

	    return note;
	}
    }

    /**
     * clearOLEvent is called only on pages already cached, then the cache is emptied. pageIterator
     * is null afterwards, so getNextPage, getPrevPage and addPageNext need initIterator or
     * moveToPage first.
     */
    public void clearAllPageData() {
	for(int i =0 ;i < size(); i++) {
	    String pageId = pageIdList.get(i);

	    Page page = pageTable.get(pageId);

	    if(page != null) {
		page.clearOLEvent();
	    }
	}
	pageTable.clear();
	this.pageIterator = null;

    }
}
