/*
 * Shows the ghost's phone keypad as an overlay window attached to the service's window manager,
 * and closes it again. InitContactWindow inflates the root layout, wires the action bar and keypad
 * through InitButtons, then adds the root to GhostService.getServiceWindow() and fades the inner
 * panel in. Each key press rebuilds the number shown in edtPhoneNumber: it sanitizes the current
 * text, appends a character and reformats it with Common.formatPhoneNumber. The static root view
 * and the isDialogDiallerOpen flag are shared with the static CloseDialog, which fades the panel
 * out and only then removes the window and clears the flag. InitContactWindow has to run before
 * any other member that reads the root or the buttons.
 */
package com.Zalvolio.GhostDialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.Zalvolio.Classes.Common;
import com.Zalvolio.GhostApp.R;
import com.Zalvolio.Service.GhostService;
import com.cengalabs.flatui.FlatUI;
import com.cengalabs.flatui.views.FlatEditText;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

/**
 * Registers itself as the click listener for every keypad button, so the single onClick below
 * tells the keys apart by view id.
 */
public class DialogGhostDialer extends BaseGhostDialog implements View.OnClickListener{
	
	private  ImageButton btnOne;
	private  ImageButton btnTwo;
	private  ImageButton btnThree;
	private  ImageButton btnFour;
    private  ImageButton btnFive;
	private  ImageButton btnSix;
    private  ImageButton btnSeven;
	private  ImageButton btnEight;
	private  ImageButton btnNine;
	private  ImageButton btnZero;
	private  ImageButton btnStar;
	private  ImageButton btnHash;
	private  ImageButton btnCall;
	private  ImageButton btnRemove;
	private  FlatEditText edtPhoneNumber;
	
	//Timing for Touch Event on Button Zero
	private long pressTime = 0;
	/**
	 * Timestamps in milliseconds for the long-press test on the zero key; pressTime is set on
	 * ACTION_DOWN and releaseTime on ACTION_UP.
	 */
	private long releaseTime = 0;
	
	
	//Layout and more importantly Ghost config
	private static LinearLayout pDialogDiallerRoot;
	/**
	 * Top spacer of the dialer, sized to the ghost's height; a tap on it closes the dialog.
	 */
	private LinearLayout EmptyLayout;
	private WindowManager.LayoutParams dialogParams;
	
	//Check if dialler is open
	protected static boolean isDialogDiallerOpen = false;

	
	/**
	 * Only passes its arguments to the base dialog; nothing is inflated or shown until
	 * InitContactWindow is called.
	 */
	public DialogGhostDialer(Context mContext,int Layoutresource, String dialogTheme, int screenWidth,
			int screenHeight, int GhostWidth, int GhostHeight) {
		super(mContext, Layoutresource, dialogTheme, screenWidth, screenHeight, GhostWidth, GhostHeight);
	}
	
	/**
	 * Inflate and then Init itself
	 * Set menu item settings visible/invisible
	 */
	public void InitContactWindow() {
        // Inflate dialer screen
        isDialogDiallerOpen = true;
        // The root must be assigned first, because InitButtons and all the findViewById calls
        // below read pDialogDiallerRoot.
        pDialogDiallerRoot = (LinearLayout) InitRootLayout();
        InitDialogActionBar(pDialogDiallerRoot);
        InitButtons();
        
        // Hides the shared action bar entries that have no use on the keypad screen, leaving only
        // back and close.
        pNewMessage.setVisibility(View.GONE);
        pDial.setVisibility(View.GONE);
        pSearch.setVisibility(View.GONE);
        pSettings.setVisibility(View.GONE);
        
        if(Common.isDarkTheme(mContext, dialogTheme)){
        	pBack.setImageResource(R.drawable.btn_dark_back_dialog);
        	pClose.setImageResource(R.drawable.btn_dark_close_dialog);
        }
        
        pClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Closing plays the fade-out, then sends the ghost back to its resting position.
            	CloseDialog(DialogGhostDialer.getDialogLayoutResource(),
        				DialogGhostDialer.getRootLayout());
        		GhostService.resetGhostPosition(mContext);
            }
        });

        pBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Show Startup
            	CloseDialog(DialogGhostDialer.getDialogLayoutResource(),
            				DialogGhostDialer.getRootLayout());
            	// Back also closes the keypad, but instead of resetting the ghost it reopens the
            	// ghost's list dialog.
            	GhostService.getGhostDialog().InitGhostList();
            }
        });
        
        
        EmptyLayout = (LinearLayout) pDialogDiallerRoot.findViewById(R.id.EmptyLayout);
		LinearLayout pDialogLayout = (LinearLayout) pDialogDiallerRoot.findViewById(R.id.dialog_dialer);
		pDialogLayout.setBackgroundResource(Common.getDialogResource(mContext, dialogTheme));
        
		// dialogTheme is parsed as a colour string, so it must be in a form Color.parseColor
		// accepts (for example #RRGGBB), or this throws IllegalArgumentException.
		pActionBar.setBackgroundColor(Color.parseColor(dialogTheme));
		
		// Tapping the empty strip above the panel counts as a close and also resets the ghost
		// position.
		EmptyLayout.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					CloseDialog(DialogGhostDialer.getDialogLayoutResource(),
        				DialogGhostDialer.getRootLayout());
					GhostService.resetGhostPosition(mContext);
				
				}
			});
		
        
		//Now configure the layout with WindowManager
		
		dialogParams = new WindowManager.LayoutParams(
        		WindowManager.LayoutParams.MATCH_PARENT,
        		WindowManager.LayoutParams.MATCH_PARENT,
        		WindowManager.LayoutParams.TYPE_PHONE,
        		WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        		PixelFormat.TRANSLUCENT);
        
		// Full-screen TYPE_PHONE overlay; FLAG_NOT_TOUCH_MODAL lets touches outside the window
		// reach the windows behind it, and FLAG_WATCH_OUTSIDE_TOUCH still reports those touches as
		// ACTION_OUTSIDE.
		dialogParams.gravity = Gravity.LEFT | Gravity.TOP;
		// Reserves space at the top equal to the ghost's height, so the panel sits below the
		// ghost.
		EmptyLayout.getLayoutParams().height = GhostHeight;
		// The view is added first and then only the inner dialog_dialer panel is animated;
		// CloseDialog later fades out that same panel by id.
		GhostService.getServiceWindow().addView(pDialogDiallerRoot, dialogParams);
		YoYo.with(Techniques.FadeInUp).duration(300).interpolate(new AccelerateInterpolator()).playOn(pDialogDiallerRoot.findViewById(R.id.dialog_dialer));
		
	}
	
	
	/**
	 * Get all reference from xml layout for 
	 * numbers button
	 */
	public void InitButtons(){
		// Depends on pDialogDiallerRoot already holding the inflated layout; if it is null, every
		// lookup here fails.
		btnOne = (ImageButton) pDialogDiallerRoot.findViewById(R.id.btn_one);
		btnTwo = (ImageButton) pDialogDiallerRoot.findViewById(R.id.btn_two);
		btnThree = (ImageButton) pDialogDiallerRoot.findViewById(R.id.btn_three);	
		btnFour = (ImageButton) pDialogDiallerRoot.findViewById(R.id.btn_four);
		btnFive = (ImageButton) pDialogDiallerRoot.findViewById(R.id.btn_five);
		btnSix = (ImageButton) pDialogDiallerRoot.findViewById(R.id.btn_six);
		btnSeven = (ImageButton) pDialogDiallerRoot.findViewById(R.id.btn_seven);
		btnEight = (ImageButton) pDialogDiallerRoot.findViewById(R.id.btn_eight);
		btnNine = (ImageButton) pDialogDiallerRoot.findViewById(R.id.btn_nine);
		btnZero = (ImageButton) pDialogDiallerRoot.findViewById(R.id.btn_zero);
		btnStar =(ImageButton) pDialogDiallerRoot.findViewById(R.id.btn_star);
		btnHash = (ImageButton) pDialogDiallerRoot.findViewById(R.id.btn_hash);
		btnCall = (ImageButton) pDialogDiallerRoot.findViewById(R.id.btn_Call);
		btnRemove = (ImageButton) pDialogDiallerRoot.findViewById(R.id.btn_remove_number);
		
		
		// Both theme branches set the same text colour; the dark branch also switches the FlatUI
		// attributes to the DARK theme.
		edtPhoneNumber = (FlatEditText) pDialogDiallerRoot.findViewById(R.id.edt_dialog_number);
		if(!Common.isDarkTheme(mContext, dialogTheme)){
				edtPhoneNumber.setTextColor(mContext.getResources().getColor(R.color.MilkWhite));
		}
		else{
				edtPhoneNumber.setTextColor(mContext.getResources().getColor(R.color.MilkWhite));
				edtPhoneNumber.getAttributes().setTheme(FlatUI.DARK,mContext.getResources());}
		// Not focusable and disabled, so no soft keyboard opens and the number can only change
		// through the keypad buttons.
		edtPhoneNumber.setFocusable(false);
		edtPhoneNumber.setEnabled(false);
		
		btnOne.setOnClickListener(this);
		btnTwo.setOnClickListener(this);
		btnThree.setOnClickListener(this);
		btnFour.setOnClickListener(this);
		btnFive.setOnClickListener(this);
		btnSix.setOnClickListener(this);
		btnSeven.setOnClickListener(this);
		btnEight.setOnClickListener(this);
		btnNine.setOnClickListener(this);
		btnZero.setOnClickListener(this);
		btnStar.setOnClickListener(this);
		btnHash.setOnClickListener(this);
		btnCall.setOnClickListener(this);
		btnRemove.setOnClickListener(this);
		
		
		// Short press on zero adds "0", long press adds "+"
		btnZero.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getActionMasked();
				// Read on every touch event, so the appended character always goes onto the number
				// as it looks at that moment.
				String current_number = Common.SanitizeString(edtPhoneNumber.getText().toString());
				
				boolean consumed = false;
				
				switch(action){
					case MotionEvent.ACTION_DOWN :
						
						pressTime = System.currentTimeMillis();
						// Returning true on ACTION_DOWN keeps the rest of the gesture coming to
						// this listener; the later events return false.
						consumed=true;
						break;
						
					case MotionEvent.ACTION_UP:
						
						// No break here, so ACTION_UP falls through into the ACTION_CANCEL branch,
						// which appends the character.
						releaseTime = System.currentTimeMillis();
						
					case MotionEvent.ACTION_CANCEL:
						// Example: pressed at 1000 ms and released at 1150 ms gives 150, below
						// 225, so 0 is appended; released at 1400 ms gives 400, so + is appended.
						if(releaseTime - pressTime < 225)
						{
							StringBuilder builder = new StringBuilder(current_number).append("0");
							String formatedNum = Common.formatPhoneNumber(builder.toString());
							edtPhoneNumber.setText(formatedNum);
							edtPhoneNumber.setSelection(formatedNum.length());
						
						}else{
							
							StringBuilder builder = new StringBuilder(current_number).append("+");
							String formatedNum = Common.formatPhoneNumber(builder.toString());
							edtPhoneNumber.setText(formatedNum);
							edtPhoneNumber.setSelection(formatedNum.length());
							
						}
				}
				
				return consumed;
			}
		});
	
	}
	
	/**
	 * Id of the inner panel, which CloseDialog animates; the whole root window is removed after
	 * the animation ends.
	 */
	public static int getDialogLayoutResource(){
		return R.id.dialog_dialer;
	}
	
	//Check if dialler is open
	public static boolean getIsGhostDiallerOpen(){
		// True from the start of InitContactWindow until a close animation finishes and removes
		// the window.
		return isDialogDiallerOpen;
	}

	/**
	 * Called from CloseDialog's animation-end callback after the window has been removed.
	 */
	public static void setIsGhostDiallerClose(){
		isDialogDiallerOpen = false;
	}
	/**
	 * Returns the root from the most recent InitContactWindow, or null if the dialer has never
	 * been opened.
	 */
	public static View getRootLayout(){
		return pDialogDiallerRoot;
	}

	@Override
	public void onClick(View v) {
		// Every digit, star and hash key follows the same steps: sanitize the displayed text,
		// append one character, reformat, put the caret at the end.
		int id = v.getId();
		// The formatted text is stripped back to raw characters first, so formatting is always
		// applied to the whole number again rather than stacked on old formatting.
		String current_number = Common.SanitizeString(edtPhoneNumber.getText().toString());
		switch(id)
		{
			case R.id.btn_one :
								StringBuilder builder = new StringBuilder(current_number).append("1");
								String formatedNum = Common.formatPhoneNumber(builder.toString());
								edtPhoneNumber.setText(formatedNum);
								edtPhoneNumber.setSelection(formatedNum.length());
								break;
								
			case R.id.btn_two : 
								StringBuilder builder2 = new StringBuilder(current_number).append("2");
								String formatedNum2 = Common.formatPhoneNumber(builder2.toString());
								edtPhoneNumber.setText(formatedNum2);
								edtPhoneNumber.setSelection(formatedNum2.length());
								break;
								
			case R.id.btn_three : 
								StringBuilder builder3 = new StringBuilder(current_number).append("3");
								String formatedNum3 = Common.formatPhoneNumber(builder3.toString());
								edtPhoneNumber.setText(formatedNum3);
								edtPhoneNumber.setSelection(formatedNum3.length());
								break;
								
			case R.id.btn_four : 
								StringBuilder builder4 = new StringBuilder(current_number).append("4");
								String formatedNum4 = Common.formatPhoneNumber(builder4.toString());
								edtPhoneNumber.setText(formatedNum4);
								edtPhoneNumber.setSelection(formatedNum4.length());
								break;
								
			case R.id.btn_five : 
								StringBuilder builder5 = new StringBuilder(current_number).append("5");
								String formatedNum5 = Common.formatPhoneNumber(builder5.toString());
								edtPhoneNumber.setText(formatedNum5);
								edtPhoneNumber.setSelection(formatedNum5.length());
								break;
								
			case R.id.btn_six : 
								StringBuilder builder6 = new StringBuilder(current_number).append("6");
								String formatedNum6 = Common.formatPhoneNumber(builder6.toString());
								edtPhoneNumber.setText(formatedNum6);
								edtPhoneNumber.setSelection(formatedNum6.length());
								break;
								
			case R.id.btn_seven : 
								StringBuilder builder7 = new StringBuilder(current_number).append("7");
								String formatedNum7 = Common.formatPhoneNumber(builder7.toString());
								edtPhoneNumber.setText(formatedNum7);
								edtPhoneNumber.setSelection(formatedNum7.length());
								break;
								
			case R.id.btn_eight : 
								StringBuilder builder8 = new StringBuilder(current_number).append("8");
								String formatedNum8 = Common.formatPhoneNumber(builder8.toString());
								edtPhoneNumber.setText(formatedNum8);
								edtPhoneNumber.setSelection(formatedNum8.length());
								break;
								
			case R.id.btn_nine : 
								StringBuilder builder9 = new StringBuilder(current_number).append("9");
								String formatedNum9 = Common.formatPhoneNumber(builder9.toString());
								edtPhoneNumber.setText(formatedNum9);
								edtPhoneNumber.setSelection(formatedNum9.length());
								break;
								
			case R.id.btn_star : 
								StringBuilder builder10 = new StringBuilder(current_number).append("*");
								String formatedNum10 = Common.formatPhoneNumber(builder10.toString());
								edtPhoneNumber.setText(formatedNum10);
								edtPhoneNumber.setSelection(formatedNum10.length());
								
								break;
								
			case R.id.btn_hash : 
								StringBuilder builder11 = new StringBuilder(current_number).append("#");
								String formatedNum11 = Common.formatPhoneNumber(builder11.toString());
								edtPhoneNumber.setText(formatedNum11);
								edtPhoneNumber.setSelection(formatedNum11.length());
								break;
			case R.id.btn_Call:
								// Dials the sanitized number, not the formatted text, then closes
								// the keypad and resets the ghost.
								Common.makeCall(mContext, current_number);
								CloseDialog(DialogGhostDialer.getDialogLayoutResource(),
												DialogGhostDialer.getRootLayout());
								GhostService.resetGhostPosition(mContext);
								break;
								
			case R.id.btn_remove_number:
								// Removes the last raw character and reformats what is left; an
								// empty number leaves the field unchanged.
								if((current_number != null) && (current_number.length() > 0))
							    {
							    	current_number = current_number.substring(0, current_number.length()-1);
							    	edtPhoneNumber.setText(Common.formatPhoneNumber(current_number));
							    }
								break;
								
			}
		
	}
	
	/**
	 * Helper method to Close Dialog
	 */
	public static void CloseDialog(final int Layoutresource, final View pDialogRoot){

		// Static and driven only by its arguments: it fades out the child with id Layoutresource
		// inside pDialogRoot, then removes pDialogRoot from the service window.
		try {
			YoYo.with(Techniques.FadeOutDown).duration(300).interpolate(new AccelerateInterpolator()).withListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					try {

						// Removal waits for onAnimationEnd so the fade-out can play before the
						// view leaves the window.
						GhostService.getServiceWindow().removeView(pDialogRoot);
						// The dialer's open flag is cleared here whichever root was passed in, and
						// only if removeView did not throw.
						DialogGhostDialer.setIsGhostDiallerClose();

					} catch (Exception e2){
						Log.d("Removing Dialog", e2.toString());
					}
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
			}).playOn(pDialogRoot.findViewById(Layoutresource));
		} catch (Exception e) {
			// Errors while starting the animation, such as a null root, are logged and the window
			// stays in place.
			Log.e("RemovingDialog", e.toString());
		}
	}	
}
