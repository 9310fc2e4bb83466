/*
 * Reads a stage document's title, order and color pair, builds a vertical gradient background from
 * the colors, and sorts stages by order, then by title. The background is built only when
 * startColor is set and not empty; otherwise getStageBackground returns null.
 */
package com.calvivel.eventor.model;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;

import com.couchbase.lite.Document;

public class Stage extends CouchbaseEntity implements Comparable {

    public Stage(Document document) {
        super(document);
    }

    public String getTitle() {
        return properties.get("title").toString();
    }

    @Nullable
    private String getStartColor() {
        return (properties.get("startColor") != null) ?
                properties.get("startColor").toString() : null;
    }

    @Nullable
    private String getFinishColor() {
        return (properties.get("finishColor") != null) ?
                properties.get("finishColor").toString() : null;
    }

    public Drawable getStageBackground(){
        if(getStartColor() != null && !getStartColor().equals("")){
            return getGradientDrawable();
        }

        return null;
    }

    public int getOrder(){
        // Stages without orderPlace count as order 0.
        return properties.containsKey("orderPlace") ? ((Integer) properties.get("orderPlace")) : 0;
    }

    private Drawable getGradientDrawable() {
        // Color.parseColor reads forms such as #RRGGBB and throws IllegalArgumentException on text
        // it cannot parse.
        Integer startColor = Color.parseColor(getStartColor());
        Integer finishColor = Color.parseColor(getFinishColor());

        // BOTTOM_TOP places the first array color at the bottom, so finishColor is drawn at the
        // bottom and startColor at the top.
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {finishColor, startColor});
    }

    @Override
    public int compareTo(Object another) {
        if(another instanceof Stage){
            Stage anotherStage = (Stage)another;

            // Order 2 against order 5 gives -3, so the lower order sorts first; equal orders fall
            // through to the title comparison.
            int result =  getOrder() - anotherStage.getOrder();

            if(result == 0){
                result = getTitle().compareTo(anotherStage.getTitle());
            }

            return result;
        }

        return -1;
    }
}
