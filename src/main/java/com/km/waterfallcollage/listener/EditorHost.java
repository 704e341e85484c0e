package com.km.waterfallcollage.listener;

/**
 * Editor that AddTextDialog notifies once the text preferences are saved.
 */
public interface EditorHost {

    /** Adds a text item built from the saved text preferences. */
    void onAddTextRequested();
}
