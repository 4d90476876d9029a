/*
 * Hosts InfoFragment under a toolbar with an up arrow. Back opens MainActivity before the default
 * handling ends this screen, and onDestroy makes sure the storage directories exist.
 */
package de.evrinia.physiksammlung.activites;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import de.evrinia.physiksammlung.R;
import de.evrinia.physiksammlung.backgroundTasks.MediaUtils;
import de.evrinia.physiksammlung.fragments.InfoFragment;

public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        replaceFragment(R.id.container, new InfoFragment(), InfoFragment.class.getSimpleName());
    }

    @Override
    public void onBackPressed() {
        // MainActivity is started first, then super finishes this activity.
        startActivity(new Intent(this, MainActivity.class));
        super.onBackPressed();
    }

    private void replaceFragment(int resourceId, Fragment fragment, String tag) {
        // Not added to the back stack, so Back skips the fragment and reaches onBackPressed.
        getSupportFragmentManager().beginTransaction().replace(resourceId, fragment, tag).disallowAddToBackStack().commit();
    }

    @Override
    protected void onDestroy() {
        MediaUtils.createStorageDirectories();
        super.onDestroy();
    }
}
