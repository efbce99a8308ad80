/*
 * Supplies the three tabs of a comic's detail screen: details at position 0, chapters at 1 and
 * related comics at every other position. Each fragment is created lazily once and then cached in
 * a field. The current ComicItem is kept so it reaches the fragments whichever comes first.
 * bindChildData pushes it into fragments already made, and getItem binds it to a fragment while
 * creating it.
 */
package dalrelia.manga.reader.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import dalrelia.manga.reader.fragment.ChaptersFragment;
import dalrelia.manga.reader.fragment.DetailComicFragment;
import dalrelia.manga.reader.fragment.DetailRelatedComicFragment;
import dalrelia.manga.reader.model.ComicItem;

public class DetailTabsFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = DetailTabsFragmentPagerAdapter.class.getName();
    private DetailRelatedComicFragment detailRelatedComicFragment;
    private DetailComicFragment detailComicFragment;
    private ChaptersFragment chaptersFragment;
    private ComicItem bookInfo;

    public DetailTabsFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Only delegates to the superclass.
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        Log.i(TAG, "getItem at " + position);
        if (position == 0) {
            if (detailComicFragment == null) {
                detailComicFragment = new DetailComicFragment();
                // A fragment made before any book is known stays unbound until bindChildData runs.
                if (bookInfo != null)
                    detailComicFragment.bindData(bookInfo);
            }
            return detailComicFragment;
        } else if (position == 1) {
            if (chaptersFragment == null) {
                chaptersFragment = new ChaptersFragment();
                if (bookInfo != null)
                    chaptersFragment.bindData(bookInfo);
            }
            return chaptersFragment;
        } else {
            // Covers position 2 and any other index the pager asks for.
            if (detailRelatedComicFragment == null) {
                detailRelatedComicFragment = new DetailRelatedComicFragment();
                if (bookInfo != null)
                    detailRelatedComicFragment.bindData(bookInfo);
            }
            return detailRelatedComicFragment;
        }
    }

    @Override
    public int getCount() {
        // Fixed tab count; getItem maps 0, 1 and 2 to the three fragments.
        return 3;
    }

    /**
     * Stores the book for fragments created later and rebinds each cached fragment, so calling it
     * again pushes the new book to all existing ones.
     */
    public void bindChildData(ComicItem bookInfo) {
        this.bookInfo = bookInfo;
        if (chaptersFragment != null)
            chaptersFragment.bindData(bookInfo);
        if (detailComicFragment != null)
                detailComicFragment.bindData(bookInfo);
        if (detailRelatedComicFragment != null)
            detailRelatedComicFragment.bindData(bookInfo);
    }
}
