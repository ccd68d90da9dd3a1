/*
 * Handles incoming SMS broadcasts. It joins the message parts into one body and looks for a saved
 * contact whose number matches the sender. For the first match it stores the message and marks it
 * read or unread depending on the open conversation dialogs. It also shows notifications and the
 * ghost, and refreshes any open conversation or contact list. Depending on preferences, it adds
 * the message to the lock screen cards and vibrates for buzz messages. The contact list and the
 * preferences are reloaded on every broadcast and shared with the helper methods through fields.
 */
package com.Zalvolio.Broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.telephony.SmsMessage;
import android.view.View;

import com.Zalvolio.Classes.Common;
import com.Zalvolio.Classes.GhostContactRepository;
import com.Zalvolio.Classes.MessageDirection;
import com.Zalvolio.Classes.MessageRepository;
import com.Zalvolio.Classes.MessageType;
import com.Zalvolio.GhostApp.GhostContacts;
import com.Zalvolio.GhostApp.Message;
import com.Zalvolio.GhostApp.R;
import com.Zalvolio.GhostDialogs.DialogGhostContacts;
import com.Zalvolio.GhostDialogs.DialogGhostConversation;
import com.Zalvolio.GhostDialogs.DialogGhostDialer;
import com.Zalvolio.GhostDialogs.DialogGhostNewConversation;
import com.Zalvolio.Service.GhostService;

import java.util.ArrayList;
import java.util.Date;

public class SMSReceiver extends BroadcastReceiver {
    private SharedPreferences pref;
	/**
	 * Refilled in onReceive, ordered by last message date with the newest first, and read by index
	 * in CheckMessageAgainstContact.
	 */
	private ArrayList<GhostContacts> lstActiveGhosts = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
        pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        lstActiveGhosts = (ArrayList<GhostContacts>) GhostContactRepository.getGhostContactsByLastMessageDESC(context);

		if (lstActiveGhosts != null) {
			// "pdus" holds one raw PDU per message part. All parts are decoded; below the first
			// part's sender and the bodies of all parts, in order, are read.
			Object[] messages = (Object[]) intent.getExtras().get("pdus");
			SmsMessage[] smsMessage = new SmsMessage[messages.length];
			StringBuilder body = new StringBuilder();

			for (int n = 0; n < messages.length; n++) {// foreach message
				smsMessage[n] = SmsMessage.createFromPdu((byte[]) messages[n]);
				body.append(smsMessage[n].getMessageBody());
			}

			// The country code is fetched once per broadcast and reused for every contact
			// compared.
			String countrycode = Common.GetCountryZipCode(context);
			// The loop stops at the first contact whose number matches, so at most one contact
			// receives the message, and among duplicates it is the one messaged most recently.
			for (int x = 0; x < lstActiveGhosts.size(); x++) {// foreach contact
				if (CheckMessageAgainstContact(context, countrycode, smsMessage, body.toString(), x))
					break;
			}
		}
	}

	/**
	 * Returns true and handles the message when the sender matches the contact at position, and
	 * returns false with no side effects otherwise.
	 */
	private boolean CheckMessageAgainstContact(Context mContext, String countrycode, SmsMessage[] smsMessage, String MessageBody, int position) {
        boolean allowOnLockscreen = pref.getBoolean("LockscreenMessage", false);
		GhostContacts contact = lstActiveGhosts.get(position);
		String PhoneNumber = lstActiveGhosts.get(position).getPhoneNumber();
		String ContactName = lstActiveGhosts.get(position).getFullName();
		MessageType messageType = MessageType.SMS;
		MessageDirection messageDirection = MessageDirection.Received;

		// Builds six forms of the stored number, with or without the country code, a plus sign,
		// and dashes, spaces and parentheses. For "(555) 123-4567" with a code of "1", the
		// stripped forms are "5551234567", "15551234567" and "+15551234567".
		String contactnum = PhoneNumber.replace("-", "").replaceAll("\\s+", "").replaceAll("[()]", "");
		String contactnum2 = PhoneNumber;
		String contactnum3 = countrycode + PhoneNumber;
		String contactnum4 = "+" + countrycode + PhoneNumber;
		String contactnum5 = countrycode + PhoneNumber.replace("-", "").replaceAll("\\s+", "").replaceAll("[()]", "");
		String contactnum6 = "+" + countrycode + PhoneNumber.replace("-", "").replaceAll("\\s+", "").replaceAll("[()]", "");

		// Only the first part's sender is compared, by exact string equality against each form.
		if (contactnum.equals(smsMessage[0].getOriginatingAddress()) ||
				contactnum2.equals(smsMessage[0].getOriginatingAddress()) ||
				contactnum3.equals(smsMessage[0].getOriginatingAddress()) ||
				contactnum4.equals(smsMessage[0].getOriginatingAddress()) ||
				contactnum5.equals(smsMessage[0].getOriginatingAddress()) ||
				contactnum6.equals(smsMessage[0].getOriginatingAddress())) {

			// Updating the last-message date moves this contact to the top of the newest-first
			// list.
			contact.setLastMessageDate(new Date());
			Message message = new Message();
			message.setGhostContactId(contact.getId());
			message.setText(MessageBody);
			message.setDirection(messageDirection.getDirectionCode());
			message.setType(messageType.getMessageCode());
			message.setDateCreated(new Date());

            // The notification and animation run only when the contacts list, the dialer and the
            // conversation dialog are all closed.
            if (!DialogGhostContacts.getIsGhostContactsOpen() && !DialogGhostDialer.getIsGhostDiallerOpen() && !DialogGhostConversation.getIsConversationOpen()){
                if(Common.CheckStringCoordinate(MessageBody)){
                    GhostService.showGhostNotification(mContext, ContactName + " " + mContext.getResources().getString(R.string.notification_location));
                }
                else{
                    GhostService.showGhostNotification(mContext, ContactName + ": " + MessageBody);
                }

                GhostService.GhostAnimationStart();
            }
			//Always reveal Ghost when a message is received
            if ((GhostService.getGhostVisibility() == View.GONE))
                GhostService.RevealGhost();

			// The message counts as read only if the open conversation belongs to this sender.
			// Otherwise the contact is flagged unread and notified.
			if (DialogGhostConversation.getIsConversationOpen()) {
				String CurrentNumber = DialogGhostConversation.getCurrentNumber();
				if (CheckCurrentNumber(CurrentNumber, countrycode, smsMessage)) {
					contact.setHasUnreadMessage(false);
					message.setHasRead(true);
				}
				else {
					contact.setHasUnreadMessage(true);
					message.setHasRead(false);
					
					if(Common.CheckStringCoordinate(MessageBody)){
						GhostService.showGhostNotification(mContext, ContactName + " " + mContext.getResources().getString(R.string.notification_location));
					}
					else{
						GhostService.showGhostNotification(mContext, ContactName + ": " + MessageBody);
					}
				}
			} else {
				contact.setHasUnreadMessage(true);
				message.setHasRead(false);
				
				if (DialogGhostNewConversation.getIsNewConversationOpen()) {
					String CurrentNumber = DialogGhostNewConversation.getCurrentNumber();
					if (!CheckCurrentNumber(CurrentNumber, countrycode, smsMessage))
						sendNotification(mContext, ContactName, MessageBody);
				} else {
					sendNotification(mContext, ContactName, MessageBody);
				}
			}

			// The message is saved before the conversation is reloaded, so the reloaded list
			// includes the new message.
			GhostContactRepository.insertOrUpdate(mContext, contact);
			MessageRepository.insertOrUpdate(mContext, message);

			if (DialogGhostConversation.getIsConversationOpen()) {
				String CurrentNumber = DialogGhostConversation.getCurrentNumber();
				if (CheckCurrentNumber(CurrentNumber, countrycode, smsMessage)) {
					ArrayList<Message> messages = (ArrayList<Message>) MessageRepository.getAllContactMessages(mContext, contact);
					DialogGhostConversation.UpdateConversation(messages);
				}
			} else if (DialogGhostNewConversation.getIsNewConversationOpen()) {
				String CurrentNumber = DialogGhostNewConversation.getCurrentNumber();
				if (CheckCurrentNumber(CurrentNumber, countrycode, smsMessage)) {
					ArrayList<Message> messages = (ArrayList<Message>) MessageRepository.getAllContactMessages(mContext, contact);
					DialogGhostNewConversation.UpdateConversation(messages);
				}
			}

            //reload ghostscontacts to have updated time/date change
            if (DialogGhostContacts.getIsGhostContactsOpen() && DialogGhostContacts.getGhostAdapter() != null) {
                // Reloading re-sorts the list, so the contact just updated shows first with its
                // new time.
                lstActiveGhosts = (ArrayList<GhostContacts>) GhostContactRepository.getGhostContactsByLastMessageDESC(mContext);
                DialogGhostContacts.getGhostAdapter().setGhostContacts(lstActiveGhosts);
                DialogGhostContacts.getGhostAdapter().notifyDataSetChanged();
            }

            // Adds to the lock screen cards only when the device is locked and the
            // LockscreenMessage preference is on. The dialog is initialized first if it is not
            // showing.
            if(Common.CheckLockscreen(mContext) && allowOnLockscreen){
                if(GhostService.getLockscreenDialog().getIsLockscreenMessageOn()) {
                    GhostService.getLockscreenDialog().getLockscreenAdapter().add(message);
                }
                else {
                    GhostService.getLockscreenDialog().InitDialogLockscreen();
                    GhostService.getLockscreenDialog().getLockscreenAdapter().add(message);
                }
            }

            // A body containing the buzz string vibrates for 1000 ms when the BuzzAlerts
            // preference is enabled.
            if(MessageBody.contains(mContext.getString(R.string.buzz))){
                if(pref.getBoolean("BuzzAlerts",false)){
                    Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(1000);
                }
            }

			return true;
		}
		else {
            return false;
		}
	}

	/**
	 * Coordinate messages show a location text instead of the raw body.
	 */
	private void sendNotification(Context mContext, String ContactName, String message) {
		if(Common.CheckStringCoordinate(message)){
			GhostService.showGhostNotification(mContext, ContactName + " " + mContext.getResources().getString(R.string.notification_location));
		}
		else
			GhostService.showGhostNotification(mContext, ContactName + ": " + message);
	}

	/**
	 * Applies the same six-form sender match as CheckMessageAgainstContact, but to the number
	 * shown in an open conversation dialog.
	 */
	private boolean CheckCurrentNumber(String CurrentNumber, String countrycode, SmsMessage[] smsMessage) {
		String contactnum = CurrentNumber.replace("-", "").replaceAll("\\s+", "").replaceAll("[()]", "");
		String contactnum2 = CurrentNumber;
		String contactnum3 = countrycode + CurrentNumber;
		String contactnum4 = "+" + countrycode + CurrentNumber;
		String contactnum5 = countrycode + CurrentNumber.replace("-", "").replaceAll("\\s+", "").replaceAll("[()]", "");
		String contactnum6 = "+" + countrycode + CurrentNumber.replace("-", "").replaceAll("\\s+", "").replaceAll("[()]", "");

		if (contactnum.equals(smsMessage[0].getOriginatingAddress()) ||
				contactnum2.equals(smsMessage[0].getOriginatingAddress()) ||
				contactnum3.equals(smsMessage[0].getOriginatingAddress()) ||
				contactnum4.equals(smsMessage[0].getOriginatingAddress()) ||
				contactnum5.equals(smsMessage[0].getOriginatingAddress()) ||
				contactnum6.equals(smsMessage[0].getOriginatingAddress())) {
			return true;
		} else
			return false;
	}
}
