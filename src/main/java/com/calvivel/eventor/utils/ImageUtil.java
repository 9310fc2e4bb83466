package com.calvivel.eventor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.calvivel.eventor.HttpURL;
import com.calvivel.eventor.TouchImageView;

/**
 * Loads the images of the image host by id through one Volley queue, whose disk cache also keeps
 * the images loaded in the background.
 */
public class ImageUtil {

    private static final String TAG = ImageUtil.class.getSimpleName();
    private static ImageUtil instance;

    private final Context context;
    private final RequestQueue requestQueue;

    private ImageUtil(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
    }

    public static synchronized ImageUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ImageUtil(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Shows the stub at once and the image when it arrives, or the error image. Returns the
     * request so that a reused row can cancel it, or null when there is no image id.
     */
    @Nullable
    public Request getImage(@Nullable String imageId, ImageView imageView, int stubResId, int errorResId) {
        imageView.setImageResource(stubResId);
        return load(imageId, imageView, null, errorResId);
    }

    /**
     * Shows the progress bar until the image or the error image is in the view.
     */
    public void getImageForTouchImageView(@Nullable String imageId, TouchImageView imageView, ProgressBar progressBar, int errorResId) {
        progressBar.setVisibility(View.VISIBLE);
        load(imageId, imageView, progressBar, errorResId);
    }

    /**
     * Fetches the image into the queue's cache only, so that it shows at once later.
     */
    public void loadImageInBackground(@Nullable String imageId, final String type) {
        if (imageId != null) {
            add(imageId, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtil.logError(TAG, "Cannot load " + type + " image", error);
                }
            });
        }
    }

    @Nullable
    private Request load(@Nullable String imageId, final ImageView imageView, @Nullable final ProgressBar progressBar, final int errorResId) {
        if (imageId == null) {
            showResult(imageView, progressBar, null, errorResId);
            return null;
        }
        return add(imageId, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                showResult(imageView, progressBar, bitmap, errorResId);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showResult(imageView, progressBar, null, errorResId);
            }
        });
    }

    private void showResult(ImageView imageView, @Nullable ProgressBar progressBar, @Nullable Bitmap bitmap, int errorResId) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(errorResId);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private Request add(String imageId, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
        return requestQueue.add(new ImageRequest(HttpURL.GET_IMAGES.getStringURL(context, imageId), listener,
                0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, errorListener));
    }
}
