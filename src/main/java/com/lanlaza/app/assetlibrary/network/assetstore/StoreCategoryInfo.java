/*
 * Describes one store category and its subcategories, filled by Gson from the server's list and
 * passed between components as a Parcelable. The protected field constructor serves subclasses
 * such as RecommendCategory, which are built locally rather than parsed. The parcel constructor
 * and writeToParcel must keep the same field order.
 */
package com.lanlaza.app.assetlibrary.network.assetstore;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

/**
 * A store category with its subcategories, as the server sends it.
 */
public class StoreCategoryInfo implements Parcelable {
    private int categoryIdx;
    private String categoryAliasName;
    private String resourceKey;
    private Map<String, String> categoryName;
    private List<StoreSubcategoryInfo> subcategories;

    /**
     * Leaves categoryName and subcategories null; both stay null through a parcel round trip.
     */
    protected StoreCategoryInfo(int categoryIdx, String categoryAliasName, String resourceKey) {
        this.categoryIdx = categoryIdx;
        this.categoryAliasName = categoryAliasName;
        this.resourceKey = resourceKey;
    }

    @SuppressWarnings("unchecked")
    protected StoreCategoryInfo(Parcel in) {
        categoryIdx = in.readInt();
        categoryAliasName = in.readString();
        resourceKey = in.readString();
        categoryName = in.readHashMap(null);
        // Reads the subcategory list back with StoreSubcategoryInfo's creator; a null list written
        // by writeTypedList comes back null.
        subcategories = in.createTypedArrayList(StoreSubcategoryInfo.CREATOR);
    }

    public int getCategoryIdx() {
        return categoryIdx;
    }

    public String getCategoryAliasName() {
        return categoryAliasName;
    }

    public String getResourceKey() {
        return resourceKey;
    }

    /**
     * @return names keyed by language, or null
     */
    public Map<String, String> getCategoryName() {
        return categoryName;
    }

    public List<StoreSubcategoryInfo> getSubCategories() {
        return subcategories;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(categoryIdx);
        dest.writeString(categoryAliasName);
        dest.writeString(resourceKey);
        dest.writeMap(categoryName);
        dest.writeTypedList(subcategories);
    }

    /**
     * Always rebuilds a plain StoreCategoryInfo, so a RecommendCategory that passes through a
     * parcel comes back as this base class with the same index, alias and key.
     */
    public static final Creator<StoreCategoryInfo> CREATOR = new Creator<StoreCategoryInfo>() {
        @Override
        public StoreCategoryInfo createFromParcel(Parcel in) {
            return new StoreCategoryInfo(in);
        }

        @Override
        public StoreCategoryInfo[] newArray(int size) {
            return new StoreCategoryInfo[size];
        }
    };
}
