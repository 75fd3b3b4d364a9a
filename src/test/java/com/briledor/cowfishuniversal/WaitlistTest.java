/*
 * Exercises the waitlist screens once a party has joined. The @Before seeds the server with two
 * parties, fills the preferences with the second party's key, avatar and reservation stage, and
 * writes the avatar picture to the app's files. The tests cover the confirm screen handing over to
 * the tank, the tank polling the server until the party is seated, the leave dialog and its cancel
 * request, the fish's swim animation, and a picture taken from the update folder on external
 * storage.
 */
package com.briledor.cowfishuniversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class WaitlistTest extends ServiceTest {

	/**
	 * Reservation key of the guest's party: K2, since Early Bird took K1 on the same fresh server.
	 */
	private String key;

	/** What the join-waitlist part of the app leaves behind. */
	@Before
	public void joinWaitlist() throws Exception {
		// The swim never ends: frames run only as the test moves the clock on.
		ShadowChoreographer.setPaused(true);
		// Early Bird joins first and stays NOT SEATED, so the guest's position in the queue comes
		// out as 2.
		server.addWaitParty("Early Bird", 20);
		key = server.addWaitParty("Blue-Tang Jr.", 25);
		// Stage 2 is what confirming raises to 3, as the confirm test asserts.
		prefs.edit().putString("avatarName", "Blue-Tang Jr.").putString("avatarColor", "0x3366FF")
				.putString("reservationKey", key).putBoolean("isOnWaitlist", true).putInt("reservationStage", 2).commit();
		// An 8 by 6 picture, so a shown width of 8 proves this file was the one loaded.
		writePng(new File(context.getFilesDir(), "fish.png"), 8, 6);
	}

	private static void writePng(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private TankActivity openTank(int stage) {
		// Tests use stage 3 when they need the wait fetched as the tank opens, and stage 2
		// otherwise.
		prefs.edit().putInt("reservationStage", stage).commit();
		TankActivity tank = buildActivity(TankActivity.class).setup().get();
		// Lets the tank's first request and its result complete before the test asserts.
		idle();
		return tank;
	}

	private static Bitmap shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void confirmShowsTheFishAndOpensTheTank() {
		WaitlistConfirmActivity confirm = buildActivity(WaitlistConfirmActivity.class).setup().get();
		assertEquals("Blue-Tang Jr.", ((TextView) confirm.findViewById(R.id.textView1)).getText().toString());
		// The name and the 8-pixel-wide picture both come from what @Before left behind.
		assertEquals(8, shown((ImageView) confirm.findViewById(R.id.imageView2)).getWidth());

		confirm.findViewById(R.id.button1).performClick();
		assertEquals(TankActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
		// Confirming raises the stage from 2 to 3 before the tank opens.
		assertEquals(3, prefs.getInt("reservationStage", 0));
		assertTrue(confirm.isFinishing());
		// A confirm screen opened again at stage 3 finishes at once.
		assertTrue(buildActivity(WaitlistConfirmActivity.class).setup().get().isFinishing());
	}

	@Test
	public void tankChecksTheWaitUntilTheGuestIsSeated() {
		TankActivity tank = openTank(3);
		// The stored avatarColor 0x3366FF is shown as the colour #3366FF on the fish name.
		assertEquals(Color.parseColor("#3366FF"), tank.fishname.getCurrentTextColor());
		assertEquals(View.VISIBLE, tank.fish.getVisibility());
		// Position 2 comes from Early Bird, still NOT SEATED, ahead in the queue. 25 minutes
		// remain because less than a whole minute has passed since the party joined.
		assertEquals("NOT SEATED", prefs.getString("reservationStatus", null));
		assertEquals("2", prefs.getString("positionInQueue", null));
		assertEquals("25", prefs.getString("maxQuotedWaitTime", null));
		assertEquals("25", prefs.getString("remainingWaitTime", null));

		server.seat(key);
		// Moves the paused clock on 30 s so that the status checker's next scheduled poll runs and
		// sees SEATED.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		idle();
		// Being seated clears the key to an empty string rather than removing it.
		assertEquals("", prefs.getString("reservationKey", null));
		assertEquals(0, prefs.getInt("reservationStage", -1));
		assertTrue(prefs.getBoolean("isSeated", false));
		assertFalse(prefs.getBoolean("isOnWaitlist", true));
		assertEquals(context.getString(R.string.you_ve_been_seated_), ShadowToast.getTextOfLatestToast());
		// The seated alert vibrates for 1000 ms.
		assertEquals(1000, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertTrue(tank.isFinishing());
		// mHandler is private, so it is read by reflection to prove that mStatusChecker is no
		// longer queued and polling has stopped.
		Handler handler = ReflectionHelpers.getField(tank, "mHandler");
		assertFalse(handler.hasCallbacks(tank.mStatusChecker));
	}

	private AlertDialog leaveDialog(TankActivity tank) {
		tank.findViewById(R.id.button2).performClick();
		// The leave button opens a dialog, and the tests answer it through its buttons.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void leavingAsksFirstThenCancelsTheParty() {
		TankActivity tank = openTank(3);
		leaveDialog(tank).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// The negative button keeps the party on the server and the guest on the waitlist, with
		// the tank still open.
		assertNotNull(server.party(key));
		assertTrue(prefs.getBoolean("isOnWaitlist", false));
		assertFalse(tank.isFinishing());

		leaveDialog(tank).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The DELETE removed the party because it was still NOT SEATED.
		assertNull(server.party(key));
		assertEquals("", prefs.getString("reservationKey", null));
		assertFalse(prefs.getBoolean("isOnWaitlist", true));
		assertTrue(prefs.getBoolean("leftWaitlist", false));
		assertEquals(0, prefs.getInt("reservationStage", -1));
		assertFalse(prefs.getBoolean("isSeated", true));
		assertTrue(tank.isFinishing());
	}

	@Test
	public void leavingAfterTheRestaurantSeatedThePartyStillClears() {
		TankActivity tank = openTank(3);
		server.seat(key);
		leaveDialog(tank).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The server keeps a seated party and answers a status other than OK, yet the app still
		// clears its own record and closes.
		assertNotNull(server.party(key));
		assertEquals("", prefs.getString("reservationKey", null));
		assertEquals(0, prefs.getInt("reservationStage", -1));
		assertTrue(tank.isFinishing());
	}

	@Test
	public void leavingBeforeTheTankChecksTheWaitCancelsTheParty() {
		TankActivity tank = openTank(2);
		leaveDialog(tank).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Even at stage 2, leaving sends the cancel request that removes the party.
		assertNull(server.party(key));
		assertTrue(tank.isFinishing());
	}

	@Test
	public void fishSwimsRightThenLeftGrowingEachLeg() {
		TankActivity tank = openTank(2);
		Animation leg = tank.fish.getAnimation();
		assertTrue(leg instanceof TranslateAnimation);
		// The fish starts 102 pixels wide and gains 2 at the end of each leg, reaching 104.
		assertEquals(102, tank.fish.getLayoutParams().width);
		assertEquals(R.drawable.blue_tangjrright, shadowOf(tank.fish.getDrawable()).getCreatedFromResId());

		// A frame at the end of the 15 s leg ends it.
		Transformation frame = new Transformation();
		// The first call starts the animation at the current time; the second, 15000 ms later,
		// passes its end, which starts the next leg.
		leg.getTransformation(SystemClock.uptimeMillis(), frame);
		leg.getTransformation(SystemClock.uptimeMillis() + 15000, frame);
		assertTrue(tank.fish.getAnimation() != leg);
		assertEquals(104, tank.fish.getLayoutParams().width);
		// The new leg swaps the right-facing drawable for the left-facing one.
		assertEquals(R.drawable.blue_tangjrleft, shadowOf(tank.fish.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void fishIsDrawnFromTheUpdateFolder() throws Exception {
		// A picture saved under the update folder with the right-facing drawable's name replaces
		// the bundled one; its width of 12 tells the two apart.
		writePng(new File(Environment.getExternalStorageDirectory(), "cowfishupdate/update1/images/blue_tangjrright"), 12, 10);
		TankActivity tank = openTank(2);
		assertEquals(12, shown(tank.fish).getWidth());
	}
}
