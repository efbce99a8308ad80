package dalrelia.manga.reader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import dalrelia.manga.reader.R;
import dalrelia.manga.reader.model.ChapterInfo;

/**
 * Chapters with a check box each, checked by chapter name. Each check box carries its ChapterInfo
 * as tag and reports to the screen's listener. In range mode a first tap marks the start row and
 * a second tap checks every row between the two, then reports the range.
 */
public class ChaptersSelectionAdapter extends RecyclerView.Adapter<ChaptersSelectionAdapter.SelectionHolder> {

    /**
     * Translucent grey (alpha 60 of 255) that marks the range's start row.
     */
    private static final int FIRST_POINT_COLOR = Color.argb(60, 128, 128, 128);

    private ArrayList<ChapterInfo> chapters;
    private OnItemClick onItemClick;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private RangeSelectionCallback rangeSelectionCallback;
    /**
     * Checks are kept by chapter name, so chapters sharing a name are checked together.
     */
    private HashSet<String> checkedNames = new HashSet<>();

    public boolean selectRangeMode = false;
    /**
     * -1 means no start row has been chosen yet.
     */
    public int firstSelectPoint = -1;

    public interface OnItemClick {
        void onClick(int position);
    }

    public interface RangeSelectionCallback {
        void onSelectRange(int firstIndex, int lastIndex);
    }

    public ChaptersSelectionAdapter(ArrayList<ChapterInfo> chapters, OnItemClick onItemClick,
                                    CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.chapters = chapters;
        this.onItemClick = onItemClick;
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public void setRangeSelectionCallback(RangeSelectionCallback rangeSelectionCallback) {
        this.rangeSelectionCallback = rangeSelectionCallback;
    }

    public void updateCheckedList(HashSet<String> checkedNames) {
        // Does not redraw; visible rows keep their old state until they are bound again.
        this.checkedNames = checkedNames;
    }

    public void updateCheckedListAndNotify(HashSet<String> checkedNames) {
        this.checkedNames = checkedNames;
        notifyDataSetChanged();
    }

    @Override
    public SelectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chapter_selection_item_layout, parent, false);
        return new SelectionHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SelectionHolder holder, int position) {
        ChapterInfo chapter = chapters.get(position);
        holder.chapterTitle.setText(chapter.chapterName);
        // The listener is detached while the recycled box is set, so binding reports no change.
        holder.checkBox.setOnCheckedChangeListener(null);
        // The tag tells the screen's listener which chapter the box belongs to.
        holder.checkBox.setTag(chapter);
        holder.checkBox.setChecked(checkedNames.contains(chapter.chapterName));
        holder.checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
        // In range mode taps on the box go to the row instead.
        holder.checkBox.setClickable(!selectRangeMode);
        holder.itemView.setBackgroundColor(selectRangeMode && position == firstSelectPoint ? FIRST_POINT_COLOR : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                if (selectRangeMode) {
                    selectRangePoint(v.getContext(), pos);
                } else {
                    // The listener is attached by now, so this toggle reaches the screen like a
                    // tap on the box.
                    holder.checkBox.toggle();
                    if (onItemClick != null) {
                        onItemClick.onClick(pos);
                    }
                }
            }
        });
    }

    /**
     * Every unchecked row of the range is reported to the screen's listener as checked, through a
     * check box carrying that row's chapter, so the screen's set and counters follow.
     */
    private void selectRangePoint(Context context, int position) {
        // A first tap only stores the start and redraws that row for its highlight.
        if (firstSelectPoint < 0) {
            firstSelectPoint = position;
            notifyItemChanged(position);
            return;
        }
        // Tap order does not matter: taps on rows 8 then 3 cover rows 3 to 8, six rows; tapping
        // the same row twice selects just that row.
        int first = Math.min(firstSelectPoint, position);
        int last = Math.max(firstSelectPoint, position);
        // One box, never shown, is reused for every row; only its tag changes.
        CheckBox rowBox = new CheckBox(context);
        for (int i = first; i <= last; i++) {
            ChapterInfo chapter = chapters.get(i);
            // Rows already checked are skipped, so the listener hears only new checks and its
            // counters are not doubled.
            if (!checkedNames.contains(chapter.chapterName)) {
                rowBox.setTag(chapter);
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(rowBox, true);
                } else {
                    // With no listener, the adapter's own set is updated instead.
                    checkedNames.add(chapter.chapterName);
                }
            }
        }
        // Cleared so the next tap starts a new range; range mode itself stays on.
        firstSelectPoint = -1;
        notifyDataSetChanged();
        if (rangeSelectionCallback != null) {
            rangeSelectionCallback.onSelectRange(first, last);
        }
    }

    @Override
    public int getItemCount() {
        return chapters == null ? 0 : chapters.size();
    }

    static class SelectionHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView chapterTitle;

        SelectionHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.chapterCheckBox);
            chapterTitle = (TextView) itemView.findViewById(R.id.chapterTxt);
        }
    }
}
