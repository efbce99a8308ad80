/*
 * Shows the signed-in user's name and avatar, a logout action, the cache size and two preference
 * switches, and keeps the user's recent and favorite comics in step with the server. onCreateView
 * wires the views and registers a LoginStatusReceiver for the local "lg_success" broadcast. When
 * that broadcast brings a user, it requests recents and favorites through NetworkOperator. The
 * success listeners merge the server lists with local copies (CacheUtils for recents,
 * DatabaseHelper for favorites), store the merged list and push it back through syncRecentToServer
 * or syncFavoriteToServer. The 18+ switch is gated by a password kept in SharedPreferences and
 * entered through showPopUpPassword or showChangePassword.
 */
package dalrelia.manga.reader.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.digits.sdk.android.Digits;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.accountkit.AccountKit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import dalrelia.manga.reader.HomeActivity;
import dalrelia.manga.reader.LoginActivity;
import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.common.CacheUtils;
import dalrelia.manga.reader.common.StorageUtils;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.listener.HomeScrollListener;
import dalrelia.manga.reader.listener.LoginStatusListener;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.User;
import dalrelia.manga.reader.network.NetworkOperator;
import dalrelia.manga.reader.receiver.LoginStatusReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the logout button and, while logged out, for the avatar and
 * name views; onClick tells them apart by view id.
 */
public class MoreFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = MoreFragment.class.getName();
    private TextView userNameTxt;
    private ImageView userAvatar;
    private TextView logoutBtn;
    private TextView cacheSizeLbl;
    private NestedScrollView scrollContainer;
    /**
     * Mirrors the "wifi_only" preference; its saved state is applied 300 ms after the view is
     * built.
     */
    private Switch toogleUseWifiDownloadBtn;
    /**
     * Mirrors the "content18plus" preference; turning it on goes through a password dialog, while
     * turning it off writes the preference at once.
     */
    private Switch toogle18Plus;
    /**
     * The same instance must be passed to unregisterReceiver in onDestroyView, so it is kept as a
     * field rather than a local.
     */
    private LoginStatusReceiver loginStatusReceiver;
    private LoginStatusListener loginStatusListener;
    private SharedPreferences sharedPreferences;
    /**
     * The cached login, where null means logged out; it is reloaded in onResume, replaced on a
     * login broadcast, cleared on logout and read by syncRecentToServer for user_id.
     */
    private User user;
    private NetworkOperator networkOperator;
    private ClearCacheCallback clearCacheCallback;
    private DatabaseHelper databaseHelper;
    private boolean viewCreated = false;
    /**
     * Request tag passed to NetworkOperator.getRecent.
     */
    private String TAG_GET_RECENT = "GRecent";
    /**
     * Request tag passed to NetworkOperator.getFavorite.
     */
    private String TAG_GET_FAVORITE = "GFavorite";
    /**
     * Starts at -1 so the first non-zero scroll position differs from it and counts as a downward
     * move, since any scrollY above 0 is greater than -1.
     */
    private int lastScroll = -1;


    /**
     * Handles the server's recent list by merging it with the cached recents, where a server entry
     * replaces a cached one with the same story id. It then sorts the result, writes it to the
     * cache and pushes it back to the server.
     */
    private Response.Listener getRecentSuccess = new Response.Listener<JSONObject>() {
        public void onResponse(JSONObject jsonObject, String tag) {


            Log.i(TAG, "Get recent ok" + jsonObject.toString());

            // Defaults to true, so a response with no "status" key is handled as a success.
            boolean status = true;
            try {

                if (jsonObject.has("status"))
                    status = jsonObject.getBoolean("status");

                if (status) {
                    if (jsonObject.has("data")) {
                        // Expects data.list; if "list" is missing, a JSONException is thrown and
                        // caught at the end, so nothing is cached.
                        JSONArray listJson = jsonObject.getJSONObject("data").getJSONArray("list");


                        // An empty server list leaves the cache untouched and pushes nothing.
                        if (listJson.length() > 0) {

                            boolean needCached = false;
                            ArrayList<ComicItem> cachedItems = CacheUtils.getRecents(getActivity());
                            ArrayList<ComicItem> receivedIems = new ArrayList<>();

                            for (int i = 0; i < listJson.length(); i++) {
                                JSONObject itemJson = listJson.getJSONObject(i);

                                ComicItem comicItem = new ComicItem();
                                // These five keys are read with getInt and are required: a missing
                                // one throws, which abandons the whole response before anything is
                                // cached.
                                comicItem.id = itemJson.getInt("story_id");
                                comicItem.lastChapterPosition = itemJson.getInt("chapter_id");
                                comicItem.lastPagePosition = itemJson.getInt("image_index");
                                comicItem.lastRead = itemJson.getInt("last_time_read");
                                comicItem.sourceId = itemJson.getInt("source_id");

                                if (itemJson.has("story_name")) {
                                    comicItem.comicTitle = itemJson.getString("story_name");
                                } else {
                                    Log.i(TAG, "Has no story_name key");
                                    // With no title from the server, the partly filled item is
                                    // passed to the database lookup for MyApplication.sourceId,
                                    // and the item returned replaces it.
                                    comicItem = databaseHelper.getComicsInfo(MyApplication.sourceId, comicItem);
                                }

                                if (itemJson.has("story_image"))
                                    comicItem.cover = itemJson.getString("story_image");

                                if (itemJson.has("chapter_name"))
                                    comicItem.latestChapter = itemJson.getString("chapter_name");

                                receivedIems.add(comicItem);
                                needCached = true;

                            }

                            //remove duplicated stories
                            ArrayList<ComicItem> duplicatedItems = new ArrayList<>();
                            // For each received item, the first cached item with the same id is
                            // collected. These are the exact cached instances, so removeAll drops
                            // them and the server copy wins. Example: received ids {5, 7} and
                            // cached ids {7, 9} give {5, 7 from the server, 9}.
                            for (int i = 0; i < receivedIems.size(); i++) {
                                for (int j = 0; j < cachedItems.size(); j++) {
                                    if (cachedItems.get(j).id == receivedIems.get(i).id) {
                                        duplicatedItems.add(cachedItems.get(j));
                                        Log.i(TAG, "Found duplicate item with story id:" + cachedItems.get(j).id);
                                        break;
                                    }
                                }
                            }
                            // Cached entries must be removed before they are appended; otherwise a
                            // story would appear twice in the merged list.
                            cachedItems.removeAll(duplicatedItems);
                            receivedIems.addAll(cachedItems);

                            //sort by last read
                            Collections.sort(receivedIems, new Comparator<ComicItem>() {
                                @Override
                                public int compare(ComicItem o1, ComicItem o2) {
                                    // Newest read first, so trimming to 30 drops the oldest.
                                    return o1.lastRead > o2.lastRead ? -1 : o1.lastRead < o2.lastRead ? 1 : 0;
                                }
                            });


                            Log.i(TAG, "need notify:" + needCached + ",size:" + receivedIems.size());
                            // The merged list replaces the cached recents before the push, and the
                            // push may trim the list further and cache it again.
                            if (needCached && receivedIems.size() > 0)
                                CacheUtils.cacheRecent(getActivity(), receivedIems);


                            if (needCached) {
                                syncRecentToServer(receivedIems);
                            }
                        } // end listJson length > 0
                    } //end has data status true

                } else {

                    // A false status must carry error_code; if it is missing, getInt throws and
                    // the catch below ends handling.
                    int error_code = jsonObject.getInt("error_code");
                    // On error code 404, the locally cached recents are pushed to the server
                    // instead of being merged.
                    if (error_code == 404) {
                        // synchronize to server
                        syncRecentToServer(CacheUtils.getRecents(getActivity()));
                    }
                }

            } catch (Exception ex) {
                // Any parsing or lookup failure ends processing here, with only a stack trace; the
                // cache keeps whatever was written before the failure.
                ex.printStackTrace();
            }
        }
    };

    /**
     * Reports a failed recent request in the log and in a long toast.
     */
    private Response.ErrorListener getRecentError = new Response.ErrorListener() {
        public void onErrorResponse(VolleyError volleyError, String s) {
            String message;

            // Picks the most specific text available: the error's own message, then the HTTP
            // status code, then "Unknown".
            if (volleyError.getMessage() != null)
                message = volleyError.getMessage();
            else if (volleyError.networkResponse != null)
                message = "Status error:" + volleyError.networkResponse.statusCode;
            else
                message = "Unknown";


            Log.i(TAG, "get favorite error:" + message);
            Toast.makeText(getActivity(), "Get Favorite Error"+ message, Toast.LENGTH_LONG).show();
        }
    };


    /**
     * Handles the server's favorite list by merging it with the database favorites. For stories
     * present on both sides, it keeps whichever copy has the larger lastRead value. It then
     * rewrites the database, rebuilds MyApplication.favoriteId and pushes the result.
     */
    private Response.Listener getFavoriteSuccess = new Response.Listener<JSONObject>() {
        public void onResponse(JSONObject jsonObject, String tag) {


            Log.i(TAG, "GetFVOk" + jsonObject.toString());

            // Returns before touching the database or UI when the host activity is already
            // destroyed.
            if(Utils.isActivityDestroyed(getActivity()))
                return;


            boolean status = true;
            try {

                if (jsonObject.has("status"))
                    status = jsonObject.getBoolean("status");

                if (status) {
                    if (jsonObject.has("data")) {
                        JSONObject dataJson = jsonObject.getJSONObject("data");
                        JSONArray listJson = dataJson.getJSONArray("list");


                        // Trace for an empty server list: receivedIems ends up holding only the
                        // database favorites, and favoriteId is rebuilt from them. needCached
                        // stays false, so the database is not rewritten and nothing is pushed.
                        if (listJson.length() >= 0) {

                            boolean needCached = false;
                            // Database favorites for the current MyApplication.sourceId, which is
                            // the local side of the merge.
                            ArrayList<ComicItem> cachedItems = databaseHelper.getFavorite(MyApplication.sourceId);
                            ArrayList<ComicItem> receivedIems = new ArrayList<>();

                            for (int i = 0; i < listJson.length(); i++) {
                                JSONObject itemJson = listJson.getJSONObject(i);

                                ComicItem comicItem = new ComicItem();
                                comicItem.id = itemJson.getInt("story_id");
                                comicItem.sourceId = itemJson.getInt("source_id");

                                // Optional for favorites; when present, it seeds lastRead.
                                if (itemJson.has("last_time_read"))
                                    comicItem.lastRead = itemJson.getInt("last_time_read");

                                if (itemJson.has("story_name")) {
                                    comicItem.comicTitle = itemJson.getString("story_name");
                                } else {
                                    Log.i(TAG, "FAV - Has no story_name key");
                                    comicItem = databaseHelper.getComicsInfo(MyApplication.sourceId, comicItem);
                                }

                                if (itemJson.has("story_image"))
                                    comicItem.cover = itemJson.getString("story_image");

                                // Assigned after last_time_read, so when both keys are present the
                                // favorite time wins. The merge below compares this value.
                                if (itemJson.has("last_time_favorite"))
                                    comicItem.lastRead = itemJson.getLong("last_time_favorite");


                                receivedIems.add(comicItem);
                                needCached = true;

                            }


                            //sync by updated time
                            //get latest cached, and latest on server
                            //compare with eachother
                            ArrayList<ComicItem> duplicatedCacheItems = new ArrayList<>();
                            ArrayList<ComicItem> duplicatedReceiveingItems = new ArrayList<>();
                            // The copy with the smaller lastRead is dropped, and a tie keeps the
                            // database copy. Example: story 3 with a cached value of 100 and a
                            // server value of 200 keeps the server copy; with 150 on both sides,
                            // it keeps the cached copy.
                            for (int i = 0; i < receivedIems.size(); i++) {
                                for (int j = 0; j < cachedItems.size(); j++) {
                                    if (cachedItems.get(j).id == receivedIems.get(i).id) {
                                        if (cachedItems.get(j).lastRead < receivedIems.get(i).lastRead) {
                                            duplicatedCacheItems.add(cachedItems.get(j));
                                            Log.i(TAG, "FAV - Cache Found duplicate item with story id:" + cachedItems.get(j).id);
                                        } else {
                                            duplicatedReceiveingItems.add(receivedIems.get(i));
                                            Log.i(TAG, "FAV - Received Found duplicate item with story id:" + receivedIems.get(i).id);
                                        }
                                        break;
                                    }
                                }
                            }



                            // Each side loses only its outdated duplicates, so every story id
                            // appears once after the lists are joined.
                            cachedItems.removeAll(duplicatedCacheItems);
                            receivedIems.removeAll(duplicatedReceiveingItems);
                            // The merged list is written back to the database and pushed below.
                            receivedIems.addAll(cachedItems);


                            //sort by last read
                            Collections.sort(receivedIems, new Comparator<ComicItem>() {
                                @Override
                                public int compare(ComicItem o1, ComicItem o2) {
                                    // Ascending order, so the smallest lastRead comes first.
                                    return o1.lastRead > o2.lastRead ? 1 : o1.lastRead < o2.lastRead ? -1 : 0;
                                }
                            });

                            // Replaces the app-wide set of favorite ids, so other screens that
                            // read MyApplication.favoriteId see the merged result.
                            MyApplication.favoriteId = new HashSet<>();
                            for (ComicItem item : receivedIems) {
                                MyApplication.favoriteId.add(item.id);
                            }

                            Log.i(TAG, "need notify:" + needCached + ",size:" + cachedItems.size());

                            // The favorites are cleared with clearFavorite(-1) and then every
                            // merged item is inserted under MyApplication.sourceId, so the
                            // database holds exactly the list that is pushed.
                            if (needCached) {
                                //clear and insert again
                                databaseHelper.clearFavorite(-1);
                                for (int i = 0; i < receivedIems.size(); i++)
                                    databaseHelper.insertFavorite(MyApplication.sourceId, receivedIems.get(i));

                                syncFavoriteToServer(receivedIems);

                            }
                        } // end listJson length >= 0
                    } //end has data status true

                } else {


                    // A false status without error_code throws here and is caught below.
                    int error_code = jsonObject.getInt("error_code");
                    // On error code 404, the database favorites are pushed as they are.
                    if (error_code == 404) {

                        // synchronize to server
                        syncFavoriteToServer(databaseHelper.getFavorite(MyApplication.sourceId));
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Reports a failed favorite request in the log and in a long toast, using the same fallback
     * order for the message.
     */
    private Response.ErrorListener getFavoriteError = new Response.ErrorListener() {
        public void onErrorResponse(VolleyError volleyError, String s) {
            String message;

            if (volleyError.getMessage() != null)
                message = volleyError.getMessage();
            else if (volleyError.networkResponse != null)
                message = "Status error:" + volleyError.networkResponse.statusCode;
            else
                message = "Unknown";

            Log.i(TAG, "get favorite error:" + message);

            Toast.makeText(getActivity(), "Get favorite error "+ message, Toast.LENGTH_LONG).show();
        }
    };


    /**
     * Binds the views, loads the saved preferences and user, creates the listeners and registers
     * them. sharedPreferences and networkOperator must be set before the listeners that use them
     * can fire.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's root parameters are not resolved against the
        // container, and the fragment manager attaches the returned view itself.
        final View parent = inflater.inflate(R.layout.more_fragment_layout, null);

        sharedPreferences = MyApplication.getInstance().getSharedPreferences();

        Log.e("language", getResources().getConfiguration().locale.getLanguage());

        // Read before initLoggedInViews so the first render shows the correct logged-in or
        // logged-out state.
        user = CacheUtils.getUserLogin(getActivity());
        userNameTxt = (TextView) parent.findViewById(R.id.userNameTxt);
        userAvatar = (ImageView) parent.findViewById(R.id.userAvatar);
        logoutBtn = (TextView) parent.findViewById(R.id.logoutBtn);
        cacheSizeLbl = (TextView) parent.findViewById(R.id.cacheSizeLbl);
        toogleUseWifiDownloadBtn = (Switch) parent.findViewById(R.id.toogleUseWifiDownloadBtn);
        toogle18Plus = (Switch) parent.findViewById(R.id.toogle18Plus);

        scrollContainer = (NestedScrollView) parent.findViewById(R.id.scrollContainer);


        // Writes the preference synchronously with commit on every change, including the delayed
        // restore below.
        toogleUseWifiDownloadBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(TAG, "wifi only:" + isChecked);
                sharedPreferences.edit().putBoolean("wifi_only", isChecked).commit();
            }
        });

        // Switching on only opens the password dialog when the user pressed the switch, so
        // programmatic setChecked(true) calls make no change here. The dialog is in first-time
        // mode when no password is stored. Switching off always writes false and broadcasts
        // "F5Cate", but calls HomeActivity.switch18Plus only for a user press.
        toogle18Plus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(TAG, "wifi only:" + isChecked);

                if(isChecked) {

                    if(buttonView.isPressed())
                        showPopUpPassword(sharedPreferences.getString("content18pluspassword", "").equals(""));

                }else{

                    sharedPreferences.edit().putBoolean("content18plus", isChecked).commit();

                    Intent updateLeftMenu = new Intent("F5Cate");
                    getActivity().sendBroadcast(updateLeftMenu);

                    if(buttonView.isPressed())
                        ((HomeActivity)getActivity()).switch18Plus(false,MyApplication.sourceId);

                }

            }
        });

        // Both values are read now and applied after 300 ms. Those setChecked calls are
        // programmatic, so isPressed is false and the password dialog does not open.
        final boolean downloadViaWifiOnly = sharedPreferences.getBoolean("wifi_only", false);
        final boolean enable18Content = sharedPreferences.getBoolean("content18plus", false);

        toogleUseWifiDownloadBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                toogleUseWifiDownloadBtn.setChecked(downloadViaWifiOnly);
            }
        }, 300);

        toogle18Plus.postDelayed(new Runnable() {
            @Override
            public void run() {
                toogle18Plus.setChecked(enable18Content);
            }
        }, 300);

        // Obtains the shared NetworkOperator and initialises it with the activity; the login
        // listener below sends requests through it.
        networkOperator = NetworkOperator.getInstance().init(getActivity(), "");
        databaseHelper = DatabaseHelper.getInstance(getActivity());

        initLoggedInViews();

        logoutBtn.setOnClickListener(this);
        // Ignores a null user; otherwise it stores the user and asks the server for recents and
        // favorites, whose listeners above do the merging.
        loginStatusListener = new LoginStatusListener() {
            @Override
            public void onLoginStatusChange(User loggedInUser) {
                Log.i(TAG, "onLoginStatusChange");
                if (loggedInUser != null) {
                    user = loggedInUser;


                    ArrayList<ComicItem> recentList = CacheUtils.getRecents(getActivity());
                    if (recentList.size() == 0) {
                        networkOperator.getRecent(TAG_GET_RECENT, loggedInUser.userId, getRecentSuccess, getRecentError, "");
                    } else {
                        networkOperator.getRecent(TAG_GET_RECENT, loggedInUser.userId, getRecentSuccess, getRecentError, "");
                    }

                    networkOperator.getFavorite(TAG_GET_FAVORITE, loggedInUser.userId, getFavoriteSuccess, getFavoriteError, "");
                }
            }
        };

        // Handed to HomeActivity so the cache-size label can be recomputed after the cache is
        // cleared.
        clearCacheCallback = new ClearCacheCallback() {
            @Override
            public void onClearCache() {
                cacheSizeLbl.setText(StorageUtils.getCacheSizeInString(getActivity()));
            }
        };

        ((HomeActivity) getActivity()).setClearCacheCallback(clearCacheCallback);


        loginStatusReceiver = new LoginStatusReceiver(loginStatusListener);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lg_success");
        // Registered with LocalBroadcastManager, so only "lg_success" intents sent through the
        // same local manager reach it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginStatusReceiver, intentFilter);


        cacheSizeLbl.setText(StorageUtils.getCacheSizeInString(getActivity()));

        // Tells the home screen the scroll direction: true when the position grew. Example: with
        // lastScroll at -1, scrolling to 40 reports true, then scrolling to 25 reports false. A
        // position of 0 is skipped and does not update lastScroll.
        scrollContainer.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                int scrollY = scrollContainer.getScrollY();

                if (getHomeScrollListener() == null || scrollY == 0)
                    return;

                if (lastScroll != scrollY) {
                    getHomeScrollListener().onScrollToDirection(scrollY > lastScroll);
                    Log.d(TAG, "ScrollY:" + scrollY + ", lastScroll:" + lastScroll);
                    lastScroll = scrollY;
                }
            }
        });

        return parent;
    }


    /**
     * Opens a dialog that replaces the 18+ password. Old, new and confirm must all be non-empty,
     * the old password must match the stored one, and new must equal confirm. When the checks
     * pass, it enables 18+, stores the new password, broadcasts "F5Cate" and calls
     * switch18Plus(true).
     */
    public void showChangePassword() {

        Log.i(TAG, "showPopupUpdate");

        final Dialog passwordDialog = new Dialog(getActivity());
        // Only the dialog's own buttons or the back key can close it.
        passwordDialog.setCanceledOnTouchOutside(false);
        // Every way out of the dialog resets the switch to the stored preference, so the switch
        // never stays on unless content18plus was saved as true.
        passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                toogle18Plus.setChecked(sharedPreferences.getBoolean("content18plus",false));
            }
        });

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.changepass_dialog_layout, null);

        TextView okBtn = (TextView) view.findViewById(R.id.okBtn);
        TextView cancel = (TextView) view.findViewById(R.id.cancelBtn);
        final EditText editOldPassword = (EditText) view.findViewById(R.id.editOldPassword);
        final EditText editNewPassword = (EditText) view.findViewById(R.id.editNewPassword);
        final EditText editConfirmPassword = (EditText) view.findViewById(R.id.editConfirmPassword);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The && chain stops at the first empty field, so only that field shows an error.
                // On that path, unchecking the switch runs its listener, which writes
                // content18plus false and broadcasts, while the dialog stays open.
                if(validatePassword(editOldPassword) && validatePassword(editNewPassword) && validatePassword(editConfirmPassword)) {

                    // A wrong old password leaves the dialog open with an error on that field.
                    if(!checkPassword(editOldPassword.getText().toString())) {
                        editOldPassword.requestFocus();
                        editOldPassword.setError(getActivity().getString(R.string.wrongPassword));
                    }
                    else if(!editNewPassword.getText().toString().equals(editConfirmPassword.getText().toString())) {
                        editConfirmPassword.setError(getActivity().getString(R.string.wrongConfirmPassword));
                    }
                    else {

                        // Saved before dismiss, so the dismiss listener reads true and keeps the
                        // switch checked.
                        sharedPreferences.edit().putBoolean("content18plus", true).commit();
                        sharedPreferences.edit().putString("content18pluspassword", editNewPassword.getText().toString()).commit();

                        Intent updateLeftMenu = new Intent("F5Cate");
                        getActivity().sendBroadcast(updateLeftMenu);

                        passwordDialog.dismiss();
                        ((HomeActivity)getActivity()).switch18Plus(true, MyApplication.sourceId);
                    }
                }else{
                    toogle18Plus.setChecked(false);
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking programmatically fires the switch listener, which also writes false
                // and broadcasts; the lines below repeat that explicitly.
                toogle18Plus.setChecked(false);
                sharedPreferences.edit().putBoolean("content18plus", false).commit();

                Intent updateLeftMenu = new Intent("F5Cate");
                getActivity().sendBroadcast(updateLeftMenu);

                passwordDialog.dismiss();
            }
        });


        // requestFeature must come before setContentView; Android throws if it is called after
        // content has been added.
        passwordDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        passwordDialog.setContentView(view);
        passwordDialog.setCancelable(true);
        // A transparent window background lets the layout's own background define the dialog's
        // shape.
        passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        passwordDialog.show();
    }

    /**
     * Returns false and shows the passwordEmpty error for an empty field; any non-empty text
     * passes, including spaces.
     */
    private boolean validatePassword(EditText editText) {
        if(editText.getText().toString().isEmpty()) {
            editText.setError(getActivity().getString(R.string.passwordEmpty));
            return false;
        }
        return true;
    }



    /**
     * Asks for the 18+ password. In first-time mode, the title changes, the change-password link
     * is hidden, and OK saves the typed text as the new password. Otherwise OK enables 18+ only
     * when the text matches the stored password.
     */
    public void showPopUpPassword(final boolean firstTime) {

        Log.i(TAG, "showPopupUpdate");

        final Dialog passwordDialog = new Dialog(getActivity());
        passwordDialog.setCanceledOnTouchOutside(false);
        passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                toogle18Plus.setChecked(sharedPreferences.getBoolean("content18plus",false));
            }
        });

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.filter_dialog_layout, null);

        TextView title = (TextView) view.findViewById(R.id.updateTitle);
        TextView okBtn = (TextView) view.findViewById(R.id.okBtn);
        TextView cancel = (TextView) view.findViewById(R.id.cancelBtn);
        TextView textChangePassword = (TextView) view.findViewById(R.id.textChangePassword);
        final EditText editPassword = (EditText) view.findViewById(R.id.editPassword);

        if(firstTime) {
            title.setText(getActivity().getString(R.string.set18Mode));
            textChangePassword.setVisibility(View.GONE);
        }

        // The change-password dialog is shown before this one is dismissed. This dialog's dismiss
        // listener then resets the switch to the stored preference.
        textChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangePassword();
                passwordDialog.dismiss();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty input only shows an error; the dialog stays open.
                if(!editPassword.getText().toString().isEmpty()) {

                    if (!firstTime) {

                        if (checkPassword(editPassword.getText().toString())){

                            sharedPreferences.edit().putBoolean("content18plus", true).commit();

                            Intent updateLeftMenu = new Intent("F5Cate");
                            getActivity().sendBroadcast(updateLeftMenu);

                            passwordDialog.dismiss();
                            ((HomeActivity)getActivity()).switch18Plus(true, MyApplication.sourceId);
                        }else{
                            // A wrong password unchecks the switch, whose listener writes false
                            // and broadcasts, and leaves the dialog open for another try.
                            toogle18Plus.setChecked(false);
                            editPassword.setError(getActivity().getString(R.string.wrongPassword));
                        }
                    }else{

                        // First-time path: enables 18+ and stores the typed text as the password
                        // in two separate commits.
                        sharedPreferences.edit().putBoolean("content18plus", true).commit();

                        sharedPreferences.edit().putString("content18pluspassword", editPassword.getText().toString()).commit();

                        Intent updateLeftMenu = new Intent("F5Cate");
                        getActivity().sendBroadcast(updateLeftMenu);

                        passwordDialog.dismiss();
                    }
                }else{
                    editPassword.setError(getActivity().getString(R.string.passwordEmpty));
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking the switch runs its listener; the explicit write and broadcast that
                // follow also turn 18+ off.
                toogle18Plus.setChecked(false);
                sharedPreferences.edit().putBoolean("content18plus", false).commit();

                Intent updateLeftMenu = new Intent("F5Cate");
                getActivity().sendBroadcast(updateLeftMenu);
                
                passwordDialog.dismiss();
            }
        });


        passwordDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        passwordDialog.setContentView(view);
        passwordDialog.setCancelable(true);
        passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        passwordDialog.show();
    }

    /**
     * Exact, case-sensitive comparison with the stored "content18pluspassword" value.
     */
    public boolean checkPassword(String password) {

        return password.equals(sharedPreferences.getString("content18pluspassword", ""));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
    }

    /**
     * Unregisters the login receiver. Any exception, such as one from a missing activity, is
     * printed so that super.onDestroyView still runs.
     */
    @Override
    public void onDestroyView() {

        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginStatusReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroyView();
    }

    /**
     * Casts the host to HomeActivity, which throws ClassCastException under any other host. The
     * scroll handler checks the result for null.
     */
    public HomeScrollListener getHomeScrollListener() {
        return ((HomeActivity) getActivity()).getHomeScrollListener();
    }


    /**
     * Builds a payload with user_id, the "acctk" access token and a data array of recents, then
     * pushes it under the "recentTag" tag; the reply is only logged. The list passed in is trimmed
     * in place, so callers see the shortened list.
     */
    private void syncRecentToServer(ArrayList<ComicItem> recentList) {

        JSONObject jsonObject = new JSONObject();

        try {
            // Reads the user field, which must be non-null; otherwise this throws, and the
            // JSONException catch below does not handle it.
            jsonObject.put("user_id", user.userId);
            jsonObject.put("access_token", MyApplication.getInstance().getSharedPreferences().getString("acctk", ""));

            JSONArray comicsArr = new JSONArray();

            //only 30 items
            int size = recentList.size();

            boolean needUpdateCache = false;
            // Trims from the end of the list down to 30 entries: the caller sorts newest first, so
            // the oldest reads are removed.
            if (size > 30) {
                needUpdateCache = true;
                // Example: 33 entries lose their last 3, leaving 30.
                do {
                    recentList.remove(recentList.size() - 1);

                } while (recentList.size() > 30);
            }

            for (int i = 0; i < recentList.size(); i++) {
                JSONObject comicJson = new JSONObject();

                comicJson.put("story_id", recentList.get(i).id);
                comicJson.put("story_name", recentList.get(i).comicTitle);
                comicJson.put("story_image", recentList.get(i).cover);
                comicJson.put("chapter_name", recentList.get(i).latestChapter);
                comicJson.put("chapter_id", recentList.get(i).lastChapterPosition);
                comicJson.put("source_id", recentList.get(i).sourceId);
                comicJson.put("image_index", recentList.get(i).lastPagePosition);
                // The timestamp is sent as a string, while the other numeric fields go as numbers.
                comicJson.put("last_time_read", String.valueOf(recentList.get(i).lastRead)); //timestamp

                comicsArr.put(comicJson);
            }


            jsonObject.put("data", comicsArr);

            String jsonPushString = jsonObject.toString();

            // The cache is rewritten only when trimming changed the list; an untrimmed list is
            // left as the caller cached it.
            if(needUpdateCache)
                CacheUtils.cacheRecent(getActivity(), recentList);

            Log.i(TAG, "Push data:" + comicsArr.toString());

            networkOperator.pushRecent("recentTag", jsonPushString, new Response.Listener<JSONObject>() {
                public void onResponse(JSONObject jsonObject, String s) {
                    Log.i(TAG, "Send recent ok" + jsonObject.toString());
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError volleyError, String s) {
                    String message;
                    if (volleyError.getMessage() != null)
                        message = volleyError.getMessage();
                    else if (volleyError.networkResponse != null)
                        message = "Status error:" + volleyError.networkResponse.statusCode;
                    else
                        message = "Unknown";

                    Log.i(TAG, "send recent error:" + message);
                }
            }, "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Pushes the given favorites under the "favoriteTag" tag, using the user from
     * MyApplication.syncUser rather than the field. Nothing is sent when that user is null, and
     * unlike recents there is no size cap.
     */
    private void syncFavoriteToServer(ArrayList<ComicItem> favoriteList) {

        User user = MyApplication.syncUser();
        if (user != null) {

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("user_id", user.userId);
                jsonObject.put("access_token", MyApplication.getInstance().getSharedPreferences().getString("acctk", ""));

                JSONArray comicsArr = new JSONArray();

                for (int i = 0; i < favoriteList.size(); i++) {
                    JSONObject comicJson = new JSONObject();

                    comicJson.put("story_id", favoriteList.get(i).id);
                    comicJson.put("story_name", favoriteList.get(i).comicTitle);
                    comicJson.put("story_image", favoriteList.get(i).cover);
                    comicJson.put("source_id", favoriteList.get(i).sourceId);
                    // A lastRead of 0 is replaced by the current time in seconds. Example:
                    // 12,345,000 ms divided by 1000 gives 12,345.
                    comicJson.put("last_time_favorite", favoriteList.get(i).lastRead == 0 ?
                            (System.currentTimeMillis() / 1000) : favoriteList.get(i).lastRead);

                    comicsArr.put(comicJson);
                }

                jsonObject.put("data", comicsArr);

                String jsonPushString = jsonObject.toString();

                Log.i(TAG, comicsArr.toString());

                networkOperator.pushFavorite("favoriteTag", jsonPushString, new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject jsonObject, String s) {
                        Log.i(TAG, "Send favorite ok" + jsonObject.toString());
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError volleyError, String s) {
                        String message;
                        if (volleyError.getMessage() != null)
                            message = volleyError.getMessage();
                        else if (volleyError.networkResponse != null)
                            message = "Status error:" + volleyError.networkResponse.statusCode;
                        else
                            message = "Unknown";

                        Log.i(TAG, "Send favorite error:" + message);
                    }
                }, "");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only logs, then returns the framework's value unchanged.
     */
    @Override
    public boolean getUserVisibleHint() {
        Log.i(TAG, "getUser visible hint");
        return super.getUserVisibleHint();
    }

    /**
     * Implemented in onCreateView and given to HomeActivity through setClearCacheCallback;
     * onClearCache refreshes the cache-size label.
     */
    public interface ClearCacheCallback {
        void onClearCache();
    }

    /**
     * Handles the logout button by asking for confirmation, and handles the avatar and name views
     * by opening login only while no user is cached.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.logoutBtn) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.notice_logout);
            // Confirming clears the cached user and signs out of the Facebook token, AccountKit
            // and Digits, then re-renders the logged-out state. Cached recents and favorites are
            // left in place.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    CacheUtils.clearUser(getActivity());
                    user = null;

                    AccessToken.setCurrentAccessToken(null);
                    FacebookSdk.clearLoggingBehaviors();

                    AccountKit.logOut();
                    Digits.logout();

                    initLoggedInViews();
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();

        } else if (v.getId() == R.id.userAvatar
                || v.getId() == R.id.userNameTxt) {

            // The avatar listener is not removed after login, so this check keeps a logged-in tap
            // from opening LoginActivity.
            if (user == null) {
                Intent login = new Intent(getActivity(), LoginActivity.class);
                startActivity(login);
            }
        }
    }

    /**
     * Re-reads the cached user so that a login finished in LoginActivity shows up when the user
     * returns.
     */
    @Override
    public void onResume() {
        user = CacheUtils.getUserLogin(getActivity());
        initLoggedInViews();
        super.onResume();
    }

    /**
     * Switches the header between logged-in and logged-out states. When the user has no picture
     * URL, the avatar keeps its current image.
     */
    private void initLoggedInViews() {
        if (user != null) {
            userNameTxt.setText(user.getName());
            if (!TextUtils.isEmpty(user.getPicture()))
                Glide.with(getActivity()).load(user.getPicture()).into(userAvatar);

            // While logged in, the name text is not clickable; the logged-out branch restores the
            // listeners.
            userNameTxt.setOnClickListener(null);
            logoutBtn.setVisibility(View.VISIBLE);
        } else {
            userNameTxt.setText(R.string.login);
            userNameTxt.setOnClickListener(this);
            userAvatar.setOnClickListener(this);
            userAvatar.setImageResource(R.mipmap.ic_launcher_round);
            logoutBtn.setVisibility(View.GONE);
        }
    }
}
