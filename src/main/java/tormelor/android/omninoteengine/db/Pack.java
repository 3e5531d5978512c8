/*
 * Keeps a pack as an ordered list of note, notebook and page items, with caches of the Note and
 * Page objects already loaded. It saves the pack as a JSON file located by the pack id. A new pack
 * gets a random id, while loading from a file fills only the item list; notes and pages are built
 * later by index and cached by their id string. Methods that edit the list change it and then call
 * save, which writes a temporary file and renames it over the pack file. Reorders and removals
 * restore the previous list when saving throws.
 */
package tormelor.android.omninoteengine.db;

import android.annotation.SuppressLint;
import android.util.JsonWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tormelor.android.omninoteengine.db.InsertableItem.ItemType;

public class Pack implements Jsonable
{
	
	private int dbVersion;
	private UUID packId;
	/**
	 * Item order as stored in the file; every index argument in this class refers to a position in
	 * this list.
	 */
	private ArrayList<InsertableItem> itemList;
	/**
	 * Cache keyed by UUID string, filled by addPage or on first getPage; it is never read back
	 * from the file.
	 */
	private Hashtable<String, Page> pageTable;
	/**
	 * Cache keyed by UUID string, filled by addNote or on first getNote, so repeated calls share
	 * one instance.
	 */
	private Hashtable<String, Note> noteTable;
	private String packName;
	private String thumbImage;
	
	/**
	 * constructor for new package / note
	 * @param dbVersion
	 * @param noteInfo
	 */
	public Pack(int dbVersion, NoteInfo noteInfo)
	{
		// packName and thumbImage stay null here until they are set.
		this.dbVersion = dbVersion;
		this.packId = UUID.randomUUID();
		this.itemList = new ArrayList<InsertableItem>();
		this.pageTable = new Hashtable<String, Page>();
		this.noteTable = new Hashtable<String, Note>();
	}
	
	/**
	 * constructor for existing package / note
	 * @param UUIDString
	 * @throws JSONException 
	 */
	public Pack(String UUIDString) throws JSONException
	{
		// UUID.fromString throws IllegalArgumentException on a malformed id before any file is
		// read.
		this(UUID.fromString(UUIDString));
	}
	
	/**
	 * constructor for existing package / note
	 * @param packId 
	 * @throws JSONException 
	 */
	public Pack(UUID packId) throws JSONException
	{
		this.packId = packId;
		File packFile = JsonParser.getPackFile(packId);
		JSONObject packJsonObject = ((JSONObject) JsonParser.parse(packFile));
		// getInt and getString throw JSONException when a key is absent, so a file missing any of
		// the keys in Name cannot be loaded.
		dbVersion = packJsonObject.getInt(Name.DB_VERSION);
		packName = packJsonObject.getString(Name.PACK_NAME);
		thumbImage = packJsonObject.getString(Name.THUMB_IMAGE);
		// Only item descriptors come from the file; Note and Page objects load on demand and the
		// caches start empty.
		itemList = new ArrayList<InsertableItem>();
		pageTable = new Hashtable<String, Page>();
		noteTable = new Hashtable<String, Note>();
		
		JSONArray itemArray = packJsonObject.getJSONArray(Name.ITEM_LIST);
		int length = itemArray.length();
		for(int i = 0; i < length; i++)
		{
			JSONObject itemObject = itemArray.getJSONObject(i);
			InsertableItem item = new InsertableItem(itemObject);
			itemList.add(item);
		}
	}
	
	/**
	 * save all item
	 * @throws IOException
	 */
	@SuppressLint("NewApi")
	public void save() throws IOException
	{
		File packFile = JsonParser.getPackFile(packId);
		File tempPackFile = JsonParser.getTempPackFile(packId);
		try {
			// The whole document goes to the temporary file first, so the pack file is replaced
			// only after writing has finished; on IOException the temp file is deleted and the
			// exception is rethrown.
			FileWriter packFileWriter = new FileWriter(tempPackFile);
			JsonWriter packJsonWriter = new JsonWriter(packFileWriter);
			//THINK: android JsonWriter is too new, is this safe ? the NewApi warning...
			packJsonWriter.beginObject()
							/* DB Version */		.name(Name.DB_VERSION).value(dbVersion)
							/* Note name */			.name(Name.PACK_NAME).value(packName)
							/* thumb image */		.name(Name.THUMB_IMAGE).value(thumbImage)
							/* Item List */			.name(Name.ITEM_LIST).beginArray();
									for(InsertableItem item : itemList)
									{
										// Each item writes its own JSON object into the open
										// array.
										item.save(packJsonWriter);										
									}
											 packJsonWriter.endArray()
							 .endObject().close();
			packFileWriter.close();
			tempPackFile.renameTo(packFile);
		} catch (IOException e) {
			JsonParser.deleteFile(tempPackFile);
			throw e;
		}
	}
	
	/**
	 * Check if item is a note or a page
	 * @param itemIndex
	 * @return
	 */
	public ItemType getItemType(int itemIndex)
	{
		// Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
		return itemList.get(itemIndex).getType();
	}
	public void setItemType(int itemIndex, ItemType itemType)
	{
		itemList.get(itemIndex).setType(itemType);
	}
	
	/**
	 * Only get this pack's note, not create a new note
	 * @param itemIndex
	 * @return
	 * @throws JSONException
	 */
	public Note getNote(int itemIndex) throws JSONException
	{
		InsertableItem item = itemList.get(itemIndex);
		ItemType type = item.getType();
		String uuidString = item.getId();
		// NOTE and NOTE_BOOK both resolve to a Note; any other type throws
		// IllegalArgumentException.
		if(type.equals(ItemType.NOTE) || type.equals(ItemType.NOTE_BOOK))
		{
			Note obj = noteTable.get(uuidString);
			if(obj == null)
			{
				// The first access loads the note by id and caches it, so later calls return the
				// same object and share its edits.
				obj = new Note(uuidString);
				noteTable.put(uuidString, obj);
			}
			return obj;		
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * get this pack's page at index
	 * @param itemIndex
	 * @return
	 * @throws JSONException
	 */
	public Page getPage(int itemIndex) throws JSONException
	{
		InsertableItem item = itemList.get(itemIndex);
		ItemType type = item.getType();
		String uuidString = item.getId();
		// Only PAGE items resolve here; notes and notebooks throw IllegalArgumentException.
		if(type.equals(ItemType.PAGE))
		{
			Page obj = pageTable.get(uuidString);
			if(obj == null)
			{
				obj = new Page(uuidString);
				pageTable.put(uuidString, obj);
			}
			return obj;
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	/**
	 * add a note to this pack: hashmap + interitem 
	 * @param note
	 */
	public void addNote(Note note)
	{
		UUID noteUUID = note.getUUID();
		ItemType itemType = ItemType.NOTE;
		// The item is appended at the end; the new list is not written to disk until save is
		// called.
		if(note.isNoteBook()) itemType = ItemType.NOTE_BOOK;
		InsertableItem item = new InsertableItem(itemType, noteUUID);
		itemList.add(item);
		noteTable.put(noteUUID.toString(), note);
	}
	
	/**
	 * add a page to this pack: interitem + hashmap
	 * @param page
	 */
	public void addPage(Page page)
	{
		UUID pageUUID = page.getUUID();
		InsertableItem item = new InsertableItem(ItemType.PAGE, pageUUID);
		itemList.add(item);
		pageTable.put(pageUUID.toString(), page);
	}
	
	public int size()
	{
		return itemList.size();
	}
	
	@Override
	@Deprecated
	public void save(JsonWriter jsonWriter) throws IOException
	{
		// Ignores the given writer and writes the pack's own file instead.
		save();
	}

	@Override
	public JSONObject getObject() throws JSONException
	{
		JSONArray itemArray = new JSONArray();
		for(InsertableItem item : itemList)
		{
			itemArray.put(item.getObject());
		}
		// Uses the same keys and item order as save, but builds the document in memory.
		return new JSONObject().put(Name.DB_VERSION, dbVersion)
				.put(Name.PACK_NAME, packName)
				.put(Name.THUMB_IMAGE, thumbImage)
				.put(Name.ITEM_LIST, itemArray);
	}
	
	public String getId()
	{
		return packId.toString();
	}
	
	public UUID getUUID()
	{
		return packId;
	}
	
	public String getPackName()
	{
		return packName;
	}
	
	public void setPackName(String packName)
	{
		this.packName = packName;
	}
	
	public void delete()
	{
		// Removes the pack folder first, then deletes the data of every note item, loading any
		// note that is not cached.
		File packFolder = JsonParser.getPackFolder(packId);
		JsonParser.deleteFile(packFolder);
		for(InsertableItem item : itemList)
		{
			ItemType type = item.getType();
			String uuidString = item.getId();
			if(type.equals(ItemType.NOTE) || type.equals(ItemType.NOTE_BOOK))
			{
				Note obj = noteTable.get(uuidString);
				if(obj == null)
				{
					try {
						obj = new Note(uuidString);
					} catch (JSONException e) {
						// A note that fails to load is reported and skipped, and the loop goes on.
						e.printStackTrace();
					}
				}
				if(obj != null)
					obj.delete();
			}
		}
		// Only pages in pageTable are deleted here, meaning pages added or fetched through this
		// object.
		for(Page obj : pageTable.values())
		{
			obj.delete();
		}
		itemList.clear();
		noteTable.clear();
		pageTable.clear();
	}
	
	public boolean moveItemPosition(int fromPosition,int toPosition)
	{
		boolean isOK = true;
		// The snapshot restores the list if saving the new order fails.
		ArrayList<InsertableItem> tempItemList = new ArrayList<InsertableItem>(itemList);
		InsertableItem item = itemList.get(fromPosition);
		// Example with [A,B,C,D]: moving 3 to 1 inserts to give [A,D,B,C,D], so the old D shifts
		// to index 4 (from + 1) and is removed. Moving 0 to 2 gives [A,B,A,C,D], then removing
		// index 0 leaves [B,A,C,D], with A at index 1.
		itemList.add(toPosition, item);
		if(toPosition < fromPosition)
			itemList.remove(fromPosition + 1);
		else
			itemList.remove(fromPosition);
		try {
			save();
		} catch (IOException e) {
			isOK = false;
			itemList.clear();
			itemList = new ArrayList<InsertableItem>(tempItemList);
			tempItemList.clear();
		}
		return isOK;
	}

	public boolean deleteNoteInPack(int index) {
		boolean isOK = true;
		ArrayList<InsertableItem> tempItemList = new ArrayList<InsertableItem>(itemList);
		InsertableItem item = itemList.get(index);
		String uuidString = item.getId();
		// The item's type is not checked; the note data is deleted only after the shortened list
		// has been saved.
		itemList.remove(index);
		try{
			save();
			Note obj = noteTable.get(uuidString);
			if(obj == null)
			{
				try {
					obj = new Note(uuidString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(obj != null)
				obj.delete();
			// On IOException from save, the list is restored and the note is left untouched.
			noteTable.remove(uuidString);
		} catch (IOException e){
			isOK = false;
			itemList.clear();
			itemList = new ArrayList<InsertableItem>(tempItemList);
			tempItemList.clear();
		}
		return isOK;
	}
	
	/**
	 * Detaches the item from the pack and its note cache entry without deleting the note's own
	 * data.
	 */
	public boolean removeNote(int index) {
		boolean isOK = true;
		ArrayList<InsertableItem> tempItemList = new ArrayList<InsertableItem>(itemList);
		InsertableItem item = itemList.get(index);
		String uuidString = item.getId();
		itemList.remove(index);
		try {
			save();
			noteTable.remove(uuidString);
		} catch (IOException e) {
			isOK = false;
			itemList.clear();
			itemList = new ArrayList<InsertableItem>(tempItemList);
			tempItemList.clear();
		}
		return isOK;
	}

	/**
	 * clean and reload existing pack from file (json)
	 */
	public void reloadPackDataFromFile() throws JSONException{
		File packFile = JsonParser.getPackFile(packId);
		JSONObject packJsonObject = ((JSONObject) JsonParser.parse(packFile));
		dbVersion = packJsonObject.getInt(Name.DB_VERSION);
		packName = packJsonObject.getString(Name.PACK_NAME);
		thumbImage = packJsonObject.getString(Name.THUMB_IMAGE);
		itemList = new ArrayList<InsertableItem>();
		pageTable = new Hashtable<String, Page>();
		noteTable = new Hashtable<String, Note>();
		
		JSONArray itemArray = packJsonObject.getJSONArray(Name.ITEM_LIST);
		int length = itemArray.length();
		for(int i = 0; i < length; i++)
		{
			JSONObject itemObject = itemArray.getJSONObject(i);
			InsertableItem item = new InsertableItem(itemObject);
			itemList.add(item);
		}
	}
	
	/**
	 * A function to check is a note exist, by its UUID
	 * @param string UUIDString
	 * @return index ( return -999 if not exist ) 
	 */
	public int isNoteExist( String string ) {
		int index , loops;
		loops = itemList.size();
		for( index = 0 ; index < loops ; index ++ ) {
			if( itemList.get( index ).getId().equals( string ) ) {
				return index;
			}
		}
		return -999;
	}

	public void setItemID(int index, UUID choiceUUID) {
		// Only the item's id changes; the caches keep any entry under the old id.
		itemList.get(index).setID(choiceUUID);
	}
	/**
	 * JSON key names shared by save, getObject, the loading constructor and
	 * reloadPackDataFromFile.
	 */
	public class Name
	{
		public static final String DB_VERSION = "dbVersion";
		public static final String PACK_NAME = "packName";
		public static final String THUMB_IMAGE = "thumbImg";
		public static final String ITEM_LIST = "itemList";
	}
}
