/*
 * Supplies expandable contact cards. Each card's header shows the contact's name, number, avatar
 * and message status, and the expanded part holds call and messages buttons. getCount and both
 * view methods share one contact list. setGhostContacts replaces that list, which is how the
 * filterable wrapper narrows the cards before notifying. The button actions go through the dialog
 * object held by GhostService.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Zalvolio.Classes.Common;
import com.Zalvolio.GhostApp.GhostContacts;
import com.Zalvolio.GhostApp.R;
import com.Zalvolio.GhostDialogs.DialogGhostContacts;
import com.Zalvolio.Service.GhostService;
import com.cengalabs.flatui.views.FlatButton;
import com.nhaarman.listviewanimations.itemmanipulation.expandablelistitem.ExpandableListItemAdapter;
import com.pkmmte.view.CircularImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class GhostCardsAdapter extends ExpandableListItemAdapter<GhostContacts>{

    private Context mContext;
    private List<GhostContacts> lstGhostContacts;
    private SharedPreferences pref;
    public GhostCardsAdapter(Context context, int ExpandableLayout, List<GhostContacts> lstGhostContacts) {
        // The header and content IDs tell the base adapter which containers inside
        // ExpandableLayout receive the title view and the content view.
        super(context, ExpandableLayout, R.id.activity_expandablelistitem_card_header, R.id.activity_expandablelistitem_card_content);
        this.mContext = context;
        this.lstGhostContacts = lstGhostContacts;
        // This is the name of the app's default preference file; MODE_MULTI_PROCESS makes reads
        // pick up values written by other processes.
        pref = mContext.getSharedPreferences(mContext.getPackageName()+"_preferences", Context.MODE_MULTI_PROCESS);
    }

    @Override
    public int getCount() {
        return lstGhostContacts.size();
    }

    public GhostContacts getItem(GhostContacts position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setGhostContacts(ArrayList<GhostContacts> ghostContacts) {
        // Does not notify; the caller redraws, as the filter's publishResults does right after
        // this call.
        this.lstGhostContacts = ghostContacts;
    }

    private static class HeaderViewHolder {
        TextView txtName, txtNumber, txtMessageInfo;
        CircularImageView imgAvatar;
        LinearLayout CardLayout;
    }

    @Override
    @NonNull
    public View getTitleView(final int position, @Nullable View convertView, @NonNull ViewGroup viewGroup) {
        final HeaderViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.googlecards_ghostcard, viewGroup, false);
            viewHolder = new HeaderViewHolder();
            viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            viewHolder.txtNumber = (TextView) convertView.findViewById(R.id.txtNumber);
            viewHolder.imgAvatar = (CircularImageView) convertView.findViewById(R.id.avatar);
            viewHolder.txtMessageInfo = (TextView) convertView.findViewById(R.id.txtMessageInfo);
            viewHolder.CardLayout = (LinearLayout) convertView.findViewById(R.id.cardlayout);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HeaderViewHolder) convertView.getTag();
        }
        // The card colour setting defaults to the White string, and only a value equal to the
        // Black string restyles the card with a dark background and MilkWhite text.
        String CardColor = pref.getString("CardColor", mContext.getResources().getString(R.string.White));
        if (CardColor.equals(mContext.getResources().getString(R.string.Black))) {
            viewHolder.CardLayout.setBackgroundResource(R.drawable.cardblack_noborder);
            viewHolder.txtName.setTextColor(mContext.getResources().getColor(R.color.MilkWhite));
            viewHolder.txtNumber.setTextColor(mContext.getResources().getColor(R.color.MilkWhite));
        }

        final String PhoneNumber = lstGhostContacts.get(position).getPhoneNumber();
        viewHolder.txtName.setText(lstGhostContacts.get(position).getFullName());
        viewHolder.txtNumber.setText(PhoneNumber);
        // An unread message takes priority: the status text and avatar border use Pomegranate
        // whatever the last-message date is. Otherwise the border is PeterRiver and the grey
        // status shows either the last message time as "yyyy-MM-dd HH:mm" or "Zero Messages" when
        // no date is stored.
        if (lstGhostContacts.get(position).getHasUnreadMessage()) {
            viewHolder.txtMessageInfo.setText("New Message");
            viewHolder.txtMessageInfo.setTextColor(mContext.getResources().getColor(R.color.Pomegranate));
            viewHolder.imgAvatar.setBorderColor(mContext.getResources().getColor(R.color.Pomegranate));
        } else {
            viewHolder.imgAvatar.setBorderColor(mContext.getResources().getColor(R.color.PeterRiver));
            if (lstGhostContacts.get(position).getLastMessageDate() != null) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String formattedDate = df.format(lstGhostContacts.get(position).getLastMessageDate());
                viewHolder.txtMessageInfo.setText("Last message on: " + formattedDate);
            } else {
                viewHolder.txtMessageInfo.setText("Zero Messages");
            }
            viewHolder.txtMessageInfo.setTextColor(mContext.getResources().getColor(android.R.color.darker_gray));
        }
        // The avatar is looked up from the contact's number on every bind; nothing here caches it.
        Bitmap b = Common.fetchThumbnail(mContext.getContentResolver(),
                Common.fetchThumbnailId(mContext.getContentResolver(), PhoneNumber), mContext);
        viewHolder.imgAvatar.setImageBitmap(b);
        return convertView;
    }

    /**
     * Holds the two buttons of the expanded part so that recycled content views skip findViewById.
     */
    private static class ContentViewHolder {
        FlatButton btnCall, btnMessages;
    }

    @Override
    @NonNull
    public View getContentView(final int position, @Nullable View convertView, @NonNull ViewGroup viewGroup) {
        ContentViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.expandable_content, viewGroup, false);
            viewHolder = new ContentViewHolder();
            viewHolder.btnCall = (FlatButton) convertView.findViewById(R.id.btn_ghost_call);
            viewHolder.btnMessages = (FlatButton) convertView.findViewById(R.id.btn_ghost_messages);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ContentViewHolder) convertView.getTag();
        }
        // The number and name are copied into finals so the click listeners keep this position's
        // contact even after the list is replaced.
        final String PhoneNumber = lstGhostContacts.get(position).getPhoneNumber();
        final String Name = lstGhostContacts.get(position).getFullName();
        viewHolder.btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call starts first. The contacts dialog layout is then removed from the
                // service dialog's root layout, and the dialog is recorded as closed.
                Common.makeCall(mContext, PhoneNumber);
                GhostService.getGhostDialog().CloseDialog(DialogGhostContacts.getDialogLayoutResource(),
                                                        GhostService.getGhostDialog().getRootLayout());
                GhostService.getGhostDialog().setIsGhostContactsClose();
            }
        });
        viewHolder.btnMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Opens the conversation for this contact and leaves the contacts dialog open.
                    GhostService.getGhostDialog().showConversationDialog(Name, PhoneNumber);
            }
        });
        return convertView;
    }
}
