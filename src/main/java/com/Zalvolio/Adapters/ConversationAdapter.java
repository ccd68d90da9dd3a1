/*
 * Binds chat messages to list rows, with one row layout for received messages and another for sent
 * ones. getItemViewType picks the row kind, and getView inflates or reuses a row of that kind
 * through a ViewHolder. getView then rebinds the text, the contact's or user's avatar, the
 * listeners and any attached image. The message text drives the extras: coordinate text opens a
 * map dialog on tap, and an image URL is loaded into the row with Picasso and opens full screen on
 * tap. A long press copies the text.
 */
package com.Zalvolio.Adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Zalvolio.Classes.Common;
import com.Zalvolio.Classes.LinkMovementMethod;
import com.Zalvolio.Classes.MessageDirection;
import com.Zalvolio.GhostApp.Message;
import com.Zalvolio.GhostApp.R;
import com.Zalvolio.GhostDialogs.DialogGhostFullscreenImg;
import com.Zalvolio.GhostDialogs.DialogGhostLocation;
import com.Zalvolio.Service.GhostService;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ConversationAdapter extends ArrayAdapter<Message>{
    private ArrayList<Message> messages;
    private Context mContext;
    private String PhoneNumber;
    private String UserPhoneNumber;
    /**
     * Sent and Received are the switch labels in getView, so they must equal the values
     * getItemViewType returns for each direction.
     */
    private final int Sent = 1;
    private final int Received = 0;
    /**
     * Two row kinds, so getItemViewType may only return 0 or 1 for the list's view recycling to
     * work.
     */
    private final int TYPE_MAX_COUNT = 2;

    public ConversationAdapter(Context context, ArrayList<Message> mesData, String PhoneNumber) {
        // The base ArrayAdapter gets no items; getCount and getView read the messages field
        // instead.
        super(context, android.R.layout.test_list_item);
        mContext = context;
        messages = mesData;
        this.PhoneNumber = PhoneNumber;
        // The user's own number is looked up once here and used for the avatar of every sent
        // message.
        UserPhoneNumber = Common.getUserPhoneNumber(mContext);
    }

    /**
     * @param listMessages
     *            the messages to set
     */
    public void setListMessages(ArrayList<Message> listMessages) {
        // Only swaps the list; the caller must still call notifyDataSetChanged for the rows to
        // redraw.
        messages = listMessages;
    }
    /*
     * (non-Javadoc)
     *
     * @see android.widget.ArrayAdapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(int position) {
        // Any direction other than the received code is treated as sent, so getView's switch sees
        // only these two values.
        return messages.get(position).getDirection().equals(MessageDirection.Received.getDirectionCode()) ? MessageDirection.Received.getDirectionCode()
                : MessageDirection.Sent.getDirectionCode();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ArrayAdapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }
    @Override
    public int getCount() {
        return messages.size();
    }

    public Message getItem(Message position) {
        return position;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        Bitmap b;
        // The type is read before inflating because the list only hands back a convertView of the
        // same type, so a reused row already has the matching layout and holder.
        int type = getItemViewType(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // A type other than Received or Sent leaves convertView null, and setTag then throws.
            switch(type) {
                case Received:
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.dialogconvo_row_left, parent,
                            false);
                    viewHolder.txtMessages = (TextView) convertView.findViewById(R.id.txtMessage);
                    viewHolder.imgAvatar = (CircularImageView) convertView.findViewById(R.id.avatar);
                    viewHolder.imgAttachImg = (ImageView) convertView.findViewById(R.id.imgAttachImg);
                    break;
                case Sent:
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.dialogconvo_row_right, parent,
                            false);
                    viewHolder.txtMessages = (TextView) convertView.findViewById(R.id.txtMessage);
                    viewHolder.imgAvatar = (CircularImageView) convertView.findViewById(R.id.avatar);
                    viewHolder.imgAttachImg = (ImageView) convertView.findViewById(R.id.imgAttachImg);
                    break;
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Received messages show the conversation partner's avatar and all others show the user's;
        // the thumbnail is read through the content resolver on every bind.
        if (messages.get(position).getDirection().equals(MessageDirection.Received.getDirectionCode())) {
            b = Common.fetchThumbnail(mContext.getContentResolver(),
                    Common.fetchThumbnailId(mContext.getContentResolver(), PhoneNumber), mContext);
        } else {
            b = Common.fetchThumbnail(mContext.getContentResolver(),
                    Common.fetchThumbnailId(mContext.getContentResolver(), UserPhoneNumber), mContext);
        }

        final String messageText = messages.get(position).getText();
        viewHolder.txtMessages.setText(Common.getSmiledText(mContext, messageText));
        // Listeners are set again on every bind so they capture this row's text; otherwise a
        // recycled row would act on the message it showed before.
        viewHolder.txtMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.CheckStringCoordinate(messageText)) {
                    // The first and last characters are dropped and the rest is split into at most
                    // three parts, so the message may contain commas: an inner part
                    // "12.5,-3.25,see you, soon" gives latitude 12.5, longitude -3.25 and message
                    // "see you, soon".
                    String[] arr = messageText.substring(1, messageText.length() -1).split(",", 3);
                    double latitude = Double.parseDouble(arr[0]);
                    double longitude = Double.parseDouble(arr[1]);
                    String message = arr[2];
                            int widthWindow = mContext.getResources().getDisplayMetrics().widthPixels;
                            int heightWindow = mContext.getResources().getDisplayMetrics().heightPixels;
                            DialogGhostLocation dialogLocation = new DialogGhostLocation(mContext, widthWindow, heightWindow,
                                    latitude, longitude, message);
                            dialogLocation.showDialogMap();
                }
            }
        });

        //Long click to copy text to clipboard
        viewHolder.txtMessages.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Ghost Conversation", messageText);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(mContext, mContext.getString(R.string.toast_copied), Toast.LENGTH_SHORT).show();
                // Returning true consumes the long press, so the click listener does not also
                // run when the finger lifts.
                return true;
            }
        });

        // Linkfy easy
        viewHolder.txtMessages.setMovementMethod(LinkMovementMethod.getInstance(mContext));

        //Check image for ImageView
        if (Common.CheckUrlImage(messageText) && Common.isNetworkAvailable(mContext)) {
            viewHolder.imgAttachImg.setVisibility(View.VISIBLE);
            // Picasso resizes the image to list_detail_image_size and shows a placeholder while
            // loading and the error icon on failure, and the callback then hides the view. Tagging
            // by context groups this adapter's requests under one tag.
            Picasso.with(mContext).load(messageText).placeholder(R.drawable.ghost_loadimage)
                    .resizeDimen(R.dimen.list_detail_image_size, R.dimen.list_detail_image_size)
                    .error(R.drawable.ic_error).centerInside().tag(mContext).into(viewHolder.imgAttachImg, new Callback.EmptyCallback() {
                @Override
                public void onError() {
                    viewHolder.imgAttachImg.setVisibility(View.GONE);
                }
            });
        } else {
            viewHolder.imgAttachImg.setVisibility(View.GONE);
            // Cancelling stops an earlier load for this recycled ImageView from later filling it
            // with another message's image.
            Picasso.with(mContext).cancelRequest(viewHolder.imgAttachImg);
        }
        viewHolder.imgAttachImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full-screen size comes from the service window's display, not from the
                // context's display metrics that the location dialog uses.
                int mWidth = GhostService.getServiceWindow().getDefaultDisplay().getWidth();
                int mHeight = GhostService.getServiceWindow().getDefaultDisplay().getHeight();
                DialogGhostFullscreenImg dialogFullscr = new DialogGhostFullscreenImg(mContext, mWidth, mHeight, messageText);
                dialogFullscr.showFullscreenDialog();
            }
        });



        // Base on message direction
        viewHolder.imgAvatar.setImageBitmap(b);
        return convertView;

    }
    /**
     * Caches the three child views of a row so that rebinding skips findViewById.
     */
    private static class ViewHolder {
        CircularImageView imgAvatar;
        TextView txtMessages;
        ImageView imgAttachImg;
    }
}
