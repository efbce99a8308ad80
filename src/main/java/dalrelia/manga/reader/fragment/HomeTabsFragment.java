/*
 * Builds the home screen's three-tab pager and, once the view exists, fetches promoted apps from
 * the network to show one of them in a start dialog. A successful response, or a built-in JSON
 * literal when the request fails, goes through processAdsResponse, which turns it into a list
 * sorted by order and hands it to showPromoteDialog. The dialog code decides which ad and which
 * style to show from values kept in the "Comic" SharedPreferences and from cached ad ids, then
 * writes the new state back after every cancel, accept or skip. Two other paths fill the Top Read
 * and Top New tabs: a Jsoup scrape run in an AsyncTask, and a WebView bridge whose injected script
 * returns a JSON list to parseHomeListJson.
 */
package dalrelia.manga.reader.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalravel.StartContants;
import com.dalravel.StartDialogUtils;
import com.dalravel.callback.StartStyleCallback;
import com.dalravel.model.PromoteItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import dalrelia.manga.reader.HomeActivity;
import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.adapter.HomeTabsFragmentPagerAdapter;
import dalrelia.manga.reader.common.CacheUtils;
import dalrelia.manga.reader.common.Constants;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.listener.ActiveFilterListener;
import dalrelia.manga.reader.listener.AllComicsTabActiveListener;
import dalrelia.manga.reader.listener.HomeScrollListener;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.Home;
import dalrelia.manga.reader.network.NetworkOperator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Fragment hosting the home tabs; it must be attached to a HomeActivity, because onCreateView and
 * the tab listener cast getActivity() to that class.
 */
public class HomeTabsFragment extends Fragment {
    private NetworkOperator networkOperator;
    private HomeTabsFragmentPagerAdapter homeTabsFragmentPagerAdapter;
    private HomeScrollListener homeScrollListener;
    private ActiveFilterListener activeFilterListener;
    private AllComicsTabActiveListener allComicsTabActiveListener;


    private ViewPager homeTabsPager;

    /**
     * Base site addresses kept as fields; the scraper itself takes its URL from the AsyncTask
     * parameters instead.
     */
    private String host = "http://truyentranhtuan.com/";
    private String hostBlogTruyen = "http://blogtruyen.com/";
    private String TAG = HomeTopAllFragment.class.getName();

    //Keep instance for AsyncTask
    private LoadAsyncTask loadAsyncTask;
    /**
     * Opened in onCreateView and read and written by showPromoteDialog and saveAdsState, so those
     * must not run before the view is created.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Static, so the chosen dialog style outlives this fragment instance and is reused when
     * neither saved preference picks a new one; it starts at 0.
     */
    private static int style = 0;

    /**
     * Mirrors "pref_nsas"; -1 means no style is forced for the next dialog. onSkip sets it so a
     * skipped ad comes back in the same style.
     */
    private int willShowStyle = -1;
    /**
     * Mirrors "pref_lsas"; -1 means no previous style is known. onCancel stores the style just
     * shown, and onAccept resets it.
     */
    private int lastShowStyleId = -1;
    /**
     * Mirrors "pref_lsaid"; empty or "NA" means no skipped ad is pending, and any other value is
     * the id of a skipped ad to show again.
     */
    private String lastShowAdId;

    /**
     * Ids of ads already cancelled or accepted; showPromoteDialog reloads it from CacheUtils each
     * time, so this initial list is soon replaced.
     */
    private ArrayList<String> showedAdIds = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");
        View tabLayout = inflater.inflate(R.layout.home_tabs_layout, null);

        //Prepare load data
        sharedPreferences = getActivity().getSharedPreferences("Comic", Context.MODE_PRIVATE);

        //Init Tabs
        TabLayout tabs = (TabLayout) tabLayout.findViewById(R.id.tab_layout);

        String[] pageTitles = getResources().getStringArray(R.array.home_tabs_title);
        tabs.addTab(tabs.newTab().setText(pageTitles[0]));
        tabs.addTab(tabs.newTab().setText(pageTitles[1]));
        tabs.addTab(tabs.newTab().setText(pageTitles[2]));

        tabs.setTabGravity(TabLayout.GRAVITY_FILL);

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                homeTabsPager.setCurrentItem(tab.getPosition());
                // Position 2 is the all-comics tab, so only selecting it calls onActive, and any
                // other tab calls onInActive.
                boolean active = tab.getPosition() == 2 ? true /* 2 is all comic tab */ : false;
                // The listener is fetched from the activity on each selection and may not be set
                // yet, hence the null check.
                if (((HomeActivity) getActivity()).getAllComicsTabActiveListener() != null) {
                    if (active) {
                        ((HomeActivity) getActivity()).getAllComicsTabActiveListener().onActive();
                    } else {
                        ((HomeActivity) getActivity()).getAllComicsTabActiveListener().onInActive();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

        });

        // The pager is assigned after the tab listener is built; the listener only reads it when a
        // tab is selected, which is by then.
        homeTabsPager = (ViewPager) tabLayout.findViewById(R.id.homeTabsPager);
        //For load swipe layout
        homeTabsPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        // With three tabs, a limit of 3 keeps every page's fragment alive while the user switches
        // between them.
        homeTabsPager.setOffscreenPageLimit(3);//Limit nummber view save

        //Init Adapter
        homeTabsFragmentPagerAdapter = new HomeTabsFragmentPagerAdapter(getChildFragmentManager());

        // The activity's scroll listener is passed to the adapter, which uses it for the pages it
        // creates.
        homeScrollListener = ((HomeActivity) getActivity()).getHomeScrollListener();
        homeTabsFragmentPagerAdapter.setHomeScrollListener(homeScrollListener);

        homeTabsPager.setAdapter(homeTabsFragmentPagerAdapter);

        // Lets the activity jump straight to the all-comics tab (index 2) when a category filter
        // is turned on.
        activeFilterListener = new ActiveFilterListener() {
            @Override
            public void onActiveFilterCategory() {
                homeTabsPager.setCurrentItem(2);
            }
        };
        ((HomeActivity) getActivity()).setActiveFilterListener(activeFilterListener);

        // The operator must be set up before loadStartAds, which uses it at once.
        networkOperator = NetworkOperator.getInstance().init(getActivity(), "");
        loadStartAds();

        return tabLayout;
    }

    /**
     * Asks the server for promoted apps under this fragment's TAG; success and failure both end in
     * processAdsResponse.
     */
    private void loadStartAds() {
        networkOperator.getPosts(TAG,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response, String request_tag) {
                        Log.i(TAG, "getAds success:" + response.toString());
                        processAdsResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error, String request_tag) {
                        // Error text falls back in order: the exception message, then the HTTP
                        // status code, then "Unknown".
                        String errorMsg = "Unknown";
                        if (error.getMessage() != null) {
                            errorMsg = error.getMessage();
                        } else if (error.networkResponse != null) {
                            errorMsg = "Status error:" + error.networkResponse.statusCode;
                        }
                        Log.i(TAG, "get categories error:" + errorMsg);

                        // On any request error this inline JSON, with two entries, is parsed
                        // instead, so the dialog flow still runs.
                        String fakeData = "{\"data\":[{\"title\":\"Sea & peace\",\"id_ads\":\"adid1\",\"categoryCover\":\"https://i.ytimg.com/vi/QX4j_zHAlw8/maxresdefault.jpg\",\"full_banner\":\"https://i.ytimg.com/vi/QX4j_zHAlw8/maxresdefault.jpg\",\"small_banner\":\"https://i.ytimg.com/vi/QX4j_zHAlw8/maxresdefault.jpg\",\"cover_banner\":\"https://i.ytimg.com/vi/QX4j_zHAlw8/maxresdefault.jpg\",\"link_download_app\":\"http://appvn.com/android/details?id=com.google.android.apps.youtube.kids\",\"style\":\"full width\",\"client\":\"Appvn\",\"platform\":\"Android\",\"order\":\"3\"},{\"title\":\"Hot pics app\",\"id_ads\":\"adid2\",\"categoryCover\":\"http://www.sea-trek.com/wp-content/uploads/2016/08/xcaret-park-sea-trek.png\",\"full_banner\":\"http://www.sea-trek.com/wp-content/uploads/2016/08/xcaret-park-sea-trek.png\",\"small_banner\":\"http://www.sea-trek.com/wp-content/uploads/2016/08/xcaret-park-sea-trek.png\",\"cover_banner\":\"http://www.sea-trek.com/wp-content/uploads/2016/08/xcaret-park-sea-trek.png\",\"link_download_app\":\"http://appvn.com/android/details?id=com.firsttouchgames.dls3\",\"style\":\"dialog\",\"client\":\"Appvn\",\"platform\":\"Android\",\"order\":\"2\"}],\"status\":\"true\",\"message\":\"Hello World\"}";
                        try {
                            JSONObject responseObj = new JSONObject(fakeData);
                            processAdsResponse(responseObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
                , "");
    }

    /**
     * Turns a response into PromoteItems, sorts them and passes them to showPromoteDialog.
     */
    private void processAdsResponse(JSONObject responseObj) {
        ArrayList<PromoteItem> promoteItems = new ArrayList<>();
        try {
            // getBoolean also accepts the string "true", which is how the inline JSON stores the
            // status.
            if (responseObj.getBoolean("status")) {
                JSONArray array = responseObj.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject adsItem = array.getJSONObject(i);
                    // An untitled entry is named from its 1-based position, so the third entry
                    // becomes "Application 3".
                    String title = adsItem.has("title") ? adsItem.getString("title") : "Application " + (i + 1);
                    PromoteItem promoteItem = new PromoteItem(title, adsItem.getString("categoryCover"), true, "");
                    promoteItem.adId = adsItem.getString("id_ads");
                    promoteItem.style = adsItem.getString("style");
                    // The keys categoryCover, id_ads, style and the three banner and link keys are
                    // required; if one is missing a JSONException ends the loop, and only the
                    // items added before it go on.
                    if (adsItem.has("description"))
                        promoteItem.setDescription(adsItem.getString("description"));
                    if (adsItem.has("order")) {
                        promoteItem.order = adsItem.getInt("order");
                    } else {
                        // Without an "order" key the item's index is used, so it sorts near its
                        // place in the array.
                        promoteItem.order = i;
                    }
                    promoteItem.coverUrl = adsItem.getString("cover_banner");
                    promoteItem.smallBannerUrl = adsItem.getString("small_banner");
                    promoteItem.fullBannerUrl = adsItem.getString("full_banner");
                    promoteItem.downloadLink = adsItem.getString("link_download_app");
                    promoteItems.add(promoteItem);
                }
            } else {
                // When status is false the server message is shown as a toast, and the empty list
                // makes showPromoteDialog return early.
                Toast.makeText(getActivity(), responseObj.getString("message"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Collections.sort(promoteItems, new Comparator<PromoteItem>() {
            @Override
            public int compare(PromoteItem o1, PromoteItem o2) {
                // Ascending by order: entries with orders 3 and 2 come out as 2 then 3.
                // Collections.sort is stable, so equal orders keep their array order.
                return o1.order > o2.order ? 1 : (o1.order < o2.order ? -1 : 0);
            }
        });

        showPromoteDialog(promoteItems);
    }

    //Cient jsoup
    private class LoadAsyncTask extends AsyncTask<String, Void, Home> {

        @Override
        protected Home doInBackground(String... params) {
            Home result = new Home();
            return parseTRUYENTRANHTUAN(result, params);
        }

        @Override
        protected void onPostExecute(Home home) {
            Log.i(TAG, "onPostExecute");
            // Tabs are bound only when the scrape produced at least one top-read item; on an
            // IOException listTopRead stays null and only a warning is logged.
            if (home != null && home.listTopRead != null && home.listTopRead.size() > 0) {
                if (homeTabsFragmentPagerAdapter != null) {
                    homeTabsFragmentPagerAdapter.bindHomeTopReadFragment(home);
                }
                if (homeTabsFragmentPagerAdapter != null) {
                    homeTabsFragmentPagerAdapter.bindHomeTopNewFragment(home);
                }
            } else {
                Log.w(TAG, "Has no home info on result");
            }
        }
    }

    /**
     * Scrapes the page at params[0] into two lists: hot comics from the "hot-reader" block and
     * newly updated comics from "new-chapter", then appends two fixed entries to the second list.
     */
    private Home parseTRUYENTRANHTUAN(Home home, String[] params) {
        ArrayList<ComicItem> listItems = new ArrayList<>();
        try {
            Document doc = Jsoup.connect(params[0]).get();
            // If the page has no element with id "hot-reader", getElementById returns null and the
            // select call throws.
            Elements getBlockItems = doc.getElementById("hot-reader").select("a");
            for (int i = 0; i < getBlockItems.size(); i++) {
                Element element = getBlockItems.get(i);
                ComicItem comicItem = new ComicItem();
                String url = element.attr("href");
                String title = element.text();
                // Anchor text is split at its last space: "Some Comic 123" gives the title "Some
                // Comic" and the chapter "123". Text with no space makes lastIndexOf return -1,
                // and substring then throws.
                String comicTitle = title.substring(0, title.lastIndexOf(" "));
                comicItem.comicTitle = comicTitle;
                String latestChapInString = title.substring(title.lastIndexOf(" ") + 1, title.length());
                comicItem.latestChapter = latestChapInString;
                comicItem.urlLatestChapter = url;
                // Cuts the chapter link back to the comic link, so "/some-comic-chuong-5/" becomes
                // "/some-comic"; the href must contain "-chuong-".
                url = url.substring(0, url.indexOf("-chuong-"));
                comicItem.url = url;
                listItems.add(comicItem);
            }
            // Only assigned after the whole loop, so a failure part-way leaves listTopRead null
            // rather than partly filled.
            home.listTopRead = listItems;
            //Find new comic
            ArrayList<ComicItem> listItemsTopNew = new ArrayList<>();
            getBlockItems = doc.getElementById("new-chapter").select("div.reader-focus");
            for (int i = 0; i < getBlockItems.size(); i++) {
                // In each "reader-focus" block the first anchor is the comic and the second is its
                // newest chapter, so every block needs at least two anchors.
                Elements tempBlockItem = getBlockItems.get(i).select("a");

                Element element = tempBlockItem.get(0);
                ComicItem comicItem = new ComicItem();
                String url = element.attr("href");
                String title = element.text();
                String comicTitle = title;
                comicItem.comicTitle = comicTitle;
                comicItem.url = url;

                //Get new chap
                comicItem.latestChapter = tempBlockItem.get(1).text();
                comicItem.urlLatestChapter = tempBlockItem.get(1).attr("href");
                listItemsTopNew.add(comicItem);
            }

            //Add fixed items
            ComicItem comicItem = new ComicItem();
            String url = "http://truyentranhtuan.com/gosu";
            comicItem.comicTitle = "Go su";
            comicItem.url = url;

            //Get new chap
            comicItem.latestChapter = "Chapter 68";
            comicItem.urlLatestChapter = "http://truyentranhtuan.com/gosu-chuong-68/";
            listItemsTopNew.add(comicItem);

            ComicItem comicItemTemp = new ComicItem();
            String urlTemp = "http://truyentranhtuan.com/huyet-ma-nhan";
            comicItemTemp.comicTitle = "Huyet Ma Nhan";
            comicItemTemp.url = urlTemp;

            //Get new chap
            comicItemTemp.latestChapter = "Chapter Newest";
            comicItemTemp.urlLatestChapter = "http://truyentranhtuan.com/huyet-ma-nhan-chuong-1/";
            listItemsTopNew.add(comicItemTemp);

            // Set only if nothing above threw; on an IOException both lists stay null and the Home
            // is returned empty.
            home.listTopNews = listItemsTopNew;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return home;
    }

    /**
     * Object exposed to page JavaScript; the script injected by injectScriptFile calls returnList
     * on it as HtmlViewer.
     */
    private class MyJavaScriptInterface {
        private Context ctx;

        MyJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        /**
         * WebView calls JavascriptInterface methods on a background thread, so the parsing and
         * binding are posted to the UI thread.
         */
        @JavascriptInterface
        public void returnList(final String html) {
            Log.e("html", "html = " + html);
            // Once the activity is gone or finishing, the result is dropped instead of touching
            // the views.
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        parseHomeListJson(html);
                    }
                });
            }
        }

        @JavascriptInterface
        public void returnLink(final String link) {
            Log.e("link", "link = " + link);
            // Writes the received link to "html.html" through Utils.writeToFile.
            Utils.writeToFile(link, "html.html", false);
        }

    }

    /**
     * Injects two scripts into the page's head: first the Bridge.js asset, then a small getListJ
     * wrapper that passes the result of getList() to HtmlViewer.returnList.
     */
    private void injectScriptFile(WebView view) {
        try {
            InputStream inputStream = getActivity().getAssets().open("Bridge.js"); // assets folder
            // Reads the whole asset in one call, sizing the buffer from available().
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            // Base64 lets the script text sit inside the single-quoted javascript: URL without
            // escaping quotes or newlines; the page decodes it again with atob.
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            view.loadUrl("javascript:(function() {" + "var parent = document.getElementsByTagName('head').item(0);"
                    + "var script = document.createElement('script');" + "script.type = 'text/javascript';"
                    + "script.innerHTML = window.atob('" + encoded + "');" + "parent.appendChild(script)" + "})()");

            // getListJ relies on a page-side getList function that returns the list as a JSON
            // string.
            String getListStr = " function getListJ() {\n" + "    var result = getList();\n" + "    HtmlViewer.returnList(result);\n" + "} ";
            encoded = Base64.encodeToString(getListStr.getBytes(), Base64.NO_WRAP);
            view.loadUrl("javascript:(function() {" + "var parent = document.getElementsByTagName('head').item(0);"
                    + "var script = document.createElement('script');" + "script.type = 'text/javascript';"
                    + "script.innerHTML = window.atob('" + encoded + "');" + "parent.appendChild(script)" + "})()");

        } catch (IOException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * WebView client that replaces off-domain resources and, when a page finishes loading, injects
     * the bridge scripts and starts the list extraction.
     */
    private class WebviewClientListener extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            //Should only handle resource from dalrelia
            if (!url.startsWith(MyApplication.hostDomain)) {
                Log.e(TAG, "HANDLE EXCPETION & return style from assert!");
                return Utils.getCssWebResourceResponseFromAsset(getActivity());
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(WebView webview, String url) {
            Log.i(TAG, "onPageFinished " + url);
            super.onPageFinished(webview, url);

            // The scripts must be injected before getListJ is called on the next line, because
            // that call needs the function they define.
            injectScriptFile(webview);
            webview.loadUrl("javascript:window.getListJ()");
        }
    }

    /**
     * Builds a Home from the JSON array sent by the page; each object needs the keys name,
     * chapterNew, link, date and screenShot.
     */
    private void parseHomeListJson(String homeListJson) {
        Log.i(TAG, "parseHomeListJson");
        Home home = new Home();
        ArrayList<ComicItem> listComicItem = new ArrayList<>();
        try {
            JSONArray jsonArr = new JSONArray(homeListJson);
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObject = jsonArr.getJSONObject(i);
                ComicItem comicItem = new ComicItem();
                String comicTitle = jsonObject.getString("name");
                comicItem.comicTitle = comicTitle;
                comicItem.latestChapter = jsonObject.getString("chapterNew");
                // The JSON carries no chapter link, so this is left empty.
                comicItem.urlLatestChapter = "";
                comicItem.url = jsonObject.getString("link");
                comicItem.dateUpload = jsonObject.getString("date");
                comicItem.cover = jsonObject.getString("screenShot");
                listComicItem.add(comicItem);
            }
            // Assigned only after the loop, so a JSONException leaves listTopRead null and the
            // check below skips binding.
            home.listTopRead = listComicItem;
            // The two fixed entries go into listComicItem, the same list object that listTopRead
            // and listTopNews both point to.
            ComicItem comicItem = new ComicItem();
            String url = "http://truyentranhtuan.com/gosu";
            comicItem.comicTitle = "Go su";
            comicItem.url = url;

            //Get new chap
            comicItem.latestChapter = "Chapter 68";
            comicItem.urlLatestChapter = "http://truyentranhtuan.com/gosu-chuong-68/";
            listComicItem.add(comicItem);

            ComicItem comicItemTemp = new ComicItem();
            String urlTemp = "http://truyentranhtuan.com/huyet-ma-nhan";
            comicItemTemp.comicTitle = "Huyet Ma Nhan";
            comicItemTemp.url = urlTemp;

            //Get new chap
            comicItemTemp.latestChapter = "Chapter Newest";
            comicItemTemp.urlLatestChapter = "http://truyentranhtuan.com/huyet-ma-nhan-chuong-1/";
            listComicItem.add(comicItemTemp);

            home.listTopNews = listComicItem;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The same check as onPostExecute: tabs are bound only when there is at least one top-read
        // item.
        if (home != null && home.listTopRead != null && home.listTopRead.size() > 0) {
            if (homeTabsFragmentPagerAdapter != null) {
                homeTabsFragmentPagerAdapter.bindHomeTopReadFragment(home);
            }
            if (homeTabsFragmentPagerAdapter != null) {
                homeTabsFragmentPagerAdapter.bindHomeTopNewFragment(home);
            }
        } else {
            Log.w(TAG, "Has no home info on result");
        }
    }

    /**
     * Picks the style and the ad for the start dialog from the saved state, shows it, and wires
     * each button to update and save that state.
     */
    private void showPromoteDialog(ArrayList<PromoteItem> promoteItems) {
        // Loaded before the empty check, so the list is refreshed even when there are no ads.
        showedAdIds = CacheUtils.getShowedAdIds(getActivity());
        if (promoteItems == null || promoteItems.size() == 0) {
            Log.i(TAG, "promote items null or empty");
            return;
        }
        willShowStyle = sharedPreferences.getInt("pref_nsas", -1);
        lastShowStyleId = sharedPreferences.getInt("pref_lsas", -1);
        lastShowAdId = sharedPreferences.getString("pref_lsaid", "");

        // Style order: a forced style saved by a skip comes first; otherwise a known last style is
        // combined with the first ad's style by arrangeStyle; otherwise the static style keeps its
        // current value.
        if (willShowStyle != -1) {
            style = willShowStyle;
        } else if (lastShowStyleId != -1) {
            int defaultStyle = StartContants.getStyle(promoteItems.get(0).style);
            style = StartContants.arrangeStyle(defaultStyle, lastShowStyleId).ordinal();
        }

        //Found good ad to show
        if (TextUtils.isEmpty(lastShowAdId) || lastShowAdId.equalsIgnoreCase("NA")) {
            //Found new ad to show
            PromoteItem choosenAd = null;
            for (int i = 0; i < promoteItems.size(); i++) {
                if (!showedAdIds.contains(promoteItems.get(i).adId)) {
                    choosenAd = promoteItems.get(i);
                    break;
                }
            }
            if (choosenAd != null) {
                promoteItems.clear();
                promoteItems.add(choosenAd);
            }
        } else {
            //Re-show skipped ad
            PromoteItem previousAd = CacheUtils.getCacheSkipAd(getActivity(), lastShowAdId);
            if (previousAd != null) {
                promoteItems = new ArrayList<>();
                promoteItems.add(previousAd);
            }
        }

        // The int style is turned into a START_STYLE constant by looking up the name of the value
        // convertFromInt returns.
        StartContants.START_STYLE startStyle = StartContants.START_STYLE.valueOf(String.valueOf(StartContants.convertFromInt(style)));
        StartDialogUtils.showMessageDialog(getActivity(),
                startStyle,
                false,
                promoteItems,
                "Dong y!",
                "Xem sau",
                "Hot hot hot hot apps!",
                "Tiep Tuc!",
                new StartStyleCallback() {

                    @Override
                    public void onCancel(int startStyleShown, String adsid) {
                        Log.i(TAG, "SS onCancel adsid:" + adsid);
                        networkOperator.sendEvents("EVENT_REQ",
                                Constants.EVENT_TYPE.close.toString(),
                                adsid,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response, String request_tag) {
                                        Log.i(TAG, "EventReqCancel Ok" + response.toString());
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error, String request_tag) {
                                        // Same error-text fallback as loadStartAds, but the error
                                        // is also shown in a toast.
                                        String errorMsg = "Unknown";
                                        if (error.getMessage() != null) {
                                            errorMsg = error.getMessage();
                                        } else if (error.networkResponse != null) {
                                            errorMsg = "Status error:" + error.networkResponse.statusCode;
                                        }
                                        Log.i(TAG, "get categories error:" + errorMsg);

                                        Toast.makeText(getActivity(), "Event Send Error" + errorMsg, Toast.LENGTH_LONG).show();
                                    }
                                }
                                , "");
                        // The check keeps each id in showedAdIds only once.
                        if (!showedAdIds.contains(adsid)) {
                            showedAdIds.add(adsid);
                        }

                        lastShowAdId = "NA";
                        lastShowStyleId = startStyleShown;
                        willShowStyle = -1;

                        saveAdsState();

                    }

                    @Override
                    public void onAccept(ArrayList<PromoteItem> promoteItems) {
                        Log.i(TAG, "SS onAccept adsid:" + promoteItems.get(0).adId);
                        if (promoteItems.size() > 0) {
                            if (!showedAdIds.contains(promoteItems.get(0).adId)) {
                                showedAdIds.add(promoteItems.get(0).adId);
                            }
                            //To download app
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(promoteItems.get(0).downloadLink));
                            try {
                                // Caught because no installed app may handle the link, and the
                                // dialog flow then still saves its state.
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        lastShowAdId = "NA";
                        willShowStyle = -1;
                        lastShowStyleId = -1;

                        networkOperator.sendEvents("EVENT_REQ",
                                Constants.EVENT_TYPE.click.toString(),
                                promoteItems.get(0).adId,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response, String request_tag) {
                                        Log.i(TAG, "EventReq Click Ok" + response.toString());
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error, String request_tag) {
                                        String errorMsg = "Unknown";
                                        if (error.getMessage() != null) {
                                            errorMsg = error.getMessage();
                                        } else if (error.networkResponse != null) {
                                            errorMsg = "Status error:" + error.networkResponse.statusCode;
                                        }
                                        Log.i(TAG, "get categories error:" + errorMsg);

                                        Toast.makeText(getActivity(), "Event Send Error" + errorMsg, Toast.LENGTH_LONG).show();
                                    }
                                }
                                , "");


                        saveAdsState();
                    }

                    @Override
                    public void onSkip(int startStyleShown, String adsid, PromoteItem startSkip) {
                        Log.i(TAG, "SS onSkip adsid:" + startSkip.adId);
                        CacheUtils.cacheSkipAd(getActivity(), adsid, startSkip);

                        lastShowAdId = adsid;
                        willShowStyle = startStyleShown;
                        lastShowStyleId = startStyleShown;
                        networkOperator.sendEvents("EVENT_REQ",
                                Constants.EVENT_TYPE.later.toString(),
                                startSkip.adId,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response, String request_tag) {
                                        Log.i(TAG, "EventReq Later Ok" + response.toString());
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error, String request_tag) {
                                        String errorMsg = "Unknown";
                                        if (error.getMessage() != null) {
                                            errorMsg = error.getMessage();
                                        } else if (error.networkResponse != null) {
                                            errorMsg = "Status error:" + error.networkResponse.statusCode;
                                        }
                                        Log.i(TAG, "get categories error:" + errorMsg);

                                        Toast.makeText(getActivity(), "Event Send Error" + errorMsg, Toast.LENGTH_LONG).show();
                                    }
                                }
                                , "");

                        saveAdsState();
                    }
                });
    }

    /**
     * Writes the three dialog values under the same keys showPromoteDialog reads, then saves
     * showedAdIds through CacheUtils. Each commit() writes synchronously on the calling thread.
     */
    private void saveAdsState() {
        sharedPreferences.edit().putString("pref_lsaid", lastShowAdId).commit();
        sharedPreferences.edit().putInt("pref_lsas", lastShowStyleId).commit();
        sharedPreferences.edit().putInt("pref_nsas", willShowStyle).commit();
        CacheUtils.cacheShowedAdIds(getActivity(), showedAdIds);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
