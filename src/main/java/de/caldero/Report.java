/*
 * Reports social objects to the server through JQuery HTTP calls. reportSocialObject first loads
 * the abuse reasons and builds a single-choice dialog with a note field. It then loads the social
 * object, whose callback stores the owner's username in a field and shows the dialog, or a toast
 * if the object was already reported. Confirming twice posts the chosen reason id and the note
 * through sendReport, whose success toast reads that stored username. Every callback is a Callback
 * subclass, bound to this activity and the shared JQuery instance.
 */
package de.caldero;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import helper.JQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.json.JSONException;
import org.json.JSONObject;

public class Report {
	private AlertDialog.Builder mBuilder;
	/**
	 * Index into the reasons list of reportSocialObject; written by the single-choice listener and
	 * read by the confirmation button.
	 */
	int selectedReason = 0;
	Activity context;
	/**
	 * Shared instance handed to every Callback by its initializer; the request methods that build
	 * a local JQuery still get this one in their callbacks.
	 */
	JQuery aq;
	/**
	 * Set from ownerVcard when the social object loads and read by sendReport's success toast, so
	 * it stays null until that request succeeds.
	 */
	String username;
	public Report(Activity c) {
		context = c;
		aq = new JQuery(context);
	}
	
	/**
	 * Posts an empty note and no reason to the object's report URL; the toast uses the username
	 * parameter, which shadows the field.
	 */
	public void reportMessages(String so_typ, String message_id, final String username) {
		JQuery aq = new JQuery(context);
		String url = "/socialobject/"+ so_typ +"/"+ message_id +"/report";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("note", ""));
		aq.http_post(url, params,
		new Callback() {
			@Override
			public void onSuccess(JSONObject json) {
				Toast.makeText(context, context.getString(R.string.user_report_success, username), Toast.LENGTH_LONG).show();
			}
		});
	
	}
	
	public void reportSocialObject(final String soType, final String soId) {
		// mBuilder is assigned only inside the abuse/reasons callback, which then requests the
		// social object; this callback shows it.
		final Callback owner = new Callback() {
			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				// getJSONObject and getString throw JSONException on a missing key, and onSuccess
				// passes it on, so neither the dialog nor the toast appears then.
				username = json.getJSONObject("ownerVcard").getString("username");

				boolean alreadyAbused = json.getBoolean("alreadyAbused");
				if (!alreadyAbused) {
					mBuilder.create().show();
				}
				else {
					Toast.makeText(getActivity(),
							R.string.alreadyAbused,
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		aq.http_get("abuse/reasons", new Callback() {
			@Override
			public void onSuccess(final JSONObject json) {
				// A key whose value is not an object is logged and skipped, so reasons holds only
				// objects, in the JSONObject's key order; that order is what the dialog lists and
				// what selectedReason indexes.
				Iterator<?> keys = json.keys();
				final ArrayList<JSONObject> reasons = new ArrayList<JSONObject>();

				// Created before the dialog so the inner confirmation listener can read the note
				// later through this final reference.
				final EditText reportUserInput = new EditText(getActivity());
				reportUserInput.setHint(R.string.userreportnote);

				while (keys.hasNext()) {
					String key = (String) keys.next();
					try {
						reasons.add(json.getJSONObject(key));
					} catch (JSONException e) {
						JQuery.e(e);
					}
				}
				mBuilder = new AlertDialog.Builder(getActivity());

				// items[i] is the title of reasons.get(i); a missing title leaves a null entry but
				// keeps both indices aligned.
				CharSequence[] items = new CharSequence[reasons.size()];
				for (int i = 0; i < reasons.size(); i++) {
					try {
						items[i] = reasons.get(i).getString("title");
					} catch (JSONException e) {
						JQuery.e(e);
					}

				}
				// Item 0 is preselected, so selectedReason starts again at 0 for each dialog.
				selectedReason = 0;
				mBuilder.setTitle(R.string.user_report_reason)
				.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton){
				                // Kept in a field for the confirmation; each new dialog resets it.
				                selectedReason = whichButton;
				            }
				        })
				.setView(reportUserInput)
				// Set the action buttons
				.setPositiveButton(R.string.user_report_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								// The reason dialog closes first, then a second dialog asks for
								// confirmation; only its OK button sends the report.
								dialog.dismiss();
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getActivity());
								builder.setTitle(R.string.user_report)
										.setMessage(R.string.user_report_info)
										.setPositiveButton(R.string.user_report_ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(final DialogInterface dialog,
															final int id) {
														try {
															final String userinput = reportUserInput
																	.getText()
																	.toString();
															// The confirmation dialog is passed along so
															// sendReport can dismiss it once the post succeeds.
															sendReport(
																	dialog,
																	soType,
																	soId,
																	reasons.get(selectedReason)
																			.getString("id"),
																	userinput);

														} catch (JSONException e) {
															JQuery.e(e);
														}
													}
												})
										.setNegativeButton(
												R.string.user_report_cancel,
												new DialogInterface.OnClickListener() {
													public void onClick(
															final DialogInterface dialog,
															final int id) {
														dialog.dismiss();
													}
												});
								builder.create().show();

							}
						})
				.setNegativeButton(R.string.user_report_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.dismiss();
							}
						});
				// Sent only after mBuilder is assigned above, so the owner callback always finds a
				// built dialog.
				aq.http_get("socialobject/"+ soType +"/"+ soId, owner);
			}

		});
	}
	/**
	 * Posts the reason id and the free-text note to the object's report URL and, on success, shows
	 * the toast with the stored username and closes the dialog.
	 */
	private void sendReport(final DialogInterface dialog,
			final String soType, final String soId,
			final String reason, final String userinput) {
		JQuery aq = new JQuery(context);
		String url = "/socialobject/"+ soType +"/"+ soId +"/report";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("reason", reason));
		params.add(new BasicNameValuePair("note", userinput));
		aq.http_post(url, params,
		new Callback() {
			@Override
			public void onSuccess(final JSONObject json) {
				Toast.makeText(context, context.getString(R.string.user_report_success, username), Toast.LENGTH_LONG).show();
				dialog.dismiss();
			}

		});
	}
	/**
	 * The instance initializer runs for each anonymous subclass, so every callback here gets this
	 * activity and the shared JQuery before its request is sent.
	 */
	abstract class Callback extends JQuery.CalderoAjaxCallback {
		{
			setActivity(Report.this.context);
			setjQuery(Report.this.aq);
		}
	}
}
