/*
 * Stand-in for osmbonuspack's Marker, which no registry serves: an osmdroid overlay that draws an
 * icon at a geo point, the icon's anchor (fractions of its width and height) on the point. The
 * title and sub-description show in a small box beside the pin when the pin is tapped; a second
 * tap hides them.
 */
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class Marker extends Overlay {
    private GeoPoint mPosition;
    private float mAnchorU = 0.5f, mAnchorV = 1.0f;
    private Drawable mIcon;
    private String mTitle;
    private String mSubDescription;
    private TextView mInfo;

    public Marker(MapView mapView) {
        super(mapView.getContext());
    }

    public void setPosition(GeoPoint position) {
        mPosition = position;
    }

    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setSubDescription(String subDescription) {
        mSubDescription = subDescription;
    }

    /** Where the icon stands on the map's canvas. */
    private Rect iconBounds(MapView mapView) {
        Point p = mapView.getProjection().toPixels(mPosition, null);
        int width = mIcon.getIntrinsicWidth();
        int height = mIcon.getIntrinsicHeight();
        int left = p.x - Math.round(width * mAnchorU);
        int top = p.y - Math.round(height * mAnchorV);
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mIcon == null || mPosition == null)
            return;
        mIcon.setBounds(iconBounds(mapView));
        mIcon.draw(canvas);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        if (mIcon == null || mPosition == null)
            return false;
        Projection pj = mapView.getProjection();
        Point tap = pj.toPixels(pj.fromPixels((int) e.getX(), (int) e.getY()), null);
        if (!iconBounds(mapView).contains(tap.x, tap.y))
            return false;
        if (mInfo != null) {
            mapView.removeView(mInfo);
            mInfo = null;
        } else {
            mInfo = new TextView(mapView.getContext());
            mInfo.setBackgroundColor(Color.WHITE);
            mInfo.setTextColor(Color.BLACK);
            mInfo.setText(mTitle + "\n" + mSubDescription);
            mapView.addView(mInfo, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, mPosition, MapView.LayoutParams.BOTTOM_LEFT,
                    mIcon.getIntrinsicWidth() / 2, 0));
        }
        return true;
    }
}
