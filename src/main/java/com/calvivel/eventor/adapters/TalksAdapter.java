/*
 * Lists talks under section headers, where each talk row shows its title, a speaker line, a stage
 * colour strip and a start-time range. The speaker line depends on how many speaker ids the talk
 * has. Several ids show a fixed multiple-speakers message, exactly one is looked up in the
 * Couchbase Lite database and shown by name, and none hides the line. Every field is set or
 * cleared on each bind, because rows are recycled and would otherwise keep the previous talk's
 * values.
 */
package com.calvivel.eventor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.model.Speaker;
import com.calvivel.eventor.model.Stage;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.FormatterUtil;

import java.util.Date;
import java.util.List;

public class TalksAdapter extends BaseSectionListAdapter<Talk> {

    class ViewHolder {
        TextView titleTextView;
        TextView speakersTextView;
        TextView datesTextView;
        View stageColorView;
    }

    public TalksAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();

        // Header rows are built fresh and carry no holder tag.
        if (getItemViewType(position) == ItemType.SEPARATOR.getTypeCode()) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_header, parent, false);
            ((TextView) view.findViewById(R.id.separatorTextView)).setText(getItem(position).getSectionTitle());
            return view;
        }

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_talk, parent, false);
            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
            viewHolder.speakersTextView = (TextView) convertView.findViewById(R.id.speakersTextView);
            viewHolder.datesTextView = (TextView) convertView.findViewById(R.id.datesTextView);
            viewHolder.stageColorView = convertView.findViewById(R.id.stageColorView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Talk talk = getItem(position);
        viewHolder.titleTextView.setText(talk.getTitle());

        // A null speaker id list counts as no speakers, so the stage and dates are still set.
        List speakersIds = talk.getSpeakersIds();
        int speakersCount = speakersIds != null ? speakersIds.size() : 0;

        // Example: ids [s1, s2] give the multiple-speakers text, [s1] loads document s1 by its
        // string id, and an empty list hides the line.
        if (speakersCount > 1) {
            viewHolder.speakersTextView.setText(context.getString(R.string.text_message_multiple_speakers));
            viewHolder.speakersTextView.setVisibility(View.VISIBLE);
        } else if (speakersCount == 1) {
            Object speakerId = speakersIds.get(0);
            // Read on the UI thread while binding, once for each single-speaker row.
            Document doc = ApplicationHelper.getDatabaseHelper().getDatabase().getDocument(speakerId.toString());
            // A deleted speaker hides the speaker text.
            if (!doc.isDeleted()) {
                Speaker speaker = new Speaker(doc);
                viewHolder.speakersTextView.setText(speaker.getName());
                viewHolder.speakersTextView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.speakersTextView.setVisibility(View.GONE);
            }
        } else {
            viewHolder.speakersTextView.setVisibility(View.GONE);
        }

        Stage stage = talk.getStage();
        if (stage != null) {
            viewHolder.stageColorView.setBackground(stage.getStageBackground());
        } else {
            // With no stage, the strip has no colour.
            viewHolder.stageColorView.setBackground(null);
        }

        Date startDate = talk.getStartDate();
        Integer duration = talk.getDuration();

        // Only the start date decides visibility, and the duration is passed to FormatterUtil even
        // when it is null.
        if (startDate != null) {
            viewHolder.datesTextView.setVisibility(View.VISIBLE);
            viewHolder.datesTextView.setText(
                    FormatterUtil.formatDateTimeRange(context, startDate, duration));
        } else {
            viewHolder.datesTextView.setVisibility(View.GONE);
        }

        return convertView;
    }
}
