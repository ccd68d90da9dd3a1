/*
 * Tests the main screen's three-page pager, its toolbar menu, the contact cards on the second page
 * and the search box, using Robolectric. Helpers reach the toolbar by walking the decor view, read
 * card names from the card ListView's attached children, and check stored ghost contacts through
 * GhostContactRepository. Each UI action is followed by settle. Phone and ghost contacts are added
 * before launchMainScreen so the first load sees them. listRunning(true) with a fresh launch is
 * used to check that ticking and menu actions are refused, and slowPhone holds the background
 * contact load to check deferred behaviour.
 */
package com.Zalvolio.GhostApp;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Zalvolio.Classes.GhostContactRepository;
import com.Zalvolio.Fragments.PhoneContactList;
import com.Zalvolio.GhostTestBase;
import com.cengalabs.flatui.views.FlatCheckBox;
import com.google.android.gms.ads.AdView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main screen: its pages and menu, the contact cards and search. */
public class MainScreenTest extends GhostTestBase {


    /**
     * Settles after the page change, so work queued by it runs before the caller reads views or
     * the menu.
     */
    private GhostActivityPager swipeTo(int page) {
        ((ViewPager) mainScreen.get().findViewById(R.id.pager)).setCurrentItem(page);
        settle(1000);
        return mainScreen.get();
    }

    /** The action bar's options menu as the activity last built it. */
    private Menu menu() {
        // The options menu lives on a support Toolbar, so it is found by searching the window's
        // views instead of asking the activity.
        return findToolbar(mainScreen.get().getWindow().getDecorView()).getMenu();
    }

    /**
     * Depth-first search that returns the first Toolbar met, checking a view before its children,
     * or null if the tree holds none.
     */
    private static Toolbar findToolbar(View v) {
        if (v instanceof Toolbar) return (Toolbar) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Toolbar t = findToolbar(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    private ListView cards() {
        return (ListView) mainScreen.get().findViewById(R.id.activity_googlecards_listview);
    }

    /**
     * Reads only the child views attached to the ListView, so it lists the cards laid out on
     * screen in display order.
     */
    private List<String> cardNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cards().getChildCount(); i++) {
            names.add(((TextView) cards().getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        return names;
    }

    /**
     * Asserts the name is among the visible cards and returns that card; indexOf picks the first
     * if two cards share a name.
     */
    private View card(String name) {
        int i = cardNames().indexOf(name);
        assertTrue(name + " shown", i >= 0);
        return cards().getChildAt(i);
    }

    private FlatCheckBox checkbox(String name) {
        return (FlatCheckBox) card(name).findViewById(R.id.ghost_checkbox);
    }

    /**
     * True only when exactly one stored row matches name and number and that row is flagged as
     * ghost; no row or a duplicate gives false.
     */
    private boolean isGhost(String name, String number) {
        List<GhostContacts> rows = GhostContactRepository.getGhostContactByNameAndPhone(app, name, number);
        return rows.size() == 1 && rows.get(0).getIsGhostContact();
    }

    private void clickMenu(int id) {
        // Runs the item's action as a tap would, with no flags, then settles.
        menu().performIdentifierAction(id, 0);
        settle(500);
    }

    private void addPhoneContactWithPhoto(String name, String number, int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An empty bitmap of the given size, PNG-encoded, becomes the contact's photo, so the
        // avatar can later be compared by size, for example 7 by 5.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        values.put(Photo.PHOTO, png.toByteArray());
        // One insert on the phone content URI carries name, number and photo together.
        app.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    private Bitmap avatar(String name) {
        // Casts the avatar's drawable to BitmapDrawable, so the card must show a bitmap.
        return ((BitmapDrawable) ((ImageView) card(name).findViewById(R.id.avatar)).getDrawable()).getBitmap();
    }

    @Test
    public void threePagesAndTheMenuOnlyOnContacts() {
        GhostActivityPager activity = launchMainScreen();
        PagerAdapter pages = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        assertEquals(3, pages.getCount());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pages.getCount(); i++) titles.add(pages.getPageTitle(i).toString());
        assertEquals(Arrays.asList("SETTINGS", "CONTACTS", "ACKNOWLEDGEMENTS"), titles);
        int[] items = {R.id.action_search, R.id.action_checkAll, R.id.action_uncheckAll};
        // Visibility per page index: the three items show only on page 1, the contacts page, and
        // are hidden on pages 0 and 2.
        boolean[] expected = {false, true, false};
        for (int page = 0; page < 3; page++) {
            swipeTo(page);
            // The page number is the assert message, so a failure names its page.
            for (int id : items) assertEquals("page " + page, expected[page], menu().findItem(id).isVisible());
        }
    }

    @Test
    public void phoneContactsShowAsCardsWithPhoto() {
        addPhoneContactWithPhoto("Bob Tanaka", "555-987-6543", 7, 5);
        addPhoneContact("Alice Moreau", "(555) 123-4567");
        GhostActivityPager activity = launchMainScreen();
        swipeTo(1);
        // Cards come out sorted by name even though the contact with a photo was inserted first.
        assertEquals(Arrays.asList("Alice Moreau", "Bob Tanaka"), cardNames());
        assertEquals("555-987-6543", ((TextView) card("Bob Tanaka").findViewById(R.id.txtNumber)).getText().toString());
        // The avatar keeps the 7 by 5 size of the stored photo.
        assertEquals(7, avatar("Bob Tanaka").getWidth());
        assertEquals(5, avatar("Bob Tanaka").getHeight());
        // A contact with no photo is expected to show the launcher icon, compared by width.
        Bitmap fallback = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_launcher);
        assertEquals(fallback.getWidth(), avatar("Alice Moreau").getWidth());
        // Once loading is done the progress bar is gone and the ad view is part of the layout.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void tickingACardStoresAGhostContactAndServiceLocksThem() {
        addPhoneContact("Alice Moreau", "5551111");
        addPhoneContact("Bob Tanaka", "5552222");
        // The second contact is also stored as a ghost, so its box starts ticked while the first
        // one's does not.
        addGhostContact("Bob Tanaka", "5552222");
        launchMainScreen();
        swipeTo(1);
        assertFalse(checkbox("Alice Moreau").isChecked());
        assertTrue(checkbox("Bob Tanaka").isChecked());

        // Ticking stores a ghost row for the first contact; unticking it and the second clears
        // both flags but keeps both rows, giving two stored rows.
        checkbox("Alice Moreau").performClick();
        settle(300);
        assertTrue(isGhost("Alice Moreau", "5551111"));
        checkbox("Alice Moreau").performClick();
        checkbox("Bob Tanaka").performClick();
        settle(300);
        assertFalse(isGhost("Alice Moreau", "5551111"));
        assertFalse(isGhost("Bob Tanaka", "5552222"));
        assertEquals(2, GhostContactRepository.getAllGhostContacts(app).size());

        // The user comes back to the main screen while the service runs.
        listRunning(true);
        // A fresh launch while the service counts as running is expected to disable every
        // checkbox.
        launchMainScreen();
        swipeTo(1);
        assertFalse(checkbox("Alice Moreau").isEnabled());
        assertFalse(checkbox("Bob Tanaka").isEnabled());
    }

    @Test
    public void searchBoxFiltersCardsByName() {
        addPhoneContact("Alice Moreau", "5551111");
        addPhoneContact("Bob Tanaka", "5552222");
        addPhoneContact("Dana Cruz", "5553333");
        launchMainScreen();
        swipeTo(1);
        SearchView search = (SearchView) MenuItemCompat.getActionView(menu().findItem(R.id.action_search));
        // The query AN matches inside the second and third names regardless of case but not the
        // first, so two cards remain.
        search.setQuery("AN", false);
        settle(1000);
        assertEquals(Arrays.asList("Bob Tanaka", "Dana Cruz"), cardNames());
        // A query that matches no name leaves no cards; an empty query restores the full sorted
        // list.
        search.setQuery("qwxz", false);
        settle(1000);
        assertTrue(cardNames().isEmpty());
        search.setQuery("", false);
        settle(1000);
        assertEquals(Arrays.asList("Alice Moreau", "Bob Tanaka", "Dana Cruz"), cardNames());
    }

    @Test
    public void menuChecksAndUnchecksAllContacts() {
        addPhoneContact("Alice Moreau", "5551111");
        addPhoneContact("Bob Tanaka", "5552222");
        launchMainScreen();
        swipeTo(1);
        // Check all flags every phone contact as ghost, ticks the cards and shows the add-all
        // crouton.
        clickMenu(R.id.action_checkAll);
        assertTrue(isGhost("Alice Moreau", "5551111") && isGhost("Bob Tanaka", "5552222"));
        assertTrue(checkbox("Alice Moreau").isChecked());
        assertTrue(shown(R.string.crouton_info_addall_contact));

        clickMenu(R.id.action_uncheckAll);
        // After uncheck all, checkAnyActiveGhostContacts with true must return false and the boxes
        // are unticked.
        assertFalse(GhostContactRepository.checkAnyActiveGhostContacts(app, true));
        assertFalse(checkbox("Bob Tanaka").isChecked());
        assertTrue(shown(R.string.crouton_info_cleared_contact));
    }

    @Test
    public void checkAllFlagsExactlyThePhoneContactsReusingRows() {
        addPhoneContact("Alice Moreau", "5551111");
        // The first contact already has a stored row with its flag cleared, and a ghost row exists
        // for a number the phone does not hold.
        GhostContacts alice = addGhostContact("Alice Moreau", "5551111");
        alice.setIsGhostContact(false);
        GhostContactRepository.insertOrUpdate(app, alice);
        addGhostContact("Zed Gone", "5559999");
        launchMainScreen();
        swipeTo(1);
        clickMenu(R.id.action_checkAll);
        assertTrue(isGhost("Alice Moreau", "5551111"));
        // Check all sets the flag on the existing row, keeping its id, instead of inserting
        // another, and leaves the row absent from the phone unflagged.
        assertEquals(alice.getId(), GhostContactRepository.getGhostContactByNameAndPhone(app, "Alice Moreau", "5551111").get(0).getId());
        assertFalse(isGhost("Zed Gone", "5559999"));
    }

    @Test
    public void menuRefusedWhileServiceRuns() {
        addPhoneContact("Alice Moreau", "5551111");
        addGhostContact("Bob Tanaka", "5552222");
        launchMainScreen();
        swipeTo(1);
        // listRunning(true) after launch, without a relaunch, is enough for both menu actions to
        // be refused with the same crouton.
        listRunning(true);
        clickMenu(R.id.action_uncheckAll);
        assertTrue(shown(R.string.crouton_alert_disable_select));
        // Croutons from the first refusal are cancelled before the second action is tried.
        Crouton.cancelAllCroutons();
        clickMenu(R.id.action_checkAll);
        assertTrue(shown(R.string.crouton_alert_disable_select));
        // The stored ghost stays flagged and no row is added for the phone contact.
        assertTrue(isGhost("Bob Tanaka", "5552222"));
        assertEquals(1, GhostContactRepository.getAllGhostContacts(app).size());
    }

    @Test
    public void checkAllBeforeContactsLoadAsksToWaitAndKeepsTheGhosts() {
        addPhoneContact("Alice Moreau", "5551111");
        addGhostContact("Bob Tanaka", "5552222");
        slowPhone(); // the background load has not run yet
        launchMainScreen();
        swipeTo(1);
        // Check all while the load is held shows the please-wait crouton and leaves the stored
        // rows as they were.
        clickMenu(R.id.action_checkAll);
        assertTrue(shown(R.string.crouton_info_please_wait));
        assertTrue(isGhost("Bob Tanaka", "5552222"));
        assertEquals(1, GhostContactRepository.getAllGhostContacts(app).size());
    }

    @Test
    public void leavingWhileTheContactsLoadStillLoadsThem() {
        addPhoneContact("Bob Tanaka", "5552222");
        List<Runnable> slowPhone = slowPhone();
        launchMainScreen();
        // The activity is paused, stopped and destroyed before the held load tasks are run by
        // hand.
        mainScreen.pause().stop().destroy();
        for (Runnable task : slowPhone) task.run();
        settle(300);
        // The result is read through PhoneContactList's static getter, since the screen that
        // started the load is gone.
        assertEquals("Bob Tanaka", PhoneContactList.getPhoneContacts().get(0).Name);
    }
}
