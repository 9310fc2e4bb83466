/*
 * Sets a TextView's text and shows it, or hides it as GONE when text is null; empty text stays
 * visible.
 */
package com.calvivel.eventor.utils;

import android.view.View;
import android.widget.TextView;

public class ViewUtils {
    public static void setViewTextOrHide(TextView view, String text){
        if (text == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }
}
