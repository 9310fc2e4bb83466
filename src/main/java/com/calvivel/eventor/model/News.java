/*
 * Reads a news document's title, image id, link, text and creation date, and sorts items newest
 * first. The creation date is parsed from createDate with the shared Couchbase date format, so
 * each comparison parses both dates again.
 */
package com.calvivel.eventor.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.couchbase.lite.Document;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.text.ParseException;
import java.util.Date;

public class News extends CouchbaseEntity implements Comparable {

    public News(Document document) {
        super(document);
    }

    public String getTitle() {
        return properties.get("title").toString();
    }

    @Nullable
    public String getImageId() {
        return (properties.get("imageId") != null) ? properties.get("imageId").toString() : null;
    }

    @Nullable
    public String getUrl() {
        // The URL comes from the link property.
        return (properties.get("link") != null) ? properties.get("link").toString() : null;
    }

    @Nullable
    public String getDescription() {
        // The description comes from the text property.
        return (properties.get("text") != null) ? properties.get("text").toString() : null;
    }

    public Date getCreateDate() {
        if (properties.containsKey("createDate") && properties.get("createDate") != null) {
            try {
                String dateStr = properties.get("createDate").toString();
                return FormatterUtil.getCouchBaseDateFormat().parse(dateStr);
            } catch (ParseException e) {
                // A parse failure is logged and the item is treated as undated.
                LogUtil.logError(TAG, "Failed to parse createDate for NewsFeed id = " + getId(), e);
            }
        }
        return null;
    }


    // Newest first
    @Override
    public int compareTo(@NonNull Object another) {
        if(another instanceof News){
            Date currentDate = getCreateDate();
            Date anotherDate = ((News) another).getCreateDate();

            if(currentDate != null && anotherDate != null){
                // Arguments are reversed: with this at day 1 and another at day 5 the result is
                // positive, so the newer item sorts first.
                return anotherDate.compareTo(currentDate);
            }
            // Undated items come after dated ones
            return currentDate == null ? (anotherDate == null ? 0 : 1) : -1;
        }

        // A non-news argument makes this item sort first.
        return -1;
    }
}
