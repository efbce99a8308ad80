/*
 * Lists chapter download entries in a RecyclerView using two row kinds picked by each item's
 * isDownloading flag. An active row has a title, percent text and a read-only progress bar, and a
 * queued row has only a title. Both kinds forward taps to the OnItemClick callback with the item
 * at the bound position. updateData swaps the list and redraws all rows, and view types are
 * recomputed, so a row can change kind once its item starts downloading.
 */
package dalrelia.manga.reader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.model.DownloadProgressItem;

public class DownloadingChaptersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<DownloadProgressItem> postItems;
    private Context context;
    int widthItem = 32;
    /**
     * View type codes returned by getItemViewType; onCreateViewHolder treats any code other than
     * TYPE_DOWNLOADING as queued.
     */
    private int TYPE_DOWNLOADING = 1, TYPE_ENQUEUE = 2;
    private OnItemClick onItemClick;

    private LinearLayout.LayoutParams layoutParams;

    /**
     * Receives the tapped item; when the callback passed in is null, taps do nothing.
     */
    public interface OnItemClick {
        public void onClick(DownloadProgressItem item);
    }

    public class DownloadingHolder extends RecyclerView.ViewHolder {
        public TextView comicTitle, percentDownloadedTxt;
        public SeekBar progress;


        public DownloadingHolder(View view) {
            super(view);
            comicTitle = (TextView) view.findViewById(R.id.comicTitle);
            progress = (SeekBar) view.findViewById(R.id.progressDL);
            percentDownloadedTxt = (TextView) view.findViewById(R.id.percentDownloadTxt);
        }
    }

    public class DownloadEnqueueHolder extends RecyclerView.ViewHolder {
        public TextView comicTitle;

        public DownloadEnqueueHolder(View view) {
            super(view);
            comicTitle = (TextView) view.findViewById(R.id.comicTitle);
        }
    }

    public DownloadingChaptersAdapter(ArrayList<DownloadProgressItem> postItems, Context context, OnItemClick onItemClick) {
        this.postItems = postItems;
        this.context = context;
        this.onItemClick = onItemClick;
        int padding = Utils.convertDpToPixels(24, context);
        // A third of the screen width after 24dp of padding, e.g. (1080 - 72) / 3 = 336 px on a
        // 1080 px, 3x screen.
        widthItem = (MyApplication.widthScreen - padding) / 3;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 2 and any other value fall through to the queued layout.
        if (viewType == TYPE_DOWNLOADING) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.downloading_item_layout, null, false);
            holder = new DownloadingHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(context).inflate(R.layout.downloading_enqueue_item_layout, null, false);
            holder = new DownloadEnqueueHolder(itemView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // downloadedPercent feeds both the text and the bar, e.g. 45 shows "45 %" and calls
        // setProgress(45).
        final DownloadProgressItem comicItem = postItems.get(position);
        // The holder kind matches the isDownloading value read when the holder was created for
        // this type.
        if (holder instanceof DownloadingHolder) {
            holder.itemView.setTag(position);
            ((DownloadingHolder) holder).comicTitle.setText(comicItem.chapterTitle);
            ((DownloadingHolder) holder).percentDownloadedTxt.setText(comicItem.downloadedPercent + " %");
            ((DownloadingHolder) holder).progress.setVisibility(View.VISIBLE);
            ((DownloadingHolder) holder).progress.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Ignore all touch events
                    return true;
                }
            });
            ((DownloadingHolder) holder).progress.setProgress(comicItem.downloadedPercent);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClick != null) {
                        onItemClick.onClick(postItems.get(position));
                    }
                }
            });
        } else if (holder instanceof DownloadEnqueueHolder) {
            holder.itemView.setTag(position);
            ((DownloadEnqueueHolder) holder).comicTitle.setText(comicItem.chapterTitle);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClick != null) {
                        onItemClick.onClick(postItems.get(position));
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The flag is read on every call, so a changed isDownloading gives the row the other
        // holder after the next notify.
        return postItems.get(position).isDownloading ? TYPE_DOWNLOADING : TYPE_ENQUEUE;
    }

    @Override
    public int getItemCount() {
        return postItems.size();
    }

    /**
     * Replaces the list reference and redraws all rows, recomputing each row's type.
     */
    public void updateData(ArrayList<DownloadProgressItem> listItems) {
        postItems = listItems;
        notifyDataSetChanged();
    }
}
