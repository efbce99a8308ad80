/*
 * Shows the comics of one collection, received as the serializable "collection" extra, in a grid.
 * initData picks the data source: a remote collection is fetched by id and its data array parsed
 * into ComicItems, while a local one is read from the database by category name for the current
 * MyApplication.sourceId. Either way, updateViews builds a new HomeTopAdapter over
 * comicItemArrayList; its callbacks open DetailsActivity for a tapped comic and toggle favorites.
 * onResume rebinds the rows, and onDestroy cancels the pending request by its tag.
 */
package dalrelia.manga.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import dalrelia.manga.reader.adapter.HomeTopAdapter;
import dalrelia.manga.reader.common.CacheUtils;
import dalrelia.manga.reader.common.LocaleUtils;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.model.Collection;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.Home;
import dalrelia.manga.reader.network.NetworkOperator;
import dalrelia.manga.reader.widget.LocaleContextWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionDetailActivity extends AppCompatActivity {

    private RecyclerView homeTopNewUpdateRecyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private Home homeInfo;
    private DatabaseHelper databaseHelper;
    private Collection collection;
    private NetworkOperator networkOperator;
    private ProgressBar loadingBar;
    private HomeTopAdapter homeTopAdapter;
    /**
     * Items currently shown; initData replaces the whole list before each updateViews call.
     */
    private ArrayList<ComicItem> comicItemArrayList = new ArrayList<>();
    private String TAG = "CollectionDetails";
    /**
     * Tag of the collection request, used by onDestroy to cancel it.
     */
    private String TAG_REQUEST = "NewUpdateRq";
    private boolean isViewCreated = false;
    private boolean inited = false;


    @Override
    @Nullable
    public void onCreate(@Nullable Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("dalrelia.manga.reader.CollectionDetailActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collections_detail_layout);
        Toolbar mainToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        this.databaseHelper = DatabaseHelper.getInstance(this);
        this.networkOperator = NetworkOperator.getInstance().init(this, "");
        // Get collection detail first:
        this.collection = (Collection) this.getIntent().getSerializableExtra("collection");
        // The collection comes from the intent extra; if the extra is absent it is null and this
        // line throws NullPointerException.
        getSupportActionBar().setTitle(this.collection.getCollectionTitle());
        homeTopNewUpdateRecyclerView = (RecyclerView) this.findViewById(R.id.homeTopReadRecyclerView);
        // The column count comes from R.integer.normal_column_size, so resource qualifiers can
        // vary it per screen configuration.
        layoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.normal_column_size));
        loadingBar = (ProgressBar) this.findViewById(R.id.loadingBar);

        homeTopNewUpdateRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Runs last because the local branch calls updateViews synchronously, and that method
        // needs layoutManager and loadingBar already assigned.
        this.initData();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the saved app language to this activity's resources, the same way as the other
        // screens.
        Locale locale = LocaleUtils.getLanguageType(newBase);
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, locale));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("dalrelia.manga.reader.CollectionDetailActivity");
        super.onResume();
        Log.i(TAG, "onResume");
        // Null until data first arrives. On return, every row is rebound so it reflects current
        // shared state such as MyApplication.favoriteId.
        if (homeTopAdapter != null) {
            homeTopAdapter.notifyDataSetChanged();
        }
    }

    public void initData() {
        Log.i(TAG, "Do init!");
        // isLocally chooses between the network request and the database query.
        if (!this.collection.isLocally()) {
            this.networkOperator.getCollectionDetail(TAG_REQUEST, this.collection.getCollectionId(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(final String response, String totalPage) {
                            Log.i(TAG, "get collection detail ok" + response);
                            // Skips all UI work once the activity is finishing.
                            if (this != null && !isFinishing()) {
                                loadingBar.setVisibility(View.GONE);
                                try {
                                    // Parse the collection's items
                                    final JSONObject responseJsonObject = new JSONObject(response);
                                    // A false status carries a "message" string, shown as a long
                                    // toast, and no grid is built. A missing key anywhere throws
                                    // JSONException, which is logged with the bar already hidden.
                                    boolean status = responseJsonObject.getBoolean("status");
                                    if (!status) {
                                        String errMsg = responseJsonObject.getString("message");
                                        Log.e(TAG, errMsg);
                                        Toast.makeText(CollectionDetailActivity.this, errMsg, Toast.LENGTH_LONG).show();
                                    } else {
                                        // Parse manga:
                                        JSONArray dataJsonArr = responseJsonObject.getJSONArray("data");
                                        // Each item needs id, title, link_thumbnail, status and
                                        // authors; link_thumbnail fills the cover field. The list
                                        // is built locally and assigned to the field only after
                                        // every item parses, so a failure partway leaves the
                                        // previous list in place.
                                        ArrayList<ComicItem> comicItemArrayList = new ArrayList<ComicItem>();
                                        Log.i(TAG, "Have " + dataJsonArr.length() + " items");
                                        for (int i = 0; i < dataJsonArr.length(); i++) {
                                            ComicItem comicItem = new ComicItem();
                                            JSONObject jsonObject = dataJsonArr.getJSONObject(i);
                                            comicItem.id = jsonObject.getInt("id");
                                            comicItem.comicTitle = jsonObject.getString("title");
                                            comicItem.cover = jsonObject.getString("link_thumbnail");
                                            comicItem.status = jsonObject.getString("status");
                                            comicItem.authors = jsonObject.getString("authors");
                                            comicItemArrayList.add(comicItem);
                                        }
                                        CollectionDetailActivity.this.comicItemArrayList = comicItemArrayList;
                                        updateViews();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error, String requestId) {
                            String errorString = "";
                            // The message falls back from the error text to the HTTP status code
                            // to "Unknown". The UI is touched only while Utils.isActivityDestroyed
                            // reports false.
                            if (error.getMessage() != null) {
                                errorString = error.getMessage();
                            } else if (error.networkResponse != null) {
                                errorString = "Status error:" + error.networkResponse.statusCode;
                            } else {
                                errorString = "Unknown";
                            }
                            Log.e(TAG, "get top new update error:" + errorString);
                            if (!Utils.isActivityDestroyed(CollectionDetailActivity.this)) {
                                loadingBar.setVisibility(View.GONE);
                                Toast.makeText(CollectionDetailActivity.this, errorString, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            // Local data
            HashMap<String, String> categorieMaMapping = CacheUtils.getCategoriesMapping(this);
            // A local collection carries a gender id, which is turned into a string key to look up
            // its category name in the CacheUtils mapping. That name and the current
            // MyApplication.sourceId then select the rows from the database.
            String categoryName = categorieMaMapping.get(String.valueOf(collection.getGenderId()));
            Log.i(TAG, "Get data locally");
            loadingBar.setVisibility(View.GONE);
            comicItemArrayList = databaseHelper.getTopByCategoryName(categoryName, MyApplication.sourceId);
            updateViews();
        }
    }

    /**
     * Creates a new adapter on every call instead of updating the old one, and attaches it
     * together with the layout manager. setHasFixedSize tells RecyclerView that item changes do
     * not alter its own size.
     */
    private void updateViews() {
        Log.i(TAG, "updateViews");
        loadingBar.setVisibility(View.GONE);
        homeTopAdapter = new HomeTopAdapter(comicItemArrayList, this, new HomeTopAdapter.OnItemClick() {
            @Override
            public void onClick(ComicItem item) {
                // Passes the title, the url and the whole serializable item to DetailsActivity.
                Intent openMain = new Intent(CollectionDetailActivity.this, DetailsActivity.class);
                openMain.putExtra("title", item.comicTitle);
                openMain.putExtra("url", item.url);
                openMain.putExtra("item", item);
                startActivity(openMain);
            }

            @Override
            public void onFBAdError(int pos) {

            }

            @Override
            public void onAdMobAdError(int pos) {

            }

            @Override
            public void onClickFavorite(ComicItem item, int pos) {
                // Toggles the favorite in both MyApplication.favoriteId and the database for the
                // current source, keyed on item.id, so the in-memory collection and the stored
                // rows stay in step.
                if (MyApplication.favoriteId.contains(item.id)) {
                    // Remove
                    MyApplication.favoriteId.remove(item.id);
                    databaseHelper.removeFavorite(MyApplication.sourceId, item.id);
                } else {
                    // Add
                    MyApplication.favoriteId.add(item.id);
                    databaseHelper.insertFavorite(MyApplication.sourceId, item);
                }
            }
        });
        homeTopAdapter.setHideBage();
        homeTopNewUpdateRecyclerView.setLayoutManager(layoutManager);
        homeTopNewUpdateRecyclerView.setHasFixedSize(true);
        homeTopNewUpdateRecyclerView.setAdapter(homeTopAdapter);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Cancels any pending collection request before teardown; the local branch has nothing to
        // cancel.
        this.networkOperator.cancelRequestByTag(TAG_REQUEST);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("dalrelia.manga.reader.CollectionDetailActivity");
        super.onStart();
    }
}
