/*
 * Shows exhibitors as a sectioned list. Separator items become freshly inflated header rows
 * showing the section title, and other items become recycled rows with a name and an image. Each
 * row's holder keeps its current image request so that request can be cancelled before the row is
 * reused.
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
import com.calvivel.eventor.model.Exhibitor;

public class ExhibitorsAdapter extends BaseSectionListAdapter<Exhibitor> {

    class ViewHolder {
        Request imageRequest;
        ImageView imageView;
        TextView titleTextView;
    }

    public ExhibitorsAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Replaced by the tagged holder when convertView is recycled.
        ViewHolder viewHolder = new ViewHolder();

        // Header rows skip recycling and carry no holder tag.
        if (getItemViewType(position) == ItemType.SEPARATOR.getTypeCode()) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_header, parent, false);
            TextView headerTextView = (TextView) view.findViewById(R.id.separatorTextView);
            headerTextView.setText(getItem(position).getSectionTitle());
            return view;
        }

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_sponsor, parent, false);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Exhibitor exhibitor = getItem(position);
        viewHolder.titleTextView.setText(exhibitor.getName());

        String imageId = exhibitor.getImageId();
        // The load is cancelled and requested again on every bind, even when the image id has not
        // changed.
        if (viewHolder.imageRequest != null) {
            viewHolder.imageRequest.cancel();
        }
        viewHolder.imageRequest = imageUtil.getImage(
                imageId, viewHolder.imageView, R.drawable.ic_stub, R.drawable.ic_stub);

        return convertView;
    }
}
