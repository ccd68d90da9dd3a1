/*
 * Builds and runs a conversation overlay that shows the SMS history with one contact and sends new
 * SMS from a chat box. The constructor only stores the name, number and swear-word list, so
 * InitConversationWindow must be called next. It looks up the contact, marks its messages read,
 * wires the views, adds the root to GhostService's window and starts LoadMessages to fill the list
 * off the UI thread. Static fields hold the latest window's chat box, list, adapter, number and
 * open flag, so other classes can reach them through static methods. CloseDialog fades the panel
 * out, then removes the root and clears the open flag.
 */
package com.Zalvolio.GhostDialogs;

import android.content.Context;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import java.util.List;

/**
 * Each new instance overwrites the static view, adapter and number fields, so static callers
 * always act on the most recently initialised window.
 */
public class DialogGhostConversation extends BaseGhostDialog {

	private GhostContacts contact;
	private static FlatEditText edtChatbox;
	private static ListView lstViewConversation;
	public static LinearLayout pDialogConvoRoot;
	private ArrayList<Message> messages = null;
	/**
	 * Stays null until LoadMessages finishes on the UI thread; UpdateConversation and
	 * scrollListViewToBottom both check for null for that reason.
	 */
	private static ConversationAdapter mConversationAdapter = null;
	private LinearLayout EmptyLayout;
	/**
	 * Static so getCurrentNumber can report the open conversation's number without holding an
	 * instance.
	 */
	private static String PhoneNumber;
	private ImageView pAvatar;
	private TextView txtName, txtNumber;
	private LinearLayout pConvoOption;
	private LinearLayout pDialogLayout;
	private ImageView btnExpand;
	private FlatButton btnSend;
	/**
	 * Passed to the swing-in animator in LoadMessages as its initial delay before rows animate.
	 */
	private final int INITIAL_DELAY_MILLIS = 300;
	private String Name;
	private WindowManager.LayoutParams dialogParams;
	private String[] mSwearArray;
	/**
	 * Set true at the start of InitConversationWindow and reset only when the close animation ends
	 * and the view is removed.
	 */
	protected static boolean isDialogConversationOpen = false;

	/**
	 * Views are not touched here, because InitConversationWindow inflates and attaches them.
	 */
	public DialogGhostConversation(Context context, String theme, int width,
			int height, int GhostWidth, int GhostHeight, String name, String number) {
		super(context, R.layout.dialog_ghost_conversation, theme, width, height,
				GhostWidth, GhostHeight);
		Name = name;
		PhoneNumber = number;
		mSwearArray = context.getResources().getStringArray(
				R.array.SwearWords);
	}

	public static String getCurrentNumber() {
		return PhoneNumber;
	}

	public void InitConversationWindow() {
		isDialogConversationOpen = true;

		/* Prepare the contacts */
		List<GhostContacts> listContact = GhostContactRepository
				.getGhostContactByNameAndPhone(mContext, Name, PhoneNumber);
		// Uses the first contact matching both name and number; if none matches, get(0) on the
		// empty list throws and the window is never built.
		contact = listContact.get(0);

		// Marks the messages and the contact's unread flag as read and saves the contact before
		// any UI is built, so opening the conversation counts as reading it.
		MessageRepository.setAllContactMessageRead(mContext, contact);
		contact.setHasUnreadMessage(false);
		GhostContactRepository.insertOrUpdate(mContext, contact);

		// We inflate THE ROOT By setting the GetView THAT represent the dialog
		pDialogConvoRoot = (LinearLayout) InitRootLayout();

		// reference the different view
		EmptyLayout = (LinearLayout) pDialogConvoRoot
				.findViewById(R.id.EmptyLayout);
		pActionBar = (RelativeLayout) pDialogConvoRoot
				.findViewById(R.id.action_bar_kai);
		pDial = (ImageView) pDialogConvoRoot.findViewById(R.id.drawer_call);
		pClose = (ImageView) pDialogConvoRoot.findViewById(R.id.drawer_close);
		pBack = (ImageView) pDialogConvoRoot.findViewById(R.id.drawer_back);
		pAvatar = (ImageView) pDialogConvoRoot.findViewById(R.id.drawer_avatar);
		txtName = (TextView) pDialogConvoRoot.findViewById(R.id.drawer_name);
		txtNumber = (TextView) pDialogConvoRoot
				.findViewById(R.id.drawer_number);
		edtChatbox = (FlatEditText) pDialogConvoRoot
				.findViewById(R.id.edt_chat_textbox);
		btnSend = (FlatButton) pDialogConvoRoot.findViewById(R.id.btn_Send);
		lstViewConversation = (ListView) pDialogConvoRoot
				.findViewById(R.id.list_ghost_conversation);

		RelativeLayout pChatbar = (RelativeLayout) pDialogConvoRoot
				.findViewById(R.id.actionbar_chat);
		pConvoOption = (LinearLayout) pDialogConvoRoot
				.findViewById(R.id.actionbar_convo_option);
		ImageView btnMap = (ImageView) pDialogConvoRoot
				.findViewById(R.id.btn_Map);
		ImageView btnEmoticon = (ImageView) pDialogConvoRoot
				.findViewById(R.id.btn_Emoticon);
		ImageView btnBuzz = (ImageView) pDialogConvoRoot
				.findViewById(R.id.btn_Buzz);
		btnExpand = (ImageView) pDialogConvoRoot
				.findViewById(R.id.chat_expand);

		// set specific theme
		btnSend.getAttributes().setTheme(FlatUI.SKY, mContext.getResources());

		// Dark themes get dark icons, Night-coloured name and number text and a MilkWhite chat
		// box; other themes only switch the chat box to SNOW.
		if (Common.isDarkTheme(mContext, dialogTheme)) {
			pBack.setImageResource(R.drawable.btn_dark_back_convo);
			pClose.setImageResource(R.drawable.btn_dark_close_dialog);
			pDial.setImageResource(R.drawable.btn_dark_dial_current);
			txtName.setTextColor(mContext.getResources().getColor(
					R.color.Night));
			txtNumber.setTextColor(mContext.getResources()
					.getColor(R.color.Night));
			edtChatbox.setTextColor(mContext.getResources().getColor(
					R.color.MilkWhite));
			edtChatbox.getAttributes().setTheme(FlatUI.DARK,
					mContext.getResources());
			// specific for dark
			btnMap.setImageResource(R.drawable.convo_map_black);
			btnEmoticon.setImageResource(R.drawable.convo_smiley_black);
			btnBuzz.setImageResource(R.drawable.convo_buzz_black);
			btnExpand.setImageResource(R.drawable.convo_expand_black);
		} else {
			edtChatbox.getAttributes().setTheme(FlatUI.SNOW,
					mContext.getResources());
		}

		// Set the thumbNail of the contact
		Bitmap bitmap = Common.fetchThumbnail(mContext.getContentResolver(),
				Common.fetchThumbnailId(mContext.getContentResolver(),
						PhoneNumber), mContext);
		// The bitmap comes from the thumbnail id looked up by phone number.
		pAvatar.setImageBitmap(bitmap);

		// Set the number and name
		txtName.setText(Name);
		txtNumber.setText(PhoneNumber);

		// Close
		pClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close the dialog and reset ghost position
				CloseDialog(getDialogLayoutResource(), getRootLayout());
				// Closing from the close button also returns the ghost to its resting position;
				// the back button does not, since it reopens the contact list instead.
				GhostService.resetGhostPosition(BaseGhostDialog.mContext);
			}
		});

		// Go back to contact list
		pBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close the dialog and reload The contactlist dialog
				CloseDialog(getDialogLayoutResource(), getRootLayout());
				// Reopens the contact list through the service's ghost dialog as soon as the close
				// animation starts, without waiting for it to finish.
				GhostService.getGhostDialog().InitGhostList();
			}
		});

		// Dial
		pDial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Call, close the dialog and reset
				Common.makeCall(BaseGhostDialog.mContext, PhoneNumber);
				CloseDialog(getDialogLayoutResource(), getRootLayout());
				GhostService.resetGhostPosition(BaseGhostDialog.mContext);
			}
		});

		btnExpand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the option bar and swaps the expand/minimize icon to the variant
				// matching the current theme.
				if (pConvoOption.getVisibility() == View.GONE) {
					pConvoOption.setVisibility(View.VISIBLE);
					if (Common.isDarkTheme(mContext, dialogTheme))
						btnExpand.setImageResource(R.drawable.convo_minimize_black);
					else
						btnExpand.setImageResource(R.drawable.convo_minimize_white);
				} else {
					pConvoOption.setVisibility(View.GONE);
					if (Common.isDarkTheme(mContext, dialogTheme))
						btnExpand.setImageResource(R.drawable.convo_expand_black);
					else
						btnExpand.setImageResource(R.drawable.convo_expand_white);
				}
			}
		});

		btnEmoticon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Create and show the emoticon dialog
				DialogEmoticons dialogEmoticon = new DialogEmoticons(mContext,
						dialogTheme, screenWidth, screenHeight);
				// Opens a separate emoticon dialog; it can write into this chat box through the
				// static setChatBoxText.
				dialogEmoticon.showEmoticonDialog();
			}
		});

		btnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogGhostMap dialogmap = new DialogGhostMap(mContext,
						dialogTheme, screenWidth, screenHeight);
				dialogmap.showDialogMap();
			}
		});

		btnBuzz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Appends a space and the buzz string to the current text rather than replacing
				// it.
				edtChatbox.setText(edtChatbox.getText().toString() + " "
						+ mContext.getString(R.string.buzz));
			}
		});

		edtChatbox.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			// Runs after every edit and hands the Editable to addSmiledText.
			public void afterTextChanged(Editable s) {
				// the user's changing the text
				Common.addSmiledText(mContext, s);
			}
		});

		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text is not sent; the user gets a toast instead.
				if (!edtChatbox.getText().toString().isEmpty()) {
					boolean hasFailed = false;
					try {
						// Send the message
						if (SmsManager.getDefault().divideMessage(edtChatbox.getText().toString()).size() > 1)
							sendLongSMS(PhoneNumber, edtChatbox.getText().toString());
						else
							sendSMS(PhoneNumber, edtChatbox.getText().toString());
					} catch (Exception ex) {
						Toast.makeText(mContext, mContext.getString(R.string.toast_message_unsent), Toast.LENGTH_SHORT).show();
						Log.e("Sending SMS", ex.toString());
						hasFailed = true;
					} finally {
						// The message is stored only when no exception was thrown. Sending passes
						// null sent/delivery intents, so a later network failure is not seen here
						// and the message is still recorded.
						if (!hasFailed) {
							// create the message
							Message message = new Message();
							// Outgoing messages are saved as already read, so they never raise the
							// unread flag.
							message.setGhostContactId(contact.getId());
							message.setText(edtChatbox.getText()
									.toString());
							message.setDirection(MessageDirection.Sent
									.getDirectionCode());
							message.setType(MessageType.SMS.getMessageCode());
							message.setDateCreated(new Date());
							message.setHasRead(true);

							// insert message in db
							MessageRepository.insertOrUpdate(mContext, message);

							// reset some values of the contact
							contact.setLastMessageDate(new Date());
							// The last-message date is set to now, and the contact is saved after
							// the message insert.
							contact.setHasUnreadMessage(false);

							// save the update of the contact to the db
							GhostContactRepository.insertOrUpdate(mContext,
									contact);

							// Update the message in ConvoDialog
							messages = (ArrayList<Message>) MessageRepository
									.getAllContactMessages(mContext, contact);
							UpdateConversation(messages);

							// check for bad word
							for (String word : mSwearArray) {
								if (edtChatbox.getText().toString().toLowerCase()
										.contains(word.toLowerCase())) {
									String response = mContext.getResources()
											.getString(R.string.SwearReponse);
									GhostService.showGhostNotification(mContext,
											response);
									break;
								}
							}

							// Cleared only after the swear check, which still reads the box's
							// text.
							edtChatbox.setText("");
							scrollListViewToBottom();
						}
					}
				} else {
					Toast.makeText(mContext,
							mContext.getString(R.string.crouton_no_text),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		pDialogLayout = (LinearLayout) pDialogConvoRoot
				.findViewById(R.id.dialogConvo);
		pDialogLayout.setBackgroundResource(Common.getDialogResource(
				mContext, dialogTheme));

		// set Background color
		pActionBar.setBackgroundColor(Color.parseColor(dialogTheme));
		pChatbar.setBackgroundColor(Color.parseColor(dialogTheme));
		pConvoOption.setBackgroundColor(Color.parseColor(dialogTheme));

		// When the user click on the empty layout it will close the dialog
		EmptyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CloseDialog(getDialogLayoutResource(), getRootLayout());
				GhostService.resetGhostPosition(BaseGhostDialog.mContext);
			}
		});

		// A full-screen TYPE_PHONE overlay; FLAG_NOT_TOUCH_MODAL lets touches outside the window
		// pass to what is beneath, and FLAG_WATCH_OUTSIDE_TOUCH reports them.
		dialogParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);

		dialogParams.gravity = Gravity.TOP | Gravity.LEFT;

		// We set the height of the empty view to match the bubble
		EmptyLayout.getLayoutParams().height = GhostHeight;
		// We attach the Layout to the window
		GhostService.getServiceWindow().addView(pDialogConvoRoot, dialogParams);

		// We do the in animation.
		YoYo.with(Techniques.FadeInUp).duration(300)
				.interpolate(new AccelerateInterpolator())
				.playOn(pDialogConvoRoot.findViewById(R.id.dialogConvo));

		// Started only after the root is attached, so onPostExecute can bind the adapter to a live
		// list.
		new LoadMessages().execute();

	}

	/**
	 * doInBackground runs the database query off the UI thread; onPostExecute then builds the
	 * adapters on the UI thread.
	 */
	private class LoadMessages extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			// Writes the outer messages field, which onPostExecute reads after the background step
			// finishes.
			messages = (ArrayList<Message>) MessageRepository
					.getAllContactMessages(mContext, contact);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			mConversationAdapter = new ConversationAdapter(mContext, messages,
					PhoneNumber);
			// The swing-in wrapper must be given the list via setAbsListView before its view
			// animator is used and before it becomes the list's adapter.
			SwingBottomInAnimationAdapter swingAnimationAdapter = new SwingBottomInAnimationAdapter(
					mConversationAdapter);
			swingAnimationAdapter.setAbsListView(lstViewConversation);
			assert swingAnimationAdapter.getViewAnimator() != null;
			swingAnimationAdapter.getViewAnimator().setInitialDelayMillis(
					INITIAL_DELAY_MILLIS);
			lstViewConversation.setAdapter(swingAnimationAdapter);
			scrollListViewToBottom();
		}

	}

	/**
	 * Does nothing until a window has set edtChatbox. Otherwise it optionally clears the box,
	 * appends the message and a space, and moves the cursor to the end; for example, "hi" plus
	 * ":)" with clearText false gives "hi:) ".
	 */
	public static void setChatBoxText(boolean clearText, String message) {
		if (clearText && edtChatbox != null)
			edtChatbox.setText("");
		if (edtChatbox != null) {
			edtChatbox.setText(edtChatbox.getText().toString() + message + " ");
			edtChatbox.setSelection(edtChatbox.getText().length());
		}
	}

	/**
	 * Does nothing before LoadMessages has created the adapter, so a send before the first load is
	 * saved but not shown until then.
	 */
	public static void UpdateConversation(ArrayList<Message> messages) {
		if (mConversationAdapter != null) {
			mConversationAdapter.setListMessages(messages);
			mConversationAdapter.notifyDataSetChanged();
			scrollListViewToBottom();
		}
	}

	/**
	 * Posting defers the selection until the list has processed its pending layout, so the new
	 * count is used. lstViewConversation must already be set, which InitConversationWindow does.
	 */
	private static void scrollListViewToBottom() {
		lstViewConversation.post(new Runnable() {
			@Override
			public void run() {
				// Select the last row so it will scroll into view... A send before the first
				// load has built the adapter finds none yet.
				if (mConversationAdapter != null)
					lstViewConversation.setSelection(mConversationAdapter
							.getCount() - 1);
			}
		});
	}

	public void sendLongSMS(String phoneNumber, String text) {
		// Splits the text the same way as the size check in the send handler and sends all parts
		// to one number in a single multipart call.
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> parts = smsManager.divideMessage(text);
		smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
	}
	public void sendSMS(String phoneNumber, String text) {
		SmsManager smsManager = SmsManager.getDefault();
		// Sends a single-part SMS with null sent and delivery intents, so no delivery result comes
		// back.
		smsManager.sendTextMessage(phoneNumber, null, text, null, null);
	}

	/**
	 * return the dialog id to animate
	 * 
	 * @return Layout Resource
	 */
	public static int getDialogLayoutResource() {
		return R.id.dialogConvo;
	}

	// ISConversationOpen
	public static boolean getIsConversationOpen() {
		return isDialogConversationOpen;
	}

	// SetIsConversationClose
	public static void setIsConversationClose() {
		isDialogConversationOpen = false;
	}

	/**
	 * Return the root Layout
	 * 
	 * @return Root layout of the dialog
	 */
	public static View getRootLayout() {
		return pDialogConvoRoot;
	}

	/**
	 * Close the current dialog to a given View layout
	 * 
	 * @param Layoutresource
	 *            Layout id to animate
	 * @param pDialogRoot
	 *            The root view of the dialog
	 */
	public static void CloseDialog(final int Layoutresource,
			final View pDialogRoot) {
		// safe block to catch any animation error
		try {
			// Fade out animation that take 300 ms
			YoYo.with(Techniques.FadeOutDown)
					.duration(300)
					.interpolate(new AccelerateInterpolator())
					.withListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator arg0) {
						}

						@Override
						public void onAnimationRepeat(Animator arg0) {
						}

						@Override
						public void onAnimationEnd(Animator arg0) {
							// The view is removed and the open flag cleared only after the
							// fade-out ends; if removal throws, the exception is logged and the
							// flag stays true.
							try {
								GhostService.getServiceWindow()
										.removeView(pDialogRoot);
								setIsConversationClose();
							} catch (Exception ex) {
								Log.d("Removing Dialog",
										ex.toString());
							}
						}

						@Override
						public void onAnimationCancel(Animator arg0) {
						}
					}).playOn(pDialogRoot.findViewById(Layoutresource));
		} catch (Exception ex) {
			// An error while setting up or starting the animation is logged, and the root stays
			// attached to the window.
			Log.e("RemovingDialog", ex.toString());
		}
	}

}
