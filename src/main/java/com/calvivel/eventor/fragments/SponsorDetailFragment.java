/*
 * Displays one sponsor received as a serialized Sponsor argument. onCreate stores the sponsor and
 * logs a view-item analytics event. onCreateView always sets the name, and shows the URL, HTML
 * description, group title and image only when each is present. The screen has no navigation of
 * its own; SponsorListFragment places it in the detail container.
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
import com.calvivel.eventor.model.Sponsor;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.TouchLinkUtil;

/**
 * A fragment representing a single Sponsor detail screen.
 */
public class SponsorDetailFragment extends BaseDetailsFragment {

    public static final String TAG = SponsorDetailFragment.class.getSimpleName();
    /**
     * Bundle key that SponsorListFragment.showDetailsFragment uses to pass the Sponsor, so the
     * value must be Serializable.
     */
    public static final String ARG_SPONSOR = "SponsorDetailFragment.sponsor";

    /**
     * Stays null when the arguments lack ARG_SPONSOR; onCreateView then returns the unfilled
     * layout and getShareTitle returns null.
     */
    private Sponsor sponsor;

    @Override
    @Nullable
    public String getShareTitle() {
        return sponsor != null ? sponsor.getName() : null;
    }

    @Override
    protected String getDetailTitle() {
        return getActivity().getString(R.string.label_activity_sponsor);
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SponsorDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects setArguments to have been called. The analytics event is logged on every
        // onCreate, including when the fragment is recreated.
        if (getArguments().containsKey(ARG_SPONSOR)) {
            sponsor = (Sponsor) getArguments().getSerializable(ARG_SPONSOR);

            AnalyticsLogUtil.logViewItemEvent((AnalyticsLogUtil.EventAction.SPONSOR.item_action),
                    sponsor.getEventId(), sponsor.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_sponsor_detail, container, false);

        if (sponsor != null) {
            TextView titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
            titleTextView.setText(sponsor.getName());

            // The URL is shown as plain text; this method sets link handling only on the
            // description.
            if (sponsor.getUrl() != null) {
                TextView linkTextView = (TextView) rootView.findViewById(R.id.linkTextView);
                linkTextView.setText(sponsor.getUrl());
                linkTextView.setVisibility(View.VISIBLE);
            }

            if (sponsor.getDescription() != null) {
                TextView descriptionTextView = (TextView) rootView.findViewById(R.id.descriptionTextView);
                // Link handling is configured from the raw description string before its
                // HTML-rendered form is set as the text.
                TouchLinkUtil.setLinkMovementMethod(descriptionTextView, getActivity(), sponsor.getDescription());
                descriptionTextView.setText(Html.fromHtml(sponsor.getDescription()));
                descriptionTextView.setVisibility(View.VISIBLE);
            }

            // Both the group and its title must be non-null for the group line to appear.
            if (sponsor.getGroup() != null && sponsor.getGroup().getTitle() != null) {
                TextView groupTextView = (TextView) rootView.findViewById(R.id.groupTitleTextView);
                groupTextView.setText(sponsor.getGroup().getTitle());
                groupTextView.setVisibility(View.VISIBLE);
            }

            String imageId = sponsor.getImageId();
            if (imageId != null) {
                ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
                imageView.setVisibility(View.VISIBLE);

                // The image loader uses the application context, and the same stub drawable is
                // passed for both drawable arguments.
                ImageUtil imageUtil = ImageUtil.getInstance(getActivity().getApplicationContext());
                imageUtil.getImage(imageId, imageView, R.drawable.ic_stub, R.drawable.ic_stub);
            }
        }
        return rootView;
    }

}
