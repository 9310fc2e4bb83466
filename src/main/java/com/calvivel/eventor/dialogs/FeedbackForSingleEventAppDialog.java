package com.calvivel.eventor.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.managers.data.FeedbackManager;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.PreferencesUtil;

import java.util.List;

/**
 * class <code>FeedbackForSingleEventAppDialog</code> is an implementation of DialogFragment
 * for showing feedback for current single event application
 */
public class FeedbackForSingleEventAppDialog extends DialogFragment {
    public static final String TAG = FeedbackForSingleEventAppDialog.class.getSimpleName();
    /**
     * Constant which contains current button state
     */
    public final static String SAVED_STATE_FEEDBACK_BUTTON = TAG + ".SAVED_STATE_FEEDBACK_BUTTON";
    /**
     * Constant which contains current visible id
     */
    public final static String SAVED_STATE_CURRENT_VIEW_ID = TAG + ".SAVED_STATE_CURRENT_VIEW_ID";
    /**
     * Constant which contains current rating
     */
    public final static String SAVED_STATE_FEEDBACK_VALUE = TAG + ".SAVED_STATE_FEEDBACK_VALUE";
    // feedback rating value
    private float feedbackValue = 0;
    // feedback button state
    private FeedbackButtonState feedbackButtonState;
    private EditText feedbackEditText;
    private TextView feedbackPlayStoreTextView;
    private FeedbackManager feedbackManager;
    private View currentVisibleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize feedback manager object
        feedbackManager = FeedbackManager.getInstance(getActivity().getApplicationContext());
        // cancel later handler
        feedbackManager.cancelLaterHandler();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each content view starts out as GONE in the layout; only the view held in
        // currentVisibleView is made visible below.
        View view = View.inflate(getActivity(), R.layout.feedback_for_single_event_view, null);
        final RatingBar feedbackRatingBar = (RatingBar) view.findViewById(R.id.feedbackRatingBar);
        final TextView feedbackTextView = (TextView) view.findViewById(R.id.feedbackTextView);

        feedbackEditText = (EditText) view.findViewById(R.id.feedbackEditText);
        feedbackPlayStoreTextView = (TextView) view.findViewById(R.id.feedbackPlayStoreTextView);

        // FeedbackForSingleEventAppDialog is newly created - don't restore state
        if (savedInstanceState == null) {
            currentVisibleView = feedbackTextView;
            feedbackButtonState = FeedbackButtonState.LATER;

        } else {
            // FeedbackForSingleEventAppDialog restarted -> dialog state should be set manually
            feedbackButtonState = (FeedbackButtonState) savedInstanceState.getSerializable(SAVED_STATE_FEEDBACK_BUTTON);
            // The saved value is the id of whichever view was visible, so each of the three
            // swappable views needs a distinct id in the layout.
            currentVisibleView = view.findViewById(savedInstanceState.getInt(SAVED_STATE_CURRENT_VIEW_ID));
            feedbackValue = savedInstanceState.getFloat(SAVED_STATE_FEEDBACK_VALUE);
        }

        currentVisibleView.setVisibility(View.VISIBLE);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);

        // set dialog title
        alertDialogBuilder.setTitle(R.string.dialog_title_se_provide_feedback);

        // set negative button
        alertDialogBuilder.setNegativeButton(feedbackButtonState.titleResourceId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (feedbackButtonState) {
                    // if current button state is LATER -> call openFeedbackLater method
                    case LATER:
                        openFeedbackLater();
                        LogUtil.logInfo(TAG, "Open dilog later");
                        break;

                    // if current button state is SUBMIT -> call updateFeedback and make submitFeedback = true
                    case SUBMIT:
                        // Only submitFeedback is set, and the typed text and current rating are
                        // passed through updateFeedback.
                        updateFeedback(false, true, false);
                        LogUtil.logInfo(TAG, "Submit text: " + feedbackEditText.getText() + " and rating = " + feedbackValue);
                        break;

                    // if current button state is GO_TO_PLAY_STORE -> call updateFeedback and make ratedInGooglePlay = true and open google play store
                    case GO_TO_PLAY_STORE:
                        updateFeedback(false, false, true);
                        openGooglePlay(getActivity().getApplication());
                        LogUtil.logInfo(TAG, "Go to google play store rating = " + feedbackValue);
                        break;
                }
            }
        });


        // Ratings are whole numbers in practice, since updateFeedback truncates feedbackValue to
        // an int, for example 3.5 becomes 3.
        feedbackRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                // fromUser parameter needed, because when Dialog is restored this method is invoked
                if (fromUser) {
                    feedbackValue = rating;

                    // low ratings ask for a text feedback, high ratings lead to the store
                    if (rating <= 3) {
                        feedbackButtonState = FeedbackButtonState.SUBMIT;
                        animateReplaceViews(feedbackEditText, currentVisibleView);
                    } else {
                        feedbackButtonState = FeedbackButtonState.GO_TO_PLAY_STORE;
                        animateReplaceViews(feedbackPlayStoreTextView, currentVisibleView);

                        // hide soft input
                        if (currentVisibleView != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(currentVisibleView.getWindowToken(), 0);
                        }
                    }

                    ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setText(feedbackButtonState.titleResourceId);
                }
            }
        });

        // create alert dialog
        return alertDialogBuilder.create();
    }

    /**
     * Method which saves the state of fields before the process will finished
     *
     * @param outState State of dialog (button state and visible state)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVED_STATE_FEEDBACK_BUTTON, feedbackButtonState);
        outState.putInt(SAVED_STATE_CURRENT_VIEW_ID, currentVisibleView.getId());
        outState.putFloat(SAVED_STATE_FEEDBACK_VALUE, feedbackValue);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Dismissing by back or outside touch counts as "later", so the dialog is rescheduled just
        // as with the LATER button.
        openFeedbackLater();
        LogUtil.logInfo(TAG, "Canceled. Show dialog later.");
    }

    /**
     * Method which set current later time to default value and invoke initFeedbackLaterTimer method of feedbackManager
     * this need for repeated show of the dialog
     */
    private void openFeedbackLater() {
        // Every path through updateFeedback clears the stored later time first;
        // initFeedbackLaterTimer runs afterwards, so the new timer is set after the reset.
        updateFeedback(true, false, false);
        feedbackManager.initFeedbackLaterTimer();
    }

    /**
     * Method which updates feedback data
     *
     * @param later          boolean value which makes user selection as later
     * @param submitFeedback boolean value which makes user selection as  submit
     * @param ratedInStore   boolean value which makes user rating application in Google Play Store
     */
    private void updateFeedback(boolean later, boolean submitFeedback, boolean ratedInStore) {
        // cancel setted later value
        PreferencesUtil.setFeedbackLaterTime(getActivity().getApplicationContext(), 0);
        String eventId = PreferencesUtil.getCurrentSubscribedEventID(getActivity().getApplicationContext());
        // Whitespace-only text becomes an empty description.
        String description = feedbackEditText.getText() != null ? feedbackEditText.getText().toString().trim() : "";
        // create or update feedback info

        feedbackManager.updateOrCreateFeedback(eventId, later, submitFeedback, ratedInStore, (int) feedbackValue, description);
    }

    /**
     * Method which makes replacing animation between views
     *
     * @param viewToShow View which should be shown
     * @param viewToHide View which should be hided
     */
    private void animateReplaceViews(View viewToShow, View viewToHide) {
        // The swap runs only when the target is hidden, so picking another rating in the same
        // range neither restarts the fade nor changes currentVisibleView.
        if (viewToShow.getVisibility() == View.GONE) {
            currentVisibleView = viewToShow;
            viewToShow.setAlpha(0.1f);
            viewToShow.setVisibility(View.VISIBLE);
            // setListener(null) clears any listener left on this view's animator from an earlier
            // animation.
            viewToShow.animate().alpha(1).setDuration(500).setListener(null);
            viewToHide.setVisibility(View.GONE);
            viewToShow.requestFocus();
        }
    }

    /**
     * Method which opens current application in Google Play
     *
     * @param appContext Application Context object which used to search and start required application in google play store
     */
    public static void openGooglePlay(Context appContext) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calvivel.eventor"));
        boolean isItFound = false;

        // The market: URI is offered first to the Play Store package only, and other handlers of
        // market: links are skipped.
        List<ResolveInfo> infoList = appContext.getPackageManager().queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : infoList) {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo activity = resolveInfo.activityInfo;

                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                // NEW_TASK is required because an application context, not an activity, starts the
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(name);

                appContext.startActivity(intent);

                isItFound = true;
                break;
            }
        }
        // Without the Play Store app, the web page is opened using this app's runtime package
        // name, which can differ from the hardcoded id above.
        if (!isItFound) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appContext.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }
    }


    enum FeedbackButtonState {
        LATER(R.string.button_title_later),
        SUBMIT(R.string.button_title_submit),
        GO_TO_PLAY_STORE(R.string.button_title_go_to_play_store);

        /**
         * A string resource id used as the negative button title.
         */
        int titleResourceId;

        /**
         * Private constructor of Class FeedBackButtonState
         *
         * @param titleResourceId button title
         */
        FeedbackButtonState(int titleResourceId) {
            this.titleResourceId = titleResourceId;
        }
    }
}
