/*
 * Runs the asset store's main screen, where a category spinner in the toolbar picks the fragment
 * shown in the main container. When the base class reports installed assets loaded, it fetches
 * store info, may show an update dialog, checks terms of service, hands incoming intent extras on
 * to AssetDetailActivity, and then starts a session and loads the category list into the spinner
 * adapter. The adapter and the selected position are the shared state: they are saved to the
 * instance bundle, and a recreated activity reuses them instead of fetching again. Choosing a
 * spinner item calls selectCategory, which swaps in the matching fragment.
 */
package com.lanlaza.app.assetlibrary.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.config.UISet;
import com.lanlaza.app.assetlibrary.model.RecommendCategory;
import com.lanlaza.app.assetlibrary.model.StoreInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.AssetStoreSession;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreCategoryInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreFeaturedAssetInfo;
import com.lanlaza.app.assetlibrary.preference.DefaultPreferenceManager;
import com.lanlaza.app.assetlibrary.ui.adapter.list.ToolbarSpinnerAdapter;
import com.lanlaza.app.assetlibrary.ui.dialog.BaseDialogFragment;
import com.lanlaza.app.assetlibrary.ui.fragment.BaseAssetFragment;
import com.lanlaza.app.assetlibrary.ui.fragment.BaseAssetListFragment;
import com.lanlaza.app.assetlibrary.ui.fragment.CategoryTagPagerFragment;
import com.lanlaza.app.assetlibrary.ui.fragment.RecommendAssetListFragment;
import com.lanlaza.app.assetlibrary.utils.CommonUtils;
import com.lanlaza.app.tinnoui.WebViewActivity;
import com.lanlaza.app.general.task.Task;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Listens to three sources: back-stack changes, spinner item selection, and refresh requests from
 * asset list fragments, which arrive in doRefresh.
 */
public class MainActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, AdapterView.OnItemSelectedListener, BaseAssetListFragment.OnRefreshActionListener {
    private static final String TAG = "MainActivity";

    /**
     * Bundle keys under which the category list and the selected spinner position survive
     * recreation.
     */
    private static final String KEY_CATEGORY_LIST = "key_category_list";
    private static final String KEY_LAST_CATEGORY_POSTION = "key_category_pos";

    /**
     * Holds the categories shown in the spinner; stays null until categories arrive or are
     * restored, and loadStoreInfo treats null or empty as the signal to fetch from the network.
     */
    ToolbarSpinnerAdapter mToolbarSpinnerAdapter;

    View mLayoutContainer;
    ProgressBar mLoadingView;
    View mNetworkErrorLayout;
    TextView mNetworkErrorMessage;

    Spinner mSpinner;
    boolean mFirstSessionFailure = true;

    public static final String KEY_SHOW_TOS_FIRST_LAUNCH = "key_show_tos_first_launch";
    /**
     * -1 means nothing chosen yet; only values above 0 are reapplied later, so a saved position of
     * 0 falls back to the default category.
     */
    private int mSelectedCategoryPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Restoring here, before loadStoreInfo can run, lets a recreated activity find a filled
        // adapter and skip the whole network start-up.
        if (savedInstanceState != null) {
            mSelectedCategoryPosition = savedInstanceState.getInt(KEY_LAST_CATEGORY_POSTION);
            ArrayList<StoreCategoryInfo> categoryInfos = savedInstanceState.getParcelableArrayList(KEY_CATEGORY_LIST);
            if (categoryInfos != null) {
                if (mToolbarSpinnerAdapter == null) {
                    mToolbarSpinnerAdapter = new ToolbarSpinnerAdapter(this, categoryInfos);
                } else {
                    mToolbarSpinnerAdapter.setData(categoryInfos);
                }
            }
        }
        // The order matters: initView must find mSpinner and the status views before any callback
        // touches them.
        initData();
        initView();
        onSessionReady();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_LAST_CATEGORY_POSTION, mSelectedCategoryPosition);
        if (mToolbarSpinnerAdapter != null && mToolbarSpinnerAdapter.getData() != null) {
            // Copied into a new ArrayList because putParcelableArrayList takes an ArrayList,
            // whatever list type the adapter returns.
            outState.putParcelableArrayList(KEY_CATEGORY_LIST, new ArrayList<>(mToolbarSpinnerAdapter.getData()));
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Runs after onStart; when onCreate already built the adapter from the same bundle, this
        // takes the setData branch with the same list.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mSelectedCategoryPosition = savedInstanceState.getInt(KEY_LAST_CATEGORY_POSTION);
            ArrayList<StoreCategoryInfo> categoryInfos = savedInstanceState.getParcelableArrayList(KEY_CATEGORY_LIST);
            if (categoryInfos != null) {
                if (mToolbarSpinnerAdapter == null) {
                    mToolbarSpinnerAdapter = new ToolbarSpinnerAdapter(this, categoryInfos);
                } else {
                    mToolbarSpinnerAdapter.setData(categoryInfos);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onInstalledAssetsLoaded() {
        super.onInstalledAssetsLoaded();
        // The store-info fetch starts from this base-class callback, not from onCreate.
        loadStoreInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the onSessionReady call at the end of onCreate.
        onSessionLost();
    }

    private void initData() {
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated against the toolbar without attaching, so that it can be added below with
        // MATCH_PARENT action bar layout params.
        View spinnerLayout = inflater.inflate(R.layout.toolbar_spinner, toolbar, false);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        toolbar.addView(spinnerLayout, params);

        mSpinner = (Spinner) spinnerLayout.findViewById(R.id.toolbar_spinner);
        mLayoutContainer = findViewById(R.id.layout_main_container);
        mLoadingView = (ProgressBar) findViewById(R.id.pb_main);
        mNetworkErrorLayout = findViewById(R.id.layout_main_network_error);
        mNetworkErrorMessage = (TextView) findViewById(R.id.tv_network_error_message);

        // Selection events only begin once an adapter is set on the spinner, either in
        // loadStoreInfo or in setCategoryData.
        mSpinner.setOnItemSelectedListener(this);
    }


    private void loadStoreInfo() {
        // Fetches only when no categories are known. A restored adapter skips the update dialog,
        // the terms check, intent handling and loadData, and is simply reattached.
        if (mToolbarSpinnerAdapter == null || mToolbarSpinnerAdapter.getCount() == 0) {
            AssetStoreSession.getInstance(this).getStoreInfo()
                    .onResultAvailable((task, event, result) -> onUpdateStoreInfo(result))
                    .onFailure((task, event, failureReason) -> onUpdateStoreInfo(null));

        } else {
            mSpinner.setAdapter(mToolbarSpinnerAdapter);
            // Position 0 or -1 leaves the spinner on its first item.
            if (mSelectedCategoryPosition > 0) {
                mSpinner.setSelection(mSelectedCategoryPosition);
            }
            mLoadingView.setVisibility(View.GONE);
        }
    }

    final void onUpdateStoreInfo(StoreInfo result) {
        // The result arrives asynchronously, so the activity may already be gone; in that case no
        // dialog is shown and only an error is reported.
        if (!isDestroyed()) {
            if (result != null && result.hasUpdate()) {
                final BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this, getSupportFragmentManager());
                builder.setTitle(R.string.version_update_available)
                        .setMessage(getString(R.string.version_update_description, ""))
                        .setPositiveButton(R.string.update, dialog -> CommonUtils.goApplicationStore(this, result))
                        .setOnDismissListener(dialog -> {
                            // With a forced update, any dismissal closes the activity. An optional
                            // update continues to the terms check once the dialog is dismissed.
                            if (result.isForce()) {
                                finish();
                            } else {
                                checkTermsOfServices(result);
                            }
                        });
                // Only an optional update gets a negative button, so a forced update offers
                // nothing but the store link or dismissal.
                if (!result.isForce()) {
                    builder.setNegativeButton(dialog -> dialog.dismissAllowingStateLoss());
                }
                builder.show();
            } else {
                checkTermsOfServices(result);
            }
        } else {
            getTrackingEvent().reportError("GET STORE INFO", new IllegalStateException("MainActivity is destroyed"));
        }
        // Runs in every branch, right after the dialog is shown rather than after it is dismissed,
        // so categories load while the dialog is still up.
        loadData();
    }

    final void checkTermsOfServices(StoreInfo result) {
        // New terms are recorded in preferences before the acceptance check below reads them.
        if (result != null && result.hasNewTerms(this)) {
            DefaultPreferenceManager.setNewTermsOfService(this, result);
        }
        // Terms not yet accepted: the terms page comes first; its result leads to checkIntent.
        if (DefaultPreferenceManager.checkTermsOfServices(this)) {
            checkIntent();
        } else {
            // Request code 120 is handled in onActivityResult. The extras ask WebViewActivity for
            // the terms page with an agree-labelled button.
            startActivityForResult(new Intent(this, WebViewActivity.class).putExtra("terms_of_service", true)
                    .putExtra("button_name", getString(R.string.agree)), REQUEST_TERMS_OF_SERVICES);
        }
    }

    final void loadData() {
        // Categories are requested only inside onComplete, so the category fetch always follows a
        // finished session start.
        AssetStoreSession.getInstance(this)
                .beginSession()
                .onComplete((task, event) -> AssetStoreSession.getInstance(MainActivity.this).getCategoryList(null, true)
                        .onResultAvailable((categoryTask, categoryEvent, result) -> {
                            // A successful fetch clears any earlier connection error before the
                            // spinner is filled.
                            mNetworkErrorLayout.setVisibility(View.GONE);
                            setCategoryData(result);
                        })
                        .onFailure((categoryTask, categoryEvent, failureReason) -> {
                            if (!isDestroyed()) {
                                // A missing connection is shown inline and the user stays on the
                                // screen. Any other failure opens an error dialog whose dismissal
                                // finishes the activity, including a dismissal through OK.
                                if (failureReason.getException() instanceof NoConnectionError) {
                                    mNetworkErrorLayout.setVisibility(View.VISIBLE);
                                    mNetworkErrorMessage.setText(R.string.theme_download_server_connection_error);
                                    mLoadingView.setVisibility(View.GONE);
                                } else {
                                    new BaseDialogFragment.Builder(MainActivity.this, getSupportFragmentManager())
                                            .setTitle(R.string.error_title)
                                            .setMessage(failureReason.getLocalizedMessage(MainActivity.this))
                                            .setSubMessage(failureReason.getMessage())
                                            .setOnDismissListener(dialog -> finish())
                                            .setPositiveButton(android.R.string.ok, dialog -> dialog.dismissAllowingStateLoss())
                                            .show();
                                }
                            } else {
                                getTrackingEvent().reportError("CATEGORY LIST FAIL", new IllegalStateException("MainActivity is destroyed"));
                            }
                        }))
                .onFailure(new Task.OnFailListener() {
                    @Override
                    public void onFail(Task task, Task.Event event, Task.TaskError failureReason) {
                        // setCategoryData(null) keeps any existing adapter, hides the loader and
                        // applies the selection. The two lines after it then override the
                        // visibility and message it may have set, so the order must stay.
                        setCategoryData(null);
                        mNetworkErrorLayout.setVisibility(View.VISIBLE);
                        mNetworkErrorMessage.setText(R.string.theme_download_server_connection_error);
                    }
                });
    }

    private void checkIntent() {
        // Push-opened launches carry this flag and take a separate route with their own extras.
        if (getIntent().getBooleanExtra("AssetStore.intent.extra.from.push", false)) {
            doPushIntent(getIntent());
        } else {
            doIntent(getIntent());
        }
    }

    private void doPushIntent(Intent intent) {
        if (intent != null) {
            String idStr = intent.getStringExtra("AssetStore.intent.extra.AssetID");
            String idFeatruedStr = intent.getStringExtra("AssetStore.intent.featured.id");
            boolean isGoHome = intent.getBooleanExtra("AssetStore.intent.home", false);
            // With the home flag set, nothing is opened and the main screen stays.
            if (!isGoHome) {
                // An asset id takes precedence over a featured id when both are present.
                if (idStr != null) {
                    try {
                        // A non-numeric id is caught and logged, and the main screen stays open.
                        int assetIndex = Integer.parseInt(idStr);
                        Intent assetActivity = AssetDetailActivity.makeIntent(MainActivity.this, assetIndex, null);
                        startActivity(assetActivity);
                    } catch (Exception e) {
                        Log.e(TAG, "doPushIntent: asset index", e);
                    }
                } else if (idFeatruedStr != null) {
                    try {
                        int featuredIndex = Integer.parseInt(idFeatruedStr);
                    } catch (Exception e) {
                        Log.e(TAG, "doPushIntent: featuredIndex index", e);
                    }
                }
            }
        } else {
            Log.e(TAG, "doPushIntent: INTENT IS NULL ");
        }
    }

    private void doIntent(Intent intent) {
        if (intent != null) {
            // Reads from getIntent() rather than the parameter; checkIntent passes getIntent(), so
            // both are the same object. Multi-select defaults to true when the extra is absent.
            boolean showMultiSelectBtn = getIntent().getBooleanExtra("AssetStore.intent.extra.MultiSelect", true);
            String assetImageUrl = getIntent().getStringExtra("AssetStore.intent.extra.AssetImageUrl");
            StoreAssetInfo assetObject = getIntent().getParcelableExtra("AssetStore.intent.extra.AssetObject");
            String idStr = getIntent().getStringExtra("AssetStore.intent.extra.AssetID");
            if (idStr != null) {
                try {
                    // An "FL" prefix takes a number after two characters. For example, "FL5" gives
                    // 5, which is above 2 and opens asset 5 directly, while "FL2" gives 2, which
                    // loads that featured list and opens one random entry. A bad number lands in
                    // the catch below.
                    if (idStr.startsWith("FL")) {
                        int idx = Integer.parseInt(idStr.substring(2));
                        if (idx > 2) {
                            Intent assetActivity = AssetDetailActivity.makeIntent(MainActivity.this, idx, assetImageUrl);
                            assetActivity.putExtra("AssetStore.intent.extra.MultiSelect", false);
                            startActivity(assetActivity);
                            finish();
                        } else {
                            AssetStoreSession.getInstance(this)
                                    .getFeaturedAssets(0, 10, idx, 0, null, true)
                                    .onResultAvailable((task, event, result) -> {
                                        // open a random asset of the featured list
                                        StoreFeaturedAssetInfo featuredInfo = result;
                                        if (featuredInfo != null && featuredInfo.getFeaturedAssetList() != null
                                                && featuredInfo.getFeaturedAssetList().size() > 0) {
                                            // Seeded from the clock, the absolute value reduced
                                            // modulo the list size picks the entry. With 4 entries
                                            // and nextInt returning -7, the index is 7 % 4 = 3.
                                            int index = Math.abs(new Random(System.currentTimeMillis()).nextInt())
                                                    % featuredInfo.getFeaturedAssetList().size();
                                            if (featuredInfo.getFeaturedAssetList().size() > index) {
                                                Intent assetActivity = AssetDetailActivity.makeIntent(MainActivity.this,
                                                        featuredInfo.getFeaturedAssetList().get(index));
                                                assetActivity.putExtra("AssetStore.intent.extra.MultiSelect", false);
                                                startActivity(assetActivity);
                                                // The main screen closes only when a detail screen
                                                // was started. An empty list or a failed request
                                                // leaves it open.
                                                finish();
                                            }
                                        }
                                    })
                                    .onFailure((task, event, failureReason) -> Log.w(TAG, "onFail: ", failureReason.getException()));
                        }
                    } else {
                        // Parsed even when an asset object is supplied, so a non-numeric id always
                        // ends in the catch with nothing opened.
                        int assetIndex = Integer.parseInt(idStr);
                        Intent assetActivity;
                        if (assetObject != null) {
                            assetActivity = AssetDetailActivity.makeIntent(MainActivity.this, assetObject);
                        } else {
                            assetActivity = AssetDetailActivity.makeIntent(MainActivity.this, assetIndex, assetImageUrl);
                        }
                        // Passes the caller's multi-select choice through, while both FL routes
                        // force it to false.
                        assetActivity.putExtra("AssetStore.intent.extra.MultiSelect", showMultiSelectBtn);
                        startActivity(assetActivity);
                        finish();
                    }
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Invalid Asset index : " + idStr, e);
                }
            }
        } else {
            Log.e(TAG, "doIntent: INTENT IS NULL ");
        }
    }

    /**
     * Builds the spinner list from the fetched categories, with a recommend entry first when store
     * info allows it. It then updates the status views and chooses the initial spinner position.
     */
    final void setCategoryData(List<StoreCategoryInfo> categories) {
        if (categories != null) {
            boolean isShowRecommend = false;
            // Store info is read only if its task has already signalled a result; otherwise no
            // recommend entry is added.
            if (AssetStoreSession.getInstance(MainActivity.this).getStoreInfo().didSignalEvent(Task.Event.RESULT_AVAILABLE)) {
                StoreInfo storeInfo = AssetStoreSession.getInstance(MainActivity.this).getStoreInfo().getResult();
                isShowRecommend = storeInfo.isShowingRecommendPage();
            }
            ArrayList<StoreCategoryInfo> list = new ArrayList<>();
            if (isShowRecommend) {
                list.add(new RecommendCategory(this));
            }
            list.addAll(categories);

            // prepare category nav
            if (mToolbarSpinnerAdapter == null) {
                mToolbarSpinnerAdapter = new ToolbarSpinnerAdapter(this, list);
                // The adapter is attached to the spinner only when first created, and later calls
                // only replace its data.
                mSpinner.setAdapter(mToolbarSpinnerAdapter);
            } else {
                mToolbarSpinnerAdapter.setData(list);
            }
        }
        mLoadingView.setVisibility(View.GONE);
        if (mToolbarSpinnerAdapter != null) {
            // The status layout is shown only when the adapter is empty. The no_available text is
            // set either way and simply stays hidden when the layout is gone.
            mNetworkErrorLayout.setVisibility(mToolbarSpinnerAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
            mNetworkErrorMessage.setText(R.string.no_available);
        }

        // The MimeType extra, defaulting to 0, picks the UISet whose resource key decides the
        // default category.
        UISet uiSet = UISet.getUiSetByValue(getIntent().getIntExtra("AssetStore.intent.extra.MimeType", 0));
        List<StoreCategoryInfo> list = null;
        if (categories != null) {
            // Filters the raw categories, which never include the recommend entry, and blockingGet
            // returns at once because the source is an in-memory list.
            list = Observable.fromIterable(categories)
                    .filter(category -> category.getResourceKey().equalsIgnoreCase(uiSet.getResourceKey()))
                    .toList().blockingGet();
        }
        int defaultPosition = 0;
        if (list != null && list.size() > 0) {
            // The default is the first category whose resource key matches the UI set, ignoring
            // case, at its place in the spinner (after the recommend entry). With no match it stays 0.
            defaultPosition = mToolbarSpinnerAdapter.getData().indexOf(list.get(0));
        }
        // A saved position above 0 wins over the default. Either call fires onItemSelected, which
        // loads the fragment for that category.
        if (mSelectedCategoryPosition > 0) {
            mSpinner.setSelection(mSelectedCategoryPosition);
        } else {
            mSpinner.setSelection(defaultPosition);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Builds whose package name contains "vasset" lose the manage-assets item.
        if (getPackageName().contains("vasset")) {
            menu.removeItem(R.id.action_manage_assets);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onAssetListUpdated() {
        super.onAssetListUpdated();
        // Top-level asset fragments are updated directly. For a category pager, its added child
        // asset fragments are updated instead, since the pages live in the pager's child manager.
        if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
            for (Fragment frag : getSupportFragmentManager().getFragments()) {
                if (frag instanceof CategoryTagPagerFragment) {
                    if (frag.isAdded()) {
                        List<Fragment> childFragments = frag.getChildFragmentManager().getFragments();
                        for (Fragment childFrag : childFragments) {
                            if (childFrag instanceof BaseAssetFragment && childFrag.isAdded()) {
                                ((BaseAssetFragment) childFrag).updateAssets();
                            }
                        }
                    }
                } else if (frag instanceof BaseAssetFragment && frag.isAdded()) {
                    ((BaseAssetFragment) frag).updateAssets();
                }
            }
        }
    }

    @Override
    protected void openAbout() {
        super.openAbout();
        // SINGLE_TOP with CLEAR_TOP reuses an existing instance and removes activities above it
        // instead of stacking a second copy.
        startActivity(new Intent(this, AboutActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    protected void openManageAssets() {
        super.openManageAssets();
        startActivity(new Intent(this, ManageAssetActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    protected void onConnectivityChanged() {
        super.onConnectivityChanged();
        // Waits 2000 ms before checking, so a brief drop while the network switches does not
        // trigger the message.
        new Handler().postDelayed(() -> {
            if (!CommonUtils.isOnline(MainActivity.this)) {
                showInstanceMessage(findViewById(R.id.layout_detail), R.string.theme_download_server_connection_error);
            }
        }, 2000);
    }

    @Override
    public void onBackStackChanged() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
            if (entry != null && entry.getBreadCrumbTitle() != null) {
                entry.getBreadCrumbTitle().toString();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_TERMS_OF_SERVICES:
                // Only RESULT_OK marks the terms accepted and goes on to intent handling. Any
                // other result, such as backing out, closes the activity.
                if (resultCode == RESULT_OK) {
                    DefaultPreferenceManager.setCheckTermsOfServices(this, true);
                    checkIntent();
                } else {
                    finish();
                }
                break;
        }
    }

    private static final int REQUEST_TERMS_OF_SERVICES = 120;

    public void selectCategory(int position) {
        // Requires the position to be below the item count and the activity to be alive. Both the
        // spinner listener and doRefresh come through here.
        if (mToolbarSpinnerAdapter != null && mToolbarSpinnerAdapter.getCount() > position && !isDestroyed()) {
            mSelectedCategoryPosition = position;
            // The position is stored before the fragment swap, so the next saved state keeps it.
            mToolbarSpinnerAdapter.select(position, true);
            mToolbarSpinnerAdapter.notifyDataSetChanged();
            StoreCategoryInfo category = mToolbarSpinnerAdapter.getItem(position);
            // A category index above 0 opens a tag pager tagged by alias name, and -1 opens the
            // recommend list. Any other index changes no fragment but still sends the click event.
            if (category.getCategoryIdx() > 0) {
                addFragment(CategoryTagPagerFragment.class, CategoryTagPagerFragment.makeArguments(this, category), R.id.layout_main_container, "category_fragment" + category.getCategoryAliasName(), false);
            } else if (category.getCategoryIdx() == -1) {
                addFragment(RecommendAssetListFragment.class, null, R.id.layout_main_container, "recommend_fragment", false);
            }
            // Sent for every accepted selection, including the reselection done by doRefresh.
            getTrackingEvent().sendClickTabEvent(category);
        }
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        selectCategory(position);
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {

    }

    @Override
    public void doRefresh() {
        Log.i(TAG, "DO REFRESH ASSET LIST");
        // Passes false where loadData passes true, and the list is rebuilt exactly as in
        // setCategoryData.
        AssetStoreSession.getInstance(MainActivity.this).getCategoryList(null, false)
                .onResultAvailable((task, event, result) -> {
                    List<StoreCategoryInfo> categories = result;
                    if (categories != null) {
                        boolean isShowRecommend = false;
                        if (AssetStoreSession.getInstance(MainActivity.this).getStoreInfo().didSignalEvent(Task.Event.RESULT_AVAILABLE)) {
                            StoreInfo storeInfo = AssetStoreSession.getInstance(MainActivity.this).getStoreInfo().getResult();
                            isShowRecommend = storeInfo.isShowingRecommendPage();
                        }
                        ArrayList<StoreCategoryInfo> list = new ArrayList<>();
                        if (isShowRecommend) {
                            list.add(new RecommendCategory(this));
                        }
                        list.addAll(categories);
                        // The position is read before setData and reapplied after it, so the same
                        // index is selected even if the list changed. For example, position 2
                        // stays 2.
                        int currentPosition = mSpinner.getSelectedItemPosition();
                        mToolbarSpinnerAdapter.setData(list);
                        selectCategory(currentPosition);

                        // After reselection, each added category pager is told to refresh its own
                        // content.
                        for (Fragment f : getSupportFragmentManager().getFragments()) {
                            if (f != null && f.isAdded() && f instanceof CategoryTagPagerFragment) {
                                ((CategoryTagPagerFragment) f).onRefresh();
                            }
                        }
                    }
                })
                .onFailure((task, event, failureReason) -> {

                });
    }
}
