/*
 * Keeps one scroll position per screen orientation, picking the slot from the context's current
 * configuration. It writes both positions to a Parcel so they survive recreation, and the Parcel
 * must be read back in the order it was written.
 */
package com.lanlaza.app.assetlibrary.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

public class ScrollPositionState implements Parcelable {

    private int landScroll;
    private int portScroll;

    /**
     * A null context stores nothing, and any orientation other than landscape, including
     * undefined, uses the portrait slot.
     */
    public void putScrollPosition(Context context, int position) {
        if (context != null) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                landScroll = position;
            } else {
                portScroll = position;
            }
        }
    }

    /**
     * Returns 0 for a null context; after a rotation to landscape it returns the last landscape
     * value, not the portrait one.
     */
    public int getScrollPosition(Context context) {
        return context != null ? context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                landScroll : portScroll : 0;
    }

    public ScrollPositionState() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.landScroll);
        dest.writeInt(this.portScroll);
    }

    /**
     * Reads landScroll then portScroll, the same order writeToParcel uses.
     */
    public ScrollPositionState(Parcel in) {
        this.landScroll = in.readInt();
        this.portScroll = in.readInt();
    }

    public static final Creator<ScrollPositionState> CREATOR = new Creator<ScrollPositionState>() {
        @Override
        public ScrollPositionState createFromParcel(Parcel source) {
            return new ScrollPositionState(source);
        }

        @Override
        public ScrollPositionState[] newArray(int size) {
            return new ScrollPositionState[size];
        }
    };
}
