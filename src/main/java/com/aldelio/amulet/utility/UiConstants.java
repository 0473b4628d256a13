package com.aldelio.amulet.utility;

public class UiConstants {

    /**
     * Navigation positions, zero-based and consecutive.
     */
    public static final int NAV_ITEM_0 = 0;
    public static final int NAV_ITEM_1 = 1;
    public static final int NAV_ITEM_2 = 2;
    public static final int NAV_ITEM_3 = 3;
    public static final int NAV_ITEM_4 = 4;

}
