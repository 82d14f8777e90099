/*
 * Carries the launch parameters an SDK caller passes in an Intent, and makes them Parcelable so
 * they can travel as one extra. fromIntent first looks for a whole instance under the "protocol"
 * extra, and only when that is absent builds one field by field from separate extras, filling
 * defaults for missing ones. The uiSet field is a bit mask that UISet decodes into a
 * comma-separated key list for getUiSets, and ExtraData, parsed from a JSON extra, supplies the
 * user source count. writeToParcel and the Parcel constructor must handle fields in the same
 * order.
 */
package com.lanlaza.app.assetlibrary.config;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.List;

public class SDKIntentProtocol implements Parcelable {
    private static final String TAG = SDKIntentProtocol.class.getSimpleName();
    /**
     * 인텐트로 주고 받을때 protocol 이라는 키를 통해서 data를 전송한다.
     */
    public static final String KEY_PROTOCOL = "protocol";

    /*
        - key
    */
    private static final String INTENT_EXTRA_KEY_SDKLEVEL = "AssetStore.intent.extra.SDKLevel";
    /**
     * Extra holding a JSON string that Gson parses into ExtraData inside fromIntent.
     */
    private static final String INTENT_EXTRA_KEY_MIMETYPE = "AssetStore.intent.extra.MimeType";
    private static final String INTENT_EXTRA_KEY_MIME_TYPE_EXTRA = "AssetStore.intent.extra.MimeTypeExtra";
    private static final String INTENT_EXTRA_KEY_CONNECTSERVER = "AssetStore.intent.extra.ConnectServer";
    private static final String INTENT_EXTRA_KEY_PROTOCOL_VERSION = "AssetStore.intent.extra.ProtocolVersion";
    /**
     * Extra holding the uiSet bit mask; when it is missing, fromIntent defaults to Template, Audio
     * and TextEffect.
     */
    private static final String INTENT_EXTRA_KEY_UI_SET = "AssetStore.intent.extra.UiSet.Categorys";
    private static final String INTENT_EXTRA_KEY_MARKET_ID = "AssetStore.intent.extra.MarketId";
    /**
     * Extra holding Intent flags to use as launchMode; when it is absent, the caller-supplied
     * default or DEFAULT_LAUNCH_MODE applies.
     */
    private static final String INTENT_EXTRA_KEY_LAUNCH_MODE = "AssetStore.intent.extra.Launch.Mode";
    // 기본 launch mode : 새 task 로 실행하고 기존 task 는 비운다.
    private static final int DEFAULT_LAUNCH_MODE = (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    /**
     * Used by fromIntent when the SDK level extra is absent.
     */
    public static final int DEFAULT_SDK_LEVEL = 2;


    // ----------------------------------------------------------------------------------------------------//
    public int sdkLevel;

    public int mimeType;

    /**
     * Read from the connect-server extra; fromIntent falls back to 3 when it is missing.
     */
    public int assetEnv;

    // 프로토콜 버전 .. 현재는 0
    public int protocolVersion;
    //    10진수를 2진수로 변경해서 섹트별로 리소스를 표시한다.
    public int uiSet;
    public String marketId;

    /**
     * Taken from Intent.getPackage() rather than from an extra, so it is null unless the intent
     * names an explicit package.
     */
    public String vendorId;

    public int launchMode;

    /**
     * Null when the JSON extra is missing; getUserSourceCount treats that case as zero sources.
     */
    public ExtraData extraData;

    public SDKIntentProtocol() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other corrupts every field after the change.
     */
    protected SDKIntentProtocol(Parcel in) {
        sdkLevel = in.readInt();
        mimeType = in.readInt();
        assetEnv = in.readInt();
        protocolVersion = in.readInt();
        uiSet = in.readInt();
        marketId = in.readString();
        vendorId = in.readString();
        this.launchMode = in.readInt();
        extraData = in.readParcelable(ExtraData.class.getClassLoader());
    }

    /**
     * Delegates with DEFAULT_LAUNCH_MODE, so an intent without a launch mode extra starts a new
     * task and clears the existing one.
     */
    public static SDKIntentProtocol fromIntent(Context context, Intent intent) {
        return fromIntent(context, intent, DEFAULT_LAUNCH_MODE);

    }


    public static SDKIntentProtocol fromIntent(Context context, Intent intent, int defaultLaunchMode) {
        // A complete instance sent under KEY_PROTOCOL wins outright, and the individual extras
        // below are then ignored, including the default launch mode argument.
        SDKIntentProtocol sdkIntentProtocol = intent.getParcelableExtra(KEY_PROTOCOL);
        if (sdkIntentProtocol == null) {
            sdkIntentProtocol = new SDKIntentProtocol();
            sdkIntentProtocol.sdkLevel = intent.getIntExtra(
                    INTENT_EXTRA_KEY_SDKLEVEL, DEFAULT_SDK_LEVEL);
            sdkIntentProtocol.mimeType = intent.getIntExtra(
                    INTENT_EXTRA_KEY_MIMETYPE, 0);
            // Gson returns null for a null JSON string, so a missing extra leaves extraData null
            // rather than failing.
            sdkIntentProtocol.extraData = new Gson().fromJson(intent.getStringExtra(INTENT_EXTRA_KEY_MIME_TYPE_EXTRA), ExtraData.class);

            sdkIntentProtocol.assetEnv = intent.getIntExtra(
                    INTENT_EXTRA_KEY_CONNECTSERVER, 3);

            sdkIntentProtocol.protocolVersion = intent.getIntExtra(
                    INTENT_EXTRA_KEY_PROTOCOL_VERSION, 0);

            // The default mask is 0x01 | 0x08 | 0x200 = 521, which decodes to template, bgm and
            // text_style.
            sdkIntentProtocol.uiSet = intent.getIntExtra(INTENT_EXTRA_KEY_UI_SET,
                    UISet.Template.getValue() | UISet.Audio.getValue() | UISet.TextEffect.getValue());

            sdkIntentProtocol.marketId = intent.getStringExtra(INTENT_EXTRA_KEY_MARKET_ID);


            sdkIntentProtocol.vendorId = intent.getPackage();

            sdkIntentProtocol.launchMode = intent.getIntExtra(INTENT_EXTRA_KEY_LAUNCH_MODE, defaultLaunchMode);
        }
        return sdkIntentProtocol;
    }

    /**
     * Decodes the mask through UISet.getUiSets and joins the resource keys with commas; for
     * example, uiSet 521 builds "template,bgm,text_style," before the trailing comma is cut. A
     * mask with no known bits yields an empty string.
     */
    public String getUiSets() {
        List<UISet> uiSets = UISet.getUiSets(uiSet);
        String result = "";
        for (UISet uiSet : uiSets) {
            result += uiSet.getResourceKey() + ",";
        }
        if (TextUtils.isEmpty(result)) {
            return "";
        } else {
            return result.substring(0, result.length() - 1);
        }
    }

    public int getUserSourceCount() {
        return extraData != null ? extraData.UserSources : 0;
    }

    @Override
    public String toString() {
        return "SDKIntentProtocol{" +
                "sdkLevel=" + sdkLevel +
                ", mimeType=" + mimeType +
                ", assetEnv=" + assetEnv +
                ", protocolVersion=" + protocolVersion +
                ", uiSet=" + uiSet +
                ", marketId='" + marketId + '\'' +
                ", launchMode=" + launchMode +
                ", vendorId='" + vendorId + '\'' +
                ", extraData=" + extraData +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sdkLevel);
        dest.writeInt(mimeType);
        dest.writeInt(assetEnv);
        dest.writeInt(protocolVersion);
        dest.writeInt(uiSet);
        dest.writeString(marketId);
        dest.writeString(vendorId);
        dest.writeInt(launchMode);
        // A null extraData is written as a null parcelable, and the constructor reads it back as
        // null.
        dest.writeParcelable(extraData, flags);
    }

    /**
     * Required by the Parcelable contract; getParcelableExtra in fromIntent uses it to rebuild an
     * instance from the intent.
     */
    public static final Creator<SDKIntentProtocol> CREATOR = new Creator<SDKIntentProtocol>() {
        @Override
        public SDKIntentProtocol createFromParcel(Parcel in) {
            return new SDKIntentProtocol(in);
        }

        @Override
        public SDKIntentProtocol[] newArray(int size) {
            return new SDKIntentProtocol[size];
        }
    };


    /**
     * Holds the values parsed from the JSON mime type extra. It has only a Parcel constructor, so
     * instances here come from Gson or from unparcelling.
     */
    private static final class ExtraData implements Parcelable {
        /**
         * The field name must match the JSON key, because Gson maps by field name and no
         * serialized-name annotation is present.
         */
        public int UserSources;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(UserSources);
        }

        public static final Creator<ExtraData> CREATOR = new Creator<ExtraData>() {
            @Override
            public ExtraData createFromParcel(Parcel in) {
                return new ExtraData(in);
            }

            @Override
            public ExtraData[] newArray(int size) {
                return new ExtraData[size];
            }
        };

        /**
         * Reads the single int that writeToParcel writes.
         */
        protected ExtraData(Parcel in) {
            UserSources = in.readInt();
        }

        @Override
        public String toString() {
            return "ExtraData{" +
                    "UserSources=" + UserSources +
                    '}';
        }
    }
}
