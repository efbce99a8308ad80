/*
 * Binds a list of ListItem entries into a RecyclerView, choosing a page row or an ad row from each
 * item's type. Page rows load their image with Glide from the item's local folder path when a file
 * exists there, or else from its link. Finished remote loads and next/previous taps are reported
 * to a PageActionListener. Each bound row stores its position as its view tag, which the retry
 * button and the item click listener read back to rebind that row or to report which preview was
 * tapped. Row width comes from widthItem, which updateItemWidth can change for later binds.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.listener.OnClickItemPreviewListener;
import dalrelia.manga.reader.listener.PageActionListener;
import dalrelia.manga.reader.model.ListItem;

public class PreviewPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = PreviewPagerAdapter.class.getName();

    private ArrayList<ListItem> listItems;
    /**
     * Holds the folder path of the page most recently bound; it is overwritten on each page bind
     * and only read within that same bind.
     */
    private String localImagePath;
    private Context context;
    int padding = 40;

    /**
     * Starts at one third of the screen width, so a 1080-pixel-wide screen gives 360.
     * updateItemWidth replaces it without notifying, so rows already bound keep their old width
     * until they are bound again.
     */
    private int widthItem = MyApplication.widthScreen / 3;
    private OnClickItemPreviewListener onClickItemPreviewListener;
    private PageActionListener pageActionListener;

    public PreviewPagerAdapter(ArrayList<ListItem> listItems, Context context,
                               PageActionListener pageActionListener, OnClickItemPreviewListener onItemClick) {
        this.listItems = listItems;
        this.context = context;
        this.onClickItemPreviewListener = onItemClick;
        this.pageActionListener = pageActionListener;
    }

    /**
     * Keeps the caller's list reference and rebinds every row, so later changes the caller makes
     * to that list show up on the next bind.
     */
    public void updateData(ArrayList<ListItem> listItems) {
        this.listItems = listItems;
        notifyDataSetChanged();
    }

    /**
     * A viewType of 0 builds a page row, and any other value builds an ad row. The retry and
     * page-turn listeners are attached once per inflated view rather than on each bind.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG, "onCreateHolder");
        RecyclerView.ViewHolder holder;
        if (viewType == 0) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.reader_preview_recycler_view_layout,
                    parent, false);

            // Retry swaps the button back for the spinner and rebinds the row's position, kept in
            // its tag, which requests the image again.
            itemView.findViewById(R.id.retryLoadImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View mview) {
                    itemView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    mview.setVisibility(View.GONE);
                    // Reads the tag that onBindViewHolder sets, so the row must have been bound
                    // before retry can be tapped.
                    notifyItemChanged(Integer.parseInt(itemView.getTag().toString()));
                }
            });

            View nextBtn = itemView.findViewById(R.id.nextPageBtn);
            View previousBtn = itemView.findViewById(R.id.previousPageBtn);

            // The page-turn buttons pass only a direction: true for next and false for previous.
            // Without a listener, the tap is only logged.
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

            holder = new ItemViewHolder(itemView);

        } else {

            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.reader_preview_dump_ads_view_layout,
                    parent, false);

            holder = new DumpAdsHolder(itemView);
        }
        return holder;
    }

    public void updateItemWidth(int width) {
        this.widthItem = width;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Position 0 still binds because it fails the >= 5 test. At 5, 10, 15 and so on, nothing
        // is set: no image, width, tag or click listener. A recycled view at those positions keeps
        // whatever its last bind left on it.
        if (position % 5 == 0 && position >= 5) {
            // every fifth position from 5 on is left unbound
        } else {
            String link = listItems.get(position).link;
            // TextUtils.isEmpty covers both null and "", and either one falls back to the native
            // ad's image URL when ad info is present.
            if (TextUtils.isEmpty(link) && listItems.get(position).dumpNativeAdInfo != null) {
                link = listItems.get(position).dumpNativeAdInfo.imageUrl;
            }
            Log.i(TAG, "onBindHolder pos:" + position + "," + link);
            // The retry button and the click listener below both parse this tag, so it is set
            // before either can fire.
            holder.itemView.setTag(position);
            if (holder instanceof ItemViewHolder) {
                localImagePath = listItems.get(position).folderImagePath;
                ViewGroup.LayoutParams layoutParams = ((ItemViewHolder) holder).comicImageView.getLayoutParams();
                layoutParams.width = widthItem;
                ((ItemViewHolder) holder).comicImageView.setLayoutParams(layoutParams);
                ((ItemViewHolder) holder).comicImageView.invalidate();
                Log.d(TAG, "localImagePath:" + localImagePath);
                File file = new File(localImagePath);
                // A recycled holder may still show the retry button of an earlier failed page.
                ((ItemViewHolder) holder).retryLoadImage.setVisibility(View.GONE);
                // A local file always takes precedence; the remote link is used only when no file
                // exists at the folder path.
                if (file.exists()) {
                    Log.i(TAG, "LOAD FROM LOCAL!!!");
                    Uri imageUri = Uri.fromFile(file);
                    ((ItemViewHolder) holder).progressBar.setVisibility(View.INVISIBLE);
                    // No request listener is attached here, so a local load never calls
                    // onImageLoaded and never shows the retry button.
                    Glide.with(context).load(imageUri).dontTransform().into(((ItemViewHolder) holder).comicImageView);
                } else {
                    // Remote images cache the source bytes on disk and show a default book
                    // drawable and the spinner while loading.
                    ((ItemViewHolder) holder).progressBar.setVisibility(View.VISIBLE);
                    Glide.with(context).load(Uri.parse(link)).dontTransform()
                            .placeholder(R.drawable.ic_book_default).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .listener(new RequestListener<Uri, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    Log.e(TAG, "Image load failed", e);
                                    ((ItemViewHolder) holder).progressBar.setVisibility(View.INVISIBLE);
                                    ((ItemViewHolder) holder).retryLoadImage.setVisibility(View.VISIBLE);
                                    // Returning false leaves updating the target to Glide's
                                    // default handling after the spinner is hidden and retry is
                                    // shown.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, Uri model,
                                                               Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    ((ItemViewHolder) holder).progressBar.setVisibility(View.INVISIBLE);
                                    if (pageActionListener != null) {
                                        // Reports the loaded image's Uri as a string; this fires
                                        // only for remote loads.
                                        pageActionListener.onImageLoaded(model.toString());
                                    }
                                    return false;
                                }
                            })
                            .into(((ItemViewHolder) holder).comicImageView);
                }
            } else {
                // Ad rows only take the row width; their image and text views are not filled in
                // here.
                ViewGroup.LayoutParams layoutParams = ((DumpAdsHolder) holder).itemView.getLayoutParams();
                layoutParams.width = widthItem;
            }
            // A fresh listener replaces the old one on each bind. It reads the tag when tapped
            // rather than capturing position, so it reports the row's latest bound position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickItemPreviewListener != null) {
                        onClickItemPreviewListener.onClickItemPreview(Integer.parseInt(v.getTag().toString()));
                    }

                }
            });

        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each item's own type picks the holder: type 0 gets ItemViewHolder and any other type
        // gets DumpAdsHolder, which onBindViewHolder tells apart with instanceof.
        return listItems.get(position).type;
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    /**
     * Looks up the page row's spinner, retry button and image once when the holder is made, so
     * binds reuse these references instead of searching the view again.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView comicImageView;
        public ProgressBar progressBar;
        public TextView pageIndex;
        public Button retryLoadImage;

        public ItemViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            retryLoadImage = (Button) itemView.findViewById(R.id.retryLoadImage);
            comicImageView = (ImageView) itemView.findViewById(R.id.imageView);
        }

    }

    /**
     * Holds references to the ad row's image and three text views, looked up once when the holder
     * is made.
     */
    public class DumpAdsHolder extends RecyclerView.ViewHolder {
        public ImageView comicImageView;
        public TextView titleNativeAd;
        public TextView descriptionNativeAd;
        public TextView actionNativeAd;

        public DumpAdsHolder(View itemView) {
            super(itemView);
            comicImageView = (ImageView) itemView.findViewById(R.id.imageView);
            titleNativeAd = (TextView) itemView.findViewById(R.id.nativeAdsTitleDump);
            descriptionNativeAd = (TextView) itemView.findViewById(R.id.nativeAdsDescriptionDump);
            actionNativeAd = (TextView) itemView.findViewById(R.id.nativeAdsActionDump);
        }

    }
}
