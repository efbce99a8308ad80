/*
 * Shows a comic's details (title, authors, categories, description, update time, cover) and a read
 * button that opens ComicActivity. bindData stores the comic and fills the views only once they
 * are inflated; onCreateView fills them itself if the comic arrived first. Filling also loads the
 * saved read status for the current source and comic from DatabaseHelper. That status sets the
 * button label and decides whether a tap first asks to resume or start over. The dialog's choice
 * is kept in readStatus.willResume, which onClickReadComic reads to pick the starting chapter
 * index and page.
 */
package dalrelia.manga.reader.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.borjabravo.readmoretextview.ReadMoreTextView2;
import com.bumptech.glide.Glide;

import java.util.Collections;

import dalrelia.manga.reader.ComicActivity;
import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.ReadStatus;

public class DetailComicFragment extends Fragment {
    private ReadMoreTextView2 description;
    private ImageView cover;
    private TextView lastUpdateTxt;
    private TextView catgoriesTxt;
    private ComicItem comicItem;
    private TextView readNow;
    /**
     * Loaded in fillViews; a chapter or page position above 0 means the comic was read before.
     */
    private ReadStatus readStatus;
    private DatabaseHelper databaseHelper;
    private TextView title;
    private TextView composer;
    private TextView category;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.detail_comic_fragment_layout, null);
        description = (ReadMoreTextView2) parent.findViewById(R.id.description);
        lastUpdateTxt = (TextView) parent.findViewById(R.id.lastUpdateTxt);
        catgoriesTxt = (TextView) parent.findViewById(R.id.categoryTxt);
        composer = (TextView) parent.findViewById(R.id.composer);
        title = (TextView) parent.findViewById(R.id.title);
        category = (TextView) parent.findViewById(R.id.category);
        readNow = parent.findViewById(R.id.readNowBtn);
        cover = parent.findViewById(R.id.cover);
        // Caps the expanded description at 70 lines; the read more and read less labels come from
        // string resources.
        description.setMaxLines(70);
        description.setLessText(getString(R.string.read_less));
        description.setMoreText(getString(R.string.read_more));
        // Must be assigned before the fillViews call below, which queries it.
        databaseHelper = DatabaseHelper.getInstance(getActivity());
        if (comicItem != null) {
            fillViews();
        }
        readNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no status was loaded yet, the tap goes straight to onClickReadComic without
                // the dialog.
                if (readStatus != null && (readStatus.chapterPosition > 0 || readStatus.pagePosition > 0)) {
                    showNoticeResumeLastRead();
                } else {
                    onClickReadComic(view);
                }
            }
        });
        return parent;
    }

    private void fillViews() {
        // Runs on every fill, so each later bindData re-reads the saved position for the new
        // comic.
        readStatus = databaseHelper.getComicReadStatus(MyApplication.sourceId, comicItem.id);
        // Only ever switches to the resume label here; onResume sets read_now when nothing is
        // saved.
        if (readStatus.pagePosition > 0 || readStatus.chapterPosition > 0) {
            readNow.setText(R.string.read_resume);
        }
        title.setText(comicItem.comicTitle);
        description.setText(comicItem.description);
        lastUpdateTxt.setText(Utils.converUnixtime(comicItem.updateTime));
        catgoriesTxt.setText(comicItem.categories);
        composer.setText(comicItem.authors);
        category.setText(comicItem.categories);
        // A null or empty cover URL skips Glide and leaves the ImageView as inflated.
        if(!TextUtils.isEmpty(comicItem.cover)){
            Glide.with(getActivity()).load(Uri.parse(comicItem.cover)).placeholder(R.drawable.ic_book_default).into(cover);
        }
    }

    @Override
    public void onResume() {
        // Uses the readStatus from the last fillViews; it is not re-read here, so the label
        // reflects that load.
        if (readStatus != null && (readStatus.pagePosition > 0 || readStatus.chapterPosition > 0)) {
            readNow.setText(R.string.read_resume);
        } else {
            readNow.setText(R.string.read_now);
        }
        super.onResume();
    }

    public void bindData(ComicItem bookInfo) {
        this.comicItem = bookInfo;
        if (description != null) {
            fillViews();
        }
    }

    private void showNoticeResumeLastRead() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setMessage(R.string.notice_resume_last_read);
        builder.setNegativeButton(R.string.read_from_beginning, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cleared here, since an earlier "continue" left it set.
                readStatus.willResume = false;
                onClickReadComic(null);
            }
        });
        builder.setPositiveButton(R.string.read_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set before opening, so onClickReadComic passes the saved chapter and page.
                readStatus.willResume = true;
                onClickReadComic(null);
            }
        });
        AlertDialog alertDialog = builder.create();
        // Touching outside does not dismiss the dialog, so the buttons are the way to make a
        // choice.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    public void onClickReadComic(View view) {
        // Covers a tap that comes before bindData delivered the comic.
        if (comicItem == null) {
            Toast.makeText(getActivity(), "Hãy đợi lấy thông tin trước!", Toast.LENGTH_SHORT).show();
        } else if (comicItem.chapters.size() == 0) {
            Toast.makeText(getActivity(), R.string.no_chapter_info, Toast.LENGTH_LONG).show();
        } else {
            Intent openReader = new Intent(getActivity(), ComicActivity.class);
            // The reader gets a copy with its own reversed chapter list, so index 0 is what was
            // the last element; comicItem.chapters, shared with the chapters tab, keeps its order.
            ComicItem readerBook = new ComicItem(comicItem);
            Collections.reverse(readerBook.chapters);
            // The chapter and title extras always come from reversed index 0, the last element of
            // comicItem.chapters; only chapter_pos and current_index change with willResume.
            openReader.putExtra("chapter", readerBook.chapters.get(0));
            // Example: a saved chapter 2 and page 7 with willResume true send chapter_pos 2 and
            // current_index 7; with willResume false both are 0.
            openReader.putExtra("chapter_pos", readStatus.willResume ? readStatus.chapterPosition : 0);
            openReader.putExtra("current_index", readStatus.willResume ? readStatus.pagePosition : 0);
            openReader.putExtra("title", readerBook.chapters.get(0).chapterName);
            openReader.putExtra("book_info", readerBook);
            startActivity(openReader);
        }
    }
}
