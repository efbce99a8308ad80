/*
 * Shows the comics of a home group as fixed-width cards with title, authors, latest chapter, an
 * optional total-chapter badge, a favorite icon and a cover. Each card is a third of the screen
 * width after two paddings. When a comic's id is a key in groupComicItemHashMap, the card shows
 * the coverLastItem overlay and a tap opens TopFeatureDetailActivity with that group; other taps
 * go to onItemClick. A favorite tap switches the icon at once, judged from
 * MyApplication.favoriteId, and then hands the comic to onClickFavorite.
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
import android.widget.FrameLayout;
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

public class HomeGroupItem1stStyleAdapter extends RecyclerView.Adapter<HomeGroupItem1stStyleAdapter.MyViewHolder> {

    private ArrayList<ComicItem> postItems;
    private Context context;
    private HomeGroupItemAdapter.OnItemClick onItemClick;
    int widthItem = 32;
    /**
     * Starts false and can only be switched on through setHideBage; nothing here turns the badge
     * back on.
     */
    private boolean hideBage = false;
    private FrameLayout.LayoutParams layoutParams;
    private FrameLayout.LayoutParams containerParams;
    /**
     * Maps comic id to its group; it starts empty so lookups work before setGroupComicItemHashMap
     * is called.
     */
    private HashMap<Integer, GroupComicItem> groupComicItemHashMap = new HashMap<>();

    public HomeGroupItem1stStyleAdapter(ArrayList<ComicItem> postItems, Context mContext, HomeGroupItemAdapter.OnItemClick mOnItemClick) {
        this.postItems = postItems;
        context = mContext;
        onItemClick = mOnItemClick;
        int padding = Utils.convertDpToPixels(24f, context);
        // With a 1080 px screen and 24 dp converting to 72 px, (1080 - 144) / 3 = 312 px per card,
        // truncated by integer division.
        widthItem = (MyApplication.widthScreen - (padding * 2)) / 3;
    }

    public void setHideBage(){
        hideBage = true;
    }

    public void setGroupComicItemHashMap(HashMap<Integer, GroupComicItem> mgroupComicItemHashMap){
        // A null argument is ignored and the previous map is kept.
        if(mgroupComicItemHashMap != null){
            groupComicItemHashMap = mgroupComicItemHashMap;
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView comicTitle;
        public TextView comicLatestChapter;
        public TextView comicDate;
        public TextView comicAuthor;
        public TextView badge;
        public ImageViewRatio icon;
        public ImageView favoriteImg;
        public RelativeLayout coverLastItem;
        public RelativeLayout containerLayout;
        public LinearLayout favoriteLayoutBtn;

        public MyViewHolder(View view) {
            super(view);
            comicTitle = view.findViewById(R.id.comicTitle);
            comicLatestChapter = view.findViewById(R.id.comicChapterName);
            comicDate =  view.findViewById(R.id.comicDate);
            comicAuthor =  view.findViewById(R.id.comicAuthor);
            badge = view.findViewById(R.id.badgeTxt);
            icon = view.findViewById(R.id.hotIcon);
            favoriteImg = view.findViewById(R.id.favoriteImg);
            favoriteLayoutBtn = view.findViewById(R.id.favoriteLayoutBtn);
            coverLastItem = view.findViewById(R.id.coverLastItem);
            containerLayout = view.findViewById(R.id.containerLayout);
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching applies the layout's own layout_
        // attributes, which the width code below casts to FrameLayout params.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_group_item_1st_style_layout, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final ComicItem comicItem = postItems.get(position);
        holder.itemView.setTag(position);
        holder.comicTitle.setText(comicItem.comicTitle);
        holder.comicAuthor.setText(comicItem.authors);
        // Both branches set visibility, so a recycled holder never keeps the badge state of its
        // previous row.
        if(hideBage){
            holder.badge.setVisibility(View.INVISIBLE);
        }else{
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText(String.valueOf(comicItem.totalChap));
        }
        holder.comicLatestChapter.setText(comicItem.latestChapter);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map is checked when the tap happens, while the overlay below reflects the
                // map as it was at bind time; a map set later changes taps before rows are
                // rebound.
                if(groupComicItemHashMap != null && groupComicItemHashMap.containsKey(postItems.get(position).id)){
                    Intent openGroup = new Intent(context, TopFeatureDetailActivity.class);
                    openGroup.putExtra("item", groupComicItemHashMap.get(postItems.get(position).id));
                    context.startActivity(openGroup);
                }else if(onItemClick != null){
                    onItemClick.onClick(postItems.get(position));
                }
            }
        });

        if(groupComicItemHashMap != null && groupComicItemHashMap.containsKey(comicItem.id)){
            holder.coverLastItem.setVisibility(View.VISIBLE);
        }else{
            holder.coverLastItem.setVisibility(View.GONE);
        }

        // Membership is read at bind time; the icon only updates again on rebind or on this row's
        // own tap.
        if(MyApplication.favoriteId.contains(comicItem.id)){
            holder.favoriteImg.setImageResource(R.drawable.ic_detail_favorit_active);
        }else{
            holder.favoriteImg.setImageResource(R.drawable.ic_detail_favorit);
        }

        holder.favoriteLayoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a callback the tap does nothing, not even the icon change.
                if(onItemClick != null){
                    // The icon shows the state after the toggle, predicted from membership before
                    // the callback runs; this adapter never changes favoriteId itself.
                    if(!MyApplication.favoriteId.contains(postItems.get(position).id)){
                        holder.favoriteImg.setImageResource(R.drawable.ic_detail_favorit_active);
                    }else{
                        holder.favoriteImg.setImageResource(R.drawable.ic_detail_favorit);
                    }
                    onItemClick.onClickFavorite(postItems.get(position));
                }
            }
        });

        // Container and cover both get widthItem on every bind, so recycled holders stay the same
        // size.
        containerParams = (FrameLayout.LayoutParams) holder.containerLayout.getLayoutParams();
        containerParams.width = widthItem;
        holder.containerLayout.setLayoutParams(containerParams);

        layoutParams = (FrameLayout.LayoutParams) holder.icon.getLayoutParams();
        layoutParams.width = widthItem;
        holder.icon.setLayoutParams(layoutParams);

        // With no cover URL, the default book replaces the image a recycled holder showed.
        if (!TextUtils.isEmpty(comicItem.cover)) {
            Glide.with(context)
                .load(Uri.parse(comicItem.cover))
                .placeholder(R.drawable.ic_book_default)
                .into(holder.icon);
        } else {
            // With no cover URL, the default book replaces the image a recycled holder showed.
            Glide.with(context).load(R.drawable.ic_book_default).into(holder.icon);
        }
    }

    @Override
    public int getItemCount() {
        return postItems.size();
    }

    public void updateData(ArrayList<ComicItem> listItems){
        // Replaces the list reference and redraws every card; the group map is left as it was.
        postItems = listItems;
        notifyDataSetChanged();
    }
}
