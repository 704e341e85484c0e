package com.km.gallerywithstickerlibrary.gallery;

/**
 * Extra keys understood by the photo pickers (GalleryTabActivity, GalleryMultiSelectionActivity).
 */
public class GalleryExtras {

    /** String: the title shown above the photos. */
    public static final String EXTRA_TITLE = "gallery_title";

    /** boolean: whether more than one photo may be chosen. */
    public static final String EXTRA_ALLOW_MULTIPLE = "gallery_allow_multiple";

    /** int: the fewest photos the multi picker accepts. */
    public static final String EXTRA_MIN_SELECTION = "gallery_min_selection";

    /** int: the most photos the multi picker accepts. */
    public static final String EXTRA_MAX_SELECTION = "gallery_max_selection";

    /** int: a drawable id for the multi picker's done button. */
    public static final String EXTRA_DONE_BUTTON_DRAWABLE = "gallery_done_button_drawable";
}
