/*
 * Adds section headers to the list adapter: each item's ItemType decides its view type, and
 * separator rows are disabled for clicks and are the rows that PinnedSectionListView pins.
 */
package com.calvivel.eventor.adapters;

import android.content.Context;

import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.model.PinnedSectionHeader;
import com.calvivel.eventor.views.PinnedSectionListView;

@SuppressWarnings("unchecked")
public abstract class BaseSectionListAdapter<T extends PinnedSectionHeader> extends BaseListAdapter<T> implements PinnedSectionListView.PinnedSectionListAdapter {

    public BaseSectionListAdapter(Context context) {
        super(context);
    }

    @Override
    public int getViewTypeCount() {
        // There is one view type per ItemType value, so each type code must fall between 0 and
        // this count minus 1 for ListView recycling to work.
        return ItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getItemType().getTypeCode();
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != ItemType.SEPARATOR.getTypeCode();
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == ItemType.SEPARATOR.getTypeCode();
    }
}
