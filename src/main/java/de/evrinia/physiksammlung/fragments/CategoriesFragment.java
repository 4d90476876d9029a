/*
 * Shows the category picker, where each category has a floating action button and a text button
 * that share one click handler. A click stores the chosen category name and a color in the shared
 * preferences file Physiksammlung, then starts CategorySelectedActivity. onActivityCreated must
 * run before any click, because it loads the preferences and attaches the listeners. It also runs
 * the calls guarded by the hintsCategoriesShown flag once, passing astroFAB, a title and a text.
 * Becoming visible resets the stored subIndex to 0.
 */
package de.evrinia.physiksammlung.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.b.a.d;

import de.evrinia.physiksammlung.R;
import de.evrinia.physiksammlung.activites.CategorySelectedActivity;

public class CategoriesFragment extends Fragment implements View.OnClickListener {
	private SharedPreferences preferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_categories, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment does not receive onOptionsItemSelected, so the home
		// handling below would never run.
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home button closes the whole hosting activity.
		if (item.getItemId() == android.R.id.home) {
			getActivity().finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This is the same file name that OverviewFragment opens; both use the subIndex key there,
		// so the file and key names must stay in step.
		preferences = getActivity().getSharedPreferences("Physiksammlung", Context.MODE_PRIVATE);

		// Views are looked up on the activity, not on this fragment's own view, so these IDs must
		// exist in the activity's view tree by now. A missing one throws NullPointerException at
		// setOnClickListener below.
		FloatingActionButton atomFAB = getActivity().findViewById(R.id.atomFAB);
		FloatingActionButton mechanikFAB = getActivity().findViewById(R.id.mechanikFAB);
		FloatingActionButton wellenFAB = getActivity().findViewById(R.id.wellenFAB);
		FloatingActionButton elekFAB = getActivity().findViewById(R.id.elekFAB);
		FloatingActionButton waermeFAB = getActivity().findViewById(R.id.waermeFAB);
		FloatingActionButton messFAB = getActivity().findViewById(R.id.messFAB);
		FloatingActionButton netzFAB = getActivity().findViewById(R.id.netzFAB);
		FloatingActionButton bioFAB = getActivity().findViewById(R.id.bioFAB);
		FloatingActionButton astroFAB = getActivity().findViewById(R.id.astroFAB);
		FloatingActionButton optikFAB = getActivity().findViewById(R.id.optikFAB);
		FloatingActionButton spielzeugFAB = getActivity().findViewById(R.id.spielzeugFAB);
		FloatingActionButton gasFAB = getActivity().findViewById(R.id.gasFAB);

		Button atomButton = getActivity().findViewById(R.id.atomButton);
		Button mechanikButton = getActivity().findViewById(R.id.mechanikButton);
		Button wellenButton = getActivity().findViewById(R.id.wellenButton);
		Button elekButton = getActivity().findViewById(R.id.elekButton);
		Button waermeButton = getActivity().findViewById(R.id.waermeButton);
		Button messButton = getActivity().findViewById(R.id.messButton);
		Button netzButton = getActivity().findViewById(R.id.netzButton);
		Button bioButton = getActivity().findViewById(R.id.bioButton);
		Button astroButton = getActivity().findViewById(R.id.astroButton);
		Button optikButton = getActivity().findViewById(R.id.optikButton);
		Button spielzeugButton = getActivity().findViewById(R.id.spielzeugButton);
		Button gasButton = getActivity().findViewById(R.id.gasButton);

		// Every button and FAB goes to the single onClick, which tells them apart by view type,
		// not by ID.
		atomFAB.setOnClickListener(this);
		atomButton.setOnClickListener(this);
		netzFAB.setOnClickListener(this);
		netzButton.setOnClickListener(this);
		mechanikFAB.setOnClickListener(this);
		mechanikButton.setOnClickListener(this);
		wellenFAB.setOnClickListener(this);
		wellenButton.setOnClickListener(this);
		elekFAB.setOnClickListener(this);
		elekButton.setOnClickListener(this);
		waermeFAB.setOnClickListener(this);
		waermeButton.setOnClickListener(this);
		messFAB.setOnClickListener(this);
		messButton.setOnClickListener(this);
		bioFAB.setOnClickListener(this);
		bioButton.setOnClickListener(this);
		astroFAB.setOnClickListener(this);
		astroButton.setOnClickListener(this);
		optikFAB.setOnClickListener(this);
		optikButton.setOnClickListener(this);
		spielzeugFAB.setOnClickListener(this);
		spielzeugButton.setOnClickListener(this);
		gasFAB.setOnClickListener(this);
		gasButton.setOnClickListener(this);

		// The hint is shown only once
		if (!preferences.getBoolean("hintsCategoriesShown", false)) {
			new d(getActivity())
					.a(com.b.a.c.a(
							astroFAB,
							"Kategorien",
							"Klicken Sie hier und die Einträge werden nach Kategorien gefiltert.\n\n" +
									"\nWenn Sie nach rechts swipen, gelangen Sie zu den Einträgen." +
									"\n\nBei anderer Richtung gelangen Sie wieder zu diesem Screen.")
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
									.d(false)
									.a(false)
									.h(60)
					)
					.a();

			// apply writes to disk in the background but updates the in-memory value at once, so a
			// later check in this process already sees true.
			preferences.edit().putBoolean("hintsCategoriesShown", true).apply();
		}
	}

	@Override
	public void setMenuVisibility(final boolean visible) {
		// preferences is only assigned in onActivityCreated(Bundle), so this can run while it is still null. The
		// check then skips the reset.
		super.setMenuVisibility(visible);
		// Reset the stored tab index
		if (visible && preferences != null) {
			// This is the value OverviewFragment.setupViewPager passes to setCurrentItem, so the
			// next pager setup opens on tab 0, this categories tab.
			preferences.edit().putInt("subIndex", 0).apply();
		}
	}

	@Override
	public void onClick(View v) {
		if (v instanceof Button) {
			// For a Button, the category is its visible text and the color comes from its tag. The
			// tag must be a string Color.parseColor accepts, such as "#FF0000", or the call throws
			// IllegalArgumentException.
			preferences.edit().putString("category", ((Button) v).getText().toString()).apply();

			preferences.edit().putInt("color", Color.parseColor(v.getTag().toString())).apply();
		}
		// FloatingActionButton extends ImageButton, not Button, so a view matches only one of
		// these branches.
		if (v instanceof FloatingActionButton) {
			// For a FAB the roles are swapped: the tag holds the category name, and the color is
			// the default color of the background tint list, which must be non-null.
			preferences.edit().putString("category", v.getTag().toString()).apply();
			preferences.edit().putInt("color", ((FloatingActionButton) v).getBackgroundTintList().getDefaultColor()).apply();
		}

		// The activity starts for any clicked view; a view of neither type would leave the stored
		// category and color unchanged.
		startActivity(new Intent(getActivity(), CategorySelectedActivity.class));
	}
}
