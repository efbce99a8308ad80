/*
 * Binds a row of comic cards, one per ComicItem in postItems, showing title, author, latest
 * chapter, an optional chapter-count badge, a favourite toggle and a cover image loaded with
 * Glide. A card whose comic id is a key of groupComicItemHashMap is drawn as a cover tile with
 * title and author hidden, and tapping it opens TopFeatureDetailActivity with the mapped group.
 * Taps on other cards go to the OnItemClick callback. Favourite state is read from the shared
 * MyApplication.favoriteId collection at bind time, and updateData swaps the list and redraws
 * every card.
 */
package dalrelia.manga.reader.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.TopFeatureDetailActivity;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.GroupComicItem;
import dalrelia.manga.reader.widget.ImageViewRatio;

public class HomeGroupItemAdapter
        extends RecyclerView.Adapter<HomeGroupItemAdapter.MyViewHolder> {


    private Context context;
    /**
     * Starts at 32 and is replaced in the constructor by a third of the screen width left after a
     * 24dp margin converted to pixels; e.g. a 1080 px screen with a 72 px margin gives (1080 - 72)
     * / 3 = 336.
     */
    int widthItem = 32;
    private ArrayList<ComicItem> postItems = null;
    private boolean hideBage = false;
    private RelativeLayout.LayoutParams layoutParams;
    /**
     * Keyed by comic id; a card whose id is present opens the mapped group instead of calling
     * onItemClick. It starts empty, so by default no card takes that path.
     */
    private HashMap<Integer, GroupComicItem> groupComicItemHashMap = new HashMap<>();

    /**
     * May be null; taps on ordinary cards and on the favourite button then do nothing.
     */
    private OnItemClick onItemClick;

    public interface OnItemClick {
        public void onClick(ComicItem comicItem);
        public void onClickFavorite(ComicItem comicItem);
    }

    public HomeGroupItemAdapter(ArrayList<ComicItem> postItems, Context context, OnItemClick onItemClick) {
        this.postItems = postItems;
        this.context = context;

        this.onItemClick = onItemClick;
        int margin = Utils.convertDpToPixels(24, context);
        widthItem = (MyApplication.widthScreen - margin) / 3;
    }

    /**
     * One-way switch: nothing in this adapter sets hideBage back to false, so badges stay hidden
     * on every later bind.
     */
    public void setHideBage(){
        hideBage = true;
    }

    /**
     * A null argument is ignored and the current map is kept, so the field stays non-null. The map
     * passed in is held by reference, so later changes to it affect both taps and cover tiles.
     */
    public void setGroupComicItemHashMap(HashMap<Integer, GroupComicItem> groupComicItemHashMap){
        if(groupComicItemHashMap != null){
            this.groupComicItemHashMap = groupComicItemHashMap;
        }
    }

    /**
     * Holds the views of one card, looked up once from home_group_item_layout so binding does not
     * search the view tree again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView comicTitle, comicDate, comicAuthor, comicLatestChapter, badge;
        public ImageViewRatio icon;
        public ImageView favoriteImg;
        public LinearLayout favoriteLayoutBtn;
        public RelativeLayout coverLastItem, containerLayout;

        public MyViewHolder(View view) {
            super(view);
            comicTitle = (TextView) view.findViewById(R.id.comicTitle);
            comicLatestChapter = (TextView) view.findViewById(R.id.comicChapterName);
            comicDate = (TextView) view.findViewById(R.id.comicDate);
            comicAuthor = (TextView) view.findViewById(R.id.comicAuthor);
            badge = (TextView) view.findViewById(R.id.badgeTxt);
            icon = (ImageViewRatio) view.findViewById(R.id.hotIcon);
            favoriteImg = (ImageView) view.findViewById(R.id.favoriteImg);
            favoriteLayoutBtn = (LinearLayout) view.findViewById(R.id.favoriteLayoutBtn);
            coverLastItem = (RelativeLayout) view.findViewById(R.id.coverLastItem);
            containerLayout = (RelativeLayout) view.findViewById(R.id.containerLayout);
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_group_item_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    /**
     * Every choice below sets the views in both branches, because a recycled holder still shows
     * the previous comic's badge, visibility and favourite icon. The item view's tag is set to the
     * adapter position.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final ComicItem comicItem = postItems.get(position);
        holder.itemView.setTag(position);
        holder.comicTitle.setText(comicItem.comicTitle);
        holder.comicAuthor.setText(comicItem.authors);
        // INVISIBLE keeps the badge's space in the layout, so cards do not shift when badges are
        // hidden.
        if(hideBage){
            holder.badge.setVisibility(View.INVISIBLE);
        }else {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText(String.valueOf(comicItem.totalChap));
        }
        holder.comicLatestChapter.setText(comicItem.latestChapter);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A mapped comic id takes priority over the callback: the mapped GroupComicItem is
                // sent as the "item" extra to TopFeatureDetailActivity, started from the adapter's
                // context.
                if(groupComicItemHashMap != null  &&
                        groupComicItemHashMap.containsKey(postItems.get(position).id)){
                    Intent intent = new Intent(context, TopFeatureDetailActivity.class);
                    intent.putExtra("item", groupComicItemHashMap.get(postItems.get(position).id));
                    context.startActivity(intent);
                }else if(onItemClick != null){
                    onItemClick.onClick(postItems.get(position));
                }
            }
        });

        // Mapped comics show the coverLastItem overlay in place of title and author; the else
        // branch restores them for recycled holders.
        if (groupComicItemHashMap != null && groupComicItemHashMap.containsKey(comicItem.id)) {
            holder.coverLastItem.setVisibility(View.VISIBLE);
            holder.comicTitle.setVisibility(View.GONE);
            holder.comicAuthor.setVisibility(View.GONE);
        } else {
            holder.coverLastItem.setVisibility(View.GONE);
            holder.comicTitle.setVisibility(View.VISIBLE);
            holder.comicAuthor.setVisibility(View.VISIBLE);
        }

        if (MyApplication.favoriteId.contains(comicItem.id)) {
            holder.favoriteImg.setImageResource(R.drawable.ic_detail_favorit_active);
        } else {
            holder.favoriteImg.setImageResource(R.drawable.ic_detail_favorit);
        }

        holder.favoriteLayoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is flipped to the opposite of the comic's current membership in
                // favoriteId before the callback runs. This adapter does not change favoriteId
                // itself, and the next bind reads the icon from favoriteId again.
                if (onItemClick != null) {
                    if (!MyApplication.favoriteId.contains(postItems.get(position).id)) {
                        holder.favoriteImg.setImageResource(R.drawable.ic_detail_favorit_active);
                    } else {
                        holder.favoriteImg.setImageResource(R.drawable.ic_detail_favorit);
                    }
                    onItemClick.onClickFavorite(postItems.get(position));
                }
            }
        });

        // When cover is empty the default book replaces the previous item's image on a recycled
        // holder.
        if (!TextUtils.isEmpty(comicItem.cover)) {
            // A non-empty cover is parsed as a Uri, and the default book drawable is shown while
            // the image loads.
            Glide.with(context).load(Uri.parse(comicItem.cover))
                    .placeholder(R.drawable.ic_book_default)
                    .into(holder.icon);
        } else {
            Glide.with(context).load(R.drawable.ic_book_default).into(holder.icon);
        }


    }

    @Override
    public int getItemCount() {
        return postItems.size();
    }

    /**
     * Replaces the list by reference, not with a copy, and redraws all cards; getItemCount then
     * reports the new list's size.
     */
    public void updateData(ArrayList<ComicItem> listItems) {
        this.postItems = listItems;
        this.notifyDataSetChanged();
    }


}
