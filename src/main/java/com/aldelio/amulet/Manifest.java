/*
 * Holds the name of the app's C2D_MESSAGE permission as a constant that code can refer to.
 */
package com.aldelio.amulet;

public final class Manifest
{

    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.aldelio.amulet.permission.C2D_MESSAGE";
    }
}
