/*
 * Static helpers for the app's files on external storage. They create the comic download tree (one
 * folder per story id, one per chapter id, and an index file in each chapter). They check whether
 * all of a chapter's listed images are on disk, download source files with progress callbacks, and
 * save or load bitmaps. They also measure and clear the app's private cache and data folders. All
 * paths are built by string concatenation from the root constants, so the chapter path methods,
 * the availability checks and deleteDownloadedStory share one layout. saveSourceAsFile writes into
 * SOURCES_ROOT without creating it, so mkdir must have made that folder first or the download
 * reports an error.
 */
package dalrelia.manga.reader.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Locale;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.listener.DownloadSourceListener;

public class StorageUtils {
	/**
	 * Computed once when the class loads. Every root below is built on it; all of them end with a
	 * slash except UPGRADE_ROOT.
	 */
	public final static String SDCARD_ROOT = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/";
	/**
	 * Holds one folder per story id, each with one folder per chapter id, as built by
	 * getChapterFolderDownloadPath.
	 */
	public final static String APPS_ROOT = SDCARD_ROOT
			+ "DalreLia/Download/comic/";
	public final static String SOURCES_ROOT = SDCARD_ROOT
			+ "DalreLia/Download/src/";
	public final static String UPGRADE_ROOT = SDCARD_ROOT
			+ "DalreLia/Upgrade";
	public static final String TAG = StorageUtils.class.getName();

	/**
	 * Create the download and source directories in your sdcard and a
	 * .nomedia file in the download directory
	 * */
	public static void mkdir() throws IOException {

		// mkdirs also creates missing parent folders. A failure is only logged, so the method
		// returns normally even when the folder could not be made.
		File mainFolder = new File(APPS_ROOT);
		if (!mainFolder.exists() || !mainFolder.isDirectory()) {
			boolean status = mainFolder.mkdirs();
			if (!status){
				Log.e("StorageUtils", "CANNOT CREATE DEFAULT FOLDER.......");
			}else{
				Log.i("StorageUtils", "Created default folder!");
			}
				
		}
		
		File folder = new File(SOURCES_ROOT);
		if (!folder.exists() || !folder.isDirectory()) {
			boolean status = folder.mkdirs();
			if (!status){
				Log.e("StorageUtils", "CANNOT CREATE Source FOLDER.......");
			}else{
				Log.i("StorageUtils", "Created default sources folder!");
			}
				
		}

		// Runs even if the folder was not created; createNoMediaFile then catches and prints the
		// FileNotFoundException. The .nomedia file tells Android's media scanner to skip the
		// downloaded pages.
		createNoMediaFile(APPS_ROOT);
	}

	public static boolean isSdCardWrittenable() {
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return sdcard free size
	 */
	public static long getAvailableStorage() {
		String storageDirectory = Environment.getExternalStorageDirectory()
				.toString();
		// Stays 0 if StatFs throws, so a result of 0 means either a full card or an unknown size.
		long size = 0;
		try {
			StatFs stat = new StatFs(storageDirectory);
			// Both values are widened to long before multiplying, so a large card does not
			// overflow int. For example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000.
			size = ((long) stat.getAvailableBlocks() * (long) stat
					.getBlockSize());
		} catch (RuntimeException ex) {

		}

		return size;
	}

	public static boolean isSDCardReady() {
		boolean isSDcardReady=true; 
		Runtime runtime = Runtime.getRuntime();

		String externalpath=new String();
		String columns[];
		try {
			// Reads the output of the shell mount command line by line. The second space-separated
			// field of a matching line is taken as the mount point.
			Process proc = runtime.exec("mount");
			InputStream is = proc.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) {				
				// Lines mentioning secure or asec are skipped. Any remaining line containing fat
				// is a candidate card, and its second field is appended as an asterisk, the field,
				// then a newline.
				if(line.contains("secure")) continue;
				if(line.contains("asec")) continue;
				if(line.contains("fat")){
					columns = line.split(" ");
					if(columns != null && columns.length > 1) {
						externalpath = externalpath.concat("*" + columns[1] + "\n");
					}
				}

			}
			isr.close();
			is.close();
			proc.destroy();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println("Path  of sd card external............"+externalpath);
		
		// The card counts as ready only when at least one line matched. If the command fails
		// before any match, the string stays empty and the result is false.
		if(TextUtils.isEmpty(externalpath)){
			isSDcardReady = false;
		}
		
		return isSDcardReady;
	}

	/**
	 * @return is sdcard present
	 */
	public static boolean isSDCardPresent() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	public static Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap = null;
		FileInputStream fis;
		try {
			// The url argument is opened as a local file path, not fetched over the network.
			fis = new FileInputStream(url);
			// The stream is closed once decoded; a missing file gives a null bitmap.
			bitmap = BitmapFactory.decodeStream(fis); // /把流转化为Bitmap图片
			fis.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Transform a number to file size
	 */
	public static String size(long size) {
		String Size = "";
		// Picks the largest unit with a nonzero whole count. 1,572,864 gives 1.5MB (up to two
		// decimals, separator from the default locale). 2,560 gives 2KB because integer division
		// truncates. 512 gives 512Byte.
		if (size / (1024 * 1024) > 0) {
			float tmpSize = (float) (size) / (float) (1024 * 1024);
			DecimalFormat df = new DecimalFormat("#.##");
			Size = df.format(tmpSize) + "MB";
		} else if (size / 1024 > 0) {
			Size = (size / (1024)) + "KB";
		} else
			Size = size + "Byte";
		return Size;
	}

	/**
	 * Test whether this file exist
	 * 
	 * @param filePath
	 * @return
	 */
	public static boolean checkFileExist(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Both calls test the same MEDIA_MOUNTED state, so this is true exactly when external storage
	 * is mounted.
	 */
	public static boolean canUseSDCard() {
		return isSDCardPresent() && isSdCardWrittenable();
	}

	public static void createNoMediaFile(String path) {
		PrintWriter pw;
		try {
			// 创建文件
			pw = new PrintWriter(path + "/" + ".nomedia");

			pw.print("");
			pw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void saveImageFromBitmap(Bitmap bitmap, String filePath,
			int quality) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Any quality outside 1 to 100, including 0, falls back to 80.
		if (quality > 100 || quality <= 0)
			quality = 80;
		// The extension is the text after the last dot, so page.PNG gives PNG. Every other
		// extension, and a path with no dot, is written as JPEG.
		String fileType = filePath.substring(filePath.lastIndexOf(".") + 1);
		// A null bitmap writes nothing and creates no file.
		if (bitmap != null) {
			if (fileType.toLowerCase(Locale.US).equals("png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, quality, bytes);
			} else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
			}
			File imageFile = new File(filePath);
			FileOutputStream out = null;
			try {
				// The image is compressed fully into memory, then written in one call. An existing
				// file is kept by createNewFile and then truncated by FileOutputStream.
				imageFile.createNewFile();
				out = new FileOutputStream(imageFile);
				out.write(bytes.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns the first three "/"-separated segments of the path.
	 * 
	 * @param path
	 */
	public static String getSdcardRootFromPath(String path) {
		// For an absolute path the first segment is empty. /storage/sdcard0/DalreLia/x splits into
		// five parts and yields /storage/sdcard0. Paths with three or fewer segments are returned
		// unchanged.
		if(path.split("/").length > 3) {
			String[] splits = path.split("/");
			path = splits[0] + "/" + splits[1] + "/" + splits[2];
		}
		Log.d("StorageUtils", "rootPath:" + path);
		return path;
	}

	public static boolean isAndroid5() {
		// API level 21 is Android 5.0.
		return isAtLeastVersion(21);
	}

	public static boolean isAtLeastVersion(int version) {
		return Build.VERSION.SDK_INT >= version;
	}

	/**
	 * Currently does nothing.
	 * 
	 * @param filePath
	 * @param context
	 */
	public static void saveFileOnKitKat(String filePath, Context context) {
		
	}
	
	/**
	 * Return true if device run on kitkat platform only. 
	 * @return true if device run on kitkat. 
	 */
	public static boolean isKitKat() {
		// KITKAT is level 19, so only levels 19 and 20 return true and Android 5 devices return
		// false.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& Build.VERSION.SDK_INT < 21;
	}

	/**
	 * Return filename from Internet URL
	 * 
	 * @param url
	 * @return filename
	 */
	public static String getFileNameFromURL(String url) {
		String filename;
		// A null or empty URL returns a full path under APPS_ROOT. Other input returns a bare
		// name: the text after the last slash, or the current time in milliseconds when there is
		// no slash. A URL ending in a slash gives an empty name.
		if (TextUtils.isEmpty(url)) {
			filename = APPS_ROOT + "unknown";
		} else {
			filename = System.currentTimeMillis() + "";
			if (url.contains("/")) {
				filename = url.substring(url.lastIndexOf("/") + 1, url.length());
			}
		}
		return filename;
	}

	/**
	 * Creates the chapter folder and its parents when missing, so the returned index path can be
	 * written to directly.
	 */
	public static String getChapterFolderDownloadFileInfoPath(int storyId, int chapterId, boolean createFolderIfNotExist) {
		String path = getChapterFolderDownloadPath(storyId, chapterId);
		File filePath = new File(path);
		if(!filePath.exists()) {
			filePath.mkdirs();
			Log.i(TAG, "Created folder for chapter download..");
		}
		return path + "/index";
	}
	
	/**
	 * Gives the same path without touching the disk, so the availability checks below leave the
	 * folders unchanged.
	 */
	public static String getChapterFolderDownloadFileInfoPath(int storyId,
			int chapterId) {
		return getChapterFolderDownloadPath(storyId, chapterId) + "/index";
	}

	public static String getChapterFolderDownloadPath(int storyId,
			int chapterId) {
		// Story 12, chapter 345 gives APPS_ROOT followed by 12/345.
		return APPS_ROOT + storyId + "/" + chapterId;
	}
	
	public static void deleteDownloadedStory(int storyId) {
		String path = APPS_ROOT + storyId;
		File doomedFile = new File(path);
		deleteRecursive(doomedFile);
	}

	// Deletes only the files; directories themselves are left in place
	private static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		} else {
			Log.d(TAG, "Delete " + fileOrDirectory.getAbsolutePath() + " status:" + fileOrDirectory.delete());
		}

	}

	public static boolean isChapterAvailableLocallyBySharedPref(int storyId, int chapterId) {
		String pathKey = getChapterFolderDownloadFileInfoPath(storyId, chapterId);
		// The index file path serves only as a preference key. Its value lists image names
		// relative to the chapter folder.
		if (MyApplication.getInstance().getSharedPreferences().contains(pathKey)) {
			String contentFile = MyApplication.getInstance().getSharedPreferences().getString(pathKey, null);
			if (!TextUtils.isEmpty(contentFile)) {
				String[] images = contentFile.split(",");// separate by comma
				String folder = getChapterFolderDownloadPath(storyId, chapterId);
				boolean missingOne = false;
				// Stops at the first image not on disk. For example, the value a.jpg,b.jpg with
				// only a.jpg present returns false. An absent key or an empty value also returns
				// false.
				for (int i = 0; i < images.length; i++) {
					File imageFile = new File(folder + "/" + images[i]);
					Log.d(TAG,"Checking file:" + imageFile.getAbsolutePath());
					if (!imageFile.exists()) {
						missingOne = true;
						break;
					}
				}
				if (missingOne) {
					Log.i(TAG, "Missing one, return false.");
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean isChapterAvailableLocally(int storyId, int chapterId) {
		File infoFile = new File(getChapterFolderDownloadFileInfoPath(storyId, chapterId));
		if (infoFile.exists()) {
			// Same check as the preference version, but the comma-separated list is the index
			// file's content as returned by Utils.getContentFile.
			String contentFile = Utils.getContentFile(infoFile);			
			if (!TextUtils.isEmpty(contentFile)) {
				String[] images = contentFile.split(",");//separate by comma
				String folder = getChapterFolderDownloadPath(storyId, chapterId);
				boolean missingOne = false;
				for(int i = 0; i < images.length; i++) {
					File imageFile = new File(folder + "/" + images[i]);
					Log.d(TAG, "Checking file:" + imageFile.getAbsolutePath());
					if(!imageFile.exists())  {
						missingOne = true;
						break;
					}
				}
				if(missingOne) {
					Log.i(TAG, "Missing one, return false.");
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * method to download and save source.
	 */
	public static String saveSourceAsFile(String urlString, DownloadSourceListener downloadSourceListener) {
		// lastIndexOf keeps the slash, so a URL ending in /a.zip gives SOURCES_ROOT followed by
		// //a.zip. The doubled slash names the same file.
		String filePath = SOURCES_ROOT + "/" + urlString.substring(urlString.lastIndexOf("/"), urlString.length());
		File newSaveFile = new File(filePath);
		URLConnection conn = null;
		try {
			// Lets this thread do network access without a StrictMode violation, so the download
			// runs synchronously on whichever thread calls this. The relaxed policy stays in place
			// after return.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			URL fileUrl = new URL(urlString);
			// The connection is wrapped for network performance monitoring before it connects.
			conn = (URLConnection) FirebasePerfUrlConnection.instrument(fileUrl.openConnection());
			conn.setDoOutput(false);
			conn.connect();
			InputStream input = new BufferedInputStream(conn.getInputStream());
			OutputStream output = new FileOutputStream(filePath, false);
			byte[] data = new byte[1024];
			long total = 0;
			long x = -1;
			// The server's declared length is the divisor for the percentage. For example, 512,000
			// of 2,048,000 bytes reports 25.
			int lenghtOfFile = conn.getContentLength();
			int count;
			while ((count = input.read(data)) != -1) {
				total += count;
				if (downloadSourceListener != null) {
					downloadSourceListener
							.onDownLoadProgress((int) (total * 100 / lenghtOfFile));
				} else {
					Log.w(TAG, "DownloadListener is null");
				}
				Log.d(TAG, "Download progress:"
						+ (int) (total * 100 / lenghtOfFile));
				output.write(data, 0, count);
				// x holds the last whole megabyte logged and starts at -1, so the first chunk logs
				// 0MB. After that a line is logged only each time total passes another 1,000,000
				// bytes.
				if (x != total / 1000000) {
					x = total / 1000000;
					Log.d("", "total=" + x + "MB");
				}
			}
			output.flush();
			output.close();
			input.close();
			// onDownloadComplete receives the declared length, not the counted total.
			if (downloadSourceListener != null) {
				downloadSourceListener.onDownloadComplete(lenghtOfFile);
			}
			return filePath;
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, from connecting, reading or writing, returns null and signals
			// onDownloadError instead of onDownloadComplete.
			filePath = null;
			if (downloadSourceListener != null) {
				downloadSourceListener.onDownloadError();
			}
		}
		return filePath;
	}

	public static void clearCacheData(Context context) {
		File cacheDirectory = context.getCacheDir();
		// The cache folder is rebuilt as the cache subfolder of the parent of getCacheDir.
		File applicationDirectory = new File(cacheDirectory.getParent());
		if (applicationDirectory.exists()) {
			File cacheFilder = new File(applicationDirectory.getAbsolutePath()
					+ "/cache");
			if (cacheFilder.exists()) {
				String[] fileNames = cacheFilder.list();
				for (String fileName : fileNames) {
					// deleteFile removes files at every depth but leaves the subfolders in place.
					deleteFile(new File(cacheFilder, fileName));
				}
			}
		}
	}

	public static void clearApplicationData(Context context) {
		File cacheDirectory = context.getCacheDir();
		File applicationDirectory = new File(cacheDirectory.getParent());
		if (applicationDirectory.exists()) {
			String[] fileNames = applicationDirectory.list();
			for (String fileName : fileNames) {
				// Each entry except lib goes to deleteFile, so files in every other entry are
				// removed while the folders remain.
				if (!fileName.equals("lib")) {
					deleteFile(new File(applicationDirectory, fileName));
				}
			}
		}
	}

	public static boolean deleteFile(File file) {
		// Returns true only if every file reached was deleted. Starting at true means null, an
		// empty folder or an unlistable folder all count as success. The recursive call sits
		// before the && so one failure does not skip later deletions.
		boolean deletedAll = true;
		if (file != null) {
			if (file.isDirectory()) {
				String[] children = file.list();
				if (children != null) {
					for (int i = 0; i < children.length; i++) {
						deletedAll = deleteFile(new File(file, children[i]))
								&& deletedAll;
					}
				}
			} else {
				deletedAll = file.delete();
				Log.d(TAG,
						"Delete:" + file.getAbsolutePath() + ", status:"
								+ deletedAll);
			}
		}
		return deletedAll;
	}

	public static String getCacheSizeInString(Context context) {
		// Formats the cache folder's total size through size(); for example, 3,145,728 bytes
		// becomes 3MB.
		long cacheSize = getCacheSize(context);
		return StorageUtils.size(cacheSize);
	}

	public static long getCacheSize(Context context) {
		File cacheDirectory = context.getCacheDir();
		File applicationDirectory = new File(cacheDirectory.getParent());
		if (applicationDirectory.exists()) {
			File cacheFilder = new File(applicationDirectory.getAbsolutePath()
					+ "/cache");
			return folderSize(cacheFilder);
		}
		// Returns 0 when the data folder does not exist.
		return 0;
	}

	public static long folderSize(File directory) {
		long length = 0;
		// A null listing, as for a missing folder or a plain file, adds nothing. Subfolders
		// contribute their own totals recursively.
		if (directory.listFiles() != null) {
			for (File file : directory.listFiles()) {
				if (file.isFile())
					length += file.length();
				else
					length += folderSize(file);
			}
		}
		return length;
	}
}
