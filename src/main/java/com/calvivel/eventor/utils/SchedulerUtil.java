/*
 * Supports a schedule of talks laid out by time. It picks the speaker label for a talk and turns a
 * talk's start into minutes from a given day start. It checks whether a date falls on today's UTC
 * day of year, and bolds or unbolds the text of talk views found by tag. setTalkChecked first
 * unbolds the previous talk, then bolds the new one.
 */
package com.calvivel.eventor.utils;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.model.Speaker;
import com.calvivel.eventor.model.Talk;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SchedulerUtil {

    private static final String TAG = "SchedulerUtil";

    /**
     * Returns the multi-speaker string for two or more speaker ids and the stored name for exactly
     * one. It returns an empty string when the list is null or empty, the speaker document is
     * missing, or its name is null.
     */
    public static String getTalkSpeakerName(Talk talk, View view) {
        if (talk.getSpeakersIds() != null) {
            int speakersCount = talk.getSpeakersIds().size();
            if (speakersCount > 1) {
                return view.getResources().getString(R.string.text_message_multiple_speakers);
            } else if (speakersCount == 1) {
                Document doc = ApplicationHelper.getDatabaseHelper().getDatabase().getExistingDocument(talk.getSpeakersIds().get(0).toString());
                if (doc != null) {
                    Speaker speaker = new Speaker(doc);
                    String name = (speaker.getName());

                    if (name != null) {
                        return name;
                    }
                }
            }
        }

        return "";
    }

    public static int calculatePositionTop(Talk talk, Calendar calendar) {
        return calculateMinutesFromStart(talk, calendar);
    }

    private static int calculateMinutesFromStart(Talk talk, Calendar dayStart) {

        // Milliseconds between day start and talk start; a talk before the day start gives a
        // negative value.
        long difference = talk.getStartDate().getTime() - dayStart.getTime().getTime();

        // convert milliseconds to minutes
        return (int) (difference / (1000 * 60));
    }

    public static boolean isCurrentDayEqualSelected(Date selectedDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The current instant is taken when getInstance runs, and after setTimeZone its day of
        // year is computed in UTC. Only the day-of-year numbers are compared, not the year.
        long currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTime(selectedDate);
        long selectedDay = calendar.get(Calendar.DAY_OF_YEAR);

        return currentDay == selectedDay;
    }

    public static void selectTalk(ViewGroup talkView, boolean isSelected){
        if(talkView != null) {
            for (int i = 0; i < talkView.getChildCount(); ++i) {
                View nextChild = talkView.getChildAt(i);
                if (nextChild != null && (nextChild instanceof TextView)) {
                    TextView childTextView = (TextView) nextChild;
                    // Italic text stays italic in both states. A null family makes TextView use
                    // the default typeface for the style, so any custom font is dropped.
                    if(childTextView.getTypeface() != null && childTextView.getTypeface().isItalic()){
                        childTextView.setTypeface(null, isSelected ? Typeface.BOLD_ITALIC : Typeface.ITALIC);
                    }
                    else {
                        childTextView.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
                    }
                }
            }
        }
    }

    public static void setTalkChecked(String talkId, View calendarLayout, String lastSelectedTalkId, boolean selectedTalk) {
        cleanTalkSelection(calendarLayout, lastSelectedTalkId);
        // Clearing before setting matters: when talkId equals lastSelectedTalkId, the reverse
        // order would leave the talk unbolded.
        setTalkSelection(talkId, calendarLayout, selectedTalk);
    }

    public static void cleanTalkSelection(View calendarLayout, String lastSelectedTalkId) {
        if (calendarLayout != null) {
            if (lastSelectedTalkId != null) {
                // findViewWithTag may return null, which selectTalk ignores. A tagged view that is
                // not a ViewGroup makes this cast throw.
                ViewGroup lastSelectedTalkLayout = (ViewGroup) calendarLayout.findViewWithTag(lastSelectedTalkId);

                selectTalk(lastSelectedTalkLayout, false);
            }
        }
    }

    public static void setTalkSelection(String talkId, View calendarLayout, boolean selected) {
        if (calendarLayout != null && selected) {
            ViewGroup currentTalkLayout = (ViewGroup) calendarLayout.findViewWithTag(talkId);

            selectTalk(currentTalkLayout, true);
        }
    }

}
