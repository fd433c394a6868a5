/*
 * Splits a message such as "modelFile#a.xls|dsFile#a.ds" on "|" into entries, then splits each
 * entry on "#" into a key and a value.
 */
package com.valtebex.report;

import java.util.HashMap;

public class MessageParser {
	public static HashMap<String,String> parser(String message){
		HashMap<String,String> map = new HashMap<String,String>();
		String[] info = Patterns.MessagePattern.split(message);
		for(int i = 0 ; i < info.length ; i++){
			String[] pair = Patterns.PairPattern.split(info[i]);
			// An entry that does not split into exactly two parts, e.g. "a#b#c", is dropped, and a
			// repeated key keeps its last value.
			if(pair.length == 2){
				map.put(pair[0], pair[1]);				
			}
		}
		return map;
	}
}
