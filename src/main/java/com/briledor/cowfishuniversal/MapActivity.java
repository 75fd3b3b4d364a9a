/*
 * Inflates the activity_map layout in onCreate and keeps no state or logic of its own; the profile
 * screen starts it after a successful submit.
 */
package com.briledor.cowfishuniversal;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the map screen, opened once the profile is saved on a first attempt to join the
 * waitlist. No map renderer is rebuilt here: it shows a plain screen.
 */
public class MapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
	}
}
