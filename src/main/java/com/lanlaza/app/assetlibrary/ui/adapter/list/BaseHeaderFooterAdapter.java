/*
 * Maps adapter positions onto a data list framed by an optional header slot at position 0 and an
 * optional footer slot at the end, and keeps a set of selected data indexes. getItemViewType picks
 * the slot kind. onCreateViewHolder and onBindViewHolder then route through chains of overridable
 * create and bind hooks, whose innermost defaults return null or do nothing until a subclass
 * overrides one link. Taps pass from onItemClick to openItemDetail to dispatchItemClick and then
 * to the listener. Selections live in a sparse array keyed by data position and can be saved to
 * and restored from a Bundle.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter with an optional header row before the data and an optional footer row
 * after it, plus a selection flag per data index. Every hook below gets the data position (the
 * header slot removed).
 */
public abstract class BaseHeaderFooterAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements BaseAdapterImpl<T> {

    /**
     * Full-width row types; the grid span lookups give these the whole row.
     */
    public static final int TYPE_HEADER = 0x98;
    /**
     * A subclass type from getViewType equal to TYPE_HEADER or TYPE_FOOTER would be routed as a
     * header or footer, so item types must stay apart from these values.
     */
    public static final int TYPE_FOOTER = 0x99;
    public static final int TYPE_ITEM = 1;

    /**
     * Bundle key under which onSaveInstance stores the selected data indexes.
     */
    private static final String KEY_SELECTIONS = "BaseHeaderFooterAdapter.selections";

    /**
     * Row click and long-click reported with the data position.
     */
    public interface OnItemClickListener {
        void onItemClick(RecyclerView.ViewHolder itemHolder, int position, Object data);

        boolean onItemLongClick(RecyclerView.ViewHolder itemHolder, int position, Object data);
    }

    /**
     * Holds the caller's list itself, not a copy, so clear() empties it for the caller too.
     */
    private List<T> mItems;
    /**
     * Only selected data positions are kept as keys, because select(false) deletes the key. Its
     * size is therefore the selection count, and keyAt walks the keys in ascending order.
     */
    private final SparseBooleanArray mSelections = new SparseBooleanArray();
    private OnItemClickListener mOnItemClickListener;

    public BaseHeaderFooterAdapter(List<T> items) {
        mItems = items;
    }

    protected abstract boolean hasHeader();

    protected abstract boolean hasFooter();

    /**
     * Subtract this to turn an adapter position into a data position; add it to go back.
     */
    private int headerOffset() {
        return hasHeader() ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // Example: 3 items with both header and footer give 5 rows: header at 0, items at 1 to 3,
        // footer at 4.
        return mItems.size() + headerOffset() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (hasHeader() && position == 0) {
            return TYPE_HEADER;
        }
        // With no data and both slots shown, positions 0 and 1 are the header and the footer.
        if (hasFooter() && position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        // Passes the data position, so a subclass can choose a different item type per item.
        return getViewType(position - headerOffset());
    }

    protected int getViewType(int position) {
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_HEADER) {
            holder = createHeaderHolder(context, viewType);
        } else if (viewType == TYPE_FOOTER) {
            holder = createFooterHolder(context, viewType);
        } else {
            holder = createViewHolder(context, viewType);
        }
        // A subclass may give no holder for a slot it shows (an empty header): use a blank row.
        return holder != null ? holder : new RecyclerView.ViewHolder(new View(context)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_HEADER) {
            // The header gets its adapter position, which is always 0.
            bindHeaderHolder(holder, position);
        } else if (type == TYPE_FOOTER) {
            // The footer's data position equals the data size. For example, 3 items with a header
            // put the footer at adapter position 4, which becomes 3.
            bindFooterHolder(holder, position - headerOffset());
        } else {
            bindItemHolder(holder, position - headerOffset());
        }
    }

    /**
     * Each create and bind path has two or three layers, so a subclass may override whichever
     * layer suits it.
     */
    protected RecyclerView.ViewHolder createHeaderHolder(Context context, int viewType) {
        return createHeaderViewHolder(context, viewType);
    }

    protected RecyclerView.ViewHolder createHeaderViewHolder(Context context, int viewType) {
        return null;
    }

    protected RecyclerView.ViewHolder createFooterHolder(Context context, int viewType) {
        return createFooterViewHolder(context, viewType);
    }

    protected RecyclerView.ViewHolder createFooterViewHolder(Context context, int viewType) {
        return null;
    }

    protected RecyclerView.ViewHolder createViewHolder(Context context, int viewType) {
        return createItemHolder(context, viewType);
    }

    protected RecyclerView.ViewHolder createItemHolder(Context context, int viewType) {
        return createContentViewHolder(context, viewType);
    }

    protected RecyclerView.ViewHolder createContentViewHolder(Context context, int viewType) {
        return null;
    }

    protected void bindHeaderHolder(RecyclerView.ViewHolder holder, int position) {
        bindHeader(holder, position);
    }

    protected void bindHeader(RecyclerView.ViewHolder holder, int position) {
    }

    protected void bindFooterHolder(RecyclerView.ViewHolder holder, int position) {
        bindFooter(holder, position);
    }

    protected void bindFooter(RecyclerView.ViewHolder holder, int position) {
    }

    protected void bindItemHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    protected void bindItem(RecyclerView.ViewHolder holder, int position) {
        bindContentViewHolder(holder, position);
    }

    protected void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * A row tap: opens the item's detail where a subclass knows how, else reports to the listener.
     */
    protected void onItemClick(RecyclerView.ViewHolder holder, int position, T item) {
        openItemDetail(holder, position, item);
    }

    protected void openItemDetail(RecyclerView.ViewHolder holder, int position, T item) {
        dispatchItemClick(holder, position, item);
    }

    /**
     * With no listener set, a tap does nothing here.
     */
    protected void dispatchItemClick(RecyclerView.ViewHolder holder, int position, T item) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(holder, position, item);
        }
    }

    @Override
    public void setData(List<T> list) {
        mItems = list;
        notifyDataSetChanged();
    }

    @Override
    public List<T> getData() {
        return mItems;
    }

    @Override
    public T getItem(int position) {
        // Out-of-range positions give null instead of throwing; getSelections relies on this to
        // skip indexes past the current data.
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public void clear() {
        // Also drops every selection, since those indexes would no longer point at any item.
        mItems.clear();
        mSelections.clear();
        notifyDataSetChanged();
    }

    @Override
    public void toggle(int position) {
        select(position, !isSelect(position));
        // The selection is stored by data position, but the row to redraw is at the adapter
        // position, hence the added header offset.
        notifyItemChanged(position + headerOffset());
    }

    @Override
    public boolean isSelect(int position) {
        return mSelections.get(position);
    }

    /**
     * Unlike toggle, this notifies nothing, so the caller must refresh the rows it changed.
     */
    @Override
    public void select(int position, boolean select) {
        if (select) {
            mSelections.put(position, true);
        } else {
            mSelections.delete(position);
        }
    }

    @Override
    public List<T> getSelections() {
        List<T> selections = new ArrayList<>();
        for (int i = 0; i < mSelections.size(); i++) {
            // A saved index may lie past the current data; getItem returns null for it and it is
            // skipped.
            T item = getItem(mSelections.keyAt(i));
            if (item != null) {
                selections.add(item);
            }
        }
        return selections;
    }

    @Override
    public void clearSelections() {
        mSelections.clear();
        notifyDataSetChanged();
    }

    public void onSaveInstance(Bundle outState) {
        // A SparseBooleanArray cannot go into a Bundle as is, so its keys are copied into an
        // Integer list.
        ArrayList<Integer> selected = new ArrayList<>();
        for (int i = 0; i < mSelections.size(); i++) {
            selected.add(mSelections.keyAt(i));
        }
        outState.putIntegerArrayList(KEY_SELECTIONS, selected);
    }

    public void onRestoreInstance(Bundle savedInstanceState) {
        ArrayList<Integer> selected = savedInstanceState.getIntegerArrayList(KEY_SELECTIONS);
        // Replaces the current selections rather than merging with them; a missing key leaves
        // nothing selected.
        mSelections.clear();
        if (selected != null) {
            for (int position : selected) {
                mSelections.put(position, true);
            }
        }
        notifyDataSetChanged();
    }
}
