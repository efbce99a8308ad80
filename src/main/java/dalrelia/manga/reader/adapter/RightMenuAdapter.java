/*
 * Displays categories as checkbox rows with one header row inserted among them, and reports
 * checkbox changes to a listener supplied by the caller. The header sits at row
 * MyApplication.headerPosition, or after the last category when there are fewer categories, so
 * there is always one more row than there are categories. Each checkbox carries its Category as
 * its tag for that shared listener. Its checked state comes from checkedIds, or from
 * statusCheckedList for categories whose id is -1. The caller owns both sets and hands them over
 * through the two update methods.
 */
package dalrelia.manga.reader.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.model.Category;

public class RightMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<Category> categories;
    /**
     * Ids of checked categories; the update methods replace this set by reference, not by copy.
     */
    private HashSet<Integer> checkedIds = new HashSet<>();
    /**
     * Names of checked entries whose id is -1, which are matched by name rather than by id.
     */
    private HashSet<String> statusCheckedList = new HashSet<>();
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public RightMenuAdapter(Context context, ArrayList<Category> categories, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.context = context;
        this.categories = categories;
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 1 is the header row, as chosen by getItemViewType.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_header, parent, false);
            holder = new HeaderHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.right_menu_item_layout, parent, false);
            holder = new ItemViewHolder(itemView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int index) {
        // Items after the header are shifted by one in the category list
        int position = index;
        // With headerPosition 5, rows 0 to 4 show categories 0 to 4, row 5 is the header and row 6
        // shows category 5. When the header is the last row, no category row lies past it, so
        // nothing shifts.
        if (index > MyApplication.headerPosition) {
            position = index - 1;
        }
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).cateName.setText(categories.get(position).name);
            // Hides the divider on the category directly above the header, e.g. category 4 when
            // headerPosition is 5.
            if (position == MyApplication.headerPosition - 1) {
                ((ItemViewHolder) holder).seperator.setVisibility(View.INVISIBLE);
            } else {
                ((ItemViewHolder) holder).seperator.setVisibility(View.VISIBLE);
            }

            ((ItemViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                // A tap anywhere on the row toggles the checkbox, which changes its checked state
                // and so reaches the checked-change listener.
                @Override
                public void onClick(View v) {
                    ((ItemViewHolder) holder).cateSelection.toggle();
                }
            });

            ((ItemViewHolder) holder).cateSelection.setTag(categories.get(position));
            if (categories.get(position).id == -1) {
                ((ItemViewHolder) holder).cateSelection.setChecked(statusCheckedList.contains(categories.get(position).name));
            } else {
                ((ItemViewHolder) holder).cateSelection.setChecked(checkedIds.contains(categories.get(position).id));
            }
            ((ItemViewHolder) holder).cateSelection.setOnCheckedChangeListener(onCheckedChangeListener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With fewer categories than headerPosition, the header is the last row.
        if (position == Math.min(MyApplication.headerPosition, categories.size())) {
            // For example, headerPosition 5 puts the header at row 5 with ten categories, but at
            // row 3 with three categories.
            return 1;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header.
        return categories.size() + 1;
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {

        public HeaderHolder(View view) {
            super(view);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView cateName;
        public AppCompatCheckBox cateSelection;
        public View seperator;

        public ItemViewHolder(View view) {
            super(view);
            cateName = (TextView) view.findViewById(R.id.cateName);
            cateSelection = (AppCompatCheckBox)view.findViewById(R.id.cateSelection);
            seperator = view.findViewById(R.id.seperator);
        }
    }

    /**
     * Swaps in the new sets without redrawing, so visible checkboxes keep their current state
     * until their rows are bound again.
     */
    public void updateCheckedIdsWithoutNotify(HashSet<Integer> checkedIds, HashSet<String> statusCheckedList) {
        this.checkedIds = checkedIds;
        this.statusCheckedList = statusCheckedList;
    }

    /**
     * Same swap, then rebinds every row so each checkbox reflects the new sets.
     */
    public void updateCheckedIds(HashSet<Integer> checkedIds, HashSet<String> statusCheckedList) {
        this.checkedIds = checkedIds;
        this.statusCheckedList = statusCheckedList;
        notifyDataSetChanged();
    }
}
