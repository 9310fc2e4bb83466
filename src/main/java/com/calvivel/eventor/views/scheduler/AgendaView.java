/*
 * Lays out one agenda day as a scheduler view, with hour rows in a time bar and one positioned
 * view per talk. loadUI stores the day, lets the base class compute the pixels-per-minute scale
 * and the first talk, then builds hour rows and talk views. Talks that overlap in time are grouped
 * into clusters, and each cluster is split into columns so that colliding talks sit side by side.
 * Each talk gets a width and a left offset as fractions, which are multiplied by the pixel width
 * of the talks area. The top margin is a minute offset from the first talk's hour times the scale.
 */
package com.calvivel.eventor.views.scheduler;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvivel.eventor.R;
import com.calvivel.eventor.managers.data.AgendaManager;
import com.calvivel.eventor.model.AgendaDay;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.SchedulerUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * View for handling and creating agenda schedule view
 */
public class AgendaView extends SchedulerBasicView {

    private static final String TAG = AgendaView.class.getSimpleName();

    private AgendaDay agendaDay;
    private final ViewGroup timeBarLayout;
    private final ViewGroup talksLayout;
    private AgendaTalkClickListener agendaTalkClickListener;

    /**
     * Time bar width in pixels, which is subtracted from the screen width in getTalksLayoutWidth.
     */
    private int timeBarWidth = (int) getResources().getDimension(R.dimen.agenda_timebar_width);
    private List<AgendaTalkView> agendaTalkViewList = new ArrayList<>();
    private boolean isTwoPane = false;

    /**
     * Filled by expandTalksToMaxWidth once a view's width and left fractions are set.
     * addTalksViewsToLayout adds only the views in this list, in row-by-row order within each
     * cluster.
     */
    private List<AgendaTalkView> determinedViewList = new ArrayList<>();

    public AgendaView(Context context) {
        this(context, null);
    }

    public AgendaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AgendaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        layoutInflater.inflate(R.layout.agenda_day_view, this, true);
        timeBarLayout = (ViewGroup) findViewById(R.id.timeBar);
        talksLayout = (ViewGroup) findViewById(R.id.talkViewsLayout);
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
        // Throws if the day has no talks, and init calls this through loadUI, so a day passed to
        // loadUI needs at least one talk.
        return agendaDay.getTalks().get(0);
    }

    @Override
    protected Talk getLastTalk() {
        // The last talk comes from AgendaManager rather than from the list, and the base class
        // uses it to find where the hour rows and the current-time line end.
        return AgendaManager.getInstance(getContext().getApplicationContext()).getLastTalkFromAgendaDay(agendaDay);
    }

    @Override
    protected List<Talk> getCurrentTalks() {
        return agendaDay.getTalks();
    }

    @Override
    protected Date getSelectedDay() {
        return agendaDay.getDay();
    }

    public void setAgendaTalkClickListener(AgendaTalkClickListener agendaTalkClickListener) {
        this.agendaTalkClickListener = agendaTalkClickListener;
    }

    public void setTwoPane(boolean twoPane) {
        isTwoPane = twoPane;
    }

    /**
     * Method starts process of creating UI
     */
    public void loadUI(AgendaDay agendaDay, String selectedTalkId) {
        LogUtil.logTimeStart(TAG, "loadUI");
        this.agendaDay = agendaDay;

        init();
        loadTimeBarLayouts();
        setTimeBarLayoutWidth();
        loadScheduleTalks(selectedTalkId);
        LogUtil.logTimeStop(TAG, "loadUI");
    }

    private OnClickListener createAgendaTalkClickListener(final String talkId) {
        // The listener field is read at click time, so a listener set after loadUI still receives
        // clicks.
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agendaTalkClickListener != null) {
                    agendaTalkClickListener.onTalkClickAction(talkId);
                }
            }
        };
    }

    private void loadScheduleTalks(String selectedTalkId) {
        LogUtil.logTimeStart(TAG, "loadScheduleTalks");
        List<Talk> talkList = getCurrentTalks();
        // Truncates the first talk's start to its hour in UTC, matching the first hour row. For
        // example, a first talk at 9:40 gives 9:00, so its top sits 40 minutes' worth of scale
        // below the top.
        Calendar startTime = Calendar.getInstance();
        startTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        startTime.setTime(firstTalk.getStartDate());
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);

        for (Talk talk : talkList) {
            agendaTalkViewList.add(new AgendaTalkView(talk, buildBaseSchedulerView(talk)));
        }

        computePositionOfTalkViews(agendaTalkViewList);
        addTalksViewsToLayout(startTime, selectedTalkId);
        LogUtil.logTimeStop(TAG, "loadScheduleTalks");
    }

    private void addTalksViewsToLayout(Calendar startTime, String selectedTalkId) {
        // for each view
        for (AgendaTalkView agendaTalkView : determinedViewList) {
            View scheduleTalkView = agendaTalkView.view;
            RelativeLayout.LayoutParams talkViewLayoutParams = ((RelativeLayout.LayoutParams) scheduleTalkView.getLayoutParams());
            // With scale as row height / 60 (pixels per minute), a 120 px row gives 2 px per
            // minute, so a 45-minute talk is 90 px tall.
            talkViewLayoutParams.height = (int) (agendaTalkView.talk.getDuration() * scale);
            // For example, a 1080 px screen with a 120 px time bar leaves 960 px. In a
            // three-column cluster each view is 320 px wide, and the third column's left margin is
            // 640 px.
            talkViewLayoutParams.width = (int) (agendaTalkView.width * getTalksLayoutWidth());

            talkViewLayoutParams.setMargins((int) (agendaTalkView.left * getTalksLayoutWidth()),
                    (int) (SchedulerUtil.calculatePositionTop(agendaTalkView.talk, startTime) * scale), 0, 0);

            scheduleTalkView.setLayoutParams(talkViewLayoutParams);
            scheduleTalkView.setOnClickListener(createAgendaTalkClickListener(agendaTalkView.talk.getId()));

            // Highlights the talk whose id matches the requested selection, and a null id selects
            // none.
            if (selectedTalkId != null && selectedTalkId.equals(agendaTalkView.talk.getId())) {
                SchedulerUtil.selectTalk((ViewGroup) scheduleTalkView, true);
            }

            talksLayout.addView(scheduleTalkView);
            // Runs after each added talk. It acts only when the selected day is today, in which
            // case it repositions the current-time line.
            createCurrentTimeView();
        }
    }

    /**
     * Uses the full display width from system resources, not this view's measured width. In
     * two-pane mode it keeps the agenda list's weight share, dividing before multiplying. For
     * example, 1925 / 10 * 4 gives 768.
     */
    private int getTalksLayoutWidth() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int width = metrics.widthPixels;

        if (isTwoPane) {
            int weightSum = getResources().getInteger(R.integer.universal_activity_weight_sum);
            int agendaListWeight = getResources().getInteger(R.integer.universal_activity_agenda_list_weight);
            width = metrics.widthPixels / weightSum * agendaListWeight;
        }
        return width - timeBarWidth;
    }

    private void setTimeBarLayoutWidth() {
        ViewGroup.LayoutParams layoutParams = timeBarLayout.getLayoutParams();
        layoutParams.width = timeBarWidth;
        timeBarLayout.setLayoutParams(layoutParams);
    }

    /**
     * The strict comparisons mean back-to-back talks, such as 10:00–11:00 and 11:00–12:00, do not
     * collide.
     */
    private boolean isTalkCollide(Talk firstTalk, Talk secondTalk) {
        long talk1StartTime = firstTalk.getStartDate().getTime();
        long talk1EndTime = firstTalk.getEndDate().getTime();
        long talk2StartTime = secondTalk.getStartDate().getTime();
        long talk2EndTime = secondTalk.getEndDate().getTime();

        return talk1StartTime < talk2EndTime && talk1EndTime > talk2StartTime;
    }

    /**
     * Each view joins the first cluster, in creation order, that holds a talk it overlaps, or else
     * starts a new cluster. Clusters are then laid out independently, so column counts differ
     * between clusters.
     */
    private void computePositionOfTalkViews(List<AgendaTalkView> views) {
        List<List<AgendaTalkView>> clusters = new ArrayList<List<AgendaTalkView>>();
        for (AgendaTalkView view : views) {
            boolean isViewInserted = false;
            for (List<AgendaTalkView> cluster : clusters) {
                for (AgendaTalkView intraView : cluster) {
                    if (isTalkCollide(intraView.talk, view.talk)) {
                        cluster.add(view);
                        isViewInserted = true;
                        break;
                    }
                }
                if (isViewInserted) {
                    break;
                }
            }
            if (!isViewInserted) {
                List<AgendaTalkView> newCluster = new ArrayList<AgendaTalkView>();
                newCluster.add(view);
                clusters.add(newCluster);
            }

        }
        for (List<AgendaTalkView> cluster : clusters) {
            expandTalksToMaxWidth(cluster);
        }

    }

    /**
     * Greedy column packing puts each view into the first column whose last view it does not
     * overlap, or opens a new column. For example, A 9–10, B 9:30–10:30 and C 10–11 give columns
     * [A, C] and [B].
     */
    private void expandTalksToMaxWidth(List<AgendaTalkView> views) {

        List<List<AgendaTalkView>> columns = new ArrayList<List<AgendaTalkView>>();
        columns.add(new ArrayList<AgendaTalkView>());

        for (AgendaTalkView view : views) {
            boolean isViewInserted = false;

            for (List<AgendaTalkView> column : columns) {
                // Only the initial column can be empty, and that happens just for the first view,
                // while it is the only column.
                if (column.size() == 0) {
                    column.add(view);
                    isViewInserted = true;
                } else {
                    if (!(isTalkCollide(view.talk, column.get(column.size() - 1).talk))) {
                        column.add(view);
                        isViewInserted = true;
                        break;
                    }
                }

            }

            if (!isViewInserted) {
                List<AgendaTalkView> newColumn = new ArrayList<AgendaTalkView>();
                newColumn.add(view);
                columns.add(newColumn);
            }

        }
        int maxRows = 0;
        for (List<AgendaTalkView> column : columns) {
            maxRows = Math.max(maxRows, column.size());
        }
        // Row j of every column is emitted before row j+1. Every view in the cluster gets width 1
        // / column count, so in the example A and C get width 0.5 with left 0, and B gets left
        // 0.5.
        for (int j = 0; j < maxRows; j++) {
            int currentLevel = 0;
            for (List<AgendaTalkView> column : columns) {
                if (column.size() >= (j + 1)) {
                    AgendaTalkView topView = column.get(j);
                    topView.width = 1f / columns.size();
                    topView.left = ((float) currentLevel) / columns.size();
                    determinedViewList.add(topView);
                }

                // Increments even when a column has no view in this row, so left always equals the
                // column index divided by the column count.
                currentLevel++;
            }

        }

    }

    @Override
    protected int getTalkLayoutWidth() {
        return LayoutParams.MATCH_PARENT;
    }

    /**
     * width and left are fractions (0 to 1) of the talks area width, set by expandTalksToMaxWidth.
     */
    public class AgendaTalkView {
        Talk talk;
        float width;
        float left;
        View view;

        AgendaTalkView(Talk talk, View view) {
            this.talk = talk;
            this.view = view;
        }
    }

}
