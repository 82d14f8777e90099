/*
 * Shows the app version and two entries that open the terms of service in a web view and the
 * open-source list, and hooks the test settings gate onto the view holding the version text. When
 * connectivity changes, it waits two seconds and warns only if the device is still offline at that
 * point.
 */
package com.lanlaza.app.assetlibrary.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.ui.fragment.TestSettingMenuFragment;
import com.lanlaza.app.assetlibrary.utils.CommonUtils;
import com.lanlaza.app.tinnoui.OpenSourceListActivity;
import com.lanlaza.app.tinnoui.WebViewActivity;

public class AboutActivity extends BaseActivity {

    public static final String TAG = AboutActivity.class.getSimpleName();

    private TextView mVersionName;

    private TextView mDescription;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initData();
        initView();
    }

    private void initData() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mVersionName = (TextView) findViewById(R.id.tv_about_version);
        mDescription = (TextView) findViewById(R.id.tv_about_description);

        mVersionName.setText(CommonUtils.getVersionName(this));

        // The extra tells the web view to show the terms, and CLEAR_TOP with SINGLE_TOP brings an
        // existing instance of the target in the task to the front instead of stacking a new one.
        findViewById(R.id.layout_about_tos).setOnClickListener(v ->
                startActivity(new Intent(AboutActivity.this, WebViewActivity.class).putExtra("terms_of_service", true)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)));

        findViewById(R.id.layout_about_opensource).setOnClickListener(v ->
                startActivity(new Intent(AboutActivity.this, OpenSourceListActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)));
        TestSettingMenuFragment.bindGateToView(this, (View) mVersionName.getParent());

    }

    private void initView() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onConnectivityChanged() {
        super.onConnectivityChanged();
        Handler handler = new Handler();
        // The check runs when the delay ends, so a drop that recovers within 2000 ms shows
        // nothing.
        handler.postDelayed(() -> {
            if (!CommonUtils.isOnline(AboutActivity.this)) {
                // If layout_detail is absent from this layout, findViewById returns null and
                // showInstanceMessage falls back to a Toast.
                showInstanceMessage(findViewById(R.id.layout_detail), R.string.theme_download_server_connection_error);
            }
        }, 2000);
    }
}
