/*
 * Shows one comic's detail screen: header text, a chapter list with a fast-scroll indexer and ad
 * placeholder rows, a favorite toggle and a banner ad picked from a priority list. onCreate first
 * fills the views from the locally cached story, then requests fresh details and calls fillViews
 * again when the response brings chapters not cached yet. fillViews sorts the chapters, stores
 * them ascending in comicItem.chapters and starts a background check of which chapters are stored
 * offline; the result of that check builds the descending list adapter. Taps on the list are
 * mapped back to ascending indices before the reader opens with chapter and page extras. Favorite
 * toggles update the shared id set and the database, then merge with the server's list and push
 * the merged list back.
 */
package dalrelia.manga.reader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.AdinCubeBannerEventListener;
import com.adincube.sdk.BannerView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.borjabravo.readmoretextview.ReadMoreTextView2;
import com.bumptech.glide.Glide;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.dalravel.callback.DownloadProgressCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import dalrelia.manga.reader.adapter.SimpleChapterAdapter;
import dalrelia.manga.reader.common.CacheUtils;
import dalrelia.manga.reader.common.LocaleUtils;
import dalrelia.manga.reader.common.StorageUtils;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.database.DatabaseHelper;
import dalrelia.manga.reader.model.BookInfo;
import dalrelia.manga.reader.model.ChapterInfo;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.Country;
import dalrelia.manga.reader.model.ReadStatus;
import dalrelia.manga.reader.model.Source;
import dalrelia.manga.reader.model.User;
import dalrelia.manga.reader.network.NetworkOperator;
import dalrelia.manga.reader.widget.IndexerWidget;
import dalrelia.manga.reader.widget.LocaleContextWrapper;
import dalrelia.manga.reader.widget.VerticalSeekBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DetailsActivity extends AppCompatActivity {

	private String TAG = "DetailsActivity";

	private TextView title;
	private TextView composer;
	private TextView category;
	private TextView readNow;
	private ImageView cover;
	private BookInfo bookInfo;
	private String mFileName;
	private ProgressDialog progress;
	private ImageView favoriteBtn;
	private DatabaseHelper databaseHelper;
	private TextView catgoriesTxt;
	private TextView lastUpdateTxt;
	private TextView latestChapter;
	private ReadMoreTextView2 descriptionLbl;
	private TextView comicNameLbl;
	private TextView latestChapterLandscape;
	private ReadMoreTextView2 descriptionLandscape;
	private TextView lastUpdateTxtLandscape;
	/**
	 * Maps a story id to a map from chapter position (an index into the ascending
	 * comicItem.chapters) to the saved page position, as read from the application's last-read
	 * data. fillViews and onResume reload it.
	 */
	private HashMap<Integer, HashMap<Integer, Integer>> readStatus;

	/**
	 * Runs updateProgressTest on the main thread; onDestroy removes any pending post.
	 */
	private Handler handler = new Handler();
	private int percent = 0;

	private ArrayList<String> chapterTitles = new ArrayList<>();
	private SimpleChapterAdapter listAdapter;
	private boolean reversedList = false;
	/**
	 * Tells onClickReadComic whether to open the saved chapter and page or the first chapter.
	 * Callers set it right before the call, and onClickReadComic resets it to false once the
	 * intent is built.
	 */
	private boolean willResume = false;

	/**
	 * Request tag for the favorite fetch; back presses cancel requests with this tag while the
	 * progress dialog is showing.
	 */
	private String TAG_GET_FAVORITE = "GFavorite";
	/**
	 * At most one of these two holds the local toggle after onClickFavorite. getFavoriteSuccess
	 * applies it on top of the server list so that a stale server copy cannot undo it.
	 */
	private ComicItem favoritedComic;
	private ComicItem removedFavoriteComic;
	private String TAG_CHAPTER_REPORT = "GCReport";

	private LinearLayout detailNativeAdsContainer;
	private AdView adView;
	private String TAG_REQUEST_DETAIL = "DetailsActivityReg";

	private RelativeLayout fastScrollLayout;
	private ListView listChapters;
	private IndexerWidget indexerWidget;
	private VerticalSeekBar indexerSeekBar;
	private View headerChapter;
	private ComicItem comicItem;
	private NetworkOperator networkOperator;
	/**
	 * Only one chapter-state task runs at a time. fillViews starts a new one only when this is
	 * null or finished, and onDestroy cancels it.
	 */
	private DownloadStateChaptersAsync downloadStateChaptersAsync;
	/**
	 * Base spacing unit; fillViews uses four of these (24dp) as the description's right margin.
	 */
	private int margin6dp;
	private com.google.android.gms.ads.AdView adViewAdmob;
	/**
	 * Ad network names in priority order, split on commas from the stored setting, "facebook" when
	 * nothing is stored. loadBannerAds walks this array through index.
	 */
	String[] ads = MyApplication.getInstance().getSharedPreferences().getString("ads_priority_new", "facebook").split(",");
	/**
	 * Cursor into ads. Each failed network moves it forward, so the next loadBannerAds call tries
	 * the following name.
	 */
	int index = 0;
	/**
	 * Shows the success toast for a chapter report; the tag string passed to the callback is not
	 * used.
	 */
	private Response.Listener<JSONObject> reportSuccess = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response, String s) {
			Log.i(TAG, "Send report success: " + response.toString());
			Toast.makeText(DetailsActivity.this,
					getString(R.string.reportSuccess),
					Toast.LENGTH_LONG).show();
		}
	};
	private Response.ErrorListener reportError = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error, String s) {
			// Picks the most specific text available: the error message, else the HTTP status
			// code, else "Unknown".
			String message = error.getMessage() != null ? error.getMessage() : error.networkResponse != null ? "Status error:" + error.networkResponse.statusCode : "Unknown";
			Log.i(TAG, "Send report error:" + message);
			Toast.makeText(DetailsActivity.this,
					getString(R.string.reportFailed),
					Toast.LENGTH_LONG).show();
		}
	};
	/**
	 * Reports percent through the callback every 2 seconds and adds 10 each time, so the values 0
	 * to 100 arrive over eleven runs. While the callback is null, percent does not change and the
	 * runnable keeps posting itself until onDestroy removes it.
	 */
	private Runnable updateProgressTest = new Runnable() {
		@Override
		public void run() {
			if (downloadProgressCallback != null) {
				downloadProgressCallback.onProgressDownloadUpdate(percent);
				percent += 10;
			} else {
				Log.i(TAG, "get download progress callback inside runnable");
			}
			// Percent reaches 110 only after the report of 100, so that report is the last one
			// before the chain stops.
			if (percent != 110) {
				handler.postDelayed(this, 2000);
			}
		}
	};
	private DownloadProgressCallback downloadProgressCallback;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("dalrelia.manga.reader.DetailsActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details_activity);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The intent must carry the serialized comic under "item", because the code below reads
		// its title and id right away.
		comicItem = (ComicItem) getIntent().getSerializableExtra("item");
		MyApplication.initReadChapters(this);
		// When the activity is opened with a data Uri, only its path is kept in mFileName.
		Uri data = getIntent().getData();
		if (data != null) {
			mFileName = data.getPath();
		}
		databaseHelper = DatabaseHelper.getInstance(this);
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.loading));
		//init views
		headerChapter = getLayoutInflater().inflate(R.layout.header_listchapter_detail, null, false);
		// The header is inflated with no parent, so list-compatible layout params are set here by
		// hand: full screen width, height wrapping the content.
		headerChapter.setLayoutParams(new AbsListView.LayoutParams(MyApplication.widthScreen, AbsListView.LayoutParams.WRAP_CONTENT));
		indexerWidget = findViewById(R.id.indexer);
		indexerSeekBar = findViewById(R.id.indexerSeekBar);
		fastScrollLayout = findViewById(R.id.fastScrollLayout);
		margin6dp = Utils.convertDpToPixels(6, this);
		listChapters = (ListView) findViewById(R.id.chapterList);
		favoriteBtn = findViewById(R.id.favoriteBtn);
		comicNameLbl = findViewById(R.id.comicNameLbl);
		descriptionLbl = headerChapter.findViewById(R.id.description);
		lastUpdateTxt = headerChapter.findViewById(R.id.lastUpdateTxt);
		latestChapter = headerChapter.findViewById(R.id.latestChapter);
		descriptionLandscape = findViewById(R.id.descriptionLandscape);
		lastUpdateTxtLandscape = findViewById(R.id.lastUpdateTxtLandscape);
		latestChapterLandscape = findViewById(R.id.latestChapterLandscape);
		// Both description views collapse to three lines and put the more/less label on its own
		// line.
		descriptionLbl.setMaxLines(3);
		descriptionLbl.setLessText("\n" + getString(R.string.read_less));
		descriptionLbl.setMoreText("\n" + getString(R.string.read_more));
		descriptionLandscape.setMaxLines(3);
		descriptionLandscape.setLessText("\n" + getString(R.string.read_less));
		descriptionLandscape.setMoreText("\n" + getString(R.string.read_more));
		catgoriesTxt = findViewById(R.id.categoryTxt);
		composer = findViewById(R.id.composer);
		title = findViewById(R.id.title);
		category = findViewById(R.id.category);
		readNow = findViewById(R.id.readNowBtn);
		cover = findViewById(R.id.cover);
		detailNativeAdsContainer = headerChapter.findViewById(R.id.detailNativeAdsContainer);

		// The title from the intent is shown before the database lookup below replaces comicItem.
		comicNameLbl.setText(comicItem.comicTitle);
		networkOperator = NetworkOperator.getInstance().init(this, "");
		// Replaces the intent's item with the stored copy. The first fillViews therefore shows
		// cached data, including cached chapters, before the network answer arrives.
		comicItem = databaseHelper.getStory(comicItem);
		fillViews();
		// The banner SDK key must be set before loadBannerAds, which may create a banner of that
		// network.
		AdinCube.setAppKey(MyApplication.getInstance().getSharedPreferences().getString("adincube_app_key", "YOUR_ADINCUBE_APP_KEY"));
		loadBannerAds();
		// Sends the story id and its last known update time. The listener ignores responses that
		// arrive after the activity is destroyed, and onDestroy cancels the request by
		// TAG_REQUEST_DETAIL.
		networkOperator.getDetailStory(TAG_REQUEST_DETAIL, comicItem.id, comicItem.updateTime,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response, String s) {
						Log.i(TAG, "getDetailOk");
						if (!Utils.isActivityDestroyed(DetailsActivity.this)) {
							try {
								// A false status only logs the response; the cached data stays on
								// screen.
								boolean status = response.getBoolean("status");
								if (status) {

									if (response.has("data")) {

										Log.e("getDetailStory", response.toString());
										JSONObject dataJson = response.getJSONObject("data");
										// These fields are copied onto comicItem even when no new
										// chapters are found. In that case they stay on the
										// object, but the views are not refilled.
										comicItem.url = dataJson.getString("origin_id");
										comicItem.totalChap = dataJson.getInt("total_chap");
										comicItem.status = dataJson.getString("status");
										if (dataJson.has("cover")) {
											comicItem.cover = dataJson.getString("cover");
										}
										comicItem.authors = dataJson.getString("authors");
										comicItem.latestChapter = dataJson.getString("chap_lastest");
										comicItem.dateUpload = dataJson.getString("updated_time");
										// updateTime is derived from the server's date string, so
										// the next request sends the newer time.
										comicItem.updateTime = Utils.convertPubDate(comicItem.dateUpload);
										comicItem.comicTitle = dataJson.getString("title");
										comicItem.id = dataJson.getInt("id");
										comicItem.description = dataJson.getString("description");
										comicItem.sourceId = dataJson.getInt("source_id");
										ArrayList<ChapterInfo> chapters = new ArrayList<ChapterInfo>();
										// chapters collects every chapter from the response;
										// newChapters keeps only those whose ids are not yet in
										// the cached list.
										JSONArray chaptersJson = dataJson.getJSONArray("chapterLinks");

										ArrayList<ChapterInfo> newChapters = new ArrayList<ChapterInfo>();
										for (int i = 0; i < chaptersJson.length(); i++) {
											ChapterInfo chapterInfo = new ChapterInfo();
											JSONObject jsonObject = chaptersJson.getJSONObject(i);
											chapterInfo.chapterId = jsonObject.getInt("id");
											chapterInfo.chapterName = jsonObject.getString("title");
											chapterInfo.chapterLink = jsonObject.getString("link_chapter");
											chapterInfo.date = jsonObject.getString("create_at");
											chapterInfo.chapterNumber = jsonObject.getInt("chapter_number");
											chapters.add(chapterInfo);
										/**
										 * If data from api have chapter id different with chapter from database, we add into newChapter list*/
											if (comicItem.chapters != null) {
												// Runs only when a cached chapter list exists. With
												// a null list, newChapters stays empty here and the
												// fallback below decides.
												boolean exisisted = false;
												for (ChapterInfo chapter : comicItem.chapters) {
													// A chapter with id 0 counts as already cached, so
													// it is never added on its own.
													if (chapter.chapterId == chapterInfo.chapterId || chapterInfo.chapterId == 0) {
														exisisted = true;
														break;
													}
												}
												if (!exisisted) {
													newChapters.add(chapterInfo);
												}
											}
										}
										/**
										 * If In local database have no cached any chapter data and api response have data,
										 * we mark cache that chapters*/
										if (newChapters.size() == 0 && chaptersJson.length() > 0 && (comicItem.chapters == null || comicItem.chapters.size() == 0)) {
											newChapters = chapters;
										}

										// Only new chapters trigger a database write and a second
										// fillViews. That fillViews sorts the full response list
										// and starts a new state task unless one is still running.
										if (newChapters.size() > 0) {
											Log.i(TAG, "New chapters were updated from api");
											databaseHelper.updateDetailStory(comicItem, newChapters);
											comicItem.chapters = chapters;
											fillViews();
										} else {
											Log.i(TAG, "No update from api");
										}
									}
								} else {
									Log.i(TAG, response.toString());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error, String s) {
						// A failed detail request only shows a connection toast; the cached views
						// stay as they are.
						String message = error.getMessage() != null ? error.getMessage() : error.networkResponse != null ? "Status error:" + error.networkResponse.statusCode : "Unknown";
						Log.i(TAG, "get categories error:" + message);
						Toast.makeText(DetailsActivity.this,
								getString(R.string.connectError),
								Toast.LENGTH_LONG).show();
					}
				}, "");
		// Sets the icon from the shared in-memory favorite set, not from the database.
		if (MyApplication.favoriteId.contains(comicItem.id)) {
			favoriteBtn.setImageResource(R.drawable.ic_detail_favorit_active);
		} else {
			favoriteBtn.setImageResource(R.drawable.ic_detail_favorit);
		}
		favoriteBtn.requestFocus();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with the user's chosen locale, so getString in this activity
		// returns text in that language.
		Locale languageType = LocaleUtils.getLanguageType(newBase);
		super.attachBaseContext(LocaleContextWrapper.wrap(newBase, languageType));
	}

	/**
	 * Tries the network at the current cursor. Success leaves the banner in place, and each
	 * failure callback calls this method again to try the next name. An unrecognized name only
	 * moves the cursor and loads nothing. Once the cursor passes the end, no banner is requested.
	 */
	private void loadBannerAds() {
		if (index < ads.length) {
			if (ads[index].equals("admob")) {
				loadAdmobBannerAd();
			} else if (ads[index].equals("adincube")) {
				addAdInCubeAd();
			} else if (ads[index].equals("appnext")) {
				addAppnextAd();
			} else if (ads[index].equals("facebook")) {
				// The "facebook" entry loads nothing here; the cursor moves past it and the next
				// entry is tried at once.
				index++;
				loadBannerAds();
			}
			// Moves the cursor past the network just started, so that network's failure callback
			// goes on to the next one.
			index++;
		}
	}

	private void loadAdmobBannerAd() {
		// Builds a standard banner that fills the width and is centered; its unit id comes from
		// preferences.
		adViewAdmob = new com.google.android.gms.ads.AdView(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		adViewAdmob.setLayoutParams(layoutParams);
		adViewAdmob.setAdSize(AdSize.BANNER);
		adViewAdmob.setAdUnitId(MyApplication.getInstance().getSharedPreferences().getString("admob_banner_ads", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"));
		adViewAdmob.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// The banner and its container become visible only after an ad has loaded.
				super.onAdLoaded();
				Log.i(TAG, "OnAdmobBanner loaded");
				adViewAdmob.setVisibility(View.VISIBLE);
				detailNativeAdsContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.e(TAG, "AdmobBanner failed to load " + errorCode);
				Log.e(TAG, "AdmobBanner failed to load " + MyApplication.getInstance().getSharedPreferences().getString("admob_banner_ads", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"));
				// The failed banner is cleared and the next network is tried only while the
				// activity is alive.
				if (!Utils.isActivityDestroyed(DetailsActivity.this)) {
					detailNativeAdsContainer.removeAllViews();
					loadBannerAds();
					super.onAdFailedToLoad(errorCode);
				}
			}
		});
		detailNativeAdsContainer.addView(adViewAdmob);
		AdRequest request = new AdRequest.Builder().build();
		adViewAdmob.loadAd(request);
	}

	private void addAdInCubeAd() {
		// The AdinCube banner is 320x50. The container is cleared first, and the banner is added
		// only once an ad loads.
		final BannerView bannerView = AdinCube.Banner.createView(DetailsActivity.this, AdinCube.Banner.Size.BANNER_320x50);
		detailNativeAdsContainer.removeAllViews();
		// Assign a listener for ads events
		AdinCube.Banner.setEventListener(bannerView, new AdinCubeBannerEventListener() {
			public void onAdLoaded(BannerView adControl) {
				// Called when an ad was loaded.
				Log.e(TAG, "addAdInCubeAd = onAdLoaded");
				detailNativeAdsContainer.addView(bannerView);
				bannerView.setVisibility(View.VISIBLE);
				detailNativeAdsContainer.setVisibility(View.VISIBLE);
			}

			public void onAdShown(BannerView adControl) {
				// Called when an ad was shown.
				Log.e(TAG, "addAdInCubeAd = onAdShown");

			}

			public void onAdClicked(BannerView adControl) {
				// Called when an ad was clicked.
				Log.e(TAG, "addAdInCubeAd = onAdClicked");

			}

			public void onError(BannerView adControl, String errorMessage) {
				// Called when attempting to show an ad, but showing failed.
				Log.e(TAG, "addAdInCubeAd = onError " + errorMessage);
				// Display errors and load errors both fall through to the next network in the
				// priority list.
				loadBannerAds();

			}

			public void onLoadError(BannerView adControl, String errorMessage) {
				// Called when no ad could be loaded.
				Log.e(TAG, "addAdInCubeAd = onLoadError " + errorMessage);
				loadBannerAds();

			}
		});
		AdinCube.Banner.load(bannerView);
	}

	private void addAppnextAd() {
		// The banner layout is inflated up front and filled only after an ad arrives.
		final View appnextAdLayout = getLayoutInflater().inflate(R.layout.layout_appnext_banner_ad, null, false);
		final AppnextAPI bannerAppnextAPI = new AppnextAPI(this, MyApplication.getInstance().getSharedPreferences().getString("appnext_api_key", "YOUR_APPNEXT_PLACEMENT_ID"));
		bannerAppnextAPI.setAdListener(new AppnextAPI.AppnextAdListener() {
			@Override
			public void onAdsLoaded(ArrayList<AppnextAd> appnextAds) {
				Log.e(TAG, "onAdsLoaded");
				// Only one ad is requested (count 1), so the first entry is the one shown.
				final AppnextAd banner_ad = appnextAds.get(0);
				Glide.with(DetailsActivity.this).load(banner_ad.getImageURL()).into(((ImageView) appnextAdLayout.findViewById(R.id.banner_icon)));
				((TextView) appnextAdLayout.findViewById(R.id.banner_title)).setText(banner_ad.getAdTitle());
				((TextView) appnextAdLayout.findViewById(R.id.banner_rating)).setText(banner_ad.getStoreRating());
				appnextAdLayout.findViewById(R.id.banner_click).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						bannerAppnextAPI.adClicked(banner_ad);
					}
				});
				appnextAdLayout.findViewById(R.id.banner_privacy).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				// The impression is reported before the layout is shown; clicks go through
				// adClicked on the banner_click view.
				bannerAppnextAPI.adImpression(banner_ad);
				// Clearing first keeps a single banner in the container.
				detailNativeAdsContainer.removeAllViews();
				detailNativeAdsContainer.addView(appnextAdLayout);
				detailNativeAdsContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onError(String error) {
				Log.e(TAG, "onError = " + error);
				loadBannerAds();
			}
		});
		bannerAppnextAPI.loadAds(new AppnextAdRequest().setCount(1));
	}

	private void loadFacebookBannerAd() {
		// Adds the banner hidden and shows it only once an ad loads. An error clears the container
		// and does not move on to another network. onDestroy destroys this view when it exists.
		adView = new AdView(this, MyApplication.getInstance().getSharedPreferences().getString("facebook_banner_ads", "facebook_banner_ads"), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
		detailNativeAdsContainer.addView(adView);
		adView.setVisibility(View.GONE);
		adView.setAdListener(new AbstractAdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
				super.onError(ad, adError);
				if (!Utils.isActivityDestroyed(DetailsActivity.this)) {
					Log.e(TAG, "OnFBBannerError" + adError.getErrorMessage());
					detailNativeAdsContainer.removeAllViews();
				}
			}

			@Override
			public void onAdLoaded(Ad ad) {
				Log.i(TAG, "OnFBBannerLoaded");
				super.onAdLoaded(ad);
				adView.setVisibility(View.VISIBLE);
				detailNativeAdsContainer.setVisibility(View.VISIBLE);
			}
		});
		adView.loadAd();
	}

	private void fillViews() {
		// Reloads read progress so the button label and the resume check use the latest data.
		readStatus = MyApplication.getInstance().getLastReadComics();
		if (readStatus.containsKey(comicItem.id)) {
			readNow.setText(R.string.read_resume);
		}
		title.setText(comicItem.comicTitle);
		lastUpdateTxt.setText(getString(R.string.source) + ": " + getSourceNameFromSourceID(comicItem.sourceId));
		lastUpdateTxtLandscape.setText(getString(R.string.source) + ": " + getSourceNameFromSourceID(comicItem.sourceId));
		catgoriesTxt.setText(comicItem.categories);
		composer.setText(comicItem.authors);
		category.setText(comicItem.categories);
		// Without a cover URL the image view keeps whatever it already shows; otherwise a default
		// book image is shown while loading.
		if (!TextUtils.isEmpty(comicItem.cover)) {
			Glide.with(this).load(Uri.parse(comicItem.cover)).placeholder(R.drawable.ic_book_default).into(cover);
		}
		readNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The resume decision uses the chapter position saved under "ls_ccp" (0 if
				// absent). It resumes only when that chapter has a saved page above 0 for this
				// story.
				int lastChapPos = MyApplication.getInstance().getSharedPreferences().getInt("ls_ccp", 0);
				if (readStatus.containsKey(comicItem.id)) {
					final HashMap<Integer, Integer> data = readStatus.get(comicItem.id);

					if (data.size() > 0 && data.containsKey(lastChapPos) && data.get(lastChapPos) > 0) {
						willResume = true;
						showNoticeResumeLastRead();
					} else {
						willResume = false;
						onClickReadComic(v);
					}
				} else {
					willResume = false;
					onClickReadComic(v);
				}
			}
		});

		// Everything below needs at least one chapter. With none, the list, indexer and
		// fast-scroll layout are left untouched.
		if (comicItem.chapters != null && comicItem.chapters.size() > 0) {
			// The "last update" text is the date of whichever chapter is first in the list before
			// sorting.
			latestChapter.setText(getString(R.string.lastUpdate) + ": " + comicItem.chapters.get(0).date);
			latestChapterLandscape.setText(getString(R.string.lastUpdate) + ": " + comicItem.chapters.get(0).date);
			Log.e(TAG, "sorting..." + comicItem.chapters.get(0).chapterNumber);
			// Sorts by chapter number, highest first; equal numbers keep their relative order.
			Collections.sort(comicItem.chapters, new Comparator<ChapterInfo>() {
				@Override
				public int compare(ChapterInfo item1, ChapterInfo item2) {
					return item1.chapterNumber > item2.chapterNumber ? -1 : item1.chapterNumber < item2.chapterNumber ? 1 : 0;
				}
			});
			Log.e(TAG, "sorting2..." + comicItem.chapters.get(0).chapterNumber);
			// The indexer gets one label range sized to the chapter count, in descending order to
			// match the displayed list.
			indexerWidget.applyDescendingOrder();
			indexerWidget.addIndexers(this, comicItem.chapters.size());
			indexerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					Log.i(TAG, "OnIndexers change:" + progress);
					if (listAdapter != null && listAdapter.getCount() != 0) {
						// Maps progress to a proportional list position. For example, with 120
						// rows and progress 3, (120 * 3) / 10 = 36. The count includes the
						// header-less adapter rows and any ad placeholders.
						int scrollToPos = ((listAdapter.getCount()) * progress) / 10;
						if (scrollToPos < 0) {
							scrollToPos = 0;
						}
						Log.e(TAG, "Scroll to position:" + scrollToPos);
						listChapters.setSelection(scrollToPos);
					} else {
						Log.e(TAG, "Adapter chapters is null or size = 0, don't do anything");
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});
			reversedList = true;
			// Copies the descending list and reverses the copy, so comicItem.chapters holds
			// chapters in ascending order. onClickChapter and onClickReadComic index into this
			// ascending list.
			ArrayList<ChapterInfo> chapterInfos = new ArrayList<>(comicItem.chapters);
			Log.i(TAG, "Do reverse chapters");
			Collections.reverse(chapterInfos);
			comicItem.chapters = chapterInfos;
			// A new background task is created unless one is still running, whose result then
			// fills the list from comicItem.chapters as it is by then (e.g. after the API update).
			if ((listAdapter == null) || ((listAdapter != null) && listAdapter.getCount() != comicItem.chapters.size())) {
				if (downloadStateChaptersAsync == null || downloadStateChaptersAsync.getStatus() == AsyncTask.Status.FINISHED) {
					downloadStateChaptersAsync = new DownloadStateChaptersAsync(comicItem.chapters);
					downloadStateChaptersAsync.execute();
				}
			}
			// Lists of 50 or more chapters show the fast-scroll strip and leave the list a 15dp
			// right margin so the strip does not cover it. Shorter lists hide the strip and use no
			// margin. The description keeps a 24dp right margin in both cases.
			if (comicItem.chapters.size() >= 50) {
				fastScrollLayout.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams desParams = (LinearLayout.LayoutParams) descriptionLbl.getLayoutParams();
				desParams.rightMargin = margin6dp * 4;
				descriptionLbl.setLayoutParams(desParams);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listChapters.getLayoutParams();
				layoutParams.rightMargin = Utils.convertDpToPixels(15, this);
				listChapters.setLayoutParams(layoutParams);
			} else {
				fastScrollLayout.setVisibility(View.GONE);
				LinearLayout.LayoutParams desParams = (LinearLayout.LayoutParams) descriptionLbl.getLayoutParams();
				desParams.rightMargin = margin6dp * 4;
				descriptionLbl.setLayoutParams(desParams);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listChapters.getLayoutParams();
				layoutParams.rightMargin = Utils.convertDpToPixels(0, this);
				listChapters.setLayoutParams(layoutParams);
			}

		}

	}

	/**
	 * Inserts up to five placeholder rows, at indices 11, 22, 33, 44 and 55, each only if that
	 * index is below the list's size at that moment. For 30 chapters, placeholders go in at 11
	 * (size becomes 31) and at 22 (size 32); 33 is not below 32, so insertion stops at two. The
	 * given list is changed in place and returned.
	 */
	private ArrayList<ChapterInfo> addAdToList(ArrayList<ChapterInfo> chapters) {
		ArrayList<ChapterInfo> data = chapters;
		for (int i = 1; i < 6; i++) {
			if ((i * 11) < data.size()) {
				Log.e(TAG, "addAd position = " + i);
				ChapterInfo chapterInfo = new ChapterInfo();
				chapterInfo.chapterName = "This place is for ad only";
				data.add(i * 11, chapterInfo);
			}
		}
		return data;
	}

	/**
	 * Looks up a source title by id in the country and source JSON stored under "ss_search". Every
	 * call parses the whole document again. The first matching source wins. An empty string is
	 * returned when no source matches or when the stored JSON is missing or malformed.
	 */
	private String getSourceNameFromSourceID(int sourceID) {
		try {
			JSONObject jsonObject = new JSONObject(MyApplication.getInstance().getSharedPreferences().getString("ss_search", ""));
			JSONObject dataJson = jsonObject.getJSONObject("data");
			JSONArray contriesArr = dataJson.getJSONArray("list");
			ArrayList<Country> countries = new ArrayList<Country>();
			ArrayList<String> sourcesDomains = new ArrayList<>();
			ArrayList<String> sourcesTitles = new ArrayList<>();
			for (int i = 0; i < contriesArr.length(); i++) {
				JSONObject countryObj = contriesArr.getJSONObject(i);
				Country country = new Country();
				ArrayList<Source> sources = new ArrayList<>();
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
			// The parsed countries serve only this linear search; nothing is cached between calls.
			for (Country country : countries) {
				for (Source source : country.sources) {
					if (source.id == sourceID) {
						return source.title;
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("dalrelia.manga.reader.DetailsActivity");
		// Reads fresh progress before notifying the adapter, so rows and the resume label show
		// progress made in the reader.
		getReadStatus();
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
		if (readNow != null) {
			if (readStatus.containsKey(comicItem.id)) {
				readNow.setText(R.string.read_resume);
			}
		}
		super.onResume();
	}


	@Override
	public void onBackPressed() {
		// An open progress dialog takes the first back press: it is closed and any pending
		// favorite fetch or push is cancelled. Otherwise back behaves normally.
		if (progress.isShowing()) {
			progress.dismiss();
			networkOperator.cancelRequestByTag(TAG_GET_FAVORITE);
			networkOperator.cancelRequestByTag("favoriteTag");
		} else {
			super.onBackPressed();
		}
	}


	public DatabaseHelper getDatabaseHelper() {
		return databaseHelper;
	}

	/**
	 * Builds the chapter adapter from the ascending list and the offline-state map (chapter id to
	 * availability). Reached from the state task's result; with a null or empty list it only logs.
	 */
	private void fillChapterSelection(ArrayList<ChapterInfo> chapters, HashMap<Integer, Boolean> chapterDownloadState) {
		if (chapters != null && chapters.size() > 0) {
			String[] listTitles = new String[chapters.size()];
			List<String> spinnerArray = new ArrayList<String>();
			for (int i = 0; i < chapters.size(); i++) {
				listTitles[i] = chapters.get(i).chapterName;
				spinnerArray.add(listTitles[i]);
			}
			descriptionLbl.setText(comicItem.description);
			descriptionLandscape.setText(comicItem.description);
			// The header is added on the first fill only. Item clicks subtract 1 for this header.
			if (listChapters.getHeaderViewsCount() == 0) {
				listChapters.addHeaderView(headerChapter, null, false);
			}
			// Works on a copy. If the first chapter number is lower than the second, the copy is
			// reversed so the list shows the newest chapter first.
			ArrayList<ChapterInfo> chaptersAddToView = new ArrayList<ChapterInfo>(chapters);
			if (chaptersAddToView.size() > 1) {
				if (chaptersAddToView.get(0).chapterNumber < chaptersAddToView.get(1).chapterNumber) {
					Collections.reverse(chaptersAddToView);
				}
			}
			// The placeholders are inserted into the copy before it is handed over, so adapter
			// rows and chapter indices differ by the number of placeholders above a row.
			// onClickChapter undoes that shift.
			listAdapter = new SimpleChapterAdapter(this, R.layout.chapter_item_layout, comicItem.id, chapterDownloadState, getLayoutInflater(), new ArrayList<>(addAdToList(chaptersAddToView)));
			listChapters.setAdapter(listAdapter);
			listChapters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
					Log.i(TAG, "onClickItemPos:" + pos);
					// Subtracts the one header row, so pos - 1 is an index among the adapter rows.
					onClickChapter(pos - 1);
				}
			});
			Log.i(TAG, "Set chapters adapter");
		} else {
			Log.i("FillSpinner", "chapters null or size = 0");
		}
	}

	private void fillChapterSelection() {
	}

	/**
	 * Goes straight to the reader at the saved chapter and page; the null view means no tag
	 * overrides the saved position.
	 */
	private void showNoticeResumeLastRead() {
		willResume = true;
		onClickReadComic(null);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Records the orientation in a shared flag; any orientation other than landscape or
		// portrait leaves the flag unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			MyApplication.isLandscape = true;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			MyApplication.isLandscape = false;
		}
	}

	/**
	 * Parses a JSON array whose first object holds the name, author, newest chapter, category,
	 * summary, cover, chapter links and related items. A JSON error or an empty array leaves
	 * bookInfo unchanged and shows a parse-error toast. Chapter titles are rebuilt in
	 * chapterTitles as a side effect.
	 */
	private void parseDetails(String result) {
		BookInfo bookInfo = null;
		ArrayList<ChapterInfo> chapterInfos = new ArrayList<ChapterInfo>();
		chapterTitles = new ArrayList<String>();
		try {
			JSONArray boundJson = new JSONArray(result);
			if (boundJson.length() > 0) {
				JSONObject mainJson = boundJson.getJSONObject(0);
				JSONArray linksArr = mainJson.getJSONArray("chapterLinks");
				JSONArray relatedArr = mainJson.getJSONArray("related");
				for (int i = 0; i < linksArr.length(); i++) {
					JSONObject itemJson = linksArr.getJSONObject(i);
					ChapterInfo chapterInfo = new ChapterInfo();
					chapterInfo.chapterName = itemJson.getString("title");
					chapterTitles.add(chapterInfo.chapterName);
					chapterInfo.chapterLink = itemJson.getString("link");
					chapterInfos.add(chapterInfo);
				}
				ArrayList<ComicItem> relatedItems = new ArrayList<ComicItem>();
				for (int i = 0; i < relatedArr.length(); i++) {
					JSONObject itemJson = relatedArr.getJSONObject(i);
					ComicItem comicItem = new ComicItem();
					comicItem.comicTitle = itemJson.getString("name");
					// Related items get an empty cover, so image loading for them is skipped where
					// an empty check is used.
					comicItem.cover = "";
					comicItem.url = itemJson.getString("link");
					relatedItems.add(comicItem);
				}
				bookInfo = new BookInfo();
				bookInfo.title = mainJson.getString("name");
				bookInfo.composer = mainJson.getString("author").toString();
				bookInfo.latestChapter = mainJson.getString("chapterNew");
				bookInfo.latestUpdate = mainJson.getString("chapterNewDate");
				bookInfo.category = mainJson.getString("category").toString();
				bookInfo.summary = mainJson.getString("description");
				bookInfo.cover = mainJson.getString("cover");
				bookInfo.chapters = chapterInfos;
				bookInfo.relatedItems = relatedItems;
			} else {
				Log.e(TAG, "THERE is no items in array!");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (bookInfo != null) {
			this.bookInfo = bookInfo;
		} else {
			Toast.makeText(this, "Book information parsed error", Toast.LENGTH_LONG).show();
		}
	}

	public void onClickDownloadComic(View view) {
		Toast.makeText(this, R.string.coming_soon_feature, Toast.LENGTH_LONG).show();
	}

	public void getReadStatus() {
		readStatus = MyApplication.getInstance().getLastReadComics();
	}

	public void onClickReadComic(View view) {
		// A null chapter list means no data has arrived yet, so a short toast is shown and the
		// reader is not opened.
		if (comicItem.chapters == null) {
			Toast.makeText(this, "Hãy đợi lấy thông tin trước!", Toast.LENGTH_SHORT).show();
		} else {

			int lastChapPos = 0;
			int lastPagePos = 0;
			// Saved chapter and page positions come from the application's last-read data for this
			// story. Without an entry, both stay 0.
			if (MyApplication.getInstance().getLastReadComicsPosition().containsKey(comicItem.id)) {
				lastChapPos = MyApplication.getInstance().getLastReadComicsPosition().get(comicItem.id);
				lastPagePos = MyApplication.getInstance().getLastReadComics().get(comicItem.id).get(lastChapPos);
			}
			// A ReadStatus tag on the view (set by onClickChapter) overrides the saved position
			// with the tapped chapter and its page.
			if (view != null) {
				if (view.getTag() != null) {
					if (view.getTag() instanceof ReadStatus) {
						ReadStatus readStatus = (ReadStatus) view.getTag();
						lastChapPos = readStatus.chapterPosition;
						lastPagePos = readStatus.pagePosition;
					}
				}
			}
			Intent intent = new Intent(this, ComicActivity.class);
			int realIndex = 0;
			ComicItem comicItemDetail = new ComicItem(comicItem);
			// Starts from index 0 for an ascending list. When the list is descending, the last
			// index is used instead, which is still the lowest chapter number.
			if (comicItemDetail.chapters.size() > 1)
				if (comicItemDetail.chapters.get(0).chapterNumber > comicItemDetail.chapters.get(1).chapterNumber) {
					realIndex = comicItemDetail.chapters.size() - 1;
				}
			try {
				// When resuming, the saved chapter and page are sent; otherwise the start chapter
				// and page 0. Any failure while filling the extras is logged, and the reader is
				// still started.
				intent.putExtra("chapter_pos", willResume ? lastChapPos : realIndex);
				intent.putExtra("current_index", willResume ? lastPagePos : 0);
				intent.putExtra("chapter", comicItemDetail.chapters.get(willResume ? lastChapPos : realIndex));
				intent.putExtra("title", comicItemDetail.chapters.get(willResume ? lastChapPos : realIndex).chapterName);
				intent.putExtra("book_info", comicItemDetail);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			// Reset before leaving, so a later plain "read" does not resume by accident.
			willResume = false;
			startActivity(intent);
		}

	}

	/**
	 * Fetches an HTML page with Jsoup and reads the cover, title, first summary paragraph and
	 * chapter names, links and dates from fixed element ids and classes. The fetch blocks, so this
	 * must run off the main thread, as LoadAsyncTask does. On an IOException the passed-in
	 * bookInfo is returned as it came in.
	 */
	private BookInfo parseTRUYENTRANHTUAN(BookInfo bookInfo, String... urls) {
		try {
			Document doc = Jsoup.connect(urls[0]).get();
			Element main = doc.getElementById("main-content");
			String composer = null;
			String category = null;

			Elements coverElms = main.select("div.reader-cover");
			Element coverElm = coverElms.first();
			Element summaryElm = main.getElementById("reader-summary");
			String coverImg = coverElm.getElementsByAttribute("src").first().attr("src");
			String title = main.select("h1").first().ownText();
			String desciption = summaryElm.select("p").first().ownText();
			Elements infors = main.select("p.misc-infor");
			// Author and category are taken from the second and third info paragraphs only when at
			// least three exist; otherwise both stay null.
			if (infors.size() >= 3) {
				composer = infors.get(1).text();
				category = infors.get(2).text();
			}

			Element chapterElms = main.getElementById("reader-chapter");
			Elements chapNameElms = chapterElms.select("span.chapter-name");
			Elements chapDateElms = chapterElms.select("span.date-name");
			ArrayList<ChapterInfo> chapterInfos = new ArrayList<ChapterInfo>();
			chapterTitles = new ArrayList<String>();
			for (int i = 0; i < chapNameElms.size(); i++) {
				ChapterInfo chapterInfo = new ChapterInfo();
				Element chapterElm = chapNameElms.get(i).select("a").first();
				chapterInfo.chapterName = chapterElm.ownText();
				chapterTitles.add(chapterInfo.chapterName);
				chapterInfo.chapterLink = chapterElm.attr("href");
				// Dates are paired with names by index; names with no date at that index keep an
				// unset date.
				if (chapDateElms.size() > i) {
					chapterInfo.date = chapDateElms.get(i).ownText();
				}
				chapterInfos.add(chapterInfo);
			}
			for (String title1 : chapterTitles) {
				Log.i(TAG, "After reverse titles:" + title1);
			}
			bookInfo = new BookInfo();
			bookInfo.title = title;
			bookInfo.composer = composer;
			bookInfo.category = category;
			bookInfo.summary = desciption;
			bookInfo.cover = coverImg;
			bookInfo.chapters = chapterInfos;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bookInfo;
	}

	/**
	 * Turns a row index (header already removed) into an index in the ascending
	 * comicItem.chapters. First it removes the ad rows above the tap, then it flips the order.
	 * Example with 30 chapters and placeholders at rows 11 and 22: a tap on row 13 gives 13 / 11 =
	 * 1, so truePosition = 12, and realPosition = 30 - 12 - 1 = 17.
	 */
	private void onClickChapter(int position) {
		int truePosition;
		// Each block of 11 rows up to row 65 has one placeholder above it. From row 66 on, all
		// five placeholders are above the tap, so 5 is subtracted.
		if ((position / 11) <= 5) {
			truePosition = position - position / 11;
		} else {
			truePosition = position - 5;
		}
		int realPosition;
		// This value is kept only for lists of one or two chapters; the check below replaces it
		// for longer lists.
		if ((truePosition / 11) <= 5) {
			realPosition = (comicItem.chapters.size() - 1) - truePosition + (truePosition / 11);
		} else {
			realPosition = (comicItem.chapters.size() - 1) - truePosition + (5);
		}

		// For more than two chapters, the descending display index is mirrored into the ascending
		// list: index 0 on screen becomes the last index.
		if (comicItem.chapters.size() > 2) {
			realPosition = comicItem.chapters.size() - truePosition - 1;
		}
		// If the tapped chapter has a saved page above 0, the reader opens at that page through a
		// tagged dummy view, and the code below is skipped.
		if (readStatus.containsKey(comicItem.id)) {
			final HashMap<Integer, Integer> data = readStatus.get(comicItem.id);
			if ((data.size() > 0) && (data.containsKey(realPosition)) && (data.get(realPosition) > 0)) {
				willResume = true;
				View view = new View(this);
				ReadStatus readStatus1 = new ReadStatus();
				readStatus1.chapterPosition = realPosition;
				readStatus1.pagePosition = data.get(realPosition);
				view.setTag(readStatus1);
				onClickReadComic(view);
				return;
			}
		}
		Intent intent = new Intent(this, ComicActivity.class);
		ComicItem comicItemDetail = new ComicItem(comicItem);
		// The copy passed as book_info is put into ascending order if it arrives descending. The
		// chapter itself is always taken from comicItem.chapters at realPosition.
		if (comicItemDetail.chapters.size() > 1)
			if (comicItemDetail.chapters.get(0).chapterNumber > comicItemDetail.chapters.get(1).chapterNumber) {
				Collections.reverse(comicItemDetail.chapters);
			}
		intent.putExtra("chapter", comicItem.chapters.get(realPosition));
		intent.putExtra("chapter_pos", realPosition);
		intent.putExtra("title", comicItem.chapters.get(realPosition).chapterName);
		intent.putExtra("book_info", comicItemDetail);
		startActivity(intent);
	}

	private ArrayList<String> getChapterTitle() {
		return chapterTitles;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_settings:
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void onClickBackButton(View view) {
		if (progress.isShowing()) {
			progress.dismiss();
			networkOperator.cancelRequestByTag(TAG_GET_FAVORITE);
			networkOperator.cancelRequestByTag("favoriteTag");
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Toggles the favorite in the shared id set and in the database right away, then remembers the
	 * change. For a logged-in user it fetches the server list; getFavoriteSuccess merges the two
	 * and applies the remembered change on top.
	 */
	public void onClickFavorite(View view) {
		if (MyApplication.favoriteId.contains(comicItem.id)) {
			favoritedComic = null;
			removedFavoriteComic = new ComicItem(comicItem);
			MyApplication.favoriteId.remove(comicItem.id);
			databaseHelper.removeFavorite(MyApplication.sourceId, comicItem.id);
			User user = CacheUtils.getUserLogin(this);
			if (user != null) {
				networkOperator.getFavorite(TAG_GET_FAVORITE, user.userId,
						getFavoriteSuccess, getFavoriteError, "");
			}
			favoriteBtn.setImageResource(R.drawable.ic_detail_favorit);
		} else {
			MyApplication.favoriteId.add(comicItem.id);
			favoritedComic = new ComicItem(comicItem);
			removedFavoriteComic = null;
			databaseHelper.insertFavorite(MyApplication.sourceId, comicItem);
			User user = CacheUtils.getUserLogin(this);
			if (user != null) {
				networkOperator.getFavorite(TAG_GET_FAVORITE, user.userId,
						getFavoriteSuccess, getFavoriteError, "");
			}
			favoriteBtn.setImageResource(R.drawable.ic_detail_favorit_active);
		}
	}

	/**
	 * Merges the server's favorite list with the local one and stores the result. For the same
	 * story the entry with the larger lastRead wins, and ties keep the cached entry. The pending
	 * toggle is then applied, the shared id set is rebuilt, and the database and server are
	 * rewritten. Any exception is printed, and the progress dialog is closed afterwards.
	 */
	private Response.Listener getFavoriteSuccess = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response, String s) {
			Log.i(TAG, "GetFVOk" + response.toString());
			if (!Utils.isActivityDestroyed(DetailsActivity.this)) {
				try {
					// A response without a status key counts as successful.
					boolean status = true;
					if (response.has("status")) {
						status = response.getBoolean("status");
					}
					if (status) {
						/**
						 * Syncing favorite list from server
						 */
						if (response.has("data")) {
							JSONObject dataJson = response.getJSONObject("data");
							JSONArray listJson = dataJson.getJSONArray("list");
							Log.i("listJson", listJson.toString());
							if (listJson.length() > 0) {
								boolean needCached = false;
								ArrayList<ComicItem> cachedItems = databaseHelper.getFavorite(MyApplication.sourceId);
								ArrayList<ComicItem> receivedIems = new ArrayList<>();
								for (int i = 0; i < listJson.length(); i++) {
									JSONObject itemJson = listJson.getJSONObject(i);
									ComicItem comicItem = new ComicItem();
									comicItem.id = itemJson.getInt("story_id");
									comicItem.sourceId = itemJson.getInt("source_id");
									if (itemJson.has("last_time_read")) {
										comicItem.lastRead = itemJson.getInt("last_time_read");
									}
									if (itemJson.has("story_name")) {
										comicItem.comicTitle = itemJson.getString("story_name");
									} else {
										Log.i(TAG, "FAV - Has no story_name key");
										// Without a name from the server, the story is looked up
										// in the local database by the ids set above, and the item
										// returned is used from here on.
										comicItem = databaseHelper.getComicsInfo(MyApplication.sourceId, comicItem);
									}
									if (itemJson.has("story_image")) {
										comicItem.cover = itemJson.getString("story_image");
									}
									if (itemJson.has("last_time_favorite")) {
										// When both timestamps are present, last_time_favorite
										// overrides last_time_read as lastRead.
										comicItem.lastRead = itemJson.getLong("last_time_favorite");
									}
									receivedIems.add(comicItem);
									// This flag becomes true as soon as one item is read, so with
									// a non-empty server list the reinsert and push below always
									// run.
									needCached = true;
								}
								/**merge data from local database and data from api,
								* 1. If data have same story id , compare last read favorite time, pick favorite with last read favorite time large
								* 2. Add remain item into  gotten item list
									3. Sync again list item*/
								ArrayList<ComicItem> duplicatedCacheItems = new ArrayList<>();
								ArrayList<ComicItem> duplicatedReceiveingItems = new ArrayList<>();
								for (int i = 0; i < receivedIems.size(); i++) {
									for (int j = 0; j < cachedItems.size(); j++) {
										if (cachedItems.get(j).id == receivedIems.get(i).id) {
											// Example: a cached item with id 7 and lastRead 100
											// against a received one with id 7 and lastRead 200
											// drops the cached copy. If both had lastRead 200, the
											// received copy would be dropped instead.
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
								// After removing the losers, the remaining cached items are added,
								// giving a union with one entry per story id.
								cachedItems.removeAll(duplicatedCacheItems);
								receivedIems.removeAll(duplicatedReceiveingItems);
								receivedIems.addAll(cachedItems);
								// A just-added favorite is appended if the server list does not
								// have it yet.
								if (favoritedComic != null) {
									boolean existed = false;
									for (int i = 0; i < receivedIems.size(); i++) {
										if (receivedIems.get(i).id == favoritedComic.id) {
											existed = true;
										}
									}
									if (!existed) {
										receivedIems.add(favoritedComic);
										needCached = true;
									}
								} else if (removedFavoriteComic != null) {
									// A just-removed favorite is taken out if the merge brought it
									// back from the server. Only the first match is removed.
									int existedIndex = -1;
									for (int i = 0; i < receivedIems.size(); i++) {
										if (receivedIems.get(i).id == removedFavoriteComic.id) {
											existedIndex = i;
											break;
										}
									}
									if (existedIndex != -1) {
										receivedIems.remove(existedIndex);
										needCached = true;
									}
								}
								// Sorts by lastRead, oldest first, before the list is written to
								// the database.
								Collections.sort(receivedIems, new Comparator<ComicItem>() {
									@Override
									public int compare(ComicItem item1, ComicItem item2) {
										return item1.lastRead > item2.lastRead ? 1 : item1.lastRead < item2.lastRead ? -1 : 0;
									}
								});
								// Replaces the shared set with a new one, so other screens see
								// exactly the merged ids.
								MyApplication.favoriteId = new HashSet<Integer>();
								for (ComicItem item : receivedIems) {
									MyApplication.favoriteId.add(item.id);
								}
								Log.i(TAG, "need notify:" + needCached + ",size:" + cachedItems.size());
								// The table is cleared before the merged items are inserted again
								// one by one.
								databaseHelper.clearFavorite(-1);
								if (needCached) {
									for (int i = 0; i < receivedIems.size(); i++) {
										databaseHelper.insertFavorite(MyApplication.sourceId, receivedIems.get(i));
									}
									syncFavoriteToServer(receivedIems);
								}
							} else {
								// An empty list from the server leads to pushing the local
								// favorites up instead.
								syncFavoriteToServer(databaseHelper.getFavorite(MyApplication.sourceId));
							}

						}


					} else {
						// A false status also pushes the local favorites, so the server gets the
						// device's list.
						syncFavoriteToServer(databaseHelper.getFavorite(MyApplication.sourceId));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				progress.dismiss();
			}
		}
	};

	private Response.ErrorListener getFavoriteError = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error, String s) {
			// The message is shown in the toast as well, and the dialog is closed only while the
			// activity is alive.
			String message = error.getMessage() !=null?error.getMessage():
					error.networkResponse != null?"Status error:" + error.networkResponse.statusCode : "Unknown";
			Log.i(TAG, "get favorite error:" + message);
			if (!Utils.isActivityDestroyed(DetailsActivity.this)) {
				Toast.makeText(DetailsActivity.this,
						"Get favorite error " + message,
						Toast.LENGTH_LONG).show();
				progress.dismiss();
			}
		}
	};

	public void onClickDownloadChapters(View view) {
		// Passes the whole comic, including its current chapter order, to the chapter selection
		// screen.
		Intent intent = new Intent(this, ChaptersSelectionActivity.class);
		intent.putExtra("info", comicItem);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// Cancelling lets the task stop before its result reaches fillChapterSelection on a
		// destroyed activity.
		if (downloadStateChaptersAsync != null) {
			if (!downloadStateChaptersAsync.isCancelled()) {
				downloadStateChaptersAsync.cancel(true);
			}
		}
		// Stops the progress runnable chain and the pending detail request, so neither calls back
		// into this activity after it is gone.
		handler.removeCallbacks(updateProgressTest);
		networkOperator.cancelRequestByTag(TAG_REQUEST_DETAIL);
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Sends the user id, the stored access token and one entry per story (id, name, image, source,
	 * favorite time) under "data". It returns at once when there is no synced user. The result is
	 * only logged.
	 */
	private void syncFavoriteToServer(ArrayList<ComicItem> favoriteList) {
		User user = MyApplication.syncUser();
		if(user == null){
			return;
		}
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user_id", user.userId);
			jsonObject.put("access_token", MyApplication.getInstance().getSharedPreferences().getString("acctk", ""));
			JSONArray comicsArr = new JSONArray();
			for (int i = 0; i < favoriteList.size(); i++) {
				JSONObject storyJson = new JSONObject();
				storyJson.put("story_id", favoriteList.get(i).id);
				storyJson.put("story_name", favoriteList.get(i).comicTitle);
				storyJson.put("story_image", favoriteList.get(i).cover);
				storyJson.put("source_id", favoriteList.get(i).sourceId);
				// A zero favorite time is replaced by the current time in seconds since the epoch.
				storyJson.put("last_time_favorite", favoriteList.get(i).lastRead == 0 ?
						System.currentTimeMillis() / 1000 : favoriteList.get(i).lastRead);
				comicsArr.put(storyJson);
			}
			jsonObject.put("data", comicsArr);

			String jsonPushString = jsonObject.toString();
			Log.i(TAG, comicsArr.toString());
			networkOperator.pushFavorite("favoriteTag", jsonPushString, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response, String s) {
					Log.i(TAG, "Send favorite ok" + response.toString());
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error, String s) {
					String message = error.getMessage() != null?error.getMessage() : error.networkResponse !=null? "Status error:" + error.networkResponse.statusCode : "Unknown";
					Log.i(TAG, "Send favorite error:" + message);
				}
			}, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs the blocking HTML fetch on a worker thread and stores the parsed book on the activity;
	 * a null result shows a parse-error toast.
	 */
	private class LoadAsyncTask extends AsyncTask<String, Void, BookInfo> {

		@Override
		protected BookInfo doInBackground(String... urls) {
			BookInfo bookInfo = null;
			return parseTRUYENTRANHTUAN(bookInfo, urls);
		}

		@Override
		protected void onPostExecute(BookInfo bookInfo) {
			if (bookInfo != null) {
				DetailsActivity.this.bookInfo = bookInfo;
			} else {
				Toast.makeText(DetailsActivity.this, "Book information parsed error", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("dalrelia.manga.reader.DetailsActivity");
		super.onStart();
	}

	/**
	 * Checks on a worker thread which chapters are stored offline, keyed by chapter id.
	 */
	private class DownloadStateChaptersAsync extends AsyncTask<Void, Void, HashMap<Integer, Boolean>> {

		private ArrayList<ChapterInfo> chapterInfos;

		/**
		 * Keeps the list it was given, so the check covers the chapters present when fillViews
		 * started it.
		 */
		public DownloadStateChaptersAsync(ArrayList<ChapterInfo> chapterInfos) {
			this.chapterInfos = chapterInfos;
		}

		@Override
		protected HashMap<Integer, Boolean> doInBackground(Void... voids) {
			HashMap<Integer, Boolean> state = new HashMap<>();
			for (int i = 0; i < chapterInfos.size(); i++) {
				boolean available = StorageUtils.isChapterAvailableLocallyBySharedPref(comicItem.id, chapterInfos.get(i).chapterId);
				state.put(chapterInfos.get(i).chapterId, available);
			}
			return state;
		}

		@Override
		protected void onPostExecute(HashMap<Integer, Boolean> hashMap) {
			// The adapter is built from comicItem.chapters as it is now, which may be a newer list
			// than the one that was checked.
			fillChapterSelection(comicItem.chapters, hashMap);
		}
	}
}
