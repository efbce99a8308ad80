/*
 * Lays out Category entries as cards sized from the screen width, each showing a name over a cover
 * image with a dark overlay, and passes a tapped card's Category to OnItemClick.onClick. The
 * padding in pixels is computed once in the constructor and used on every bind to size the cover
 * and the overlay identically. Covers load through Glide, with a bundled default drawable when a
 * category has no cover URL. updateData swaps the list and redraws every card.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.model.Category;

public class HotCategorySearchAdapter extends RecyclerView.Adapter<HotCategorySearchAdapter.MyViewHolder> {

    /**
     * Scratch fields that each bind overwrites with the bound holder's own params, so they carry
     * nothing from one row to the next.
     */
    private RelativeLayout.LayoutParams blackCoverParams;
    private RelativeLayout.LayoutParams layoutParams;
    private Context context;
    private OnItemClick onItemClick;
    /**
     * Eight dp converted to pixels, subtracted from half the screen width for each card.
     */
    private int padding;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView categoryTitle;
        public ImageView categoryCover;
        public View blackCover;

        public MyViewHolder(View view) {
            super(view);
            categoryTitle = (TextView) view.findViewById(R.id.categoryTitle);
            categoryCover = (ImageView) view.findViewById(R.id.categoryCover);
            blackCover = view.findViewById(R.id.blackCover);

        }
    }

    public interface OnItemClick {
        void onClick(Category category);
        void onClickFavorite(Category category, int favoritePos);
    }

    private ArrayList<Category> categories;

    public HotCategorySearchAdapter(ArrayList<Category> categories, Context context, OnItemClick onItemClick) {
        this.categories = categories;
        this.context = context;
        this.onItemClick = onItemClick;
        padding = Utils.convertDpToPixels(8, context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.hot_cate_search_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        Category category = categories.get(position);
        holder.itemView.setTag(position);
        holder.categoryTitle.setText(category.name);

        // A new listener is set on every bind and captures this bind's position, replacing the
        // listener from the view's previous binding.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClick != null) {
                    onItemClick.onClick(categories.get(position));
                }
            }
        });

        layoutParams = (RelativeLayout.LayoutParams) holder.categoryCover.getLayoutParams();
        // Height is a quarter of the screen width and width is half of it minus the padding; with
        // widthScreen 1080 and padding 24 px, the cover is 270 tall and 516 wide.
        layoutParams.height = MyApplication.widthScreen/4;
        layoutParams.width = (MyApplication.widthScreen/2)- padding;
        holder.categoryCover.setLayoutParams(layoutParams);

        // The overlay gets exactly the cover's dimensions, so it darkens the whole image and
        // nothing beyond it.
        blackCoverParams = (RelativeLayout.LayoutParams) holder.blackCover.getLayoutParams();
        blackCoverParams.height = MyApplication.widthScreen/4;
        blackCoverParams.width = (MyApplication.widthScreen/2)- padding;
        holder.blackCover.setLayoutParams(blackCoverParams);

        // Without a cover URL the default book replaces the image from a recycled view's
        // previous category.
        if (!TextUtils.isEmpty(category.cover)) {
            Glide.with(context)
                    .load(Uri.parse(category.cover))
                    .into(holder.categoryCover);
        } else {
            Glide.with(context).load(R.drawable.ic_book_default).into(holder.categoryCover);
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Replaces the list and rebinds every card, which also refreshes the position each card's
     * click listener captured.
     */
    public void updateData(ArrayList<Category> listItems){
        categories = listItems;
        notifyDataSetChanged();
    }
}
