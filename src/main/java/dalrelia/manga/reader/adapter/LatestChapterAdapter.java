/*
 * Feeds a ListView with chapter rows taken from a Latest object, each showing the chapter title
 * and a Glide-loaded thumbnail. Rows use the view-holder pattern. A row is inflated and its child
 * views looked up only when no recycled view is offered; otherwise the holder stored in the view's
 * tag is reused. Count and content both come from latest.getChapters(), not from the items held by
 * the ArrayAdapter base.
 */
package dalrelia.manga.reader.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import dalrelia.manga.reader.R;
import dalrelia.manga.reader.model.ChapterInfo;
import dalrelia.manga.reader.model.Latest;
import dalrelia.manga.reader.model.LatestChapter;

public class LatestChapterAdapter extends ArrayAdapter<ChapterInfo> {

    private Context context;
    private LayoutInflater inflater;

    private ArrayList<LatestChapter> chapterItems = new ArrayList<LatestChapter>();
    private Latest latest;

    public LatestChapterAdapter(Context context,  Latest latestChapters, LayoutInflater inflater) {
        super(context, R.layout.latest_chapter_item_layout);

        this.context = context;
        this.inflater = inflater;
        this.latest = latestChapters;
        // getView indexes into this stored list, while getCount calls getChapters() again each
        // time, so both must refer to the same chapters for positions to line up.
        this.chapterItems = this.latest.getChapters();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with a null parent, so the row root's layout parameters are not resolved
            // against the ListView.
            convertView = inflater.inflate(R.layout.latest_chapter_item_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.chapterImg = (ImageView) convertView.findViewById(R.id.chapterImg);
            viewHolder.chapterTitle = (TextView)convertView.findViewById(R.id.chapterTxt);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.chapterTitle.setText(chapterItems.get(position).getChapter());
        // A recycled view simply gets a new load targeted at its image view.
        Glide.with(this.context)
                .load(Uri.parse(chapterItems.get(position).getThumb()))

                .into(viewHolder.chapterImg);
        return convertView;
    }

    @Override
    public int getCount() {
        // Returns 0 when latest is null.
        return latest != null ? this.latest.getChapters().size() : 0;
    }

    private class ViewHolder {
        ImageView chapterImg;
        TextView chapterTitle;
    }
}
