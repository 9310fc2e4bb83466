/*
 * Shows one talk taken from the fragment arguments: its title, stage, time range, HTML description
 * and a list of speakers that can be tapped, plus a rating bar and an "add to agenda" switch.
 * onCreate reads the talk and gets the manager singletons, onCreateView binds the views, and
 * onStart wires the switch, so all three must run in that order. The switch and rating bar fields
 * are only assigned when a talk was passed. A user rating opens a feedback dialog. Tapping a
 * speaker swaps the detail container for that speaker's details. Agenda changes are saved through
 * AgendaManager and passed on to the host activity if it listens for them.
 */
package com.calvivel.eventor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.BaseActivity;
import com.calvivel.eventor.dialogs.FeedbackForTalkDialog;
import com.calvivel.eventor.managers.data.AgendaManager;
import com.calvivel.eventor.managers.data.SpeakerManager;
import com.calvivel.eventor.managers.data.TalkManager;
import com.calvivel.eventor.model.Speaker;
import com.calvivel.eventor.model.Stage;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.TouchLinkUtil;
import com.calvivel.eventor.utils.ViewUtils;
import com.calvivel.eventor.views.scheduler.AddTalkToAgendaListener;

import java.util.Date;
import java.util.List;

/**
 * A fragment representing a single Talk detail screen.
 */
public class TalkDetailsFragment extends BaseDetailsFragment {
    public static final String TAG = "TalkDetailsFragment";
    /**
     * Key for the Serializable Talk in the arguments; if it is missing, talk stays null and
     * onCreateView binds nothing.
     */
    public static final String ARG_TALK = "TalkDetailsFragment.talk";

    private TalkManager talkManager;
    private AgendaManager agendaManager;
    private Talk talk;
    private RatingBar talkRatingBar;
    private SwitchCompat addToAgendaSwitchCompat;

    private FeedbackForTalkDialog feedbackDialog;

    private AddTalkToAgendaListener addTalkToAgendaListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TalkDetailsFragment() {
    }

    @Nullable
    @Override
    public String getShareTitle() {
        // Null when the fragment was created without a talk argument.
        return (talk != null) ? talk.getTitle() : null;
    }

    @Override
    protected String getDetailTitle() {
        return getActivity().getString(R.string.label_activity_talk);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is used as a listener only if it implements the interface; otherwise agenda
        // changes are still saved but nobody is notified.
        if (context instanceof AddTalkToAgendaListener) {
            addTalkToAgendaListener = (AddTalkToAgendaListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Assumes getArguments() is non-null; arguments without the key leave talk and both
        // managers null.
        if (arguments.containsKey(ARG_TALK)) {
            talk = (Talk) getArguments().getSerializable(ARG_TALK);

            talkManager = TalkManager.getInstance(getActivity());
            agendaManager = AgendaManager.getInstance(getActivity());

            AnalyticsLogUtil.logViewItemEvent(AnalyticsLogUtil.EventAction.TALK.item_action,
                    talk.getEventId(), talk.getTitle());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The switch is re-read from the agenda on every start, so it reflects changes made
        // elsewhere; on the first start no listener is attached yet, so this setChecked does not
        // write back to the agenda.
        addToAgendaSwitchCompat.setChecked(agendaManager.getAgendaTalkState(talk));
        addToAgendaSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A deleted talk forces the switch off and disables it. The listener is removed
                // first, so setChecked(false) does not show the deleted-item dialog a second time.
                if (isItemDeleted(talk)) {
                    addToAgendaSwitchCompat.setOnCheckedChangeListener(null);
                    addToAgendaSwitchCompat.setChecked(false);
                    addToAgendaSwitchCompat.setEnabled(false);
                    ((BaseActivity)getActivity()).showItemDeletedDialog();
                } else {
                    // Persists the new switch state before notifying the host, so a listener that
                    // re-reads the agenda sees the change.
                    agendaManager.updateOrCreateAgendaTalk(talk, isChecked);
                    if (addTalkToAgendaListener != null) {
                        addTalkToAgendaListener.onAddTalkToAgenda(isChecked);
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_talk_details, container, false);

        // Without a talk, the bare inflated layout is returned and talkRatingBar and
        // addToAgendaSwitchCompat stay null.
        if (talk != null) {
            TextView titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
            TextView stageTitleTextView = (TextView) rootView.findViewById(R.id.stageTitleTextView);
            TextView datesTextView = (TextView) rootView.findViewById(R.id.datesTextView);
            LinearLayout speakersContainer = (LinearLayout) rootView.findViewById(R.id.speakersContainer);
            TextView descriptionTextView = (TextView) rootView.findViewById(R.id.descriptionTextView);
            talkRatingBar = (RatingBar) rootView.findViewById(R.id.talkRatingBar);
            addToAgendaSwitchCompat = (SwitchCompat) rootView.findViewById(R.id.addToAgendaSwitchCompat);

            // Must follow the assignment of talkRatingBar, which it reads and updates.
            updateRatingBarState();

            talkRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // Only user touches open the dialog; the programmatic setRating in
                    // updateRatingBarState reports fromUser false and is ignored.
                    if (fromUser) {
                        openFeedbackForTalkDialog(rating);
                    }
                }
            });

            titleTextView.setText(talk.getTitle());

            Stage stage = talk.getStage();

            ViewUtils.setViewTextOrHide(stageTitleTextView, (stage != null) ? stage.getTitle() : null);

            Date startDate = talk.getStartDate();
            Integer duration = talk.getDuration();
            // The range is only formatted when there is a start date; duration may be null and is
            // passed through unchanged.
            ViewUtils.setViewTextOrHide(datesTextView, (startDate != null) ? FormatterUtil.formatDateTimeRange(getActivity().getApplicationContext(), startDate, duration) : null);

            // A null or whitespace-only description leaves the view as inflated; otherwise link
            // handling is installed and the HTML is rendered.
            if (talk.getDescription() != null && !talk.getDescription().trim().isEmpty()) {
                descriptionTextView.setVisibility(View.VISIBLE);
                TouchLinkUtil.setLinkMovementMethod(descriptionTextView, getActivity(), talk.getDescription());
                descriptionTextView.setText(Html.fromHtml(talk.getDescription()));
            }

            setSpeakersList(talk, speakersContainer);
        }

        return rootView;
    }

    public void updateRatingBarState() {
        // A stored rate of 0 means the talk has not been rated yet.
        float rate = talkManager.getRateByTalk(talk);
        talkRatingBar.setRating(rate);
        // Once a rating exists the bar becomes read-only, so each talk gets one rating; for
        // example, a stored rate of 4 shows four stars and cannot be changed, while 0 stays
        // editable.
        talkRatingBar.setIsIndicator(rate != 0);
    }

    private void setSpeakersList(Talk talk, final LinearLayout speakerLayout) {
        // Clears rows from any earlier call so speakers are not listed twice.
        speakerLayout.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        SpeakerManager speakerManager = SpeakerManager.getInstance(getActivity());
        List<Speaker> speakerList = speakerManager.getSpeakersListByTalk(talk);
        for (final Speaker speaker : speakerList) {
            // The first speaker reveals the container and adds a leading divider, and every
            // speaker is followed by one, so speakers A and B give divider, A, divider, B,
            // divider; with no speakers the container is left untouched.
            if (speakerLayout.getVisibility() != View.VISIBLE) {
                speakerLayout.setVisibility(View.VISIBLE);
                inflater.inflate(R.layout.custom_divider, speakerLayout, true);
            }

            View view = getSpeakerView(speaker);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletion is checked at click time, so a speaker removed after the list was
                    // built shows the dialog instead of opening details.
                    if (isItemDeleted(speaker)) {
                        ((BaseActivity)getActivity()).showItemDeletedDialog();
                    } else {
                        showDetailsFragment(speaker);
                    }
                }
            });

            speakerLayout.addView(view);
            inflater.inflate(R.layout.custom_divider, speakerLayout, true);
        }
    }

    public void showDetailsFragment(Speaker speaker) {
        Bundle args = new Bundle();
        args.putSerializable(SpeakerDetailFragment.ARG_SPEAKER, speaker);

        SpeakerDetailFragment speakerDetailFragment = new SpeakerDetailFragment();
        speakerDetailFragment.setArguments(args);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

        transaction
                .replace(R.id.detail_container, speakerDetailFragment, SpeakerDetailFragment.TAG);

        // Adds this transaction to the back stack, so Back returns to this talk.
        transaction.addToBackStack(SponsorDetailFragment.TAG);
        transaction.commit();
    }

    private View getSpeakerView(Speaker speaker) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; setSpeakersList attaches it to the container.
        View convertView = inflater.inflate(R.layout.item_speaker_for_group_layout, null, false);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);

        TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
        titleTextView.setText(speaker.getName());

        String imageId = speaker.getImageId();

        ImageUtil imageUtil = ImageUtil.getInstance(getActivity().getApplicationContext());
        // ic_stub is passed for both drawable arguments of getImage.
        imageUtil.getImage(imageId, imageView, R.drawable.ic_stub, R.drawable.ic_stub);

        return convertView;
    }

    private void openFeedbackForTalkDialog(float rate) {
        // A new dialog is created only when none exists or the previous one is not visible, so
        // repeated rating changes do not stack dialogs.
        if (feedbackDialog == null || !feedbackDialog.isVisible()) {
            feedbackDialog = new FeedbackForTalkDialog();

            Bundle args = new Bundle();
            args.putSerializable(FeedbackForTalkDialog.EXTRA_KEY_TALK, talk);
            args.putFloat(FeedbackForTalkDialog.EXTRA_KEY_RATE, rate);
            feedbackDialog.setArguments(args);

            final boolean RETAIN_INSTANCE_ENABLED = false;
            feedbackDialog.setRetainInstance(RETAIN_INSTANCE_ENABLED);
            // Shown with the platform fragment manager, not the support manager used for the
            // speaker transaction.
            feedbackDialog.show(getActivity().getFragmentManager(), FeedbackForTalkDialog.TAG);
        }
    }
}
