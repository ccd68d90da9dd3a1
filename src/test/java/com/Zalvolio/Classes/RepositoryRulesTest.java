/*
 * Tests for the behaviour of MessageRepository and GhostContactRepository that the overlays and
 * the SMS receiver depend on: thread filtering and order, read marking, name-and-number lookup,
 * active-ghost counting and disabling, and the overlay contact order. Each test stores rows
 * through the repositories, then clears the DaoSession cache so that reads come from the database
 * rather than from objects still held in memory.
 */
package com.Zalvolio.Classes;

import com.Zalvolio.GhostApp.GhostApplication;
import com.Zalvolio.GhostApp.GhostContacts;
import com.Zalvolio.GhostApp.Message;
import com.Zalvolio.GhostTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the overlays and SMSReceiver rest on, through the repositories as the app calls them.
 */
public class RepositoryRulesTest extends GhostTestBase {

    /**
     * Every stored message starts unread, with its DateCreated set from the given millisecond
     * time.
     */
    private Message store(GhostContacts contact, String text, long time, MessageDirection direction) {
        Message message = new Message();
        message.setGhostContactId(contact.getId());
        message.setText(text);
        message.setDirection(direction.getDirectionCode());
        message.setType(MessageType.SMS.getMessageCode());
        message.setDateCreated(new Date(time));
        message.setHasRead(false);
        MessageRepository.insertOrUpdate(app, message);
        return message;
    }

    /** What the database holds, not what the session still caches. */
    private void forgetCache() {
        ((GhostApplication) app).getDaoSession().clear();
    }

    private static List<String> texts(List<Message> messages) {
        List<String> texts = new ArrayList<String>();
        for (Message m : messages) texts.add(m.getText());
        return texts;
    }

    @Test
    public void aThreadHoldsOnlyItsContactsMessagesOldestFirstAndOpeningMarksThemRead() {
        GhostContacts alice = addGhostContact("Alice", "5551234");
        GhostContacts bob = addGhostContact("Bob", "5559876");
        // Alice's messages are stored out of time order, with one of Bob's in between, so the read
        // proves both the filtering and the sort by DateCreated.
        store(alice, "second", 2000, MessageDirection.Sent);
        store(bob, "for bob", 1500, MessageDirection.Received);
        store(alice, "third", 3000, MessageDirection.Received);
        store(alice, "first", 1000, MessageDirection.Received);
        forgetCache();

        List<Message> thread = MessageRepository.getAllContactMessages(app, alice);
        // The overlays cast the list to ArrayList, so a different List type would fail there with
        // ClassCastException.
        assertTrue(thread instanceof ArrayList); // the overlays cast it
        assertEquals(Arrays.asList("first", "second", "third"), texts(thread));

        // Only Alice's thread is marked read; Bob's message must stay unread.
        MessageRepository.setAllContactMessageRead(app, alice);
        forgetCache();
        for (Message m : MessageRepository.getAllContactMessages(app, alice)) {
            assertTrue(m.getText(), m.getHasRead());
        }
        assertFalse(MessageRepository.getAllContactMessages(app, bob).get(0).getHasRead());
    }

    @Test
    public void aContactIsFoundOnlyWhenNameAndNumberBothMatch() {
        addGhostContact("Alice", "5551234");
        addGhostContact("Bob", "5559876");

        List<GhostContacts> found = GhostContactRepository.getGhostContactByNameAndPhone(app, "Alice", "5551234");
        assertEquals(1, found.size());
        assertEquals("Alice", found.get(0).getFullName());
        // A number that belongs to another contact finds nothing, so both fields must match the
        // same row.
        assertTrue(GhostContactRepository.getGhostContactByNameAndPhone(app, "Alice", "5559876").isEmpty());
        assertTrue(GhostContactRepository.getGhostContactByNameAndPhone(app, "Bob", "5551234").isEmpty());
    }

    @Test
    public void onlyActiveGhostsCountAndDisablingClearsEveryFlag() {
        // With no contacts at all, the check is false.
        assertFalse(GhostContactRepository.checkAnyActiveGhostContacts(app, true));
        addGhostContact("Alice", "5551234");
        addGhostContact("Bob", "5559876");
        GhostContacts carla = addGhostContact("Carla", "5550000");
        // Carla stays stored but is marked as not a ghost, so the true filter leaves her out and
        // the false filter returns only her.
        carla.setIsGhostContact(false);
        GhostContactRepository.insertOrUpdate(app, carla);
        forgetCache();

        assertTrue(GhostContactRepository.checkAnyActiveGhostContacts(app, true));
        assertEquals(2, GhostContactRepository.getActiveGhostContacts(app, true).size());
        assertEquals("Carla", GhostContactRepository.getActiveGhostContacts(app, false).get(0).getFullName());

        // After disabling, all three contacts fall under the false filter and none is active,
        // while the total count stays at 3, so disabling clears the flag and deletes nothing.
        assertTrue(GhostContactRepository.disableActiveGhost(app));
        forgetCache();
        assertFalse(GhostContactRepository.checkAnyActiveGhostContacts(app, true));
        assertEquals(3, GhostContactRepository.getActiveGhostContacts(app, false).size());
        assertEquals(3, GhostContactRepository.getAllGhostContacts(app).size());
    }

    @Test
    public void theOverlayListHoldsGhostsOnlyNewestMessageFirst() {
        GhostContacts older = addGhostContact("Older", "5551111");
        older.setLastMessageDate(new Date(1000));
        GhostContactRepository.insertOrUpdate(app, older);
        GhostContacts newer = addGhostContact("Newer", "5552222");
        newer.setLastMessageDate(new Date(5000));
        GhostContactRepository.insertOrUpdate(app, newer);
        GhostContacts unticked = addGhostContact("Unticked", "5553333");
        unticked.setIsGhostContact(false);
        // Unticked has the newest date, 9000, but is still left out, so filtering by ghost status
        // comes before ordering.
        unticked.setLastMessageDate(new Date(9000));
        GhostContactRepository.insertOrUpdate(app, unticked);
        forgetCache();

        List<GhostContacts> list = GhostContactRepository.getGhostContactsByLastMessageDESC(app);
        assertTrue(list instanceof ArrayList); // the contacts overlay casts it
        assertEquals(2, list.size());
        // Newer (5000) comes before Older (1000), so the list is ordered by last message date,
        // newest first.
        assertEquals("Newer", list.get(0).getFullName());
        assertEquals("Older", list.get(1).getFullName());
    }
}
