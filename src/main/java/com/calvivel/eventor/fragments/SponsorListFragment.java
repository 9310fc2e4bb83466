/*
 * Supplies the sponsor-specific parts of BaseListFragment: the adapter, the data manager, the
 * conversion from rows to models, the search text, the analytics category and the detail
 * navigation. groupBySections orders sponsors into sections keyed by their Group, and each section
 * starts with a SEPARATOR sponsor that carries the group title. Selecting a sponsor replaces the
 * detail container with SponsorDetailFragment, without animations and without a back-stack entry.
 */
package com.calvivel.eventor.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.couchbase.lite.QueryEnumerator;
import com.calvivel.eventor.R;
import com.calvivel.eventor.adapters.BaseListAdapter;
import com.calvivel.eventor.adapters.SponsorsAdapter;
import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.managers.data.LiveDataManager;
import com.calvivel.eventor.managers.data.SponsorManager;
import com.calvivel.eventor.model.Group;
import com.calvivel.eventor.model.Sponsor;
import com.calvivel.eventor.utils.AnalyticsLogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SponsorListFragment extends BaseListFragment<Sponsor> implements Sections<Sponsor> {
    public static final String TAG = SponsorListFragment.class.getSimpleName();

    @Override
    protected String getActivityTitle() {
        return activity.getString(R.string.label_activity_sponsors);
    }


    @Override
    protected BaseListAdapter initializeAdapter() {
        return new SponsorsAdapter(activity);
    }

    @Override
    protected void showDetailsFragment(Sponsor sponsor) {
        Bundle args = new Bundle();
        args.putSerializable(SponsorDetailFragment.ARG_SPONSOR, sponsor);

        Fragment detailsFragment = new SponsorDetailFragment();
        detailsFragment.setArguments(args);

        // Replace the detail container with the sponsor details fragment
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.detail_container, detailsFragment, SponsorDetailFragment.TAG)
                .commit();
    }

    @Override
    protected List<Sponsor> getItemsByRows(QueryEnumerator rowEnum) {
        return SponsorManager.getInstance(activity).getSponsorsSetByRow(rowEnum);
    }

    @Override
    public List<Sponsor> groupBySections(List<Sponsor> itemList) {
        // Sections follow the natural ordering of Group, and sponsors keep their input order
        // within a section.
        List<Sponsor> result = new ArrayList<>();
        Map<Group, List<Sponsor>> groupedItems = generatedMapByGroup(itemList);

        for (Group key : groupedItems.keySet()) {
            result.addAll(groupedItems.get(key));
        }

        return result;
    }

    @Override
    protected LiveDataManager getLiveDataManager() {
        return SponsorManager.getInstance(activity);
    }

    @Override
    protected String getStringForSearch(Sponsor item) {
        return item.getName();
    }

    @Override
    protected String getItemCategory() {
        return AnalyticsLogUtil.EventAction.SPONSOR.list_action;
    }

    private Map<Group, List<Sponsor>> generatedMapByGroup(List<Sponsor> itemList) {
        // A TreeMap with natural ordering requires Group to be Comparable and every sponsor's
        // group to be non-null; otherwise put and containsKey throw.
        Map<Group, List<Sponsor>> map = new TreeMap<>();

        for (Sponsor item : itemList) {
            Group sectionGroup = item.getGroup();
            // Mutates the incoming sponsor, resetting it to ITEM.
            item.setItemType(ItemType.ITEM);

            // Keys are matched by compareTo, so distinct Group objects that compare as equal share
            // one section and one header.
            if (map.containsKey(sectionGroup)) {
                map.get(sectionGroup).add(item);
            } else {
                List<Sponsor> list = new ArrayList<>();
                list.add(createSectionHeader(item));
                list.add(item);

                map.put(sectionGroup, list);
            }
        }

        return map;
    }

    private Sponsor createSectionHeader(Sponsor item) {
        // The "separator" prefix gives the header an id distinct from the sponsor it is copied
        // from; the header shares that sponsor's revision and properties.
        Sponsor header = new Sponsor("separator" + item.getId(), item.getCurrentRevisionId(), item.getProperties());
        header.setItemType(ItemType.SEPARATOR);
        // The header title comes from the first sponsor of the group through getGroupTitle, not
        // from the Group map key.
        header.setSectionTitle(item.getGroupTitle());

        return header;
    }
}
