/*
 * A settings screen hosted in the main activity. Each control reads its current value from the
 * "Physiksammlung" preferences when the view is built, and writes back with apply() the moment it
 * changes. The delete button removes the whole offline files folder in one step. The version line
 * joins the app name with the package's versionName.
 */
package de.evrinia.physiksammlung.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;

import de.evrinia.physiksammlung.R;
import de.evrinia.physiksammlung.backgroundTasks.MediaUtils;

/**
 * Settings and information: the theme ("theme": light, dark or auto), fitted thumbnails
 * ("usefit"), deleting the offline copies, and the app's name and version.
 */
public class InfoFragment extends Fragment {

    public InfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call the activity would not pass menu items to this fragment, and Up would
        // never reach onOptionsItemSelected.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leads where Back leads: to MainActivity.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        final SharedPreferences prefs = getActivity().getSharedPreferences("Physiksammlung", Context.MODE_PRIVATE);

        RadioGroup themeGroup = view.findViewById(R.id.themeRadioGroup);
        String theme = prefs.getString("theme", "light");
        // Any stored value other than "dark" or "auto" selects light, which matches the default.
        themeGroup.check(theme.contentEquals("dark") ? R.id.darkRadioButton
                : theme.contentEquals("auto") ? R.id.autoRadioButton : R.id.lightRadioButton);
        // The listener is registered after check(), so setting the initial selection does not
        // write the preference back.
        themeGroup.setOnCheckedChangeListener((group, checkedId) -> prefs.edit().putString("theme",
                checkedId == R.id.darkRadioButton ? "dark" : checkedId == R.id.autoRadioButton ? "auto" : "light").apply());

        Switch fitSwitch = view.findViewById(R.id.useFitSwitch);
        // Set before the listener is attached, for the same reason as the theme group.
        fitSwitch.setChecked(prefs.getBoolean("usefit", false));
        fitSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> prefs.edit().putBoolean("usefit", isChecked).apply());

        Button deleteButton = view.findViewById(R.id.deleteOfflineButton);
        deleteButton.setOnClickListener(v -> {
            // Deletes the entire files folder, including the subfolders built by
            // MediaUtils.createStorageDirectories. They are not recreated here, and the deletion
            // runs on the main thread.
            MediaUtils.deleteRecursively(new File(Environment.getExternalStorageDirectory() + "/Android/data/de.evrinia.physiksammlung/files"));
            Snackbar.make(v, "Die Offline-Kopien wurden gelöscht.", Snackbar.LENGTH_LONG).show();
        });

        // Stays empty if the package lookup fails, so only the app name shows.
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.versionTextView)).setText(getString(R.string.app_name) + " " + version);
        return view;
    }
}
