/*
 * Feeds a toolbar Spinner with store categories, using item_toolbar_spinner for the closed view
 * and item_toolbar_spinner_dropdown for each dropdown row. Both show the category name for the
 * current language and fall back to the alias name. select records the one position that the
 * dropdown marks as selected, while the other selection methods do nothing or return fixed values.
 * setData and clear change the list and call notifyDataSetChanged so the Spinner redraws.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreCategoryInfo;
import com.lanlaza.app.assetlibrary.utils.CommonUtils;

import java.util.List;

public class ToolbarSpinnerAdapter extends BaseAdapter implements BaseAdapterImpl<StoreCategoryInfo> {
    private final static String TAG = ToolbarSpinnerAdapter.class.getSimpleName();

    private Context mContext;
    private List<StoreCategoryInfo> mCategories;
    /**
     * Holds the position passed to select. It starts at 0, so the first dropdown row shows as
     * selected until select is called.
     */
    private int mSelectedPosition;

    public ToolbarSpinnerAdapter(Context context, List<StoreCategoryInfo> items) {
        mContext = context;
        // The list is kept as given, not copied, so clear also empties the caller's list.
        mCategories = items;
    }

    @Override
    public int getCount() {
        return mCategories.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The tag records which layout a recycled view came from. A view tagged for the closed
        // spinner is replaced by a fresh dropdown row, so the findViewById calls below find the
        // dropdown ids. A view with no tag is reused as it is.
        if (convertView == null || (convertView.getTag() != null && !convertView.getTag().toString().equals("DROPDOWN"))) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_toolbar_spinner_dropdown, parent, false);
            convertView.setTag("DROPDOWN");
        }
        TextView itemNameView = (TextView) convertView.findViewById(R.id.tv_item_toolbar_spinner_dropdown);
        itemNameView.setSelected(mSelectedPosition == position);
        View divider = convertView.findViewById(R.id.divider_item_toolbar_spinner_dropdown);

        // If the name map is null or has no entry for the current language key, the alias name is
        // shown; otherwise that entry is shown.
        String itemName = getItem(position).getCategoryAliasName();
        //Store category name
        if(getItem(position).getCategoryName() != null &&
                getItem(position).getCategoryName().get(CommonUtils.getLanguage(mContext)) != null) {
            itemName = getItem(position).getCategoryName().get(CommonUtils.getLanguage(mContext));
        }

        // The last row hides its divider and all others show it, which also resets views that are
        // recycled from another position.
        if (getCount()-1 == position) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
        itemNameView.setText(itemName);

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This is the mirror of the dropdown check, so only untagged views or views tagged
        // NON_DROPDOWN are reused.
        if (convertView == null || (convertView.getTag() != null && !convertView.getTag().toString().equals("NON_DROPDOWN"))) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_toolbar_spinner, parent, false);
            convertView.setTag("NON_DROPDOWN");
        }
        TextView itemNameView = (TextView) convertView.findViewById(R.id.tv_item_toolbar_spinner);

        String itemName = getItem(position).getCategoryAliasName();
        //Store category name
        if(getItem(position).getCategoryName() != null &&
                getItem(position).getCategoryName().get(CommonUtils.getLanguage(mContext)) != null) {
            itemName = getItem(position).getCategoryName().get(CommonUtils.getLanguage(mContext));
        }
        itemNameView.setText(itemName);

        return convertView;
    }

    @Override
    public StoreCategoryInfo getItem(int position) {
        return mCategories.get(position);
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    @Override
    public List<StoreCategoryInfo> getData() {
        return mCategories;
    }

    @Override
    public void setData(List<StoreCategoryInfo> items) {
        mCategories = items;
        notifyDataSetChanged();
    }

    @Override
    public void toggle(int position) {

    }

    @Override
    public void select(int position, boolean select) {
        // The select flag is ignored and only the position is stored. No notify call is made here,
        // so the views show the change only on their next redraw.
        mSelectedPosition = position;
    }

    @Override
    public boolean isSelect(int position) {
        return false;
    }

    @Override
    public void clearSelections() {

    }

    @Override
    public List<StoreCategoryInfo> getSelections() {
        return null;
    }

    @Override
    public void clear() {
        mCategories.clear();
        notifyDataSetChanged();
    }
}
