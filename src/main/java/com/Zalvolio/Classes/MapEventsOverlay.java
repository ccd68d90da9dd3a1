/*
 * Each tap or long press is converted from screen pixels to a map point using the map's current
 * projection, then passed to the matching receiver callback. The overlay reports the event as
 * handled only when the receiver's callback returns true.
 */
package com.Zalvolio.Classes;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Invisible overlay that hands map taps and long presses, as geo points, to a MapEventsReceiver.
 */
public class MapEventsOverlay extends Overlay {

    private MapEventsReceiver mReceiver;

    public MapEventsOverlay(Context ctx, MapEventsReceiver receiver) {
        super(ctx);
        mReceiver = receiver;
    }

    @Override
    protected void draw(Canvas c, MapView osmv, boolean shadow) {
        //Nothing to draw
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        // The projection reflects the map's current pan and zoom, so the same screen spot gives a
        // different geo point after the map moves.
        IGeoPoint p = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
        return mReceiver.singleTapConfirmedHelper(p);
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapView mapView) {
        IGeoPoint p = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
        return mReceiver.longPressHelper(p);
    }
}
