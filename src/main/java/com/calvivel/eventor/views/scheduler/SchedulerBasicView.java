package com.calvivel.eventor.views.scheduler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.SchedulerUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Base class for handling and creating schedule views. All views must contains
 * time block with time views and talks block
 */
public abstract class SchedulerBasicView extends RelativeLayout {

    private static final String TAG = SchedulerBasicView.class.getSimpleName();

    private View redLineView;
    private RelativeLayout currentTimeContainer;
    private TextView currentTimeTextView;

    /**
     * Base schedule view. It draws one hour row per hour between the first and last talk, and the
     * current time line while now falls inside the talk span.
     */
    protected final LayoutInflater layoutInflater;
    private UpdateCurrentTimeHandler updateCurrentTimeHandler;

    protected Calendar currentTime;
    protected float scale = 0;
    protected int currentTimePaddingTop = 0;
    protected Talk firstTalk;

    public SchedulerBasicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    protected void init() {
        // Converts the row height to pixels per minute; the divide and multiply by density cancel,
        // so with a 90 px row scale = 1.5.
        float minuteHeight = getResources().getDimension(R.dimen.scheduler_time_row_height) / (60.0f * getResources().getDisplayMetrics().density);
        scale = minuteHeight * getResources().getDisplayMetrics().density;
        currentTime = getCurrentTime();
        // Cached for subclasses; getFirstTalk must already work here, so the talks must be set
        // before init.
        firstTalk = getFirstTalk();
    }

    public void setUpdateCurrentTimeHandler(UpdateCurrentTimeHandler updateCurrentTimeHandler) {
        this.updateCurrentTimeHandler = updateCurrentTimeHandler;
    }

    public int getCurrentTimePaddingTop() {
        return currentTimePaddingTop;
    }

    public boolean isTodayDay() {
        return SchedulerUtil.isCurrentDayEqualSelected(getSelectedDay());
    }

    /**
     * Used to get talk after which current time line should be hidden
     *
     * @return last talk from agenda day or agenda
     */
    protected abstract Talk getLastTalk();

    /**
     * Used to get talk before which current time line should be hidden
     *
     * @return first talk from agenda day or agenda
     */
    protected abstract Talk getFirstTalk();

    /**
     * returns all talks from particular day for which schedule has to be created
     *
     * @return talks list
     */
    protected abstract List<Talk> getCurrentTalks();

    /**
     * for getting selected day to verify later if is today or not
     *
     * @return selected day
     */
    protected abstract Date getSelectedDay();

    /**
     * returns layout which contains time views
     *
     * @return time bar layout view
     */
    protected abstract ViewGroup getTimeBarLayout();

    /**
     * returns layout which contains talks views
     *
     * @return talks layout view
     */
    protected abstract ViewGroup getTalksLayout();

    /**
     * @return talk width
     */
    protected abstract int getTalkLayoutWidth();

    /**
     * Method that create all time views inside timeBarLayout and background for schedule talks
     * inside talkViewsLayout. It begins from first talk hour and ends with the hour
     * in which the last talk ends
     */
    protected void loadTimeBarLayouts() {
        LogUtil.logTimeStart(TAG, "loadTimeBarLayouts");
        Date startDate = getFirstTalk().getStartDate();
        Talk lastTalk = getLastTalk();

        Calendar startTime = Calendar.getInstance();
        startTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        // All talk times are read in UTC so the wall-clock hours show as stored.
        startTime.setTime(startDate);/* set time zone to UTC 0 to display normal time */

        Integer firstHour = startTime.get(Calendar.HOUR_OF_DAY);

        startTime.setTime(lastTalk.getStartDate());
        startTime.add(Calendar.MINUTE, lastTalk.getDuration());
        Integer lastHour = startTime.get(Calendar.HOUR_OF_DAY);
        // if last talk end time is 00.00 => set end hour 23 instead of 0
        lastHour = (lastHour == 0) ? 23 : lastHour;

        // Both ends are inclusive, so a day from 9:00 to 17:30 draws rows 9 through 17.
        for (int hour = firstHour; hour <= lastHour; hour++) {
            Calendar hourDate = Calendar.getInstance();
            // Uses today's date with the local zone set first, then switches to UTC; only the
            // formatted hour label matters.
            hourDate.set(Calendar.HOUR_OF_DAY, hour);
            hourDate.set(Calendar.MINUTE, 0);
            hourDate.setTimeZone(TimeZone.getTimeZone("UTC"));

            String title = FormatterUtil.formatTime(getContext(), hourDate.getTime());

            TextView lineTime = createTimeLineViews(title);
            getTimeBarLayout().addView(lineTime);

            // Row index from the first hour, so row 0 sits at top margin 0.
            View backgroundView = createStageBackgroundViews(hour - firstHour);
            getTalksLayout().addView(backgroundView);
        }
        LogUtil.logTimeStop(TAG, "loadTimeBarLayouts");
    }

    /**
     * Used for creating base schedule view that can be used in all other schedule views
     *
     * @param talk talk
     * @return prepared view
     */
    protected View buildBaseSchedulerView(Talk talk) {
        View scheduleTalkView;
        int talkOneTextLineHeightInMinutes = getResources().getInteger(R.integer.scheduler_talk_one_text_line_height_in_minutes);

        // Talks at least two text lines long get the full layout, shorter ones the small one.
        if (talk.getDuration() >= (talkOneTextLineHeightInMinutes * 2)) { // talk fits at least two text lines
            scheduleTalkView = layoutInflater.inflate(R.layout.scheduler_view_schedule_talk, getTalksLayout(), false);
        } else {
            scheduleTalkView = layoutInflater.inflate(R.layout.scheduler_view_schedule_talk_small, getTalksLayout(), false);
        }

        TextView textTalkTime = (TextView) scheduleTalkView.findViewById(R.id.talkTime);
        TextView textSpeakers = (TextView) scheduleTalkView.findViewById(R.id.speaker);
        TextView textTalkTitle = (TextView) scheduleTalkView.findViewById(R.id.talkTitle);
        View talkBackgroundBG = scheduleTalkView.findViewById(R.id.talkBG);

        scheduleTalkView.setTag(talk.getId());

        String talkTime = FormatterUtil.formatTimeRange(getContext(), talk.getStartDate(), talk.getDuration());
        textTalkTime.setText(talkTime);

        String speakerName = SchedulerUtil.getTalkSpeakerName(talk, this);
        textSpeakers.setText(speakerName);

        textTalkTitle.setText(talk.getTitle());
        // With a 15 minute line, a 60 minute talk gets 60 / 15 - 1 = 3 title lines; talks shorter
        // than two lines get 1.
        int maxLinesInTextTitle = (talk.getDuration() >= (talkOneTextLineHeightInMinutes * 2)) ? (talk.getDuration() / talkOneTextLineHeightInMinutes) - 1 : 1;
        textTalkTitle.setLines(maxLinesInTextTitle);

        if (talk.getTalkType() != null) {
            talkBackgroundBG.setBackground(talk.getTalkType().getGradientDrawable());
        }
        return scheduleTalkView;
    }

    protected void createCurrentTimeView() {
        if (SchedulerUtil.isCurrentDayEqualSelected(getSelectedDay())) {
            // Tags the view with its day so it can be found for the periodic time updates.
            setTag(getSelectedDay());
            updateCurrentTimeViews();
        }
    }

    /**
     * Method used to update current time label and red line view to current time. Also used to hide current time views
     * if there isn't talks in current time.
     */
    public void updateCurrentTimeViews() {
        LogUtil.logDebug(TAG, "updateCurrentTimeViews()");
        currentTimeContainer = (RelativeLayout) findViewById(R.id.currentTimeContainer);

        currentTime = getCurrentTime();
        if (hasTalkInCurrentTime()) {
            currentTimeTextView = (TextView) findViewById(R.id.currentTime);
            currentTimeContainer.setVisibility(VISIBLE);

            String currentTimeText = FormatterUtil.formatTimeWithTimeLocalTimeZone(getContext(), currentTime.getTime());
            currentTimeTextView.setText(currentTimeText);
            currentTimePaddingTop = calculateCurrentTimePaddingTop();
            setCurrentTimeContainerLayoutParams();

            // The old line is removed before a new one is inflated so repeated updates never stack
            // lines; removing a null view does nothing.
            getTalksLayout().removeView(redLineView);
            createRedLineView(getCurrentTimePaddingTop());
            getTalksLayout().addView(redLineView);

            // Reschedules itself on each update, so the refresh keeps going only while now falls
            // inside the talk span.
            startTaskForUpdatingCurrentTime();

            LogUtil.logDebug(TAG, "current time updated to: " + currentTime.getTime());
        } else {
            currentTimeContainer.setVisibility(GONE);
            getTalksLayout().removeView(redLineView);
            LogUtil.logDebug(TAG, "current time views was removed");
        }
    }

    private void setCurrentTimeContainerLayoutParams() {
        RelativeLayout.LayoutParams currentTimeLayoutParams = (RelativeLayout.LayoutParams) currentTimeContainer.getLayoutParams();
        float currentTimeLayoutHeight = getResources().getDimension(R.dimen.scheduler_current_time_container_height);
        // Centres the container on the current time line by moving it up half its height.
        currentTimeLayoutParams.setMargins(0, currentTimePaddingTop - (int) (currentTimeLayoutHeight / 2), 0, 0);
    }

    public int calculateCurrentTimePaddingTop() {
        Calendar startAgendaTime = getCalendarUTCInstance();
        startAgendaTime.setTime(getFirstTalk().getStartDate());
        startAgendaTime.set(Calendar.MINUTE, 0);
        startAgendaTime.set(Calendar.SECOND, 0);
        startAgendaTime.set(Calendar.MILLISECOND, 0);

        // currentTime carries the local offset shifted into its millis, so it compares with the
        // UTC-based talk times as wall-clock values.
        long diffInMilliseconds = currentTime.getTimeInMillis() - startAgendaTime.getTimeInMillis();
        long diffInMinutes = diffInMilliseconds / 60000L;
        // Minutes past the first whole hour times pixels per minute; 90 minutes at scale 1.5 gives
        // 135 px.
        return (int) (diffInMinutes * scale);
    }

    private void createRedLineView(int topMargin) {
        redLineView = layoutInflater.inflate(R.layout.current_time_line, getTalksLayout(), false);
        updateRedLineViewPosition(topMargin);
    }

    private void updateRedLineViewPosition(int topMargin) {
        if (redLineView != null) {
            LayoutParams layoutParams = (LayoutParams) redLineView.getLayoutParams();
            layoutParams.width = getTalkLayoutWidth();
            layoutParams.setMargins(0, topMargin, 0, 0);
            redLineView.setLayoutParams(layoutParams);
        }
    }

    private Calendar getCurrentTime() {
        Calendar currentDate = Calendar.getInstance();
        // Adds the zone offset to the instant so that, read in UTC, the fields show local
        // wall-clock time, matching how talk times are stored.
        currentDate.add(Calendar.MILLISECOND, currentDate.getTimeZone().getOffset(new Date().getTime()));
        return currentDate;
    }

    /**
     * get amount of time to the next minute(as far as we show minutes in time label)
     *
     * @return delay in milliseconds
     */
    private int calculateCurrentTimeUpdateDelay() {
        // At second 45 this gives 15000 ms, so the next refresh falls on the minute boundary.
        return (60 - getCurrentTime().get(Calendar.SECOND)) * 1000;
    }

    private void startTaskForUpdatingCurrentTime() {
        if (updateCurrentTimeHandler != null) {
            LogUtil.logDebug(TAG, "startTaskForUpdatingCurrentTime()");
            updateCurrentTimeHandler.startTaskForUpdatingCurrentTime(getSelectedDay(), this, calculateCurrentTimeUpdateDelay());
        }
    }

    public boolean hasTalkInCurrentTime() {
        long currentTimeInMillis = currentTime.getTimeInMillis();

        Calendar startAgendaTime = getCalendarUTCInstance();
        startAgendaTime.setTime(getFirstTalk().getStartDate());
        long startAgendaTimeInMillis = startAgendaTime.getTimeInMillis();

        Talk lastTalk = getLastTalk();
        startAgendaTime.setTime(lastTalk.getStartDate());
        startAgendaTime.add(Calendar.MINUTE, lastTalk.getDuration());
        long endAgendaTimeInMillis = startAgendaTime.getTimeInMillis();

        // Both ends are inclusive, so the line still shows at the exact end minute of the last
        // talk.
        return currentTimeInMillis >= startAgendaTimeInMillis && currentTimeInMillis <= endAgendaTimeInMillis;
    }

    protected Calendar getCalendarUTCInstance() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        return calendar;
    }

    private TextView createTimeLineViews(String time) {
        TextView timeTextView = (TextView) layoutInflater.inflate(R.layout.scheduler_view_time, getTalksLayout(), false);
        timeTextView.setText(time);
        return timeTextView;
    }

    private View createStageBackgroundViews(float hour) {
        View backgroundView = layoutInflater.inflate(R.layout.scheduler_view_main_bg, getTalksLayout(), false);
        RelativeLayout.LayoutParams groundViewLayoutParams = ((LayoutParams) backgroundView.getLayoutParams());
        groundViewLayoutParams.width = getTalkLayoutWidth();
        // Row top is the row index times one row height, matching the talk placement scale of one
        // row per 60 minutes.
        groundViewLayoutParams.setMargins(0,
                (int) (hour * getResources().getDimension(R.dimen.scheduler_time_row_height)), 0, 0);

        backgroundView.setLayoutParams(groundViewLayoutParams);
        return backgroundView;
    }

}
