/*
 * Shows a plain list of screens taken from a string-array resource of class names, labelling each
 * row with that activity's manifest label, and starts the picked class when a row is tapped.
 * onCreate fills classNames and builds titles in the same order, and onItemClick later indexes
 * classNames by row position, so the two arrays must stay aligned.
 */
package com.mivorio.dev704580.app802972;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The first screen, "activity 000": lists the screens named in R.array.activity_000_classes by
 * their titles and opens the one picked.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Filled in onCreate and read in onItemClick; row i shows titles[i], which was derived from
	 * classNames[i].
	 */
	private String[] classNames;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		classNames = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[classNames.length];
		for (int i = 0; i < classNames.length; i++) {
			try {
				titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, classNames[i]), 0)
						.loadLabel(getPackageManager()).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// A name that is not a declared activity of this package falls back to showing the
				// raw class name.
				titles[i] = classNames[i];
			}
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position is a valid index here because the adapter was built from titles, whose
		// length and order match classNames.
		startActivity(new Intent().setClassName(this, classNames[position]));
	}
}
