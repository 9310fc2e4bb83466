/*
 * Displays one News item. onCreate reads the item from the arguments and logs a view event for
 * analytics. onCreateView fills in the title and shows the link, the HTML description and the
 * image only when each is present. getShareTitle and getDetailTitle supply the title used for
 * sharing and the title of the detail screen to the base class.
 */
package com.calvivel.eventor.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.model.News;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.TouchLinkUtil;

/**
 * Shows one News item passed in the arguments under ARG_NEWS.
 */
public class NewsDetailFragment extends BaseDetailsFragment {
    public static final String TAG = "NewsDetailFragment";
    public static final String ARG_NEWS = "NewsDetailFragment.news";
    /**
     * Null when the arguments lack ARG_NEWS; the layout is then left unfilled and getShareTitle
     * returns null.
     */
    private News news;

    @Override
    @Nullable
    public String getShareTitle() {
        if (news != null) {
            return news.getTitle();
        }
        return null;
    }

    @Override
    protected String getDetailTitle() {
        return getActivity().getString(R.string.label_activity_news);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must be non-null here; the analytics event is logged on every creation,
        // including recreation, because the arguments are kept.
        if (getArguments().containsKey(ARG_NEWS)) {
            news = (News) getArguments().getSerializable(ARG_NEWS);
            AnalyticsLogUtil.logViewItemEvent(AnalyticsLogUtil.EventAction.NEWS.item_action, news.getEventId(), news.getTitle());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_detail, container, false);

        if (news != null) {
            ((TextView) rootView.findViewById(R.id.titleTextView)).setText(news.getTitle());

            if (news.getUrl() != null) {
                TextView linkTextView = (TextView) rootView.findViewById(R.id.linkTextView);
                linkTextView.setText(news.getUrl());
                linkTextView.setVisibility(View.VISIBLE);
            }

            if (news.getDescription() != null) {
                TextView descriptionTextView = (TextView) rootView.findViewById(R.id.descriptionTextView);
                // The touch link handling gets the raw description, while the view itself shows
                // the description parsed as HTML.
                TouchLinkUtil.setLinkMovementMethod(descriptionTextView, getActivity(), news.getDescription());
                descriptionTextView.setText(Html.fromHtml(news.getDescription()));
                descriptionTextView.setVisibility(View.VISIBLE);
            }

            String imageId = news.getImageId();
            if (imageId != null) {
                ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
                imageView.setVisibility(View.VISIBLE);
                // The image loader instance is taken for the application context, and ic_stub is
                // passed for both of its drawable arguments.
                ImageUtil.getInstance(getActivity().getApplicationContext()).getImage(imageId,
                        imageView,
                        R.drawable.ic_stub,
                        R.drawable.ic_stub);
            }
        }

        return rootView;
    }

}
