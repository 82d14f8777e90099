/*
 * Shows a list of label/value string pairs as rows, with the value rendered as HTML when it has
 * text. The list goes to the base adapter, createContentViewHolder inflates a row and caches its
 * two TextViews, and bindContentViewHolder fills them from the pair at that position. Header and
 * footer are switched off, so their factories return null.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanlaza.app.assetlibrary.R;

import java.util.List;

public class AssetInformationTextListAdapter extends BaseHeaderFooterAdapter<Pair<String, String>> {

    private static final String TAG = "AssetInformationTextListAdapter";

    public AssetInformationTextListAdapter(List<Pair<String, String>> list) {
        super(list);
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(Context context, int viewType) {
        // hasHeader reports false, so no header row is expected to be built here.
        return null;
    }

    @Override
    protected RecyclerView.ViewHolder createFooterViewHolder(Context context, int viewType) {
        return null;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(Context context, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_asset_information_text_list, null);
        return new TextInformationViewHolder(view);
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextInformationViewHolder textViewHolder = (TextInformationViewHolder) holder;

        // A null item skips binding and sets no text on the row.
        Pair<String, String> item = getItem(position);
        if(item != null){
            textViewHolder.key.setText(item.first);

            // Null or empty values are set as-is and skip HTML parsing. Any other value is parsed,
            // so markup such as <b> shows as styled text.
            if(TextUtils.isEmpty(item.second)){
                textViewHolder.value.setText(item.second);
            }else{
                textViewHolder.value.setText(Html.fromHtml(item.second));
            }
        }
    }

    @Override
    protected boolean hasHeader() {
        return false;
    }

    @Override
    protected boolean hasFooter() {
        return false;
    }

    /**
     * Looks up both TextViews once per inflated row, so binding needs no further view searches.
     */
    public static final class TextInformationViewHolder extends RecyclerView.ViewHolder {

        public TextView key;
        public TextView value;

        public TextInformationViewHolder(View itemView) {
            super(itemView);

            key = (TextView) itemView.findViewById(R.id.tv_item_asset_information_text_key);
            value = (TextView) itemView.findViewById(R.id.tv_item_asset_information_text_value);
        }
    }

}
