package com.calvivel.eventor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.calvivel.eventor.R;
import com.calvivel.eventor.model.News;
import com.calvivel.eventor.utils.FormatterUtil;

import java.util.Date;

/**
 * News rows: image, title and the date the item was written.
 */
public class NewsAdapter extends BaseListAdapter<News> {

    class ViewHolder {
        Request imageRequest;
        ImageView imageView;
        TextView titleTextView;
        TextView datesTextView;
    }

    public NewsAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_news, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
            viewHolder.datesTextView = (TextView) convertView.findViewById(R.id.datesTextView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        News news = getItem(position);
        viewHolder.titleTextView.setText(news.getTitle());

        Date createDate = news.getCreateDate();
        if (createDate != null) {
            viewHolder.datesTextView.setText(FormatterUtil.formatDateTime(context, createDate));
            viewHolder.datesTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.datesTextView.setVisibility(View.GONE);
        }

        // A reused row cancels the previous item's request, so its image cannot arrive late here.
        if (viewHolder.imageRequest != null) {
            viewHolder.imageRequest.cancel();
        }
        viewHolder.imageRequest = imageUtil.getImage(
                news.getImageId(), viewHolder.imageView, R.drawable.ic_stub, R.drawable.ic_stub);

        return convertView;
    }
}
