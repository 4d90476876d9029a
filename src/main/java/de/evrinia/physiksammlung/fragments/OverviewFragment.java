/*
 * Hosts a two-tab pager: a CategoriesFragment tab and a list tab titled "Alle" followed by the
 * type name. onActivityCreated reads the stored type key, maps devices and experiments to German
 * display names and uses the result as the toolbar title. Any other value is shown as stored, and
 * a missing key gives an empty string. It then builds the pager, starting on the stored subIndex,
 * which CategoriesFragment resets to 0 when it becomes visible.
 */
package de.evrinia.physiksammlung.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import de.evrinia.physiksammlung.R;

public class OverviewFragment extends Fragment {
	private SharedPreferences preferences;
	private String type;

	/**
	 * Must run after type is set, because the second tab title is built from it. Pages keep the
	 * order they are added in, so subIndex 0 selects categories and 1 selects the list.
	 */
	private void setupViewPager(ViewPager viewPager) {
		// Uses the child fragment manager because the pages are nested inside this fragment.
		SectionsPagerAdapter adapter = new SectionsPagerAdapter(getChildFragmentManager());
		adapter.addFragment(new CategoriesFragment(), "Kategorien");
		adapter.addFragment(new ListAllFragment(), "Alle " + type);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(preferences.getInt("subIndex", 0));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_over_view, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		preferences = getActivity().getSharedPreferences("Physiksammlung", Context.MODE_PRIVATE);

		ViewPager viewPager = getActivity().findViewById(R.id.viewpager);
		TabLayout tabLayout = getActivity().findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);

		// Map the stored type key to its display title
		type = preferences.getString("type", "");
		if (type.contentEquals("devices")) {
			type = "Geräte";
		} else {
			if (type.contentEquals("experiments")) {
				type = "Experimente";
			}
		}

		Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).getSupportActionBar();
		toolbar.setTitle(type);

		setupViewPager(viewPager);
	}

	private class SectionsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * These are parallel lists: index i of titles names page i of fragments, and only
		 * addFragment keeps them aligned.
		 */
		private final List<Fragment> fragments = new ArrayList<>();
		private final List<String> titles = new ArrayList<>();

		private SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		private void addFragment(Fragment fragment, String title) {
			fragments.add(fragment);
			titles.add(title);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}
	}
}
