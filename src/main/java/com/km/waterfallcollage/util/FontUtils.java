package com.km.waterfallcollage.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Typefaces of the fonts bundled under assets/fonts.
 */
public class FontUtils {
    public static final String DEFAULT_FONT_NAME = "DejaVu Serif";
    public static final String DEFAULT_FONT_FILE = "fonts/DejaVuSerif.ttf";

    private static final HashMap<String, String> fonts = new HashMap<String, String>();
    private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

    static {
        fonts.put(DEFAULT_FONT_NAME, DEFAULT_FONT_FILE);
    }

    /** The bundled default font, or the system default if it cannot be loaded. */
    public static Typeface getDefaultTypeface(Context context) {
        Typeface typeface = getTypeface(context, DEFAULT_FONT_FILE);
        return typeface != null ? typeface : Typeface.DEFAULT;
    }

    /**
     * Loads a font file given as an asset path (e.g. "fonts/DejaVuSerif.ttf"). Returns null when
     * the path is empty or the file cannot be loaded.
     */
    public static Typeface getTypeface(Context context, String fontFile) {
        if (TextUtils.isEmpty(fontFile)) {
            return null;
        }
        synchronized (cache) {
            Typeface typeface = cache.get(fontFile);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), fontFile);
                } catch (RuntimeException e) {
                    return null;
                }
                cache.put(fontFile, typeface);
            }
            return typeface;
        }
    }

    /** Display name to font file of FontUtils' own fonts, as a new map the caller may change. */
    public static HashMap<String, String> getFontMap() {
        return new HashMap<String, String>(fonts);
    }
}
