/*
 * Sends every call to the store's API, turns the JSON answers into model objects through Gson and
 * delivers them as tasks. Each public method names a path and its parameters and goes through
 * request. request resolves the server address and adds the market, edition, scope and SDK
 * parameters. It then either reuses a task kept in mCache under the full URL or creates a new task
 * and queues an ApiRequest on the shared Volley queue. ApiRequest parses the answer on a Volley
 * worker thread and then completes the task. On failure it first drops the task from the cache.
 */
package com.lanlaza.app.assetlibrary.network.assetstore;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.config.SDKIntentProtocol;
import com.lanlaza.app.assetlibrary.model.StoreAssetInfoImp;
import com.lanlaza.app.assetlibrary.model.StoreInfo;
import com.lanlaza.app.assetlibrary.network.IRequest;
import com.lanlaza.app.assetlibrary.network.KMVolley;
import com.lanlaza.app.assetlibrary.preference.DefaultPreferenceManager;
import com.lanlaza.app.general.task.ResultTask;
import com.lanlaza.app.general.task.Task;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Client of the store's API server. Every call returns a task that completes on the main thread;
 * a failure carries the Volley error. Tasks asked for with the cache flag are shared while they
 * run or after they succeed.
 */
public class AssetStoreSession {
    private static final String TAG = "AssetStoreSession";
    private static final String KEY_PROTOCOL = "AssetStoreSession.protocol";
    private static final String KEY_SESSION = "AssetStoreSession.session";

    private static AssetStoreSession sInstance;

    private final Context mContext;
    private final Gson mGson = new Gson();
    /**
     * Keyed by the full request URL, query included. GET tasks are stored from the moment they are
     * made, so both running and finished ones are found.
     */
    private final Map<String, ResultTask<?>> mCache = new HashMap<>();
    /**
     * Settings handed over by the SDK caller. When set, they add the vendor, sdk and uiset
     * parameters and may replace the market.
     */
    private SDKIntentProtocol mProtocol;
    /**
     * Set from beginSession's result. Each request reads it when Volley asks for its headers, not
     * when the request is made.
     */
    private String mSessionId;
    private String mServerUrl;
    private String mMarketId;
    private String mEdition;
    private int mScope;

    private AssetStoreSession(Context context) {
        mContext = context;
    }

    public static synchronized AssetStoreSession getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AssetStoreSession(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The app's server configuration: the default server URL (a preference may override it), its
     * market, edition and scope.
     */
    public void setServerConfig(String serverUrl, String marketId, String edition, int scope) {
        mServerUrl = serverUrl;
        mMarketId = marketId;
        mEdition = edition;
        mScope = scope;
    }

    public void setSdkIntentProtocol(SDKIntentProtocol protocol) {
        mProtocol = protocol;
    }

    /** Opens a session on the server; later calls carry its id. */
    public Task beginSession() {
        ResultTask<JsonObject> task = request(Request.Method.GET, "/v1/session", null, false, JsonObject.class);
        // Keeps the "session" member of the reply as the id sent with later calls.
        return task.onResultAvailable((t, event, result) -> mSessionId = result.get("session").getAsString());
    }

    /** One task for every caller while it runs or after it succeeded; after a failure it is asked again. */
    public ResultTask<StoreInfo> getStoreInfo() {
        return request(Request.Method.GET, "/v1/store", null, true, StoreInfo.class);
    }

    public ResultTask<List<StoreCategoryInfo>> getCategoryList(Object tag, boolean useCache) {
        return request(Request.Method.GET, "/v1/categories", null, useCache,
                new TypeToken<List<StoreCategoryInfo>>() { }.getType());
    }

    public ResultTask<List<StoreCategoryInfo>> getCategoryList(boolean useCache) {
        return getCategoryList(null, useCache);
    }

    public ResultTask<StoreFeaturedAssetInfo> getFeaturedAssets(int page, int count, int featuredIndex, int categoryIndex,
                                                                Object tag, boolean useCache) {
        return request(Request.Method.GET, "/v1/featured", params("page", page, "count", count,
                "featured", featuredIndex, "category", categoryIndex), useCache, StoreFeaturedAssetInfo.class);
    }

    public ResultTask<StoreFeaturedAssetInfo> getFeaturedAssets(int featuredIndex, int categoryIndex, boolean useCache) {
        return getFeaturedAssets(0, 100, featuredIndex, categoryIndex, null, useCache);
    }

    public ResultTask<StoreAssetInfo> getAssetInfo(int assetIndex, Object tag, boolean useCache) {
        return request(Request.Method.GET, "/v1/asset", params("index", assetIndex), useCache, StoreAssetInfoImp.class);
    }

    public ResultTask<StoreAssetInfo> getAssetInfo(int assetIndex, boolean useCache) {
        return getAssetInfo(assetIndex, null, useCache);
    }

    /**
     * A page of a category's (or subcategory's) assets, newest first: those updated before the
     * cursor, which is the update time of the last asset shown (0 for the first page).
     */
    public ResultTask<StoreAssetListEntry> getAssetsInCategory(long updateTimeCursor, int pageCount, Object tag,
                                                               boolean useCache, int categoryIdx, Integer subcategoryIdx) {
        Map<String, String> params = params("cursor", updateTimeCursor, "count", pageCount, "category", categoryIdx);
        // subcategory is sent only when given, so null lists the whole category.
        if (subcategoryIdx != null) {
            params.put("subcategory", String.valueOf(subcategoryIdx));
        }
        return request(Request.Method.GET, "/v1/assets", params, useCache, StoreAssetListEntry.class);
    }

    public ResultTask<StoreRecommendListEntry> getStoreRecommendList(Object tag, boolean useCache) {
        return request(Request.Method.GET, "/v1/recommend", null, useCache, StoreRecommendListEntry.class);
    }

    /** Reports a finished download of the asset. */
    public void sendDownloadAsset(int assetIndex, int assetType) {
        // The returned task is dropped, but a failure is still logged and reported through
        // KMVolley.
        request(Request.Method.POST, "/v1/report/download", params("index", assetIndex, "type", assetType), false, JsonObject.class);
    }

    /** Reports a removed asset; type 1 = it had an expiry, 2 = it had none. */
    public void sendRemovedAsset(int assetIndex, int type) {
        request(Request.Method.POST, "/v1/report/removed", params("index", assetIndex, "type", type), false, JsonObject.class);
    }

    public void onSaveInstances(Bundle outState) {
        outState.putParcelable(KEY_PROTOCOL, mProtocol);
        outState.putString(KEY_SESSION, mSessionId);
    }

    /** Takes back what the process lost; what the session still holds is kept. */
    public void onRestoreInstances(Bundle savedInstanceState) {
        if (mProtocol == null) {
            mProtocol = savedInstanceState.getParcelable(KEY_PROTOCOL);
        }
        if (mSessionId == null) {
            mSessionId = savedInstanceState.getString(KEY_SESSION);
        }
    }

    /**
     * Turns alternating key and value arguments into a map; keys must be strings and the argument
     * count must be even. Values go through String.valueOf, so params("page", 0) gives {page=0}.
     */
    private static Map<String, String> params(Object... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        }
        return params;
    }

    private synchronized <T> ResultTask<T> request(int method, String path, Map<String, String> params, boolean useCache,
                                                   Type type) {
        // A non-empty API server URL in the preferences takes precedence over the configured
        // default.
        String serverUrl = DefaultPreferenceManager.getApiServerUrl(mContext);
        // The leading "/" is cut off because appendEncodedPath adds its own separator; "/v1/store"
        // becomes the segments v1 and store after the base URL.
        Uri.Builder uri = Uri.parse(TextUtils.isEmpty(serverUrl) ? mServerUrl : serverUrl).buildUpon()
                .appendEncodedPath(path.substring(1));
        // A TreeMap keeps the parameters sorted by key, so equal requests always build the same
        // URL and hit the same cache entry. For example, page=0 and count=100 become
        // "count=100&page=0" whatever order they were passed in.
        Map<String, String> all = new TreeMap<>();
        if (params != null) {
            all.putAll(params);
        }
        // A non-empty market id from the protocol overrides the configured one.
        putIfSet(all, "market", mProtocol != null && !TextUtils.isEmpty(mProtocol.marketId) ? mProtocol.marketId : mMarketId);
        putIfSet(all, "edition", mEdition);
        all.put("scope", String.valueOf(mScope));
        if (mProtocol != null) {
            putIfSet(all, "vendor", mProtocol.vendorId);
            all.put("sdk", String.valueOf(mProtocol.sdkLevel));
            all.put("uiset", mProtocol.getUiSets());
        }
        // GET carries all parameters in the query string. POST carries them as a form body, which
        // Volley builds from getParams.
        if (method == Request.Method.GET) {
            for (Map.Entry<String, String> e : all.entrySet()) {
                uri.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        String url = uri.build().toString();
        @SuppressWarnings("unchecked")
        ResultTask<T> cached = useCache ? (ResultTask<T>) mCache.get(url) : null;
        if (cached != null) {
            return cached;
        }
        ResultTask<T> task = new ResultTask<>();
        // Every GET task is registered, even when useCache is false, so a later cached call for
        // the same URL receives it. POST tasks never enter the cache.
        if (method == Request.Method.GET) {
            mCache.put(url, task);
        }
        // The task is registered before the request is queued, and the method is synchronized. Two
        // threads asking for one URL therefore cannot both create a task.
        KMVolley.getInstance(mContext).add(new ApiRequest<>(method, url, all, task, type));
        return task;
    }

    private static void putIfSet(Map<String, String> params, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }

    /**
     * Removes the task under whatever URL it is stored. It runs on the main thread from
     * deliverError, so it shares request's lock.
     */
    private synchronized void forget(ResultTask<?> task) {
        mCache.values().remove(task);
    }

    /** One API call: parses the answer off the main thread and completes its task on it. */
    private class ApiRequest<T> extends Request<T> implements IRequest {
        private final Map<String, String> mParams;
        private final ResultTask<T> mTask;
        private final Type mType;

        ApiRequest(int method, String url, Map<String, String> params, ResultTask<T> task, Type type) {
            super(method, url, null);
            mParams = params;
            mTask = task;
            mType = type;
            // Volley's own response cache is off for API calls; sharing is handled by mCache
            // instead.
            setShouldCache(false);
        }

        @Override
        protected Map<String, String> getParams() {
            return mParams;
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            if (mSessionId != null) {
                headers.put("X-Session", mSessionId);
            }
            return headers;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes the body with the charset from Content-Type, falling back to UTF-8. This
                // runs on a Volley network thread, which keeps parsing off the main thread.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                // Gson builds the object for mType, which may be a generic list type; the null
                // cache entry means Volley keeps nothing.
                return Response.success(mGson.<T>fromJson(json, mType), null);
            } catch (Exception e) {
                // Any decode or JSON error becomes a ParseError, which Volley then passes to
                // deliverError.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            // Runs on the main thread. The task stays in mCache, so later cached callers get the
            // same result.
            mTask.sendResult(response);
        }

        @Override
        public void deliverError(VolleyError error) {
            Log.w(TAG, "request failed: " + getReport(), error);
            // The task is dropped from the cache before it fails, so the next cached call for the
            // URL sends a fresh request.
            forget(mTask);
            RequestError taskError = new RequestError(error);
            KMVolley.getInstance(mContext).reportNetworkError(getUrl(), this, taskError);
            mTask.sendFailure(taskError);
        }

        @Override
        public String getReport() {
            return (getMethod() == Method.GET ? "GET " : "POST ") + getUrl();
        }
    }

    /** A failed call: the Volley error and a text for the user. */
    private static class RequestError implements Task.TaskError {
        private final VolleyError mError;

        RequestError(VolleyError error) {
            mError = error;
        }

        @Override
        public String getMessage() {
            // A 404 answer gives "HTTP 404". Without a server answer, such as when there is no
            // connection, the error's own text is used.
            return mError.networkResponse != null ? "HTTP " + mError.networkResponse.statusCode : String.valueOf(mError);
        }

        @Override
        public String getLocalizedMessage(Context context) {
            // Connection and timeout errors get the connection text. Every other failure,
            // including HTTP and parse errors, gets the server error text.
            return context.getString(mError instanceof NoConnectionError || mError instanceof TimeoutError
                    ? R.string.theme_download_server_connection_error : R.string.store_error_server);
        }

        @Override
        public Exception getException() {
            return mError;
        }
    }
}
