/*
 * Serves two tabs to a ViewPager: position 1 is the favorites list and any other position is the
 * recent list. Each fragment is created once and cached in a field. getItem hands the cached
 * fragment the current HomeScrollListener every time it is requested, so a listener set later
 * reaches the fragment on its next getItem call.
 */
package dalrelia.manga.reader.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import dalrelia.manga.reader.fragment.FavoriteFragment;
import dalrelia.manga.reader.fragment.RecentFragment;
import dalrelia.manga.reader.listener.HomeScrollListener;

public class LibraryTabsPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = LibraryTabsPagerAdapter.class.getName();
    private HomeScrollListener homeScrollListener;
    private FavoriteFragment favoriteFragment;
    private RecentFragment recentFragment;

    public LibraryTabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Log.i(TAG, "getItem at "+ position);
        Fragment fragment = null;

        // Only position 1 maps to favorites; 0 or any other value returns the recent fragment.
        if (position == 1) {
            if (favoriteFragment == null) {
                favoriteFragment = new FavoriteFragment();
            }
            favoriteFragment.setHomeScrollListener(homeScrollListener);
            fragment = favoriteFragment;
        } else{
            if (recentFragment == null) {
                recentFragment = new RecentFragment();
            }
            recentFragment.setHomeScrollListener(homeScrollListener);
            fragment = recentFragment;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Only stored here; it reaches the fragments the next time getItem runs.
     */
    public void setHomeScrollListener(HomeScrollListener homeScrollListener) {
        this.homeScrollListener = homeScrollListener;
    }
}
