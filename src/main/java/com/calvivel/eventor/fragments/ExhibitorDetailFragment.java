/*
 * Shows one exhibitor, passed as a serializable argument, in the details area: its name plus its
 * link, HTML description and image. Each optional part is filled in and made visible only when the
 * exhibitor has a value for it. Opening the screen logs an analytics item-view event with the
 * exhibitor's event id and name. When the argument is missing, nothing is logged, only the
 * inflated layout is returned, and the share title is null.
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
import com.calvivel.eventor.model.Exhibitor;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.TouchLinkUtil;

public class ExhibitorDetailFragment extends BaseDetailsFragment {

    public static final String TAG = "ExhibitorDetailFragment";

    public static final String ARG_EXHIBITOR = "ExhibitorDetailFragment.exhibitor";
    private Exhibitor exhibitor;

    @Nullable
    @Override
    public String getShareTitle() {
        // Null when no exhibitor argument was given.
        return exhibitor != null ? exhibitor.getName() : null;
    }

    @Override
    protected String getDetailTitle() {
        return getActivity().getString(R.string.label_activity_exhibitor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must be non-null here. Only the presence of the key is checked, and
        // getEventId and getName are then called on the value it holds.
        if (getArguments().containsKey(ARG_EXHIBITOR)) {
            exhibitor = (Exhibitor) getArguments().getSerializable(ARG_EXHIBITOR);
            AnalyticsLogUtil.logViewItemEvent(AnalyticsLogUtil.EventAction.EXHIBITOR.item_action, exhibitor.getEventId(), exhibitor.getName());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_exhibitor_detail, container, false);

        if (exhibitor != null) {
            TextView titleView = ((TextView) rootView.findViewById(R.id.titleTextView));
            titleView.setText(exhibitor.getName());

            if (exhibitor.getUrl() != null) {
                TextView linkView = ((TextView) rootView.findViewById(R.id.linkTextView));
                linkView.setText(exhibitor.getUrl());
                linkView.setVisibility(View.VISIBLE);
            }

            if (exhibitor.getDescription() != null) {
                TextView descriptionTextView = ((TextView) rootView.findViewById(R.id.descriptionTextView));
                // Link handling is set up from the raw description before the text is set from its
                // HTML rendering.
                TouchLinkUtil.setLinkMovementMethod(descriptionTextView, getActivity(), exhibitor.getDescription());
                descriptionTextView.setText(Html.fromHtml(exhibitor.getDescription()));
                descriptionTextView.setVisibility(View.VISIBLE);
            }

            String imageId = exhibitor.getImageId();
            if (imageId != null) {
                ImageView imageView = ((ImageView) rootView.findViewById(R.id.imageView));
                imageView.setVisibility(View.VISIBLE);
                // The stub drawable is passed twice, as placeholder and as error image, so a
                // missing or failed image still shows the stub.
                ImageUtil.getInstance(getActivity().getApplicationContext())
                        .getImage(imageId, imageView, R.drawable.ic_stub, R.drawable.ic_stub);
            }
        }

        return rootView;
    }
}
