package dalrelia.manga.reader.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import dalrelia.manga.reader.fragment.TutorialFragment;

/**
 * The three tutorial pages: two pictures with text, then the notification opt-in.
 */
public class TutorialAdapter extends FragmentPagerAdapter {

    public TutorialAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return TutorialFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // Fixed at three pages; getItem passes positions 0 to 2.
        return 3;
    }
}
