/*
 * Wraps the pen-note database adapters behind a lazily created singleton covering pen records,
 * document descriptions (DocumentInfo), document instances (DocumentData), background image
 * records and page records (PageData). A typical path starts from a page address. It finds or
 * creates a DocumentInfo, then gets a DocumentImageData from the database or from bundled assets,
 * then creates DocumentData and PageData rows whose raw files live at paths computed by PageData.
 * Backup and restore switch page rows and their files between the Normal and Backup states, either
 * in place or into a newly inserted document row. Deleting pages can cascade into removing a
 * document row that has no pages left. The adapter fields are shared by all callers.
 * updateDocumentInfo and the public delete, backup and restore wrappers run under
 * m_objServiceLock, and file moves run under m_objFileLock.
 */
package tormelor.android.omniutilengine.pg.doc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.pengenerations.lib.api.SaxGetDocInfoHandler;
import com.pengenerations.lib.data.document.DBDocumentDataAdapter;
import com.pengenerations.lib.data.document.DBDocumentImageDataAdapter;
import com.pengenerations.lib.data.document.DBDocumentInfoAdapter;
import com.pengenerations.lib.data.document.DocumentData;
import com.pengenerations.lib.data.document.DocumentData.DocumentState;
import com.pengenerations.lib.data.document.DocumentImageData;
import com.pengenerations.lib.data.document.DocumentInfo;
import com.pengenerations.lib.data.document.DocumentInfoAsset;
import com.pengenerations.lib.data.document.LocalContent;
import com.pengenerations.lib.data.page.DBPageDataAdapter;
import com.pengenerations.lib.data.page.DBPageInfoAdapter;
import com.pengenerations.lib.data.page.DocumentPageInfo;
import com.pengenerations.lib.data.page.PageData;
import com.pengenerations.lib.data.page.PageData.PageState;
import com.pengenerations.lib.data.pen.DBPenInfoAdapter;
import com.pengenerations.lib.data.pen.PenInfo;
import com.pengenerations.lib.data.pen.PenSerial;
import com.pengenerations.lib.log.LOG;
import com.pengenerations.lib.util.FileHelper;
import com.pengenerations.lib.util.pageaddress.PageAddress;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class BookDataHelper {
	private static final String TAG = "BookDataHelper";
	/**
	 * Created by the first getInstance(Context) call. The no-argument getInstance returns null
	 * until then.
	 */
	private static BookDataHelper m_instance = null;

	/**
	 * The five static adapters are built together with the instance. Most methods also rebuild
	 * their adapter if it is null before using it.
	 */
	private static DBDocumentInfoAdapter  m_document_info_adapter       = null;
	private static DBDocumentDataAdapter  m_document_data_adapter       = null;
	private static DBDocumentImageDataAdapter m_document_image_data_adapter = null;
	private static DBPageInfoAdapter  m_document_page_info_adapter = null;
	private static DBPageDataAdapter  m_page_data_adapter       = null;	

	/**
	 * Unlike the static adapters, the pen adapter is an instance field created on the first pen
	 * lookup or delete, not in getInstance.
	 */
	private        DBPenInfoAdapter      m_pen_info_adapter         = null;

	/**
	 * View size stays 0 until setViewInfo is called. This class only stores the size for callers
	 * and never reads it itself.
	 */
	private int m_ViewWidth = 0;
	private int m_ViewHeight = 0;
	
	/**
	 * Taken by updateDocumentInfo and by the public delete, backup and restore wrappers, so their
	 * multi-row changes do not interleave across threads.
	 */
	private Object m_objServiceLock = new Object();
	/**
	 * A separate monitor used only around single file moves and deletes. Java monitors are
	 * reentrant, so a backup that already holds the service lock can still take it.
	 */
	private Object m_objFileLock    = new Object();

	/**
	 * Context from the first getInstance(Context) call, kept for the life of the singleton.
	 * Contexts passed on later calls are ignored.
	 */
	private Context m_context = null;
	
	private int m_currentPageDataIdx = -1;
	
	/**
	 * Builds the instance and all five static adapters on the first call only. Later calls return
	 * the same instance whatever ctx they pass.
	 */
	public static BookDataHelper getInstance(Context ctx){
		if(null == m_instance){			
			LOG.d(TAG, "BookDataHelper::getInstance()");
			
			m_instance = new BookDataHelper(ctx);
			
			m_document_info_adapter        = new DBDocumentInfoAdapter(ctx);	
			m_document_data_adapter        = new DBDocumentDataAdapter(ctx);	
			m_document_image_data_adapter  = new DBDocumentImageDataAdapter(ctx);
			
			m_page_data_adapter 		   = new DBPageDataAdapter(ctx);
			m_document_page_info_adapter   = new DBPageInfoAdapter(ctx);			
		}
		
		return m_instance;
	}
	
	/**
	 * Returns null if getInstance(Context) has never run.
	 */
	public static BookDataHelper getInstance() {
		return m_instance;
	}	
	
	private BookDataHelper(Context ctx) {
		m_context = ctx;
	}

	public void setViewInfo(int view_width, int view_height){
		m_ViewWidth = view_width;
		m_ViewHeight = view_height;		
	}
	
	public int getViewWidth(){return m_ViewWidth;}
	public int getViewHeigth(){return m_ViewHeight;}
	
	
	/**
	 * Plain lookup by row index. Unlike the serial-based overloads, an unknown index never inserts
	 * a row.
	 */
	public PenInfo getPenInfo(int idx){
		if( null == m_pen_info_adapter ){
			m_pen_info_adapter = new DBPenInfoAdapter(m_context);
		}
		
		return m_pen_info_adapter.GetByIdx(idx);
	}
	
	/**
	 * With bUpdateDB true, an unknown serial64 is inserted as a new pen using PenSerial's text
	 * form as its serial. With false, this is a read-only lookup that returns whatever the adapter
	 * gives for an unknown serial.
	 */
	public PenInfo getPenInfo(long serial64, boolean bUpdateDB){
		PenInfo penInfo = null;
		if( bUpdateDB ){
			LOG.d(TAG, "BookDataHelper:: getPenInfo() - serial64: "+serial64);
			
			PenSerial penSerial = new PenSerial(serial64);
			penInfo = getPenInfo(serial64, penSerial.toString(), null, null);
		}
		else{
			if( null == m_pen_info_adapter ){
				m_pen_info_adapter = new DBPenInfoAdapter(m_context);
			}
			penInfo = m_pen_info_adapter.GetBySerial64(serial64);
		}
		
		return penInfo;
	}
	
	public PenInfo getPenInfo(long serial64, String serial){
		return getPenInfo(serial64, serial, null, null);
	}
	
	/**
	 * The serial string is derived from serial64. Device name and address are written only when a
	 * new row is created; an existing row is returned with its stored values unchanged.
	 */
	public PenInfo getPenInfo(long serial64, String device_name, String device_address){
		LOG.d(TAG, "BookDataHelper::getPenInfo() - serial64: "+serial64+" device_name: "+device_name+" device_address: "+device_address);
		
		PenSerial penSerial = new PenSerial(serial64);
		return getPenInfo(serial64, penSerial.toString(), device_name, device_address);
	}
		
	/**
	 * Get-or-create keyed on serial64 alone. The other arguments only fill a new row, so two calls
	 * with the same serial64 but different names return the same pen.
	 */
	public PenInfo getPenInfo(long serial64, String serial, String device_name, String device_address){
		if( null == m_pen_info_adapter ){
			m_pen_info_adapter = new DBPenInfoAdapter(m_context);
		}
		
		PenInfo pen_info = m_pen_info_adapter.GetBySerial64(serial64);
		if( null == pen_info ){			
			pen_info = new PenInfo();
			pen_info.Serial64     = serial64;
			// Null or empty inputs are replaced: the serial by PenSerial's text of serial64, and
			// the name and address by the empty string.
			pen_info.Serial       = ( TextUtils.isEmpty(serial) ? new PenSerial(serial64).toString() : serial );
			pen_info.Device_Name    = ( TextUtils.isEmpty(device_name) ? "" : device_name );
			pen_info.Device_Address = ( TextUtils.isEmpty(device_address) ? "" : device_address );
			
			// Idx is set only when Add returns a positive id. After a failed insert the unsaved
			// PenInfo is still returned, with whatever Idx its constructor gave it.
			int idx = (int)m_pen_info_adapter.Add(pen_info);
			if( idx > 0){
				pen_info.Idx = idx;
				
				LOG.d(TAG, "BookDataHelper:: Added PenInfo to DB: "+
						   "Idx: "            + " Idx: "            +pen_info.Idx+
						   " serial64: "       +pen_info.Serial64+
						   " serial: "         +pen_info.Serial+
						   " name: "           +pen_info.Device_Name+
						   " Device_Address: " +pen_info.Device_Address);
			}			
		}
		else {
			LOG.d(TAG, "BookDataHelper:: PenInfo is existed ");
		}
		
		return pen_info;
	}	

	/**
	 * For each Normal-state document of the pen, deletes its pages (and their files) and then its
	 * document row, and finally deletes the pen row itself. Throws on the first row that fails to
	 * delete; rows removed before that point stay removed.
	 */
	public void doDeletePenInfo(PenInfo penInfo) throws Exception{
		if(null == m_document_data_adapter){
			m_document_data_adapter = new DBDocumentDataAdapter(m_context);
		}
		
		if(null == m_pen_info_adapter){
			m_pen_info_adapter = new DBPenInfoAdapter(m_context);
		}		
		
		if(null == m_page_data_adapter){
			m_page_data_adapter = new DBPageDataAdapter(m_context);
		}
		
		ArrayList<DocumentData> arrDocumentData = new ArrayList<DocumentData>();
		// Only Normal documents are selected, so Backup-state documents of this pen are not
		// touched here.
		arrDocumentData = m_document_data_adapter.GetList(penInfo.Idx, 0, DocumentData.DocumentState.Normal, null);
		
		for(DocumentData docData : arrDocumentData){
			ArrayList<PageData> arrPageData = m_page_data_adapter.GetList(docData.Idx, null);
			// A document whose page list comes back null is skipped entirely, and its row is not
			// deleted.
			if( null != arrPageData ){
				doDeletePage(arrPageData.toArray(new PageData[0]));

				if( false == m_document_data_adapter.Delete(docData.Idx) ){
					LOG.d(TAG, "[RRRR] failed to delete document data  of " + docData.Idx);
					throw new Exception("DELETE_DOCUMENT");
				}
			}
		}
		
		if( false == m_pen_info_adapter.Delete(penInfo.Idx) ){
			LOG.d(TAG, "[RRRR] failed to pen document data  of " + penInfo.Idx);
			throw new Exception("DELETE_DOCUMENT");			
		}
	}
	
	/**
	 * Builds a placeholder description for an address with no known book. It has one page of the
	 * PgCommonDefine default size, zero margins and offsets, and start, stop and license addresses
	 * all equal to ullPageAddress. It is then inserted through updateDocumentInfo.
	 */
	public DocumentInfo createDocumentInfo(long ullPageAddress){
		DocumentInfo docInfo = new DocumentInfo();
		docInfo.Book_Code     = "Unknown_book";
		docInfo.Content_Name  = "unknown_book";
		docInfo.File_Guid      = "Unknonw book";
		docInfo.File_Name      = "Unknown book";
		docInfo.Version       = "undefine";
		docInfo.Type          = "unknown";
		docInfo.Page_Count    = 1;
		docInfo.Page_Height   = PgCommonDefine.ANOTO_A4_HEIGHT;
		docInfo.Page_Width    = PgCommonDefine.ANOTO_A4_WIDTH;
		docInfo.License_Address    = new PageAddress(ullPageAddress).toString();
		docInfo.Print_Margin_X     = 0;
		docInfo.Print_Margin_Y     = 0;
		docInfo.Start_Offset       = 0;
		docInfo.Stop_Offset        = 0;
		docInfo.State    = DocumentInfo.FileState.Use;
		docInfo.Start_Address     = new PageAddress(ullPageAddress).toString();
		docInfo.Start_Address64   = ullPageAddress;
		docInfo.Stop_Address      = new PageAddress(ullPageAddress).toString();
		docInfo.Stop_Address64    = ullPageAddress;

		docInfo.Create_Date = new Date();

		// A failed insert, an exception or no row, leaves the unsaved defaults to be returned. A
		// stored row sets Idx on docInfo itself.
		try {
			updateDocumentInfo(docInfo, ullPageAddress);
		} catch (Exception ex) {
			 
		}

		LOG.d(TAG, "[DOC_UPDATE] ..... updateDocumentInfo for " + ullPageAddress + " docInfo.idx: " + docInfo.Idx);
		return docInfo;
	}

	/**
	 * Makes two asset passes. The first maps the address to a LocalContent through the
	 * Xml_Doc_Info index. The second parses DOC_INFO_XML_FILE_NAME under doc_data/<content name>/.
	 * Returns null when no content covers the address, and never writes the result to the
	 * database.
	 */
	public DocumentInfo createDocInfoFromAsset(long ullPageAddress){

		DocumentInfo document_info = null;

		DocumentInfoAsset docInfoAsset = new DocumentInfoAsset(m_context,
				SaxGetDocInfoHandler.info_type.Xml_Doc_Info);
		if (docInfoAsset != null) {
			LocalContent localContent = docInfoAsset.getLocalContentsInfo(ullPageAddress);

			if (localContent != null) {
				DocumentInfoAsset documentInfoAsset = new DocumentInfoAsset(m_context,
						SaxGetDocInfoHandler.info_type.Document_Info);

				String assetPath = "doc_data" + "/" + localContent.mContentName + "/" + PgCommonDefine.DOC_INFO_XML_FILE_NAME;

				document_info = documentInfoAsset.getDocInfoFromAsset(assetPath);
			}
		}

		return document_info;
	}


	/**
	 * Passes 0 for the address key. The address overload below passes 0 for the index key. The
	 * adapter's Get receives both and decides which one to match on.
	 */
	public DocumentInfo getDocumentInfo(int idx){
		return getDocumentInfo(idx, 0, false);
	}
	
	public DocumentInfo getDocumentInfo(long address64){
		return getDocumentInfo(0, address64, false);
	}
	
	/**
	 * When isFillPageInfo is true and a description is found, its page rows are loaded in
	 * Page_Display_Number order and attached keyed by each page's 64-bit address.
	 */
	public DocumentInfo getDocumentInfo(int idx, long address64, boolean isFillPageInfo){
		if( null == m_document_info_adapter ){
			m_document_info_adapter = new DBDocumentInfoAdapter(m_context);
		}

		LOG.d(TAG, "debug::getDocumentInfo() - page address: " + (new PageAddress(address64)).toString());
		
		DocumentInfo document_info = m_document_info_adapter.Get(idx, address64);
		if( null != document_info && isFillPageInfo){
			if( null == m_document_page_info_adapter ){
				m_document_page_info_adapter = new DBPageInfoAdapter(m_context);
			}
			
			ArrayList<DocumentPageInfo> arr_document_page_info =  m_document_page_info_adapter.GetList(document_info.Idx, "Page_Display_Number");			
			for( DocumentPageInfo document_page_info : arr_document_page_info ){
				document_info.AddPageInfo(document_page_info.Page_Address64, document_page_info);
			}						
		}
		
		return document_info;
	}
	
	public ArrayList<DocumentInfo> getDocumentInfoList(){
		if( null == m_document_info_adapter ){
			m_document_info_adapter = new DBDocumentInfoAdapter(m_context);
		}
		
		return m_document_info_adapter.GetList(null);
	}
	
	/**
	 * Insert-only despite its name: Add runs on every call and no existing row is looked up.
	 * Returns the same object with Idx set to the new row id, or null for a null input or a failed
	 * insert. Holds both the instance monitor and m_objServiceLock.
	 */
	public synchronized DocumentInfo updateDocumentInfo(DocumentInfo newDocInfo, long ulAddress64) throws Exception {
		synchronized(m_objServiceLock){
			DocumentInfo documentInfo = null;
			if( null == newDocInfo ){

			}
			else {
				if( null == m_document_info_adapter ){
					m_document_info_adapter = new DBDocumentInfoAdapter(m_context);
				}

				long ret = m_document_info_adapter.Add(newDocInfo);
				// A result of zero or less counts as a failed insert. The caller's object keeps
				// its old Idx and null is returned, which createDocumentInfo tolerates.
				if( ret <= 0 ){

				}
				else {
					documentInfo = newDocInfo;
					documentInfo.Idx = (int)ret;
				}
			}

			return documentInfo;
		}
	}
	
	/**
	 * Resolves the row by index and backs up all of that document's pages in place. Throws before
	 * any change if no row has this index.
	 */
	public void doBackupDocument(int documentDataIdx, String backupName) throws Exception {
		if( null == m_document_data_adapter ){
			m_document_data_adapter = new DBDocumentDataAdapter(m_context);
		}
		
		DocumentData documentData = m_document_data_adapter.GetByIdx(documentDataIdx);
		if( null == documentData ) {
			throw new Exception("ERROR BACKUP DOCUMENT(DB)");
		}
		
		doBackupDocument(backupName, documentData);
	}
	
	/**
	 * Passes no pages, which selects the in-place branch of doBackup: every Normal page moves to
	 * Backup and the document row is renamed and marked Backup.
	 */
	public void doBackupDocument(String backupName, DocumentData documentData) throws Exception{
		doBackupPage(backupName, documentData);
	}
	
	/**
	 * Mirror of doBackupDocument(int, String). Throws if the row is missing, otherwise restores
	 * all Backup pages of the document in place.
	 */
	public void doRestoreDocument(int documentDataIdx, String restoreName) throws Exception{
		if( null == m_document_data_adapter ){
			m_document_data_adapter = new DBDocumentDataAdapter(m_context);
		}
		
		DocumentData documentData = m_document_data_adapter.GetByIdx(documentDataIdx);
		if( null == documentData ) {
			throw new Exception("ERROR RESTORE DOCUMENT(DB)");
		}
		
		doRestoreDocument(restoreName, documentData);
	}
	
	/**
	 * Passes no pages, so doRestore takes its in-place branch for the whole document.
	 */
	public void doRestoreDocument(String backupName, DocumentData documentData) throws Exception{
		doRestorePage(backupName, documentData);
	}
	
	
    /**
     * Removes only the description row. Image, document and page rows that refer to it are not
     * touched here.
     */
    public int deleteDocumentInfo(int idx){
    	if( null == m_document_info_adapter ){
    		m_document_info_adapter =  new DBDocumentInfoAdapter(m_context);
    	}
    	
    	return m_document_info_adapter.Delete(idx);
    }
    
	/**
	 * Get-or-create for a page's background record. An existing database record wins. Otherwise a
	 * record built from assets is inserted under document_info.Idx. Returns null when neither
	 * source yields one.
	 */
	public DocumentImageData createDocumentImageData(DocumentInfo document_info, long ullPageAddress){
		DocumentImageData docImageData = getDocumentImage(document_info, ullPageAddress);
		if( null == docImageData ){
			LOG.e(TAG, "[DOC_UPDATE] ..... document image is null");
			LOG.d(TAG, "[DOC_UPDATE] ..... get the background image for " + ullPageAddress);

			docImageData = createDocImageDataFromAsset(document_info, ullPageAddress);

			if (docImageData != null) {
				docImageData = updateDocumentImageData(document_info, docImageData);
			}
		}
		
		
		
		return docImageData;
	}

	/**
	 * When the address maps to bundled content, parses its image info and points File_Path at the
	 * best matching background PNG. When no content maps, builds a bare record pointing at
	 * doc_data/<Content_Name>/background/unknown.png with an empty thumb path. Nothing is stored
	 * in the database here.
	 */
	public DocumentImageData createDocImageDataFromAsset(DocumentInfo docInfo, long ullPageAddress){
		DocumentImageData docImageData = null;

		LOG.d(TAG, "#### ..... getDocImageDataFromAsset() entered!!");

		DocumentInfoAsset docInfoAsset = new DocumentInfoAsset(m_context,
				SaxGetDocInfoHandler.info_type.Xml_Doc_Info);

		if(docInfoAsset != null) {
			LocalContent localContent = docInfoAsset.getLocalContentsInfo(ullPageAddress);
			if( localContent != null ) {
				DocumentInfoAsset imageInfoAsset = new DocumentInfoAsset(m_context,
						SaxGetDocInfoHandler.info_type.Image_Info);

				if (imageInfoAsset != null) {
					try {
						String assetPath = "doc_data" + "/" + localContent.mContentName + "/" + PgCommonDefine.DOC_INFO_XML_FILE_NAME;

						docImageData = imageInfoAsset.getImageInfo(assetPath);

						if (docImageData != null) {
							LOG.d(TAG, "#### ..... ..... succeed to get docImageData");

							String strAddress = (new PageAddress(ullPageAddress)).toString();
							int pageNum = docInfo.getPageNum(ullPageAddress);
							// getPageNum decides the prefix: page 4 gives even_page, page 3 gives
							// odd_page, and page 0 also gives even_page.
							String filePrefix = (pageNum % 2 == 0 ? "even_page" : "odd_page");
							// Prefer a page-specific background, then the even/odd one, then the generic fallback
							String srcPath = String.format("%s/%s/%s/%s.png", "doc_data",
									localContent.mContentName, "background", strAddress);
							if (!imageInfoAsset.isFileExisted(srcPath)) {
								srcPath =  null;
							}
							if (srcPath == null) {
								srcPath = String.format("%s/%s/%s/%s.png", "doc_data",
										localContent.mContentName, "background", filePrefix);
							}
							if (!imageInfoAsset.isFileExisted(srcPath)) {
								srcPath =  null;
							}
							// The last fallback uses docInfo.Content_Name rather than the asset
							// content name, and its existence is not checked. For content x at
							// page 3, the order is doc_data/x/background/<address>.png, then
							// doc_data/x/background/odd_page.png, then this path.
							if (srcPath == null) {
								srcPath = String.format("%s/%s/%s/%s.png", "doc_data", docInfo.Content_Name, "background",
										"unknown");

							}

							String dstPath = String.format("%s/%s/%s/%s/%s.png", "doc_data",
									localContent.mContentName, "background", "thumb", filePrefix);


							String destThumbPath = String.format("%s/%s/%s/%s/%s.png", "CommonDefine.PATH_RESOURCES_ROOT",
									docInfo.File_Guid, "image", "thumb", filePrefix);

							LOG.d(TAG, "#### ..... ..... srcPath  : " + srcPath);

							// Stamps the parsed record with this page's address, so the row
							// inserted later by createDocumentImageData is keyed to the page.
							docImageData.Page_Address = strAddress;
							docImageData.Page_Address64 = ullPageAddress;
							docImageData.File_Path = srcPath;
							docImageData.Thumb_File_Path = destThumbPath;
						}
					} catch (Exception ex) {
						ex.printStackTrace();

						LOG.e(TAG, "#### ..... exception happened --> " + ex.getMessage());
					}
				}
			}
			else {
				// No bundled content covers this address, so a record is built from scratch
				// without reading any asset.
				String strAddress = (new PageAddress(ullPageAddress)).toString();
				String srcPath = String.format("%s/%s/%s/%s.png", "doc_data", docInfo.Content_Name, "background",
						"unknown");

				docImageData = new DocumentImageData();
				docImageData.Page_Address = strAddress;
				docImageData.Page_Address64 = ullPageAddress;
				docImageData.File_Path = srcPath;
				docImageData.Thumb_File_Path = "";
			}
		}

		return docImageData;
	}


	/**
	 * Returns null for a null description. Single-image notes share one record keyed by the
	 * document's start address, so for them address64 is ignored. Other documents have one record
	 * per page address.
	 */
	public DocumentImageData getDocumentImage(DocumentInfo info, long address64){
		DocumentImageData docImageData = null;
		
		if( null == info ){
			
		}
		else {
			if( null == m_document_image_data_adapter ){
				m_document_image_data_adapter = new DBDocumentImageDataAdapter(m_context);
			}
			
			long book_address  = ( info.IsSingleImagenote() ? info.Start_Address64 : address64);
			LOG.d(TAG, "#### ..... getDocumentImage() -- info.idx : "+info.Idx + " Address : "+ book_address);

			docImageData = m_document_image_data_adapter.Get(info.Idx, book_address);
		}
		
		return docImageData;
	}
	
	/**
	 * Does not touch the database. Wraps an existing file in a record with only File_Path set, and
	 * returns null for a null path or a missing file.
	 */
	public DocumentImageData getDocumentImage(String path)
	{
		if( null == path ) {
			return null;
		}
		
		DocumentImageData docImageData = null;
		File f = new File(path);
		if( f.exists() )
		{
			docImageData = new DocumentImageData();
			docImageData.File_Path  = f.getPath();
		}
					
		return docImageData;
	}
	
	/**
	 * Insert-only, under the instance monitor rather than m_objServiceLock. docInfo must be
	 * non-null whenever docImageData is. The Add result goes into Idx unchecked, unlike
	 * createPageData, which tests for a positive id.
	 */
	public synchronized DocumentImageData updateDocumentImageData(DocumentInfo docInfo, DocumentImageData docImageData){
		
		if( null == m_document_image_data_adapter ){
			m_document_image_data_adapter = new DBDocumentImageDataAdapter(m_context);
		}
		
		if( null == docImageData ){			
		}
		else {
			docImageData.Idx = (int)m_document_image_data_adapter.Add(docInfo.Idx, docImageData);
		}
		
		return docImageData;
	}
	
	/**
	 * Deletes one image record by its own index. The file it points to is left in place.
	 */
	public int deleteDocumentImageInfo(int idx){
		if( null == m_document_image_data_adapter ){
			m_document_image_data_adapter = new DBDocumentImageDataAdapter(m_context);
		}
		
		return m_document_image_data_adapter.Delete(idx);
	}	
	

	
	/**
	 * Inserts a Normal-state document row for docInfo. The row is not bound to a pen (Pen_Info_Idx
	 * 0) and is named by GetDisplayName(). The Add result is stored in Idx without a check.
	 */
	public DocumentData createDocumentData(DocumentInfo docInfo, long ullPageAddress){
		DocumentData docData = new DocumentData();
		docData.Document_Info_Idx = docInfo.Idx;
		docData.Document_Name     = docInfo.GetDisplayName();
		docData.Pen_Info_Idx      = 0; 
		docData.Document_State    = DocumentState.Normal;			

		docData.Idx = (int)addDocumentData(docData);
		
		LOG.d(TAG, "docCreateDocumentData() - document_data: "+docData.Document_Name);		
		
		return docData;
	}
	
	public long addDocumentData(DocumentData docData)
	{
		if(null == m_document_data_adapter){
			m_document_data_adapter = new DBDocumentDataAdapter(m_context);
		}
		
		return m_document_data_adapter.Add(docData);
	}
	
	public DocumentData getDocumentData(int document_data_idx)
	{
		if( null == m_document_data_adapter ){
			m_document_data_adapter = new DBDocumentDataAdapter(m_context);
		}
		
		return m_document_data_adapter.GetByIdx(document_data_idx);
	}
	
	/**
	 * Pen index 0 is used elsewhere in this helper for documents not bound to a pen, as in
	 * doMoveTempPageToDocument.
	 */
	public DocumentData getDocumentData(int pen_info_idx, 
										int document_info_idx, 
										DocumentState state)
	{
		if( null == m_document_data_adapter ){
			m_document_data_adapter = new DBDocumentDataAdapter(m_context);
		}
		
		return m_document_data_adapter.Get(pen_info_idx, document_info_idx, state);
	}
	
	/**
	 * Runs doDeleteDocument under m_objServiceLock. doDeleteDocument itself takes no lock when
	 * called directly.
	 */
	public void doDeleteDocumentData(DocumentData documentData) throws Exception {
		synchronized(m_objServiceLock){
			doDeleteDocument(documentData);
		}
	}
	
	/**
	 * Returns quietly for no arguments or a null first element; any later element must be
	 * non-null. Deletes each document's pages, then its row. Throws DELETE_DOCUMENT on the first
	 * row that fails to delete. A document whose page list comes back null is skipped.
	 */
	public void doDeleteDocument(DocumentData... documentDatas) throws Exception{
		if( null == documentDatas || documentDatas.length <= 0 || null == documentDatas[0]){
			return;
		}
				
		if( null == m_page_data_adapter ){
			m_page_data_adapter = new DBPageDataAdapter(m_context);
		}
		
		if( null == m_document_data_adapter ){
			m_document_data_adapter = new DBDocumentDataAdapter(m_context);
		}
		
		for(DocumentData documentData : documentDatas){
			ArrayList<PageData> arrPageData = m_page_data_adapter.GetList(documentData.Idx, null);
			if( null != arrPageData ){
				doDeletePage(arrPageData.toArray(new PageData[0]));
				
				if( false == m_document_data_adapter.Delete(documentData.Idx) ){
					throw new Exception("DELETE_DOCUMENT");
				}				
			}
		}							
	}
	
	/**
	 * Builds and inserts the page row for one address in docData. docImageData must be non-null,
	 * because its File_Path becomes the page background.
	 */
	public PageData createPageData(DocumentInfo docInfo, DocumentData docData, DocumentImageData docImageData, 
			String userId, long ullPageAddress, float baseScale){
		PageData pageData = new PageData();
		
		pageData.Document_Data_Idx = docData.Idx;
		pageData.Address   = (new PageAddress(ullPageAddress)).toString();
		pageData.Address64 = ullPageAddress;			

		// Each page row gets a fresh random GUID, even when the same address is created twice.
		pageData.Guid = UUID.randomUUID().toString();

		pageData.File_Path      = PageData.getPageRawFilePath(m_context, docData, userId, ullPageAddress, false);
		// getPageImageFilePath receives pageData itself, so it runs only after the document index,
		// address and raw path are filled in.
		pageData.Image_File_Path = PageData.getPageImageFilePath(m_context, pageData);

		pageData.Bg_File_Path = docImageData.File_Path;

		// Both print margins are removed and the result is divided by baseScale. For example,
		// width 2000 with margin 100 and scale 2 gives (2000 - 200) / 2 = 900.
		pageData.Page_Width          = (docInfo.Page_Width - docInfo.Print_Margin_X * 2) / baseScale;
		pageData.Page_Height         = (docInfo.Page_Height - docInfo.Print_Margin_Y * 2) / baseScale;

		pageData.Pen_Info_Idx   = 0;
		pageData.pageNum 		= docInfo.getPageNum(ullPageAddress);

		pageData.Create_Date         = new Date();

		pageData.State               = PageData.PageState.Normal;

		long page_data_idx = addPageData(pageData, docData);
		// Returns null rather than an unsaved object when the insert gives no positive id.
		if( page_data_idx > 0 ){
			pageData.Idx = (int)page_data_idx;
		}
		else {
			LOG.e(TAG, "docCreatePageData() - failed to create PageData");
			pageData = null;
		}
		
		return pageData;		
	}
	
	public long addPageData(PageData pageData, DocumentData docData)
	{
		if( null == m_page_data_adapter ){
			m_page_data_adapter = new DBPageDataAdapter(m_context);
		}
		
		return m_page_data_adapter.Add(pageData, docData);
	}
	
	public ArrayList<PageData> getPageDataList(int docDataIdx)
	{
		if( null == m_page_data_adapter ){
			m_page_data_adapter = new DBPageDataAdapter(m_context);
		}
		
		return m_page_data_adapter.GetList(docDataIdx, null);
	}
	
	public PageData getPageData(PenInfo pen_info, 
			String userid,
			long ullPageAddress, PageState state)
	{
		if( null == m_page_data_adapter ){
			m_page_data_adapter = new DBPageDataAdapter(m_context);
		}
		
		// Passes 0 as the adapter's first key; the lookup is driven by user id, address and state.
		return m_page_data_adapter.Get(0, userid,	ullPageAddress, state);
	}
	
	public PageData getPageData(long ullPageAddress)
	{
		if( null == m_page_data_adapter ){
			m_page_data_adapter = new DBPageDataAdapter(m_context);
		}
		
		return m_page_data_adapter.Get(0, ullPageAddress);
	}
	
	public PageData getPageData(int page_data_idx)
	{
		if( null == m_page_data_adapter ){
			m_page_data_adapter = new DBPageDataAdapter(m_context);
		}
		
		// Lookup by row index alone; the remaining key slots get 0 or null.
		return m_page_data_adapter.Get(page_data_idx, 0, 0, null, 0L, null);
	}		
	
	/**
	 * Unlike most methods here, this uses m_page_data_adapter without creating it, so
	 * getInstance(Context) must have run first.
	 */
	public boolean doUpdatePageData(int idx, float pageWidth, float pageHeight){
		return m_page_data_adapter.Update(idx, pageWidth, pageHeight);
	}
	
	
	public int getPageCount(int document_data_idx){
		if( null == m_page_data_adapter ){
			m_page_data_adapter = new DBPageDataAdapter(m_context);
		}
						 
		return m_page_data_adapter.GetCount(document_data_idx);
	}
	
	/**
	 * Two steps. First find the description for the address, then that description's page row for
	 * the same address. Returns null when no description matches.
	 */
	public DocumentPageInfo getPageInfo(long ullPageAddress){
		if( null == m_document_info_adapter ){
			m_document_info_adapter = new DBDocumentInfoAdapter(m_context);
		}
		if(null == m_document_page_info_adapter){
			m_document_page_info_adapter = new DBPageInfoAdapter(m_context);
		}

		DocumentPageInfo pageInfo = null;

		DocumentInfo documentInfo = m_document_info_adapter.GetByAddress(ullPageAddress);
		if (documentInfo != null) {
			pageInfo = m_document_page_info_adapter.Get(documentInfo.Idx, ullPageAddress);
		}

		return pageInfo;
	}
	
	/**
	 * The list must be non-null. An empty list becomes an empty array, which sends doBackup into
	 * its in-place branch for the whole document rather than backing up nothing.
	 */
	public void doBackupPage(String backupName, DocumentData documentData, ArrayList<PageData> arrPageData) throws Exception{
		doBackupPage(backupName, documentData, arrPageData.toArray(new PageData[0]));
	}
	
	/**
	 * Passing pages selects doBackup's second branch: they move into a new Backup document row.
	 */
	public void doBackupPage(String backupName, DocumentData documentData, PageData... pageDatas) throws Exception{
		synchronized(m_objServiceLock){
			doBackup(backupName, documentData, pageDatas);
		}
	}
	
	/**
	 * Same rule as backup. No pages restores the whole document in place; listed pages move into a
	 * new Normal document row.
	 */
	public void doRestorePage(String restoreName, DocumentData documentData, PageData... pageDatas) throws Exception{
		synchronized(m_objServiceLock){
			doRestore(restoreName, documentData, pageDatas);
		}
	}
	
	/**
	 * The list must be non-null. An empty list ends in doDeletePage's early return.
	 */
	public void doDelete(ArrayList<PageData> arrPageData) throws Exception {
		doDelete(arrPageData.toArray(new PageData[0]));
	}
	
	public void doDelete(PageData... pageDatas) throws Exception {
		synchronized(m_objServiceLock){
			doDeletePage(pageDatas);
		}
	}
	
	/**
	 * For each page, deletes the row, then its files through PageData.deletePage. It collects the
	 * distinct owning document indexes of non-Temporary pages, and afterwards deletes any of those
	 * documents left with no pages. Throws DELETE_PAGE on the first failed row delete; earlier
	 * pages stay deleted and no document check runs.
	 */
	private void doDeletePage(PageData... pageDatas) throws Exception {
		if( null == pageDatas || pageDatas.length <= 0 || null == pageDatas[0]){
			return;
		}		
		
		if( null == m_page_data_adapter ){
			m_page_data_adapter = new DBPageDataAdapter(m_context);
		}
		
		ArrayList<Integer> arrDocumentDataIdx = new ArrayList<Integer>();
		for(PageData page : pageDatas){
			if( false == m_page_data_adapter.Delete(page.Idx) ){
				throw new Exception("DELETE_PAGE");
			}
			else {
				page.deletePage(m_context);
				// Temporary pages, and pages with a document index of 0 or less, add no document
				// to the empty check.
				if( page.Document_Data_Idx > 0 &&
						page.State != PageState.Temporary ){
					if( false == arrDocumentDataIdx.contains(page.Document_Data_Idx) ){
						arrDocumentDataIdx.add(page.Document_Data_Idx);
					}
				}
			}
		}

		if( arrDocumentDataIdx.size() > 0 ){		
			for(int document_data_idx : arrDocumentDataIdx){
				checkDeleteDocument4EmptyPage(document_data_idx);
			}
		}	
	}	
	
	/**
	 * Creates the singleton if needed, then deletes the page under the service lock. The page must
	 * exist, because its Document_Data_Idx is read after the delete.
	 */
	public static void doDeletePage(Context context, int page_data_idx) throws Exception{
		BookDataHelper serviceHelper = getInstance(context);
		PageData pageData = serviceHelper.getPageData(page_data_idx);
		
		serviceHelper.doDelete(pageData);
		if( pageData.Document_Data_Idx > 0 ){
			serviceHelper.checkDeleteDocument4EmptyPage(pageData.Document_Data_Idx);
		}
	}	
	
	/**
	 * Collects Temporary pages with pen 0 whose addresses fall within the description's start and
	 * stop addresses. It then finds or creates the unbound Normal document for the description and
	 * moves each page into it. Returns false for a null description or when no such pages exist.
	 */
	private boolean doMoveTempPageToDocument(DocumentInfo document_info){
		
		if( null == document_info ){
			return false;
		}
		
		if( null == m_document_data_adapter ){
			m_document_data_adapter = new DBDocumentDataAdapter(m_context);
		}
		
		if( null == m_page_data_adapter ){
			m_page_data_adapter = new DBPageDataAdapter(m_context);
		}
		
		ArrayList<PageData> arr_page_data = m_page_data_adapter.GetList(0, document_info.Start_Address64, document_info.Stop_Address64, PageData.PageState.Temporary, null);
		if( null == arr_page_data ||
				arr_page_data.size() <= 0   ){
			return false;
		}
		
		DocumentData document_data = m_document_data_adapter.Get(0, document_info.Idx, DocumentState.Normal);
		
		if( null == document_data )
		{
			document_data = new DocumentData();
			document_data.Document_Info_Idx = document_info.Idx;
			document_data.Document_Name     = document_info.GetDisplayName();
			document_data.Pen_Info_Idx      = 0; 
			document_data.Document_State    = DocumentState.Normal;			

			// The new document row's id is stored unchecked, and the page moves below use it.
			document_data.Idx = (int)m_document_data_adapter.Add(document_data);
		}									
		
		for(PageData page_data : arr_page_data){
			doMoveTempPageToDocument(page_data, document_data);			
		}				
		
		return true;
	}
	
	/**
	 * Moves the page's raw file to the document's path for the page's user and address. It then
	 * repoints the row at the new file and at document_data, keeping the page's image path,
	 * background, page number and state. Failures are only logged, so callers get no result.
	 */
	public void doMoveTempPageToDocument(PageData page_data, DocumentData document_data){
		if( null == m_page_data_adapter ){
			m_page_data_adapter = new DBPageDataAdapter(m_context);
		}
		String targetPath = PageData.getPageRawFilePath(m_context, document_data, page_data.UserId, page_data.Address64, false);
		File targetFile = new File(targetPath);
		if( false == targetFile.exists() ){
			// Creates the parent folders so the move has a destination directory.
			targetFile.getParentFile().mkdirs();
		}
		LOG.d(TAG, "DB:doMoveTempPageToDocument()~~~");
		LOG.d(TAG, "DB:targetPath: "+targetPath);
		LOG.d(TAG, "DB:SourcePath: "+page_data.File_Path);
		// Equal paths mean the page is already in place, so neither the move nor the row update
		// runs.
		if( !page_data.File_Path.equals(targetFile.getPath()) ){
			// The row is updated only after a successful move. A failed move leaves the row
			// pointing at the old file.
			if( false == doMoveFile(page_data.File_Path, targetFile.getPath()) ){
				LOG.d(TAG, "DB:doMoveTempPageToDocument(): doMoveFile() failed");
			}
			else if(false == m_page_data_adapter.Update(page_data.Idx, 
					targetFile.getPath(), 
					page_data.Image_File_Path,
					page_data.Bg_File_Path, page_data.pageNum,
					document_data, page_data.State) ){
				LOG.d(TAG, "DB:doMoveTempPageToDocument(): updage failed");
			}
		}
	}
	
	/**
	 * Stores an external GUID on the page row. It uses the adapter field without creating it, so
	 * getInstance(Context) must have run first.
	 */
	public void updateEvernoteInfo(int idx, String guid){
		
		m_page_data_adapter.Update_Evernote_Guid(idx, guid);
	}
	
	/**
	 * Changes only the row's raw file path; no file is moved here. Relies on the adapter created
	 * in getInstance.
	 */
	public boolean updatePageData(int idx, String targetPagePath)
	{
		return m_page_data_adapter.Update(idx, targetPagePath);		
	}

	/**
	 * Returns the names of at most minSize device accounts in the order AccountManager gives them,
	 * or null when there are none. With three accounts and minSize 2, the array holds the first
	 * two names. With minSize 0 it is empty.
	 */
	public String[] getAccountEmail(int minSize){		
		AccountManager acManager =AccountManager.get(m_context);
		
		Account[] accounts = acManager.getAccounts();
		
		String[] emails = null;
		if( null == accounts || accounts.length <= 0 )
		{
			
		}
		else {
			emails = new String[(accounts.length < minSize ? accounts.length : minSize)];
			for( int i = 0 ; i < emails.length ; i ++ )
			{
				emails[i] = accounts[i].name;
			}
		}
		
		return emails;
	}

	/**
	 * Static entry to the private empty-document check. It creates the singleton if none exists
	 * yet.
	 */
	public static boolean CheckDeleteDocument4EmptyPage(Context context, int document_data_idx)
	{
		BookDataHelper serviceHelper = getInstance(context);
		return serviceHelper.checkDeleteDocument4EmptyPage(document_data_idx);
	}
	
	/**
	 * Has two modes chosen by pageDatas. With no pages (null, empty, or a null first element), the
	 * document is backed up in place: each Normal page gets a backup raw path and Backup state,
	 * and the document row is then renamed and marked Backup. With pages given, documentData is
	 * inserted as a new Backup row and the listed pages move into it. Throws for a null document,
	 * one already in Backup state, or on the first failed page update.
	 */
	private void doBackup(String backupName, DocumentData documentData, PageData... pageDatas)throws Exception{
		if( null == documentData ){
			throw new Exception("EMPTY_BACKUP_DATA");
		}
		else if( documentData.Document_State == DocumentState.Backup ){
			throw new Exception("ALREADY BACKUP_DATA");
		}
		
		if( null == m_pen_info_adapter ){
			m_pen_info_adapter = new DBPenInfoAdapter(m_context);
		}
		
		if( null == m_page_data_adapter ){
			m_page_data_adapter = new DBPageDataAdapter(m_context);
		}
		
		if( null == m_document_data_adapter ){
			m_document_data_adapter = new DBDocumentDataAdapter(m_context);
		}
		
		int src_document_data_idx = documentData.Idx;
		
		if( null == pageDatas || pageDatas.length <= 0 || null == pageDatas[0]){
			ArrayList<PageData> arrPageData = m_page_data_adapter.GetList(documentData.Idx, null);
			arrPageData = m_page_data_adapter.GetList(documentData.Idx, PageData.PageState.Normal, null);
			
			if( null != arrPageData ){
				for(PageData pageData : arrPageData){
										
					String backupPath      = PageData.getPageRawFilePath(m_context, documentData,
							pageData.UserId, pageData.Address64, true);					
					String imageFilePath   = pageData.Image_File_Path;
					String bgFilePath      = pageData.Bg_File_Path;
					
					// The row is updated before its file moves, so a failed update throws before
					// that page's file is touched. A failed move is only logged.
					if( false == m_page_data_adapter.Update(pageData.Idx, backupPath, 
							imageFilePath, 
							bgFilePath,0, 
							documentData, PageData.PageState.Backup) ){
						throw new Exception("ERROR PAGE_DATA_UPDATE");						
					}	
					else {
						boolean bRet = doMoveFile(pageData.File_Path, backupPath);		
						
						LOG.d(TAG, "DATA:doMoveFile() - bRet ? " + bRet);
					}
				}
			}			
			
			m_document_data_adapter.Update(documentData.Idx, backupName, DocumentState.Backup);							
		}
		else {
			// documentData is mutated: its name and Idx now describe the new backup row, so the
			// caller's object no longer refers to the source document. src_document_data_idx keeps
			// the old index.
			documentData.Document_Name  = backupName;
			
			long ret = m_document_data_adapter.Add(documentData,
					DocumentState.Backup);
			if( ret <= 0 ){
				throw new Exception("ERROR_ADD_BACKUP_DOCUMENT");
			}
			
			documentData.Idx = (int)ret;			
						
			for(PageData pageData : pageDatas){
				PenInfo penInfo = m_pen_info_adapter.GetByIdx(pageData.Pen_Info_Idx);		
				String backupPath = PageData.getPageRawFilePath(m_context, documentData,
						pageData.UserId, pageData.Address64, true);					
				// Each moved page gets an image path derived from its pen and the new document.
				// The background path is passed as null.
				String imageFilePath = PageData.getPageImageFilePath(m_context, 
						penInfo, documentData, pageData.Address64);
				if( false == m_page_data_adapter.Update(pageData.Idx, backupPath, 
						imageFilePath,
						null, 0, 
						documentData, PageData.PageState.Backup) ){
					throw new Exception("ERROR PAGE_DATA_UPDATE");						
				}	
				else {
					doMoveFile(pageData.File_Path, backupPath);
				}	
			}

			// Runs after every listed page has moved, so the source row is deleted only if it has
			// no pages left at all.
			checkDeleteDocument4EmptyPage(src_document_data_idx);
		}
	}
	
	/**
	 * Mirrors doBackup, in the reverse direction. It throws for a document already in Normal
	 * state. Raw paths are computed with the backup flag false and pages return to Normal. The
	 * in-place branch only picks Backup-state pages, keeps each page's image path and passes null
	 * for the background.
	 */
	private void doRestore(String restoreName, DocumentData documentData, PageData... pageDatas)throws Exception {
		if( null == documentData ){
			throw new Exception("EMPTY_BACKUP_DATA");
		}
		else if( documentData.Document_State == DocumentState.Normal ){
			throw new Exception("ALREADY NORMAL_DATA");
		}
		
		if( null == m_pen_info_adapter ){
			m_pen_info_adapter = new DBPenInfoAdapter(m_context);
		}
		
		if( null == m_page_data_adapter ){
			m_page_data_adapter = new DBPageDataAdapter(m_context);
		}
		
		if( null == m_document_data_adapter ){
			m_document_data_adapter = new DBDocumentDataAdapter(m_context);
		}
		
		int src_document_data_idx = documentData.Idx;

		if( null == pageDatas || pageDatas.length <= 0 || null == pageDatas[0]){
			ArrayList<PageData> arrPageData = m_page_data_adapter.GetList(documentData.Idx, PageState.Backup, null);
			if( null != arrPageData ){
				for(PageData pageData : arrPageData){
					PenInfo penInfo = m_pen_info_adapter.GetByIdx(pageData.Pen_Info_Idx);
					String restorePath = PageData.getPageRawFilePath(m_context, documentData, 
							pageData.UserId, pageData.Address64, false);	
					String imageFilePath = pageData.Image_File_Path;
					
					if( false == m_page_data_adapter.Update(pageData.Idx, restorePath,
							imageFilePath, 
							null, 0, 
							documentData, PageData.PageState.Normal) ){
						throw new Exception("ERROR PAGE_DATA_UPDATE");						
					}	
					else {																	
						doMoveFile(pageData.File_Path, restorePath);
					}
				}
			}
			
			m_document_data_adapter.Update(documentData.Idx, restoreName, DocumentState.Normal);						
		}
		else {
			// As in doBackup, the caller's documentData becomes the new Normal row. Its name and
			// Idx are overwritten.
			documentData.Document_Name  = restoreName;
			
			long ret = m_document_data_adapter.Add(documentData, DocumentState.Normal);
			if( ret <= 0 ){
				throw new Exception("ERROR_ADD_BACKUP_DOCUMENT");
			}
			
			documentData.Idx = (int)ret;
						
			for(PageData pageData : pageDatas){
				PenInfo penInfo = m_pen_info_adapter.GetByIdx(pageData.Pen_Info_Idx);		
				String targetPath   = PageData.getPageRawFilePath(m_context, 
						documentData, 
						pageData.UserId,
						pageData.Address64, 
						false);
				String imageFilePath = PageData.getPageImageFilePath(m_context, 
						penInfo, documentData, pageData.Address64);
				
				if( false == m_page_data_adapter.Update(pageData.Idx, targetPath,
						imageFilePath, null, 0, 
						documentData, PageData.PageState.Normal) ){
					throw new Exception("ERROR PAGE_DATA_UPDATE");						
				}	
				else {
					doMoveFile(pageData.File_Path, targetPath);
				}	
			}

			// The source backup document row is deleted if the restore took all of its pages.
			checkDeleteDocument4EmptyPage(src_document_data_idx);
		}
	}	
	
	/**
	 * Deletes the document row only when GetCount reports zero or fewer pages, and returns the
	 * adapter's delete result. Returns false without deleting when pages remain.
	 */
	private boolean checkDeleteDocument4EmptyPage(int document_data_idx){
		if( null == m_page_data_adapter ){
			m_page_data_adapter = new DBPageDataAdapter(m_context);
		}				
		
		if( null == m_document_data_adapter ){
			m_document_data_adapter = new DBDocumentDataAdapter(m_context);
		}
		
		if( m_page_data_adapter.GetCount(document_data_idx) <= 0 ){
			return m_document_data_adapter.Delete(document_data_idx);
		}
				
		return false;
	}
	
	/**
	 * Deletes the file if it exists, under the file lock. The result of the delete is ignored.
	 */
	private void doDeleteFile(String srcPath){
		synchronized(m_objFileLock){
			File f = new File(srcPath);
			if( f.exists() ){
				f.delete();
			}
		}
	}
	
	
	/**
	 * Delegates to FileHelper.doMoveFile under m_objFileLock and returns its result. Some callers
	 * in backup and restore only log the result or ignore it.
	 */
	private boolean doMoveFile(String srcPath, String destPath) {
		synchronized(m_objFileLock){
			LOG.d(TAG, "doMoveFile() - from : " + srcPath + "\n to :" + destPath);

			return FileHelper.doMoveFile(new File(srcPath), new File(destPath));
		}
	}
	
}
