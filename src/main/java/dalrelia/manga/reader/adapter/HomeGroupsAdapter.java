/*
 * Builds the vertical home feed from a list of GroupComicItem rows, each either a titled group
 * with its own horizontal list of comics or a banner slider. A row's type field picks the holder.
 * Type 0 gives a group row backed by a HomeGroupItemAdapter that is kept on the holder and reused
 * across binds. Any other value gives a banner row whose slides are rebuilt on every bind. Group
 * rows are tracked by position in innerAdapters from bind until detach, so notifyInnerData can
 * redraw just those inner lists. The map is emptied when the adapter leaves its RecyclerView.
 */
package dalrelia.manga.reader.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import dalrelia.manga.reader.R;
import dalrelia.manga.reader.model.Banner;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.GroupComicItem;

public class HomeGroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Compared with GroupComicItem.type; onCreateViewHolder treats every type other than
     * TYPE_GROUP as a banner.
     */
    public static int TYPE_GROUP = 0;
    public static int TYPE_BANNER = 1;

    /**
     * Maps a position to the inner adapter of each group row bound since it was last detached;
     * notifyInnerData reads it.
     */
    private WeakHashMap<Integer, HomeGroupItemAdapter> innerAdapters = new WeakHashMap<Integer, HomeGroupItemAdapter>();
    private Context context;
    private ArrayList<GroupComicItem> postItems = null;
    /**
     * Passed unchanged to every inner adapter, so card taps and favourite taps from all groups
     * reach this one callback.
     */
    private HomeGroupItemAdapter.OnItemClick onItemClick;

    /**
     * Given to each slide at bind time; a listener set after a banner row is bound reaches its
     * slides only on the next bind.
     */
    private BaseSliderView.OnSliderClickListener onSliderClickListener;

    public interface OnItemClick {
        public void onClick(ComicItem comicItem);
    }

    public HomeGroupsAdapter(ArrayList<GroupComicItem> postItems, Context context, HomeGroupItemAdapter.OnItemClick onItemClick) {
        this.postItems = postItems;
        this.context = context;
        this.onItemClick = onItemClick;
    }

    public void setOnSliderClickListener(BaseSliderView.OnSliderClickListener _onSliderClickListener){
        onSliderClickListener = _onSliderClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == TYPE_GROUP) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_group_layout, parent, false);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the adapter position stored in onBindViewHolder; a tap on the row
                    // only logs it.
                    final int itemPosition = Integer.parseInt(itemView.getTag().toString());
                    Log.i("Pos", "pos:" + itemPosition);
                }
            });

            viewHolder = new MainHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.slide_banner_layout, parent, false);

            viewHolder = new BannerHolder(itemView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof MainHolder) {
            final GroupComicItem comicItem = postItems.get(position);
            // Read back by the row click listener set in onCreateViewHolder.
            holder.itemView.setTag(position);

            // The inner adapter is built once per holder, from the first group bound to it. On a
            // recycled holder it is handed the new group's comicItems.
            if (((MainHolder) holder).homeGroupItemAdapter == null) {
                ((MainHolder) holder).homeGroupItemAdapter = new HomeGroupItemAdapter(comicItem.comicItems, context, onItemClick);
            } else {
                ((MainHolder) holder).homeGroupItemAdapter.updateData(comicItem.comicItems);
            }

            // Overwrites any earlier entry for this position, so each position maps to the adapter
            // now showing it.
            innerAdapters.put(position,((MainHolder) holder).homeGroupItemAdapter);

            ((MainHolder) holder).titleGroup.setText(comicItem.title);
            ((MainHolder) holder).position = position;

            // A new horizontal layout manager is set on every bind. setHasFixedSize tells the
            // inner RecyclerView that changes to its items do not change its own size.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            ((MainHolder) holder).recyclerView.setLayoutManager(linearLayoutManager);
            ((MainHolder) holder).recyclerView.setHasFixedSize(true);
            ((MainHolder) holder).recyclerView.setAdapter(((MainHolder) holder).homeGroupItemAdapter);
        } else if (holder instanceof BannerHolder) {
            // Earlier slides are cleared first, so binding the same holder again does not repeat
            // the banners.
            ((BannerHolder) holder).sliderLayout.removeAllSliders();
            // A banner row must carry a non-null banners list, because the for-each loop
            // dereferences it; an empty list leaves the slider with no slides.
            final ArrayList<Banner> banners = postItems.get(position).banners;
            for(Banner banner : banners){
                TextSliderView textSliderView = new TextSliderView(context);
                textSliderView
                        .description(banner.getTitle())
                        .image(banner.getImage())
                        .setScaleType(BaseSliderView.ScaleType.Fit)
                        .setOnSliderClickListener(onSliderClickListener);

                //add your extra information
                textSliderView.bundle(new Bundle());
                textSliderView.getBundle()
                        .putString("extra", "");
                // Each slide keeps its Banner in its bundle under "banner", so the slider click
                // listener can read the tapped Banner back from the slide.
                textSliderView.getBundle()
                        .putSerializable("banner", banner);

                ((BannerHolder) holder).sliderLayout.addSlider(textSliderView);
            }

            ((BannerHolder) holder).sliderLayout.setPresetTransformer(SliderLayout.Transformer.Accordion);
            ((BannerHolder) holder).sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Right_Bottom);
            ((BannerHolder) holder).sliderLayout.setCustomAnimation(new DescriptionAnimation());
            ((BannerHolder) holder).sliderLayout.setDuration(4000);
            ((BannerHolder) holder).sliderLayout.addOnPageChangeListener(new ViewPagerEx.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
    }

    /**
     * Detaching a group row removes its position from innerAdapters, so notifyInnerData skips rows
     * that are off screen; a banner row stops auto-cycling its slides.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof MainHolder){
            if(innerAdapters.containsKey(((MainHolder)holder).position)) {
                innerAdapters.remove(((MainHolder)holder).position);
            }
        }else if(holder instanceof BannerHolder){
            ((BannerHolder)holder).sliderLayout.stopAutoCycle();
        }
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Runs after the base call and drops every tracked inner adapter, so notifyInnerData does
        // nothing until rows are bound again.
        innerAdapters.clear();
    }

    /**
     * Calls notifyDataSetChanged on each tracked inner adapter, whose rebind re-reads favoriteId
     * and the card data; e.g. with rows 0 and 2 tracked, both are redrawn and other rows wait for
     * their next bind.
     */
    public void notifyInnerData(){
        Iterator it = innerAdapters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            Log.i("HomeGroupsAdt", "Notify:"+pair.getKey());

            innerAdapters.get(pair.getKey()).notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any value other than TYPE_GROUP yields a BannerHolder in onCreateViewHolder.
        return postItems.get(position).type;
    }


    @Override
    public int getItemCount() {
        return postItems.size();
    }

    public class MainHolder extends RecyclerView.ViewHolder {
        public TextView titleGroup;
        public ImageView seeMore;
        public RecyclerView recyclerView;
        /**
         * Position last bound, used as the innerAdapters key when the row is detached.
         */
        public int position;
        /**
         * Created on the first bind and then reused, with only its data replaced.
         */
        public HomeGroupItemAdapter homeGroupItemAdapter;

        public MainHolder(View view) {
            super(view);

            seeMore = (ImageView) view.findViewById(R.id.seeMoreImg);
            titleGroup = (TextView) view.findViewById(R.id.groupTitle);
            recyclerView = (RecyclerView) view.findViewById(R.id.groupRecyclerView);
        }
    }

    public class BannerHolder extends RecyclerView.ViewHolder {
        public int position;
        public TextView titleGroup;
        public ImageView seeMore;
        public SliderLayout sliderLayout;

        public BannerHolder(View view) {
            super(view);

            sliderLayout = (SliderLayout) view.findViewById(R.id.slider);
        }
    }
}
