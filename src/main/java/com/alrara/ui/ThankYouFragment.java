package com.alrara.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrara.R;

/**
 * Shown after a paid booking. Its button calls MainActivity.onNewSearchClicked (android:onClick).
 */
public class ThankYouFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_thank_you, container, false);
	}
}
