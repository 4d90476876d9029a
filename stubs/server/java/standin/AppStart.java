package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import de.evrinia.physiksammlung.activites.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the stand-in servers, then the app under Robolectric as its host, from the
 * launcher activity on, as a user starts it. Prints the texts the screen shows and writes a
 * screenshot to target/screen.png. Run with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServers.startOnce();
        Host.createProviders();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Follows each screen the app starts in turn, letting its timers and downloads run.
        Intent next;
        do {
            // Each round moves the main looper's clock 3 seconds on, so delayed posts such as a
            // splash timer fire without real waiting, where a device would wait out real time.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            Host.waitFor(() -> false, 2000);
            next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                // The previous activity is never paused or stopped here, unlike on a device, where
                // starting a new activity pauses and stops the old one.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        } while (next != null);

        View screen = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        Host.visibleTexts(screen, texts);
        if (dialog != null && dialog.isShowing()) {
            Host.visibleTexts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        texts.forEach(System.out::println);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
