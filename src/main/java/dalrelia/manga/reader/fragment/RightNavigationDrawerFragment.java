/*
 * Runs a drawer on the END edge that lists categories and statuses for the current source and
 * turns the user's ticks into an SQL condition. Checkbox changes update three shared selections
 * (checkedIds, statusCategories, statusCheckedList), rebuild a string of " AND ..." clauses and
 * pass it with the checked ids to RightFilterListener. The list is rebuilt from the database when
 * the view is created, when an "F5Cate" broadcast arrives and when HomeActivity reports a new
 * category. The host must call setUp after the activity holds the fragment's container view; the
 * drawer methods rely on the DrawerLayout that setUp stores.
 */
package dalrelia.manga.reader.fragment;

import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import dalrelia.manga.reader.HomeActivity;
import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.adapter.RightMenuAdapter;
import dalrelia.manga.reader.common.CacheUtils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.listener.OnDrawerOpenListener;
import dalrelia.manga.reader.listener.ReloadNewCategoryListener;
import dalrelia.manga.reader.listener.RightFilterListener;
import dalrelia.manga.reader.model.Category;
import dalrelia.manga.reader.receiver.RefreshListCateReceiver;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class RightNavigationDrawerFragment extends Fragment {

    private String TAG = "RightNaviDrawerFrg";
    private DatabaseHelper databaseHelper;
    /**
     * Holds the last state reported by the list's scroll listener. Its default of 0 equals
     * RecyclerView.SCROLL_STATE_IDLE, so checkbox changes are handled before any scrolling has
     * happened.
     */
    private int scrollState;
    private boolean enable18Content;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private RecyclerView recyclerView;
    private RefreshListCateReceiver refreshListCateReceiver;
    ArrayList<Integer> removeIndex;
    private RightMenuAdapter rightMenuAdapter;
    /**
     * Replaced on each setAdapterList call. Status rows sit in this list with id -1 next to the
     * real categories.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    /**
     * Holds the selected status rows. Checking a new status empties this list first, so it never
     * holds more than one entry.
     */
    private ArrayList<Category> statusCategories = new ArrayList<>();
    /**
     * Holds the ids of every checked row. All status rows share id -1, so one entry of -1 covers
     * any checked status.
     */
    private HashSet<Integer> checkedIds = new HashSet<>();
    /**
     * Holds the names of the checked status rows. The adapter uses it to mark them, because their
     * shared id cannot tell them apart.
     */
    private HashSet<String> statusCheckedList = new HashSet<>();
    private OnDrawerOpenListener onDrawerOpenListener;
    private RefreshListCateReceiver.RefreshCateCallback refreshCateCallback;
    private RightFilterListener rightFilterListener;
    private LinearLayout statusGroupLayout;
    private int MY_PERMISSIONS_REQUEST_WRITE_SDCARD = 11;
    private TextView clearFilterBtn;
    private ReloadNewCategoryListener reloadNewCategoryListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View mParent = inflater.inflate(R.layout.fragment_right_natigation, container, false);
        recyclerView = (RecyclerView) mParent.findViewById(R.id.expandedLeftMenu);
        statusGroupLayout = (LinearLayout) mParent.findViewById(R.id.statusGroupLayout);
        clearFilterBtn = (TextView) mParent.findViewById(R.id.clearFilterBtn);
        databaseHelper = DatabaseHelper.getInstance(getActivity());
        // Runs after the findViewById calls because setAdapterList uses recyclerView and
        // clearFilterBtn.
        setAdapterList();
        initValues();

        refreshCateCallback = new RefreshListCateReceiver.RefreshCateCallback() {
            @Override
            public void onRefreshList() {
                setAdapterList();
            }
        };
        // The receiver is registered with the activity on each view creation and unregistered in
        // onDestroyView, which keeps the two calls paired.
        refreshListCateReceiver = new RefreshListCateReceiver(refreshCateCallback);
        IntentFilter intentFilter = new IntentFilter("F5Cate");
        getActivity().registerReceiver(refreshListCateReceiver, intentFilter);

        reloadNewCategoryListener = new ReloadNewCategoryListener() {
            @Override
            public void onReloadNewCategory(int sourceId) {
                setAdapterList();
            }
        };
        ((HomeActivity) getActivity()).setReloadNewCategoryListener(reloadNewCategoryListener);

        return mParent;
    }

    private void initValues() {
        // Example: with "content18plus" unset and "content18plusmanual" true, the value becomes
        // true. A stored "content18plus" of false stays false whatever the server flag says.
        enable18Content = MyApplication.getInstance().getSharedPreferences().getBoolean("content18plus", false);
        boolean enable18PlusContentFromServer = MyApplication.getInstance().getSharedPreferences().getBoolean("content18plusmanual", false);
        if (enable18PlusContentFromServer && !MyApplication.getInstance().getSharedPreferences().contains("content18plus")) {
            enable18Content = true;
        }
    }

    public void setAdapterList() {
        // Loads the categories for MyApplication.sourceId, using the status list cached for that
        // same source.
        categories = databaseHelper.getCategories(CacheUtils.getListStatus(getActivity(), MyApplication.sourceId), MyApplication.sourceId);
        rightMenuAdapter = new RightMenuAdapter(getActivity(), categories, new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changes that arrive while the list is dragging or settling are dropped. They
                // alter no selection and send no filter.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    String categoriesNameFilter = "";
                    Category category = (Category) buttonView.getTag();
                    if (!isChecked) {
                        // Unchecking a status row removes the entry whose name matches ignoring
                        // case. If none matches, statusCategories is left as it is.
                        if (category.id == -1) {

                            boolean exist = false;
                            int index = 0;
                            for (int i = 0; i < statusCategories.size(); i++) {
                                if (statusCategories.get(i).name.equalsIgnoreCase(category.name)) {
                                    exist = true;
                                    index = i;
                                    break;
                                }
                            }
                            if (exist) {
                                statusCategories.remove(index);
                            }
                        }
                        statusCheckedList.remove(category.name);
                        // Unchecking any status row removes -1 from checkedIds, since every status
                        // row uses that id.
                        if (checkedIds.contains(category.id)) {
                            checkedIds.remove(category.id);
                        }
                    } else {
                        checkedIds.add(category.id);
                        if (category.id == -1) {
                            boolean exist = false;
                            for (int i = 0; i < statusCategories.size(); i++) {
                                if (statusCategories.get(i).name.equalsIgnoreCase(category.name)) {
                                    exist = true;
                                    break;
                                }
                            }

                            if (!exist) {
                                // Only one status may be active. Picking a second one clears the
                                // old selection, marks the new name and redraws; the new status is
                                // then stored and the filter sent below.
                                if (statusCategories.size() > 0) {  // only choose 1 item for (Completed/OnGoing)
                                    statusCategories.clear();
                                    statusCheckedList.clear();
                                    statusCheckedList.add(category.name);
                                    rightMenuAdapter.updateCheckedIdsWithoutNotify(checkedIds, statusCheckedList);
                                    rightMenuAdapter.notifyDataSetChanged();
                                }
                                statusCategories.add(category);
                            }
                            // This runs even when the status was already stored; the HashSet
                            // ignores the duplicate name.
                            statusCheckedList.add(category.name);
                        }
                    }
                    // Without a listener, no filter is built, the clear button keeps its
                    // visibility and the adapter's checked sets are not refreshed.
                    if (rightFilterListener != null) {
                        String[] statusArr = getResources().getStringArray(R.array.status_arr);
                        int statusIndex;
                        // Each selected status becomes its position in R.array.status_arr, matched
                        // exactly with case. A name with no match yields 0; a name at position 2
                        // appends " AND  status =2".
                        for (int i = 0; i < statusCategories.size(); i++) {
                            statusIndex = 0;
                            for (int j = 0; j < statusArr.length; j++) {
                                if (statusCategories.get(i).name.equals(statusArr[j])) {
                                    statusIndex = j;
                                    break;
                                }
                            }
                            categoriesNameFilter += " AND  status =" + statusIndex;
                        }
                        // Checked real categories are added in list order, and only the first
                        // opens a bracket. Ticking "A" then "B" gives " AND ( category like '%A%'
                        // AND category like '%B%'" before the closing bracket; sqlEscapeString
                        // wraps each pattern in single quotes and doubles any quote inside the
                        // name.
                        int index = 0;
                        for (int i = 0; i < categories.size(); i++) {
                            if (checkedIds.contains(categories.get(i).id) && categories.get(i).id != -1) {
                                if (index == 0) {
                                    categoriesNameFilter += " AND ( category like " + DatabaseUtils.sqlEscapeString("%" + categories.get(i).name + "%");
                                } else {
                                    categoriesNameFilter += " AND category like " + DatabaseUtils.sqlEscapeString("%" + categories.get(i).name + "%");
                                }
                                index++;
                            }
                        }
                        // Status clauses contain no "(", so the bracket is closed exactly when a
                        // category clause opened it.
                        if (categoriesNameFilter.contains("(")) {
                            categoriesNameFilter = categoriesNameFilter + " ) ";
                        }
                        Log.e(TAG, "categoriesNameFilter = " + categoriesNameFilter);
                        // Passes the live checkedIds set itself, so later ticks change the set the
                        // listener received.
                        rightFilterListener.onSelectionChanged(checkedIds, categoriesNameFilter);
                        if (checkedIds.size() > 0) {
                            clearFilterBtn.setVisibility(View.VISIBLE);
                        } else {
                            clearFilterBtn.setVisibility(View.GONE);
                        }
                        // The ticked box already shows its new state, so the adapter's sets are
                        // updated without a redraw.
                        rightMenuAdapter.updateCheckedIdsWithoutNotify(checkedIds, statusCheckedList);
                    }
                }
            }
        });
        // Set again on each reload, replacing the earlier click listener.
        clearFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listeners are told first, then local state is reset.
                v.setVisibility(View.GONE);
                if (rightFilterListener != null) {
                    rightFilterListener.onSelectionChanged(new HashSet<Integer>(), "");
                }
                // A new set is assigned instead of clearing the old one, so the set handed to the
                // listener on an earlier tick keeps its contents. The adapter refresh is posted to
                // run after the click has been handled.
                checkedIds = new HashSet<>();
                statusCheckedList.clear();
                statusCategories.clear();
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        rightMenuAdapter.updateCheckedIds(checkedIds, new HashSet<String>());
                    }
                });
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.i(TAG, "State:" + newState);
                // Stores the state read by the checkbox handler to decide whether a change counts.
                scrollState = newState;
            }
        });
        recyclerView.setAdapter(rightMenuAdapter);

    }

    @Override
    public void onDestroyView() {
        try {
            // unregisterReceiver throws if the receiver is not registered; the exception is only
            // printed so that super.onDestroyView still runs.
            getActivity().unregisterReceiver(refreshListCateReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroyView();
    }

    private void createStatusSelectionViews(HashSet<String> listStatus) {
        // With a null or empty set, nothing is added and only an error is logged.
        if (listStatus == null || listStatus.size() == 0) {

            Log.e(TAG, "List status is empty or NULL");
            return;
        }
        RadioGroup group = new RadioGroup(getActivity());
        group.setOrientation(RadioGroup.HORIZONTAL);
        // One radio button is made per status, in HashSet iteration order, which has no fixed
        // order. Each call adds another group to statusGroupLayout.
        for (String status : listStatus) {
            RadioButton btn = new RadioButton(getActivity());
            btn.setText(status);
            group.addView(btn);
        }
        statusGroupLayout.addView(group);
    }

    public void setRightFilterListener(RightFilterListener rightFilterListener) {
        this.rightFilterListener = rightFilterListener;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // The container is looked up in the activity, so the fragment's view must already be
        // attached there. isDrawerOpen and closeDrawer later use this view.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // Before Honeycomb, opening or closing the drawer rebuilds the options menu. On later
        // versions, opening notifies onDrawerOpenListener instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    if (!isAdded()) {
                        return;
                    }

                    getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }
            };
            // Posted so that syncState runs after the drawer layout has restored its open or
            // closed state.
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    mDrawerToggle.syncState();
                }
            });
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        } else {
            mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    if (!isAdded()) {
                        return;
                    }

                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // The listener is called before the isAdded check, so it runs even while the
                    // fragment is detached.
                    if (onDrawerOpenListener != null) {
                        onDrawerOpenListener.onDrawerOpen();
                    }
                    if (!isAdded()) {
                        return;
                    }
                }
            };

            // Defer code dependent on restoration of previous instance state.
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    mDrawerToggle.syncState();
                }
            });
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener onDrawerOpenListener) {
        this.onDrawerOpenListener = onDrawerOpenListener;
    }

    private void getDataFromServer() {

    }

    /**
     * Flips the END-edge drawer between open and closed. Before setUp it does nothing.
     */
    public void toogleDrawer() {
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {

                mDrawerLayout.closeDrawer(GravityCompat.END);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.END);
            }
        }
    }

    public void closeLeftNavigation() {
        if (mDrawerLayout == null) {
            Log.w(TAG, "mDrawerLayout is NULL");
            return;
        }
        // Closes only when the END drawer is open; on the null path it just logs a warning.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout.closeDrawer(GravityCompat.END);
        }
    }

    public boolean isDrawerOpen() {
        // Checks the drawer holding the container view rather than an edge gravity. Returns false
        // before setUp.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        // Has no null check, so calling this before setUp throws NullPointerException.
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }
}
