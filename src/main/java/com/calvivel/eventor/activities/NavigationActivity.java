/*
 * Builds the navigation drawer that screens in this activity family share: the toolbar, the drawer
 * toggle, a header with the current event's name and image, and a menu of screens filtered by what
 * content the event has. A subclass sets its content view and then calls setupNavigationView with
 * its own menu item. That call fills the header, picks a list or grid menu by screen height, and
 * wires clicks either to a Twitter hashtag page or to the activity tied to the clicked item.
 * leftMenuItem is shared state: clicks on it are ignored, and it is re-checked in the menu on
 * every onStart. When a sync stops, updateNavigationView rebuilds the menu list and the header
 * from fresh event data.
 */
package com.calvivel.eventor.activities;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.adapters.NavigationMenuAdapter;
import com.calvivel.eventor.adapters.NavigationMenuGridAdapter;
import com.calvivel.eventor.adapters.NavigationMenuListAdapter;
import com.calvivel.eventor.enums.NavigationDrawerMenu;
import com.calvivel.eventor.managers.data.EventManager;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.model.RelatedObjects;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.HttpUtil;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple NavigationActivity that setups common data.
 */
public class NavigationActivity extends BaseActivity {

    private static final String TAG = NavigationActivity.class.getCanonicalName();
    /**
     * Height threshold in dp. Below it the menu is a ListView, otherwise a GridView; for example,
     * 1920 px at density 3.0 is exactly 640 dp, which is not small, so the grid is used.
     */
    private static final int MIN_SCREEN_HEIGHT_FOR_GRID_MENU_DISPLAYING = 640; //inDPs

    /**
     * Extras keys set by startActivityByMenuItem: this one carries the menu item and the next one
     * carries its fragment class.
     */
    public static final String LEFT_MENU_EXTRA_KEY = "NavigationActivity.left_menu_position";
    public static final String FRAGMENT_CLASS_EXTRA_KEY = "NavigationActivity.fragment_class";

    /**
     * The menu entry of the screen this activity shows; assigned in setupNavigationView and
     * compared against every click.
     */
    private NavigationDrawerMenu leftMenuItem;
    private NavigationMenuAdapter navigationMenuAdapter;
    private DrawerLayout drawer;
    /**
     * Stays null until initNavHeader runs, which happens only when the layout has a drawer, so
     * setNavHeader does nothing without one.
     */
    private DrawerHolder drawerHolder;
    /**
     * Either a ListView or a GridView, chosen in selectNavMenuView; it stays null when the layout
     * has no menuContainer, and every later use checks for that.
     */
    private AbsListView menuListView;

    /**
     * Looks views up by id, so it must run after setContentView. The event is read once here and
     * used to build the initial menu.
     */
    public void setupNavigationView(NavigationDrawerMenu menuItem) {
        this.leftMenuItem = menuItem;
        Event event = getEvent();
        final Toolbar toolbar = findViewById(R.id.tool_bar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Closes the soft keyboard as soon as the drawer starts moving, before the default
                // slide handling.
                hideKeyboard();
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };

        // The toggle is built even when the layout has no drawer; only the listener, header and
        // syncState need a real drawer.
        if (drawer != null) {
            drawer.addDrawerListener(toggle);

            initNavHeader(drawer);

            toggle.syncState();
        }

        // Must come before the click listener is attached, because this call is what creates
        // menuListView.
        selectNavMenuView(event);

        if (menuListView != null) {
            menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item comes from the adapter, so the position indexes the filtered list,
                    // not the enum order.
                    NavigationDrawerMenu item = (NavigationDrawerMenu) menuListView.getAdapter().getItem(position);

                    // A click on the current screen's own item only closes the drawer.
                    if (!leftMenuItem.equals(item)) {
                        if(item.equals(NavigationDrawerMenu.TWITTER)) {
                            Event event = getEvent();
                            // The tag is checked again on click because the event may have changed
                            // since the menu was built.
                            if(event != null&& event.getTwitterTag() != null && !event.getTwitterTag().isEmpty()) {
                                openTwitterAppWithTag(event.getTwitterTag());
                                AnalyticsLogUtil.logTwitterEvent(event.getId(), event.getName());
                            }
                            // This screen stays the current one, so the highlight is put back on
                            // its own menu item instead of the Twitter row.
                            setNavMenuItemChecked();
                        } else {
                            startActivityByMenuItem(item);
                        }
                    }

                    if (drawer != null) {
                        drawer.closeDrawer(Gravity.START);
                    }
                }
            });
        }
    }

    public void openTwitterAppWithTag(String tag) {
        String url = String.format("https://twitter.com/hashtag/%s?src=tweets", HttpUtil.urlEncode(tag.replace("#", "")));

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // Among the activities that can open the URL, any whose package starts with com.twitter is
        // pinned as the target, and the last match wins; with no match the intent stays unpinned
        // and the system resolves it.
        for (ResolveInfo info : getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                intent.setPackage(info.activityInfo.packageName);
            }
        }

        startActivity(intent);
    }

    private void initNavHeader(DrawerLayout drawer) {
        // The header reads the event document straight from the database, using the subscribed
        // event ID stored in preferences.
        String eventID = PreferencesUtil.getCurrentSubscribedEventID(this);
        Document document = ApplicationHelper.getDatabaseHelper().getDatabase().getExistingDocument(eventID);

        drawerHolder = new DrawerHolder();
        drawerHolder.eventImageView = drawer.findViewById(R.id.eventImageView);
        drawerHolder.titleTextView = drawer.findViewById(R.id.navTitleTextView);

        // The header is filled only for a document that exists, is not deleted and has properties.
        // Otherwise a multi-event build shows the deleted-event dialog, and a single-event build
        // leaves the header as it is in the layout.
        if(document != null && !document.isDeleted() && document.getProperties() != null && !document.getProperties().isEmpty()) {
            setNavHeader(new Event(document));
        } else if(!ApplicationHelper.isSingleEventApp()){
            showEventDeletedDialog(eventID);
        }
    }

    private void setNavHeader(Event event) {
        if (drawerHolder != null) {
            drawerHolder.titleTextView.setText(event.getName());
            String imageId = event.getImageId();
            // The stub drawable is passed for both of the image loader's two fallback arguments.
            ImageUtil.getInstance(getApplicationContext()).getImage(imageId, drawerHolder.eventImageView, R.drawable.ic_stub, R.drawable.ic_stub);

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

            if(navigationView != null) {
                navigationView.invalidate();
            }
        }
    }

    private boolean isScreenHeightSmall() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Dividing pixels by density gives the height in dp, which is compared with the threshold.
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        return dpHeight < MIN_SCREEN_HEIGHT_FOR_GRID_MENU_DISPLAYING;
    }

    private void selectNavMenuView(Event event) {
        // With no menuContainer no menu is built, and later steps that use menuListView or
        // navigationMenuAdapter are skipped.
        ViewGroup menuContainer = (ViewGroup) findViewById(R.id.menuContainer);
        if (menuContainer != null) {
            List<NavigationDrawerMenu> menuItemsList = getActiveMenuItems(event);

            if (isScreenHeightSmall()) {
                // Inflated without attaching to the container so that it can be added explicitly
                // below, after its adapter is set.
                menuListView = (ListView) LayoutInflater.from(this).inflate(R.layout.nav_drawer_list_menu, menuContainer, false);
                navigationMenuAdapter = new NavigationMenuListAdapter(this, menuItemsList);
            } else {
                menuListView = (GridView) LayoutInflater.from(this).inflate(R.layout.nav_drawer_grid_menu, menuContainer, false);
                navigationMenuAdapter = new NavigationMenuGridAdapter(this, menuItemsList);
            }

            menuListView.setAdapter(navigationMenuAdapter);
            menuContainer.addView(menuListView);
        }
    }

    @Override
    public void syncStopped() {
        super.syncStopped();

        // A finished sync can change the event, so the menu and header are rebuilt.
        updateNavigationView();
    }

    public void updateNavigationView() {
        Event event = getEvent();

        // Does nothing until both an event and a menu adapter exist.
        if (event != null && navigationMenuAdapter != null) {
            List<NavigationDrawerMenu> menuItemsList = getActiveMenuItems(event);
            navigationMenuAdapter.setList(menuItemsList);

            setNavHeader(event);
        }
    }

    /**
     * Walks the enum in declaration order, so the menu keeps that order. Entries not named in the
     * switch are always added. For example, with only isTalk true and no map or Twitter tag, the
     * result is SCHEDULE, AGENDA and TALKS plus every unlisted entry.
     */
    private List<NavigationDrawerMenu> getActiveMenuItems(Event event) {
        List<NavigationDrawerMenu> menuItemsList = new ArrayList<>();
        RelatedObjects eventRelatedObjects = event != null ? event.getRelatedObjects() : null;

        // fallback when there are no related objects
        if (eventRelatedObjects == null) {
            menuItemsList.add(NavigationDrawerMenu.SCHEDULE);
            return menuItemsList;
        }

        for (int i = 0; i < NavigationDrawerMenu.values().length; i++) {
            NavigationDrawerMenu menuItem = NavigationDrawerMenu.values()[i];
            switch (menuItem) {
                case SCHEDULE:
                    // A single-event app shows the schedule even when the event has no talks.
                    if (ApplicationHelper.isSingleEventApp()|| eventRelatedObjects.isTalk()) {
                        menuItemsList.add(menuItem);
                    }
                    break;
                case AGENDA:
                    if (eventRelatedObjects.isTalk()) {
                        menuItemsList.add(menuItem);
                    }
                    break;
                case TALKS:
                    if (eventRelatedObjects.isTalk()) {
                        menuItemsList.add(menuItem);
                    }
                    break;
                case SPEAKERS:
                    if (eventRelatedObjects.isSpeaker()) {
                        menuItemsList.add(menuItem);
                    }
                    break;
                case SPONSORS:
                    if (eventRelatedObjects.isSponsor()) {
                        menuItemsList.add(menuItem);
                    }
                    break;
                case EXHIBITORS:
                    if (eventRelatedObjects.isExhibitor()) {
                        menuItemsList.add(menuItem);
                    }
                    break;
                case MAP:
                    // Map and Twitter entries depend on fields of the event itself, not on its
                    // related objects.
                    if (event.getMap() != null && event.getMap().isMapScreenAvailable()) {
                        menuItemsList.add(menuItem);
                    }
                    break;
                case TWITTER:
                    if (event.getTwitterTag() != null && !event.getTwitterTag().isEmpty()) {
                        menuItemsList.add(menuItem);
                    }
                    break;
                case NEWS:
                    if (eventRelatedObjects.isNewsFeed()) {
                        menuItemsList.add(menuItem);
                    }
                    break;
                default:
                    menuItemsList.add(menuItem);
                    break;
            }
        }

        return menuItemsList;
    }

    /**
     * Does nothing without a menu; getPosition returns -1 when the current item was filtered out
     * of the menu, and then nothing is checked.
     */
    public void setNavMenuItemChecked() {
        if (menuListView == null) {
            return;
        }
        // The cast relies on selectNavMenuView having set one of the NavigationMenuAdapter
        // subclasses.
        int position = ((NavigationMenuAdapter) menuListView.getAdapter()).getPosition(leftMenuItem);

        if (position != NavigationMenuAdapter.UNDEFINED_POSITION) {
            menuListView.setItemChecked(position, true);
        }
    }

    public void startActivityByMenuItem(NavigationDrawerMenu item) {
        // The target activity class comes from the menu item, and both extras are taken from the
        // same item.
        Intent intent = new Intent(this, item.getActivityClass());
        intent.putExtra(FRAGMENT_CLASS_EXTRA_KEY, item.getFragmentClass());
        intent.putExtra(LEFT_MENU_EXTRA_KEY, item);
        doStartActivity(intent);
    }

    private boolean isCurrentEventDeleted() {
        String eventID = PreferencesUtil.getCurrentSubscribedEventID(this);

        return EventManager.getInstance(this).isEventDeleted(eventID);
    }

    @Override
    public void onBackPressed() {
        boolean closeDrawerFlag = false;
        // Looked up again instead of using the field, so this also works before
        // setupNavigationView has run.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawer != null) {
            if (drawer.isDrawerOpen(Gravity.START)) {
                closeDrawerFlag = true;
                // An open drawer takes the back press; the default back behavior runs only when
                // there is no drawer or it is already closed.
                drawer.closeDrawer(Gravity.START);
            }
        }

        if (!closeDrawerFlag) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        // Re-marks the current screen's entry each time the activity becomes visible, such as when
        // returning from Twitter or from another menu screen.
        setNavMenuItemChecked();
        super.onStart();
    }

    @Override
    protected void onStop() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawer != null) {
            // Closing the drawer on stop means the screen comes back with the drawer shut.
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            }
        }
        super.onStop();
    }

    /**
     * Wraps a call to startActivity(intent)
     */
    public void doStartActivity(Intent intent) {
        // startActivityByMenuItem launches through this method, so overriding it changes how every
        // menu screen is started.
        startActivity(intent);
    }

    /**
     * Holds the header views that initNavHeader finds, for setNavHeader to fill.
     */
    class DrawerHolder {
        ImageView eventImageView;
        TextView titleTextView;
    }
}
