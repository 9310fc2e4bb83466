/*
 * Each constant builds an absolute URL by prefixing a fixed host to a path read from its string
 * resource; the varargs overload fills format arguments into that resource first.
 */
package com.calvivel.eventor;

import android.content.Context;

public enum HttpURL {

    GET_IMAGES(R.string.http_url_images);

    private final int stringResId;

    HttpURL(int stringResId) {
        this.stringResId = stringResId;
    }

    public String getStringURL(Context context) {
        return "http://www.events-host.example" + context.getResources().getString(stringResId);
    }

    public String getStringURL(Context context, Object... params) {
        return "http://www.events-host.example" + context.getResources().getString(stringResId, params);
    }
}
