/*
 * Inflates the activity_more layout in onCreate and has no other logic; the tests read the legal
 * notice from its legalText view.
 */
package com.briledor.cowfishuniversal;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the legal notice whose terms the profile's checkbox asks the customer to agree to.
 */
public class MoreActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
	}
}
