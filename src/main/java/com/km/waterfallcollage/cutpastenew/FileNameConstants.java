package com.km.waterfallcollage.cutpastenew;

/**
 * Names of a trimmed cut-out's companion files: "X" + TRIM_MARKER + ".png" goes with
 * "X" + SUFFIX_1 + ".png" and "X" + SUFFIX_2 + ".png", which are deleted with it.
 */
public class FileNameConstants {
	public static final String TRIM_MARKER = "_trim";
	public static final String SUFFIX_1 = "_trim1";
	public static final String SUFFIX_2 = "_trim2";
}
