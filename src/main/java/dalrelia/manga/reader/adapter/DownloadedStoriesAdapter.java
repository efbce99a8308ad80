/*
 * Lists downloaded stories in a RecyclerView, showing a title, a downloaded/total chapter count, a
 * cover and a more button. Row taps and the popup menu's resume, pause and remove choices go to a
 * DownloadingMoreListener of the type DownloadingStoriesAdapter declares. Removing a story
 * notifies the listener first, then drops the item from the held list and redraws all rows. The
 * more button's tag carries the row index that the popup reads when an entry is picked.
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
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.model.DownloadItem;
import dalrelia.manga.reader.widget.ImageViewRatio;

public class DownloadedStoriesAdapter extends RecyclerView.Adapter<DownloadedStoriesAdapter.MyViewHolder> {
    private ArrayList<DownloadItem> postItems;
    private Context context;
    int widthItem = 32;
    /**
     * When null, taps and menu choices do nothing at all, removal included, since the list edit
     * sits inside the listener check.
     */
    private DownloadingStoriesAdapter.DownloadingMoreListener downloadingMoreListener;

    private FrameLayout.LayoutParams layoutParams;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView comicTitle, comicChapterStatus;
        public ImageViewRatio comicImage;
        public ImageView moreBtn;

        public MyViewHolder(View view) {
            super(view);
            comicTitle = (TextView) view.findViewById(R.id.comicTitle);
            comicChapterStatus = (TextView) view.findViewById(R.id.comicChapterStatus);
            comicImage = (ImageViewRatio) view.findViewById(R.id.comicImage);
            moreBtn = (ImageView) view.findViewById(R.id.moreBtn);
        }
    }

    public DownloadedStoriesAdapter(ArrayList<DownloadItem> postItems, Context context, DownloadingStoriesAdapter.DownloadingMoreListener downloadingMoreListener) {
        this.postItems = postItems;
        this.context = context;
        this.downloadingMoreListener = downloadingMoreListener;
        int padding = Utils.convertDpToPixels(24, context);
        // Covers are a quarter of the screen width after 24dp of padding, e.g. (1080 - 72) / 4 =
        // 252 px on a 1080 px, 3x screen.
        widthItem = (MyApplication.widthScreen - padding) / 4;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.download_item_layout, null, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        DownloadItem comicItem = postItems.get(position);
        holder.itemView.setTag(position);
        holder.comicTitle.setText(comicItem.storyName);
        // The count fills the number_chapter_downloaded format as one string argument, e.g. 3 of
        // 12 chapters gives "3/12".
        holder.comicChapterStatus.setText(context.getString(R.string.number_chapter_downloaded, comicItem.downloadedChapters + "/" + comicItem.totalChapters));
        // Captures the bound position and looks the item up again at tap time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadingMoreListener != null) {
                    downloadingMoreListener.onClickItem(postItems.get(position));
                }
            }
        });
        // The menu reads this tag when an entry is chosen, not when the popup opens.
        holder.moreBtn.setTag(position);
        holder.moreBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // A new popup, anchored to the button, is built on every tap.
                PopupMenu popup = new PopupMenu(context, v);
                popup.getMenuInflater().inflate(R.menu.popup_menu_downloaded, popup.getMenu());
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Object tagValue = v.getTag();
                        if (tagValue != null) {
                            // Parses the Integer tag back into the list index.
                            int position = Integer.parseInt(tagValue.toString());
                            if (downloadingMoreListener != null) {

                                if (item.getItemId() == R.id.menu_resume_download) {
                                    downloadingMoreListener.onClickResumeDownload(postItems.get(position));
                                } else if (item.getItemId() == R.id.menu_pause_download) {
                                    downloadingMoreListener.onClickPauseDownload(postItems.get(position));
                                } else if (item.getItemId() == R.id.menu_remove_download) {
                                    downloadingMoreListener.onClickRemoveDownload(postItems.get(position));
                                    // Removing only after the listener call matters: removing
                                    // first would make postItems.get(position) return the next
                                    // story. Redrawing all rows gives the remaining ones fresh
                                    // tags.
                                    postItems.remove(position);
                                    notifyDataSetChanged();
                                }

                            }
                        }

                        // The choice is reported as handled in every case, including menu ids that
                        // match no branch.
                        return true;
                    }
                });
                popup.show();//showing popup menu
            }
        });
        // Width is set only when a URL exists, so a recycled view keeps its earlier width. Without
        // a URL the default book replaces the earlier cover.
        if(!TextUtils.isEmpty(comicItem.storyImage)){
            layoutParams = (FrameLayout.LayoutParams) holder.comicImage.getLayoutParams();
            layoutParams.width = widthItem;
            holder.comicImage.setLayoutParams(layoutParams);
            Glide.with(context).load(Uri.parse(comicItem.storyImage)).placeholder(R.drawable.ic_book_default).into(holder.comicImage);
        } else {
            Glide.with(context).load(R.drawable.ic_book_default).into(holder.comicImage);
        }
    }

    @Override
    public int getItemCount() {
        return postItems.size();
    }

    /**
     * Replaces the list reference and redraws all rows.
     */
    public void updateData(ArrayList<DownloadItem> listItems) {
        postItems = listItems;
        notifyDataSetChanged();
    }
}
