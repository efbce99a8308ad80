// The start's host part: the stand-in server, then MyApplication and the launcher activity in Robolectric; each
// screen the app opens on its own is printed (activity and visible texts) and saved as a PNG, until one waits for the user.
package readerstart;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import readerserver.ReaderServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void start() throws Exception {
        ReaderServer server = ReaderServer.start(Integer.getInteger("reader.port", 0),
                new File(System.getProperty("reader.data", "stubs/server/data.json")));
        System.setProperty("reader.server", server.baseUrl());
        System.out.println("stand-in server at " + server.baseUrl());
        File shots = new File("target/start");
        shots.mkdirs();
        Activity activity = Robolectric.buildActivity(
                Class.forName("dalrelia.manga.reader.SplashActivity").asSubclass(Activity.class)).setup().get();
        for (int screen = 1; activity != null; screen++) {
            Intent next = settle(activity);
            show(activity, new File(shots, screen + "-" + activity.getClass().getSimpleName() + ".png"));
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        server.stop();
    }

    /** Lets the app run until it starts another activity, or until nothing has happened for three seconds. */
    private static Intent settle(Activity activity) throws InterruptedException {
        long quiet = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < quiet) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void show(Activity activity, File png) throws Exception {
        System.out.println("== " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot " + png.getPath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
