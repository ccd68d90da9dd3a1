/*
 * Tests the overlay windows the ghost service shows: the contact list opened from the ghost head,
 * a conversation with one contact, the new conversation window and the emoticon grid. Before each
 * test one ghost contact is stored and the SmsManager shadow's records are cleared. Helpers tap
 * through head, card and messages button and find each window by one of its view ids with
 * window(). Sends are checked on the SmsManager shadow, in MessageRepository and in the
 * conversation list's adapter rows. Emoticon checks require one ImageSpan exactly covering each
 * symbol. slowPhone holds the thread load so a send can happen before it.
 */
package com.Zalvolio.GhostDialogs;

import android.content.Intent;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.Zalvolio.Classes.Common;
import com.Zalvolio.Classes.GhostContactRepository;
import com.Zalvolio.Classes.MessageDirection;
import com.Zalvolio.Classes.MessageRepository;
import com.Zalvolio.Classes.MessageType;
import com.Zalvolio.GhostApp.GhostContacts;
import com.Zalvolio.GhostApp.Message;
import com.Zalvolio.GhostApp.R;
import com.Zalvolio.GhostTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The conversation overlay, the new conversation overlay and emoticons, opened
 * from the list that a tap on the ghost head shows.
 */
public class ConversationTest extends GhostTestBase {

    /**
     * Shadow of the default SmsManager; cleared in setup so the last-sent checks see only this
     * test's messages.
     */
    private ShadowSmsManager sms;
    /**
     * The one ghost contact each test starts with; its id links the received messages.
     */
    private GhostContacts alice;

    @Before
    public void setUpThread() {
        sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        sms.clearLastSentMultipartTextMessageParams();
        alice = addGhostContact("Alice", "5551111");
    }

    /**
     * Stores an unread received SMS dated minutesAgo before now, so 120 gives two hours back; the
     * first test inserts 120 then 60 and expects that order.
     */
    private void received(String text, long minutesAgo) {
        MessageRepository.insertOrUpdate(app, new Message(null, text, MessageType.SMS.getMessageCode(),
                MessageDirection.Received.getDirectionCode(), false,
                new Date(System.currentTimeMillis() - minutesAgo * 60000L), alice.getId()));
    }

    /** Tap the ghost head: the list opens. */
    private View openList() {
        // The service is activated only when none exists yet; later calls reuse it.
        if (service == null) activateGhost();
        tap(window(R.id.mGhostHead).findViewById(R.id.mGhostHead));
        settle(1500);
        return window(R.id.dialogLayout);
    }

    /** Tap the head, tap Alice's card, tap its messages button. */
    private View openConversation() {
        // Takes the first card of the list, which is the contact stored in setup unless a test
        // stores more.
        View card = ((ListView) openList().findViewById(R.id.activity_googlecards_listview)).getChildAt(0);
        card.performClick();
        settle(800);
        click(card, R.id.btn_ghost_messages);
        assertNotNull("conversation open", window(R.id.drawer_name));
        return window(R.id.drawer_name);
    }

    private View openNewConversation() {
        click(openList(), R.id.drawer_newmessage);
        assertNotNull("new conversation open", window(R.id.edt_new_sms_PhoneNumber));
        return window(R.id.edt_new_sms_PhoneNumber);
    }

    private static void click(View win, int id) {
        // performClick returns true only when a listener is set, so a button without one fails
        // here.
        assertTrue(win.findViewById(id).performClick());
        settle(1000);
    }

    private static void send(View convo, String text) {
        box(convo, R.id.edt_chat_textbox).setText(text);
        click(convo, R.id.btn_Send);
    }

    private static EditText box(View convo, int id) {
        return (EditText) convo.findViewById(id);
    }

    private static CharSequence rowText(View convo, int position) {
        ListView lv = (ListView) convo.findViewById(R.id.list_ghost_conversation);
        // A fresh row view is built from the adapter for the position, so rows not laid out can
        // still be read; the text is returned with its spans.
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.txtMessage)).getText();
    }

    private static int rows(View convo) {
        return ((ListView) convo.findViewById(R.id.list_ghost_conversation)).getAdapter().getCount();
    }

    private String sent() {
        // Formatted as address:text, for example 5551111:Hello Alice, so a single compare checks
        // both.
        return sms.getLastSentTextMessageParams().getDestinationAddress() + ":"
                + sms.getLastSentTextMessageParams().getText();
    }

    private CharSequence bubble() {
        // Text of the ghost head's notification bubble window.
        return ((TextView) window(R.id.ghostNotification).findViewById(R.id.ghostNotification)).getText();
    }

    @Test
    public void openingShowsTheThreadInOrderAndMarksItRead() {
        received("first", 120);
        received("second", 60);
        // The contact is flagged unread so the test can see opening clear it.
        alice.setHasUnreadMessage(true);
        GhostContactRepository.insertOrUpdate(app, alice);

        View convo = openConversation();
        assertEquals(2, rows(convo));
        assertEquals("first", rowText(convo, 0).toString());
        assertEquals("second", rowText(convo, 1).toString());
        // Every stored message must be marked read and the contact's unread flag cleared.
        for (Message m : MessageRepository.getAllContactMessages(app, alice)) assertTrue(m.getHasRead());
        assertFalse(GhostContactRepository.getGhostContactWithId(app, alice.getId()).getHasUnreadMessage());
    }

    @Test
    public void sendGoesAsOneSmsOrMultipartAndIsStoredAndShown() {
        View convo = openConversation();
        send(convo, "Hello Alice");
        assertEquals("5551111:Hello Alice", sent());
        // A short text goes through the single-part call, so no multipart record exists.
        assertNull(sms.getLastSentMultipartTextMessageParams());
        List<Message> stored = MessageRepository.getAllContactMessages(app, alice);
        assertEquals(1, stored.size());
        assertEquals(MessageDirection.Sent.getDirectionCode(), (int) stored.get(0).getDirection());
        assertEquals(1, rows(convo));
        assertEquals("Hello Alice", rowText(convo, 0).toString());
        // The box is emptied after a successful send.
        assertEquals("", box(convo, R.id.edt_chat_textbox).getText().toString());

        StringBuilder longText = new StringBuilder();
        while (longText.length() <= 160) longText.append("long text ");
        sms.clearLastSentTextMessageParams();
        send(convo, longText.toString());
        ShadowSmsManager.TextMultipartParams multi = sms.getLastSentMultipartTextMessageParams();
        assertEquals("5551111", multi.getDestinationAddress());
        assertTrue(multi.getParts().size() > 1);
        // Joining the parts must give back the text unchanged, so the split loses no characters.
        assertEquals(longText.toString(), String.join("", multi.getParts()));
        assertNull(sms.getLastSentTextMessageParams());
        assertEquals(2, MessageRepository.getAllContactMessages(app, alice).size());

        // 90 letters outside the GSM alphabet need two parts of at most 70.
        sms.clearLastSentMultipartTextMessageParams();
        send(convo, CYRILLIC_90);
        assertEquals(2, sms.getLastSentMultipartTextMessageParams().getParts().size());
    }

    /**
     * 45 copies of one letter followed by a space, 90 characters in all.
     */
    private static final String CYRILLIC_90 = "\u0436 ".repeat(45);

    @Test
    public void sendBeforeTheThreadHasLoadedIsShownOnceItLoads() {
        View card = ((ListView) openList().findViewById(R.id.activity_googlecards_listview)).getChildAt(0);
        card.performClick();
        settle(800);
        // Held before the messages button is tapped, so the send runs while the thread load is
        // still queued; running the tasks afterwards must keep the sent message as row 0.
        List<Runnable> slowPhone = slowPhone(); // the thread is not read before the user sends
        card.findViewById(R.id.btn_ghost_messages).performClick();
        send(window(R.id.drawer_name), "Early bird");
        for (Runnable task : slowPhone) task.run();
        settle(500);
        assertEquals("Early bird", rowText(window(R.id.drawer_name), 0).toString());
    }

    @Test
    public void swearWordGetsTheGhostsReplyAndPoliteTextDoesNot() {
        View convo = openConversation();
        String reply = app.getString(R.string.SwearReponse);
        // A polite text leaves the bubble without the swear reply; a text with the word in
        // capitals is expected to bring it up.
        send(convo, "Hello Zoe, see you at noon");
        assertFalse(reply.equals(bubble().toString()));
        send(convo, "what a MORON");
        assertEquals(reply, bubble().toString());
    }

    @Test
    public void emptyTextGivesToastAndSendsNothing() {
        View convo = openConversation();
        send(convo, "");
        // Empty text shows the no-text toast and neither sends nor stores anything.
        assertEquals(app.getString(R.string.crouton_no_text), ShadowToast.getTextOfLatestToast());
        assertNull(sms.getLastSentTextMessageParams());
        assertEquals(0, MessageRepository.getAllContactMessages(app, alice).size());
    }

    @Test
    public void buzzAppendsBuzzTextAndCallIconCalls() {
        View convo = openConversation();
        box(convo, R.id.edt_chat_textbox).setText("Wake up");
        click(convo, R.id.btn_Buzz);
        // Buzz appends a space and the buzz string to the text already in the box.
        assertEquals("Wake up " + app.getString(R.string.buzz), box(convo, R.id.edt_chat_textbox).getText().toString());

        click(convo, R.id.drawer_call);
        Intent call = shadowOf(app).getNextStartedActivity();
        // The call uses ACTION_CALL with a tel URI of the contact's number and also closes the
        // conversation.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551111", call.getDataString());
        assertNull(window(R.id.drawer_name));
        assertFalse(DialogGhostConversation.getIsConversationOpen());
    }

    @Test
    public void backReturnsToTheListAndCloseClosesTheConversation() {
        // Back closes the conversation but keeps the list; the list is then closed so the next
        // open starts from the head again.
        click(openConversation(), R.id.drawer_back);
        assertNull(window(R.id.drawer_name));
        assertNotNull(window(R.id.dialogLayout));
        click(window(R.id.dialogLayout), R.id.drawer_close);

        // Close from the conversation removes both the conversation and the list.
        click(openConversation(), R.id.drawer_close);
        assertNull(window(R.id.drawer_name));
        assertNull(window(R.id.dialogLayout));
        assertFalse(DialogGhostConversation.getIsConversationOpen());
    }

    private List<GhostContacts> dashContacts() {
        // A contact started from the new conversation window is stored under the name - with the
        // typed number.
        return GhostContactRepository.getGhostContactByNameAndPhone(app, "-", "5559999");
    }

    @Test
    public void newConversationFirstSendStoresADashContactAndStartsTheThread() {
        View convo = openNewConversation();
        box(convo, R.id.edt_new_sms_PhoneNumber).setText("5559999");
        send(convo, "Hi stranger");
        // The first send stores one such contact, flagged as ghost, and locks the number field.
        assertEquals("5559999:Hi stranger", sent());
        assertEquals(1, dashContacts().size());
        assertTrue(dashContacts().get(0).getIsGhostContact());
        assertFalse(box(convo, R.id.edt_new_sms_PhoneNumber).isEnabled());

        // A second send reuses that contact instead of storing another, and both messages are in
        // its thread in send order.
        send(convo, "still there?");
        assertEquals(1, dashContacts().size());
        List<Message> thread = MessageRepository.getAllContactMessages(app, dashContacts().get(0));
        assertEquals(2, thread.size());
        assertEquals("Hi stranger", thread.get(0).getText());
        assertEquals(2, rows(convo));
        assertEquals("still there?", rowText(convo, 1).toString());

        // The same 90-character text is split into two parts here as well.
        send(convo, CYRILLIC_90);
        assertEquals(2, sms.getLastSentMultipartTextMessageParams().getParts().size());
    }

    @Test
    public void newConversationCallsTheTypedNumber() {
        View convo = openNewConversation();
        box(convo, R.id.edt_new_sms_PhoneNumber).setText("5559999");
        click(convo, R.id.drawer_call);
        assertEquals("tel:5559999", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void newConversationNeedsANumberAndAText() {
        View convo = openNewConversation();
        // Without a number the send is refused with its own toast; with a number but empty text
        // the no-text toast shows, and nothing is sent or stored.
        send(convo, "Hi");
        assertEquals(app.getString(R.string.toast_message_no_phonenumber), ShadowToast.getTextOfLatestToast());
        box(convo, R.id.edt_new_sms_PhoneNumber).setText("5559999");
        send(convo, "");
        assertEquals(app.getString(R.string.crouton_no_text), ShadowToast.getTextOfLatestToast());
        assertNull(sms.getLastSentTextMessageParams());
        assertTrue(dashContacts().isEmpty());
    }

    @Test
    public void closingTheNewConversationUnGhostsItsContact() {
        View convo = openNewConversation();
        box(convo, R.id.edt_new_sms_PhoneNumber).setText("5559999");
        send(convo, "Hi");
        // Closing after a send clears the ghost flag of the dash contact while the contact from
        // setup keeps its flag.
        click(convo, R.id.drawer_close);
        assertNull(window(R.id.edt_new_sms_PhoneNumber));
        assertFalse(DialogGhostNewConversation.getIsNewConversationOpen());
        assertFalse(dashContacts().get(0).getIsGhostContact());
        assertTrue(GhostContactRepository.getGhostContactWithId(app, alice.getId()).getIsGhostContact());
    }

    @Test
    public void emoticonGridPutsItsSymbolIntoTheOpenChatBox() {
        View convo = openConversation();
        EditText box = box(convo, R.id.edt_chat_textbox);
        box.setText("Hi");
        click(convo, R.id.btn_Emoticon);
        GridView grid = (GridView) window(R.id.emoticons_grid).findViewById(R.id.emoticons_grid);
        // Item 0's view is built from the adapter to read its symbol, then clicked with position
        // and id 0.
        View item = grid.getAdapter().getView(0, null, grid);
        String symbol = ((TextView) item.findViewById(R.id.item_text)).getText().toString();
        grid.performItemClick(item, 0, 0);
        settle(1000);
        // The symbol goes after the existing text followed by a space, is shown as an image, and
        // the grid window closes.
        assertEquals("Hi" + symbol + " ", box.getText().toString());
        assertImage(box.getText(), symbol);
        assertNull(window(R.id.emoticons_grid));
    }

    @Test
    public void symbolsShowAsImagesInMessagesAndInTheGhostBubble() {
        // Both :D and ;) are expected to show as images inside the row text.
        received("Nice :D see you ;)", 5);
        View convo = openConversation();
        CharSequence row = rowText(convo, 0);
        assertEquals("Nice :D see you ;)", row.toString());
        assertImage(row, ":D");
        assertImage(row, ";)");

        // The service greets with a hello message that holds a symbol.
        for (String symbol : Common.initEmoticons().keySet()) {
            if (bubble().toString().contains(symbol)) assertImage(bubble(), symbol);
        }
        // The bubble must hold exactly one image span in total.
        assertEquals(1, ((Spanned) bubble()).getSpans(0, bubble().length(), ImageSpan.class).length);
    }

    private static void assertImage(CharSequence text, String symbol) {
        assertTrue(text instanceof Spanned);
        Spanned spanned = (Spanned) text;
        // Checks the first occurrence only: exactly one ImageSpan must overlap it and its bounds
        // must match the symbol, so :D at index 5 needs a span from 5 to 7.
        int start = text.toString().indexOf(symbol);
        ImageSpan[] spans = spanned.getSpans(start, start + symbol.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(start, spanned.getSpanStart(spans[0]));
        assertEquals(start + symbol.length(), spanned.getSpanEnd(spans[0]));
    }
}
