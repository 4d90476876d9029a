/*
 * Shows the screen for a recent scan: it titles the activity toolbar, tints it when the default
 * night mode is on, and embeds a ListAllFragment in its own layout only when the "lastScanNow"
 * preference is non-empty. ScanFragment writes that preference just before swapping this fragment
 * in, so that write must come first for a list to appear.
 */
package de.evrinia.physiksammlung.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.evrinia.physiksammlung.R;

public class RecentScanFragment extends Fragment {
	private void replaceFragment(int containerID, Fragment fragment, String fragmentName) {
		// Uses the child fragment manager because containerRecent lives in this fragment's own
		// layout; no back-stack entry is kept, so Back does not undo the swap.
		getChildFragmentManager().beginTransaction().replace(containerID, fragment, fragmentName).disallowAddToBackStack().commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_recent_qrscan, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		SharedPreferences preferences = getActivity().getSharedPreferences("Physiksammlung", Context.MODE_PRIVATE);

		Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

		toolbar.setTitle(R.string.title_activity_result);

		if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
			toolbar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryNight));
			toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
		}

		// An empty or missing "lastScanNow" leaves the container empty.
		if (!preferences.getString("lastScanNow", "").isEmpty()) {
			replaceFragment(R.id.containerRecent, new ListAllFragment(), ListAllFragment.class.getName());
		}
	}
}
