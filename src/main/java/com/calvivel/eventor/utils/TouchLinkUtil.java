package com.calvivel.eventor.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivel.eventor.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TouchLinkUtil {
    public static void setLinkMovementMethod(TextView textView, Context context, String text){
        // Text with an anchor tag gets a click handler. Other text relies on auto-linking of plain
        // URLs, emails and phone numbers.
        if (hasTagWithLink(text)) {
            textView.setMovementMethod(new MovementCheck(context));
        } else {
            textView.setAutoLinkMask(Linkify.ALL);
        }
    }

    private static class MovementCheck extends LinkMovementMethod {
        private Context context;

        private MovementCheck(Context context) {
            this.context = context;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // A failing link (for example, no app can handle it) shows a toast instead of
            // crashing. URLSpan.onClick catches ActivityNotFoundException itself and only logs it,
            // so the tapped link is opened here, where that failure reaches the catch.
            try {
                int offset = widget.getOffsetForPosition(event.getX(), event.getY());
                URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
                if (event.getAction() == MotionEvent.ACTION_UP && links.length != 0) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links[0].getURL()))
                            .putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName()));
                    return true;
                }
                return super.onTouchEvent(widget, buffer, event);
            } catch (Exception e) {
                Toast.makeText(context, context.getResources().getText(R.string.text_message_failed_open_link), Toast.LENGTH_LONG).show();
            }
            // The touch is always reported as consumed, even after a failure.
            return true;
        }
    }

    /**
     * Detects if string contains an html anchor tag with href.
     */
    private static boolean hasTagWithLink(String text) {
        Pattern pattern;
        Matcher matcher;

        // Group 1 captures lazily from after "href=" and then the backreference must repeat it. An
        // empty capture matches, so any "<a ... href=" counts as a link.
        String linkPattern = "<a\\s+(?:[^>]*?\\s+)?href=(.*?)\\1";

        pattern = Pattern.compile(linkPattern);
        matcher = pattern.matcher(text);

        return matcher.find();
    }
}
