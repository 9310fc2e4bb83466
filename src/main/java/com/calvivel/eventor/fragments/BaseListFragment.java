/*
 * Shows a sorted, searchable list of entities for the current subscribed event and drives the
 * detail pane from it. Subclasses supply the adapter, the live data source and the mapping from
 * query rows to items. A LiveDataListener is registered in onStart and removed in onStop, and it
 * feeds each change through setItems on the UI thread. setItems sorts the rows into itemsList,
 * then fills displayedList with either the full list (grouped when the subclass implements
 * Sections) or the search matches, and hands that list to the adapter. selectedItemId survives
 * these rebuilds, so the chosen row is checked and scrolled into view again.
 */
package com.calvivel.eventor.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.couchbase.lite.Document;
import com.couchbase.lite.QueryEnumerator;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.UniversalActivity;
import com.calvivel.eventor.adapters.BaseListAdapter;
import com.calvivel.eventor.managers.data.LiveDataListener;
import com.calvivel.eventor.managers.data.LiveDataManager;
import com.calvivel.eventor.model.CouchbaseEntity;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * T must be Comparable because setItems sorts the incoming rows with Collections.sort.
 */
public abstract class BaseListFragment<T extends CouchbaseEntity & Comparable> extends Fragment {

    final public String TAG = getClass().getSimpleName();
    public LiveDataManager liveDataManager;
    public BaseListAdapter<T> baseListAdapter;
    private LiveDataListener liveDataListener;
    public UniversalActivity activity;
    private ListView listView;
    private String eventId;
    /**
     * itemsList holds every sorted item, while displayedList is what the adapter gets: either the
     * full list or the search matches. Both are cleared and refilled in place, never replaced.
     */
    private ArrayList<T> itemsList = new ArrayList<>();
    private ArrayList<T> displayedList = new ArrayList<>();
    /**
     * The remembered item is matched by id rather than position, so the check mark survives
     * re-sorting and filtering. Null means there is nothing to restore.
     */
    private String selectedItemId = null;

    protected abstract List<T> getItemsByRows(QueryEnumerator rows);
    protected abstract LiveDataManager getLiveDataManager();
    protected abstract BaseListAdapter<T> initializeAdapter();
    protected abstract String getItemCategory();
    protected abstract String getActivityTitle();
    protected abstract String getStringForSearch(T item);
    protected abstract void showDetailsFragment(T item);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps displayedList and selectedItemId across configuration
        // changes. This is why initFragment refills the adapter from displayedList when that list
        // is not empty.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logDebug(TAG, "onCreateView");

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AnalyticsLogUtil.logViewItemListEvent(getItemCategory(), AnalyticsLogUtil.VALUE_ORIENTATION_LANDSCAPE);
        } else {
            AnalyticsLogUtil.logViewItemListEvent(getItemCategory(), AnalyticsLogUtil.VALUE_ORIENTATION_PORTRAIT);
        }

        View rootView = inflater.inflate(R.layout.fragment_base_list, container, false);
        initFragment((ListView) rootView.findViewById(R.id.base_list_view), savedInstanceState);
        return rootView;
    }

    protected void initFragment(ListView listView, Bundle savedInstanceState) {
        this.listView = listView;
        activity = (UniversalActivity) getActivity();
        // eventId scopes both the live query registered in onStart and the deleted-event check in
        // the listener.
        eventId = PreferencesUtil.getCurrentSubscribedEventID(getActivity().getApplicationContext());

        // Single choice is used only when the activity shows the list and the detail pane side by
        // side.
        enableSelectionItem(activity.isTwoPane(), listView);

        baseListAdapter = initializeAdapter();
        listView.setAdapter(baseListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                T item = baseListAdapter.getItem(position);
                selectedItemId = item.getId();
                activity.setItemSelected(true);
                // The whole back stack is popped and detail_container is emptied before the new
                // details are shown, so earlier detail fragments do not stay under the new one.
                cleanFragmentBackStack();
                ViewGroup viewGroup = (ViewGroup) getActivity().findViewById(R.id.detail_container);
                viewGroup.removeAllViews();
                // Show the detail information.
                showDetailsFragment(item);
            }
        });

        liveDataManager = getLiveDataManager();
        liveDataListener = new LiveDataListener() {

            @Override
            public void onDataChanged(final QueryEnumerator rows) {
                // Live data changes are posted to the UI thread before the list and adapter are
                // touched.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        setItems(getItemsByRows(rows));
                        // An empty result can mean the event itself was removed. Only then is the
                        // event document looked up and the deleted-event dialog shown.
                        if (rows.getCount() == 0) {
                            Document event = ApplicationHelper.getDatabaseHelper().getDatabase().getDocument(eventId);
                            if (event.isDeleted()) {
                                activity.showEventDeletedDialog(eventId);
                            }
                        }
                    }
                });
            }
        };

        // When the view of the retained fragment is rebuilt, the previous displayed list is shown
        // at once instead of waiting for the next data change.
        if (displayedList != null && !displayedList.isEmpty()) {
            setListToAdapter(displayedList);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // liveDataManager is set in initFragment, which runs from onCreateView before onStart.
        // Registration here is paired with removal in onStop.
        liveDataManager.registerLiveDataListener(liveDataListener, eventId);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setMainTitle(getActivityTitle());
    }

    @Override
    public void onStop() {
        super.onStop();
        liveDataManager.removeLiveDataListener(liveDataListener);
    }

    public void enableSelectionItem(boolean isSelection, ListView listView) {
        int choiceMode;
        if (isSelection) {
            choiceMode = ListView.CHOICE_MODE_SINGLE;
        } else {
            choiceMode = ListView.CHOICE_MODE_NONE;
        }
        listView.setChoiceMode(choiceMode);
    }

    /**
     * Matching is case-insensitive and scans itemsList, so results stay flat even for Sections
     * subclasses. A null or empty query restores the full display list. For example, query "ab" on
     * items "Abc" and "xyz" keeps one item and returns true.
     */
    public boolean searchByText(String queryString) {
        displayedList.clear();
        if (queryString == null || queryString.length() <= 0) {
            displayedList.addAll(getFullListForDisplaying());
        } else {
            for (T item: itemsList) {
                if (getStringForSearch(item).toLowerCase().contains(queryString.toLowerCase())) {
                    displayedList.add(item);
                }
            }
        }

        setListToAdapter(displayedList);

        return !displayedList.isEmpty();
    }

    private void setListToAdapter(List<T> items) {
        baseListAdapter.setList(items);
        // The selection is reapplied only when an item id is remembered and either the activity
        // marks an item as selected or a search is active.
        if (selectedItemId != null && (((UniversalActivity) getActivity()).isItemSelected() || !isSearchEmpty())) {
            int position = findSelectedItemPosition();
            setItemChecked(position);
        }
    }

    private int findSelectedItemPosition() {
        // Stays -1 when the id is not in displayedList, for example when the search filtered it
        // out.
        int position = -1;
        if (selectedItemId != null) {
            for (int i = 0; i< displayedList.size(); i++) {
                if (displayedList.get(i).getId().equals(selectedItemId)) {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

    private void showDefaultItemDetail() {
        if (activity.isTwoPane()) {
            int position = 0;
            // Sections subclasses open position 1 by default instead of position 0.
            if (this instanceof Sections) {
                position = 1;
            }
            // get first element
            CouchbaseEntity item = (CouchbaseEntity) listView.getItemAtPosition(position);
            showDetailsFragment((T) item);
            selectedItemId = item.getId();
            setItemChecked(position);
        }
    }

    public void setItems(List<T> itemList) {
        this.itemsList.clear();
        this.displayedList.clear();
        // Sorts the caller's list in place, by T's natural order, before copying it.
        Collections.sort(itemList);
        this.itemsList.addAll(itemList);

        this.displayedList.addAll(getFullListForDisplaying());
        // With an active search, the new data is filtered again with the current text. Otherwise
        // the full list goes to the adapter.
        if (!isSearchEmpty()) {
            searchByText(activity.getSearchText());
        } else {
            setListToAdapter(displayedList);
        }

        // The first item is opened by default only when there are items, nothing is selected yet
        // and no search is active.
        if (!itemsList.isEmpty() && !((UniversalActivity)getActivity()).isItemSelected() && isSearchEmpty()) {
            showDefaultItemDetail();
        }
    }

    private boolean isSearchEmpty() {
        // A search counts as active whenever the activity's text is non-null, even if it is empty.
        // searchByText then shows the full list.
        return activity.getSearchText() == null;
    }

    private List<T> getFullListForDisplaying() {
        if (this instanceof Sections) {
            return ((Sections<T>) this).groupBySections(itemsList);
        }
        return itemsList;
    }

    private void setItemChecked(int position) {
        listView.setItemChecked(position, true);
        scrollToSelectedPosition(position);
    }

    private void scrollToSelectedPosition(int position) {
        // The dimension places the checked row that distance below the top of the list instead of
        // flush with it.
        int topOffset = (int) getResources().getDimension(R.dimen.top_offset_scrolling_to_selected_item);
        listView.smoothScrollToPositionFromTop(position, topOffset);
    }

    public void cleanFragmentBackStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the activity's back stack.
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void cleanSelectedItem() {
        selectedItemId = null;
    }
}
