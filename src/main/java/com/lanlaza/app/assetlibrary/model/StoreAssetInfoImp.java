/*
 * Holds one store asset as decoded from the server's JSON and carries it between components as a
 * Parcelable. Gson fills the private fields straight from the JSON keys. The getters return them
 * unchanged, except getAssetName, which picks a localized name, and getAssetDescription, which
 * reads the default-language entry. The parcel constructor and writeToParcel mirror each other
 * field by field, so their orders must stay identical.
 */
package com.lanlaza.app.assetlibrary.model;

import android.content.Context;
import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;
import com.lanlaza.app.assetlibrary.utils.CommonUtils;

import java.util.List;
import java.util.Map;

/**
 * An asset as the store server sends it. Gson reads and writes the fields by name; the same JSON
 * goes to the editor when the asset is installed.
 */
public class StoreAssetInfoImp implements StoreAssetInfo {
    /** Language of the title, and of the description used when the map lacks the current one. */
    private static final String DEFAULT_LANGUAGE = "en";

    private int assetIdx;
    private String assetId;
    private int assetVersion;
    private int scopeVersion;
    private int assetType;
    private String title;
    private Map<String, String> assetName;
    private Map<String, String> description;
    private int categoryIdx;
    private String categoryAliasName;
    private int subcategoryIdx;
    private String subcategoryAliasName;
    private Map<String, String> subcategoryName;
    private String thumbnailUrl;
    private String thumbnailUrlS;
    private List<String> images;
    private String previewUrl;
    private String duration;
    private String packageUrl;
    private long fileSize;
    private long updateTime;
    private boolean hot;
    /**
     * The JSON key is "new", which is a Java keyword and cannot be a field name, so the annotation
     * maps that key onto isNew.
     */
    @SerializedName("new")
    private boolean isNew;
    private boolean recommend;

    /**
     * Gson builds instances through this no-argument constructor and then sets the fields itself.
     * Any field the JSON does not name keeps its Java default.
     */
    public StoreAssetInfoImp() {
    }

    /**
     * readHashMap returns a raw map, hence the suppression; a map that writeMap wrote as null
     * reads back as null.
     */
    @SuppressWarnings("unchecked")
    protected StoreAssetInfoImp(Parcel in) {
        assetIdx = in.readInt();
        assetId = in.readString();
        assetVersion = in.readInt();
        scopeVersion = in.readInt();
        assetType = in.readInt();
        title = in.readString();
        assetName = in.readHashMap(null);
        description = in.readHashMap(null);
        categoryIdx = in.readInt();
        categoryAliasName = in.readString();
        subcategoryIdx = in.readInt();
        subcategoryAliasName = in.readString();
        subcategoryName = in.readHashMap(null);
        thumbnailUrl = in.readString();
        thumbnailUrlS = in.readString();
        // Pairs with writeStringList; a null list is written as a marker and read back as null.
        images = in.createStringArrayList();
        previewUrl = in.readString();
        duration = in.readString();
        packageUrl = in.readString();
        fileSize = in.readLong();
        updateTime = in.readLong();
        // Booleans travel as ints, 1 for true and 0 for false, and are read back with any nonzero
        // value meaning true.
        hot = in.readInt() != 0;
        isNew = in.readInt() != 0;
        recommend = in.readInt() != 0;
    }

    /**
     * Writes in the same order the parcel constructor reads. Swapping two writes of the same type
     * would silently exchange their values. Swapping writes of different types would misread every
     * later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(assetIdx);
        dest.writeString(assetId);
        dest.writeInt(assetVersion);
        dest.writeInt(scopeVersion);
        dest.writeInt(assetType);
        dest.writeString(title);
        dest.writeMap(assetName);
        dest.writeMap(description);
        dest.writeInt(categoryIdx);
        dest.writeString(categoryAliasName);
        dest.writeInt(subcategoryIdx);
        dest.writeString(subcategoryAliasName);
        dest.writeMap(subcategoryName);
        dest.writeString(thumbnailUrl);
        dest.writeString(thumbnailUrlS);
        dest.writeStringList(images);
        dest.writeString(previewUrl);
        dest.writeString(duration);
        dest.writeString(packageUrl);
        dest.writeLong(fileSize);
        dest.writeLong(updateTime);
        dest.writeInt(hot ? 1 : 0);
        dest.writeInt(isNew ? 1 : 0);
        dest.writeInt(recommend ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable machinery uses this to rebuild single instances and arrays of this exact
     * class.
     */
    public static final Creator<StoreAssetInfoImp> CREATOR = new Creator<StoreAssetInfoImp>() {
        @Override
        public StoreAssetInfoImp createFromParcel(Parcel in) {
            return new StoreAssetInfoImp(in);
        }

        @Override
        public StoreAssetInfoImp[] newArray(int size) {
            return new StoreAssetInfoImp[size];
        }
    };

    @Override
    public int getAssetIndex() {
        return assetIdx;
    }

    @Override
    public String getAssetId() {
        return assetId;
    }

    @Override
    public int getAssetVersion() {
        return assetVersion;
    }

    @Override
    public int getAssetScopeVersion() {
        return scopeVersion;
    }

    @Override
    public int getAssetType() {
        return assetType;
    }

    @Override
    public String getAssetTitle() {
        return title;
    }

    @Override
    public Map<String, String> getAssetNameMap() {
        return assetName;
    }

    @Override
    public String getAssetName(Context context) {
        // Looks up the name under CommonUtils.getLanguage for the context. It falls back to the
        // title when the map is absent or has no entry for that language. For example, if the map
        // holds only an "en" entry and the current language is any other, the result is the title.
        if (assetName != null && assetName.get(CommonUtils.getLanguage(context)) != null) {
            return assetName.get(CommonUtils.getLanguage(context));
        }
        return title;
    }

    @Override
    public Map<String, String> getAssetDescriptionMap() {
        return description;
    }

    @Override
    public String getAssetDescription() {
        // Reads the DEFAULT_LANGUAGE entry whatever the context's language, so the result is null
        // when the map has no "en" key.
        return description.get(DEFAULT_LANGUAGE);
    }

    @Override
    public int getCategoryIndex() {
        return categoryIdx;
    }

    @Override
    public String getCategoryAliasName() {
        return categoryAliasName;
    }

    @Override
    public String getSubCategoryAliasName() {
        return subcategoryAliasName;
    }

    @Override
    public Map<String, String> getSubCategoryNameMap() {
        return subcategoryName;
    }

    @Override
    public String getAssetThumbnailURL() {
        return thumbnailUrl;
    }

    @Override
    public String getAssetThumbnailURL_S() {
        return thumbnailUrlS;
    }

    @Override
    public List<String> getThumbnailPaths() {
        return images;
    }

    @Override
    public String getAssetVideoURL() {
        return previewUrl;
    }

    @Override
    public String getDuration() {
        return duration;
    }

    @Override
    public long getAssetFilesize() {
        return fileSize;
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }

    @Override
    public boolean isHot() {
        return hot;
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public boolean isRecommend() {
        return recommend;
    }

    /**
     * @return the URL of the asset's package file
     */
    public String getPackageUrl() {
        // Not part of StoreAssetInfo, so callers need this concrete type to reach the download
        // location.
        return packageUrl;
    }
}
