/*
 * Builds the library screen as two tabs over a ViewPager, with tab titles read from the
 * library_tabs_title array and pages supplied by LibraryTabsPagerAdapter through the child
 * fragment manager. Tab taps move the pager and page swipes move the tab indicator, so the two
 * stay in step. The scroll listener is fetched from HomeActivity while the view is built and
 * handed to the adapter for its pages.
 */
package dalrelia.manga.reader.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dalrelia.manga.reader.HomeActivity;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.adapter.LibraryTabsPagerAdapter;
import dalrelia.manga.reader.listener.HomeScrollListener;
import dalrelia.manga.reader.network.NetworkOperator;

public class LibraryFragment extends Fragment {
    private ViewPager librariesPager;
    private LibraryTabsPagerAdapter libraryTabsPagerAdapter;
    private HomeScrollListener homeScrollListener;
    private String TAG = LibraryFragment.class.getName();
    private SharedPreferences sharedPreferences;
    private NetworkOperator networkOperator;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.library_fragment_layout, null);
        sharedPreferences = getActivity().getSharedPreferences("Comic", Context.MODE_PRIVATE);
        TabLayout tabLayout = (TabLayout) parent.findViewById(R.id.tab_layout);
        String[] pages_tabs_title = getResources().getStringArray(R.array.library_tabs_title);
        // Only the first two titles are used, so the array needs at least two entries.
        tabLayout.addTab(tabLayout.newTab().setText(pages_tabs_title[0]));
        tabLayout.addTab(tabLayout.newTab().setText(pages_tabs_title[1]));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab-to-page direction of the sync; page-to-tab is wired on the pager below.
                librariesPager.setCurrentItem(tab.getPosition());
                if (tab.getPosition() == 0){
                }else if (tab.getPosition() ==1){

                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Requires the host activity to be HomeActivity; this also overwrites anything stored
        // earlier through setHomeScrollListener.
        homeScrollListener = ((HomeActivity) getActivity()).getHomeScrollListener();
        librariesPager = (ViewPager) parent.findViewById(R.id.libraryTabsPager);
        librariesPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // One page kept on each side means both of the two tabs stay alive while switching.
        librariesPager.setOffscreenPageLimit(1);
        // The child fragment manager ties the page fragments to this fragment rather than to the
        // activity.
        libraryTabsPagerAdapter = new LibraryTabsPagerAdapter(getChildFragmentManager());
        libraryTabsPagerAdapter.setHomeScrollListener(homeScrollListener);
        librariesPager.setAdapter(libraryTabsPagerAdapter);
        networkOperator = NetworkOperator.getInstance().init(getActivity(), "");
        return parent;
    }

    /**
     * Only replaces the field; the adapter already got its listener in onCreateView, so a call
     * after that does not reach the pages.
     */
    public void setHomeScrollListener(HomeScrollListener homeScrollListener) {
        this.homeScrollListener = homeScrollListener;
    }


}
