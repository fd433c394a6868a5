/*
 * Static helpers for date and time strings and for fixed-width text fields. A number is written as
 * space-padded text of a given width and read back by taking exactly that many bytes, trimming
 * them and parsing. As a result, getIntBytes(i, n) and readInt(in, n) match whenever i fits in n
 * characters.
 */
package com.valtebex.report;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class commonMethod {
	/**
	 * 用来获取日期的String 返回格式为如 20120323
	 */
	public static String getDateString(Calendar now){
		String result="";
		result += now.get(Calendar.YEAR);
		int mon = now.get(Calendar.MONTH);
		// Calendar.MONTH counts from 0, so the values 0 to 8 (January to September) need a leading
		// zero after adding one, e.g. 2 gives "03".
		if(mon < 9) {
			result += "0"+(mon+1);
		} else {
			result += mon+1;
		}
		int day = now.get(Calendar.DAY_OF_MONTH);
		if(day < 10) {
			result += "0"+day;
		} else {
			result += day;
		}
		return result;
	}	
	
	/**
	 * 用来获取时间的String 返回格式为如 080323
	 */
	public static String getTimeString(Calendar now){
		// Uses the 24-hour field, e.g. 8:03:23 PM gives "200323".
		int hour = now.get(Calendar.HOUR_OF_DAY);
		String result = "";
		if(hour < 10){
			result +="0"+hour;
		} else {
			result +=hour;
		}
		int min = now.get(Calendar.MINUTE);
		if(min < 10) {
			result += "0"+min;
		} else {
			result += min;
		}
		int sec = now.get(Calendar.SECOND);	
		if(sec < 10) {
			result += "0"+sec;
		} else {
			result += sec;
		}
		return result;
	}
	
	public static long getRandomInt(int max) {
		double d1 = (Math.random()*max);
	 	long lr = Math.round(d1);
	 	if(d1 < lr) return lr + 1;
	 	else return lr;
	}
    
	/**
	 * 补齐整数前的空格
	 */
	public static String repairString(String in,int len){
		// This left-pads to len with spaces, e.g. ("42", 4) gives "  42", and longer input
		// is returned unchanged.
		char c = ' ';
		int length = in.length();
		for(int i=length;i<len;i++){
			in = c+in;
		}
		return in;
	}
	
	public static byte[] getIntBytes(int i,int len) throws UnsupportedEncodingException{
			// For example, (42, 4) gives the four bytes of "  42", and a number longer than len is
			// not cut.
			String s = repairString(String.valueOf(i),len);
			return s.getBytes("UTF-8");
	}
	
	public static int readInt(DataInputStream in,int readlen) throws UnsupportedEncodingException, IOException{
		byte[] bb = new byte[readlen];
		// readFully blocks until readlen bytes arrive and throws EOFException if the stream ends
		// first.
		in.readFully(bb);
		// Trimming removes the padding spaces, so "  42" parses as 42.
		String ss = new String(bb,"UTF-8").trim();
		return Integer.parseInt(ss);
	}
	
	public static long readLong(DataInputStream in,int readlen) throws UnsupportedEncodingException, IOException{
		byte[] bb = new byte[readlen];
		in.readFully(bb);
		String ss = new String(bb,"UTF-8").trim();
		return Long.parseLong(ss);
	}
	
	public static String readString(DataInputStream in ,int readlen) throws IOException{
		byte[] read = new byte[readlen];
		in.readFully(read,0,readlen);
		// Leading and trailing spaces are trimmed, so padded fields come back bare.
		return new String(read,"UTF-8").trim();
	}
	
	public static byte[] readBytes(DataInputStream in, int readlen) throws IOException {
		byte[] read = new byte[readlen];
		in.readFully(read, 0, readlen);
		return read;
	}
	
	/**
	 * Turns null into an empty string and returns any other value unchanged.
	 */
	public static String paraseKong(String str){
		if(str == null) str = "";
		return str;
	}
}
