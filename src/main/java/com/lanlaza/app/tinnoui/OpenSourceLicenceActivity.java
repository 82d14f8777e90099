/*
 * Shows one licence text from the app's assets under a toolbar. createIntent packs the display
 * name and the asset path into the intent. onCreate builds the views before reading the asset,
 * because the reader writes into the licence view that setupViews looks up.
 */
package com.lanlaza.app.tinnoui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lanlaza.app.assetlibrary.ui.activity.BaseActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class OpenSourceLicenceActivity extends BaseActivity {

    private TextView titleView;
    private TextView licenceView;

    /**
     * The path extra joins the folder and the name, so createIntent(ctx, "opensource", "A.txt")
     * yields the asset path opensource/A.txt, relative to the assets root.
     */
    public static Intent createIntent(Context context, String path, String name) {
        Intent intent = new Intent(context, OpenSourceLicenceActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("path", path + File.separator + name);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout.activity_opensource_licence);

        setupViews();

        loadLicenceText();
    }

    /**
     * Each line gets a trailing newline, including the last one. If the asset can't be opened or
     * read, the exception is dropped and no text is set on the licence view.
     */
    private void loadLicenceText() {
        StringBuilder licenceStr = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(getAssets().open(getIntent().getStringExtra
                    ("path"))));
            String line;

            while ((line = in.readLine()) != null) {
                licenceStr.append(line).append('\n');
            }

            in.close();

            licenceView.setText(licenceStr);
        } catch (IOException e) {
        }
    }

    private void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(AppResources.Id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleView = (TextView) findViewById(AppResources.Id.tv_actionbar_title);
        titleView.setText(getIntent().getStringExtra("name"));

        licenceView = (TextView) findViewById(AppResources.Id.tv_opensource_licence);

        // Clearing the action bar title keeps the name from showing twice, since the custom title
        // view already holds it.
        getSupportActionBar().setTitle(null);
    }
}
