/*
 * Keeps a draggable overlay head and a bottom-right close tag on screen while running in the
 * foreground, and registers an SMS broadcast receiver. Touches on the head feed dragGhost. A press
 * closes open dialogs and shows the tag, and moves shift the head's window. The release starts an
 * easing toward the top-left corner that opens the contacts dialog, hides the head when it is
 * dropped on the tag, or snaps it to the nearer side. Easing ticks run on a Timer and post their
 * layout work to a Handler. Views, params and timers are static, so the static methods need
 * onCreate to have run first.
 */
package com.Zalvolio.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Zalvolio.Broadcast.SMSReceiver;
import com.Zalvolio.Classes.Common;
import com.Zalvolio.GhostApp.R;
import com.Zalvolio.GhostDialogs.DialogGhostContacts;
import com.Zalvolio.GhostDialogs.DialogGhostConversation;
import com.Zalvolio.GhostDialogs.DialogGhostDialer;
import com.Zalvolio.GhostDialogs.DialogLockscreen;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the main ghost service. It shows the ghost head overlay, which is the point of
 * triggering actions such as opening the contacts, dialer and conversation dialogs.
 * It also registers an SMS receiver for incoming SMS messages and runs as a
 * foreground service with a notification.
 */

public class GhostService extends Service {

    /**
     * Static so the static animation and reveal methods, and other classes through
     * getServiceWindow, reach the same window manager and head window that onCreate sets up.
     */
    private static WindowManager windowManager;
    private static LinearLayout mRootLayout;
    /**
     * Position of the head's overlay window. Gravity is TOP|LEFT, so x and y are screen pixels
     * from the top-left corner. Every drag, snap, reset and hide changes this one object and then
     * calls updateViewLayout.
     */
    private static WindowManager.LayoutParams ghostHeadParams;

    private Display display;

    /**
     * Text view inside the head layout, shown by showGhostNotification and otherwise GONE.
     */
    private static TextView ghostNotification;

    /**
     * Separate overlay window holding the close tag. Releasing a drag inside the tag's screen
     * bounds hides the head.
     */
    private static RelativeLayout mRootCloseTag;
    private static ImageView mCloseTag;

    private static ImageView mGhostHead;

    private static DialogGhostContacts ghostDialog;
    private static DialogLockscreen ghostLockscreen;

    /**
     * Opened by the package name plus "_preferences", which is the file Android's default shared
     * preferences use, so values saved there are read here.
     */
    private SharedPreferences pref;

    private IntentFilter filter = null;
    private SMSReceiver receiver = null;

    private int mStartDragX;
    /**
     * Last raw touch point seen, so each move adds only the change since the previous event.
     */
    private int mPrevDragX;
    private int mPrevDragY;

    /**
     * Reused by inViewBounds on each release instead of allocating a new rectangle and array.
     */
    private Rect outRect = new Rect();
    private int[] location = new int[2];

    /**
     * Milliseconds between easing ticks, about 33 ticks per second.
     */
    private static final int ANIMATION_FRAME_RATE = 30;


    /**
     * Handler() binds to the looper of the thread that initializes this class. The wobble Timer
     * runs on its own thread and posts here to touch views.
     */
    static final Handler myHandler = new Handler();

    /**
     * Point where the head was last released after a drag. The reset animation eases back here.
     * onCreate seeds it and each drag task updates it.
     */
    private static int ANIMATION_LAST_POSITION_Y = 0;
    private static int ANIMATION_LAST_POSITION_X = 0;
    public static int ID_NOTIFICATION = 1106;
    private long pressTime = 0L;
    private long releaseTime = 0L;


    /**
     * Animation codes for GhostAnimationTimerTask. 0 eases to the top-left corner and then opens
     * the contacts dialog, 1 snaps to the nearer side, and 2 returns to the last release point.
     */
    private static final int ANIMATION_OPEN_WINDOW = 0;
    private static final int ANIMATION_DRAG = 1;

    private static int ANIMATION_RESET_POSITION = 2;


    //Maximum ghost head movement region fraction
    private static final int GHOST_MOVEMENT_REGION_FRACTION = 10;

    /**
     * Repeating timer for the idle wobble. onCreate creates it unscheduled, so GhostAnimationEnd,
     * which calls cancel with no null check, can run from onDestroy.
     */
    private static Timer WobbleTimer;

    /**
     * Task and timer of the easing animation that is running, if any. A new press cancels both
     * before dragging starts.
     */
    private static GhostAnimationTimerTask mGhostTimerTask;
    private static Timer mGhostAnimationTimer;

    /**
     * Also bound to the initializing thread's looper. Each easing tick posts its layout work here.
     */
    private static Handler mAnimationHandler = new Handler();

    /**
     * Plays a 700 ms wobble on the head. The wobble timer reaches it through UpdateGUI and
     * myHandler.
     */
    static final Runnable GhostWobbleRunnable = new Runnable() {
        public void run() {
            YoYo.with(Techniques.Wobble).duration(700).playOn(mGhostHead);
        }
    };

    /**
     * Returns null until onCreate has built the contacts dialog.
     */
    public static DialogGhostContacts getGhostDialog() {
        return ghostDialog;
    }


    public static DialogLockscreen getLockscreenDialog() {
        return ghostLockscreen;
    }


    public static WindowManager getServiceWindow() {
        return windowManager;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        pref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName() + "_preferences",
                Context.MODE_MULTI_PROCESS);
        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mRootLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.ghosthead, null);

        mGhostHead = (ImageView) mRootLayout.findViewById(R.id.mGhostHead);

        // Needs pref and mGhostHead assigned, so it runs after both.
        setGhostHeadImage();

        ghostNotification = (TextView) mRootLayout.findViewById(R.id.ghostNotification);

        ghostNotification.setTextColor(getResources().getColor(R.color.Pomegranate));

        ghostNotification.setVisibility(View.GONE);

        //Ghost Head does not take focus, so other apps keep focus and the virtual keyboard
        //can still be used, such as when responding to a text message.
        mGhostHead.setOnTouchListener(new GhostTouchListener());
        // TYPE_PHONE draws the head above other apps' windows, and WRAP_CONTENT sizes the window
        // to the head view.
        ghostHeadParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        ghostHeadParams.gravity = Gravity.TOP | Gravity.LEFT;

        ghostHeadParams.x = 0;
        // Starting spot at the left edge, 250 px down. HideGhost moves the head back to this same
        // spot.
        ghostHeadParams.y = 250;

        // Seeds the reset target, so a resetGhostPosition before any drag eases back to the
        // starting spot.
        ANIMATION_LAST_POSITION_Y = ghostHeadParams.y;
        ANIMATION_LAST_POSITION_X = ghostHeadParams.x;

        mRootLayout.setVisibility(View.GONE);

        // Adds the close tag's window hidden. It only appears while the head is pressed.
        initCloseTag();

        windowManager.addView(mRootLayout, ghostHeadParams);
        mRootLayout.setVisibility(View.VISIBLE);

        // Passes the theme name, defaulting to the Pomegranate string, together with the display
        // size and the head's layout size.
        ghostDialog = new DialogGhostContacts(this, pref.getString("DialogTheme", getApplicationContext().getResources()
                .getString(R.string.Pomegranate)), display.getWidth(),

                display.getHeight(), mGhostHead.getLayoutParams().width,
                mGhostHead.getLayoutParams().height);

        ghostLockscreen = new DialogLockscreen(getApplicationContext());

        String[] HelloMessages = getResources().getStringArray(
                R.array.GhostHelloMessages);
        Random randomGenerator = new Random();
        // nextInt throws IllegalArgumentException for a bound of 0, so GhostHelloMessages must
        // hold at least one entry.
        int randomInt = randomGenerator.nextInt(HelloMessages.length);

        WobbleTimer = new Timer();

        showGhostNotification(getApplicationContext(), HelloMessages[randomInt]);

        //Register a BroadCastReceiver to watch for incoming SMS messages.

        receiver = new SMSReceiver();
        if (filter == null) {
            filter = new IntentFilter();
            // Integer.MAX_VALUE gives this receiver the highest priority for the ordered SMS
            // broadcast, so it runs before lower-priority receivers.
            filter.setPriority(Integer.MAX_VALUE);
            filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        }

        // Registered on the application context, so onDestroy unregisters on that same context.
        // The two must match.
        getApplicationContext().registerReceiver(receiver, filter);

        createNotification();
    }


    /**
     * Picks the head image from the "GhostHead" preference. Each built-in name maps to a bundled
     * drawable, GhostKai is the default, and any other value is treated as a file path.
     */
    private void setGhostHeadImage() {
        final String ghostHeadSelected = pref.getString("GhostHead", getApplicationContext().getString(R.string.GhostKai));
        if (ghostHeadSelected.equals(getApplicationContext().getString(R.string.GhostKai))) {
            Picasso.with(getApplicationContext()).load(R.drawable.ic_launcher).into(mGhostHead);
        } else if (ghostHeadSelected.equals(getApplicationContext().getString(R.string.Droid))) {
            Picasso.with(getApplicationContext()).load(R.drawable.droid).into(mGhostHead);
        } else if (ghostHeadSelected.equals(getApplicationContext().getString(R.string.KuroNeko))) {
            Picasso.with(getApplicationContext()).load(R.drawable.kuroneko).into(mGhostHead);
        } else if (ghostHeadSelected.equals(getApplicationContext().getString(R.string.SilverSoul))) {
            Picasso.with(getApplicationContext()).load(R.drawable.silversoul).into(mGhostHead);
        } else if (ghostHeadSelected.equals(getApplicationContext().getString(R.string.Jack))) {
            Picasso.with(getApplicationContext()).load(R.drawable.jack).into(mGhostHead);
        } else if (ghostHeadSelected.equals(getApplicationContext().getString(R.string.GhostSanta))) {
            Picasso.with(getApplicationContext()).load(R.drawable.ghostsanta).into(mGhostHead);
        } else {
            try {
                // For a custom path, Picasso shows the launcher icon until the file loads. An
                // exception thrown while building the request falls back to the launcher icon.
                Uri imageUri = Uri.fromFile(new File(ghostHeadSelected));
                Picasso.with(getApplicationContext()).load(imageUri).placeholder(R.drawable.ic_launcher).into(mGhostHead);
            } catch (Exception e1) {
                Log.e("Error getting image for ghost head", e1.toString());
                mGhostHead.setImageResource(R.drawable.ic_launcher);
            }
        }
    }


    /**
     * Restarts the idle wobble. Any existing timer is cancelled, and a new one posts the wobble
     * 800 ms after scheduling and every 5000 ms after that. Needs onCreate to have assigned
     * mGhostHead.
     */
    public static void GhostAnimationStart() {
        if (WobbleTimer != null) {
            GhostAnimationEnd();
        }

        WobbleTimer = new Timer();

        WobbleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                UpdateGUI();
            }
        }, 800, 5000);
        mGhostHead.setVisibility(View.VISIBLE);
    }


    /**
     * A cancelled Timer cannot be scheduled again, which is why GhostAnimationStart always creates
     * a new one.
     */
    private static void GhostAnimationEnd() {
        WobbleTimer.cancel();
    }


    /**
     * Runs on the timer thread, so it only posts the wobble to myHandler instead of animating
     * directly.
     */
    private static void UpdateGUI() {
        myHandler.post(GhostWobbleRunnable);
    }


    /**
     * Tapping the notification sends this intent back to the service with showghost set, and
     * onStartCommand turns that into RevealGhost. startForeground keeps the service in the
     * foreground with this notification shown.
     */
    public void createNotification() {
        // When the user clicks the notification, this service is started again to reveal the ghost.
        Intent notificationIntent = new Intent(this, GhostService.class);
        notificationIntent.putExtra("showghost", true);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);

        Notification notification = new Notification(R.drawable.ic_launcher, getString(R.string.notification_launched), System.currentTimeMillis());

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, getString(R.string.notification_title),
                getString(R.string.notification_info), pendingIntent);

        startForeground(ID_NOTIFICATION, notification);

    }


    /**
     * Needs onCreate to have assigned mGhostHead.
     */
    public static int getGhostVisibility() {
        return mGhostHead.getVisibility();
    }


    //Remove the Ghost Head and its close tag from the User's screen, stop the timers, and
    //unregister the BroadCastReceiver.
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The wobble and any easing timer are stopped first, so no tick touches the views after
        // their windows are removed.
        GhostAnimationEnd();
        if (mGhostAnimationTimer != null)
            mGhostAnimationTimer.cancel();
        if (mRootLayout != null) {
            // Both overlay windows come off the screen, and errors here are logged rather than
            // thrown.
            try {
                windowManager.removeView(mRootLayout);
                windowManager.removeView(mRootCloseTag);
            } catch (Exception e) {
                Log.e("Removing GhostHead", e.toString());
            }
        }
        if (receiver != null)
            getApplicationContext().unregisterReceiver(receiver);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //If a user clicks on the notification, reveal the ghost head.
        if (intent != null && intent.getBooleanExtra("showghost", false)) {
            RevealGhost();
        }
        // START_STICKY restarts the service after the system kills it and may pass a null intent,
        // which the null check above covers.
        return START_STICKY;
    }


    //Shows the Ghost Head if it is hidden. Used when the Ghost is launched from the notification drawer.
    public static void RevealGhost() {

        // Only a GONE head is revealed. The head becomes visible as the bounce starts, so its
        // first frame is seen.
        if (getGhostVisibility() == View.GONE) {
            YoYo.with(Techniques.BounceInRight)
                    .duration(700)
                    .interpolate(new AccelerateInterpolator())
                    .withListener(new AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                mGhostHead.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                Log.d("Reveal Ghost", e.toString());
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(mGhostHead);
        }

    }


    /**
     * Fades the head out, then marks it GONE and moves its window back to the starting spot (0,
     * 250), so RevealGhost later bounces it in there.
     */
    public void HideGhost() {
        YoYo.with(Techniques.FadeOutDown)
                .duration(700)
                .interpolate(new AccelerateInterpolator())
                .withListener(new AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            mGhostHead.setVisibility(View.GONE);
                            ghostHeadParams.x = 0;
                            ghostHeadParams.y = 250;
                            windowManager.updateViewLayout(mRootLayout, ghostHeadParams);
                        } catch (Exception e) {
                            Log.d("Hiding Ghost", e.toString());
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).playOn(mGhostHead);
    }


    /**
     * Slides the close tag in. It is made visible as the slide starts, so the movement is seen.
     */
    public static void RevealCloseTag() {

        YoYo.with(Techniques.SlideInDown)
                .duration(700)
                .interpolate(new AccelerateInterpolator())
                .withListener(new AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mCloseTag.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(mCloseTag);

    }


    /**
     * Fades the tag out and only hides it once the fade ends, so the fade is visible.
     */
    public void HideCloseTag() {

        YoYo.with(Techniques.FadeOutDown)
                .duration(700)
                .interpolate(new AccelerateInterpolator())
                .withListener(new AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        mCloseTag.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).playOn(mCloseTag);
    }


    /**
     * Returns true for down, move, up and cancel, so the view keeps receiving the rest of the
     * gesture. Other actions are left unhandled.
     */
    private class GhostTouchListener implements OnTouchListener {


        @Override
        public boolean onTouch(View v, MotionEvent event) {

            final int action = event.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Raw coordinates are screen-relative, matching both the window position in
                    // ghostHeadParams and the screen rectangle built by inViewBounds.
                    dragGhost(action, (int) event.getRawX(), (int) event.getRawY());
                    return true;
            }
            return false;
        }

    }


    private void dragGhost(int action, int x, int y) {

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A press first closes open dialogs and stops any running easing, so that task
                // does not fight the finger.
                closeActiveDialogs();
                RevealCloseTag();
                // Compared with the release time below to tell a tap from a drag.
                pressTime = System.currentTimeMillis();
                //cancel the running animation timer
                if (mGhostTimerTask != null) {
                    mGhostTimerTask.cancel();
                    mGhostAnimationTimer.cancel();
                }
                mStartDragX = x;
                mPrevDragX = x;
                mPrevDragY = y;

                break;
            // UP records the release time and falls through to the handling it shares with CANCEL.
            case MotionEvent.ACTION_UP:
                releaseTime = System.currentTimeMillis();
            case MotionEvent.ACTION_CANCEL:
                HideCloseTag();
                //if the press lasted less than 225 ms, treat it as a click
                if (releaseTime - pressTime < 225L) {
                    mGhostTimerTask = new GhostAnimationTimerTask(getApplicationContext(), ANIMATION_OPEN_WINDOW);
                    mGhostAnimationTimer = new Timer();
                    mGhostAnimationTimer.schedule(mGhostTimerTask, 0, ANIMATION_FRAME_RATE);
                } else if (inViewBounds(mCloseTag, x, y)) {
                    HideGhost();
                } else {
                    mGhostTimerTask = new GhostAnimationTimerTask(getApplicationContext(), ANIMATION_DRAG);
                    mGhostAnimationTimer = new Timer();
                    mGhostAnimationTimer.schedule(mGhostTimerTask, 0, ANIMATION_FRAME_RATE);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Example: previous point (100, 400) and now (130, 390) move the window 30 right
                // and 10 up. (130, 390) then becomes the previous point.
                float dX = x - mPrevDragX;
                float dY = y - mPrevDragY;
                ghostHeadParams.x += dX;
                ghostHeadParams.y += dY;

                mPrevDragX = x;
                mPrevDragY = y;
                windowManager.updateViewLayout(mRootLayout, ghostHeadParams);
                break;
        }
    }


    /**
     * Easing animation ticked by a Timer every ANIMATION_FRAME_RATE ms. Each tick keeps two thirds
     * of the remaining distance, moves the window, and cancels itself and the static timer once it
     * is close enough.
     */
    public static class GhostAnimationTimerTask extends TimerTask {

        int mDestX;
        int mDestY;
        int screenWidth;
        int ANIMATION;


        /**
         * Only the drag type computes targets here. For the other types mDestX and mDestY stay 0,
         * so the open animation heads for the top-left corner.
         */
        public GhostAnimationTimerTask(Context mContext, int ANIMATION_TYPE) {

            int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
            screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;

            ANIMATION = ANIMATION_TYPE;

            if (ANIMATION_TYPE == ANIMATION_DRAG) {
                // Clamps the target y between one tenth of the screen height and nine tenths less
                // the root layout's width. With height 1920 and width 150, y 50 becomes 192, y
                // 1800 becomes 1578, and y 700 stays 700.
                mDestY = Math.max(screenHeight / GHOST_MOVEMENT_REGION_FRACTION, ghostHeadParams.y);
                mDestY = Math.min(screenHeight * (GHOST_MOVEMENT_REGION_FRACTION - 1) / GHOST_MOVEMENT_REGION_FRACTION - mRootLayout.getWidth(), mDestY);
                // Saves the release point before any easing, so a later reset returns there and
                // not to the snapped spot.
                ANIMATION_LAST_POSITION_Y = ghostHeadParams.y;
                ANIMATION_LAST_POSITION_X = ghostHeadParams.x;
                // The head snaps to the nearer side: x 0, or the right edge less the head's width.
                mDestX = ghostHeadParams.x < screenWidth / 2 ? 0 : screenWidth - mGhostHead.getLayoutParams().width;

            }
        }

        @Override
        public void run() {

            // The Timer thread only posts. All layout work runs on the handler's thread.
            mAnimationHandler.post(new Runnable() {
                @Override
                public void run() {
                    // animate to the final position
                    if (ANIMATION == ANIMATION_DRAG) {
                        // The head snaps to the nearer side. The left half goes toward mDestX,
                        // which is 0 there. The right half goes to screenWidth minus the head's
                        // width, which mDestX holds there, so the head sits against the right
                        // edge.
                        if (ghostHeadParams.x < screenWidth / 2) {
                            // Integer division trims each step. From x 300 toward 0, x goes 200,
                            // 133, 88, 58, 38, 25, 16, 10, 6, 4, 2, 1.
                            ghostHeadParams.x = 2 * (ghostHeadParams.x - mDestX) / 3 + mDestX;
                        } else {
                            // Same easing toward the right edge less the head's width. A head
                            // released in the right half had mDestX set to this value.
                            ghostHeadParams.x = 2 * (ghostHeadParams.x - (screenWidth - mGhostHead.getLayoutParams().width)) / 3 + (screenWidth - mGhostHead.getLayoutParams().width);
                        }
                        ghostHeadParams.y = 2 * (ghostHeadParams.y - mDestY) / 3 + mDestY;

                    } else if (ANIMATION == ANIMATION_OPEN_WINDOW) {
                        ghostHeadParams.x = 2 * (ghostHeadParams.x - mDestX) / 3 + mDestX;
                        // The open animation also eases y toward 0, the same target the stop check
                        // uses.
                        ghostHeadParams.y = 2 * (ghostHeadParams.y - 0) / 3 + 0;
                    } else if (ANIMATION == ANIMATION_RESET_POSITION) {
                        // The reset type eases both axes toward the saved release point instead of
                        // mDestX and mDestY.
                        ghostHeadParams.x = 2 * (ghostHeadParams.x - ANIMATION_LAST_POSITION_X) / 3 + ANIMATION_LAST_POSITION_X;
                        ghostHeadParams.y = 2 * (ghostHeadParams.y - ANIMATION_LAST_POSITION_Y) / 3 + ANIMATION_LAST_POSITION_Y;
                    }
                    try {
                        // The window may already be removed, so failures are logged and the tick
                        // goes on to its stop check.
                        windowManager.updateViewLayout(mRootLayout, ghostHeadParams);
                    } catch (Exception e) {
                        Log.e("Updating Ghost Head Position", e.toString());
                    }

                    // check if we're near the dest
                    if (Math.abs(ghostHeadParams.x - mDestX) < 2 && Math.abs(ghostHeadParams.y - mDestY) < 2) {
                        // Cancelling both the task and its timer ends further ticks and lets the
                        // timer's thread finish.
                        GhostAnimationTimerTask.this.cancel();
                        mGhostAnimationTimer.cancel();
                        //After the ghost is done animating, open the window
                        if (ANIMATION == ANIMATION_OPEN_WINDOW) {
                            // Opens the contacts list and stops the wobble only when neither the
                            // contacts nor the dialer dialog is open. Otherwise the tap closes the
                            // open dialogs.
                            if (DialogGhostContacts.getIsGhostContactsOpen() == false && DialogGhostDialer.getIsGhostDiallerOpen() == false) {

                                ghostDialog.InitGhostList();
                                GhostAnimationEnd();
                            } else {
                                closeActiveDialogs();
                            }
                        }
                    } else if (Math.abs(ghostHeadParams.x - ANIMATION_LAST_POSITION_X) < 2 && Math.abs(ghostHeadParams.y - ANIMATION_LAST_POSITION_Y) < 2) {
                        GhostAnimationTimerTask.this.cancel();
                        mGhostAnimationTimer.cancel();
                    }

                }
            });
        }

    }

    /**
     * Set ghost head to last position after displaying popup/dialog
     */

    public static void resetGhostPosition(Context mContext) {
        // Starts the reset easing and replaces the static task and timer references, so the next
        // press cancels this one.
        mGhostTimerTask = new GhostAnimationTimerTask(mContext, ANIMATION_RESET_POSITION);
        mGhostAnimationTimer = new Timer();
        mGhostAnimationTimer.schedule(mGhostTimerTask, 0, ANIMATION_FRAME_RATE);
    }


    public static void cancelNotification(Context ctx) {

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        // cancelAll removes every notification this app has posted, not just ID_NOTIFICATION.
        nMgr.cancelAll();
    }

    /**
     * Each dialog keeps a static open flag and only open dialogs are closed, so calling this with
     * nothing open does nothing.
     */
    private static void closeActiveDialogs() {

        if (DialogGhostContacts.getIsGhostContactsOpen() == true) {
            getGhostDialog().CloseDialog(DialogGhostContacts.getDialogLayoutResource(), getGhostDialog().getRootLayout());
        }
        if (DialogGhostDialer.getIsGhostDiallerOpen() == true) {
            DialogGhostDialer.CloseDialog(DialogGhostDialer.getDialogLayoutResource(), DialogGhostDialer.getRootLayout());
        }
        if (DialogGhostConversation.getIsConversationOpen() == true) {
            DialogGhostConversation.CloseDialog(DialogGhostConversation.getDialogLayoutResource(), DialogGhostConversation.getRootLayout());
        }

    }

    /**
     * Bounces the text view in, setting its text as the bounce starts. 500 ms after the bounce
     * ends it fades the text out and then hides it.
     */
    public static void showGhostNotification(final Context mContext, final String message) {

        YoYo.with(Techniques.BounceInRight)
                .duration(700)
                .interpolate(new AccelerateInterpolator())
                .withListener(new AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        ghostNotification.setText(Common.getSmiledText(mContext, message));
                        ghostNotification.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        YoYo.with(Techniques.FadeOutDown)
                                .delay(500)
                                .interpolate(new AccelerateInterpolator())
                                .withListener(new AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        ghostNotification.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                }).playOn(ghostNotification);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).playOn(ghostNotification);
    }

    /**
     * The drawing rectangle is view-local, so it is shifted by the view's screen location to
     * compare with raw touch points. A 120 px tag at (900, 1700) covers x 900 to 1020 and y 1700
     * to 1820.
     */
    private boolean inViewBounds(View view, int x, int y) {
        view.getDrawingRect(outRect);
        view.getLocationOnScreen(location);
        outRect.offset(location[0], location[1]);
        return outRect.contains(x, y);
    }


    /**
     * Builds the tag's window, hidden, with the same touch listener as the head. A gesture that
     * starts on the tag therefore runs dragGhost and moves the head's window.
     */
    private void initCloseTag() {
        mRootCloseTag = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.ghost_closetag, null);
        mCloseTag = (ImageView) mRootCloseTag.findViewById(R.id.mCloseTag);
        mCloseTag.setOnTouchListener(new GhostTouchListener());
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // BOTTOM|RIGHT with the default zero offsets pins the tag to the bottom-right corner.
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        mCloseTag.setVisibility(View.GONE);

        windowManager.addView(mRootCloseTag, params);
    }
}
