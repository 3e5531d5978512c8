/*
 * Keeps an in-memory list of row data that mirrors, position for position, the items of a Board.
 * Each editing method applies its change to the board or to one of its packs first, then makes the
 * matching change to the list, and returns the board's error code. The inner folder manager does
 * the same for the notes inside one pack. It shares the outer board and row list, and updates the
 * folder's inner count on the outer row when the pack's contents change.
 */
package com.tormelor.omnilecturewidget.boardview;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import com.tormelor.omnilecturewidget.boardview.BoardItemData.ITEM_TYPE;

import tormelor.android.omninoteengine.db.Board;
import tormelor.android.omninoteengine.db.InsertableItem;
import tormelor.android.omninoteengine.db.JsonParser.FILE_WRITE_ERROR;
import tormelor.android.omninoteengine.db.Note;
import tormelor.android.omninoteengine.db.Pack;
import tormelor.android.omninoteengine.db.RecordSettingData;

import org.json.JSONException;

public class BoardItemDataMngr {
	/**
	 * The board every method reads and writes; when it is null the constructor leaves the row list
	 * empty.
	 */
	private Board board;

	/**
	 * One entry per board item, in board order, so index i here lines up with index i in the
	 * board.
	 */
	private ArrayList<BoardItemData> boardItemDataAry;

	public BoardItemDataMngr(Board board) {
		this.board = board;
		boardItemDataAry = new ArrayList<BoardItemData>();

		// Filled once at construction, so the list reflects the board as it was when this manager
		// was created.
		initBoardItemDataAry();
	}

	/**********************************************************
	 * 																			
	 * Add, Delete, Rename, Move and Insert Item Methods									
	 *                                                        													
	 *********************************************************/

	public void addItem(ITEM_TYPE itemType, String titleString, int innerCount){
		// Appends only to the row list and never writes the board; the initial fill and ejectItem
		// use it to mirror items the board already holds.
		boardItemDataAry.add( new BoardItemData(itemType, titleString, innerCount) );
	}

	/**
	 * Removes the row whatever error the board returns, and hands that error back to the caller.
	 */
	public FILE_WRITE_ERROR deleteItem(int position){
		FILE_WRITE_ERROR result = board.delete(position);
		boardItemDataAry.remove(position);
 
		return result;
	}

	/**
	 * Counts the board's items rather than the row list.
	 */
	public int getBoardItemsCount(){ 
		return board.size();
	}

	public FILE_WRITE_ERROR renameItem(int position, String name) {
		FILE_WRITE_ERROR error;

		// Folders are renamed through their pack and other rows through their note. In both
		// branches a failed lookup returns JSON_ERROR with nothing changed, and a failed save
		// returns NOT_ENOUGH_SPACE.
		if (boardItemDataAry.get(position).itemType == ITEM_TYPE.FOLDER) {
			Pack selectedPack;

			try {
				selectedPack = board.getPack(position);
			} catch (JSONException e) {
				return FILE_WRITE_ERROR.JSON_ERROR;
			}

			String oldName = "";

			try {
				oldName = selectedPack.getPackName();
				selectedPack.setPackName(name);
				selectedPack.save();
				// The row label changes only after save returns, so a failed save leaves the old
				// label in place.
				boardItemDataAry.get(position).itemLabelText = name;
				error = FILE_WRITE_ERROR.OK;
			} catch (IOException e) {
				// Puts back the name read before the change, so the in-memory pack keeps the name
				// it had before the failed save.
				selectedPack.setPackName(oldName);
				error = FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
			}

		} else {
			Note tempNote;
			
			try {
				tempNote = board.getNote(position);
			} catch (JSONException e) {
				return FILE_WRITE_ERROR.JSON_ERROR;
			}
			
			String oldName = "";
			
			try {
				oldName = tempNote.getName();
				tempNote.setName(name);
				tempNote.save();
				
				boardItemDataAry.get(position).itemLabelText = name;
				error = FILE_WRITE_ERROR.OK;
			} catch (IOException e) {
				tempNote.setName(oldName);
				
				error = FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
			}
			
		}

		return error;
	}

	/**
	 * Moves the board item first and reorders the row only when the board returns OK, so a failed
	 * move leaves the rows as they were.
	 */
	public FILE_WRITE_ERROR moveItemPosition(int oldPosition, int newPosition) {
		FILE_WRITE_ERROR result = board.moveItemPosition(oldPosition,
				newPosition);
		
		if( result == FILE_WRITE_ERROR.OK ) {
			// The size is taken before the removal, so the bound check below compares against the
			// original count.
			int itemTotalCount = boardItemDataAry.size();
			
			BoardItemData tempBoardItemData = boardItemDataAry.get(oldPosition);
			boardItemDataAry.remove(oldPosition);
			
			// Moving down shifts the target by one once the item is removed. Example with 5 items:
			// moving 1 to 3 removes index 1 and inserts at 2, just before the old item 3. A
			// newPosition of 5 or more appends; its own position keeps the item in place.
			if( newPosition < itemTotalCount ){
				if( newPosition <= oldPosition )
					boardItemDataAry.add(newPosition, tempBoardItemData);
				else 
					boardItemDataAry.add(newPosition-1, tempBoardItemData);
			} else {
				boardItemDataAry.add(tempBoardItemData);
			}
		}
		
		return result;
	}

	public FILE_WRITE_ERROR insertItemToFolder(int itemPosition,
			int folderPosition){
		FILE_WRITE_ERROR result = board.insertNoteToPack(itemPosition,
				folderPosition);
		
		if( result == FILE_WRITE_ERROR.OK ) {
			// The folder's count is raised before the item's row is removed, because removing a
			// row above the folder shifts the folder's index. Example: inserting item 1 into the
			// folder at 3 bumps index 3, then the removal moves the folder to index 2.
			boardItemDataAry.get(folderPosition).innerItemCount++;
			boardItemDataAry.remove(itemPosition);
		}

		return result;
	}

	
	/**********************************************************
	 * 																			
	 * Getter Methods															
	 *                                                        													
	 *********************************************************/
	
	public BoardItemData getBoardItem(int position){
		return boardItemDataAry.get(position);
	}
	
	public ArrayList<BoardItemData> getBoardItemAry(){
		// Returns the live list, not a copy, so any holder sees every later change made by this
		// manager.
		return boardItemDataAry;
	}

	public FolderItemDataMngr createFolderItemDataMngr(int folderPosition) {
		// The folder manager is an inner instance, so it shares this manager's board and row list.
		return new FolderItemDataMngr(folderPosition);
	}

	/**********************************************************
	 * 																			
	 * Utils Methods											
	 *                                                        													
	 *********************************************************/
	
	public FILE_WRITE_ERROR convertNoteType(int position, RecordSettingData recSettingData, Handler progressHandler) {
		Note tempNote;
		
		try {
			tempNote = board.getNote(position);
		} catch (JSONException e) {
			return FILE_WRITE_ERROR.JSON_ERROR;
		} 
			
		FILE_WRITE_ERROR error;
		
		try {
			// A notebook is converted to a record-type note, and any other note to a notebook. The
			// matching type is then set on both the row and the board entry before the board is
			// saved. An IOException anywhere in this block gives NOT_ENOUGH_SPACE.
			if (tempNote.isNoteBook()) {
				
				tempNote.convertToRecordType(recSettingData, progressHandler);
				boardItemDataAry.get(position).itemType = ITEM_TYPE.NOTE;
				board.setItemType(position, InsertableItem.ItemType.NOTE);
				
			} else {
				
				tempNote.convertToNtbType(progressHandler);
				boardItemDataAry.get(position).itemType = ITEM_TYPE.NOTE_BOOK;
				board.setItemType(position, InsertableItem.ItemType.NOTE_BOOK);
				
			}
			
			board.save();
			error = FILE_WRITE_ERROR.OK;
		} catch (IOException e) {
			error = FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
		}
			
		return error;
	}
	
	private void initBoardItemDataAry() {

		// With a null board the list stays empty and only a log line is written.
		if (board != null) {
			int itemCount = board.size();

			for (int i = 0; i < itemCount; i++) {
				// Notes and notebooks use their note's size as the inner count, and folders use
				// their pack's size; any other type gets no row. An item whose lookup throws
				// JSONException is printed and also gets no row.
				switch (board.getItemType(i)) {
				case NOTE:
					try {
						this.addItem(
								BoardItemData.ITEM_TYPE.NOTE,
								board.getNote(i).getName(), board.getNote(i)
										.size());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case PACK:
					try {

						int noteCount = board.getPack(i).size();

						this.addItem(
								BoardItemData.ITEM_TYPE.FOLDER,
								board.getPack(i).getPackName(), noteCount);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case NOTE_BOOK:
					try {
						this.addItem(
								BoardItemData.ITEM_TYPE.NOTE_BOOK,
								board.getNote(i).getName(), board.getNote(i)
										.size());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				default:

				}
			}

		} else {
			Log.i("Rowan", "Board is null");
		}
	}

	
	/**********************************************************
	 * 	
	 * Folder Item Data Manger Class 									
	 *                                                        													
	 *********************************************************/
	
	public class FolderItemDataMngr {
		/**
		 * Rows for the notes inside the pack at folderPosition, in pack order.
		 */
		private ArrayList<BoardItemData> folderItemDataAry;
		/**
		 * Board index of the pack this manager shows; every method looks the pack up again through
		 * it.
		 */
		private int folderPosition;

		public FolderItemDataMngr(int folderPosition) {
			this.folderPosition = folderPosition;

			initFolderItemDataAry();
		}

		
		/**********************************************************
		 * 																			
		 * Initializing Method	  													
		 *                                                        													
		 *********************************************************/
		
		public void initFolderItemDataAry() {

			Pack selectPack = null;
			
			try {
				selectPack = board.getPack(folderPosition);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			// The list is rebuilt from scratch on every call, so calling this again reloads the
			// folder. A failed pack lookup leaves the list empty.
			folderItemDataAry = new ArrayList<BoardItemData>();
			
			if (selectPack != null) {
				int itemCount = selectPack.size();

				for (int i = 0; i < itemCount; i++) {
					// Only notes and notebooks get rows; other item types in a pack are skipped,
					// as are notes whose lookup throws.
					switch (selectPack.getItemType(i)) {
					case NOTE:
						try {
							folderItemDataAry.add(new BoardItemData(
									BoardItemData.ITEM_TYPE.NOTE,
									selectPack.getNote(i).getName(), selectPack
											.getNote(i).size()));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;

					case NOTE_BOOK:
						try {
							folderItemDataAry.add(new BoardItemData(
									BoardItemData.ITEM_TYPE.NOTE_BOOK,
									selectPack.getNote(i).getName(), selectPack
											.getNote(i).size()));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;

					default:
					}
				}
				
			} else {
				Log.i("Rowan", "Pack is null");
			}
		}

		
		/**********************************************************
		 * 																			
		 * Basics Methods			  												
		 *                                                        													
		 *********************************************************/
		
		public int getFolderItemsCount() {
			return folderItemDataAry.size();
		}

		public FILE_WRITE_ERROR deleteItem(int itemPosition) {
			
			FILE_WRITE_ERROR error;
			
			try {
				
				// deleteNoteInPack reports success as a boolean; false is returned to the caller
				// as NOT_ENOUGH_SPACE.
				if (board.getPack(folderPosition)
						.deleteNoteInPack(itemPosition)) {
					folderItemDataAry.remove(itemPosition);
					// The folder's count on the outer row is reread from the pack rather than
					// decremented, so it matches the pack's size after the delete.
					boardItemDataAry.get(folderPosition).innerItemCount 
						= board.getPack(folderPosition).size();
					error = FILE_WRITE_ERROR.OK;
				} else {
					error = FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
				}
				
			} catch (JSONException e) {
				error = FILE_WRITE_ERROR.JSON_ERROR;
			}
			
			return error;
		}

		public void renameItem(int position, String name) {
			
			try {
				Note tempNote = board.getPack(folderPosition).getNote(position);
				
				tempNote.setName(name);
				tempNote.save();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			folderItemDataAry.get(position).itemLabelText = name;
			
		}

		public FILE_WRITE_ERROR moveItemPosition(int oldPosition,
				int newPosition) {

			boolean moved;
			
			try {
				Pack pack = board.getPack(folderPosition);
				moved = pack.moveItemPosition(
						oldPosition, newPosition);
			} catch (JSONException e) {
				return FILE_WRITE_ERROR.JSON_ERROR;
			}
			
			FILE_WRITE_ERROR error;
			
			// When the pack reports a move, the row is reordered with the same index shift as the
			// board-level move; false is returned as NOT_ENOUGH_SPACE.
			if (moved) {
				int itemTotalCount = folderItemDataAry.size();

				BoardItemData tempBoardItemData = folderItemDataAry
						.get(oldPosition);
				folderItemDataAry.remove(oldPosition);

				if (newPosition < itemTotalCount) {
					if (newPosition <= oldPosition) {
						folderItemDataAry.add(newPosition, tempBoardItemData);
					} else {
						folderItemDataAry
								.add(newPosition - 1, tempBoardItemData);
					}
				} else {
					folderItemDataAry.add(tempBoardItemData);
				}
				
				error = FILE_WRITE_ERROR.OK;

			} else {
				error = FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
			}

			return error;
		}

		
		public FILE_WRITE_ERROR ejectItem(int itemPosition) {
			
			// Takes the note out of the pack and puts it onto the board; the rows change only when
			// the board returns OK.
			FILE_WRITE_ERROR result = board.ejectNoteFromPack(itemPosition,
					folderPosition);

			if (result == FILE_WRITE_ERROR.OK) {
				folderItemDataAry.remove(itemPosition);
				
				try {
					// Refreshes the folder's count from the pack, then builds a new outer row from
					// the board's last item, so the ejected note is taken to be at the board's
					// end.
					boardItemDataAry.get(folderPosition).innerItemCount 
						= board.getPack(folderPosition).size();
					
					int lastIndex = board.size() - 1;
					
					// Any type other than NOTE is added as a notebook row.
					if (board.getItemType(lastIndex) == InsertableItem.ItemType.NOTE) {
						
						addItem(BoardItemData.ITEM_TYPE.NOTE, 
								board.getNote(lastIndex).getName(), 
								board.getNote(lastIndex).size());
						
					} else {
						
						addItem(BoardItemData.ITEM_TYPE.NOTE_BOOK, 
								board.getNote(lastIndex).getName(), 
								board.getNote(lastIndex).size());
						
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return result;

		}

		
		/**********************************************************
		 * 																			
		 * Getter Mehtods 															
		 *                                                        													
		 *********************************************************/
		public BoardItemData getFolderItem(int position) {
			return folderItemDataAry.get(position);
		}

		public ArrayList<BoardItemData> getFolderItemAry() {
			return folderItemDataAry;
		}

		
		/**********************************************************
		 * 																			
		 * Utils Methods															
		 *                                                        													
		 *********************************************************/
		public FILE_WRITE_ERROR convertNoteType(int position, RecordSettingData recSettingData, Handler progressHandler) {
			Pack tempPack;
			Note tempNote;
			
			try {
				tempPack = board.getPack(folderPosition);
				tempNote = tempPack.getNote(position);
			} catch (JSONException e) {
				return FILE_WRITE_ERROR.JSON_ERROR;
				
			}
			
			FILE_WRITE_ERROR error;
				
			try {
				// Same toggle as the board-level conversion, except the type is set in the pack
				// and the pack is saved instead of the board.
				if (tempNote.isNoteBook()) {
					
					tempNote.convertToRecordType(recSettingData, progressHandler);
					folderItemDataAry.get(position).itemType = BoardItemData.ITEM_TYPE.NOTE;
					tempPack.setItemType(position, InsertableItem.ItemType.NOTE);
					
				} else {
					
					tempNote.convertToNtbType(progressHandler);
					folderItemDataAry.get(position).itemType = BoardItemData.ITEM_TYPE.NOTE_BOOK;
					tempPack.setItemType(position, InsertableItem.ItemType.NOTE_BOOK);
					
				}
				
				tempPack.save();
				error = FILE_WRITE_ERROR.OK;
			} catch (IOException e) {
				error = FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
			}
			
			return error;
		}
	}
}
