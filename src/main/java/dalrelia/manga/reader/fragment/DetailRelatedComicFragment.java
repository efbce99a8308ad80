/*
 * Shows a comic's related comics in a grid. Tapping one opens DetailsActivity for it, and its
 * favorite control toggles it in the app-wide favorite set and the database. Data and view can
 * arrive in either order: isViewCreated is cleared on each onCreateView and set in onViewCreated.
 * bindData renders only when the flag is set, and onViewCreated renders whatever bindData stored
 * earlier. Rendering builds a new adapter over the list and hides the loading bar.
 */
package dalrelia.manga.reader.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;

import dalrelia.manga.reader.DetailsActivity;
import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.adapter.DetailRelatedAdapter;
import dalrelia.manga.reader.model.ComicItem;

public class DetailRelatedComicFragment extends Fragment {
    private String TAG = DetailRelatedComicFragment.class.getName();
    private ProgressBar progressBar;
    private RecyclerView homeTopReadRecyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private DetailRelatedAdapter detailRelatedAdapter;
    /**
     * False from onCreateView until onViewCreated, so bindData does not render into views that are
     * not yet set up.
     */
    private boolean isViewCreated = false;
    /**
     * Starts empty, but bindData may replace it with null, so every use checks for null.
     */
    private ArrayList<ComicItem> relatedItems = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // Reset for each new view so that bindData waits until onViewCreated has run for it.
        isViewCreated = false;
        View parent = inflater.inflate(R.layout.detail_related_fragment, null);
        homeTopReadRecyclerView = parent.findViewById(R.id.homeTopReadRecyclerView);
        progressBar = parent.findViewById(R.id.loadingBar);

        // The column count comes from an integer resource; a new manager is made per view, since
        // one LayoutManager can attach to only one RecyclerView.
        layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.top_new_column_size));
        return parent;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        isViewCreated = true;
        // Renders a list that bindData stored before the view existed.
        if (relatedItems != null && relatedItems.size() > 0) {
            updateViews(relatedItems);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    public void bindData (ComicItem comicItem) {
        // Only relatedComics is kept from the comic.
        this.relatedItems = comicItem.relatedComics;
        if (isViewCreated && relatedItems != null && relatedItems.size() > 0) {
            updateViews(relatedItems);
        }
    }


    private void updateViews(ArrayList<ComicItem> relatedItems) {
        Log.i(TAG, "updateViews");
        if (relatedItems != null && relatedItems.size() > 0) {
            detailRelatedAdapter = new DetailRelatedAdapter(relatedItems, getActivity(), new DetailRelatedAdapter.OnItemClick() {
                @Override
                public void onClick(ComicItem comicItem) {
                    // Passes the title, the url and the item itself to the new DetailsActivity.
                    Intent openMain = new Intent(getActivity(), DetailsActivity.class);
                    openMain.putExtra("title", comicItem.comicTitle);
                    openMain.putExtra("url", comicItem.url);
                    openMain.putExtra("item", comicItem);
                    startActivity(openMain);
                }

                @Override
                public void onClickFavorite(ComicItem comicItem, int position) {
                    // Toggle: an id already present is removed from memory and the database, and a
                    // missing one is added to both, keyed by MyApplication.sourceId; the host must
                    // be a DetailsActivity for the cast to reach its database helper.
                    if (MyApplication.favoriteId.contains(comicItem.id)) {
                        // favoriteId holds the story ids themselves.
                        MyApplication.favoriteId.remove(comicItem.id);
                        ((DetailsActivity)getActivity()).getDatabaseHelper().removeFavorite(MyApplication.sourceId, comicItem.id);
                    } else {
                        MyApplication.favoriteId.add(comicItem.id);
                        ((DetailsActivity)getActivity()).getDatabaseHelper().insertFavorite(MyApplication.sourceId, comicItem);
                    }
                    // Redraws only this row so that its favorite state matches the toggle.
                    detailRelatedAdapter.notifyItemChanged(position);
                }
            });

            homeTopReadRecyclerView.setLayoutManager(layoutManager);
            // Tells RecyclerView that adapter changes do not resize the list itself.
            homeTopReadRecyclerView.setHasFixedSize(true);
            homeTopReadRecyclerView.setAdapter(detailRelatedAdapter);
            // The loading bar is hidden only here, so a null or empty list leaves it showing.
            progressBar.setVisibility(View.GONE);
        } else {
            Log.w(TAG, "Has no home info on result");
        }
    }


    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        super.onDestroyView();
    }
}
