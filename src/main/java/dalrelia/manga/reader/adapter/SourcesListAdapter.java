/*
 * Shows one radio-button row per source title, with one check listener shared by all rows. Each
 * row's button takes the id at the same position in radioIds and a tag pairing that source with
 * the id, so the listener can tell which source was picked. The row at selectedSourcePosFirstTime
 * is checked and all others unchecked.
 */
package dalrelia.manga.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import dalrelia.manga.reader.R;
import dalrelia.manga.reader.model.CombinedTag;
import dalrelia.manga.reader.model.Source;

public class SourcesListAdapter extends ArrayAdapter<String> {

    private List<Source> _listDataChild;
    private Context _context;

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private ArrayList<Integer> radioIds;

    /**
     * Row to show checked; the start value of -1 matches no position, so every row starts
     * unchecked.
     */
    public int selectedSourcePosFirstTime = -1;

    public SourcesListAdapter(Context context, int textViewResourceId, List<Source> listChildData,
                              CompoundButton.OnCheckedChangeListener onCheckedChangeListener,
                              ArrayList<Integer> radioIds) {
        super(context, textViewResourceId);
        this._context = context;
        this._listDataChild = listChildData;
        this.onCheckedChangeListener = onCheckedChangeListener;
        this.radioIds = radioIds;
    }

    /**
     * radioIds must be at least as long as the source list, or get throws for the later rows. The
     * listener is attached before setChecked, so a row whose checked state changes during binding
     * also reports to it.
     */
    @Override
    public View getView(final int groupPosition, View convertView, ViewGroup parent) {
        String childText = this._listDataChild.get(groupPosition).title;

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.source_item_layout, null);
        }

        TextView txtListChild =  convertView.findViewById(R.id.sourceName);

        // The button is found by place, the row's second child, since its id is replaced below.
        RadioButton radioButton = (RadioButton) ((ViewGroup) convertView).getChildAt(1);
        radioButton.setOnCheckedChangeListener(onCheckedChangeListener);

        CombinedTag ct = new CombinedTag();
        ct.source = _listDataChild.get(groupPosition);
        ct.id = radioIds.get(groupPosition);

        radioButton.setId(radioIds.get(groupPosition));
        radioButton.setTag(ct);


        txtListChild.setText(childText);

        if(selectedSourcePosFirstTime == groupPosition){
            radioButton.setChecked(true);
        }
        else{
            radioButton.setChecked(false);
        }


        return convertView;
    }

    @Override
    public int getCount() {
        return _listDataChild.size();
    }

    /**
     * All rows share id 0, and hasStableIds returns false to match.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
