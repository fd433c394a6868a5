/*
 * Appends timestamped text messages and exception stack traces to hourly log files, with work
 * messages under Log/Work and errors under Log/Error in the working directory. Each write first
 * makes sure the folder and that hour's file exist, then opens the file in append mode, writes and
 * closes it, so no stream stays open between calls. Two static switches can turn either kind of
 * logging off, and a disabled call reports success without touching disk. A separate lock object
 * for each log kind keeps its appends in sequence.
 */
package com.valtebex.report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Calendar;

public class LogManager {
	private static String defaultDirName = new File("").getAbsolutePath()+"/Log"+"/Work/";
	private static boolean isSaveWorkLog = true;
	private static boolean isSaveErrorLog = true;
	private static String ErrorLogDirName = new File("").getAbsolutePath()+"/Log"+"/Error/";
	private static byte[] worklock = new byte[0];
	private static byte[] errorlock = new byte[0];
	/**
	 * This shared formatter is cloned before each use because DateFormat instances are not
	 * thread-safe.
	 */
	private static DateFormat theFormat = DateFormat.getDateTimeInstance();

	public static boolean writeWorkLog(String loginfo) {
		return writeWork(loginfo);
	}
	
	/**
	 * Returns false if the folder or file can't be made or the append fails, and true otherwise.
	 */
	protected static boolean writeWork(String loginfo) {
		if(!isSaveWorkLog)
			return true;
		String dirname = defaultDirName;
		if(createDirectory(dirname)){
			Calendar cal = Calendar.getInstance();		
			// The file name is the date plus a two-digit hour, so 23 March 2012 at 8 o'clock gives
			// "2012032308.log" and a new file starts each hour.
			String defaultFileName = commonMethod.getDateString(cal);
			defaultFileName += cal.get(Calendar.HOUR_OF_DAY)<10?"0":"";
			defaultFileName += String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
			defaultFileName += ".log";
			if(!createFile(dirname+"/"+defaultFileName)){
				return false;//创建文件失败
			}
			if(!writeLog(dirname+"/"+defaultFileName,loginfo)){
				return false;//保存日志失败
			}
		}else{
			return false;//创建文件夹失败
		}
		return true;
	}
	
	/**
	 * Each byte is written as its signed decimal value followed by a space, e.g. {1, -2} becomes
	 * "1 -2 ".
	 */
	public static boolean writeWorkLog(byte[] loginfo) {
		if(!isSaveWorkLog)
			return true;
		StringBuffer sb = new StringBuffer();
		for (int i = 0 ; i < loginfo.length;i++){
			sb.append(Byte.toString(loginfo[i]));
			sb.append(" ");
		}
		return writeWorkLog(sb.toString());
	}
	
	protected static boolean writeErr(Exception e){
		if(!isSaveErrorLog)
			return true;
		if(createDirectory(ErrorLogDirName)){
			Calendar cal = Calendar.getInstance();		
			String defaultFileName = commonMethod.getDateString(cal);
			defaultFileName += cal.get(Calendar.HOUR_OF_DAY)<10?"0":"";
			defaultFileName += String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
			defaultFileName += ".log";
			if(!createFile(ErrorLogDirName+"/"+defaultFileName)){
				return false;//创建文件失败
			}
			OutputStream fos = null;	
			// The timestamp line is written first, so each stack trace in the file follows the
			// time it was logged.
			String t=((DateFormat) theFormat.clone()).format(Calendar.getInstance().getTime())+'\n';
			byte[] time = t.getBytes();
			try{
				synchronized(errorlock){
					try {
						fos = new FileOutputStream(ErrorLogDirName+"/"+ defaultFileName,true);
						fos.write(time);			
						PrintStream pstream = new PrintStream(fos,true);
						e.printStackTrace(pstream);
					} finally {
						if (fos != null) {
							fos.close();
						}
					}
				}
			}catch(IOException ex){
				ex.printStackTrace();
			}
			// A write failure inside the lock is only printed to the console, so this still
			// returns true once the folder and file exist.
			return true;
		}else{
			return false;//创建文件夹失败
		}
	}
	
	public static boolean writeErrLog(Exception e){
		return writeErr(e);
	}
	
	/**
	 * 创建文件夹
	 */
	private static boolean createDirectory(String dirname){
		boolean flag = false;			
		File tempDir = new File(dirname);
		// An existing directory counts as success, also one that another thread has just made;
		// mkdirs also creates missing parent folders.
		if (!tempDir.isDirectory()){
			//创建文件夹	
			try{
				if(tempDir.mkdirs() || tempDir.isDirectory()){
					flag = true;
				}
			}catch(Exception e){
				System.out.println(e.getMessage());
			}
		}else{
			flag = true;
		}
		return flag;		
	}
	
	/**
	 * 创建文件
	 */
	private static boolean createFile(String filename){
		boolean flag = false;
		File tempFile = new File(filename);
		// An existing file is reused, so every write within the same hour lands in one file.
		if(!tempFile.isFile()){
			//创建文件
			try {
				tempFile.createNewFile();
				flag = true;
			} catch (Exception e) {	
				System.out.println(e.getMessage());
			}
		} else{
			flag = true;
		}
		return flag;
	}
	
	private static boolean writeLog(String filepath,String loginfo){
		// Each entry is one line: the date-time, two spaces, then the message.
		String t=((DateFormat) theFormat.clone()).format(Calendar.getInstance().getTime())+"  "+loginfo+'\n';
		byte[] time = t.getBytes();
		try{
			// Every work-log append shares worklock, so lines from concurrent threads can't
			// interleave.
			synchronized(worklock){
				OutputStream fos = null;	
				try {
					fos = new FileOutputStream(filepath,true);
					fos.write(time);
				} finally {
					if (fos != null) {
						fos.close();
					}
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return false;
		}
		return true;
	}
	
	public static void setIsSaveErrorLog(boolean issaveerror){
		isSaveErrorLog = issaveerror;
	}
	
	public static void setIsSaveWorkLog(boolean issavework){
		isSaveWorkLog = issavework;
	}
	
}
