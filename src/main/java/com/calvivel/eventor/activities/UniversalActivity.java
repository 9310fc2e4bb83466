/*
 * Hosts a list fragment, created by reflection from the class passed in the launching intent, next
 * to a detail container; when the layout has a landscape container both panes show at once,
 * otherwise only one is visible at a time. Each pane visibility change also drives the action bar
 * title, the search and share menu items and the empty-details message. Search text is copied into
 * savedSearchQuery when the list hides and restored when it comes back, and isActiveSearch tells
 * the collapse listener whether to keep that text or clear it. Selection, titles and query are
 * carried across recreation through the instance-state bundle.
 */
package com.calvivel.eventor.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.enums.NavigationDrawerMenu;
import com.calvivel.eventor.fragments.AgendaFragment;
import com.calvivel.eventor.fragments.BaseDetailsFragment;
import com.calvivel.eventor.fragments.BaseListFragment;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.LogUtil;

/**
 * Universal container class which used for hold different types of lists with fragments
 */
public class UniversalActivity extends NavigationActivity implements ListWithDetailsActivity {
    public static final String TAG = "UniversalActivity";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    public static String EXTRA_KEY_IS_ITEM_SELECTED = "UniversalActivity.is_item_selected";
    public static String EXTRA_KEY_DETAIL_TITLE = "UniversalActivity.detail_title";
    public static String EXTRA_KEY_MAIN_TITLE = "UniversalActivity.main_title";
    public static String EXTRA_KEY_SAVED_SEARCH_QUERY = "UniversalActivity.saved_search_query";

    private Class<? extends Fragment> fragmentClass;
    private SearchView searchView;
    private MenuItem searchMenuItem, shareMenuItem;
    private Fragment fragmentList;
    private String detailsTitle, mainTitle, savedSearchQuery;

    private ViewGroup detailContainer;
    private View list_container;
    private TextView emptyDetailsTextView;

    /**
     * isActiveSearch is set only by closeSearchView, so the collapse listener can tell a
     * programmatic collapse (keep the query) from a user one (clear it).
     */
    private boolean twoPane = false, isItemSelected = false, isActiveSearch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_universal);

        NavigationDrawerMenu navigationMenu = (NavigationDrawerMenu) getIntent()
                .getSerializableExtra(NavigationActivity.LEFT_MENU_EXTRA_KEY);
        // fragmentClass is required here: isAgendaScreen, initListFragment and the analytics calls
        // all dereference it.
        fragmentClass = (Class) getIntent().getSerializableExtra(NavigationActivity.FRAGMENT_CLASS_EXTRA_KEY);

        super.setupNavigationView(navigationMenu);

        detailContainer = (ViewGroup)findViewById(R.id.detail_container);
        list_container = findViewById(R.id.list_container);
        emptyDetailsTextView = (TextView)findViewById(R.id.emptyDetailTextView);
        // Two-pane mode is decided only by whether the inflated layout contains the landscape
        // container.
        twoPane = findViewById(R.id.landscapeContainer) != null;

        // Agenda weights are applied only when both panes are on screen.
        if (twoPane && isAgendaScreen()) {
            setAgendaScreenDimension();
        }

        if (savedInstanceState != null) {
            isItemSelected = savedInstanceState.getBoolean(EXTRA_KEY_IS_ITEM_SELECTED);
            detailsTitle = savedInstanceState.getString(EXTRA_KEY_DETAIL_TITLE);
            mainTitle = savedInstanceState.getString(EXTRA_KEY_MAIN_TITLE);
            savedSearchQuery = savedInstanceState.getString(EXTRA_KEY_SAVED_SEARCH_QUERY);
            // On recreation the fragment manager has already restored the list fragment, so it is
            // looked up rather than created and added a second time.
            fragmentList = getSupportFragmentManager().findFragmentById(R.id.list_container);
        } else {
            createFragmentList();
            // createFragmentList leaves fragmentList null if reflection fails, in which case no
            // list fragment is added.
            if (fragmentList != null) {
                initListFragment(fragmentList);
            }
        }
    }

    private void setAgendaScreenDimension() {
        // split the width between detail and list containers by configured weights
        int detailAgendaWeight = getResources().getInteger(R.integer.universal_activity_agenda_detail_weight);
        int listAgendaWeight = getResources().getInteger(R.integer.universal_activity_agenda_list_weight);

        // Width 0 with a weight lets the LinearLayout share the row by weight alone; with weights
        // 2 and 1 the detail side would get two thirds and the list one third.
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                detailAgendaWeight
        );

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                listAgendaWeight
        );


        // The global detail container is optional in the layout, while list_container is assumed
        // present.
        ViewGroup detailView = (ViewGroup) findViewById(R.id.detail_global_container);
        if (detailView != null) {
            detailView.setLayoutParams(detailParams);
        }
        list_container.setLayoutParams(listParams);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // In single-pane mode only one pane is shown: the detail if an item is selected, otherwise
        // the list.
        if (!twoPane) {
            if (isItemSelected()) {
                setListFragmentVisible(false);
            } else {
                setDetailFragmentVisible(false);
            }
        }
        setActivityTitle();
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour runs in two-pane mode, when back stack entries exist, without
        // a list container, or while the list is visible; the remaining case is a single-pane
        // detail view, where back returns to the list instead of leaving the activity.
        if (twoPane || getSupportFragmentManager().getBackStackEntryCount() != 0 || list_container == null || isFragmentListVisible()) {
            super.onBackPressed();
        } else {
            setDetailFragmentVisible(false);
            setListFragmentVisible(true);
            cleanListSelection();
        }
    }

    private void cleanListSelection() {
        // Clears the highlighted row on whichever of the two list fragment types is hosted.
        if (fragmentList instanceof BaseListFragment) {
            ((BaseListFragment) fragmentList).cleanSelectedItem();
        }

        if (fragmentList instanceof AgendaFragment) {
            ((AgendaFragment) fragmentList).cleanSelectedItem();
        }
    }

    private boolean isFragmentListVisible() {
        return list_container.getVisibility() == View.VISIBLE;
    }

    private void setActivityTitle() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // The detail title wins only while the list is hidden; in two-pane mode the list stays
            // visible, so the main title is always shown there.
            if (!isFragmentListVisible() && detailsTitle != null) {
                actionBar.setTitle(detailsTitle);
            } else if (mainTitle != null) {
                actionBar.setTitle(mainTitle);
            }
        }
    }

    /**
     * set title from the list for detail view
     */
    public void setDetailTitle(String detailsTitle) {
        this.detailsTitle = detailsTitle;
        setActivityTitle();
    }

    /**
     * set title for list view
     */
    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
        this.setActivityTitle();
    }

    /**
     * Even with false the detail container is made visible; the list is hidden only in single-pane
     * mode for a true selection.
     */
    public void setItemSelected(boolean itemSelected) {
        isItemSelected = itemSelected;
        setDetailFragmentVisible(true);

        if (!twoPane && itemSelected) {
            setListFragmentVisible(false);
        }
    }

    public boolean isTwoPane() {
        return twoPane;
    }

    public boolean isItemSelected() {
        return isItemSelected;
    }

    private void setListFragmentVisible(boolean visible) {
        if (list_container != null) {
            list_container.setVisibility(visible ? View.VISIBLE : View.GONE);
            setActivityTitle();
        }

        // The query is read before setSearchVisible(false) collapses the search view, since after
        // collapsing isActionViewExpanded is false and saveSearchQuery would keep the older value.
        if (!visible) {
            saveSearchQuery();
        }

        setSearchVisible(visible);
    }

    private void restoreSearchViewWithQuery() {
        // An empty or null saved query leaves the search view collapsed.
        if (savedSearchQuery != null && !savedSearchQuery.isEmpty() && searchView != null) {
            // restore expanded state with the saved query
            if (searchMenuItem != null) {
                searchMenuItem.expandActionView();
                searchView.setQuery(savedSearchQuery, false);
            }
        }
    }

    private void closeSearchView() {
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            // Marks this collapse as programmatic so the collapse listener keeps savedSearchQuery;
            // the listener resets the flag afterwards.
            isActiveSearch = true;
            searchMenuItem.collapseActionView();
        }
    }

    private void saveSearchQuery() {
        // The query is taken only while the search view is expanded, so a collapsed view never
        // overwrites the saved text.
        if (searchView != null && searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            savedSearchQuery = searchView.getQuery().toString();
        }
    }

    private boolean isAgendaScreen() {
        return fragmentClass.equals(AgendaFragment.class);
    }

    private void setSearchVisible(boolean visible) {
        // On the agenda screen the search item's visibility is never changed here.
        if (searchMenuItem != null && !isAgendaScreen()) {
            searchMenuItem.setVisible(visible);

            if (visible) {
                restoreSearchViewWithQuery();
            } else {
                closeSearchView();
            }
        }
    }

    private void setShareIconVisible(boolean visible) {
        if (shareMenuItem != null) {
            shareMenuItem.setVisible(visible);
        }
    }

    private void setDetailFragmentVisible(boolean visible) {
        if (detailContainer != null) {
            // The detail pane uses INVISIBLE, keeping its layout space, whereas the list uses
            // GONE.
            detailContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            setActivityTitle();
            // Hiding the detail also removes its fragment and views and clears the selection flag,
            // so a later onStart will show the list.
            if (!visible) {

                Fragment detailFragment = getSupportFragmentManager().findFragmentById(R.id.detail_container);
                if (detailFragment != null) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .remove(detailFragment)
                            .commit();
                }
                detailContainer.removeAllViews();
                isItemSelected = false;
            }
        }

        // The empty-details message is the opposite of detail visibility, while the share icon
        // follows it.
        setVisibleMessageForEmptyDetails(!visible);
        setShareIconVisible(visible);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_KEY_IS_ITEM_SELECTED, isItemSelected);
        outState.putString(EXTRA_KEY_DETAIL_TITLE, detailsTitle);
        outState.putString(EXTRA_KEY_MAIN_TITLE, mainTitle);

        // If search is collapsed, the value last saved when the list was hidden is written instead
        // of the current text.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            saveSearchQuery();
        }

        outState.putString(EXTRA_KEY_SAVED_SEARCH_QUERY, savedSearchQuery);
    }

    /**
     * add list fragment to activity
     */
    private void initListFragment(Fragment fragment) {
        // The fragment is tagged with the simple name of fragmentClass.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.list_container, fragment, fragmentClass.getSimpleName())
                .commit();
    }

    /**
     * create list fragment of fragmentClass type
     */
    private void createFragmentList() {
        try {
            // newInstance needs an accessible no-argument constructor; both reflection failures
            // are logged and leave fragmentList null.
            fragmentList = fragmentClass.newInstance();
        } catch (InstantiationException e) {
            LogUtil.logError(TAG, "initListFragment", e);
        } catch (IllegalAccessException e) {
            LogUtil.logError(TAG, "initListFragment", e);
        }
    }

    private void initSearchView() {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Listeners are attached only when both the search view and a list fragment exist.
        if (searchView != null && fragmentList != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // The display width is passed as the max width, so the expanded search view can fill
            // the action bar in either orientation.
            searchView.setMaxWidth(getDisplayWidth());
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting runs the same search as typing, then hides the keyboard and drops
                    // focus, which also triggers the analytics focus listener below.
                    search(query);
                    hideKeyboard();
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returns the list fragment's result, or false when the list is not a
                    // BaseListFragment.
                    return search(newText);
                }
            });

            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    String searchQuery = searchView.getQuery().toString().trim();
                    // A search event is logged only when focus leaves with non-blank text, using
                    // the list action found for this fragment class.
                    if (!hasFocus && !searchQuery.isEmpty()) {
                        AnalyticsLogUtil.logSearchEvent(AnalyticsLogUtil.EventAction.findByFragmentClass(fragmentClass.getSimpleName()).list_action, searchQuery);
                    }
                }
            });

            if (searchMenuItem != null) {
                MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;  // Return true to expand action view
                    }

                    // Called when SearchView is collapsing
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {

                        //flush saved search query unless collapsed by closeSearchView
                        if (!isActiveSearch) {
                            // An empty string means restoreSearchViewWithQuery will not reopen the
                            // search view later.
                            savedSearchQuery = "";
                        }

                        isActiveSearch = false;

                        return true;
                    }
                });

                MenuItemCompat.setActionView(searchMenuItem, searchView);
            }
        }
    }

    private boolean search(String searchQuery) {
        // Only BaseListFragment lists can be filtered; other list types report the query as
        // unhandled.
        if (fragmentList instanceof BaseListFragment) {
            return ((BaseListFragment) fragmentList).searchByText(searchQuery);
        }
        return false;
    }

    public String getSearchText() {
        // Returns the trimmed query, or null when the search view is absent or its text is blank.
        if (searchView != null && !searchView.getQuery().toString().trim().isEmpty()) {
            return searchView.getQuery().toString().trim();
        }
        return null;
    }

    @Override
    public void closeDetails() {
        // Hiding the detail already removes its fragment; the list is then shown again, restoring
        // any saved search.
        setDetailFragmentVisible(false);
        setListFragmentVisible(true);

        detailContainer.removeAllViews();

        //clear the whole back stack
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        cleanListSelection();
    }

    private void setVisibleMessageForEmptyDetails(boolean visible) {
        if (emptyDetailsTextView != null) {

            emptyDetailsTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        // Search is shown when both panes are visible or when no item is selected; otherwise the
        // detail pane covers the screen in single-pane mode.
        if (searchMenuItem != null) {
            searchView = (SearchView) searchMenuItem.getActionView();
            initSearchView();
            setSearchVisible(twoPane || !isItemSelected);
        }

        shareMenuItem = menu.findItem(R.id.action_share);
        // The share icon starts in step with the detail container's current visibility.
        setShareIconVisible(detailContainer.getVisibility() == View.VISIBLE);

        return true;
    }

    private String getShareIntentTitle() {
        Fragment detailFragment = getSupportFragmentManager().findFragmentById(R.id.detail_container);

        // Only BaseDetailsFragment details supply a share title; otherwise null is passed to
        // getShareIntent.
        if (detailFragment != null && detailFragment instanceof BaseDetailsFragment) {
            return ((BaseDetailsFragment)detailFragment).getShareTitle();
        }

        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search item is consumed here because its expandable action view handles the
        // interaction.
        if (id == R.id.action_search) {
            return true;
        } else if (id == R.id.action_share) {
            Intent intent = getShareIntent(getShareIntentTitle());

            // When no share intent is produced, nothing is logged and the item falls through to
            // the superclass handler.
            if (intent != null) {
                AnalyticsLogUtil.logShareEvent(AnalyticsLogUtil.EventAction.findByFragmentClass(fragmentClass.getSimpleName()).item_action);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.text_share_with)));
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
