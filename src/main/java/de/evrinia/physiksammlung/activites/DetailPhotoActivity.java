package de.evrinia.physiksammlung.activites;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.evrinia.physiksammlung.R;
import de.evrinia.physiksammlung.backgroundTasks.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

public class DetailPhotoActivity extends AppCompatActivity {
    /**
     * Read by the Picasso callbacks and by the download task's Snackbar, so it is a field rather
     * than a local.
     */
    private PhotoView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_photo);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences prefs = getSharedPreferences("Physiksammlung", MODE_PRIVATE);
        // An empty default URL gives an empty file name and an empty load request.
        String picURL = prefs.getString("passedPictureURL", "");
        String type = prefs.getString("type", "");
        setTitle(prefs.getString("passedName", ""));

        photoView = findViewById(R.id.icon);

        final ProgressBar progressBar = findViewById(R.id.progress);

        if (MediaUtils.isNetworkAvailable(this)) {
            // Loading is asynchronous: the progress bar stays until one of the two callbacks runs.
            Picasso.get().load(picURL)
                    .into(photoView, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                            photoView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            photoView.setVisibility(View.VISIBLE);
                            // On failure the view still becomes visible, but it shows the alert
                            // drawable tinted material_red instead of the photo.
                            photoView.setImageDrawable(ContextCompat.getDrawable(DetailPhotoActivity.this, R.drawable.alert));
                            photoView.setColorFilter(ContextCompat.getColor(DetailPhotoActivity.this, R.color.material_red));
                        }
                    });

            DownloadPhotoTask downloadPhotoTask = new DownloadPhotoTask();
            // Arguments in order: URL, file name and subfolder. For "x/y/pic.png" the name is
            // "pic.png"; a URL with no "/" gives lastIndexOf -1, so the whole URL becomes the
            // name.
            downloadPhotoTask.execute(picURL, picURL.substring(picURL.lastIndexOf("/") + 1, picURL.length()), type);
        } else {
            File localPhoto = new File(Environment.getExternalStorageDirectory() + "/Android/data/de.evrinia.physiksammlung/files/" + type + "/photos/" + picURL.substring(picURL.lastIndexOf("/") + 1, picURL.length()));
            // File.length() returns 0 both for a missing file and an empty one, so either case
            // takes the error branch.
            if (localPhoto.length() > 0) {
                progressBar.setVisibility(View.GONE);
                photoView.setVisibility(View.VISIBLE);
                photoView.setImageBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/Android/data/de.evrinia.physiksammlung/files/" + type + "/photos/" + picURL.substring(picURL.lastIndexOf("/") + 1, picURL.length())));
            } else {
                progressBar.setVisibility(View.GONE);
                photoView.setImageDrawable(ContextCompat.getDrawable(DetailPhotoActivity.this, R.drawable.alert));
                photoView.setColorFilter(ContextCompat.getColor(DetailPhotoActivity.this, R.color.material_red));

                Snackbar.make(photoView, R.string.no_internet, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Ends with the return transition, if any; the super call below still runs afterwards.
            finishAfterTransition();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the displayed photo for offline viewing and reports only failures.
     */
    private class DownloadPhotoTask extends AsyncTask<String, String, Boolean> {
        private String photoUrl;
        private String fileName;
        private String subFolder;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the photos folder exists before the
            // file is created.
            MediaUtils.createStorageDirectories();
        }

        @Override
        protected Boolean doInBackground(String... input) {
            photoUrl = input[0];
            fileName = input[1];
            subFolder = input[2];

            File directory = new File(Environment.getExternalStorageDirectory() + "/Android/data/de.evrinia.physiksammlung/files/" + subFolder + "/photos");
            File photoToSave = new File(directory, fileName);
            try {
                // A failure here is only logged and the download is still attempted.
                photoToSave.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The returned status decides the result.
            int statusCode = MediaUtils.downloadFile(photoUrl, photoToSave, DetailPhotoActivity.this);
            // Only HTTP_OK counts as success. Every other value shows the failure message.
            if (statusCode == HttpURLConnection.HTTP_OK) return true;

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the UI thread, so it may show a Snackbar; success stays silent.
            if (!success) {
                Snackbar.make(photoView, "Das Bild konnte nicht heruntergeladen werden.", Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
