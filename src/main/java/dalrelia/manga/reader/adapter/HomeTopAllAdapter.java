/*
 * Backs a RecyclerView list that mixes comic rows, a filter header and several kinds of native ad
 * rows, all held in one ComicItem list. getItemViewType picks each row's kind from which field of
 * its item is set. onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills it. Rows of the AdMob kind go through addAds, which reads a
 * comma-separated network priority list from shared preferences and uses each item's adIndex as a
 * cursor into it. Each network's load-failure callback calls addAds again for the same row while
 * the holder still shows it. Comic taps and favorite taps go out through ItemEventListener.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.nativead.NativeAdViewBinder;
import com.adincube.sdk.nativead.NativeAdViewBinderEventListener;
import com.adincube.sdk.nativead.NativeAdViewBinding;
import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.widget.ImageViewRatio;

public class HomeTopAllAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = HomeTopAllAdapter.class.getName();
    /**
     * Public view-type codes returned by getItemViewType; onCreateViewHolder compares against
     * them, so the values must stay distinct from the header and normal codes.
     */
    public static final int VIEW_ITEM_FB_AD = 2;
    public static final int VIEW_ITEM_ADMOB_AD = 3;
    public static final int VIEW_ITEM_MOPUB_AD = 4;
    /**
     * Header and normal codes; any code that onCreateViewHolder does not match, including
     * VIEW_ITEM_MOPUB_AD, gets a MopupViewHolder.
     */
    private final int VIEW_ITEM_HEADER = 1;
    private final int VIEW_ITEM_NORMAL = 0;
    private ArrayList<ComicItem> postItems;
    int widthItem;
    private Context context;
    /**
     * 1 selects the portrait column count resource when computing widthItem; any other value
     * selects the landscape one.
     */
    private int orientation = 1;
    /**
     * False by default; setHideBage switches the badge to INVISIBLE, so the badge keeps its space
     * in the row.
     */
    private boolean hideBage;
    /**
     * When true, the favorite button is GONE, so it takes no space in the row.
     */
    private boolean hideFavorite = true;
    private ItemEventListener itemEventListener;
    /**
     * Network names in priority order, indexed by each ad item's adIndex in addAds.
     */
    String[] ads;

    /**
     * Callbacks to the list's owner; onClick and onClickFavorite receive the ComicItem currently
     * stored at the row's bound position.
     */
    public interface ItemEventListener {
        void onClick(ComicItem item);

        void onClickFavorite(ComicItem item, int pos);

        void onFBAdError(int pos);

        void onAdMobAdError(int pos);
    }

    public HomeTopAllAdapter(ArrayList<ComicItem> listItem, Context context, ItemEventListener itemEventListener) {
        widthItem = 32;
        // With the default "facebook" this is a one-element array. Entries are compared exactly
        // later, so a stored "admob, facebook" yields " facebook" with a leading space, which
        // matches no network.
        ads = MyApplication.getInstance().getSharedPreferences().getString("ads_priority_new", "facebook").split(",");
        this.postItems = listItem;
        this.context = context;
        this.itemEventListener = itemEventListener;
        // Width per column is (screen width minus this offset) divided by the column count. For
        // example, a 1080 px screen, an offset of 72 px and 3 columns give (1080 - 72) / 3 = 336.
        int additionOffset = Utils.convertDpToPixels(24, context);
        if (orientation == 1) {
            widthItem = (MyApplication.widthScreen - additionOffset) / context.getResources().getInteger(R.integer.top_new_column_size);
        } else {
            widthItem = (MyApplication.widthScreen - additionOffset) / context.getResources().getInteger(R.integer.top_new_column_size_land);
        }
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setHideBage() {
        this.hideBage = true;
    }

    public void setHideFavorite() {
        this.hideFavorite = true;
    }

    /**
     * Looks up each row's views once when the row is inflated, so every later bind reuses them.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView comicTitle, comicDate, comicAuthor, comicSource, badge;
        public ImageViewRatio icon;
        public ImageView favoriteImg;
        public LinearLayout favoriteLayoutBtn;

        public MyViewHolder(View view) {
            super(view);
            comicTitle = (TextView) view.findViewById(R.id.comicTitle);
            comicDate = (TextView) view.findViewById(R.id.comicDate);
            comicAuthor = (TextView) view.findViewById(R.id.comicAuthor);
            comicSource = (TextView) view.findViewById(R.id.comicSource);
            badge = (TextView) view.findViewById(R.id.badgeTxt);
            icon = (ImageViewRatio) view.findViewById(R.id.hotIcon);
            favoriteImg = (ImageView) view.findViewById(R.id.favoriteImg);
            favoriteLayoutBtn = (LinearLayout) view.findViewById(R.id.favoriteLayoutBtn);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_ITEM_NORMAL) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_top_hot_item_layout, parent, false);
            vh = new MyViewHolder(itemView);
        } else if (viewType == VIEW_ITEM_HEADER) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_all_home, parent, false);
            vh = new HeaderHolder(itemView);
        } else if (viewType == VIEW_ITEM_FB_AD) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ad_fb_item, parent, false);
            vh = new FBAdViewHolder(itemView);
        } else if (viewType == VIEW_ITEM_ADMOB_AD) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ad_admob_item, parent, false);
            vh = new AdMobViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ad_admob_item, parent, false);
            vh = new MopupViewHolder(itemView);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Every bind of the header builds a new ArrayAdapter from R.array.all_filters and sets a
        // new selection listener on the spinner.
        if (holder instanceof HeaderHolder) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                    R.array.all_filters, R.layout.spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            // Apply the adapter to the spinner
            ((HeaderHolder) holder).filterSpinner.setAdapter(adapter);
            ((HeaderHolder) holder).filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Here position is the spinner entry's index, which shadows the row position;
                    // picking the third entry shows "Pos:2".
                    Toast.makeText(context, "Pos:" + position, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else if (holder instanceof MyViewHolder) {
            // getItemViewType returned the normal code for this row, so the item is non-null and
            // has no ad fields set.
            ComicItem item = postItems.get(position);
            holder.itemView.setTag(position);
            ((MyViewHolder) holder).comicTitle.setText(item.comicTitle);
            ((MyViewHolder) holder).comicAuthor.setText(item.authors);
            // The badge shows totalChapUpdate when it is positive and totalChap otherwise. For
            // example, an update count of 0 with 120 chapters shows "120", while 5 updates shows
            // "5".
            if (hideBage) {
                ((MyViewHolder) holder).badge.setVisibility(View.INVISIBLE);
            } else {
                ((MyViewHolder) holder).badge.setVisibility(View.VISIBLE);
                ((MyViewHolder) holder).badge.setText(item.totalChapUpdate > 0 ? String.valueOf(item.totalChapUpdate) : String.valueOf(item.totalChap));
            }

            // hideFavorite starts true and setHideFavorite also sets true, so the button becomes
            // visible only if the field is false.
            if (!hideFavorite) {
                ((MyViewHolder) holder).favoriteLayoutBtn.setVisibility(View.VISIBLE);
            } else {
                ((MyViewHolder) holder).favoriteLayoutBtn.setVisibility(View.GONE);
            }

            // The source label comes from the preference key "source_id" plus the id, so sourceId
            // 7 reads "source_id7". A missing key leaves the label visible but empty.
            if (item.sourceId > 0) {
                ((MyViewHolder) holder).comicSource.setVisibility(View.VISIBLE);
                ((MyViewHolder) holder).comicSource.setText(MyApplication.getInstance().getSharedPreferences().getString("source_id" + item.sourceId, ""));
            } else {
                ((MyViewHolder) holder).comicSource.setVisibility(View.GONE);
            }

            // The listener captures this bind's position and reads postItems when the tap happens,
            // so it passes whatever item sits at that index at that moment.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemEventListener != null) {
                        itemEventListener.onClick(postItems.get(position));
                    }
                }
            });

            // The icon state is read from the shared MyApplication.favoriteId set on every bind,
            // not from the item's isFavorite field.
            if (MyApplication.favoriteId.contains(item.id)) {
                ((MyViewHolder) holder).favoriteImg.setImageResource(R.drawable.ic_detail_favorit_active);
            } else {
                ((MyViewHolder) holder).favoriteImg.setImageResource(R.drawable.ic_detail_favorit);
            }

            ((MyViewHolder) holder).favoriteLayoutBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemEventListener != null) {
                        // The tap flips isFavorite and the icon from the item's current membership
                        // in favoriteId. This adapter does not change the set itself, so after a
                        // rebind the icon follows whatever the listener did to the set.
                        ComicItem clickItem = postItems.get(position);
                        if (MyApplication.favoriteId.contains(clickItem.id)) {
                            clickItem.isFavorite = false;
                            ((MyViewHolder) holder).favoriteImg.setImageResource(R.drawable.ic_detail_favorit);
                        } else {
                            clickItem.isFavorite = true;
                            ((MyViewHolder) holder).favoriteImg.setImageResource(R.drawable.ic_detail_favorit_active);
                        }
                        itemEventListener.onClickFavorite(clickItem, position);
                    }
                }
            });

            // loading comic cover using Glide library
            if (!TextUtils.isEmpty(item.cover)) {
                // Glide shows ic_book_default while the cover loads or if it fails.
                Glide.with(context)
                        .load(Uri.parse(item.cover))
                        .placeholder(R.drawable.ic_book_default)
                        .into(((MyViewHolder) holder).icon);
            } else {
                // default image
                Log.e("HomeTopAllAdapter", "Comic has NO image..");
                // Loading the default drawable into the view also replaces any cover left from the
                // row this holder showed before.
                Glide.with(context)
                        .load(R.drawable.ic_book_default)
                        .into(((MyViewHolder) holder).icon);
            }
        } else if (holder instanceof FBAdViewHolder) {
            // The item carries an already-created Facebook NativeAd. Its views are filled only
            // when isAdLoaded is true; otherwise the holder keeps whatever it showed before.
            final ComicItem adNativeObj = postItems.get(position);
            if (adNativeObj.nativeAd.isAdLoaded()) {
                ((FBAdViewHolder) holder).txtLabel.setText("Sponsored");
                Glide.with(context).load(Uri.parse(adNativeObj.nativeAd.getAdIcon().getUrl())).into(((FBAdViewHolder) holder).imgIcon);
                ((FBAdViewHolder) holder).txtTitle.setText(adNativeObj.nativeAd.getAdTitle());
                ((FBAdViewHolder) holder).txtBody.setText(adNativeObj.nativeAd.getAdBody());
                ((FBAdViewHolder) holder).txtSocial.setText(adNativeObj.nativeAd.getAdSocialContext());
                ((FBAdViewHolder) holder).btnAction.setText(adNativeObj.nativeAd.getAdCallToAction());
                ((FBAdViewHolder) holder).mediaView.setNativeAd(adNativeObj.nativeAd);

                ((FBAdViewHolder) holder).layoutAdChoice.removeAllViews();
                // Clearing layoutAdChoice just before this keeps recycled holders from stacking
                // several AdChoices views.
                AdChoicesView adChoicesView = new AdChoicesView(context, adNativeObj.nativeAd, true);
                ((FBAdViewHolder) holder).layoutAdChoice.addView(adChoicesView);

                // Register the whole item view to listen for clicks.
                adNativeObj.nativeAd.unregisterView();
                // Unregistering first detaches the ad from any view it was tied to on an earlier
                // bind before the whole row is made clickable.
                adNativeObj.nativeAd.registerViewForInteraction(holder.itemView);
            }

            // Each bind replaces the ad's listener. Only onError acts, and it empties
            // native_ad_unit of the holder bound last.
            adNativeObj.nativeAd.setAdListener(new com.facebook.ads.AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    ((FBAdViewHolder) holder).native_ad_unit.removeAllViews();
                }

                @Override
                public void onAdLoaded(Ad ad) {

                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });

        } else if (holder instanceof AdMobViewHolder) {
            // This holder's single adContainer is filled by whichever network addAds picks for the
            // item.
            addAds((AdMobViewHolder) holder, position);
        } else {
            final ComicItem adNativeObj = postItems.get(position);
            // The MoPub ad builds its own view, which is prepared and rendered, and then replaces
            // the container's previous content.
            View view = adNativeObj.mopubNativeAd.createAdView(context, null);
            adNativeObj.mopubNativeAd.prepare(view);
            adNativeObj.mopubNativeAd.renderAdView(view);
            ((MopupViewHolder) holder).adContainer.removeAllViews();
            ((MopupViewHolder) holder).adContainer.addView(view);
        }
    }

    /*
        Render and show the next ad network from the priority list (AdMob, AdinCube, Appnext, Facebook)
     */
    private void addAds(AdMobViewHolder holder, int position) {
        // Once adIndex reaches ads.length nothing runs, so the row keeps whatever its container
        // holds. With ads = [admob, appnext, facebook], the first bind tries admob and leaves
        // adIndex at 1. An admob failure tries appnext (index 2), an appnext failure tries
        // facebook (index 3), and a facebook failure stops here. Because adIndex lives on the
        // item, a later rebind of the row resumes from the stored index instead of restarting at
        // 0.
        if (postItems.get(position).adIndex < ads.length) {
            // A name matching none of the four branches starts no load, but the index below still
            // advances past it.
            if (ads[postItems.get(position).adIndex].equals("admob")) {
                addAdMobAd(holder, position);
            } else if (ads[postItems.get(position).adIndex].equals("adincube")) {
                fallBackAdInCubeAd(holder, position);
            } else if (ads[postItems.get(position).adIndex].equals("appnext")) {
                addAppnextAd(holder, position);
            } else if (ads[postItems.get(position).adIndex].equals("facebook")) {
                addFBView(holder, position);
            }
            // move on to the next ad network for a later fallback
            postItems.get(position).adIndex++;
        }
    }

    /**
     * Builds one Appnext banner layout without a parent and fills it only when ads arrive. The
     * container is replaced only on success, so during loading and on failure it keeps its earlier
     * content.
     */
    private void addAppnextAd(AdMobViewHolder holder, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View appnextAdLayout = inflater.inflate(R.layout.layout_appnext_banner_ad, null, false);
        final AppnextAPI bannerAppnextAPI = new AppnextAPI(context, MyApplication.getInstance().getSharedPreferences()
                .getString("appnext_api_key", "YOUR_APPNEXT_PLACEMENT_ID"));
        bannerAppnextAPI.setAdListener(new AppnextAPI.AppnextAdListener() {
            @Override
            public void onAdsLoaded(ArrayList<AppnextAd> arrayList) {
                Log.e(TAG, "onAdsLoaded");
                // Only the first ad is used, matching the single-ad request made by loadAds below.
                final AppnextAd banner_ad = arrayList.get(0);
                Glide.with(context).load(banner_ad.getImageURL()).into(((ImageView) appnextAdLayout.findViewById(R.id.banner_icon)));
                ((TextView) appnextAdLayout.findViewById(R.id.banner_title)).setText(banner_ad.getAdTitle());
                ((TextView) appnextAdLayout.findViewById(R.id.banner_rating)).setText(banner_ad.getStoreRating());

                appnextAdLayout.findViewById(R.id.banner_click).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bannerAppnextAPI.adClicked(banner_ad);
                    }
                });
                appnextAdLayout.findViewById(R.id.banner_privacy).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                // The impression is reported at the moment the filled banner is about to be
                // attached to the row.
                bannerAppnextAPI.adImpression(banner_ad);
                holder.adContainer.removeAllViews();
                holder.adContainer.addView(appnextAdLayout);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "onError = " + error);
                // On failure, control falls through to the next network in the priority list via
                // the item's adIndex, unless the holder has been recycled for another row since.
                if (holder.getAdapterPosition() == position) {
                    addAds(holder, position);
                }
            }
        });
        // Starts the asynchronous request for exactly one ad; the listener above handles both the
        // result and the fallback.
        bannerAppnextAPI.loadAds(new AppnextAdRequest().setCount(1));
    }

    /**
     * Maps the AdinCube native layout's view ids to the ad's title, call to action, description,
     * rating, icon and cover. The binder then hands back a view that is put in the row at once,
     * before the load finishes.
     */
    private void fallBackAdInCubeAd(AdMobViewHolder holder, int position) {
        NativeAdViewBinding binding = new NativeAdViewBinding.Builder(R.layout.layout_adincube_native_ad)
                .withTitleViewId(R.id.title)
                .withCallToActionViewId(R.id.callToAction)
                .withDescriptionViewId(R.id.description)
                .withRatingViewId(R.id.rating)
                .withIconViewId(R.id.icon)
                .withCoverViewId(R.id.cover)
                .build();

        //  Create the NativeAdViewBinder instance for this binding.
        NativeAdViewBinder binder = AdinCube.Native.Binder.create(context, binding);

        //  Access the View
        View nativead = binder.get(new NativeAdViewBinderEventListener() {
            @Override
            public void onAdLoaded(ViewGroup viewGroup) {
                Log.e(TAG, "addAdInCubeAd = onAdLoaded");
            }

            @Override
            public void onLoadError(ViewGroup viewGroup, String errorMessage) {
                Log.e(TAG, "addAdInCubeAd = onLoadError " + errorMessage);
                // Hands the row to the next network only if the holder is still bound to the same
                // adapter position, so a recycled holder is not overwritten for a row it no longer
                // shows.
                if (holder.getAdapterPosition() == position) {
                    addAds(holder, position);
                }
            }

            @Override
            public void onAdClicked(ViewGroup viewGroup) {
                Log.e(TAG, "addAdInCubeAd = onAdClicked");
            }
        });
        holder.adContainer.removeAllViews();
        holder.adContainer.addView(nativead);
    }

    /*
       ************************  Start FACEBOOK Render
     */
    private RelativeLayout.LayoutParams layoutParams;
    /**
     * These view fields are shared by the whole adapter and are reassigned by every loadFBAD call,
     * so they point at the container of the most recent Facebook load that finished.
     */
    private ImageView imgIcon;
    private TextView txtTitle;
    private TextView txtBody;
    private TextView txtSocial;
    private MediaView mediaView;
    private LinearLayout layoutAdChoice;
    private Button btnAction;
    private TextView txtLabel;

    /**
     * Inflates a fresh Facebook ad container and attaches it to the row right away. It then
     * creates a new NativeAd using the placement id from preferences and fills the container when
     * the ad loads.
     */
    private void addFBView(AdMobViewHolder holder, final int position) {
        final LinearLayout nativeAdMainContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.ad_fb_item, null, false);
        holder.adContainer.removeAllViews();
        holder.adContainer.addView(nativeAdMainContainer);
        final NativeAd faceboookNativeAd = new NativeAd(context, MyApplication.getInstance().getSharedPreferences()
                .getString("facebook_native_ads", "YOUR_FACEBOOK_PLACEMENT_ID"));
        faceboookNativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Falls back to the next network only while the holder still shows this position.
                if (holder.getAdapterPosition() == position) {
                    addAds(holder, position);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // This row's own ad and layout, though another row may have started a load since.
                loadFBAD(faceboookNativeAd, nativeAdMainContainer);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        // The load is asynchronous; onAdLoaded and onError above decide whether the container is
        // filled or the row moves on.
        faceboookNativeAd.loadAd();
    }

    /**
     * Fills the given container from a loaded NativeAd. It expects the container to come from a
     * fresh ad_fb_item inflation, since the AdChoices view is added without clearing the container
     * first.
     */
    private void loadFBAD(NativeAd faceboookNativeAd, LinearLayout nativeAdMainContainer) {
        imgIcon = (ImageView) nativeAdMainContainer.findViewById(R.id.imgIcon);
        txtTitle = (TextView) nativeAdMainContainer.findViewById(R.id.txtTitle);
        txtBody = (TextView) nativeAdMainContainer.findViewById(R.id.txtBody);
        txtSocial = (TextView) nativeAdMainContainer.findViewById(R.id.txtSocial);
        mediaView = (MediaView) nativeAdMainContainer.findViewById(R.id.mediaView);
        layoutAdChoice = (LinearLayout) nativeAdMainContainer.findViewById(R.id.layoutAdChoice);
        btnAction = (Button) nativeAdMainContainer.findViewById(R.id.btnAction);
        txtLabel = (TextView) nativeAdMainContainer.findViewById(R.id.txtLabel);
        txtLabel.setText("Sponsored");
        Glide.with(context).load(Uri.parse(faceboookNativeAd.getAdIcon().getUrl())).into(imgIcon);
        txtTitle.setText(faceboookNativeAd.getAdTitle());
        txtBody.setText(faceboookNativeAd.getAdBody());
        txtSocial.setText(faceboookNativeAd.getAdSocialContext());
        btnAction.setText(faceboookNativeAd.getAdCallToAction());
        mediaView.setNativeAd(faceboookNativeAd);

        AdChoicesView adChoicesView = new AdChoicesView(context, faceboookNativeAd, true);
        layoutAdChoice.addView(adChoicesView);

        // Register the whole ad container to listen for clicks.
        faceboookNativeAd.unregisterView();
        // The whole container, not just the button, becomes the ad's clickable area.
        faceboookNativeAd.registerViewForInteraction(nativeAdMainContainer);
    }

    /**
     * Creates a new NativeExpressAdView sized 320 by 180 for each call and loads it with the
     * AdRequest stored on the item. The view replaces the container's content before loading
     * starts.
     */
    private void addAdMobAd(AdMobViewHolder holder, final int position) {
        final ComicItem adNativeObj = postItems.get(position);
        NativeExpressAdView adView = new NativeExpressAdView(context);
        holder.adContainer.removeAllViews();
        holder.adContainer.addView(adView);
        adView.setAdUnitId(MyApplication.getInstance().getSharedPreferences()
                .getString("admob_native_ads", "YOUR_ADMOB_AD_UNIT_ID"));
        adView.setAdSize(new AdSize(320, 180));
        if (!adView.isLoading()) {
            adView.loadAd(adNativeObj.adRequest);
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // Logs the numeric error code passed to onAdFailedToLoad.
                    Log.e("onAdFailedToLoad", String.valueOf(i));
                    // Failure moves the row to the next network in the priority list, unless the
                    // holder now shows another row.
                    if (holder.getAdapterPosition() == position) {
                        addAds(holder, position);
                    }
                }
            });
        }
    }

    /**
     * Holder for rows whose item already carries a Facebook NativeAd; the ad's fields are bound
     * directly into these views in onBindViewHolder.
     */
    public class FBAdViewHolder extends RecyclerView.ViewHolder {
        private TextView txtLabel, txtTitle, txtBody, txtSocial;
        private ImageView imgIcon;
        private MediaView mediaView;
        private LinearLayout layoutAdChoice;
        private Button btnAction;
        private LinearLayout native_ad_unit;

        public FBAdViewHolder(View view) {
            super(view);
            native_ad_unit = (LinearLayout) view.findViewById(R.id.native_ad_unit);
            imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            txtBody = (TextView) view.findViewById(R.id.txtBody);
            txtSocial = (TextView) view.findViewById(R.id.txtSocial);
            mediaView = (MediaView) view.findViewById(R.id.mediaView);
            layoutAdChoice = (LinearLayout) view.findViewById(R.id.layoutAdChoice);
            btnAction = (Button) view.findViewById(R.id.btnAction);
            txtLabel = (TextView) view.findViewById(R.id.txtLabel);
        }
    }

    /**
     * One container that addAds fills with whichever network's view it picks, replacing the
     * previous one each time.
     */
    public class AdMobViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout adContainer;

        public AdMobViewHolder(View view) {
            super(view);
            adContainer = (LinearLayout) view.findViewById(R.id.adContainer);
        }
    }

    /**
     * Same container-only shape as AdMobViewHolder, used for MoPub rows and any unmatched view
     * type.
     */
    public class MopupViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout adContainer;

        public MopupViewHolder(View view) {
            super(view);
            adContainer = (LinearLayout) view.findViewById(R.id.adContainer);
        }
    }

    /**
     * Holds the filter spinner that onBindViewHolder fills on each bind.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {
        private Spinner filterSpinner;

        public HeaderHolder(View itemView) {
            super(itemView);
            filterSpinner = (Spinner) itemView.findViewById(R.id.filterSpinner);
        }
    }

    @Override
    public int getItemCount() {
        // The count includes the null header entry and every ad item, because all rows come from
        // the same list.
        return postItems.size();
    }

    /**
     * Swaps in the given list by reference and redraws every row, so ad items keep whatever
     * adIndex they carry.
     */
    public void updateData(ArrayList<ComicItem> listItems) {
        this.postItems = listItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The null check comes first so later checks never dereference a header entry. Checks then
        // run in a fixed order, so an item with both nativeAd and adRequest set becomes a Facebook
        // row.
        return postItems.get(position) == null ? VIEW_ITEM_HEADER
                : postItems.get(position).nativeAd != null ? VIEW_ITEM_FB_AD :
                postItems.get(position).adRequest != null ? VIEW_ITEM_ADMOB_AD :
                        postItems.get(position).mopubNativeAd != null ? VIEW_ITEM_MOPUB_AD :
                                VIEW_ITEM_NORMAL;
    }
}
