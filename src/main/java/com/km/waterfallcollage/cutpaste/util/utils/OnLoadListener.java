package com.km.waterfallcollage.cutpaste.util.utils;

/**
 * Told by EraseView once the view has its size, so the picked bitmap can be fitted into it.
 */
public interface OnLoadListener {
	void onImageLoaded();
}
