/*
 * Drawer menu adapter that renders each entry with the list item layout, taking all binding,
 * recycling and position lookup from NavigationMenuAdapter.
 */
package com.calvivel.eventor.adapters;

import android.app.Activity;

import com.calvivel.eventor.R;
import com.calvivel.eventor.enums.NavigationDrawerMenu;

import java.util.List;

public class NavigationMenuListAdapter extends NavigationMenuAdapter {

    public NavigationMenuListAdapter(Activity activity, List<NavigationDrawerMenu> list) {
        super(activity, list);
    }

    @Override
    protected int getDrawerMenuLayout() {
        return R.layout.nav_drawer_menu_list_item;
    }
}
