/*
 * Saves a CalData to a text file and loads it back, one value per line in a fixed order: window
 * width, then window height as integers, then the point area's left, top, right and bottom, then
 * the pen area's, as floats. Both methods must keep this order for a saved file to read back
 * correctly.
 */
package tormelor.android.omniutilengine.hw_pen;

import android.graphics.RectF;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class CalDataMngr {
	/**
	 * Returns null when the file is missing or cannot be read; a file that is too short or has
	 * text that is not a number throws an unchecked parse exception out of this method instead.
	 */
	public static CalData readCalDataFile(File file){
		CalData calData = null;
		RectF pointRectF = new RectF();
		RectF penRectF = new RectF();
		
		try{
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			
			int windowW = Integer.parseInt(bufferedReader.readLine());
			int windowH = Integer.parseInt(bufferedReader.readLine());
			
			pointRectF.left = Float.parseFloat(bufferedReader.readLine());
			pointRectF.top = Float.parseFloat(bufferedReader.readLine());
			pointRectF.right = Float.parseFloat(bufferedReader.readLine());
			pointRectF.bottom = Float.parseFloat(bufferedReader.readLine());
			
			penRectF.left = Float.parseFloat(bufferedReader.readLine());
			penRectF.top = Float.parseFloat(bufferedReader.readLine());
			penRectF.right = Float.parseFloat(bufferedReader.readLine());
			penRectF.bottom = Float.parseFloat(bufferedReader.readLine());
			
			// The CalData constructor copies both rectangles, so the local RectF objects are not
			// shared with the result.
			calData = new CalData(windowW, windowH, pointRectF, penRectF);
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		
	    return calData;
	}
	
	/**
	 * Returns true only if every value was written and the writer closed without an IOException.
	 */
	public static boolean writeCalDataFile(File file, CalData calDataToWrite) {

		boolean isSuccessed = false;
		try {
			// Any old file is removed before writing, so the result holds only the new data.
			if (file.exists()) {
				file.delete();
			}
			RectF pointRectF = calDataToWrite.getPointAreaData();
			RectF penRectF = calDataToWrite.getPenAreaData();

			FileWriter fileWriter = new FileWriter(file);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

			bufferedWriter.write(String.valueOf(calDataToWrite
					.getWindowWidth()));
			bufferedWriter.newLine();
			bufferedWriter.write(String.valueOf(calDataToWrite
					.getWindowHeight()));
			bufferedWriter.newLine();

			bufferedWriter.write(String.valueOf(pointRectF.left));
			bufferedWriter.newLine();
			bufferedWriter.write(String.valueOf(pointRectF.top));
			bufferedWriter.newLine();
			bufferedWriter.write(String.valueOf(pointRectF.right));
			bufferedWriter.newLine();
			bufferedWriter.write(String.valueOf(pointRectF.bottom));
			bufferedWriter.newLine();

			bufferedWriter.write(String.valueOf(penRectF.left));
			bufferedWriter.newLine();
			bufferedWriter.write(String.valueOf(penRectF.top));
			bufferedWriter.newLine();
			bufferedWriter.write(String.valueOf(penRectF.right));
			bufferedWriter.newLine();
			bufferedWriter.write(String.valueOf(penRectF.bottom));
			// No line break follows the last value, which readCalDataFile reads as the final line
			// just the same.
			bufferedWriter.flush();

			bufferedWriter.close();
			fileWriter.close();

			isSuccessed = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isSuccessed;
	}
}
