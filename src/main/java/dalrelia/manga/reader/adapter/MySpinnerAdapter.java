/*
 * Supplies a spinner with rows built from a string array, using one row layout for the closed
 * spinner and another for its drop-down list. Both getView and getDropDownView route to
 * getCustomView, which inflates the chosen layout only when no view is offered for reuse and then
 * writes the string at the position into the row's spinner_text view.
 */
package dalrelia.manga.reader.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dalrelia.manga.reader.R;

public class MySpinnerAdapter extends ArrayAdapter<String> {
    private Activity activity;
    private String[] data;
    LayoutInflater inflater;

    public MySpinnerAdapter(Activity activity, String[] objects, int layout) {
        super(activity, layout, objects);

        this.activity = activity;
        data = objects;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getCustomView(true, position, cnvtView, prnt);
    }

    @Override
    public View getView(int position, View cnvtView, ViewGroup prnt) {
        return getCustomView(false, position, cnvtView, prnt);
    }

    /**
     * Position indexes data directly, and data is the same array handed to the superclass, so the
     * superclass count keeps every requested position inside the array.
     */
    public View getCustomView(boolean isDropDown, int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(isDropDown ? R.layout.spinner_dropdown_item_row : R.layout.spinner_item_row, parent, false);
        }
        TextView tv = (TextView)convertView.findViewById(R.id.spinner_text);
        tv.setText(data[position]);
        return convertView;
    }
}
