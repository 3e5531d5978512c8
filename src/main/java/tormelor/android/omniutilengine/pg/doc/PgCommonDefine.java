/*
 * Holds shared constants for the pen-document code: XML file names, request codes for color
 * selection and link actions, page size values, a page address constant and an asset folder name.
 */
package tormelor.android.omniutilengine.pg.doc;

public class PgCommonDefine {

	public static final String PENLINKER_XML_FILE_NAME = "penlinker.xml";
	public static final String DOC_INFO_XML_FILE_NAME = "doc_info.xml";

	/**
	 * These are not final and are assigned nowhere here. createDocuImageData builds image paths
	 * from DEFAULT_PAGE_DIR, so it must be set first or the path starts with "null".
	 */
	public static String DEFAULT_PAGE_DIR;
	public static String DEFAULT_NOTE_DIR;

	public static final int ACTION_SELECT_COLOR = 300;
	public static final int ACTION_LINK_MP4 = 1001;
	public static final int ACTION_LINK_URL = 1002;
	public static final int ACTION_EDUPRESSO_DATA = 1003;
	public static final int ACTION_LINK_SOUND = 1004;

	public static final int ANOTO_A4_HEIGHT = 7920;
	public static final int ANOTO_A4_WIDTH = 5600;
	public static final long TORMELOR_EMPTY_PAGE_ADDRESS = 1884628193382400L;
	public static final String ASSET_DOT_TEMPLATE_FOLDER = "omni_dot_template";

}
