/*
 * Binds a story's chapters to rows. A title is greyed when its chapter id is in
 * MyApplication.readChapters, and a mark is shown when StorageUtils reports that chapter of this
 * story as stored locally. Both checks run at bind time, so a change only shows after the adapter
 * is notified. A tap hands the row's current adapter position to the screen's listener.
 */
package dalrelia.manga.reader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.common.StorageUtils;
import dalrelia.manga.reader.model.ChapterInfo;

/**
 * A story's chapters: read chapters are greyed, downloaded ones carry a mark; a tap reports the
 * position.
 */
public class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ChapterHolder> {

    private Context context;
    private int storyId;
    private ArrayList<ChapterInfo> chapters;
    private OnItemClick onItemClick;
    /**
     * Both colours are resolved once here instead of on every bind.
     */
    private int unreadColor, readColor;

    public interface OnItemClick {
        void onClick(int position);
    }

    /**
     * The list is kept by reference, so the caller must notify after changing it; a null list
     * shows as empty.
     */
    public ChapterAdapter(Context context, int storyId, ArrayList<ChapterInfo> chapters, OnItemClick onItemClick) {
        this.context = context;
        this.storyId = storyId;
        this.chapters = chapters;
        this.onItemClick = onItemClick;
        unreadColor = context.getResources().getColor(R.color.text_description_item_color);
        readColor = context.getResources().getColor(R.color.darker_gray);
    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.chapter_item_layout, parent, false);
        return new ChapterHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ChapterHolder holder, int position) {
        ChapterInfo chapter = chapters.get(position);
        holder.chapterTitle.setText(chapter.chapterName);
        // readChapters holds ids as strings, which is how syncReadChapters adds them, so chapter
        // 42 is looked up as "42"; looking up the int would never match.
        holder.chapterTitle.setTextColor(MyApplication.readChapters.contains(String.valueOf(chapter.chapterId)) ? readColor : unreadColor);
        // The lookup is keyed by both story and chapter, and it runs on every bind.
        holder.chapterAvailable.setVisibility(StorageUtils.isChapterAvailableLocallyBySharedPref(storyId, chapter.chapterId) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind, because inserts
                // and removals shift rows without rebinding them; it is NO_POSITION while the row
                // is being removed.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && onItemClick != null) {
                    onItemClick.onClick(pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of throwing.
        return chapters == null ? 0 : chapters.size();
    }

    /**
     * Looks up the row's views once for each inflated row, so binding does not search the view
     * tree again.
     */
    static class ChapterHolder extends RecyclerView.ViewHolder {
        TextView chapterTitle;
        ImageView chapterAvailable;

        ChapterHolder(View itemView) {
            super(itemView);
            chapterTitle = (TextView) itemView.findViewById(R.id.chapterTxt);
            chapterAvailable = (ImageView) itemView.findViewById(R.id.chapterAvailable);
        }
    }
}
