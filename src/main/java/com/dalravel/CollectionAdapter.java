/*
 * Backs a grid of PromoteItem rows, each showing the item's name, an image loaded by Glide from
 * the item's image string, and a checkbox. Checked rows are kept by position in selectedPos.
 * getSlectedItems maps those positions back to items in the same list whenever the caller asks for
 * the chosen entries.
 */
package com.dalravel;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalravel.model.PromoteItem;

import java.util.ArrayList;
import java.util.HashSet;

public class CollectionAdapter extends ArrayAdapter<PromoteItem> {
    private ArrayList<PromoteItem> collectionItems;
    /**
     * Holds positions of checked rows, not the items themselves. They index collectionItems, so
     * they stay valid only while that list keeps its length and order.
     */
    private HashSet<Integer> selectedPos = new HashSet<>();
    private LayoutInflater inflater;

    public CollectionAdapter(Context context, int textViewResourceId,
                             LayoutInflater inflater, ArrayList<PromoteItem> collectionItems) {
        // The list is not handed to ArrayAdapter, so the adapter's own storage stays empty.
        // getCount and getView read collectionItems instead.
        super(context, textViewResourceId);
        this.inflater = inflater;
        this.collectionItems = collectionItems;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Builds a new list on each call by looking up every checked position in collectionItems. The
     * order follows the HashSet's iteration rather than the order of checking, and with nothing
     * checked the list is empty.
     */
    public ArrayList<PromoteItem> getSlectedItems() {
        ArrayList<PromoteItem> selectedItems = new ArrayList<>();
        for (Integer pos : selectedPos) {
            selectedItems.add(collectionItems.get(pos));
        }
        Log.i("CollectionAdapter", "selected " + selectedItems.size());

        return selectedItems;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            // Inflated with no parent. Its three views are then cached in a ViewHolder on the tag,
            // so recycled rows skip findViewById.
            convertView = inflater.inflate(R.layout.style_start_collection_item, null);

            viewHolder = new ViewHolder();
            viewHolder.collectionItemImg = (ImageView) convertView.findViewById(R.id.collectionItemImg);
            viewHolder.collectionItemTitle = (TextView) convertView.findViewById(R.id.collectionItemTitle);
            viewHolder.collectionCheckboxItem = (CheckBox) convertView.findViewById(R.id.selectCollectCbxSS);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.collectionItemTitle.setText(collectionItems.get(position).getItemName());
        Glide.with(getContext()).load(Uri.parse(collectionItems.get(position).getItemImage())).into(viewHolder.collectionItemImg);

        //checkbox item
        viewHolder.collectionCheckboxItem.setOnCheckedChangeListener
                (new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            // position is the final copy captured for this row's binding. The
                            // removal below boxes it to an Integer, so it removes that value from
                            // the set rather than an index.
                            selectedPos.add(position);
                        } else
                            selectedPos.remove(position);
                    }
                });
        // Set after the listener, so a recycled checkbox shows this row's state and the listener
        // it fires already belongs to this row.
        viewHolder.collectionCheckboxItem.setChecked(selectedPos.contains(position));

        return convertView;
    }

    private class ViewHolder {
        ImageView collectionItemImg;
        TextView collectionItemTitle;
        CheckBox collectionCheckboxItem;
    }

    @Override
    public int getCount() {
        return collectionItems.size();
    }
}
