package dalrelia.manga.reader;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import dalrelia.manga.reader.database.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import readerserver.ReaderServer;

/** Test support: the stand-in server, waiting for replies, and a stored catalogue reached the app's own way. */
public final class TestApp {
    public static ReaderServer server;

    private TestApp() {
    }

    /**
     * Process state that outlives a Robolectric test (the database helper, the favorites, the local
     * broadcast receivers of earlier screens) starts anew, as in a new process.
     */
    public static void freshProcess() throws Exception {
        // Nulling LocalBroadcastManager's static mInstance makes the next getInstance build a new
        // one without earlier receivers. A renamed field would throw NoSuchFieldException here.
        java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        DatabaseHelper.recreateHelper(RuntimeEnvironment.getApplication());
        MyApplication.favoriteId.clear();
    }

    /** Starts the stand-in server on a free port and points the app's hosts at it. */
    public static ReaderServer startServer() throws Exception {
        return startServer(new File("stubs/server/data.json"));
    }

    /** Starts the stand-in server with another data file (e.g. a changed copy of data.json). */
    public static ReaderServer startServer(File data) throws Exception {
        // Port 0 asks for a free port; the actual port becomes known only after start.
        server = ReaderServer.start(0, data);
        // Set after start, so the published base URL carries the real port.
        System.setProperty("reader.server", server.baseUrl());
        return server;
    }

    /** The server's data file, parsed, to change before startServer(dataFile(...)). */
    public static JsonObject data() throws Exception {
        return new JsonParser().parse(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Writes changed data to a temp file for startServer(File). */
    public static File dataFile(JsonObject data) throws Exception {
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
        // Cleared even when no server was running.
        System.clearProperty("reader.server");
    }

    /**
     * Runs the main looper until the condition holds (replies come from worker threads); fails after 30 s.
     * The looper's clock moves on with real time, so delayed posts (e.g. the splash delay) run too.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // idleFor moves the looper clock 20 ms and runs what falls due; the sleep gives worker
            // threads real time. The condition is first checked after one step, even if it already
            // holds.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            // Checked after the condition, so a success on the last pass still counts.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 30 s");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper, letting replies arrive and its clock move on, for the given time. */
    public static void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // With ms of zero or less the loop is skipped, and only the final idle runs.
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Runs tasks already due without moving the clock.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores a source's catalogue the way SplashActivity reloads a source (extras reset18, sourceID,
     * sourceTitle), past the tutorial, and returns the intent it started (HomeActivity).
     */
    public static Intent storeCatalogue(int sourceId, String sourceTitle) throws Exception {
        // first_time_using false skips the tutorial; commit writes both keys before the splash
        // screen reads them.
        MyApplication.getInstance().getSharedPreferences().edit().putBoolean("first_time_using", false)
                .putInt("source_id", sourceId).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("clear_data", true).putExtra("reset18", true)
                .putExtra("sourceID", sourceId).putExtra("sourceTitle", sourceTitle);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the start queued for getNextStartedActivity below. Only the first
                // recorded start is checked, so an earlier start of another screen makes the wait
                // time out.
                Intent next = Shadows.shadowOf(splash).peekNextStartedActivity();
                return next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
        return Shadows.shadowOf(splash).getNextStartedActivity();
    }

    /** The first TextView under view showing exactly text, or null. */
    public static TextView withText(View view, String text) {
        // Pre-order, depth first; the text is compared as a plain string, so styling is ignored.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first ListView under view, or null. */
    public static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The "see more" control of the featured group with the given title, or null. */
    public static View seeMoreOf(View view, String groupTitle) {
        // Hidden controls are skipped. The title is looked up from the control's parent, so it
        // must sit under the same parent.
        if (view.getId() == R.id.viewMoreLayout && view.getVisibility() == View.VISIBLE) {
            TextView title = (TextView) ((View) view.getParent()).findViewById(R.id.groupTitle);
            if (title != null && groupTitle.equals(title.getText().toString())) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = seeMoreOf(((ViewGroup) view).getChildAt(i), groupTitle);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
