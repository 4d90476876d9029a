/*
 * Shows the experiments list of the administration area and drives viewing, adding, editing and
 * deleting its entries. loadItems either downloads experiments.xml into private storage through
 * LoadExperimentsTask or, offline, parses the copy already there. The click handlers live on the
 * adapter, so setupItemActions must follow every adapter rebuild. Edit and delete take two steps:
 * a hint task checks the server and sets the static editMode or deleteMode flag, and the next long
 * click consumes that flag. The intents that start the detail and edit screens carry no extras;
 * the entry's fields travel through the shared preferences file. A delete chains
 * ExperimentDeleteTask and DevicesUpdateTask with fixed 10 s delays, and the progress dialog and
 * orientation lock span both.
 */
package de.evrinia.physiksammlung.administration;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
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
 * Views are taken from the host activity's hierarchy in onActivityCreated rather than from the
 * view returned by onCreateView, and the list is reloaded from onActivityCreated, onResume, a
 * visible hint, a swipe and the Up button.
 */
public class AdminExperimentsFragment extends Fragment {

    /**
     * Static, so every instance of this fragment shares it. EditHintTask sets it after the server
     * answered with 200. The next long click clears it, and so does onPause, so one hint arms a
     * single long click.
     */
    private static boolean editMode;
    /**
     * Works like editMode, but for deleting. If both flags are set, the edit branch of
     * onItemLongClick wins because it is tested first, and deleteMode stays set for the following
     * long click.
     */
    private static boolean deleteMode;
    /**
     * Assigned in onActivityCreated from the private preferences file; the handlers and
     * clearPendingState read and write through it.
     */
    private SharedPreferences prefs;
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    /**
     * Stays null until onCreateOptionsMenu finds the search item's action view.
     */
    private SearchView searchView = null;
    /**
     * Kept in a field so action_search can attach it again and LoadExperimentsTask can replay the
     * current query through it.
     */
    private SearchView.OnQueryTextListener queryListener;
    /**
     * Replaced by each parse and handed to the new adapter. Handlers index into it with adapter
     * positions, and removeItem shrinks it before the adapter is notified.
     */
    private List<ItemRecord> items = new ArrayList<>();
    /**
     * Built in the delete confirmation lambda, shown by ExperimentDeleteTask.onPreExecute and
     * closed by whichever task ends the delete. It must exist before ExperimentDeleteTask starts.
     */
    private Dialog progressDialog;
    /**
     * Recreated on every parse; its action listener has to be set again each time through
     * setupItemActions.
     */
    private ExperimentAdapter adapter;

    /**
     * Installs the click and long-click handlers on the current adapter. It is called after each
     * adapter rebuild and by the hint tasks after they set a mode flag; the handlers read editMode
     * and deleteMode only when a long click happens.
     */
    private void setupItemActions() {
        adapter.setActionListener(new ExperimentAdapter.ActionListener() {
            @Override
            public void onItemClick(int position, View v) {
                try {
                    // The keys written here (passedDetailsURL, passedPictureURL, passedID and so
                    // on) differ from those the edit path writes. clearPendingState does not
                    // remove these, while it does remove passedName, passedCategory, passedNumber
                    // and passedBelonging, which both paths share.
                    prefs.edit().remove("current_page_index").apply();
                    prefs.edit().remove("folder").apply();
                    prefs.edit().putString("passedName", items.get(position).getName()).apply();
                    prefs.edit().putString("passedDetailsURL", items.get(position).getDetails()).apply();
                    prefs.edit().putString("passedWarningsURL", items.get(position).getWarnings()).apply();
                    prefs.edit().putString("passedBelonging", items.get(position).getBelonging()).apply();
                    prefs.edit().putString("passedPictureURL", items.get(position).getPictureURL()).apply();
                    prefs.edit().putString("passedCategory", items.get(position).getCategory()).apply();
                    prefs.edit().putString("passedID", items.get(position).getId()).apply();
                    prefs.edit().putString("passedNumber", items.get(position).getNumber()).apply();
                    Intent launchIntent = new Intent(getActivity(), DetailsActivity.class);
                    prefs.edit().putString("type", "experiments").apply();
                    // findContainingItemView maps the clicked view, which may be a child, to its
                    // row, and the icon inside that row becomes the shared element. The name
                    // passed next must match the transition name of the target view for the scene
                    // transition to pair them.
                    View sharedView = recyclerView.findContainingItemView(v).findViewById(R.id.iconImg);
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), sharedView, "iconTransition");
                    startActivity(launchIntent, options.toBundle());
                } catch (Exception e) {
                    setupItemActions();
                }
            }

            @Override
            public void onItemLongClick(int position, View v) {
                // The flag is cleared before anything else, so a second long click without a new
                // hint does nothing. clearPendingState then wipes keys and temporary files from an
                // earlier session before any of this entry's values are written.
                if (editMode) {
                    editMode = false;
                    clearPendingState();
                    new com.github.a.b.a_2.a_3(getActivity()).a("Achtung")
                            .b("Möchten Sie " + items.get(position).getName() + " wirklich bearbeiten?").c(android.R.string.yes)
                            .a(ContextCompat.getColor(getActivity(), R.color.material_orange))
                            .a(dialog -> {
                                // Each field is read from items at the captured position only when
                                // this lambda runs. These keys, with operation set to "Bearbeiten"
                                // and edit set to true, are exactly the set that clearPendingState
                                // removes again.
                                prefs.edit().putString("passedName", items.get(position).getName()).apply();
                                prefs.edit().putString("passedPicture", items.get(position).getPictureURL())
                                        .apply();
                                prefs.edit().putString("passedWarnings", items.get(position).getWarnings()).apply();
                                prefs.edit().putString("passedDetails", items.get(position).getDetails()).apply();
                                prefs.edit().putString("passedCategory", items.get(position).getCategory()).apply();
                                prefs.edit().putString("passedNumber", items.get(position).getNumber()).apply();
                                prefs.edit().putString("passedBelonging", items.get(position).getBelonging()).apply();
                                prefs.edit().putString("passedId", items.get(position).getId()).apply();
                                prefs.edit().putString("passedThumbnail", items.get(position).getThumbnailsURL()).apply();
                                prefs.edit().putString("operation", "Bearbeiten").apply();
                                prefs.edit().putString("type", "experiments").apply();
                                prefs.edit().putBoolean("edit", true).apply();
                                Intent intent = new Intent(getActivity(), EditActivity.class);
                                startActivity(intent);

                            }).e(android.R.string.no).d(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                            .b(dialog -> {
                                //do nothing
                            }).b();
                } else if (deleteMode) {
                    // Same one-shot pattern as the edit branch: the flag is cleared first, then
                    // stale edit state is wiped.
                    deleteMode = false;
                    clearPendingState();
                    new com.github.a.b.a_2.a_3(getActivity()).a("Achtung")
                            .b("Möchten Sie " + items.get(position).getName() + " wirklich löschen?").c(android.R.string.yes).a(ContextCompat.getColor(getActivity(), R.color.material_red))
                            .a(dialog -> {
                                // Values are read from the entry before it is removed. The
                                // delete task finds the entry by itemId.
                                String photo = items.get(position).getPictureURL();
                                String warnings = items.get(position).getWarnings();
                                String details = items.get(position).getDetails();
                                String thumbnails = items.get(position).getThumbnailsURL();
                                String itemId = items.get(position).getId();
                                // The dialog is only built here; ExperimentDeleteTask shows it. It
                                // cannot be cancelled, so the user cannot dismiss it in the middle
                                // of the server sync.
                                progressDialog = new Dialog(getActivity());
                                progressDialog.setContentView(R.layout.progress_dialog);
                                progressDialog.setCancelable(false);
                                ((TextView) progressDialog.findViewById(R.id.titleTextView)).setText("Bitte warten");
                                // position and v travel through both tasks, so DevicesUpdateTask
                                // can remove the row and anchor its messages on the item view at
                                // the very end.
                                new ExperimentDeleteTask(getActivity(), photo, warnings, details, thumbnails, itemId, position, v).execute();
                            }).e(android.R.string.no).d(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                            .b(dialog -> {
                                //do nothing
                            }).b();
                }
            }
        });
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it asks for it
     * with request code 1 and returns false at once; the user's answer arrives later in
     * onRequestPermissionsResult under that same code.
     */
    private boolean checkStoragePermission() {
        int readPermissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final List<String> permissionsList = new ArrayList<>();
        if (readPermissionCheck != PackageManager.PERMISSION_GRANTED)
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!permissionsList.isEmpty()) {
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 1);
            return false;
        } else return true;
    }

    /**
     * Resets everything an edit or add session leaves in preferences and on disk, so the next
     * EditActivity launch sees only values written after it. Called before each edit or delete
     * confirmation and before an add.
     */
    private void clearPendingState() {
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
        // An empty default means the key is absent, so there is no photo file to delete. Only the
        // photo is deleted by its stored path; for details, warnings and thumbnails just the path
        // keys are removed.
        String currentPhotoPath = prefs.getString("mCurrentPhotoPath", "");
        if (!currentPhotoPath.isEmpty()) {
            prefs.edit().remove("mCurrentPhotoPath").apply();
            File toDelete = new File(currentPhotoPath);
            toDelete.delete();
        }
        if (!prefs.getString("mCurrentDetailsPath", "").isEmpty()) {
            prefs.edit().remove("mCurrentDetailsPath").apply();
        }
        if (!prefs.getString("mCurrentWarningsPath", "").isEmpty()) {
            prefs.edit().remove("mCurrentWarningsPath").apply();
        }
        if (!prefs.getString("mCurrentThumbnailsPath", "").isEmpty()) {
            prefs.edit().remove("mCurrentThumbnailsPath").apply();
        }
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
        // Removes the edit folder under the app's directory on external storage, with everything
        // inside it.
        MediaUtils.deleteRecursively(new File(Environment.getExternalStorageDirectory() + "/Android/data/de.evrinia.physiksammlung/edit/"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated here, but its views are looked up later through the activity in
        // onActivityCreated.
        return inflater.inflate(R.layout.fragment_administration_experiments, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionList, int[] resultValues) {
        // Only request code 1 is handled, the code used by checkStoragePermission.
        switch (requestCode) {
            case 1:
                // Defaults to PERMISSION_GRANTED, so a result that does not list the write
                // permission counts as granted. An empty result (request cancelled) is
                // ignored.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                if (resultValues.length > 0) {
                    // Copies each returned result over the default, so the map holds the user's
                    // answer for the write permission whenever it was part of the result.
                    for (int i = 0; i < permissionList.length; i++)
                        perms.put(permissionList[i], resultValues[i]);
                    if ((perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_DENIED) {
                        // explain the need for storage access and ask again
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        // shouldShowRequestPermissionRationale returns false once the user has
                        // chosen not to be asked again, and then the denial is left as it is.
                        // Otherwise the lambda passed below calls checkStoragePermission, which
                        // asks again.
                        if (showRationale) {
                            new com.github.a.b.a_2.a_3(getActivity()).a("Achtung").a(false)
                                    .b("Speicherzugriff ist für die Funktionsweise der App nötig!")
                                    .c(android.R.string.ok).a(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                                    .a(dialog -> checkStoragePermission())
                                    .b();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Declares the options menu, so onCreateOptionsMenu and onOptionsItemSelected are called
        // for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_administration, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            // Ties the search view to the host activity's searchable configuration.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            // Both a submit and every text change pass the query to the adapter's searchByName.
            // Returning true marks the event as handled. Until the first load has built an
            // adapter, the query is dropped.
            queryListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (adapter != null) adapter.searchByName(query, searchView);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (adapter != null) adapter.searchByName(newText, searchView);
                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryListener);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Attaches the current adapter and listener again. While the adapter or recyclerView is
        // still null, a Snackbar says the list has not finished downloading.
        if (id == R.id.action_search) {
            if (adapter != null && recyclerView != null) {
                recyclerView.setAdapter(adapter);
                searchView.setOnQueryTextListener(queryListener);
            } else {
                Snackbar.make(swipeRefresh, "Die Liste ist noch nicht vollständig heruntergeladen.", Snackbar.LENGTH_LONG).show();
            }
        } else if (id == R.id.action_add) {
            // Adding, editing and deleting all need the battery at 16 or more, or a charger. For
            // example, 15 % unplugged is refused with the message below, while 15 % on a charger
            // goes through.
            float batteryLevel = MediaUtils.getBatteryLevel(getActivity());
            if ((batteryLevel >= 16) || MediaUtils.isCharging(getActivity())) {
                // Pending edit state is wiped and type is set before RefreshTask downloads the
                // list again and possibly opens EditActivity.
                clearPendingState();
                prefs.edit().putString("type", "experiments").apply();
                // getBoolean with default true writes when the key is absent or true, so
                // afterwards it is false either way. The Up branch mirrors this with default false
                // and writes true.
                if(prefs.getBoolean("renameOnLogout", true)) prefs.edit().putBoolean("renameOnLogout", false).apply();
                new RefreshTask(recyclerView).execute();
            } else {
                new com.github.a.b.a_2.a_3(getActivity()).a("Achtung")
                        .b("Ihr Akkustand liegt bei " + MediaUtils.getBatteryLevel(getActivity())
                                + " %. Dies ist zu niedrig. Bitte verbinden Sie Ihr Gerät mit dem Ladegerät oder " +
                                "laden Sie es vollständig auf und versuchen Sie es erneut.").c(android.R.string.ok)
                        .b(ContextCompat.getColor(getActivity(), android.R.color.white))
                        .a(ContextCompat.getColor(getActivity(), R.color
                                .colorAccent)).a(dialog -> {
                }).b();
            }
        } else if (id == R.id.action_edit) {
            // Same battery rule as for adding.
            float batteryLevel = MediaUtils.getBatteryLevel(getActivity());
            if ((batteryLevel >= 16) || MediaUtils.isCharging(getActivity())) {
                // startEditing only checks the server; the edit itself starts with the next long
                // click.
                startEditing(recyclerView);
            } else {
                new com.github.a.b.a_2.a_3(getActivity()).a("Achtung")
                        .b("Ihr Akkustand liegt bei " + MediaUtils.getBatteryLevel(getActivity())
                                + " %. Dies ist zu niedrig. Bitte verbinden Sie Ihr Gerät mit dem Ladegerät oder " +
                                "laden Sie es vollständig auf und versuchen Sie es erneut.").c(android.R.string.ok)
                        .b(ContextCompat.getColor(getActivity(), android.R.color.white))
                        .a(ContextCompat.getColor(getActivity(), R.color.colorAccent)).a(dialog -> {
                }).b();
            }
        } else if (id == R.id.action_delete) {
            // Deleting checks for a network before the battery, because the hint task and the
            // delete tasks both talk to the server.
            if (MediaUtils.isNetworkAvailable(getActivity())) {
                float batteryLevel = MediaUtils.getBatteryLevel(getActivity());
                if ((batteryLevel >= 16) || MediaUtils.isCharging(getActivity())) {
                    startDeleting(recyclerView);
                } else {
                    new com.github.a.b.a_2.a_3(getActivity()).a("Achtung")
                            .b("Ihr Akkustand liegt bei " + MediaUtils.getBatteryLevel(getActivity())
                                    + " %. Dies ist zu niedrig. Bitte verbinden Sie Ihr Gerät mit dem Ladegerät oder " +
                                    "laden Sie es vollständig auf und versuchen Sie es erneut.").c(android.R.string.ok)
                            .b(ContextCompat.getColor(getActivity(), android.R.color.white))
                            .a(ContextCompat.getColor(getActivity(), R.color
                                    .colorAccent)).a(dialog -> {
                    }).b();
                }
            } else Snackbar.make(recyclerView, R.string.no_internet, Snackbar.LENGTH_LONG).show();
        } else if (id == android.R.id.home) {
            // With the search field open, Up only closes it and reloads the full list; the screen
            // is left only when search is already closed.
            if(!searchView.isIconified()){
                searchView.onActionViewCollapsed();
                loadItems();
            } else {
                // Sets renameOnLogout back to true before leaving, the counterpart of the
                // action_add branch.
                if(!prefs.getBoolean("renameOnLogout", false)) prefs.edit().putBoolean("renameOnLogout", true).apply();
                getActivity().onBackPressed();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        toolbar = getActivity().findViewById(R.id.toolbar);
        recyclerView = getActivity().findViewById(R.id.recycler_view_administration_experiments);
        swipeRefresh = getActivity().findViewById(R.id.swiperefresh_administration_experiments);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.material_blued),
                ContextCompat.getColor(getActivity(), R.color.material_redd),
                ContextCompat.getColor(getActivity(), R.color.material_yellowd),
                ContextCompat.getColor(getActivity(), R.color.material_greend));
        // A swipe runs the same loadItems as the lifecycle calls.
        swipeRefresh.setOnRefreshListener(this::loadItems);

        // prefs is assigned before loadItems, so it is ready when the handlers installed by the
        // load run.
        prefs = getActivity().getSharedPreferences("Physiksammlung", Context.MODE_PRIVATE);
        // The request is asynchronous and its answer is not awaited: loadItems starts right away.
        checkStoragePermission();
        loadItems();
    }

    /**
     * Online, the local list and the whole cache directory are deleted and the RecyclerView is
     * emptied before LoadExperimentsTask fetches a new copy, so old rows vanish while it runs.
     * Offline, the copy already in private storage is parsed on the calling thread and a Snackbar
     * reports the missing connection.
     */
    private void loadItems() {
        if (MediaUtils.isNetworkAvailable(getActivity())) {
            File file = new File(getActivity().getFilesDir().getAbsolutePath() + "/experiments.xml");
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            MediaUtils.deleteRecursively(getActivity().getCacheDir());
            recyclerView.setAdapter(null);
            new LoadExperimentsTask().execute();
        } else {
            items = ItemXmlParser.parseItems(getActivity(), "experiment", "experiments.xml", true, true);
            adapter = new ExperimentAdapter(items, getActivity(), "experiments");
            // These settings match those in LoadExperimentsTask.onPostExecute, so both paths set
            // up the list the same way.
            recyclerView.setLayoutManager(new PreLoadingLinearLayoutManager(getActivity()));
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setAdapter(adapter);
            swipeRefresh.setRefreshing(false);
            setupItemActions();
            Snackbar.make(recyclerView, R.string.no_internet, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // getActivity returns null while the fragment is not attached, and loadItems needs it, so
        // the reload is skipped then.
        if (isVisibleToUser) {
            if (getActivity() != null) {
                loadItems();
            }
        }
        // The hint is posted to the message queue instead of being shown at once. The flag written
        // right after it makes it appear only once for this preferences file.
        new Handler().post(() -> {
            if (isVisibleToUser && !prefs.getBoolean("hintsAdministrationShown", false)) {
                new com.b.a.d(getActivity())
                        .a(com.b.a.c.a(toolbar.getChildAt(2), "Optionen", "Klicken Sie auf \n\n" +
                                "   • die Lupe, um zu suchen,\n" +
                                "\n" +
                                "   • das Plus, um einen neuen Eintrag hinzuzufügen,\n" +
                                "\n" +
                                "    • den Stift, um einen Eintrag zu bearbeiten oder\n" +
                                "\n" +
                                "    • den Papierkorb, um einen Eintrag zu löschen.")
                                .a(R.color.colorAccent).a(0.96f)
                                .b(android.R.color.white).d(android.R.color.white)
                                .f(15).e(android.R.color.white).c(android.R.color.white).g(android.R
                                .color.black).b(true).c(false).d(true).a(false).h(60)).a();
                prefs.edit().putBoolean("hintsAdministrationShown", true).apply();
            }
        });
    }

    @Override
    public void onResume() {
        // Reloads on every resume, including the return from EditActivity or DetailsActivity.
        loadItems();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Leaving the screen disarms a pending edit or delete, so an old hint cannot turn a later
        // long click into one.
        if (editMode) editMode = false;
        if (deleteMode) deleteMode = false;
        super.onPause();
    }

    private void startEditing(View v) {
        // Only checks the server; editMode is armed in the task's onPostExecute.
        new EditHintTask(v).execute();
    }

    private void startDeleting(View v) {
        new DeleteHintTask(v).execute();
    }

    /**
     * Removes the row locally for quick feedback, then reloads from the server one second later.
     * notifyItemRangeChanged from the removed position to the new count rebinds the rows that
     * moved up, so their bound positions match items again.
     */
    private void removeAndRefresh(int position) {
        if (removeItem(position)) {
            adapter.notifyItemRemoved(position);
            adapter.notifyItemRangeChanged(position, adapter.getItemCount());
            new Handler().postDelayed(this::loadItems, 1000);
        }
    }

    /**
     * Bounds check: with 3 items, position 2 passes since 3 >= 3 and is removed, while position 3
     * fails and nothing changes. A false result skips the adapter notifications and the reload.
     */
    private boolean removeItem(int position) {
        if (items.size() >= position + 1) {
            items.remove(position);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Downloads the list into private storage and then rebuilds the adapter. The parse runs even
     * if the download failed, on what is then left: a list that didn't arrive whole is dropped. A
     * FileNotFoundException can only come from opening the output file.
     */
    private class LoadExperimentsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before the download, so the spinner also shows
            // when the load came from a lifecycle call rather than a swipe.
            swipeRefresh.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The fragment can be detached while the download runs; then getActivity is null
                // and nothing is downloaded.
                Context context = getActivity();
                if (context != null && !UrlDownloader.downloadToStream("https://collection-server.example/experiments/experiments.xml", context.openFileOutput("experiments.xml", Context.MODE_PRIVATE))) {
                    context.deleteFile("experiments.xml");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Parses whatever file exists now: the fresh download, or no file if it was deleted in
            // doInBackground. The adapter and its handlers are rebuilt from that list.
            items = ItemXmlParser.parseItems(getActivity(), "experiment", "experiments.xml", true, true);
            adapter = new ExperimentAdapter(items, getActivity(), "experiments");
            recyclerView.setLayoutManager(new PreLoadingLinearLayoutManager(getActivity()));
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setAdapter(adapter);
            swipeRefresh.setRefreshing(false);
            setupItemActions();
            // When a search is open, its current text is fed through queryListener, so the rebuilt
            // adapter gets the query again.
            if (searchView != null && !searchView.isIconified()) {
                queryListener.onQueryTextSubmit(searchView.getQuery().toString());
                setupItemActions();
            }
        }
    }

    /**
     * Checks the server by downloading experiments.xml into private storage; only an HTTP 200
     * shows the hint and arms deleteMode.
     */
    private class DeleteHintTask extends AsyncTask<Void, Void, Boolean> {
        private final View view;

        private DeleteHintTask(View v) {
            this.view = v;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The download replaces the local experiments.xml, so a later ExperimentDeleteTask
            // edits the server's current list.
            return (MediaUtils.downloadFile("https://collection-server.example/experiments/experiments.xml",
                    new File(getActivity().getFilesDir().getAbsolutePath(), "experiments.xml"), getActivity()) == HttpURLConnection.HTTP_OK);
        }

        @Override
        protected void onPostExecute(Boolean reachable) {
            // The hint dialog and the flag are set together; the user then picks the entry with a
            // long click, which is handled in setupItemActions.
            if (reachable) {
                new com.github.a.b.a_2.a_3(getActivity()).a("Hinweis")
                        .b("Bitte klicken Sie lange auf den Eintrag, der gelöscht werden soll.").a(false)
                        .a(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                        .c(android.R.string.ok)
                        .b(ContextCompat.getColor(getActivity(), android.R.color.white))
                        .a(dialog -> {}).b();
                deleteMode = true;
                setupItemActions();
            } else {
                Snackbar.make(view, R.string.no_internet, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same server check as DeleteHintTask, but it arms editMode.
     */
    private class EditHintTask extends AsyncTask<Void, Void, Boolean> {
        private final View view;

        private EditHintTask(View v) {
            this.view = v;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return (MediaUtils.downloadFile("https://collection-server.example/experiments/experiments.xml",
                    new File(getActivity().getFilesDir().getAbsolutePath(), "experiments.xml"), getActivity()) == HttpURLConnection.HTTP_OK);
        }

        @Override
        protected void onPostExecute(Boolean reachable) {
            if (reachable) {
                new com.github.a.b.a_2.a_3(getActivity()).a("Hinweis")
                        .b("Bitte klicken Sie lange auf den Eintrag, der bearbeitet werden soll.").a(false)
                        .a(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                        .c(android.R.string.ok)
                        .b(ContextCompat.getColor(getActivity(), android.R.color.white))
                        .a(dialog -> {}).b();
                editMode = true;
                setupItemActions();
            } else {
                Snackbar.make(view, R.string.no_internet, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Used by action_add: refreshes the local list from the server, parses it into items, and may
     * open EditActivity.
     */
    private class RefreshTask extends AsyncTask<Void, Void, Boolean> {
        private final View view;

        private RefreshTask(View v) {
            this.view = v;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return (MediaUtils.downloadFile("https://collection-server.example/experiments/experiments.xml",
                    new File(getActivity().getFilesDir().getAbsolutePath(), "experiments.xml"), getActivity()) == HttpURLConnection.HTTP_OK);
        }

        @Override
        protected void onPostExecute(Boolean reachable) {
            if (reachable) {
                items = ItemXmlParser.parseItems(getActivity(), "experiment", "experiments.xml", true, true);
                // newItemIDNumber is read with default 0, so when the key is absent EditActivity
                // is not started.
                if (prefs.getInt("newItemIDNumber", 0) != 0) {
                    Intent intent = new Intent(getActivity(), EditActivity.class);
                    startActivity(intent);
                }
            } else {
                Snackbar.make(view, R.string.no_internet, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs the delete of an entry. The entry is removed from the local
     * experiments.xml, the list is uploaded, and its four media files are deleted on the server.
     * After 10 s, DevicesUpdateTask takes over. The wake lock, the progress dialog and the
     * orientation lock stay in place across that hand-off.
     */
    private class ExperimentDeleteTask extends AsyncTask<Void, String, Boolean> {
        /**
         * Activity context captured when the task is created; used to reach the power service.
         */
        private final Context context;
        /**
         * These hold the entry's URLs or paths. Only the text after the last slash is used, as the
         * file name to delete on the server.
         */
        private final String photoPath;
        private final String warningsPath;
        private final String detailsPath;
        private final String thumbnailsPath;
        /**
         * Identifies the entry for ItemXmlEditor.deleteItem and later for DevicesUpdateTask.
         */
        private final String itemId;
        private final View itemView;
        /**
         * Adapter position of the row, passed on to DevicesUpdateTask for removeAndRefresh.
         */
        private final int position;
        /**
         * Held from onPreExecute until the 10 s hand-off or a failure.
         */
        private PowerManager.WakeLock wakeLock;

        private ExperimentDeleteTask(Context context, String photoPath, String warningsPath, String detailsPath,
                                     String thumbnailsPath, String itemId, int position, View itemView) {
            this.context = context;
            this.photoPath = photoPath;
            this.warningsPath = warningsPath;
            this.detailsPath = detailsPath;
            this.thumbnailsPath = thumbnailsPath;
            this.itemId = itemId;
            this.position = position;
            this.itemView = itemView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A partial wake lock keeps the CPU running while the screen may turn off. It is
            // acquired without a timeout, so both exit paths of onPostExecute release it.
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
            ((TextView) progressDialog.findViewById(R.id.textTextView)).setText("Die Liste wird vorbereitet.");
            // progressDialog must already have been built by the delete confirmation; this is
            // where it first appears.
            progressDialog.show();
            // lock the orientation while the task runs
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            ((TextView) progressDialog.findViewById(R.id.textTextView)).setText(values[0]);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // publishProgress hands the text to onProgressUpdate on the UI thread while the
                // edit runs here in the background.
                publishProgress("Die Liste wird bearbeitet.");
                // An exception or a false result from deleteItem both lead to the failure branch
                // of onPostExecute.
                return ItemXmlEditor
                        .deleteItem(getActivity(), getActivity().getFilesDir().getAbsolutePath(), "experiments", itemId, itemView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean isDataEdited) {
            // On success, one upload and four deletes are started, and none of them is waited for.
            if (isDataEdited) {
                ((TextView) progressDialog.findViewById(R.id.textTextView)).setText
                        ("Die bearbeitete Liste wird hochgeladen und die alten Dateien werden gelöscht.");
                new ServerSyncTask("/experiments", getActivity().getFilesDir().getAbsolutePath() +
                        "/experiments.xml", "experiments.xml", ServerSyncTask.SyncAction.UPLOAD).execute();
                // Each remote name is the text after the last slash. For "a/b/c.jpg", lastIndexOf
                // gives 3 and the name is "c.jpg"; a path without a slash gives -1 and the whole
                // string is used. The local-path argument is empty for these deletes.
                new ServerSyncTask("/experiments/photos", "", photoPath.substring(
                        photoPath.lastIndexOf("/") + 1, photoPath.length()), ServerSyncTask.SyncAction.DELETE)
                        .execute();
                new ServerSyncTask("/experiments/details", "", detailsPath.substring(
                        detailsPath.lastIndexOf("/") + 1, detailsPath.length()),
                        ServerSyncTask.SyncAction.DELETE).execute();
                new ServerSyncTask("/experiments/warnings", "", warningsPath.substring(
                        warningsPath.lastIndexOf("/") + 1, warningsPath.length()),
                        ServerSyncTask.SyncAction.DELETE).execute();
                new ServerSyncTask("/experiments/thumbnails", "", thumbnailsPath.substring(
                        thumbnailsPath.lastIndexOf("/") + 1, thumbnailsPath.length()),
                        ServerSyncTask.SyncAction.DELETE).execute();
                // The fixed 10 s delay is all that places DevicesUpdateTask after the sync tasks
                // started above; no callback from them is awaited. This task's wake lock is
                // released here, and DevicesUpdateTask acquires its own in onPreExecute.
                new Handler().postDelayed(() -> {
                    if (wakeLock.isHeld()){
                        wakeLock.release();
                    }
                    // The string "devices" names the list to update; DevicesUpdateTask builds its
                    // server folder and file names from it.
                    new DevicesUpdateTask(getActivity(), itemId, "devices", position, itemView).execute();
                }, 10000);
            } else {
                // On failure the delete ends here: the lock is released, the dialog closed and the
                // orientation unlocked, and items is left unchanged.
                Snackbar.make(itemView, "Es trat ein Fehler bei der Speicherung auf.", Snackbar.LENGTH_LONG).show();
                if (wakeLock.isHeld()){
                    wakeLock.release();
                }
                progressDialog.cancel();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    /**
     * Second step of a delete. It fetches a fresh devices.xml, removes the deleted entry from it
     * and uploads it again. This task always ends by releasing its wake lock, dismissing the dialog
     * and unlocking orientation.
     */
    private class DevicesUpdateTask extends AsyncTask<Void, String, Boolean> {
        private final Context context;
        private final String itemId;
        /**
         * Base name of the list: "devices" gives the folder "/devices" and the file "devices.xml".
         */
        private final String listName;
        private final int position;
        private final View view;
        /**
         * A separate lock from the one in ExperimentDeleteTask, taken when this task starts.
         */
        private PowerManager.WakeLock wakeLock;

        private DevicesUpdateTask(Context context, String itemId, String listName, int position, View view) {
            this.context = context;
            this.itemId = itemId;
            this.listName = listName;
            this.position = position;
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // The dialog is still showing from ExperimentDeleteTask, so only its text is reset.
            wakeLock.acquire();
            ((TextView) progressDialog.findViewById(R.id.textTextView)).setText("Die Liste wird vorbereitet.");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            ((TextView) progressDialog.findViewById(R.id.textTextView)).setText(values[0]);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            publishProgress("Die dazugehörigen Einträge werden angepasst.");
            try {
                // A fresh devices.xml is fetched first, so the edit starts from the server's
                // current copy. Any status other than 200, or an exception, ends the task with
                // false. This file name is fixed, while removeFromBelonging and the upload use
                // listName; the two match for the value "devices".
                if (MediaUtils.downloadFile("https://collection-server.example/devices/devices.xml",
                        new File(getActivity().getFilesDir().getAbsolutePath(), "devices.xml"),
                        getActivity())
                        != HttpURLConnection.HTTP_OK) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // The result of removeFromBelonging decides which branch onPostExecute takes.
            return ItemXmlEditor
                    .removeFromBelonging(getActivity(), listName, getActivity().getFilesDir().getAbsolutePath(),
                            itemId, view);
        }

        @Override
        protected void onPostExecute(Boolean isDataEdited) {
            if (isDataEdited) {
                ((TextView) progressDialog.findViewById(R.id.textTextView)).setText
                        ("Die bearbeitete Liste wird hochgeladen.");
                // With listName "devices": the remote folder is "/devices", the local file is
                // devices.xml in the files directory and the remote name is "devices.xml".
                new ServerSyncTask("/" + listName, getActivity().getFilesDir().getAbsolutePath() +
                        "/" + listName + ".xml", listName + ".xml", ServerSyncTask.SyncAction.UPLOAD).execute();
                // After another 10 s the row is removed locally, and removeAndRefresh schedules a
                // full reload 1 s later. The list therefore settles at least 21 s after
                // ExperimentDeleteTask finished its edit.
                new Handler().postDelayed(() -> {
                    removeAndRefresh(position);
                    Toast.makeText(getActivity(), "Die Liste wurde erfolgreich aktualisiert.", Toast.LENGTH_LONG).show();
                    if (wakeLock.isHeld()){
                        wakeLock.release();
                    }
                    progressDialog.dismiss();
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }, 10000);
            } else {
                // A failure here comes after ExperimentDeleteTask already started the experiments
                // upload and the file deletes. The entry stays in items until the next loadItems.
                Snackbar.make(view, "Es trat ein Fehler bei der Speicherung auf.", Snackbar.LENGTH_LONG).show();
                if (wakeLock.isHeld()){
                    wakeLock.release();
                }
                progressDialog.dismiss();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }
}
