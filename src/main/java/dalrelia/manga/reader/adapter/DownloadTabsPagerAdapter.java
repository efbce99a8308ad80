/*
 * Supplies two download tabs, the downloaded list at position 0 and the in-progress list at every
 * other position, creating each fragment once and caching it. Each getItem call passes the current
 * HomeScrollListener to the fragment it returns.
 */
package dalrelia.manga.reader.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import dalrelia.manga.reader.fragment.DownloadedFragment;
import dalrelia.manga.reader.fragment.DownloadingFragment;
import dalrelia.manga.reader.listener.HomeScrollListener;

public class DownloadTabsPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = DownloadTabsPagerAdapter.class.getName();
    private DownloadedFragment downloadedFragment;
    private DownloadingFragment downloadingFragment;
    private HomeScrollListener homeScrollListener;

    public DownloadTabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }



    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            if (downloadedFragment == null) {
                downloadedFragment = new DownloadedFragment();
            }
            // Set on every call, not only at creation, so a listener stored after the fragment was
            // made still reaches it.
            downloadedFragment.setHomeScrollListener(homeScrollListener);
            return downloadedFragment;
        } else {
            if (downloadingFragment == null) {
                downloadingFragment = new DownloadingFragment();
            }
            downloadingFragment.setHomeScrollListener(homeScrollListener);

            return downloadingFragment;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Only stores the listener; a fragment receives it the next time getItem returns that
     * fragment.
     */
    public void setHomeScrollListener(HomeScrollListener homeScrollListener) {
        this.homeScrollListener = homeScrollListener;
    }
}
