/*
 * Shows a list of devices or experiments in a RecyclerView, fetched from a server when online or
 * read from a cached XML file when offline, and opens DetailsActivity for a tapped entry. The
 * state is kept in the fields and in the shared "Physiksammlung" preferences; onActivityCreated
 * reads these before its first reloadList call. reloadList either starts DownloadTask, whose
 * onPostExecute parses the saved file, or parses the cached file at once. Both paths then build a
 * new ExperimentAdapter, clear the query, put back the active filters and attach the tap handler.
 * Search listeners and menu actions narrow the adapter in a fixed order: text search, category,
 * scan ids, favourites. setMenuVisibility inflates this fragment's menu into the activity toolbar
 * when it turns visible and clears that menu when it is hidden.
 */
package de.evrinia.physiksammlung.fragments;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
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

import de.evrinia.physiksammlung.R;
import de.evrinia.physiksammlung.activites.CategorySelectedActivity;
import de.evrinia.physiksammlung.activites.DetailsActivity;
import de.evrinia.physiksammlung.activites.MainActivity;
import de.evrinia.physiksammlung.backgroundTasks.ExperimentAdapter;
import de.evrinia.physiksammlung.backgroundTasks.ItemRecord;
import de.evrinia.physiksammlung.backgroundTasks.ItemXmlParser;
import de.evrinia.physiksammlung.backgroundTasks.MediaUtils;
import de.evrinia.physiksammlung.backgroundTasks.PreLoadingLinearLayoutManager;
import de.evrinia.physiksammlung.backgroundTasks.UrlDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment containing a list of all items.
 */
public class ListAllFragment extends Fragment implements RadioButton.OnCheckedChangeListener {

    /**
     * Either "devices" or "experiments", read from prefs in onActivityCreated(Bundle). Any other value leaves the
     * list unfiltered and no menu inflated.
     */
    private String type;
    /**
     * Holds the parsed entries behind the current adapter and is replaced by a new parsed list on
     * each load. onItemClick reads entries from it by position. It starts as an empty list, so it
     * is not null before the first load finishes.
     */
    private List<ItemRecord> items;
    /**
     * Stays null until the first load finishes, and the search listeners and the action_search
     * cases check for that. Each load makes a new instance, so filters applied to the previous one
     * are gone and the load paths apply them again.
     */
    private ExperimentAdapter adapter;
    /**
     * Looked up through the activity in onActivityCreated. reloadList sets its adapter to null
     * before a download and sets it again when the download ends.
     */
    private RecyclerView recyclerView;
    /**
     * The activity's toolbar, not one owned by this fragment. setMenuVisibility inflates menus
     * into it and clears it, and the favourite methods look up action_search_by and
     * action_only_favourite in whatever menu it holds at that moment.
     */
    private Toolbar toolbar;

    /**
     * Radio buttons of the most recent search-by dialog. Each time that dialog opens they are
     * found again in the new dialog, so they never point to an earlier one.
     */
    private RadioButton nameRadio, numberRadio;
    /**
     * An empty category or lastScan means that filter is off. Both are read from prefs in
     * onActivityCreated(Bundle).
     */
    private String searchBy, category = "", lastScan = "";
    /**
     * Adapter position of the last tapped row. After a reload that finds "shouldUpdate" set, the
     * list scrolls back to it. With the starting value 0 the list stays at the top.
     */
    private int scrollPosition = 0;
    /**
     * True while only favourites are shown. applyFavouriteFilter sets it and clearFavouriteFilter
     * resets it. Every search listener reads it, so the favourites filter is run last after each
     * query.
     */
    private boolean favouritesOnly;
    /**
     * Opened in onActivityCreated and null before that. Nearly every method reads or writes keys
     * in it, so the methods expect onActivityCreated to have run first.
     */
    private SharedPreferences prefs;
    /**
     * Its spinner is started by DownloadTask.onPreExecute and stopped at the end of both load
     * paths. onActivityCreated gives it a four-colour scheme, which setSwipeColor replaces with
     * one darker colour when a category is set.
     */
    private SwipeRefreshLayout swipeLayout;

    /**
     * The search action view of the current toolbar menu. It is set in onCreateOptionsMenu or in
     * the toolbar's action_search case, and it keeps its old value when a menu has no search item.
     * isIconified() on it tells the other methods whether a search is open.
     */
    private SearchView searchView = null;
    /**
     * Built once in onCreateOptionsMenu and attached again by the action_search menu case.
     */
    private SearchView.OnQueryTextListener queryListener;

    /**
     * The framework recreates fragments through a public no-argument constructor. This one only
     * makes items an empty list, and every other field is filled later in the lifecycle.
     */
    public ListAllFragment() {
        items = new ArrayList<>();
    }

    /**
     * Sets the tap handler on the adapter currently held in the field, so it has to run after each
     * new ExperimentAdapter is created; both load paths call it at their end. A tap stores the
     * entry's fields in prefs under "passed" keys and starts DetailsActivity with a shared-element
     * transition.
     */
    private void setItemListener() {
        adapter.setActionListener(new ExperimentAdapter.ActionListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Remembered so that a later reload with "shouldUpdate" set can scroll back to
                // this row.
                scrollPosition = position;

                // These two keys are removed before the new entry is stored, so no value an
                // earlier entry left under them is still present when DetailsActivity starts.
                prefs.edit().remove("current_page_index").apply();
                prefs.edit().remove("folder").apply();

                // Each field is stored by its own edit and apply call under a "passed" key. The
                // intent built below carries no extras, so these keys are the only data this
                // handler writes for the detail screen. position indexes items, the list this
                // fragment parsed.
                prefs.edit().putString("passedName", items.get(position).getName()).apply();
                prefs.edit().putString("passedDetailsURL", items.get(position).getDetails()).apply();
                prefs.edit().putString("passedWarningsURL", items.get(position).getWarnings()).apply();
                prefs.edit().putString("passedBelonging", items.get(position).getBelonging()).apply();
                prefs.edit().putString("passedPictureURL", items.get(position).getPictureURL()).apply();
                prefs.edit().putString("passedCategory", items.get(position).getCategory()).apply();
                prefs.edit().putString("passedID", items.get(position).getId()).apply();
                prefs.edit().putString("passedNumber", items.get(position).getNumber()).apply();
                Intent showDetail = new Intent(ListAllFragment.this.getActivity(), DetailsActivity.class);

                // findContainingItemView maps the tapped child view v to its row. The iconImg
                // inside that row becomes the shared element named "iconTransition" in the scene
                // transition started below.
                View icon = recyclerView.findContainingItemView(v).findViewById(R.id.iconImg);
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), icon, "iconTransition");
                ListAllFragment.this.startActivity(showDetail, options.toBundle());
            }

            // Long presses are received here, but the method body is empty.
            @Override
            public void onItemLongClick(int position, View v) {
            }
        });
    }

    /**
     * Toggles the favourites filter.
     */
    private void toggleFavourites() {
        // The first press turns the filter on in place. A second press clears the flag and the
        // icon and then reloads. Clearing does not widen the adapter again, and only the new
        // adapter built by reloadList shows the full list.
        if (!favouritesOnly) {
            applyFavouriteFilter();
        } else {
            clearFavouriteFilter();

            reloadList();
        }
    }

    /**
     * Clears the favourites filter and resets the star icon.
     */
    private void clearFavouriteFilter() {
        // DrawableCompat.wrap returns a drawable that setTint works on for each supported API
        // level. The tinted result is set back on the same menu item below.
        Drawable star = DrawableCompat.wrap(toolbar.getMenu().findItem(R.id.action_only_favourite).getIcon());


        // White is chosen in a CategorySelectedActivity, when the theme pref is "dark", or when
        // the system night mode is on; every other case gets black. Example: a light theme pref
        // and night mode off in MainActivity give black.
        if (getActivity() instanceof CategorySelectedActivity || prefs.getString("theme", "light").contentEquals("dark")
                || (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            DrawableCompat.setTint(star, ContextCompat.getColor(getActivity(),
                    android.R.color.white));
        } else {
            DrawableCompat.setTint(star, ContextCompat.getColor(getActivity(),
                    android.R.color.black));
        }

        // Unchecks the item and changes its tint in one chain, so the checked state follows the
        // icon colour that applyFavouriteFilter set to amber.
        toolbar.getMenu().findItem(R.id.action_only_favourite).setIcon(star).setChecked(false);

        // setEditable(false) is called only here. applyFavouriteFilter does not change this
        // setting.
        favouritesOnly = false;
        adapter.setEditable(false);
    }

    /**
     * Only shows the favourite items and highlights the star icon.
     */
    private void applyFavouriteFilter() {
        // The adapter is filtered before the icon changes. This also runs when the filter is
        // already on, as in setMenuVisibility(true), so it can be applied again.
        adapter.filterFavourites();
        // The amber tint shows that the filter is on. clearFavouriteFilter changes it back to
        // white or black depending on theme and activity.
        Drawable star = DrawableCompat.wrap(toolbar.getMenu().findItem(R.id.action_only_favourite).getIcon());
        DrawableCompat.setTint(star, ContextCompat.getColor(getActivity(), R.color.material_amber));
        toolbar.getMenu().findItem(R.id.action_only_favourite).setIcon(star).setChecked(true);

        // Set after the adapter has been filtered. The search listeners read it and call
        // filterFavourites again after each query.
        favouritesOnly = true;
    }

    /**
     * (Re-)set the {@link SwipeRefreshLayout} to the color selected for the current category.
     */
    private void applySavedColor() {
        // get saved color
        int color = prefs.getInt("color", ContextCompat.getColor(getActivity(),
                R.color.colorPrimary));

        // When no "color" key is saved, the default is colorPrimary, and setSwipeColor then uses
        // colorPrimaryDark unless colorPrimary equals one of the material colours it compares.
        // This is called only from onActivityCreated, and only when a category is set.
        setSwipeColor(color);
    }

    /**
     * Returns true when write access is already granted. Otherwise it asks for it with request
     * code 1 and returns false, and onRequestPermissionsResult receives the answer under that
     * code.
     */
    private boolean requestStoragePermission() {
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> permissions = new ArrayList<>();
        // At most one permission is collected, so the request either asks for
        // WRITE_EXTERNAL_STORAGE alone or is not made at all.
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!permissions.isEmpty()) {
            // Calling requestPermissions on the fragment, not on the activity, sends the result to
            // this fragment's onRequestPermissionsResult.
            requestPermissions(permissions.toArray(new String[permissions.size()]), 1);

            return false;
        }

        return true;
    }

    /**
     * Reloads the list: downloads it with a new {@link AsyncTask} when online, else reads the cached file.
     */
    private void reloadList() {
        // A detached fragment has no activity for files, views or snackbars, so in that case the
        // method does nothing.
        if (getActivity() != null) {
            // remove last item position
            prefs.edit().remove("lastItemID").apply();

            // When online, the cached list file and the whole cache directory are deleted before
            // the download starts, so the next list comes only from the downloaded file. When
            // offline, the existing cached file is parsed as it is.
            if (MediaUtils.isNetworkAvailable(getActivity())) {
                // clear cached xml file
                File xmlFile = new File(getActivity().getFilesDir() + "/" + type + ".xml");
                // With type "devices" this deletes devices.xml in the app's files directory.
                // delete() returns false without throwing when the file does not exist, so a first
                // run passes here too.
                xmlFile.delete();

                // clear cached files
                MediaUtils.deleteRecursively(getActivity().getCacheDir());

                // clear RecyclerView
                recyclerView.setAdapter(null);

                // populate list
                if (getContext() != null && getActivity() != null) {
                    // getContext() and getActivity() are checked again right before starting the task, which
                    // needs them.
                    try {
                        // execute() runs onPreExecute on the main thread, which starts the
                        // spinner, then doInBackground on a worker thread, then onPostExecute on
                        // the main thread, which builds the new adapter. Until then the adapter
                        // field still holds the old instance, although the RecyclerView has none.
                        new DownloadTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The first argument drops the last character of type: "devices" gives "device"
                // and "experiments" gives "experiment". The file name is type plus ".xml". type
                // must be non-empty here, because substring(0, -1) throws.
                items = ItemXmlParser.parseItems(getActivity(), type.substring(0,
                        type.length() - 1), type + ".xml", true, true);

                // A new adapter has none of the earlier search, category, scan or favourite
                // filters. The steps below apply them again.
                adapter = new ExperimentAdapter(items, getActivity(), type);

                // Same RecyclerView setup as in DownloadTask.onPostExecute: a fixed size, 20
                // off-screen rows kept in the view cache, and the drawing cache turned on. A
                // change here should be made there too.
                recyclerView.setLayoutManager(new PreLoadingLinearLayoutManager(getActivity()));
                recyclerView.setHasFixedSize(true);
                recyclerView.setItemViewCacheSize(20);
                recyclerView.setDrawingCacheEnabled(true);
                recyclerView.setAdapter(adapter);

                // No task runs on this path, so this stops a spinner that a pull to refresh may
                // have started.
                swipeLayout.setRefreshing(false);

                // "shouldUpdate" is set before a CategorySelectedActivity finishes. When it is
                // found here, the scroll position, the favourites state and any open query are
                // restored, and the key is removed at the end so this happens once per setting.
                if (recyclerView.getLayoutManager() != null && prefs.getBoolean("shouldUpdate", false)) {
                    // Scrolls to the last tapped adapter position. With the starting value 0 the
                    // list stays at the top.
                    recyclerView.getLayoutManager().scrollToPosition(scrollPosition);

                    // The favourites filter is re-applied only when isMenuVisible() also holds, because
                    // applyFavouriteFilter reaches into the toolbar menu.
                    if (favouritesOnly && isMenuVisible()) {
                        applyFavouriteFilter();
                    }

                    // An open search box still holds its text after the reload. The object built
                    // below is never attached to the SearchView; it exists only so that
                    // onQueryTextSubmit runs once with that text against the new adapter.
                    if (searchView != null && !searchView.isIconified()) {
                        // re-apply the current query to the new list
                        new SearchView.OnQueryTextListener() {
                            @Override
                            public boolean onQueryTextSubmit(String query) {
                                // Branches on type and the saved "searchBy" value. For devices,
                                // "Spezifische Kennung" searches by number, while "Bezeichnung" or
                                // any other value searches by name. After the search, category,
                                // scan ids and favourites are applied in that order, each only
                                // when it is set.
                                if (adapter != null) {
                                    if (type.contentEquals("devices")) {
                                        // Example: type "devices", searchBy "Bezeichnung", a
                                        // category set, lastScan empty and favourites off lead to
                                        // searchByName followed by filterByCategory and nothing
                                        // else.
                                        if (prefs.getString("searchBy", "").contentEquals("Bezeichnung")) {
                                            adapter.searchByName(query, searchView);

                                            if (!category.isEmpty()) {
                                                adapter.filterByCategory(category);
                                            }

                                            if (!lastScan.isEmpty()) {
                                                adapter.filterByIds(lastScan);
                                            }

                                            if (favouritesOnly) {
                                                adapter.filterFavourites();
                                            }
                                        } else if (prefs.getString("searchBy", "").contentEquals("Spezifische Kennung")) {
                                            // Search by number happens only for devices. For
                                            // experiments the saved searchBy is not read at all.
                                            adapter.searchByNumber(query, searchView);

                                            if (!category.isEmpty()) {
                                                adapter.filterByCategory(category);
                                            }

                                            if (!lastScan.isEmpty()) {
                                                adapter.filterByIds(lastScan);
                                            }

                                            if (favouritesOnly) {
                                                adapter.filterFavourites();
                                            }
                                        } else {
                                            // An unset or unknown searchBy falls back to a name
                                            // search, which matches the name radio that the
                                            // search-by dialog checks by default.
                                            adapter.searchByName(query, searchView);

                                            if (!category.isEmpty()) {
                                                adapter.filterByCategory(category);
                                            }

                                            if (!lastScan.isEmpty()) {
                                                adapter.filterByIds(lastScan);
                                            }

                                            if (favouritesOnly) {
                                                adapter.filterFavourites();
                                            }
                                        }
                                    } else if (type.contentEquals("experiments")) {
                                        // Experiments have no search-by choice, so this branch
                                        // always searches by name and then applies the same three
                                        // filters.
                                        adapter.searchByName(query, searchView);

                                        if (!category.isEmpty()) {
                                            adapter.filterByCategory(category);
                                        }

                                        if (!lastScan.isEmpty()) {
                                            adapter.filterByIds(lastScan);
                                        }

                                        if (favouritesOnly) {
                                            adapter.filterFavourites();
                                        }
                                    }
                                }

                                // The return value is not read, because onQueryTextSubmit is
                                // called directly on an object that is not registered anywhere.
                                return true;
                            }

                            @Override
                            public boolean onQueryTextChange(String query) {
                                // Same branches as onQueryTextSubmit above. Only onQueryTextSubmit
                                // is called on this object, through the call right after the class
                                // body.
                                if (adapter != null) {
                                    if (type.contentEquals("devices")) {
                                        if (prefs.getString("searchBy", "").contentEquals("Bezeichnung")) {
                                            adapter.searchByName(query, searchView);

                                            if (!category.isEmpty()) {
                                                adapter.filterByCategory(category);
                                            }

                                            if (!lastScan.isEmpty()) {
                                                adapter.filterByIds(lastScan);
                                            }

                                            if (favouritesOnly) {
                                                adapter.filterFavourites();
                                            }
                                        } else if (prefs.getString("searchBy", "").contentEquals("Spezifische Kennung")) {
                                            adapter.searchByNumber(query, searchView);

                                            if (!category.isEmpty()) {
                                                adapter.filterByCategory(category);
                                            }

                                            if (!lastScan.isEmpty()) {
                                                adapter.filterByIds(lastScan);
                                            }

                                            if (favouritesOnly) {
                                                adapter.filterFavourites();
                                            }
                                        } else {
                                            adapter.searchByName(query, searchView);

                                            if (!category.isEmpty()) {
                                                adapter.filterByCategory(category);
                                            }

                                            if (!lastScan.isEmpty()) {
                                                adapter.filterByIds(lastScan);
                                            }

                                            if (favouritesOnly) {
                                                adapter.filterFavourites();
                                            }
                                        }
                                    } else if (type.contentEquals("experiments")) {
                                        adapter.searchByName(query, searchView);

                                        if (!category.isEmpty()) {
                                            adapter.filterByCategory(category);
                                        }

                                        if (!lastScan.isEmpty()) {
                                            adapter.filterByIds(lastScan);
                                        }

                                        if (favouritesOnly) {
                                            adapter.filterFavourites();
                                        }
                                    }
                                }

                                return true;
                            }
                        }.onQueryTextSubmit(searchView.getQuery().toString());
                    }

                    // Removed after use, so the next onResume finds it unset and does not reload
                    // again for the same request.
                    prefs.edit().remove("shouldUpdate").apply();
                }

                // clean list
                if (type.contentEquals("devices")) {
                    // Resets the search on the new adapter with an empty query. For devices with
                    // no searchBy saved, neither search method is called here, unlike the search
                    // listeners, which fall back to a name search.
                    if (prefs.getString("searchBy", "").contentEquals("Bezeichnung")) {
                        adapter.searchByName("", searchView);
                    } else if (prefs.getString("searchBy", "").contentEquals("Spezifische Kennung")) {
                        adapter.searchByNumber("", searchView);
                    }
                } else if (type.contentEquals("experiments")) {
                    adapter.searchByName("", searchView);
                }

                // apply list filters, if needed
                if (!lastScan.isEmpty()) {
                    // On this offline path the scan ids are applied before the category, whereas
                    // the search listeners and DownloadTask.onPostExecute apply the category
                    // first.
                    adapter.filterByIds(lastScan);
                }

                if (!category.isEmpty()) {
                    // category is read from prefs only in onActivityCreated, so a category change
                    // takes effect only after the screen is created again.
                    adapter.filterByCategory(category);
                }

                // Must follow the adapter creation above, because the listener is set on the
                // adapter instance that exists at the moment of the call.
                setItemListener();

                // This offline notice appears on every offline load, even when the cached file
                // supplied entries.
                Snackbar.make(getActivity().findViewById(R.id.coordinatorLayout), R.string
                        .no_internet, Snackbar.LENGTH_LONG).show();

                // Outside MainActivity, the empty check is posted to run after the current
                // main-thread work, and its first lambda can finish the activity. In MainActivity
                // the check runs at once, and of the two lambdas one calls reloadList and the
                // other has an empty body.
                if (!(getActivity() instanceof MainActivity)) {
                    new Handler().post(() -> {
                        // getActivity() is checked again because the posted code runs later, when
                        // the fragment may already have left its activity.
                        if (adapter.getItemCount() == 0 && getActivity() != null) {
                            new com.github.a.b.a_2.a_3(getActivity())
                                    .a("Hinweis")
                                    .b("Hier sind keine Eintr\u00e4ge vorhanden.")
                                    .a(ContextCompat.getColor(getActivity(),
                                            R.color.colorAccent))
                                    .c(android.R.string.ok)
                                    .a(false)
                                    .a(materialDialog -> {
                                        // The same cleanup appears before every finish from a
                                        // CategorySelectedActivity. It leaves "shouldUpdate" set
                                        // and removes the category and its color. onResume() reloads the
                                        // list when it finds that flag. All copies must stay
                                        // identical.
                                        if (getActivity() instanceof CategorySelectedActivity) {
                                            prefs.edit().putBoolean("shouldUpdate", true).apply();
                                            prefs.edit().remove("color").apply();
                                            prefs.edit().remove("category").apply();
                                        }

                                        // Ends this screen. Because "shouldUpdate" is left set in
                                        // a CategorySelectedActivity, a ListAllFragment that
                                        // resumes afterwards with the same prefs reloads its list
                                        // in onResume.
                                        getActivity().finish();
                                    })
                                    .d("Neu Laden")
                                    .b(materialDialog -> reloadList()).b();
                        }
                    });
                } else {
                    // The count is read right after the filters above, without a post, so it
                    // reflects the filtered adapter.
                    if (adapter.getItemCount() == 0) {
                        if (getActivity() != null) {
                            // The lambda given with the "Neu Laden" label calls reloadList.
                            // Offline, that parses the same cached file again, so the count can
                            // stay at zero.
                            new com.github.a.b.a_2.a_3(getActivity())
                                    .a("Hinweis")
                                    .b("Sie sind offline und es sind keine Eintr\u00e4ge vorhanden.")
                                    .a(ContextCompat.getColor(getActivity(),
                                            R.color.colorAccent))
                                    .c("Neu Laden")
                                    .a(materialDialog -> reloadList())
                                    .e(android.R.string.ok)
                                    .b(materialDialog -> {
                                    }).b();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the darker variant of the given color on the {@link SwipeRefreshLayout}.
     */
    private void setSwipeColor(int color) {
        // define darker color
        int darkColor = R.color.colorPrimaryDark;

        // Compares the resolved colour int with each material colour and picks the matching darker
        // resource id. For example, a saved material_teal gives material_teald. When nothing
        // matches, colorPrimaryDark is kept. Each comparison resolves a colour through
        // getActivity(), so the fragment must be attached when this runs.
        if (color == ContextCompat.getColor(getActivity(), R.color.material_red)) {
            darkColor = R.color.material_redd;
        } else if (color == ContextCompat.getColor(getActivity(), R.color.material_pink)) {
            darkColor = R.color.material_pinkd;
        } else if (color == ContextCompat.getColor(getActivity(), R.color.material_purple)) {
            darkColor = R.color.material_purpled;
        } else if (color == ContextCompat.getColor(getActivity(), R.color.material_dpurple)) {
            darkColor = R.color.material_dpurpled;
        } else if (color == ContextCompat.getColor(getActivity(), R.color.material_indigo)) {
            darkColor = R.color.material_indigod;
        } else if (color == ContextCompat.getColor(getActivity(), R.color.material_blue)) {
            darkColor = R.color.material_blued;
        } else if (color == ContextCompat.getColor(getActivity(), R.color.material_lblue)) {
            darkColor = R.color.material_lblued;
        } else if (color == ContextCompat.getColor(getActivity(), R.color.material_cyan)) {
            darkColor = R.color.material_cyand;
        } else if (color == ContextCompat.getColor(getActivity(), R.color.material_teal)) {
            darkColor = R.color.material_teald;
        } else if (color == ContextCompat.getColor(getActivity(), R.color.material_green)) {
            darkColor = R.color.material_greend;
        } else if (color == ContextCompat.getColor(getActivity(), R.color.material_lgreen)) {
            darkColor = R.color.material_lgreend;
        } else if (color == ContextCompat.getColor(getActivity(), R.color.material_lime)) {
            darkColor = R.color.material_limed;
        } else if (color == ContextCompat.getColor(getActivity(), R.color.material_yellow)) {
            darkColor = R.color.material_yellowd;
        } else if (color == ContextCompat.getColor(getActivity(), R.color.material_amber)) {
            darkColor = R.color.material_amberd;
        } else if (color == ContextCompat.getColor(getActivity(), R.color.material_orange)) {
            darkColor = R.color.material_oranged;
        } else if (color == ContextCompat.getColor(getActivity(), R.color.material_dorange)) {
            darkColor = R.color.material_doranged;
        } else if (color == ContextCompat.getColor(getActivity(), R.color.material_brown)) {
            darkColor = R.color.material_brownd;
        } else if (color == ContextCompat.getColor(getActivity(), R.color.material_grey)) {
            darkColor = R.color.material_greyd;
        } else if (color == ContextCompat.getColor(getActivity(), R.color.material_bgrey)) {
            darkColor = R.color.material_bgreyd;
        }

        // This call takes resource ids, whereas onActivityCreated(Bundle) passes resolved colors to
        // setColorSchemeColors. darkColor must therefore stay an R.color id, not a color int.
        swipeLayout.setColorSchemeResources(darkColor);
    }

    /**
     * attachToRoot is false because the framework adds the returned view to container itself. The
     * views inside are found later in onActivityCreated through the activity, not through this
     * returned view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate layout
        return inflater.inflate(R.layout.fragment_listall, container, false);
    }

    /**
     * Handles only request code 1, the code used by requestStoragePermission. The result arrays
     * are turned into a map from permission to result and then checked for a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                Map<String, Integer> perms = new HashMap<>();

                // The map starts with the permission marked as granted. If the result arrays do
                // not list it, the denial check below finds granted and nothing is shown.
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                // An empty grantResults array skips the whole check.
                if (grantResults.length > 0) {
                    // Pairs each requested permission with its result by index.
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }

                    // The dialog appears only when the permission was denied and the shouldShowRequestPermissionRationale check
                    // also passes. Its OK button asks again, so the prompt can repeat for as long
                    // as both conditions hold.
                    if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == (PackageManager.PERMISSION_DENIED)) {
                        // When this returns false, no further code runs and the app goes on
                        // without the permission.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // The lambda calls requestStoragePermission, which asks again with
                            // code 1 and so brings the result back to this method.
                            new com.github.a.b.a_2.a_3(getActivity())
                                    .a("Achtung")
                                    .a(false)
                                    .b("Speicherzugriff ist f\u00fcr die Funktionsweise der App n\u00f6tig!")
                                    .c(android.R.string.ok)
                                    .a(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                                    .a(materialDialog -> requestStoragePermission())
                                    .b();
                        }
                    }
                }
            }
            // The break follows the case block's closing brace and ends case 1. Any other request
            // code matches no case and does nothing.
            break;
        }
    }

    /**
     * setHasOptionsMenu(true) makes the framework call onCreateOptionsMenu and
     * onOptionsItemSelected on this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // tell the Fragment that it has options menu
        setHasOptionsMenu(true);
        // Called after setHasOptionsMenu, so the flag is already set when the base class finishes
        // creating the fragment.
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads type from prefs rather than the field, so the inflated menu follows the value onResume
     * last wrote to that key.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // 'link' menu
        if (prefs.getString("type", "").contentEquals("devices")) {
            // Devices get the extended menu and experiments the plain one. Any other type inflates
            // nothing, and then findItem below finds a search item only if one is already in the
            // menu.
            inflater.inflate(R.menu.menu_categories_extended, menu);
        } else if (prefs.getString("type", "").contentEquals("experiments")) {
            inflater.inflate(R.menu.menu_categories, menu);
        }

        // Get the search menu.
        MenuItem searchItem = menu.findItem(R.id.action_search);

        //SearchManager initialization
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        // get the SearchView and set the searchable configuration
        if (searchItem != null) {
            // When the menu has no search item, searchView keeps its earlier value, which may
            // belong to a menu that has since been cleared.
            searchView = (SearchView) searchItem.getActionView();
        }

        // Nothing below runs without a search view, so queryListener can stay null, and the
        // action_search case would then attach null.
        if (searchView != null) {
            // Links the search view to the searchable configuration of the host activity's
            // component.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

            // Kept in a field so that action_search can attach it again after the toolbar listener
            // in onActivityCreated(Bundle) has put its own listener in place.
            queryListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // After the search call, each filter that is on is applied again, in the fixed
                    // order category, scan ids, favourites. Keeping this order the same in every
                    // copy of this logic keeps results the same no matter which listener handles
                    // the query.
                    if (adapter != null) {
                        if (type.contentEquals("devices")) {
                            if (prefs.getString("searchBy", "").contentEquals("Bezeichnung")) {
                                adapter.searchByName(query, searchView);

                                if (!category.isEmpty()) {
                                    adapter.filterByCategory(category);
                                }

                                if (!lastScan.isEmpty()) {
                                    adapter.filterByIds(lastScan);
                                }

                                if (favouritesOnly) {
                                    adapter.filterFavourites();
                                }
                            } else if (prefs.getString("searchBy", "").contentEquals("Spezifische Kennung")) {
                                // Search by number happens only when type is "devices" and the
                                // saved choice is exactly "Spezifische Kennung".
                                adapter.searchByNumber(query, searchView);

                                if (!category.isEmpty()) {
                                    adapter.filterByCategory(category);
                                }

                                if (!lastScan.isEmpty()) {
                                    adapter.filterByIds(lastScan);
                                }

                                if (favouritesOnly) {
                                    adapter.filterFavourites();
                                }
                            } else {
                                adapter.searchByName(query, searchView);

                                if (!category.isEmpty()) {
                                    adapter.filterByCategory(category);
                                }

                                if (!lastScan.isEmpty()) {
                                    adapter.filterByIds(lastScan);
                                }

                                if (favouritesOnly) {
                                    adapter.filterFavourites();
                                }
                            }
                        } else if (type.contentEquals("experiments")) {
                            adapter.searchByName(query, searchView);

                            if (!category.isEmpty()) {
                                adapter.filterByCategory(category);
                            }

                            if (!lastScan.isEmpty()) {
                                adapter.filterByIds(lastScan);
                            }

                            if (favouritesOnly) {
                                adapter.filterFavourites();
                            }
                        }
                    }

                    // True tells the SearchView that the submit was handled, so it does not start
                    // its own search action.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // Runs the same steps on each text change, so the list updates while the user
                    // types. Clearing the box sends an empty query along the same path.
                    if (adapter != null) {
                        if (type.contentEquals("devices")) {
                            if (prefs.getString("searchBy", "").contentEquals("Bezeichnung")) {
                                adapter.searchByName(query, searchView);

                                if (!category.isEmpty()) {
                                    adapter.filterByCategory(category);
                                }

                                if (!lastScan.isEmpty()) {
                                    adapter.filterByIds(lastScan);
                                }

                                if (favouritesOnly) {
                                    adapter.filterFavourites();
                                }
                            } else if (prefs.getString("searchBy", "").contentEquals("Spezifische Kennung")) {
                                adapter.searchByNumber(query, searchView);

                                if (!category.isEmpty()) {
                                    adapter.filterByCategory(category);
                                }

                                if (!lastScan.isEmpty()) {
                                    adapter.filterByIds(lastScan);
                                }

                                if (favouritesOnly) {
                                    adapter.filterFavourites();
                                }
                            } else {
                                adapter.searchByName(query, searchView);

                                if (!category.isEmpty()) {
                                    adapter.filterByCategory(category);
                                }

                                if (!lastScan.isEmpty()) {
                                    adapter.filterByIds(lastScan);
                                }

                                if (favouritesOnly) {
                                    adapter.filterFavourites();
                                }
                            }
                        } else if (type.contentEquals("experiments")) {
                            adapter.searchByName(query, searchView);

                            if (!category.isEmpty()) {
                                adapter.filterByCategory(category);
                            }

                            if (!lastScan.isEmpty()) {
                                adapter.filterByIds(lastScan);
                            }

                            if (favouritesOnly) {
                                adapter.filterFavourites();
                            }
                        }
                    }

                    // True marks the text change as handled.
                    return true;
                }
            };
            // Attached once here. The action_search menu case attaches this same object again
            // instead of building a new one.
            searchView.setOnQueryTextListener(queryListener);
        }

        // Called after this fragment's own inflation, so the base class sees the finished menu.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            // Puts the loaded adapter back on the RecyclerView, which reloadList leaves without an
            // adapter while a download runs, and attaches queryListener again.
            case R.id.action_search:
                if (adapter != null) {
                    recyclerView.setAdapter(adapter);

                    // searchView must be non-null here. It is set in onCreateOptionsMenu when the
                    // menu has a search item.
                    searchView.setOnQueryTextListener(queryListener);
                } else {
                    // adapter is null -> show message
                    Snackbar.make(getActivity().findViewById(R.id.coordinatorLayout), "Die " +
                            "Liste ist noch nicht vollst\u00e4ndig heruntergeladen.", Snackbar
                            .LENGTH_LONG).show();
                }

                // Returns true, so the press counts as handled and the framework does not pass it
                // on.
                return true;
            case R.id.action_search_by:
                // A new dialog is built on each press. Its radio buttons replace the ones held in
                // nameRadio and numberRadio.
                final Dialog searchByDialog = new Dialog(getActivity());
                searchByDialog.setContentView(R.layout.search_by_dialog);
                searchByDialog.setCancelable(true);
                // Cancelling, by the back key or a touch outside, closes the dialog without
                // saving. searchBy may then hold an unsaved choice, which the next opening
                // overwrites from prefs.
                searchByDialog.setOnCancelListener(DialogInterface::dismiss);

                // Both buttons come from the dialog's own layout, so they exist only after
                // setContentView above.
                nameRadio = searchByDialog.findViewById(R.id.nameRadioButton);
                numberRadio = searchByDialog.findViewById(R.id.numberRadioButton);

                // bind dialog's button
                Button button_ok = searchByDialog.findViewById(R.id.button);

                // The fragment itself is the listener. onCheckedChanged updates searchBy, which is
                // only written to prefs when OK is pressed.
                nameRadio.setOnCheckedChangeListener(this);
                numberRadio.setOnCheckedChangeListener(this);

                // select the saved option without triggering the listener
                if (prefs.getString("searchBy", "").contentEquals("Bezeichnung")) {
                    nameRadio.setOnCheckedChangeListener(null);

                    nameRadio.setChecked(true);

                    nameRadio.setOnCheckedChangeListener(this);
                } else if (prefs.getString("searchBy", "").contentEquals("Spezifische Kennung")) {
                    numberRadio.setOnCheckedChangeListener(null);

                    // Example: with "Spezifische Kennung" saved, numberRadio is checked while its
                    // listener is detached, so searchBy is not touched until it is read from prefs
                    // right after.
                    numberRadio.setChecked(true);

                    numberRadio.setOnCheckedChangeListener(this);
                } else { // default
                    nameRadio.setOnCheckedChangeListener(null);

                    nameRadio.setChecked(true);

                    nameRadio.setOnCheckedChangeListener(this);
                }

                // default value
                searchBy = prefs.getString("searchBy", "");

                // confirm button click listener
                button_ok.setOnClickListener(v -> {
                    // save selected option
                    prefs.edit().putString("searchBy", searchBy).apply();

                    // clear the favourites filter
                    clearFavouriteFilter();

                    // reload list
                    reloadList();

                    // OK saves searchBy, clears the favourites filter and reloads before the
                    // dialog closes. If no radio was touched and nothing was saved before, the
                    // saved value is the empty string, which the search listeners treat as a name
                    // search.
                    searchByDialog.dismiss();
                });
                searchByDialog.show();

                // Unlike action_search and home, this case and the favourite case return the base
                // class result instead of true.
                return super.onOptionsItemSelected(item);
            case R.id.action_only_favourite:
                // Same toggle as in the toolbar listener's action_only_favourite case.
                toggleFavourites();

                return super.onOptionsItemSelected(item);
            // An open search is closed first, and only a second press leaves the screen.
            case android.R.id.home:
                // searchView must be non-null here. When searchView.isIconified() is false, searchView.onActionViewCollapsed()
                // is called and the list is reloaded instead of leaving the screen.
                if (!searchView.isIconified()) {
                    // Collapsing returns the search box to its icon. The reload then builds a new
                    // adapter, so the old query no longer narrows the list.
                    searchView.onActionViewCollapsed();

                    reloadList();
                } else {
                    // Only a CategorySelectedActivity changes these keys. From any other activity,
                    // home just finishes.
                    if (getActivity() instanceof CategorySelectedActivity) {
                        prefs.edit().putBoolean("shouldUpdate", true).apply();
                        prefs.edit().remove("color").apply();
                        prefs.edit().remove("category").apply();
                    }
                    getActivity().finish();
                }

                // Returns true in both branches, so the framework does not handle home itself.
                return true;
            // Any other item goes to the base class.
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs once the activity's views exist, so toolbar, list and refresh layout are found through
     * getActivity(). It then reads type, category and the scan ids from prefs and starts the first
     * load, and the other methods rely on these fields being set here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // connect UI elements
        toolbar = getActivity().findViewById(R.id.toolbar);

        ((AppCompatActivity) getActivity()).getSupportActionBar();

        // The RecyclerView and the refresh layout are looked up in the activity's view tree, so
        // those ids must be unique in the activity.
        recyclerView = getActivity().findViewById(R.id.recycler_view_listall);

        swipeLayout = getActivity().findViewById(R.id.swiperefresh_listall);

        // Four darker colours make up the default spinner scheme. When a category is set,
        // applySavedColor below replaces them with one colour.
        int[] swipeColors = new int[4];
        swipeColors[0] = ContextCompat.getColor(getActivity(), R.color.material_blued);
        swipeColors[1] = ContextCompat.getColor(getActivity(), R.color.material_redd);
        swipeColors[2] = ContextCompat.getColor(getActivity(), R.color.material_yellowd);
        swipeColors[3] = ContextCompat.getColor(getActivity(), R.color.material_greend);
        // setColorSchemeColors takes resolved colour ints, which is why each entry goes through
        // ContextCompat.getColor first.
        swipeLayout.setColorSchemeColors(swipeColors);

        // Opened before any of the reads below, and onResume checks this field to tell whether
        // this method has run.
        prefs = getActivity().getSharedPreferences("Physiksammlung", Context.MODE_PRIVATE);

        type = prefs.getString("type", "");

        category = prefs.getString("category", "");

        // The scan filter comes from "lastScanNow". The scan dialog in DownloadTask removes both
        // "lastScan" and "lastScanNow".
        lastScan = prefs.getString("lastScanNow", "");

        // applySavedColor needs prefs and swipeLayout, and both are set above.
        if (!category.isEmpty()) {
            applySavedColor();
        }

        // The favourite menu item may be missing, for example after setMenuVisibility(false) has cleared the
        // toolbar menu. clearFavouriteFilter would fail without it, so the check comes first.
        // Every pull to refresh drops the favourites filter before reloading.
        swipeLayout.setOnRefreshListener(() -> {
            // bei jedem reload wird der Filter wieder zurückgesetzt
            if (toolbar.getMenu().findItem(R.id.action_only_favourite) != null) {
                clearFavouriteFilter();
            }

            // Each pull reloads the list. When offline, this parses the cached file again instead
            // of downloading.
            reloadList();
        });

        // request permission
        requestStoragePermission();

        // load list
        reloadList();

        // These toolbar cases mirror onOptionsItemSelected(MenuItem) and must stay in step with it. The only
        // difference is the return value: only home returns true.
        toolbar.setOnMenuItemClickListener(item -> {
                    // Items without a case here, and the three cases that break, all end at the
                    // return false below.
                    switch (item.getItemId()) {
                        // Unlike queryListener, the listener built here returns false from both
                        // methods, and its onQueryTextChange also sets the adapter on the
                        // RecyclerView again. A new listener is created on each press.
                        case R.id.action_search:
                            // Associate searchable configuration with the SearchView
                            MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);

                            //SearchManager initialization
                            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

                            // get the SearchView and set the searchable configuration
                            if (searchItem != null) {
                                searchView = (SearchView) searchItem.getActionView();
                            }

                            if (searchView != null) {
                                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity()
                                        .getComponentName()));

                                // The listener is set only once the list has loaded. Otherwise the
                                // snackbar reports an unfinished download and any earlier listener
                                // stays in place.
                                if (adapter != null) {
                                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                        @Override
                                        public boolean onQueryTextSubmit(String query) {
                                            if (adapter != null) {
                                                if (type.contentEquals("devices")) {
                                                    if (prefs.getString("searchBy", "").contentEquals("Bezeichnung")) {
                                                        adapter.searchByName(query, searchView);

                                                        if (!category.isEmpty()) {
                                                            adapter.filterByCategory(category);
                                                        }

                                                        if (!lastScan.isEmpty()) {
                                                            adapter.filterByIds(lastScan);
                                                        }

                                                        if (favouritesOnly) {
                                                            adapter.filterFavourites();
                                                        }
                                                    } else if (prefs.getString("searchBy", "").contentEquals("Spezifische Kennung")) {
                                                        adapter.searchByNumber(query, searchView);

                                                        if (!category.isEmpty()) {
                                                            adapter.filterByCategory(category);
                                                        }

                                                        if (!lastScan.isEmpty()) {
                                                            adapter.filterByIds(lastScan);
                                                        }

                                                        if (favouritesOnly) {
                                                            adapter.filterFavourites();
                                                        }
                                                    } else {
                                                        adapter.searchByName(query, searchView);

                                                        if (!category.isEmpty()) {
                                                            adapter.filterByCategory(category);
                                                        }

                                                        if (!lastScan.isEmpty()) {
                                                            adapter.filterByIds(lastScan);
                                                        }

                                                        if (favouritesOnly) {
                                                            adapter.filterFavourites();
                                                        }
                                                    }
                                                } else if (type.contentEquals("experiments")) {
                                                    adapter.searchByName(query, searchView);

                                                    if (!category.isEmpty()) {
                                                        adapter.filterByCategory(category);
                                                    }

                                                    if (!lastScan.isEmpty()) {
                                                        adapter.filterByIds(lastScan);
                                                    }

                                                    if (favouritesOnly) {
                                                        adapter.filterFavourites();
                                                    }
                                                }
                                            }

                                            // Returning false leaves the submit to the
                                            // SearchView's default handling, which can start a
                                            // search intent because searchable info was set above.
                                            return false;
                                        }

                                        @Override
                                        public boolean onQueryTextChange(String query) {
                                            if (adapter != null) {
                                                if (type.contentEquals("devices")) {
                                                    if (prefs.getString("searchBy", "").contentEquals("Bezeichnung")) {
                                                        adapter.searchByName(query, searchView);

                                                        if (!category.isEmpty()) {
                                                            adapter.filterByCategory(category);
                                                        }

                                                        if (!lastScan.isEmpty()) {
                                                            adapter.filterByIds(lastScan);
                                                        }

                                                        if (favouritesOnly) {
                                                            adapter.filterFavourites();
                                                        }
                                                    } else if (prefs.getString("searchBy", "").contentEquals("Spezifische Kennung")) {
                                                        adapter.searchByNumber(query, searchView);

                                                        if (!category.isEmpty()) {
                                                            adapter.filterByCategory(category);
                                                        }

                                                        if (!lastScan.isEmpty()) {
                                                            adapter.filterByIds(lastScan);
                                                        }

                                                        if (favouritesOnly) {
                                                            adapter.filterFavourites();
                                                        }
                                                    } else {
                                                        adapter.searchByName(query, searchView);

                                                        if (!category.isEmpty()) {
                                                            adapter.filterByCategory(category);
                                                        }

                                                        if (!lastScan.isEmpty()) {
                                                            adapter.filterByIds(lastScan);
                                                        }

                                                        if (favouritesOnly) {
                                                            adapter.filterFavourites();
                                                        }
                                                    }
                                                } else if (type.contentEquals("experiments")) {
                                                    adapter.searchByName(query, searchView);

                                                    if (!category.isEmpty()) {
                                                        adapter.filterByCategory(category);
                                                    }

                                                    if (!lastScan.isEmpty()) {
                                                        adapter.filterByIds(lastScan);
                                                    }

                                                    if (favouritesOnly) {
                                                        adapter.filterFavourites();
                                                    }
                                                }

                                                // Sets the adapter on the RecyclerView after each
                                                // text change, so the list is visible again after a
                                                // download cleared it.
                                                recyclerView.setAdapter(adapter);
                                            }

                                            // False here lets the SearchView apply its default
                                            // handling, such as showing suggestions.
                                            return false;
                                        }
                                    });
                                } else {
                                    // Shown when action_search is pressed before any adapter
                                    // exists, as during the first download.
                                    Snackbar.make(getActivity().findViewById(R.id.coordinatorLayout), "Die " +
                                            "Liste ist noch nicht vollst\u00e4ndig heruntergeladen.", Snackbar.LENGTH_LONG).show();
                                }
                            }

                            break;
                        case R.id.action_search_by:
                            final Dialog searchByDialog = new Dialog(getActivity());
                            searchByDialog.setContentView(R.layout.search_by_dialog);
                            searchByDialog.setCancelable(true);
                            searchByDialog.setOnCancelListener(DialogInterface::dismiss);

                            nameRadio = searchByDialog.findViewById(R.id.nameRadioButton);
                            numberRadio = searchByDialog.findViewById(R.id.numberRadioButton);

                            // bind dialog's button
                            Button button_ok = searchByDialog.findViewById(R.id.button);
                            // Same dialog setup as in onOptionsItemSelected(MenuItem). Any change to the saved strings
                            // must be made in both places and in onCheckedChanged.
                            nameRadio.setOnCheckedChangeListener(this);
                            numberRadio.setOnCheckedChangeListener(this);

                            // select the saved option without triggering the listener
                            if (prefs.getString("searchBy", "").contentEquals("Bezeichnung")) {
                                nameRadio.setOnCheckedChangeListener(null);

                                nameRadio.setChecked(true);

                                nameRadio.setOnCheckedChangeListener(this);
                            } else if (prefs.getString("searchBy", "").contentEquals("Spezifische Kennung")) {
                                numberRadio.setOnCheckedChangeListener(null);

                                numberRadio.setChecked(true);

                                numberRadio.setOnCheckedChangeListener(this);
                            } else { // default
                                nameRadio.setOnCheckedChangeListener(null);

                                nameRadio.setChecked(true);

                                nameRadio.setOnCheckedChangeListener(this);
                            }

                            // default value
                            searchBy = prefs.getString("searchBy", "");

                            // confirm button click listener
                            button_ok.setOnClickListener(v -> {
                                // save selected option
                                prefs.edit().putString("searchBy", searchBy).apply();

                                // clear the favourites filter
                                clearFavouriteFilter();

                                // reload list
                                reloadList();

                                searchByDialog.dismiss();
                            });
                            searchByDialog.show();

                            // Reaches the return false below, so the click is reported as not
                            // handled.
                            break;
                        case R.id.action_only_favourite:
                            // Same toggle as the menu callback in onOptionsItemSelected.
                            toggleFavourites();

                            break;
                        case android.R.id.home:
                            // Same home behaviour as in onOptionsItemSelected. searchView must
                            // have been set before this point.
                            if (!searchView.isIconified()) {
                                searchView.onActionViewCollapsed();

                                reloadList();
                            } else {
                                if (getActivity() instanceof CategorySelectedActivity) {
                                    prefs.edit().putBoolean("shouldUpdate", true).apply();
                                    prefs.edit().remove("color").apply();
                                    prefs.edit().remove("category").apply();
                                }
                                getActivity().finish();
                            }

                            // home is the only case here that returns true.
                            return true;
                    }

                    // Reached by every case that breaks and by any item without a case.
                    return false;
                }
        );
    }

    /**
     * With true, two runnables are posted in order: the first fills the toolbar menu and the
     * second can show the list hints. With false, the toolbar menu is cleared.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // call parent method
        super.setMenuVisibility(menuVisible);

        // when the menu becomes visible, set the overview menu
        if (menuVisible) {
            // The runnable reads type, toolbar and prefs, which onActivityCreated sets, and it
            // runs after the main-thread work that is already queued.
            new Handler().post(() -> {
                if (type.contentEquals("devices")) {
                    // Inflating adds items to whatever the toolbar holds at that point. The clear
                    // in the hidden branch removes them again.
                    toolbar.inflateMenu(R.menu.menu_overview_extended);
                } else if (type.contentEquals("experiments")) {
                    toolbar.inflateMenu(R.menu.menu_overview);
                }

                // set right icon state
                if (favouritesOnly) {
                    // The new menu starts with the default icon, so applyFavouriteFilter tints it
                    // amber again and also calls filterFavourites on the adapter once more.
                    applyFavouriteFilter();
                }

                // save current subfragment index
                prefs.edit().putInt("subIndex", 1).apply();
            });

            // Posted after the menu runnable on the same main thread, so it runs second and finds
            // the menu items that runnable inflated.
            new Handler().post(() -> {
                // Every step below depends on "hintsListShown" being unset and on a first row
                // being laid out.
                if (toolbar.getMenu() != null) {
                    // Hints are shown once per installation of the prefs file. They wait until
                    // recyclerView.findViewHolderForAdapterPosition(0) is non-null, so an empty or not yet laid out list
                    // postpones them to a later call.
                    if (!prefs.getBoolean("hintsListShown", false)) {
                        // findViewHolderForAdapterPosition returns null while position 0 has no
                        // laid-out row, so the hints wait until a later visible call.
                        if (recyclerView.findViewHolderForAdapterPosition(0) != null) {
                            // Hints are collected in order: the favourite and share buttons of the
                            // first row, then each toolbar action that has a view, then the
                            // overflow button if one exists. Each one gets the same chain of
                            // settings.
                            List<com.b.a.c> hints = new ArrayList<>();
                            hints.add(com.b.a.c.a((View) recyclerView.findViewHolderForAdapterPosition(0).itemView
                                    .findViewById(R.id.favouriteButton),
                                    "Favoriten hinzuf\u00fcgen/l\u00f6schen",
                                    "Wenn Sie hier klicken, wird der Eintrag als Favorit gespeichert bzw. " +
                                            "wieder gel\u00f6scht.")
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
                                    .h(60));

                            hints.add(com.b.a.c.a((View) recyclerView.findViewHolderForAdapterPosition(0).itemView
                                    .findViewById(R.id.shareButton),
                                    "Teilen",
                                    "Wenn " +
                                            "Sie hier klicken, k\u00f6nnen Sie den Eintrag mit " +
                                            "anderen teilen.")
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
                                    .h(60));

                            // findViewById on the toolbar returns null for an action that sits in
                            // the overflow instead of showing as an icon, so that hint is left
                            // out.
                            if (toolbar.findViewById(R.id.action_search) != null) {
                                hints.add(com.b.a.c.a((Toolbar) getActivity().findViewById(R.id.toolbar),
                                        R.id.action_search, "Suchen",
                                        "Klicken Sie hier, um zu suchen.")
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
                                        .h(60));
                            }

                            if (toolbar.findViewById(R.id.action_search_by) != null) {
                                hints.add(com.b.a.c.a((Toolbar) getActivity().findViewById(R.id.toolbar),
                                        R.id.action_search_by, "Bezeichnung oder spezifische " +
                                                "Kennung", "Klicken Sie hier, um entweder nach " +
                                                "der Bezeichnung oder der spezifischen Kennung " +
                                                "suchen zu lassen.")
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
                                        .h(60));
                            }

                            if (toolbar.findViewById(R.id.action_only_favourite) != null) {
                                hints.add(com.b.a.c.a((Toolbar) getActivity().findViewById(R.id.toolbar),
                                        R.id.action_only_favourite, "Favoriten",
                                        "Klicken Sie hier, um nur " +
                                                "Ihre Favoriten anzeigen zu lassen.")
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
                                        .h(60));
                            }

                            // The overflow hint points at the whole toolbar and is added only when
                            // MediaUtils finds an overflow button.
                            if (MediaUtils.findOverflowButton(getActivity()) != null) {
                                hints.add(com.b.a.c.a((Toolbar) getActivity()
                                        .findViewById(R.id.toolbar), "Menu", "Klicken Sie auf das " +
                                        "Menu, um die Eintr\u00e4ge zu " +
                                        "filtern oder nur Ihre Favoriten anzeigen zu lassen.")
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
                                        .h(60));
                            }

                            // The collected list is passed in the order it was built.
                            new com.b.a.d(getActivity())
                                    .a(hints).a();

                            // Written right after the call above, so this block does not run again
                            // while the key stays in this prefs file.
                            prefs.edit().putBoolean("hintsListShown", true).apply();
                        }
                    }
                }
            });
        } else {
            // clear the toolbar menu when hidden
            if (toolbar != null) {
                // Clearing removes every item, including items other code added. The posted
                // runnable inflates this fragment's menu again when the menu turns visible.
                toolbar.getMenu().clear();
            }
        }
    }

    /**
     * Both radio buttons report here. Only the button that becomes checked changes searchBy, since
     * the one being unchecked arrives with isChecked false. Example: tapping numberRadio sets
     * searchBy to "Spezifische Kennung".
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The saved strings must match the ones the listeners compare against, since "Bezeichnung"
        // and "Spezifische Kennung" are checked with contentEquals.
        if (isChecked) {
            if (buttonView.getId() == R.id.nameRadioButton) {
                searchBy = "Bezeichnung";
            }
            if (buttonView.getId() == R.id.numberRadioButton) {
                searchBy = "Spezifische Kennung";
            }
        }
    }

    /**
     * Runs each time the fragment returns to the front. It writes its type to the shared key and
     * reloads when another screen has set "shouldUpdate".
     */
    @Override
    public void onResume() {
        // prefs is null until onActivityCreated(Bundle) has run, so nothing is done before that.
        if (prefs != null) {
            // onCreateOptionsMenu reads this key rather than the field, so after this write it
            // inflates the menu for this fragment's type.
            prefs.edit().putString("type", type).apply();

            // Both load paths set a layout manager before they check this flag, so the key is
            // removed at the end of the reload.
            if (prefs.getBoolean("shouldUpdate", false)) {
                reloadList();
            }
        }

        // Called after this fragment's own work, which stays correct because that work depends
        // only on its own fields.
        super.onResume();
    }

    /**
     * Downloads the list file for type on a worker thread, then parses it and rebuilds the list on
     * the main thread. As an inner class it reads and writes the fragment's fields directly,
     * including items, adapter and scrollPosition.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Void> {
        // Whether the list arrived whole.
        private boolean downloaded;

        /**
         * Runs on a worker thread and touches no views. Only the downloaded flag is passed on to
         * onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (getActivity() != null) {
                    // The path uses type twice: "devices" gives a path ending in
                    // devices/devices.xml.
                    String url = "https://collection-server.example/" + type + "/" + type + ".xml";

                    // MODE_PRIVATE replaces any file of the same name in the files directory, the
                    // same file that reloadList deleted and that the parse in onPostExecute reads.
                    FileOutputStream listOutput = getActivity().openFileOutput(type + ".xml", Context.MODE_PRIVATE);

                    // Exceptions are caught and only printed, so onPostExecute runs even after a
                    // failed download. reloadList has already deleted the old copy before starting
                    // this task, so onPostExecute drops what arrived and says so.
                    downloaded = UrlDownloader.downloadToStream(url, listOutput);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The Void result is null. onPostExecute uses only the downloaded field.
            return null;
        }

        /**
         * Runs on the main thread before doInBackground, so the spinner shows for the whole
         * download.
         */
        @Override
        protected void onPreExecute() {
            // start Refresh "animation"
            swipeLayout.setRefreshing(true);
        }

        /**
         * Runs on the main thread with the same steps as the offline branch of reloadList, except
         * that a failed download deletes the file first.
         */
        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have left its activity while the download ran.
            if (getActivity() == null) return;
            // downloaded is false both after an exception and when the fragment was detached
            // during doInBackground. In either case the file is deleted and the parse below runs
            // anyway.
            if (!downloaded) {
                // deleteFile returns false without throwing when the file does not exist.
                getActivity().deleteFile(type + ".xml");
                Snackbar.make(getActivity().findViewById(R.id.coordinatorLayout), R.string.no_internet, Snackbar.LENGTH_LONG).show();
            }

            // populate RecyclerView
            items = ItemXmlParser.parseItems(getActivity(), type.substring(0, type.length() - 1),
                    type + ".xml", true, true);

            // A new adapter starts without any filter. The steps below apply the query, the scan
            // ids and the category again.
            adapter = new ExperimentAdapter(items, getActivity(), type);

            // Same RecyclerView setup as in the offline branch of reloadList.
            recyclerView.setLayoutManager(new PreLoadingLinearLayoutManager(getActivity()));
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setAdapter(adapter);

            // "cancel" Refresh "animation"
            swipeLayout.setRefreshing(false);

            // clean list
            if (type.contentEquals("devices")) {
                // Resets the search with an empty query. For devices with no searchBy saved,
                // neither search method is called.
                if (prefs.getString("searchBy", "").contentEquals("Bezeichnung")) {
                    adapter.searchByName("", searchView);
                } else if (prefs.getString("searchBy", "").contentEquals("Spezifische " +
                        "Kennung")) {
                    adapter.searchByNumber("", searchView);
                }
            } else if (type.contentEquals("experiments")) {
                adapter.searchByName("", searchView);
            }

            // Same restore step as in reloadList: scroll position, favourites and the open query
            // come back only when "shouldUpdate" is set.
            if (recyclerView.getLayoutManager() != null && prefs.getBoolean("shouldUpdate",
                    false)) {
                recyclerView.getLayoutManager().scrollToPosition(scrollPosition);

                // isMenuVisible() must be true, because applyFavouriteFilter reads items from the
                // toolbar menu.
                if (favouritesOnly && isMenuVisible()) {
                    applyFavouriteFilter();
                }

                // The object below is never attached. Its onQueryTextSubmit is called once with
                // the text left in the search box, so that query and all filters run against the
                // new adapter.
                if (searchView != null && !searchView.isIconified()) {
                    // re-apply the current query to the new list
                    new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // Same branches as the other copies: search by number only for devices
                            // with "Spezifische Kennung", otherwise by name, then category, scan
                            // ids and favourites.
                            if (adapter != null) {
                                if (type.contentEquals("devices")) {
                                    if (prefs.getString("searchBy", "").contentEquals
                                            ("Bezeichnung")) {
                                        adapter.searchByName(query, searchView);

                                        if (!category.isEmpty()) {
                                            adapter.filterByCategory(category);
                                        }

                                        if (!lastScan.isEmpty()) {
                                            adapter.filterByIds(lastScan);
                                        }

                                        if (favouritesOnly) {
                                            adapter.filterFavourites();
                                        }
                                    } else if (prefs.getString("searchBy", "").contentEquals
                                            ("Spezifische Kennung")) {
                                        adapter.searchByNumber(query, searchView);

                                        if (!category.isEmpty()) {
                                            adapter.filterByCategory(category);
                                        }

                                        if (!lastScan.isEmpty()) {
                                            adapter.filterByIds(lastScan);
                                        }

                                        if (favouritesOnly) {
                                            adapter.filterFavourites();
                                        }
                                    } else {
                                        adapter.searchByName(query, searchView);

                                        if (!category.isEmpty()) {
                                            adapter.filterByCategory(category);
                                        }

                                        if (!lastScan.isEmpty()) {
                                            adapter.filterByIds(lastScan);
                                        }

                                        if (favouritesOnly) {
                                            adapter.filterFavourites();
                                        }
                                    }
                                } else if (type.contentEquals("experiments")) {
                                    adapter.searchByName(query, searchView);

                                    if (!category.isEmpty()) {
                                        adapter.filterByCategory(category);
                                    }

                                    if (!lastScan.isEmpty()) {
                                        adapter.filterByIds(lastScan);
                                    }

                                    if (favouritesOnly) {
                                        adapter.filterFavourites();
                                    }
                                }
                            }

                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String query) {
                            if (adapter != null) {
                                if (type.contentEquals("devices")) {
                                    if (prefs.getString("searchBy", "").contentEquals
                                            ("Bezeichnung")) {
                                        adapter.searchByName(query, searchView);

                                        if (!category.isEmpty()) {
                                            adapter.filterByCategory(category);
                                        }

                                        if (!lastScan.isEmpty()) {
                                            adapter.filterByIds(lastScan);
                                        }

                                        if (favouritesOnly) {
                                            adapter.filterFavourites();
                                        }
                                    } else if (prefs.getString("searchBy", "").contentEquals
                                            ("Spezifische Kennung")) {
                                        adapter.searchByNumber(query, searchView);

                                        if (!category.isEmpty()) {
                                            adapter.filterByCategory(category);
                                        }

                                        if (!lastScan.isEmpty()) {
                                            adapter.filterByIds(lastScan);
                                        }

                                        if (favouritesOnly) {
                                            adapter.filterFavourites();
                                        }
                                    } else {
                                        adapter.searchByName(query, searchView);

                                        if (!category.isEmpty()) {
                                            adapter.filterByCategory(category);
                                        }

                                        if (!lastScan.isEmpty()) {
                                            adapter.filterByIds(lastScan);
                                        }

                                        if (favouritesOnly) {
                                            adapter.filterFavourites();
                                        }
                                    }
                                } else if (type.contentEquals("experiments")) {
                                    adapter.searchByName(query, searchView);

                                    if (!category.isEmpty()) {
                                        adapter.filterByCategory(category);
                                    }

                                    if (!lastScan.isEmpty()) {
                                        adapter.filterByIds(lastScan);
                                    }

                                    if (favouritesOnly) {
                                        adapter.filterFavourites();
                                    }
                                }
                            }

                            return true;
                        }
                    }.onQueryTextSubmit(searchView.getQuery().toString());
                }

                // Removed so that the next onResume does not reload again.
                prefs.edit().remove("shouldUpdate").apply();
            }

            // apply category filter if needed
            if (!category.isEmpty()) {
                // Here the category comes before the scan ids, unlike the offline branch of
                // reloadList.
                adapter.filterByCategory(category);
            }

            // A non-empty "lastScanNow" from onActivityCreated narrows the list to the scanned
            // ids.
            if (!lastScan.isEmpty()) {
                adapter.filterByIds(lastScan);

                // Posted so the check runs after the filters above have been applied. When the
                // scan filter leaves adapter.getItemCount() at 0, the scan is reported as matching no entry.
                // That is a different case from a category with no entries, which is checked
                // below.
                new Handler().post(() -> {
                    // Reads the count after all filters, including the category above, so a
                    // scanned entry outside the current category also counts as no match.
                    if (adapter.getItemCount() == 0) {
                        // getContext() is checked, but the dialog is built with getActivity(), as elsewhere in this
                        // method.
                        if (getContext() != null) {
                            // The lambda clears both scan keys and the intent data, then recreates
                            // the activity.
                            new com.github.a.b.a_2.a_3(getActivity())
                                    .a("Hinweis")
                                    .b("Dies ist kein g\u00fcltiger Eintrag.")
                                    .a(ContextCompat.getColor(getActivity(),
                                            R.color.colorAccent))
                                    .c(android.R.string.ok)
                                    .a(false)
                                    .a(materialDialog -> {
                                        // Both scan keys are removed before getActivity().recreate(), so the
                                        // rebuilt screen reads an empty "lastScanNow" and does not
                                        // run the same scan filter again. Without this, the
                                        // recreated screen would filter by the same scan, find
                                        // nothing and show this dialog again. The link that set
                                        // them leaves the intent too, or it would set them again.
                                        prefs.edit().remove("lastScan").apply();
                                        prefs.edit().remove("lastScanNow").apply();
                                        getActivity().getIntent().setData(null);
                                        getActivity().recreate();
                                    }).b();
                        }
                    }
                });
            }

            // The same empty-list dialog as in the offline branch of reloadList. It can show after
            // the scan dialog above when both find adapter.getItemCount() at 0.
            if (!(getActivity() instanceof MainActivity)) {
                // Applies outside MainActivity only, and it is posted after the scan check, so it
                // runs second when both find the list empty.
                new Handler().post(() -> {
                    if (adapter.getItemCount() == 0) {
                        if (getActivity() != null) {
                            // Of the two lambdas, one finishes the activity after the
                            // CategorySelectedActivity key changes, and the one given with "Neu
                            // Laden" calls reloadList, which starts a new download when online.
                            new com.github.a.b.a_2.a_3(getActivity())
                                    .a("Hinweis")
                                    .b("Hier sind keine Eintr\u00e4ge vorhanden.")
                                    .a(ContextCompat.getColor(getActivity(),
                                            R.color.colorAccent))
                                    .c(android.R.string.ok)
                                    .a(false)
                                    .a(materialDialog -> {
                                        if (getActivity() instanceof CategorySelectedActivity) {
                                            prefs.edit().putBoolean("shouldUpdate", true).apply();
                                            prefs.edit().remove("color").apply();
                                            prefs.edit().remove("category").apply();
                                        }

                                        getActivity().finish();
                                    })
                                    .d("Neu Laden")
                                    .b(materialDialog -> reloadList()).b();
                        }
                    }
                });
            }

            // make the items clickable
            setItemListener();
        }
    }
}
