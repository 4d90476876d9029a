/*
 * Checks MainActivity's start flow under Robolectric: the splash delay and theme, the first-run
 * intro, bottom navigation with its overview pager, the back button, QR verification, launcher
 * shortcuts and deep links. Most tests first write the preference flags that decide which
 * first-run screens and hints appear. They then launch the activity and idle the main looper so
 * posted work has run before asserting. Navigation state is read back from the preferences index,
 * subIndex and type, and from the toolbar, pager and bottom bar through assertOverview. Dialogs
 * are reached as the latest Robolectric dialog, which prompt requires to be showing.
 */
package de.evrinia.physiksammlung;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import de.evrinia.physiksammlung.activites.MainActivity;
import de.evrinia.physiksammlung.activites.MainIntroActivity;
import de.evrinia.physiksammlung.activites.SplashActivity;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    /**
     * The prompt an unverified user must see; it is matched as the full text of one view.
     */
    private static final String VERIFY = "Sie müssen sich einmalig über einen QR-Code verifizieren, um die App nutzen zu können.";

    @Test
    public void splashOpensMainAfterThreeSeconds() {
        // commit writes the theme synchronously before the splash is built. A dark theme must
        // switch the app-wide default night mode on during setup.
        prefs.edit().putString("theme", "dark").commit();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Two seconds in, nothing has started. One more second reaches the three-second delay,
        // which starts MainActivity and finishes the splash.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void introOnFirstRun() {
        // introShown is left unset, so the first launch hands over to the intro and marks it shown
        // straight away.
        prefs.edit().putBoolean("userIsNotVerified", false).putBoolean("hintsMainShown", true).commit();
        Intent intro = shadowOf(launch(MainActivity.class, null)).getNextStartedActivity();
        assertEquals(MainIntroActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(prefs.getBoolean("introShown", false));

        MainIntroActivity activity = launch(MainIntroActivity.class, intro);
        List<String> titles = new ArrayList<>();
        // Walks the intro page by page until it finishes. The first text on a page is taken as its
        // title, and back must leave the page unchanged. Clicking the last view bearing the page's
        // last text moves on, because that text belongs to the page's next or done button.
        while (!activity.isFinishing()) {
            List<String> shown = texts(activity.getWindow().getDecorView());
            titles.add(shown.get(0));
            activity.onBackPressed();
            assertEquals(shown, texts(activity.getWindow().getDecorView()));
            withText(activity.getWindow().getDecorView(), shown.get(shown.size() - 1)).performClick();
        }
        assertEquals(Arrays.asList("Willkommen zur Physiksammlung der Beispielschule", "QR Code scannen", "Experimente",
                "Geräte", "Kategorien", "Verwaltung", "Noch ein kleiner Hinweis", "Fertig"), titles);
        // On leaving, the intro requests the camera and storage permissions together, in this
        // order.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        while (shadowOf(app).getNextStartedActivity() != null) {
            // the intro's permission request
        }
        // With introShown now stored, a later launch starts no other activity.
        assertNull(shadowOf(launch(MainActivity.class, null)).getNextStartedActivity());
    }

    @Test
    public void bottomTabsAndOverviewPager() {
        returningUser();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Choosing devices stores index 2 and type devices, and the devices screen carries no
        // administration action in its toolbar.
        controller.get().findViewById(R.id.devicesItem).performClick();
        idle();
        assertEquals(2, prefs.getInt("index", -1));
        assertEquals("devices", prefs.getString("type", ""));
        assertOverview(controller.get(), R.id.devicesItem, "Geräte", 0);
        assertNull(toolbarMenu(controller.get()).findItem(R.id.action_administration));

        TabLayout tabs = controller.get().findViewById(R.id.tabs);
        assertEquals("Alle Geräte", tabs.getTabAt(1).getText());
        // Selecting the second tab stores subIndex 1; recreate rebuilds the activity, which must
        // land on the same page.
        tabs.getTabAt(1).select();
        idle();
        assertEquals(1, prefs.getInt("subIndex", -1));
        controller.recreate();
        assertOverview(controller.get(), R.id.devicesItem, "Geräte", 1);

        // Switching to experiments keeps page 1, so one subIndex serves both overviews, and stores
        // index 0.
        controller.get().findViewById(R.id.experimentsItem).performClick();
        assertOverview(controller.get(), R.id.experimentsItem, "Experimente", 1);
        assertEquals(0, prefs.getInt("index", -1));
        // The start item stores index 1, and its toolbar then holds three actions.
        controller.get().findViewById(R.id.startItem).performClick();
        idle();
        assertEquals(1, prefs.getInt("index", -1));
        assertEquals(3, toolbarMenu(controller.get()).size());
    }

    @Test
    public void backHintsThenLeaves() {
        returningUser();
        // Starting on index 2 lets the first back press go to the start screen with a hint; only a
        // second press finishes the activity.
        prefs.edit().putInt("index", 2).commit();
        MainActivity main = launch(MainActivity.class, null);
        idle();
        main.onBackPressed();
        idle();
        assertTrue(texts(main.getWindow().getDecorView()).contains("Bitte klicken Sie noch einmal auf Zurück, um die App zu schließen."));
        assertEquals(1, prefs.getInt("index", -1));
        assertTrue(((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view)).getMenu().findItem(R.id.startItem).isChecked());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backAfterTwoSecondsOrWithOpenSearchStays() {
        returningUser();
        prefs.edit().putInt("index", 2).putInt("subIndex", 1).commit();
        MainActivity main = launch(MainActivity.class, null);
        idle();
        // An expanded search takes the first back press: it collapses and the index stays 2.
        MenuItem search = toolbarMenu(main).findItem(R.id.action_search);
        search.expandActionView();
        main.onBackPressed();
        assertFalse(search.isActionViewExpanded());
        assertEquals(2, prefs.getInt("index", -1));
        // After two seconds, the next back press goes from index 2 to the start screen and does
        // not finish the activity.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        main.onBackPressed();
        assertEquals(1, prefs.getInt("index", -1));
        assertFalse(main.isFinishing());
    }

    @Test
    public void verificationByQrCode() {
        // unverifiedMain leaves userIsNotVerified unset, so the launch shows the verification
        // prompt.
        MainActivity main = unverifiedMain();
        assertTrue(dialogTexts().contains(VERIFY));
        // The positive button starts the zxing scan intent. Handing back the expected code clears
        // the unverified flag and shows a success message.
        clickPositive(prompt());
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "VERIFICATION_CODE"));
        idle();
        assertFalse(prefs.getBoolean("userIsNotVerified", true));
        assertTrue(texts(main.getWindow().getDecorView()).contains("Sie haben sich erfolgreich verifiziert."));
    }

    @Test
    public void verificationPromptsAgainOnWrongCodeOrCancelAndRetriesAFailedScan() {
        MainActivity main = unverifiedMain();
        Dialog shown = prompt();
        // A different code, fed straight into onActivityResult, must bring up a new prompt
        // instance rather than leave the old one showing.
        shadowOf(main).callOnActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "G1"));
        idle();
        // The left argument is evaluated before the assignment runs. This compares the old prompt
        // with the new one and keeps the new one for the next check.
        assertNotSame(shown, shown = prompt());
        assertTrue(dialogTexts().contains(VERIFY));
        // A canceled scan also reopens the prompt, and the user stays unverified.
        shadowOf(main).callOnActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        idle();
        assertNotSame(shown, prompt());
        assertTrue(dialogTexts().contains(VERIFY));
        assertTrue(prefs.getBoolean("userIsNotVerified", true));

        // A result under request code 1 instead shows a failure snackbar, whose action starts the
        // scan again.
        shadowOf(main).callOnActivityResult(1, Activity.RESULT_OK, null);
        idle();
        assertTrue(texts(main.getWindow().getDecorView()).contains("Der Scan ist fehlgeschlagen. Bitte erneut versuchen."));
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void launcherShortcuts() throws Exception {
        returningUser();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With the camera granted and a last scan stored, the launch leaves four dynamic
        // shortcuts. They are collected by id so each one can be launched below.
        prefs.edit().putString("lastScan", "Netzgerät 0-30 V").commit();
        launch(MainActivity.class, null);
        Map<String, Intent> shortcuts = new HashMap<>();
        for (ShortcutInfo shortcut : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            shortcuts.put(shortcut.getId(), shortcut.getIntent());
        }
        assertEquals(4, shortcuts.size());

        MainActivity main = launch(MainActivity.class, shortcuts.get("qrCode"));
        // The looper is advanced one second before checking for the scan intent and, below, for
        // the last-scan dialog.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(main).getNextStartedActivity().getAction());
        launch(MainActivity.class, shortcuts.get("lastScan"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(dialogTexts().containsAll(Arrays.asList("Letzter Scan", "Netzgerät 0-30 V")));
        // a pending scan filters none of the lists a shortcut opens
        prefs.edit().putString("lastScanNow", "G1").commit();
        MainActivity devices = launch(MainActivity.class, shortcuts.get("devices"));
        // Shortcuts open the overview on page 1, the one titled Alle plus the overview name.
        assertOverview(devices, R.id.devicesItem, "Geräte", 1);
        await(() -> texts(devices.getWindow().getDecorView()).containsAll(Arrays.asList("Netzgerät 0-30 V", "Digitalmultimeter")));
        // Set again so that the experiments shortcut is also shown to clear it.
        prefs.edit().putString("lastScanNow", "G1").commit();
        assertOverview(launch(MainActivity.class, shortcuts.get("experiments")), R.id.experimentsItem, "Experimente", 1);
        assertFalse(prefs.contains("lastScanNow"));
    }

    @Test
    public void deepLinks() throws Exception {
        returningUser();
        prefs.edit().putString("lastScanNow", "G1").commit();
        // A link to a whole list opens that overview on page 0 and drops any pending scan filter.
        assertOverview(openLink("devices/devices.xml"), R.id.devicesItem, "Geräte", 0);
        assertFalse(prefs.contains("lastScanNow"));
        prefs.edit().putString("lastScanNow", "G1").commit();
        assertOverview(openLink("experiments/experiments.xml"), R.id.experimentsItem, "Experimente", 0);
        assertFalse(prefs.contains("lastScanNow"));
        // A link to one id shows only that entry: G1's name appears and the other device's does
        // not.
        View screen = openLink("devices/G1").getWindow().getDecorView();
        await(() -> texts(screen).contains("Netzgerät 0-30 V"));
        assertFalse(texts(screen).contains("Digitalmultimeter"));
        View other = openLink("experiments/E1").getWindow().getDecorView();
        await(() -> texts(other).contains("Ohmsches Gesetz"));
        assertFalse(texts(other).contains("Hookesches Gesetz"));
    }

    @Test
    public void deepLinkToAnUnknownIdSaysSo() throws Exception {
        returningUser();
        // The dialog may only come up after the lookup finishes, hence the await.
        openLink("devices/G99");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogTexts().contains("Dies ist kein gültiger Eintrag."));
        // OK leaves the link behind
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Host.waitFor(() -> dialogText().contains("Dies ist kein gültiger Eintrag."), 1000));
    }

    private MainActivity openLink(String path) {
        // The link is first resolved through the package manager, so the manifest's intent filter
        // must route it to MainActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://collection-server.example/" + path));
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        MainActivity main = launch(MainActivity.class, link);
        idle();
        return main;
    }

    /**
     * Idles first so tab changes have been applied. Page 1 of every overview is titled Alle plus
     * the toolbar title, and page is the pager's current item.
     */
    private static void assertOverview(MainActivity main, int tab, String title, int page) {
        idle();
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(title, ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Alle " + title, pager.getAdapter().getPageTitle(1));
        assertEquals(page, pager.getCurrentItem());
        assertTrue(((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view)).getMenu().findItem(tab).isChecked());
    }

    private static Menu toolbarMenu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private MainActivity unverifiedMain() {
        // Unlike returningUser, this does not write userIsNotVerified, so the app treats the user
        // as unverified.
        prefs.edit().putBoolean("introShown", true).putBoolean("hintsMainShown", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = launch(MainActivity.class, null);
        idle();
        return main;
    }

    private void returningUser() {
        // Marks the intro, verification and every hint as done, so no first-run screen or dialog
        // covers the one under test.
        prefs.edit().putBoolean("introShown", true).putBoolean("userIsNotVerified", false)
                .putBoolean("hintsMainShown", true).putBoolean("hintsCategoriesShown", true)
                .putBoolean("hintsListShown", true).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog prompt() {
        // Fails the test unless the latest dialog is still showing, so a dismissed dialog is never
        // asserted on.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static List<String> dialogTexts() {
        return texts(prompt().getWindow().getDecorView());
    }

    private static void clickPositive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the button click posted to the main looper.
        idle();
    }

    /** The last shown view below root whose text is the given one (a button comes after its labels). */
    private static View withText(View root, String text) {
        // A match on root is kept only until a later match among its children replaces it.
        // Depth-first order therefore returns the last match in layout order, or null when nothing
        // matches.
        View found = root instanceof TextView && text.contentEquals(((TextView) root).getText()) ? root : null;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View inner = withText(((ViewGroup) root).getChildAt(i), text);
            found = inner != null ? inner : found;
        }
        return found;
    }
}
