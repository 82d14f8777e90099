package com.lanlaza.app.assetlibrary.model;

/**
 * An asset installed in the editor, as the editor's service lists it in JSON (Gson, field names
 * as keys).
 */
public class NexInstalledAssetItem {
    public int index;
    public String assetId;
    public String assetName;
    public String categoryName;
    public String thumbUrl;
    public int assetScopeVersion;
    public int assetVersion;
    public long installedTime;
    public long expireTime;

    public NexInstalledAssetItem(int index, String assetId, String assetName, String categoryName,
                                 String thumbUrl, int assetScopeVersion, int assetVersion) {
        this.index = index;
        this.assetId = assetId;
        this.assetName = assetName;
        this.categoryName = categoryName;
        this.thumbUrl = thumbUrl;
        this.assetScopeVersion = assetScopeVersion;
        this.assetVersion = assetVersion;
        // Made when an install completes: installed now.
        this.installedTime = System.currentTimeMillis();
    }
}
