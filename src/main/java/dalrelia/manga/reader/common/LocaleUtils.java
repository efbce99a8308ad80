/*
 * Builds the app's Locale from a language code saved in preferences.
 */
package dalrelia.manga.reader.common;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

import dalrelia.manga.reader.MyApplication;

public class LocaleUtils {

    /**
     * Returns the locale of the language saved in the preferences.
     */
    public static Locale getLanguageType(Context context) {
        Log.i("=======", "context = " + context);
        MyApplication.getContext().getResources();
        // Reads "language_id" from the application's preferences, with "en" as the default. The
        // context argument is only logged.
        String language_id = MyApplication.getInstance().getSharedPreferences().getString("language_id", "en");
        Locale locale = new Locale(language_id);
        Log.i("=======", "locale = " + locale);
        return  locale;
    }

}
