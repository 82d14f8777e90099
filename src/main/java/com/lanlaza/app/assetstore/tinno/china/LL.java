/*
 * Holds five public boolean constants, all true, in a class whose private constructor blocks
 * instantiation.
 */
package com.lanlaza.app.assetstore.tinno.china;

public class LL {
    public static final boolean V = true;
    public static final boolean D = true;
    public static final boolean I = true;
    public static final boolean W = true;
    public static final boolean E = true;

    private LL() { // Prevent instantiation
    }
}
