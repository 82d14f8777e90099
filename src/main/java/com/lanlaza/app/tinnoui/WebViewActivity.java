/*
 * Shows a web page with a close button, in one of two modes chosen by the terms_of_service extra.
 * In terms mode it loads the bundled terms file from assets. Otherwise it loads a URL taken from
 * the url extra or from the intent data, and finishes when none is found. FallbackWebViewClient
 * hides the view on a main-frame load error and, in terms mode, reloads the bundled file. It shows
 * the view again once that file finishes loading.
 */
package com.lanlaza.app.tinnoui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.lanlaza.app.assetlibrary.ui.activity.BaseActivity;

public class WebViewActivity extends BaseActivity {

    private WebView webView;
    private Button closeButton;
    private String url;
    private String buttonName;
    private boolean termsOfService;

    /**
     * This always opens terms mode, and a null activity does nothing. The fade-in here pairs with
     * the fade-out in finish.
     */
    public static void start(Activity activity, String buttonName) {
        if (activity != null) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("terms_of_service", true);
            intent.putExtra("button_name", buttonName);
            activity.startActivity(intent);
            activity.overridePendingTransition(android.R.anim.fade_in, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.activity_webview);

        readIntentExtras();

        setupViews();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    private void readIntentExtras() {
        url = getIntent().getStringExtra("url");
        buttonName = getIntent().getStringExtra("button_name");
        termsOfService = getIntent().getBooleanExtra("terms_of_service", false);
        if (!termsOfService) {
            // A "url" query parameter on the intent data takes the place of the extra
            if (url == null || getIntent().getData() != null) {
                if (getIntent().getData() != null
                        && getIntent().getData().getQueryParameterNames().size() > 0) {
                    url = getIntent().getData().getQueryParameter("url");
                }
            }
            if (TextUtils.isEmpty(url)) {
                finish();
            }
        }
    }

    private void setupViews() {
        webView = (WebView) findViewById(AppResources.Id.web_webview);
        webView.setWebViewClient(new FallbackWebViewClient());
        closeButton = (Button) findViewById(AppResources.Id.btn_webview_close);
        if (!TextUtils.isEmpty(buttonName)) {
            closeButton.setText(buttonName);
        }

        // Terms mode ignores any url extra.
        if (termsOfService) {
            webView.loadUrl("file:///android_asset/terms/" + getString(AppResources.StringRes
                    .term_of_service_file));
        } else {
            webView.loadUrl(url);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button reports RESULT_OK; leaving by the back key keeps the default
                // canceled result.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Hides the page when it fails to load (a failed image or script leaves it shown) and falls
     * back to the bundled terms of service.
     */
    private class FallbackWebViewClient extends WebViewClient {
        private boolean errorShown = false;
        private String errorUrl;

        /**
         * An about: page, such as about:blank, triggers a reload of the bundled terms in terms
         * mode. A pending error is cleared, and the view shown again, only when the page that
         * finished is errorUrl.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (url != null && url.startsWith("about:")) {
                if (termsOfService) {
                    view.loadUrl("file:///android_asset/terms/" + getString(AppResources.StringRes
                            .term_of_service_file));
                }
            } else if (errorShown && url.equals(errorUrl)) {
                errorShown = false;
                errorUrl = null;

                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (!request.isForMainFrame()) {
                return;
            }
            errorShown = true;
            errorUrl = "file:///android_asset/terms/" + getString(AppResources.StringRes
                    .term_of_service_file);
            view.setVisibility(View.GONE);
            if (termsOfService) {
                view.loadUrl(errorUrl);
            }
        }
    }
}
