/*
 * Shows a map in a window added through GhostService's window manager, with a pin at the latitude
 * and longitude passed in and the message as the pin's sub-description. The constructor builds the
 * whole view, marker and window parameters, so showDialogMap can be called at once. showDialogMap
 * attaches the view and fades it in. closeMapDialog stops GPS updates, fades the view out and
 * detaches it when the animation ends. isMapOpen reports which of these states the dialog is in. A
 * button recentres the map on the last known fix of the best enabled provider.
 */
package com.Zalvolio.GhostDialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Zalvolio.GhostApp.R;
import com.Zalvolio.Service.GhostService;
import com.cengalabs.flatui.views.FlatButton;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;

import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class DialogGhostLocation implements LocationListener
{
	private RelativeLayout pDialogRoot;
	private MapView map;
	private IMapController mapController;
	private WindowManager.LayoutParams dialogParams;
	private Context mContext;
	/**
	 * Set true by showDialogMap and cleared only after removeView succeeds at the end of the
	 * fade-out, so it stays true while the closing animation runs.
	 */
	private boolean isMapOpen = false;
	protected LocationManager locationManager;
	private Location location;
	private boolean gps_enabled, network_enabled;
	private RelativeLayout pDialogMap;
	private FlatButton btnClose;
	private ImageButton btnMyLocation;
	ArrayList<OverlayItem> anotherOverlayItemArray;
	/**
	 * Position of the pinned point in degrees, fixed at construction.
	 */
	private double latitude, longitude;
	private int screenWidth, screenHeight;
	private String message;
	private SharedPreferences pref;

	public DialogGhostLocation(Context context, int swidth, int sheight, double latitude, double longitude, String message)
	{
		this.mContext = context;
		screenWidth = swidth;
		screenHeight = sheight;
		this.latitude = latitude;
		this.longitude = longitude;
		this.message = message;
		// The package name plus "_preferences" is the file Android uses for default shared
		// preferences. MODE_MULTI_PROCESS makes the file be re-read, so values written by another
		// process are seen.
		pref = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
		InitMapDialog();
	}

	protected void InitMapDialog()
	{
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// Updates are requested with no minimum time or distance, until the dialog closes. The
		// callbacks below do nothing, and the button reads the last known fix instead.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

		pDialogRoot = (RelativeLayout) layoutInflater.inflate(R.layout.dialog_show_location, null);
		pDialogMap = (RelativeLayout) pDialogRoot.findViewById(R.id.dialogmap);
		btnClose = (FlatButton) pDialogRoot.findViewById(R.id.btn_map_close);
		btnMyLocation = (ImageButton) pDialogRoot.findViewById(R.id.btnMyLocation);
		map = (MapView) pDialogRoot.findViewById(R.id.mapview);
		map.setBuiltInZoomControls(true);
		map.setMultiTouchControls(true);
		mapController = map.getController();
		// Choose provider to get location data
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// Only providers that are currently enabled are considered; with none there is no fix.
		final String provider = locationManager.getBestProvider(criteria, true);
		// The provider's last known fix may be null when it has never produced one.
		location = provider == null ? null : locationManager.getLastKnownLocation(provider);
		btnMyLocation.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The fix is read again on each tap so the newest one is used; with no provider or
				// no fix the map is left where it is.
				location = provider == null ? null : locationManager.getLastKnownLocation(provider);
				if (location != null)
				{
					GeoPoint mypoint = new GeoPoint(location.getLatitude(), location.getLongitude());
					mapController.setCenter(mypoint);
				}
			}
		});
		GeoPoint mGeoP = new GeoPoint(latitude, longitude);
		//Add your pin
		Marker mPin = new Marker(map);
		mPin.setPosition(mGeoP);
		// Anchor (0.5, 1) puts the bottom centre of the icon on the point, so the pin's tip marks
		// the location.
		mPin.setAnchor(0.5f, 1);
		mPin.setIcon(mContext.getResources().getDrawable(R.drawable.black_marker));
		mPin.setTitle(mContext.getString(R.string.marker_title));
		mPin.setSubDescription(message);
		map.getOverlays().add(mPin);
		map.invalidate();
		// The centre is shifted 3 degrees north and 2 degrees west of the pin, so the pin sits
		// south-east of centre; for a pin at (40, 10) the centre is (43, 8), at zoom 7.
		mapController.setCenter(new GeoPoint(latitude + 3, longitude - 2));
		mapController.setZoom(7);
		// CardColor defaults to the White string when unset; only an exact match with the Black
		// string swaps in the dark background, otherwise the layout's own background stays.
		if (pref.getString("CardColor", mContext.getResources().getString(R.string.White)).equals(mContext.getResources().getString(R.string.Black)))
			pDialogMap.setBackgroundResource(R.drawable.dialog_ghost_black);
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeMapDialog();
			}
		});
		// The window is 50 px narrower and 150 px shorter than the size passed in and is centred.
		// FLAG_NOT_TOUCH_MODAL lets touches outside it reach the windows behind, and
		// FLAG_WATCH_OUTSIDE_TOUCH still reports them as ACTION_OUTSIDE. The flags are distinct
		// bits, so adding them equals OR-ing them.
		dialogParams = new WindowManager.LayoutParams(screenWidth - 50, screenHeight - 150, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL + WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
		dialogParams.gravity = Gravity.CENTER;
	}

	public void showDialogMap()
	{
		isMapOpen = true;
		GhostService.getServiceWindow().addView(pDialogRoot, dialogParams);
		YoYo.with(Techniques.FadeInUp).duration(300).interpolate(new AccelerateInterpolator()).playOn(pDialogRoot.findViewById(R.id.dialogmap));
	}

	public void closeMapDialog()
	{
		// Updates are removed before the animation starts, so the GPS request ends even if the
		// animation or the removal throws.
		locationManager.removeUpdates(this);
		try
		{
			YoYo.with(Techniques.FadeOutDown).duration(300).interpolate(new AccelerateInterpolator()).withListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					try
					{
						// Detaching waits for the fade-out to end so the animation is visible. A
						// failure is only logged and leaves isMapOpen true.
						GhostService.getServiceWindow().removeView(pDialogRoot);
						isMapOpen = false;
					} catch (Exception e)
					{
						Log.d("Removing Map Dialog", e.toString());
					}
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}
			}).playOn(pDialogRoot.findViewById(R.id.dialogmap));
		} catch (Exception e)
		{
			Log.e("Removing Map Dialog", e.toString());
		}
	}

	public boolean getIsMapOpen()
	{
		return isMapOpen;
	}

	/**
	 * Pushed fixes and provider changes are ignored; this object is registered only so it can be
	 * passed to requestLocationUpdates and removeUpdates.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	private void AddMarker(Drawable newMarker, String Title, String Description, GeoPoint geo)
	{
		OverlayItem olItem = new OverlayItem(Title, Description, geo);
		olItem.setMarker(newMarker);
		// this is the technique used to add a new marker
		anotherOverlayItemArray.add(olItem);
	}

	ItemizedIconOverlay.OnItemGestureListener<OverlayItem> myOnItemGestureListener
			= new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>()
	{
		@Override
		public boolean onItemLongPress(int arg0, OverlayItem arg1)
		{
			return false;
		}

		// A tap on an item shows the dialog's message as a short toast and returns true to mark
		// the tap handled.
		@Override
		public boolean onItemSingleTapUp(int index, OverlayItem item)
		{
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			return true;
		}
	};
}
