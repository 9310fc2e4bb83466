/*
 * Lists sponsors grouped by section. A separator item yields a newly inflated header with the
 * section title, and a sponsor item yields a recycled row showing its name and image. The row
 * holder keeps the image request so it can be cancelled before the row is bound again.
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
import com.calvivel.eventor.model.Sponsor;

public class SponsorsAdapter extends BaseSectionListAdapter<Sponsor> {

    class ViewHolder {
        Request imageRequest;
        ImageView imageView;
        TextView titleTextView;
    }

    public SponsorsAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Discarded in favour of the tagged holder when convertView is reused.
        ViewHolder viewHolder = new ViewHolder();

        // Headers are not recycled, so a new header view is built on each call.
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

        Sponsor sponsor = getItem(position);
        viewHolder.titleTextView.setText(sponsor.getName());

        String imageId = sponsor.getImageId();
        // Cancelled on every bind, after which a new load starts even for an unchanged image id.
        if (viewHolder.imageRequest != null) {
            viewHolder.imageRequest.cancel();
        }
        viewHolder.imageRequest = imageUtil.getImage(
                imageId, viewHolder.imageView, R.drawable.ic_stub, R.drawable.ic_stub);

        return convertView;
    }
}
