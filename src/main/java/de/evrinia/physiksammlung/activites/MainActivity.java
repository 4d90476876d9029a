/*
 * Runs the app's main screen: a bottom navigation switches one container between a scan fragment
 * and two overview fragments, and the chosen tab and current item kind live in the shared
 * "Physiksammlung" preferences rather than in fields. onCreate applies the theme, restores the
 * last tab, and then lets a pending last scan, a deep link and launcher shortcut extras replace it
 * in turn; the extras are posted, so they apply last. Scan results arrive in onActivityResult,
 * which first demands a one-time verification scan. After that, each scanned id goes to
 * DevicesLoadTask, which makes sure devices.xml is present, looks the id up and opens the recent
 * scan fragment.
 */
package de.evrinia.physiksammlung.activites;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.b.a.c;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.evrinia.physiksammlung.R;
import de.evrinia.physiksammlung.backgroundTasks.MediaUtils;
import de.evrinia.physiksammlung.backgroundTasks.ServerSyncTask;
import de.evrinia.physiksammlung.fragments.OverviewFragment;
import de.evrinia.physiksammlung.fragments.RecentScanFragment;
import de.evrinia.physiksammlung.fragments.ScanFragment;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * The same preference store SplashActivity uses; it is assigned first thing in onCreate, so
     * every later callback can use it.
     */
    private SharedPreferences prefs;
    /**
     * True only during the 2000 ms after a first Back press; a second press in that window exits.
     */
    private boolean backPressed;
    private BottomNavigationView bottomNavigation;

    // Allows state loss, as a scan's result can arrive after the screen was left or rotated.
    private void replaceFragment(int fragmentID, Fragment fragment, String tag) {
        // Nothing goes on the back stack, so Back never pops fragments and is handled entirely by
        // onBackPressed.
        getSupportFragmentManager().beginTransaction().replace(fragmentID, fragment, tag).disallowAddToBackStack().commitAllowingStateLoss();
    }

    private void showVerificationPrompt() {
        // The lambda handed to this builder triggers the scan button's click, so the user goes
        // straight back to scanning; it is reused after every failed or cancelled verification.
        new com.github.a.b.a_2.a_3(this).a("Achtung").b("Sie müssen sich einmalig über einen QR-Code verifizieren, um die App nutzen zu können.").a(false).a(ContextCompat.getColor(this, R.color.colorAccent)).c(android.R.string.ok).a(v -> findViewById(R.id.scanQRCodeFAB).callOnClick()).b();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The scanner helper returns null when the request code is not its own, so any other
        // activity result also ends in the failure snackbar below.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (resultCode == RESULT_OK) {
                // A missing key counts as unverified, so a fresh install must pass this branch
                // before any lookup happens.
                if (prefs.getBoolean("userIsNotVerified", true)) {
                    // Only scanned content exactly equal to this constant verifies the user; the
                    // flag is stored and never set back to true in this class.
                    if (result.getContents().contentEquals("VERIFICATION_CODE")) {
                        prefs.edit().putBoolean("userIsNotVerified", false).apply();
                        Snackbar.make(findViewById(R.id.coordinatorLayout), "Sie haben sich erfolgreich verifiziert.", Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, v -> {
                        }).show();
                    } else {
                        showVerificationPrompt();
                    }
                } else {
                    // Once verified, every successful scan is treated as a device id.
                    new DevicesLoadTask(result.getContents(), findViewById(R.id.coordinatorLayout)).execute();
                }
            }

            // A cancelled scan while unverified reopens the prompt, which leaves no way into the
            // app without verifying.
            if (resultCode == RESULT_CANCELED) {
                if (prefs.getBoolean("userIsNotVerified", true)) {
                    showVerificationPrompt();
                } else {
                    Snackbar.make(findViewById(R.id.coordinatorLayout), "Der QR-Code Scan wurde abgebrochen.", Snackbar.LENGTH_LONG).show();
                }
            }

        } else {
            Snackbar.make(findViewById(R.id.coordinatorLayout), "Der Scan ist fehlgeschlagen. Bitte erneut versuchen.", Snackbar.LENGTH_LONG).setAction(android.R.string.ok, v -> findViewById(R.id.scanQRCodeFAB).callOnClick()).show();
        }
    }

    /**
     * Makes sure devices.xml is present in the app's files directory, then resolves the scanned id
     * against it on the main thread.
     */
    private class DevicesLoadTask extends AsyncTask<Void, Void, Boolean> {

        private final String scannedId;
        private final View snackbarView;

        private DevicesLoadTask(String scannedId, View view) {
            this.scannedId = scannedId;
            this.snackbarView = view;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The || short-circuits: when the file already exists nothing is downloaded, even if
            // it is outdated; otherwise the result is true only when the download returns HTTP
            // 200.
            return (new File(getFilesDir().getAbsolutePath() + "/devices.xml").exists()) || (MediaUtils.downloadFile("https://collection-server.example/devices/devices.xml", new File(getFilesDir().getAbsolutePath(), "devices.xml"), MainActivity.this) == HttpURLConnection.HTTP_OK);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // false covers a failed or non-200 download, which the user is told about as a missing
            // internet connection.
            if (success) {
                String matchingNames = MediaUtils.findMatchingIds(scannedId, MainActivity.this, "devices");
                // A blank result means no match; it gets the notice below and no fragment change.
                if (!matchingNames.trim().isEmpty()) {
                    //Drop the last character of the result
                    matchingNames = matchingNames.substring(0, matchingNames.length() - 1);

                    // These four keys are written before the fragment is swapped in, and
                    // lastScanNow also makes onCreate reopen this scan after a restart.
                    prefs.edit().putString("lastScan", matchingNames).apply();
                    prefs.edit().putString("lastScanID", scannedId).apply();
                    prefs.edit().putString("lastScanNow", scannedId).apply();
                    prefs.edit().putString("type", "devices").apply();

                    replaceFragment(R.id.container, new RecentScanFragment(), RecentScanFragment.class.getName());
                } else {
                    new com.github.a.b.a_2.a_3(MainActivity.this).a("Hinweis").b("Es wurde kein Eintrag gefunden.").a(ContextCompat.getColor(MainActivity.this, R.color.colorAccent)).b(ContextCompat.getColor(MainActivity.this, android.R.color.white)).c(android.R.string.ok).a(v -> {
                    }).b();
                }

            } else {
                Snackbar.make(snackbarView, R.string.no_internet, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Second press inside the 2000 ms window: the default handling finishes the activity,
        // since no fragments are on the back stack.
        if (backPressed) {
            super.onBackPressed();
        } else {
            backPressed = true;
            Snackbar.make(findViewById(R.id.coordinatorLayout), "Bitte klicken Sie noch einmal auf Zurück, um die App zu schließen.", Snackbar.LENGTH_LONG).show();

            // Resets the flag after 2000 ms, so a slow second press counts as a new first press.
            new Handler().postDelayed(() -> backPressed = false, 2000);

            // The search item exists only while a fragment has added it to the toolbar menu.
            if (((Toolbar) findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search) != null) {
                // An expanded search view is only collapsed on the first press; otherwise Back
                // returns to the scan tab.
                if (!((SearchView) ((Toolbar) findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).isIconified()) {
                    ((Toolbar) findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).collapseActionView();
                } else {
                    replaceFragment(R.id.container, new ScanFragment(), ScanFragment.class.getName());
                    bottomNavigation.getMenu().findItem(R.id.startItem).setChecked(true);
                    prefs.edit().putInt("index", 1).apply();
                }
            } else {
                // Without a search item, the pending scan is dropped too, so a restart will not
                // reopen RecentScanFragment.
                prefs.edit().remove("lastScanNow").apply();

                replaceFragment(R.id.container, new ScanFragment(), ScanFragment.class.getName());
                bottomNavigation.getMenu().findItem(R.id.startItem).setChecked(true);
                prefs.edit().putInt("index", 1).apply();
            }
        }
    }

    /**
     * The steps that change the fragment run in a fixed order, and each later one replaces the
     * container again: stored tab, pending last scan, deep link, and then the posted shortcut
     * extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Manually force our theme
        prefs = getSharedPreferences("Physiksammlung", MODE_PRIVATE);
        // Must run before super.onCreate so the theme is in place for the first inflation.
        if (prefs.getString("theme", "light").contentEquals("dark")) {
            // Any stored value other than "dark" or "auto", or none, falls back to light.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if (prefs.getString("theme", "light").contentEquals("auto")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Sets up the crash-handling library: crashes in the background stay silent, and a
        // foreground crash shows ErrorActivity, with SplashActivity as the activity to restart.
        CaocConfig.Builder.create().backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
                .trackActivities(true)
                .restartActivity(SplashActivity.class)
                .errorActivity(ErrorActivity.class)
                .apply();

        //Revert changes if necessary
        new Handler().postDelayed(() -> {
            // The key is only removed here, after the rename task has been started; the 5000 ms
            // delay runs this after start-up has settled.
            if (prefs.contains("renameOnLogout")) {
                new ServerSyncTask("", "currentlyUpdating.txt", "updateFile.txt", ServerSyncTask.SyncAction.RENAME).execute();
                Snackbar.make(findViewById(R.id.coordinatorLayout), "Sie haben die Verwaltung letztes Mal nicht korrekt verlassen. Der Zugang für Andere wird wiederhergestellt.", Snackbar.LENGTH_LONG).show();
                prefs.edit().remove("renameOnLogout").apply();
            }
        }, 5000);

        // The flag is written as soon as the intro is started, so the intro appears once even if
        // it is left early.
        if (!prefs.getBoolean("introShown", false)) {
            startActivity(new Intent(this, MainIntroActivity.class));
            prefs.edit().putBoolean("introShown", true).apply();
        }

        bottomNavigation = findViewById(R.id.bottom_navigation_view);
        bottomNavigation.setOnNavigationItemSelectedListener(item -> {
            // Any tab change drops a pending last scan, so the check on lastScanNow further down
            // will not override the chosen tab on the next start.
            if (prefs.contains("lastScanNow")) {
                prefs.edit().remove("lastScanNow").apply();
            }

            switch (item.getItemId()) {
                case R.id.experimentsItem: {
                    // Both overview tabs use the same fragment class; "type" is set first and
                    // tells them apart.
                    prefs.edit().putString("type", "experiments").apply();
                    replaceFragment(R.id.container, new OverviewFragment(), OverviewFragment.class.getName());
                    bottomNavigation.getMenu().findItem(R.id.experimentsItem).setChecked(true);
                    prefs.edit().putInt("index", 0).apply();
                    break;
                }
                case R.id.startItem: {
                    replaceFragment(R.id.container, new ScanFragment(), ScanFragment.class.getName());
                    bottomNavigation.getMenu().findItem(R.id.startItem).setChecked(true);
                    prefs.edit().putInt("index", 1).apply();
                    break;
                }
                case R.id.devicesItem: {
                    prefs.edit().putString("type", "devices").apply();
                    replaceFragment(R.id.container, new OverviewFragment(), OverviewFragment.class.getName());
                    bottomNavigation.getMenu().findItem(R.id.devicesItem).setChecked(true);
                    prefs.edit().putInt("index", 2).apply();
                    break;
                }
            }
            // Returning false keeps the view from marking the item itself, so each case checks its
            // item by hand.
            return false;
        });

        // SplashActivity removes "index", so a launch through the splash falls back to 1 (scan
        // tab), while a recreation without it keeps the last tab.
        switch (prefs.getInt("index", 1)) {
            case 0: {
                prefs.edit().putString("type", "experiments").apply();
                replaceFragment(R.id.container, new OverviewFragment(), OverviewFragment.class.getName());
                bottomNavigation.getMenu().findItem(R.id.experimentsItem).setChecked(true);
                break;
            }
            case 1: {
                replaceFragment(R.id.container, new ScanFragment(), ScanFragment.class.getName());
                bottomNavigation.getMenu().findItem(R.id.startItem).setChecked(true);
                break;
            }
            case 2: {
                prefs.edit().putString("type", "devices").apply();
                replaceFragment(R.id.container, new OverviewFragment(), OverviewFragment.class.getName());
                bottomNavigation.getMenu().findItem(R.id.devicesItem).setChecked(true);
                break;
            }
            default:
                break;
        }

        // A non-empty lastScanNow left from a previous scan replaces the restored tab with the
        // recent scan view.
        if (!prefs.getString("lastScanNow", "").isEmpty()) {
            prefs.edit().putString("type", "devices").apply();
            replaceFragment(R.id.container, new RecentScanFragment(), RecentScanFragment.class.getName());
        }

        // Posted so it runs after onCreate returns; the hint list is built and shown only once,
        // guarded by hintsMainShown.
        new Handler().post(() -> {
            if (!prefs.getBoolean("hintsMainShown", false)) {

                // Always holds the three bottom navigation entries, plus one more for each toolbar
                // action found at that moment.
                List<c> hints = new ArrayList<>();

                hints.add(c.a((View) bottomNavigation.findViewById(R.id.startItem), "Startseite", "Wenn Sie hier klicken, gelangen Sie wieder zur Startseite.").a(R.color.colorAccent).a(0.96f).b(android.R.color.white).d(android.R.color.white).f(15).e(android.R.color.white).c(android.R.color.white).g(android.R.color.black).b(true).c(false).d(true).a(false).h(60));
                hints.add(c.a((View) bottomNavigation.findViewById(R.id.experimentsItem), "Experimente", "Wenn Sie hier klicken, gelangen Sie zu den Experimenten.").a(R.color.colorAccent).a(0.96f).b(android.R.color.white).d(android.R.color.white).f(15).e(android.R.color.white).c(android.R.color.white).g(android.R.color.black).b(true).c(false).d(true).a(false).h(60));
                hints.add(c.a((View) bottomNavigation.findViewById(R.id.devicesItem), "Geräte", "Wenn Sie hier klicken, gelangen Sie zu den Geräten.").a(R.color.colorAccent).a(0.96f).b(android.R.color.white).d(android.R.color.white).f(15).e(android.R.color.white).c(android.R.color.white).g(android.R.color.black).b(true).c(false).d(true).a(false).h(60));

                if (findViewById(R.id.toolbar).findViewById(R.id.action_administration) != null) {
                    hints.add(c.a((Toolbar) findViewById(R.id.toolbar), R.id.action_administration, "Verwaltung", "Klicken Sie hier, um die Listen zu verwalten.").a(R.color.colorAccent).a(0.96f).b(android.R.color.white).d(android.R.color.white).f(15).e(android.R.color.white).c(android.R.color.white).g(android.R.color.black).b(true).c(false).d(true).a(false).h(60));
                }

                if (findViewById(R.id.toolbar).findViewById(R.id.action_about) != null) {
                    hints.add(c.a((Toolbar) findViewById(R.id.toolbar), R.id.action_about, "Einstellungen und Informationen", "Klicken Sie hier, um Einstellungen zu tätigen und Informationen über die App zu erhalten.").a(R.color.colorAccent).a(0.96f).b(android.R.color.white).d(android.R.color.white).f(15).e(android.R.color.white).c(android.R.color.white).g(android.R.color.black).b(true).c(false).d(true).a(false).h(60));
                }

                if (findViewById(R.id.toolbar).findViewById(R.id.action_report) != null) {
                    hints.add(c.a((Toolbar) findViewById(R.id.toolbar), R.id.action_report, "Feedback", "Klicken Sie hier, um Feedback zu geben.").a(R.color.colorAccent).a(0.96f).b(android.R.color.white).d(android.R.color.white).f(15).e(android.R.color.white).c(android.R.color.white).g(android.R.color.black).b(true).c(false).d(true).a(false).h(60));
                }

                // The overflow entry is added in addition to any toolbar actions found above.
                if (MediaUtils.findOverflowButton(MainActivity.this) != null) {
                    hints.add(c.a((Toolbar) findViewById(R.id.toolbar), "Menu", "Klicken Sie auf das Menu, um Einstellungen zu tätigen und Informationen über die App zu erhalten oder Feedback zu geben.").a(R.color.colorAccent).a(0.96f).b(android.R.color.white).d(android.R.color.white).f(15).e(android.R.color.white).c(android.R.color.white).g(android.R.color.black).b(true).c(false).d(true).a(false).h(60));
                }

                new com.b.a.d(MainActivity.this).a(hints).a();

                // Set after the list is handed over, so the sequence is not shown again on later
                // starts.
                prefs.edit().putBoolean("hintsMainShown", true).apply();
            }
        });

        // Runs on every start.
        MediaUtils.createStorageDirectories();

        // Both the shortcuts and the handling of their extras need API 25 or higher; on older
        // devices the extras are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            getSystemService(ShortcutManager.class).setDynamicShortcuts(Arrays.asList(
                    new ShortcutInfo.Builder(this, "qrCode").setShortLabel("QR Code").setLongLabel("QR Code scannen").setIcon(Icon.createWithResource(this, R.drawable.qrcode_scan_shortcut)).setIntents(new Intent[]{new Intent(Intent.ACTION_VIEW, Uri.EMPTY, MainActivity.this, MainActivity.class).putExtra("qrCodeScan", true)}).build(),
                    new ShortcutInfo.Builder(this, "lastScan").setShortLabel("Letzter Scan").setLongLabel("Letzter Scan").setIcon(Icon.createWithResource(this, R.drawable.history_shortcut)).setIntents(new Intent[]{new Intent(Intent.ACTION_VIEW, Uri.EMPTY, MainActivity.this, MainActivity.class).putExtra("lastScan", true)}).build(),
                    new ShortcutInfo.Builder(this, "devices").setShortLabel("Geräte").setLongLabel("Alle Geräte").setIcon(Icon.createWithResource(this, R.drawable.memory_shortcut)).setIntents(new Intent[]{new Intent(Intent.ACTION_VIEW, Uri.EMPTY, MainActivity.this, MainActivity.class).putExtra("devices", true)}).build(),
                    new ShortcutInfo.Builder(this, "experiments").setShortLabel("Experimente").setLongLabel("Alle Experimente").setIcon(Icon.createWithResource(this, R.drawable.flask_shortcut)).setIntents(new Intent[]{new Intent(Intent.ACTION_VIEW, Uri.EMPTY, MainActivity.this, MainActivity.class).putExtra("experiments", true)}).build()
            ));

            // Each shortcut relaunches this activity with one boolean extra; the chain below
            // handles only the first that is true.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Posted, so this runs after onCreate and wins over the tab, last scan and deep
                // link set up during onCreate.
                new Handler().post(() -> {
                    if (extras.getBoolean("qrCodeScan")) {
                        replaceFragment(R.id.container, new ScanFragment(), ScanFragment.class.getName());
                        bottomNavigation.getMenu().findItem(R.id.startItem).setChecked(true);
                        prefs.edit().putInt("index", 1).apply();

                        // The 1000 ms delay gives the new scan fragment time to exist before its
                        // button is clicked; the extra is then removed so a recreation does not
                        // scan again.
                        new Handler().postDelayed(() -> {
                            findViewById(R.id.scanQRCodeFAB).callOnClick();
                            getIntent().removeExtra("qrCodeScan");
                        }, 1000);
                    } else if (extras.getBoolean("lastScan")) {
                        replaceFragment(R.id.container, new ScanFragment(), ScanFragment.class.getName());
                        bottomNavigation.getMenu().findItem(R.id.startItem).setChecked(true);
                        prefs.edit().putInt("index", 1).apply();

                        new Handler().postDelayed(() -> {
                            // A long click on the same button serves the "last scan" shortcut.
                            findViewById(R.id.scanQRCodeFAB).performLongClick();
                            getIntent().removeExtra("lastScan");
                        }, 1000);
                    } else if (extras.getBoolean("devices")) {
                        prefs.edit().remove("lastScanNow").apply();
                        prefs.edit().putString("type", "devices").apply();
                        // "subIndex" is set to 1 for both overview shortcuts before the fragment
                        // is created.
                        prefs.edit().putInt("subIndex", 1).apply();
                        replaceFragment(R.id.container, new OverviewFragment(), OverviewFragment.class.getName());
                        bottomNavigation.getMenu().findItem(R.id.devicesItem).setChecked(true);
                        prefs.edit().putInt("index", 2).apply();
                        getIntent().removeExtra("devices");
                    } else if (extras.getBoolean("experiments")) {
                        prefs.edit().remove("lastScanNow").apply();
                        prefs.edit().putString("type", "experiments").apply();
                        prefs.edit().putInt("subIndex", 1).apply();
                        replaceFragment(R.id.container, new OverviewFragment(), OverviewFragment.class.getName());
                        bottomNavigation.getMenu().findItem(R.id.experimentsItem).setChecked(true);
                        prefs.edit().putInt("index", 0).apply();
                        getIntent().removeExtra("experiments");
                    }
                });
            }
        }

        // Deep links are handled after the stored tab and any pending last scan, so a link
        // replaces both.
        Uri deepLink = getIntent().getData();
        if (deepLink != null) {
            String path = deepLink.getPath();

            if (!path.trim().isEmpty()) {
                // For "/experiments/experiments.xml", the substring runs from after the last slash
                // to length minus 4, which gives "experiments"; the devices list path gives
                // "devices" the same way.
                if (path.contentEquals("/experiments/experiments.xml")) {
                    prefs.edit().remove("lastScanNow").apply();
                    prefs.edit().putString("type", path.substring((path.lastIndexOf("/") + 1), (path.length() - 4))).apply();
                    replaceFragment(R.id.container, new OverviewFragment(), OverviewFragment.class.getName());
                    bottomNavigation.getMenu().findItem(R.id.experimentsItem).setChecked(true);
                } else if (path.contentEquals("/devices/devices.xml")) {
                    prefs.edit().remove("lastScanNow").apply();
                    prefs.edit().putString("type", path.substring((path.lastIndexOf("/") + 1), (path.length() - 4))).apply();
                    replaceFragment(R.id.container, new OverviewFragment(), OverviewFragment.class.getName());
                    bottomNavigation.getMenu().findItem(R.id.devicesItem).setChecked(true);
                } else {
                    // Item links have the form "/<type>/<id>"; for "/devices/A12", lastSlash is 8,
                    // so the type is "devices" and the id is "A12".
                    int lastSlash = path.lastIndexOf("/");
                    // A path whose only slash is the leading one gives an empty type and is
                    // ignored; "/a/devices/x" gives "a/devices", which is ignored too.
                    String linkType = lastSlash > 0 ? path.substring(1, lastSlash) : "";
                    if (linkType.contentEquals("devices") || linkType.contentEquals("experiments")) {
                        prefs.edit().putString("type", linkType).apply();
                        prefs.edit().putString("lastScanNow", path.substring((lastSlash + 1), (path.length()))).apply();
                        replaceFragment(R.id.container, new RecentScanFragment(), RecentScanFragment.class.getName());
                        bottomNavigation.getMenu().findItem(R.id.startItem).setChecked(true);
                    }
                }
            }
        }

        // Checked last, so an unverified user sees the prompt over whatever screen the steps above
        // chose.
        if (prefs.getBoolean("userIsNotVerified", true)) {
            showVerificationPrompt();
        }
    }

    @Override
    public void onDestroy() {
        // Removes a Logcat.txt from the external storage root, if present, whenever this activity
        // is destroyed.
        if (new File(Environment.getExternalStorageDirectory() + "/Logcat.txt").exists()) {
            //noinspection ResultOfMethodCallIgnored
            new File(Environment.getExternalStorageDirectory() + "/Logcat.txt").delete();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        if (prefs != null) {
            // "enableBelongings" is cleared on every return to the foreground, before the
            // fragments resume.
            prefs.edit().remove("enableBelongings").apply();
        }
        super.onResume();
    }
}
