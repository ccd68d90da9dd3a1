/*
 * Robolectric tests that feed incoming SMS into the app as a system SMS_RECEIVED broadcast built
 * from hand-made PDUs. They check what is stored, how the ghost head, the conversation lists and
 * the lock-screen cards react, and when the phone vibrates. Each test starts with one ghost
 * contact, Alice, and a SIM country of "us", so senders can be matched with or without the
 * dialling code 1. receiveSms and the helpers below it build the broadcast, and settle waits after
 * each one so the UI can catch up before the assertions.
 */
package com.Zalvolio.Broadcast;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Zalvolio.Classes.GhostContactRepository;
import com.Zalvolio.Classes.MessageDirection;
import com.Zalvolio.Classes.MessageRepository;
import com.Zalvolio.GhostApp.GhostContacts;
import com.Zalvolio.GhostApp.Message;
import com.Zalvolio.GhostApp.R;
import com.Zalvolio.GhostTestBase;
import com.Zalvolio.Service.GhostService;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Incoming SMS, lock-screen cards and buzz. */
public class SMSReceiverTest extends GhostTestBase {

    /**
     * Recreated before each test, so every test starts with a single ghost contact.
     */
    private GhostContacts alice;

    @Before
    public void ghostContactAndSim() {
        alice = addGhostContact("Alice Moreau", "(555) 123-4567");
        // The SIM country supplies the dialling code that lets "+15551234567" match the stored
        // "(555) 123-4567".
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
    }

    @Test
    public void smsFromGhostIsStoredAnnouncedAndRevealsHead() {
        GhostService ghost = activateGhost();
        // The head is hidden first, so the later assertion proves that the incoming SMS made it
        // visible again.
        ghost.HideGhost();
        settleLong(1000);
        View head = window(R.id.mGhostHead).findViewById(R.id.mGhostHead);
        assertEquals(View.GONE, head.getVisibility());

        // Two parts arrive in one broadcast and are stored as a single message with their text
        // joined, not as two messages.
        receiveSms("+15551234567", "Are you ", "there?");

        List<Message> thread = MessageRepository.getAllContactMessages(app, alice);
        assertEquals(1, thread.size());
        assertEquals("Are you there?", thread.get(0).getText());
        assertEquals(MessageDirection.Received.getDirectionCode(), (int) thread.get(0).getDirection());
        assertFalse(thread.get(0).getHasRead());
        GhostContacts stored = GhostContactRepository.getGhostContactWithId(app, alice.getId());
        assertTrue(stored.getHasUnreadMessage());
        assertNotNull(stored.getLastMessageDate());
        TextView bubble = (TextView) window(R.id.mGhostHead).findViewById(R.id.ghostNotification);
        // The notification bubble shows the contact name, a colon, then the joined text.
        assertEquals("Alice Moreau: Are you there?", bubble.getText().toString());
        assertEquals(View.VISIBLE, head.getVisibility());
    }

    @Test
    public void openConversationShowsTheSmsAsRead_openListRefreshes() {
        activateGhost();
        tap(window(R.id.mGhostHead).findViewById(R.id.mGhostHead));
        settleLong(1500);
        ListView list = (ListView) window(R.id.dialogLayout).findViewById(R.id.activity_googlecards_listview);
        // The card text changes from "Zero Messages" to "New Message" while the list is open, so
        // the list refreshes without being reopened.
        assertEquals("Zero Messages", cardInfo(list));
        receiveSms("5551234567", "First");
        assertEquals("New Message", cardInfo(list));

        list.getChildAt(0).findViewById(R.id.btn_ghost_messages).performClick();
        settleLong(1000);
        ListView conversation = (ListView) window(R.id.list_ghost_conversation).findViewById(R.id.list_ghost_conversation);
        assertEquals(1, conversation.getAdapter().getCount());
        // With the conversation open, the new SMS joins the list at once and is stored already
        // read, and the contact's unread flag stays cleared.
        receiveSms("5551234567", "Second");
        assertEquals(2, conversation.getAdapter().getCount());
        List<Message> thread = MessageRepository.getAllContactMessages(app, alice);
        assertEquals("Second", thread.get(1).getText());
        assertTrue(thread.get(1).getHasRead());
        assertFalse(GhostContactRepository.getGhostContactWithId(app, alice.getId()).getHasUnreadMessage());
    }

    @Test
    public void replyShowsInTheOpenNewConversation() {
        activateGhost();
        tap(window(R.id.mGhostHead).findViewById(R.id.mGhostHead));
        settleLong(1500);
        window(R.id.dialogLayout).findViewById(R.id.drawer_newmessage).performClick();
        settle(1000);
        // window is looked up by a view id inside the conversation overlay, which here is the
        // number field.
        View convo = window(R.id.edt_new_sms_PhoneNumber);
        ((EditText) convo.findViewById(R.id.edt_new_sms_PhoneNumber)).setText("5559999");
        ((EditText) convo.findViewById(R.id.edt_chat_textbox)).setText("Hi");
        convo.findViewById(R.id.btn_Send).performClick();
        settle(1000);
        // The reply comes from the number typed in the new conversation, so the open overlay shows
        // the sent message and the reply, two entries in total.
        receiveSms("5559999", "Hello back");
        assertEquals(2, ((ListView) convo.findViewById(R.id.list_ghost_conversation)).getAdapter().getCount());
    }

    @Test
    public void senderMatchesTheGhostInAnyNumberFormWithSimCountryCode() {
        GhostContacts bob = addGhostContact("Bob Tanaka", "555-999-8888");
        // Bob stays in the database but is no longer a ghost, so his number must not collect
        // messages.
        bob.setIsGhostContact(false);
        GhostContactRepository.insertOrUpdate(app, bob);
        activateGhost();
        receiveSms("5551234567", "one");
        receiveSms("15551234567", "two");
        receiveSms("+15551234567", "three");
        // Only the three forms of Alice's number count; Bob's message is not stored under him at
        // all.
        receiveSms("+15559998888", "not a ghost");
        List<Message> thread = MessageRepository.getAllContactMessages(app, alice);
        assertEquals(3, thread.size());
        assertEquals("three", thread.get(2).getText());
        assertEquals(0, MessageRepository.getAllContactMessages(app, bob).size());
    }

    @Test
    public void lockedScreenShowsCardsUntilTheLastIsSwipedAway() {
        launchMainScreen();
        ((CheckBoxPreference) settingsPage().findPreference("LockscreenMessage")).setChecked(true);
        activateGhost();
        lockScreen();
        receiveSms("5551234567", "Knock knock");
        receiveSms("5551234567", "Open up");
        ListView cards = (ListView) window(R.id.list_lockscreen).findViewById(R.id.list_lockscreen);
        assertEquals(2, cards.getAdapter().getCount());
        assertEquals("Knock knock", ((TextView) cards.getChildAt(0).findViewById(R.id.txtMessage)).getText().toString());

        // onDismiss is called as if the swipe had removed position 0; the remaining card moves up
        // to position 0.
        GhostService.getLockscreenDialog().onDismiss(cards, new int[]{0});
        settle(300);
        assertEquals(1, cards.getAdapter().getCount());
        assertEquals("Open up", ((TextView) cards.getChildAt(0).findViewById(R.id.txtMessage)).getText().toString());
        GhostService.getLockscreenDialog().onDismiss(cards, new int[]{0});
        // Dismissing the last card closes the lock-screen overlay entirely.
        assertNull(window(R.id.list_lockscreen));
    }

    @Test
    public void lockScreenSettingOffShowsNoCards() {
        activateGhost();
        lockScreen();
        receiveSms("5551234567", "Knock knock");
        assertEquals(1, MessageRepository.getAllContactMessages(app, alice).size());
        // With the setting left off, the message is still stored, but no card window opens.
        assertNull(window(R.id.list_lockscreen));
    }

    @Test
    public void buzzVibratesOnlyWithBuzzAlertsOn() {
        launchMainScreen();
        CheckBoxPreference buzzAlerts = (CheckBoxPreference) settingsPage().findPreference("BuzzAlerts");
        activateGhost();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        String buzz = app.getString(R.string.buzz);
        // The buzz word alone does not vibrate while BuzzAlerts is off.
        receiveSms("5551234567", buzz);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        buzzAlerts.setChecked(true);
        // Once BuzzAlerts is on, the buzz word anywhere in the text vibrates for 1000 ms.
        receiveSms("5551234567", "Hey " + buzz);
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
    }

    private void lockScreen() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Both keyguard flags are set so that either lock-screen check used by the app sees a
        // locked screen.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        shadowOf(keyguard).setKeyguardLocked(true);
    }

    private static String cardInfo(ListView list) {
        // The wait comes first, so the card reflects the latest broadcast before its text is read.
        settle(300);
        return ((TextView) list.getChildAt(0).findViewById(R.id.txtMessageInfo)).getText().toString();
    }

    /** The phone's radio hands an SMS, one PDU per part, to the app as the system broadcast. */
    private void receiveSms(String from, String... parts) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) pdus[i] = deliverPdu(from, parts[i]);
        intent.putExtra("pdus", pdus);
        // The format extra tells the platform to parse the PDUs as GSM rather than CDMA.
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        // The wait after sending lets the receiver and the overlays finish before the test checks
        // them.
        settle(300);
    }

    /** A GSM SMS-DELIVER PDU: no SMSC, sender in semi-octets, GSM 7-bit text (ASCII letters only). */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The '+' is dropped from the digits; the byte written after the digit count is the only
        // trace of it.
        String digits = from.replace("+", "");
        pdu.write(0x00);
        pdu.write(0x04);
        // The count is in digits, not bytes: "+15551234567" writes 11 and then 6 digit bytes.
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            // Digits are packed in swapped pairs, with an odd count padded by 0xF; "5559999"
            // becomes 0x55, 0x95, 0x99, 0xF9.
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.write(new byte[]{0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The length is in characters, since each character takes 7 bits.
        pdu.write(text.length());
        int bits = 0, acc = 0;
        for (int i = 0; i < text.length(); i++) {
            acc |= (text.charAt(i) & 0x7F) << bits;
            // Each character adds 7 bits to acc, and every full byte is written. For "Hi", 'H'
            // (0x48) waits with 7 bits, 'i' (0x69) lifts acc to 0x34C8, 0xC8 is written, and 0x34
            // is left with 6 bits.
            for (bits += 7; bits >= 8; bits -= 8, acc >>= 8) pdu.write(acc & 0xFF);
        }
        // Bits left over after the last character become one final byte, 0x34 in the "Hi" example.
        if (bits > 0) pdu.write(acc);
        return pdu.toByteArray();
    }
}
