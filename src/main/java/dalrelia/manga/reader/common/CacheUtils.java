/*
 * Saves app state as Java-serialized objects in the app's private files directory and reads it
 * back. The stores are read chapters, shown ad ids, per-ad promote items, a category mapping,
 * recent comics, last-read maps, feature banners, top-hot groups, a collection group and the
 * logged-in user. Most stores pair one fixed file name with one writer and one reader, and writers
 * replace the whole file, so callers update a store by reading it, changing the object and writing
 * it back. Readers catch file, stream and class-lookup errors and fall back to an empty collection
 * or null. cacheRecent(Context, ComicItem) does that read-modify-write itself, and the JSON
 * cacheUser overload builds the User it stores and sets the app's login flag.
 */
package dalrelia.manga.reader.common;

import android.content.Context;
import android.util.Log;

import com.dalravel.model.PromoteItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.model.Banner;
import dalrelia.manga.reader.model.CollectionGroup;
import dalrelia.manga.reader.model.ComicItem;
import dalrelia.manga.reader.model.GroupComicItem;
import dalrelia.manga.reader.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; the only state shared between calls is the set of files under the Context's
 * private files directory, named by the string literals in each method.
 */
public class CacheUtils {

	/**
	 * Writes the set as one serialized object to read_chapts, which getReadChapters reads back.
	 * Errors are only logged, so the caller cannot tell whether the write succeeded.
	 */
	public static void cacheReadChapters(Context context,
			HashSet<String> listRead) {
		FileOutputStream fos = null;
		ObjectOutputStream output = null;
		try {
			// openFileOutput without MODE_APPEND truncates the file, so the set passed in must
			// hold every read chapter, not just the new ones.
			fos = context.openFileOutput("read_chapts",
					context.MODE_PRIVATE);
			output = new ObjectOutputStream(fos);
			output.writeObject(listRead);
			Log.w("CacheUtil", "cached chapters read");
		} catch (FileNotFoundException fe) {
			Log.w("CacheUtil", "FileNotFound cached chapters error");
		} catch (IOException e) {
			Log.w("CacheUtil", "IOException cached chapters error");
			e.printStackTrace();
		} finally {
			// Closing the object stream flushes its buffered serialized bytes and closes fos
			// beneath it.
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					Log.i("CacheUtil",
							"IOException cached chapters ERROR when close stream");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the set stored by cacheReadChapters, or the fresh empty set when the file is absent,
	 * corrupt or names an unknown class, because each catch leaves the default untouched.
	 */
	@SuppressWarnings("unchecked")
	public static HashSet<String> getReadChapters(Context context) {
		HashSet<String> listRead = new HashSet<String>();
		ObjectInputStream objectinputstream = null;
		try {
			FileInputStream streamIn = context
					.openFileInput("read_chapts");
			objectinputstream = new ObjectInputStream(streamIn);
			// readObject rebuilds the whole set in one call, matching the single writeObject in
			// cacheReadChapters.
			listRead = (HashSet<String>) objectinputstream.readObject();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (objectinputstream != null) {
				try {
					objectinputstream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return listRead;
	}

	/**
	 * Same pattern as cacheReadChapters, but for an ordered list in adids; ArrayList serialization
	 * keeps both order and duplicates.
	 */
	public static void cacheShowedAdIds(Context context,
			ArrayList<String> adIds) {
		FileOutputStream fos = null;
		ObjectOutputStream output = null;
		try {
			fos = context.openFileOutput("adids",
					context.MODE_PRIVATE);
			output = new ObjectOutputStream(fos);
			output.writeObject(adIds);
			Log.w("CacheUtil", "cacheShowedAdIds size");
		} catch (FileNotFoundException fe) {
			Log.w("CacheUtil", "FileNotFound cacheShowedAdIds error");
		} catch (IOException e) {
			Log.w("CacheUtil", "IOException cacheShowedAdIds error");
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					Log.i("CacheUtil",
							"IOException cacheShowedAdIds ERROR when close stream");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the list from adids, or an empty list when a caught read error occurs.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<String> getShowedAdIds(Context context) {
		ArrayList<String> listRead = new ArrayList<String>();
		ObjectInputStream objectinputstream = null;
		try {
			FileInputStream streamIn = context
					.openFileInput("adids");
			objectinputstream = new ObjectInputStream(streamIn);
			listRead = (ArrayList<String>) objectinputstream
					.readObject();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (objectinputstream != null) {
				try {
					objectinputstream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return listRead;
	}

	/**
	 * Stores one PromoteItem in a file named by adId itself, so each ad gets its own file and
	 * writing the same adId again overwrites it. A null id or item only logs and writes nothing.
	 */
	public static void cacheSkipAd(Context context, String adId,
			PromoteItem ad) {
		if (adId == null || ad == null) {
			Log.i("CacheUtil", "ads id null or item null" + adId + "," + ad);
			return;
		}
		FileOutputStream fos = null;
		ObjectOutputStream output = null;
		try {
			// adId is used directly as a file name inside the private files directory, so it must
			// not contain a path separator.
			fos = context.openFileOutput(adId, context.MODE_PRIVATE);
			output = new ObjectOutputStream(fos);
			output.writeObject(ad);
			Log.w("CacheUtil", "cacheShowedAdIds size");
		} catch (FileNotFoundException fe) {
			Log.w("CacheUtil", "FileNotFound cacheShowedAdIds error");
		} catch (IOException e) {
			Log.w("CacheUtil", "IOException cacheShowedAdIds error");
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					Log.i("CacheUtil",
							"IOException cacheShowedAdIds ERROR when close stream");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the PromoteItem saved by cacheSkipAd under adId. It returns null when nothing was
	 * saved or the read fails, unlike the list readers, which default to empty.
	 */
	public static PromoteItem getCacheSkipAd(Context context,
			String adId) {
		PromoteItem ad = null;
		ObjectInputStream objectinputstream = null;
		try {
			FileInputStream streamIn = context.openFileInput(adId);
			objectinputstream = new ObjectInputStream(streamIn);
			ad = (PromoteItem) objectinputstream.readObject();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (objectinputstream != null) {
				try {
					objectinputstream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ad;
	}

	/**
	 * Returns the String-to-String map from categoriesmapping, or an empty map on a caught error.
	 * The size log runs only after a successful read.
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, String> getCategoriesMapping(
			Context context) {
		HashMap<String, String> categories = new HashMap<String, String>();
		ObjectInputStream in = null;
		try {
			FileInputStream streamIn = context
					.openFileInput("categoriesmapping");
			in = new ObjectInputStream(streamIn);
			categories = (HashMap<String, String>) in.readObject();
			Log.i("CacheUtil",
					"getCategoriesMapping size:" + categories.size());
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return categories;
	}

	/**
	 * Writer for getCategoriesMapping; the map is written whole, so merging with earlier entries
	 * is the caller's job.
	 */
	public static void cacheCategoriesForMapping(Context context,
			HashMap<String, String> categoriesById) {
		FileOutputStream fos = null;
		ObjectOutputStream output = null;
		try {
			fos = context.openFileOutput("categoriesmapping",
					context.MODE_PRIVATE);
			output = new ObjectOutputStream(fos);
			output.writeObject(categoriesById);
			Log.w("CacheUtil", "cache categories for mapping size "
					+ categoriesById.size());
		} catch (FileNotFoundException fe) {
			Log.w("CacheUtil", "FileNotFound cache categories for mapping error");
		} catch (IOException e) {
			Log.w("CacheUtil", "IOException cache categories for mapping error");
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					Log.i("CacheUtil",
							"IOException cache categories for mapping ERROR when close stream");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes the set to the fixed file Status0, replacing its contents.
	 */
	public static void cacheListStatus(Context context, int index,
			HashSet<String> listStatus) {
		FileOutputStream fos = null;
		ObjectOutputStream output = null;
		try {
			fos = context.openFileOutput("Status0",
					context.MODE_PRIVATE);
			output = new ObjectOutputStream(fos);
			output.writeObject(listStatus);
			Log.w("CacheUtil", "cacheListStatus size " + listStatus.size());
		} catch (FileNotFoundException fe) {
			Log.w("CacheUtil", "FileNotFound cacheListStatus error");
		} catch (IOException e) {
			Log.w("CacheUtil", "IOException cacheListStatus error");
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					Log.i("CacheUtil",
							"IOException cacheListStatus ERROR when close stream");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds the set from the status_arr string resource and reads no file. Duplicate strings in
	 * the array collapse to one entry, and an empty array gives an empty set.
	 */
	public static HashSet<String> getListStatus(Context context, int index) {
		HashSet<String> liststatus = new HashSet<String>();
		String[] sstatus = context.getResources().getStringArray(
				R.array.status_arr);
		for (int i = 0; i < sstatus.length; i++) {
			liststatus.add(sstatus[i]);
		}
		return liststatus;
	}

	/**
	 * Reads cache_recent and returns it sorted newest first. Every read error is silently ignored
	 * and yields an empty list.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<ComicItem> getRecents(Context context) {
		ArrayList<ComicItem> listrecentComicItems = new ArrayList<ComicItem>();
		ObjectInputStream in = null;
		try {
			FileInputStream streamIn = context
					.openFileInput("cache_recent");
			in = new ObjectInputStream(streamIn);
			listrecentComicItems = (ArrayList<ComicItem>) in.readObject();

		} catch (FileNotFoundException e1) {
		} catch (StreamCorruptedException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// Sorting is skipped for an empty list. Collections.sort is stable, so items with equal
		// lastRead keep their stored order.
		if (listrecentComicItems.size() > 0) {
			// Most recently read first
			Collections.sort(listrecentComicItems,
					new Comparator<ComicItem>() {
						@Override
						public int compare(ComicItem i1, ComicItem i2) {
							// Reversed comparison: for lastRead values 5 and 9, compare(5, 9)
							// returns 1, so the item read at 9 sorts ahead.
							return i1.lastRead < i2.lastRead ? 1
									: i1.lastRead > i2.lastRead ? -1 : 0;
						}
					});
		}
		Log.i("CacheUtils", "Get recent " + listrecentComicItems.size());

		return listrecentComicItems;
	}

	/**
	 * Read-modify-write of cache_recent: loads the current list, puts item at the head and
	 * rewrites the whole file. A failed read leaves list empty, so the file is then rewritten
	 * holding just this item.
	 */
	@SuppressWarnings("unchecked")
	public static void cacheRecent(Context context, ComicItem item) {
		ObjectInputStream in = null;
		ArrayList<ComicItem> list = new ArrayList<ComicItem>();
		try {
			FileInputStream streamIn = context
					.openFileInput("cache_recent");
			in = new ObjectInputStream(streamIn);
			list = (ArrayList<ComicItem>) in.readObject();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Move the item to the front and keep at most 30 recent entries
		if (list.size() > 0) {
			int index = -1;
			// The first entry with the same id marks the comic's old position. The stored copy is
			// then replaced by the passed item, so the item's newer fields win.
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).id == item.id) {
					index = i;
					break;
				}
			}
			// Both branches insert at index 0. Removing the old copy first keeps the comic from
			// appearing twice.
			if (index != -1) {
				list.remove(index);
				list.add(0, item);
			} else {
				list.add(0, item);
			}
			try {
				// Trims from the tail. With 30 entries stored and a new comic added, size 31 drops
				// index 30, which is the oldest entry at the end.
				while (list.size() > 30) {
					list.remove(30);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// For an empty store, the item becomes the sole entry and no trim is needed.
			list.add(item);
		}

		FileOutputStream fos = null;
		ObjectOutputStream output = null;
		try {
			// The trimmed list replaces cache_recent whole; a FileNotFoundException here is
			// dropped without a log.
			fos = context.openFileOutput("cache_recent",
					context.MODE_PRIVATE);
			output = new ObjectOutputStream(fos);
			output.writeObject(list);
			Log.w("CacheUtil", "cached recent with size " + list.size());
		} catch (FileNotFoundException fe) {
		} catch (IOException e) {
			Log.w("CacheUtil", "IOException cache recent error");
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Overwrites cache_recent with the caller's list as given, with no dedup or 30-entry cap;
	 * getRecents sorts whatever was stored.
	 */
	public static void cacheRecent(Context context,
			ArrayList<ComicItem> comicItems) {
		FileOutputStream fos = null;
		ObjectOutputStream output = null;
		try {
			fos = context.openFileOutput("cache_recent",
					context.MODE_PRIVATE);
			output = new ObjectOutputStream(fos);
			output.writeObject(comicItems);
			Log.w("CacheUtil", "cached recent with size " + comicItems.size());
		} catch (FileNotFoundException fe) {
		} catch (IOException e) {
			Log.w("CacheUtil", "IOException cache recent error");
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the nested Integer map from c_lastread, or an empty map. A missing file or IO error
	 * is silent, while a corrupt stream or unknown class prints a trace.
	 */
	public static HashMap<Integer, HashMap<Integer, Integer>> getLastReadComics(
			Context context) {
		HashMap<Integer, HashMap<Integer, Integer>> res = new HashMap<Integer, HashMap<Integer, Integer>>();
		ObjectInputStream in = null;
		try {
			FileInputStream streamIn = context
					.openFileInput("c_lastread");
			in = new ObjectInputStream(streamIn);
			res = (HashMap<Integer, HashMap<Integer, Integer>>) in
					.readObject();
			Log.i("CacheUtil", "getLastReadComics size:" + res.size());
		} catch (FileNotFoundException e1) {
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}

	/**
	 * Writer for getLastReadComics; the whole nested map replaces c_lastread.
	 */
	public static void cacheLastReadComics(Context context,
			HashMap<Integer, HashMap<Integer, Integer>> lastRead) {
		FileOutputStream fos = null;
		ObjectOutputStream output = null;
		try {
			fos = context.openFileOutput("c_lastread",
					context.MODE_PRIVATE);
			output = new ObjectOutputStream(fos);
			output.writeObject(lastRead);
			Log.w("CacheUtil", "cached last read with size " + lastRead.size());
		} catch (FileNotFoundException fe) {
		} catch (IOException e) {
			Log.w("CacheUtil", "IOException cache last read error");
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same read pattern as getLastReadComics, for the flat Integer map in c_lastreadcpos.
	 */
	public static HashMap<Integer, Integer> getLastReadComicsChapterPosition(
			Context context) {
		HashMap<Integer, Integer> res = new HashMap<Integer, Integer>();
		ObjectInputStream in = null;
		try {
			FileInputStream streamIn = context
					.openFileInput("c_lastreadcpos");
			in = new ObjectInputStream(streamIn);
			res = (HashMap<Integer, Integer>) in.readObject();
			Log.i("CacheUtil", "getLastReadComicsChapterPosition size:"
					+ res.size());
		} catch (FileNotFoundException e1) {
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}

	/**
	 * Writer for getLastReadComicsChapterPosition; the whole map replaces c_lastreadcpos.
	 */
	public static void cacheLastReadComicsChapterPosition(Context context,
			HashMap<Integer, Integer> lastRead) {
		FileOutputStream fos = null;
		ObjectOutputStream output = null;
		try {
			fos = context.openFileOutput("c_lastreadcpos",
					context.MODE_PRIVATE);
			output = new ObjectOutputStream(fos);
			output.writeObject(lastRead);
			Log.w("CacheUtil",
					"cached last read chapter position with size "
							+ lastRead.size());
		} catch (FileNotFoundException fe) {
		} catch (IOException e) {
			Log.w("CacheUtil",
					"IOException cache last read chapter position error");
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the banner list from cache_f_bannners, or null if the file is absent or unreadable,
	 * so callers must null-check. Caught errors leave no trace beyond the N/A in the log.
	 */
	public static ArrayList<Banner> getFeatureBanner(Context context) {
		ArrayList<Banner> res = null;
		ObjectInputStream in = null;
		try {
			FileInputStream streamIn = context
					.openFileInput("cache_f_bannners");
			in = new ObjectInputStream(streamIn);
			res = (ArrayList<Banner>) in.readObject();
		} catch (FileNotFoundException e1) {
		} catch (StreamCorruptedException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		Log.i("CacheUtils", "Get feature banner "
				+ (res == null ? "N/A" : "size:" + res.size()));

		return res;
	}

	/**
	 * Writer for getFeatureBanner; a null context returns before any file is touched.
	 */
	public static void cacheFeatureBanners(Context context,
			ArrayList<Banner> comicItems) {

		if (context == null) {
			return;
		}
		FileOutputStream fos = null;
		ObjectOutputStream output = null;
		try {
			fos = context.openFileOutput("cache_f_bannners",
					context.MODE_PRIVATE);
			output = new ObjectOutputStream(fos);
			output.writeObject(comicItems);
			Log.w("CacheUtil", "cached feature banners with size "
					+ comicItems.size());
		} catch (FileNotFoundException fe) {
		} catch (IOException e) {
			Log.w("CacheUtil", "IOException cache recent error");
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Returns the group list in cache_f_tophot, or null, following the same pattern as
	 * getFeatureBanner.
	 */
	public static ArrayList<GroupComicItem> getFeatureTopHotGroupItems(
			Context context) {
		ArrayList<GroupComicItem> res = null;
		ObjectInputStream in = null;
		try {
			FileInputStream streamIn = context.openFileInput("cache_f_tophot");
			in = new ObjectInputStream(streamIn);
			res = (ArrayList<GroupComicItem>) in.readObject();
		} catch (FileNotFoundException e1) {
		} catch (StreamCorruptedException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		Log.i("CacheUtils", "Get feature group top hot items "
				+ (res == null ? "N/A" : "size:" + res.size()));

		return res;
	}

	/**
	 * Writer for getFeatureTopHotGroupItems, with the same null-context guard.
	 */
	public static void cacheFeatureTopHotGroupItems(Context context,
			ArrayList<GroupComicItem> comicItems) {

		if (context == null) {
			return;
		}
		FileOutputStream fos = null;
		ObjectOutputStream output = null;
		try {
			fos = context.openFileOutput("cache_f_tophot",
					context.MODE_PRIVATE);
			output = new ObjectOutputStream(fos);
			output.writeObject(comicItems);
			Log.w("CacheUtil", "cached feature top hot with size "
					+ comicItems.size());
		} catch (FileNotFoundException fe) {
		} catch (IOException e) {
			Log.w("CacheUtil", "IOException cache recent error");
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Returns the single CollectionGroup from cache_f_collections, or null. The log calls
	 * getCollections() only on a non-null result.
	 */
	public static CollectionGroup getCollectionGroupItems(Context context) {
		CollectionGroup res = null;
		ObjectInputStream in = null;
		try {
			FileInputStream streamIn = context
					.openFileInput("cache_f_collections");
			in = new ObjectInputStream(streamIn);
			res = (CollectionGroup) in.readObject();
		} catch (FileNotFoundException e1) {
		} catch (StreamCorruptedException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		Log.i("CacheUtils",
				"Get cache collection group. items "
						+ (res == null ? "N/A" : "size:"
								+ res.getCollections().size()));

		return res;
	}

	/**
	 * Writer for getCollectionGroupItems. A null context exits early, and the log reads the
	 * group's collection count and index after writing.
	 */
	public static void cacheCollectionGroupItems(Context context,
			CollectionGroup collectionGroup) {

		if (context == null) {
			return;
		}
		FileOutputStream fos = null;
		ObjectOutputStream output = null;
		try {
			fos = context.openFileOutput("cache_f_collections",
					context.MODE_PRIVATE);
			output = new ObjectOutputStream(fos);
			output.writeObject(collectionGroup);
			Log.w("CacheUtil", "cached collection group top hot with size "
					+ collectionGroup.getCollections().size() + ",index:"
					+ collectionGroup.getIndex());
		} catch (FileNotFoundException fe) {
		} catch (IOException e) {
			Log.w("CacheUtil",
					"IOException cache collection group top hot error");
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Returns the User saved in lgk by either cacheUser overload, or null when no user has been
	 * cached or the file cannot be read.
	 */
	public static User getUserLogin(Context context) {
		User user = null;
		ObjectInputStream in = null;
		try {
			FileInputStream streamIn = context.openFileInput("lgk");
			in = new ObjectInputStream(streamIn);
			user = (User) in.readObject();
		} catch (FileNotFoundException e1) {
		} catch (StreamCorruptedException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return user;
	}

	/**
	 * Serializes an already-built User to lgk, replacing any previous login. Unlike the JSON
	 * overload, it does not change the app's login flag.
	 */
	public static void cacheUser(Context context, User user) {
		FileOutputStream fos = null;
		ObjectOutputStream output = null;
		try {
			fos = context.openFileOutput("lgk", context.MODE_PRIVATE);
			output = new ObjectOutputStream(fos);
			output.writeObject(user);
			Log.w("CacheUtil", "ckU!");
		} catch (FileNotFoundException fe) {
			Log.w("CacheUtil", "FileNotFound ckU error");
		} catch (IOException e) {
			Log.w("CacheUtil", "IOException ckU error");
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					Log.i("CacheUtil", "IOException ckU ERROR when close stream");
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Deletes lgk by deriving a files path from the cache directory path. The result of delete is
	 * only logged, and false covers both a missing file and a failed delete.
	 */
	public static void clearUser(Context context){
		String currentPackagePath = context.getCacheDir().getAbsolutePath();
		// Keeps everything up to and including the last slash, so a/b/cache becomes a/b/, and then
		// /files/lgk is appended.
		currentPackagePath = currentPackagePath.substring(0, currentPackagePath.lastIndexOf("/") + 1);
		File file = new File(currentPackagePath + "/files/lgk");
		boolean status = file.delete();
		Log.i("CacheUtils", "Clear success status:" + status);
	}

	/**
	 * Parses a login response, stores the resulting User in lgk and sets the app's login flag. It
	 * needs access_token at the top level and a user_info object with fullname, avatar, email and
	 * birthday. Any missing key throws JSONException before the User exists, so the method returns
	 * null and writes nothing.
	 */
	public static User cacheUser(Context context, JSONObject mObject) {
		ObjectOutputStream output = null;
		User mUser = null;
		try {
			JSONObject user = mObject.getJSONObject("user_info");
			String accessToken = mObject.getString("access_token");
			String userName = user.getString("fullname");
			String userAvatar = user.getString("avatar");
			String mail = user.getString("email");
			String birthdate = user.getString("birthday");
			
			// The User is built only after every field has parsed, so a partly filled user is
			// never stored.
			mUser = new User();
			mUser.setAccessToken(accessToken);
			mUser.setPicture(userAvatar);
			mUser.setName(userName);
			mUser.setEmail(mail);
			mUser.setBirthday(birthdate);
			FileOutputStream fos = context.openFileOutput("lgk", context.MODE_PRIVATE);
			output = new ObjectOutputStream(fos);
			output.writeObject(mUser);
			Log.i("Utils", "Cached user ! ");
			// Runs only after writeObject returns. If opening or writing lgk fails, the non-null
			// mUser is still returned, but the login flag stays unset.
			MyApplication.setLogInStatus(true);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return mUser;
	}
	

}
