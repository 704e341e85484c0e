package com.km.textartlib;

/**
 * Extra keys understood by TextArtLibActivity.
 */
public class TextArtConstants {

    /** boolean: offer the "selectedTextureResId" drawable as the text fill. */
    public static final String EXTRA_SHOW_TEXTURE = "show_texture";
}
