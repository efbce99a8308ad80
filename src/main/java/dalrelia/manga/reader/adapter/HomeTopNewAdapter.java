/*
 * Shows ComicItem rows, each with a title and latest-chapter text, in a RecyclerView and passes a
 * tapped row's item to an OnItemClick callback. The click listener is attached once per inflated
 * view in onCreateViewHolder. onBindViewHolder writes the current position into that view's tag,
 * so a recycled view resolves its click to the item it is bound to now. updateData swaps the whole
 * list and redraws every row.
 */
package dalrelia.manga.reader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import dalrelia.manga.reader.R;
import dalrelia.manga.reader.model.ComicItem;

public class HomeTopNewAdapter extends RecyclerView.Adapter<HomeTopNewAdapter.MyViewHolder> {

    int padding = 40;
    private Context context;
    private OnItemClick onItemClick;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView comicTitle;
        public TextView comicLatestChapter;

        public MyViewHolder(View view) {
            super(view);
            comicTitle = (TextView) view.findViewById(R.id.comicTitle);
            comicLatestChapter = (TextView) view.findViewById(R.id.comicLatestChapter);
        }
    }

    /**
     * Receives the ComicItem of the tapped row; the adapter skips the call when no callback was
     * given.
     */
    public interface OnItemClick {
        void onClick(ComicItem comicItem);
    }

    private ArrayList<ComicItem> postItems;

    public HomeTopNewAdapter(ArrayList<ComicItem> postItems, Context context, OnItemClick onItemClick) {
        this.postItems = postItems;
        this.context = context;
        this.onItemClick = onItemClick;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_top_new_item_layout, parent, false);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read from the tag set in onBindViewHolder rather than captured,
                // because this listener outlives any single binding; a view first bound at 0 and
                // later rebound at 7 reports item 7.
                int itemPosition = Integer.parseInt(itemView.getTag().toString());
                Log.i("Pos", "pos:" + itemPosition);
                if (onItemClick != null) {
                    onItemClick.onClick(postItems.get(itemPosition));
                }
            }
        });

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        ComicItem chapter = postItems.get(position);
        // Must be set on every bind, since the click listener in onCreateViewHolder reads this tag
        // to pick the item.
        holder.itemView.setTag(position);
        holder.comicTitle.setText(chapter.comicTitle);
        holder.comicLatestChapter.setText(chapter.latestChapter);
    }

    @Override
    public int getItemCount() {
        return postItems.size();
    }

    /**
     * Replaces the list reference and redraws all rows; later clicks index into the new list.
     */
    public void updateData(ArrayList<ComicItem> listItems){
        postItems = listItems;
        notifyDataSetChanged();
    }
}
