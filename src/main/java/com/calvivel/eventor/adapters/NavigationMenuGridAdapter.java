/*
 * Only the layout resource differs from the list variant; icon and title binding, recycling and
 * position lookup come unchanged from NavigationMenuAdapter.
 */
package com.calvivel.eventor.adapters;

import android.app.Activity;

import com.calvivel.eventor.R;
import com.calvivel.eventor.enums.NavigationDrawerMenu;

import java.util.List;

/**
 * Class NavigationMenuGridAdapter
 * Implementation of custom NavigationMenuAdapter to handle Grid menu layout
 */
public class NavigationMenuGridAdapter extends NavigationMenuAdapter {

    public NavigationMenuGridAdapter(Activity activity, List<NavigationDrawerMenu> list) {
        super(activity, list);
    }

    @Override
    protected int getDrawerMenuLayout() {
        return R.layout.nav_drawer_menu_grid_item;
    }
}
