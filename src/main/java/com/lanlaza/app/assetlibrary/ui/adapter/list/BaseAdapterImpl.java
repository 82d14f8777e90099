/*
 * Contract for list adapters: replace and read data by position, and keep a per-position selection
 * state that can be toggled, queried, collected or cleared.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list;

import java.util.List;

public interface BaseAdapterImpl<T> {

    void setData(List<T> list);

    int getItemCount();

    T getItem(int position);

    void clear();

    List<T> getData();

    void toggle(int position);

    boolean isSelect(int position);

    List<T> getSelections();

    void select(int position, boolean select);

    void clearSelections();
}
