/*
 * Shows the disclaimer string resource as formatted HTML with tappable links, under a toolbar
 * whose up arrow closes the screen.
 */
package dalrelia.manga.reader;

import android.content.Context;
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

public class DisclaimerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("dalrelia.manga.reader.DisclaimerActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desclaimer);
        Toolbar mainToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        TextView about_description = (TextView) findViewById(R.id.about_disclaimer);
        // Html.fromHtml turns the resource's markup into styled text, and LinkMovementMethod makes
        // its link spans respond to taps.
        about_description.setText(Html.fromHtml(this.getString(R.string.about_disclaimer)));
        about_description.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the saved app language before attachment, so the disclaimer
        // text resolves in that language.
        Locale locale = LocaleUtils.getLanguageType(newBase);
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, locale));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow simply finishes this activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("dalrelia.manga.reader.DisclaimerActivity");
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("dalrelia.manga.reader.DisclaimerActivity");
        super.onStart();
    }
}
