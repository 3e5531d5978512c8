/*
 * Keeps the local store of document records in step with document-info XML files, through a
 * process-wide singleton backed by BookDataHelper. init must run before getInstance. updateDocInfo
 * parses an XML file, replaces any stored record with the same start address or adds a new one,
 * and then creates one page-image record per page. deleteDocInfo removes a document's info and
 * image rows and drops its data table through UserAction.
 */
package tormelor.android.omniutilengine.pg.doc;

import android.content.Context;

import com.pengenerations.lib.api.SaxGetDocInfoHandler;
import com.pengenerations.lib.data.document.DocumentImageData;
import com.pengenerations.lib.data.document.DocumentInfo;
import com.pengenerations.lib.log.LOG;
import com.pengenerations.lib.resource.DocumentInfoParser;
import com.pengenerations.lib.util.pageaddress.PageAddress;

import java.util.ArrayList;
import java.util.LinkedList;

public class SydaLinDocMngr {
	private Context mContext;
	/**
	 * Null until init runs; getInstance returns it without checking.
	 */
	private static SydaLinDocMngr mInstance = null;
	private BookDataHelper mBookDataHelper;

	private SydaLinDocMngr(Context context) {
		this.mContext = context;
		mBookDataHelper = BookDataHelper.getInstance(mContext);
	}

	public static SydaLinDocMngr init(Context context) {
		// Library logging is turned off on every call, but only the first call initializes
		// UserAction and builds the instance; contexts passed on later calls are ignored.
		LOG.setLog(false);

		if (mInstance == null) {
			UserAction.init(context);
			mInstance = new SydaLinDocMngr(context);
		}

		return mInstance;
	}

	public static SydaLinDocMngr getInstance() {
		return mInstance;
	}

	// xml 파일로 부터 document 를 구동한다.
	public DocumentInfo updateDocInfo(String docXmlFile, boolean bFromAsset,
			LinkedList<String> pageIdList) {
		if (docXmlFile == null) {
			return null;
		}

		DocumentInfo currentDocInfo = null;
		DocumentInfo newDocInfo = null;

		// With bFromAsset true nothing is parsed, so the method returns null.
		if (!bFromAsset) {
			newDocInfo = loadDocInfoXml(docXmlFile);
		}

		if (newDocInfo == null) {
			return null;
		}
		// Existing records are matched by their 64-bit start address.
		DocumentInfo existingDocInfo = mBookDataHelper.getDocumentInfo(newDocInfo.Start_Address64);

		if (existingDocInfo != null) {
			currentDocInfo = replaceDocInfo(existingDocInfo, newDocInfo);
		} else {
			currentDocInfo = addDocInfo(newDocInfo);
		}

		// pageIdList must hold at least Page_Count entries, or LinkedList.get throws inside
		// updateDocumentImage.
		if (currentDocInfo != null && pageIdList != null) {
			updateDocumentImage(currentDocInfo, docXmlFile, pageIdList);
		}

		return currentDocInfo;
	}

	public String isBookExist(String docXmlFile) {
		// Parses the file and returns the File_Guid of the stored document with the same start
		// address, or null if parsing fails or none is stored.
		DocumentInfo newDocInfo = loadDocInfoXml(docXmlFile);
		if (newDocInfo == null) {
			return null;
		}
		DocumentInfo currentDocInfo = mBookDataHelper.getDocumentInfo(newDocInfo.Start_Address64);
		return (currentDocInfo != null) ? currentDocInfo.File_Guid : null;
	}

	// db로부터 document 를 삭제한다.
	public void deleteDocInfo(long startAddress64) {
		DocumentInfo currentDocInfo = mBookDataHelper.getDocumentInfo(startAddress64);
		if (currentDocInfo != null) {
			mBookDataHelper.deleteDocumentInfo(currentDocInfo.Idx);
			mBookDataHelper.deleteDocumentImageInfo(currentDocInfo.Idx);

			// Delete data table
			String[] temp = currentDocInfo.Start_Address.split("\\.");
			String tableName = "L" + temp[0] + "_" + temp[1] + "_" + temp[2];

			UserAction userAction = UserAction.getInstance();
			userAction.deleteDbTable(tableName);
		}
	}

	// document information xml 구문을 분석한다.
	public DocumentInfo loadDocInfoXml(String xmlPath) {
		DocumentInfo document_info = null;

		DocumentInfoParser docInfoParser = new DocumentInfoParser(mContext,
				SaxGetDocInfoHandler.info_type.Document_Info);
		if (docInfoParser != null) {
			document_info = docInfoParser.getDocInfoFromXml(xmlPath);
		}

		return document_info;
	}

	private DocumentInfo replaceDocInfo(DocumentInfo oldDocInfo,
			DocumentInfo newDocInfo) {
		// The old rows are deleted before the insert, so if addDocInfo fails, both are gone and
		// null is returned.
		mBookDataHelper.deleteDocumentInfo(oldDocInfo.Idx);
		mBookDataHelper.deleteDocumentImageInfo(oldDocInfo.Idx);

		return addDocInfo(newDocInfo);
	}

	private DocumentInfo addDocInfo(DocumentInfo docinfo) {
		DocumentInfo info = null;
		try {
			// Any exception from the store is printed and turned into a null result.
			info = mBookDataHelper.updateDocumentInfo(docinfo, docinfo.Start_Address64);
		} catch (Exception e) {
			e.printStackTrace();
			info = null;
		}

		return info;
	}

	/*******************
	 * DocumentImage 생성하고 DB에 저장
	 ********************/
	private DocumentImageData updateDocumentImage(DocumentInfo docInfo, String docInfoXml,
			LinkedList<String> pageIdList) {

		DocumentImageData docImageData = null;
		long currAddress, targetAddress;

		long startAddress = docInfo.Start_Address64;
		long stopAddress = docInfo.Stop_Address64;
		currAddress = startAddress;

		int pageCount = docInfo.Page_Count;

		// Pages get consecutive addresses, except that a page number of 108 or more moves to page
		// 0 of the next book. For example, a current address at book 5, page 108 yields a target
		// at book 6, page 0, and the next page starts one above that address.
		for (int i = 0; i < pageCount; i++) {
			PageAddress pageAddress = new PageAddress(currAddress);
			int bookNum = pageAddress.getBook();
			int pageNum = pageAddress.getPage();

			if (pageNum >= 108) {
				bookNum++;
				pageNum = 0;
				pageAddress.setElementValue(3, bookNum);
				pageAddress.setElementValue(4, pageNum);
				currAddress = pageAddress.longValue();
				targetAddress = currAddress;
				currAddress++;
			} else {
				targetAddress = currAddress;
				currAddress++;
			}
			docImageData = createDocuImageData(docInfo, docInfoXml, targetAddress,
					pageIdList.get(i));

			// Stops at the first page whose image data cannot be built; the returned value is the
			// last record stored, or null after such a stop.
			if (docImageData == null)
				break;
			docImageData = mBookDataHelper.updateDocumentImageData(docInfo, docImageData);
		}

		return docImageData;
	}

	public DocumentImageData createDocuImageData(DocumentInfo docInfo,
			String docInfoXmlPath, long ullPageAddress, String pageId) {
		// Reparses the image info from the XML for each page, then stamps it with this page's
		// address, a background path of DEFAULT_PAGE_DIR/pageId/image and an empty thumbnail path.
		// An exception from parsing is printed and null is returned.
		DocumentImageData docImageData = null;
		DocumentInfoParser docInfoParser;
		PageAddress pageAddr = new PageAddress(ullPageAddress);
		String strAddress = pageAddr.toString();
		String backgroundFilePath = PgCommonDefine.DEFAULT_PAGE_DIR + "/" + pageId + "/image";

		docInfoParser = new DocumentInfoParser(mContext, SaxGetDocInfoHandler.info_type.Image_Info);

		try {
			docImageData = docInfoParser.getImageInfo(docInfoXmlPath);
			if (docImageData != null) {
				docImageData.Page_Address = strAddress;
				docImageData.Page_Address64 = ullPageAddress;
				docImageData.File_Path = backgroundFilePath;
				docImageData.Thumb_File_Path = "";
			} else {
				docImageData = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return docImageData;
	}

	public DocumentInfo getDocumentInfo(long ullPageAddress) {
		return mBookDataHelper.getDocumentInfo(ullPageAddress);
	}

	public ArrayList<DocumentInfo> getDocumentInfoList() {
		return mBookDataHelper.getDocumentInfoList();
	}

}
