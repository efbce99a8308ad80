/*
 * Lists Category names with a checkbox per row and keeps the checked positions in a set inside the
 * adapter, so recycled rows show the right state after scrolling. Each user toggle updates that
 * set first and then goes to the listener given at construction. That listener can read the row
 * position from the CombinedTag placed on the checkbox.
 */
package dalrelia.manga.reader.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import dalrelia.manga.reader.R;
import dalrelia.manga.reader.model.Category;
import dalrelia.manga.reader.model.CombinedTag;

public class LeftMenuAdapter extends ArrayAdapter<String> {

    private ArrayList<Category> categories;
    private Context _context;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    /**
     * Holds row positions rather than categories, so the set is not adjusted if the category list
     * changes order or size.
     */
    private HashSet<Integer> checkedPositions = new HashSet<>();

    public LeftMenuAdapter(Context context, int listItemLayoutResourceId, ArrayList<Category> cateItems, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        super(context, listItemLayoutResourceId);
        _context = context;
        categories = cateItems;
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Count and text come from the categories list rather than from the base ArrayAdapter's
        // own items.
        final String childText = categories.get(position).name;

        // Only a missing view is inflated; a recycled one is reused and fully rebound below.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.right_menu_item_layout, null);
        }

        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.sourceName);
        AppCompatCheckBox radioButton = (AppCompatCheckBox) convertView.findViewById(R.id.cateSelection);
        // The row's own checked state is set with no listener attached, so no callback runs
        // during binding. The adapter records each change before passing it on.
        radioButton.setOnCheckedChangeListener(null);
        radioButton.setChecked(checkedPositions.contains(position));
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The position is captured from this bind; because the listener is replaced on
                    // every bind, it always matches the row currently shown.
                    checkedPositions.add(position);
                } else {
                    checkedPositions.remove(position);
                }
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });

        // Every bind attaches a new CombinedTag holding the row position, so the shared listener
        // can tell which category changed.
        CombinedTag combinedTag = new CombinedTag();
        combinedTag.id = position;
        radioButton.setTag(combinedTag);
        txtListChild.setText(childText);
        return convertView;
    }

    @Override
    public long getItemId(int groupPosition) {
        // Every row reports id 0, in line with hasStableIds returning false.
        return 0;
    }

    public boolean hasStableIds() {
        return false;
    }
}
