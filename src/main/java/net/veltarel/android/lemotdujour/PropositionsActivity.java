/*
 * Screen where the user suggests a new word with a description and an optional pseudonym, sent to
 * the propositions API. The send button checks that the word and the description are present, then
 * sendSuggestion trims each field, posts it with the installation id and shows a blocking progress
 * dialog while the request runs. When the request ends, whether it worked or failed, the activity
 * navigates up to its parent. An explanation dialog appears on each visit until the user
 * acknowledges it, which stores a flag in the default preferences.
 */
package net.veltarel.android.lemotdujour;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.util.EncodingUtils;

public class PropositionsActivity extends Activity {

	private EditText editTextPseudo;
	private EditText editTextSuggestedWord;
	private EditText editTextSuggestedDescription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_propositions);

		editTextPseudo = (EditText) findViewById(R.id.editTextPseudo);
		editTextSuggestedWord = (EditText) findViewById(R.id.editTextSuggestedWord);
		editTextSuggestedDescription = (EditText) findViewById(R.id.editTextSuggestedDescription);

		Button buttonSendSuggestion = (Button) findViewById(R.id.buttonSendSuggestion);
		buttonSendSuggestion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the word and the description are required, and only the empty string is
				// rejected, so text of spaces alone passes.
				if (!editTextSuggestedWord.getText().toString().equals("") && !editTextSuggestedDescription.getText().toString().equals("")) {
					sendSuggestion();
				} else {
					Toast.makeText(PropositionsActivity.this, R.string.message_please_fill_all_required_fields, Toast.LENGTH_LONG).show();
				}
			}
		});

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true, so the explanation appears on the first visit.
		boolean displayMessage = sp.getBoolean("display_proposition_message", true);

		if (displayMessage) {
			displayMessage();
		}
	}

	private void displayMessage() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.message_proposition);
		// The remind-me button has no listener: the dialog just closes and the flag stays true, so
		// the message appears again next time.
		dialog.setNegativeButton(R.string.button_remind_me, null);
		dialog.setPositiveButton(R.string.button_understand, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PropositionsActivity.this);
				SharedPreferences.Editor editor = sp.edit();
				// Acknowledging turns the message off for all later visits.
				editor.putBoolean("display_proposition_message", false);
				editor.apply();
			}
		});

		dialog.show();
	}

	private void sendSuggestion() {		
		String pseudo = editTextPseudo.getText().toString();
		String word = editTextSuggestedWord.getText().toString();
		String description = editTextSuggestedDescription.getText().toString();

		// Over-long fields are cut to their limit, e.g. a 40-character pseudonym keeps 32
		// characters.
		if (pseudo.length() > 32) {
			pseudo = pseudo.substring(0, 32);
		}
		if (word.length() > 256) {
			word = word.substring(0, 256);
		}
		if (description.length() > 4096) {
			description = description.substring(0, 4096);
		}

		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.title_sending_progress);
		progressDialog.setMessage(getString(R.string.message_please_waiting));
		progressDialog.setIndeterminate(true);
		// The dialog can't be dismissed by the user; it closes only in onFinish.
		progressDialog.setCancelable(false);

		RequestParams params = new RequestParams();
		// Each suggestion is sent with the installation id under "uid", next to the three trimmed
		// fields.
		params.put("uid", Utils.getInstallationID(this));
		params.put("pseudo", pseudo);
		params.put("word", word);
		params.put("description", description);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(Utils.getAPIPropositions(), params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				// Runs when the request starts, so the dialog shows only while a request is
				// actually in flight.
				progressDialog.show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				Log.i(PropositionsActivity.class.getSimpleName(), "Success to send suggestion with code " + statusCode);

				String stringResponse = "";

				// A null body stays "", which counts as a rejection below.
				if (response != null) {
					stringResponse = EncodingUtils.getString(response, "UTF-8");
				}

				// Thanks are shown only when the status is 200 and the body is exactly "OK". For
				// example, 200 with any other body, or 201 with "OK", shows the retry message.
				if (statusCode == 200 && stringResponse.equals("OK")) {
					Toast.makeText(PropositionsActivity.this, R.string.message_thanks_for_suggestion, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(PropositionsActivity.this, R.string.error_generic_retry, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				Log.e(PropositionsActivity.class.getSimpleName(), "Failed to send suggestion with code " + statusCode);
				Toast.makeText(PropositionsActivity.this, R.string.error_generic_retry, Toast.LENGTH_LONG).show();
			}

			// Runs after both success and failure, so the screen is left even when sending failed
			// and the typed text is lost.
			@Override
			public void onFinish() {
				progressDialog.dismiss();

				NavUtils.navigateUpFromSameTask(PropositionsActivity.this);
			}
		});
	}

}
