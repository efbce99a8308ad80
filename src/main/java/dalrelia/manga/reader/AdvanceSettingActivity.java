/*
 * Lets the user turn four reader options on or off, each a Switch tied to one boolean key in the
 * application's shared preferences. onCreate finds the switches, then setUpSwitches attaches
 * listeners that write each change at once and finally sets every switch from its stored value.
 * Nothing is saved on leaving the screen, because every change is already stored by the time the
 * switch moves.
 */
package dalrelia.manga.reader;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.google.firebase.perf.metrics.AppStartTrace;

public class AdvanceSettingActivity extends AppCompatActivity{

    private Switch swNextChap;
    private Switch swPrevChap;
    private Switch swWebtoon;
    private Switch swHardButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(AdvanceSettingActivity.class.getCanonicalName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //enable back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.advancedSetting));

        swNextChap = (Switch) findViewById(R.id.swNextChap);
        swPrevChap = (Switch) findViewById(R.id.swPrevChap);
        swWebtoon = (Switch) findViewById(R.id.swWebtoon);
        swHardButton = (Switch) findViewById(R.id.swHardButton);

        setUpSwitches();
    }
    /**
     * Listeners are attached before the stored values are applied, so setChecked fires a listener
     * whenever the stored value differs from the switch's current state, and that listener commits
     * the same value back; the stored values end up unchanged either way.
     */
    private void setUpSwitches() {
        swNextChap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // commit writes synchronously on the UI thread and returns whether the write
                // succeeded; that result is ignored here.
                MyApplication.getInstance().getSharedPreferences().edit().putBoolean("auto_next_download_key", b).commit();
            }
        });
        swPrevChap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                MyApplication.getInstance().getSharedPreferences().edit().putBoolean("auto_prev_delete_key", b).commit();
            }
        });
        swWebtoon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                MyApplication.getInstance().getSharedPreferences().edit().putBoolean("auto_webtoon_key", b).commit();
            }
        });
        swHardButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                MyApplication.getInstance().getSharedPreferences().edit().putBoolean("hard_button_key", b).commit();
            }
        });
        // The defaults apply only when a key was never written: only the webtoon key defaults to
        // true, so on first use that switch shows on and the other three show off.
        swNextChap.setChecked(MyApplication.getInstance().getSharedPreferences().getBoolean("auto_next_download_key", false));
        swPrevChap.setChecked(MyApplication.getInstance().getSharedPreferences().getBoolean("auto_prev_delete_key", false));
        swWebtoon.setChecked(MyApplication.getInstance().getSharedPreferences().getBoolean("auto_webtoon_key", true));
        swHardButton.setChecked(MyApplication.getInstance().getSharedPreferences().getBoolean("hard_button_key", false));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Respond to the action bar's Up/Home button
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Passes resume timing to Firebase Performance before super; onStart does the same for
        // start timing.
        AppStartTrace.setLauncherActivityOnResumeTime(AdvanceSettingActivity.class.getCanonicalName());
        super.onResume();
        
    }
    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(AdvanceSettingActivity.class.getCanonicalName());
        super.onStart();
        
    }


}
