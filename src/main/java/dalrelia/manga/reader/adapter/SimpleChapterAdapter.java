/*
 * Fills a chapter list in which each row is either a chapter entry or an ad slot, which is an item
 * whose name equals a fixed marker text. Chapter rows are tinted by whether their id is in the
 * app-wide read set. They show a download mark taken from the passed state map, or from stored
 * preferences when the map has no entry. Ad rows run a waterfall over the network names in the
 * comma-separated ad priority preference: loadBannerAds starts the network at the item's current
 * index and moves the index on, and each network's failure callback calls loadBannerAds again to
 * try the next name.
 */
package dalrelia.manga.reader.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.AdinCubeBannerEventListener;
import com.adincube.sdk.BannerView;
import com.adincube.sdk.nativead.NativeAdViewBinder;
import com.adincube.sdk.nativead.NativeAdViewBinderEventListener;
import com.adincube.sdk.nativead.NativeAdViewBinding;
import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.bumptech.glide.Glide;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.google.ads.mediation.facebook.FacebookAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.HashMap;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.common.StorageUtils;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.model.ChapterInfo;

/**
 * getCount and getView both read the passed chapterItems list, not the base adapter's own store,
 * so items added through ArrayAdapter.add would not show as rows.
 */
public class SimpleChapterAdapter extends ArrayAdapter<ChapterInfo> {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Story the chapters belong to; used only for the stored-preference download lookup when the
     * state map has no entry for a chapter.
     */
    private int storyId;

    private ArrayList<ChapterInfo> chapterItems = new ArrayList<>();
    /**
     * Maps chapter id to a downloaded flag, and an entry here, true or false, overrides the
     * stored-preference lookup. The constructor keeps the caller's map itself, so later changes by
     * the caller show on the next redraw.
     */
    private HashMap<Integer, Boolean> chapterDownloadState = new HashMap<>();

    /**
     * Resolved once in the constructor from color resources, not per row.
     */
    private int unreadColor, readColor;

    private final String TAG = "SimpleChapterAdapter";
    /**
     * Caches a row's three child views in the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView chapterTitle;
        ImageView chapterAvailable;
        LinearLayout containerLayout;

    }

    /**
     * The layout argument only goes to the base adapter; getView always inflates rows from
     * chapter_item_layout. The state map must be non-null, since its size is read for the log
     * line.
     */
    public SimpleChapterAdapter(Activity activity,int layout, int storyId,
                                HashMap<Integer, Boolean> chapterDownloadState,LayoutInflater inflater,
                                ArrayList<ChapterInfo> chapterItems) {
        super(activity, layout);
        this.activity = activity;
        this.inflater = inflater;
        this.chapterItems = chapterItems;

        unreadColor = activity.getResources().getColor(R.color.text_description_item_color);
        readColor = activity.getResources().getColor(R.color.darker_gray);
        this.storyId = storyId;
        this.chapterDownloadState = chapterDownloadState;

        Log.i("SimpleChapter","Download state size:" + chapterDownloadState.size());

    }

    /**
     * Ids are plain row positions, so an id names a different chapter once the list is reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A new row is inflated without a parent and gets a fresh holder, while a recycled row
        // reuses the holder stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chapter_item_layout, null);
            holder = new ViewHolder();
            holder.chapterAvailable = (ImageView) convertView.findViewById(R.id.chapterAvailable);
            holder.chapterTitle = (TextView) convertView.findViewById(R.id.chapterTxt);
            holder.containerLayout = (LinearLayout) convertView.findViewById(R.id.containerLayout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Ad slots are marked by this exact chapter name, and any other name is treated as a real
        // chapter.
        if (!chapterItems.get(position).chapterName.equals("This place is for ad only")) {

            Log.e(TAG, "not an ad position = " + position);
            holder.chapterTitle.setVisibility(View.VISIBLE);
            holder.containerLayout.setVisibility(View.GONE);

            // Read state is kept as strings, so chapter id 42 is looked up as "42".
            if (MyApplication.readChapters.contains(String.valueOf(chapterItems.get(position).chapterId))) {
                holder.chapterTitle.setTextColor(readColor);
            } else {
                holder.chapterTitle.setTextColor(unreadColor);
            }
            holder.chapterTitle.setText(chapterItems.get(position).chapterName);

            // The map wins when it holds the id, so an entry of false hides the mark even if
            // preferences say the chapter is stored.
            if (chapterDownloadState.containsKey(chapterItems.get(position).chapterId)) {
                if (chapterDownloadState.get(chapterItems.get(position).chapterId)) {

                    holder.chapterAvailable.setVisibility(View.VISIBLE);
                    Log.d("ChapterAdapter", chapterItems.get(position).chapterName + " available. List status");
                } else {
                    holder.chapterAvailable.setVisibility(View.GONE);
                    Log.d("ChapterAdapter", chapterItems.get(position).chapterName + " NOT available. List status");
                }
            } else {
                // Only chapters absent from the map fall back to the per-story stored flag.
                if (StorageUtils.isChapterAvailableLocallyBySharedPref(storyId, chapterItems.get(position).chapterId)) {
                    holder.chapterAvailable.setVisibility(View.VISIBLE);
                    Log.d("ChapterAdapter", chapterItems.get(position).chapterName + " available");
                } else {
                    holder.chapterAvailable.setVisibility(View.GONE);
                    Log.d("ChapterAdapter", chapterItems.get(position).chapterName + " NOT available");
                }
            }
        } else {
            // Title and download mark are hidden so only the ad container shows.
            Log.e(TAG, "ad position = " + position);
            holder.chapterTitle.setVisibility(View.GONE);
            holder.chapterAvailable.setVisibility(View.GONE);
            holder.containerLayout.setVisibility(View.VISIBLE);

            // The ad container keeps its child across recycling, so a new load starts only when it
            // is empty and has not already been asked for this item's ad, which may still be
            // loading. This avoids a fresh ad request on every scroll.
            if(holder.containerLayout.getChildCount()==0 && holder.containerLayout.getTag() != chapterItems.get(position)){
                holder.containerLayout.setTag(chapterItems.get(position));
                loadBannerAds(holder,chapterItems.get(position));
            }



        }



        return convertView;
    }


    /**
     * Read once when the adapter is built, before the constructor body runs. A stored value of
     * "admob,facebook" gives two tries in that order, and with nothing stored the list is just
     * facebook.
     */
    String ads[] = MyApplication.getInstance().getSharedPreferences().getString("ads_priority_new", "facebook").split(",");

    @Override
    public int getCount() {
        return chapterItems.size();
    }

    /**
     * Whenever the index is in range, tries the name at item.index and moves the index on; the
     * index lives on the item, so it survives view recycling. Example with ads = [admob, facebook]
     * and index 0: admob starts and index becomes 1; if admob fails, its callback calls here
     * again, facebook starts and index becomes 2; a further failure finds 2 not below 2 and
     * nothing more is tried. A name matching none of the four starts no load, so no callback comes
     * to advance past it.
     */
    private void loadBannerAds(ViewHolder holder,ChapterInfo item) {
        if (item.index < ads.length) {
            if (ads[item.index].equals("admob")) {
                loadAdmobBannerAd(holder,item);
            } else if (ads[item.index].equals("facebook")) {
                loadFacebookBannerAd(holder, item);
            }
            else if (ads[item.index].equals("adincube")) {
                addAdInCubeAd(holder, item);
            }
            else if (ads[item.index].equals("appnext")) {
                addAppnextAd(holder, item);
            }
            item.index++;
        }
    }

    /**
     * Loads a 320 by 80 native express ad with the unit id from preferences. The view enters the
     * container only once loaded, replacing whatever was there.
     */
    private void loadAdmobBannerAd(final ViewHolder holder, final ChapterInfo item) {
        final NativeExpressAdView admobView = new NativeExpressAdView(activity);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER;
        admobView.setLayoutParams(layoutParams);
        admobView.setAdSize(new AdSize(320,80));
        admobView.setAdUnitId(MyApplication.getInstance().getSharedPreferences().getString("admob_native_ads_small", "ADMOB_AD_UNIT_ID"));
        admobView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i("SimpleChapterAdapter", "OnAdmobBanner loaded");

                holder.containerLayout.removeAllViews();
                holder.containerLayout.addView(admobView);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.e("SimpleChapterAdapter", "AdmobBanner failed to load " + i);
                Log.e("SimpleChapterAdapter", "AdmobBanner failed to load " +  MyApplication.getInstance().getSharedPreferences().getString("admob_native_ads_small", "ADMOB_AD_UNIT_ID"));

                // Once the activity is gone the waterfall stops here; otherwise the container is
                // cleared and the next network is tried.
                if (!Utils.isActivityDestroyed(activity)) {
                    holder.containerLayout.removeAllViews();
                    super.onAdFailedToLoad(i);
                    loadBannerAds(holder,item);
                }
            }
        });

        // Extras for the Facebook mediation adapter keep the ad choices icon from expanding.
        Bundle extras = new FacebookAdapter.FacebookExtrasBundleBuilder()
                .setNativeAdChoicesIconExpandable(false)
                .build();

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(FacebookAdapter.class, extras)
                .build();
        admobView.loadAd(adRequest);
    }

    /**
     * The container is emptied before the 320 by 50 banner is requested and is filled only in
     * onAdLoaded.
     */
    private void addAdInCubeAd(final ViewHolder holder, final ChapterInfo item){

        holder.containerLayout.removeAllViews();
        final BannerView bannerView = AdinCube.Banner.createView(activity, AdinCube.Banner.Size.BANNER_320x50);
        AdinCube.Banner.setEventListener(bannerView, new AdinCubeBannerEventListener() {

            @Override
            public void onAdLoaded(BannerView bannerView) {
                Log.e("SimpleChapterAdapter", "addAdInCubeAd = onAdLoaded");
                holder.containerLayout.removeAllViews();
                holder.containerLayout.addView(bannerView);
            }

            @Override
            public void onLoadError(BannerView bannerView, String errorMessage) {
                Log.e("SimpleChapterAdapter", "addAdInCubeAd = onLoadError " + errorMessage);
                loadBannerAds(holder, item);
            }

            @Override
            public void onAdShown(BannerView bannerView) {
                Log.e("SimpleChapterAdapter", "addAdInCubeAd = onAdShown");
            }

            @Override
            public void onError(BannerView bannerView, String errorMessage) {
                Log.e("SimpleChapterAdapter", "addAdInCubeAd = onError " + errorMessage);
                loadBannerAds(holder, item);
            }

            @Override
            public void onAdClicked(BannerView bannerView) {
                Log.e("SimpleChapterAdapter", "addAdInCubeAd = onAdClicked");
            }
        });
        AdinCube.Banner.load(bannerView);
    }

    /**
     * Requests one Appnext ad using the key from preferences and fills a banner layout that is
     * inflated before the request.
     */
    private void addAppnextAd(final ViewHolder holder, final ChapterInfo item){

        holder.containerLayout.removeAllViews();
        final View appnextAdLayout = activity.getLayoutInflater().inflate(R.layout.layout_appnext_banner_ad, null, false);
        final AppnextAPI bannerAppnextAPI = new AppnextAPI(activity, MyApplication.getInstance().getSharedPreferences().getString("appnext_api_key", "APPNEXT_PLACEMENT_ID"));
        bannerAppnextAPI.setAdListener(new AppnextAPI.AppnextAdListener(){
            public void onAdsLoaded(ArrayList<AppnextAd> ads){
                Log.e("SimpleChapterAdapter", "onAdsLoaded");
                // Only the first ad is used, matching the count of one set on the request below.
                final AppnextAd banner_ad = ads.get(0);

                Glide.with(activity).load(banner_ad.getImageURL()).into((ImageView)appnextAdLayout.findViewById(R.id.banner_icon));
                ((TextView)appnextAdLayout.findViewById(R.id.banner_title)).setText((banner_ad.getAdTitle()));
                ((TextView)appnextAdLayout.findViewById(R.id.banner_rating)).setText( (banner_ad.getStoreRating()));


                appnextAdLayout.findViewById(R.id.banner_click).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        bannerAppnextAPI.adClicked(banner_ad);
                    }
                });
                appnextAdLayout.findViewById(R.id.banner_privacy).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                    }
                });
                // The impression is reported before the view is added to the container.
                bannerAppnextAPI.adImpression(banner_ad);

                holder.containerLayout.removeAllViews();
                holder.containerLayout.addView(appnextAdLayout);

            }

            public void onError(String error){
                Log.e("SimpleChapterAdapter", "onError = " + error);
                loadBannerAds(holder, item);
            }
        });

        bannerAppnextAPI.loadAds(new AppnextAdRequest().setCount(1));

    }

    /**
     * Builds an AdinCube native ad view bound to the layout's title, action, description, rating,
     * icon and cover ids. The binder returns a view at once, which goes into the container right
     * away rather than on load, and a load error moves on to the next network.
     */
    private void loadAdInCubeNativeAd(final ViewHolder holder, final ChapterInfo item) {

        holder.containerLayout.removeAllViews();
        NativeAdViewBinding binding = new NativeAdViewBinding.Builder(R.layout.layout_adincube_native_ad)
                .withTitleViewId(R.id.title)
                .withCallToActionViewId(R.id.callToAction)
                .withDescriptionViewId(R.id.description)
                .withRatingViewId(R.id.rating)
                .withIconViewId(R.id.icon)
                .withCoverViewId(R.id.cover)
                .build();
        NativeAdViewBinder binder = AdinCube.Native.Binder.create(activity, binding);
        View nativead = binder.get(new NativeAdViewBinderEventListener() {
            @Override
            public void onAdLoaded(ViewGroup view) {
                Log.e("SimpleChapterAdapter", "addAdInCubeAd = onAdLoaded");
            }

            @Override
            public void onLoadError(ViewGroup view, String errorMessage) {
                Log.e("SimpleChapterAdapter", "addAdInCubeAd = onLoadError " + errorMessage);
                loadBannerAds(holder, item);
            }

            @Override
            public void onAdClicked(ViewGroup view) {
                Log.e("SimpleChapterAdapter", "addAdInCubeAd = onAdClicked");
            }
        });
        holder.containerLayout.addView(nativead);
    }



    /**
     * Requests a Facebook banner 50 high with the placement id from preferences.
     */
    private void loadFacebookBannerAd(final ViewHolder holder,final ChapterInfo item) {
        final AdView adView = new AdView(activity, MyApplication.getInstance().getSharedPreferences().getString("facebook_banner_ads", "facebook_banner_ads"), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        // The banner stays hidden until onAdLoaded makes it visible and puts it in the container.
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AbstractAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                super.onError(ad, adError);

                // As with admob, failure advances the waterfall only while the activity is alive.
                if (!Utils.isActivityDestroyed(activity)) {
                    Log.e(TAG, "OnFBBannerError" + adError.getErrorMessage());
                    holder.containerLayout.removeAllViews();
                    loadBannerAds(holder,item);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {

                Log.i(TAG, "OnFBBannerLoaded");

                super.onAdLoaded(ad);
                adView.setVisibility(View.VISIBLE);
                holder.containerLayout.removeAllViews();
                holder.containerLayout.addView(adView);
            }
        });
        adView.loadAd();

    }
}
