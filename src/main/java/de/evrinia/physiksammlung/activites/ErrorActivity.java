/*
 * Crash screen shown through CustomActivityOnCrash: it writes the full error details to a file
 * named from the current time in internal storage and starts a ServerSyncTask upload of that file
 * to "/reports". It paints the system bars dark red and offers a restart button, plus a details
 * dialog that can copy the error to the clipboard. The report file is deleted again in onDestroy.
 */
package de.evrinia.physiksammlung.activites;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

import de.evrinia.physiksammlung.R;
import de.evrinia.physiksammlung.backgroundTasks.ServerSyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ErrorActivity extends AppCompatActivity {

    /**
     * Set in onCreate and used again in onDestroy to delete the same file.
     */
    private String reportFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_error);
        setSupportActionBar(findViewById(R.id.toolbar));

        SharedPreferences prefs = getSharedPreferences("Physiksammlung", MODE_PRIVATE);

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.material_redd));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.material_redd));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        // The "showPDF" entry is removed only when it equals "hq"; other values stay stored.
        if (prefs.getString("showPDF", "").contentEquals("hq")) {
            prefs.edit().remove("showPDF").apply();
        }

        try {
            // Pattern gives names like report_crash_<yyyyMMdd>_<HHmmss>.txt, so two crashes in the
            // same second share a name and the later write overwrites the earlier file.
            reportFileName = "report_crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".txt";

            FileOutputStream fileOutputStream = new FileOutputStream(new File(getFilesDir().getAbsolutePath() + "/", reportFileName));
            fileOutputStream.write(CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, getIntent()).getBytes());
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Started in finally, so the upload is attempted even when writing the file threw.
            ServerSyncTask serverSyncTask = new ServerSyncTask("/reports", getFilesDir().getAbsolutePath() + "/" + reportFileName, reportFileName, ServerSyncTask.SyncAction.UPLOAD);
            serverSyncTask.execute();
        }

        Button restartButton = findViewById(R.id.customactivityoncrash_error_activity_restart_button);
        // Restarts the app with the configuration carried in the crash intent.
        restartButton.setOnClickListener(v -> CustomActivityOnCrash.restartApplication(ErrorActivity.this, CustomActivityOnCrash.getConfigFromIntent(getIntent())));

        final Button moreInfoButton = findViewById(R.id.customactivityoncrash_error_activity_more_info_button);
        moreInfoButton.setOnClickListener(v -> {
            // show() returns the dialog, whose message view is looked up to change its text size.
            TextView textView = new AlertDialog.Builder(ErrorActivity.this)
                    .setTitle(R.string.customactivityoncrash_error_activity_error_details_title)
                    .setMessage(CustomActivityOnCrash.getStackTraceFromIntent(getIntent()))
                    .setPositiveButton(R.string.customactivityoncrash_error_activity_error_details_close, null)
                    .setNeutralButton(R.string.customactivityoncrash_error_activity_error_details_copy, (dialogInterface, i) -> {
                        copyErrorToClipboard();
                        Snackbar.make(moreInfoButton, R.string.customactivityoncrash_error_activity_error_details_copied, Snackbar.LENGTH_LONG).show();
                    })
                    .show()
                    .findViewById(android.R.id.message);
            // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.customactivityoncrash_error_activity_error_details_text_size));
        });
    }

    @Override
    protected void onDestroy() {
        // Removes the local report; File.delete returns false, without throwing, when the file is
        // missing.
        new File(getFilesDir().getAbsolutePath() + "/" + reportFileName).delete();
        super.onDestroy();
    }

    /**
     * Copies the error details to the clipboard
     */
    private void copyErrorToClipboard() {
        // Copies the full error details, which are more than the stack trace shown in the dialog.
        String errorInformation = CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, getIntent());

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Crash der Physiksammlung", errorInformation);
        //noinspection ConstantConditions
        clipboard.setPrimaryClip(clip);
    }

}
