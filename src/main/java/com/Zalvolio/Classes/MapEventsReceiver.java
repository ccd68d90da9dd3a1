package com.Zalvolio.Classes;

import org.osmdroid.api.IGeoPoint;

/**
 * Responsible for receiving events from the MapView
 */
public interface MapEventsReceiver {
    /**
     * Both callbacks receive the map point of the gesture as an IGeoPoint.
     */
    public boolean singleTapConfirmedHelper(IGeoPoint p);
    public boolean longPressHelper(IGeoPoint p);
}
