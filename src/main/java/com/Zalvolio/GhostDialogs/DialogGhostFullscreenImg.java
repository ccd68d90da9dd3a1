/*
 * Shows one image from a URL in a centred overlay window and lets the user save it. The
 * constructor stores the sizes and URL, reads the shared preferences and builds the view and
 * window params through InitFullscreenDialog; nothing appears until showFullscreenDialog adds the
 * view to GhostService's window. The save button loads the same URL again into the Picasso Target,
 * which passes the bitmap to SaveImageAsync. closeFullscreenDialog fades the panel out and removes
 * the window when the animation ends, which is also when the open flag is cleared.
 */
package com.Zalvolio.GhostDialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Zalvolio.Classes.SaveImageAsync;
import com.Zalvolio.GhostApp.R;
import com.Zalvolio.Service.GhostService;
import com.cengalabs.flatui.views.FlatButton;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class DialogGhostFullscreenImg {
	
	// Layouts and configs
	private RelativeLayout pDialogRoot;
	
	// Declare Context
	private Context mContext;
	
	// Image URL
	private String url;
	
	// Declare Buttons, ImageView
	private FlatButton btnClose, btnSave;
	private ImageView imgFullscreen;

	// Is Dialog Open
	private boolean isFullscreenImgOpen = false;
	
	// Dialog Params
	private WindowManager.LayoutParams dialogParams;
	
	//Shared Prefs
	private SharedPreferences pref;

	//size of the Layout
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * Inner panel that is animated on open and close and given the dark background.
	 */
	private RelativeLayout pDialogFullscreenImg;

	@SuppressWarnings("deprecation")
	public DialogGhostFullscreenImg(Context mContext,int screenWidth, int screenHeight, String url) {
		// Init all Classes
		this.mContext = mContext;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.url = url;
		// Uses the app's default preferences file name, read in multi-process mode so that values
		// written by other processes of the app can be seen.
		pref = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
		
		// Start Init Fullscreen Dialog
		InitFullscreenDialog();
	}
	

	// Init the Layout
	@SuppressWarnings("deprecation")
	protected void InitFullscreenDialog() {
		// Inflated with a null parent because the root is added straight to the WindowManager
		// instead of to a view hierarchy.
		pDialogRoot = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_fullscreen_image, null); //Inflate layout
		pDialogFullscreenImg = (RelativeLayout) pDialogRoot.findViewById(R.id.dialogFullscreenImg);
		btnClose = (FlatButton) pDialogRoot.findViewById(R.id.btn_img_close);
		btnSave = (FlatButton) pDialogRoot.findViewById(R.id.btn_save_image);
		imgFullscreen = (ImageView) pDialogRoot.findViewById(R.id.imgFullscreen);

		// Shows the placeholder while loading and the error drawable if the URL cannot be loaded.
		Picasso.with(mContext).load(url).placeholder(R.drawable.ghost_loadimage).error(R.drawable.ic_error).into(imgFullscreen);

		//Change background
		if(pref.getString("CardColor", mContext.getResources().getString(R.string.White)).equals(mContext.getResources().getString(R.string.Black))){
			// The dark background is used only when the stored CardColor equals the Black string;
			// a missing value falls back to White.
			pDialogFullscreenImg.setBackgroundResource(R.drawable.dialog_ghost_black);
		}


		//Create Onclicklisteners
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeFullscreenDialog();
			}
		});


		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saving fetches the URL again through Picasso instead of reading the bitmap
				// already on screen.
				Picasso.with(mContext).load(url).into(target);
			}
		});

		// Leaves a margin around the image; for example, a 1080x1920 screen gives a 1030x1770
		// window centred by gravity.
		dialogParams = new WindowManager.LayoutParams(screenWidth-50, screenHeight-150, WindowManager.LayoutParams.TYPE_PHONE,  WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
																								WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
		dialogParams.gravity = Gravity.CENTER;

	}

	//Picasso Target
	private Target target = new Target() {

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			// Field initializers run before the constructor body, so this target already exists
			// when the save button is wired; the bitmap, its load source and the URL all go to
			// SaveImageAsync.
			new SaveImageAsync(mContext, bitmap, from, url).execute();
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			// Shown when the image cannot be loaded for saving.
			Toast.makeText(mContext, mContext.getString(R.string.toast_not_saved), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {}
	};


	// Start the Dialog
	public void showFullscreenDialog() {
		// Set before addView; if addView throws, the flag already reads open.
		isFullscreenImgOpen = true;
		// Open the Dialog with animation
		GhostService.getServiceWindow().addView(pDialogRoot, dialogParams);
		YoYo.with(Techniques.FadeInUp).duration(300).interpolate(new AccelerateInterpolator()).playOn(pDialogRoot.findViewById(R.id.dialogFullscreenImg));
	}

	// Close the Fullscreen Dialog
	public void closeFullscreenDialog() {
		try {
			// Same close steps as the dialer: fade out the inner panel, then remove the root in
			// onAnimationEnd.
			YoYo.with(Techniques.FadeOutDown).duration(300).interpolate(new AccelerateInterpolator()).withListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {}

				@Override
				public void onAnimationRepeat(Animator animation) {}

				@Override
				public void onAnimationEnd(Animator animation) {
					try {

						GhostService.getServiceWindow().removeView(pDialogRoot);
						// Cleared only after removeView succeeds; a failed removal is logged and
						// the flag stays true.
						isFullscreenImgOpen = false;
					} catch (Exception e2){
						Log.d("Removing Fullscreen Dialog", e2.toString());
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {}
			}).playOn(pDialogRoot.findViewById(R.id.dialogFullscreenImg));
		} catch (Exception e) {
			Log.e("Removing Fullscreen Dialog", e.toString());
		}
	}

	/**
	 * Tells callers whether the image window is currently attached.
	 */
	public boolean getIsFullscreenOpen() {
		return isFullscreenImgOpen;
	}
	
}
