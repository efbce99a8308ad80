/*
 * Feeds a RecyclerView with comic entries mixed with ad rows. getItemViewType picks a row kind
 * from whichever ad field of a ComicItem is set, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder fills comic rows with title, author, badge, source label, cover and
 * favorite state. Rows bound as AdMobViewHolder go through addAds, which walks the network order
 * read from the "ads_priority_new" preference and advances each item's adIndex. Each network
 * loader's failure callback calls addAds again, so the next network in the list is tried. Row
 * clicks and favorite toggles are reported through the OnItemClick given to the constructor.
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

public class HomeTopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = HomeTopAdapter.class.getName();
    /**
     * Row-kind codes returned by getItemViewType and matched in onCreateViewHolder; any code other
     * than 0, 2 or 3 falls to the last branch there and gets a MopupViewHolder.
     */
    private final int VIEW_ITEM_HEADER = 1;
    private final int VIEW_ITEM_NORMAL = 0;
    public static final int VIEW_ITEM_FB_AD = 2;
    public static final int VIEW_ITEM_MOPUB_AD = 4;
    public static final int VIEW_ITEM_ADMOB_AD = 3;
    int widthItem = 32;
    /**
     * The caller's list itself, not a copy: binding writes adIndex and isFavorite into its items,
     * and updateData swaps in a new list.
     */
    private ArrayList<ComicItem> postItems;
    private Context context;
    private OnItemClick onItemClick;

    /**
     * Only setHideBage writes this, and only to true, so once hidden the badge stays hidden for
     * this adapter; it is made INVISIBLE, keeping its space.
     */
    private boolean hideBage = false;
    /**
     * Defaults to hiding the favorite button; setHideFavorite(false) shows it.
     */
    private boolean hideFavorite = true;
    /**
     * Network names in priority order, split on commas and matched exactly; with no stored
     * preference this is the single entry "facebook".
     */
    String[] ads;
    /**
     * Assigned by loadFBAD from the container it is filling, so after several loads they point at
     * the views of the most recently filled Facebook ad.
     */
    private ImageView imgIcon;
    private TextView txtTitle;
    private TextView txtBody;
    private TextView txtSocial;
    private MediaView mediaView;
    private LinearLayout layoutAdChoice;
    private Button btnAction;
    private TextView txtLabel;
    private RelativeLayout.LayoutParams layoutParams;

    public HomeTopAdapter(ArrayList<ComicItem> postItems, Context context, OnItemClick onItemClick) {
        // Read once here, so a later change to the preference affects only adapters built
        // afterwards.
        ads = MyApplication.getInstance().getSharedPreferences().getString("ads_priority_new", "facebook").split(",");
        this.postItems = postItems;
        this.context = context;
        this.onItemClick = onItemClick;

        int maginLeft = Utils.convertDpToPixels(24,context);
        // Splits the screen width less a 24dp margin into three columns; e.g. a 1080px screen with
        // a 72px margin gives (1080 - 72) / 3 = 336.
        widthItem = (MyApplication.widthScreen - maginLeft) / 3;
    }

    public void setHideBage(){
        hideBage = true;
    }

    public void setHideFavorite(boolean hideFavorite){
        this.hideFavorite = hideFavorite;
    }

    /**
     * Each view type maps to one layout and holder; the AdMob and fallthrough kinds share
     * ad_admob_item, whose adContainer is filled later at bind time.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_ITEM_NORMAL) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_top_hot_item_layout, parent, false);
            holder = new MyViewHolder(itemView);
        } else if (viewType == VIEW_ITEM_FB_AD) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_fb_item, parent, false);
            holder = new FBAdViewHolder(itemView);
        } else if (viewType == VIEW_ITEM_ADMOB_AD) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_admob_item, parent, false);
            holder = new AdMobViewHolder(itemView);
        }else{
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_admob_item, parent, false);
            holder = new MopupViewHolder(itemView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Holders are recycled, so every visibility and icon below is set in both branches;
        // otherwise a reused row would keep the previous item's state.
        if (holder instanceof MyViewHolder) {
            final ComicItem comicItem = postItems.get(position);

            ((MyViewHolder) holder).itemView.setTag(position);
        
            ((MyViewHolder) holder).comicTitle.setText(comicItem.comicTitle);
            ((MyViewHolder) holder).comicAuthor.setText(comicItem.authors);
            // Badge shows new chapters if any, else the total: totalChapUpdate 3 with totalChap
            // 120 shows "3", totalChapUpdate 0 shows "120".
            if(hideBage){
                ((MyViewHolder) holder).badge.setVisibility(View.INVISIBLE);
            }else{
                ((MyViewHolder) holder).badge.setVisibility(View.VISIBLE);
                ((MyViewHolder) holder).badge.setText(comicItem.totalChapUpdate > 0 ? String.valueOf(comicItem.totalChapUpdate) : String.valueOf(comicItem.totalChap));
            }
            if(!hideFavorite){
                ((MyViewHolder) holder).favoriteLayoutBtn.setVisibility(View.VISIBLE);
            }else{
                ((MyViewHolder) holder).favoriteLayoutBtn.setVisibility(View.GONE);
            }
            // The source label comes from the preference key "source_id" plus the id, e.g.
            // sourceId 5 reads "source_id5"; a missing key leaves the label visible but empty.
            if(comicItem.sourceId > 0){
                ((MyViewHolder) holder).comicSource.setVisibility(View.VISIBLE);
                ((MyViewHolder) holder).comicSource.setText(MyApplication.getInstance().getSharedPreferences().getString("source_id"+ comicItem.sourceId,""));
            }else{
                ((MyViewHolder) holder).comicSource.setVisibility(View.GONE);
            }
            ((MyViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (HomeTopAdapter.this.onItemClick != null) {
                        // Looks the item up in the current list at click time, using the position
                        // captured when this row was bound.
                        HomeTopAdapter.this.onItemClick.onClick(postItems.get(position));
                    }
                }
            });

            // Favorite state for display comes from MyApplication.favoriteId, not from the item's
            // isFavorite flag.
            if(MyApplication.favoriteId.contains(comicItem.id)){
                ((MyViewHolder) holder).favoriteImg.setImageResource(R.drawable.ic_favorit_heart_active);
            }else{
                ((MyViewHolder) holder).favoriteImg.setImageResource(R.drawable.ic_favorit_heart);
            }

            ((MyViewHolder) holder).favoriteLayoutBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (HomeTopAdapter.this.onItemClick != null) {
                        ComicItem item = postItems.get(position);
                        // The toggle direction is decided by favoriteId membership; the flag and
                        // icon flip at once, and this adapter leaves favoriteId unchanged, so the
                        // next bind shows whatever favoriteId holds by then.
                        if(MyApplication.favoriteId.contains(item.id)){
                            item.isFavorite = false;
                            ((MyViewHolder) holder).favoriteImg.setImageResource(R.drawable.ic_favorit_heart);
                        }else{
                            item.isFavorite = true;
                            ((MyViewHolder) holder).favoriteImg.setImageResource(R.drawable.ic_favorit_heart_active);
                        }
                        // The new state is already in item.isFavorite when the listener receives
                        // it.
                        HomeTopAdapter.this.onItemClick.onClickFavorite(item,position);

                    }
                }
            });

            // A null or empty cover goes to the default drawable; otherwise the same drawable
            // serves as placeholder while Glide loads the URL.
            if (!TextUtils.isEmpty(comicItem.cover)) {
                Glide.with(context).load(Uri.parse(comicItem.cover))
                        .placeholder(R.drawable.ic_book_default)
                        .into(((MyViewHolder) holder).icon);
            } else {
                Log.e("HomeTopAdapter", "Comic has NO image..");
                Glide.with(context).load(R.drawable.ic_book_default).into(((MyViewHolder) holder).icon);
            }
        }else {
            if(holder instanceof  FBAdViewHolder){
            }else if(holder instanceof AdMobViewHolder){
                // Each bind resumes from the item's stored adIndex, so a rebound row tries the
                // network after the last one attempted instead of starting over.
                addAds(((AdMobViewHolder) holder),position);
            }

        }
    }

    // Shows the next ad network from the priority list for this item; failures call back here to try the following one
    private void addAds(AdMobViewHolder holder, int position) {
        // Once adIndex reaches the list length nothing more is loaded; e.g. with
        // ["admob","facebook"], a fresh item tries admob (index becomes 1), on failure facebook
        // (index 2), and a second failure stops the chain.
        if(postItems.get(position).adIndex < ads.length) {
            if (ads[postItems.get(position).adIndex].equals("admob")) {
                addAdMobAd(holder, position);
            } else if (ads[postItems.get(position).adIndex].equals("adincube")) {
                fallBackAdInCubeAd(holder, position);
            } else if (ads[postItems.get(position).adIndex].equals("appnext")) {
                addAppnextAd(holder,position);
            } else if (ads[postItems.get(position).adIndex].equals("facebook")) {
                // A name matching none of the four branches starts no load and no callback, so the
                // chain ends there even though the index still advances.
                addFBView(holder, position);
            }
            // Advanced once per attempt, whatever its outcome, so the item remembers how far down
            // the priority list it has gone.
            postItems.get(position).adIndex +=1;
        }
    }

    /**
     * The empty ad layout goes into the row right away and stays blank until onAdLoaded fills it;
     * the placement id comes from the "facebook_native_ads" preference.
     */
    private void addFBView(final AdMobViewHolder holder, final int position) {
        // The row's ad and layout are handed to loadFBAD, so each Facebook ad fills its own row.
        final LinearLayout nativeAdMainContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.ad_fb_item,null,false);
        holder.adContainer.removeAllViews();
        holder.adContainer.addView(nativeAdMainContainer);
        final NativeAd faceboookNativeAd = new NativeAd(context,MyApplication.getInstance().getSharedPreferences().getString("facebook_native_ads","YOUR_FACEBOOK_PLACEMENT_ID"));
        faceboookNativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // A Facebook failure hands the row back to addAds to try the next network.
                addAds(holder,position);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // This row's own ad and layout, though another item may have started a load since.
                loadFBAD(faceboookNativeAd, nativeAdMainContainer);

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        faceboookNativeAd.loadAd();
    }

    /**
     * Looks up each view inside the given container and stores it in the adapter fields, then
     * copies the ad's icon, texts and media into them.
     */
    private void loadFBAD(NativeAd faceboookNativeAd, LinearLayout nativeAdMainContainer) {
        imgIcon = nativeAdMainContainer.findViewById(R.id.imgIcon);
        txtTitle = nativeAdMainContainer.findViewById(R.id.txtTitle);
        txtBody =  nativeAdMainContainer.findViewById(R.id.txtBody);
        txtSocial =  nativeAdMainContainer.findViewById(R.id.txtSocial);
        mediaView =  nativeAdMainContainer.findViewById(R.id.mediaView);
        layoutAdChoice =  nativeAdMainContainer.findViewById(R.id.layoutAdChoice);
        btnAction =  nativeAdMainContainer.findViewById(R.id.btnAction);
        txtLabel =  nativeAdMainContainer.findViewById(R.id.txtLabel);
        txtLabel.setText("Sponsored");
        Glide.with(context).load(Uri.parse(faceboookNativeAd.getAdIcon().getUrl())).into(imgIcon);
        txtTitle.setText(faceboookNativeAd.getAdTitle());
        txtBody.setText(faceboookNativeAd.getAdBody());
        txtSocial.setText(faceboookNativeAd.getAdSocialContext());
        btnAction.setText(faceboookNativeAd.getAdCallToAction());
        mediaView.setNativeAd(faceboookNativeAd);
        // A new AdChoices view is appended to layoutAdChoice on each call.
        AdChoicesView adChoicesView = new AdChoicesView(context, faceboookNativeAd, true);
        layoutAdChoice.addView(adChoicesView);
        // Clears any earlier view binding of this ad before registering the whole container, so
        // taps anywhere in it count as ad interaction.
        faceboookNativeAd.unregisterView();
        faceboookNativeAd.registerViewForInteraction(nativeAdMainContainer);
    }

    private void addAdMobAd(final AdMobViewHolder holder, final int position) {
        final ComicItem comicItem = postItems.get(position);
        // A fresh ad view per attempt replaces whatever the container held; its unit id comes from
        // the "admob_native_ads" preference.
        final NativeExpressAdView adView = new NativeExpressAdView(context);
        holder.adContainer.removeAllViews();
        holder.adContainer.addView(adView);
        adView.setAdUnitId(MyApplication.getInstance().getSharedPreferences().getString("admob_native_ads","YOUR_ADMOB_AD_UNIT_ID"));
        // Native express size in dp: 320 wide, 180 tall.
        AdSize adSize = new AdSize(320, 180);
        adView.setAdSize(adSize);
        if (!adView.isLoading()) {
            // Uses the request object stored on the item, the same field that makes
            // getItemViewType return the AdMob type.
            adView.loadAd(comicItem.adRequest);

            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    Log.e("onAdFailedToLoad", String.valueOf(i));
                    // The error code is only logged; any failure moves on to the next network.
                    addAds(holder, position);
                }

            });
        }
    }

    private void fallBackAdInCubeAd(final AdMobViewHolder holder, final int position) {
        // Maps the AdinCube native template's roles (title, call to action, description, rating,
        // icon, cover) to view ids in layout_adincube_native_ad.
        NativeAdViewBinding nativeAdViewBinding = new NativeAdViewBinding.Builder(R.layout.layout_adincube_native_ad)
                .withTitleViewId(R.id.title)
                .withCallToActionViewId(R.id.callToAction)
                .withDescriptionViewId(R.id.description)
                .withRatingViewId(R.id.rating)
                .withIconViewId(R.id.icon)
                .withCoverViewId(R.id.cover)
                .build();
        NativeAdViewBinder binder = AdinCube.Native.Binder.create(context, nativeAdViewBinding);
        // The binder returns the ad view at once and fills it when loading finishes; a load error
        // sends the row to the next network.
        View nativead = binder.get(new NativeAdViewBinderEventListener() {
            @Override
            public void onAdLoaded(ViewGroup viewGroup) {
                Log.e(TAG, "addAdInCubeAd = onAdLoaded");
            }

            @Override
            public void onLoadError(ViewGroup viewGroup, String errorMessage) {
                Log.e(TAG, "addAdInCubeAd = onLoadError " + errorMessage);
                addAds(holder, position);
            }

            @Override
            public void onAdClicked(ViewGroup viewGroup) {
                Log.e(TAG, "addAdInCubeAd = onAdClicked");
            }
        });
        holder.adContainer.removeAllViews();
        // Placed before the load result is known, so the row shows this view while the ad is
        // loading.
        holder.adContainer.addView(nativead);
    }

    /**
     * Unlike the Facebook path, the Appnext layout enters the row only after an ad has loaded, so
     * a failure leaves the container as it was.
     */
    private void addAppnextAd(final AdMobViewHolder holder, final int position) {
        final View appnextAdLayout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.layout_appnext_banner_ad, null,false);
        final AppnextAPI bannerAppnextAPI = new AppnextAPI(context, MyApplication.getInstance().getSharedPreferences().getString("appnext_api_key","YOUR_APPNEXT_PLACEMENT_ID"));
        bannerAppnextAPI.setAdListener(new AppnextAPI.AppnextAdListener() {
            @Override
            public void onAdsLoaded(final ArrayList<AppnextAd> banner_ad_list) {
                Log.e(TAG, "onAdsLoaded");
                // Only one ad is requested (setCount(1) below), so only the first entry is used.
                final AppnextAd banner_ad = banner_ad_list.get(0);
                String iconURL = banner_ad.getImageURL();
                Glide.with(context).load(iconURL).into(((ImageView) appnextAdLayout.findViewById(R.id.banner_icon)));
                String title = banner_ad.getAdTitle();
                ((TextView) appnextAdLayout.findViewById(R.id.banner_title)).setText(title);
                String rating = banner_ad.getStoreRating();
                ((TextView) appnextAdLayout.findViewById(R.id.banner_rating)).setText(rating);
                // Taps on the banner are reported to the SDK for this ad.
                appnextAdLayout.findViewById(R.id.banner_click).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bannerAppnextAPI.adClicked(banner_ad);
                    }
                });
                appnextAdLayout.findViewById(R.id.banner_privacy).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                // The impression is reported just before the layout is shown.
                bannerAppnextAPI.adImpression(banner_ad);
                holder.adContainer.removeAllViews();
                holder.adContainer.addView(appnextAdLayout);

            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "onError = " + error);
                addAds(holder, position);
            }
        });
        bannerAppnextAPI.loadAds(new AppnextAdRequest().setCount(1));
    }

    @Override
    public int getItemCount() {
        // Counts comic and ad rows alike, since ads occupy entries of the same list.
        return postItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Checks go in a fixed order: an item with both nativeAd and adRequest set is treated as a
        // Facebook row, and one with none of the three ad fields is a comic row.
        if (postItems.get(position).nativeAd != null) {
            return VIEW_ITEM_FB_AD;
        } else if(postItems.get(position).adRequest != null){
            return VIEW_ITEM_ADMOB_AD;
        } else if (postItems.get(position).mopubNativeAd != null) {
            return VIEW_ITEM_MOPUB_AD;
        }
        return VIEW_ITEM_NORMAL;
    }

    /**
     * Keeps the given list, not a copy, and redraws every row; adIndex values already stored on
     * those items carry over.
     */
    public void updateData(ArrayList<ComicItem> listItems) {
        postItems = listItems;
        notifyDataSetChanged();
    }

    /**
     * Implemented by the hosting screen; comic rows call onClick for row taps and onClickFavorite
     * for favorite taps.
     */
    public interface OnItemClick {
        void onClick(ComicItem item);
        void onFBAdError(int position);
        void onAdMobAdError(int position);
        void onClickFavorite(ComicItem item,int position);
    }

    /**
     * Looks up the comic row's views once per holder so each bind can reuse them.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView comicTitle, comicDate, comicAuthor,comicSource,badge;
        public ImageViewRatio icon;
        public ImageView favoriteImg;
        public LinearLayout favoriteLayoutBtn;

        public MyViewHolder(View view) {
            super(view);
            
            comicTitle = view.findViewById(R.id.comicTitle);
            comicDate = view.findViewById(R.id.comicDate);
            comicAuthor = view.findViewById(R.id.comicAuthor);
            comicSource = view.findViewById(R.id.comicSource);
            badge = view.findViewById(R.id.badgeTxt);
            icon = view.findViewById(R.id.hotIcon);
            favoriteImg = view.findViewById(R.id.favoriteImg);
            favoriteLayoutBtn = view.findViewById(R.id.favoriteLayoutBtn);
        }
    }

    /**
     * Holds the views of an inflated ad_fb_item row.
     */
    public class FBAdViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgIcon;
        private TextView txtTitle;
        private TextView txtBody;
        private TextView txtSocial;
        private MediaView fbMediaView;
        private LinearLayout layoutAdChoice;
        private Button btnAction;
        private TextView txtLabel;

        public FBAdViewHolder(View view) {
            super(view);
            imgIcon = view.findViewById(R.id.imgIcon);
            txtTitle = view.findViewById(R.id.txtTitle);
            txtBody = view.findViewById(R.id.txtBody);
            txtSocial = view.findViewById(R.id.txtSocial);
            fbMediaView = view.findViewById(R.id.mediaView);
            layoutAdChoice = view.findViewById(R.id.layoutAdChoice);
            btnAction = view.findViewById(R.id.btnAction);
            txtLabel = view.findViewById(R.id.txtLabel);
        }
    }
    /**
     * adContainer is the slot that every ad loader above clears and refills.
     */
    public class AdMobViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout adContainer;

        public AdMobViewHolder(View view) {
            super(view);
            adContainer = view.findViewById(R.id.adContainer);
        }
    }

    /**
     * Built on the ad_admob_item layout, with the same adContainer slot as AdMobViewHolder.
     */
    public class MopupViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout adContainer;

        public MopupViewHolder(View view) {
            super(view);
            adContainer = view.findViewById(R.id.adContainer);
        }
    }
}
