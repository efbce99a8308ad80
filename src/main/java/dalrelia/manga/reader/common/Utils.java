package dalrelia.manga.reader.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers: sizes, connectivity, files, dates, text and screen brightness.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * True when there is no activity, or it is finishing or already destroyed, so its views must
     * not be touched.
     */
    public static boolean isActivityDestroyed(Activity activity) {
        // Activity.isDestroyed needs API 17 or later.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static int convertDpToPixels(float dp, Context context) {
        // The cast truncates: 1.5 dp at density 1.5 is 2.25 px, giving 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network info when the device is offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Only a connection of Wi-Fi type counts.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static void writeToFile(String content, String path, boolean append) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(path, append);
            writer.write(content);
        } catch (IOException e) {
            // A failure is only logged; the caller gets no signal.
            Log.e(TAG, "writeToFile failed: " + path);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The whole text of the file, lines joined with "\n"; "" when it cannot be read.
     */
    public static String getContentFile(File file) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            // readLine drops line endings, so "\r\n" comes back as "\n" and a final newline is
            // lost.
            while ((line = reader.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
        } catch (IOException e) {
            // On a read error midway, any text already read is discarded.
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Gives a ListView inside a ScrollView the height of all its rows and dividers. Returns false
     * when it has no adapter.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return false;
        }
        // Rows are held to the list's width once it is laid out; before that (width 0) they are
        // measured unbounded.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // No view is recycled, so every row is inflated; the cost grows with the row count.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        // n rows have n - 1 dividers; for example 4 rows with a 2 px divider add 6 px.
        int dividers = listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + dividers + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
        listView.requestLayout();
        return true;
    }

    /**
     * Lower-cases and strips accents (Vietnamese marks, and d with stroke becomes d). Used both for
     * the stored English title and for the search keyword, so the two match.
     */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        // Locale.US keeps lower-casing the same whatever the device language.
        String s = Normalizer.normalize(text.toLowerCase(Locale.US), Normalizer.Form.NFD);
        // NFD splits an accented letter into a base letter plus marks, which are dropped here:
        // "Thế Giới" becomes "the gioi".
        s = s.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        // The d with stroke has no decomposition, so it is mapped by hand.
        return s.replace('\u0111', 'd').replace('\u0110', 'd');
    }

    /**
     * Server time "yyyy-MM-dd HH:mm:ss" to unix seconds; 0 when it cannot be parsed.
     */
    public static long convertPubDate(String pubDate) {
        if (pubDate == null) {
            return 0;
        }
        try {
            // A new format on each call, since SimpleDateFormat is not thread-safe. Parsing uses
            // the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return format.parse(pubDate.trim()).getTime() / 1000L;
        } catch (ParseException e) {
            Log.w(TAG, "convertPubDate cannot parse " + pubDate);
            return 0;
        }
    }

    /**
     * Unix seconds to a date for display, e.g. "31/01/2024 10:00".
     */
    public static String converUnixtime(long unixSeconds) {
        // Formatted in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        return format.format(new Date(unixSeconds * 1000L));
    }

    /**
     * Relative time such as "5 minutes ago" for a time in milliseconds.
     */
    public static String getPrettyTime(Context context, long timeMillis) {
        // With minute resolution, differences under a minute are shown in minutes, not seconds.
        return DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * The window's brightness 0..1; a value of 0 or less means it follows the system (auto).
     */
    public static float getCurrentBrightNess(Activity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    public static void adjustBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Clamped to 0.01..1; the floor keeps the value above 0, so it stays a manual level and
        // never fully dark.
        params.screenBrightness = Math.max(0.01f, Math.min(1f, brightness));
        activity.getWindow().setAttributes(params);
    }

    /**
     * Stops the window following the system's (auto) brightness by fixing it at the current
     * system level.
     */
    public static void disableAutoBrightness(Activity activity) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        if (params.screenBrightness < 0) {
            // The system level runs 0 to 255, and 255 is used when it cannot be read; 128 gives
            // about 0.50.
            int system = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
            params.screenBrightness = Math.max(0.01f, system / 255f);
            activity.getWindow().setAttributes(params);
        }
    }

    /**
     * Base64 SHA of the first signing certificate, as Facebook login asks to register; "" when
     * unknown.
     */
    public static String getFacebooKKeyHash(Context context) {
        try {
            // Only the first signer is hashed.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                Signature signature = info.signatures[0];
                // "SHA" is SHA-1; NO_WRAP keeps the result on one line.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            Log.w(TAG, "getFacebooKKeyHash: " + e);
        }
        return "";
    }

    /**
     * An empty style sheet, served instead of resources from other hosts.
     */
    public static WebResourceResponse getCssWebResourceResponseFromAsset(Context context) {
        // A new empty stream each time, since a stream can be read only once.
        return new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }
}
