package com.lanlaza.app.tinnoui;

import com.lanlaza.app.assetlibrary.R;

/**
 * The resources the tinnoui screens name, pointing at the app's R.
 */
public final class AppResources {

    public static final class Layout {
        public static final int activity_opensource = R.layout.activity_opensource;
        public static final int activity_opensource_licence = R.layout.activity_opensource_licence;
        public static final int activity_webview = R.layout.activity_webview;
    }

    public static final class Id {
        public static final int toolbar = R.id.toolbar;
        public static final int tv_actionbar_title = R.id.tv_actionbar_title;
        public static final int rv_opensource = R.id.rv_opensource;
        public static final int tv_opensource_licence = R.id.tv_opensource_licence;
        public static final int web_webview = R.id.web_webview;
        public static final int btn_webview_close = R.id.btn_webview_close;
    }

    public static final class StringRes {
        public static final int term_of_service_file = R.string.term_of_service_file;
    }
}
