/*
 * Lists the phone's contacts as cards, each with a checkbox that marks the contact as a ghost
 * contact. Each bind looks up the stored record matching the card's name and number and shows its
 * flag. The checkbox writes changes back through GhostContactRepository and creates a record the
 * first time a contact is checked. The checkboxes are disabled while Common.isMyServiceRunning
 * reports true, so they can only be changed when it reports false.
 */
package com.Zalvolio.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Zalvolio.Classes.BitmapCache;
import com.Zalvolio.Classes.Common;
import com.Zalvolio.Classes.GhostContactRepository;
import com.Zalvolio.Classes.PhoneContact;
import com.Zalvolio.GhostApp.GhostContacts;
import com.Zalvolio.GhostApp.R;
import com.cengalabs.flatui.views.FlatCheckBox;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GoogleCardsAdapter extends ArrayAdapter<PhoneContact>{

    private Context mContext;
    private BitmapCache mMemoryCache;
    private ArrayList<PhoneContact> listPhoneContacts;
    public GoogleCardsAdapter(Context context, ArrayList<PhoneContact> objects){
        // The same list goes to the base ArrayAdapter and is kept here; setlistPhoneContacts
        // replaces only this field, which getCount and getView read.
        super(context, R.layout.googlecards_phonecard, objects);
        this.mContext = context;
        mMemoryCache = new BitmapCache();
        this.listPhoneContacts = objects;
    }

    public void setlistPhoneContacts(ArrayList<PhoneContact> listPhoneContacts) {
        // Does not notify; call notifyDataSetChanged afterwards for the cards to redraw.
        this.listPhoneContacts = listPhoneContacts;
    }

    @Override
    public int getCount() {
        return listPhoneContacts.size();
    }

    public PhoneContact getItem(PhoneContact item) {
        return item;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        TextView txtName;
        TextView txtNumber;
        CircularImageView imgAvatar;
        FlatCheckBox GhostCheckbox;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.googlecards_phonecard, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            viewHolder.txtNumber = (TextView) convertView.findViewById(R.id.txtNumber);
            viewHolder.imgAvatar = (CircularImageView) convertView.findViewById(R.id.avatar);
            viewHolder.GhostCheckbox = (FlatCheckBox) convertView.findViewById(R.id.ghost_checkbox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.txtName.setText(listPhoneContacts.get(position).Name);
        viewHolder.txtNumber.setText(listPhoneContacts.get(position).Phone);
        viewHolder.imgAvatar.setImageBitmap(listPhoneContacts.get(position).Picture);

        final GhostContacts Contact;

        // The query uses the name and number just written to the TextViews, so it matches what the
        // card shows, and it runs on every bind. When several records share the name and number,
        // only the first is used.
        List<GhostContacts> listContact = GhostContactRepository.getGhostContactByNameAndPhone(mContext,
                                                    viewHolder.txtName.getText().toString(),
                                                    viewHolder.txtNumber.getText().toString());
        if (listContact.size() > 0) {
            Contact = listContact.get(0);
            viewHolder.GhostCheckbox.setChecked(Contact.getIsGhostContact());
        } else {
            Contact = null;
            viewHolder.GhostCheckbox.setChecked(false);
        }
        // The listener captures the record found at bind time, and whether that record exists
        // decides between creating and updating.
        viewHolder.GhostCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlatCheckBox chkbox = (FlatCheckBox) v;
                if (chkbox.isChecked()) {
                    if (Contact == null) {
                        GhostContacts newContact = new GhostContacts();
                        newContact.setFullName(viewHolder.txtName.getText().toString());
                        newContact.setPhoneNumber(viewHolder.txtNumber.getText().toString());
                        newContact.setIsGhostContact(true);
                        newContact.setHasUnreadMessage(false);
                        newContact.setDateCreated(new Date());
                        GhostContactRepository.insertOrUpdate(mContext, newContact);
                        // Rebinding after the insert lets getView find the new record. A later
                        // uncheck on this card then updates that record, instead of seeing Contact
                        // still null and doing nothing.
                        notifyDataSetChanged();
                    } else {
                        Contact.setIsGhostContact(true);
                        GhostContactRepository.insertOrUpdate(mContext, Contact);
                    }
                } else {
                    if (Contact != null) {
                        Contact.setIsGhostContact(false);
                        GhostContactRepository.insertOrUpdate(mContext, Contact);
                    }
                }
            }
        });


        if (Common.isMyServiceRunning(mContext)) {
            viewHolder.GhostCheckbox.setEnabled(false);
        } else {
            viewHolder.GhostCheckbox.setEnabled(true);
        }
        return convertView;
    }

}
