/*
 * Lets the user pick a point on a map and send it, with a note, to an open conversation dialog. A
 * MapEventsOverlay routes map taps to singleTapConfirmedHelper. That method keeps the tapped
 * coordinates as strings and redraws the overlays so only one marker shows. The Send button
 * formats those strings with the note and hands the text to whichever conversation dialog reports
 * itself open, then closes. Showing, closing, the my-location button and the theme check follow
 * the same window lifecycle: add the view and fade in, then stop GPS updates, fade out and remove
 * the view.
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

import com.Zalvolio.Classes.MapEventsOverlay;
import com.Zalvolio.Classes.MapEventsReceiver;
import com.Zalvolio.GhostApp.R;
import com.Zalvolio.Service.GhostService;
import com.cengalabs.flatui.FlatUI;
import com.cengalabs.flatui.views.FlatButton;
import com.cengalabs.flatui.views.FlatEditText;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class DialogGhostMap implements LocationListener, MapEventsReceiver
{
	private FlatButton btnSend, btnCancel;
	private FlatEditText edtMap;
	private RelativeLayout pDialogRoot;
	private MapView map;
	private ImageButton btnMyLocation;
	private IMapController mapController;
	private LocationListener locationListener;
	private WindowManager.LayoutParams dialogParams;
	private Context mContext;
	private boolean isMapOpen = false;
	protected LocationManager locationManager;
	/**
	 * latitude and longitude stay null until the first tap; singleTapConfirmedHelper sets them and
	 * the Send button reads them.
	 */
	private String dialogTheme, latitude, longitude;
	private Location location;
	private boolean gps_enabled, network_enabled;
	private RelativeLayout pDialogMap;
	ArrayList<OverlayItem> anotherOverlayItemArray;
	private int screenWidth, screenHeight;
	private SharedPreferences pref;

	public DialogGhostMap(Context context, String theme, int screenWidth, int screenHeight)
	{
		this.mContext = context;
		dialogTheme = theme;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		// The package name plus "_preferences" is the default shared preferences file;
		// MODE_MULTI_PROCESS re-reads it so changes from another process are seen.
		pref = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
		InitMapDialog();
	}

	protected void InitMapDialog()
	{
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		pDialogRoot = (RelativeLayout) layoutInflater.inflate(R.layout.dialog_map, null);
		pDialogMap = (RelativeLayout) pDialogRoot.findViewById(R.id.dialogmap);
		btnSend = (FlatButton) pDialogRoot.findViewById(R.id.btn_Send_coordinate);
		btnCancel = (FlatButton) pDialogRoot.findViewById(R.id.btn_map_cancel);
		edtMap = (FlatEditText) pDialogRoot.findViewById(R.id.edtMap);
		btnMyLocation = (ImageButton) pDialogRoot.findViewById(R.id.btnMyLocation);
		map = (MapView) pDialogRoot.findViewById(R.id.mapview);
		map.setBuiltInZoomControls(true);
		map.setMultiTouchControls(true);
		mapController = map.getController();
		// Zoom is set first; the centre moves only when a last known fix exists, otherwise the map
		// keeps its default centre.
		mapController.setZoom(10);
		// Choose provider to get location data
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		final String provider = locationManager.getBestProvider(criteria, true);
		location = provider == null ? null : locationManager.getLastKnownLocation(provider);
		if (location != null)
		{
			GeoPoint mypoint = new GeoPoint(location.getLatitude(), location.getLongitude());
			mapController.setCenter(mypoint);
		}
		btnMyLocation.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Re-read on each tap to pick up the newest fix; with no provider or no fix
				// nothing moves.
				location = provider == null ? null : locationManager.getLastKnownLocation(provider);
				if (location != null)
				{
					GeoPoint mypoint = new GeoPoint(location.getLatitude(), location.getLongitude());
					mapController.setCenter(mypoint);
				}
			}
		});
		// This overlay turns map taps into calls to singleTapConfirmedHelper and longPressHelper
		// on this object.
		MapEventsOverlay evOverlay = new MapEventsOverlay(mContext, this);
		map.getOverlays().add(evOverlay);
		map.invalidate();
		// The dark card gets the SNOW edit-text theme with Night text. Any other CardColor,
		// including the White default, gets DARK with MilkWhite text.
		if (pref.getString("CardColor", mContext.getResources().getString(R.string.White)).equals(mContext.getResources().getString(R.string.Black)))
		{
			pDialogMap.setBackgroundResource(R.drawable.dialog_ghost_black);
			edtMap.getAttributes().setTheme(FlatUI.SNOW, mContext.getResources());
			edtMap.setTextColor(mContext.getResources().getColor(R.color.Night));
		} else
		{
			edtMap.getAttributes().setTheme(FlatUI.DARK, mContext.getResources());
			edtMap.setTextColor(mContext.getResources().getColor(R.color.MilkWhite));
		}
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeMapDialog();
			}
		});
		btnSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// no coordinates until a point has been tapped on the map
				if (longitude != null && latitude != null && !longitude.isEmpty() && !latitude.isEmpty())
				{
					// The note is inserted as typed, commas included. With latitude "48.85",
					// longitude "2.35" and note "here" the text is "(48.85,2.35,here)".
					String locationText = String.format("(%s,%s,%s)", latitude, longitude, edtMap.getText().toString());
					// The two checks are independent: if both dialogs are open both get the text,
					// and if neither is, it is dropped, though the map still closes.
					if (DialogGhostConversation.getIsConversationOpen())
						DialogGhostConversation.setChatBoxText(true, locationText);
					if (DialogGhostNewConversation.getIsNewConversationOpen())
						DialogGhostNewConversation.setChatBoxText(true, locationText);
					closeMapDialog();
				} else
					Toast.makeText(mContext, mContext.getString(R.string.toast_nomarker), Toast.LENGTH_SHORT).show();
			}
		});
		// 50 px narrower and 150 px shorter than the size passed in. FLAG_NOT_TOUCH_MODAL passes
		// outside touches to windows behind, while FLAG_WATCH_OUTSIDE_TOUCH still reports them.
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
		// Updates stop before the animation, so the GPS request ends even if the fade-out or the
		// removal throws.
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
						// Detaching waits for the fade-out to end. If removeView throws, the error
						// is only logged and isMapOpen stays true.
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
	 * Pushed fixes and provider changes are ignored; the object is registered only so
	 * requestLocationUpdates and removeUpdates have a listener.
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

	@Override
	public boolean singleTapConfirmedHelper(IGeoPoint p)
	{
		// Clearing drops the previous marker and the events overlay too, so the events overlay is
		// added back at once; without it later taps would no longer reach this method.
		map.getOverlays().clear();
		MapEventsOverlay evOverlay = new MapEventsOverlay(mContext, this);
		map.getOverlays().add(evOverlay);
		map.invalidate();
		// keep the coordinates of the tapped point
		longitude = Double.toString(p.getLongitude());
		latitude = Double.toString(p.getLatitude());
		// we need to create this object for the constructor to work out properly
		DefaultResourceProxyImpl defaultResourceProxyImpl = new DefaultResourceProxyImpl(mContext);
		// A fresh list on each tap means the new overlay holds only the latest point.
		anotherOverlayItemArray = new ArrayList<OverlayItem>();
		Drawable newMarker = mContext.getResources().getDrawable(R.drawable.black_marker);
		AddMarker(newMarker, "", "", new GeoPoint(p.getLatitude(), p.getLongitude()));
		ItemizedIconOverlay<OverlayItem> anotherItemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(anotherOverlayItemArray, myOnItemGestureListener, defaultResourceProxyImpl);
		map.getOverlays().add(anotherItemizedIconOverlay);
		return false;
	}

	@Override
	public boolean longPressHelper(IGeoPoint p)
	{
		// Long presses are ignored.
		return false;
	}

	/**
	 * Appends an item with this icon, title, description and position to anotherOverlayItemArray;
	 * the caller must have created that list first.
	 */
	private void AddMarker(Drawable newMarker, String Title, String Description, GeoPoint geo)
	{
		OverlayItem olItem = new OverlayItem(Title, Description, geo);
		olItem.setMarker(newMarker);
		//this is the technique used to add a new marker
		anotherOverlayItemArray.add(olItem);
	}

	ItemizedIconOverlay.OnItemGestureListener<OverlayItem> myOnItemGestureListener = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>()
	{
		@Override
		public boolean onItemLongPress(int arg0, OverlayItem arg1)
		{
			return false;
		}

		@Override
		public boolean onItemSingleTapUp(int index, OverlayItem item)
		{
			// Taps on the marker are consumed with no action.
			return true;
		}
	};

}
