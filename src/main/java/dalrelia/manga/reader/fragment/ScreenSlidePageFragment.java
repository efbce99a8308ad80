/*
 * Shows one page of a paged reader, or, at every fifth position from 5 onward, a native ad slot in
 * place of an image. onCreateView reads the url, localImagePath and pos arguments, picks a layout,
 * then either walks the ad networks named in shared preferences through loadAds or starts
 * loadImage. An image page shows a local file at once; otherwise it asks the
 * RequestLoadImageListener to fetch the url and waits for a LoadImageStatus from the
 * LoadImageObservable, whose update callback either shows the image or offers a retry button. Taps
 * and next/previous controls go to the PageActionListener, and the observer added by
 * setObserverble is removed in onDestroyView.
 */
package dalrelia.manga.reader.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.listener.LoadImageObservable;
import dalrelia.manga.reader.listener.PageActionListener;
import dalrelia.manga.reader.listener.RequestLoadImageListener;
import dalrelia.manga.reader.model.LoadImageStatus;

/**
 * Implements Observer so the shared load observable can report download results, and
 * OnNextPrevClick so edge taps inside the image view reach the page listener.
 */
public class ScreenSlidePageFragment extends Fragment implements Observer, SubsamplingScaleImageView.OnNextPrevClick {
    private String TAG = ScreenSlidePageFragment.class.getName();

    private BigImageView photoView;
    private ProgressBar progressBar;
    private Button retryLoadImage;
    /**
     * Set through setObserverble and kept so onDestroyView can deregister this fragment from it.
     */
    public LoadImageObservable loadImageObservable;
    private ImageView coverImage;
    private String url;
    /**
     * Checked before url; when this file exists, no remote request is made.
     */
    private String localImagePath;
    private RelativeLayout adsFacebookNativeGroupLayout;
    private LinearLayout adsNativeGroupLayoutSlide;
    private TextView pageIndex;
    /**
     * Non-null once a Facebook ad is requested here or handed in through setNativeAd; update()
     * then ignores every load status.
     */
    private NativeAd nativeAd;
    /**
     * Stored by the MoPub load callback and rendered by fillMopubNativeAdsView.
     */
    private com.mopub.nativeads.NativeAd nativeAdMopub;
    /**
     * Copied from the "pos" argument and compared with LoadImageStatus.position so only this page
     * reacts to its own status.
     */
    private int position;

    private PageActionListener pageActionListener;
    private RequestLoadImageListener requestLoadImageListener;

    /**
     * With 5, positions 5, 10, 15 and so on become ad pages; position 0 is excluded by the >=
     * check.
     */
    public static final int  ADS_FREQUENCY = 5;
    private RelativeLayout rootLayout;

    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        // A single tap is treated as a request for the next page.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (pageActionListener != null) {
                pageActionListener.onChagePage(true);
            } else {
                Log.i(TAG, "PageActionListener is null..");
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with an arguments Bundle; without one getArguments()
        // returns null and this line throws.
        url = getArguments().getString("url");
        localImagePath = getArguments().getString("localImagePath");

        Log.i(TAG, "FBNativeAds is null = ? " + (nativeAd == null) );
        //position currently is started with 0
        int pos = getArguments().getInt("pos");
        position = pos;
        ViewGroup rootView;
        // Example: pos 10 gives 10 % 5 == 0 and 10 >= 5, so the ad layout; pos 0 gives 0 % 5 == 0
        // but 0 < 5, so the image layout; pos 7 gives the image layout.
        if (position % ADS_FREQUENCY == 0 && position >= ADS_FREQUENCY) {
            rootView = (ViewGroup) inflater
                    .inflate(R.layout.fragment_screen_slide_page_ads, container, false);
        }else {
            rootView = (ViewGroup) inflater
                    .inflate(R.layout.fragment_screen_slide_page, container, false);
        }

        // nextPageBtn and previousPageBtn are dereferenced without checks below, so both layouts
        // must define them; only rootLayout is null-checked.
        adsNativeGroupLayoutSlide = rootView.findViewById(R.id.adsNativeGroupLayoutSlide);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        retryLoadImage = (Button) rootView.findViewById(R.id.retryLoadImage);
        photoView = (BigImageView) rootView.findViewById(R.id.photoView);

        pageIndex = (TextView) rootView.findViewById(R.id.pageIndex);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rootLayout);

        View nextBtn = rootView.findViewById(R.id.nextPageBtn);
        View previousBtn = rootView.findViewById(R.id.previousPageBtn);

        // Next passes true and previous passes false to onChagePage; with no listener the click is
        // only logged.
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

        // Lets photoView call nextClick and prevClick; any exception is logged and view setup
        // continues.
        try {
            photoView.setOnNextPrevClick(this);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        // Taps on the background or on the image toggle the reader controls instead of turning the
        // page.
        if (rootLayout != null) {
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pageActionListener != null) {
                        pageActionListener.onToogleVisibilityControls();
                    }
                }
            });

            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pageActionListener != null) {
                        pageActionListener.onToogleVisibilityControls();
                    }
                }
            });


            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pageActionListener != null) {
                        pageActionListener.onToogleVisibilityControls();
                    }
                }
            });
        }

        // Ad page: no image loads, so the progress bar is hidden at once and pageIndex stays
        // unset; cover image taps also toggle controls, and loadAds starts the first network.
        if (position % ADS_FREQUENCY == 0 && position >= ADS_FREQUENCY) {
            progressBar.setVisibility(View.GONE);
            coverImage = (ImageView) rootView.findViewById(R.id.coverImage);
            adsFacebookNativeGroupLayout = (RelativeLayout) rootView.findViewById(R.id.adsFacebookNativeGroupLayout);
            coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pageActionListener != null) {
                        pageActionListener.onToogleVisibilityControls();
                    }
                }
            });
            loadAds();
        } else {
            // Shown one-based, so pos 0 displays "1".
            pageIndex.setText(String.valueOf(pos + 1));

            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pageActionListener != null) {
                        pageActionListener.onToogleVisibilityControls();
                    }
                }
            });

            // Retry shows the progress bar again before reloading; update() only acts while
            // progress or retry is visible, so this keeps the page listening for the next status.
            retryLoadImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    progressBar.setVisibility(View.VISIBLE);
                    retryLoadImage.setVisibility(View.INVISIBLE);
                    loadImage();
                }
            });
            loadImage();
        }

        return rootView;
    }

    /**
     * Read once when the fragment is constructed; "admob,appnext" yields two entries, and an unset
     * preference yields only "facebook". Names are compared exactly, so a space after a comma
     * matches no branch.
     */
    String[] ads = MyApplication.getInstance().getSharedPreferences().
            getString("ads_priority_new", "facebook").split(",");
    /**
     * Position in ads of the next network to try, shared by loadAds and the failure callbacks that
     * call it again.
     */
    int index = 0;
    /**
     * Each call starts ads[index] and advances index. AdMob, AdinCube and Appnext failures call
     * loadAds again, giving a fallback chain. Example "admob,appnext": the first call starts AdMob
     * (index 1), an AdMob failure starts Appnext (index 2), an Appnext failure returns here. An
     * unrecognised name advances index but requests nothing, so no callback continues the chain.
     */
    private void loadAds() {
        if (index >= ads.length) {
            return;
        }

        if (ads[index].equals("admob")) {
            loadAdmobNativeAd();
        } else if (ads[index].equals("facebook")) {
            loadFacebookNativeAd();
        } else if (ads[index].equals("adincube")) {
            fallBackAdInCubeAd();
        } else if (ads[index].equals("appnext")) {
            addAppnextAd();
        }

        index++;
    }



    @Override
    public void nextClick() {
        if (pageActionListener != null) {
            pageActionListener.onChagePage(true);
        } else {
            Log.i(TAG, "PageActionListener is null..");
        }
    }

    @Override
    public void prevClick() {
        if (pageActionListener != null) {
            pageActionListener.onChagePage(false);
        } else {
            Log.i(TAG, "PageActionListener is null..");
        }
    }


    /**
     * Assigning nativeAd here also makes update() ignore image statuses. On error it goes straight
     * to AdinCube without consulting index; an AdinCube load error then resumes loadAds from the
     * current index.
     */
    private void loadFacebookNativeAd() {
        // Instantiate a NativeAd object.
        nativeAd = new NativeAd(getContext(),
                MyApplication.getInstance().getSharedPreferences().getString("facebook_native_ads", "YOUR_FACEBOOK_NATIVE_PLACEMENT_ID"));
        nativeAd.setAdListener(new AbstractAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                super.onError(ad, adError);
                Log.e(TAG, "Page pos:" + position + ", load Fb ad error:" + adError.getErrorMessage());
                fallBackAdInCubeAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                super.onAdLoaded(ad);
                Log.i(TAG, "Page pos:" + position + ", loaded fb ads");
                fillFacebookNativeAdsView();

            }
        });

        // Request an ad
        nativeAd.loadAd();
    }


    /**
     * Runs from the ad callback, which can arrive after the activity is gone; the view binding and
     * Glide request below need a live activity.
     */
    private void fillFacebookNativeAdsView() {

        if (nativeAd == null || Utils.isActivityDestroyed(getActivity())) {
            return;
        }else {
            adsFacebookNativeGroupLayout.setVisibility(View.VISIBLE);
            adsNativeGroupLayoutSlide.setVisibility(View.VISIBLE);
        }

        ImageView imgIcon = adsNativeGroupLayoutSlide.findViewById(R.id.imgIcon);
        TextView txtTitle = adsNativeGroupLayoutSlide.findViewById(R.id.txtTitle);
        TextView txtBody = adsNativeGroupLayoutSlide.findViewById(R.id.txtBody);
        TextView txtSocial = adsNativeGroupLayoutSlide.findViewById(R.id.txtSocial);
        LinearLayout layoutAdChoice = adsNativeGroupLayoutSlide.findViewById(R.id.layoutAdChoice);
        Button btnAction = adsNativeGroupLayoutSlide.findViewById(R.id.btnAction);
        TextView txtLabel = adsNativeGroupLayoutSlide.findViewById(R.id.txtLabel);
        MediaView mediaView = adsNativeGroupLayoutSlide.findViewById(R.id.mediaView);

        txtLabel.setText("Sponsored");
        // The icon downloads asynchronously and appears when Glide finishes.
        Glide.with(getActivity()).load(Uri.parse(nativeAd.getAdIcon().getUrl())).into(imgIcon);
        txtTitle.setText(nativeAd.getAdTitle());
        txtBody.setText(nativeAd.getAdBody());
        txtSocial.setText(nativeAd.getAdSocialContext());
        btnAction.setText(nativeAd.getAdCallToAction());

        // set ad media
        mediaView.setNativeAd(nativeAd);

        // set adChoiceView
        AdChoicesView adChoicesView = new AdChoicesView(getActivity(), nativeAd, true);
        layoutAdChoice.addView(adChoicesView);

        // Register the ad layout to listen for clicks.
        nativeAd.unregisterView();
        // unregisterView drops any earlier binding first, so the ad is tied only to this container
        // and clicks anywhere inside it count as ad clicks.
        nativeAd.registerViewForInteraction(adsNativeGroupLayoutSlide);
    }

    /**
     * Needs nativeAdMopub set by the MoPub load callback; the registered renderer builds the view,
     * which replaces anything already in the container.
     */
    private void fillMopubNativeAdsView() {
        View convertView;
        convertView = nativeAdMopub.createAdView(getContext(), null);
        nativeAdMopub.prepare(convertView);
        nativeAdMopub.renderAdView(convertView);
        adsNativeGroupLayoutSlide.removeAllViews();
        adsNativeGroupLayoutSlide.addView(convertView);
    }

    /**
     * The express view is added to the cleared container at 320x180 before loading, so it takes
     * that space as soon as the ad arrives.
     */
    private void loadAdmobNativeAd() {
        final NativeExpressAdView adView = new NativeExpressAdView(getContext());
        adsNativeGroupLayoutSlide.removeAllViews();
        adsNativeGroupLayoutSlide.addView(adView);
        adView.setAdUnitId(MyApplication.getInstance().getSharedPreferences().getString("admob_native_ads", "YOUR_ADMOB_NATIVE_AD_UNIT_ID"));
        adView.setAdSize(new AdSize(320, 180));

        // Create an ad request.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Start loading the ad in the background.
        adView.loadAd(adRequestBuilder.build());

        adView.setAdListener(new AdListener(){

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.e(TAG, "Page position" + position + " Admob faild to load with error:" + errorCode);
                // Moves on to the next network in the priority list.
                loadAds();
            }
        });
    }


    /**
     * The binder returns a view at once and fills it when the ad arrives; the view is appended
     * without clearing the container first.
     */
    private void fallBackAdInCubeAd() {
        if (Utils.isActivityDestroyed(getActivity())) {
            return;
        }
        final NativeAdViewBinding binding = new NativeAdViewBinding.Builder(R.layout.layout_adincube_native_ad)
                .withTitleViewId(R.id.title)
                .withCallToActionViewId(R.id.callToAction)
                .withDescriptionViewId(R.id.description)
                .withRatingViewId(R.id.rating)
                .withIconViewId(R.id.icon)
                .withCoverViewId(R.id.cover)
                .build();

        final NativeAdViewBinder binder = AdinCube.Native.Binder.create(getActivity(), binding);
        final View nativead = binder.get(new NativeAdViewBinderEventListener() {
            @Override
            public void onAdLoaded(ViewGroup viewGroup) {
                Log.e(TAG, "addAdInCubeAd = onAdLoaded");
            }

            @Override
            public void onLoadError(ViewGroup viewGroup, String errorMessage) {
                Log.e(TAG, "addAdInCubeAd = onLoadError " + errorMessage);
                loadAds();
            }

            @Override
            public void onAdClicked(ViewGroup viewGroup) {
                Log.e(TAG, "addAdInCubeAd = onAdClicked");
            }
        });

        adsNativeGroupLayoutSlide.addView(nativead);

    }

    /**
     * The banner layout is inflated up front and only filled and shown in onAdsLoaded.
     */
    private void addAppnextAd() {
        if (Utils.isActivityDestroyed(getActivity())) {
            return;
        }
        final View appnextAdLayout = getLayoutInflater().inflate(R.layout.layout_appnext_banner_ad, null, false);
        final AppnextAPI bannerAppnextAPI = new AppnextAPI(getActivity(),
                MyApplication.getInstance().getSharedPreferences().getString("appnext_api_key", "YOUR_APPNEXT_PLACEMENT_ID"));
        bannerAppnextAPI.setAdListener(new AppnextAPI.AppnextAdListener() {
            @Override
            public void onAdsLoaded(ArrayList<AppnextAd> arrayAds) {
                Log.e(TAG, "onAdsLoaded");
                // Only the first ad is used, matching the count of 1 requested below.
                final AppnextAd banner_ad = arrayAds.get(0);

                // icon
                Glide.with(getActivity()).load(banner_ad.getImageURL()).into((ImageView) appnextAdLayout.findViewById(R.id.banner_icon));

                // title
                ((TextView) appnextAdLayout.findViewById(R.id.banner_title)).setText(banner_ad.getAdTitle());

                // rating
                ((TextView) appnextAdLayout.findViewById(R.id.banner_rating)).setText(banner_ad.getStoreRating());

                // click button
                appnextAdLayout.findViewById(R.id.banner_click).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bannerAppnextAPI.adClicked(banner_ad);
                    }
                });

                // privacy title link
                appnextAdLayout.findViewById(R.id.banner_privacy).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                // The impression is reported as soon as the ad is bound, just before it is shown.
                bannerAppnextAPI.adImpression(banner_ad);

                // Clearing first makes this banner replace whatever an earlier network left in the
                // container.
                adsNativeGroupLayoutSlide.removeAllViews();
                adsNativeGroupLayoutSlide.addView(appnextAdLayout);
                adsNativeGroupLayoutSlide.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "onError = " + error);
                loadAds();
            }

        });

        bannerAppnextAPI.loadAds(new AppnextAdRequest().setCount(1));

    }

    /**
     * Binds MoPub's static renderer to the ad_mopub_item ids; a successful load stores the ad and
     * renders it, while a failure is only logged and does not call loadAds.
     */
    private void fallbackMopubNativeAd() {
        if (Utils.isActivityDestroyed(getActivity())) {
            return;
        }
        MoPubNative moPubNative = new MoPubNative(getActivity(),
                MyApplication.getInstance().getSharedPreferences().getString("mopub_native_ads","YOUR_MOPUB_NATIVE_AD_UNIT_ID"),
                new MoPubNative.MoPubNativeNetworkListener() {
                    @Override
                    public void onNativeLoad(com.mopub.nativeads.NativeAd nativeAd) {
                        nativeAdMopub = nativeAd;
                        fillMopubNativeAdsView();
                    }

                    @Override
                    public void onNativeFail(NativeErrorCode errorCode) {
                        Log.e(TAG, "Page position" + position + " onMPANativeFail "
                                + (errorCode != null ? errorCode.toString() : " unknown error"));
                    }
                });

        final MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.ad_mopub_item)
                        .titleId(R.id.native_ad_title)
                        .textId(R.id.native_ad_text)
                        .iconImageId(R.id.native_ad_icon_image)
                        .mainImageId(R.id.native_ad_main_image)
                        .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                        .build());

        // Registered ahead of makeRequest so a loaded ad already has a renderer for createAdView.
        moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);

        moPubNative.makeRequest();


    }

    /**
     * Without a PageActionListener, page turns are only logged and control toggles do nothing.
     */
    public void setPageActionListener(PageActionListener pageActionListener) {
        this.pageActionListener = pageActionListener;
    }

    /**
     * Without this listener, a page whose local file is missing never requests its image.
     */
    public void setRequestLoadImageListener(RequestLoadImageListener requestLoadImageListener) {
        this.requestLoadImageListener = requestLoadImageListener;
    }

    /**
     * Adds this fragment as an observer; onDestroyView removes it. A null argument throws here.
     */
    public void setObserverble(LoadImageObservable loadImageObservable) {
        this.loadImageObservable = loadImageObservable;
        this.loadImageObservable.addObserver(this);
    }

    /**
     * Local file first, remote otherwise. A null localImagePath makes the File constructor throw
     * NullPointerException, which the catch logs, so nothing is requested.
     */
    private void loadImage() {
        try {
            Log.d(TAG, "localImagePath:" + localImagePath);
            File local = new File(localImagePath);
            // On a local hit the progress bar is hidden at once and BigImageView decodes the file,
            // reporting through myImageLoaderCallback.
            if (local.exists()) {
                Log.i(TAG, "LOAD FROM LOCAL!!!");
                Uri imageUri = Uri.fromFile(local);
                progressBar.setVisibility(View.GONE);
                photoView.setImageLoaderCallback(myImageLoaderCallback);
                photoView.showImage(imageUri);
                if (MyApplication.isLandscape) {

                }
            } else {
                // The host fetches url for this position; the outcome comes back later through
                // update().
                if (requestLoadImageListener != null) {
                    requestLoadImageListener.onRequestLoadImage(url, position);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Shared by local and remote loads, it drives the progress bar and retry button.
     */
    private ImageLoader.Callback myImageLoaderCallback = new ImageLoader.Callback() {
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
            Log.d(TAG, "onProgress = " + progress);
        }

        @Override
        public void onFinish() {
            Log.e(TAG, "onFinish");
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(File image) {
            Log.e(TAG, "onSuccess");
            progressBar.setVisibility(View.GONE);

        }

        // Showing retry on failure also lets update() act on a later status for this position.
        @Override
        public void onFail(Exception error) {
            Log.e(TAG, "onFail = " + error.toString());
            progressBar.setVisibility(View.GONE);
            retryLoadImage.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Called only from update() after a successful status; a null url is logged and the progress
     * bar is left as it was.
     */
    private void doLoadGlide(boolean isSubsampling) {
        if (url == null) {
            Log.e(TAG, "nulllllllllllll");
            return;
        }
        photoView.setImageLoaderCallback(myImageLoaderCallback);
        photoView.showImage(Uri.parse(url));
    }

    /**
     * Implement method follow Observable and Observer DesignPattern
     */
    @Override
    public void update(Observable o, Object arg) {
        // A non-null nativeAd marks a page that handled a Facebook ad.
        if (nativeAd != null) {
            // ad pages don't load images
            return;
        }
        // Every notification must carry a LoadImageStatus; any other argument type makes this cast
        // throw ClassCastException.
        LoadImageStatus loadImageStatus = (LoadImageStatus) arg;

        // Continues only when newWidth is -1 or photoView is null.
        if (loadImageStatus.newWidth == -1 || photoView == null) {
            // Filters to this page and to a page still waiting: a status for position 3 reaching
            // the fragment at 4 is ignored, as is one for a page already shown from a local file,
            // whose progress bar is gone and whose retry button stays hidden.
            if (loadImageStatus.position == position && retryLoadImage != null && (retryLoadImage.getVisibility() == View.VISIBLE || progressBar.getVisibility() == View.VISIBLE)) {
                // An error shows retry; otherwise the image is shown from url.
                if (loadImageStatus.error) {
                    progressBar.setVisibility(View.GONE);
                    retryLoadImage.setVisibility(View.VISIBLE);
                } else {
                    doLoadGlide(false);
                }
            }
        }
    }


    /**
     * A non-null value makes update() ignore load statuses; loadFacebookNativeAd later replaces it
     * with its own ad.
     */
    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public void onDestroyView() {
        // Deregistering here stops statuses from being delivered to a fragment whose views are
        // destroyed.
        if (loadImageObservable != null) {
            loadImageObservable.deleteObserver(this);
        }
        super.onDestroyView();
    }
}
