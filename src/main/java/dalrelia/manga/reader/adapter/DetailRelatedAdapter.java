/*
 * Shows related comics as cards in a RecyclerView, each cover sized to a third of the usable
 * screen width, with a title, a chapter count and a favorite heart. Card taps and heart taps go to
 * the OnItemClick callback. A card tap finds its item through the position stored as the view's
 * tag during binding, while a heart tap uses the position captured at bind time. updateData swaps
 * in a new list and redraws every row.
 */
package dalrelia.manga.reader.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.model.ComicItem;

public class DetailRelatedAdapter extends RecyclerView.Adapter<DetailRelatedAdapter.MyViewHolder> {
    private ArrayList<ComicItem> postItems;
    private Context context;
    private OnItemClick onItemClick;
    int widthItem = 40;
    private RelativeLayout.LayoutParams layoutParams;

    /**
     * Callback for card taps and heart taps; onClickFavorite also receives the row position that
     * was bound.
     */
    public interface OnItemClick {
        public void onClick(ComicItem item);

        public void onClickFavorite(ComicItem item, int pos);
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView comicTitle, comicLatestChapter, comicDate;
        public ImageView icon;
        public ImageView favoriteImg;
        public LinearLayout favoriteLayoutBtn;

        public MyViewHolder(View view) {
            super(view);
            comicTitle = (TextView) view.findViewById(R.id.comicTitle);
            comicLatestChapter = (TextView) view.findViewById(R.id.comicChapterName);
            comicDate = (TextView) view.findViewById(R.id.comicDate);
            icon = (ImageView) view.findViewById(R.id.hotIcon);
            favoriteImg = (ImageView) view.findViewById(R.id.favoriteImg);
            favoriteLayoutBtn = (LinearLayout) view.findViewById(R.id.favoriteLayoutBtn);
        }
    }


    public DetailRelatedAdapter(ArrayList<ComicItem> postItems, Context context, OnItemClick onItemClick) {
        this.postItems = postItems;
        this.context = context;
        this.onItemClick = onItemClick;
        int padding = Utils.convertDpToPixels(24, context);
        // MyApplication.widthScreen must hold the screen width before construction, since the
        // width is computed once here: a 1080 px screen at 3x density gives (1080 - 72) / 3 = 336
        // px.
        widthItem = (MyApplication.widthScreen - padding) / 3;
    }

    @Override
    public DetailRelatedAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_related_item_layout, parent, false);
        // Attached once per created view, the listener reads the row from the tag that
        // onBindViewHolder sets, so it follows the view as it is recycled to other rows.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the Integer set during binding; toString and parseInt turn it back
                // into the list index.
                int itemPosition = Integer.parseInt(itemView.getTag().toString());
                Log.i("Pos", "pos:" + itemPosition);
                if (onItemClick != null)
                    onItemClick.onClick(postItems.get(itemPosition));
            }
        });
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final ComicItem comicItem = postItems.get(position);
        // Must be set on every bind so the click listener from onCreateViewHolder resolves the row
        // now shown.
        holder.itemView.setTag(position);
        holder.comicTitle.setText(comicItem.comicTitle);
        // Concatenating with an empty string turns the int into text; passing the int itself would
        // be read as a string resource id.
        holder.comicLatestChapter.setText("" + comicItem.totalChap);
        // The layoutParams field only holds this icon's own params during this bind; they are
        // edited in place and set back.
        layoutParams = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
        layoutParams.width = widthItem;
        // Height is 6/5 of the width in integer math, e.g. 336 * 6 / 5 = 403.
        layoutParams.height = widthItem * 6 / 5;
        holder.icon.setLayoutParams(layoutParams);
        // With no cover URL the default book replaces the image a recycled view showed before.
        if (!TextUtils.isEmpty(comicItem.cover)) {
            Glide.with(context).load(Uri.parse(comicItem.cover)).placeholder(R.drawable.ic_book_default).into(holder.icon);
        } else {
            Glide.with(context).load(R.drawable.ic_book_default).into(holder.icon);
        }

        // The heart reflects whether the comic id is in the app-wide favoriteId collection at bind
        // time, so a change there shows only after a rebind.
        if (MyApplication.favoriteId.contains(comicItem.id)) {
            holder.favoriteImg.setImageResource(R.drawable.ic_favorit_heart_active);
        } else {
            holder.favoriteImg.setImageResource(R.drawable.ic_favorit_heart);
        }
        holder.favoriteLayoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClick != null) {
                    onItemClick.onClickFavorite(postItems.get(position), position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return postItems.size();
    }

    /**
     * Replaces the list reference and redraws all rows; tags and captured positions are refreshed
     * on the next bind.
     */
    public void updateData(ArrayList<ComicItem> listItems) {
        postItems = listItems;
        notifyDataSetChanged();
    }
}
