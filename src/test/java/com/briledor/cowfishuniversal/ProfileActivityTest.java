/*
 * Drives the customer profile form through Robolectric against the local waitlist server. The
 * submit helper fills every field and taps Submit. Each test then checks what the server received,
 * what landed in the shared preferences, the latest toast, and which activity is opened next.
 * Together the tests cover a saved profile, saved values shown again, validation stopping at the
 * first problem, a profile the server refuses, submitting from the profile button, and the legal
 * notice link.
 */
package com.briledor.cowfishuniversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ProfileActivityTest extends ServiceTest {

	/** Starts the profile as Android starts the launcher, fills it in and taps Submit. */
	private ProfileActivity submit(String first, String last, String email, String phone, boolean agrees) {
		// Building from the launcher intent also asserts that the manifest makes ProfileActivity
		// the launch activity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(ProfileActivity.class.getName(), launch.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so its views exist before
		// the fields are filled.
		ProfileActivity activity = buildActivity(ProfileActivity.class, launch).setup().get();
		((EditText) activity.findViewById(R.id.editText1)).setText(first);
		((EditText) activity.findViewById(R.id.editText2)).setText(last);
		((EditText) activity.findViewById(R.id.editText3)).setText(email);
		((EditText) activity.findViewById(R.id.editText4)).setText(phone);
		((EditText) activity.findViewById(R.id.editText5)).setText("Window seat");
		((CheckBox) activity.findViewById(R.id.checkBox3)).setChecked(agrees);
		activity.findViewById(R.id.button1).performClick();
		// The save's result is posted back to the main looper, so without idle() the asserts would
		// see no toast, saved preferences or started activity.
		idle();
		return activity;
	}

	private static String text(ProfileActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void submitSendsTheProfileStoresTheKeyAndOpensTheMap() throws Exception {
		ProfileActivity activity = submit("Ada", "Lovelace", "ada@example.com", "(407) 555-0123", true);

		JSONObject customer = server.customers().get(0);
		// The app strips formatting from the phone before sending it, so (407) 555-0123 arrives as
		// 4075550123.
		assertEquals("4075550123", customer.getString("phone"));
		assertEquals("Ada", customer.getString("firstName"));
		// The key the server handed out for this customer must be the one stored under
		// customerKey.
		assertEquals(customer.getString("key"), prefs.getString("customerKey", null));
		assertTrue(prefs.getBoolean("hasProfile", false));
		assertEquals(context.getString(R.string.profile_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), started.getComponent().getClassName());
		// The started map screen must stay open once built from the intent.
		assertFalse(buildActivity(MapActivity.class, started).setup().get().isFinishing());
	}

	@Test
	public void reopenedProfileShowsTheSavedValuesAndKeepsTheTermsBox() {
		submit("Ada", "Lovelace", "ada@example.com", "(407) 555-0123", true);

		// A new instance with no intent reads its fields back from what the first submit saved,
		// including the phone in its stripped form.
		ProfileActivity reopened = buildActivity(ProfileActivity.class).setup().get();
		assertEquals("Ada", text(reopened, R.id.editText1));
		assertEquals("Lovelace", text(reopened, R.id.editText2));
		assertEquals("ada@example.com", text(reopened, R.id.editText3));
		assertEquals("4075550123", text(reopened, R.id.editText4));
		assertTrue(((CheckBox) reopened.findViewById(R.id.checkBox3)).isChecked());

		((CheckBox) reopened.findViewById(R.id.checkBox3)).setChecked(false);
		// The unticked box must carry over to the next instance even though Submit was never
		// pressed.
		reopened.finish();
		ProfileActivity again = buildActivity(ProfileActivity.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.checkBox3)).isChecked());
	}

	@Test
	public void firstMissingFieldOrUntickedBoxStopsTheSubmit() {
		// Last name is the first empty field after the filled first name, so its message wins over
		// the email, phone and checkbox errors.
		ProfileActivity activity = submit("Ada", "", "", "", false);
		assertEquals(context.getString(R.string.last_name_is_required), ShadowToast.getTextOfLatestToast());
		// The button stays enabled so the guest can correct the form and submit again.
		assertTrue(activity.findViewById(R.id.button1).isEnabled());

		// With every field filled, the unticked box alone blocks the save.
		submit("Ada", "Lovelace", "ada@example.com", "4075550123", false);
		assertEquals("Must agree to Terms of Service.", ShadowToast.getTextOfLatestToast());
		assertTrue(server.customers().isEmpty());
		// No profile value is written to the preferences while validation fails.
		assertNull(prefs.getString("firstname", null));
	}

	@Test
	public void refusedProfileSaysSoAndLetsTheGuestTryAgain() {
		// "--" passes the app's own checks but strips to an empty phone, so the server answers
		// success false and stores no customer.
		ProfileActivity activity = submit("Ada", "Lovelace", "ada@example.com", "--", true);

		assertTrue(server.customers().isEmpty());
		assertNull(prefs.getString("customerKey", null));
		assertEquals(context.getString(R.string.profile_not_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.button1).isEnabled());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A refused save leaves isFirstJoinWaitlistAttempt unset or true.
		assertTrue(prefs.getBoolean("isFirstJoinWaitlistAttempt", true));
	}

	@Test
	public void submitFromTheProfileButtonClosesWithoutTheMap() {
		// Set before the activity starts, this flag makes a successful submit close the profile
		// without opening the map; the app then resets it to false.
		prefs.edit().putBoolean("isFromProfileButtonTouch", true).commit();
		ProfileActivity activity = submit("Ada", "Lovelace", "ada@example.com", "4075550123", true);

		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(prefs.getBoolean("isFromProfileButtonTouch", true));
	}

	@Test
	public void viewLegalOpensTheLegalNotice() {
		ProfileActivity activity = buildActivity(ProfileActivity.class).setup().get();
		// The link must open MoreActivity, whose legalText shows the legal_notice string.
		activity.findViewById(R.id.viewLegal).performClick();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MoreActivity.class.getName(), started.getComponent().getClassName());
		MoreActivity more = buildActivity(MoreActivity.class, started).setup().get();
		assertEquals(more.getString(R.string.legal_notice), ((TextView) more.findViewById(R.id.legalText)).getText().toString());
	}
}
