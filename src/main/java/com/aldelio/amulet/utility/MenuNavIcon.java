package com.aldelio.amulet.utility;

import android.content.Context;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

/**
 * Toolbar navigation icon: the hamburger on the main screen, the back arrow on sub-screens.
 */
public class MenuNavIcon extends DrawerArrowDrawable {

    public MenuNavIcon(Context context) {
        super(context);
    }

    /**
     * true shows the back arrow, false the hamburger.
     */
    public void animateDrawable(boolean backArrow) {
        setProgress(backArrow ? 1f : 0f);
    }
}
