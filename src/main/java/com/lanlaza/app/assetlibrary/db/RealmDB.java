/*
 * A class holding only two private constants: a log tag and a false flag.
 */
package com.lanlaza.app.assetlibrary.db;

public class RealmDB {
    private static final String TAG = "RealmDB";
    private static final boolean init = false;
}
