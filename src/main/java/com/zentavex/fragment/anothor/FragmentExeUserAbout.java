/*
 * Shows the about page and removes itself when its back button is tapped.
 */
package com.zentavex.fragment.anothor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zentavex.iaskuseniormath.R;

/**
 * 关于
 */
public class FragmentExeUserAbout extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_examuser_about, null);
		ImageButton btnBack = (ImageButton) view.findViewById(R.id.btn_examuser_about_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The removal is queued by commit and applied afterwards on the main thread, not
				// inside this click.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(FragmentExeUserAbout.this);
				ft.commit();
			}
		});
		return view;
	}
}
