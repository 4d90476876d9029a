/*
 * Shows the list of one category chosen elsewhere in the app, taking its title and theme colour
 * from the shared preferences store "Physiksammlung". onCreate sets up the toolbar, applies the
 * stored colour, sets the title from "category" and places a ListAllFragment in the container.
 * applyStoredColor turns the stored colour into toolbar, system bar and task colours, with
 * applyThemeColors matching it to a darker variant. On back, the stored colour and category are
 * removed and a "shouldUpdate" flag is saved before the activity closes.
 */
package de.evrinia.physiksammlung.activites;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import de.evrinia.physiksammlung.R;
import de.evrinia.physiksammlung.fragments.ListAllFragment;

public class CategorySelectedActivity extends AppCompatActivity {

    /**
     * Preferences store "Physiksammlung", shared by onCreate, applyStoredColor and onBackPressed.
     */
    private SharedPreferences prefs;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned first because applyStoredColor and setTitle below both read it.
        prefs = getSharedPreferences("Physiksammlung", MODE_PRIVATE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category_selected);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar only returns the toolbar-backed action bar after setSupportActionBar
        // has run.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.arrow_left));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));

        // SYSTEM_UI_FLAG_VISIBLE is zero, so on API 23 and later this clears every earlier system
        // UI flag, including a light status bar flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        // Must run after the toolbar field is assigned, because applyStoredColor colours it.
        applyStoredColor();

        // When no category was stored, the title becomes the empty default.
        setTitle(prefs.getString("category", ""));

        // Not added to the back stack, so Back never pops this fragment and goes straight to
        // onBackPressed.
        replaceFragment(R.id.container, new ListAllFragment(), ListAllFragment.class.getName());

        View coordinatorLayout = findViewById(R.id.coordinatorLayout);
        // Moves the coordinator layout to the end of its parent's child order, so it is drawn
        // above the fragment container.
        coordinatorLayout.bringToFront();
    }

    private void applyStoredColor() {
        int colorPrimary = ContextCompat.getColor(this, R.color.colorPrimary);
        // Falls back to the app's colorPrimary when no colour is stored.
        int savedColor = prefs.getInt("color", colorPrimary);

        applyThemeColors(savedColor);

        toolbar.setBackgroundColor(savedColor);
        // Runs after applyThemeColors, so this task description replaces the one set there and the
        // recents colour ends up as savedColor itself.
        ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription("Physiksammlung", BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher), savedColor);
        setTaskDescription(taskDescription);
    }

    // Uses the dark variant of the given primary color for the system bars and the task description
    private void applyThemeColors(int colorPrimary) {
        // Holds a colour resource id, not a resolved colour; the material_blue branch keeps this
        // default, and every other branch replaces it.
        int colorPrimaryDark = R.color.material_blued;
        int taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.colorPrimaryDark);

        // Each test compares resolved ARGB ints for exact equality, so a stored colour equal to
        // material_red gives material_redd bars, while a colour matching no entry takes the final
        // else.
        if (colorPrimary == ContextCompat.getColor(getApplicationContext(), R.color.material_red)) {
            colorPrimaryDark = R.color.material_redd;
            taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.material_redd);
        } else if (colorPrimary == ContextCompat.getColor(getApplicationContext(), R.color.material_pink)) {
            colorPrimaryDark = R.color.material_pinkd;
            taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.material_pinkd);
        } else if (colorPrimary == ContextCompat.getColor(getApplicationContext(), R.color.material_purple)) {
            colorPrimaryDark = R.color.material_purpled;
            taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.material_purpled);
        } else if (colorPrimary == ContextCompat.getColor(getApplicationContext(), R.color.material_dpurple)) {
            colorPrimaryDark = R.color.material_dpurpled;
            taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.material_dpurpled);
        } else if (colorPrimary == ContextCompat.getColor(getApplicationContext(), R.color.material_indigo)) {
            colorPrimaryDark = R.color.material_indigod;
            taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.material_indigod);
        } else if (colorPrimary == ContextCompat.getColor(getApplicationContext(), R.color.material_blue)) {
            taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.material_blued);
        } else if (colorPrimary == ContextCompat.getColor(getApplicationContext(), R.color.material_lblue)) {
            colorPrimaryDark = R.color.material_lblued;
            taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.material_lblued);
        } else if (colorPrimary == ContextCompat.getColor(getApplicationContext(), R.color.material_cyan)) {
            colorPrimaryDark = R.color.material_cyand;
            taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.material_cyand);
        } else if (colorPrimary == ContextCompat.getColor(getApplicationContext(), R.color.material_teal)) {
            colorPrimaryDark = R.color.material_teald;
            taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.material_teald);
        } else if (colorPrimary == ContextCompat.getColor(getApplicationContext(), R.color.material_green)) {
            colorPrimaryDark = R.color.material_greend;
            taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.material_greend);
        } else if (colorPrimary == ContextCompat.getColor(getApplicationContext(), R.color.material_lgreen)) {
            colorPrimaryDark = R.color.material_lgreend;
            taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.material_lgreend);
        } else if (colorPrimary == ContextCompat.getColor(getApplicationContext(), R.color.material_lime)) {
            colorPrimaryDark = R.color.material_limed;
            taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.material_limed);
        } else if (colorPrimary == ContextCompat.getColor(getApplicationContext(), R.color.material_yellow)) {
            colorPrimaryDark = R.color.material_yellowd;
            taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.material_yellowd);
        } else if (colorPrimary == ContextCompat.getColor(getApplicationContext(), R.color.material_amber)) {
            colorPrimaryDark = R.color.material_amberd;
            taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.material_amberd);
        } else if (colorPrimary == ContextCompat.getColor(getApplicationContext(), R.color.material_orange)) {
            colorPrimaryDark = R.color.material_oranged;
            taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.material_oranged);
        } else if (colorPrimary == ContextCompat.getColor(getApplicationContext(), R.color.material_dorange)) {
            colorPrimaryDark = R.color.material_doranged;
            taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.material_doranged);
        } else if (colorPrimary == ContextCompat.getColor(getApplicationContext(), R.color.material_brown)) {
            colorPrimaryDark = R.color.material_brownd;
            taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.material_brownd);
        } else if (colorPrimary == ContextCompat.getColor(getApplicationContext(), R.color.material_grey)) {
            colorPrimaryDark = R.color.material_greyd;
            taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.material_greyd);
        } else if (colorPrimary == ContextCompat.getColor(getApplicationContext(), R.color.material_bgrey)) {
            colorPrimaryDark = R.color.material_bgreyd;
            taskDescriptionStatusBar = ContextCompat.getColor(this, R.color.material_bgreyd);
        } else {
            // The fallback changes only the bar colour; taskDescriptionStatusBar keeps
            // colorPrimaryDark, which was resolved before the chain.
            colorPrimaryDark = R.color.colorPrimaryDark;
        }

        // colorPrimaryDark is still a resource id here, so it is resolved to a colour only now.
        getWindow().setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), colorPrimaryDark));
        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), colorPrimaryDark));

        ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription("Physiksammlung", BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher), taskDescriptionStatusBar);
        setTaskDescription(taskDescription);
    }

    @Override
    public void onBackPressed() {
        // Each edit is applied on its own, and the flag is written before the colour and category
        // are removed.
        prefs.edit().putBoolean("shouldUpdate", true).apply();

        // Removing both keys means a later open of this screen falls back to colorPrimary and an
        // empty title.
        prefs.edit().remove("color").apply();
        prefs.edit().remove("category").apply();

        super.onBackPressed();
    }

    private void replaceFragment(int resourceId, Fragment fragment, String tag) {
        // commit() queues the transaction on the main thread instead of running it at once.
        getSupportFragmentManager().beginTransaction().replace(resourceId, fragment, tag).disallowAddToBackStack().commit();
    }
}
