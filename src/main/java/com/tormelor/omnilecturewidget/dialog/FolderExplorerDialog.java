/*
 * Shows a folder and file browser as a fixed-size dialog: a titled list of the current folder's
 * entries, a filename box, an optional toggle that dims and disables the list, and up to three
 * buttons. Callers build it, then call setFilter, setPopupBtn for each wanted button and
 * setOnPopupBtnClickListener before show(). show() places the buttons, fills the list from the
 * parent of the starting folder and highlights the starting entry. The list click handler and
 * setFileListViewItem share selectedFilePosition and selectedFilePath, and every list rebuild
 * resets them to -1 and "". Results are read afterwards through getSelectedFilePath,
 * getEditTextString and isExtraCheckBoxChecked.
 */
package com.tormelor.omnilecturewidget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tormelor.omnilecturewidget.R;
import com.tormelor.omnilecturewidget.popup_element.ListItemAdapter;
import com.tormelor.omnilecturewidget.popup_element.ListSingleLineItem;
import com.tormelor.omnilecturewidget.popup_element.PopupButton;
import com.tormelor.omnilecturewidget.util.Lib;

import java.io.File;

public class FolderExplorerDialog extends Dialog {

	/**
	 * Width in design units; sizes and margins pass through Lib.intRatio before use, and show()
	 * centres the buttons in these units before scaling.
	 */
	private final int POPUP_WIDTH = 623;
	protected OnItemSelectListener onItemSelectListener;
	private OnPopupBtnClickListener onPopupBtnClickListener;
	private boolean needExtraCheckBox;
	private ToggleButton extraCheckBox;
	protected ListView itemListView;
	private ListItemAdapter fileListItemAdapter;
	private EditText fileNameTV;
	/**
	 * Adapter index of the highlighted row, or -1 for none; selectedFilePath holds that row's
	 * absolute path, or "" after a rebuild.
	 */
	private int selectedFilePosition;
	private String selectedFilePath;

	private Context context;
	private FrameLayout bgFrameLayout;
	/**
	 * Starting folder from setFilter; show() overwrites it with its parent, so each further show()
	 * without a new setFilter starts one level higher.
	 */
	private String parentFolder;
	/**
	 * "" means folder-picking mode, "*.*" lists every file, and anything else is a slash-separated
	 * list such as "pdf/lec"; entries must be lowercase because file extensions are lowercased
	 * before matching.
	 */
	private String extFilter;
	private PopupButton leftBtn, middleBtn, rightBtn;
	private int popupWidth;
	private int popupheight;
	// *** Interface ***
	public interface OnItemSelectListener {
		void onItemSelect(String value, String text);
	}

	public interface OnPopupBtnClickListener {
		void onPopupBtnClick(PopupBtnType selectedBtn);
	}

	public enum PopupBtnType {
		LEFT, MIDDLE, RIGHT
	}

	/**
	 * Builds every view here except the buttons, which setPopupBtn adds later. With
	 * needExtraCheckBox the height grows from 506 to 550 units, leaving room for the toggle at top
	 * margin 420 and pushing the buttons from 440 to 480.
	 */
	public FolderExplorerDialog(Context context, String titleStr,
			boolean enableEditFilename, String filenameStr, boolean needExtraCheckBox) {
		super(context);
		parentFolder = "";
		extFilter = "";
		selectedFilePosition = -1;
		leftBtn = null;
		middleBtn = null;
		rightBtn = null;
		this.context = context;
		this.needExtraCheckBox = needExtraCheckBox;

		// Init Dialog
		popupWidth = Lib.intRatio(true, POPUP_WIDTH);
		if(needExtraCheckBox){
			popupheight = Lib.intRatio(false, 550);
		}
		else{
			popupheight = Lib.intRatio(false, 506);
		}
		fileListItemAdapter = new ListItemAdapter(context);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Must run before setContentView, since Android rejects window features requested after
		// content is added.
		requestWindowFeature(getWindow().FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setCanceledOnTouchOutside(true);

		// Init Background
		bgFrameLayout = new FrameLayout(context);
		LayoutParams bgFrameLayoutParams = new LayoutParams(popupWidth,
				popupheight);
		bgFrameLayout.setBackgroundResource(R.drawable.popup);
		setContentView(bgFrameLayout, bgFrameLayoutParams);

		// Init List View Background
		final FrameLayout listFrameLayout = new FrameLayout(context);
		LayoutParams listFrameLP = new LayoutParams(Lib.intRatio(true, 553),
				Lib.intRatio(false, 313));
		listFrameLP
				.setMargins(Lib.intRatio(true, 35), Lib.intRatio(false, 40), 0,
						0);
		listFrameLayout.setLayoutParams(listFrameLP);
		listFrameLayout.setBackgroundResource(R.drawable.list_midium_bg);

		// Init Title To List
		TextView listTitleTextView = new TextView(context);
		LayoutParams listTitleTextViewLP = new LayoutParams(
				Lib.intRatio(true, 553), Lib.intRatio(false, 34));
		listTitleTextView.setLayoutParams(listTitleTextViewLP);
		listTitleTextView.setText(titleStr);
		listTitleTextView.setGravity(Gravity.CENTER);
		listTitleTextView.setPadding(0, 0, 0, 0);
		listTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Lib.intRatio(false, 25));
		listTitleTextView.setTextColor(Color.WHITE);
		listFrameLayout.addView(listTitleTextView);

		// Init ListView
		itemListView = new ListView(context);
		itemListView.setBackgroundColor(Color.TRANSPARENT);
		LayoutParams itemListViewLP = new LayoutParams(
				Lib.intRatio(true, 539), Lib.intRatio(false, 267));
		itemListViewLP.leftMargin = Lib.intRatio(true, 7);
		itemListViewLP.topMargin = Lib.intRatio(false, 39);
		itemListView.setLayoutParams(itemListViewLP);
		// Transparent cache hint and selector leave the row highlight entirely to
		// ListSingleLineItem.showSelector.
		itemListView.setCacheColorHint(0x00000000);
		itemListView.setSelector(new PaintDrawable(Color.TRANSPARENT));
		itemListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> av, View v,
							int position, long id) {
						// selectedFilePosition is an adapter index, with -1 meaning no row is
						// highlighted, so the old highlight is cleared before the new one is
						// shown.
						if (selectedFilePosition >= 0) {
							((ListSingleLineItem) fileListItemAdapter
									.getItem(selectedFilePosition))
									.showSelector(false);
						}
						((ListSingleLineItem) v).showSelector(true);

						String selectedTxt = ((ListSingleLineItem) v)
								.getItemText();
						String selectedValue = ((ListSingleLineItem) v)
								.getItemValue();
						File tempFile = new File(selectedValue);

						// Folder mode (empty filter) makes every row except ".." a two-click row.
						// In file mode, directories, including the ".." row whose value is a
						// parent path, open on one click, while files are selected and their name
						// copied to the filename box. Example in folder mode: clicking row 3
						// stores position 3 and its path, and clicking row 3 again rebuilds the
						// list for that folder.
						if (!selectedTxt.equals("..")
								&& extFilter.equals("")) {
							// Folder selection: a second click on the same item opens it
							if (selectedFilePosition == position) {
								setFileListViewItem(selectedValue, extFilter);
								selectedFilePosition = -1;
							} else {
								selectedFilePosition = position;
								selectedFilePath = selectedValue;
							}
						} else if (tempFile.isDirectory()) {
							setFileListViewItem(selectedValue, extFilter);
							selectedFilePosition = -1;
						} else {
							selectedFilePosition = position;
							selectedFilePath = selectedValue;
							fileNameTV.setText(selectedTxt);
						}
					}
				});

		listFrameLayout.addView(itemListView);
		bgFrameLayout.addView(listFrameLayout);

		// Init Filename TextView
		fileNameTV = new EditText(context);
		fileNameTV.setBackgroundColor(Color.WHITE);
		fileNameTV.setTextColor(Color.BLACK);
		fileNameTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,Lib.intRatio(false, 20));
		fileNameTV.setText(filenameStr);
		fileNameTV.setHint(context.getString(R.string.str_input_filename_hint));
		fileNameTV.setPadding(10, 0, 10, 0);
		fileNameTV.setSingleLine();
		// A non-focusable box still shows its text, and setEditTextString can still change it.
		if (enableEditFilename == false)
			fileNameTV.setFocusable(false);
		LayoutParams fileNameLayoutParams = new LayoutParams(Lib.intRatio(true,553), Lib.intRatio(false,45), Gravity.CENTER_HORIZONTAL);
		fileNameLayoutParams.topMargin = Lib.intRatio(false,365);
		fileNameTV.setLayoutParams(fileNameLayoutParams);
		bgFrameLayout.addView(fileNameTV);
		
		// Set Extra CheckBox
		if(needExtraCheckBox){
			extraCheckBox = new ToggleButton(context);
			extraCheckBox.setTextColor(Color.BLACK);
			extraCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX,Lib.intRatio(false, 20));
			LayoutParams extraCheckBoxLP = new LayoutParams(
	                Lib.intRatio(true, 553), Lib.intRatio(false, 50));
			extraCheckBoxLP.setMargins(Lib.intRatio(true, 35),
	                Lib.intRatio(false, 420), 0, 0);
			extraCheckBox.setLayoutParams(extraCheckBoxLP);
			
			StateListDrawable checkboxSLD = new StateListDrawable();
			// The negative state matches unchecked, the positive one checked; setCompoundDrawables
			// needs setBounds called first, which is why bounds are set here.
			checkboxSLD.addState(new int[] { -android.R.attr.state_checked }, context.getResources().getDrawable(R.drawable.not_checked));
			checkboxSLD.addState(new int[] { android.R.attr.state_checked }, context.getResources().getDrawable(R.drawable.checked));
			checkboxSLD.setBounds(0, 0, Lib.intRatio(checkboxSLD.getIntrinsicWidth()), Lib.intRatio(checkboxSLD.getIntrinsicHeight()));
			extraCheckBox.setBackgroundColor(Color.TRANSPARENT);
			extraCheckBox.setCompoundDrawablePadding(10);
			extraCheckBox.setCompoundDrawables(checkboxSLD, null, null, null);
			extraCheckBox.setPadding(Lib.intRatio(0), 0, 0, 0);
			extraCheckBox.setGravity(Gravity.CENTER_VERTICAL);
			extraCheckBox.setChecked(false);
			
			// Runs after the toggle has flipped, so isChecked is the new state; a checked toggle
			// fades the list to 30% and disables it but keeps the current selection.
			extraCheckBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(extraCheckBox.isChecked()){
						listFrameLayout.setAlpha(0.3f);
						itemListView.setEnabled(false);
					}
					else{
						listFrameLayout.setAlpha(1.0f);
						itemListView.setEnabled(true);
					}
				}
			});
			bgFrameLayout.addView(extraCheckBox);
			
		}
	}

	/**
	 * Setting textOn and textOff to the same string keeps ToggleButton from swapping its label
	 * when the state changes.
	 */
	public void setExtraCheckBoxText(String cbText){
		if(extraCheckBox != null){
			extraCheckBox.setText(cbText);
			extraCheckBox.setTextOn(cbText);
			extraCheckBox.setTextOff(cbText);
		}
	}
	
	/**
	 * Each call creates and adds a new button, so calling twice for one type leaves two views,
	 * with only the latest stored and positioned by show(). The click listener should be set
	 * before a button can be pressed, because the handlers call it unconditionally.
	 */
	public void setPopupBtn(PopupBtnType btnType, String btnText) {

		switch (btnType) {
		case LEFT:
			leftBtn = new PopupButton(context, btnText);
			leftBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onPopupBtnClickListener.onPopupBtnClick(PopupBtnType.LEFT);
				}
			});
			bgFrameLayout.addView(leftBtn);
			break;

		case MIDDLE:
			middleBtn = new PopupButton(context, btnText);
			middleBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onPopupBtnClickListener
							.onPopupBtnClick(PopupBtnType.MIDDLE);
				}
			});
			bgFrameLayout.addView(middleBtn);
			break;

		case RIGHT:
			rightBtn = new PopupButton(context, btnText);
			rightBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onPopupBtnClickListener
							.onPopupBtnClick(PopupBtnType.RIGHT);
				}
			});
			bgFrameLayout.addView(rightBtn);
			break;

		default:
			break;
		}
	}

	/**
	 * Only stores values; they take effect in show(), so this must come first.
	 */
	public void setFilter(String parentDirectory, String extFilter) {
		parentFolder = parentDirectory;
		this.extFilter = extFilter;
	}

	@Override
	public void show() {
		// Worked example with a button width of 150: two buttons give offSetX = (623 - 317) / 2 =
		// 153, so left is at 153 and right at 320. With a middle button, (623 - 484) / 2 = 69,
		// giving 69, 236 and 403.
		int widthOffset = 167;
		int offSetX = (POPUP_WIDTH - (PopupButton.getBtnWidth() + widthOffset)) / 2;
		int btnTopMargin = (needExtraCheckBox)? Lib.intRatio(false, 440 + 40): Lib.intRatio(false, 440); 
		if (middleBtn == null) {
			if (leftBtn != null) {
				FrameLayout.LayoutParams btnLayoutParams = (FrameLayout.LayoutParams) leftBtn
						.getLayoutParams();
				btnLayoutParams.setMargins(Lib.intRatio(true, offSetX),
						btnTopMargin, 0, 0);
				leftBtn.setLayoutParams(btnLayoutParams);
			}
			if (rightBtn != null) {
				FrameLayout.LayoutParams btnLayoutParams = (FrameLayout.LayoutParams) rightBtn
						.getLayoutParams();
				btnLayoutParams.setMargins(
						Lib.intRatio(true, offSetX + widthOffset),
						btnTopMargin, 0, 0);
				rightBtn.setLayoutParams(btnLayoutParams);
			}
		} else {
			// The three buttons are centred: the left button's left edge is computed here, and
			// the middle and right buttons follow at one and two widthOffset steps.
			offSetX = (POPUP_WIDTH - (PopupButton.getBtnWidth() + widthOffset * 2)) / 2;
			if (leftBtn != null) {
				FrameLayout.LayoutParams btnLayoutParams = (FrameLayout.LayoutParams) leftBtn
						.getLayoutParams();
				btnLayoutParams.setMargins(Lib.intRatio(true, offSetX),
						btnTopMargin, 0, 0);
				leftBtn.setLayoutParams(btnLayoutParams);
			}

			if (middleBtn != null) {
				FrameLayout.LayoutParams btnLayoutParams = (FrameLayout.LayoutParams) middleBtn
						.getLayoutParams();
				btnLayoutParams.setMargins(
						Lib.intRatio(true, offSetX + widthOffset),
						btnTopMargin, 0, 0);
				middleBtn.setLayoutParams(btnLayoutParams);
			}

			if (rightBtn != null) {
				FrameLayout.LayoutParams btnLayoutParams = (FrameLayout.LayoutParams) rightBtn
						.getLayoutParams();
				btnLayoutParams.setMargins(
						Lib.intRatio(true, offSetX + widthOffset + widthOffset),
						btnTopMargin, 0, 0);
				rightBtn.setLayoutParams(btnLayoutParams);
			}
		}
		// At the storage root the root itself is listed with no ".." row; otherwise the parent is
		// listed and the starting entry highlighted.
		if (!parentFolder.equals(Environment.getExternalStorageDirectory()
				.getAbsolutePath())) {
			File selectedFile = new File(parentFolder);
			parentFolder = selectedFile.getParent();
			if (parentFolder != null && !parentFolder.isEmpty()) {
				setFileListViewItem(parentFolder, extFilter);
				selectedFilePath = selectedFile.getAbsolutePath();

				// Row values are absolute paths, so a match marks the start folder as already
				// selected. In folder mode, one more click on it opens it, and getSelectedFilePath
				// returns it without any click.
				for (int i = 0; i < fileListItemAdapter.getCount(); i++) {
					if (((ListSingleLineItem) fileListItemAdapter.getItem(i))
							.getItemValue().equals(selectedFilePath)) {
						selectedFilePosition = i;
						((ListSingleLineItem) fileListItemAdapter.getItem(i))
								.showSelector(true);
						break;
					}
				}
				if (selectedFilePosition >= 0) {
					itemListView.setSelection(selectedFilePosition);
				} else {
					selectedFilePath = "";
				}
			} else {
				// getParent gives null for a root such as "/", so that folder itself is listed.
				parentFolder = selectedFile.getAbsolutePath();
				setFileListViewItem(parentFolder, extFilter);
			}

		} else {
			setFileListViewItem(parentFolder, extFilter);
		}

		// Called last so the list and button layouts are complete before the window appears.
		super.show();
	}

	public void setOnPopupBtnClickListener(
			OnPopupBtnClickListener onPopupBtnClickListener) {
		this.onPopupBtnClickListener = onPopupBtnClickListener;
	}

	// *** ListView Methods ***
	public void setListAdapter(ListItemAdapter adapter) {
		itemListView.setAdapter(adapter);
	}

	/**
	 * Replaces the built-in click handler, dropping its selection and navigation logic.
	 */
	public void setOnItemClickListener(
			AdapterView.OnItemClickListener onItemClickListener) {
		itemListView.setOnItemClickListener(onItemClickListener);
	}

	public void setOnItemSelectListener(
			OnItemSelectListener onItemSelectListener) {
		this.onItemSelectListener = onItemSelectListener;
	}

	/**
	 * Clears selection and adapter, parses the filter, adds a ".." row unless at the storage root,
	 * then adds every folder and only the matching files, and reattaches the adapter.
	 */
	private void setFileListViewItem(String selectedPath, String extFilter) {
		selectedFilePosition = -1;
		selectedFilePath = "";
		fileListItemAdapter.clear();
		File newPath = new File(selectedPath);
		boolean showAllFiles = false;
		String[] extFilterAry = null;
		// "" leaves extFilterAry null, so hasStringInArray always fails and only folders appear.
		if (!extFilter.equals("")) {
			if (extFilter.equals("*.*"))
				showAllFiles = true;
			else
				extFilterAry = extFilter.split("/");
		}
		File[] files = Lib.getListFiles(selectedPath);
		ListSingleLineItem item;
		String fileName = "", ext = null;
		boolean isFolder;
		File tempFile;
		if (!selectedPath.equals(Environment.getExternalStorageDirectory()
				.getAbsolutePath())) {
			item = new ListSingleLineItem(context, R.drawable.list_icon_folder,
					"..", -1);
			item.setItemValue(newPath.getParent());
			fileListItemAdapter.add(item);
		}

		// Rows follow the order Lib.getListFiles returns.
		for (int i = 0; i < files.length; i++) {
			tempFile = files[i];
			isFolder = tempFile.isDirectory();
			fileName = tempFile.getName();
			// A name with no dot gives lastIndexOf -1, so the whole name becomes the extension:
			// "README" gives "readme", and "notes.PDF" gives "pdf".
			if (isFolder == false) {
				ext = fileName.substring(fileName.lastIndexOf(".") + 1)
						.toLowerCase();
			}
			if (isFolder) {
				item = new ListSingleLineItem(context,
						R.drawable.list_icon_folder, fileName, -1);
			}

			else if (showAllFiles || hasStringInArray(extFilterAry, ext)) {
				// The extension only picks the icon; every matched file keeps the same row
				// behaviour.
				if (ext.equals("pdf")) {
					item = new ListSingleLineItem(context,
							R.drawable.list_icon_file_pdf, fileName, -1);
				} else if (ext.equals("lec")) {
					item = new ListSingleLineItem(context,
							R.drawable.list_icon_file_lec, fileName, -1);
				} else if (ext.equals("ntb")) {
					item = new ListSingleLineItem(context,
							R.drawable.list_icon_file_ntb, fileName, -1);
				} else {
					item = new ListSingleLineItem(context,
							R.drawable.list_icon_file, fileName, -1);
				}

			} else
				continue;

			item.setItemValue(tempFile.getAbsolutePath());
			fileListItemAdapter.add(item);
		}
		setListAdapter(fileListItemAdapter);
	}

	/**
	 * Exact, case-sensitive comparison; a null or empty array returns false.
	 */
	private boolean hasStringInArray(String[] strAry, String searchingStr) {
		boolean found = false;
		if (strAry != null && strAry.length > 0) {
			for (String tempStr : strAry) {
				if (tempStr.equals(searchingStr))
					return true;
			}
		} else
			return found;

		return found;
	}

	/**
	 * Null until the first list build, then "" whenever no row is selected.
	 */
	public String getSelectedFilePath() {
		return selectedFilePath;
	}

	public String getEditTextString() {
		return fileNameTV.getText().toString();
	}

	public void setEditTextString(String editText) {
		fileNameTV.setText(editText);
	}

	/**
	 * False when the dialog was built without the toggle.
	 */
	public boolean isExtraCheckBoxChecked() {
		return (extraCheckBox != null)? extraCheckBox.isChecked() : false;
	}
}
