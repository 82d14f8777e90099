/*
 * A stand-in for the video editor's asset service (the host program that opens the store). The
 * store binds it with the action com.lanlaza.nexeditorsdk.service.bind and installs assets into it.
 * It keeps installed assets in a folder under the app's files dir (one folder per asset index with
 * the package, the thumbnail and the installed item), lists them as JSON, uninstalls them,
 * and keeps the featured lists and thumbnails the store sends.
 */
package com.lanlaza.nexeditorsdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class nexAssetService extends Service {
    private static final String TAG = "nexAssetService";

    /** saveAssetInfoData types: a featured list's JSON keyed by its type, a PNG keyed by asset index. */
    private static final int TYPE_JSON_LIST = 0;
    private static final int TYPE_BITMAP_DATA = 1;

    private File mInstalledDir;
    private File mFeaturedDir;
    private final Map<Integer, Upload> mUploads = new HashMap<>();
    /** Answers connectInstaller after the call has returned, as a separate process would. */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private static class Upload {
        JSONObject assetInfo;
        byte[] thumbnail;
        File file;
        OutputStream out;
        long received;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstalledDir = new File(getFilesDir(), "editor/installed");
        mFeaturedDir = new File(getFilesDir(), "editor/featured");
        mInstalledDir.mkdirs();
        mFeaturedDir.mkdirs();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final INexAssetService.Stub mBinder = new INexAssetService.Stub() {
        @Override
        public void loadInstalledAssetList(INexAssetDataCallback callback) throws RemoteException {
            JSONArray list = new JSONArray();
            synchronized (nexAssetService.this) {
                File[] dirs = mInstalledDir.listFiles();
                for (int i = 0; dirs != null && i < dirs.length; i++) {
                    try {
                        list.put(new JSONObject(readText(new File(dirs[i], "item.json"))));
                    } catch (IOException | JSONException e) {
                        Log.w(TAG, "skipping " + dirs[i], e);
                    }
                }
            }
            callback.onLoadAssetDatas(list.toString());
        }

        @Override
        public void connectInstaller(int assetIndex, String thumbnailPngBase64, String assetInfoJson,
                                     INexAssetConnectionCallback callback) throws RemoteException {
            Upload upload = new Upload();
            try {
                upload.assetInfo = new JSONObject(assetInfoJson);
                upload.thumbnail = Base64.decode(thumbnailPngBase64, Base64.DEFAULT);
                upload.file = new File(mInstalledDir.getParentFile(), assetIndex + ".part");
                upload.out = new FileOutputStream(upload.file);
            } catch (JSONException | IOException | IllegalArgumentException e) {
                Log.e(TAG, "connectInstaller: ", e);
                return;
            }
            synchronized (nexAssetService.this) {
                mUploads.put(assetIndex, upload);
            }
            mExecutor.execute(() -> {
                try {
                    callback.onConnectionCompleted(assetIndex);
                } catch (RemoteException e) {
                    Log.e(TAG, "onConnectionCompleted: ", e);
                }
            });
        }

        @Override
        public void sendAssetData(int assetIndex, String chunkBase64, int validLength, long totalLength,
                                  INexAssetInstallCallback callback) throws RemoteException {
            Upload upload;
            synchronized (nexAssetService.this) {
                upload = mUploads.get(assetIndex);
            }
            if (upload == null) {
                callback.onInstallFailed(assetIndex, "installer not connected");
                return;
            }
            try {
                // Only the first validLength bytes of a chunk belong to the package.
                upload.out.write(Base64.decode(chunkBase64, Base64.DEFAULT), 0, validLength);
                upload.received += validLength;
                callback.onProgressInstall(assetIndex, (int) (upload.received * 100 / totalLength), 100);
                if (upload.received >= totalLength) {
                    upload.out.close();
                    install(assetIndex, upload);
                    callback.onInstallCompleted(assetIndex);
                }
            } catch (IOException | JSONException | RuntimeException e) {
                Log.e(TAG, "sendAssetData: ", e);
                synchronized (nexAssetService.this) {
                    mUploads.remove(assetIndex);
                }
                upload.file.delete();
                callback.onInstallFailed(assetIndex, e.getMessage());
            }
        }

        @Override
        public void uninstallAsset(int assetIndex, INexAssetUninstallCallback callback) throws RemoteException {
            File dir = new File(mInstalledDir, String.valueOf(assetIndex));
            synchronized (nexAssetService.this) {
                if (!dir.isDirectory()) {
                    dir = null;
                } else {
                    delete(dir);
                }
            }
            if (dir == null) {
                callback.onUninstallFailed(assetIndex, "asset " + assetIndex + " is not installed");
            } else {
                callback.onUninstallCompleted(assetIndex);
            }
        }

        @Override
        public void saveAssetInfoData(int type, int key, String data) throws RemoteException {
            try {
                if (type == TYPE_JSON_LIST) {
                    writeBytes(new File(mFeaturedDir, key + ".json"), data.getBytes("UTF-8"));
                } else if (type == TYPE_BITMAP_DATA) {
                    writeBytes(new File(mFeaturedDir, key + ".png"), Base64.decode(data, Base64.DEFAULT));
                }
            } catch (IOException e) {
                Log.e(TAG, "saveAssetInfoData: ", e);
            }
        }
    };

    /** Moves the received package into the asset's folder and records the installed item. */
    private void install(int assetIndex, Upload upload) throws IOException, JSONException {
        File dir = new File(mInstalledDir, String.valueOf(assetIndex));
        File staging = new File(mInstalledDir.getParentFile(), assetIndex + ".staging");
        delete(staging);
        staging.mkdirs();
        if (!upload.file.renameTo(new File(staging, "package.zip"))) {
            throw new IOException("cannot keep the package of " + assetIndex);
        }
        writeBytes(new File(staging, "thumbnail.png"), upload.thumbnail);
        JSONObject info = upload.assetInfo;
        JSONObject item = new JSONObject()
                .put("index", assetIndex)
                .put("assetId", info.optString("assetId"))
                .put("assetName", info.optString("title"))
                .put("categoryName", info.optString("categoryAliasName"))
                .put("thumbUrl", info.optString("thumbnailUrlS"))
                .put("assetScopeVersion", info.optInt("scopeVersion"))
                .put("assetVersion", info.optInt("assetVersion"))
                .put("installedTime", System.currentTimeMillis())
                .put("expireTime", 0);
        writeBytes(new File(staging, "item.json"), item.toString().getBytes("UTF-8"));
        synchronized (this) {
            mUploads.remove(assetIndex);
            delete(dir);
            if (!staging.renameTo(dir)) {
                throw new IOException("cannot install into " + dir);
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    private static void writeBytes(File file, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
