/*
 * Displays one speaker that arrives as a serialized Speaker argument. onCreate stores the speaker
 * and logs a view-item analytics event. onCreateView then fills the layout, showing each optional
 * field only when it has a value, and adds one row per talk that TalkManager returns for the
 * speaker. Tapping a talk row either opens TalkDetailsFragment in the shared detail container or
 * shows the host activity's deleted-item dialog. The speaker field is the only state shared
 * between these callbacks, so nothing is shown unless onCreate found the argument first.
 */
package com.calvivel.eventor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.BaseActivity;
import com.calvivel.eventor.managers.data.TalkManager;
import com.calvivel.eventor.model.Speaker;
import com.calvivel.eventor.model.Stage;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.TouchLinkUtil;

import java.util.Date;
import java.util.List;

/**
 * A fragment representing a single Speaker detail screen.
 */
public class SpeakerDetailFragment extends BaseDetailsFragment {

    public static final String TAG = SpeakerDetailFragment.class.getSimpleName();
    /**
     * Bundle key that SpeakerListFragment.showDetailsFragment uses to pass the Speaker, so the
     * value must be Serializable.
     */
    public static final String ARG_SPEAKER = "SpeakerDetailFragment.speaker";

    /**
     * Stays null when the arguments lack ARG_SPEAKER; onCreateView then returns the bare layout
     * and getShareTitle returns null.
     */
    private Speaker speaker;

    @Override
    @Nullable
    public String getShareTitle() {
        return speaker != null ? speaker.getName() : null;
    }

    @Override
    protected String getDetailTitle() {
        return getActivity().getString(R.string.label_activity_speaker);
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SpeakerDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects setArguments to have been called before the fragment is created. The event below
        // is logged on every onCreate, including when the system recreates the fragment with its
        // saved arguments.
        if (getArguments().containsKey(ARG_SPEAKER)) {
            speaker = (Speaker) getArguments().getSerializable(ARG_SPEAKER);

            AnalyticsLogUtil.logViewItemEvent((AnalyticsLogUtil.EventAction.SPEAKER.item_action),
                    speaker.getEventId(), speaker.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_speaker_detail, container, false);

        if (speaker != null) {
            TextView nameTextView = (TextView) rootView.findViewById(R.id.nameTextView);
            nameTextView.setText(speaker.getName());

            // Title, country and description are set and made visible only when non-null;
            // otherwise each view keeps the visibility given in the layout.
            if(speaker.getTitle() != null) {
                TextView titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
                titleTextView.setText(speaker.getTitle());
                titleTextView.setVisibility(View.VISIBLE);
            }

            if(speaker.getCountry() != null) {
                TextView countryTextView = (TextView) rootView.findViewById(R.id.countryTextView);
                countryTextView.setText(speaker.getCountry());
                countryTextView.setVisibility(View.VISIBLE);
            }

            if(speaker.getDescription() != null) {
                TextView descriptionTextView = (TextView) rootView.findViewById(R.id.descriptionTextView);
                // Link handling is configured from the raw description string, and then the
                // HTML-rendered version of that same string is set as the text.
                TouchLinkUtil.setLinkMovementMethod(descriptionTextView, getActivity(), speaker.getDescription());
                descriptionTextView.setText(Html.fromHtml(speaker.getDescription()));
                descriptionTextView.setVisibility(View.VISIBLE);
            }

            String imageId = speaker.getImageId();
            if (imageId != null) {
                ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
                imageView.setVisibility(View.VISIBLE);

                // The image loader is obtained with the application context, and the same stub
                // drawable is passed for both drawable arguments.
                ImageUtil imageUtil = ImageUtil.getInstance(getContext().getApplicationContext());
                imageUtil.getImage(imageId, imageView, R.drawable.ic_stub, R.drawable.ic_stub);
            }

            // Talks are listed only when a speaker exists, so a fragment without the argument
            // never queries TalkManager.
            LinearLayout talkContainer = (LinearLayout) rootView.findViewById(R.id.talk_list_container);

            setTalkList(speaker, talkContainer);
        }

        return rootView;
    }

    /**
     * The talk fragment is added to the back stack, so Back returns to this speaker instead of
     * leaving the detail pane.
     */
    public void showDetailsFragment(final Talk talk) {
        Bundle args = new Bundle();
        args.putSerializable(TalkDetailsFragment.ARG_TALK, talk);

        Fragment detailsFragment = new TalkDetailsFragment();
        detailsFragment.setArguments(args);

        // Replace the detail container with the talk details fragment
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // The first two animations play when this transaction runs, and the pop animations play
        // when Back reverses it.
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        ft.replace(R.id.detail_container, detailsFragment, TalkDetailsFragment.TAG)
                .addToBackStack(TalkDetailsFragment.TAG).commit();
    }

    /**
     * Clears the container first so a second call does not duplicate rows. A divider is inflated
     * before the first row and after every row, so n talks give n+1 dividers; for 2 talks the
     * order is divider, talk, divider, talk, divider. An empty list adds nothing and leaves the
     * container's visibility unchanged.
     */
    private void setTalkList(Speaker speaker, LinearLayout talkContainer) {
        talkContainer.removeAllViews();
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TalkManager dataManager = TalkManager.getInstance(getActivity());
        // The result must be non-null, because isEmpty is called on it directly.
        List<Talk> itemList = dataManager.getTalksListBySpeaker(speaker);

        if (!itemList.isEmpty()) {
            // put divider
            vi.inflate(R.layout.custom_divider, talkContainer, true);
            talkContainer.setVisibility(View.VISIBLE);

            for (final Talk talk : itemList) {
                View view = getTalkView(talk);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion is checked when the row is tapped, not when the list is built,
                        // so a talk removed after the screen opened brings up the dialog. The cast
                        // requires the host activity to be a BaseActivity.
                        if (isItemDeleted(talk)) {
                            ((BaseActivity) getActivity()).showItemDeletedDialog();
                        } else {
                            showDetailsFragment(talk);
                        }
                    }
                });

                talkContainer.addView(view);
                // put divider
                vi.inflate(R.layout.custom_divider, talkContainer, true);
            }
        }
    }

    /**
     * Builds one talk row; it is inflated without a parent and attached later by setTalkList
     * through addView.
     */
    private View getTalkView(Talk talk) {
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = vi.inflate(R.layout.item_talk, null, false);

        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        TextView speakersTextView = (TextView) view.findViewById(R.id.speakersTextView);
        TextView datesTextView = (TextView) view.findViewById(R.id.datesTextView);
        View stageColorView = view.findViewById(R.id.stageColorView);

        // setup talk title
        titleTextView.setText(talk.getTitle());

        // setup speakers
        if (talk.getSpeakersIds() != null) {
            // With more than one speaker id, a generic multiple-speakers string is shown. With
            // exactly one, that speaker's document is loaded and its name is shown; for example,
            // size 3 gives the generic string. With zero ids, or a null id list, the view is left
            // as the layout defines it.
            int size = talk.getSpeakersIds().size();

            if (size > 1) {
                speakersTextView.setText(getActivity().getString(R.string.text_message_multiple_speakers));
                speakersTextView.setVisibility(View.VISIBLE);
            } else if (size == 1) {
                // The id is converted with toString() to form the document key, and the Speaker is
                // built directly from the fetched Document.
                Document doc = ApplicationHelper.getDatabaseHelper().getDatabase().getDocument(talk.getSpeakersIds().get(0).toString());
                Speaker speaker = new Speaker(doc);
                speakersTextView.setText(speaker.getName());
                speakersTextView.setVisibility(View.VISIBLE);
            }
        }

        // change stage color
        Stage stage = talk.getStage();
        // Without a stage, the color view keeps its layout background.
        if (stage != null) {
            stageColorView.setBackground(stage.getStageBackground());
        }

        // setup dates and duration
        Date startDate = talk.getStartDate();
        // Duration may be null; it is passed to the formatter unchanged. Dates appear only when a
        // start date exists.
        Integer duration = talk.getDuration();

        if (startDate != null) {
            datesTextView.setVisibility(View.VISIBLE);

            datesTextView.setText(FormatterUtil.formatDateTimeRange(getContext(), startDate, duration));
        }

        return view;
    }

}
