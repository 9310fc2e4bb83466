/*
 * Builds the agenda list rows: separator items become header rows with the day's section title,
 * tinted red for the day SchedulerUtil matches, and every other item becomes a new AgendaView for
 * one AgendaDay. The AgendaFragment given to the constructor acts as talk-click listener,
 * current-time handler and current-day listener, so it must implement all three. When a built day
 * view reports that it is today, the adapter passes the row's position and the current-time offset
 * back to the fragment.
 */
package com.calvivel.eventor.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.fragments.AgendaFragment;
import com.calvivel.eventor.model.AgendaDay;
import com.calvivel.eventor.utils.SchedulerUtil;
import com.calvivel.eventor.views.scheduler.AgendaView;

public class AgendaDaysAdapter extends BaseSectionListAdapter<AgendaDay> {
    /**
     * Handed to each AgendaView when it is built, so changing it redraws nothing until rows are
     * rebuilt.
     */
    private String selectedTalkId;
    private boolean isTwoPane;
    private CurrentDayLoadListener currentDayLoadListener;
    private AgendaFragment agendaFragment;

    public AgendaDaysAdapter(AgendaFragment agendaFragment, boolean isTwoPane) {
        super(agendaFragment.getContext());
        this.agendaFragment = agendaFragment;
        this.isTwoPane = isTwoPane;
        this.currentDayLoadListener = agendaFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AgendaDay item = getItem(position);

        // Header rows are inflated anew on each call, so a red tint set for one day never carries
        // over to another header.
        if (getItemViewType(position) == ItemType.SEPARATOR.getTypeCode()) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_header, parent, false);
            TextView headerTextView = (TextView) view.findViewById(R.id.separatorTextView);
            String text = item.getSectionTitle();
            if (text == null) {
                text = "";
            }
            headerTextView.setText(text);

            if (SchedulerUtil.isCurrentDayEqualSelected(item.getDay())){
                headerTextView.setTextColor(Color.RED);
            }
            return view;
        }

        // Day rows ignore convertView and build a new AgendaView on every call.
        AgendaView agendaView = new AgendaView(context);
        agendaView.setTwoPane(isTwoPane);
        agendaView.setAgendaTalkClickListener(agendaFragment);
        agendaView.setUpdateCurrentTimeHandler(agendaFragment);
        agendaView.loadUI(item, selectedTalkId);

        // Fires each time today's row is built, so the listener may receive it more than once.
        if (agendaView.isTodayDay()) {
            currentDayLoadListener.onCurrentDayLoaded(position, agendaView.calculateCurrentTimePaddingTop(), agendaView.hasTalkInCurrentTime());
        }

        return agendaView;
    }

    public void setSelectedTalkId(String selectedTalkId) {
        this.selectedTalkId = selectedTalkId;
    }

    /**
     * scrollPosition is the adapter position of today's row, shift is the value from
     * calculateCurrentTimePaddingTop, and hasCurrentTimeTalk is the result of
     * hasTalkInCurrentTime.
     */
    public interface CurrentDayLoadListener {
        void onCurrentDayLoaded(int scrollPosition, int shift, boolean hasCurrentTimeTalk);
    }
}
