/*
 * Describes one audio recording of a page, made up of an audio file in the page folder and a run
 * time. JSON stores only the file name, which is resolved against the page folder when read back.
 */
package tormelor.android.omninoteengine.db;

import android.annotation.SuppressLint;
import android.util.JsonWriter;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordInfo implements Jsonable {
	public class Name {
		public static final String AUDIO_PATH = "audioPath";
		public static final String RUN_TIME = "pageRunTime";
	}

	private final String audioPath;
	private final File audioFile;
	private long runTime;

	/**
	 * createTempFile makes a new empty file with a unique name beginning "wav_" and ending ".wav",
	 * so several recordings in one page folder do not collide.
	 */
	public RecordInfo(Page page, long runTime) throws IOException {
		File pageFolder = JsonParser.getPageFolder(page.getUUID());

		audioFile = File.createTempFile("wav_", ".wav", pageFolder);
		audioPath = audioFile.getAbsolutePath();

		this.runTime = runTime;
	}

	@SuppressLint("NewApi")
	public RecordInfo(Page page, JSONObject jsonObject) throws JSONException {
		audioPath = new File(JsonParser.getPageFolder(page.getUUID()),
				jsonObject.getString(Name.AUDIO_PATH)).getAbsolutePath();
		runTime = jsonObject.getLong(Name.RUN_TIME);
		audioFile = new File(audioPath);
	}

	@SuppressLint("NewApi")
	@Override
	public void save(JsonWriter jsonWriter) throws IOException {
		// Keeps only the text after the last "/", which is the form the JSON constructor expects.
		jsonWriter.beginObject()
				.name(Name.AUDIO_PATH)
				.value(audioPath.substring(audioPath.lastIndexOf("/") + 1))
				.name(Name.RUN_TIME).value(runTime).endObject();
	}

	@Override
	public JSONObject getObject() throws JSONException {
		return new JSONObject().put(
				Name.AUDIO_PATH,
				audioPath.substring(audioPath.lastIndexOf("/") + 1)).put(
				Name.RUN_TIME, runTime);
	}

	public long getRunTime() {
		return runTime;
	}

	public void setRunTime(long runTime) {
		this.runTime = runTime;
	}

	public String getAudioPath() {
		return audioPath;
	}

	public File getAudioFile() {
		return audioFile;
	}

	/**
	 * Deleting and then recreating leaves an empty file at the same path, so audioPath and
	 * audioFile stay valid.
	 */
	public void resetData() throws IOException {
		audioFile.delete();
		audioFile.createNewFile();

		runTime = 0;
	}
}
