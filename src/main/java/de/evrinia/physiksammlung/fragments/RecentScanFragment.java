package de.evrinia.physiksammlung.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.f;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.evrinia.physiksammlung.R;

public class RecentScanFragment extends Fragment {
	private void replaceFragment(int containerID, Fragment fragment, String fragmentName) {
		n().a().b(containerID, fragment, fragmentName).a().c();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_recent_qrscan, container, false);
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);

		d(true);
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);

		SharedPreferences preferences = k().getSharedPreferences("Physiksammlung", Context.MODE_PRIVATE);

		Toolbar toolbar = k().findViewById(R.id.toolbar);

		toolbar.setTitle(R.string.title_activity_result);

		// 2: night mode is active
		if (f.k() == 2) {
			toolbar.setBackgroundColor(android.support.v4.content.a_2.c(k(), R.color.colorPrimaryNight));
			toolbar.setTitleTextColor(android.support.v4.content.a_2.c(k(), android.R.color.white));
		}

		if (!preferences.getString("lastScanNow", "").isEmpty()) {
			replaceFragment(R.id.containerRecent, new ListAllFragment(), ListAllFragment.class.getName());
		}
	}
}
