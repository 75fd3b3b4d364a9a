/*
 * Checks the Table Talk screen end to end. A deep link in the app's scheme must resolve to
 * TableTalkActivity. The typed message is sent with the stored customer key as a form post. The
 * toast, and the field being cleared, report the outcome.
 */
package com.briledor.cowfishuniversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TableTalkActivityTest extends ServiceTest {

	/** Opens Table Talk as Android does for a deep link in the app's scheme. */
	private EditText send(String message) {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.scheme_string) + "://tabletalk"));
		// Fails if the manifest's intent filter no longer routes the scheme's tabletalk link to
		// this activity.
		assertEquals(TableTalkActivity.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		TableTalkActivity activity = buildActivity(TableTalkActivity.class, link).setup().get();
		EditText field = (EditText) activity.findViewById(R.id.editText1);
		field.setText(message);
		activity.findViewById(R.id.button1).performClick();
		idle();
		return field;
	}

	@Test
	public void messageReachesTheRestaurant() {
		prefs.edit().putString("customerKey", "K7").commit();
		// The ampersand checks that the message is URL-encoded, since the server splits the form
		// body on '&' before decoding.
		EditText field = send("Two more chairs, please & thanks");

		Map<String, String> received = server.messages().get(0);
		assertEquals("YOUR_ACCESS_CODE", received.get("accessCode"));
		assertEquals(context.getString(R.string.restaurantID), received.get("restaurantID"));
		assertEquals("Two more chairs, please & thanks", received.get("message"));
		assertEquals("K7", received.get("customerKey"));
		assertEquals(context.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
		// After a sent message, the field is cleared for the next one.
		assertEquals("", field.getText().toString());
	}

	@Test
	public void refusedMessageSaysItWasNotSent() {
		// The server refuses an empty message with a status other than OK, and the app must then
		// show message_not_sent.
		send("");

		assertTrue(server.messages().isEmpty());
		assertEquals(context.getString(R.string.message_not_sent), ShadowToast.getTextOfLatestToast());
	}
}
