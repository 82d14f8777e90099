/*
 * Shows one store category as a tabbed ViewPager. The first page lists the whole category, and
 * when the store info allows it, one more page per subcategory follows. FragmentStore gives the
 * page fragment class and its arguments, so every page of a category uses the same fragment class
 * and differs only in its bundle. The category is read from the arguments in onCreate, before
 * onViewCreated calls loadData to build the pages. A refresh is passed down to each child
 * BaseAssetFragment, and page changes send a subcategory click event and pause audio.
 */
package com.lanlaza.app.assetlibrary.ui.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.model.StoreInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.AssetStoreSession;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreCategoryInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreSubcategoryInfo;
import com.lanlaza.app.assetlibrary.ui.activity.BaseActivity;
import com.lanlaza.app.assetlibrary.ui.activity.BaseAssetActivity;
import com.lanlaza.app.assetlibrary.ui.adapter.pager.MainPagerAdapter;
import com.lanlaza.app.assetlibrary.utils.CommonUtils;
import com.lanlaza.app.assetlibrary.view.PagerSlidingTabStrip;
import com.lanlaza.app.assetlibrary.view.PagerTabContent;
import com.lanlaza.app.general.task.Task;

import java.util.ArrayList;
import java.util.List;

public class CategoryTagPagerFragment extends BaseFragment
            implements ViewPager.OnPageChangeListener, PagerTabContent {

    private static final String TAG = "CTagPager";
    private static final String KEY_CATEGORY_OBJECT = "category_object";

    /**
     * The category read from the arguments under KEY_CATEGORY_OBJECT. getCategoryName also reads
     * it again.
     */
    private StoreCategoryInfo mCategoryInfo;

    private MainPagerAdapter mPagerAdapter;
    /**
     * Page descriptions in page order. The list is created empty in initData and is filled only
     * when the pager adapter is first built.
     */
    private ArrayList<MainPagerAdapter.FragmentSet> mFragmentSets;

    private ViewPager mViewPager;
    private PagerSlidingTabStrip mTab;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_category_tag_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTab = (PagerSlidingTabStrip) view.findViewById(R.id.tab_fragment_tag_pager);
        mViewPager = (ViewPager) view.findViewById(R.id.vp_fragment_tag_pager);
        mViewPager.addOnPageChangeListener(this);

        loadData();
    }

    public void loadData() {

        boolean isShowingSubCategory = false;
        // The store info counts only if its task has already signalled a result. Otherwise
        // subcategories stay hidden and the pager has just the category page; nothing here waits
        // for the result.
        if (AssetStoreSession.getInstance(getActivity()).getStoreInfo().didSignalEvent(Task.Event.RESULT_AVAILABLE)) {
            StoreInfo storeInfo = AssetStoreSession.getInstance(getActivity()).getStoreInfo().getResult();
            isShowingSubCategory = storeInfo.isShowingSubCategory();
        }


        if (mCategoryInfo != null) {
            if(getActivity() != null) {
                // The adapter and its pages are built once. When the view is recreated, the kept
                // adapter is set on the new ViewPager, so mFragmentSets is not appended to a
                // second time.
                if (mPagerAdapter == null) {
                    // Asset 의 mCategoryInfo 기준으로 해줘야 함.
                    mViewPager.setOffscreenPageLimit(1);
                    // Page 0 is given no subcategory, so it shows the whole category. The
                    // offscreen limit keeps one page on each side of the current one alive.
                    mFragmentSets.add(
                            new MainPagerAdapter.FragmentSet(
                                    FragmentStore.getFragmentClass(mCategoryInfo),
                                    FragmentStore.makeBundle(getActivity(), mCategoryInfo, null),
                                    mCategoryInfo
                            )
                    );

                    if (isShowingSubCategory) {
                        List<StoreSubcategoryInfo> subCategoryInfos;
                        subCategoryInfos = mCategoryInfo.getSubCategories();
                        if (subCategoryInfos != null) {
                            // Adds one page per subcategory, in the order getSubCategories returns
                            // them. Each uses the category's fragment class and a bundle naming
                            // that subcategory.
                            for (StoreSubcategoryInfo subCategoryInfo : subCategoryInfos) {
                                mFragmentSets.add(
                                        new MainPagerAdapter.FragmentSet(
                                                FragmentStore.getFragmentClass(mCategoryInfo),
                                                FragmentStore.makeBundle(getActivity(), mCategoryInfo, subCategoryInfo),
                                                mCategoryInfo
                                        )
                                );
                            }
                        }
                    }

                    // The last argument is the class's simple name followed by the category alias,
                    // so each category's pager gets its own name.
                    mPagerAdapter = new MainPagerAdapter(
                            getChildFragmentManager(),
                            mFragmentSets,
                            CategoryTagPagerFragment.class.getSimpleName() + mCategoryInfo.getCategoryAliasName()
                    );

                    mViewPager.setAdapter(mPagerAdapter);
                    mTab.setViewPager(mViewPager);
                } else {
                    mViewPager.setAdapter(mPagerAdapter);
                    mTab.setViewPager(mViewPager);
                }
            }
        }

        // The tab strip is shown only when subcategory pages are allowed and the category has at
        // least one subcategory; otherwise there is a single page to switch to.
        mTab.setVisibility(
                (mCategoryInfo.getSubCategories() != null && mCategoryInfo.getSubCategories().size() != 0 && isShowingSubCategory)
                        ? View.VISIBLE
                        : View.GONE
        );

        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Passes the refresh to each child fragment that is a BaseAssetFragment. Null entries in
        // the manager's list are skipped.
        List<Fragment> fragmentList = getChildFragmentManager().getFragments();
        for(Fragment fragment : fragmentList){
            if(fragment != null && fragment instanceof BaseAssetFragment){
                ((BaseAssetFragment)fragment).onRefresh();
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void initData() {
        mFragmentSets = new ArrayList<>();
        mCategoryInfo = getArguments().getParcelable(KEY_CATEGORY_OBJECT);
    }

    /**
     * Picks the category name for the current language, then the alias, then the platform's
     * select-all string. Returns null when no category was passed. It reads the arguments again,
     * replacing mCategoryInfo.
     */
    private String getCategoryName(Context context) {
        String categoryName = null;
        mCategoryInfo = getArguments().getParcelable(KEY_CATEGORY_OBJECT);
        if (mCategoryInfo != null) {
            categoryName = mCategoryInfo.getCategoryName().get(CommonUtils.getLanguage(context));
            if (TextUtils.isEmpty(categoryName)) {
                categoryName = mCategoryInfo.getCategoryAliasName();
                if (TextUtils.isEmpty(categoryName)) {
                    categoryName = context.getString(android.R.string.selectAll);
                }
            }
        }
        return categoryName;
    }

    @Override
    public String getTitle(Context context) {
        return getCategoryName(context);
    }

    @Override
    public int getImageResource() {
        return R.mipmap.ic_launcher;
    }

    /**
     * Builds the bundle that initData reads, holding the category under KEY_CATEGORY_OBJECT.
     */
    public static Bundle makeArguments(Context context, StoreCategoryInfo categoryInfo) {
        Bundle arg = new Bundle();
        arg.putParcelable(KEY_CATEGORY_OBJECT, categoryInfo);
        return arg;
    }

    @Override
    public String getTabTitle(Context context) {
        return getCategoryName(context);
    }

    @Override
    public Drawable getTabDrawable(Context context) {
        return null;
    }

    @Override
    public TabIcon getIconState() {
        return TabIcon.Text;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Page 0 is the whole category, so page n maps to subcategory n - 1. Selecting page 2
        // tracks subcategory 1, and selecting page 0 tracks nothing.
        if(getActivity() != null){
            if(getActivity() instanceof BaseAssetActivity){
                position = position - 1;
                if (position >= 0) {
                    if(mCategoryInfo != null){
                        if(mCategoryInfo.getSubCategories().size() > position){
                            //category 별 sub 클릭 트래킹
                            ((BaseAssetActivity)getActivity()).getTrackingEvent().
                                    sendClickSubTabEvent(mCategoryInfo, mCategoryInfo.getSubCategories().get(position));
                        }
                    }
                }

                // On each page change, while the host is a BaseAssetActivity, its audio player is
                // paused.
                if(getActivity() != null){
                    if(getActivity() instanceof BaseActivity){
                        (((BaseActivity)getActivity()).getAudioPlayerWrapper()).pause();
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
