/*
 * Binds ComicItem rows for a library screen in one of two modes chosen with setFavoriteItem.
 * Favorites mode shows the author and a favorite toggle; recent mode shows the latest chapter, a
 * resume button and a popup menu. Row taps and favorite toggles go to OnItemClick, while resume
 * and the recent popup's read-now and remove go to RecentMoreListener. Favorite state comes from
 * the shared MyApplication.favoriteId collection, and each row's source name is found by parsing
 * the "ss_search" JSON stored in shared preferences. The cover width is a quarter of the usable
 * screen width, computed once in the constructor.
 */
package dalrelia.manga.reader.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.listener.RecentMoreListener;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.Country;
import dalrelia.manga.reader.model.Source;
import dalrelia.manga.reader.widget.ImageViewRatio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryItemAdapter extends RecyclerView.Adapter<LibraryItemAdapter.MyViewHolder> {
    /**
     * Replaced in the constructor: with widthScreen 1080 and 24 dp equal to 72 px, (1080 - 72) / 4
     * gives 252 px.
     */
    int widthItem = 32;
    /**
     * A scratch field that each bind overwrites with the bound holder's params.
     */
    private FrameLayout.LayoutParams layoutParams;
    private Context context;
    private OnItemClick onItemClick;
    /**
     * Read on every bind and again when a popup menu item is handled, so rows bound before a
     * change keep their old visibility until they are rebound.
     */
    private boolean isFavoriteItem = false;


    private RecentMoreListener recentMoreListener;

    public void setRecentMoreListener(RecentMoreListener recentMoreListener) {
        this.recentMoreListener = recentMoreListener;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView comicTitle;
        public TextView comicLatestChapter;
        public TextView comicDate;
        public TextView comicAuthor;
        public TextView resumeReadingBtn;
        public ImageViewRatio icon;
        public ImageView moreBtn;
        public ImageView favoriteImg;
        public TextView comicSourceName;

        public MyViewHolder(View view) {
            super(view);
            comicTitle = (TextView) view.findViewById(R.id.comicTitle);
            comicLatestChapter = (TextView) view.findViewById(R.id.comicChapterName);
            comicDate = (TextView) view.findViewById(R.id.comicDate);
            comicAuthor = (TextView) view.findViewById(R.id.comicAuthor);
            comicSourceName = (TextView) view.findViewById(R.id.comicSourceName);
            resumeReadingBtn = (TextView) view.findViewById(R.id.resumeReadingBtn);
            icon = (ImageViewRatio) view.findViewById(R.id.hotIcon);
            moreBtn = (ImageView) view.findViewById(R.id.moreBtn);
            favoriteImg = (ImageView) view.findViewById(R.id.favoriteImg);
        }

    }
    /**
     * Existing rows change layout only when they are rebound.
     */
    public void setFavoriteItem(boolean favoriteItem) {
        isFavoriteItem = favoriteItem;
    }

    public interface OnItemClick {
        void onClick(ComicItem comicItem);
        /**
         * Called from the favorite icon, after the item's isFavorite flag has been flipped, and
         * also from the favorites popup's remove entry.
         */
        void onClickFavorite(ComicItem comicItem);
    }

    private ArrayList<ComicItem> postItems;

    public LibraryItemAdapter(ArrayList<ComicItem> postItems, Context context, OnItemClick onItemClick) {
        this.postItems = postItems;
        this.context = context;
        this.onItemClick = onItemClick;
        final int padding = Utils.convertDpToPixels(24, context);
        widthItem = (MyApplication.widthScreen - padding) / 4;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.library_item_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        ComicItem comicItem = postItems.get(position);
        holder.itemView.setTag(position);
        holder.comicTitle.setText(comicItem.comicTitle);
        holder.comicAuthor.setText(comicItem.authors);
        holder.comicSourceName.setText(getSourceNameFromSourceID(comicItem.sourceId));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClick != null) {
                    onItemClick.onClick(postItems.get(position));
                }
            }
        });

        // The popup handler reads the row position from this tag when a menu entry is chosen, not
        // from the position captured at bind time.
        holder.moreBtn.setTag(position);

        // Membership in the app-wide favoriteId collection, not the item's own isFavorite flag,
        // decides which icon is shown.
        if (MyApplication.favoriteId.contains(comicItem.id)) {
            holder.favoriteImg.setImageResource(R.drawable.ic_detail_favorit_active);
        } else {
            holder.favoriteImg.setImageResource(R.drawable.ic_detail_favorit);
        }

        holder.favoriteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ComicItem comicItem = postItems.get(position);

                // The icon and isFavorite flip according to favoriteId at click time. favoriteId
                // itself is not changed here; only the item flag and the icon change before the
                // callback runs.
                if (MyApplication.favoriteId.contains(comicItem.id)) {
                    comicItem.isFavorite = false;
                    holder.favoriteImg.setImageResource(R.drawable.ic_detail_favorit);
                } else {
                    comicItem.isFavorite = true;
                    holder.favoriteImg.setImageResource(R.drawable.ic_detail_favorit_active);
                }
                if (onItemClick != null) {
                    onItemClick.onClickFavorite(postItems.get(position));
                }
            }
        });

        holder.moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PopupMenu popup = new PopupMenu(context, view);
                MenuInflater inflater = popup.getMenuInflater();
                // The menu resource depends on the mode: the favorites menu or the recent menu.
                inflater.inflate(isFavoriteItem ? R.menu.popup_menu_favorite : R.menu.popup_menu_recent, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Object tag = view.getTag();
                        if (tag != null) {
                            // The button's tag was set at bind time, so the callback gets the item
                            // that row shows when the entry is picked.
                            int position = Integer.parseInt(tag.toString());
                            if (isFavoriteItem){
                                // In favorites mode only the remove entry does anything, and it
                                // reuses onClickFavorite.
                                if (onItemClick != null && item.getItemId() == R.id.menu_remove) {
                                    onItemClick.onClickFavorite(postItems.get(position));
                                }
                            } else {
                                if (recentMoreListener != null) {
                                    if (item.getItemId() == R.id.menu_read_now) {
                                        recentMoreListener.onClickReadNow(postItems.get(position));
                                    }else if (item.getItemId() == R.id.menu_remove){
                                        recentMoreListener.onClickRemove(postItems.get(position));
                                    }
                                }
                            }
                        }
                        // Returns true for every entry, marking the click as handled even when no
                        // callback ran.
                        return true;
                    }
                });
                popup.show();
            }
        });

        holder.resumeReadingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recentMoreListener != null) {
                    recentMoreListener.onClickReadNow(postItems.get(position));
                }
            }
        });

        // lastRead is in seconds. Multiplying by 1000L uses long arithmetic, so the conversion to
        // milliseconds cannot overflow an int; 1,500,000,000 s becomes 1,500,000,000,000 ms.
        holder.comicDate.setText(Utils.getPrettyTime(context, postItems.get(position).lastRead * 1000L));
        // An empty or null chapter becomes an empty string, which also clears any text left over
        // from a recycled row.
        holder.comicLatestChapter.setText(!TextUtils.isEmpty(comicItem.latestChapter) ? comicItem.latestChapter +"": "");

        // Only the width is set here, to the size computed in the constructor.
        layoutParams = (FrameLayout.LayoutParams) holder.icon.getLayoutParams();
        layoutParams.width = widthItem;
        holder.icon.setLayoutParams(layoutParams);

        if (isFavoriteItem) {
            holder.resumeReadingBtn.setVisibility(View.GONE);
            holder.moreBtn.setVisibility(View.GONE);
            holder.favoriteImg.setVisibility(View.VISIBLE);
            holder.comicLatestChapter.setVisibility(View.GONE);
            holder.comicAuthor.setVisibility(View.VISIBLE);
        } else {
            holder.resumeReadingBtn.setVisibility(View.VISIBLE);
            holder.moreBtn.setVisibility(View.VISIBLE);
            holder.favoriteImg.setVisibility(View.GONE);
            holder.comicLatestChapter.setVisibility(View.VISIBLE);
            holder.comicAuthor.setVisibility(View.GONE);
        }

        // Glide runs only when a cover URL exists; the default book drawable shows while the cover
        // loads.
        if (!TextUtils.isEmpty(comicItem.cover)) {
            Glide.with(context)
                    .load(Uri.parse(comicItem.cover))
                    .placeholder(R.drawable.ic_book_default)
                    .into(holder.icon);
        }
    }

    @Override
    public int getItemCount() {
        return postItems.size();
    }

    public ArrayList<ComicItem> getData() {
        return postItems;
    }

    /**
     * Swaps the list reference and rebinds every row, so the positions captured by the listeners
     * match the new list.
     */
    public void updateData(ArrayList<ComicItem> listItems){
        postItems = listItems;
        notifyDataSetChanged();
    }

    /**
     * Parses the stored JSON on every call, and it is called once per bind. It walks data.list and
     * each country's country_source array, then returns the title of the first source whose id
     * matches. It returns an empty string when no source matches, or when a required key is
     * missing or the JSON is malformed, because JSONException is caught below.
     */
    private String getSourceNameFromSourceID(int sourceID) {
        String sourceName = "";
        try {
            JSONObject jsonObject = new JSONObject(MyApplication.getInstance().getSharedPreferences().getString("ss_search", ""));
            JSONObject dataJson = jsonObject.getJSONObject("data");
            JSONArray contriesArr = dataJson.getJSONArray("list");
            ArrayList<Country> countries = new ArrayList<Country>();
            for (int i = 0; i < contriesArr.length(); i++) {
                JSONObject countryObj = contriesArr.getJSONObject(i);
                Country country = new Country();
                ArrayList<Source> sources = new ArrayList<Source>();
                country.id = countryObj.getString("country_id");
                country.name = countryObj.getString("country_name");
                country.language = countryObj.getString("country_language");

                JSONArray sourceArr = countryObj.getJSONArray("country_source");
                for (int j = 0; j < sourceArr.length(); j++) {
                    JSONObject sourceObj = sourceArr.getJSONObject(j);
                    Source source = new Source();
                    source.id = sourceObj.getInt("id");
                    source.domain = sourceObj.getString("domain");
                    source.title = sourceObj.getString("title");
                    source.linkStyle = sourceObj.getString("story_link_style");
                    sources.add(source);
                }

                country.sources = sources;
                countries.add(country);
            }

            // The flag stops the outer loop once the inner loop finds a match, so the first
            // matching source in list order wins.
            boolean sourceNameFound = false;
            for (Country country : countries) {
                if (sourceNameFound) {
                    break;
                }
                for (Source source : country.sources) {
                    if (source.id == sourceID) {
                        sourceNameFound = true;
                        sourceName = source.title;
                        break;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sourceName;
    }
}
