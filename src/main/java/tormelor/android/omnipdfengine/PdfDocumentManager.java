/*
 * Opens PDF files for page-by-page viewing and builds new PDFs from bitmaps, through one shared
 * instance. Reading goes open, then move, moveNext or movePrev to load a page and its size, then
 * draw to render it. Writing goes createNewEmptyPDF, then addNewPageToCreatePDF for each page,
 * then saveAndFinishCreatePDF. The reading objects and the writing document are fields of the same
 * instance, so close and recycleSingleton release both together.
 */
package tormelor.android.omnipdfengine;

import android.graphics.Bitmap;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.util.PDFFileStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import tormelor.android.omnipdfengine.PdfException.ExceptionType;
import tormelor.android.omniutilengine.utils.ResourceMessage;

import org.libharu.PdfDocument;
import org.libharu.PdfPage;

/**
 * Singleton 패턴, PDF를 컨트롤 하는 Class의 메소드를 중계하는 형태로 구성
 *
 */
public class PdfDocumentManager {
	/**
	 * Marked volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private volatile static PdfDocumentManager single = null;
	private Document m_doc = null;
	private PDFFileStream m_stream = null;
	private Page m_page = null;
	private PdfDocument m_writeDoc = null;
	
	/**
	 * Page count of the open document and the zero-based index of the current page, kept within 0
	 * to maxPage-1 by the navigation methods.
	 */
	private int maxPage;
	private int cPage;
	/**
	 * Size of the page last loaded by setPage, read by draw to fit the page into the bitmap.
	 */
	private float pageWidth;
	private float pageHeight;
	
	public static PdfDocumentManager getInstance()
	{
		 // The first check skips the lock once the instance exists; the second, under the lock,
		 // stops two threads that both saw null from each creating one.
		 if (single == null) {
	            synchronized (PdfDocumentManager.class) {
	                if (single == null) {
	                    single = new PdfDocumentManager();
	                }
	            }
	        }
	        return single;
	}
	
	public static void recycleSingleton()
	{
		if(single != null)
		{
			// Releases every open reader and writer before the reference is dropped, so the next
			// getInstance starts from an empty instance.
			single.close();
			single = null;
		}
	}
	
	/**
	 * 
	 * @throws PdfException
	 */
	public void open(String path) throws PdfException 
	{
		// Any previously open page, document and stream are released first, page before document
		// before stream; a PDF being written is left alone.
		if(m_page != null)
		{
			m_page.Close();
			m_page = null;
		}
		if(m_doc != null)
		{
			m_doc.Close();
			m_doc = null;
		}
		if(m_stream != null)
		{
			m_stream.close();
			m_stream = null;
		}
		m_doc = new Document();
		m_stream = new PDFFileStream();
		
		// A stream that fails to open is reported with the same type and message as return code
		// -10.
		if ( !m_stream.open(path)) {
			throw new PdfException(ExceptionType.DENIED_OR_INVALID_PATH, new ResourceMessage("string_err_pdf_denied_or_inv_path"));
		}
		int ret = m_doc.OpenStream( m_stream, null);
		
		// Each open failure code becomes a PdfException whose type and message resource match it;
		// any other nonzero code is reported as an unknown error.
		if(ret == -1) {
			throw new PdfException(ExceptionType.NEED_PASSWARD, new ResourceMessage("string_err_pdf_need_pawd"));
		}else if(ret == -2) {
			throw new PdfException(ExceptionType.UNKOWN_ENCRYPTION, new ResourceMessage("string_err_pdf_unknown_encr"));
		}else if(ret == -3) {
			throw new PdfException(ExceptionType.DMG_OR_INVALID_FORMAT, new ResourceMessage("string_err_pdf_dmg_or_inv_format"));
		}else if(ret == -10) {
			throw new PdfException(ExceptionType.DENIED_OR_INVALID_PATH, new ResourceMessage("string_err_pdf_denied_or_inv_path"));
		}else if(ret != 0) {
			throw new PdfException(ExceptionType.UNKNOWN_ERROR, new ResourceMessage("string_err_pdf_unknown_err"));
		}
		
		maxPage = m_doc.GetPageCount();
		
		// No page is loaded here, so a navigation call must run before draw; moveNext right after
		// open loads page 1, while move(0) loads the first page.
		cPage = 0;
	}
	
	public void draw(Bitmap bm)
	{
		// Takes the smaller of the two scale ratios so the whole page fits; for a 200x400 bitmap
		// and a 100x100 page the ratios are 2 and 4, so the scale is 2.
		float ratioX = bm.getWidth() / pageWidth;
		float ratioY = bm.getHeight() / pageHeight;
		if (ratioX > ratioY) ratioX = ratioY;
		
		// The negative y scale flips PDF's upward y axis onto bitmap rows, and the offsets centre
		// the page: with the numbers above the x offset is 0 and the y offset is 200 + 100 = 300.
		Matrix matrix = new Matrix(ratioX, -ratioX, (bm.getWidth() - pageWidth * ratioX) / 2, pageHeight * ratioX + (bm.getHeight() - pageHeight * ratioX) / 2);
		m_page.RenderToBmp(bm, matrix);
	}
	
	/**
	 * 현재 문서에서 다음 페이지로 이동한다.
	 * 
	 * @return 성공 여부.
	 */
	public boolean moveNext() {
		cPage ++;
		// Stepping past the last page undoes the increment and reports failure, leaving the
		// current page unchanged.
		if(cPage == maxPage)
		{
			cPage--;
			return false;
		}
		
		setPage();
		
		return true;
	}
	
	/**
	 * 현재 문서에서 이전 페이지로 이동한다.
	 * 
	 * @return 성공 여부.
	 */
	public boolean movePrev() {
		
		if(cPage == 0)
		{
			return false;
		}
		else
		{
			cPage --;
		}
		
		setPage();
		
		return true;
	}
	
	/**
	 * 현재 문서에서 지정된 페이지로 이동한다.
	 *  @param position 페이지 위치 (0 ~ MaxPage-1)
	 * @return 성공 여부.
	 */
	public boolean move(int position) {
		if(position < 0 || position >= maxPage)
		{
			return false;
		}
		
		cPage = position;
		
		setPage();
		
		return true;
	}
	
	private void setPage()
	{
		// The old page is kept until the new one and its size are fetched, and only then closed.
		Page page = m_page;
		m_page = m_doc.GetPage(cPage);
		
		pageWidth = m_doc.GetPageWidth(cPage);
		pageHeight = m_doc.GetPageHeight(cPage);
		
		if(page != null) page.Close();
	}
	
	public void close()
	{
		if(m_page != null)
		{
			m_page.Close();
			m_page = null;
		}
		if(m_doc != null)
		{
			m_doc.Close();
			m_doc = null;
		}
		if(m_stream != null)
		{
			m_stream.close();
			m_stream = null;
		}
		if(m_writeDoc != null)
		{
			m_writeDoc.close();
			m_writeDoc = null;
		}
	}
	
	/**
     * 현재 페이지 넓이를 반환한다.
     *
     * @return 페이지 넓이.
     * @see getPageHeight()
     */
	public float getPageWidth()
	{
		return this.pageWidth;
	}
	
	/**
     * 현재 페이지 높이를 반환한다.
     *
     * @return 페이지 높이.
     * @see getPageWidth()
     */
	public float getPageHeight()
	{
		return this.pageHeight;
	}
	
	/**
     * 현재 문서의 최대 페이지의 수를 반환한다.
     *
     * @return 문서의 최대 페이지의 수.
     */
	public int getMaxPage()
	{
		return this.maxPage;
	}
	
	
	/**************** PDF 생성 부분 ************************/
	
	public boolean createNewEmptyPDF() {
		
	    // Starts the in-memory PDF that addNewPageToCreatePDF and saveAndFinishCreatePDF work on.
	    // One left unfinished is closed first.
	    if (m_writeDoc != null) {
	    	m_writeDoc.close();
	    }
	    m_writeDoc = PdfDocument.createPdf();
	    
	    if (m_writeDoc == null) {
	    	return false;
	    }
	    m_writeDoc.setCompressionMode(15);
		
	    return true;
	}
	
	/**
	 * Requires createNewEmptyPDF first; the bitmap is PNG-encoded (the quality value is ignored
	 * for PNG) and stretched over the whole w by h page from the origin.
	 */
	public void addNewPageToCreatePDF(float w, float h, Bitmap bitmap) {
	    PdfPage newPage = m_writeDoc.addPage();
	    
	    float newPageWidth = w;
	    float newPageHeight = h;
	    
	    newPage.setWidth(newPageWidth);
	    newPage.setHeight(newPageHeight);
	    
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    byte[] imgData = baos.toByteArray();
	    newPage.drawPngImage(imgData, 0.0f, 0.0f, newPageWidth, newPageHeight);
	    
	    try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void saveAndFinishCreatePDF(String path) {
	    // Frees the writer once saved, so another PDF needs createNewEmptyPDF again.
	    m_writeDoc.saveToFile(path);
	    m_writeDoc.close();
	    m_writeDoc = null;
	}
	
	
}
