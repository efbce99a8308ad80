/*
 * Shows a list of Collection entries in a RecyclerView, one row per entry, each with its title, a
 * background color taken from the entry and one of four icons chosen by row position. Every row
 * uses the same view type and layout. Tapping a row hands its Collection to the
 * OnClickItemCollection callback given to the constructor. The adapter keeps the caller's
 * ArrayList reference, so binding reads whatever that list holds at the time.
 */
package dalrelia.manga.reader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import dalrelia.manga.reader.R;
import dalrelia.manga.reader.model.Collection;

public class CollectionGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Collection> postItems;
    private Context context;
    private final int VIEW_ITEM_AD = 2;
    private OnClickItemCollection onItemClick;

    /**
     * Receives the tapped Collection; when the callback passed in is null, taps do nothing.
     */
    public interface OnClickItemCollection {
        public void onClick(Collection item);
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView comicTitle;
        public RelativeLayout collectionBackground;
        public ImageView collectionImg;

        public MyViewHolder(View view) {
            super(view);
            comicTitle = (TextView) view.findViewById(R.id.collectionTitle);
            collectionBackground = (RelativeLayout) view.findViewById(R.id.collectionBackground);
            collectionImg = (ImageView) view.findViewById(R.id.collectionImg);
        }
    }

    public CollectionGroupAdapter(ArrayList<Collection> postItems, Context context, OnClickItemCollection onItemClick) {
        this.postItems = postItems;
        this.context = context;
        this.onItemClick = onItemClick;
    }

    private final int VIEW_ITEM_HEADER = 1;
    private final int VIEW_ITEM_NORMAL = 0;

    @Override
    public int getItemViewType(int position) {
        // Every position maps to the normal type, so onCreateViewHolder can ignore viewType and
        // build a MyViewHolder each time.
        return VIEW_ITEM_NORMAL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.collection_item_layout, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // getCollectionColor must return a string Color.parseColor accepts, such as "#RRGGBB";
        // otherwise parseColor throws IllegalArgumentException and this bind fails.
        if (holder instanceof MyViewHolder) {
            ((MyViewHolder) holder).comicTitle.setText(postItems.get(position).getCollectionTitle());
            ((MyViewHolder) holder).collectionBackground.setBackgroundColor(Color.parseColor(postItems.get(position).getCollectionColor()));
            // The listener captures the position bound here, so a tap reports the entry that was
            // at that index when the row was bound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClick != null) {
                        onItemClick.onClick(postItems.get(position));
                    }
                }
            });

            // Icons follow the row index, not the data: rows 0, 1 and 2 get ic_col1 to ic_col3,
            // and every later row, e.g. row 5, gets ic_col4.
            if(position==0) {
                ((MyViewHolder) holder).collectionImg.setImageResource(R.drawable.ic_col1);
            }
            else if(position==1) {
                ((MyViewHolder) holder).collectionImg.setImageResource(R.drawable.ic_col2);
            }else if(position==2) {
                ((MyViewHolder) holder).collectionImg.setImageResource(R.drawable.ic_col3);
            }
            else {
                ((MyViewHolder) holder).collectionImg.setImageResource(R.drawable.ic_col4);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the caller's list, so changes to it show only after a
        // notify call on this adapter.
        return postItems.size();
    }
}
