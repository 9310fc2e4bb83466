/*
 * Shows speakers as a sectioned list. Separator items become freshly inflated header rows, with a
 * null section title shown as empty text. Speaker items become recycled rows with the speaker's
 * name and image. Each row's holder tracks its image request so the previous load is cancelled
 * before a new one starts on a reused row.
 */
package com.calvivel.eventor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.calvivel.eventor.R;
import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.model.Speaker;

public class SpeakersAdapter extends BaseSectionListAdapter<Speaker> {

    class ViewHolder {
        Request imageRequest;
        ImageView imageView;
        TextView titleTextView;
    }

    public SpeakersAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Kept only when a new row is inflated; recycled rows use their tagged holder.
        ViewHolder viewHolder = new ViewHolder();

        if (getItemViewType(position) == ItemType.SEPARATOR.getTypeCode()) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_header, parent, false);
            TextView headerTextView = (TextView) view.findViewById(R.id.separatorTextView);
            String text = getItem(position).getSectionTitle();
            if (text == null) {
                text = "";
            }
            headerTextView.setText(text);
            return view;
        }

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_speaker_for_adapter, parent, false);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Speaker speaker = getItem(position);
        viewHolder.titleTextView.setText(speaker.getName());

        String imageId = speaker.getImageId();
        // Every bind cancels and restarts the image load, whatever the image id.
        if (viewHolder.imageRequest != null) {
            viewHolder.imageRequest.cancel();
        }
        viewHolder.imageRequest = imageUtil.getImage(
                imageId, viewHolder.imageView, R.drawable.ic_stub, R.drawable.ic_stub);

        return convertView;
    }
}
