/*
 * wrap copies the base context's configuration, sets the given locale on the copy and wraps a
 * context created from it. Resources resolved through the result then use that locale, and the
 * base context's own configuration is left unchanged.
 */
package dalrelia.manga.reader.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Wraps a base context so that its resources use the in-app language.
 */
public class LocaleContextWrapper extends ContextWrapper {

    public LocaleContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, Locale locale) {
        // Copied so that setLocale does not alter the configuration object the base context's
        // resources hold.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return new LocaleContextWrapper(context.createConfigurationContext(configuration));
    }
}
