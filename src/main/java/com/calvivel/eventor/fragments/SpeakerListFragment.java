/*
 * Supplies the speaker-specific parts of BaseListFragment: the adapter, the data manager, the
 * conversion from query rows to models, the search text, the analytics category and the detail
 * navigation. groupBySections turns a flat speaker list into a list sectioned by the first letter
 * of the trimmed name, inserting a SEPARATOR speaker before each section's first entry. Selecting
 * a speaker replaces the detail container with SpeakerDetailFragment.
 */
package com.calvivel.eventor.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.couchbase.lite.QueryEnumerator;
import com.calvivel.eventor.R;
import com.calvivel.eventor.adapters.BaseListAdapter;
import com.calvivel.eventor.adapters.SpeakersAdapter;
import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.managers.data.LiveDataManager;
import com.calvivel.eventor.managers.data.SpeakerManager;
import com.calvivel.eventor.model.Speaker;
import com.calvivel.eventor.utils.AnalyticsLogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SpeakerListFragment extends BaseListFragment<Speaker> implements Sections<Speaker> {
    public static final String TAG = SpeakerListFragment.class.getSimpleName();

    @Override
    protected String getActivityTitle() {
        return activity.getString(R.string.label_activity_speakers);
    }

    @Override
    protected BaseListAdapter initializeAdapter() {
        return new SpeakersAdapter(activity);
    }

    @Override
    protected void showDetailsFragment(Speaker speaker) {
        Bundle args = new Bundle();
        args.putSerializable(SpeakerDetailFragment.ARG_SPEAKER, speaker);

        Fragment detailsFragment = new SpeakerDetailFragment();
        detailsFragment.setArguments(args);

        // Replace the detail container with the speaker details fragment
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        // Not added to the back stack, so Back does not return to a previously shown speaker. The
        // talk screen opened from SpeakerDetailFragment does use the back stack.
        ft.replace(R.id.detail_container, detailsFragment, SpeakerDetailFragment.TAG).commit();
    }

    @Override
    protected List<Speaker> getItemsByRows(QueryEnumerator rowEnum) {
        return SpeakerManager.getInstance(activity).getSpeakerSetByRow(rowEnum);
    }

    @Override
    public List<Speaker> groupBySections(List<Speaker> itemList) {
        // TreeMap keys sort as Strings, so sections run in initial-letter order, and speakers
        // within a section keep their input order. For example, the input bob, Ann, " al" gives
        // header A, Ann, " al", header B, bob. Blank names use the key "", which sorts first.
        List<Speaker> result = new ArrayList<Speaker>();
        Map<String, List<Speaker>> groupedItems = generatedMapByName(itemList);

        for (String key : groupedItems.keySet()) {
            result.addAll(groupedItems.get(key));
        }

        return result;
    }

    @Override
    protected LiveDataManager getLiveDataManager() {
        return SpeakerManager.getInstance(activity);
    }

    @Override
    protected String getStringForSearch(Speaker item) {
        return item.getName();
    }

    @Override
    protected String getItemCategory() {
        return AnalyticsLogUtil.EventAction.SPEAKER.list_action;
    }

    private String generateSectionTitle(Speaker item) {
        // Trims before taking the first character, so leading spaces are ignored; uppercasing uses
        // the default locale. A null or blank name yields "".
        return item.getName() != null && !item.getName().trim().isEmpty()
                ? Character.toString((item.getName().trim()).charAt(0)).toUpperCase()
                : "";
    }

    private Map<String, List<Speaker>> generatedMapByName(List<Speaker> itemList) {
        Map<String, List<Speaker>> map = new TreeMap<String, List<Speaker>>();

        for (Speaker item : itemList) {
            String sectionTitle = generateSectionTitle(item);
            // Mutates the incoming speaker, resetting it to ITEM whatever it was marked before.
            item.setItemType(ItemType.ITEM);

            if (map.containsKey(sectionTitle)) {
                map.get(sectionTitle).add(item);
            } else {
                List<Speaker> list = new ArrayList<Speaker>();
                // The header is built from the first speaker that falls into a new section, so it
                // precedes that speaker in the list.
                list.add(createSectionHeader(item));
                list.add(item);

                map.put(sectionTitle, list);
            }
        }

        return map;
    }

    private Speaker createSectionHeader(Speaker item) {
        // The "separator" prefix keeps the header's id different from the real speaker's id, while
        // the header shares that speaker's revision and properties.
        Speaker header = new Speaker("separator" + item.getId(), item.getCurrentRevisionId(), item.getProperties());
        header.setItemType(ItemType.SEPARATOR);
        header.setSectionTitle(generateSectionTitle(item));
        return header;
    }
}
