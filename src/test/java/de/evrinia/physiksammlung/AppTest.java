/*
 * Gives the Robolectric tests their shared setup and helpers: before each test it gets the docroot
 * from StandInServers.startOnce, creates the host's content providers and opens the app's
 * "Physiksammlung" preferences. JUnit runs this @Before ahead of the subclasses' own, so app,
 * prefs and docroot are ready when they run. await polls a condition for up to 15 seconds through
 * Host.waitFor, and the dialog, permission and executor helpers let tests answer the system and
 * wait for background work.
 */
package de.evrinia.physiksammlung;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.Host;
import standin.StandInServers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared setup: the stand-in servers, the host's content providers and the app's preferences. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected SharedPreferences prefs;
    protected File docroot;

    @Before
    public void startHost() throws Exception {
        // Called before every test; startOnce gives the docroot each time.
        docroot = StandInServers.startOnce();
        Host.createProviders();
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE, the same file the activities read.
        prefs = app.getSharedPreferences("Physiksammlung", 0);
    }

    protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    protected void await(BooleanSupplier condition) throws InterruptedException {
        // Host.waitFor gives false when the 15 000 ms run out, which fails the test with "timed
        // out".
        assertTrue("timed out", Host.waitFor(condition, 15000));
    }

    /** Runs the main looper with the clock going on (image loads and frames wait on it) until the condition holds. */
    protected void awaitClock(BooleanSupplier condition) throws InterruptedException {
        await(() -> {
            // Each poll moves the looper's clock by 50 ms, so delayed work gets due while waiting.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** The texts of the dialog shown last, or "" when none is showing. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // All visible texts joined in List.toString form, such as "[a, b]", so callers test with
        // contains.
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()).toString() : "";
    }

    protected static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs what the click posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the activity's next permission request as the system does when the user denies it
     * once; gives the request's code.
     */
    protected int denyNextRequest(Activity activity) {
        // Robolectric records requestPermissions as a started activity for result, whose extra
        // names the permissions asked for.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] denied = new int[permissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        for (String permission : permissions) {
            // The rationale flag set to true is how the system marks a denial that may be asked
            // again.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied));
        // Runs onRequestPermissionsResult and anything it posts before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return request.requestCode;
    }

    /** Holds back the app's background tasks, queued behind this one, until release. */
    protected static CountDownLatch holdBackgroundTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in queue order, so this task blocking on the
        // latch holds back every task queued after it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        return hold;
    }

    /** Lets the held tasks run and hands their results to the main thread. */
    protected static void release(CountDownLatch hold) throws Exception {
        hold.countDown();
        // A no-op queued behind the held tasks; get returns once they have all run, or throws
        // after 15 seconds.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(15, TimeUnit.SECONDS);
        // The tasks' results are posted to the main thread; idling delivers them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        Host.visibleTexts(view, texts);
        return texts;
    }
}
