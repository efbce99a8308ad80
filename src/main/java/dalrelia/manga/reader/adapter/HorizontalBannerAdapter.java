/*
 * Pages through Banner objects and builds a HomeBannerFragment for each page. The page count
 * follows the list given to setBanners; that list starts empty, so the pager shows no pages until
 * setBanners is called.
 */
package dalrelia.manga.reader.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import java.util.ArrayList;

import dalrelia.manga.reader.fragment.HomeBannerFragment;
import dalrelia.manga.reader.model.Banner;

public class HorizontalBannerAdapter extends FragmentStatePagerAdapter  {

    private String TAG = HorizontalBannerAdapter.class.getName();
    private Context context;
    private ArrayList<Banner> banners = new ArrayList<Banner>();

    public HorizontalBannerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // The position must be below getCount, which means within the current banner list.
        return HomeBannerFragment.newInstance(banners.get(position));
    }

    /**
     * Stores the list by reference and does not call notifyDataSetChanged, so an attached pager
     * sees the new count only once it is notified.
     */
    public void setBanners(Context context, ArrayList<Banner> banners){
        this.context = context;
        this.banners = banners;
        Log.e(TAG, "banner size = " + banners.size());
    }

    @Override
    public int getCount() {
        return banners.size();
    }
}
