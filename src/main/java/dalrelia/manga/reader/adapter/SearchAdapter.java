/*
 * Lists comic search results, each showing title, authors, an optional source label and a cover
 * loaded with Glide, followed by one bottom row holding a search-all-sources button. The bottom
 * row always exists in the adapter but is visible only while visibleBottom is true. Tapping a
 * result passes its ComicItem to OnItemClick.onClick, and the bottom button calls
 * onClickSearchAllSource; with a null callback both taps do nothing. updateData swaps the list and
 * redraws.
 */
package dalrelia.manga.reader.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.widget.ImageViewRatio;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor replaces this with a third of the screen width less 24dp; at 1080 px wide,
     * if 24dp converts to 72 px, (1080 - 72) / 3 gives 336.
     */
    int widthItem = 32;
    /**
     * Read when the bottom row is bound, so a change shows only after that row is rebound, for
     * example through updateData.
     */
    public boolean visibleBottom = false;
    private int TYPE_ITEM = 0;
    private int TYPE_BOTTOM = 1;

    private ArrayList<ComicItem> postItems;
    private Context context;
    private OnItemClick onItemClick;

    public SearchAdapter(ArrayList<ComicItem> postItems, Context context, OnItemClick onItemClick) {
        this.postItems = postItems;
        this.context = context;
        this.onItemClick = onItemClick;
        int wpadding = Utils.convertDpToPixels(24f, context);
        widthItem = (MyApplication.widthScreen - wpadding) / 3;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item_layout, null, false);
            holder = new MyViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_source_bottom_layout, null, false);
            holder = new BottomHolder(itemView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof MyViewHolder) {
            ComicItem comicItem = postItems.get(position);
            holder.itemView.setTag(position);


            ((MyViewHolder) holder).comicTitle.setText(comicItem.comicTitle);
            ((MyViewHolder) holder).comicAuthor.setText(comicItem.authors);
            // Only positive source ids get a label, read from shared preferences under "source_id"
            // followed by the id; a missing key yields an empty label.
            if (comicItem.sourceId > 0) {
                ((MyViewHolder) holder).comicSource.setVisibility(View.VISIBLE);
                ((MyViewHolder) holder).comicSource.setText(MyApplication.getInstance().getSharedPreferences().getString("source_id" + comicItem.sourceId, ""));
            } else {
                ((MyViewHolder) holder).comicSource.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks the item up at tap time, using the position captured when the row was
                    // bound.
                    if (onItemClick != null)
                        onItemClick.onClick(postItems.get(position));
                }
            });
            // With an empty cover, the default book replaces a recycled view's previous image.
            if (!TextUtils.isEmpty(comicItem.cover)) {
                // The placeholder shows while the cover URL loads.
                Glide.with(context)
                        .load(Uri.parse(comicItem.cover))
                        .placeholder(R.drawable.ic_book_default)
                        .into(((MyViewHolder) holder).icon);
            } else {
                Glide.with(context).load(R.drawable.ic_book_default).into(((MyViewHolder) holder).icon);
            }

        } else if (holder instanceof BottomHolder) {
            // GONE makes the bottom row take no space, though getItemCount still counts it.
            holder.itemView.setVisibility(visibleBottom ? View.VISIBLE : View.GONE);
            ((BottomHolder) holder).searchAllSourceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClick != null) onItemClick.onClickSearchAllSource();
                }
            });

        }


    }

    @Override
    public int getItemViewType(int position) {
        // With 4 results, rows 0 to 3 are items and row 4 is the bottom row; with no results only
        // the bottom row remains.
        return position < postItems.size() ? TYPE_ITEM : TYPE_BOTTOM;
    }

    @Override
    public int getItemCount() {
        // One extra row for the bottom button.
        return postItems.size() + 1;
    }

    /**
     * Keeps the given list by reference and rebinds every row, including the bottom one.
     */
    public void updateData(ArrayList<ComicItem> listItems) {
        postItems = listItems;
        this.notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView comicTitle;
        public TextView comicDate;
        public TextView comicAuthor;
        public TextView comicSource;
        public TextView badge;
        public ImageViewRatio icon;
        public ImageView favoriteImg;

        public MyViewHolder(View view) {
            super(view);
            comicTitle = (TextView) view.findViewById(R.id.comicTitle);
            comicDate = (TextView) view.findViewById(R.id.comicDate);
            comicAuthor = (TextView) view.findViewById(R.id.comicAuthor);
            comicSource = (TextView) view.findViewById(R.id.comicSource);
            badge = (TextView) view.findViewById(R.id.badgeTxt);
            icon = (ImageViewRatio) view.findViewById(R.id.hotIcon);
            favoriteImg = (ImageView) view.findViewById(R.id.favoriteImg);
        }
    }

    public class BottomHolder extends RecyclerView.ViewHolder {
        public TextView searchAllSourceBtn;

        public BottomHolder(View view) {
            super(view);
            searchAllSourceBtn = (TextView) view.findViewById(R.id.searchAllSourceBtn);
        }
    }

    /**
     * Callbacks for the two tap targets: a result row and the bottom button.
     */
    public interface OnItemClick {
        void onClick(ComicItem post);

        void onClickSearchAllSource();
    }
}
