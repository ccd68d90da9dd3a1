/*
 * Robolectric tests that drive the ghost service from the app's settings and from touches on its
 * floating windows. Before each test, one ghost contact is saved. Each test then activates the
 * service and checks the head and close-tag windows, found by view id, along with the head
 * window's LayoutParams, the foreground notification and the SMS receiver registration. Position
 * and visibility checks come only after a settle call, so the checked state is the one reached
 * after that wait.
 */
package com.Zalvolio.Service;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.SwitchPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.Zalvolio.GhostApp.R;
import com.Zalvolio.GhostDialogs.DialogGhostContacts;
import com.Zalvolio.GhostTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The ghost service's start and stop, and the ghost head's gestures. */
public class GhostServiceTest extends GhostTestBase {

    /**
     * The head window's position is read and changed through these params, since its x and y are
     * where the window sits on screen.
     */
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    @Before
    public void ghostContact() {
        // Runs before every test, so each one starts with exactly this one ghost contact saved.
        addGhostContact("Alice Moreau", "(555) 123-4567");
    }

    @Test
    public void activateFloatsHeadGreetsNotifiesAndListens_switchOffRemovesThem() throws Exception {
        launchMainScreen();
        ((ListPreference) settingsPage().findPreference("GhostHead")).setValue(app.getString(R.string.Droid));
        GhostService ghost = activateGhost();

        ImageView head = (ImageView) window(R.id.mGhostHead).findViewById(R.id.mGhostHead);
        assertEquals(View.VISIBLE, head.getVisibility());
        settleLong(500);
        BitmapDrawable image = (BitmapDrawable) head.getDrawable();
        assertEquals(R.drawable.droid, shadowOf(image.getBitmap()).getCreatedFromResId());

        TextView hello = (TextView) window(R.id.mGhostHead).findViewById(R.id.ghostNotification);
        List<String> greetings = Arrays.asList(app.getResources().getStringArray(R.array.GhostHelloMessages));
        // The greeting text is compared against the whole GhostHelloMessages array, so any entry
        // of that array passes.
        assertTrue(hello.getText().toString(), greetings.contains(hello.getText().toString()));

        Notification notification = shadowOf(ghost).getLastForegroundNotification();
        assertNotNull(notification);
        // The service must have gone to the foreground under ID_NOTIFICATION, not just posted some
        // notification.
        assertEquals(GhostService.ID_NOTIFICATION, shadowOf(ghost).getLastForegroundNotificationId());
        assertNotNull(smsReceiver());

        ((SwitchPreference) settingsPage().findPreference("Activate")).setChecked(false);
        // Robolectric only records the stop request, so the test runs the service's destroy step
        // itself on the next line.
        assertEquals(GhostService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        listRunning(false);
        assertNull(window(R.id.mGhostHead));
        assertNull(window(R.id.mCloseTag));
        assertNull(smsReceiver());
        // Scheduling on a cancelled java.util.Timer throws IllegalStateException, so reaching fail
        // means WobbleTimer was never cancelled on destroy.
        try {
            ((Timer) getStatic(GhostService.class, "WobbleTimer")).schedule(new TimerTask() {
                public void run() { }
            }, 0);
            fail("the wobble timer still runs");
        } catch (IllegalStateException stopped) {
        }
    }

    @Test
    public void tapMovesHeadToCornerAndOpensList_secondTapClosesIt() {
        activateGhost();
        View head = window(R.id.mGhostHead).findViewById(R.id.mGhostHead);
        tap(head);
        settleLong(1500);
        WindowManager.LayoutParams at = headParams();
        // After a tap the head sits in the top-left corner: x exactly 0 and y below 2 px.
        assertEquals(0, at.x);
        assertTrue("y " + at.y, at.y < 2);
        assertNotNull(window(R.id.dialogLayout));
        // The contacts dialog has both its own window and a static open flag, and the second tap
        // must clear both.
        assertTrue(DialogGhostContacts.getIsGhostContactsOpen());

        tap(head);
        settleLong(1500);
        assertNull(window(R.id.dialogLayout));
        assertFalse(DialogGhostContacts.getIsGhostContactsOpen());
    }

    @Test
    public void dragSnapsHeadToTheNearerSide() {
        activateGhost();
        View head = window(R.id.mGhostHead).findViewById(R.id.mGhostHead);
        int width = app.getResources().getDisplayMetrics().widthPixels;
        touch(head, 10, 10, 300, width - 60, 40);
        settleLong(1500);
        int snapped = headParams().x;
        // The snapped x must equal the screen width minus the head's width, within 1 px, so the
        // head is flush with the right edge; for example, a 480 px screen and a 100 px head give
        // 380.
        assertEquals(width - head.getLayoutParams().width, snapped, 1);
        headParams().x = snapped - 50; // the snap is over: nothing moves the head back
        settleLong(300);
        assertEquals(snapped - 50, headParams().x);

        touch(head, width - 20, 40, 300, 100, 40);
        settleLong(1500);
        // This drag ends at x 100, in the left part of the screen, so the head must snap to the
        // left edge.
        assertTrue("x " + headParams().x, headParams().x < 2);
    }

    @Test
    public void dropOnCloseTagHidesHead_notificationRevealsIt() throws Exception {
        GhostService ghost = activateGhost();
        View head = window(R.id.mGhostHead).findViewById(R.id.mGhostHead);
        View closeTag = window(R.id.mCloseTag).findViewById(R.id.mCloseTag);
        int[] tagAt = new int[2];
        long t = SystemClock.uptimeMillis();
        // Raw events are used here so the test can wait 400 ms between the press and the move,
        // which is when the close tag must be visible.
        head.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        settle(400);
        assertEquals(View.VISIBLE, closeTag.getVisibility());
        closeTag.getLocationOnScreen(tagAt);
        // The centre of the close tag on screen is used as the point for both the move and the
        // release.
        int x = tagAt[0] + closeTag.getWidth() / 2, y = tagAt[1] + closeTag.getHeight() / 2;
        head.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        settleLong(1500);
        // A drop on the close tag hides the head with GONE rather than removing its window, which
        // is why the same view can be shown again below.
        assertEquals(View.GONE, head.getVisibility());
        assertNull(window(R.id.dialogLayout));

        shadowOf(ghost).getLastForegroundNotification().contentIntent.send();
        Intent reveal = shadowOf(app).getNextStartedService();
        assertTrue(reveal.getBooleanExtra("showghost", false));
        // Sending the notification's intent only queues the start in Robolectric, so the test
        // delivers it with flags 0 and start id 2.
        service.withIntent(reveal).startCommand(0, 2);
        settleLong(500);
        assertEquals(View.VISIBLE, head.getVisibility());
    }

    private WindowManager.LayoutParams headParams() {
        return (WindowManager.LayoutParams) window(R.id.mGhostHead).getLayoutParams();
    }

    /**
     * Returns the receiver whose filter has the SMS action, or null when there is none, so the
     * checks above can see both registration and unregistration.
     */
    private Object smsReceiver() {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(SMS_RECEIVED)) return w.getBroadcastReceiver();
        }
        return null;
    }
}
