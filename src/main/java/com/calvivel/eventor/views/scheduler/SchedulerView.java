/*
 * Builds a one-day timetable grid with stage titles across the top, a time bar down the side, and
 * one positioned block per talk in a shared talks layout. loadUI stores the day, runs the base
 * init, fetches the day's stages and then fills titles, time bar, talk blocks and current-time
 * marker in that order. Because every touch is intercepted, onTouchEvent feeds each event to the
 * three scroll views and runs its own tap detection, which forwards taps to the talk block under
 * the finger. Horizontal scrolling moves the title and talk scrollers together so each title stays
 * above its column.
 */
package com.calvivel.eventor.views.scheduler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.managers.data.AgendaManager;
import com.calvivel.eventor.managers.data.TalkManager;
import com.calvivel.eventor.model.EventDay;
import com.calvivel.eventor.model.Stage;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.SchedulerUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SchedulerView extends SchedulerBasicView {
    private static final String TAG = "SchedulerView";

    private final ViewGroup timeBarLayout;
    private final ViewGroup stageNamesLayout;
    private final ViewGroup talksLayout;

    private final HorizontalScrollView stageNameScrollView;
    private final HorizontalScrollView talksHorizontalScrollView;
    private final ScrollView verticalScrollView;

    private EventDay selectedEventDay;

    private List<Stage> stages;
    /**
     * Width in pixels of one stage column. A talk's left offset is this width times its stage's
     * index.
     */
    private Integer stageWidth = 0;

    private SchedulerViewClickListener schedulerViewClickListener;

//    allow click listener even onTouchListener
    private boolean isClickEvent = false;
    /**
     * Tap-tracking state. It is set on ACTION_DOWN over a talk block and cleared when the gesture
     * moves too often or is released too far from the down point.
     */
    private int onClickCoordinateX = 0;
    private int onClickCoordinateY = 0;
    private int clickEventMoveCount = 0;
    private int touchedChildIndex;


    public SchedulerView(Context context) {
        this(context, null);
    }

    public SchedulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SchedulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        layoutInflater.inflate(R.layout.scheduler_view_scheduler_day, this, true);

        timeBarLayout = (ViewGroup) findViewById(R.id.timeBar);
        stageNamesLayout = (ViewGroup) findViewById(R.id.stageTitlesBar);
        talksLayout = (ViewGroup) findViewById(R.id.talkViewsLayout);
        stageNameScrollView = (HorizontalScrollView) findViewById(R.id.stageTitlesBarScrollView);
        verticalScrollView = (ScrollView) findViewById(R.id.verticalScrollView);
        talksHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.scheduleTalksHorizontalScrollView);

        // Pads the title scroller by the time bar's width after each layout pass, so the first
        // title starts where the first talk column starts, to the right of the time bar.
        timeBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = timeBarLayout.getWidth();
                stageNameScrollView.setPadding(width, 0, 0, 0);
            }
        });
    }

    @Override
    protected ViewGroup getTimeBarLayout() {
        return timeBarLayout;
    }

    @Override
    protected ViewGroup getTalksLayout() {
        return talksLayout;
    }

    @Override
    protected Talk getFirstTalk() {
        return TalkManager.getInstance(getContext().getApplicationContext()).getFirstTalkOnDate(selectedEventDay);
    }

    @Override
    protected Talk getLastTalk() {
        return TalkManager.getInstance(getContext().getApplicationContext()).getLastTalkOnDate(selectedEventDay);
    }

    @Override
    protected List<Talk> getCurrentTalks() {
        return TalkManager.getInstance(getContext().getApplicationContext()).getTalksOnDate(selectedEventDay);
    }

    @Override
    protected Date getSelectedDay() {
        return selectedEventDay.getDay();
    }

    @Override
    protected int getTalkLayoutWidth() {
        // One column per stage, for example 4 stages of 200 px give a talks area 800 px wide.
        return stageWidth * stages.size();
    }

    // used for click on talk items
    public void setSchedulerViewClickListener(SchedulerViewClickListener schedulerViewClickListener) {
        this.schedulerViewClickListener = schedulerViewClickListener;
    }

    /**
     * Sets the day before super.init(), since the first/last talk lookups read selectedEventDay. With
     * no stages nothing is drawn.
     */
    public void loadUI(EventDay selectedEventDay, String selectedTalkId) {
        LogUtil.logTimeStart(TAG, "loadUI");

        this.selectedEventDay = selectedEventDay;

        super.init();

        // The dimension is converted to pixels and truncated to an int.
        stageWidth = (int) getResources().getDimension(R.dimen.scheduler_stage_width);

        stages = TalkManager.getInstance(getContext().getApplicationContext()).getStagesByEventDay(selectedEventDay);

        if(stages.size() > 0) {
            loadStageTitlesBar();
            loadTimeBarLayouts();
            loadScheduleTalks(selectedTalkId);
            createCurrentTimeView();
        }

        LogUtil.logTimeStop(TAG, "loadUI");
    }

    private OnClickListener createOnEventTalkClickListener(final String talkId, final View talkView) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (schedulerViewClickListener != null) {
                    schedulerViewClickListener.onTalkClickAction(talkId, talkView);
                }
            }
        };
    }

//    Workaround Android convention and allow click listener even onTouchListener
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends every gesture, from its first DOWN, to this view's onTouchEvent, so
        // the scroll views and talk blocks never receive touches directly.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Each scroller gets the same event. Because |= does not short-circuit, all three always
        // run, and the event counts as consumed if any of them handles it.
        boolean answer = stageNameScrollView.onTouchEvent(ev);
        answer |= verticalScrollView.onTouchEvent(ev);
        answer |= talksHorizontalScrollView.onTouchEvent(ev);

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                answer |= onEventActionDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isClickEvent) {
                    // A tap tolerates 15 move events. The count goes from 0 to 15, and the 16th
                    // move cancels the tap.
                    if (clickEventMoveCount < 15) {
                        ++clickEventMoveCount;
                    } else {
                        isClickEvent = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                answer |= onEventActionUp(ev);
                break;
            default:
                break;
        }

        return answer;
    }

    private boolean onEventActionUp(MotionEvent ev) {
        if (isClickEvent) {
            // The release must be less than 5 px from the down point on both axes. With a down at
            // (100,200), an up at (104,203) is a tap, but an up at (105,200) is not. A tap passes
            // the UP to the same child that got the DOWN, so that child's click listener can fire.
            if ((Math.abs(ev.getX() - onClickCoordinateX) < 5)
                    && (Math.abs(ev.getY() - onClickCoordinateY) < 5)) {

                return talksLayout.getChildAt(touchedChildIndex).onTouchEvent(ev);
            } else {
                isClickEvent = false;
            }
        }
        return false;
    }

    private boolean onEventActionDown(MotionEvent ev) {
        // Children are scanned in the order they were added. The first one whose screen bounds
        // contain the touch wins, and its index is kept for the matching UP.
        for (int i = 0; i < talksLayout.getChildCount(); i++) {
            if (isViewEvent(ev, talksLayout.getChildAt(i))) {
                isClickEvent = true;
                clickEventMoveCount = 0;
                onClickCoordinateX = (int) ev.getX();
                onClickCoordinateY = (int) ev.getY();
                touchedChildIndex = i;

                return talksLayout.getChildAt(touchedChildIndex).onTouchEvent(ev);
            }
        }
        isClickEvent = false;
        return false;
    }

    private static boolean isViewEvent(MotionEvent event, View talkView) {
        // Only RelativeLayout children are treated as talk blocks.
        if (!(talkView instanceof RelativeLayout)) return false;

        // Raw screen coordinates are used so they can be compared with getLocationOnScreen.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        // Coordinates on screen
        int[] location = new int[2];
        talkView.getLocationOnScreen(location);

        int coordinateY1 = location[1];
        int coordinateY2 = location[1] + talkView.getHeight();

        int coordinateX1 = location[0];
        int coordinateX2 = location[0] + talkView.getWidth();

        // The inequalities are strict, so a touch exactly on a block's edge does not count as
        // inside it.
        return coordinateY2 > y && y > coordinateY1 && coordinateX2 > x && x > coordinateX1;
    }

    private void loadScheduleTalks(String selectedTalkId) {
        LogUtil.logTimeStart(TAG, "loadScheduleTalks");
        List<Talk> filteredTalks = getCurrentTalks();

        // The reference time is the first talk's start in UTC, truncated to the hour, so 09:40
        // becomes 09:00. Each talk's top offset is measured from it and then scaled.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(firstTalk.getStartDate());
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        for (Talk talk: filteredTalks) {

            Stage stage = talk.getStage();
            // Talks with no stage, or with a stage outside this day's list, are skipped. As a
            // result, indexOf in calculatePositionLeft never returns -1 for a drawn talk.
            if(stage != null && stages.contains(stage)) {
                View talkView = buildBaseSchedulerView(talk);

                // Highlights the talk whose id matches the one passed to loadUI.
                if (selectedTalkId != null && selectedTalkId.equals(talk.getId())) {
                    SchedulerUtil.selectTalk((ViewGroup) talkView, true);
                }

                // Shows or hides the check mark from the talk's agenda state when the block is
                // built.
                setTalkChecked(talkView, AgendaManager.getInstance(getContext().getApplicationContext()).getAgendaTalkState(talk));

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) talkView.getLayoutParams();
                // Height is the duration times scale, so a duration of 45 at scale 2.0 gives 90
                // px.
                layoutParams.height = (int) (talk.getDuration() * scale);
                layoutParams.width = stageWidth;
                // Left is the stage column offset, and top is the scaled offset from the reference
                // hour.
                layoutParams.setMargins(calculatePositionLeft(talk), (int) (SchedulerUtil.calculatePositionTop(talk, calendar) * scale), 0, 0);

                talkView.setLayoutParams(layoutParams);

                // Only talks that are events get a click listener. Other blocks still receive
                // forwarded touches but have no listener attached here.
                if(talk.isEvent()) {
                    talkView.setOnClickListener(createOnEventTalkClickListener(talk.getId(), talkView));
                }

                // The add order sets the child order that onEventActionDown scans.
                talksLayout.addView(talkView);
            }
        }
        LogUtil.logTimeStop(TAG, "loadScheduleTalks");
    }

    public void setTalkChecked(String talkId, boolean isChecked) {
        // Looks up the block whose tag equals talkId and does nothing when no block matches.
        View talkBlockView = talksLayout.findViewWithTag(talkId);
        if(talkBlockView != null) {
            setTalkChecked(talkBlockView, isChecked);
        }
    }

    private void setTalkChecked(View talkBlockView, boolean isChecked) {
        // Every talk block must contain a view with id checkedImageView. GONE also frees that
        // view's space in the layout.
        ImageView checkedImageView = (ImageView) talkBlockView.findViewById(R.id.checkedImageView);
        if (isChecked) {
            checkedImageView.setVisibility(VISIBLE);
        } else {
            checkedImageView.setVisibility(GONE);
        }
    }

    private int calculatePositionLeft(Talk talk) {
        Stage stage = talk.getStage();
        // For example, a stage at index 2 with 200 px columns gives a left margin of 400.
        Integer index = stages.indexOf(stage);

        return stageWidth * index;
    }

    private void loadStageTitlesBar() {
        for (Stage stage : stages) {
            // Null entries in the stage list get no title view.
            if(stage != null) {
                View stageView = createStageTitleView(stage);
                stageNamesLayout.addView(stageView);
            }
        }
    }

    private View createStageTitleView(Stage stage) {
        TextView stageNameView = (TextView) layoutInflater.inflate(R.layout.scheduler_view_stage_title, stageNamesLayout, false);
        stageNameView.setText(stage.getTitle());
        stageNameView.setBackground(stage.getStageBackground());
        return stageNameView;
    }

    public void schedulerScrollTo(int x, int y) {
        // x goes to both horizontal scrollers so the titles stay aligned with the talk columns,
        // and y goes only to the vertical scroller.
        talksHorizontalScrollView.scrollTo(x,0);
        stageNameScrollView.scrollTo(x, 0);
        verticalScrollView.scrollTo(0, y);
    }

}
