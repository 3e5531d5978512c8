/*
 * Loads rectangle-to-action records from an XML file into a per-book SQLite table, and later finds
 * which record's rectangle contains a pen position on a page. A single shared instance exists only
 * after init; getInstance returns null before that. installActionInfo fills a table, getActionList
 * picks the table from the book's start address and caches that page's items along with a found
 * flag, and findActionItem reads that cache on a worker thread and reports through the listener
 * from setUserActionListener, which must be set before any lookup. deleteDbTable points the shared
 * adapter at a named table and drops it.
 */
package tormelor.android.omniutilengine.pg.doc;

import android.content.Context;

import com.pengenerations.lib.data.document.DatabaseHelper;
import com.pengenerations.lib.data.document.DocumentInfo;
import com.pengenerations.lib.log.LOG;
import com.pengenerations.lib.serialize.SerializeObject;
import com.pengenerations.lib.useraction.UserActionDBAdaptor;
import com.pengenerations.lib.useraction.UserActionItem;
import com.pengenerations.lib.useraction.UserActionXmlData;
import com.pengenerations.lib.util.pageaddress.PageAddress;
import com.pengenerations.sdk.useraction.OnUserActionListener;

import java.io.FileInputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * 사용자등록 액션들을 처리하는 클래스
 * @detail 		사용자등록 액션 정보로 부터 생성된 DB로 부터 오버랩 여부를 확인하여, 해당 액션에 대한 처리를 수행함
 */
public class UserAction {
	private static final String TAG = "UserAction";
	
	/*
	 * singleton instance
	 */
	private static UserAction mInstance = null;
	
	/**
	 * debug
	 */
	private boolean mDebug = false;				// false - debugging off / true - debugging on
	
	/**
	 * context
	 */
	private Context m_context;					// context
	
	/**
	 * DB helper
	 */
	private DatabaseHelper mDBHelper;			// database helper
	
	/**
	 * DB adapter - User Action DB
	 */
	private UserActionDBAdaptor mUserActionDbAdapter;
	
	/**
	 * UserActionItemList list
	 */
	private List<UserActionItem> mUserActionItemList = null;
	
	/**
	 * UserAction Listener
	 */
	private OnUserActionListener mUserActionListener = null;
	
	/**
	 * Is UserAction Database Installed
	 */
	private boolean mbDBInstalled = false;
	
	/**
	 * 생성자
	 * @param context	context
	 */
	private UserAction(Context context)
	{
		m_context = context;
		mDBHelper = DatabaseHelper.GetInstance(context);
		// This adapter starts with no table; getActionList and deleteDbTable choose one through
		// setDBTable before each use.
		mUserActionDbAdapter = new UserActionDBAdaptor(context);
	}
	
	//****************************************************************
	// Singleton
	//****************************************************************
	public static void init(Context context)
	{
		// Only the first call creates the instance, so a context passed to later calls is ignored.
		if (mInstance == null)
		{
			mInstance = new UserAction(context);
		}
	}	
	public static UserAction getInstance()
	{
		// Null until init has been called.
		return mInstance;
	}
	//****************************************************************
	// DB Initialization
	//****************************************************************
	/**
	 * 사용자 등록 액션에 대한 X,Y,W,H,Action code, action name, parameter1 ~ parameter4의 정보가 xml파일로 부터 parsing되고, sqlite database가 생성되고 해당 정보로 DB를 저장한다.
	 * @param xmlPath	XML 파일 경로
	 * @return			true(성공) / false(실패)
	 */
	public boolean installActionInfo(String xmlPath)
	{
		LOG.d(TAG,"PENLINKER:DB - importPenlinkInfoXml() entered >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		try {			
			//
			// 1.read penlink info xml
			//
			LOG.d(TAG,"PENLINKER:DB - 1.read penlink info xml");
			FileInputStream fio = new FileInputStream(xmlPath);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			try {
				// Turning off external general and parameter entities stops the parser from
				// loading entity content from outside the file; if the parser rejects either
				// feature, parsing continues with its defaults.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException unsupported) {
				// the parser does not support these features
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			org.w3c.dom.Document xmlDoc = builder.parse(fio);
			
			//
			// 2.Parce Xml file
			//
			LOG.d(TAG,"PENLINKER:DB - 2.Parce Xml file");
			SerializeObject.StopObject stopObject = new SerializeObject.StopObject();
			UserActionXmlData userActionXmlData = new UserActionXmlData();
			
			// A parse failure returns before any table is created, so nothing is written to the
			// database.
			if(!userActionXmlData.LoadXmlDoc(xmlDoc, stopObject))
			{
				LOG.d(TAG,"PENLINKER:DB - 2..... failed to parse xml data");
				return false;
			}
			
			// Organize List
			UserActionXmlData.UserActionElementList userActionList = userActionXmlData.mPenlinkerElementList;
			
			if(userActionList == null)
			{
				LOG.d(TAG,"PENLINKER:DB - 2..... unexpeced error. penlinkerElementList is null");
				return false;
			}
			
			//
			// 3.Create database table for penlinker
			//
			LOG.d(TAG,"PENLINKER:DB - 3.Create database table for penlinker");
			// A separate adapter is bound to the table named in the XML, so the shared
			// mUserActionDbAdapter keeps whatever table it had.
			UserActionDBAdaptor userActionDBAdapter = new UserActionDBAdaptor(m_context,userActionList.getTableName());
			mDBHelper.createUserActionTable(userActionList.getTableName());
			
			//
			// 4.create database and insert penlink element list
			//
			for(UserActionItem item : userActionList.getLists())
			{
				if(mDebug)LOG.d(TAG,"PENLINKER:DB - 4.Insert: "
						+ item.m_pageAddress + "  "
						+ (int)item.m_ltX + " "
						+ (int)item.m_ltY + " "
						+ (int)item.m_rbX + " "
						+ (int)item.m_rbY + " "
						+ (int)item.m_shape + " "
						+ item.m_code + " "
						+ item.m_name + " "
						+ item.m_link1 + " "
						+ item.m_link2 + " "
						+ item.m_link3 + " "
						+ item.m_link4);


				// Add returns the new row id, and a negative value means the insert failed; the
				// method then returns false, and rows already inserted stay in the table.
				long rowId = userActionDBAdapter.Add(item);
				
				if(rowId < 0)
				{
					LOG.e(TAG,"PENLINKER:DB - 4..... failed to insert penlinker info into DB");
					return false;
				}	
				else
				{
					LOG.d(TAG,"PENLINKER:DB - 4..... "+"penlinker item is added. rowId : " + rowId);
				}
			}
			
			//
			// 5.Verification
			//
			LOG.e(TAG,"PENLINKER:DB:VF:ERR - 5..... Verification: START " + userActionList.getTableName() + " / " + userActionList.getBookName());
			LOG.e(TAG,"PENLINKER:DB:VF - 5..... Verification ----------------------------------------------------");
			// Verification reads rows back by id 1, 2, 3… in list order, so the third parsed item
			// is compared with Get(3); only code, page address and name are compared, not the
			// coordinates.
			int i=1;
			for(UserActionItem item : userActionList.getLists())
			{
				UserActionItem dbItem = userActionDBAdapter.Get(i);
				
				if(dbItem == null)
				{
					LOG.e(TAG,"PENLINKER:DB:VF:ERR - 5..... Verification failed. --> Drop table of " + userActionDBAdapter.getDBTable());
					// A missing row drops the whole table, so a failed install leaves no partial
					// table for getActionList to find.
					userActionDBAdapter.dropTable();
					return false;
				}
				
				// Compare interested fields
				if(dbItem.m_code.equals(item.m_code)==false
						|| dbItem.m_pageAddress.equals(item.m_pageAddress)==false
						|| dbItem.m_name.equals(item.m_name)==false)
				{
					LOG.e(TAG,"PENLINKER:DB:VF:ERR - 5..... Verification failed for "+i+" th item");
					LOG.e(TAG,"PENLINKER:DB:VF:ERR - 5..... Expected    : " + item.m_code + " Saved: " + dbItem.m_code);
					LOG.i(TAG,"PENLINKER:DB:VF:ERR - 5..... Database Item:" + item.m_pageAddress + "  "
							+ (int)item.m_ltX + " "
							+ (int)item.m_ltY + " "
							+ (int)item.m_rbX + " "
							+ (int)item.m_rbY + " " 
							+ (int)item.m_shape +" "
							+ item.m_code + " " 
							+ item.m_name + " " 
							+ item.m_link1);
					LOG.w(TAG,"PENLINKER:DB:VF:ERR - 5..... Source Item : " + item.m_pageAddress + "  "
							+ (int)dbItem.m_ltX + " "
							+ (int)dbItem.m_ltY + " "
							+ (int)dbItem.m_rbX + " "
							+ (int)dbItem.m_rbY + " " 
							+  (int)dbItem.m_shape +" " 
							+ dbItem.m_code + " " 
							+ dbItem.m_name + " " 
							+ dbItem.m_link1);

					// Database is not needed anymore, so, drop it
					LOG.e(TAG,"PENLINKER:DB:VF:ERR - 5..... Verification failed. --> Drop table of " + userActionDBAdapter.getDBTable());
					userActionDBAdapter.dropTable();
					
					return false;
				}
				
				if(mDebug)LOG.i(TAG,"PENLINKER:DB:VF - 5..... Verification succeeded for "+i+" th item");
				if(mDebug)LOG.i(TAG,"PENLINKER:DB:VF - 5..... Expected: " + item.m_code + " Saved: " + dbItem.m_code);
				if(mDebug)LOG.i(TAG,"PENLINKER:DB:VF - 5..... Database Item:" + item.m_pageAddress + "  "
						+ (int)item.m_ltX + " "
						+ (int)item.m_ltY + " "
						+ (int)item.m_rbX + " "
						+ (int)item.m_rbY + " " 
						+ (int)item.m_shape + " "
						+ item.m_code + " " 
						+ item.m_name + " " 
						+ item.m_link1);
				if(mDebug)LOG.w(TAG,"PENLINKER:DB:VF - 5..... Source Item : " + item.m_pageAddress + "  "
						+ (int)dbItem.m_ltX + " "
						+ (int)dbItem.m_ltY + " "
						+ (int)dbItem.m_rbX + " "
						+ (int)dbItem.m_rbY + " " 
						+ (int)dbItem.m_shape + " "
						+ dbItem.m_code + " " 
						+ dbItem.m_name + " " 
						+ dbItem.m_link1);
				
				i += 1;
			}
			
			LOG.e(TAG,"PENLINKER:DB:VF:ERR - 5..... Verification: END " + userActionList.getTableName() + " / " + userActionList.getBookName());
			
		} catch (Exception error) {
			// Any exception, such as a missing file or malformed XML, ends here with false, and no
			// table is dropped on this path.
			error.printStackTrace();
			LOG.e(TAG,"PENLINKER:DB - X.Exception --> " + error.getMessage());
			return false;
		}
		LOG.d(TAG,"PENLINKER:DB - importPenlinkInfoXml() finished <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		
		return true;
		
	}
	
	//****************************************************************
	// Get user action information of a page
	//****************************************************************
	/**
	 * UserActionItemList 리스트를 구한다.
	 * @param ullPageAddress pagePosition	현재 펜이 위치한 필기 데이터의 PageAddress
	 * @return				true(성공) / false(실패)
	 */
	public boolean getActionList(long ullPageAddress)
	{
		//
		// 1.Initialize
		//
		PageAddress pageAddress = null;
		DocumentInfo docInfo = null;
		String stTableName = "";
		
		// check
		if(mUserActionDbAdapter == null)
		{
			LOG.d(TAG,"PENLINKER:USERACTION - penlinker adapter is null");
			return false;
		}
		
		// The raw page address is wrapped so its string form can be used as the lookup key in
		// GetLink.
		pageAddress = new PageAddress(ullPageAddress);
		
		//
		// 2.Search book information
		//
		docInfo = BookDataHelper.getInstance(m_context).getDocumentInfo(ullPageAddress);
		if (docInfo == null)
		{
			LOG.e(TAG,"PENLINKER:USERACTION - Book information for " + new PageAddress(ullPageAddress).toString() + " is not found");
			// With the flag false, the next findActionItem reports onUserActionDBNotFound and does
			// not read the cached list, so the stale list is not used.
			mbDBInstalled = false;
			return false;
		}
		else
		{
			mbDBInstalled = true;
		}
		
		// Set database table
		String[] temp = docInfo.Start_Address.split("\\.");
		stTableName = "L" + temp[0] + "_" + temp[1] + "_" + temp[2];
		
		// When the table is missing, mbDBInstalled stays true, so findActionItem reports
		// onUserActionNotFound rather than DB-not-found.
		if(mUserActionDbAdapter.setDBTable(stTableName) == false)
		{
			LOG.e(TAG,"PENLINKER:USERACTION - User action data base is not found");
			// The previous page's items are no longer this page's.
			mUserActionItemList = null;
			return false;
		}
		//----------------------------------------------------------------------
		// Get penlinker element from user action database of each book
		//----------------------------------------------------------------------
		mUserActionItemList = mUserActionDbAdapter.GetLink(pageAddress.toString());
		// A null result leaves the cached list null, which findActionItem treats as no action
		// found.
		if(mUserActionItemList == null)
		{
			LOG.e(TAG,"PENLINKER:USERACTION - User action is not found in " + new PageAddress(ullPageAddress).toString());
			return false;
		}
		LOG.d(TAG,"PENLINKER:USERACTION - m_penLinkElementList size() - " + mUserActionItemList.size());
			
		return true;
	}
	
	/**
	 * Set UserAction Listener
	 */
	public void setUserActionListener(final OnUserActionListener userActionListener)
	{
		mUserActionListener = userActionListener;
	}
	
	/**
	 * Find the Penlinker Item containing the current pen position
	 */
	public void findActionItem(final short nX, final short nY)
	{
		// Check whether pen event is outside of document area
		if(nX==0 || nY==0)return;
		// The page's items are read once, as a later page lookup may replace them meanwhile.
		final List<UserActionItem> itemList = mUserActionItemList;
		
		// Find Action item
		new Thread(new Runnable() {
		    // Each call starts a new thread, so the listener is called from that thread and not
		    // the caller's, and it must already be set or the call throws a NullPointerException.
		    @Override
		    public void run() {
		    	//------------------------------
				//	Setting UserAction Result
				//------------------------------
		    	UserActionItem selectedUserActionItem = null;
		    	
		    	// The book lookup is checked first, so a missing book always wins over an empty
		    	// item list.
		    	if(mbDBInstalled == false)
		    	{
		    		mUserActionListener.onUserActionDBNotFound();
		    	}
		    	else if(itemList == null || itemList.size() < 1)
		    	{
		    		LOG.e(TAG,"PENLINKER:USERACTION - UserActionItemList is null or < 1 ");
		    		mUserActionListener.onUserActionNotFound();
		    	}
		    	else
		    	{
		    		for (UserActionItem tempUserActionItem : itemList)
		    		{
						// Bounds are inclusive on all sides: for an item from (10,10) to (50,40),
						// a pen at (50,40) matches and a pen at (51,40) does not.
						if (nX >= tempUserActionItem.m_ltX && nY >= tempUserActionItem.m_ltY &&
								nX <= tempUserActionItem.m_rbX && nY <= tempUserActionItem.m_rbY)
						{
							// Items with an empty code or the drawing-area code are passed over
							// and the search continues, so a later overlapping item can still
							// match; the first qualifying item in list order is reported and the
							// thread stops.
							if (!tempUserActionItem.m_code.equals("") && !tempUserActionItem.m_code.equals("action_set_drawing_area"))
							{
								LOG.e(TAG,"PENLINKER:USERACTION - Got element");
								selectedUserActionItem = tempUserActionItem;
								mUserActionListener.onUserActionClicked(selectedUserActionItem);
								return;
							}
						}
					}
		    		// Reached when no rectangle contains the point or every containing item was
		    		// skipped.
		    		mUserActionListener.onUserActionNotFound(); //no action found
				}
		    }
		}).start();
	}
	
	/**
	 *  Set Log
	 */
	public void setLog(boolean bOn)
	{
		// Only controls the per-item debug logs in installActionInfo; error logs are written
		// either way.
		mDebug = bOn;
	}
	
	/**
	 * delete DB Table
	 */
	public boolean deleteDbTable(String strTableName)
	{
		// This repoints the shared adapter, which stays on the dropped table until getActionList
		// calls setDBTable again.
		if(mUserActionDbAdapter.setDBTable(strTableName) == false)
		{
			LOG.e(TAG,"PENLINKER:USERACTION - User action data base is not found");
			return false;
		}
		// Only the named table is dropped; the cached page list and mbDBInstalled are left as they
		// were.
		mUserActionDbAdapter.dropTable();
		return true;		
	}
}
