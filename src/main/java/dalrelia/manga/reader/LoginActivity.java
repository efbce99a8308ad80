package dalrelia.manga.reader;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * The More tab's sign-in screen: TutorialActivity's sign-in (its login button handlers, the server
 * login, the "lg_success" broadcast and finishing after success) without the tutorial pages.
 */
public class LoginActivity extends TutorialActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The superclass sets up the sign-in first; only the layout is swapped afterwards.
        super.onCreate(savedInstanceState);
        // Replaces the tutorial layout (its pager is never laid out) with just the login buttons.
        setContentView(R.layout.activity_login);
    }

    @Override
    public void onBackPressed() {
        // Back just closes this screen, bypassing TutorialActivity's own back handling.
        finish();
    }
}
