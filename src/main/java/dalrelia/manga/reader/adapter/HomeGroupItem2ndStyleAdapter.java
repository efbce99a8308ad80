/*
 * Shows comics as cards with title, authors, latest chapter, an optional total-chapter badge, the
 * shared source name, a heart icon and a cover whose width is worked out once from the screen
 * width. Card taps and heart taps are handed to the OnItemClick passed in, with no group lookup.
 * The heart switches its picture at once, judged from MyApplication.favoriteId, before
 * onClickFavorite runs. Cover loading falls back to the default book when the comic has no cover
 * URL.
 */
package dalrelia.manga.reader.adapter;

import android.content.Context;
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

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.widget.ImageViewRatio;

public class HomeGroupItem2ndStyleAdapter extends RecyclerView.Adapter<HomeGroupItem2ndStyleAdapter.MyViewHolder> {

    private ArrayList<ComicItem> postItems;
    private Context context;
    private HomeGroupItemAdapter.OnItemClick onItemClick;
    int widthItem = 32;
    private boolean hideBage = false;
    private FrameLayout.LayoutParams layoutParams;
    private RelativeLayout.LayoutParams detailPartLayoutParams;
    /**
     * Pixel value of 24 dp; it is read only in the constructor.
     */
    int padding24;

    public HomeGroupItem2ndStyleAdapter(ArrayList<ComicItem> postItems, Context mContext, HomeGroupItemAdapter.OnItemClick mOnItemClick) {
        this.postItems = postItems;
        context = mContext;
        onItemClick = mOnItemClick;
        padding24 = Utils.convertDpToPixels(24f, context);
        // By operator precedence this is widthScreen - 4p + p/2: with 1080 px and p = 72, (1080 -
        // 288 + 36) / 3 = 276 px per cover.
        widthItem = (MyApplication.widthScreen - padding24 * 4 + padding24 / 2) / 3;
    }

    /**
     * One-way switch: once set, every row binds with its badge invisible.
     */
    public void setHideBage(){
        hideBage = true;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView comicTitle;
        public TextView comicLatestChapter;
        public TextView comicDate;
        public TextView comicAuthor;
        public TextView comicSource;
        public TextView badge;
        public ImageViewRatio icon;
        public ImageView favoriteImg;
        public LinearLayout favoriteLayoutBtn;
        public LinearLayout detailPart;

        public MyViewHolder(View view) {
            super(view);
            comicTitle = view.findViewById(R.id.comicTitle);
            comicLatestChapter = view.findViewById(R.id.comicChapterName);
            comicDate =  view.findViewById(R.id.comicDate);
            comicAuthor =  view.findViewById(R.id.comicAuthor);
            comicSource =  view.findViewById(R.id.comicSource);
            badge = view.findViewById(R.id.badgeTxt);
            icon = view.findViewById(R.id.hotIcon);
            favoriteImg = view.findViewById(R.id.favoriteImg);
            favoriteLayoutBtn = view.findViewById(R.id.favoriteLayoutBtn);
            detailPart = view.findViewById(R.id.detailPart);
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_group_item_2nd_style_layout, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        ComicItem comicItem = postItems.get(position);
        holder.itemView.setTag(position);
        holder.comicTitle.setText(comicItem.comicTitle);
        holder.comicAuthor.setText(comicItem.authors);
        // Both branches set visibility, so recycled holders never carry over a hidden badge.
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
                if(onItemClick != null){
                    onItemClick.onClick(postItems.get(position));
                }
            }
        });

        // The same MyApplication.sourceName is shown on every card.
        holder.comicSource.setText(MyApplication.sourceName);

        // Membership is read at bind; a change made elsewhere shows only after a rebind.
        if(MyApplication.favoriteId.contains(comicItem.id)){
            holder.favoriteImg.setImageResource(R.drawable.ic_favorit_heart_active);
        }else{
            holder.favoriteImg.setImageResource(R.drawable.ic_favorit_heart);
        }

        holder.favoriteLayoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a callback the tap does nothing, not even the icon change.
                if(onItemClick != null){
                    // The heart shows the state after the toggle, predicted from membership before
                    // onClickFavorite runs; this adapter never edits favoriteId itself.
                    if(!MyApplication.favoriteId.contains(postItems.get(position).id)){
                        holder.favoriteImg.setImageResource(R.drawable.ic_favorit_heart_active);
                    }else{
                        holder.favoriteImg.setImageResource(R.drawable.ic_favorit_heart);
                    }
                    onItemClick.onClickFavorite(postItems.get(position));
                }
            }
        });

        layoutParams = (FrameLayout.LayoutParams) holder.icon.getLayoutParams();
        // Set on every bind so a recycled holder always gets the computed width.
        layoutParams.width = widthItem;
        holder.icon.setLayoutParams(layoutParams);

        detailPartLayoutParams = (RelativeLayout.LayoutParams) holder.detailPart.getLayoutParams();
        holder.detailPart.setLayoutParams(detailPartLayoutParams);

        // A null or empty cover loads the default book, replacing whatever a recycled holder
        // showed.
        if (!TextUtils.isEmpty(comicItem.cover)) {
            Glide.with(context)
                .load(Uri.parse(comicItem.cover))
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

    public void updateData(ArrayList<ComicItem> listItems){
        // Replaces the list reference and redraws every card, so later binds read the caller's new
        // list.
        postItems = listItems;
        notifyDataSetChanged();
    }
}
