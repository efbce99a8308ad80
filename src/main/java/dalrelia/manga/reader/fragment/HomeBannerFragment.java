/*
 * Shows one banner as a pager page: its title and an image loaded with Glide, both taken from the
 * fragment's arguments. A tap on the page leads to one of two places. For banners of type
 * "open_detail", the story's full item is looked up in the local database for the current source
 * and its detail screen is opened. For any other type, the banner's outside link is handed to
 * whatever app can view it.
 */
package dalrelia.manga.reader.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import dalrelia.manga.reader.DetailsActivity;
import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.model.Banner;
import dalrelia.manga.reader.model.ComicItem;

/**
 * One page of the horizontal banner pager: the banner's image and title. A tap opens the story
 * ("open_detail") or the banner's link, as the banner slider does.
 */
public class HomeBannerFragment extends Fragment {

    /**
     * Read back in onCreateView. It stays null when there are no arguments; the page is then blank
     * and taps do nothing.
     */
    private Banner banner;

    public static HomeBannerFragment newInstance(Banner banner) {
        Bundle args = new Bundle();
        // The banner is kept in the arguments rather than only in a field, because the system
        // rebuilds fragments from their arguments after a recreation.
        args.putSerializable("banner", banner);
        HomeBannerFragment fragment = new HomeBannerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.home_banner_fragment_layout, container, false);
        if (getArguments() != null) {
            banner = (Banner) getArguments().getSerializable("banner");
        }
        ImageView bannerImg = (ImageView) root.findViewById(R.id.bannerImg);
        TextView bannerTitle = (TextView) root.findViewById(R.id.bannerTitle);
        if (banner != null) {
            bannerTitle.setText(banner.getTitle());
            // Glide.with(this) ties the load to this fragment's lifecycle, so the request stops
            // when the fragment is destroyed.
            Glide.with(this).load(banner.getImage()).into(bannerImg);
        }
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBanner();
            }
        });
        return root;
    }

    private void openBanner() {
        // getActivity() is null once the fragment is detached, and a tap can still arrive then.
        if (banner == null || getActivity() == null) {
            return;
        }
        if ("open_detail".equals(banner.getType())) {
            // Only the id is known here; the database fills in the rest. For example, story 15
            // with sourceId 1 becomes getComicsInfo(1, item with id 15), and that result is passed
            // on as it is.
            ComicItem comicItem = new ComicItem();
            comicItem.id = banner.getStoryId();
            comicItem = DatabaseHelper.getInstance(getActivity()).getComicsInfo(MyApplication.sourceId, comicItem);
            Intent detail = new Intent(getActivity(), DetailsActivity.class);
            detail.putExtra("item", comicItem);
            startActivity(detail);
        } else {
            String link = banner.getLinkOut();
            // Banners with no link are ignored.
            if (TextUtils.isEmpty(link)) {
                return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(link));
            // startActivity throws when no installed app handles the link, so the exception is
            // caught to keep the tap from crashing the screen.
            try {
                startActivity(i);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
