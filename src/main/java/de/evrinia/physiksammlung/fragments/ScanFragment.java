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
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.evrinia.physiksammlung.R;
import de.evrinia.physiksammlung.activites.InfoActivity;
import de.evrinia.physiksammlung.activites.ReportActivity;
import de.evrinia.physiksammlung.administration.AdministrationActivity;
import de.evrinia.physiksammlung.backgroundTasks.ServerSyncTask;
import de.evrinia.physiksammlung.backgroundTasks.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanFragment extends Fragment {
    private SharedPreferences preferences;
    private PowerManager.WakeLock wakeLock;

    private void replaceFragment(int containerID, Fragment fragment, String fragmentName) {
        k().getSupportFragmentManager().a().b(containerID, fragment, fragmentName).a().c();
    }

    private boolean ensureCameraPermission() {
        int cameraPermissionCheck = android.support.v4.content.a_2.b(k(), Manifest.permission.CAMERA);

        List<String> permissionsList = new ArrayList<>();

        if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.CAMERA);
        }

        if (!permissionsList.isEmpty()) {
            String[] permissions;

            permissions = permissionsList.toArray(new String[permissionsList.size()]);

            android.support.v4.app.a_2.a(k(), permissions, 1888);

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
                Map<String, Integer> permissionResults = new HashMap<>();

                permissionResults.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        permissionResults.put(permissions[i], grantResults[i]);
                    }

                    if (permissionResults.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                        if (android.support.v4.app.a_2.a(k(), Manifest.permission.CAMERA)) {
                            new com.github.a.b.a_2.a_3(k())
                                    .a("Achtung")
                                    .a(false)
                                    .b("Kamerazugriff ist für die Funktionsweise der App nötig!")
                                    .c(android.R.string.ok)
                                    .a(android.support.v4.content.a_2.c(k(), R.color.colorAccent))
                                    .a(dialogInterface -> ensureCameraPermission())
                                    .b();
                        }
                    }
                }

                break;
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        d(true);
        super.a(savedInstanceState);
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);

        preferences = k().getSharedPreferences("Physiksammlung", Context.MODE_PRIVATE);

        Toolbar toolbar = k().findViewById(R.id.toolbar);

        android.support.v7.app.d activity = (android.support.v7.app.d) k();
        activity.getSupportActionBar();

        toolbar.setTitle(R.string.app_name);
        toolbar.a(R.menu.menu_mainactivity);

        new com.github.a.a.a_2(k())
                .a(com.github.a.a.a.d.XML)
                .a("https://server.example/website/download/Android/update-changelog.xml")
                .a(com.github.a.a.a.b_2.DIALOG)
                .a();

        toolbar.setOnMenuItemClickListener(item -> {

            switch (item.getItemId()) {
                case R.id.action_administration:
                    if (MediaUtils.isNetworkAvailable(k())) {
                        if (MediaUtils.getBatteryLevel(k()) < 16 && !MediaUtils.isCharging(k())) {
                            new com.github.a.b.a_2.a_3(k())
                                    .a("Achtung")
                                    .b("Ihr Akkustand liegt bei " + MediaUtils.getBatteryLevel(k()) + "%. Dies ist zu niedrig. Bitte verbinden Sie Ihr Gerät mit dem Ladegerät oder laden Sie es vollständig auf und versuchen Sie es erneut.")
                                    .c(android.R.string.ok)
                                    .b(android.support.v4.content.a_2.c(k(), android.R.color.white))
                                    .a(android.support.v4.content.a_2.c(k(), R.color.colorAccent))
                                    .a(dialogInterface -> {})
                                    .b();

                            return false;
                        }

                        Dialog loginDialog = new Dialog(k());

                        loginDialog.setContentView(R.layout.login_dialog);
                        loginDialog.setCancelable(true);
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
                                if (!passwordView.getText().toString().trim().isEmpty()) {
                                    passwordViewLayout.setError(null);
                                }
                            }
                        });

                        button.setOnClickListener(v -> {
                            if (passwordView.getText().toString().contentEquals("ADMIN_PASSWORD")) {
                                new LockCheckTask("https://server.example/updateFile.txt", "updateFile.txt").execute();
                                loginDialog.dismiss();
                            } else {
                                passwordViewLayout.setError("Das Passwort ist falsch. Versuchen Sie es noch einmal.");
                            }
                        });

                        loginDialog.show();
                    } else {
                        Snackbar.a(k().findViewById(R.id.coordinatorLayout), R.string.no_internet, Snackbar.LENGTH_LONG).b();
                    }
                    break;
                case R.id.action_about:
                    Intent infoIntent = new Intent(k(), InfoActivity.class);
                    k().startActivity(infoIntent);
                    k().finish();
                    break;
                case R.id.action_report:
                    if (MediaUtils.isNetworkAvailable(k())) {
                        Intent reportIntent = new Intent(k(), ReportActivity.class);
                        k().startActivity(reportIntent);
                    } else {
                        Snackbar.a(k().findViewById(R.id.coordinatorLayout), R.string.no_internet, Snackbar.LENGTH_LONG).b();
                    }
                    break;
            }

            return false;
        });

        FloatingActionButton fab = k().findViewById(R.id.scanQRCodeFAB);

        fab.setOnClickListener(v -> {
            if (ensureCameraPermission()) {
                com.c.a.e.a.a_2 scanner = new com.c.a.e.a.a_2(k());
                scanner
                        .a(false)
                        .c();
            }
        });

        fab.setOnLongClickListener(v -> {
            if (preferences.getString("lastScan", "").isEmpty()) {
                new com.github.a.b.a_2.a_3(k())
                        .a("Info")
                        .b("Es ist kein letzter Scan vorhanden.")
                        .c(android.R.string.ok)
                        .a(android.support.v4.content.a_2.c(k(), R.color.colorAccent))
                        .a(dialogInterface -> {})
                        .b();
            } else {
                new com.github.a.b.a_2.a_3(k())
                        .a("Letzter Scan")
                        .b(preferences.getString("lastScan", ""))
                        .c("Zeigen")
                        .a(android.support.v4.content.a_2.c(k(), R.color.colorAccent))
                        .a(dialogInterface -> {
                            SharedPreferences.Editor editor = preferences.edit();

                            editor.putString("type", "devices").apply();
                            editor.putString("lastScanNow", preferences.getString("lastScanID", "")).apply();

                            replaceFragment(R.id.container, new RecentScanFragment(), RecentScanFragment.class.getName());
                        })
                        .d("Löschen")
                        .b(dialogInterface -> {
                            SharedPreferences.Editor editor = preferences.edit();

                            editor.remove("lastScan").apply();
                            editor.remove("lastScanID").apply();
                        })
                        .b();
            }

            return false;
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

            PowerManager powerManager = (PowerManager) k().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();

            k().setRequestedOrientation(14);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return MediaUtils.downloadFile(url,
                    new File(k().getFilesDir() + "/" + fileName).getAbsoluteFile(),
                    k()) == 200;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                new LoginDownloadTask("https://server.example/currentlyUpdating.txt", "currentlyUpdating.txt").execute();
            } else {
                new com.github.a.b.a_2.a_3(k())
                        .a("Achtung")
                        .b("Zurzeit werden die Listen von einer anderen Person bearbeitet. Bitte versuchen Sie es später erneut.")
                        .c(android.R.string.ok)
                        .b(android.support.v4.content.a_2.c(k(), android.R.color.white))
                        .a(android.support.v4.content.a_2.c(k(), R.color.colorAccent))
                        .a(dialogInterface -> {})
                        .b();

                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }

                k().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    // Marks the lists as being edited and opens the administration
    private class LoginDownloadTask extends AsyncTask<Void, Void, Boolean> {
        private final String url;
        private final String fileName;
        private Dialog loginDownloadProgressDialog;

        private LoginDownloadTask(String url, String fileName) {
            this.url = url;
            this.fileName = fileName;
        }

        @Override
        protected void onPreExecute() {
            loginDownloadProgressDialog = new Dialog(k());

            loginDownloadProgressDialog.setContentView(R.layout.progress_dialog);
            loginDownloadProgressDialog.setCancelable(false);

            TextView titleTextView = loginDownloadProgressDialog.findViewById(R.id.titleTextView);
            TextView contentTextView = loginDownloadProgressDialog.findViewById(R.id.textTextView);

            titleTextView.setText("Bitte warten");
            contentTextView.setText("Sie werden angemeldet.");

            loginDownloadProgressDialog.show();

            new ServerSyncTask("", "updateFile.txt", "currentlyUpdating.txt", ServerSyncTask.SyncAction.RENAME).execute();

            preferences.edit().putBoolean("renameOnLogout", false).apply();

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return MediaUtils.downloadFile(url, new File(k().getFilesDir() + "/" + fileName).getAbsoluteFile(), k()) == 200;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                loginDownloadProgressDialog.dismiss();

                Intent adminIntent = new Intent(k(), AdministrationActivity.class);
                ScanFragment.this.a(adminIntent);

                MediaUtils.deleteRecursively(new File(k().getFilesDir().getAbsolutePath() +
                        "/updateFile.txt")
                        .getAbsoluteFile());
            } else {
                new ServerSyncTask("", "currentlyUpdating.txt", "updateFile.txt", ServerSyncTask.SyncAction.RENAME).execute();

                new com.github.a.b.a_2.a_3(k())
                        .a("Achtung")
                        .b("Das Anmelden ist fehlgeschlagen. Bitte versuchen Sie es erneut.")
                        .c(android.R.string.ok)
                        .b(android.support.v4.content.a_2.c(k(), android.R.color.white))
                        .a(android.support.v4.content.a_2.c(k(), R.color.colorAccent))
                        .a(dialogInterface -> new LoginDownloadTask(url, fileName).execute())
                        .b();
            }

            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            k().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
