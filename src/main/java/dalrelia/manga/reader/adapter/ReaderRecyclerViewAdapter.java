/*
 * Feeds a RecyclerView that shows a reader's pages as a vertical list with ad slots mixed in. Each
 * row's layout comes from its item's type, and its content comes from its position. Page rows show
 * an image through BigImageView, read from a local file when one exists at the item's folder path
 * and otherwise fetched from the item's link, with a progress bar and a retry button driven by the
 * loader callback. Ad rows run a waterfall over the comma-separated network names read from
 * preferences when the adapter is built: loadAd starts the network at the item's current index and
 * advances that index, and each network's failure callback calls loadAd again to try the next one.
 * Taps, page buttons and finished loads go to the PageActionListener set through
 * setPageActionListener, and are dropped while it is null.
 */
package dalrelia.manga.reader.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.nativead.NativeAdViewBinder;
import com.adincube.sdk.nativead.NativeAdViewBinderEventListener;
import com.adincube.sdk.nativead.NativeAdViewBinding;
import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.bumptech.glide.Glide;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.github.piasy.biv.loader.ImageLoader;
import com.github.piasy.biv.view.BigImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.ViewBinder;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.ArrayList;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.listener.PageActionListener;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.ListItem;

public class ReaderRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = ReaderRecyclerViewAdapter.class.getName();

    /**
     * Held by reference, not copied, so a caller that changes the list must follow up with a
     * RecyclerView notify call. Each item's type picks the row layout, its link and
     * folderImagePath feed page rows, and its index field records how far an ad slot has gone
     * through the network list.
     */
    private ArrayList<ListItem> listItems;

    private Context context;
    private ReaderRecyclerViewAdapter.OnItemClick onItemClick;
    private OkHttpClient okHttpClient;

    private boolean useSubsampling = false;
    /**
     * Overwritten with the current item's folder path on every page bind; it only carries that
     * value between the statements that read it.
     */
    private String localImagePath;

    /**
     * Receives page changes, control toggles and loaded image links. Every caller checks it for
     * null, so events are dropped until setPageActionListener runs.
     */
    private PageActionListener pageActionListener;
    int padding = 40;

    /**
     * Only stores its arguments; no view or ad work happens here. The ads field has already been
     * filled from preferences by its initializer before this body runs, since instance field
     * initializers execute first.
     */
    public ReaderRecyclerViewAdapter(final OkHttpClient okHttpClient, boolean useSubsampling, ArrayList<ListItem> listItems, final Context context, ReaderRecyclerViewAdapter.OnItemClick onItemClick) {
        this.listItems = listItems;
        this.context = context;
        this.onItemClick = onItemClick;
        this.okHttpClient = okHttpClient;

        this.useSubsampling = false;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 0, as returned by getItemViewType, gets the page layout; any other value gets the
        // ad layout.
        if (viewType == 0) {
            Log.i("ReaderRecyclerView", "onCreateHolder");
            final View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.reader_recycler_view_layout, parent, false);

            // Clicking retry swaps the retry button for the progress bar and rebinds the page at
            // the position kept in the view's tag, which loads it again.
            itemView.findViewById(R.id.retryLoadImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    view.setVisibility(View.GONE);
                    // The tag is the Integer set in onBindViewHolder, so toString yields its
                    // digits for parseInt. The row must have been bound before a click, or the tag
                    // is still null.
                    notifyItemChanged(Integer.parseInt(itemView.getTag().toString()));

                }
            });
            View nextBtn = itemView.findViewById(R.id.nextPageBtn);
            View previousBtn = itemView.findViewById(R.id.previousPageBtn);

            // Next reports true and previous reports false to onChagePage; which page that leads
            // to is up to the listener.
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pageActionListener != null) {
                        pageActionListener.onChagePage(true);
                    } else {
                        Log.i(TAG, "PageActionListener is null..");
                    }
                }
            });
            previousBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pageActionListener != null) {
                        pageActionListener.onChagePage(false);
                    } else {
                        Log.i(TAG, "PageActionListener is null..");
                    }
                }
            });


            holder = new ItemHolder(itemView);
        } else {
            //Ads View Group
            final View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_screen_slide_page_ads_vertical, parent, false);

            holder = new DumpAdsHolder(itemView);

        }
        return holder;
    }


    public void setUseSubsampling() {
        this.useSubsampling = false;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Ad slots are picked by position, not by item type: 5, 10, 15 and so on bind as ads,
        // while 0 and every position not divisible by 5 bind as pages. For example, position 10
        // gives 10 % 5 == 0 and 10 >= 5, so it goes to loadAd; position 0 passes the first test
        // but fails the second. The holder was built from the item's type, so the list must place
        // non-zero types at exactly those positions, or the mismatch is only logged.
        if (position % 5 == 0 && position >= 5) {


            //ADS Holder

            if (holder instanceof DumpAdsHolder) {

                // Passing the item itself lets the waterfall keep its progress in item.index
                // across retries.
                loadAd((DumpAdsHolder) holder, listItems.get(position));


            } else {
                Log.e(TAG, "wrong holder");
            }
        } else {
            final String link = listItems.get(position).link;
            Log.i(TAG, "onBindHolder pos:" + position + "," + link + "use sampleLing " + useSubsampling);
            // Lets the retry handler from onCreateViewHolder find which position to refresh.
            holder.itemView.setTag(position);

            if (holder instanceof ItemHolder) {
                localImagePath = listItems.get(position).folderImagePath;
                Log.d(TAG, "localImagePath:" + localImagePath);
                Uri imageLocalUri = null;
                File local = new File(localImagePath);
                // A file present at the folder path wins over the link, so a page already on disk
                // shows without a network request.
                if (local.exists()) {
                    Log.i(TAG, "LOAD FROM LOCAL!!!");
                    imageLocalUri = Uri.fromFile(local);
                }
                Log.e(TAG, "notUseSubsampling");

                ((ItemHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pageActionListener != null) {
                            pageActionListener.onToogleVisibilityControls();
                        }
                    }
                });

                ((ItemHolder) holder).mBigImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pageActionListener != null) {
                            pageActionListener.onToogleVisibilityControls();
                        }
                    }
                });

                ViewGroup.LayoutParams params = ((ItemHolder) holder).mBigImage.getLayoutParams();
                // The width follows the orientation flag kept in MyApplication: heightScreen when
                // isLandscape is true, widthScreen otherwise. The height from the layout is left
                // unchanged.
                params.width = MyApplication.isLandscape ? MyApplication.heightScreen : MyApplication.widthScreen;
                ((ItemHolder) holder).mBigImage.setLayoutParams(params);
                // A recycled holder may still show the retry button of an earlier failed page.
                ((ItemHolder) holder).retryLoadImage.setVisibility(View.GONE);

                // Three cases are checked in order: a local file, then a null or empty link, then
                // a remote load. Only the remote case installs a new loader callback and shows the
                // progress bar.
                if (imageLocalUri != null) {
                    ((ItemHolder) holder).progressBar.setVisibility(View.INVISIBLE);
                    ((ItemHolder) holder).mBigImage.showImage(imageLocalUri);
                } else if (TextUtils.isEmpty(link)) {
                    // In this branch the progress bar keeps whatever visibility the holder already
                    // had.
                    Log.e(TAG, "LINK is NULL");
                    ((ItemHolder) holder).mBigImage.showImage(Uri.parse(""));
                } else {
                    // Only onFinish, onSuccess and onFail act. The progress bar shows until any
                    // outcome hides it, and on failure the retry button is shown instead.
                    ((ItemHolder) holder).progressBar.setVisibility(View.VISIBLE);
                    ImageLoader.Callback myImageLoaderCallback = new ImageLoader.Callback() {
                        @Override
                        public void onCacheHit(File image) {

                        }

                        @Override
                        public void onCacheMiss(File image) {

                        }

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onProgress(int progress) {

                        }

                        // Tells the listener about the link captured at bind time, which is the
                        // page this request was started for.
                        @Override
                        public void onFinish() {
                            ((ItemHolder) holder).progressBar.setVisibility(View.INVISIBLE);

                            if (pageActionListener != null) {
                                pageActionListener.onImageLoaded(link);

                            }
                        }

                        @Override
                        public void onSuccess(File image) {
                            ((ItemHolder) holder).progressBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onFail(Exception error) {
                            // A null error logs a fixed text instead of dereferencing it.
                            Log.e("SlideFragment", error != null ? error.getMessage() : "wtf");
                            ((ItemHolder) holder).progressBar.setVisibility(View.INVISIBLE);
                            ((ItemHolder) holder).retryLoadImage.setVisibility(View.VISIBLE);
                        }
                    };

                    ((ItemHolder) holder).mBigImage.setImageLoaderCallback(myImageLoaderCallback);
                    ((ItemHolder) holder).mBigImage.showImage(Uri.parse(link));
                }
            }
        }
    }

    /**
     * Tries the network named at the item's index. For example, with ads_priority_new set to
     * facebook,admob and index 0, facebook is requested and index becomes 1. On its error loadAd
     * requests admob and index becomes 2. If that fails too, 2 is not below 2, so nothing more
     * happens.
     */
    private void loadAd(final DumpAdsHolder holder, final ListItem item) {
        // The index lives on the item, so once it reaches the list length the slot gets no further
        // attempt, including on later rebinds of that position.
        if(item.index < ads.length) {
            // Names are compared exactly and are case-sensitive.
            if (ads[item.index].equals("admob")) {
                loadAdmobNativeAd(holder, item);
            } else if (ads[item.index].equals("facebook")) {
                loadFacebookNativeAd(holder, item);
            } else if (ads[item.index].equals("adincube")) {
                fallBackAdInCubeAd(holder, item);
            } else if (ads[item.index].equals("appnext")) {
                addAppnextAd(holder, item);
            }
            // The index advances after the request starts, so a failure callback that re-enters
            // loadAd reads the next name. A name that matches none of the branches still advances
            // the index but starts no request, so no callback follows and the waterfall stops
            // there.
            item.index++;
        }
    }

    /**
     * Replaces the slot's content with a fixed 320 by 180 express view whose unit id comes from
     * the admob_native_ads preference. A failure moves the waterfall on; a success leaves the
     * added view in place.
     */
    private void loadAdmobNativeAd(final DumpAdsHolder holder, final ListItem item) {


        NativeExpressAdView adView = new NativeExpressAdView(context);
        holder.adsNativeGroupLayoutSlide.removeAllViews();
        holder.adsNativeGroupLayoutSlide.addView(adView);
        adView.setAdUnitId(MyApplication.getInstance().getSharedPreferences().getString("admob_native_ads","YOUR_ADMOB_AD_UNIT_ID"));
        adView.setAdSize(new AdSize(320, 180));

        AdRequest request = new AdRequest.Builder().
                build();
        adView.loadAd(request);
        // The listener is attached after loadAd has been called on the view.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.e(TAG, "Page  Admob faild to load with error:" + i);
                loadAd(holder, item);

            }
        });


    }

    /**
     * The placement id comes from the facebook_native_ads preference. The ad reaches the slot only
     * through onAdLoaded, and errors hand over to the next network.
     */
    private void loadFacebookNativeAd(final DumpAdsHolder holder, final ListItem item) {
        final NativeAd nativeAd = new NativeAd(context, MyApplication.getInstance().getSharedPreferences().getString("facebook_native_ads", "YOUR_FACEBOOK_PLACEMENT_ID"));
        nativeAd.setAdListener(new AbstractAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                super.onError(ad, adError);
                Log.e(TAG, "Page pos load Fb ad error:" + adError.getErrorMessage());
                loadAd(holder, item);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                super.onAdLoaded(ad);
                Log.i(TAG, "Page loaded fb ads");
                // An exception thrown while filling the views is caught and ignored, and it does
                // not hand over to the next network.
                try {
                    fillFacebookNativeAdsView(nativeAd, holder.adsFacebookNativeGroupLayout, holder.adsNativeGroupLayoutSlide);
                } catch (Exception e) {

                }
            }
        });

        nativeAd.loadAd();
    }

    /**
     * The banner layout is inflated without a parent and is attached only after ads arrive,
     * replacing whatever the slot held.
     */
    private void addAppnextAd(final DumpAdsHolder holder, final ListItem item) {
        final View appnextAdLayout = ((LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_appnext_banner_ad, null, false);

        final AppnextAPI bannerAppnextAPI = new AppnextAPI(context, MyApplication.getInstance().getSharedPreferences().getString("appnext_api_key","YOUR_APPNEXT_PLACEMENT_ID"));
        bannerAppnextAPI.setAdListener(new AppnextAPI.AppnextAdListener() {
            public void onError(String error) {
                Log.e(TAG, "onError = " + error);
                loadAd(holder, item);
            }

            public void onAdsLoaded(ArrayList<AppnextAd> apps) {
                Log.e(TAG, "onAdsLoaded");
                // One ad is requested (setCount(1) below), so only the first entry is used.
                final AppnextAd banner_ad = apps.get(0);
                Glide.with(ReaderRecyclerViewAdapter.this.context).load(banner_ad.getImageURL()).into((ImageView) appnextAdLayout.findViewById(R.id.banner_icon));
                ((TextView) appnextAdLayout.findViewById(R.id.banner_title)).setText(banner_ad.getAdTitle());
                ((TextView) appnextAdLayout.findViewById(R.id.banner_rating)).setText(banner_ad.getStoreRating());
                appnextAdLayout.findViewById(R.id.banner_click).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        bannerAppnextAPI.adClicked(banner_ad);
                    }
                });
                appnextAdLayout.findViewById(R.id.banner_privacy).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    }
                });
                // The impression is reported before the view is attached to the slot.
                bannerAppnextAPI.adImpression(banner_ad);

                holder.adsNativeGroupLayoutSlide.removeAllViews();
                holder.adsNativeGroupLayoutSlide.addView(appnextAdLayout);
                holder.adsNativeGroupLayoutSlide.setVisibility(View.VISIBLE);
            }
        });
        bannerAppnextAPI.loadAds(new AppnextAdRequest().setCount(1));
    }

    /**
     * Every field is looked up inside adsNativeGroupLayoutSlide, so that layout must contain these
     * ids. The RelativeLayout argument is only made visible.
     */
    private void fillFacebookNativeAdsView(NativeAd nativeAd, RelativeLayout adsFacebookNativeGroupLayout, LinearLayout adsNativeGroupLayoutSlide) {
        if (nativeAd != null) {
            adsFacebookNativeGroupLayout.setVisibility(View.VISIBLE);
            adsNativeGroupLayoutSlide.setVisibility(View.VISIBLE);
            ImageView imgIcon = adsNativeGroupLayoutSlide.findViewById(R.id.imgIcon);
            TextView txtTitle = adsNativeGroupLayoutSlide.findViewById(R.id.txtTitle);
            TextView txtBody = adsNativeGroupLayoutSlide.findViewById(R.id.txtBody);
            TextView txtSocial = adsNativeGroupLayoutSlide.findViewById(R.id.txtSocial);
            LinearLayout layoutAdChoice = adsNativeGroupLayoutSlide.findViewById(R.id.layoutAdChoice);

            Button btnAction = adsNativeGroupLayoutSlide.findViewById(R.id.btnAction);
            TextView txtLabel = adsNativeGroupLayoutSlide.findViewById(R.id.txtLabel);

            MediaView mediaView = adsNativeGroupLayoutSlide.findViewById(R.id.mediaView);
            txtLabel.setText("Sponsored");
            Glide.with(context).load(Uri.parse(nativeAd.getAdIcon().getUrl())).into(imgIcon);

            txtTitle.setText(nativeAd.getAdTitle());
            txtBody.setText(nativeAd.getAdBody());
            txtSocial.setText(nativeAd.getAdSocialContext());
            btnAction.setText(nativeAd.getAdCallToAction());

            mediaView.setNativeAd(nativeAd);

            // A new AdChoicesView is added to layoutAdChoice on each fill.
            AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
            layoutAdChoice.addView(adChoicesView);

            // Unregistering first drops any earlier binding of this ad before the slot is
            // registered for interaction.
            nativeAd.unregisterView();
            nativeAd.registerViewForInteraction(adsNativeGroupLayoutSlide);
        }
    }

    /**
     * The binding maps the ad's title, call to action, description, rating, icon and cover onto
     * views of layout_adincube_native_ad by id. binder.get returns the ad view at once, and it is
     * appended to the slot without removing existing children. A load error hands over to the next
     * network.
     */
    private void fallBackAdInCubeAd(final DumpAdsHolder holder, final ListItem item) {
        NativeAdViewBinding binding = new NativeAdViewBinding.Builder(R.layout.layout_adincube_native_ad)
                .withTitleViewId(R.id.title)
                .withCallToActionViewId(R.id.callToAction)
                .withDescriptionViewId(R.id.description)
                .withRatingViewId(R.id.rating)
                .withIconViewId(R.id.icon)
                .withCoverViewId(R.id.cover).build();


        NativeAdViewBinder binder = AdinCube.Native.Binder.create(context, binding);
        View nativead = binder.get(new NativeAdViewBinderEventListener() {
            @Override
            public void onAdLoaded(ViewGroup viewGroup) {
                Log.e(TAG, "addAdInCubeAd = onAdLoaded");
            }

            @Override
            public void onLoadError(ViewGroup viewGroup, String errorMessage) {
                Log.e(TAG, "addAdInCubeAd = onLoadError " + errorMessage);
                loadAd(holder, item);
            }

            @Override
            public void onAdClicked(ViewGroup viewGroup) {
                Log.e(TAG, "addAdInCubeAd = onAdClicked");
            }
        });

        holder.adsNativeGroupLayoutSlide.addView(nativead);
    }


    /**
     * Filled once per adapter instance from the ads_priority_new preference, so a change to that
     * preference applies only to a new adapter. The default yields a one-entry list. split keeps
     * surrounding spaces, so entries must be written without them to match the names in loadAd.
     */
    String[] ads = MyApplication.getInstance().getSharedPreferences().getString("ads_priority_new", "facebook").split(",");


    /**
     * The unit id comes from the mopub_native_ads preference. The renderer is registered before
     * makeRequest so the loaded ad can be drawn with ad_mopub_item. A failure is only logged, with
     * no further fallback.
     */
    private void fallbackMopubNativeAd(final LinearLayout adsNativeGroupLayoutSlide){
        MoPubNative moPubNative = new MoPubNative(context, MyApplication.getInstance().getSharedPreferences().getString("mopub_native_ads", "YOUR_MOPUB_AD_UNIT_ID"), new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(com.mopub.nativeads.NativeAd nativeAd) {
                fillMopubNativeAdsView(nativeAd, adsNativeGroupLayoutSlide);
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                Log.e(TAG, "Page position onMPANativeFail " + (errorCode != null ? errorCode.toString() : " unknown error"));
            }
        });

        //Register Renderer
        MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(new ViewBinder.Builder(R.layout.ad_mopub_item)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .iconImageId(R.id.native_ad_icon_image)
                .mainImageId(R.id.native_ad_main_image)
                .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                .build());

        moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);
        moPubNative.makeRequest();
    }

    /**
     * Builds the ad view from the registered renderer, prepares and renders it, and then replaces
     * the slot's content with it.
     */
    private void fillMopubNativeAdsView(com.mopub.nativeads.NativeAd nativeAdMopub, LinearLayout adsNativeGroupLayoutSlide){
        View convertView = nativeAdMopub.createAdView(context, null);
        nativeAdMopub.prepare(convertView);
        nativeAdMopub.renderAdView(convertView);
        adsNativeGroupLayoutSlide.removeAllViews();
        adsNativeGroupLayoutSlide.addView(convertView);

    }

    /**
     * Decides which holder onCreateViewHolder builds: 0 for a page row, anything else for an ad
     * slot.
     */
    @Override
    public int getItemViewType(int position) {
        return listItems.get(position).type;
    }

    /**
     * May be called at any time. Handlers read the field when events fire, so listeners set after
     * binding still receive later taps and loads.
     */
    public void setPageActionListener(PageActionListener pageActionListener) {
        this.pageActionListener = pageActionListener;
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    /**
     * Holds the views of a page row. The layout must provide progressBar, retryLoadImage,
     * mBigImage and rootLayout.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public TextView pageIndex;
        public Button retryLoadImage;

        private BigImageView mBigImage;
        private RelativeLayout rootLayout;

        public ItemHolder(View view) {
            super(view);
            this.progressBar = view.findViewById(R.id.progressBar);
            this.retryLoadImage = view.findViewById(R.id.retryLoadImage);
            mBigImage = view.findViewById(R.id.mBigImage);
            rootLayout = view.findViewById(R.id.rootLayout);

        }
    }

    /**
     * Holds the views of an ad slot. The loaders place their views in adsNativeGroupLayoutSlide,
     * and adsFacebookNativeGroupLayout is only shown by the Facebook fill.
     */
    public class DumpAdsHolder extends RecyclerView.ViewHolder {

        public RelativeLayout adsFacebookNativeGroupLayout;
        public LinearLayout adsNativeGroupLayoutSlide;
        public ImageView adsCover, adsIcon;
        public TextView titleNativeAd,descriptionNativeAd, actionNativeAd;
        public View coverImage;

        public DumpAdsHolder(View view) {
            super(view);
            this.adsFacebookNativeGroupLayout = view.findViewById(R.id.adsFacebookNativeGroupLayout);
            this.adsNativeGroupLayoutSlide = view.findViewById(R.id.adsNativeGroupLayoutSlide);

            this.adsCover = view.findViewById(R.id.imageView);
            this.adsIcon = view.findViewById(R.id.nativeAdsIcon);
            this.titleNativeAd = view.findViewById(R.id.nativeAdsTitleDump);
            this.descriptionNativeAd = view.findViewById(R.id.nativeAdsDescriptionDump);
            this.actionNativeAd = view.findViewById(R.id.nativeAdsActionDump);
            this.coverImage = view.findViewById(R.id.coverImage);
            // The lookup result is used directly, so the ad layout must contain coverImage. A tap
            // on it toggles the reader controls the same way a tap on a page does.
            this.coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pageActionListener != null) {
                        pageActionListener.onToogleVisibilityControls();
                    }
                }
            });
        }
    }

    /**
     * Callback that receives a ComicItem; an instance is supplied through the constructor.
     */
    public interface OnItemClick {
        void onClick(ComicItem comicItem);
    }
}
