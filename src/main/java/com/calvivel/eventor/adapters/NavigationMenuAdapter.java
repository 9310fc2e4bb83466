/*
 * Base adapter for the navigation drawer menu. It binds each NavigationDrawerMenu entry's icon and
 * title string resource into a recycled item view, and subclasses choose the item layout through
 * getDrawerMenuLayout. getPosition maps a menu entry back to its index, returning
 * UNDEFINED_POSITION when the entry is absent.
 */
package com.calvivel.eventor.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.enums.NavigationDrawerMenu;

import java.util.ArrayList;
import java.util.List;

public abstract class NavigationMenuAdapter extends BaseAdapter{
    protected final String TAG = getClass().getSimpleName();

    /**
     * Matches the -1 that List.indexOf returns for a missing entry.
     */
    public static final int UNDEFINED_POSITION = -1;

    protected Activity activity;
    protected List<NavigationDrawerMenu> list = new ArrayList<NavigationDrawerMenu>();

    class ViewHolder {
        ImageView drawableImageView;
        TextView textTextView;
    }

    public NavigationMenuAdapter(Activity activity, List<NavigationDrawerMenu> list) {
        this.activity = activity;
        this.list = list;
    }

    private View inflateView(ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no root, so the returned view is not attached to parent.
        return inflater.inflate(getDrawerMenuLayout(), null);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, unlike the list adapters that report 0.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();

        NavigationDrawerMenu menu = list.get(position);

        // A recycled view without a holder tag is treated like no view and inflated again.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflateView(parent);
            viewHolder.drawableImageView = (ImageView) convertView.findViewById(R.id.drawableImageView);
            viewHolder.textTextView = (TextView) convertView.findViewById(R.id.textTextView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.drawableImageView.setImageResource(menu.getImageResourceId());

        Resources resources = activity.getResources();
        // The title comes from a string resource id looked up in the activity's resources.
        String text = resources.getString(menu.getTitleResourceId());
        viewHolder.textTextView.setText(text);

        return convertView;
    }

    /**
     * Sets list of NavigationDrawerMenu
     */
    public void setList(List<NavigationDrawerMenu> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * Gets position of navigation menu item
     */
    public int getPosition(NavigationDrawerMenu menuItem) {
        // indexOf uses equals, so the first matching entry wins, and a missing entry gives -1,
        // which equals UNDEFINED_POSITION and is returned as such.
        int position = list.indexOf(menuItem);

        if (position == UNDEFINED_POSITION) {
            return UNDEFINED_POSITION;
        }

        return position;
    }

    // Layout resource used for each menu item
    protected abstract int getDrawerMenuLayout();
}
