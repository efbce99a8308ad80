/*
 * Binds a list of download items to RecyclerView rows, each showing a story name, a chapter-count
 * line chosen by download status, and a cover sized to a quarter of the screen width less padding.
 * Taps on a row and on its more button go to the DownloadingMoreListener given at construction.
 * The more button opens a popup menu chosen from the item's status and from
 * ObserverManager.downloadingList. A remove choice notifies the listener and then deletes the item
 * from the adapter's own list, so the listener still receives the item before it disappears;
 * updateData swaps in a whole new list.
 */
package dalrelia.manga.reader.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.ObserverManager;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.model.DownloadItem;
import dalrelia.manga.reader.widget.ImageViewRatio;

public class DownloadingStoriesAdapter extends RecyclerView.Adapter<DownloadingStoriesAdapter.MyViewHolder> {

    private ArrayList<DownloadItem> postItems;
    private Context context;
    private DownloadingMoreListener downloadingMoreListener;
    /**
     * Pixel width applied to each cover; the initial 32 is always replaced in the constructor.
     */
    int widthItem = 32;
    /**
     * Shared across binds, so it only ever holds the params of the most recently bound cover.
     */
    private FrameLayout.LayoutParams layoutParams;

    public DownloadingStoriesAdapter(ArrayList<DownloadItem> postItems, Context mContext, DownloadingMoreListener downloadingMoreListener) {
        this.postItems = postItems;
        context = mContext;
        this.downloadingMoreListener = downloadingMoreListener;
        int padding = Utils.convertDpToPixels(24f, context);
        // Integer division truncates: with a 1080 px screen and 24 dp converting to 72 px, (1080 -
        // 72) / 4 = 252 px per cover.
        widthItem = (MyApplication.widthScreen - padding) / 4;
    }

    /**
     * Every callback receives the DownloadItem at the tapped position; onClickItem comes from the
     * row tap and the others from popup menu choices.
     */
    public interface DownloadingMoreListener {
        void onClickRemoveDownload(DownloadItem item);
        void onClickResumeDownload(DownloadItem item);
        void onClickStartDownloadingEnqueue(DownloadItem item);
        void onClickPauseDownload(DownloadItem item);
        void onClickItem(DownloadItem downloadItem);
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView comicTitle;
        public TextView comicChapterStatus;
        public ImageViewRatio comicImage;
        public ImageView moreBtn;

        public MyViewHolder(View view) {
            super(view);
            comicTitle = view.findViewById(R.id.comicTitle);
            comicChapterStatus = view.findViewById(R.id.comicChapterStatus);
            comicImage = view.findViewById(R.id.comicImage);
            moreBtn = view.findViewById(R.id.moreBtn);
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent, the root layout_ attributes of the item layout are not applied, and
        // the RecyclerView supplies default params when it adds the row.
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.download_item_layout, null, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        DownloadItem comicItem = postItems.get(position);
        holder.itemView.setTag(position);
        holder.comicTitle.setText(comicItem.storyName);
        // Any positive status, including 1 and 3, shows the downloading text; zero or negative
        // shows the enqueued text.
        if(comicItem.status > 0){
            holder.comicChapterStatus.setText(context.getString(R.string.number_chapter_downloading, comicItem.downloadingChapters));
        }else{
            holder.comicChapterStatus.setText(context.getString(R.string.number_chapter_download_enqueue, comicItem.downloadingChapters));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(downloadingMoreListener != null){
                    // The item is read from postItems when the tap happens, using the position
                    // captured at bind time.
                    downloadingMoreListener.onClickItem(postItems.get(position));
                }
            }
        });

        // The popup handler reads this tag back to find which item the chosen menu entry belongs
        // to.
        holder.moreBtn.setTag(position);
        holder.moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PopupMenu popup = new PopupMenu(context, v);
                // The menu shown depends on the item's download status
                if(postItems.get(position).status == 1){
                    // A status-1 item counts as actively downloading only while its storyId is in
                    // ObserverManager.downloadingList; otherwise it gets the resume menu.
                    if(ObserverManager.downloadingList != null && ObserverManager.downloadingList.contains(postItems.get(position).storyId)){
                        popup.getMenuInflater().inflate(R.menu.popup_menu_downloading, popup.getMenu());
                    }else{
                        popup.getMenuInflater().inflate(R.menu.popup_menu_download_resume, popup.getMenu());
                    }
                }else if(postItems.get(position).status == 0){
                    // For status 0, any active download at all selects the enqueue menu; with none
                    // running, or with no list, the start-downloading menu is used.
                    if(ObserverManager.downloadingList != null && ObserverManager.downloadingList.size() != 0){
                        popup.getMenuInflater().inflate(R.menu.popup_menu_download_enqueue, popup.getMenu());
                    }else{
                        popup.getMenuInflater().inflate(R.menu.popup_menu_ready_start_downloading, popup.getMenu());
                    }
                }else if(postItems.get(position).status == 3){
                    // Status 3 shares the resume menu; a status other than 0, 1 or 3 inflates
                    // nothing, leaving the menu empty.
                    popup.getMenuInflater().inflate(R.menu.popup_menu_download_resume, popup.getMenu());
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Object tag = v.getTag();
                        if(tag != null){
                            // This shadows the captured position with the value parsed from the
                            // button's tag, which was set to the same position at bind.
                            int position = Integer.parseInt(tag.toString());
                            if(downloadingMoreListener != null){
                                if(item.getItemId() == R.id.menu_resume_download){
                                    downloadingMoreListener.onClickResumeDownload(postItems.get(position));
                                }else if(item.getItemId() == R.id.menu_pause_download){
                                    downloadingMoreListener.onClickPauseDownload(postItems.get(position));
                                }else if(item.getItemId() == R.id.menu_remove_download){
                                    downloadingMoreListener.onClickRemoveDownload(postItems.get(position));
                                    // The listener is called first so it still gets the item; the
                                    // full redraw then rebinds every row, refreshing the positions
                                    // captured in listeners and tags.
                                    postItems.remove(position);
                                    notifyDataSetChanged();
                                }else if(item.getItemId() == R.id.menu_start_downloading){
                                    downloadingMoreListener.onClickStartDownloadingEnqueue(postItems.get(position));
                                }
                            }
                        }
                        // Returning true reports the click as handled for every menu entry,
                        // including ones matching no branch.
                        return true;
                    }
                });
                popup.show();
            }
        });

        // Width is only set when there is a cover URL. With no URL, a recycled holder keeps the
        // previous row's width, and the default book replaces its picture.
        if (!TextUtils.isEmpty(comicItem.storyImage)) {
            layoutParams = (FrameLayout.LayoutParams) holder.comicImage.getLayoutParams();
            layoutParams.width = widthItem;
            holder.comicImage.setLayoutParams(layoutParams);
            // The default book shows while the cover loads from the parsed URI.
            Glide.with(context)
                .load(Uri.parse(comicItem.storyImage))
                .placeholder(R.drawable.ic_book_default)
                .into(holder.comicImage);
        } else {
            Glide.with(context).load(R.drawable.ic_book_default).into(holder.comicImage);
        }
    }

    @Override
    public int getItemCount() {
        return postItems.size();
    }

    public void updateData(ArrayList<DownloadItem> listItems){
        // The caller's list is kept by reference, so a removal from the popup also removes the
        // item from that list.
        postItems = listItems;
        notifyDataSetChanged();
    }
}
