package com.Zalvolio;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.Zalvolio.Classes.GhostContactRepository;
import com.Zalvolio.Fragments.PhoneContactList;
import com.Zalvolio.GhostApp.GhostActivityPager;
import com.Zalvolio.GhostApp.GhostContacts;
import com.Zalvolio.GhostDialogs.DialogGhostContacts;
import com.Zalvolio.GhostDialogs.DialogGhostConversation;
import com.Zalvolio.GhostDialogs.DialogGhostDialer;
import com.Zalvolio.GhostDialogs.DialogGhostNewConversation;
import com.Zalvolio.Service.GhostService;
import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsImplBase;

import com.nineoldandroids.animation.ValueAnimator;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Executor;

import stubs.contacts.PhoneContactsProvider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the phone's part (contacts, the running-services list, the clock), and
 * starting the app the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GhostTestBase.PhoneServices.class)
public abstract class GhostTestBase {

    /** The phone lists a service as running from the moment it is asked to start it until asked to stop it. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class PhoneServices extends ShadowContextImpl {
        @Implementation
        protected ComponentName startService(Intent service) {
            listed(true);
            return super.startService(service);
        }

        @Implementation
        protected boolean stopService(Intent service) {
            listed(false);
            return super.stopService(service);
        }

        private static void listed(boolean running) {
            Context app = RuntimeEnvironment.getApplication();
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, GhostService.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(
                    running ? Collections.singletonList(info) : new ArrayList<ActivityManager.RunningServiceInfo>());
        }
    }

    protected Application app;
    protected ActivityController<GhostActivityPager> mainScreen;
    protected ServiceController<GhostService> service;

    @Before
    public void setUpPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
        // The phone's SMS service, asked for the subscription when a text is divided into parts.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISmsImplBase() {
            @Override
            public int getPreferredSmsSubscription() {
                return 1;
            }

            @Override
            public boolean isImsSmsSupportedForSubscriber(int subId) {
                return false;
            }
        });
        // The app keeps its overlays' state in static fields; a new test is a new phone.
        setStatic(PhoneContactList.class, "listPhoneContact", null);
        setStatic(PhoneContactList.class, "listView", null);
        setStatic(DialogGhostContacts.class, "isDialogContactOpen", false);
        setStatic(DialogGhostContacts.class, "mGhostCardsAdapter", null);
        setStatic(DialogGhostDialer.class, "isDialogDiallerOpen", false);
        setStatic(DialogGhostConversation.class, "isDialogConversationOpen", false);
        setStatic(DialogGhostConversation.class, "mConversationAdapter", null);
        setStatic(DialogGhostNewConversation.class, "isDialogNewConversationOpen", false);
        setStatic(DialogGhostNewConversation.class, "mConversationAdapter", null);
        setStatic(DialogGhostNewConversation.class, "contact", null);
        setStatic(DialogGhostNewConversation.class, "PhoneNumber", "");
        for (String timer : new String[]{"WobbleTimer", "mGhostAnimationTimer"}) {
            Timer running = (Timer) getStatic(GhostService.class, timer);
            if (running != null) running.cancel();
        }
        // Animations and Croutons left by an earlier test would keep new ones from running.
        ValueAnimator.clearAllAnimations();
        Crouton.cancelAllCroutons();
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * A slow phone: background work (AsyncTasks) started from now on waits in the returned list
     * until the test runs it.
     */
    protected static List<Runnable> slowPhone() {
        final List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                held.add(task);
            }
        });
        return held;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected void addPhoneContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    /** A contact already ticked on the contacts page. */
    protected GhostContacts addGhostContact(String name, String number) {
        GhostContacts contact = new GhostContacts();
        contact.setFullName(name);
        contact.setPhoneNumber(number);
        contact.setIsGhostContact(true);
        contact.setHasUnreadMessage(false);
        contact.setDateCreated(new Date());
        GhostContactRepository.insertOrUpdate(app, contact);
        return contact;
    }

    /** The launcher starts the main screen; its contacts load in the background. */
    protected GhostActivityPager launchMainScreen() {
        mainScreen = Robolectric.buildActivity(GhostActivityPager.class).setup();
        settle(1000);
        return mainScreen.get();
    }

    protected PreferenceFragment settingsPage() {
        return (PreferenceFragment) mainScreen.get().getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PreferenceFragment).findFirst().get();
    }

    /**
     * The user turns on the settings' Activate switch; the phone creates the service that the app
     * asks for.
     */
    protected GhostService activateGhost() {
        if (mainScreen == null) launchMainScreen();
        ((SwitchPreference) settingsPage().findPreference("Activate")).setChecked(true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GhostService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(GhostService.class, started).create().startCommand(0, 1);
        settle(300);
        return service.get();
    }

    protected void listRunning(boolean running) {
        PhoneServices.listed(running);
    }

    /**
     * Lets the app's background work (AsyncTasks, timers) and its animations run for about this
     * long in both real and phone time.
     */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        long phoneEnd = SystemClock.uptimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end || SystemClock.uptimeMillis() < phoneEnd);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen shows this text, e.g. in a Crouton inside its view tree. */
    protected boolean shown(int stringId) {
        return shown(mainScreen.get().getWindow().getDecorView(), app.getString(stringId));
    }

    protected static boolean shown(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shown(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The overlay windows the app has added, oldest first. */
    protected List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The newest overlay window holding a view with this id. */
    protected View window(int id) {
        List<View> views = windows();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).findViewById(id) != null) return views.get(i);
        }
        return null;
    }

    /** settle, then as much phone time again: a 700 ms animation ends even when the machine is busy. */
    protected static void settleLong(long millis) {
        settle(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger on the view at raw screen point (x, y): down, optional moves, up after holdMillis. */
    protected static void touch(View view, int x, int y, long holdMillis, int toX, int toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMillis > 0) settle(holdMillis);
        if (toX != x || toY != y) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    protected static void tap(View view) {
        touch(view, 10, 10, 0, 10, 10);
    }
}
