package com.km.waterfallcollage.cutpaste.util.utils;

import java.util.Comparator;

/**
 * Orders paste items newest first, as the edit gallery does.
 */
public class LastModifiedComparator implements Comparator<PasteItem> {

	@Override
	public int compare(PasteItem lhs, PasteItem rhs) {
		long l = lhs.getLastModified();
		long r = rhs.getLastModified();
		return l < r ? 1 : (l == r ? 0 : -1);
	}
}
