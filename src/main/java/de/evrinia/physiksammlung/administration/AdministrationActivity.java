/*
 * Runs the administration screen, with two tabs, and handles leaving it. onCreate loads the
 * layout, fills the ViewPager through TabsAdapter and opens the shared preferences that the other
 * methods read and write. The back key only calls confirmLogout. With a network connection, that
 * sets the "renameOnLogout" flag and starts LogoutTask. LogoutTask's onPreExecute triggers a
 * rename sync, clears that flag, holds a wake lock and locks orientation, and then doInBackground
 * downloads the update file. On success onPostExecute wipes the editing state and files and
 * finishes the activity; on failure it syncs the rename again and offers a retry.
 */
package de.evrinia.physiksammlung.administration;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import de.evrinia.physiksammlung.R;
import de.evrinia.physiksammlung.backgroundTasks.MediaUtils;
import de.evrinia.physiksammlung.backgroundTasks.ServerSyncTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Die Benutzeroberfläche der Verwaltung. Es erscheinen Tabs, auf denen Experimente und Geräte verwaltet werden
 * können.
 */
public class AdministrationActivity extends AppCompatActivity {
    /**
     * Opened in onCreate as the private file "Physiksammlung". confirmLogout and LogoutTask both
     * use it, so they depend on onCreate having run first.
     */
    private SharedPreferences preferences;

    /**
     * Ein Adapter, der die Fragmente der Verwaltung als Tabs bereitstellt.
     */
    private class TabsAdapter extends FragmentPagerAdapter {
        /**
         * Parallel to titles: index i of fragments belongs to index i of titles. addFragment is
         * the only writer, so the two lists always have the same length.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabsAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * The order of calls fixes the tab order: setupViewPager puts "Experimente" at position 0
         * and "Geräte" at position 1.
         */
        private void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance rather than creating a new fragment. A position outside
            // 0..getCount()-1 throws IndexOutOfBoundsException from the list.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Ein AsyncTask, der die Datei updateFile.txt herunterlädt, um den Verwaltungsbereich wieder zu verlassen.
     */
    private class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Acquired in onPreExecute and released in both branches of onPostExecute, so each run
         * holds exactly one lock.
         */
        private PowerManager.WakeLock wakeLock;
        /**
         * url and fileName are kept so the failure branch can build a fresh LogoutTask with the
         * same arguments, since an AsyncTask instance can be executed only once.
         */
        private final String url;
        private final String fileName;
        /**
         * Created in onPreExecute and dismissed in onPostExecute. Because it cannot be cancelled,
         * it stays up for the whole download.
         */
        private Dialog progressDialog;

        private LogoutTask(String url, String fileName) {
            this.url = url;
            this.fileName = fileName;
        }

        /**
         * Runs off the UI thread. The target is fileName inside getFilesDir(), for example
         * files/updateFile.txt. Only a status of 200 gives true; any other code, such as 404,
         * leads to the failure branch.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            //Lade updateFile.txt herunter

            return (MediaUtils.downloadFile(url, new File(getFilesDir() + "/" + fileName).getAbsoluteFile(), AdministrationActivity.this) == HttpURLConnection.HTTP_OK);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                //Lösche alle gespeicherten SharedPreferences, die darauf hindeuten, dass sich der Benutzer in der Verwaltung
                //befindet
                preferences.edit().remove("passedName").apply();
                // Each key is removed with its own editor and apply(). Removing a key that is not
                // stored leaves the preferences unchanged.
                preferences.edit().remove("passedPicture").apply();
                preferences.edit().remove("passedWarnings").apply();
                preferences.edit().remove("passedDetails").apply();
                preferences.edit().remove("passedCategory").apply();
                preferences.edit().remove("passedStatus").apply();
                preferences.edit().remove("passedNumber").apply();
                preferences.edit().remove("passedBelonging").apply();
                preferences.edit().remove("passedId").apply();
                preferences.edit().remove("passedThumbnail").apply();
                preferences.edit().remove("operation").apply();
                preferences.edit().remove("type").apply();
                preferences.edit().remove("edit").apply();

                // getString defaults to "", so a path key that is missing or empty is skipped, and
                // only a non-empty path is removed.
                if (!preferences.getString("mCurrentPhotoPath", "").isEmpty()) {
                    preferences.edit().remove("mCurrentPhotoPath").apply();
                }
                if (!preferences.getString("mCurrentDetailsPath", "").isEmpty()) {
                    preferences.edit().remove("mCurrentDetailsPath").apply();
                }
                if (!preferences.getString("mCurrentWarningsPath", "").isEmpty()) {
                    preferences.edit().remove("mCurrentWarningsPath").apply();
                }
                if (!preferences.getString("mCurrentThumbnailsPath", "").isEmpty()) {
                    preferences.edit().remove("mCurrentThumbnailsPath").apply();
                }

                // These keys, together with the URL, "saveFirst" and "captured" keys below, all
                // belong to the editing session and are cleared so the next login starts without
                // leftovers.
                preferences.edit().remove("pictureFileName").apply();
                preferences.edit().remove("detailsFileName").apply();
                preferences.edit().remove("warningsFileName").apply();
                preferences.edit().remove("thumbnailsFileName").apply();

                preferences.edit().remove("newPictureURL").apply();
                preferences.edit().remove("newDetailsURL").apply();
                preferences.edit().remove("newWarningsURL").apply();
                preferences.edit().remove("newThumbnailsURL").apply();

                preferences.edit().remove("saveFirstPhoto").apply();
                preferences.edit().remove("saveFirstDetails").apply();
                preferences.edit().remove("saveFirstWarnings").apply();

                preferences.edit().remove("belongingText").apply();

                preferences.edit().remove("photo_captured").apply();
                preferences.edit().remove("details_captured").apply();
                preferences.edit().remove("warnings_captured").apply();

                //Lösche gespeicherte Bilder und bearbeitete Dateien
                MediaUtils.deleteRecursively(new File(Environment.getExternalStorageDirectory() + "/Android/data/de.evrinia.physiksammlung/edit/"));
                // Deletes this app's picture directory on external storage in addition to the edit
                // folder above.
                MediaUtils.deleteRecursively(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                // Released before finish(), matching the acquire in onPreExecute.
                wakeLock.release();
                progressDialog.dismiss();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);//Die Verwaltung soll wieder in jede beliebige Richtung drehbar sein
                // Closing the activity happens only here, after a successful download, because
                // onBackPressed never calls super.
                finish();
            } else {
                //Falls die Verbindung fehlgeschlagen ist, führe das Umbenennen erneut durch und gebe eine Meldung aus.
                //Nach Bestätigung wird der Download von updateFile.txt erneut versucht.
                new ServerSyncTask("", "currentlyUpdating.txt", "updateFile.txt", ServerSyncTask.SyncAction.RENAME).execute();
                // The lambda passed here starts a new LogoutTask with the same url and fileName,
                // because the current instance cannot be executed again.
                new com.github.a.b.a_2.a_3(AdministrationActivity.this).a("Achtung")
                        .b("Das Abmelden ist fehlgeschlagen. Bitte versuchen Sie es erneut.")
                        .c(android.R.string.ok)
                        .b(ContextCompat.getColor(AdministrationActivity.this, android.R.color.white))
                        .a(ContextCompat.getColor(AdministrationActivity.this, R.color.colorAccent))
                        .a(dialog -> new LogoutTask(url, fileName).execute()).b();
                // Released on failure as well, so a retry's onPreExecute starts from no held lock;
                // wake locks are reference-counted by default, so unreleased ones would pile up.
                wakeLock.release();
                progressDialog.dismiss();
                // The orientation is unlocked, but the activity stays open and the user remains in
                // the administration area.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }

        /**
         * Runs on the UI thread before doInBackground. That is why the dialog, the orientation
         * lock and the preference changes can be made here directly.
         */
        @Override
        protected void onPreExecute() {
            //Starte ein ProgressDialog
            progressDialog = new Dialog(AdministrationActivity.this);
            progressDialog.setContentView(R.layout.progress_dialog);
            // Not cancellable, so the back key cannot dismiss the dialog while the logout is
            // running.
            progressDialog.setCancelable(false);
            TextView titleTextView = progressDialog.findViewById(R.id.titleTextView);
            TextView textTextView = progressDialog.findViewById(R.id.textTextView);
            titleTextView.setText("Bitte warten");
            textTextView.setText("Sie werden abgemeldet.");
            progressDialog.show();

            //Synchronisiere das Umbenennen der Experimentdateien
            new ServerSyncTask("", "currentlyUpdating.txt", "updateFile.txt", ServerSyncTask.SyncAction.RENAME).execute();

            //Lösche den Hinweis, dass das Umbenennen der Experimentdateien verzögert synchronisiert werden muss
            preferences.edit().remove("renameOnLogout").apply();

            //Stelle eine WakeLock her, sodass das Gerät nicht in den Standbymodus wechselt
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may switch off. Its tag
            // is the inner class's name.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();

            //Sperre die aktuelle Bildschirmausrichtung, solange die Abmeldung läuft
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            super.onPreExecute();
        }
    }

    /**
     * Fügt alle Fragmente zum Adapter hinzu.
     *
     * @param viewPager Fragmente werden in diesem View Pager dargestellt.
     */
    private void setupViewPager(ViewPager viewPager) {
        // The adapter is handed the support fragment manager, which the pager uses to attach the
        // two fragments.
        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());
        //Füge alle Fragmente hinzu, die für die Verwaltung gebraucht werden.
        adapter.addFragment(new AdminExperimentsFragment(), "Experimente");
        adapter.addFragment(new DevicesAdministrationFragment(), "Ger\u00e4te");
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is never called, so the back key cannot close the activity
        // directly; every exit goes through confirmLogout.
        confirmLogout();
    }

    /**
     * Wenn der Benutzer auf den Zurück-Knopf drückt, wird er gefragt, ob er die Verwaltung verlassen will. Falls er auf "OK" drückt
     * und eine Internetverbindung besteht, wird die Abmeldung gestartet.
     * Ansonsten passiert nichts weiter.
     */
    private void confirmLogout() {
        // The first lambda below checks the network: with a connection it sets "renameOnLogout"
        // and starts LogoutTask, and without one it only shows a Snackbar. The second lambda is
        // empty.
        new com.github.a.b.a_2.a_3(this).a("Achtung")
                .b("M\u00f6chten Sie die Verwaltung wirklich verlassen?")
                .c(android.R.string.ok)
                .b(ContextCompat.getColor(this, android.R.color.white))
                .a(ContextCompat.getColor(this, R.color.colorAccent))
                .a(dialog -> {
                    //Logout
                    if (MediaUtils.isNetworkAvailable(AdministrationActivity.this)) {
                        //Merke, dass das Umbenennen beim Abmelden noch synchronisiert werden muss
                        preferences.edit().putBoolean("renameOnLogout", true).apply();

                        //Lade updateFile.txt vom Server herunter
                        new LogoutTask("https://updates.example/updateFile.txt", "updateFile.txt").execute();
                    } else {
                        // The Snackbar is anchored to the view with id coordinatorLayout, which
                        // the activity layout must contain.
                        Snackbar.make(findViewById(R.id.coordinatorLayout), R.string.no_internet, Snackbar.LENGTH_LONG).show();
                    }
                })
                .e(android.R.string.no)
                .b(materialDialog -> {
                })
                .b();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_administration);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the home-as-up arrow in the toolbar that was just installed as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = findViewById(R.id.container);
        // The adapter must be set before setupWithViewPager, because the tabs take their labels
        // from getPageTitle.
        setupViewPager(viewPager);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Assigned here and used later by confirmLogout and LogoutTask, which can only be reached
        // after onCreate has returned.
        preferences = getSharedPreferences("Physiksammlung", MODE_PRIVATE);

        //Gibt einen Hinweis aus.
        new com.github.a.b.a_2.a_3(this)
                .a("Achtung")
                .b("Sie d\u00fcrfen die Verwaltung nur schlie\u00dfen, indem Sie auf die Zur\u00fcck-Taste oder auf den Pfeil links oben klicken!!!\n\nSchlie\u00dfen Sie au\u00dferdem die App niemals \u00fcber den Anwendungsverlauf, w\u00e4hrend Sie sich in der Verwaltung befinden!!!")
                .a(false)
                .a(ContextCompat.getColor(AdministrationActivity.this, R.color.colorAccent))
                .c(android.R.string.ok)
                .b(ContextCompat.getColor(AdministrationActivity.this, android.R.color.white))
                .a(dialog -> {
                }).b();
    }
}
