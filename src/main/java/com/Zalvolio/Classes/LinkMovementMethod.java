package com.Zalvolio.Classes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement method for message text: a tapped link is opened from the given context in a new
 * task, since the text lives in an overlay of the service rather than in an activity.
 */
public class LinkMovementMethod extends android.text.method.LinkMovementMethod {

    private Context mContext;

    public static MovementMethod getInstance(Context context) {
        LinkMovementMethod movementMethod = new LinkMovementMethod();
        movementMethod.mContext = context;
        return movementMethod;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
            if (link.length != 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link[0].getURL()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
