/*
 * Consecutive integer ids 0 to 4, one for each navigation item, each value unique.
 */
package com.aldelio.amulet.utility;

public class UiConstants {

    public static final int NAV_ITEM_REQUESTS = 0;
    public static final int NAV_ITEM_MY_REQUESTS = 1;
    public static final int NAV_ITEM_FEEDBACK = 2;
    public static final int NAV_ITEM_PRIVACY_POLICY = 3;
    public static final int NAV_ITEM_RESPOND_LATER = 4;

}
