/*
 * Drives PropositionsActivity's suggestion form and explanation dialog against ApiFixture. The
 * send tests check the posted form fields, the pseudo cut to 32 characters, the installation id
 * reused from one send to the next, the toast for a reply other than OK, and that an empty
 * description sends nothing. The dialog test checks that only the positive button stops it from
 * showing again.
 */
package net.veltarel.android.lemotdujour;

import static net.veltarel.android.lemotdujour.ApiFixture.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PropositionsActivityTest {

	private final ApiFixture api;

	public PropositionsActivityTest() throws Exception {
		api = new ApiFixture();
	}

	@After
	public void stopServer() {
		api.close();
	}

	/** Opens the screen, fills the form and sends it; a full form waits until the screen has gone up. */
	private PropositionsActivity send(String pseudo, String word, final String description) throws Exception {
		final PropositionsActivity activity = Robolectric.buildActivity(PropositionsActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.editTextPseudo)).setText(pseudo);
		((EditText) activity.findViewById(R.id.editTextSuggestedWord)).setText(word);
		((EditText) activity.findViewById(R.id.editTextSuggestedDescription)).setText(description);
		activity.findViewById(R.id.buttonSendSuggestion).performClick();
		waitUntil(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				// An empty description is expected to be refused without a request, so nothing is
				// awaited then.
				return activity.isFinishing() || description.isEmpty();
			}
		});
		return activity;
	}

	private static String toast(int text) {
		return RuntimeEnvironment.getApplication().getString(text);
	}

	@Test
	public void aFilledFormReachesTheServerAndGoesUp() throws Exception {
		api.reply(200, "OK");
		// A 40-character pseudo; the request must carry only its first 32 characters.
		PropositionsActivity activity = send("0123456789012345678901234567890123456789", "été", "Une saison");

		// Appending & makes every field, the last one too, end with &, so each check matches a
		// whole value, e.g. "description=Une+saison&".
		String request = api.requests.get(0) + "&";
		String uid = Utils.getInstallationID(activity);
		// Values are form-URL-encoded: "été" as UTF-8 percent escapes, the space as +.
		for (String field : new String[] { "POST /api/propositions ", "uid=" + uid + "&",
				"pseudo=01234567890123456789012345678901&", "word=%C3%A9t%C3%A9&", "description=Une+saison&" }) {
			assertTrue(request, request.contains(field));
		}
		assertEquals(toast(R.string.message_thanks_for_suggestion), ShadowToast.getTextOfLatestToast());
		// After a success the screen starts MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		send("", "mot", "sens");
		// A second send carries the same uid, kept in the preferences by getInstallationID.
		assertTrue((api.requests.get(1) + "&").contains("uid=" + uid + "&"));
	}

	@Test
	public void anyOtherReplyGivesTheErrorToast() throws Exception {
		api.reply(200, "KO");
		send("", "mot", "sens");
		assertEquals(toast(R.string.error_generic_retry), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEmptyDescriptionSendsNothing() throws Exception {
		send("moi", "mot", "");
		assertEquals(toast(R.string.message_please_fill_all_required_fields), ShadowToast.getTextOfLatestToast());
		assertTrue(api.requests.isEmpty());
	}

	/** Opens the screen and presses the given button of its explanation dialog, which must show. */
	private static void answerDialog(int button) {
		// Resetting makes the latest dialog the one this activity shows, so the assertion can't
		// see an older one.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(PropositionsActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(toast(R.string.message_proposition), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		// Idling lets the click's work finish before the next screen opens.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void understoodKeepsTheExplanationFromShowingAgain() {
		// Negative first: the dialog must show again for the positive press, after which a new
		// screen shows none.
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(PropositionsActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
