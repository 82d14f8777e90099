/*
 * Stand-in for the asset store's API server, which cannot be had here. A loopback HTTP server
 * (JDK com.sun.net.httpserver) answering the JSON API that AssetStoreSession calls, and serving the
 * files of the small catalog kept as data in catalog.json next to this class. Every answer is
 * computed from that catalog: thumbnails and images are solid-colour PNGs of the asset's colour,
 * previews short WAV tones, packages small zips. Download and removal reports are recorded.
 * Run alone: java com.lanlaza.stub.api.StoreApiServer [port]   (0 or nothing = a free port)
 */
package com.lanlaza.stub.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StoreApiServer {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final HttpServer mServer;
    private final JsonObject mCatalog;
    private final Map<Integer, JsonObject> mAssets = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> mSubcategories = new HashMap<>();
    private final Map<Integer, JsonObject> mCategoryOfSub = new HashMap<>();
    private final List<Map<String, String>> mSessions = new CopyOnWriteArrayList<>();
    private final List<String> mDownloadReports = new CopyOnWriteArrayList<>();
    private final List<String> mRemovalReports = new CopyOnWriteArrayList<>();

    private StoreApiServer(int port) throws IOException {
        mCatalog = new Gson().fromJson(new InputStreamReader(
                StoreApiServer.class.getResourceAsStream("catalog.json"), StandardCharsets.UTF_8), JsonObject.class);
        for (JsonElement c : mCatalog.getAsJsonArray("categories")) {
            for (JsonElement s : c.getAsJsonObject().getAsJsonArray("subs")) {
                mSubcategories.put(s.getAsJsonObject().get("idx").getAsInt(), s.getAsJsonObject());
                mCategoryOfSub.put(s.getAsJsonObject().get("idx").getAsInt(), c.getAsJsonObject());
            }
        }
        for (JsonElement a : mCatalog.getAsJsonArray("assets")) {
            mAssets.put(a.getAsJsonObject().get("idx").getAsInt(), a.getAsJsonObject());
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "store-api-server");
            t.setDaemon(true);
            return t;
        }));
        mServer.start();
    }

    /** Starts on the given loopback port (0 picks a free one) and prints the URL. */
    public static StoreApiServer start(int port) throws IOException {
        StoreApiServer server = new StoreApiServer(port);
        System.out.println("Store API server: " + server.getUrl());
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        // The daemon workers stop with the JVM; keep the main thread alive.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }

    public String getUrl() {
        return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The store info the server answers with: catalog data, which a caller may change (e.g. "update"). */
    public JsonObject getStoreInfo() {
        return mCatalog.getAsJsonObject("store");
    }

    /** An asset's catalog data, which a caller may change (e.g. "version"; without one an asset is at version 1). */
    public JsonObject getAsset(int index) {
        return mAssets.get(index);
    }

    /** Session parameters as the clients sent them, oldest first. */
    public List<Map<String, String>> getSessions() {
        return mSessions;
    }

    /** Download reports as "assetIndex:type", oldest first. */
    public List<String> getDownloadReports() {
        return mDownloadReports;
    }

    /** Removal reports as "assetIndex:type", oldest first. */
    public List<String> getRemovalReports() {
        return mRemovalReports;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = params(ex);
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            String[] path = ex.getRequestURI().getPath().split("/");
            if (path.length == 4 && path[1].equals("files")) {
                sendFile(ex, mAssets.get(Integer.parseInt(path[2])), path[3]);
                return;
            }
            JsonObject out = new JsonObject();
            switch (ex.getRequestURI().getPath()) {
                case "/v1/session":
                    q.put("session", "s" + (mSessions.size() + 1));
                    mSessions.add(q);
                    out.addProperty("session", q.get("session"));
                    out.addProperty("serverTime", System.currentTimeMillis());
                    break;
                case "/v1/store":
                    out = mCatalog.getAsJsonObject("store");
                    break;
                case "/v1/categories":
                    send(ex, 200, "application/json; charset=utf-8", categories(q).toString().getBytes(StandardCharsets.UTF_8));
                    return;
                case "/v1/assets":
                    out = assetsInCategory(q, base);
                    break;
                case "/v1/featured":
                    out = featured(q, base);
                    break;
                case "/v1/recommend":
                    out.add("assets", toAssets(filter(recommendPage(), q, 0), base));
                    break;
                case "/v1/asset":
                    JsonObject asset = mAssets.get(Integer.parseInt(q.get("index")));
                    if (asset == null) {
                        send(ex, 404, "application/json", "{\"error\":\"no such asset\"}".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    out = asset(asset, base);
                    break;
                case "/v1/report/download":
                case "/v1/report/removed":
                    String report = Integer.parseInt(q.get("index")) + ":" + Integer.parseInt(q.get("type"));
                    (path[3].equals("download") ? mDownloadReports : mRemovalReports).add(report);
                    out.addProperty("result", "ok");
                    break;
                default:
                    send(ex, 404, "application/json", "{\"error\":\"unknown path\"}".getBytes(StandardCharsets.UTF_8));
                    return;
            }
            send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            // A missing or malformed parameter (or an unknown file) is the client's fault.
            send(ex, 400, "application/json", ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonArray categories(Map<String, String> q) {
        JsonArray list = new JsonArray();
        for (JsonElement e : mCatalog.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            if (!inUiSets(c, q)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("categoryIdx", c.get("idx").getAsInt());
            o.addProperty("categoryAliasName", c.get("alias").getAsString());
            o.addProperty("resourceKey", c.get("key").getAsString());
            o.add("categoryName", c.get("name"));
            JsonArray subs = new JsonArray();
            for (JsonElement s : c.getAsJsonArray("subs")) {
                JsonObject so = new JsonObject();
                so.addProperty("subcategoryIdx", s.getAsJsonObject().get("idx").getAsInt());
                so.addProperty("subcategoryAliasName", s.getAsJsonObject().get("alias").getAsString());
                so.add("subcategoryName", s.getAsJsonObject().get("name"));
                subs.add(so);
            }
            o.add("subcategories", subs);
            list.add(o);
        }
        return list;
    }

    /** A category's assets, newest first; a page holds those updated before the cursor (0 = first page). */
    private JsonObject assetsInCategory(Map<String, String> q, String base) {
        int category = Integer.parseInt(q.get("category"));
        String sub = q.get("subcategory");
        long cursor = Long.parseLong(q.getOrDefault("cursor", "0"));
        int count = Integer.parseInt(q.getOrDefault("count", "20"));
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject a : mAssets.values()) {
            int s = a.get("sub").getAsInt();
            if (mCategoryOfSub.get(s).get("idx").getAsInt() == category
                    && (sub == null || sub.isEmpty() || Integer.parseInt(sub) == s)) {
                all.add(a);
            }
        }
        all.sort((a, b) -> Long.compare(updateTime(b), updateTime(a)));
        List<JsonObject> page = new ArrayList<>();
        for (JsonObject a : all) {
            if ((cursor <= 0 || updateTime(a) < cursor) && page.size() < count) page.add(a);
        }
        JsonObject out = new JsonObject();
        out.addProperty("totalCount", all.size());
        out.add("assets", toAssets(page, base));
        return out;
    }

    /** Featured list 1 (Hot) or 2 (New) in its catalog order, optionally of one category; pages count from 1 (0 = 1). */
    private JsonObject featured(Map<String, String> q, String base) {
        int index = Integer.parseInt(q.get("featured"));
        int count = Integer.parseInt(q.getOrDefault("count", "20"));
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        JsonArray ids = mCatalog.getAsJsonObject("featured").getAsJsonArray(String.valueOf(index));
        List<JsonObject> all = filter(ids == null ? new JsonArray() : ids, q,
                Integer.parseInt(q.getOrDefault("category", "0")));
        int from = Math.min(all.size(), (page - 1) * count);
        JsonObject out = new JsonObject();
        out.addProperty("featuredIndex", index);
        out.addProperty("totalCount", all.size());
        out.add("assets", toAssets(all.subList(from, Math.min(all.size(), from + count)), base));
        return out;
    }

    /** The recommend page: the recommended assets, then the featured Hot and New ones, each once. */
    private JsonArray recommendPage() {
        JsonArray ids = mCatalog.getAsJsonArray("recommend").deepCopy();
        for (String list : new String[]{"1", "2"}) {
            for (JsonElement id : mCatalog.getAsJsonObject("featured").getAsJsonArray(list)) {
                if (!ids.contains(id)) ids.add(id);
            }
        }
        return ids;
    }

    /** The listed assets that belong to the client's UI sets and, unless 0, to the given category. */
    private List<JsonObject> filter(JsonArray ids, Map<String, String> q, int category) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : ids) {
            JsonObject a = mAssets.get(id.getAsInt());
            JsonObject c = mCategoryOfSub.get(a.get("sub").getAsInt());
            if (inUiSets(c, q) && (category == 0 || c.get("idx").getAsInt() == category)) list.add(a);
        }
        return list;
    }

    private static boolean inUiSets(JsonObject category, Map<String, String> q) {
        String uiSets = q.get("uiset");
        return uiSets == null || Arrays.asList(uiSets.split(",")).contains(category.get("key").getAsString());
    }

    private JsonArray toAssets(List<JsonObject> assets, String base) {
        JsonArray list = new JsonArray();
        for (JsonObject a : assets) list.add(asset(a, base));
        return list;
    }

    private boolean listed(String list, int idx) {
        JsonElement ids = list.equals("recommend") ? mCatalog.get("recommend")
                : mCatalog.getAsJsonObject("featured").get(list);
        return ids.getAsJsonArray().contains(new JsonPrimitive(idx));
    }

    private long updateTime(JsonObject a) {
        return mCatalog.get("baseTime").getAsLong() + a.get("day").getAsLong() * DAY;
    }

    private JsonObject asset(JsonObject a, String base) {
        int idx = a.get("idx").getAsInt();
        JsonObject sub = mSubcategories.get(a.get("sub").getAsInt());
        JsonObject category = mCategoryOfSub.get(a.get("sub").getAsInt());
        String files = base + "/files/" + idx + "/";
        JsonObject names = new JsonObject();
        JsonObject descriptions = new JsonObject();
        for (String lang : new String[]{"en", "zh"}) {
            names.addProperty(lang, a.get(lang).getAsString());
            descriptions.addProperty(lang, a.get(lang).getAsString() + " · "
                    + category.getAsJsonObject("name").get(lang).getAsString() + " · "
                    + sub.getAsJsonObject("name").get(lang).getAsString());
        }
        JsonObject o = new JsonObject();
        o.addProperty("assetIdx", idx);
        o.addProperty("assetId", a.get("id").getAsString());
        o.addProperty("assetVersion", a.has("version") ? a.get("version").getAsInt() : 1);
        o.addProperty("scopeVersion", 2);
        o.addProperty("assetType", a.has("type") ? a.get("type").getAsInt() : 2);
        o.addProperty("title", a.get("en").getAsString());
        o.add("assetName", names);
        o.add("description", descriptions);
        o.addProperty("categoryIdx", category.get("idx").getAsInt());
        o.addProperty("categoryAliasName", category.get("alias").getAsString());
        o.addProperty("subcategoryIdx", sub.get("idx").getAsInt());
        o.addProperty("subcategoryAliasName", sub.get("alias").getAsString());
        o.add("subcategoryName", sub.get("name"));
        o.addProperty("thumbnailUrl", files + "thumb");
        o.addProperty("thumbnailUrlS", files + "thumb_s");
        JsonArray images = new JsonArray();
        for (int i = 0; i < a.get("images").getAsInt(); i++) images.add(files + "image" + i);
        o.add("images", images);
        if (a.has("tone")) {
            o.addProperty("previewUrl", files + "preview");
            o.addProperty("duration", String.format("0:%02d", (toneMillis(a) + 999) / 1000));
        }
        o.addProperty("packageUrl", files + "package");
        o.addProperty("fileSize", assetPackage(a).length);
        o.addProperty("updateTime", updateTime(a));
        o.addProperty("hot", listed("1", idx));
        o.addProperty("new", listed("2", idx));
        o.addProperty("recommend", listed("recommend", idx));
        return o;
    }

    private void sendFile(HttpExchange ex, JsonObject a, String name) throws IOException {
        if (a == null) {
            send(ex, 404, "text/plain", "no such asset".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int rgb = Integer.parseInt(a.get("color").getAsString().substring(1), 16);
        if (name.equals("thumb")) {
            send(ex, 200, "image/png", png(96, 96, rgb));
        } else if (name.equals("thumb_s")) {
            send(ex, 200, "image/png", png(48, 48, rgb));
        } else if (name.startsWith("image") && Integer.parseInt(name.substring(5)) < a.get("images").getAsInt()) {
            // Each further image is a lighter shade of the asset's colour.
            int n = Integer.parseInt(name.substring(5));
            int r = lighten(rgb >> 16, n), g = lighten(rgb >> 8, n), b = lighten(rgb, n);
            send(ex, 200, "image/png", png(160, 90, (r << 16) | (g << 8) | b));
        } else if (name.equals("preview") && a.has("tone")) {
            send(ex, 200, "audio/wav", wav(a.get("tone").getAsInt(), toneMillis(a)));
        } else if (name.equals("package")) {
            send(ex, 200, "application/zip", assetPackage(a));
        } else {
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static int lighten(int channel, int step) {
        channel &= 0xFF;
        return channel + (255 - channel) * step / 4;
    }

    private static int toneMillis(JsonObject a) {
        return a.has("ms") ? a.get("ms").getAsInt() : 800;
    }

    /** The asset package: its description and thumbnail, zipped with the asset's update time. */
    private byte[] assetPackage(JsonObject a) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                JsonObject info = new JsonObject();
                info.addProperty("index", a.get("idx").getAsInt());
                info.addProperty("id", a.get("id").getAsString());
                info.addProperty("title", a.get("en").getAsString());
                zipEntry(zip, "asset.json", info.toString().getBytes(StandardCharsets.UTF_8), updateTime(a));
                zipEntry(zip, "thumb.png", png(96, 96, Integer.parseInt(a.get("color").getAsString().substring(1), 16)), updateTime(a));
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void zipEntry(ZipOutputStream zip, String name, byte[] data, long time) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(time);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, p = 0; y < height; y++) {
            raw[p++] = 0; // filter: none
            for (int x = 0; x < width; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
        chunk(data, "IHDR", ihdr.toByteArray());
        chunk(data, "IDAT", idat.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(body);
        out.writeInt(body.length);
        out.writeBytes(type);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }

    /** A 16-bit mono 8 kHz WAV of a sine tone. */
    static byte[] wav(int hz, int millis) {
        int rate = 8000, samples = rate * millis / 1000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        }
        return b.array();
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String body = new String(readAll(ex), StandardCharsets.UTF_8);
        for (String part : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
