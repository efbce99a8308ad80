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

import dalrelia.manga.reader.R;
import dalrelia.manga.reader.model.Category;
import dalrelia.manga.reader.model.CombinedTag;

/**
 * Checkbox list of category names; all checkboxes share one change listener passed in by the
 * caller.
 */
public class LeftMenuAdapter extends ArrayAdapter<String> {

    private ArrayList<Category> categories;
    private Context _context;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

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
        // The text comes from the categories list, not from the ArrayAdapter's own items, which is
        // why getCount is overridden.
        final String childText = categories.get(position).name;

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.right_menu_item_layout, null);
        }

        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.sourceName);
        AppCompatCheckBox radioButton = (AppCompatCheckBox) convertView.findViewById(R.id.cateSelection);
        // The listener is set before the tag is replaced, so a recycled checkbox keeps its checked
        // state and no callback runs during binding.
        radioButton.setOnCheckedChangeListener(onCheckedChangeListener);

        // Every bind attaches a new, empty CombinedTag; nothing here records the row position on
        // it.
        CombinedTag combinedTag = new CombinedTag();
        radioButton.setTag(combinedTag);
        txtListChild.setText(childText);
        return convertView;
    }

    @Override
    public long getItemId(int groupPosition) {
        return 0;
    }

    public boolean hasStableIds() {
        return false;
    }
}
