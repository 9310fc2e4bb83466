/*
 * Lists the event's non-system talks in a BaseListFragment, searches them by title, and opens
 * TalkDetailsFragment in the detail container. groupBySections inserts a separator Talk before
 * each run of talks that share a formatted start day, so the input must already be sorted by day
 * to get one header per day.
 */
package com.calvivel.eventor.fragments;

import android.os.Bundle;

import com.couchbase.lite.QueryEnumerator;
import com.calvivel.eventor.R;
import com.calvivel.eventor.adapters.BaseListAdapter;
import com.calvivel.eventor.adapters.TalksAdapter;
import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.managers.data.LiveDataManager;
import com.calvivel.eventor.managers.data.TalkManager;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.FormatterUtil;

import java.util.ArrayList;
import java.util.List;

public class TalksListFragment extends BaseListFragment<Talk> implements Sections<Talk>{

    public static final String TAG = "TalksListFragment";

    @Override
    protected String getActivityTitle() {
        return activity.getString(R.string.label_activity_talks);
    }

    @Override
    protected BaseListAdapter initializeAdapter() {
        return new TalksAdapter(activity);
    }

    @Override
    protected void showDetailsFragment(Talk talk) {
        Bundle args = new Bundle();
        args.putSerializable(TalkDetailsFragment.ARG_TALK, talk);

        TalkDetailsFragment talkDetailFragment = new TalkDetailsFragment();
        talkDetailFragment.setArguments(args);

        // Unlike the speaker navigation, nothing is added to the back stack here.
        activity.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .replace(R.id.detail_container, talkDetailFragment, TalkDetailsFragment.TAG)
                .commit();
    }

    @Override
    protected List<Talk> getItemsByRows(QueryEnumerator queryEnumerator) {
        // Builds the list from the query rows, leaving out system talks.
        return TalkManager.getInstance(activity).getNotSystemTalksSetByRow(queryEnumerator);
    }

    @Override
    protected LiveDataManager getLiveDataManager() {
        return TalkManager.getInstance(activity);
    }

    @Override
    protected String getStringForSearch(Talk item) {
        return item.getTitle();

    }

    @Override
    protected String getItemCategory() {
        return AnalyticsLogUtil.EventAction.TALK.list_action;
    }

    @Override
    public List<Talk> groupBySections(List<Talk> items) {
        List<Talk> result = new ArrayList<>();

        String lastItemSectionName = null;

        for (Talk item : items) {
            // A separator is added whenever the day changes from the previous item: talks A(Mon),
            // B(Mon), C(Tue) give [sep Mon, A, B, sep Tue, C]. Talks without a start date share
            // the empty title and get one separator of their own.
            if (lastItemSectionName == null || !lastItemSectionName.equals(generateSectionTitle(item))) {
                // The separator copies the item's revision and properties but gets a
                // "separator"-prefixed id.
                Talk separatorItem = new Talk("separator" + item.getId(), item.getCurrentRevisionId(), item.getProperties());
                lastItemSectionName = generateSectionTitle(item);
                separatorItem.setItemType(ItemType.SEPARATOR);
                separatorItem.setSectionTitle(generateSectionTitle(item));
                result.add(separatorItem);
            }
            // Sets the type on the passed-in objects themselves, so their type is changed in the
            // caller's list too.
            item.setItemType(ItemType.ITEM);
            result.add(item);
        }

        return result;
    }

    private String generateSectionTitle(Talk item) {
        // A null start date gives an empty section title instead of a formatted day.
        return item.getStartDate() != null ? FormatterUtil.formatEventDay(getContext(), item.getStartDate()) : "";
    }
}
