/*
 * Shows the collection's device entries in a searchable RecyclerView and drives adding, editing
 * and deleting them. The list comes from a devices.xml in app-private storage: with a network it
 * is downloaded first, and without one it is parsed from the copy already there. Loading starts
 * from onActivityCreated, onResume, the swipe gesture and becoming visible. Edit and delete take
 * two steps: a toolbar action downloads the list and arms a static flag, and the next long click
 * on an entry consumes that flag. A confirmed delete runs DeviceDeleteTask, then, ten seconds
 * later, ExperimentsUpdateTask; the two share one progress dialog and end by removing the row and
 * reloading.
 */
package de.evrinia.physiksammlung.administration;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import de.evrinia.physiksammlung.R;
import de.evrinia.physiksammlung.activites.DetailsActivity;
import de.evrinia.physiksammlung.backgroundTasks.ExperimentAdapter;
import de.evrinia.physiksammlung.backgroundTasks.ItemRecord;
import de.evrinia.physiksammlung.backgroundTasks.ItemXmlEditor;
import de.evrinia.physiksammlung.backgroundTasks.ItemXmlParser;
import de.evrinia.physiksammlung.backgroundTasks.MediaUtils;
import de.evrinia.physiksammlung.backgroundTasks.PreLoadingLinearLayoutManager;
import de.evrinia.physiksammlung.backgroundTasks.ServerSyncTask;
import de.evrinia.physiksammlung.backgroundTasks.UrlDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the checked-change listener of the radio buttons in the search-mode dialog,
 * so onCheckedChanged only has to update searchBy.
 */
public class DevicesAdministrationFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Created anew in each delete confirmation, shown by DeviceDeleteTask, then updated and closed
     * by ExperimentsUpdateTask or by whichever task fails.
     */
    private Dialog progressDialog;
    /**
     * Search mode picked in the dialog but not yet saved; it reaches the "searchBy" preference
     * only when the confirm button is pressed.
     */
    private String searchBy;
    /**
     * Current parsed entries, reassigned on every parse. The positions the item listener receives
     * index into this list, so it has to be the same list the adapter was built from.
     */
    private List<ItemRecord> devices = new ArrayList<>();
    /**
     * Kept in a field so RefreshDevicesTask can resubmit the active query after a rebuild and the
     * search action can reattach it.
     */
    private SearchView.OnQueryTextListener queryListener;
    /**
     * Armed by the hint tasks and consumed by the next long click. Being static, they are shared
     * by every instance of this fragment; onPause clears both.
     */
    private static boolean editPending, deletePending;
    /**
     * Assigned in onActivityCreated; every method here that reads or writes preferences expects it
     * to be set.
     */
    private SharedPreferences prefs;
    /**
     * Rebuilt on every parse and null until the first list is shown, which the search handlers and
     * the search action check for.
     */
    private ExperimentAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Stays null until onCreateOptionsMenu finds the search item.
     */
    private SearchView searchView = null;
    private SwipeRefreshLayout swipeRefresh;
    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the views inside are looked up through the activity in
        // onActivityCreated.
        return inflater.inflate(R.layout.fragment_administration_devices,container,false);
    }

    /**
     * Attaches a new click and long-click listener to the current adapter. The listener belongs to
     * the adapter instance, so this has to run again after each new ExperimentAdapter, which the
     * load paths do.
     */
    private void setItemListener(){
        adapter.setActionListener(new ExperimentAdapter.ActionListener() {
            // Opens the details screen for the tapped entry, passing its data through preferences.
            @Override
            public void onItemClick(int pos, View v) {
                // Any exception while preparing or starting the transition is caught below, for
                // example a view outside the list that makes findContainingItemView return null;
                // the listener is then re-registered and the tap is dropped.
                try {
                    // The page index and folder keys are removed before this entry's values are
                    // written, so no values from an earlier entry remain under them.
                    prefs.edit().remove("current_page_index").apply();
                    //Remove folder structure
                    prefs.edit().remove("folder").apply();

                    //Pass Extras to Details Activity
                    prefs.edit().putString("passedName", devices.get(pos).getName()).apply();
                    // These keys end in "URL" and use "passedID", a different set from the edit
                    // path ("passedDetails", "passedId"); clearPassedData removes only the edit
                    // set.
                    prefs.edit().putString("passedDetailsURL", devices.get(pos).getDetails()).apply();
                    prefs.edit().putString("passedWarningsURL", devices.get(pos).getWarnings()).apply();
                    prefs.edit().putString("passedBelonging", devices.get(pos).getBelonging()).apply();
                    prefs.edit().putString("passedPictureURL", devices.get(pos).getPictureURL()).apply();
                    prefs.edit().putString("passedCategory", devices.get(pos).getCategory()).apply();
                    prefs.edit().putString("passedID", devices.get(pos).getId()).apply();
                    prefs.edit().putString("passedNumber", devices.get(pos).getNumber()).apply();

                    // The intent carries no extras; the target reads the preferences written above
                    // plus "type".
                    Intent intent = new Intent(getActivity(), DetailsActivity.class);

                    prefs.edit().putString("type", "devices").apply();

                    //Add animations
                    View theViewSource = recyclerView.findContainingItemView(v).findViewById(R.id.iconImg);
                    // The entry's icon is the shared element. Its transition name "iconTransition"
                    // has to match the one on the receiving view for the animation to connect.
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), theViewSource, "iconTransition");

                    // The options bundle carries the scene transition.
                    startActivity(intent, options.toBundle());
                }catch (Exception e){
                    setItemListener();
                }
            }

            // Acts only when a toolbar action armed editPending or deletePending; with neither
            // set, a long click does nothing. Edit is checked first, so if both are set only the
            // edit branch runs and deletePending stays armed.
            @Override
            public void onItemLongClick(final int pos, final View v) {

                // The flag is cleared before the prompt appears, so after declining, the user has
                // to pick the toolbar action again.
                if(editPending) {
                    editPending = false;
                    // Wipes leftovers of an earlier add or edit, including a stored photo file and
                    // the edit folder, before the new values are written.
                    clearPassedData();
                    new com.github.a.b.a_2.a_3(getActivity())
                            .a("Achtung")
                            .b("Möchten Sie " + devices.get(pos).getName() + " wirklich bearbeiten?")
                            .c(android.R.string.yes)
                            .a(ContextCompat.getColor(getActivity(), R.color.material_orange))
                            .a(dialog -> {

                                //(Update) version of devices.xml has already been downloaded
                                //Pass Extras to EditActivity
                                prefs.edit().putString("passedName", devices.get(pos).getName()).apply();
                                // Uses the edit key set (passedPicture, passedId and so on), the
                                // same keys clearPassedData removes.
                                prefs.edit().putString("passedPicture", devices.get(pos).getPictureURL()).apply();
                                prefs.edit().putString("passedWarnings", devices.get(pos).getWarnings()).apply();
                                prefs.edit().putString("passedDetails", devices.get(pos).getDetails()).apply();
                                prefs.edit().putString("passedCategory", devices.get(pos).getCategory()).apply();
                                prefs.edit().putString("passedNumber", devices.get(pos).getNumber()).apply();
                                prefs.edit().putString("passedBelonging", devices.get(pos).getBelonging()).apply();
                                prefs.edit().putString("passedId", devices.get(pos).getId()).apply();
                                prefs.edit().putString("passedThumbnail", devices.get(pos).getThumbnailsURL()).apply();

                                // These three keys mark the hand-over as an edit of a device
                                // entry; the add action sets only "type" after clearing.
                                prefs.edit().putString("operation", "Bearbeiten").apply();
                                prefs.edit().putString("type", "devices").apply();
                                prefs.edit().putBoolean("edit", true).apply();

                                //Open EditActivity
                                startActivity(new Intent(getActivity(), EditActivity.class));
                            }).e(android.R.string.no)
                            .d(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                            .b(dialog -> {
                            })
                            .b();
                }
                else if(deletePending) {
                    // Cleared at once, as in the edit branch, so one arming covers exactly one
                    // long click.
                    deletePending = false;
                    clearPassedData();

                    new com.github.a.b.a_2.a_3(getActivity())
                            .a("Achtung")
                            .b("Möchten Sie " + devices.get(pos).getName() + " wirklich löschen?")
                            .c(android.R.string.yes)
                            .a(ContextCompat.getColor(getActivity(), R.color.material_red))
                            .a(dialog -> {

                                // Read inside the callback, before any task starts, so the tasks
                                // carry the entry's stored locations and id by value, unaffected
                                // by later changes to devices.
                                String thisElementPictureURL = devices.get(pos).getPictureURL();
                                String thisElementWarningsURL = devices.get(pos).getWarnings();
                                String thisElementDetailsURL = devices.get(pos).getDetails();
                                String thisElementThumbnailsURL = devices.get(pos).getThumbnailsURL();
                                String thisElementId = devices.get(pos).getId();

                                // Created here but shown in DeviceDeleteTask.onPreExecute.
                                // ExperimentsUpdateTask later writes into and closes the same
                                // instance.
                                progressDialog = new Dialog(getActivity());
                                // Both tasks write their status lines into this layout's
                                // textTextView.
                                progressDialog.setContentView(R.layout.progress_dialog);
                                // Not cancelable by the user; only the tasks close it.
                                progressDialog.setCancelable(false);

                                ((TextView) progressDialog.findViewById(R.id.titleTextView)).setText("Bitte warten");

                                // Arguments go in the order picture, warnings, details, thumbnail,
                                // id, matching the constructor's parameter order.
                                new DeviceDeleteTask(getActivity(), thisElementPictureURL, thisElementWarningsURL, thisElementDetailsURL, thisElementThumbnailsURL, thisElementId, pos, v).execute();

                            })
                            .e(android.R.string.no)
                            .d(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                            .b(dialog -> {
                            })
                            .b();
                }
            }
        });

    }

    /**
     * Returns true when write access to external storage is already granted. Otherwise it requests
     * it with code 1, which onRequestPermissionsResult handles, and returns false without waiting
     * for the answer.
     */
    private boolean ensureStoragePermission() {

        int storageCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The request array is built from this list, so it holds only the permissions still
        // missing.
        List<String> permissions = new ArrayList<>();

        if (storageCheck != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // An empty list means everything is granted and no request is made.
        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[permissions.size()]), 1);
        }else {
            return true;
        }
        return false;
    }

    /**
     * Resets every preference the add and edit flow uses and deletes its temporary files. A stored
     * photo path is deleted as a file before its key is removed; the details, warnings and
     * thumbnail paths are only forgotten. Finally the edit folder under the app's external data
     * directory is removed recursively.
     */
    private void clearPassedData(){
        prefs.edit().remove("passedName").apply();
        prefs.edit().remove("passedPicture").apply();
        prefs.edit().remove("passedWarnings").apply();
        prefs.edit().remove("passedDetails").apply();
        prefs.edit().remove("passedCategory").apply();
        prefs.edit().remove("passedStatus").apply();
        prefs.edit().remove("passedNumber").apply();
        prefs.edit().remove("passedBelonging").apply();
        prefs.edit().remove("passedId").apply();
        prefs.edit().remove("passedThumbnail").apply();


        prefs.edit().remove("operation").apply();
        prefs.edit().remove("type").apply();
        prefs.edit().remove("edit").apply();

        // The empty default means an unset key is skipped, so no File is built from an empty path.
        if(!prefs.getString("mCurrentPhotoPath","").isEmpty()) {
            String pathToDelete = prefs.getString("mCurrentPhotoPath","");
            prefs.edit().remove("mCurrentPhotoPath").apply();
            new File(pathToDelete).delete();
        }

        if(!prefs.getString("mCurrentDetailsPath","").isEmpty())
            prefs.edit().remove("mCurrentDetailsPath").apply();

        if(!prefs.getString("mCurrentWarningsPath","").isEmpty())
            prefs.edit().remove("mCurrentWarningsPath").apply();

        if(!prefs.getString("mCurrentThumbnailsPath","").isEmpty())
            prefs.edit().remove("mCurrentThumbnailsPath").apply();

        prefs.edit().remove("pictureFileName").apply();
        prefs.edit().remove("detailsFileName").apply();
        prefs.edit().remove("warningsFileName").apply();
        prefs.edit().remove("thumbnailsFileName").apply();

        prefs.edit().remove("newPictureURL").apply();
        prefs.edit().remove("newDetailsURL").apply();
        prefs.edit().remove("newWarningsURL").apply();
        prefs.edit().remove("newThumbnailsURL").apply();


        prefs.edit().remove("saveFirstPhoto").apply();
        prefs.edit().remove("saveFirstDetails").apply();
        prefs.edit().remove("saveFirstWarnings").apply();
        prefs.edit().remove("belongingText").apply();

        prefs.edit().remove("photo_captured").apply();
        prefs.edit().remove("details_captured").apply();
        prefs.edit().remove("warnings_captured").apply();

        // Built from the external storage root, so anything an earlier edit left in this folder
        // goes with it.
        File edit = new File(Environment.getExternalStorageDirectory() + "/Android/data/de.evrinia.physiksammlung/edit/");
        MediaUtils.deleteRecursively(edit);
    }

    /**
     * With a network, the local list and the whole cache directory are wiped, the adapter is
     * detached and RefreshDevicesTask refills everything asynchronously. Without one, the list is
     * parsed from whatever devices.xml is stored and shown at once, with a no-internet notice.
     */
    private void loadDevices(){

        if (MediaUtils.isNetworkAvailable(getActivity())) {

            // Deleted before the download starts; RefreshDevicesTask also deletes the file when
            // the download fails, so no older list is parsed in its place.
            new File(getActivity().getFilesDir().getAbsolutePath() + "/devices.xml").delete();
            MediaUtils.deleteRecursively(getActivity().getCacheDir());

            //Clean adapter
            recyclerView.setAdapter(null);

            // The task parses the new file and attaches a fresh adapter once the download has
            // finished.
            new RefreshDevicesTask().execute();
        }
        else {
            // Same parse call and flags as RefreshDevicesTask.showDevices, so both paths build the
            // list the same way.
            devices = ItemXmlParser.parseItems(getActivity(), "device", "devices.xml", true, true);

            //Use an adapter to map the entries dynamically to the recyclerview
            adapter = new ExperimentAdapter(devices, getActivity(), "devices");

            recyclerView.setLayoutManager(new PreLoadingLinearLayoutManager(getActivity()));

            recyclerView.setHasFixedSize(true);
            // Keeps up to 20 off-screen row views built.
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setAdapter(adapter);
            // Ends a swipe refresh that started this offline load.
            swipeRefresh.setRefreshing(false);


            //Set search configuration
            if(prefs.getString("searchBy","").contentEquals("Bezeichnung")){
                // An empty query applies the saved search mode to the fresh adapter; when
                // "searchBy" is unset, neither call runs.
                adapter.searchByName("",searchView);
            }
            else if(prefs.getString("searchBy","").contentEquals("Spezifische Kennung")){
                adapter.searchByNumber("",searchView);
            }

            //Set itemListener again
            setItemListener();

            // Shown on the list itself so the user knows the data may be outdated.
            Snackbar.make(recyclerView, R.string.no_internet, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the row locally so it disappears at once, then reloads the whole list one second
     * later. An out-of-range position changes nothing.
     */
    private void removeAndRefresh(final int position) {
        if (removeDevice(position)) {
            // The adapter shares the devices list removed from above, so only the notification is
            // needed.
            adapter.notifyItemRemoved(position);
            // Rebinds rows from position on, since each of them moved up one place and their bound
            // positions changed.
            adapter.notifyItemRangeChanged(position, adapter.getItemCount());

            // Created on the main thread, so loadDevices and its view work run there too.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadDevices();


                }
            }, 1000);
        }
    }

    /**
     * Downloads devices.xml again and arms an edit only when the server answers HTTP 200, so the
     * edit starts from the server's current list.
     */
    private class EditHintTask extends AsyncTask<Void, Void, Boolean> {

        private final View view;

        private EditHintTask(View view) {
            this.view = view;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Any status other than HTTP_OK makes the result false.
            return MediaUtils.downloadFile("https://collection-server.example/devices/devices.xml",
                    new File(getActivity().getFilesDir().getAbsolutePath(), "devices.xml"),getActivity())
                    == HttpURLConnection.HTTP_OK;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the UI thread, where dialogs and the listener may be touched.
            showEditHint(success);
        }

        private void showEditHint(Boolean onlineAvailable) {
            // The hint and the arming happen together; setItemListener is called again after the
            // flag is set.
            if(onlineAvailable){
                new com.github.a.b.a_2.a_3(getActivity())
                        .a("Hinweis")
                        .b("Bitte klicken Sie lange auf den Eintrag, der bearbeitet werden soll.")
                        .a(false)
                        .a(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                        .c(android.R.string.ok)
                        .b(ContextCompat.getColor(getActivity(), android.R.color.white))
                        .a(dialog -> {
                        })
                        .b();
                // Read by the next long click; onPause clears it if the user leaves first.
                editPending = true;
                setItemListener();
            }
            else{
                // A failed download leaves editing unarmed.
                Snackbar.make(view, R.string.no_internet, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void startEditCheck(View view) {
        new EditHintTask(view).execute();
    }

    /**
     * Mirrors EditHintTask, but arms deletePending after the same download of devices.xml.
     */
    private class DeleteHintTask extends AsyncTask<Void, Void, Boolean> {

        private final View view;

        private DeleteHintTask(View view) {
            this.view = view;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return MediaUtils.downloadFile("https://collection-server.example/devices/devices.xml",
                    new File(getActivity().getFilesDir().getAbsolutePath(), "devices.xml"),getActivity())
                    == HttpURLConnection.HTTP_OK;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            showDeleteHint(success);
        }

        private void showDeleteHint(Boolean onlineAvailable) {
            if(onlineAvailable){
                new com.github.a.b.a_2.a_3(getActivity())
                        .a("Hinweis")
                        .b("Bitte klicken Sie lange auf den Eintrag, der gelöscht werden soll.")
                        .a(false)
                        .a(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                        .c(android.R.string.ok)
                        .b(ContextCompat.getColor(getActivity(), android.R.color.white))
                        .a(dialog -> {
                        })
                        .b();
                // Read by the next long click; onPause clears it if the user leaves first.
                deletePending = true;
                setItemListener();
            }
            else{
                Snackbar.make(view, R.string.no_internet, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void startDeleteCheck(View view) {
        new DeleteHintTask(view).execute();
    }

    /**
     * Used by the add action: refreshes devices.xml and parses it into devices without rebuilding
     * the adapter.
     */
    private class ReloadDevicesTask extends AsyncTask<Void, Void, Boolean> {

        private final View view;

        private ReloadDevicesTask(View view) {
            this.view = view;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return MediaUtils.downloadFile("https://collection-server.example/devices/devices.xml",
                    new File(getActivity().getFilesDir().getAbsolutePath(), "devices.xml"),getActivity())
                    == HttpURLConnection.HTTP_OK;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            reloadDevices(success);
        }

        private void reloadDevices(Boolean onlineAvailable) {
            if(onlineAvailable){
                // Only the list field is replaced; the adapter keeps its current data until the
                // next load.
                devices = ItemXmlParser.parseItems(getActivity(), "device", "devices.xml", true, true);

                // EditActivity is opened only when "newItemIDNumber" holds a non-zero value; with
                // the default 0, nothing more happens.
                if(prefs.getInt("newItemIDNumber",0) != 0){
                    startActivity(new Intent(getActivity(), EditActivity.class));
                }
            }
            else{
                Snackbar.make(view, R.string.no_internet, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * position must be below size. With 5 entries, position 4 passes (5 >= 5) and position 5
     * fails, so removeAndRefresh skips its notifications.
     */
    private boolean removeDevice(int position) {

        if (devices.size() >= position + 1) {
            // Remove item
            devices.remove(position);
            return true;
        } else return false;
    }

    /**
     * Second step of a delete. Downloads experiments.xml, removes the device id from the belonging
     * entries of the named list, uploads that list, then drops the row and reloads. It never shows
     * the progress dialog itself; it relies on DeviceDeleteTask having shown it.
     */
    private class ExperimentsUpdateTask extends AsyncTask<Void, String, Boolean> {

        /**
         * Used only to reach the power service in onPreExecute; the rest of the task uses
         * getActivity().
         */
        private final Context context;
        private final int position;
        /**
         * Its own lock, acquired in onPreExecute. DeviceDeleteTask releases its lock before
         * starting this task, so at most one is held at a time.
         */
        private PowerManager.WakeLock wakeLock;
        private final String deviceId;
        /**
         * Base name used for both the local file and the upload target. With "experiments", the
         * folder is "/experiments" and the file "experiments.xml".
         */
        private final String listName;
        private final View view;

        private ExperimentsUpdateTask(Context context, String deviceId, String listName, int position, View view) {
            this.context = context;
            this.deviceId = deviceId;
            this.listName = listName;
            this.position = position;
            this.view = view;
        }


        @Override
        protected Boolean doInBackground(Void... params) {

            // Stays false when the download throws or returns another status, which sends
            // onUpdateResult to the error branch.
            boolean success = false;
            publishProgress("Die dazugehörigen Einträge werden angepasst.");

            boolean downloaded = false;
            try {
                downloaded = MediaUtils.downloadFile("https://collection-server.example/experiments/experiments.xml",
                        new File(getActivity().getFilesDir().getAbsolutePath(), "experiments.xml") ,getActivity()) == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (downloaded) {
                // Edits the downloaded copy in filesDir; the removal only happens after a complete
                // download.
                success = ItemXmlEditor.removeFromBelonging(getActivity(), listName, getActivity().getFilesDir().getAbsolutePath(), deviceId, view);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onUpdateResult(success);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A partial wake lock keeps the CPU running while the screen may be off, through the
            // download and the 10-second wait; it is tagged with the class name.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();

            ((TextView) progressDialog.findViewById(R.id.textTextView)).setText("Die Liste wird vorbereitet.");

        }

        @Override
        protected void onProgressUpdate(String... values) {

            showProgressText(values);
        }

        /**
         * Called only from onProgressUpdate; values[0] is the single status line doInBackground
         * publishes.
         */
        private void showProgressText(String... values) {
            super.onProgressUpdate(values);
            ((TextView) progressDialog.findViewById(R.id.textTextView)).setText(values[0]);
        }

        /**
         * On success the edited list is uploaded and, after a fixed 10,000 ms, the row is removed,
         * the list reloaded, the lock released and the dialog closed. On failure all cleanup
         * happens at once and the row stays.
         */
        private void onUpdateResult(Boolean success) {

            if(success) {
                ((TextView) progressDialog.findViewById(R.id.textTextView)).setText("Die bearbeitete Liste wird hochgeladen.");
                // With listName "experiments": remote folder "/experiments", local file filesDir +
                // "/experiments.xml", remote name "experiments.xml".
                ServerSyncTask syncTask = new ServerSyncTask("/" + listName, getActivity().getFilesDir().getAbsolutePath() + "/" + listName + ".xml", listName + ".xml", ServerSyncTask.SyncAction.UPLOAD);
                syncTask.execute();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // position is the index captured at long-click time; removeDevice checks
                        // it against the current size.
                        removeAndRefresh(position);
                        Toast.makeText(getActivity(), "Die Liste wurde erfolgreich aktualisiert.", Toast.LENGTH_LONG).show();

                        // Checked before release, which keeps a lock that is no longer held from
                        // being released a second time.
                        if (wakeLock.isHeld())
                            wakeLock.release();

                        progressDialog.dismiss();
                        // Lifts the orientation lock set in DeviceDeleteTask.onPreExecute.
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }, 10000);
            }
            else {
                // Nothing is uploaded and the row stays in the list.
                Snackbar.make(view, "Es trat ein Fehler bei der Speicherung auf.", Snackbar.LENGTH_LONG).show();

                if (wakeLock.isHeld())
                    wakeLock.release();

                progressDialog.dismiss();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    /**
     * First step of a delete: removes the entry with deviceId from the local devices.xml, uploads
     * the list, deletes the entry's four server files and, 10 seconds later, starts
     * ExperimentsUpdateTask. It shows the progress dialog and locks the screen orientation for
     * both tasks.
     */
    private class DeviceDeleteTask extends AsyncTask<Void, String, Boolean> {

        private final Context context;
        private final int position;
        private PowerManager.WakeLock wakeLock;
        /**
         * These hold the stored values taken from ItemRecord; onEditFinished uses only the text
         * after the last "/" as the remote name.
         */
        private final String pictureFileName;
        private final String warningsFileName;
        private final String detailsFileName;
        private final String thumbnailFileName;
        private final String deviceId;
        private final View view;

        private DeviceDeleteTask(Context context, String pictureFileName, String warningsFileName, String detailsFileName, String thumbnailFileName, String deviceId, int position, View view) {

            this.context = context;
            this.pictureFileName = pictureFileName;
            this.warningsFileName = warningsFileName;
            this.detailsFileName = detailsFileName;
            this.thumbnailFileName = thumbnailFileName;
            this.deviceId = deviceId;
            this.position = position;
            this.view = view;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean editSuccess;

            try {
                publishProgress("Die Liste wird bearbeitet.");

                // Edits devices.xml under filesDir; any exception counts as a failed edit.
                editSuccess = ItemXmlEditor.deleteItem(getActivity(), getActivity().getFilesDir().getAbsolutePath(), "devices", deviceId, view);

            } catch (Exception e) {
                e.printStackTrace();
                editSuccess = false;
            }
            return editSuccess;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onEditFinished(success);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is visible before the
            // edit starts.
            super.onPreExecute();

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // Partial wake lock tagged with the class name, held until the hand-over to
            // ExperimentsUpdateTask or until failure.
            wakeLock.acquire();

            ((TextView) progressDialog.findViewById(R.id.textTextView)).setText("Die Liste wird vorbereitet.");

            // Shown here, after its text is set; the instance was built in the delete
            // confirmation.
            progressDialog.show();
            // Locks the current orientation for the whole delete; both tasks restore UNSPECIFIED
            // when they finish or fail.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }

        @Override
        protected void onProgressUpdate(String... values) {

            showProgressText(values);

        }

        private void showProgressText(String... values) {
            super.onProgressUpdate(values);
            ((TextView) progressDialog.findViewById(R.id.textTextView)).setText(values[0]);
        }

        /**
         * Success starts one upload and four deletions, then waits a fixed 10,000 ms before the
         * second step. Failure closes everything at once.
         */
        private void onEditFinished(Boolean success) {

            if(success) {
                ((TextView) progressDialog.findViewById(R.id.textTextView)).setText("Die bearbeitete Liste wird hochgeladen und die alten Dateien werden gelöscht.");

                //Synchronize files
                ServerSyncTask syncTask = new ServerSyncTask("/devices", getActivity().getFilesDir().getAbsolutePath() + "/devices.xml", "devices.xml", ServerSyncTask.SyncAction.UPLOAD);
                // Uploads the local devices.xml to "/devices"; the four deletions below start
                // right away without waiting for it.
                syncTask.execute();

                //Delete old picture, details, warnings and thumbnail
                ServerSyncTask deletePicture = new ServerSyncTask("/devices/photos", "", pictureFileName.substring(pictureFileName.lastIndexOf("/") + 1, pictureFileName.length()), ServerSyncTask.SyncAction.DELETE);
                deletePicture.execute();

                ServerSyncTask deleteDetails = new ServerSyncTask("/devices/details", "", detailsFileName.substring(detailsFileName.lastIndexOf("/") + 1, detailsFileName.length()), ServerSyncTask.SyncAction.DELETE);
                deleteDetails.execute();

                ServerSyncTask deleteWarnings = new ServerSyncTask("/devices/warnings", "", warningsFileName.substring(warningsFileName.lastIndexOf("/") + 1, warningsFileName.length()), ServerSyncTask.SyncAction.DELETE);
                deleteWarnings.execute();

                ServerSyncTask deleteThumbnail = new ServerSyncTask("/devices/thumbnails", "", thumbnailFileName.substring(thumbnailFileName.lastIndexOf("/") + 1, thumbnailFileName.length()), ServerSyncTask.SyncAction.DELETE);
                deleteThumbnail.execute();

                // This task's lock is released before ExperimentsUpdateTask acquires its own. The
                // dialog stays open and the orientation locked across the gap.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (wakeLock.isHeld())
                            wakeLock.release();

                        // Always targets the "experiments" list; position and view are passed on
                        // for the final row removal and messages.
                        new ExperimentsUpdateTask(getActivity(), deviceId, "experiments",position, view).execute();
                    }
                }, 10000);


            }
            else {
                // The list stays unchanged on the server because nothing was uploaded.
                Snackbar.make(view, "Es trat ein Fehler bei der Speicherung auf.", Snackbar.LENGTH_LONG).show();

                if (wakeLock.isHeld())
                    wakeLock.release();

                // No cancel listener is set on progressDialog, so this closes it just like
                // dismiss.
                progressDialog.cancel();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    /**
     * Handles only request code 1 from ensureStoragePermission. An empty grantResults, as for an
     * interrupted request, leaves everything as is.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {

                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with the results
                if (grantResults.length > 0) {
                    // Pairs each requested permission with its result by index.
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    // Check for WRITE_EXTERNAL_STORAGE permission
                    if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        // Permission Denied
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        // Android returns true here only while it still allows asking again; after
                        // the user chose not to be asked again it returns false, and nothing is
                        // shown.
                        if (showRationale) {

                            // The callback asks again through ensureStoragePermission, whose
                            // result returns to this method.
                            new com.github.a.b.a_2.a_3(getActivity())
                                    .a("Achtung")
                                    .a(false)
                                    .b("Speicherzugriff ist für die Funktionsweise der App nötig!")
                                    .c(android.R.string.ok)
                                    .a(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                                    .a(dialog -> ensureStoragePermission())
                                    .b();
                        }
                    }
                }
            }
        }
    }

    /**
     * Downloads devices.xml into private storage, then rebuilds the adapter, applies the search
     * mode and reattaches the click listener. If the fragment is detached, the download and the
     * rebuild are skipped; a list that didn't arrive whole is dropped.
     */
    private class RefreshDevicesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The spinner stays on until showDevices turns it off.
            swipeRefresh.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // getActivity() is null once the fragment is detached; the download is then
                // skipped and the file deleted by loadDevices stays gone.
                Context context = getActivity();
                // A false return deletes the file so a partial list is never parsed.
                // openFileOutput may throw FileNotFoundException, which is only logged.
                if (context != null && !UrlDownloader.downloadToStream("https://collection-server.example/devices/devices.xml", context.openFileOutput("devices.xml", Context.MODE_PRIVATE)))
                    context.deleteFile("devices.xml");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the rebuild when the fragment is no longer attached, since showDevices needs
            // the activity and views.
            if (getActivity() != null)
                showDevices(result);
        }

        private void showDevices(Void result) {

            // Replaces the list with the freshly downloaded file's entries.
            devices = ItemXmlParser.parseItems(getActivity(), "device", "devices.xml", true, true);

            //Use an adapter to map the entries dynamically to the recyclerview
            adapter = new ExperimentAdapter(devices, getActivity(), "devices");

            recyclerView.setLayoutManager(new PreLoadingLinearLayoutManager(getActivity()));

            recyclerView.setHasFixedSize(true);
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setAdapter(adapter);
            // Ends both a swipe refresh and the spinner started in onPreExecute.
            swipeRefresh.setRefreshing(false);

            //Set search configuration
            if(prefs.getString("searchBy","").contentEquals("Bezeichnung")){
                adapter.searchByName("",searchView);
            }
            else if(prefs.getString("searchBy","").contentEquals("Spezifische Kennung")){
                adapter.searchByNumber("",searchView);
            }
            //Set itemListener again
            setItemListener();

            //Refresh the results if search is active
            if (searchView != null && !searchView.isIconified()) {
                // With the search view expanded, the current query is resubmitted so the filter
                // applies to the new adapter; the listener is set again afterwards.
                queryListener.onQueryTextSubmit(searchView.getQuery().toString());
                setItemListener();
            }

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_administration_extended, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // A missing search item leaves searchView null, and no query listener is created.
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }




        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            // Submit and change filter the same way: "Spezifische Kennung" searches by number,
            // while "Bezeichnung" or any other value, including an unset one, searches by name.
            // Before the first list loads, the adapter is null and input is ignored; returning
            // true marks the event handled.
            queryListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if(adapter != null) {
                        if (prefs.getString("searchBy", "").contentEquals("Bezeichnung")) {
                            adapter.searchByName(query,searchView);
                        } else if (prefs.getString("searchBy", "").contentEquals("Spezifische Kennung")) {
                            adapter.searchByNumber(query,searchView);
                        }
                        else{
                            adapter.searchByName(query,searchView);
                        }
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    if(adapter != null) {
                        if (prefs.getString("searchBy", "").contentEquals("Bezeichnung")) {
                            adapter.searchByName(query,searchView);
                        } else if (prefs.getString("searchBy", "").contentEquals("Spezifische Kennung")) {
                            adapter.searchByNumber(query,searchView);
                        }
                        else{
                            adapter.searchByName(query,searchView);
                        }
                    }
                    return true;
                }
            };
            // The same instance is stored in queryListener for later reattachment.
            searchView.setOnQueryTextListener(queryListener);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Dispatches toolbar actions. Add, edit and delete need a battery level of at least 16 or a
     * charging device. Delete also checks the network up front; add and edit find out about a
     * missing network only from their download.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            if (adapter != null && recyclerView != null) {
                // Reattaches the current adapter and query listener so the search works on the
                // loaded list.
                recyclerView.setAdapter(adapter);
                searchView.setOnQueryTextListener(queryListener);
            } else {
                Snackbar.make(swipeRefresh, "Die Liste ist noch nicht vollständig heruntergeladen.", Snackbar.LENGTH_LONG)
                        .show();
            }
            return true;
        } else if (id == R.id.action_search_by){
            // Lets the user pick the search mode. Nothing is saved unless the confirm button is
            // pressed; cancelling only closes the dialog.
            final Dialog settingsDialog = new Dialog(getActivity());
            settingsDialog.setContentView(R.layout.search_by_dialog);
            settingsDialog.setCancelable(true);

            settingsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });

            RadioButton nameRadioButton = settingsDialog.findViewById(R.id.nameRadioButton);
            RadioButton numberRadioButton = settingsDialog.findViewById(R.id.numberRadioButton);
            Button confirmBtn = settingsDialog.findViewById(R.id.button);

            nameRadioButton.setOnCheckedChangeListener(this);
            numberRadioButton.setOnCheckedChangeListener(this);

            if(prefs.getString("searchBy","").contentEquals("Bezeichnung")){
                // The listener is removed around setChecked so pre-selecting the saved mode
                // doesn't fire onCheckedChanged. An unset or unknown mode pre-selects the name
                // button.
                nameRadioButton.setOnCheckedChangeListener(null);
                nameRadioButton.setChecked(true);
                nameRadioButton.setOnCheckedChangeListener(DevicesAdministrationFragment.this);
            }
            else if(prefs.getString("searchBy","").contentEquals("Spezifische Kennung")){
                numberRadioButton.setOnCheckedChangeListener(null);
                numberRadioButton.setChecked(true);
                numberRadioButton.setOnCheckedChangeListener(DevicesAdministrationFragment.this);
            }
            else{
                nameRadioButton.setOnCheckedChangeListener(null);
                nameRadioButton.setChecked(true);
                nameRadioButton.setOnCheckedChangeListener(DevicesAdministrationFragment.this);
            }

            // Starts from the saved value. If it was unset, this stays empty even though the name
            // button shows checked, and confirming writes the empty value back, which the search
            // handlers treat as name search.
            searchBy = prefs.getString("searchBy", "");

            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prefs.edit().putString("searchBy", searchBy).apply();
                    // Reloading builds a fresh adapter and applies the new mode to it.
                    loadDevices();
                    settingsDialog.dismiss();
                }
            });
            settingsDialog.show();
        }  else if (id == R.id.action_add){
            //Check if battery level is high enough or the device is charging
            if(MediaUtils.getBatteryLevel(getActivity()) >= 16 || MediaUtils.isCharging(getActivity())) {

                // Clears what earlier edits left so the add starts empty; "type" is the only
                // hand-over key set.
                clearPassedData();
                prefs.edit().putString("type", "devices").apply();

                // Set to false here; the home action sets it back to true. It is only read and
                // written in this class, never acted on.
                if(prefs.getBoolean("renameOnLogout",true)) {
                    prefs.edit().putBoolean("renameOnLogout", false).apply();
                }
                // Downloads the list; ReloadDevicesTask opens EditActivity only under its
                // newItemIDNumber condition.
                new ReloadDevicesTask(recyclerView).execute();

            }
            else{
                new com.github.a.b.a_2.a_3(getActivity())
                        .a("Achtung")
                        .b("Ihr Akkustand liegt bei " + MediaUtils.getBatteryLevel(getActivity()) + " %. Dies ist zu niedrig. Bitte verbinden Sie Ihr Gerät mit dem Ladegerät oder laden Sie es vollständig auf und versuchen Sie es erneut.")
                        .c(android.R.string.ok)
                        .b(ContextCompat.getColor(getActivity(),android.R.color.white))
                        .a(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                        .a(dialog -> {
                        })
                        .b();
            }
            return true;

        } else if (id == R.id.action_edit){

            //Check if battery level is high enough or the device is charging
            if(MediaUtils.getBatteryLevel(getActivity()) >= 16 || MediaUtils.isCharging(getActivity())) {
                // Editing is armed only after the list download succeeds.
                startEditCheck(recyclerView);
            }
            else{
                new com.github.a.b.a_2.a_3(getActivity())
                        .a("Achtung")
                        .b("Ihr Akkustand liegt bei " + MediaUtils.getBatteryLevel(getActivity()) + " %. Dies ist zu niedrig. Bitte verbinden Sie Ihr Gerät mit dem Ladegerät oder laden Sie es vollständig auf und versuchen Sie es erneut.")
                        .c(android.R.string.ok)
                        .b(ContextCompat.getColor(getActivity(),android.R.color.white))
                        .a(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                        .a(dialog -> {
                        })
                        .b();
            }
            return true;
        } else if (id == R.id.action_delete){
            // Checked before the battery, so without a network no battery message appears.
            if (MediaUtils.isNetworkAvailable(getActivity())) {
                //Check if battery level is high enough or the device is charging
                if(MediaUtils.getBatteryLevel(getActivity()) >= 16 || MediaUtils.isCharging(getActivity())) {
                    // Deleting is armed only after the list download succeeds.
                    startDeleteCheck(recyclerView);
                }
                else{
                    new com.github.a.b.a_2.a_3(getActivity())
                            .a("Achtung")
                            .b("Ihr Akkustand liegt bei " + MediaUtils.getBatteryLevel(getActivity()) + " %. Dies ist zu niedrig. Bitte verbinden Sie Ihr Gerät mit dem Ladegerät oder laden Sie es vollständig auf und versuchen Sie es erneut.")
                            .c(android.R.string.ok)
                            .b(ContextCompat.getColor(getActivity(),android.R.color.white))
                            .a(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                            .a(dialog -> {
                                //Do nothing
                            })
                            .b();
                }
            } else{

                Snackbar.make(recyclerView, R.string.no_internet, Snackbar.LENGTH_LONG).show();
            }
            return true;
        } else if(id == android.R.id.home){
            // While searching, back collapses the search view and reloads the full list instead of
            // leaving the screen. searchView must already be set by onCreateOptionsMenu.
            if(!searchView.isIconified()){
                searchView.onActionViewCollapsed();
                loadDevices();
            }
            else {
                // Sets renameOnLogout to true before leaving, undoing the false set by the add
                // action.
                if(!prefs.getBoolean("renameOnLogout",false)) {
                    prefs.edit().putBoolean("renameOnLogout", true).apply();
                }

                getActivity().onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Views are looked up through the activity, which works because the fragment's view is
     * attached by now. prefs has to be set before loadDevices. The storage request only starts
     * here, so loading doesn't wait for the answer.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /**
         * Bind views
         */
            toolbar = getActivity().findViewById(R.id.toolbar);
            recyclerView = getActivity().findViewById(R.id.recycler_view_administration_devices);
            swipeRefresh = getActivity().findViewById(R.id.swiperefresh_administration_devices);

        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.material_blued),
                ContextCompat.getColor(getActivity(), R.color.material_redd),
                ContextCompat.getColor(getActivity(), R.color.material_yellowd),
                ContextCompat.getColor(getActivity(), R.color.material_greend));

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // A swipe takes the same path as every other load, download included.
                loadDevices();
            }
        });

        // Every hand-over key in this class lives in this one preferences file.
        prefs = getActivity().getSharedPreferences("Physiksammlung", Context.MODE_PRIVATE);

        /**
         * Check permissions
         */
        ensureStoragePermission();

        //Start loading procedure
        loadDevices();
    }


    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // Reloads whenever the fragment becomes visible while attached; before attachment, loading
        // is left to onActivityCreated.
        if(visible && getActivity() != null) {
            loadDevices();
            }
        // Posted to run after the current message. The one-time tour targets the toolbar's child
        // at index 2.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                // The visible check keeps a hide event from showing the tour; prefs and toolbar
                // are read when the runnable runs.
                if(visible && !(prefs.getBoolean("hintsAdministrationShown",false))) {
                    //Show the tutorial for the toolbar options once
                    new com.b.a.d(getActivity())
                            .a(com.b.a.c.a(
                                    toolbar.getChildAt(2),
                                    "Optionen",
                                    "Klicken Sie auf " +
                                            "\n\n   • die Lupe, um zu suchen," +
                                            "\n\n   • das Plus, um einen neuen Eintrag hinzuzufügen," +
                                            "\n\n    • den Stift, um einen Eintrag zu bearbeiten oder" +
                                            "\n\n    • den Papierkorb, um einen Eintrag zu löschen.")
                                    .a(R.color.colorAccent)
                                    .a(0.96f)
                                    .b(android.R.color.white)
                                    .d(android.R.color.white)
                                    .f(15)
                                    .e(android.R.color.white)
                                    .c(android.R.color.white)
                                    .g(android.R.color.black)
                                    .b(true)
                                    .c(false)
                                    .d(true)
                                    .a(false)
                                    .h(60))
                            .a();

                    // Marked as shown as soon as the tour starts, so it never appears a second
                    // time.
                    prefs.edit().putBoolean("hintsAdministrationShown", true).apply();
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        // Only the button that becomes checked updates searchBy; the event for the button being
        // unchecked is ignored.
        if (isChecked) {
            if (compoundButton.getId() == R.id.nameRadioButton) {
                searchBy = "Bezeichnung";
            }
            if (compoundButton.getId() == R.id.numberRadioButton) {
                searchBy = "Spezifische Kennung";
            }
        }
    }

    @Override
    public void onResume() {
        // Reloads before the superclass call. Since onActivityCreated also loads, a fresh start
        // triggers more than one load.
        loadDevices();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Leaving the screen disarms any pending edit or delete, so after returning a long click
        // does nothing until an action is chosen again.
        if (editPending) {
            editPending = false;
        }
        if (deletePending) {
            deletePending = false;
        }
        super.onPause();
    }
}
