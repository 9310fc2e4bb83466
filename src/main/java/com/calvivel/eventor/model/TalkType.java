/*
 * Reads a talk type's title, action, colour pair and image from its document properties and turns
 * the two colours into a background drawable. getDefaultTalkType builds a fresh unsaved grey
 * instance with fixed properties for talks whose type cannot be found.
 */
package com.calvivel.eventor.model;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.couchbase.lite.Document;

import java.util.HashMap;
import java.util.Map;

public class TalkType extends CouchbaseEntity {

    public TalkType(Document document) {
        super(document);
    }

    public TalkType(String id, String currentRevisionId, Map<String, Object> properties) {
        super(id, currentRevisionId, properties);
    }

    public String getAction() {
        // Unlike the other getters, a missing action gives an empty string instead of throwing.
        return this.properties.get("action") != null ? this.properties.get("action").toString() : "";
    }

    public String getFinishColor() {
        return this.properties.get("finishColor").toString();
    }

    public String getStartColor() {
        return this.properties.get("startColor").toString();
    }

    public String getImage() {
        return this.properties.get("image").toString();
    }

    public String getTitle() {
        return this.properties.get("title").toString();
    }

    public Drawable getGradientDrawable() {
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, such as a
        // value without the leading '#'.
        Integer startColor = Color.parseColor(getStartColor());
        Integer finishColor = Color.parseColor(getFinishColor());

        // Equal colours give a plain solid drawable, as the default type does with both set to
        // "#d3d3d3".
        if (startColor.equals(finishColor)) {
            return new ColorDrawable(startColor);
        }

        // The colours run from the bottom up in array order, so finishColor sits at the bottom
        // edge and startColor at the top.
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{finishColor, startColor});
    }

    public static TalkType getDefaultTalkType() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("title", "default");
        properties.put("action", "default");
        properties.put("startColor", "#d3d3d3");
        properties.put("finishColor", "#d3d3d3");
        return new TalkType("default", "default", properties);
    }
}
