/*
 * Shows an overlay window, from the service's window manager, in which the user types a phone
 * number and sends SMS texts to it. InitConversationWindow inflates and themes the layout, wires
 * the action bar, option row, chat box and send button, then adds the root view with full-screen
 * TYPE_PHONE parameters and fades it in. The first successful send locks the number field, stores
 * a new ghost contact, records the number in PhoneNumber and starts LoadMessages, which builds the
 * list adapter once the messages are read. Each send stores the message, reloads the contact's
 * messages and refreshes the list through UpdateConversation. Views, adapter and contact are held
 * in static fields so the static helpers can reach them, and CloseDialog fades the window out,
 * clears the contact's ghost flag, marks its messages read and removes the view.
 */
package com.Zalvolio.GhostDialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.telephony.gsm.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Zalvolio.Adapters.ConversationAdapter;
import com.Zalvolio.Classes.Common;
import com.Zalvolio.Classes.GhostContactRepository;
import com.Zalvolio.Classes.MessageDirection;
import com.Zalvolio.Classes.MessageRepository;
import com.Zalvolio.Classes.MessageType;
import com.Zalvolio.GhostApp.GhostContacts;
import com.Zalvolio.GhostApp.Message;
import com.Zalvolio.GhostApp.R;
import com.Zalvolio.Service.GhostService;
import com.cengalabs.flatui.FlatUI;
import com.cengalabs.flatui.views.FlatButton;
import com.cengalabs.flatui.views.FlatEditText;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;
import java.util.Date;

/**
 * Many fields are static, so the static helpers always act on the views of the most recent
 * InitConversationWindow call; a second call replaces those references.
 */
public class DialogGhostNewConversation extends BaseGhostDialog {

    private FlatEditText edtNumber;
    private ImageView pAvatar;
    private LinearLayout EmptyLayout;
    private LinearLayout pConvoOption;
    private ImageView btnExpand;
    /**
     * Filled both by the send handler and by LoadMessages on its background thread.
     */
    private ArrayList<Message> messages = null;
    /**
     * Null until InitConversationWindow runs; getRootLayout returns it and the close and back
     * handlers pass it to CloseDialog for removal.
     */
    public  static  LinearLayout pDialogConvoRoot;
    /**
     * Stays null until LoadMessages finishes after a first send; UpdateConversation and the scroll
     * step check it before use.
     */
    private static ConversationAdapter mConversationAdapter = null;
    /**
     * Created on the first send from a window and kept after the window closes; CloseDialog and
     * LoadMessages read this same reference.
     */
    private static GhostContacts contact = null;
    private LinearLayout pDialogLayout;
    private static FlatEditText edtChatbox;
    private static ListView lstViewConversation;
    private FlatButton btnSend;
    /**
     * Set true when the window is built and reset only after the close animation has removed the
     * view.
     */
    protected static boolean isDialogNewConversationOpen = false;
    /**
     * Empty until the first send; getCurrentNumber exposes it and LoadMessages passes it to the
     * adapter.
     */
    private static String PhoneNumber = "";
    private WindowManager.LayoutParams dialogParams;
    /**
     * Delay in milliseconds before the list rows start their swing-in animation.
     */
    private final int INITIAL_DELAY_MILLIS = 500;
    /**
     * Loaded once in the constructor; each entry is matched case-insensitively as a substring of a
     * sent text.
     */
    private String[] mSwearArray;

    /**
     * Only loads resources and hands the layout to the base class; nothing is shown until
     * InitConversationWindow is called.
     */
    public DialogGhostNewConversation( final Context mContext, final String dialogTheme,
                                      final int screenWidth, final int screenHeight,
                                      int GhostWidth, int GhostHeight)  {
        super(mContext, R.layout.dialog_ghost_new_conversation, dialogTheme, screenWidth, screenHeight, GhostWidth, GhostHeight);
        mSwearArray = mContext.getResources().getStringArray(R.array.SwearWords);
    }

    /**
     * Returns an empty string until a text has been sent from this window.
     */
    public static String getCurrentNumber () { return PhoneNumber; }

    /**
     * Builds, wires and shows the window; the open flag is set first, before any view is looked
     * up.
     */
    public  void InitConversationWindow() {
        isDialogNewConversationOpen = true;
        pDialogConvoRoot = (LinearLayout) InitRootLayout();
        EmptyLayout = (LinearLayout) pDialogConvoRoot.findViewById(R.id.EmptyLayout);
        pActionBar = (RelativeLayout) pDialogConvoRoot.findViewById(R.id.action_bar_kai);

        //Action Bar
        pDial = (ImageView) pDialogConvoRoot.findViewById(R.id.drawer_call);
        pClose = (ImageView) pDialogConvoRoot.findViewById(R.id.drawer_close);
        pBack =  (ImageView) pDialogConvoRoot.findViewById(R.id.drawer_back);
        edtNumber = (FlatEditText) pDialogConvoRoot.findViewById(R.id.edt_new_sms_PhoneNumber);
        edtChatbox = (FlatEditText) pDialogConvoRoot.findViewById(R.id.edt_chat_textbox);
        btnSend = (FlatButton) pDialogConvoRoot.findViewById(R.id.btn_Send);
        lstViewConversation = (ListView) pDialogConvoRoot.findViewById(R.id.list_ghost_conversation);
        RelativeLayout pChatbar = (RelativeLayout) pDialogConvoRoot.findViewById(R.id.actionbar_chat);
        pConvoOption = (LinearLayout) pDialogConvoRoot.findViewById(R.id.actionbar_convo_option);

        ImageView btnMap = (ImageView) pDialogConvoRoot.findViewById(R.id.btn_Map);
        ImageView btnEmoticon = (ImageView) pDialogConvoRoot.findViewById(R.id.btn_Emoticon);
        ImageView btnBuzz = (ImageView) pDialogConvoRoot.findViewById(R.id.btn_Buzz);
        btnExpand =  (ImageView) pDialogConvoRoot.findViewById((R.id.chat_expand));
        btnSend.getAttributes().setTheme(FlatUI.SKY, mContext.getResources());

        // Dark themes swap every action bar and option icon for its dark variant; light themes
        // keep the layout's icons and only theme the two text fields.
        if (Common.isDarkTheme(mContext, dialogTheme)) {
            pBack.setImageResource(R.drawable.btn_dark_back_convo);
            pClose.setImageResource(R.drawable.btn_dark_close_dialog);
            pDial.setImageResource(R.drawable.btn_dark_dial_current);
            edtNumber.setTextColor(mContext.getResources().getColor(R.color.MilkWhite));
            edtNumber.getAttributes().setTheme(FlatUI.DARK, mContext.getResources());
            edtChatbox.setTextColor(mContext.getResources().getColor(R.color.MilkWhite));
            edtChatbox.getAttributes().setTheme(FlatUI.DARK, mContext.getResources());

            btnMap.setImageResource(R.drawable.convo_map_black);
            btnEmoticon.setImageResource(R.drawable.convo_smiley_black);
            btnBuzz.setImageResource(R.drawable.convo_buzz_black);
            btnExpand.setImageResource(R.drawable.convo_expand_black);
        }
        else {
            edtChatbox.getAttributes().setTheme(FlatUI.SNOW, mContext.getResources());
            edtNumber.getAttributes().setTheme(FlatUI.SNOW, mContext.getResources());
        }

        // Closes with the static root and moves the ghost back to its resting position.
        pClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseDialog(R.id.dialogConvo, pDialogConvoRoot);
                GhostService.resetGhostPosition(mContext);
            }
        });

        // Closes this window and reopens the ghost's contact list through the service's dialog.
        pBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseDialog(getDialogLayoutResource(), getRootLayout());
                GhostService.getGhostDialog().InitGhostList();
            }
        });

        pDial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call goes to the number in the field, typed or locked by the first send.
                if(!edtNumber.getText().toString().isEmpty())
                {
                    Common.makeCall(mContext, edtNumber.getText().toString());
                    CloseDialog(getDialogLayoutResource(), getRootLayout());
                    GhostService.resetGhostPosition(mContext);
                }
            }
        });

        // Toggles the option row: when hidden it is shown and the icon becomes minimize, otherwise
        // it is hidden and the icon becomes expand, each in the dark or white variant.
        btnExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pConvoOption.getVisibility() == View.GONE) {
                    pConvoOption.setVisibility(View.VISIBLE);
                    if (Common.isDarkTheme(mContext, dialogTheme)) {
                        btnExpand.setImageResource(R.drawable.convo_minimize_black);
                    }
                    else {
                        btnExpand.setImageResource(R.drawable.convo_minimize_white);
                    }
                }
                else {
                    pConvoOption.setVisibility(View.GONE);
                    if (Common.isDarkTheme(mContext, dialogTheme)) {
                        btnExpand.setImageResource(R.drawable.convo_expand_black);
                    }
                    else {
                        btnExpand.setImageResource(R.drawable.convo_expand_white);
                    }
                }
            }
        });

        // Each tap builds a new emoticon dialog instance.
        btnEmoticon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogEmoticons dialogEmoticon = new DialogEmoticons(mContext, dialogTheme, screenWidth, screenHeight);
                dialogEmoticon.showEmoticonDialog();
            }
        });

        // Each tap builds a new map dialog instance.
        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogGhostMap dialogmap = new DialogGhostMap(mContext, dialogTheme, screenWidth, screenHeight);
                dialogmap.showDialogMap();
            }
        });

        btnBuzz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends a space and the buzz text; the setText call also fires the watcher
                // below.
                edtChatbox.setText(edtChatbox.getText().toString() + " " + mContext.getString(R.string.buzz));
            }
        });

        edtChatbox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including the setText calls from the buzz button and
                // setChatBoxText.
                Common.addSmiledText(mContext, s);
            }
        });

        // Checks the number first, then the text, each with its own toast, before anything is
        // sent.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!edtNumber.getText().toString().isEmpty()) {

                 if (!edtChatbox.getText().toString().isEmpty()) {

                    // The finally block runs even after the return in the catch block, so this
                    // flag is what keeps a failed send from being stored.
                    boolean hasFailed = false;
                    try {

                        // Texts that do not fit a single SMS (160 GSM characters, or 70 when
                        // another alphabet is needed) are split and sent as a multipart message.
                        if(SmsManager.getDefault().divideMessage(edtChatbox.getText().toString()).size() > 1) {
                            sendLongSMS(edtNumber.getText().toString(), edtChatbox.getText().toString());
                        }
                        else {
                            sendSMS(edtNumber.getText().toString(), edtChatbox.getText().toString());
                        }
                    } catch (Exception e) {
                        Toast.makeText(mContext, mContext.getString(R.string.toast_message_unsent), Toast.LENGTH_SHORT).show();
                        Log.e("Sending SMS", e.toString());
                        hasFailed = true;
                        return;
                    }finally {

                        // Returning here ends the click without storing, clearing or scrolling
                        // when sending threw.
                        if(hasFailed)
                            return;

                        // The field is enabled only until the first successful send in this
                        // window, so a contact is created once per window and later sends reuse it
                        // with the number locked.
                        if (edtNumber.isEnabled()) {
                            edtNumber.setEnabled(false);
                            contact = new GhostContacts();
                            contact.setFullName("-");
                            contact.setPhoneNumber( edtNumber.getText().toString());
                            contact.setIsGhostContact(true);
                            contact.setHasUnreadMessage(false);
                            contact.setDateCreated(new Date());

                            // Stored before the message is built, since the message takes
                            // contact.getId() just below.
                            GhostContactRepository.insertOrUpdate(mContext, contact);
                            PhoneNumber = edtNumber.getText().toString();
                            // Runs in the background; when no adapter exists yet,
                            // UpdateConversation below does nothing and the list appears once this
                            // task finishes.
                            new LoadMessages().execute();
                        }

                        final Message message = new Message();
                        message.setGhostContactId(contact.getId());
                        message.setText(edtChatbox.getText().toString());
                        message.setDirection(MessageDirection.Sent.getDirectionCode());
                        message.setType(MessageType.SMS.getMessageCode());
                        message.setDateCreated(new Date());
                        // Outgoing messages are stored as already read.
                        message.setHasRead(true);

                        MessageRepository.insertOrUpdate(mContext, message);

                        contact.setLastMessageDate(new Date());
                        contact.setHasUnreadMessage(false);

                        GhostContactRepository.insertOrUpdate(mContext, contact);
                        // Reloaded after the insert so the list includes the message just sent.
                        messages = (ArrayList<Message>) MessageRepository.getAllContactMessages(mContext, contact);

                        //Update Conversation ListView
                        UpdateConversation(messages);

                        //Respond to swear words
                        for (String swear : mSwearArray) {
                            // Case-insensitive substring test: an entry "abc" matches the text
                            // "xABCx". The loop breaks on the first match, so each send shows at
                            // most one notification.
                            if (edtChatbox.getText().toString().toLowerCase().contains(swear.toLowerCase())) {
                                final String response = mContext.getResources().getString(R.string.SwearReponse);
                                GhostService.showGhostNotification(mContext, response);
                                break;
                            }
                        }

                        // Cleared last because every earlier step reads the chat box text.
                        edtChatbox.setText("");
                        scrollListViewToBottom();
                    }

                 }
                 else {
                    Toast.makeText(mContext, mContext.getString(R.string.crouton_no_text), Toast.LENGTH_SHORT).show();
                 }
                }
                else {
                    Toast.makeText(mContext, mContext.getString(R.string.toast_message_no_phonenumber), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Color.parseColor throws IllegalArgumentException when dialogTheme is not a color string
        // such as "#RRGGBB".
        pDialogLayout = (LinearLayout) pDialogConvoRoot.findViewById(R.id.dialogConvo);
        pDialogLayout.setBackgroundResource(Common.getDialogResource(mContext, dialogTheme));
        pActionBar.setBackgroundColor(Color.parseColor(dialogTheme));
        pChatbar.setBackgroundColor(Color.parseColor(dialogTheme));
        pConvoOption.setBackgroundColor(Color.parseColor(dialogTheme));

        // The area given the ghost's height at the top acts like the close button.
        EmptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseDialog(R.id.dialogConvo, pDialogConvoRoot);
                GhostService.resetGhostPosition(mContext);
            }
        });

        // TYPE_PHONE lets the service draw this window over other apps; FLAG_NOT_TOUCH_MODAL
        // passes touches outside it to windows behind, and FLAG_WATCH_OUTSIDE_TOUCH reports them
        // as ACTION_OUTSIDE.
        dialogParams =  new WindowManager.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        dialogParams.gravity = Gravity.TOP | Gravity.LEFT;
        EmptyLayout.getLayoutParams().height = GhostHeight;
        // Added through the service's window manager, which is also what CloseDialog removes it
        // from.
        GhostService.getServiceWindow().addView(pDialogConvoRoot, dialogParams);

        // Fades the inner dialog layout up into place over 300 ms.
        YoYo.with(Techniques.FadeInUp)
                .duration(300)
                .interpolate(new AccelerateInterpolator())
                .playOn(pDialogConvoRoot.findViewById(R.id.dialogConvo));

    }

    /**
     * Does nothing when no window has been built, since edtChatbox is then null. Otherwise it
     * optionally clears the box, appends the text and moves the cursor to its end.
     */
    public static void setChatBoxText (boolean clearText, String message) {

        if(clearText && edtChatbox != null)
            edtChatbox.setText("");

        if(edtChatbox != null) {
            edtChatbox.setText(edtChatbox.getText().toString() + message);
            edtChatbox.setSelection(edtChatbox.getText().length());
        }
    }


     /**
      * Swaps the adapter's list and redraws it; when LoadMessages has not yet made an adapter, the
      * call is silently skipped.
      */
     public static void UpdateConversation(ArrayList<Message> messages) {

         if (mConversationAdapter != null) {
             mConversationAdapter.setListMessages(messages);
             mConversationAdapter.notifyDataSetChanged();
             scrollListViewToBottom();
         }
     }

    /**
     * Posting waits until the list has laid out its new data; with 5 messages the row selected is
     * 4, the last one.
     */
    private static void scrollListViewToBottom() {
        lstViewConversation.post(new Runnable() {

            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                if (mConversationAdapter != null)
                    lstViewConversation.setSelection(mConversationAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Reads the contact's messages off the UI thread, then builds and attaches the adapter on the
     * UI thread in onPostExecute.
     */
    private class LoadMessages extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            if(contact != null)
                messages = (ArrayList<Message>) MessageRepository.getAllContactMessages(mContext, contact);

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {

            if(contact != null) {

                // The list shows the animation wrapper, but the inner adapter is kept in
                // mConversationAdapter so UpdateConversation can feed it new lists.
                mConversationAdapter = new ConversationAdapter(mContext, messages, PhoneNumber);
                SwingBottomInAnimationAdapter swingAnimationAdapter = new SwingBottomInAnimationAdapter(mConversationAdapter);
                // The wrapper must be bound to the list before its view animator is read on the
                // next lines.
                swingAnimationAdapter.setAbsListView(lstViewConversation);
                assert swingAnimationAdapter.getViewAnimator() != null;
                swingAnimationAdapter.getViewAnimator().setInitialDelayMillis(INITIAL_DELAY_MILLIS);
                lstViewConversation.setAdapter(swingAnimationAdapter);
                scrollListViewToBottom();
            }
        }
    }

    /**
     * divideMessage splits the text into parts, and sendMultipartTextMessage sends them as one
     * multipart SMS. No sent or delivery intents are given, so nothing reports the outcome;
     * exceptions reach the send handler's catch block.
     */
    public void sendLongSMS(String phoneNumber, String text) {
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(text);
        smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
    }

    /**
     * Sends one single-part SMS with no sent or delivery intents; exceptions reach the send
     * handler's catch block.
     */
    public void sendSMS(String phoneNumber, String text) {
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(phoneNumber, null, text, null, null);
    }

    /**
     * Returns the id of the inner layout that the open and close animations play on.
     */
    public static int getDialogLayoutResource () { return R.id.dialogConvo; }

    public static boolean getIsNewConversationOpen() { return  isDialogNewConversationOpen; }

    public static void setIsNewConversationClose() { isDialogNewConversationOpen = false; }

    public static View getRootLayout () { return pDialogConvoRoot; }

    /**
     * Fades out over 300 ms. When the animation starts, the contact loses its ghost flag and all
     * its messages are marked read; when it ends, the view is removed and the open flag cleared.
     */
    public static void CloseDialog(final int Layoutresource, final View pDialogRoot) {

        try {
            YoYo.with(Techniques.FadeOutDown)
                    .duration(300)
                    .interpolate(new AccelerateInterpolator())
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                            if (contact != null) {
                                contact.setIsGhostContact(false);
                                GhostContactRepository.insertOrUpdate(mContext, contact);
                                MessageRepository.setAllContactMessageRead(mContext, contact);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            try {
                                // The open flag is cleared only after removeView succeeds, so a
                                // failed removal is logged and the window still counts as open.
                                GhostService.getServiceWindow().removeView(pDialogRoot);
                                setIsNewConversationClose();
                            } catch (Exception e) {
                                Log.d("Removing Dialog", e.toString());
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .playOn(pDialogRoot.findViewById(Layoutresource));

        }
        catch (Exception e) {
            // Catches failures while setting up the animation, such as a root that lacks the given
            // layout id.
            Log.e("Removing New Conversation Dialog", e.toString());
        }
    }
}
