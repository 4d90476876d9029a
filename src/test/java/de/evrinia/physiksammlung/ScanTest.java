/*
 * Drives MainActivity's scan button under Robolectric. Each test starts the main screen with
 * intro, hints and verification marked done and the camera granted. It then feeds a scanner result
 * back through the shadow activity and checks the preferences the scan leaves and the texts on
 * screen. A result can only be handed in after the click has queued a scanner start for result, so
 * scan clicks first and answers second. The controller field keeps the lifecycle of the last
 * started screen, so a test can pause, stop and resume it around a pending lookup.
 */
package de.evrinia.physiksammlung;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.evrinia.physiksammlung.activites.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanTest extends AppTest {

    /**
     * Reassigned by every startScreen call; scanResolvedAfterLeaving uses it to move that same
     * activity through stop and restart.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity startScreen() {
        // Marking intro, hints and verification as done keeps the intro screen and its dialogs off
        // the main screen. apply updates the in-memory preferences at once, so the activity built
        // next already sees these values.
        prefs.edit().putBoolean("introShown", true).putBoolean("userIsNotVerified", false)
                .putBoolean("hintsMainShown", true).putBoolean("hintsListShown", true).apply();
        // Granted before setup, so the first FAB click goes to the scanner instead of asking for
        // the permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        return controller.get();
    }

    /** Taps the scan FAB and hands in what the scanner answers. */
    private void scan(MainActivity main, int resultCode, String content) {
        main.findViewById(R.id.scanQRCodeFAB).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(main).getNextStartedActivityForResult();
        // Fails the test unless the click queued a scanner start for result under the integrator's
        // request code; the answer is then handed back to that same intent.
        assertEquals(IntentIntegrator.REQUEST_CODE, scanner.requestCode);
        // The scanned text travels in the SCAN_RESULT extra, as the scanner app sends it; for a
        // cancel the extra is null.
        shadowOf(main).receiveResult(scanner.intent, resultCode, new Intent().putExtra("SCAN_RESULT", content));
    }

    /** Presses the view for the long-press time and lets go, as a finger would. */
    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advancing the main looper by the long-press timeout plus a 50 ms margin lets the posted
        // long-click check run while the finger is still down.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // Runs whatever the long click posted, such as showing its dialog, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(Activity activity) {
        // Null until the list is on screen, which is why every await condition tests for null
        // first.
        return activity.findViewById(R.id.recycler_view_listall);
    }

    @Test
    public void scanADevice() throws Exception {
        MainActivity main = startScreen();
        // The id is scanned in lower case. The stored name shows it is matched to the entry with
        // id G2 regardless of case, while lastScanID and lastScanNow keep the text as it was
        // scanned.
        scan(main, Activity.RESULT_OK, "g2");
        // A single row means the list has been filtered down to the scanned entry.
        await(() -> list(main) != null && list(main).getChildCount() == 1);
        assertEquals("Digitalmultimeter", prefs.getString("lastScan", ""));
        assertEquals("g2", prefs.getString("lastScanID", ""));
        assertEquals("g2", prefs.getString("lastScanNow", ""));
        assertTrue(texts(main.getWindow().getDecorView()).containsAll(Arrays.asList("Letzter Scan", "Digitalmultimeter", "(Alias: MG-7)")));
    }

    @Test
    public void scanResolvedAfterLeaving() throws Exception {
        MainActivity main = startScreen();
        // The hold is taken before the scan and released only after pause and stop, so the lookup
        // finishes while the screen is stopped. The list must still show the entry after it
        // resumes.
        CountDownLatch hold = holdBackgroundTasks();
        scan(main, Activity.RESULT_OK, "g2");
        controller.pause().stop();
        release(hold);
        controller.restart().resume();
        await(() -> list(main) != null && list(main).getChildCount() == 1);
        assertTrue(texts(list(main)).contains("Digitalmultimeter"));
    }

    @Test
    public void scanErrors() throws Exception {
        MainActivity main = startScreen();
        // without the camera permission the FAB asks for it instead of scanning; a denial is
        // explained and asked again
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.scanQRCodeFAB).performClick();
        // The permission request carries 1888 in its low 16 bits; masking with 0xffff ignores any
        // upper bits the support library adds for a request made from a fragment.
        assertEquals(1888, denyNextRequest(main) & 0xffff);
        assertTrue(dialogText().contains("Kamerazugriff ist für die Funktionsweise der App nötig!"));
        press(DialogInterface.BUTTON_POSITIVE);
        // After the explanation, the positive button asks once more under the same code.
        assertEquals(1888, shadowOf(main).getNextStartedActivityForResult().requestCode & 0xffff);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // The camera is granted again before this, so the FAB opens the scanner; a canceled scan
        // is reported on screen.
        scan(main, Activity.RESULT_CANCELED, null);
        await(() -> texts(main.getWindow().getDecorView()).contains("Der QR-Code Scan wurde abgebrochen."));

        // An id with no entry brings up a dialog and must not be stored as the last scan.
        scan(main, Activity.RESULT_OK, "G9");
        await(() -> dialogText().contains("Es wurde kein Eintrag gefunden."));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.contains("lastScan"));

        // no cached list and the server doesn't have it
        new File(main.getFilesDir(), "devices.xml").delete();
        File served = new File(docroot, "devices/devices.xml");
        File away = new File(docroot, "devices/devices.xml.away");
        assertTrue(served.renameTo(away));
        try {
            scan(main, Activity.RESULT_OK, "G1");
            await(() -> texts(main.getWindow().getDecorView()).contains("Keine Internetverbindung"));
        } finally {
            // Restores the served list even when the await fails, because other tests read the
            // same file under docroot.
            away.renameTo(served);
        }
        assertFalse(prefs.contains("lastScan"));
    }

    @Test
    public void lastScan() throws Exception {
        MainActivity main = startScreen();
        // A long press opens the last scan instead of scanning; with nothing stored it only
        // explains that and starts no scanner.
        longPress(main.findViewById(R.id.scanQRCodeFAB));
        assertTrue(dialogText().contains("Es ist kein letzter Scan vorhanden."));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        press(DialogInterface.BUTTON_POSITIVE);

        // Storing just the name and the id is enough for the long press to offer the entry;
        // confirming it filters the list to that one device.
        prefs.edit().putString("lastScan", "Optische Bank").putString("lastScanID", "G4").apply();
        longPress(main.findViewById(R.id.scanQRCodeFAB));
        assertTrue(dialogText().contains("Optische Bank"));
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> list(main) != null && list(main).getChildCount() == 1);
        assertTrue(texts(list(main)).contains("Optische Bank"));

        // Back leaves the filtered list, and idling runs what that posts before the next long
        // press.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        longPress(main.findViewById(R.id.scanQRCodeFAB));
        // The negative button forgets the last scan, removing both the name and the id, so the
        // next long press again finds none.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.contains("lastScan") || prefs.contains("lastScanID"));
        longPress(main.findViewById(R.id.scanQRCodeFAB));
        assertTrue(dialogText().contains("Es ist kein letzter Scan vorhanden."));
    }
}
