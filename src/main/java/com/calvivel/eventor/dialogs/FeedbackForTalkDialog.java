/*
 * Shows a rating dialog for one talk. The talk and its starting rating come from the fragment
 * arguments, and the submit button sends the rating and text through
 * FeedbackManager.createTalkFeedback. On every dismissal the dialog asks a TalkDetailsFragment,
 * found by tag, to refresh its rating bar. Callers must set arguments holding a Talk under
 * EXTRA_KEY_TALK and a float under EXTRA_KEY_RATE before showing it.
 */
package com.calvivel.eventor.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.BaseActivity;
import com.calvivel.eventor.fragments.TalkDetailsFragment;
import com.calvivel.eventor.managers.data.FeedbackManager;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.LogUtil;

public class FeedbackForTalkDialog extends DialogFragment {

    public static final String EXTRA_KEY_TALK = "FeedbackForTalkDialog.talk";
    public static final String EXTRA_KEY_RATE = "FeedbackForTalkDialog.rate";

    public static final String TAG = FeedbackForTalkDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final FeedbackManager feedbackManager = FeedbackManager.getInstance(getActivity().getApplicationContext());
        final Talk talk = (Talk) getArguments().getSerializable(EXTRA_KEY_TALK);
        float rate = getArguments().getFloat(EXTRA_KEY_RATE);

        View view = View.inflate(getActivity(), R.layout.feedback_for_talk_view, null);
        final RatingBar feedbackRatingBar = (RatingBar) view.findViewById(R.id.feedbackRatingBar);
        final EditText feedbackEditText = (EditText) view.findViewById(R.id.feedbackEditText);
        feedbackRatingBar.setRating(rate);

        feedbackRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Pushes any change below one star back to one; that setRating call re-enters this
                // listener with 1, which then passes the check.
                if(rating < 1) {
                    ratingBar.setRating(1);
                }
            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);

        // set dialog title
        alertDialogBuilder.setTitle(R.string.text_rate_talk);

        // set positive button
        alertDialogBuilder.setPositiveButton(R.string.button_title_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // When the arguments held no talk, nothing is sent and the dialog simply closes.
                if (talk != null) {
                    // The cast drops any fraction, so a rating of 3.5 is sent as 3.
                    int rate = (int) feedbackRatingBar.getRating();
                    String description = feedbackEditText.getText().toString();
                    // An empty field is sent as the fixed text "Empty description", while
                    // whitespace-only input passes the length check and trims to an empty string.
                    description = description.length() > 0 ? description.trim() : "Empty description";

                    feedbackManager.createTalkFeedback(talk.getEventId(), talk.getId(), rate, description);
                    LogUtil.logInfo(TAG, "Talk id: " + talk.getId() + " Submit text: " + description + " and rating = " + rate);
                }
            }
        });

        return alertDialogBuilder.create();
    }

    /**
     * Assumes the host activity is a BaseActivity, and does nothing once the dialog is detached.
     */
    private void updateRatingBar() {
        if (getActivity() != null) {
            FragmentManager fragmentManager = ((BaseActivity) getActivity()).getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(TalkDetailsFragment.TAG);

            if (fragment != null) {
                ((TalkDetailsFragment) fragment).updateRatingBarState();
            }
        }
    }

    /**
     * Runs however the dialog closes, whether by submit or otherwise, so the details screen
     * resyncs its rating bar each time.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        updateRatingBar();
    }
}
