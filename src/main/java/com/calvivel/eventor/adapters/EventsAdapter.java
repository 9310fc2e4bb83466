/*
 * Shows events in a list, with one recycled row per event holding its name, address, a date range
 * and a logo. A ViewHolder tagged on each row keeps its views and the image request in flight. A
 * recycled row can then cancel a stale image load, and it skips reloading when the image id is
 * unchanged. setList swaps in a new list and refreshes the list view.
 */
package com.calvivel.eventor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.calvivel.eventor.R;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.ImageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventsAdapter extends BaseAdapter {
    private static final String TAG = EventsAdapter.class.getSimpleName();

    private Context context;
    private List<Event> list = new ArrayList<Event>();
    private ImageUtil imageUtil;

    class ViewHolder {
        /**
         * The image id this row last requested, compared in getView to avoid reloading the same
         * logo.
         */
        String imageId;
        /**
         * The pending load for this row, cancelled before a new one starts so a late response does
         * not land on a reused row.
         */
        Request imageRequest;

        TextView titleView;
        TextView addressView;
        TextView datesView;
        ImageView logoView;
    }

    /**
     *Construct the new EventsAdapter
     */
    public EventsAdapter(Context context) {
        this.context = context;
        imageUtil = ImageUtil.getInstance(context.getApplicationContext());
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This fresh holder is used only when a new row is inflated; a recycled row replaces it
        // with its tagged holder.
        ViewHolder viewHolder = new ViewHolder();

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_event, parent, false);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.titleTextView);
            viewHolder.addressView = (TextView) convertView.findViewById(R.id.addressTextView);
            viewHolder.datesView = (TextView) convertView.findViewById(R.id.datesTextView);
            viewHolder.logoView = (ImageView) convertView.findViewById(R.id.eventImageView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Event event = list.get(position);

        viewHolder.titleView.setText(event.getName());
        viewHolder.addressView.setText(event.getAddress());

        Date startDate = event.getStartDate();
        Date endDate = event.getEndDate();
        // The dates line needs both ends, and a recycled row must be made visible again because an
        // earlier event may have hidden it.
        if (startDate != null && endDate != null) {
            viewHolder.datesView.setVisibility(View.VISIBLE);
            String dates = FormatterUtil.formatDateRange(
                    context, startDate, endDate);
            viewHolder.datesView.setText(dates);
        } else {
            viewHolder.datesView.setVisibility(View.GONE);
        }

        String imageId = event.getImageId();
        // Example: a row that showed image "a" now gets "b", so the old request is cancelled and
        // "b" is loaded, while getting "a" again does nothing. A holder whose id is null always
        // reloads.
        if (viewHolder.imageId == null || !viewHolder.imageId.equals(imageId)) {
            if (viewHolder.imageRequest != null) {
                viewHolder.imageRequest.cancel();
            }
            viewHolder.imageId = imageId;
            viewHolder.imageRequest = imageUtil.getImage(
                    imageId, viewHolder.logoView, R.drawable.ic_stub, R.drawable.ic_stub);
        }

        return convertView;
    }

    /**
     * Sets list of Events
     */
    public void setList(List<Event> list) {
        this.list = list;
        notifyDataSetChanged();
    }
}
