/*
 * Shows a file-picking dialog whose list holds either one folder's contents filtered by extension
 * or, while the toggle is on, every .lec file found by a recursive search of external storage.
 * Callers set the start folder and filter with setFilter, add up to three bottom buttons with
 * setPopupBtn, then call show(), which positions the buttons and builds the first list. Taps on
 * list rows either open folders or record a selection in selectedFilePath and
 * selectedFilePosition, which each list rebuild resets. A button listener can then read
 * getSelectedFilePath and getEditTextString.
 */
package com.tormelor.omnilecturewidget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tormelor.omnilecturewidget.R;
import com.tormelor.omnilecturewidget.popup_element.ListItemAdapter;
import com.tormelor.omnilecturewidget.popup_element.ListSingleLineItem;
import com.tormelor.omnilecturewidget.popup_element.PopupButton;
import com.tormelor.omnilecturewidget.util.Lib;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class FileExplorerDialog extends Dialog
{
	/**
	 * Unscaled design width of the popup, used in show() to centre the buttons before their
	 * margins are passed through Lib.intRatio.
	 */
	private final int POPUP_WIDTH = 623;
	
	private Context context = null;
	private FrameLayout bgFrameLayout = null;
	public EditText fileNameTV = null;
	protected ListView itemListView = null;
	private ToggleButton filterSwitch = null;
	private PopupButton leftBtn = null; 
	private PopupButton middleBtn = null; 
	private PopupButton rightBtn = null;
	
	private int popupWidth;
	private int popupheight;
	
	private String selectedFilePath = "";
	private String parentFolder = "";
	private String extFilter = "";
	private int selectedFilePosition = -1;
	private ListItemAdapter fileListItemAdapter = null;
	private WaitingDialog waitingDialog = null;
	/**
	 * Handles message 1001, which the search thread sends after posting its fill runnable; both go
	 * through this handler's queue, so the adapter is reattached only after it has been refilled.
	 */
	private Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 1001:
				setListAdapter(fileListItemAdapter);
				break;
			}
		}
	};
	
	public enum PopupBtnType
	 {
		LEFT, MIDDLE, RIGHT
	 };
	 
	private OnPopupBtnClickListener onPopupBtnClickListener = null;
	protected OnItemSelectListener onItemSelectListener = null;
	 
	public FileExplorerDialog(Context context, String titleStr, boolean enableEditFilename, String filenameStr ) 
	{ 
		super(context); 
		this.context = context;
		
		popupWidth = Lib.intRatio(true,  POPUP_WIDTH);
    	popupheight = Lib.intRatio(false,  506);
    	
    	// One adapter is created here and reused for both folder listings and search results;
    	// every rebuild clears and refills it rather than replacing it.
    	fileListItemAdapter = new ListItemAdapter(context);
		// set the dialog to fullscreen
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    // Android requires window features to be requested before any content view is set, so this
	    // call has to stay ahead of setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setCanceledOnTouchOutside(true);
	    
	    /**************************************************Construct PopBG Layout******************************************************/
	    bgFrameLayout = new FrameLayout(context); 
	    FrameLayout.LayoutParams bgFrameLayoutParams = new FrameLayout.LayoutParams(popupWidth , popupheight);
	    bgFrameLayout.setBackgroundResource(R.drawable.popup); 
	    this.setContentView(bgFrameLayout, bgFrameLayoutParams);
	    
	    
	    /**************************************************Construct List Layout******************************************************/
	  		FrameLayout listFrameLayout = new FrameLayout(context);
	  		// Sizes and margins throughout go through Lib.intRatio, with true for widths and left
	  		// margins and false for heights and top margins.
	  		FrameLayout.LayoutParams listFrameLP = new FrameLayout.LayoutParams(Lib.intRatio(true,  553), Lib.intRatio(false,  313));
	  		listFrameLP.setMargins(Lib.intRatio(true,  35), Lib.intRatio(false,  40), 0, 0);
	  		listFrameLayout.setLayoutParams(listFrameLP);
	  		listFrameLayout.setBackgroundResource(R.drawable.list_midium_bg);
	  		
	  		TextView listTitleTextView = new TextView(context);
	  		FrameLayout.LayoutParams listTitleTextViewLP = new FrameLayout.LayoutParams(Lib.intRatio(true,  553), Lib.intRatio(false,  34));
	  		listTitleTextView.setLayoutParams(listTitleTextViewLP);
	  		listTitleTextView.setText(titleStr);
	  		listTitleTextView.setGravity(Gravity.CENTER|Gravity.CENTER);
	  		listTitleTextView.setPadding(0, 0, 0, 0);
	  		listTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(false,  25));
	  		listTitleTextView.setTextColor(Color.WHITE);
	  		listFrameLayout.addView(listTitleTextView);
	  		
	  		filterSwitch = new ToggleButton(context);
	  		FrameLayout.LayoutParams filterSwitchLP = new FrameLayout.LayoutParams(Lib.intRatio(true,  122), Lib.intRatio(false,  34));
	  		// The 430 left margin plus the 122 width ends at 552 inside the 553-wide list frame,
	  		// so the toggle sits at the right end of the title strip.
	  		filterSwitchLP.setMargins(Lib.intRatio(true,  430), Lib.intRatio(false,  0), 0, 0);
	  		filterSwitch.setLayoutParams(filterSwitchLP);
	  		StateListDrawable btnDrawable = new StateListDrawable();
	  		btnDrawable.addState(new int[] { -android.R.attr.state_checked }, context.getResources().getDrawable(R.drawable.btn_filterswitch_files));
	  		btnDrawable.addState(new int[] { android.R.attr.state_checked }, context.getResources().getDrawable(R.drawable.btn_filterswitch_lec));
	  		filterSwitch.setBackgroundDrawable(btnDrawable);
	  		filterSwitch.setChecked(false);
	  		// Checked runs the storage-wide .lec search; unchecked lists parentFolder again, which
	  		// setFileListViewItem keeps updated, so the user returns to the last folder visited.
	  		filterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
					{
						setSearchedLecListViewItem();
					}
					else
					{
						setFileListViewItem(parentFolder, extFilter);
					}
				}
			});
	  		filterSwitch.setText("");
	  		filterSwitch.setTextOff("");
	  		filterSwitch.setTextOn("");
	  		
	  		listFrameLayout.addView(filterSwitch);
	  		// construct listview
	  		itemListView = new ListView(context);
	  		// transparent
	  		itemListView.setBackgroundColor(Color.TRANSPARENT);
	  		FrameLayout.LayoutParams itemListViewLP = new  FrameLayout.LayoutParams(Lib.intRatio(true,  539), Lib.intRatio(false,  267));
	  		itemListViewLP.leftMargin = Lib.intRatio(true,  7);
	  		// The 39 top margin clears the 34-high title; 39 plus the 267 height reaches 306,
	  		// inside the 313-high frame.
	  		itemListViewLP.topMargin = Lib.intRatio(false,  39);
	  		itemListView.setLayoutParams(itemListViewLP);
	  		itemListView.setCacheColorHint(0);
	  		itemListView.setSelector(new PaintDrawable(0));
	  		itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	  		{
	  			@Override
	  			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
	  				// selectedFilePosition is -1 whenever nothing is selected, and it is reset on
	  				// every list rebuild, so an old highlight is cleared only while its row is
	  				// still in the adapter.
	  				if(selectedFilePosition >= 0)
	  				{
	  					((ListSingleLineItem)fileListItemAdapter.getItem(selectedFilePosition)).showSelector(false);
	  				}
	  				((ListSingleLineItem)item).showSelector(true);
	  				
	  				String selectedText = ((ListSingleLineItem)item).getItemText();
	  				String selectedPath = ((ListSingleLineItem)item).getItemValue();
	  				File tempFile = new File(selectedPath);
	  				
	  				// With a non-empty filter, or on the ".." row, a folder tap opens that folder
	  				// and clears the name field, while a file tap selects it and shows its name
	  				// without the extension, so "notes.lec" becomes "notes".
	  				if(selectedText.equals("..") || !extFilter.equals(""))
	  				{
	  					if(tempFile.isDirectory())
	  					{
	  						setFileListViewItem(selectedPath, extFilter);
	  						fileNameTV.setText("");
	  						selectedFilePosition = -1;
	  					}
	  					else
	  					{
	  						selectedFilePosition = position;
	  						selectedFilePath = selectedPath;
	  						// set filename on editText
	  						int extPos = selectedText.lastIndexOf(".");
	  						fileNameTV.setText(extPos >= 0 ? selectedText.substring(0, extPos) : selectedText);
	  					}
	  				}
	  				else
	  				{
	  					// With an empty filter the listing holds only folders, so the first tap on
	  					// a row selects that folder and a second tap on the same row opens it; the
	  					// name field is left unchanged here.
	  					if(selectedFilePosition == position)
	  					{
	  						setFileListViewItem(selectedPath, extFilter);
	  						selectedFilePosition = -1;
	  					}
	  					else
	  					{
	  						selectedFilePosition = position;
	  						selectedFilePath = selectedPath;
	  					}
	  					
	  				}
	  			};
	  		});
	  		
	  		listFrameLayout.addView(itemListView);
	  		addContentView(listFrameLayout, listFrameLP); 
	    
			fileNameTV = new EditText(context);  
			fileNameTV.setBackgroundColor(Color.WHITE);
			fileNameTV.setTextColor(Color.BLACK);
			fileNameTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(false,  20));
			fileNameTV.setText(filenameStr);
			fileNameTV.setHint(this.context.getString(R.string.str_note_name_hint));
			fileNameTV.setPadding(10, 0, 10, 0);
			fileNameTV.setSingleLine();
			// Turning focus off stops typing, but the item-click code can still write a picked
			// name into the field.
			if(!enableEditFilename)
			{
				fileNameTV.setFocusable(false);
			}
			
			FrameLayout.LayoutParams fileNameLayoutParams = new FrameLayout.LayoutParams(Lib.intRatio(true,  553),  Lib.intRatio(false, 45), Gravity.CENTER_HORIZONTAL);
			// The 365 top margin puts the name field below the list frame, which ends at 40 plus
			// 313, that is 353.
			fileNameLayoutParams.topMargin = Lib.intRatio(false, 365); 
			addContentView(fileNameTV, fileNameLayoutParams);
			
			waitingDialog = new WaitingDialog(context);
	     
	
	} 
	
	//设置按钮資料
	public void setPopupBtn(PopupBtnType btnType, String btnText)
	{
		// Calling this twice for the same type adds a second button, and the field then keeps only
		// the newer one. Each click handler reads onPopupBtnClickListener when the click happens,
		// so the listener may be set before or after this call.
		switch(btnType)
		{
		case LEFT:
			leftBtn = new PopupButton(this.context, btnText);
			leftBtn.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					onPopupBtnClickListener.onPopupBtnClick(PopupBtnType.LEFT);
				}
			});
			bgFrameLayout.addView(leftBtn);
			break;
		
		case MIDDLE:
			middleBtn = new PopupButton(this.context, btnText);
			middleBtn.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					onPopupBtnClickListener.onPopupBtnClick(PopupBtnType.MIDDLE);
				}
			});
			bgFrameLayout.addView(middleBtn);
			break;
		
		case RIGHT:
			rightBtn = new PopupButton(this.context, btnText);
			rightBtn.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					onPopupBtnClickListener.onPopupBtnClick(PopupBtnType.RIGHT);
				}
			});
			bgFrameLayout.addView(rightBtn);
			break;
		}
	}
	
	/**
	 * Only stores the values; the list is built from them when show() runs, so call this before
	 * show().
	 */
	public void setFilter(String parentDirectory, String extFilter)
	{
		this.parentFolder = parentDirectory;
		this.extFilter = extFilter;
	}
	 
	@Override
	public void show()
	{
		int widthOffset = 167;
		// With two buttons, the left one is offset by half of what remains after one button width
		// plus the 167 gap. For example, a width of 200 gives (623 - 367) / 2 = 128, placing the
		// right button at 295. With three buttons the same width gives 44, 211 and 378.
		int offSetX = (POPUP_WIDTH - (PopupButton.getBtnWidth() + widthOffset)) / 2;
		if(middleBtn == null)
		{
			if(leftBtn != null)
			{
				FrameLayout.LayoutParams btnLayoutParams = (FrameLayout.LayoutParams) leftBtn.getLayoutParams();
				btnLayoutParams.setMargins(Lib.intRatio(true,  offSetX), Lib.intRatio(false, 440), 0, 0);
				leftBtn.setLayoutParams(btnLayoutParams);
			}
			if(rightBtn != null)
			{
				FrameLayout.LayoutParams btnLayoutParams = (FrameLayout.LayoutParams) rightBtn.getLayoutParams();
				btnLayoutParams.setMargins(Lib.intRatio(true,  (offSetX + widthOffset)), Lib.intRatio(false, 440), 0, 0);
				rightBtn.setLayoutParams(btnLayoutParams);
			}
		}
		else
		{
			// In the three-button layout, the three buttons are centred 167 units apart: the left
			// button at (623 - (width + 334)) / 2, the middle 167 units further and the right 334.
			offSetX = (POPUP_WIDTH - (PopupButton.getBtnWidth() + widthOffset * 2)) / 2;
			if(leftBtn != null)
			{
				FrameLayout.LayoutParams btnLayoutParams = (FrameLayout.LayoutParams) leftBtn.getLayoutParams();
				btnLayoutParams.setMargins(Lib.intRatio(true,  offSetX), Lib.intRatio(false, 440), 0, 0);
				leftBtn.setLayoutParams(btnLayoutParams);
			}
			if(middleBtn != null)
			{
				FrameLayout.LayoutParams btnLayoutParams = (FrameLayout.LayoutParams) middleBtn.getLayoutParams();
				btnLayoutParams.setMargins(Lib.intRatio(true,  (offSetX + widthOffset)), Lib.intRatio(false, 440), 0, 0);
				middleBtn.setLayoutParams(btnLayoutParams);
			}
			
			if(rightBtn != null)
			{
				FrameLayout.LayoutParams btnLayoutParams = (FrameLayout.LayoutParams) rightBtn.getLayoutParams();
				btnLayoutParams.setMargins(Lib.intRatio(true,  (offSetX + 334)), Lib.intRatio(false, 440), 0, 0);
				rightBtn.setLayoutParams(btnLayoutParams);
			}
		}
	    // The list is rebuilt on every show, using whichever mode the toggle is currently in.
	    super.show();
	    
	    // initial file explorer
	    if(filterSwitch.isChecked())
		{
	    	setSearchedLecListViewItem();
		}
	    else
	    {
	    	setFileListViewItem(parentFolder, this.extFilter);
	    }
	}
	
	public void setOnPopupBtnClickListener(OnPopupBtnClickListener onPopupBtnClickListener)
	{
		this.onPopupBtnClickListener = onPopupBtnClickListener;
	}
	 
	public interface OnPopupBtnClickListener
	{
		void onPopupBtnClick(PopupBtnType btnType);
	}
	
	public void setListAdapter(ListItemAdapter adapter)
	{
		itemListView.setAdapter(adapter);
	}
	
	/**
	 * A ListView keeps one item-click listener, so calling this replaces the folder-navigation
	 * listener set in the constructor.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener)
	{
		itemListView.setOnItemClickListener(onItemClickListener);
	}
	
	public void setOnItemSelectListener(OnItemSelectListener onItemSelectListener)
	{
		this.onItemSelectListener = onItemSelectListener;
	}
	
	/**
	 * Rebuilds the adapter from one folder and makes that folder the new parentFolder. The filter
	 * "*.*" shows every file. Any other non-empty filter is split on "/", so "pdf/lec" admits
	 * files whose lowercase extension is exactly "pdf" or "lec". An empty filter admits folders
	 * only.
	 */
	private void setFileListViewItem(String selectedPath, String extFilter)
    {	
    	selectedFilePosition = -1;
    	selectedFilePath = "";
    	this.parentFolder = selectedPath;
    	fileListItemAdapter.clear();

    	File newPath = new File(selectedPath);
    	
    	boolean showAllFiles = false;
    	String[] extFilterAry = null;
    	if(!extFilter.equals(""))
    	{
    		if(extFilter.equals("*.*"))
    		{
    			showAllFiles = true;
    		}
    		else
    		{
    			extFilterAry = extFilter.split("/");
    		}
    	}
		
		boolean isFolder;
		File[] files = Lib.getListFiles(selectedPath);
		String fileName; 
		ListSingleLineItem item;
		String ext  = null;
		
		// A ".." row pointing at the parent is added everywhere except the external storage root,
		// so navigation cannot climb above that root.
		if(!selectedPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
		{
			item = new ListSingleLineItem(context, R.drawable.list_icon_folder, "..", -1);
			item.setItemValue(newPath.getParent());
			fileListItemAdapter.add(item);
		}
		
		for(File tempFile : files){
			isFolder = tempFile.isDirectory();
			fileName = tempFile.getName();
			
			if(!isFolder)
			{
				// The extension is the text after the last dot, lowercased, so "Report.PDF" gives
				// "pdf". A name without a dot gives its whole name, so "README" gives "readme".
				ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
			}
			
			// For folders the ext value left from an earlier file is never used, because isFolder
			// short-circuits the test.
			if(isFolder || showAllFiles || hasStringInArray(extFilterAry, ext))
			{
				if(isFolder)
				{
					item = new ListSingleLineItem(context, R.drawable.list_icon_folder, fileName, -1);
				}
				else
				{
					if(ext.equals("pdf"))
					{
						item = new ListSingleLineItem(context, R.drawable.list_icon_file_pdf, fileName, -1);
					}
					else if(ext.equals("lec"))
					{
						item = new ListSingleLineItem(context, R.drawable.list_icon_file_lec, fileName, -1);
					}
					else if(ext.equals("ntb"))
					{
						item = new ListSingleLineItem(context, R.drawable.list_icon_file_ntb, fileName, -1);
					}
					else
					{
						item = new ListSingleLineItem(context, R.drawable.list_icon_file, fileName, -1);
					}
				}
				item.setItemValue(tempFile.getAbsolutePath());
				fileListItemAdapter.add(item);
			}
		}
		setListAdapter(fileListItemAdapter);
	}
	
	/**
	 * Empties the list at once and shows the waiting dialog, then walks storage on a new thread so
	 * the UI thread is not blocked by the recursive search.
	 */
	private void setSearchedLecListViewItem()
    {	
		selectedFilePosition = -1;
		selectedFilePath = "";
    	fileListItemAdapter.clear();
    	
    	waitingDialog.show();
		new Thread(new Runnable(){
			@Override
			public void run(){
				File rootFolder = Environment.getExternalStorageDirectory();
		    	final ArrayList<File> searchedList = searchLecFile(rootFolder);
		    	// The list is filled on the UI thread, which alone may change the attached adapter.
		    	// The last search to end replaces what an earlier one found, and a search ended
		    	// after the switch was turned off leaves the folder list alone.
		    	uiHandler.post(new Runnable() {
		    		public void run() {
		    			if(!filterSwitch.isChecked()){
		    				return;
		    			}
		    			fileListItemAdapter.clear();
		    			if(searchedList != null){
		    				for(File tempFile : searchedList){
		    					ListSingleLineItem item = new ListSingleLineItem(context, R.drawable.list_icon_file_lec, tempFile.getName(), -1);
		    					item.setItemValue(tempFile.getAbsolutePath());
		    					fileListItemAdapter.add(item);
		    				}
		    			}
		    		}
		    	});
		    	uiHandler.sendEmptyMessage(1001);
		    	waitingDialog.dismiss();
			}
		}).start();
	}
	
	/**
	 * Depth-first search that returns every file below parentFolder whose name ends in ".lec",
	 * ignoring case. Files are collected in listFiles order, and each subfolder's results go in
	 * where that subfolder appears. A folder that listFiles cannot read yields an empty list and
	 * does not stop the search.
	 */
	private ArrayList<File> searchLecFile(File parentFolder){
		
		ArrayList<File> searchedResult = new ArrayList<File>();
		File[] searchedFiles = parentFolder.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {		
				// Directories pass the filter so that the loop below can descend into them; only
				// matching files are added to the result.
				File tempFile = new File(dir, filename);
				if(tempFile.isDirectory()){
					return true;
				}else{
					return filename.toLowerCase().endsWith(".lec");
				}
			}
		});
		
		if(searchedFiles != null){
			for(File tempFile : searchedFiles){
				if(tempFile.isDirectory()){
					searchedResult.addAll(searchLecFile(tempFile));
				}else{
					searchedResult.add(tempFile);
				}
			}
		}else{
			return searchedResult;
		}
		return searchedResult;
	}
	
	/**
	 * Returns true only when searchingStr equals an entry exactly and with case counted. A null or
	 * empty array always gives false, so an empty filter admits no files.
	 */
	private boolean hasStringInArray(String[] strAry, String searchingStr)
    {
    	boolean result = false;
    	
    	if(strAry != null && strAry.length > 0)
    	{
    		for(String tempStr : strAry)
    		{
    			if(tempStr.equals(searchingStr))
    			{
    				result = true;
    				break;
    			}
    		}
    	}
    	
    	return result;
    }
	
	/**
	 * Holds an absolute path after a file or folder row is tapped, and is reset to "" whenever the
	 * list is rebuilt.
	 */
	public String getSelectedFilePath(){
		return this.selectedFilePath;
	}
	
	public interface OnItemSelectListener
	{
		 void onItemSelect(String filePath, String fileName);
	}
	
	/**
	 * Returns the field's current text, which is either what the user typed or the
	 * extension-stripped name of the last selected file.
	 */
	public String getEditTextString(){
		return fileNameTV.getText().toString();
	}
}
