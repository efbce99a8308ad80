/*
 * Supplies one ScreenSlidePageFragment per ListItem to a view pager. Each new fragment gets the
 * shared page-action listener, image-load observable and load-request listener, plus its item's
 * fbNativeAd, through setters. The item's link, folder image path and position go into the
 * fragment's argument bundle. Because getItemPosition always answers POSITION_NONE, updateData
 * makes the pager discard and rebuild every page from the new list.
 */
package dalrelia.manga.reader.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import dalrelia.manga.reader.fragment.ScreenSlidePageFragment;
import dalrelia.manga.reader.listener.LoadImageObservable;
import dalrelia.manga.reader.listener.PageActionListener;
import dalrelia.manga.reader.listener.RequestLoadImageListener;
import dalrelia.manga.reader.model.ListItem;

public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<ListItem> listItems = new ArrayList<>();
    private String TAG = ScreenSlidePagerAdapter.class.getName();
    private PageActionListener pageActionListener;
    private LoadImageObservable loadImageObservable;
    private RequestLoadImageListener requestLoadImageListener;
    private boolean isNormalScreen = true;

    public ScreenSlidePagerAdapter(FragmentManager fm, ArrayList<ListItem> listItems, PageActionListener pageActionListener, LoadImageObservable loadImageObservable, RequestLoadImageListener requestLoadImageListener) {
        super(fm);
        this.pageActionListener = pageActionListener;
        this.loadImageObservable = loadImageObservable;
        this.requestLoadImageListener = requestLoadImageListener;
        this.listItems = listItems;
    }

    @Override
    public Fragment getItem(int position) {
        // A fresh fragment is built each time the pager needs a page it does not currently hold.
        Fragment fragment = new ScreenSlidePageFragment();
        ((ScreenSlidePageFragment) fragment).setPageActionListener(pageActionListener);
        ((ScreenSlidePageFragment) fragment).setObserverble(loadImageObservable);
        ((ScreenSlidePageFragment) fragment).setRequestLoadImageListener(requestLoadImageListener);
        ((ScreenSlidePageFragment) fragment).setNativeAd(listItems.get(position).fbNativeAd);
        // Arguments survive recreation of the fragment by the framework, whereas values passed
        // through the setters above live only in the fragment instance.
        Bundle bundle = new Bundle();
        bundle.putString("url", listItems.get(position).link);

        bundle.putString("localImagePath", listItems.get(position).folderImagePath);
        bundle.putInt("pos", position);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Treats every existing page as gone on each data change, so no fragment built for an old
        // list position is kept.
        return POSITION_NONE;
    }

    /**
     * Keeps the given list by reference, so getCount and getItem read whatever the caller later
     * puts in it.
     */
    public void updateData(ArrayList<ListItem> listItems) {
        this.listItems = listItems;
        notifyDataSetChanged();
    }

}
