/*
 * Supplies BaseListFragment with the exhibitor-specific parts: title, adapter, data manager,
 * row-to-model conversion, search field, analytics category and the detail fragment. It also
 * groups exhibitors into alphabetical sections. Each section is keyed by the uppercase first
 * letter of the trimmed name and starts with a separator item. Opening an item replaces the detail
 * container's content with an ExhibitorDetailFragment built from that exhibitor.
 */
package com.calvivel.eventor.fragments;

import android.os.Bundle;

import com.couchbase.lite.QueryEnumerator;
import com.calvivel.eventor.R;
import com.calvivel.eventor.adapters.BaseListAdapter;
import com.calvivel.eventor.adapters.ExhibitorsAdapter;
import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.managers.data.ExhibitorManager;
import com.calvivel.eventor.managers.data.LiveDataManager;
import com.calvivel.eventor.model.Exhibitor;
import com.calvivel.eventor.utils.AnalyticsLogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ExhibitorsListFragment extends BaseListFragment<Exhibitor> implements Sections<Exhibitor> {


    public static final String TAG = "ExhibitorsListFragment";

    @Override
    protected String getActivityTitle() {
        return activity.getString(R.string.label_activity_exhibitors);
    }

    @Override
    protected BaseListAdapter initializeAdapter() {
        return new ExhibitorsAdapter(activity);
    }

    @Override
    protected void showDetailsFragment(Exhibitor item) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(ExhibitorDetailFragment.ARG_EXHIBITOR, item);
        ExhibitorDetailFragment fragment = new ExhibitorDetailFragment();
        fragment.setArguments(arguments);
        // replace drops any earlier detail fragment in the container, so only one exhibitor's
        // details are shown at a time.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.detail_container, fragment, ExhibitorDetailFragment.TAG)
                .commit();
    }

    @Override
    protected List<Exhibitor> getItemsByRows(QueryEnumerator queryEnumerator) {
        return ExhibitorManager.getInstance(activity).getExhibitorsByRow(queryEnumerator);
    }

    @Override
    public List<Exhibitor> groupBySections(List<Exhibitor> itemList) {
        List<Exhibitor> mergedList = new ArrayList<>();
        Map<String, List<Exhibitor>> map = generatedMapByName(itemList);

        // The TreeMap yields sections in natural string order. For example, names "apple", "Acme"
        // and "Zed" become [separator A, apple, Acme, separator Z, Zed], and members keep their
        // input order within a section.
        for (String key : map.keySet()) {
            mergedList.addAll(map.get(key));
        }

        return mergedList;
    }

    @Override
    protected LiveDataManager getLiveDataManager() {
        return ExhibitorManager.getInstance(activity);
    }

    @Override
    protected String getStringForSearch(Exhibitor item) {
        return item.getName();
    }

    @Override
    protected String getItemCategory() {
        return AnalyticsLogUtil.EventAction.EXHIBITOR.list_action;
    }


    private String generateSectionTitle(Exhibitor item) {
        // A null or blank name gives the empty section "", which sorts before every letter. A name
        // such as "3M" gives "3", which also sorts before "A".
        return item.getName() != null && item.getName().trim().length() > 0
                ? Character.toString(item.getName().trim().charAt(0)).toUpperCase() : "";
    }


    private Map<String, List<Exhibitor>> generatedMapByName(List<Exhibitor> itemList) {
        Map<String, List<Exhibitor>> map = new TreeMap<>();
        String section;

        for (Exhibitor item : itemList) {
            section = generateSectionTitle(item);
            // Every real item is reset to ITEM, because the same objects may be grouped again on
            // another pass.
            item.setItemType(ItemType.ITEM);

            if (map.containsKey(section)) {
                List<Exhibitor> list = map.get(section);
                list.add(item);
            } else {
                List<Exhibitor> list = new ArrayList<>();
                // The first exhibitor of a new section gets a separator placed ahead of it. Later
                // members are only appended.
                list.add(createSectionHeader(item));
                list.add(item);
                map.put(section, list);
            }

        }

        return map;
    }

    private Exhibitor createSectionHeader(Exhibitor item) {
        // The separator copies the exhibitor's revision and properties and takes "separator" plus
        // the exhibitor's id as its own id. Its section title is computed the same way as the map
        // key.
        Exhibitor sectionItem = new Exhibitor("separator" + item.getId(), item.getCurrentRevisionId(), item.getProperties());
        sectionItem.setItemType(ItemType.SEPARATOR);
        sectionItem.setSectionTitle(generateSectionTitle(item));
        return sectionItem;
    }
}
