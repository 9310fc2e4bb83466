package com.calvivel.eventor.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs of a pager, each a fragment class with its arguments and a title; add them before the
 * adapter is set on the pager.
 */
public class PagerAdapter extends SmartFragmentStatePagerAdapter {

    private final Context context;
    private final List<Tab> tabs = new ArrayList<>();

    private static class Tab {
        final Class<? extends Fragment> fragmentClass;
        final Bundle args;
        final String title;

        Tab(Class<? extends Fragment> fragmentClass, Bundle args, String title) {
            this.fragmentClass = fragmentClass;
            this.args = args;
            this.title = title;
        }
    }

    public PagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
    }

    public void addTab(Class<? extends Fragment> fragmentClass, Bundle args, String title) {
        tabs.add(new Tab(fragmentClass, args, title));
    }

    @Override
    public Fragment getItem(int position) {
        Tab tab = tabs.get(position);
        return Fragment.instantiate(context, tab.fragmentClass.getName(), tab.args);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).title;
    }
}
