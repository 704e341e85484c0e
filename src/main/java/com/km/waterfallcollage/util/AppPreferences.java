/*
 * Reads and writes editor settings in the app's default SharedPreferences, one fixed key per
 * value. Each setter commits with apply(), which updates the in-memory store at once and writes to
 * disk in the background, so a getter called right after sees the new value. Each getter returns a
 * fixed default when its key has never been written.
 */
package com.km.waterfallcollage.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The text and brush settings shared by the editors, one getter and one setter per stored value.
 * A value one screen writes is the value the next screen reads.
 */
public class AppPreferences {
    private static final String KEY_TEXT = "pref_text";
    private static final String KEY_TEXT_COLOR = "pref_text_color";
    private static final String KEY_TEXT_SIZE = "pref_text_size";
    private static final String KEY_FONT_PATH = "pref_font_path";
    private static final String KEY_FONT_NAME = "pref_font_name";
    private static final String KEY_FONT_FACE_POSITION = "pref_font_face_position";
    private static final String KEY_FONT_SIZE_POSITION = "pref_font_size_position";
    private static final String KEY_BRUSH_SIZE = "pref_brush_size";

    /**
     * The default file is the same store BrushPicker writes its "color_1" key to, so all these
     * keys share one namespace.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getText(Context context) {
        return prefs(context).getString(KEY_TEXT, "Acme");
    }

    public static void setText(Context context, String text) {
        prefs(context).edit().putString(KEY_TEXT, text).apply();
    }

    public static int getTextColor(Context context) {
        // -1 as an ARGB int is 0xFFFFFFFF, that is opaque white, when no colour was saved.
        return prefs(context).getInt(KEY_TEXT_COLOR, -1);
    }

    public static void setTextColor(Context context, int color) {
        prefs(context).edit().putInt(KEY_TEXT_COLOR, color).apply();
    }

    /** The text size in sp, as a string that parses as a float. */
    public static String getTextSize(Context context) {
        // Returned exactly as stored, with no parsing; its only writer here is setFontSize, which
        // shares this key, so the format is whatever that call was given.
        return prefs(context).getString(KEY_TEXT_SIZE, "20");
    }

    public static void setFontSize(Context context, String size) {
        prefs(context).edit().putString(KEY_TEXT_SIZE, size).apply();
    }

    /** The font file (an asset path) the text is drawn with. */
    public static String getFont(Context context) {
        // Falls back to FontUtils.DEFAULT_FONT_FILE until setFontPath is called.
        return prefs(context).getString(KEY_FONT_PATH, FontUtils.DEFAULT_FONT_FILE);
    }

    public static void setFontPath(Context context, String fontFile) {
        prefs(context).edit().putString(KEY_FONT_PATH, fontFile).apply();
    }

    public static void setFontName(Context context, String name) {
        prefs(context).edit().putString(KEY_FONT_NAME, name).apply();
    }

    public static int getFontFacePosition(Context context) {
        // 0 when never saved; nothing here checks the value's range.
        return prefs(context).getInt(KEY_FONT_FACE_POSITION, 0);
    }

    public static void setFontFacePosition(Context context, int position) {
        prefs(context).edit().putInt(KEY_FONT_FACE_POSITION, position).apply();
    }

    public static int getFontSizePosition(Context context) {
        return prefs(context).getInt(KEY_FONT_SIZE_POSITION, 0);
    }

    public static void setFontSizePosition(Context context, int position) {
        prefs(context).edit().putInt(KEY_FONT_SIZE_POSITION, position).apply();
    }

    public static int getBrushSize(Context context) {
        // 10 when never saved; the value is stored as given, with no clamp.
        return prefs(context).getInt(KEY_BRUSH_SIZE, 10);
    }

    public static void saveBrushSize(Context context, int size) {
        prefs(context).edit().putInt(KEY_BRUSH_SIZE, size).apply();
    }
}
