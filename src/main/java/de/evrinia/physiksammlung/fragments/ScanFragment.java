/*
 * Runs the main scan screen: it wires the activity's toolbar menu and floating button, starts a
 * barcode scan once camera permission is granted, and lets a long press reopen or delete the last
 * stored scan. The administration entry checks network, battery and a password dialog, then chains
 * two background tasks: LockCheckTask downloads updateFile.txt and, on HTTP 200, starts
 * LoginDownloadTask, which starts a rename ServerSyncTask and downloads currentlyUpdating.txt
 * before opening AdministrationActivity. Both tasks share the fragment's wake lock and orientation
 * lock, taken by the first and released by whichever task ends the chain. Preferences come from
 * the "Physiksammlung" file that RecentScanFragment also reads.
 */
package de.evrinia.physiksammlung.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import de.evrinia.physiksammlung.R;
import de.evrinia.physiksammlung.activites.InfoActivity;
import de.evrinia.physiksammlung.activites.ReportActivity;
import de.evrinia.physiksammlung.administration.AdministrationActivity;
import de.evrinia.physiksammlung.backgroundTasks.ServerSyncTask;
import de.evrinia.physiksammlung.backgroundTasks.MediaUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanFragment extends Fragment {
    /**
     * Assigned in onActivityCreated; the listeners and tasks that read it only run after that.
     */
    private SharedPreferences preferences;
    /**
     * Acquired in LockCheckTask.onPreExecute and released either by LockCheckTask on failure or by
     * LoginDownloadTask when it finishes, so it stays held across both downloads.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Uses the activity's fragment manager, so containerID must be a view in the activity layout;
     * no back-stack entry is kept, so Back does not undo the swap.
     */
    private void replaceFragment(int containerID, Fragment fragment, String fragmentName) {
        getActivity().getSupportFragmentManager().beginTransaction().replace(containerID, fragment, fragmentName).disallowAddToBackStack().commit();
    }

    /**
     * Returns true only when the camera permission is already granted; otherwise it fires an
     * asynchronous request with code 1888 and returns false, so the current tap starts no scan and
     * the user has to tap again after granting.
     */
    private boolean ensureCameraPermission() {
        int cameraPermissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);

        List<String> permissionsList = new ArrayList<>();

        if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.CAMERA);
        }

        if (!permissionsList.isEmpty()) {
            String[] permissions;

            permissions = permissionsList.toArray(new String[permissionsList.size()]);

            // This code must match the case in onRequestPermissionsResult, or the answer is
            // ignored there.
            requestPermissions(permissions, 1888);

            return false;
        } else {
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qrscan, container, false);
    }

    /**
     * Handles the result of requesting permissions
     * @param requestCode The code of the permission requested
     * @param permissions The requested permissions
     * @param grantResults The result(s) of granting/denying the permission(s)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1888:
                // Seeded with CAMERA as granted, so a result array that lacks CAMERA counts as
                // granted instead of leaving the lookup below without an entry.
                Map<String, Integer> permissionResults = new HashMap<>();

                permissionResults.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

                // An empty grantResults array comes from an interrupted request; then nothing is
                // shown and the next FAB tap asks again.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        permissionResults.put(permissions[i], grantResults[i]);
                    }

                    if (permissionResults.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                        // This check is true only while the user has denied without choosing not
                        // to be asked again; after a permanent denial no message appears and each
                        // FAB tap re-requests, which the system answers with an immediate denial.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                            // The lambda handed to this chain calls ensureCameraPermission again,
                            // so the camera is requested once more after the message.
                            new com.github.a.b.a_2.a_3(getActivity())
                                    .a("Achtung")
                                    .a(false)
                                    .b("Kamerazugriff ist für die Funktionsweise der App nötig!")
                                    .c(android.R.string.ok)
                                    .a(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                                    .a(dialogInterface -> ensureCameraPermission())
                                    .b();
                        }
                    }
                }

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views below are all looked up in the activity, so the activity layout must contain
        // toolbar, scanQRCodeFAB, coordinatorLayout and container.
        preferences = getActivity().getSharedPreferences("Physiksammlung", Context.MODE_PRIVATE);

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

        ((AppCompatActivity) getActivity()).getSupportActionBar();

        toolbar.setTitle(R.string.app_name);
        toolbar.inflateMenu(R.menu.menu_mainactivity);

        new com.github.a.a.a_2(getActivity())
                .a(com.github.a.a.a.d.XML)
                .a("https://server.example/website/download/Android/update-changelog.xml")
                .a(com.github.a.a.a.b_2.DIALOG)
                .a();

        // Every branch ends by returning false, so the click is reported as not consumed.
        toolbar.setOnMenuItemClickListener(item -> {

            switch (item.getItemId()) {
                case R.id.action_administration:
                    if (MediaUtils.isNetworkAvailable(getActivity())) {
                        // Blocks login when the battery level is below 16 and the device is not
                        // charging: 15 on battery shows the warning and returns, while 15 on the
                        // charger or 16 on battery go on to the password dialog.
                        if (MediaUtils.getBatteryLevel(getActivity()) < 16 && !MediaUtils.isCharging(getActivity())) {
                            new com.github.a.b.a_2.a_3(getActivity())
                                    .a("Achtung")
                                    .b("Ihr Akkustand liegt bei " + MediaUtils.getBatteryLevel(getActivity()) + "%. Dies ist zu niedrig. Bitte verbinden Sie Ihr Gerät mit dem Ladegerät oder laden Sie es vollständig auf und versuchen Sie es erneut.")
                                    .c(android.R.string.ok)
                                    .b(ContextCompat.getColor(getActivity(), android.R.color.white))
                                    .a(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                                    .a(dialogInterface -> {})
                                    .b();

                            return false;
                        }

                        Dialog loginDialog = new Dialog(getActivity());

                        loginDialog.setContentView(R.layout.login_dialog);
                        loginDialog.setCancelable(true);
                        // Cancelling only dismisses the dialog; no lock task is started.
                        loginDialog.setOnCancelListener(DialogInterface::dismiss);

                        Button button = loginDialog.findViewById(R.id.button);
                        TextInputEditText passwordView = loginDialog.findViewById(R.id.passwordEditText);
                        TextInputLayout passwordViewLayout = loginDialog.findViewById(R.id.passwordEditTextLayout);

                        passwordView.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Clears the wrong-password error once the field holds non-blank
                                // text; a blank field keeps the previous error visible.
                                if (!passwordView.getText().toString().trim().isEmpty()) {
                                    passwordViewLayout.setError(null);
                                }
                            }
                        });

                        button.setOnClickListener(v -> {
                            // A match starts the lock check and closes the dialog; otherwise the
                            // dialog stays open with an error for another attempt.
                            if (passwordView.getText().toString().contentEquals("ADMIN_PASSWORD")) {
                                new LockCheckTask("https://server.example/updateFile.txt", "updateFile.txt").execute();
                                loginDialog.dismiss();
                            } else {
                                passwordViewLayout.setError("Das Passwort ist falsch. Versuchen Sie es noch einmal.");
                            }
                        });

                        loginDialog.show();
                    } else {
                        Snackbar.make(getActivity().findViewById(R.id.coordinatorLayout), R.string.no_internet, Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case R.id.action_about:
                    Intent infoIntent = new Intent(getActivity(), InfoActivity.class);
                    getActivity().startActivity(infoIntent);
                    // Finishing the activity means returning from InfoActivity does not come back
                    // to this screen.
                    getActivity().finish();
                    break;
                case R.id.action_report:
                    // The report screen needs only a network connection; no battery check applies
                    // here.
                    if (MediaUtils.isNetworkAvailable(getActivity())) {
                        Intent reportIntent = new Intent(getActivity(), ReportActivity.class);
                        getActivity().startActivity(reportIntent);
                    } else {
                        Snackbar.make(getActivity().findViewById(R.id.coordinatorLayout), R.string.no_internet, Snackbar.LENGTH_LONG).show();
                    }
                    break;
            }

            return false;
        });

        FloatingActionButton fab = getActivity().findViewById(R.id.scanQRCodeFAB);

        fab.setOnClickListener(v -> {
            if (ensureCameraPermission()) {
                // IntentIntegrator is bound to the activity, so the scan result is delivered to
                // the activity's onActivityResult, not to this fragment.
                IntentIntegrator scanner = new IntentIntegrator(getActivity());
                scanner
                        .setOrientationLocked(false)
                        .initiateScan();
            }
        });

        fab.setOnLongClickListener(v -> {
            // lastScan holds the text shown in the dialog; lastScanID is the value later copied
            // into lastScanNow.
            if (preferences.getString("lastScan", "").isEmpty()) {
                new com.github.a.b.a_2.a_3(getActivity())
                        .a("Info")
                        .b("Es ist kein letzter Scan vorhanden.")
                        .c(android.R.string.ok)
                        .a(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                        .a(dialogInterface -> {})
                        .b();
            } else {
                new com.github.a.b.a_2.a_3(getActivity())
                        .a("Letzter Scan")
                        .b(preferences.getString("lastScan", ""))
                        .c("Zeigen")
                        .a(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                        .a(dialogInterface -> {
                            // Sets type to "devices" and copies lastScanID into lastScanNow before
                            // the swap, because RecentScanFragment embeds its list only when
                            // lastScanNow is non-empty; if lastScanID is missing, lastScanNow
                            // becomes "" and the recent screen shows no list.
                            SharedPreferences.Editor editor = preferences.edit();

                            editor.putString("type", "devices").apply();
                            editor.putString("lastScanNow", preferences.getString("lastScanID", "")).apply();

                            replaceFragment(R.id.container, new RecentScanFragment(), RecentScanFragment.class.getName());
                        })
                        .d("Löschen")
                        .b(dialogInterface -> {
                            // Deletes lastScan and lastScanID but leaves lastScanNow, so a value
                            // written by an earlier "Zeigen" stays in the preferences.
                            SharedPreferences.Editor editor = preferences.edit();

                            editor.remove("lastScan").apply();
                            editor.remove("lastScanID").apply();
                        })
                        .b();
            }

            return true;
        });
    }

    // Checks whether the lists are free for editing before logging in
    private class LockCheckTask extends AsyncTask<Void, Void, Boolean> {
        private final String url;
        private final String fileName;

        private LockCheckTask(String url, String fileName) {
            this.url = url;
            this.fileName = fileName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The partial wake lock keeps the CPU running while the downloads proceed with the
            // screen off; it is tagged with the task's class name.
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();

            // Locking the orientation keeps a rotation from recreating the activity while the
            // chain runs, since every callback reaches the activity through getActivity().
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Saves updateFile.txt in the app's files directory; only HTTP 200 counts as success,
            // and any other result is handled as the lists being in use.
            return MediaUtils.downloadFile(url,
                    new File(getActivity().getFilesDir() + "/" + fileName).getAbsoluteFile(),
                    getActivity()) == HttpURLConnection.HTTP_OK;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On success the wake lock and orientation lock are kept; LoginDownloadTask takes them
            // over and releases them when it finishes.
            if (success) {
                new LoginDownloadTask("https://server.example/currentlyUpdating.txt", "currentlyUpdating.txt").execute();
            } else {
                new com.github.a.b.a_2.a_3(getActivity())
                        .a("Achtung")
                        .b("Zurzeit werden die Listen von einer anderen Person bearbeitet. Bitte versuchen Sie es später erneut.")
                        .c(android.R.string.ok)
                        .b(ContextCompat.getColor(getActivity(), android.R.color.white))
                        .a(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                        .a(dialogInterface -> {})
                        .b();

                // The isHeld check guards release, which throws for a lock that is no longer held.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }

                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    // Marks the lists as being edited and opens the administration
    private class LoginDownloadTask extends AsyncTask<Void, Void, Boolean> {
        private final String url;
        private final String fileName;
        /**
         * Created in onPreExecute and dismissed on both outcomes in onPostExecute.
         */
        private Dialog loginDownloadProgressDialog;

        private LoginDownloadTask(String url, String fileName) {
            this.url = url;
            this.fileName = fileName;
        }

        @Override
        protected void onPreExecute() {
            loginDownloadProgressDialog = new Dialog(getActivity());

            loginDownloadProgressDialog.setContentView(R.layout.progress_dialog);
            // Not cancellable, so the user cannot leave the dialog while the login download runs.
            loginDownloadProgressDialog.setCancelable(false);

            TextView titleTextView = loginDownloadProgressDialog.findViewById(R.id.titleTextView);
            TextView contentTextView = loginDownloadProgressDialog.findViewById(R.id.textTextView);

            titleTextView.setText("Bitte warten");
            contentTextView.setText("Sie werden angemeldet.");

            loginDownloadProgressDialog.show();

            // Starts a RENAME ServerSyncTask with updateFile.txt then currentlyUpdating.txt; the
            // failure branch starts the same action with the names swapped, and a retry runs this
            // step again.
            new ServerSyncTask("", "updateFile.txt", "currentlyUpdating.txt", ServerSyncTask.SyncAction.RENAME).execute();

            // Cleared on every attempt, retries included.
            preferences.edit().putBoolean("renameOnLogout", false).apply();

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Success again means exactly HTTP 200, here for currentlyUpdating.txt.
            return MediaUtils.downloadFile(url, new File(getActivity().getFilesDir() + "/" + fileName).getAbsoluteFile(), getActivity()) == HttpURLConnection.HTTP_OK;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                loginDownloadProgressDialog.dismiss();

                Intent adminIntent = new Intent(getActivity(), AdministrationActivity.class);
                ScanFragment.this.startActivity(adminIntent);

                // Removes the local updateFile.txt that LockCheckTask downloaded, after
                // AdministrationActivity has been launched.
                MediaUtils.deleteRecursively(new File(getActivity().getFilesDir().getAbsolutePath() +
                        "/updateFile.txt")
                        .getAbsoluteFile());
            } else {
                loginDownloadProgressDialog.dismiss();
                // Starts the rename in the opposite direction of the one in onPreExecute.
                new ServerSyncTask("", "currentlyUpdating.txt", "updateFile.txt", ServerSyncTask.SyncAction.RENAME).execute();

                // The lambda handed here builds a new LoginDownloadTask because an AsyncTask
                // instance can execute only once; the new task repeats onPreExecute, including the
                // rename and the preference write.
                new com.github.a.b.a_2.a_3(getActivity())
                        .a("Achtung")
                        .b("Das Anmelden ist fehlgeschlagen. Bitte versuchen Sie es erneut.")
                        .c(android.R.string.ok)
                        .b(ContextCompat.getColor(getActivity(), android.R.color.white))
                        .a(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                        .a(dialogInterface -> new LoginDownloadTask(url, fileName).execute())
                        .b();
            }

            // Runs for both outcomes; when a retried task gets here the lock was already released
            // by the earlier run, which the isHeld check tolerates.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            // Restores free rotation, ending the orientation lock taken in
            // LockCheckTask.onPreExecute.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
