/*
 * Holds static image settings and maps bundled frame URIs back to drawable ids.
 */
package com.km.waterfallcollage.loader;

import com.km.waterfallcollage.R;

public class ResourceLookup {

    public static int maxWidth = 500;
    public static int maxHeight = 500;
    public static final String defaultUris[] = {"drawable://" + R.drawable.ic_localsic_01,
            "drawable://" + R.drawable.ic_localsic_02,
            "drawable://" + R.drawable.ic_localsic_03,
             "drawable://" + R.drawable.ic_localsic_04,
            "drawable://" + R.drawable.ic_localsic_05,
            };

    public static int selectedIndex = 0;

    /**
     * Compares case-insensitively against the five bundled waterfall URIs and returns 0 for
     * anything else, including the server-hosted frames; a null uri throws NullPointerException.
     */
    public static  int   resourceIdForUri(String uri){
        if(uri.equalsIgnoreCase("drawable://" + R.drawable.waterfall0))
            return R.drawable.waterfall0;
        else if(uri.equalsIgnoreCase("drawable://" + R.drawable.waterfall1))
            return R.drawable.waterfall1;
        else if(uri.equalsIgnoreCase("drawable://" + R.drawable.waterfall2))
            return R.drawable.waterfall2;
        else if(uri.equalsIgnoreCase("drawable://" + R.drawable.waterfall3))
            return R.drawable.waterfall3;
        else if(uri.equalsIgnoreCase("drawable://" + R.drawable.waterfall4))
            return R.drawable.waterfall4;
        else return 0;

    }


}
