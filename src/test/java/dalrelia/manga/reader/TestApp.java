package dalrelia.manga.reader;

import android.content.Intent;
import android.os.Looper;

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

    /** Starts the stand-in server on a free port and points the app's hosts at it. */
    public static ReaderServer startServer() throws Exception {
        return startServer(new File("stubs/server/data.json"));
    }

    /** Starts the stand-in server with another data file (e.g. a changed copy of data.json). */
    public static ReaderServer startServer(File data) throws Exception {
        server = ReaderServer.start(0, data);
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
        System.clearProperty("reader.server");
    }

    /**
     * Runs the main looper until the condition holds (replies come from worker threads); fails after 30 s.
     * The looper's clock moves on with real time, so delayed posts (e.g. the splash delay) run too.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 30 s");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper, letting replies arrive and its clock move on, for the given time. */
    public static void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores a source's catalogue the way SplashActivity reloads a source (extras reset18, sourceID,
     * sourceTitle), past the tutorial, and returns the intent it started (HomeActivity).
     */
    public static Intent storeCatalogue(int sourceId, String sourceTitle) throws Exception {
        MyApplication.getInstance().getSharedPreferences().edit().putBoolean("first_time_using", false)
                .putInt("source_id", sourceId).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("clear_data", true).putExtra("reset18", true)
                .putExtra("sourceID", sourceId).putExtra("sourceTitle", sourceTitle);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = Shadows.shadowOf(splash).peekNextStartedActivity();
                return next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
        return Shadows.shadowOf(splash).getNextStartedActivity();
    }
}
