/*
 * A form for one list entry. On create it reads the mode and the id from the preferences, fills
 * the fields, and loads the opposite list in the background so that its rows can be tapped into
 * the belongings field. Photo and PDF picks run through startActivityForResult, and
 * onActivityResult stores their paths and "captured" flags in the preferences, where SaveTask
 * reads them later. SaveTask writes the XML list locally, uploads the files and then the list in
 * that order, and closes the screen only when every step worked. The id must be fixed before any
 * capture, because every file name is built from it.
 */
package de.evrinia.physiksammlung.administration;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.evrinia.physiksammlung.R;
import de.evrinia.physiksammlung.backgroundTasks.ExperimentAdapter;
import de.evrinia.physiksammlung.backgroundTasks.ItemRecord;
import de.evrinia.physiksammlung.backgroundTasks.ItemXmlEditor;
import de.evrinia.physiksammlung.backgroundTasks.ItemXmlParser;
import de.evrinia.physiksammlung.backgroundTasks.MediaUtils;
import de.evrinia.physiksammlung.backgroundTasks.ServerSyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adds an entry to a list or edits one. Everything it is handed comes through the "Physiksammlung"
 * preferences ("type", "newItemIDNumber", and for editing "edit", "operation" and the "passed…"
 * keys). Its working state goes back there under the keys that the administration's cleanup
 * removes, and its files lie in the app's external Pictures folder and in the edit folder that
 * the cleanup wipes.
 */
public class EditActivity extends AppCompatActivity {

    // Spelled as ExperimentAdapter compares them; index 0 means none is chosen.
    private static final String[] CATEGORIES = {"Kategorie wählen", "Astrophysik", "Atomphysik", "Biophysik",
            "Elektrizitätslehre", "Fluid - und Gasmechanik", "Mechanik", "Messgeräte", "Netzgeräte", "Optik",
            "Spielzeug", "Wärmelehre", "Wellenlehre"};
    /**
     * REQUEST_PHOTO serves both as the code of the camera permission request and as the code of
     * the camera result.
     */
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_DETAILS = 2;
    private static final int REQUEST_WARNINGS = 3;
    private SharedPreferences prefs;
    // "devices" or "experiments"; the belongings are picked from the other one.
    private String type;
    private String otherType;
    /**
     * A letter followed by a number. For example "E" and newItemIDNumber 12 give "E12". Every file
     * of the entry is named after it.
     */
    private String id;
    /**
     * True only when the preferences ask for editing and the operation is "Bearbeiten". Otherwise
     * the screen adds a new entry.
     */
    private boolean edit;
    private EditText nameEditText;
    private EditText numberEditText;
    private EditText belongingEditText;
    private Spinner categorySpinner;
    private Button photoButton;
    private Button detailsButton;
    private Button warningsButton;
    private Button saveButton;
    private RecyclerView recyclerView;
    /**
     * Created in save() before SaveTask starts, because all of SaveTask's UI callbacks reach into
     * it.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        prefs = getSharedPreferences("Physiksammlung", MODE_PRIVATE);
        type = prefs.getString("type", "experiments");
        otherType = type.contentEquals("devices") ? "experiments" : "devices";
        // Both conditions are needed: an "edit" flag left standing with any other operation still
        // opens the add mode.
        edit = prefs.getBoolean("edit", false) && prefs.getString("operation", "").contentEquals("Bearbeiten");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(edit ? "Bearbeiten" : "Hinzufügen");

        nameEditText = findViewById(R.id.nameEditText);
        numberEditText = findViewById(R.id.numberEditText);
        belongingEditText = findViewById(R.id.belongingEditText);
        categorySpinner = findViewById(R.id.categorySpinner);
        photoButton = findViewById(R.id.photoButton);
        detailsButton = findViewById(R.id.detailsButton);
        warningsButton = findViewById(R.id.warningsButton);
        saveButton = findViewById(R.id.saveButton);
        recyclerView = findViewById(R.id.otherListRecyclerView);

        // Spinner positions equal the indices in CATEGORIES, which lets save() treat position 0 as
        // "not chosen".
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, CATEGORIES);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);

        if (edit) {
            id = prefs.getString("passedId", "");
            nameEditText.setText(prefs.getString("passedName", ""));
            numberEditText.setText(prefs.getString("passedNumber", "0"));
            belongingEditText.setText(prefs.getString("passedBelonging", ""));
            // indexOf gives -1 for a category that is not in CATEGORIES, including an empty one,
            // and Math.max turns that into 0, the placeholder. Such an entry has to be given a
            // category again before it can be saved.
            categorySpinner.setSelection(Math.max(0, Arrays.asList(CATEGORIES).indexOf(prefs.getString("passedCategory", ""))));
        } else {
            // The list was downloaded and newItemIDNumber stored just before this screen opened.
            id = idLetter() + prefs.getInt("newItemIDNumber", 0);
        }
        // Runs before the listeners are set, so the buttons already carry a check mark for files
        // captured before the activity was recreated.
        showCapturedFiles();

        photoButton.setOnClickListener(v -> takePhoto());
        detailsButton.setOnClickListener(v -> choosePdf(REQUEST_DETAILS));
        warningsButton.setOnClickListener(v -> choosePdf(REQUEST_WARNINGS));
        saveButton.setOnClickListener(v -> save());
        // The other list loads asynchronously. Until onPostExecute runs, the RecyclerView has no
        // adapter and no rows can be tapped.
        new LoadOtherListTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The letter of the list's ids, taken from its first entry; an empty list starts with "G"
     * (Geräte) or "E" (Experimente).
     */
    private String idLetter() {
        // The parser gets the type without its last character, e.g. "devices" becomes "device",
        // and reads the locally stored <type>.xml.
        List<ItemRecord> own = ItemXmlParser.parseItems(this, type.substring(0, type.length() - 1), type + ".xml", false, false);
        // Only the first character of the first entry's id is taken, e.g. "G12" gives "G".
        return own.isEmpty() ? (type.contentEquals("devices") ? "G" : "E") : own.get(0).getId().substring(0, 1);
    }

    private String editFolder(String subFolder) {
        // Builds an absolute path under shared external storage, separate from
        // getExternalFilesDir. For example, editFolder("details") ends in ".../edit/details", with
        // no trailing slash.
        return Environment.getExternalStorageDirectory() + "/Android/data/de.evrinia.physiksammlung/edit/" + subFolder;
    }

    // The captured state lives in the preferences, so it survives the activity being recreated
    // while the camera or the file picker is open.
    private void showCapturedFiles() {
        if (prefs.getBoolean("photo_captured", false)) photoButton.setText("Foto aufgenommen ✓");
        if (prefs.getBoolean("details_captured", false)) detailsButton.setText("Anleitung gewählt ✓");
        if (prefs.getBoolean("warnings_captured", false)) warningsButton.setText("Warnhinweise gewählt ✓");
    }

    // Adds the id to the comma-separated belongings, or removes it if it is there.
    private void toggleBelonging(String belongingId) {
        // Blank and empty pieces are dropped, so "E1, ,E2," becomes [E1, E2]. The ids are joined
        // back without spaces.
        List<String> ids = new ArrayList<>();
        for (String s : belongingEditText.getText().toString().split(",")) {
            if (!s.trim().isEmpty()) ids.add(s.trim());
        }
        // remove returns false when the id was absent, and that is the cue to add it. If the text
        // held the id twice, only the first copy is removed.
        if (!ids.remove(belongingId)) ids.add(belongingId);
        belongingEditText.setText(TextUtils.join(",", ids));
    }

    /**
     * The camera writes the photo straight to its final name, IMG_<id>.jpg, in the external
     * Pictures folder; the upload takes the remote file name from the local one.
     */
    private void takePhoto() {
        // Without the camera permission it only requests it. takePhoto runs again from
        // onRequestPermissionsResult once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PHOTO);
            return;
        }
        File photo = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + id + ".jpg");
        // The path goes into the preferences rather than a field, so onActivityResult can still
        // read it after the activity was recreated while the camera app was in front.
        prefs.edit().putString("mCurrentPhotoPath", photo.getAbsolutePath()).apply();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app is given a content URI from the FileProvider authority instead of a file
        // path. The write grant lets it store the photo there.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "de.evrinia.physiksammlung.provider", photo));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_PHOTO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since CAMERA is the only permission requested. After a
        // denial nothing happens until the button is tapped again.
        if (requestCode == REQUEST_PHOTO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        }
    }

    private void choosePdf(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or picker leaves earlier captured files and flags unchanged.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQUEST_PHOTO) {
            File thumbnail = new File(editFolder("thumbnails"), "IMG_" + id + ".jpg");
            // The thumbnail has the same name as the photo. The path and the flag are set only
            // when it was written, so a failed decode leaves photo_captured as it was.
            if (writeThumbnail(prefs.getString("mCurrentPhotoPath", ""), thumbnail)) {
                prefs.edit().putString("mCurrentThumbnailsPath", thumbnail.getAbsolutePath()).apply();
                prefs.edit().putBoolean("photo_captured", true).apply();
            } else {
                Toast.makeText(this, "Das Foto konnte nicht gelesen werden.", Toast.LENGTH_LONG).show();
            }
        } else if ((requestCode == REQUEST_DETAILS || requestCode == REQUEST_WARNINGS) && data != null && data.getData() != null) {
            boolean details = requestCode == REQUEST_DETAILS;
            // Both PDFs are named PDF_<id>.pdf, so each gets its own folder.
            File pdf = new File(editFolder(details ? "details" : "warnings"), "PDF_" + id + ".pdf");
            // A new pick of the same kind for the same id overwrites the earlier copy.
            if (!copyToFile(data.getData(), pdf)) {
                Toast.makeText(this, "Die Datei konnte nicht gelesen werden.", Toast.LENGTH_LONG).show();
            } else if (details) {
                prefs.edit().putString("mCurrentDetailsPath", pdf.getAbsolutePath()).apply();
                prefs.edit().putBoolean("details_captured", true).apply();
            } else {
                prefs.edit().putString("mCurrentWarningsPath", pdf.getAbsolutePath()).apply();
                prefs.edit().putBoolean("warnings_captured", true).apply();
            }
        }
        // Labels are only ever set to the check-mark text, never reset, so a flag that is true
        // keeps its check mark.
        showCapturedFiles();
    }

    /**
     * Writes a JPEG 200 px wide. The photo is decoded at a reduced size first (a power of two),
     * so a camera picture does not have to fit into memory whole.
     */
    private boolean writeThumbnail(String photoPath, File thumbnail) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This decode reads only the bounds and allocates no pixels. For an unreadable file
        // outWidth is not positive, and the loop leaves sampleSize at 1.
        BitmapFactory.decodeFile(photoPath, options);
        // Doubles sampleSize while the halved width would still be at least 200. Width 4000 passes
        // at 2000, 1000, 500 and 250 and stops at 125, so sampleSize is 16 and the decoded width
        // is 250.
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= 200) sampleSize *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap photo = BitmapFactory.decodeFile(photoPath, options);
        // A null bitmap means the photo could not be decoded, for example because the camera wrote
        // nothing.
        if (photo == null) return false;
        thumbnail.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(thumbnail)) {
            // The height keeps the aspect ratio. A 4000×3000 photo decoded to 250×187 gives
            // 200×(200·187/250) = 200×149 with integer division. The floor of 1 covers very wide
            // images.
            Bitmap scaled = Bitmap.createScaledBitmap(photo, 200, Math.max(1, 200 * photo.getHeight() / photo.getWidth()), true);
            // compress returns false when encoding fails, and that becomes the method's result.
            return scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates the parent folder first. Any exception, for example an unreadable URI, yields false.
     */
    private boolean copyToFile(Uri source, File target) {
        target.getParentFile().mkdirs();
        try (InputStream in = getContentResolver().openInputStream(source); OutputStream out = new FileOutputStream(target)) {
            // Copies in 8 KiB chunks, so a large PDF never sits in memory whole.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void save() {
        // Both checks run before the return, so both errors show at once.
        boolean valid = true;
        if (nameEditText.getText().toString().trim().isEmpty()) {
            nameEditText.setError("Bitte geben Sie eine Bezeichnung ein.");
            valid = false;
        }
        if (categorySpinner.getSelectedItemPosition() == 0) {
            // The selected view may be null or not a TextView, and the error is set only when it
            // is a TextView.
            if (categorySpinner.getSelectedView() instanceof TextView) {
                ((TextView) categorySpinner.getSelectedView()).setError("Bitte wählen Sie eine Kategorie.");
            }
            valid = false;
        }
        if (!valid) return;
        // A new dialog is built for each save. SaveTask shows it and dismisses it.
        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.progress_dialog);
        progressDialog.setCancelable(false);
        ((TextView) progressDialog.findViewById(R.id.titleTextView)).setText("Bitte warten");
        new SaveTask().execute();
    }

    /**
     * Runs one upload and waits for it. It goes to the thread pool, because this activity's own
     * task occupies the serial executor that execute() would queue it behind. false when it failed.
     */
    private static boolean upload(String remotePath, String sourcePath) {
        try {
            // get() blocks the calling thread until the upload ends; in this class it is only
            // called from SaveTask.doInBackground. Only a Boolean TRUE counts as success, so null
            // or any other result counts as failure. The remote name is the part after the last
            // slash, e.g. ".../IMG_E12.jpg" gives "IMG_E12.jpg".
            return Boolean.TRUE.equals(new ServerSyncTask(remotePath, sourcePath, sourcePath.substring(sourcePath.lastIndexOf("/") + 1),
                    ServerSyncTask.SyncAction.UPLOAD).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Downloads the other list (the cached copy is used if that fails) and shows it; tapping a
     * row adds its id to the belongings or removes it.
     */
    private class LoadOtherListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Downloads into <files>/<otherType>.xml. A failed download leaves the earlier copy
            // there for the parser in onPostExecute.
            MediaUtils.downloadFile("https://collection-server.example/" + otherType + "/" + otherType + ".xml",
                    new File(getFilesDir().getAbsolutePath(), otherType + ".xml"), EditActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The last argument is false, so newItemIDNumber of this list stays as it is.
            final List<ItemRecord> others = ItemXmlParser.parseItems(EditActivity.this,
                    otherType.substring(0, otherType.length() - 1), otherType + ".xml", true, false);
            ExperimentAdapter adapter = new ExperimentAdapter(others, EditActivity.this, otherType);
            adapter.setActionListener(new ExperimentAdapter.ActionListener() {
                @Override
                public void onItemClick(int position, View v) {
                    // Positions outside the list are ignored. A second tap on the same row removes
                    // its id again.
                    if (position >= 0 && position < others.size()) toggleBelonging(others.get(position).getId());
                }

                @Override
                public void onItemLongClick(int position, View v) {
                }
            });
            recyclerView.setLayoutManager(new LinearLayoutManager(EditActivity.this));
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Writes the entry into <files>/<type>.xml, uploads the new files and then the list, and
     * closes the screen, so the administration list reloads with the entry. The uploads are
     * awaited one by one, so the list is on the server before the screen closes.
     */
    private class SaveTask extends AsyncTask<Void, String, Boolean> {
        /**
         * These fields are read when the task is constructed in save(), on the main thread, so
         * doInBackground never touches the views.
         */
        private final String name = nameEditText.getText().toString();
        /**
         * An empty number becomes "0". A non-empty number is kept untrimmed.
         */
        private final String number = numberEditText.getText().toString().trim().isEmpty() ? "0" : numberEditText.getText().toString();
        private final String category = (String) categorySpinner.getSelectedItem();
        /**
         * Spaces are stripped, so "E1, E2" is stored as "E1,E2".
         */
        private final String belonging = belongingEditText.getText().toString().replace(" ", "");
        /**
         * Held for the whole save so the uploads keep running with the screen off. It is released
         * in onPostExecute.
         */
        private PowerManager.WakeLock wakeLock;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
            ((TextView) progressDialog.findViewById(R.id.textTextView)).setText("Die Liste wird vorbereitet.");
            progressDialog.show();
            // Locking the orientation stops a rotation from recreating the activity while the
            // dialog and the task still refer to this instance.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            ((TextView) progressDialog.findViewById(R.id.textTextView)).setText(values[0]);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            publishProgress("Die Liste wird bearbeitet.");
            boolean photo = prefs.getBoolean("photo_captured", false);
            boolean details = prefs.getBoolean("details_captured", false);
            boolean warnings = prefs.getBoolean("warnings_captured", false);
            // New files get the URLs ItemXmlParser derives from the id; what is not replaced
            // keeps its passed value (none when adding).
            String url = "https://collection-server.example/" + type;
            // For example, with type "experiments", id "E12" and a new photo, this ends in
            // "/experiments/photos/IMG_E12.jpg". Without a new photo the passed value is kept, or
            // the empty string if none was passed.
            String pictureURL = photo ? url + "/photos/IMG_" + id + ".jpg" : prefs.getString("passedPicture", "");
            String detailsURL = details ? url + "/details/PDF_" + id + ".pdf" : prefs.getString("passedDetails", "");
            String warningsURL = warnings ? url + "/warnings/PDF_" + id + ".pdf" : prefs.getString("passedWarnings", "");
            String filesDir = getFilesDir().getAbsolutePath();
            boolean written;
            // Any exception from the editor counts as a write failure, so nothing is uploaded.
            try {
                written = edit
                        ? ItemXmlEditor.updateItemFile(EditActivity.this, filesDir, name, pictureURL, warningsURL, detailsURL,
                        category, number, belonging, id, type, saveButton)
                        : ItemXmlEditor.createItemFile(EditActivity.this, filesDir, name, pictureURL, warningsURL, detailsURL,
                        category, number, belonging, id, type, saveButton);
            } catch (Exception e) {
                e.printStackTrace();
                written = false;
            }
            if (!written) return false;

            publishProgress("Die Dateien und die bearbeitete Liste werden hochgeladen.");
            // The files first, so the list never names a file the server lacks; a failed upload
            // skips the ones after it and counts as a failed save.
            boolean uploaded = true;
            // The thumbnail is uploaded only after the photo upload succeeded, because &&
            // short-circuits.
            if (photo) {
                uploaded = upload("/" + type + "/photos", prefs.getString("mCurrentPhotoPath", ""))
                        && upload("/" + type + "/thumbnails", prefs.getString("mCurrentThumbnailsPath", ""));
            }
            if (details) uploaded = uploaded && upload("/" + type + "/details", prefs.getString("mCurrentDetailsPath", ""));
            if (warnings) uploaded = uploaded && upload("/" + type + "/warnings", prefs.getString("mCurrentWarningsPath", ""));
            // The list goes last, and only when every file upload worked.
            return uploaded && upload("/" + type, filesDir + "/" + type + ".xml");
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            // isHeld keeps release() from being called on a lock that is no longer held.
            if (wakeLock.isHeld()) wakeLock.release();
            progressDialog.dismiss();
            // The orientation is unlocked again whether or not the save worked.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (saved) {
                Toast.makeText(EditActivity.this, "Die Liste wurde erfolgreich aktualisiert.", Toast.LENGTH_LONG).show();
                finish();
            } else {
                // On failure the screen stays open with its fields, so the save can be retried.
                // The XML list may already have been written locally by then.
                Snackbar.make(saveButton, "Es trat ein Fehler bei der Speicherung auf.", Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
