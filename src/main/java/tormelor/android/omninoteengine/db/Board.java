package tormelor.android.omninoteengine.db;

import android.util.JsonWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;

import tormelor.android.omninoteengine.Version;
import tormelor.android.omninoteengine.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * The Board will manage all notes and packs.
 * It uses a board file to store the item list.
 * In order to reduce the memory usage, when warm-up, it only loads metadata in to memory,
 * and it will load data each time when needed.
 *
 */
public class Board implements Jsonable {
    /**
     * The instance is volatile so the unsynchronized null check in getInstance never sees a partly
     * built Board.
     */
    private static volatile Board single;       // Singleton instance
    private int dbVersion;                      // Determined database version
    private ArrayList<InsertableItem> itemList = new ArrayList<>();
    private Hashtable<String, Page> pageTable = new Hashtable<>();
    private Hashtable<String, Note> noteTable = new Hashtable<>();
    private Hashtable<String, Pack> packTable = new Hashtable<>();

    /**
     * Get singleton instance.
     */
    public static Board getInstance() {
        // This is double-checked locking: the lock is taken only while no instance exists yet. If
        // the constructor throws JSONException, single stays null, null is returned, and the next
        // call tries again.
        if (single == null)
            synchronized (Board.class) {
                if (single == null) {
                    try {
                        single = new Board();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        return single;
    }

    /**
     * The constructor loads the board file if it exists,
     * otherwise it creates a new one.
     */
    private Board() throws JSONException {
        // local variable
        JSONObject boardJsonObject;             // JsonObject
        JSONObject itemObject;                  // JSONObject for each item in item list

        File boardFile = JsonParser.getBoardFile();
        // If the file exists but parses to null, the board keeps dbVersion 0 and an empty list,
        // and nothing is written back.
        if (boardFile.exists()) {
            boardJsonObject = (JSONObject) JsonParser.parse(boardFile);
            if (boardJsonObject != null) {
                // parsing database version
                dbVersion = (int) boardJsonObject.getLong(Name.DB_VERSION);
                // parsing all items
                JSONArray array = boardJsonObject.getJSONArray(Name.ITEM_LIST);
                int length = array.length();
                // Only the type and ID of each item are loaded here. Pack, Note and Page objects
                // are created later, on first access through getPack, getNote or getPage.
                for (int i = 0; i < length; i++) {
                    itemObject = array.getJSONObject(i);
                    InsertableItem item = new InsertableItem(itemObject);
                    itemList.add(item);
                }
            }
        } else {
            // A fresh board starts at version 3 and is written at once, so the board file exists
            // on the next start.
            dbVersion = Version.omniNoteDbVersion;
            try {
                save();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Save the board file into disk.
     * @throws IOException If any file access error occurred.
     */
    public void save() throws IOException {
        // local variable
        File boardFile = JsonParser.getBoardFile();
        // The board is written to a temporary file first, so a failed write leaves the previous
        // board file untouched.
        File tempBoardFile = JsonParser.getTempBoardFile();
        FileWriter boardFileWriter;
        JsonWriter boardJsonWriter;

        try {
            // Set up JsonWriter
            boardFileWriter = new FileWriter(tempBoardFile);
            boardJsonWriter = new JsonWriter(boardFileWriter);

            boardJsonWriter
                    .beginObject()
                    .name(Name.DB_VERSION)
                    .value(dbVersion)
                    .name(Name.ITEM_LIST)
                    .beginArray();
            // start writing items
            for (InsertableItem item :
                    itemList) {
                item.save(boardJsonWriter);
            }
            // stop writing
            boardJsonWriter.endArray().endObject().close();
            // Both writers are closed before the rename so that all buffered output is on disk
            // when the temp file replaces the board file.
            boardFileWriter.close();
            // write success
            tempBoardFile.renameTo(boardFile);
        } catch (IOException e) {
            // remove temporary file if write failed
            tempBoardFile.delete();
            // The temp file is deleted and the error is rethrown, so callers can roll back their
            // in-memory changes.
            throw e;
        }
    }

    /**
     * Get the type of an item in this board.
     *
     * @param index Index of this item.
     * @return The type of this item.
     */
    public InsertableItem.ItemType getItemType(int index) {
        // An index outside 0..size()-1 makes the list throw IndexOutOfBoundsException.
        return itemList.get(index).getType();
    }

    /**
     * Set the item type.
     *
     * @param index The index of this item.
     * @param type  The new type.
     */
    public void setItemType(int index, InsertableItem.ItemType type) {
        itemList.get(index).setType(type);
    }

    /**
     * Get an instance of this pack.
     *
     * @param index Index of this item in the list.
     *              If this value is invalid exception should be thrown.
     * @return An instance of this pack.
     */
    public Pack getPack(int index) throws JSONException {
        // local variable
        InsertableItem item = itemList.get(index);
        InsertableItem.ItemType type = item.getType();
        String id = item.getId();
        Pack obj;

        // Pack objects are cached by the ID string, so repeated calls for the same item return the
        // same instance. Any other item type throws IllegalArgumentException.
        if (type.equals(InsertableItem.ItemType.PACK)) {
            obj = packTable.get(id);
            if (obj == null) {
                obj = new Pack(id);
                packTable.put(id, obj);
            }
        } else {
            throw new IllegalArgumentException();
        }
        return obj;
    }

    /**
     * Get an instance of this Note.
     *
     * @param index Index of this item in the list.
     *              If this value is invalid exception should be thrown.
     * @return An instance of this note.
     */
    public Note getNote(int index) throws JSONException {
        // local variable
        InsertableItem item = itemList.get(index);
        InsertableItem.ItemType type = item.getType();
        String id = item.getId();
        Note obj;

        // NOTE and NOTE_BOOK items share noteTable and are both returned as Note.
        if (type.equals(InsertableItem.ItemType.NOTE) || type.equals(InsertableItem.ItemType.NOTE_BOOK)) {
            obj = noteTable.get(id);
            if (obj == null) {
                obj = new Note(id);
                noteTable.put(id, obj);
            }
        } else {
            throw new IllegalArgumentException();
        }
        return obj;
    }

    /**
     * Get an instance of this Page.
     *
     * @param index Index of this item in the list.
     *              If this value is invalid exception should be thrown.
     * @return An instance of this page.
     */
    public Page getPage(int index) throws JSONException {
        // local variable
        InsertableItem item = itemList.get(index);
        InsertableItem.ItemType type = item.getType();
        String id = item.getId();
        Page obj;

        // Only PAGE items are accepted; any other type throws IllegalArgumentException.
        if (type.equals(InsertableItem.ItemType.PAGE)) {
            obj = pageTable.get(id);
            if (obj == null) {
                obj = new Page(id);
                pageTable.put(id, obj);
            }
        } else {
            throw new IllegalArgumentException();
        }
        return obj;
    }

    /**
     * Add a new pack into board.
     *
     * @param pack The Pack object to be handled.
     * @return The index of this pack.
     */
    public int addPack(Pack pack) {
        // The board file is not saved here; callers must call save() to persist the new entry.
        UUID id = pack.getUUID();
        InsertableItem item = new InsertableItem(InsertableItem.ItemType.PACK, id);
        itemList.add(item);
        packTable.put(id.toString(), pack);
        // The item is appended, so the returned index is the last position, size()-1.
        return itemList.indexOf(item);
    }

    /**
     * Add a new note into board.
     *
     * @param note The Note object to be handled.
     * @return The index of this note.
     */
    public int addNote(Note note) {
        UUID id = note.getUUID();
        InsertableItem item;
        // The item type is chosen from isNoteBook() at the time of adding, so later changes to the
        // note do not update it.
        if (note.isNoteBook()) {
            item = new InsertableItem(InsertableItem.ItemType.NOTE_BOOK, id);
        } else {
            item = new InsertableItem(InsertableItem.ItemType.NOTE, id);
        }
        itemList.add(item);
        noteTable.put(id.toString(), note);
        return itemList.indexOf(item);
    }

    /**
     * Add a new page into board.
     *
     * @param page The Page object to be handled.
     */
    public void addPage(Page page) {
        // Unlike addPack and addNote, no index is returned; the page is always the last item.
        UUID id = page.getUUID();
        InsertableItem item = new InsertableItem(InsertableItem.ItemType.PAGE, id);
        itemList.add(item);
        pageTable.put(id.toString(), page);
    }

    /**
     * Get amount of items in this board.
     * @return Amount of items in this board.
     */
    public int size() {
        return itemList.size();
    }

    /**
     * This method should not be used.
     * Use save() instead.
     */

    @Override
    @Deprecated
    public void save(JsonWriter jsonWriter) throws IOException {
        // The given writer is ignored; the whole board is written to its own file instead.
        save();
    }

    @Override
    public JSONObject getObject() throws JSONException {
        // This builds the same dbVersion and itemList shape that save() writes to the file.
        JSONArray array = new JSONArray();
        for (InsertableItem item :
                itemList) {
            array.put(item.getObject());
        }
        return new JSONObject().put(Name.DB_VERSION, dbVersion).put(Name.ITEM_LIST, array);
    }

    /**
     * Take a note from board and insert into a pack.
     *
     * @param noteIndexInBoard Index of note in this board
     * @param packIndexInBoard Index of pack in this board
     * @return Operation result.
     * In success: <code>OK</code>.
     * In failure, an error code will be returned.
     * Check <i>FILE_WRITE_ERROR</i> for details.
     */
    public JsonParser.FILE_WRITE_ERROR insertNoteToPack(int noteIndexInBoard, int packIndexInBoard) {
        // local variable
        Pack selectedPack;
        Note selectedNote;
        File backupDir, packFile, backupPackFile;
        ArrayList<InsertableItem> tempItemList;

        // load data from Pack and Note
        try {
            // Both getters throw IllegalArgumentException if an index points to the wrong item
            // type.
            selectedPack = getPack(packIndexInBoard);
            selectedNote = getNote(noteIndexInBoard);
        } catch (JSONException e) {
            return JsonParser.FILE_WRITE_ERROR.JSON_ERROR;
        }

        // prepare backup folder
        backupDir = new File(JsonParser.getDefaultFolder(), "Backup");
        // The Backup folder is recreated empty on each call, so only one pack backup exists at a
        // time.
        if (backupDir.exists())
            JsonParser.deleteFile(backupDir);
        backupDir.mkdir();

        // backup pack
        packFile = JsonParser.getPackFile(selectedPack.getUUID());
        backupPackFile = new File(backupDir, packFile.getName());

        try {
            Utils.copyFile(packFile, backupPackFile);
        } catch (FileNotFoundException e) {
            JsonParser.deleteFile(backupDir);
            return JsonParser.FILE_WRITE_ERROR.FILE_NOT_FOUND;
        } catch (IOException e) {
            JsonParser.deleteFile(backupDir);
            return JsonParser.FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
        }

        // add note into pack
        try {
            // The note is added to the pack and the pack is saved before it is removed from the
            // board. If the pack save fails, the pack is reloaded from its file to drop the
            // in-memory addition.
            selectedPack.addNote(selectedNote);
            selectedPack.save();
        } catch (IOException e) {
            try {
                selectedPack.reloadPackDataFromFile();
            } catch (JSONException e1) {
                JsonParser.deleteFile(backupDir);
                return JsonParser.FILE_WRITE_ERROR.JSON_ERROR;
            }
            JsonParser.deleteFile(backupDir);
            return JsonParser.FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
        }

        // a copy of itemList is needed if any error occurred.
        tempItemList = new ArrayList<>(itemList);
        try {
            // prepare variables
            InsertableItem item = itemList.get(noteIndexInBoard);
            String id = item.getId();

            // remove note
            itemList.remove(noteIndexInBoard);
            // save
            save();
            // The cached Note is dropped only after the board file was written successfully.
            noteTable.remove(id);
            // cleaning
            JsonParser.deleteFile(backupDir);
            return JsonParser.FILE_WRITE_ERROR.OK;
        } catch (IOException e) {
            // restore from backupFile
            packFile.delete();
            // The pack file on disk is restored from the backup and then reloaded, undoing the
            // note added above.
            backupPackFile.renameTo(packFile);
            JsonParser.deleteFile(backupDir);
            try {
                selectedPack.reloadPackDataFromFile();
            } catch (JSONException e1) {
                return JsonParser.FILE_WRITE_ERROR.JSON_ERROR;
            }

            // restore tempItemList into itemList
            itemList.clear();
            // The field is replaced with a fresh copy of the snapshot; the cleared lists are not
            // reused.
            itemList = new ArrayList<>(tempItemList);
            tempItemList.clear();
            return JsonParser.FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
        }
    }

    /**
     * Move an item in this board to a new position.
     *
     * @param fromPosition The original position of this item.
     * @param toPosition   The new position.
     * @return Operation result.
     * In success: <code>OK</code>.
     * In failure, an error code will be returned.
     * Check <i>FILE_WRITE_ERROR</i> for details.
     */
    public JsonParser.FILE_WRITE_ERROR moveItemPosition(int fromPosition, int toPosition) {
        // a copy of itemList is needed if any error occurred.
        ArrayList<InsertableItem> tempItemList = new ArrayList<>(itemList);

        // local variable
        InsertableItem item = itemList.get(fromPosition);

        // The item is inserted first and its old copy removed afterwards. When moving toward the
        // front, the insert shifts the old copy one slot right. For example, [A,B,C,D] with from 3
        // and to 1 becomes [A,D,B,C,D], and the old D is then removed at index 4, giving
        // [A,D,B,C].
        itemList.add(toPosition, item);
        if (toPosition < fromPosition)
            itemList.remove(fromPosition + 1);
        else
            itemList.remove(fromPosition);

        try {
            save();
            return JsonParser.FILE_WRITE_ERROR.OK;
        } catch (IOException e) {
            // On a failed save the list order is restored from the snapshot, so memory matches the
            // unchanged file.
            itemList.clear();
            itemList = new ArrayList<>(tempItemList);
            tempItemList.clear();
            return JsonParser.FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
        }
    }

    /**
     * Delete an item in this board.
     *
     * @param index The index of this item.
     * @return Operation result.
     * In success: <code>OK</code>.
     * In failure, an error code will be returned.
     * Check <i>FILE_WRITE_ERROR</i> for details.
     */
    public JsonParser.FILE_WRITE_ERROR delete(int index) {
        InsertableItem item;
        String id;

        // load item from list
        item = itemList.get(index);
        try {
            // The item's own data is deleted first, then its cache entry and list entry, and only
            // then is the board saved. A failed save does not restore any of them. PAGE items are
            // not removed, but the board is still saved. The getters load an item not opened yet.
            if (item.getType() == InsertableItem.ItemType.PACK) {
                id = item.getId();
                getPack(index).delete();
                packTable.remove(id);
                itemList.remove(index);
            } else if (item.getType() == InsertableItem.ItemType.NOTE
                    || item.getType() == InsertableItem.ItemType.NOTE_BOOK) {
                id = item.getId();
                getNote(index).delete();
                noteTable.remove(id);
                itemList.remove(index);
            }
            save();
            return JsonParser.FILE_WRITE_ERROR.OK;
        } catch (IOException e) {
            return JsonParser.FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
        } catch (JSONException e) {
            return JsonParser.FILE_WRITE_ERROR.JSON_ERROR;
        }
    }

    /**
     * Get the position of this note item.
     *
     * @param UUID String formatted UUID of this Note.
     * @return An <b>int</b> array which would be <code>{<i>Index_of_pack_in_this_board</i>, <i>Index_in_pack</i>}</code>.
     * If the note lies directly on the board, the first value is <code>-999</code>
     * and the second value is its index in this board.
     * If the note is not found both values are <code>-999</code>.
     */
    public int[] getNotePosition(String UUID) {
        // local variables
        int[] result = {-999, -999};
        // -999 marks "not in a pack" in the first slot and "not found" in both slots.
        int idx;
        int findIdx;
        InsertableItem item;
        int loopCount = itemList.size();
        // iterator
        for (idx = 0; idx < loopCount; idx++) {
            item = itemList.get(idx);
            if (item.getType() == InsertableItem.ItemType.PACK) {
                try {
                    // Checking a pack creates and caches its Pack object if it was not loaded yet.
                    // A JSONException from one pack is printed, and the search continues with the
                    // next item.
                    findIdx = getPack(idx).isNoteExist(UUID);
                    if (findIdx >= 0) {
                        result[0] = idx;
                        result[1] = findIdx;
                        return result;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (item.getType() == InsertableItem.ItemType.NOTE
                    || item.getType() == InsertableItem.ItemType.NOTE_BOOK) {
                if (item.getId().equals(UUID)) {
                    result[0] = -999;
                    result[1] = idx;
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Remove an item from board memory only.
     *
     * @param index The index of this item.
     */
    public void removeItemFromBoard(int index) {
        InsertableItem item;
        String id;

        // A negative index is ignored. ejectNoteFromPack passes -1 when no note was added yet.
        // This changes memory only: no file is deleted and the board is not saved. PAGE items are
        // left in place.
        if (index >= 0) {
            // do not load invalid index
            item = itemList.get(index);
            if (item.getType() == InsertableItem.ItemType.PACK) {
                id = item.getId();
                packTable.remove(id);
                itemList.remove(index);
            } else if (item.getType() == InsertableItem.ItemType.NOTE
                    || item.getType() == InsertableItem.ItemType.NOTE_BOOK) {
                id = item.getId();
                noteTable.remove(id);
                itemList.remove(index);
            }
        }
    }

    /**
     * Pop a note out of pack.
     * @param noteIndexInPack   The index of note to be popped.
     * @param packIndexInBoard  The index of pack in this board.
     * @return <code>OK</code> if no error occurred,
     * otherwise an error code should be returned.
     * Check <i>FILE_WRITE_ERROR</i> for details
     */
    public JsonParser.FILE_WRITE_ERROR ejectNoteFromPack(int noteIndexInPack, int packIndexInBoard) {
        // local variable
        Pack selectedPack;
        Note selectedNote;
        File backupDir, packFile, backupPackFile;
        int addIdx = -1;

        // load data from Pack and Note
        try {
            selectedPack = getPack(packIndexInBoard);
            // The pack is backed up before any change, so a failure can put the pack file back and
            // reload it.
            selectedNote = selectedPack.getNote(noteIndexInPack);
        } catch (JSONException e) {
            return JsonParser.FILE_WRITE_ERROR.JSON_ERROR;
        }

        // prepare backup folder
        backupDir = new File(JsonParser.getDefaultFolder(), "Backup");
        if (backupDir.exists())
            JsonParser.deleteFile(backupDir);
        backupDir.mkdir();

        // backup pack
        packFile = JsonParser.getPackFile(selectedPack.getUUID());
        backupPackFile = new File(backupDir, packFile.getName());

        /* eject process begins */
        // copy pack for backup
        try {
            Utils.copyFile(packFile, backupPackFile);
        } catch (FileNotFoundException e) {
            JsonParser.deleteFile(backupDir);
            return JsonParser.FILE_WRITE_ERROR.FILE_NOT_FOUND;
        } catch (IOException e) {
            JsonParser.deleteFile(backupDir);
            return JsonParser.FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
        }


        try {
            // add note to board.
            addIdx = addNote(selectedNote);
            // remove note from the pack
            if (selectedPack.removeNote(noteIndexInPack)) {
                // successfully removed from pack
                // save the board
                save();
                JsonParser.deleteFile(backupDir);
                return JsonParser.FILE_WRITE_ERROR.OK;
            } else {
                // some error happened
                removeItemFromBoard(addIdx);
                JsonParser.deleteFile(backupDir);
                return JsonParser.FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
            }
        } catch (IOException e) {
            // Any IOException from removing the note or from saving the board undoes the board
            // entry, restores the pack file and reloads the pack.
            removeItemFromBoard(addIdx);
            // restore from backupFile
            packFile.delete();
            backupPackFile.renameTo(packFile);
            JsonParser.deleteFile(backupDir);
            try {
                selectedPack.reloadPackDataFromFile();
            } catch (JSONException e1) {
                return JsonParser.FILE_WRITE_ERROR.JSON_ERROR;
            }
            return JsonParser.FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
        }
    }

    /**
     * Updating the item ID in the board.
     * @param index             The index of this item in this board.
     * @param newID             The new UUID for this item.
     * */
    public void setItemID(int index, UUID newID) {
        InsertableItem item = itemList.get(index);
        // The cache tables stay keyed by the old ID string; only the list entry gets the new ID.
        item.setID(newID);
    }

    /**
     * These key names are stored in the board file; renaming them stops existing files from
     * loading.
     */
    public class Name {
        public static final String DB_VERSION = "dbVersion";
        public static final String ITEM_LIST = "itemList";
    }
}
