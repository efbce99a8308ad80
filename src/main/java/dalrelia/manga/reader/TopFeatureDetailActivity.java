/*
 * Shows a whole featured group that is passed in the "item" extra as a grid of comics. A tap on a
 * comic opens its detail screen, and a tap on the favourite toggle switches it. Favourites are
 * changed in two places together: MyApplication.favoriteId, which is what screens draw from, and
 * the database row for the current source, which MyApplication reads back into that set at
 * start-up. onResume redraws the grid so that changes made on other screens show when the user
 * returns. The base context is wrapped with the app's chosen language before any view is inflated.
 */
package dalrelia.manga.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.Locale;

import dalrelia.manga.reader.adapter.HomeGroupItemAdapter;
import dalrelia.manga.reader.common.LocaleUtils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.GroupComicItem;
import dalrelia.manga.reader.widget.LocaleContextWrapper;

/**
 * The whole list of one featured group ("see more"): the group's title and all its comics in a
 * grid, as the group was handed over in the "item" extra. No request is made.
 */
public class TopFeatureDetailActivity extends AppCompatActivity {

    /**
     * Kept as a field so that onResume can redraw it.
     */
    private HomeGroupItemAdapter groupItemAdapter;
    private DatabaseHelper databaseHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records the start time for the app-start trace; onStart and onResume record their own
        // moments the same way.
        AppStartTrace.setLauncherActivityOnCreateTime(TopFeatureDetailActivity.class.getCanonicalName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top_feature_detail_activity_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's own title is hidden, because the group's title is shown in groupTitleLbl
        // instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        databaseHelper = DatabaseHelper.getInstance(this);
        // The activity must be started with a GroupComicItem under "item", and its comicItems list
        // backs the adapter.
        GroupComicItem group = (GroupComicItem) getIntent().getSerializableExtra("item");
        ((TextView) findViewById(R.id.groupTitleLbl)).setText(group.title);

        groupItemAdapter = new HomeGroupItemAdapter(group.comicItems, this, new HomeGroupItemAdapter.OnItemClick() {
            @Override
            public void onClick(ComicItem comicItem) {
                // The detail screen receives the title, the url and the whole item.
                Intent openMain = new Intent(TopFeatureDetailActivity.this, DetailsActivity.class);
                openMain.putExtra("title", comicItem.comicTitle);
                openMain.putExtra("url", comicItem.url);
                openMain.putExtra("item", comicItem);
                startActivity(openMain);
            }

            @Override
            public void onClickFavorite(ComicItem comicItem) {
                // The set and the database are switched in the same step and keyed by
                // MyApplication.sourceId, so what is drawn now matches what is loaded at the next
                // start.
                if (MyApplication.favoriteId.contains(comicItem.id)) {
                    MyApplication.favoriteId.remove(comicItem.id);
                    databaseHelper.removeFavorite(MyApplication.sourceId, comicItem.id);
                } else {
                    MyApplication.favoriteId.add(comicItem.id);
                    databaseHelper.insertFavorite(MyApplication.sourceId, comicItem);
                }
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.groupComicsRecyclerView);
        // The column count comes from a resource, so it can differ between screen configurations.
        recyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.normal_column_size)));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(groupItemAdapter);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources then follow the language chosen in the app rather than the device locale.
        Locale locale = LocaleUtils.getLanguageType(newBase);
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, locale));
    }

    /**
     * It takes a View so that it can serve as a click handler.
     */
    public void onClickBackButton(View view) {
        finish();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(TopFeatureDetailActivity.class.getCanonicalName());
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(TopFeatureDetailActivity.class.getCanonicalName());
        super.onResume();
        // Redraws every cell so that favourite changes made in DetailsActivity or on other screens
        // show after coming back.
        groupItemAdapter.notifyDataSetChanged();
    }
}
