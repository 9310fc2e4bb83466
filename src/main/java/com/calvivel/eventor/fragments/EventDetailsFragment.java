/*
 * Shows one event's details and lets the user subscribe to it or unsubscribe from it. The event
 * comes from the fragment arguments or, after recreation, from saved state, together with two
 * pending-action flags. onCreateView fills the views and sets the floating button from the
 * profile's subscribed events. A click flips the button at once, and when the snackbar appears,
 * EventManager is asked to change the subscription. The fragment listens to ProfileManager between
 * onStart and onStop, and onProfileUpdated uses the pending flags to navigate once after the
 * change arrives.
 */
package com.calvivel.eventor.fragments;

import android.app.Application;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.AboutActivity;
import com.calvivel.eventor.activities.AllEventsActivity;
import com.calvivel.eventor.activities.BaseActivity;
import com.calvivel.eventor.activities.MainActivity;
import com.calvivel.eventor.activities.MapsActivity;
import com.calvivel.eventor.managers.data.EventManager;
import com.calvivel.eventor.managers.data.ProfileChangesListener;
import com.calvivel.eventor.managers.data.ProfileManager;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.model.Map;
import com.calvivel.eventor.model.Profile;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.TouchLinkUtil;

import java.util.Date;

public class EventDetailsFragment extends Fragment implements ProfileChangesListener {
    public static final String TAG = EventDetailsFragment.class.getSimpleName();

    // Intent parameter names.
    public static final String EVENT_PARAM = TAG + ".event";

    // Saved Instance params
    public static final String SAVED_DISPLAYING_EVENT = TAG + ".displaying_event";
    /**
     * These are keys for the pending subscribe and unsubscribe flags in saved state. They let a
     * recreated fragment still react to the profile update that follows an action.
     */
    public static final String EVENT_SUBSCRIBED_ACTION = TAG + ".is_event_subscribed_action";
    public static final String EVENT_UNSUBSCRIBED_ACTION = TAG + ".is_event_unsubscribed_action";

    /**
     * Set in onCreate. Both onCreate and onCreateView read it directly, so it must be present in
     * the arguments or in saved state.
     */
    Event event;
    private Map map;
    private Profile profile;

    // UI References.
    private ImageUtil imageUtil;
    private ImageView logoView;

    private TextView titleView;
    private TextView datesView;
    private TextView addressView;
    private TextView descriptionTextView;
    private FloatingActionButton subscribeButton;
    /**
     * Set when the user subscribes or unsubscribes, and cleared by onProfileUpdated once it has
     * navigated.
     */
    private boolean eventSubscribedAction = false;
    private boolean eventUnsubscribedAction = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logDebug(TAG, getActivity().getClass().getSimpleName() + " - onCreate");

        imageUtil = ImageUtil.getInstance(getContext().getApplicationContext());

        // Saved state wins over arguments, so a recreated fragment keeps the event and any pending
        // action.
        if (savedInstanceState != null) {
            event = (Event) savedInstanceState.getSerializable(SAVED_DISPLAYING_EVENT);
            eventSubscribedAction = savedInstanceState.getBoolean(EVENT_SUBSCRIBED_ACTION, false);
            eventUnsubscribedAction = savedInstanceState.getBoolean(EVENT_UNSUBSCRIBED_ACTION, false);

        } else if (getArguments() != null) {
            event = (Event) getArguments().getSerializable(EVENT_PARAM);
        }

        AnalyticsLogUtil.logViewItemEvent(AnalyticsLogUtil.EventAction.EVENT.item_action, event.getId(), event.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logDebug(TAG, getActivity().getClass().getSimpleName() + " - onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_event_details, container, false);

        // The profile is read once per view creation, and the button's starting state comes from
        // its subscribed event ids.
        profile = ProfileManager.getInstance(getActivity().getApplication()).getProfile(true);
        map = event.getMap();

        LogUtil.logDebug(TAG, getActivity().getClass().getSimpleName() + " - updateContent");

        titleView = (TextView) rootView.findViewById(R.id.titleTextView);
        addressView = (TextView) rootView.findViewById(R.id.addressTextView);
        datesView = (TextView) rootView.findViewById(R.id.datesTextView);
        descriptionTextView = (TextView) rootView.findViewById(R.id.descriptionTextView);
        logoView = (ImageView) rootView.findViewById(R.id.eventImageView);
        subscribeButton = (FloatingActionButton) rootView.findViewById(R.id.subscribeActionButton);

        // The address is colored as a link only when a map with coordinates or a plan image
        // exists. The click handler checks the same condition before opening anything.
        if (isMapAvailable()) {
            addressView.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_blue));
        }

        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               openLocationView();
            }
        });

        titleView.setText(event.getName());

        // The address and dates views are made visible only when their data exists. Otherwise they
        // keep whatever visibility the layout gives them.
        if (event.getAddress() != null) {
            addressView.setText(event.getAddress());
            addressView.setVisibility(View.VISIBLE);
        }

        Date startDate = event.getStartDate();
        Date endDate = event.getEndDate();

        // The description is rendered as HTML, and TouchLinkUtil handles touches on its links.
        TouchLinkUtil.setLinkMovementMethod(descriptionTextView, getActivity(), event.getDescription());
        descriptionTextView.setText(Html.fromHtml(event.getDescription()));

        if (startDate != null && endDate != null) {
            datesView.setVisibility(View.VISIBLE);
            datesView.setText(FormatterUtil.formatDateRange(getContext(), startDate, endDate));
        }

        String imageId = event.getImageId();
        imageUtil.getImage(imageId, logoView, R.drawable.ic_stub, R.drawable.ic_stub);

        boolean isSubscribed = profile.getSubscribedEvents().contains(event.getId());
        // The button starts disabled while a subscribe action is still pending, for example after
        // recreation before the profile update has arrived.
        setSubscribedBtnStatus(isSubscribed, !eventSubscribedAction);

        subscribeButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.color_primary_dark)));
        subscribeButton.setRippleColor(getActivity().getResources().getColor(R.color.light_yellow));

        subscribeButton = (FloatingActionButton) rootView.findViewById(R.id.subscribeActionButton);
        // In single-event mode the button is hidden and gets no click listener, so no subscription
        // change can start from here.
        if (ApplicationHelper.isSingleEventApp()) {
            subscribeButton.setVisibility(View.GONE);

        } else {
            subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For a deleted event, the dialog is shown and the subscription is left
                    // unchanged.
                    if (EventManager.getInstance(getActivity()).isEventDeleted(event.getId())) {
                        ((BaseActivity) getActivity()).showEventDeletedDialog(event.getId());
                    } else {
                        // The button's activated state stands for the current subscription. It is
                        // flipped and disabled before the request, so repeated taps do nothing
                        // until the button is set again.
                        final boolean wasSubscribed = subscribeButton.isActivated();

                        setSubscribedBtnStatus(!wasSubscribed, false);

                        if (!wasSubscribed) {
                            subscribeEvent(v);
                        } else {
                            unSubscribeEvent(v);
                        }
                    }
                }
            });
        }

        // The synchronisation progress height is added to the button's bottom margin so the button
        // sits above it.
        setBottomMarginForSubscribeButton(((BaseActivity)getActivity()).getHeightOfSynchronisationProgress());

        return rootView;
    }


    /**
     * The subscription is requested only in onShown, once the snackbar is displayed. The pending
     * flag is set first so the profile update that follows leads to navigation.
     */
    public void subscribeEvent(View view) {
        AnalyticsLogUtil.logSubscribeEvent(event.getId(), event.getName());

        eventSubscribedAction = true;
        subscribeButton.setEnabled(false);
        // The application is captured now so the callback does not need getActivity when it runs
        // later.
        final Application application = getActivity().getApplication();

        Snackbar snackbar = Snackbar.make(view, R.string.subscribed_text, Snackbar.LENGTH_SHORT)
                .setAction("Action", null);
        snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onShown(Snackbar snackbar) {
                EventManager.getInstance(application).subscribeEvent(event.getId());
            }
        });
        snackbar.show();
    }

    public void unSubscribeEvent(View view) {
        AnalyticsLogUtil.logUnSubscribeEvent(event.getId(), event.getName());

        eventUnsubscribedAction = true;
        FragmentActivity activity = getActivity();
        final Application application = activity.getApplication();
        // Only in AboutActivity is the button disabled here; that is the one host that navigates
        // away after an unsubscribe.
        if (activity != null && activity instanceof AboutActivity) {
            subscribeButton.setEnabled(false);
        }
        Snackbar snackbar = Snackbar.make(view, R.string.unsubscribed_text, Snackbar.LENGTH_SHORT)
                .setAction("Action", null);
        snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onShown(Snackbar snackbar) {
                EventManager.getInstance(application).unsubscribeEvent(event.getId());
            }
        });
        snackbar.show();
    }

    public void openLocationView() {
        if (isMapAvailable()) {
            // AllEventsActivity shows the location inside its own detail pane. Other activities
            // start MapsActivity with no extras.
            if (getActivity() instanceof AllEventsActivity) {
                showLocationFragment(event);
            } else {
                Intent locationIntent = new Intent(getActivity(), MapsActivity.class);
                startActivity(locationIntent);
            }
        }
    }

    public void setBottomMarginForSubscribeButton(int bottomMargin) {
        if(subscribeButton != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) subscribeButton.getLayoutParams();
            int margin = (int) getResources().getDimension(R.dimen.action_button_margin);
            // The resource margin is kept and the given height added to it. For example, 16 and 24
            // give a bottom margin of 40 px. The cast requires the button to sit in a
            // LinearLayout.
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, margin + bottomMargin);
            subscribeButton.setLayoutParams(params);
        }
    }

    @Override
    public void onStart() {
        LogUtil.logDebug(TAG, getActivity().getClass().getSimpleName() + " - onStart");
        super.onStart();
        // Only AllEventsActivity gets a detail title from this fragment.
        if (getActivity() instanceof AllEventsActivity) {
            ((AllEventsActivity) getActivity()).setDetailTitle(getActivity().getString(R.string.label_activity_event));
        }

        // Listening is limited to the started state and paired with removal in onStop.
        ProfileManager.getInstance(getActivity().getApplicationContext()).registerProfileListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ProfileManager.getInstance(getActivity().getApplicationContext()).removeProfileListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The event and both flags are saved so that onCreate can restore them, reading the flags
        // back with getBoolean.
        outState.putSerializable(SAVED_DISPLAYING_EVENT, event);
        outState.putSerializable(EVENT_SUBSCRIBED_ACTION, eventSubscribedAction);
        outState.putSerializable(EVENT_UNSUBSCRIBED_ACTION, eventUnsubscribedAction);
    }

    private boolean isMapAvailable() {
        // For example, a map without coordinates but with a plan image id still counts as
        // available.
        return map != null && (map.isCoordinatesAvailable() || map.getPlanImageId() != null);
    }

    /**
     * Set Subscribed Button state and status
     *
     * @param isSubscribed Subscribed activated status
     * @param isBtnEnabled Subscribed Button enabled status
     */
    private void setSubscribedBtnStatus(boolean isSubscribed, boolean isBtnEnabled) {
        // Activated reflects the subscription and enabled controls taps. The icon depends on the
        // subscription and, when subscribed, on whether the host is AboutActivity.
        subscribeButton.setActivated(isSubscribed);
        subscribeButton.setEnabled(isBtnEnabled);

        if (isSubscribed) {
            subscribeButton.setImageResource((getActivity() instanceof AboutActivity) ?
                    R.drawable.ic_delete_white_24dp : R.drawable.ic_unsubscribe_white_24dp);  // delete icon for the unsubscribe button in AboutActivity
        } else {
            subscribeButton.setImageResource(R.drawable.ic_subscribe_white_24dp);
        }
    }

    private void showLocationFragment(Event event) {
        LogUtil.logDebug(TAG, getActivity().getClass().getSimpleName() + " - showLocationFragment");

        Bundle arguments = new Bundle();
        arguments.putSerializable(LocationFragment.EVENT_EXTRA_KEY, event);

        LocationFragment locationFragment = new LocationFragment();
        locationFragment.setArguments(arguments);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Replaces the detail pane and adds the change to the back stack, so Back returns to the
        // event details. BaseListFragment's item click pops this stack.
        FragmentTransaction ft = fm.beginTransaction().replace(R.id.detail_container, locationFragment, LocationFragment.TAG);
        ft.addToBackStack(LocationFragment.TAG);
        ft.commit();
    }

    @Override
    public void onProfileUpdated(Profile profile) {
        final FragmentActivity activity = getActivity();
        // Updates can arrive while no activity is attached, and then nothing is done.
        if (activity == null) {
            return;
        }
        // After a subscribe, this opens MainActivity with the event once. An unsubscribe from
        // AboutActivity goes back to MainActivity in a new task once.
        if (eventSubscribedAction) {
            // The subscribe branch is checked first, and its flag is cleared before navigating so
            // a later profile update does not open MainActivity again.
            eventSubscribedAction = false;
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // The event is passed as a Serializable extra under a literal key.
            intent.putExtra("MainActivity.subscribed_event", event);
            startActivity(intent);
        } else if (activity instanceof AboutActivity && eventUnsubscribedAction) {
            eventUnsubscribedAction = false;
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK starts MainActivity as a new task rather than on top of
            // AboutActivity's task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
