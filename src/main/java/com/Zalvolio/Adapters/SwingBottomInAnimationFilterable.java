/*
 * Adds name filtering to a swing-in animation adapter that wraps a GoogleCardsAdapter of phone
 * contacts. performFiltering keeps the contacts whose names contain the query. publishResults then
 * passes the list it gets to the wrapped adapter and refreshes it. The first contact list seen by
 * the filter is kept in orig and serves as the source for every later search.
 */
package com.Zalvolio.Adapters;

import android.support.annotation.NonNull;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import com.Zalvolio.Classes.PhoneContact;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import java.util.ArrayList;

public class SwingBottomInAnimationFilterable extends SwingBottomInAnimationAdapter implements Filterable{

    /**
     * Set on the first filtering pass and never reset, so later searches always scan that first
     * list.
     */
    public ArrayList<PhoneContact> orig;
    /**
     * Holds the latest filter result after publishResults, or the list from the constructor before
     * any filtering.
     */
    public ArrayList<PhoneContact> listPhoneContact;
    private GoogleCardsAdapter googleAdapter;

    public SwingBottomInAnimationFilterable(@NonNull BaseAdapter baseAdapter, ArrayList<PhoneContact> listPhoneContact) {
        super(baseAdapter);
        this.listPhoneContact = listPhoneContact;
        // The cast requires the wrapped adapter to be a GoogleCardsAdapter, or construction throws
        // ClassCastException.
        googleAdapter = (GoogleCardsAdapter) baseAdapter;
    }

    public void setAbsListView(ListView listview) {
        super.setAbsListView(listview);
    }


    @Override
    public Filter getFilter() {

        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                listPhoneContact = (ArrayList<PhoneContact>) results.values;
                // Without a constraint there is no result, and the wrapped adapter is only
                // invalidated; an empty result empties it.
                if (results.values == null) {
                    googleAdapter.notifyDataSetInvalidated();
                } else {
                    googleAdapter.setlistPhoneContacts(listPhoneContact);
                    googleAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {

                Filter.FilterResults oReturn = new Filter.FilterResults();
                // Starts empty, so a query with no matches publishes an empty list rather than
                // null.
                ArrayList<PhoneContact> results = new ArrayList<>();
                if (orig == null)
                    orig = listPhoneContact;
                if (constraint != null) {
                    if (orig != null && orig.size() > 0) {
                        for (final PhoneContact g : orig) {
                            // Matching is a case-insensitive substring test on the name. For
                            // example, "an" matches both "Anna" and "Dan".
                            if (g.Name.toLowerCase().contains(constraint.toString().toLowerCase()))
                                results.add(g);
                        }
                    }
                    oReturn.values = results;
                    oReturn.count = results.size();
                }
                return oReturn;
            }
        };
    }
}
