/*
 * Keeps one note page as a JSON page file plus a separate JSON array file of timed OLEvent
 * records, rebuilding it from disk by UUID or creating and saving it at once. The page file holds
 * flags, PageInfo and, for pages that are not notebooks, RecordInfo. A time cut works in two
 * steps: cut() builds a shifted preview copy of the events, which getEventIterator and getRunTime
 * then report. confirm() writes that preview back into the page's list and shortens the stored run
 * time. Builder collects the settings, detects horizontal templates and turns a failed first save
 * into a null page and an error code.
 */
package tormelor.android.omninoteengine.db;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.JsonWriter;

import com.fasterxml.jackson.core.JsonParseException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

import tormelor.android.omninoteengine.Version;
import tormelor.android.omninoteengine.db.infostruct.OLEvent;
import tormelor.android.omniutilengine.utils.StaticObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Page implements Jsonable, Iconable{

	/**
	 * Fixed for the page's life; it names the page folder, the page file and the event file that
	 * JsonParser resolves.
	 */
	private final UUID pageId;
	private final int dbVersion;
	private boolean isHorizontal = false;
	
	private boolean isNTB = false;
	
	/**
	 * Set only while resetPageData runs its own save(), so a failure inside that save returns
	 * quietly instead of starting another reset.
	 */
	private boolean isDataReseting = false;
	
	/**
	 * JSON keys of the page file, shared by save(), getObject() and the UUID constructor.
	 */
	public class Name
	{
		public static final String DB_VERSION = "dbVersion";
		public static final String IS_HORIZONTAL = "isHorizontal";
		public static final String PAGE_INFO = "pageInfo";
		public static final String RECORD_INFO = "pageRecordInfo";
		
		public static final String IS_NTB = "isNTB";
	}

	/**
	 * In-memory events of the page; written only by saveEvent and loaded lazily by loadOLEvent.
	 */
	private LinkedList<OLEvent> eventList = new LinkedList<OLEvent>();
	private final PageInfo pageInfo;
	private RecordInfo recordInfo;
	/**
	 * Pending cut preview, or null when no cut is pending; while set, it changes what the event
	 * iterator and getRunTime report.
	 */
	private CutInfomation cutInfomation;
	
	public class CutInfomation
	{
		private final long cutStartTime;
		private final long cutEndTime;
		private final long gapTime;
		private LinkedList<OLEvent> eventList;
		
		long getCutStartTime() {
			return cutStartTime;
		}
		
		long getCutEndTime() {
			return cutEndTime;
		}
		
		long getGapTime() {
			return gapTime;
		}

		public CutInfomation(long cutStartTime, long cutEndTime)
		{
			this.cutStartTime = cutStartTime;
			this.cutEndTime = cutEndTime;
			// Length of the removed span, e.g. cut 2000 to 5000 gives 3000, by which every later
			// event is moved earlier.
			this.gapTime = cutEndTime - cutStartTime;
		}
		
		/**
		 * Builds the preview on a copy, so the page's own list stays unchanged until confirm();
		 * once isCutEnd is set, every later event is shifted without its times being checked, so
		 * the result follows the list's order.
		 */
		public void cutHistory()
		{
			eventList = copyEventListFromPage();
			
			boolean isCutStart = false;
			boolean isCutEnd = false;
			long startTime;
			long endTime;
			
			ListIterator<OLEvent> eventIterator = eventList.listIterator();
			OLEvent event;
			OLEvent[] eventCutStartTime;
			
			int position = -1;
			
			while (eventIterator.hasNext()) {
				event = eventIterator.next();
				startTime = event.getStartTime();
				endTime = event.getEndTime();
				position++;
				
				// Inside the cut span: events wholly inside it are removed, an event crossing its
				// end is replaced by event.cutEndTime(cutEndTime, gapTime), and events at or after
				// its end are shifted by pullTime. With cut 2000 to 5000, an event 3000 to 4000 is
				// dropped and one at 6000 to 7000 goes through pullTime(3000).
				if(isCutStart)
				{
					if(isCutEnd)
					{
						final OLEvent replaceEvent = event.pullTime(gapTime);
						
						eventIterator.set(replaceEvent);
					}
					else if(startTime >= cutEndTime)
					{
						isCutEnd = true;
						eventIterator.set(event.pullTime(gapTime));
					}
					else if(endTime > cutEndTime)
					{
						isCutEnd = true;
						final OLEvent replaceEvent = event.cutEndTime(cutEndTime, gapTime);
						
						eventIterator.set(replaceEvent);
					}
					else
					{
						eventIterator.remove();
					}
				}
				else
				{
					// The first event at or after the cut start is stepped back over, so the next
					// loop pass handles that same event in cut mode.
					if(startTime >= cutStartTime)
					{
						isCutStart = true;
						
						position--;
						eventIterator.previous();
						continue;
					}
					else if(endTime > cutStartTime)
					{
						// An event crossing the cut start is split into two events; add() places
						// the second piece after the cursor, and previous() rewinds so that second
						// piece is visited next in cut mode.
						isCutStart = true;
						
						eventCutStartTime = event.cutStartTime(cutStartTime);
						eventIterator.set(eventCutStartTime[0]);
						eventIterator.add(eventCutStartTime[1]);
						
						position--;
						eventIterator.previous();
					}
				}
			}
		}
		
		public void confirm()
		{
			copyEventListToPage(eventList);
		}
	}
	
	/**
	 * If any step throws, the half-written page folder is deleted before the exception is passed
	 * on; pageId is set before the try so delete() can find the folder.
	 */
	public Page(String name, int width, int height, String backGroundPath, boolean isHorizontal, boolean isNTB) throws IOException
	{
		this.dbVersion = Version.omniNoteDbVersion;
		this.pageId = UUID.randomUUID();
		this.isHorizontal = isHorizontal;
		this.isNTB = isNTB;
		try 
		{
			this.pageInfo = new PageInfo(this, name, width, height, backGroundPath);
			if(!isNTB)
			{
				this.recordInfo = new RecordInfo(this, 0);
			}
			else
			{
				this.recordInfo = null;
			}
			this.save();
		}
		catch (IOException iOException) 
		{
			this.delete();
			throw iOException;
		}
	}
	
	/**
	 * Same as the path constructor, but the background comes from a bitmap; a false result from
	 * setBackgroundBitmap is turned into an IOException so the same cleanup runs.
	 */
	public Page(String name, int width, int height, Bitmap backGround, boolean isHorizontal, boolean isNTB) throws IOException
	{
		this.dbVersion = Version.omniNoteDbVersion;
		this.pageId = UUID.randomUUID();
		this.isHorizontal = isHorizontal;
		this.isNTB = isNTB;
		try 
		{
			this.pageInfo = new PageInfo(this, name, width, height, null);
			if(!isNTB)
			{
				this.recordInfo = new RecordInfo(this, 0);
			}
			else
			{
				this.recordInfo = null;
			}
			if(!this.pageInfo.setBackgroundBitmap(backGround))
			{
				throw new IOException();
			}
			this.save();
		}
		catch (IOException iOException)
		{
			this.delete();
			throw iOException;
		}
	}
	
	/**
	 * Reads the page file of an existing page; files without the orientation or notebook keys load
	 * as vertical, non-notebook pages, and RecordInfo is read only for non-notebook pages.
	 */
	public Page(UUID uuid) throws JSONException {
		this.pageId = uuid;
		File file = JsonParser.getPageFile(uuid);

		JSONObject jsonObject = (JSONObject)JsonParser.parse(file);
		this.dbVersion = jsonObject.getInt(Name.DB_VERSION);
		
		if(jsonObject.has(Name.IS_HORIZONTAL))
		{
			this.isHorizontal = jsonObject.getBoolean(Name.IS_HORIZONTAL);
		}
		else
		{
			this.isHorizontal = false;
		}
		
		if(jsonObject.has(Name.IS_NTB))
		{
			this.isNTB = jsonObject.getBoolean(Name.IS_NTB);
		}
		else
		{
			this.isNTB = false;
		}
		
		this.pageInfo = new PageInfo(this, jsonObject.getJSONObject(Name.PAGE_INFO));
		if(!isNTB)
		{
			this.recordInfo = new RecordInfo(this, jsonObject.getJSONObject(Name.RECORD_INFO));
		}
		else
		{
			this.recordInfo = null;
		}
	}
	
	public Page(String id) throws JSONException {
		this(UUID.fromString(id));
	}
	
	/**
	 * 将 page 的数据保存到磁盘
	 * 如果保存不成功
	 * 	如果不是重置数据导致的, 且 page 文件存在, 则将 page 的数据重置
	 * 		然后抛出异常
	 * 	否则, 重置 isDataReseting 的值为 false, 然后退出
	 * 否则, 将 isDataReseting 的值设为 false
	 * 
	 * @throws IOException
	 */
	@SuppressLint("NewApi")
	public void save() throws IOException
	{
		// Write order is version, orientation, optional notebook flag, page info, then record info
		// for non-notebook pages; the event file is written after the page file is closed.
		File pageFile = JsonParser.getPageFile(this.pageId);
		
		try {
			final FileWriter fileWriter = new FileWriter(pageFile);
			fileWriter.flush();
			final JsonWriter jsonWriter = new JsonWriter(fileWriter);
			jsonWriter.flush();
			
			jsonWriter.beginObject()
					.name(Name.DB_VERSION).value(this.dbVersion)
					.name(Name.IS_HORIZONTAL).value(this.isHorizontal);
			
			// IS_NTB is written from version 3 on, and for a notebook converted from an older
			// version. The loader treats a missing key as false.
			if( this.dbVersion >= 3 || this.isNTB)
			{
				jsonWriter.name(Name.IS_NTB).value(this.isNTB);
			}
			
			jsonWriter.name(Name.PAGE_INFO);
			this.pageInfo.save(jsonWriter);
			
			if(!this.isNTB)
			{
				jsonWriter.name(Name.RECORD_INFO);
				this.recordInfo.save(jsonWriter);
			}
			
			jsonWriter.endObject();
			jsonWriter.flush();
			fileWriter.flush();
			jsonWriter.close();
			fileWriter.close();
			
			if(!this.isNTB)
			{
				this.saveEvent();
			}
		} catch (IOException e) {
			// Because resetPageData sets isDataReseting before calling save(), a second failure
			// reaches the branch below and ends the chain instead of resetting again.
			if(!this.isDataReseting)
			{
				if(pageFile.exists())
				{
					//重置 page 的数据
					this.resetPageData();
					throw new IOException();
				}
				throw new IOException();
			}
			//不抛出异常, 重置 isDataReseting 的值为 false
			this.isDataReseting = false;
			return;
		}
		//保存成功
		this.isDataReseting = false;
	}
	
	/**
	 * 保存事件时用到的方法
	 * 通过将 JsonWriter 实例传递到 其他的类 当中去
	 * 使得调用者 使用相同的　JsonWriter 实例来保存其自身的信息
	 * 简化流程操作的代码实现
	 * 
	 * @throws IOException
	 */
	@SuppressLint("NewApi")
	public void saveEvent() throws IOException
	{
		// Overwrites the whole event file with the current eventList as one JSON array; an empty
		// list gives an empty array.
		File eventFile = JsonParser.getEventFile(this.pageId);
		final FileWriter fileWriter = new FileWriter(eventFile);
		fileWriter.flush();
		final JsonWriter jsonWriter = new JsonWriter(fileWriter);
		jsonWriter.flush();
		jsonWriter.beginArray();
		for (OLEvent olEvent : eventList) {
			olEvent.save(jsonWriter);
		}
		jsonWriter.endArray();
		jsonWriter.flush();
		fileWriter.flush();
		jsonWriter.close();
		fileWriter.close();
	}

	/**
	 * 已弃用
	 */
	@Deprecated
	@Override
	public void save(android.util.JsonWriter jsonWriter) throws IOException {
		this.save();
	}
	
	@Override
	public JSONObject getObject() throws JSONException {
		// For notebooks RECORD_INFO is put as null, which org.json treats as removing the key, so
		// the object matches what save() writes.
		return new JSONObject().put(
				Name.DB_VERSION, this.dbVersion)
				.put(Name.IS_HORIZONTAL, this.isHorizontal)
				.put(Name.IS_NTB, this.isNTB)
				.put(Name.PAGE_INFO, this.pageInfo.getObject())
				.put(Name.RECORD_INFO, this.isNTB ? null : this.recordInfo.getObject());
	}
	
	@Deprecated
	@Override
	public void setIcon(int type) {
		
	}
	
	@Override
	public Bitmap getIcon() {
		return this.pageInfo.getThumb();
	}
	
	public File getThumbNailFile() {
		return this.pageInfo.getThumbNailFile();
	}
	
	public String getBackgroundPath() {
		return this.pageInfo.getBackgroundPath();
	}

	public boolean isBackgroundStyle() {
		return this.pageInfo.isBackgroundStyle();
	}
	
	public Iterator<OLEvent> getEventIterator() {
		// While a cut is pending, callers see the shifted preview list rather than the stored
		// events.
		return cutInfomation != null ? cutInfomation.eventList.iterator() : eventList.iterator();
	}
	
	public String getId() {
		return this.pageId.toString();
	}
	
	public UUID getUUID() {
		return this.pageId;
	}
	
	public int getDbVersion() {
		return this.dbVersion;
	}

	public Bitmap getDrawBitmap() {
		return this.pageInfo.getDrawImage();
	}
	
	public Bitmap getBackgroundBitmap() {
		return this.pageInfo.getBackground();
	}
	
	public Bitmap getIconBitmap(int inSampleSize) {
		return this.pageInfo.getThumb(inSampleSize);
	}
	
	public boolean setBackgroundBitmap(Bitmap backGroundBmp) {
		return this.pageInfo.setBackgroundBitmap(backGroundBmp);
	}

	public boolean isHorizontal(){
		return isHorizontal;
	}
	
	/**
	 * 获取该 Page 的录音文件
	 * @return
	 */
	public File getRecordPath() {
		return this.recordInfo.getAudioFile();
	}

	public void setName(String name) {
		this.pageInfo.setName(name);
	}
	
	public String getName() {
		return this.pageInfo.getName();
	}
	
	public void setRunTime(long runTime) {
		this.recordInfo.setRunTime(runTime);
	}

	/**
	 * While a cut is pending, the cut length is subtracted, e.g. run time 10000 with a cut of 2000
	 * to 5000 reports 7000; the stored value changes only in confirm().
	 */
	public long getRunTime() {
		long mergedTime = 0;
		
		if(this.cutInfomation != null)
		{
			mergedTime += this.cutInfomation.gapTime;
		}
		
		return this.recordInfo.getRunTime() - mergedTime;
	}

	/**
	 * 判断是否是录音 Page
	 * isNTB 为 false, 且录音文件的长度不为零时, 才是录音 Page
	 * @return
	 */
	public boolean isRecordedPage() {
		// The isNTB test comes first, so notebook pages never reach getRecordPath.
		return !this.isNTB && this.getRecordPath().length() != 0;
	}
	
	public boolean isNoteBook() {
		return this.isNTB;
	}

	/**
	 * Changes only the flag; recordInfo and the files on disk stay as they are until a save or a
	 * convert method.
	 */
	public void setAsNoteBook(boolean isNTB) {
		this.isNTB = isNTB;
	}

	/**
	 * 根据 page 的 uuid 删除 page 的目录
	 */
	public void delete() {
		File folder = JsonParser.getPageFolder(this.pageId);
		JsonParser.deleteFile(folder);
	}

	public void changeBackgroundByResourceID(int resourceId) {
		this.pageInfo.setBackgroundResource(
				BitmapCache.getInstance().getResourceName(resourceId));
	}

	public void releaseResource() {
		this.pageInfo.releaseResource();
	}

	/**
	 * page 数据重置
	 * 可被外部调用
	 * 将 page 重置到一开始被创建时的状态
	 * 因为, 可能会用到递归的方法, 
	 * 所以设立一个临时标志位 isDataReseting
	 */
	public void resetPageData() {
		// Set first, so the save() at the end of this method does not reset again if it fails.
		this.isDataReseting = true;
		
		//删除 Page data 文件
		File dataFile = JsonParser.getPageFile(this.pageId);
		dataFile.delete();
		
		//删除所有 OLEvent 数据
		JsonParser.getEventFile(this.pageId).delete();
		this.eventList.clear();
		
		//重置 recordInfo
		try
		{
			if(this.recordInfo != null)
			{
				this.recordInfo.resetData();
			}
			//重置 pageInfo
			this.pageInfo.resetData();
			this.save();
		}
		catch (IOException e) 
		{
			// Reset failures are only printed; callers of resetPageData get no exception.
			e.printStackTrace();
		}
		
	}

	/**
	 * 用背景图和 drawBitmap 生成缩略图, 并将 drawBitmap 复制为新的绘制图像
	 * @param drawBitmap
	 */
	public void updateDrawBitmap(Bitmap drawBitmap) {
		// The thumbnail has the page's width and height; the background is stretched to fill it
		// and the drawing, when given, is stretched over it.
		final Paint paint = StaticObject.getFilterPaint();
		final int thumbWidth = this.pageInfo.getWidth();
		final int thumbHeight = this.pageInfo.getHeight();
		final Rect thumbRect = new Rect(0, 0, thumbWidth, thumbHeight);
		final Bitmap thumb = Bitmap.createBitmap(
				thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(thumb);
		
		canvas.drawBitmap(this.getBackgroundBitmap(), null, thumbRect, paint);

		if (drawBitmap != null)
		{
			canvas.drawBitmap(drawBitmap, null, thumbRect, paint);
		}
		this.pageInfo.setThumb(thumb);
		
		if(drawBitmap != null)
		{
			Bitmap oldDrawBitmap = this.getDrawBitmap();
			final int drawWidth = drawBitmap.getWidth();
			final int drawHeight = drawBitmap.getHeight();
			final Rect drawRect = new Rect(0, 0, drawWidth, drawHeight);
			
			if (oldDrawBitmap != null && !oldDrawBitmap.isRecycled()) 
			{
				oldDrawBitmap.isRecycled();
			}
			
			// The page keeps its own copy of the drawing at the drawing's own size, so later
			// changes to the caller's bitmap do not reach the page.
			oldDrawBitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);
			final Canvas drawCanvas = new Canvas(oldDrawBitmap);
			
			drawCanvas.drawBitmap(drawBitmap, null, drawRect, paint);
			
			this.pageInfo.setDrawImage(oldDrawBitmap);
		}
	}
	
	/**
	 * Clears events, run time and images in memory only; nothing is written to disk here.
	 */
	public void recordDataReset() {
		this.eventList.clear();
		this.recordInfo.setRunTime(0);
		this.pageInfo.resetImage();
	}

	/**
	 * Starts a fresh RecordInfo with run time 0 and saves, so the page file gains record info and
	 * the event file is written from the current list.
	 */
	public void convertToRecordType() throws IOException {
		this.isNTB = false;
		this.recordInfo = new RecordInfo(this, 0);
		this.pageInfo.mergeDrawImgToPreDrawImg(true);
		this.save();
	}

	/**
	 * Deletes the audio and event files before saving; with isNTB already true, save() then skips
	 * record info and events.
	 */
	public void convertToNtbType() throws IOException {
		this.isNTB = true;
		File audioFile = this.recordInfo.getAudioFile();
		audioFile.delete();
		File eventFile = JsonParser.getEventFile(this.pageId);
		eventFile.delete();
		this.pageInfo.mergeDrawImgToPreDrawImg(false);
		this.save();
	}
	
	public void loadOLEvent()
	{
		// Loads only when the list is empty, so events already in memory are not replaced; on a
		// parse or read error the error is printed and the list stays as it was.
		if(this.eventList.isEmpty())
		{
			File eventFile = JsonParser.getEventFile(this.pageId);
			try {
				this.eventList = OLEventParser.parse(eventFile);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void clearOLEvent()
	{
		this.eventList.clear();
		this.cutInfomation = null;
	}
	
	public LinkedList<OLEvent> copyEventListFromPage()
	{
		// A new list holding the same event objects, so changes to the list itself leave the
		// page's list untouched.
		return new LinkedList<OLEvent>(this.eventList);
	}
	
	public void copyEventListToPage(List<OLEvent> OLEvents)
	{
		this.eventList.clear();
		this.eventList.addAll(OLEvents);
	}
	
	public void addEvent(OLEvent event)
	{
		this.eventList.add(event);
	}
	
	public void cut(long cutStartTime, long cutEndTime)
	{
		// Equal start and end drop any pending preview; repeating the current range keeps the
		// existing preview without recomputing it.
		if(cutStartTime == cutEndTime)
		{
			this.cutInfomation = null;
		}
		else
		{
			if(this.cutInfomation == null 
					|| this.cutInfomation.cutStartTime != cutStartTime
					|| this.cutInfomation.cutEndTime != cutEndTime)
			{
				this.cutInfomation = new CutInfomation(cutStartTime, cutEndTime);
				this.cutInfomation.cutHistory();
			}
		}
	}
	
	public void confirm()
	{
		// Applies the preview and shortens the stored run time by the cut length, e.g. 10000 minus
		// 3000 gives 7000; the result is not saved here.
		if(this.cutInfomation != null)
		{
			this.cutInfomation.confirm();
			long changedTime = this.recordInfo.getRunTime();
			changedTime -= this.cutInfomation.getGapTime();
			this.recordInfo.setRunTime(changedTime);
			this.cutInfomation = null;
		}
	}
	
	public static class Builder
	{
		private String mName;
		private String backgroundName;
		private int width;
		private int height;
		
		private boolean isHorizontal = false;
		private boolean isNoteBook = false;

		public JsonParser.FILE_WRITE_ERROR buildResult = JsonParser.FILE_WRITE_ERROR.OK;
		
		/**
		 * Marks the page horizontal when the background equals "<package>:drawable/style_10"
		 * through "style_13"; nothing here sets the flag back to false.
		 */
		private void checkBackgroundIsHorizontal()
		{
			String templateNameStr;
			for (int i = 10; i <= 13; i++)
			{
				templateNameStr = new StringBuilder(String.valueOf(JsonParser.getPackageName()))
						.append(":drawable/").append("style_").append(i).toString();
				if(this.backgroundName.equals(templateNameStr))
				{
					this.isHorizontal = true;
					break;
				}
			}
		}
		
		public Builder setBackGroundId(int id)
		{
			this.backgroundName = BitmapCache.getInstance().getResourceName(id);
			this.checkBackgroundIsHorizontal();
			return this;
		}
		
		public Builder setBackGroundName(String backGroundName)
		{
			this.backgroundName = backGroundName;
			this.checkBackgroundIsHorizontal();
			return this;
		}
		
		public Builder setName(String name)
		{
			this.mName = name;
			return this;
		}
		
		public Builder setWidth(int width)
		{
			this.width = width;
			return this;
		}
		
		public Builder setHeight(int height)
		{
			this.height = height;
			return this;
		}
		
		public Builder setAsNotebook(boolean isNotebook)
		{
			this.isNoteBook = isNotebook;
			return this;
		}
		
		public Page build()
		{
			// Reset on each call so a result left over from an earlier build is not reported
			// again.
			this.buildResult = JsonParser.FILE_WRITE_ERROR.OK;
			
			Page page = null;
			try 
			{
				page = new Page(this.mName, 
						this.width, this.height, 
						this.backgroundName, this.isHorizontal, this.isNoteBook);
				
			}
			catch (IOException e)
			{
				// Every IOException from the constructor is reported as NOT_ENOUGH_SPACE, and
				// build() then returns null.
				this.buildResult = JsonParser.FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
			
			}
			if(this.buildResult != JsonParser.FILE_WRITE_ERROR.OK)
			{
				if(page != null)
				{
					page.delete();
					page = null;
				}
			}
			return page;
		}
	}
}
