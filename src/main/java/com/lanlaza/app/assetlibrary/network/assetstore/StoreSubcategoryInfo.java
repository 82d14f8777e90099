/*
 * Carries one store subcategory (an index, an alias name and a string-to-string name map) through
 * Android Parcels, so it can travel in intents and bundles.
 */
package com.lanlaza.app.assetlibrary.network.assetstore;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * A subcategory of a store category, as the server sends it.
 */
public class StoreSubcategoryInfo implements Parcelable {
    private int subcategoryIdx;
    private String subcategoryAliasName;
    private Map<String, String> subcategoryName;

    @SuppressWarnings("unchecked")
    protected StoreSubcategoryInfo(Parcel in) {
        // Fields are read in the same order writeToParcel writes them (int, string, map). Changing
        // one side without the other misreads every later field.
        subcategoryIdx = in.readInt();
        subcategoryAliasName = in.readString();
        // A null class loader is enough because the map holds only strings. The raw map is
        // assigned without a type check, hence the suppressed warning.
        subcategoryName = in.readHashMap(null);
    }

    public int getSubcategoryIdx() {
        return subcategoryIdx;
    }

    public String getSubcategoryAliasName() {
        return subcategoryAliasName;
    }

    public Map<String, String> getSubcategoryName() {
        return subcategoryName;
    }

    @Override
    public int describeContents() {
        // Zero because nothing written here is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(subcategoryIdx);
        dest.writeString(subcategoryAliasName);
        dest.writeMap(subcategoryName);
    }

    /**
     * Android looks up this field by name to rebuild instances from a Parcel.
     */
    public static final Creator<StoreSubcategoryInfo> CREATOR = new Creator<StoreSubcategoryInfo>() {
        @Override
        public StoreSubcategoryInfo createFromParcel(Parcel in) {
            return new StoreSubcategoryInfo(in);
        }

        @Override
        public StoreSubcategoryInfo[] newArray(int size) {
            return new StoreSubcategoryInfo[size];
        }
    };
}
