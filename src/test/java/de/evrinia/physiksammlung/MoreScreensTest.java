/*
 * Robolectric tests for the crash screen, the info and settings screen, feedback upload and the
 * app-update check. quietStart sets preferences before every test so MainActivity opens without
 * intro or hint overlays. Results are checked through files in the app's files dir and in docroot,
 * the clipboard, the dialogs being shown and the intents started. exits turns a process exit into
 * a boolean so the crash and restart paths can run inside the test JVM.
 */
package de.evrinia.physiksammlung;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import de.evrinia.physiksammlung.activites.ErrorActivity;
import de.evrinia.physiksammlung.activites.InfoActivity;
import de.evrinia.physiksammlung.activites.MainActivity;
import de.evrinia.physiksammlung.activites.ReportActivity;
import de.evrinia.physiksammlung.activites.SplashActivity;
import standin.Host;
import standin.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Crash screen, info/settings, feedback and the app-update check. */
public class MoreScreensTest extends AppTest {

    /**
     * Runs before every test, so no hint overlay covers the views the tests click.
     */
    @Before
    public void quietStart() {
        prefs.edit().putBoolean("introShown", true).putBoolean("userIsNotVerified", false)
                .putBoolean("hintsMainShown", true).putBoolean("hintsCategoriesShown", true)
                .putBoolean("hintsListShown", true).apply();
    }

    @Test
    public void crashScreen() throws Exception {
        launch(MainActivity.class, new Intent());
        // The handler installed when the app launched starts ErrorActivity and then ends the
        // process; exits catches that end.
        assertTrue(exits(() -> Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("Testabsturz"))));
        // The error screen is started from the application context, so its intent is read from
        // there.
        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), crash.getComponent().getClassName());

        ActivityController<ErrorActivity> controller = Robolectric.buildActivity(ErrorActivity.class, crash).setup();
        ErrorActivity error = controller.get();
        // Setting up the error screen writes exactly one local report whose name starts with
        // report_crash_.
        File[] reports = app.getFilesDir().listFiles((dir, name) -> name.startsWith("report_crash_"));
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report.contains("Testabsturz"));
        File uploaded = new File(docroot, "reports/" + reports[0].getName());
        // The upload counts as done when the served copy has the local file's length; it is
        // deleted so docroot stays as it was.
        await(() -> uploaded.length() == reports[0].length());
        uploaded.delete();

        error.findViewById(R.id.customactivityoncrash_error_activity_more_info_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(() -> app.getSystemService(ClipboardManager.class).hasPrimaryClip());
        assertTrue(app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString().contains("Testabsturz"));

        // Restart ends the process and starts SplashActivity.
        assertTrue(exits(() -> error.findViewById(R.id.customactivityoncrash_error_activity_restart_button).performClick()));
        assertEquals(SplashActivity.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
        // Destroying the error screen removes the local report.
        assertFalse(reports[0].exists());
    }

    @Test
    public void infoAndSettings() throws Exception {
        // The default night mode is process-wide, so it is restored in finally so that later tests
        // are not affected.
        int nightMode = AppCompatDelegate.getDefaultNightMode();
        try {
            MainActivity main = launch(MainActivity.class, new Intent());
            ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_about, 0);
            InfoActivity info = launch(InfoActivity.class, shadowOf(main).getNextStartedActivity());
            // Choosing the dark theme and turning on the fit switch changes how MainActivity is
            // shown after it restarts.
            info.findViewById(R.id.darkRadioButton).performClick();
            info.findViewById(R.id.useFitSwitch).performClick();
            // Up leads where Back leads
            shadowOf(info).clickMenuItem(android.R.id.home);
            assertTrue(info.isFinishing());

            // subIndex 1 makes the restarted MainActivity open on a list page.
            prefs.edit().putInt("subIndex", 1).apply();
            // Finishing the info screen starts MainActivity again, and that intent is launched
            // here.
            MainActivity dark = launch(MainActivity.class, shadowOf(info).getNextStartedActivity());
            assertEquals(Configuration.UI_MODE_NIGHT_YES, dark.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
            // Fitted thumbnails: the 16 px thumbnail scaled to the row's icon, not the 48 px photo
            dark.findViewById(R.id.devicesItem).performClick();
            View decor = dark.getWindow().getDecorView();
            // fit() loads once the row is drawn, so the display's frames go on meanwhile
            await(() -> {
                // Each poll advances the main looper by 16 ms, one display frame, so drawing and
                // the fitted load can go ahead.
                ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
                return icon(decor, "Netzgerät 0-30 V") != null && icon(decor, "Netzgerät 0-30 V").getDrawable() instanceof BitmapDrawable;
            });
            ImageView icon = icon(decor, "Netzgerät 0-30 V");
            // The bitmap is as wide as the icon view, so it was scaled to fit.
            assertEquals(icon.getWidth(), ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        } finally {
            AppCompatDelegate.setDefaultNightMode(nightMode);
        }
    }

    @Test
    public void feedback() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_report, 0);
        ReportActivity report = launch(ReportActivity.class, shadowOf(main).getNextStartedActivity());
        ((EditText) report.findViewById(R.id.reportEditText)).setText("Das Netzgerät G1 brummt.");
        report.findViewById(R.id.sendButton).performClick();
        // A non-empty report finishes the screen right after send.
        assertTrue(report.isFinishing());

        // Exactly one local report file must exist, named with the report_ prefix.
        File[] local = app.getFilesDir().listFiles((dir, name) -> name.startsWith("report_"));
        assertEquals(1, local.length);
        File uploaded = new File(docroot, "reports/" + local[0].getName());
        // The local file is deleted after the upload, so its absence marks the upload as done.
        await(() -> !local[0].exists());
        assertEquals("Das Netzgerät G1 brummt.", new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.UTF_8));
        uploaded.delete();
        // the upload's connection is closed after it
        await(() -> StandInServers.sftpSessions() == 0);
    }

    @Test
    public void feedbackNeedsTextAndNetwork() throws Exception {
        // Sending empty text sets an error on the field and keeps the screen open.
        ReportActivity report = launch(ReportActivity.class, new Intent(app, ReportActivity.class));
        report.findViewById(R.id.sendButton).performClick();
        assertEquals("Bitte geben Sie Ihr Feedback ein.", ((EditText) report.findViewById(R.id.reportEditText)).getError().toString());
        assertFalse(report.isFinishing());

        // While offline, the report menu item starts nothing and shows the no-internet text
        // instead.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity main = launch(MainActivity.class, new Intent());
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_report, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        await(() -> texts(main.getWindow().getDecorView()).contains(main.getString(R.string.no_internet)));
    }

    @Test
    public void appUpdateCheck() throws Exception {
        // The served feed is changed to announce 1.1, and one launch must show exactly one update
        // dialog.
        File feed = new File(docroot, "website/download/Android/update-changelog.xml");
        byte[] original = Files.readAllBytes(feed.toPath());
        try {
            Files.write(feed.toPath(), new String(original, StandardCharsets.UTF_8)
                    .replace("<latestVersion>1.0<", "<latestVersion>1.1<").getBytes(StandardCharsets.UTF_8));
            launch(MainActivity.class, new Intent());
            await(() -> updateDialogs() == 1);

            // The same version as the app's shows none
            Files.write(feed.toPath(), original);
            launch(MainActivity.class, new Intent());
            // The count is checked against more than 1 because the dialog from the first launch
            // may still be showing; the assertion fails if a second one appears within a second.
            assertFalse(Host.waitFor(() -> updateDialogs() > 1, 1000));
        } finally {
            // Restores the feed even when an assertion failed.
            Files.write(feed.toPath(), original);
        }
    }

    private static long updateDialogs() {
        // Counts only the dialogs still showing whose text contains the update title.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && texts(d.getWindow().getDecorView()).contains("Update verfügbar")).count();
    }

    // Runs the action with the process exit (the host's part after a crash or restart) turned into
    // an exception; true if the action ended the process.
    private static boolean exits(Runnable action) {
        // checkPermission allows everything, so only exits are stopped and the later call to
        // setSecurityManager(null) is permitted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // Reaching this line means the action returned without trying to exit.
            return false;
        } catch (SecurityException exit) {
            return true;
        } finally {
            // The manager is removed on every path, so later code can exit normally again.
            System.setSecurityManager(null);
        }
    }

    // The photo of the list row showing the text, or null
    private static ImageView icon(View view, String text) {
        // On the matching TextView, the code climbs to the direct child of the RecyclerView, which
        // is the row, and takes that row's icon.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            while (!(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            return view.findViewById(R.id.iconImg);
        }
        // The search is depth-first over all children and returns the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView icon = icon(((ViewGroup) view).getChildAt(i), text);
                if (icon != null) {
                    return icon;
                }
            }
        }
        return null;
    }
}
