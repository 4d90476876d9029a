/*
 * Robolectric tests for the entry lists on the main and category screens. They cover loading and
 * caching the device list, offline refresh, empty lists, category colours, search, favourites,
 * sharing and the one-time hint overlays. open writes preferences before each launch so the
 * activity starts on a chosen tab and page. The row helpers read the visible rows through their
 * nameTxt views, and awaitRows polls until those names match a given list exactly. prefs, app and
 * docroot come from AppTest and keep their state for the whole test, so each test sets up what it
 * later relies on.
 */
package de.evrinia.physiksammlung;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import de.evrinia.physiksammlung.activites.CategorySelectedActivity;
import de.evrinia.physiksammlung.activites.DetailsActivity;
import de.evrinia.physiksammlung.activites.MainActivity;
import de.evrinia.physiksammlung.administration.AdministrationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Builds on AppTest for prefs, launch, await, awaitClock, texts, dialogText, press and the
 * background-task hold used below.
 */
public class ListTest extends AppTest {

    /**
     * Expected device rows in their default name order; once search-by switches to the alias, the
     * same four rows show in a different order.
     */
    private static final List<String> DEVICES = Arrays.asList("Digitalmultimeter", "Federkraftmesser 10 N", "Netzgerät 0-30 V", "Optische Bank");
    private static final List<String> EXPERIMENTS = Arrays.asList("Brechung am Prisma", "Hookesches Gesetz", "Ohmsches Gesetz", "Wärmeausdehnung eines Drahtes");

    /** MainActivity on tab index (0 experiments, 1 start, 2 devices) and overview page subIndex. */
    private MainActivity open(int index, int subIndex, boolean hintsShown) {
        // The activity reads these keys when it is created, so they must be written before launch;
        // passing hintsShown false is what lets oneTimeHints see the overlays.
        prefs.edit().putBoolean("introShown", true).putBoolean("userIsNotVerified", false).putInt("index", index).putInt("subIndex", subIndex)
                .putBoolean("hintsMainShown", hintsShown).putBoolean("hintsCategoriesShown", hintsShown).putBoolean("hintsListShown", hintsShown).apply();
        return launch(MainActivity.class, new Intent(app, MainActivity.class));
    }

    private static RecyclerView list(Activity activity) {
        // Null on screens without the list, which rows tolerates.
        return activity.findViewById(R.id.recycler_view_listall);
    }

    private static List<String> rows(Activity activity) {
        List<String> names = new ArrayList<>();
        // The list is fetched again on every step and the loop yields an empty list when it is
        // missing, so callers can poll before the list is inflated; only laid-out child views
        // count, not the adapter's full contents.
        for (int i = 0; list(activity) != null && i < list(activity).getChildCount(); i++) {
            names.add(((TextView) list(activity).getChildAt(i).findViewById(R.id.nameTxt)).getText().toString());
        }
        return names;
    }

    private void awaitRows(Activity activity, List<String> names) throws InterruptedException {
        // The comparison is order-sensitive, so this waits for the exact rows in the exact order.
        awaitClock(() -> rows(activity).equals(names));
    }

    private static View row(Activity activity, String name) {
        // An unknown name gives indexOf -1, getChildAt returns null and the caller's findViewById
        // throws, so tests wait for the rows first.
        return list(activity).getChildAt(rows(activity).indexOf(name));
    }

    private static void menuAction(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Runs the work the menu action posted to the main thread, so its effects are in place
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SearchView searchView(Activity activity) {
        return (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
    }

    private void goOffline() {
        // With no active network the app's connectivity check reports offline for the rest of the
        // test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * A pull on the list. The spinner's animations end in the view's drawing, which the host leaves
     * out: their two ends (grown, then shrunk after the reload) are handed on as a drawn frame would.
     */
    private static void pullToRefresh(Activity activity) throws Exception {
        // The drag starts at y 10, moves in 40 px steps from 20 to 780 (20 moves) and lifts at
        // 800, all with one timestamp.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh_listall);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y < 800; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 800, 0));
        // Fails here if the drag did not start a refresh.
        assertTrue(swipe.isRefreshing());
        // The spinner is whichever of the first two children is not the RecyclerView.
        View spinner = swipe.getChildAt(0) instanceof RecyclerView ? swipe.getChildAt(1) : swipe.getChildAt(0);
        // onAnimationEnd is declared on View, so looking it up there works, and virtual dispatch
        // still runs the spinner's own override.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
        end.invoke(spinner);
    }

    /** Taps through the hint overlays over the screen and gives their titles. */
    private static List<String> hints(Activity activity) throws Exception {
        List<String> titles = new ArrayList<>();
        // The title field is read reflectively from com.b.a.c, and each overlay's target field
        // gives the object it is read from.
        Field title = com.b.a.c.class.getDeclaredField("title");
        title.setAccessible(true);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The scan goes from the topmost decor child downward, so the overlay in front is found
        // first.
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            View overlay = decor.getChildAt(i);
            // The check is by class-name prefix because the matching classes are the nested ones
            // under com.b.a.d.
            if (overlay.getClass().getName().startsWith("com.b.a.d$")) {
                Field target = overlay.getClass().getDeclaredField("target");
                target.setAccessible(true);
                titles.add((String) title.get(target.get(overlay)));
                // An ACTION_UP on the overlay dismisses it, which may bring up the next overlay.
                overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
                // Dismissing changes the decor's children, so the scan restarts from the top; the
                // loop ends once a full pass finds no overlay. The titles therefore come out in
                // the order the hints appeared.
                i = decor.getChildCount();
            }
        }
        return titles;
    }

    @Test
    public void listAll() throws Exception {
        // Opens on the devices tab, on its list page.
        MainActivity main = open(2, 1, true);
        awaitRows(main, DEVICES);
        // A successful download leaves the list cached in the app's files dir.
        assertTrue(new File(main.getFilesDir(), "devices.xml").exists());
        // The row's progress view disappears once its icon has loaded, and after that the icon
        // must be a bitmap.
        awaitClock(() -> row(main, "Netzgerät 0-30 V").findViewById(R.id.progress).getVisibility() == View.GONE);
        assertTrue(((ImageView) row(main, "Netzgerät 0-30 V").findViewById(R.id.iconImg)).getDrawable() instanceof BitmapDrawable);
        // Each row stores its category colour as the tag of categoryIcon, so the rows of different
        // categories can be told apart by colour.
        assertEquals(ContextCompat.getColor(main, R.color.material_cyan), row(main, "Netzgerät 0-30 V").findViewById(R.id.categoryIcon).getTag());
        assertEquals(ContextCompat.getColor(main, R.color.material_teal), row(main, "Optische Bank").findViewById(R.id.categoryIcon).getTag());

        // An offline pull must show the no-connection message but keep the cached rows, and their
        // icons must still finish loading.
        goOffline();
        pullToRefresh(main);
        await(() -> texts(main.getWindow().getDecorView()).contains("Keine Internetverbindung"));
        awaitRows(main, DEVICES);
        awaitClock(() -> row(main, "Optische Bank").findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    @Test
    public void listDownloadFailsOrIsLeft() throws Exception {
        // Moving the served file away makes the download fail; the finally block moves it back so
        // the other tests find it.
        File served = new File(docroot, "devices/devices.xml");
        File away = new File(docroot, "devices/devices.xml.away");
        assertTrue(served.renameTo(away));
        try {
            MainActivity main = open(2, 1, true);
            await(() -> texts(main.getWindow().getDecorView()).contains("Keine Internetverbindung"));
            // A failed download must not leave a cached file behind.
            assertFalse(new File(main.getFilesDir(), "devices.xml").exists());
        } finally {
            away.renameTo(served);
        }

        // the screen is left before the list arrives
        CountDownLatch hold = holdBackgroundTasks();
        // While background tasks are held, the activity goes through its whole lifecycle. The
        // released task then finishes after destroy, and the test passes as long as nothing
        // throws.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().pause().stop().destroy();
        release(hold);
    }

    @Test
    public void deniedStorageIsExplained() {
        MainActivity main = open(2, 1, true);
        // Denies the storage permission request, which must lead to the explaining dialog.
        denyNextRequest(main);
        assertTrue(dialogText().contains("Speicherzugriff ist für die Funktionsweise der App nötig!"));
        // The positive button must be drawn in the accent colour.
        assertEquals(ContextCompat.getColor(main, R.color.colorAccent),
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
    }

    @Test
    public void emptyLists() throws Exception {
        // a category without entries
        MainActivity main = open(0, 0, true);
        main.findViewById(R.id.astroFAB).performClick();
        // Robolectric records started activities without running them, so the recorded intent is
        // launched by hand.
        CategorySelectedActivity astro = launch(CategorySelectedActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Astrophysik", ((Toolbar) astro.findViewById(R.id.toolbar)).getTitle());
        // An empty category opens a dialog; confirming it finishes the screen.
        awaitClock(() -> dialogText().contains("Hier sind keine Einträge vorhanden."));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(astro.isFinishing());
        // Leaving the category screen must leave no color or category key behind in prefs.
        assertFalse(prefs.contains("color") || prefs.contains("category"));

        // offline with no list cached
        goOffline();
        // Starts a fresh device list while offline, so the empty-offline dialog and the
        // no-connection text both appear.
        MainActivity offline = open(2, 1, true);
        awaitClock(() -> dialogText().contains("Sie sind offline und es sind keine Einträge vorhanden."));
        assertTrue(texts(offline.getWindow().getDecorView()).contains("Keine Internetverbindung"));
    }

    @Test
    public void categoryFilter() throws Exception {
        // subIndex 0 opens the category overview page with the category buttons.
        MainActivity main = open(2, 0, true);
        main.findViewById(R.id.optikButton).performClick();
        CategorySelectedActivity optik = launch(CategorySelectedActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Optik", ((Toolbar) optik.findViewById(R.id.toolbar)).getTitle());
        // The Optik screen takes teal for the toolbar and the darker teal variant for both system
        // bars.
        assertEquals(ContextCompat.getColor(optik, R.color.material_teal), ((ColorDrawable) optik.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(ContextCompat.getColor(optik, R.color.material_teald), optik.getWindow().getStatusBarColor());
        assertEquals(ContextCompat.getColor(optik, R.color.material_teald), optik.getWindow().getNavigationBarColor());
        // The filter must leave only the one optics entry.
        awaitRows(optik, Collections.singletonList("Optische Bank"));
        optik.onBackPressed();
        assertTrue(optik.isFinishing());
        assertFalse(prefs.contains("color") || prefs.contains("category"));
    }

    @Test
    public void search() throws Exception {
        MainActivity main = open(0, 1, true);
        awaitRows(main, EXPERIMENTS);
        menuAction(main, R.id.action_search);
        // The lower-case query still finds both entries with "Gesetz", so matching ignores case.
        searchView(main).setQuery("gesetz", false);
        awaitRows(main, Arrays.asList("Hookesches Gesetz", "Ohmsches Gesetz"));

        // devices by alias: the list is then ordered by alias
        main.findViewById(R.id.devicesItem).performClick();
        awaitRows(main, DEVICES);
        // In the search-by dialog, the number radio button is chosen and confirmed. Its label is
        // stored under searchBy, and the rows are reordered by alias.
        menuAction(main, R.id.action_search_by);
        Dialog searchBy = ShadowDialog.getLatestDialog();
        searchBy.findViewById(R.id.numberRadioButton).performClick();
        searchBy.findViewById(R.id.button).performClick();
        assertEquals("Spezifische Kennung", prefs.getString("searchBy", ""));
        awaitRows(main, Arrays.asList("Federkraftmesser 10 N", "Digitalmultimeter", "Netzgerät 0-30 V", "Optische Bank"));
        menuAction(main, R.id.action_search);
        // The query now matches against aliases, so only the two entries whose alias matches "G-"
        // remain.
        searchView(main).setQuery("G-", false);
        awaitRows(main, Arrays.asList("Digitalmultimeter", "Netzgerät 0-30 V"));
    }

    @Test
    public void searchWithoutHit() throws Exception {
        MainActivity main = open(2, 1, true);
        awaitRows(main, DEVICES);
        menuAction(main, R.id.action_search);
        searchView(main).setQuery("Laser", false);
        // The no-hit message shows the query lower-cased.
        awaitClock(() -> dialogText().contains("Es wurden keine Ergebnisse mit 'laser' gefunden."));
        // Confirming the message clears the query and brings back the full list.
        press(DialogInterface.BUTTON_POSITIVE);
        awaitRows(main, DEVICES);
        assertEquals("", searchView(main).getQuery().toString());
    }

    @Test
    public void favourites() throws Exception {
        MainActivity main = open(2, 1, true);
        awaitRows(main, DEVICES);
        // Each favourite button stores a per-entry key: G4_isFavourite for Optische Bank and
        // G3_isFavourite for Federkraftmesser 10 N.
        row(main, "Optische Bank").findViewById(R.id.favouriteButton).performClick();
        await(() -> texts(main.getWindow().getDecorView()).contains("Optische Bank wurde als Favorit gespeichert."));
        row(main, "Federkraftmesser 10 N").findViewById(R.id.favouriteButton).performClick();
        assertTrue(prefs.getBoolean("G4_isFavourite", false) && prefs.getBoolean("G3_isFavourite", false));

        // The favourites-only filter shows only the marked entries, in name order.
        menuAction(main, R.id.action_only_favourite);
        awaitRows(main, Arrays.asList("Federkraftmesser 10 N", "Optische Bank"));
        // an entry without an alias shows none in a row that showed another entry's
        assertEquals("", ((TextView) row(main, "Federkraftmesser 10 N").findViewById(R.id.aliasTxt)).getText().toString());
        row(main, "Federkraftmesser 10 N").findViewById(R.id.favouriteButton).performClick();
        // Unmarking removes the key instead of writing false, and the row disappears while the
        // filter is on.
        assertFalse(prefs.contains("G3_isFavourite"));
        awaitRows(main, Collections.singletonList("Optische Bank"));

        // The same menu action toggles the filter off again and brings back all four rows.
        menuAction(main, R.id.action_only_favourite);
        awaitRows(main, DEVICES);
    }

    @Test
    public void shareAnEntry() throws Exception {
        MainActivity main = open(0, 1, true);
        awaitRows(main, EXPERIMENTS);
        row(main, "Hookesches Gesetz").findViewById(R.id.shareButton).performClick();
        // The share button starts a chooser, and the actual send intent travels inside its
        // EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text must end with the quoted entry name and the entry's address on the collection
        // server.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\"Hookesches Gesetz\" in der HLG Physiksammlung an:\n\nhttps://collection-server.example/experiments/E3"));
    }

    @Test
    public void oneTimeHints() throws Exception {
        // Hints are not yet marked as shown, and the start page is tab 1.
        MainActivity main = open(1, 0, false);
        // The overlays are posted to the main thread, so it is idled before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Startseite", "Experimente", "Geräte", "Verwaltung", "Menu"), hints(main));

        main.findViewById(R.id.devicesItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Kategorien"), hints(main));
        // The list must hold its four rows before switching to the list page, where the list hints
        // appear.
        awaitClock(() -> list(main).getChildCount() == 4);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Favoriten hinzufügen/löschen", "Teilen", "Suchen", "Menu"), hints(main));

        row(main, "Optische Bank").performClick();
        // Opening a row starts the details screen, which brings its own four hints.
        DetailsActivity details = launch(DetailsActivity.class, shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Ansicht wechseln", "Menu", "Vollbild", "Zugehörige Einträge"), hints(details));

        // the screen the admin login opens
        AdministrationActivity admin = launch(AdministrationActivity.class, new Intent(app, AdministrationActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        // The administration screen shows a single hint.
        assertEquals(Collections.singletonList("Optionen"), hints(admin));

        // Each screen sets its own shown flag once its hints have been tapped through.
        assertTrue(prefs.getBoolean("hintsMainShown", false) && prefs.getBoolean("hintsCategoriesShown", false) && prefs.getBoolean("hintsListShown", false)
                && prefs.getBoolean("hintsDetailsShown", false) && prefs.getBoolean("hintsAdministrationShown", false));
        // A new launch after all flags are set must show no overlays at all.
        MainActivity again = launch(MainActivity.class, new Intent(app, MainActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), hints(again));
    }
}
