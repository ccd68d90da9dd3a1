/*
 * Robolectric tests for the ghost contacts list overlay that opens when the ghost head is tapped,
 * and for the dialer reached from it. Each test stores ghost contacts through the repository and
 * opens the list with openList, which starts the service only when the base class's service field
 * is still null. The tests then click views inside the overlay windows. They check adapter rows,
 * texts, the intents started on the application and the static open flags of the dialogs. Small
 * helpers wrap the repeated lookups; `click` also settles so that the window changes can take
 * place.
 */
package com.Zalvolio.GhostDialogs;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Zalvolio.Classes.GhostContactRepository;
import com.Zalvolio.GhostApp.GhostActivityPager;
import com.Zalvolio.GhostApp.GhostContacts;
import com.Zalvolio.GhostApp.R;
import com.Zalvolio.GhostTestBase;
import com.Zalvolio.Service.GhostService;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ghost contacts list overlay, its cards' buttons and the dialer, all
 * opened by tapping the ghost head.
 */
public class GhostListAndDialerTest extends GhostTestBase {

    /**
     * addGhostContact has already stored the contact, so it is stored a second time here so that
     * the repository receives the date and the unread flag.
     */
    private GhostContacts ghost(String name, String number, Date last, boolean unread) {
        GhostContacts c = addGhostContact(name, number);
        c.setLastMessageDate(last);
        c.setHasUnreadMessage(unread);
        GhostContactRepository.insertOrUpdate(app, c);
        return c;
    }

    /** The user taps the ghost head; the list overlay opens. */
    private View openList() {
        // The service is activated only once per test, so a later openList call in the same test
        // taps the head of the ghost that is already running.
        if (service == null) activateGhost();
        tap(window(R.id.mGhostHead).findViewById(R.id.mGhostHead));
        settle(1500);
        // The window method returns the newest overlay that holds this id, or null, so the
        // assertion also proves the list opened.
        View list = window(R.id.dialogLayout);
        assertNotNull("list overlay open", list);
        return list;
    }

    private static ListView cards(View list) {
        return (ListView) list.findViewById(R.id.activity_googlecards_listview);
    }

    private static View row(ListView lv, int position) {
        // Passing a null convertView makes the adapter build a fresh row, detached from the
        // ListView, so any position can be read even if it was never laid out.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void click(View win, int id) {
        // performClick returns true only when the view has a click listener, so this also checks
        // that the button is wired.
        assertTrue(win.findViewById(id).performClick());
        settle(1000);
    }

    @Test
    public void listShowsGhostContactsNewestFirstWithMessageInfo() {
        // Older is one day back (86 400 000 ms) and newer is one hour back (3 600 000 ms).
        Date older = new Date(System.currentTimeMillis() - 86400000L);
        Date newer = new Date(System.currentTimeMillis() - 3600000L);
        ghost("Alice", "5551111", older, false);
        ghost("Bob", "5552222", newer, true);
        // With no last-message date, Carl's row should read "Zero Messages" and sort after both
        // dated contacts.
        ghost("Carl", "5553333", null, false);
        GhostContacts notGhost = ghost("Dora", "5554444", newer, false);
        // Dora is stored again with the ghost flag cleared, so the list expects 3 rows, not 4.
        notGhost.setIsGhostContact(false);
        GhostContactRepository.insertOrUpdate(app, notGhost);

        ListView lv = cards(openList());
        assertEquals(3, lv.getAdapter().getCount());
        // Newest first: Bob (one hour ago) at 0, Alice (one day ago) at 1, Carl (no date) at 2.
        View bob = row(lv, 0), alice = row(lv, 1), carl = row(lv, 2);
        assertEquals("Bob", text(bob, R.id.txtName));
        assertEquals("5552222", text(bob, R.id.txtNumber));
        assertEquals("New Message", text(bob, R.id.txtMessageInfo));
        assertEquals("Alice", text(alice, R.id.txtName));
        // The expected text is built with the same pattern in the default time zone, so the test
        // passes wherever it runs.
        assertEquals("Last message on: " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(older),
                text(alice, R.id.txtMessageInfo));
        assertEquals("Carl", text(carl, R.id.txtName));
        assertEquals("Zero Messages", text(carl, R.id.txtMessageInfo));
    }

    @Test
    public void searchBoxFiltersByName() {
        ghost("Alice Moreau", "5551111", null, false);
        ghost("Bob Tanaka", "5552222", null, false);
        ghost("Malika", "5553333", null, false);
        View list = openList();
        click(list, R.id.drawer_search);
        EditText search = (EditText) list.findViewById(R.id.edt_search);
        assertEquals(View.VISIBLE, list.findViewById(R.id.action_bar_kai_search).getVisibility());

        // "ALI" matches "Alice Moreau" and also the "ali" inside "Malika", so the match is a
        // case-insensitive substring and not a prefix.
        search.setText("ALI");
        settle(500);
        ListView lv = cards(list);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Alice Moreau", text(row(lv, 0), R.id.txtName));
        assertEquals("Malika", text(row(lv, 1), R.id.txtName));

        search.setText("tanaka");
        settle(500);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Bob Tanaka", text(row(lv, 0), R.id.txtName));

        search.setText("qqq");
        settle(500);
        assertEquals(0, lv.getAdapter().getCount());
        // Clearing the box brings back all three contacts.
        search.setText("");
        settle(500);
        assertEquals(3, lv.getAdapter().getCount());
    }

    @Test
    public void settingsOpensMainScreenAndCloseOrEmptyStripCloseTheList() {
        ghost("Alice", "5551111", null, false);
        View list = openList();
        click(list, R.id.drawer_settings);
        // getNextStartedActivity takes the next intent that was started from the application
        // context.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GhostActivityPager.class.getName(), started.getComponent().getClassName());
        // Starting an activity from outside an activity requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(window(R.id.dialogLayout));
        assertFalse(DialogGhostContacts.getIsGhostContactsOpen());

        click(openList(), R.id.drawer_close);
        assertNull(window(R.id.dialogLayout));
        assertFalse(DialogGhostContacts.getIsGhostContactsOpen());

        // Tapping the empty strip outside the cards closes the list, the same as the close button.
        click(openList(), R.id.EmptyLayout);
        assertNull(window(R.id.dialogLayout));
        assertFalse(DialogGhostContacts.getIsGhostContactsOpen());
    }

    @Test
    public void refreshReplacesTheShownListAndCloseClosesIt() {
        ghost("Alice", "5551111", null, false);
        openList();
        GhostService.getGhostDialog().RefreshGhostList();
        settle(1000);
        int shown = 0;
        // The windows are counted instead of using window(), which only returns the newest one, so
        // a stacked second list would fail here.
        for (View w : windows()) if (w.findViewById(R.id.dialogLayout) != null) shown++;
        assertEquals(1, shown);
        click(window(R.id.dialogLayout), R.id.drawer_close);
        assertNull(window(R.id.dialogLayout));
    }

    /** The user expands a card by tapping it; its call and messages buttons show. */
    private static View expandCard(View list, int position) {
        ListView lv = cards(list);
        // getChildAt takes the real laid-out card, unlike row(), because the tap must reach a view
        // that is attached to the list.
        View card = lv.getChildAt(position);
        assertTrue(card.performClick());
        settle(800);
        View content = card.findViewById(R.id.activity_expandablelistitem_card_content);
        assertEquals(View.VISIBLE, content.getVisibility());
        return content;
    }

    @Test
    public void cardCallButtonCallsAndMessagesButtonOpensThatConversation() {
        // Alice's date is 1 000 000 ms after the epoch, far older than Bob's, so she is the second
        // card (index 1).
        ghost("Alice", "5551111", new Date(1000000L), false);
        ghost("Bob", "5552222", new Date(), false);
        View list = openList();
        assertEquals("Alice", text(cards(list).getChildAt(1), R.id.txtName));
        click(expandCard(list, 1), R.id.btn_ghost_call);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551111", call.getDataString());
        assertTrue((call.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Calling from a card also closes the list overlay.
        assertNull(window(R.id.dialogLayout));

        click(expandCard(openList(), 1), R.id.btn_ghost_messages);
        View convo = window(R.id.dialogConvo);
        assertNotNull(convo);
        assertEquals("Alice", text(convo, R.id.drawer_name));
        assertEquals("5551111", text(convo, R.id.drawer_number));
        assertTrue(DialogGhostConversation.getIsConversationOpen());
        assertNull(window(R.id.dialogLayout));
    }

    /**
     * One contact is stored before the list opens. The dial button then replaces the list with the
     * dialer window.
     */
    private View openDialer() {
        ghost("Alice", "5551111", null, false);
        click(openList(), R.id.drawer_dial);
        View dialer = window(R.id.dialog_dialer);
        assertNotNull(dialer);
        assertNull(window(R.id.dialogLayout));
        return dialer;
    }

    private static String number(View dialer) {
        return text(dialer, R.id.edt_dialog_number);
    }

    @Test
    public void dialerKeypadFormatsDeletesAndCalls() {
        View dialer = openDialer();
        // The keys 5,5,5,1,2,3,4 should show as "555-1234". After one delete the field reads
        // "555-123", and the call URI drops the dash: "tel:555123".
        int[] keys = {R.id.btn_five, R.id.btn_five, R.id.btn_five, R.id.btn_one, R.id.btn_two,
                R.id.btn_three, R.id.btn_four};
        // There is no settle between presses because the test reads the number field straight
        // after them.
        for (int key : keys) dialer.findViewById(key).performClick();
        assertEquals("555-1234", number(dialer));
        dialer.findViewById(R.id.btn_remove_number).performClick();
        assertEquals("555-123", number(dialer));
        click(dialer, R.id.btn_Call);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555123", call.getDataString());
        assertTrue((call.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(window(R.id.dialog_dialer));
        assertFalse(DialogGhostDialer.getIsGhostDiallerOpen());
    }

    @Test
    public void dialerZeroHeldGivesPlusShortGivesZero() {
        View dialer = openDialer();
        View zero = dialer.findViewById(R.id.btn_zero);
        // The zero is held for 300 ms and gives "+". Then the two 4s are pressed, and a short zero
        // press (0 ms hold) adds "0", which the field formats as "+44 0".
        touch(zero, 5, 5, 300, 5, 5);
        assertEquals("+", number(dialer));
        dialer.findViewById(R.id.btn_four).performClick();
        dialer.findViewById(R.id.btn_four).performClick();
        touch(zero, 5, 5, 0, 5, 5);
        assertEquals("+44 0", number(dialer));
    }

    @Test
    public void dialerBackReturnsToListAndCloseClosesIt() {
        View dialer = openDialer();
        // The back button closes the dialer and opens the list again, while close (below) closes
        // both.
        click(dialer, R.id.drawer_back);
        assertNull(window(R.id.dialog_dialer));
        assertFalse(DialogGhostDialer.getIsGhostDiallerOpen());
        View list = window(R.id.dialogLayout);
        assertNotNull(list);

        click(list, R.id.drawer_dial);
        click(window(R.id.dialog_dialer), R.id.drawer_close);
        assertNull(window(R.id.dialog_dialer));
        assertNull(window(R.id.dialogLayout));
        assertFalse(DialogGhostDialer.getIsGhostDiallerOpen());
    }
}
