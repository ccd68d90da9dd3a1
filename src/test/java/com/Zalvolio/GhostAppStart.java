package com.Zalvolio;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.PixelCopy;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Zalvolio.GhostApp.GhostActivityPager;
import com.Zalvolio.GhostApp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.contacts.PhoneContactsProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the phone's part only. It puts three contacts in the contacts stand-in, launches
 * the main screen as the launcher would, prints the page titles and the contact cards, and saves a
 * screenshot to target/ghostapp.png. Run it with: mvn -q test -Dtest=GhostAppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class GhostAppStart {

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
        addContact("Alice Moreau", "(555) 123-4567");
        addContact("Bob Tanaka", "555-987-6543");
        addContact("Carla Diaz", "+44 20 7946 0958");

        ActivityController<GhostActivityPager> controller =
                Robolectric.buildActivity(GhostActivityPager.class).setup();
        GhostActivityPager activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        settle();

        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("Page " + i + ": " + pager.getAdapter().getPageTitle(i));
        }
        ListView list = (ListView) activity.findViewById(R.id.activity_googlecards_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            System.out.println("Contact card: " + ((TextView) card.findViewById(R.id.txtName)).getText()
                    + "  " + ((TextView) card.findViewById(R.id.txtNumber)).getText());
        }

        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        System.setProperty("robolectric.screenshot.hwrdr.native", "true");
        PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        File png = new File("target/ghostapp.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    /** Lets the background contact load and the card animations finish. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }
}
