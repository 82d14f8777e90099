/*
 * Lists every file in the assets folder opensource and opens the matching licence screen on a tap.
 * loadLicenceFiles reads the file names and hands them to populateList. The adapter subclass there
 * passes the same folder and the tapped name to OpenSourceLicenceActivity.createIntent.
 */
package com.lanlaza.app.tinnoui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lanlaza.app.assetlibrary.ui.activity.BaseActivity;
import com.lanlaza.app.assetlibrary.ui.adapter.list.OpenSourceListAdapter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class OpenSourceListActivity extends BaseActivity {
    private TextView titleView;
    private RecyclerView listView;
    private OpenSourceListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.activity_opensource);

        setupViews();

        loadLicenceFiles();
    }

    /**
     * The adapter is built only on the first call. Later calls leave the existing list unchanged,
     * so passing new files here has no effect.
     */
    private void populateList(List<String> files) {
        if (adapter == null) {
            adapter = new OpenSourceListAdapter(files) {
                @Override
                protected void openItemDetail(RecyclerView.ViewHolder holder, int position, String name) {
                    startActivity(OpenSourceLicenceActivity.createIntent(OpenSourceListActivity.this, "opensource", name));
                }
            };
            listView.setAdapter(adapter);
        }
    }

    private void loadLicenceFiles() {
        try {
            // If listing fails, no adapter is ever set and the list stays empty.
            String[] files = getAssets().list("opensource");
            populateList(Arrays.asList(files));
        } catch (IOException e) {
        }
    }

    private void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(AppResources.Id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleView = (TextView) findViewById(AppResources.Id.tv_actionbar_title);
        listView = (RecyclerView) findViewById(AppResources.Id.rv_opensource);

        // The action bar's title is moved into the custom title view and then cleared, so it shows
        // only once.
        titleView.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setTitle(null);

        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }
}
