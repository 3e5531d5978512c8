package tormelor.android.omninoteengine.db;

import android.util.JsonWriter;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * InsertableItem would be a common instance containing the following fields:
 *  1. Item type
 *  2. Item ID
 * Item type could be PAGE, NOTE, PACK or NOTE_BOOK.
 * Item ID is a UUID.
 *
 */

public class InsertableItem implements Jsonable {
    private ItemType type;
    private UUID id;

    /**
     * Constructor method parses JSONObject.
     *
     * @param jsonObject Decoded JSONObject from file.
     * @throws JSONException If the type or ID field is missing.
     */
    public InsertableItem(JSONObject jsonObject) throws JSONException {
        String type;        // temp var
        String uuid;        // temp var
        type = jsonObject.getString(Name.ITEM_TYPE);
        uuid = jsonObject.getString(Name.ITEM_ID);

        // Unknown type names and malformed IDs throw IllegalArgumentException, not JSONException.
        this.type = ItemType.valueOf(type);
        id = UUID.fromString(uuid);
    }

    /**
     * Constructor method accepts variables
     * @param type Type of the item, PAGE, NOTE, PACK or NOTE_BOOK
     * @param id ID of the object
     */
    public InsertableItem(ItemType type, UUID id) {
        this.type = type;
        this.id = id;
    }

    @Override
    public void save(JsonWriter jsonWriter) throws IOException {
        // This must write the same keys and enum names that the JSON constructor reads, so saved
        // items load back unchanged.
        jsonWriter.beginObject().name(Name.ITEM_TYPE).value(type.name()).name(Name.ITEM_ID).value(id.toString()).endObject();
    }

    @Override
    public JSONObject getObject() throws JSONException {
        return new JSONObject().put(Name.ITEM_TYPE, type.name()).put(Name.ITEM_ID, id.toString());
    }

    /**
     * Get the type of this object.
     * @return Type of this object.
     */
    public ItemType getType() {
        return type;
    }

    /**
     * Set a new type for this Object
     * @param type New type for this object.
     */
    public void setType(ItemType type) {
        this.type = type;
    }

    /**
     * This object's ID (UUID).
     * @return UUID of this object.
     */
    public String getId() {
        // The string form is what Board uses as the cache-table key.
        return id.toString();
    }

    public void setID(UUID id) {
        this.id = id;
    }

    /**
     * Enum-type IDs used by InsertableItem.
     */
    public enum ItemType {
        /**
         * Constant names are written to the board file, so renaming one stops existing entries
         * from loading.
         */
        PAGE, NOTE, PACK, NOTE_BOOK
    }

    /**
     * Name-type IDs used by InsertableItem.
     */
    public class Name {
        /**
         * These key names are stored in the board file for every item.
         */
        public static final String ITEM_TYPE = "itemType";
        public static final String ITEM_ID = "itemId";
    }

}
