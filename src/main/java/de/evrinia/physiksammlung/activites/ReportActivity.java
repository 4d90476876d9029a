/*
 * Collects free-text feedback and rejects blank input. It then starts the upload in the background
 * and closes the screen straight away, without waiting for the result. The toolbar's Up arrow only
 * closes the screen.
 */
package de.evrinia.physiksammlung.activites;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.evrinia.physiksammlung.R;
import de.evrinia.physiksammlung.backgroundTasks.ServerSyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Feedback screen. The typed report is written to a timestamped file, uploaded to "/reports" as
 * ErrorActivity does it, and the local copy is deleted once the upload has run.
 */
public class ReportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final EditText reportEditText = findViewById(R.id.reportEditText);
        Button sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(v -> {
            // The trim is only for this check, so text that is only whitespace counts as empty.
            // The file still receives the untrimmed text.
            if (reportEditText.getText().toString().trim().isEmpty()) {
                reportEditText.setError("Bitte geben Sie Ihr Feedback ein.");
                return;
            }
            // The same name serves as the local file name and as the remote file name handed to
            // the upload. The timestamp is formatted with the device's default locale.
            String reportFileName = "report_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".txt";
            final File reportFile = new File(getFilesDir().getAbsolutePath() + "/", reportFileName);
            // Try-with-resources closes the stream even when the write fails. getBytes() encodes
            // with the platform's default charset.
            try (FileOutputStream fileOutputStream = new FileOutputStream(reportFile)) {
                fileOutputStream.write(reportEditText.getText().toString().getBytes());
            } catch (Exception e) {
                e.printStackTrace();
                // When the file cannot be written, nothing is uploaded and the screen stays open,
                // and the user sees no message.
                return;
            }
            new ServerSyncTask("/reports", reportFile.getAbsolutePath(), reportFileName, ServerSyncTask.SyncAction.UPLOAD) {
                @Override
                protected void onPostExecute(Object result) {
                    // onPostExecute runs on the main thread once the upload has ended, whatever
                    // its result, so the local file is removed after both success and failure.
                    reportFile.delete();
                }
            }.execute();
            // The thanks message and finish() come right after execute(), before the upload has
            // run. The anonymous task keeps its reference to reportFile after the activity has
            // closed.
            Toast.makeText(this, "Vielen Dank! Ihr Feedback wurde gesendet.", Toast.LENGTH_LONG).show();
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
