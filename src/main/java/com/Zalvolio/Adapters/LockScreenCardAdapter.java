/*
 * Shows messages received while the lock screen is up as cards in a list. The cards are backed by
 * a local list that add and remove change, and each change refreshes the view. For each row,
 * getView reuses or inflates a card, applies the card color stored in shared preferences, looks up
 * the message's contact, and fills in the name, the text with smileys, the time received and a
 * contact thumbnail. The card color and the contact are read again every time a row is bound.
 */
package com.Zalvolio.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Zalvolio.Classes.Common;
import com.Zalvolio.Classes.GhostContactRepository;
import com.Zalvolio.GhostApp.GhostContacts;
import com.Zalvolio.GhostApp.Message;
import com.Zalvolio.GhostApp.R;
import com.pkmmte.view.CircularImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class LockScreenCardAdapter extends ArrayAdapter<Message> {
    private Context mContext;
    /**
     * Backs getCount, getItem and getView, so the card list shows only what add and remove put
     * here.
     */
    private ArrayList<Message> messages;
    private SharedPreferences pref;

    public LockScreenCardAdapter(Context context) {
        super(context, R.layout.googlecards_ghostcard);
        this.mContext = context;
        this.messages = new ArrayList<>();
        // Opens the same preferences file that SMSReceiver opens. The MODE_MULTI_PROCESS flag
        // makes values written by another process be re-read when the file is fetched.
        this.pref = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Message getItem(int position) {
        return this.messages.get(position);
    }

    /**
     * Removes by index from the backing list, which shifts later cards down by one, then redraws.
     */
    public void remove(int position) {
        this.messages.remove(position);
        this.notifyDataSetChanged();
    }

    /**
     * Appends to the backing list, so the new message becomes the last card, then redraws the
     * list.
     */
    public void add(Message object) {
        super.add(object);
        this.messages.add(object);
        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so ids change when an earlier card is removed.
        return position;
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // assign the view we are converting to a local variable
        View v = convertView;
        HeaderViewHolder holder;

        // first check to see if the view is null. if so, we have to inflate it.
        // to inflate it basically means to render, or show, the view.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(this.mContext);
            // Passing false keeps the new card out of the parent, because the list attaches the
            // returned view itself.
            v = inflater.inflate(R.layout.lockscreen_card, parent, false);
            holder = new HeaderViewHolder();

            holder.txtName = (TextView) v.findViewById(R.id.txtName);
            holder.txtMessage = (TextView) v.findViewById(R.id.txtMessage);
            holder.imgAvatar = (CircularImageView) v.findViewById(R.id.avatar);
            holder.txtMessageInfo = (TextView) v.findViewById(R.id.txtMessageInfo);
            holder.CardLayout = (LinearLayout) v.findViewById(R.id.cardlayout);
            // Stores the holder on the view so that a recycled card skips the findViewById
            // lookups.
            v.setTag(holder);
        } else {
            holder = (HeaderViewHolder) v.getTag();
        }

        //set card color
        String MainColor = pref.getString("CardColor", mContext.getResources().getString(R.string.White));
        if (MainColor.equals(mContext.getResources().getString(R.string.Black))) {
            holder.CardLayout.setBackgroundResource(R.drawable.cardblack);
            holder.txtName.setTextColor(mContext.getResources().getColor(R.color.MilkWhite));
            holder.txtMessage.setTextColor(mContext.getResources().getColor(R.color.MilkWhite));
            holder.txtMessageInfo.setTextColor(mContext.getResources().getColor(R.color.MilkWhite));
        }

        // Resolves the contact from the message's contact id on each bind, so the name and number
        // match the stored contact.
        GhostContacts contact = GhostContactRepository.getGhostContactWithId(mContext, messages.get(position).getGhostContactId());
        String PhoneNumber = contact.getPhoneNumber();

        //fill UI
        holder.txtName.setText(contact.getFullName());
        holder.txtMessage.setText(Common.getSmiledText(mContext, messages.get(position).getText()));
        // The pattern gives the year, month and day, then a 24-hour hour and minute.
        String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(messages.get(position).getDateCreated());
        holder.txtMessageInfo.setText("Received on: " + formattedDate);

        // Looks up a thumbnail id from the contact's phone number, then loads that thumbnail's
        // bitmap as the avatar.
        Bitmap bitmap = Common.fetchThumbnail(mContext.getContentResolver(),
                Common.fetchThumbnailId(mContext.getContentResolver(), PhoneNumber), mContext);
        holder.imgAvatar.setImageBitmap(bitmap);

        return v;
    }

    private static class HeaderViewHolder {
        TextView txtName;
        CircularImageView imgAvatar;
        TextView txtMessage;
        TextView txtMessageInfo;
        LinearLayout CardLayout;
    }
}
