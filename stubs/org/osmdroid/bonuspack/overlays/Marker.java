/*
 * Stand-in for osmbonuspack's Marker, which no registry serves: an osmdroid overlay that draws an
 * icon at a geo point, the icon's anchor (fractions of its width and height) on the point. The
 * title and sub-description are kept; no info window is shown.
 */
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Marker extends Overlay {
    private GeoPoint mPosition;
    private float mAnchorU = 0.5f, mAnchorV = 1.0f;
    private Drawable mIcon;
    private String mTitle;
    private String mSubDescription;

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

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mIcon == null || mPosition == null)
            return;
        Point p = mapView.getProjection().toPixels(mPosition, null);
        int width = mIcon.getIntrinsicWidth();
        int height = mIcon.getIntrinsicHeight();
        int left = p.x - Math.round(width * mAnchorU);
        int top = p.y - Math.round(height * mAnchorV);
        mIcon.setBounds(left, top, left + width, top + height);
        mIcon.draw(canvas);
    }
}
