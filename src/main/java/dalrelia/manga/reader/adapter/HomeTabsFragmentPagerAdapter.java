/*
 * Supplies three tabs: index 2 is a HomeTopAllFragment, index 1 a HomeTopNewUpdateFragment, and
 * index 0 or any other index a HomeTopFeatureGroupFragment. Each fragment is created lazily and
 * cached in a field. Home data that arrives before its fragment exists is kept in homeInfo and
 * handed over when getItem creates that fragment.
 */
package dalrelia.manga.reader.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import dalrelia.manga.reader.fragment.HomeTopAllFragment;
import dalrelia.manga.reader.fragment.HomeTopFeatureGroupFragment;
import dalrelia.manga.reader.fragment.HomeTopNewUpdateFragment;
import dalrelia.manga.reader.listener.HomeScrollListener;
import dalrelia.manga.reader.model.Home;

public class HomeTabsFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = HomeTabsFragmentPagerAdapter.class.getName();

    private HomeTopFeatureGroupFragment homeTopFeatureFragment;
    private HomeTopNewUpdateFragment homeTopNewUpdateFragment;
    private HomeTopAllFragment homeTopAllFragment;

    private HomeScrollListener homeScrollListener;

    /**
     * Shared by both bind methods, so the last Home stored here is what either fragment receives
     * if it is created afterwards.
     */
    private Home homeInfo;

    public HomeTabsFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        Log.e(TAG, "init");
    }

    @Override
    public Fragment getItem(int position) {
        Log.e(TAG, "getItem at "+position);
        // The scroll listener is reapplied on every call for index 2 and the default branch, but
        // index 1 gets it only when its fragment is first created.
        if (position == 2) {
            if (homeTopAllFragment == null) {
                homeTopAllFragment = new HomeTopAllFragment();
                if(homeInfo != null){
                    homeTopAllFragment.bindData(homeInfo);
                }
            }
            homeTopAllFragment.setHomeScrollListener(homeScrollListener);
            return homeTopAllFragment;
        }else if(position == 1){
            if(homeTopNewUpdateFragment == null){
                homeTopNewUpdateFragment = new HomeTopNewUpdateFragment();
                if(homeInfo != null) {
                    homeTopNewUpdateFragment.bindData(homeInfo);
                }
                homeTopNewUpdateFragment.setHomeScrollListener(homeScrollListener);
            }
            return homeTopNewUpdateFragment;
        }else {
            if (homeTopFeatureFragment == null) {
                homeTopFeatureFragment = new HomeTopFeatureGroupFragment();
            }
            homeTopFeatureFragment.setHomeScrollListener(homeScrollListener);
            return homeTopFeatureFragment;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int tabPosition, Object object) {
        super.setPrimaryItem(container, tabPosition, object);
    }

    public void setHomeScrollListener(HomeScrollListener _homeScrollListener) {

        Log.i(TAG, "setHomeScrollListener:"+(_homeScrollListener==null));
        homeScrollListener = _homeScrollListener;
    }

    @Override
    public int getCount() {
        // Fixed at three, matching the three branches of getItem.
        return 3;
    }

    /**
     * Binds straight away if the fragment exists; otherwise it stores the data for getItem to
     * apply on creation. The stored data is not cleared after use.
     */
    public void bindHomeTopReadFragment(Home homeInfo) {
        if(homeTopAllFragment != null) {
            homeTopAllFragment.bindData(homeInfo);
        }else{
            this.homeInfo = homeInfo;
            Log.i(TAG, "bindHomeTopReadFrg while fragment is null...");
        }
    }

    /**
     * Same rule as bindHomeTopReadFragment, and it writes to the same homeInfo field, so a later
     * call to either method replaces the stored data.
     */
    public void bindHomeTopNewFragment(Home homeInfo) {
        if(homeTopNewUpdateFragment != null) {
            homeTopNewUpdateFragment.bindData(homeInfo);
        }else{
            this.homeInfo = homeInfo;
        }
    }
}
