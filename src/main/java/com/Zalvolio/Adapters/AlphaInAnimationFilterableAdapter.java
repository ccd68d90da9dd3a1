/*
 * Wraps a GhostCardsAdapter in the fade-in animation adapter and adds filtering by name. The
 * filter searches a snapshot of the contact list taken on its first run and builds the matching
 * sublist. It then hands that sublist to the wrapped cards adapter and asks it to redraw. Matching
 * runs in performFiltering, off the UI thread, and the list swap happens in publishResults, back
 * on it.
 */
package com.Zalvolio.Adapters;

import android.support.annotation.NonNull;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.Zalvolio.GhostApp.GhostContacts;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;

import java.util.ArrayList;

public class AlphaInAnimationFilterableAdapter extends AlphaInAnimationAdapter implements Filterable {

    public ArrayList<GhostContacts> orig;
    public ArrayList<GhostContacts> lstGhostContacts;
    private GhostCardsAdapter ghostAdapter;

    public AlphaInAnimationFilterableAdapter(@NonNull BaseAdapter adapter, ArrayList<GhostContacts> lstGhostContacts) {
        super(adapter);
        // The adapter passed in must be a GhostCardsAdapter; any other BaseAdapter makes this cast
        // throw ClassCastException.
        ghostAdapter = (GhostCardsAdapter) adapter;
        this.lstGhostContacts = lstGhostContacts;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults oReturn = new FilterResults();
                final ArrayList<GhostContacts> results = new ArrayList<GhostContacts>();
                // The full list is captured only once, so each later query searches every contact
                // rather than the previous result; typing "an" and then "ann" both scan the whole
                // list.
                if (orig == null)
                    orig = lstGhostContacts;
                if (constraint != null) {
                    if (orig != null && orig.size() > 0) {
                        for (final GhostContacts g : orig) {
                            // Case-insensitive substring match on the full name: "AN" matches both
                            // "Anna" and "Brian", and an empty constraint matches every contact.
                            if (g.getFullName().toLowerCase()
                                    .contains(constraint.toString().toLowerCase()))
                                results.add(g);
                        }
                    }
                    oReturn.values = results;
                    oReturn.count = results.size();
                }
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                lstGhostContacts = (ArrayList<GhostContacts>) results.values;
                // Without a constraint there is no result, and the cards adapter is only
                // invalidated; an empty result empties it.
                if (results.values == null)
                    ghostAdapter.notifyDataSetInvalidated();
                else {
                    ghostAdapter.setGhostContacts(lstGhostContacts);
                    ghostAdapter.notifyDataSetChanged();
                }
            }
        };
    }
}
