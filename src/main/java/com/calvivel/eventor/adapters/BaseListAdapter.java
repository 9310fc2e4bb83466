/*
 * Holds a replaceable list of items for a ListView and exposes count and lookup by position, while
 * subclasses supply getView and share one ImageUtil obtained from the application context.
 */
package com.calvivel.eventor.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import com.calvivel.eventor.utils.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    public Context context;
    public ImageUtil imageUtil;
    /**
     * Starts empty, so getCount is 0 before setList, and setList keeps the caller's list reference
     * as given.
     */
    private List<T> list = new ArrayList<T>();

    public BaseListAdapter(Context context) {
        this.context = context;
        this.imageUtil = ImageUtil.getInstance(context.getApplicationContext());
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public void setList(List<T> list) {
        this.list = list;
        notifyDataSetChanged();
    }
}
