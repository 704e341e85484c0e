package com.km.waterfallcollage.cutpaste.util.utils;

/**
 * Told by the menu built in TextureMenuHelper which effect was tapped, by its icon's drawable id.
 */
public interface EffectSelectListener {
	void onEffectSelected(int drawableResId);
}
