/*
 * Gathers R ids into nested classes by kind, so the tinnoui screens refer to AppResources.Layout,
 * Id, StringRes and the rest rather than to R. Each constant copies one value from R. Most share
 * the R name, but several point at a resource named differently. Changing which resource a screen
 * uses therefore means changing the right-hand side here, and a search by field name can miss the
 * resource.
 */
package com.lanlaza.app.tinnoui;

import com.lanlaza.app.assetlibrary.R;

/**
 * The resources the tinnoui screens name, pointing at the app's R.
 */
public final class AppResources {

    /**
     * The first three fields map to same-named layouts. activity_main, activity_detail,
     * activity_manage_asset and item_manage_asset map to tinnoui_-prefixed ones under the plain
     * name.
     */
    public static final class Layout {
        public static final int activity_opensource = R.layout.activity_opensource;
        public static final int activity_opensource_licence = R.layout.activity_opensource_licence;
        public static final int activity_webview = R.layout.activity_webview;
        // These three names are the main version's layouts too: the tinnoui screens have their own.
        public static final int activity_main = R.layout.tinnoui_activity_main;
        public static final int activity_detail = R.layout.tinnoui_activity_detail;
        public static final int activity_manage_asset = R.layout.tinnoui_activity_manage_asset;
        public static final int item_manage_asset = R.layout.tinnoui_item_manage_asset;
    }

    /**
     * The options menu also comes from a tinnoui_ resource under a plain name.
     */
    public static final class Menu {
        public static final int main_menu = R.menu.tinnoui_main_menu;
    }

    /**
     * Every view id here keeps its R name, so a field can be matched to the layout XML by name.
     */
    public static final class Id {
        public static final int toolbar = R.id.toolbar;
        public static final int tv_actionbar_title = R.id.tv_actionbar_title;
        public static final int rv_opensource = R.id.rv_opensource;
        public static final int tv_opensource_licence = R.id.tv_opensource_licence;
        public static final int web_webview = R.id.web_webview;
        public static final int btn_webview_close = R.id.btn_webview_close;
        public static final int action_version_info = R.id.action_version_info;
        public static final int action_terms = R.id.action_terms;
        public static final int action_open_source = R.id.action_open_source;
        public static final int btn_detail_action = R.id.btn_detail_action;
        public static final int iv_detail_close = R.id.iv_detail_close;
        public static final int iv_detail_play = R.id.iv_detail_play;
        public static final int iv_image_detail_bg = R.id.iv_image_detail_bg;
        public static final int layout_detail = R.id.layout_detail;
        public static final int layout_detail_container = R.id.layout_detail_container;
        public static final int layout_detail_main_image = R.id.layout_detail_main_image;
        public static final int layout_detail_network_error = R.id.layout_detail_network_error;
        public static final int layout_main_container = R.id.layout_main_container;
        public static final int layout_main_network_error = R.id.layout_main_network_error;
        public static final int layout_manage_asset_container = R.id.layout_manage_asset_container;
        public static final int layout_manage_error = R.id.layout_manage_error;
        public static final int loading_fragment_installed = R.id.loading_fragment_installed;
        public static final int pb_detail_download = R.id.pb_detail_download;
        public static final int pb_image_detail = R.id.pb_image_detail;
        public static final int pb_main = R.id.pb_main;
        public static final int rv_manage_asset = R.id.rv_manage_asset;
        public static final int shadow_main = R.id.shadow_main;
        public static final int tab_detail_main = R.id.tab_detail_main;
        public static final int tab_main = R.id.tab_main;
        public static final int tv_network_error_message = R.id.tv_network_error_message;
        public static final int video_image_detail = R.id.video_image_detail;
        public static final int vp_detail_main = R.id.vp_detail_main;
        public static final int vp_main = R.id.vp_main;
    }

    /**
     * Every string here keeps its R name except asset_management, which reads manage_assets.
     */
    public static final class StringRes {
        public static final int term_of_service_file = R.string.term_of_service_file;
        public static final int app_name = R.string.app_name;
        public static final int asset_delete_message = R.string.asset_delete_message;
        public static final int asset_install_failed = R.string.asset_install_failed;
        public static final int asset_management = R.string.manage_assets;
        public static final int delete = R.string.delete;
        public static final int download = R.string.download;
        public static final int download_failed_connection_error = R.string.download_failed_connection_error;
        public static final int error_title = R.string.error_title;
        public static final int error_video_playback = R.string.error_video_playback;
        public static final int fail_enospc = R.string.fail_enospc;
        public static final int installing = R.string.installing;
        public static final int no_available = R.string.no_available;
        public static final int retry = R.string.retry;
        public static final int theme_download_server_connection_error = R.string.theme_download_server_connection_error;
        public static final int update = R.string.update;
        public static final int version_update_available = R.string.version_update_available;
        public static final int version_update_description = R.string.version_update_description;
    }

    public static final class ColorRes {
        public static final int colorAccent = R.color.colorAccent;
    }

    /**
     * bg_thumbnail keeps its name. The two selector_ fields point at the btn_detail_play and
     * btn_detail_pause drawables, so searching for selector_play_button will not find the
     * resource.
     */
    public static final class DrawableRes {
        public static final int bg_thumbnail = R.drawable.bg_thumbnail;
        public static final int selector_play_button = R.drawable.btn_detail_play;
        public static final int selector_pause_button = R.drawable.btn_detail_pause;
    }
}
