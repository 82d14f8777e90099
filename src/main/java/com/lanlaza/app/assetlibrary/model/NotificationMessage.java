/*
 * Holds one push message, tells whether it is an update or a custom message, and lets it pass
 * between components as a Parcelable. A Parcel has no keys, so the parcel constructor and
 * writeToParcel must keep the same field order. A field added to one must go in the same place in
 * the other.
 */
package com.lanlaza.app.assetlibrary.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push message, read from the push payload's JSON by Gson (field names as keys). type is
 * "update" for a new app version (version holds it), "open", "launch" or "custom".
 */
public class NotificationMessage implements Parcelable {
    private static final String TYPE_VERSION_UPDATE = "update";
    private static final String TYPE_CUSTOM = "custom";

    public int id;
    public String type;
    public String title;
    public String message;
    public String imageUrl;
    public boolean largeImage;
    public String sdkPackage;
    public String uri;
    public String version;

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; largeImage arrives as an
     * int, and any nonzero value means true.
     */
    protected NotificationMessage(Parcel in) {
        id = in.readInt();
        type = in.readString();
        title = in.readString();
        message = in.readString();
        imageUrl = in.readString();
        largeImage = in.readInt() != 0;
        sdkPackage = in.readString();
        uri = in.readString();
        version = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(imageUrl);
        dest.writeInt(largeImage ? 1 : 0);
        dest.writeString(sdkPackage);
        dest.writeString(uri);
        dest.writeString(version);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NotificationMessage> CREATOR = new Creator<NotificationMessage>() {
        @Override
        public NotificationMessage createFromParcel(Parcel in) {
            return new NotificationMessage(in);
        }

        @Override
        public NotificationMessage[] newArray(int size) {
            return new NotificationMessage[size];
        }
    };

    /**
     * The constant comes first, so a message whose type is null returns false instead of throwing.
     */
    public boolean isVersionUpdateMessage() {
        return TYPE_VERSION_UPDATE.equals(type);
    }

    public boolean isCustomMessage() {
        return TYPE_CUSTOM.equals(type);
    }

    public String getUpdateVersion() {
        return version;
    }

    /**
     * @return the market link carried in the "url" query parameter of uri
     */
    public String getUpdateVersionUrl() {
        return Uri.parse(uri).getQueryParameter("url");
    }
}
