/*
 * Picks a timestamped log file path inside PNF_Contents/Log on external storage, creating both
 * folders when absent, and keeps it with a reset write counter in static fields shared across the
 * process.
 */
package com.nortenix.bt.lib;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PNFWriteLog
{
	public static File LogFile = null;
	public static int writeCount = 0;
	
	public static void initLog() 
	{
		writeCount = 0;
		File rootFolder = new File( Environment.getExternalStorageDirectory().getAbsolutePath(), "PNF_Contents");
		if(!rootFolder.exists()) rootFolder.mkdirs();
		File LogFolder = new File(rootFolder, "Log");
		if(!LogFolder.exists()) LogFolder.mkdirs();
		
		SimpleDateFormat simpleformatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		Date date = new Date();
		String strDate = simpleformatter.format(date);	
		// Only the File object is built here; no file is created or written on disk.
		LogFile = new File(LogFolder, "pnf_log_"+strDate+".txt");
	}
	
	public static void resetLogFile()
	{
	}	
	
	public static void deleteLogFile() 
	{
	}

	public static void Log(String TAG, String msg)
	{
	}
	
	public static void Log(String TAG, String msg, Exception e)
	{
	}
}
