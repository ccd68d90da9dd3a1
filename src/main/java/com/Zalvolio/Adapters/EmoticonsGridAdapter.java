/*
 * Fills an emoticon picker grid from the symbol-to-drawable map returned by Common.initEmoticons,
 * showing each symbol's text with its image. The list is built once in the constructor, and
 * getView, getCount and getItem all read from it.
 */
package com.Zalvolio.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.Zalvolio.Classes.Common;
import com.Zalvolio.Classes.Emoticons;
import com.Zalvolio.GhostApp.R;
import com.cengalabs.flatui.views.FlatTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EmoticonsGridAdapter extends ArrayAdapter<Emoticons> {

    Context mContext;
    private ArrayList<Emoticons> emoticons;

    public EmoticonsGridAdapter(Context context) {
        super(context, R.layout.emoticons_item);
        mContext = context;
        emoticons = new ArrayList<Emoticons>();
        // Entries follow the HashMap's iteration order, so grid positions are not tied to the
        // order the map was filled; getItem stays consistent with the grid only because it reads
        // this same list.
        HashMap<String, Integer> maps = Common.initEmoticons();
        for (Map.Entry<String, Integer> entry : maps.entrySet()) {
            // The map key is the symbol text and the value is the drawable resource ID.
            emoticons.add(new Emoticons(entry.getValue(), entry.getKey()));
        }
    }

    private static class ViewHolder {
        FlatTextView txtName;
        ImageView imgEmoticon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.emoticons_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.txtName = (FlatTextView) convertView.findViewById(R.id.item_text);
            viewHolder.imgEmoticon = (ImageView) convertView.findViewById(R.id.item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.txtName.setText(emoticons.get(position).EmoticonSymbol);
        viewHolder.imgEmoticon.setImageResource(emoticons.get(position).ResourceID);
        return convertView;
    }

    @Override
    public int getCount() {
        return emoticons.size();
    }

    @Override
    public Emoticons getItem(int position) {
        // Reads from this adapter's own list, because the base ArrayAdapter was given no objects.
        return emoticons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
