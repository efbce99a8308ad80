/*
 * Shows a comic's chapters as a vertical list and opens the reader on the tapped chapter. The
 * comic can arrive through bindData before or after the view exists. bindData builds the list at
 * once only if the RecyclerView was already found; otherwise onViewCreated builds it from the
 * stored comic. Each build makes a new ChapterAdapter. Its click callback maps the tapped row into
 * a reversed copy of the chapter list and starts ComicActivity with that copy.
 */
package dalrelia.manga.reader.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dalrelia.manga.reader.ComicActivity;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.adapter.ChapterAdapter;
import dalrelia.manga.reader.model.ChapterInfo;
import dalrelia.manga.reader.model.ComicItem;

public class ChaptersFragment extends Fragment {
    private RecyclerView listChapters;
    /**
     * Null until bindData; fillChapterSelection reads its id, so it must be set before any list is
     * built.
     */
    private ComicItem bookInfo;
    private ChapterAdapter listAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so the root layout params of the resource are not applied
        // against the container.
        View parent = inflater.inflate(R.layout.detail_chapters_fragment_layout, null);
        listChapters = parent.findViewById(R.id.chapterList);
        return parent;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Covers the order where bindData ran before the view existed and could only store the
        // comic.
        if (bookInfo != null) {
            fillChapterSelection(bookInfo.chapters);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Before onCreateView only stores the comic; onViewCreated builds the list then.
     */
    public void bindData (ComicItem bookInfo) {
        this.bookInfo = bookInfo;
        if (listChapters != null) {
            fillChapterSelection(bookInfo.chapters);
        }
    }

    @Override
    public void onResume() {
        // Null until a non-empty chapter list was built; once set, each resume rebinds every
        // visible row, including after returning from the reader opened by a tap.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    private void fillChapterSelection(ArrayList<ChapterInfo> chapters) {
        // A null or empty list only logs, and any adapter from an earlier build stays attached.
        if (chapters != null && chapters.size() > 0) {
            String[] typeArr = new String[chapters.size()];
            List<String> children = new ArrayList<>();
            for (int i = 0; i < chapters.size(); i++) {
                typeArr[i] = chapters.get(i).chapterName;
                children.add(typeArr[i]);
            }
            // The comic id comes from the bookInfo field, not from the parameter, so bookInfo must
            // be non-null here.
            listAdapter = new ChapterAdapter(getActivity(), bookInfo.id, chapters, new ChapterAdapter.OnItemClick() {
                @Override
                public void onClick(int position) {
                    onClickChapter(position);
                }
            });
            // A fresh LayoutManager per build, since one instance can be attached to only one
            // RecyclerView.
            RecyclerView.LayoutManager manager = new LinearLayoutManager(getActivity());
            listChapters.setLayoutManager(manager);
            listChapters.setHasFixedSize(false);
            listChapters.setAdapter(listAdapter);
        } else {
            Log.i("FillSpinner", "chapters null or size = 0");
        }
    }

    private void onClickChapter(int position) {
        Intent openReader = new Intent(getActivity(), ComicActivity.class);
        // The reader gets a copy with its own reversed chapter list; bookInfo.chapters and the
        // adapter keep the original order, so each click maps the same way.
        ComicItem readerBook = new ComicItem(bookInfo);
        Collections.reverse(readerBook.chapters);

        // The list shows chapters in the original order; map to the reversed list
        position = readerBook.chapters.size() - 1 - position;

        // Example with 5 chapters: tapping row 0 gives position 4, and reversed index 4 holds the
        // chapter that sat at index 0 before reversing, so the tapped chapter opens; chapter_pos
        // carries 4, its index in the list the reader receives.
        openReader.putExtra("chapter", readerBook.chapters.get(position));
        openReader.putExtra("chapter_pos", position);
        openReader.putExtra("title", readerBook.chapters.get(position).chapterName);
        openReader.putExtra("book_info", readerBook);
        startActivity(openReader);
    }

    private void onSelectItem(int position) {
        Toast.makeText(getContext(), bookInfo.chapters.get(position).chapterName, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroyView() {
        Log.i("ChaptersFragment", "onDestroyView");
        super.onDestroyView();
    }
}
