/*
 * Adds three phone contacts, opens the contacts page and prints the page titles and each card's
 * name and number to standard output. It then renders the window into a bitmap with native
 * graphics at a fixed phone-sized configuration and writes it out as a PNG. It makes no
 * assertions, so its output is for looking at rather than checking.
 */
package com.Zalvolio;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.PixelCopy;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Zalvolio.GhostApp.GhostActivityPager;
import com.Zalvolio.GhostApp.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the phone's part only. It puts three contacts in the contacts stand-in, launches
 * the main screen as the launcher would, prints the page titles and the contact cards, and saves a
 * screenshot to target/ghostapp.png. Run it with: mvn -q test -Dtest=GhostAppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class GhostAppStart extends GhostTestBase {

    @Test
    public void start() throws Exception {
        addPhoneContact("Alice Moreau", "(555) 123-4567");
        addPhoneContact("Bob Tanaka", "555-987-6543");
        addPhoneContact("Carla Diaz", "+44 20 7946 0958");

        GhostActivityPager activity = launchMainScreen();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Page 1 is the contacts page; settle lets the cards load and lay out before the list's
        // children are read.
        pager.setCurrentItem(1);
        settle(2000);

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
        // The bitmap takes the root view's measured size, so layout must already have run.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        System.setProperty("robolectric.screenshot.hwrdr.native", "true");
        // PixelCopy delivers on the main looper, so the looper is idled before the bitmap is
        // compressed; the callback ignores the result code.
        PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        // A relative path, so the file lands under the working directory's target folder.
        File png = new File("target/ghostapp.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
