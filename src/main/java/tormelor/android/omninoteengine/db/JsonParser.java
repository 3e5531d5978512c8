/*
 * Maps a fixed folder layout under an external-storage package folder to File objects, reads JSON
 * files, and unpacks zip archives into that layout. setPackageName must run first to fix the
 * package folder. init then points the shared static directory fields either at dataFiles (normal
 * mode) or at a freshly emptied tempPlayer folder (player mode), and the UUID and board getters,
 * getRelativePath, getAbsoluteFile and the extract methods resolve against whichever root was
 * chosen last. parse turns a .json file or an encrypted .dat file into a JSONObject or JSONArray.
 * The extract methods check entry paths and free space before writing.
 */
package tormelor.android.omninoteengine.db;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import tormelor.android.omninoteengine.utils.Utils;
import tormelor.android.omniutilengine.pg.doc.PgCommonDefine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json 파일의 파싱을 담당하는 클래스
 * Json을 다루는 작업의 논리적 그룹 관리를 위해 다른 클래스를 사용해서 이 클래스에서 처리
 * @desc
 * 관리하고 있는 디렉토리와 파일 등의 직접 접근 못하게 막고 위 함수들을 이용해서만 사용하게
 * 일관된 이름으로만 접근할 수 있도록
 */

public class JsonParser {

	/**
	 * Names that make up the layout: board.json sits directly in the default folder, while Packs,
	 * Notes and Pages each hold one subfolder per UUID.
	 */
	private static final String defaultDirectoryName = "dataFiles";
	private static final String defaultNoteDirectoryName = "Notes";
	private static final String defaultPageDirectoryName = "Pages";
	private static final String defaultPackDirectoryName = "Packs";
	private static final String defaultBoardFileName = "board.json";
	private static final String defaultNoteFileName = "note.json";
	private static final String defaultEncNoteFileName = "note.dat";
	private static final String defaultPageFileName = "page.json";
	private static final String defaultEventFileName = "OLEvents.json";
	private static final String defaultPackFileName = "pack.json";
	private static final String defaultPlayDirectoryName = "tempPlayer";
	private static final String defaultImageDirectoryName = "image";

	/**
	 * Temp folders sit beside dataFiles directly under the package folder, not under the default
	 * folder, so switching to player mode does not move them.
	 */
	private static final String tempDirectoryName = "tempFiles";
	private static final String tempLecDirectoryName = "tempLec";
	private static final String tempAudioDirectoryName = "tempAudio";
	private static final String tempBoardFileName = "temp_board.json";
	private static final String tempPackFileName = "temp_pack.json";
	private static File defaultDirectory;
	private static File defaultNoteDirectory;
	private static File defaultPageDirectory;
	private static File defaultPackDirectory;
	private static File tempDirectory;
	private static File tempLecDirectory;
	private static File tempAudioDirectory;
	private static File packageDirectory;

	private static String packageName = "";

	private final static byte[] buffer = new byte[8192];

	/**
	 * Set to true by init in player mode and to false in normal mode; it tells which root
	 * getDefaultFolder and the relative-path methods currently use.
	 */
	public static boolean isDefaultDirectoryChanged = false;	// archive Player 재생 전용

	// 초기화.
	public static void init(Context context, boolean isDefaultDirectory) {

		// packageDirectory must already be set by setPackageName. In normal mode the top folders
		// are created parents first, because File.mkdir creates only a single level.
		if(isDefaultDirectory) {
			defaultDirectory  = new File(packageDirectory, defaultDirectoryName);

			isDefaultDirectoryChanged = false;
			defaultPackDirectory = new File(defaultDirectory, defaultPackDirectoryName);
			defaultNoteDirectory = new File(defaultDirectory, defaultNoteDirectoryName);
			defaultPageDirectory = new File(defaultDirectory, defaultPageDirectoryName);

			// The lecture and audio temp folders only get their paths here; unlike tempFiles, init
			// neither creates nor empties them.
			tempDirectory  = new File(packageDirectory, tempDirectoryName);
			tempLecDirectory = new File(packageDirectory, tempLecDirectoryName);
			tempAudioDirectory = new File(packageDirectory, tempAudioDirectoryName);

			// note 파일 경로 초기화
			PgCommonDefine.DEFAULT_NOTE_DIR = defaultNoteDirectory.getAbsolutePath();
			// Publishes the note and page folder paths to PgCommonDefine; player mode leaves these
			// at their last normal-mode values.
			PgCommonDefine.DEFAULT_PAGE_DIR = defaultPageDirectory.getAbsolutePath();


			if (!defaultDirectory.exists()) {
				defaultDirectory.mkdir();
			}

			if (!defaultPackDirectory.exists()) {
				defaultPackDirectory.mkdir();
			}

			if (!defaultNoteDirectory.exists()) {
				defaultNoteDirectory.mkdir();
			}

			if (!defaultPageDirectory.exists()) {
				defaultPageDirectory.mkdir();
			}

			if (!tempDirectory.exists()) {
				tempDirectory.mkdir();
			} else {
				// Leftovers from a previous run are removed from an existing tempFiles;
				// File.delete removes only files and empty subfolders, so non-empty subfolders
				// stay.
				for (File temp : tempDirectory.listFiles()) {
					temp.delete();
				}
			}
		}
		else{
			// Player mode wipes any earlier tempPlayer content so the next archive starts from an
			// empty folder. Only the root is recreated here; the Packs, Notes and Pages folders
			// come from extraction or from getFolder, and the temp fields keep their previous
			// values.
			defaultDirectory = new File(packageDirectory, defaultPlayDirectoryName);

			isDefaultDirectoryChanged = true;
			defaultPackDirectory = new File(defaultDirectory, defaultPackDirectoryName);
			defaultNoteDirectory = new File(defaultDirectory, defaultNoteDirectoryName);
			defaultPageDirectory = new File(defaultDirectory, defaultPageDirectoryName);

			if(defaultDirectory.exists()){
				deleteFile(defaultDirectory);
			}

			defaultDirectory.mkdir();
		}
	}

	//해당 폴더 또는 파일 모두 삭제.
	public static void deleteFile(File folder) {
		// Works depth-first: children are removed before their parent because File.delete fails on
		// a non-empty directory. A path that does not exist is left alone.
		if (folder.exists()) {
			if(folder.isDirectory()) {
				File[] tempList = folder.listFiles();
				for(File temp : tempList) {
					deleteFile(temp);
				}
			}

			folder.delete();
		}
	}

	// default folder를 기준으로 한 상대경로를 반환
	public static String getRelativePath(File file) {
		final String defaultPath = defaultDirectory.getAbsolutePath(); // default path
		StringBuilder sbFileName = new StringBuilder(file.getAbsolutePath());

		// Assumes the path lies under the current default folder. Example: the default
		// /sd/pkg/dataFiles and the file /sd/pkg/dataFiles/Notes/id/note.json give
		// Notes/id/note.json. A path shorter than the prefix plus separator gives an empty string,
		// since StringBuilder.delete clamps the end.
		sbFileName.delete(0, defaultPath.length()+1); // remove default path (+1 for 'File.separator')

		return sbFileName.toString();
	}

	// default folder를 기준으로 한 상대경로를 반환
	public static String getRelativePath(String absolutePath) {
		final String defaultPath = defaultDirectory.getAbsolutePath(); // default path
		StringBuilder sbFileName = new StringBuilder(absolutePath);

		// Applies the same stripping as the File overload, but to the string exactly as given,
		// without making it absolute first.
		sbFileName.delete(0, defaultPath.length()+1); // remove default path (+1 for 'File.separator')

		return sbFileName.toString();
	}

	// 디렉토리 상대경로를 기반으로 전체 경로를 제작.
	public static File getAbsoluteFile(String relativePath) {
		// Inverse of getRelativePath, resolved against the current default folder, which may be
		// tempPlayer.
		return new File(defaultDirectory, relativePath);
	}

	/**
	 * Each UUID getter builds <type folder>/<uuid> and creates that folder if it is missing, so
	 * calling a getter changes the disk.
	 */
	public static File getPackFolder(UUID uuid) {
		return getFolder(uuid.toString(), defaultPackDirectory);
	}

	public static File getNoteFolder(UUID uuid) {
		return getFolder(uuid.toString(), defaultNoteDirectory);
	}

	public static File getPageFolder(UUID uuid) { return getFolder(uuid.toString(), defaultPageDirectory);	}

	/**
	 * The page folder is created first, so the single-level mkdir for the image subfolder has a
	 * parent.
	 */
	public static File getImageFolder(UUID uuid) {
		File fileDir = getPageFolder(uuid);
		return getFolder(defaultImageDirectoryName, fileDir);
	}

	/**
	 * Returns a path only; unlike the UUID getters, nothing is created.
	 */
	public static File getBoardFile() {
		return new File(defaultDirectory, defaultBoardFileName);
	}

	public static File getPackFile(UUID uuid) {
		File fileDir = getPackFolder(uuid);
		return new File(fileDir, defaultPackFileName);
	}

	public static File getTempBoardFile() {
		return new File(defaultDirectory, tempBoardFileName);
	}

	/**
	 * The temp pack file sits in the same UUID folder as pack.json.
	 */
	public static File getTempPackFile(UUID uuid) {
		File fileDir = getPackFolder(uuid);
		return new File(fileDir, tempPackFileName);
	}

	public static File getNoteFile(UUID uuid) {
		File fileDir = getNoteFolder(uuid);
		return new File(fileDir, defaultNoteFileName);
	}

	/**
	 * Encrypted counterpart of note.json in the same folder; parse decrypts it because of its .dat
	 * extension.
	 */
	public static File getEncNoteFile(UUID uuid) {
		File fileDir = getNoteFolder(uuid);
		return new File(fileDir, defaultEncNoteFileName);
	}

	public static File getSydaLinDocInfoFile(UUID uuid) {
		File fileDir = getNoteFolder(uuid);
		return new File(fileDir, PgCommonDefine.DOC_INFO_XML_FILE_NAME);
	}

	public static File getSydaLinPenlinkerFile(UUID uuid) {
		File fileDir = getNoteFolder(uuid);
		return new File(fileDir, PgCommonDefine.PENLINKER_XML_FILE_NAME);
	}

	public static File getPageFile(UUID uuid) {
		File fileDir = getPageFolder(uuid);
		return new File(fileDir, defaultPageFileName);
	}

	public static File getEventFile(UUID uuid) {
		File fileDir = getPageFolder(uuid);
		return new File(fileDir, defaultEventFileName);
	}

	/**
	 * 디렉토리 생성
	 */
	private static File getFolder(String folderName, File parentFolder) {
		File newFolder = new File(parentFolder, folderName);

		// mkdir creates one level only and its result is ignored, so if the parent is missing the
		// returned folder does not exist.
		if (!newFolder.exists()) {
			newFolder.mkdir();
		}

		return newFolder;
	}

	/**
	 * Returns a JSONObject, a JSONArray, or null when the file cannot be read or its text is not
	 * valid JSON, so callers must check the type.
	 */
	public static Object parse(File file) {

		Object resultElem = null;
		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(file));
			String tempstr, jsonString = "";
			// Line breaks are dropped when the lines are joined; between JSON tokens they are only
			// whitespace.
			while ((tempstr = br.readLine()) != null) {
				jsonString += tempstr;
			}
			br.close();

			String fileName = file.getName();
			// The extension is the text after the last dot. With no dot, lastIndexOf gives -1 and
			// the whole name is used, so only a file named exactly dat (in any case) would count.
			String fileFormat = fileName.substring(fileName.lastIndexOf(".") + 1);

			if (fileFormat.toLowerCase().equals("dat")) {	// 암호화 되어있는 파일.
				try {
					// If decryption throws, the raw text is kept and parsed as it is.
					jsonString = Utils.decrypt(jsonString);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The type is chosen by the first character alone. Anything other than '{', including
			// whitespace, goes to JSONArray.
			// An empty file goes to JSONArray too, whose JSONException gives null.
			if (jsonString.startsWith("{")) {
				resultElem = new JSONObject(jsonString);
			} else {
				resultElem = new JSONArray(jsonString);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return resultElem;

	}

	public static File getDefaultNoteDirectory() {
		return defaultNoteDirectory;
	}

	public static File getDefaultPageDirectory() {
		return defaultPageDirectory;
	}

	public static File getTempDirectory() { return tempDirectory; }

	public static void deleteTempDirectory() {
		// Removes tempFiles itself along with its content; it is not recreated until the next
		// normal-mode init, which must have run so that tempDirectory is set.
		if(tempDirectory.exists()){
			deleteFile(tempDirectory);
		}
	}

	public static File getTempLecDirectory() { return tempLecDirectory; }

	/**
	 * The extract methods below return only OK, WRONG_PASS, NOT_ENOUGH_SPACE, ILLEGAL_STATE and
	 * FILE_NOT_FOUND.
	 */
	public enum FILE_WRITE_ERROR{
		OK,
		WRONG_PASS,
        NOT_ENOUGH_SPACE,
        NOT_ENOUGH_SPACE_CTRL_DONE,
		JSON_ERROR,
		PDF_ERROR,
		FILE_NOT_FOUND,
		ILLEGAL_STATE,
		NO_PERMITTED,
		EXPIRE_LIMIT
	}

	private static boolean isInsideFolder(String destPath, FileHeader header) {
		try {
			// Canonical paths resolve .. segments and links first; for example, an entry named
			// ../x resolves outside the base and gives false.
			File base = new File(destPath).getCanonicalFile();
			File target = new File(base, header.getFileName()).getCanonicalFile();
			String basePath = base.getPath();
			// The separator is appended so that a sibling such as /a/base2 does not pass as inside
			// /a/base.
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return target.equals(base) || target.getPath().startsWith(basePath);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, so the whole archive is rejected.
			return false;
		}
	}

	/**
	 * Extracts the whole archive into the current default folder, which is dataFiles or tempPlayer
	 * depending on the last init.
	 */
	public static FILE_WRITE_ERROR extractLecFile(String lecPath) {
		try {
			ZipFile zipFile = new ZipFile(lecPath);
			if (zipFile.isEncrypted()) {
				zipFile.setPassword("<LEC_ZIP_PASSWORD>");
			}
			List<FileHeader> headerList = zipFile.getFileHeaders();
			long neededSpace = 0;
			// Every entry is checked before anything is written, so a rejected path or a lack of
			// space leaves the folder untouched; null headers are skipped.
			for (FileHeader element : headerList){
				if(element != null){
					if(!isInsideFolder(defaultDirectory.getAbsolutePath(), element)){
						return FILE_WRITE_ERROR.ILLEGAL_STATE;
					}
					neededSpace+=element.getUncompressedSize();
				}
			}
			// Compares the sum of uncompressed sizes with Utils.getFreeSpace; for example, entries
			// of 3 MB and 5 MB need 8 MB free.
			if(neededSpace > Utils.getFreeSpace()){
				return FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
			}
			zipFile.extractAll(defaultDirectory.getAbsolutePath());
		} catch (ZipException zipEx) {
			return FILE_WRITE_ERROR.WRONG_PASS;
		}

		return FILE_WRITE_ERROR.OK;
	}

	/**
	 * Same checks and extraction as extractLecFile; only the password used for encrypted archives
	 * differs.
	 */
	public static FILE_WRITE_ERROR extractLecFileProtect(String lecPath) {
		try {
			ZipFile zipFile = new ZipFile(lecPath);
			if (zipFile.isEncrypted()) {
				zipFile.setPassword("<PROTECTED_LEC_ZIP_PASSWORD>");
			}
			List<FileHeader> headerList = zipFile.getFileHeaders();
			long neededSpace = 0;
			for (FileHeader element : headerList){
				if(element != null){
					if(!isInsideFolder(defaultDirectory.getAbsolutePath(), element)){
						return FILE_WRITE_ERROR.ILLEGAL_STATE;
					}
					neededSpace+=element.getUncompressedSize();
				}
			}
			if(neededSpace > Utils.getFreeSpace()){
				return FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
			}
			zipFile.extractAll(defaultDirectory.getAbsolutePath());
		} catch (ZipException zipEx) {
			return FILE_WRITE_ERROR.WRONG_PASS;
		}
		return FILE_WRITE_ERROR.OK;
	}

	/**
	 * Extracts only the first entry whose name contains note.json into the default folder; only
	 * that entry's path and size are checked.
	 */
	public static FILE_WRITE_ERROR extractLecFileForSetSerial(String lecPath) {
		try {
			ZipFile zipFile = new ZipFile(lecPath);
			if (zipFile.isEncrypted()) {
				zipFile.setPassword("<PROTECTED_LEC_ZIP_PASSWORD>");
			}
			List<FileHeader> headerList = zipFile.getFileHeaders();
			for (FileHeader element : headerList){
				// This is a substring match, so a name such as Notes/id/note.json also matches;
				// entries are visited in archive order.
				if(element.getFileName().contains("note.json")){
					if(!isInsideFolder(defaultDirectory.getAbsolutePath(), element)){
						return FILE_WRITE_ERROR.ILLEGAL_STATE;
					}
					if(element.getUncompressedSize() > Utils.getFreeSpace()){
						return FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
					}
					zipFile.extractFile(element, defaultDirectory.getAbsolutePath());
					break;
				}
			}

		} catch (ZipException zipEx) {
			return FILE_WRITE_ERROR.WRONG_PASS;
		}

		// OK is returned even when no entry matched and nothing was extracted.
		return FILE_WRITE_ERROR.OK;
	}

	/**
	 * Works like extractLecFileForSetSerial but for the doc-info XML, which is written into
	 * saveDest and path-checked against saveDest.
	 */
	public static FILE_WRITE_ERROR extractLecFileForSydaLinDocInfo(String lecPath, String saveDest) {
		try {
			ZipFile zipFile = new ZipFile(lecPath);
			if (zipFile.isEncrypted()) {
				zipFile.setPassword("<PROTECTED_LEC_ZIP_PASSWORD>");
			}

			boolean isFileExist = false;
			List<FileHeader> headerList = zipFile.getFileHeaders();
			for (FileHeader element : headerList){
				if(element.getFileName().contains(PgCommonDefine.DOC_INFO_XML_FILE_NAME)){
					if(!isInsideFolder(saveDest, element)){
						return FILE_WRITE_ERROR.ILLEGAL_STATE;
					}
					if(element.getUncompressedSize() > Utils.getFreeSpace()){
						return FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
					}
					zipFile.extractFile(element, saveDest);
					isFileExist = true;
					break;
				}
			}

			// Unlike extractLecFileForSetSerial, a missing entry is reported as FILE_NOT_FOUND.
			if (!isFileExist) {
				return FILE_WRITE_ERROR.FILE_NOT_FOUND;
			}

		} catch (ZipException zipEx) {
			return FILE_WRITE_ERROR.WRONG_PASS;
		}

		return FILE_WRITE_ERROR.OK;
	}

	public static File getDefaultFolder() { return defaultDirectory; }

	/**
	 * Always built from the package folder, whichever mode init last chose.
	 */
	public static File getPlayerDefaultFolder() {
		return new File(packageDirectory, defaultPlayDirectoryName);
	}

	public static File getTempAudioFolder() { return tempAudioDirectory; }

	/**
	 * Must run before init and before NoteInfo(JSONObject), since both read packageDirectory or
	 * packageName.
	 */
	public static void setPackageName(String newPackageName){

		packageName = newPackageName;
        packageDirectory = new File(Environment.getExternalStorageDirectory(), packageName);
		if(!packageDirectory.exists())	// package folder
		{
			packageDirectory.mkdir();
			try {
				// The .nomedia marker, which keeps the Android media scanner out of the folder, is
				// made as a temp file and then renamed; it is made only when the package folder is
				// newly created.
				File nomediaMarker = File.createTempFile("aaa", null, packageDirectory);
				File nomediaFile = new File(packageDirectory, ".nomedia");
				nomediaMarker.renameTo(nomediaFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Any tempPlayer folder left from an earlier player session is removed on every call.
		File tempPlayFile = new File(packageDirectory, defaultPlayDirectoryName);
		if(tempPlayFile.exists()){
			JsonParser.deleteFile(tempPlayFile);
		}

	}

	public static String getPackageName() { return packageName; }
}
