/*
 * Shows an About screen with a toolbar that has an Up button, an HTML description whose links can
 * be tapped, and a line built from the installed package's version name and code. The base context
 * is wrapped with the locale that LocaleUtils returns before any resources load, so the strings
 * read in onCreate come out in that language. Each lifecycle callback passes the class name to
 * Firebase Performance's AppStartTrace before calling super.
 */
package dalrelia.manga.reader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.Locale;

import dalrelia.manga.reader.common.LocaleUtils;
import dalrelia.manga.reader.widget.LocaleContextWrapper;

public class AboutActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(AboutActivity.class.getCanonicalName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.about_us));

        TextView about_description = (TextView) findViewById(R.id.about_description);
        // Html.fromHtml turns the markup in the string into styled text; without
        // LinkMovementMethod on the next line its links would show but not respond to taps.
        about_description.setText(Html.fromHtml(getString(R.string.about_description)));
        about_description.setMovementMethod(LinkMovementMethod.getInstance());
        TextView versionInfo = (TextView) findViewById(R.id.versionInfo);
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The text is the app name, " ver ", versionName, " b" and versionCode in that order;
            // if looking up this app's own package throws, the view keeps whatever text the layout
            // gave it.
            versionInfo.setText(getString(R.string.app_name) + " ver " + pi.versionName + " b" + pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so wrapping here is what makes getString return
        // text in the chosen locale.
        Locale languageType = LocaleUtils.getLanguageType(newBase);
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, languageType));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(AboutActivity.class.getCanonicalName());
        super.onResume();
        
    }

    @Override
    protected void onStop() {
        super.onStop();
        
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(AboutActivity.class.getCanonicalName());
        super.onStart();
        
    }
}
