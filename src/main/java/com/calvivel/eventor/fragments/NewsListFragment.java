/*
 * Supplies the News-specific parts of a generic list screen: its layout and list view, the
 * adapter, and NewsManager as the data source and converter of query rows. It also supplies the
 * text used for search, the analytics category and the screen title. Choosing an item replaces
 * detail_container with a NewsDetailFragment that carries the item.
 */
package com.calvivel.eventor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.couchbase.lite.QueryEnumerator;
import com.calvivel.eventor.R;
import com.calvivel.eventor.adapters.BaseListAdapter;
import com.calvivel.eventor.adapters.NewsAdapter;
import com.calvivel.eventor.managers.data.LiveDataManager;
import com.calvivel.eventor.managers.data.NewsManager;
import com.calvivel.eventor.model.News;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.util.List;

public class NewsListFragment extends BaseListFragment<News> {
    public static final String TAG = "NewsListFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.logDebug(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_news_list, container, false);
        ListView newsListView = (ListView) rootView.findViewById(R.id.news_list_view);
        // Hands the list view and saved state to the base class, which does the rest of the setup.
        initFragment(newsListView, savedInstanceState);

        return rootView;
    }

    @Override
    protected String getActivityTitle() {
        return activity.getString(R.string.label_activity_news);
    }

    @Override
    protected BaseListAdapter<News> initializeAdapter() {
        return new NewsAdapter(activity);
    }

    @Override
    protected void showDetailsFragment(News item) {
        Bundle extras = new Bundle();
        extras.putSerializable(NewsDetailFragment.ARG_NEWS, item);

        NewsDetailFragment fragment = new NewsDetailFragment();
        fragment.setArguments(extras);

        // Replacing under NewsDetailFragment.TAG keeps a single detail fragment in the container,
        // which can be found by that tag.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.detail_container, fragment, NewsDetailFragment.TAG)
                .commit();
    }

    @Override
    protected List<News> getItemsByRows(QueryEnumerator rows) {
        return NewsManager.getInstance(activity).getNewsByRow(rows);
    }

    @Override
    protected LiveDataManager getLiveDataManager() {
        return NewsManager.getInstance(activity);
    }

    /**
     * Search matches against the title only.
     */
    @Override
    protected String getStringForSearch(News item) {
        return item.getTitle();
    }

    @Override
    protected String getItemCategory() {
        return AnalyticsLogUtil.EventAction.NEWS.list_action;
    }
}
