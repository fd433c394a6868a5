/*
 * Holds the two precompiled separators: "|" between entries and "#" within one.
 */
package com.valtebex.report;

import java.util.regex.Pattern;

public class Patterns {
	public static Pattern MessagePattern = Pattern.compile("\\|");
	public static Pattern PairPattern = Pattern.compile("#");
}
