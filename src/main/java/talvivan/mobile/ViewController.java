/*
 * Drives the certificate-selection screen of TalvivanActivity. loadCertificates fills the
 * activity's radio group with the installed certificates and reports the client status.
 * processSend signs or logs in with the chosen certificate and password. Both methods show a
 * progress dialog, do their work on a new background thread, and post UI changes through a Handler
 * created on the calling thread, so they must be called from a thread with a Looper, normally the
 * UI thread. The operation, server URL, session id and filters are read from the activity while
 * the work runs.
 */
package talvivan.mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.talvivan.exception.CodigoError;

import java.security.InvalidKeyException;
import java.util.List;

import talvivan.mobile.handler.CertificateHandler;
import talvivan.mobile.util.CallBackString;
import talvivan.mobile.vo.CertificadoGenerico;

public class ViewController {

	/**
	 * Handler of the event queue
	 */
	private Handler handler;

	/**
	 * activity
	 */
	private final TalvivanActivity activity;

	/**
	 * 
	 * @param handler
	 * @param activity
	 */
	public ViewController(Handler handler, TalvivanActivity activity) {
		this.handler = handler;
		this.activity = activity;
	}

	/**
	 * Loads the installed certificates into the list of the activity.
	 */
	public void loadCertificates() {

		final ProgressDialog progres = ProgressDialog.show(activity, null,
				activity.getText(R.string.msg_loading_certificate), false);
		// new Handler() binds to the calling thread's Looper, so every post below runs back on the
		// thread that called loadCertificates, where the RadioGroup and dialogs were created.
		final Handler handler = new Handler();
		final RadioGroup group = (RadioGroup) activity
				.findViewById(R.id.viewCertificadosList);
		Thread t = new Thread() {
			@Override
			public void run() {

				// Runs on the background thread so reading the certificates does not block the UI;
				// the list is final so the posted runnables can read it.
				final List<CertificadoGenerico> certificados = CertificateHandler
						.loadAll(activity, true);

				// Load normal certificates
				handler.post(new Runnable() {
					@Override
					public void run() {
						// One radio button per certificate, tagged with its CertificadoGenerico so
						// the selected button leads back to the certificate.
						for (CertificadoGenerico certificado : certificados) {
							final RadioButton radioButton = new RadioButton(
									activity);
							radioButton.setText(certificado.getLabel());
							radioButton.setTag(certificado);
							radioButton.setTextColor(activity.getResources()
									.getColor(R.color.alias_text_color));
							group.addView(radioButton);
							radioButton
									.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										@Override
										public void onCheckedChanged(
												CompoundButton buttonView,
												boolean isChecked) {
											// Fires on both checking and unchecking, and only ever
											// shows the send button, never hides it.
											activity.send
													.setVisibility(View.VISIBLE);
										}
									});
						}
					}
				});

				// Send Status to talvivan Platform
				if (activity.getSessionID() != null) {
					// Sent from the background thread because it is a network call, and skipped
					// when the activity has no session id.
					NetUtil.sendDatos(
							CodigoError.STATUS_CLIENT_READY.getName(),
							"statusInfo", activity.getSessionID(), null,
							activity.getUrl());
				}

				// If haven't certificates
				if (certificados.isEmpty()) {
					Log.d(Constants.NAME, "No found certificates in directory.");
					Runnable r = new Runnable() {
						public void run() {
							progres.dismiss();
							AlertDialog.Builder alert = new AlertDialog.Builder(
									activity);
							alert.setMessage(activity
									.getString(R.string.msg_certifcate_dialog));
							alert.setTitle(activity
									.getString(R.string.app_name));
							// Cancelling the dialog, for example with the back button, closes the
							// activity, since there is nothing to choose.
							alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									activity.finish();
								}
							});
							alert.show();
						}
					};

					handler.post(r);

					// Send Status to talvivan Platform
					if (activity.getSessionID() != null) {
						NetUtil.sendDatos(
								CodigoError.STATUS_CLIENT_READY_WITHOUT_CERT
										.getName(), "statusInfo",
								activity.getSessionID(), null,
								activity.getUrl());
					}
				} else {

					// Dismissal is posted so it runs on the thread that created the dialog.
					handler.post(new Runnable() {
						@Override
						public void run() {
							progres.dismiss();
						}
					});
				}
			}
		};

		t.start();
	}

	/**
	 * Signs or logs in with the selected certificate, depending on the
	 * operation of the activity.
	 * 
	 * @param certificado
	 * @param pass
	 */
	public void processSend(final CertificadoGenerico certificado,
			final String pass) {

		final ProgressDialog progres = ProgressDialog.show(activity, null,
				activity.getText(R.string.msg_operation), false);
		final Handler handler = new Handler();
		Thread t = new Thread() {
			@Override
			public void run() {
				Log.i(Constants.NAME, "ProcessSend");
				try {
					Log.d(Constants.NAME, "onclinck");
					// Only the exact string sign selects signing; any other value, including null,
					// falls through to login.
					String operation = activity.getOp();

					if ("sign".equals(operation)) {

						// The certificate's handler first produces the PEM certificate in Base64
						// and passes it to execute, which then signs with the activity's URL,
						// session, document ids and filters.
						certificado.getHandler().prepareSign(certificado, pass,
								activity, new CallBackString() {
									@Override
									public void execute(
											final String pemCertificadoBase64)
											throws Exception {
										SignUtil.sign(
												pemCertificadoBase64,
												certificado,
												pass,
												activity.getUrl(),
												activity.getSessionID(),
												activity.getIdDocuments(),
												activity
														.getSerialNumberFilter(),
												activity.getCAFilter(),
												activity, handler,
												new CallBackString() {

													@Override
													public void execute(
															final String messageError)
															throws Exception {
														progres.dismiss();

														// A null message means success, so the activity
														// proceeds with send(); otherwise the message is
														// shown as a toast.
														if (messageError == null) {
															activity.send();
														} else {
															activity.showToastText(messageError);
														}
													}

													@Override
													public void fail(
															String message) {
														activity.showToastText(message);
													}

												});
										progres.dismiss();
									}
									
									@Override
									public void fail(String message) {
										progres.dismiss();
										activity.showToastText(message);
									}

								});
					} else {

						certificado.getHandler().login(certificado, pass,
								activity, new CallBackString() {

									@Override
									public void execute(
											String certificateBase64)
											throws InvalidKeyException,
											Exception {
										// For login the Base64 certificate goes to a SignUtil
										// bound to the activity, which uses the activity's URL and
										// session id.
										final SignUtil util = new SignUtil(
												activity);
										util.login(certificateBase64,
												activity.getUrl(),
												activity.getSessionID(),
												activity);
										progres.dismiss();
									}

									@Override
									public void fail(String message) {
										progres.dismiss();
										activity.showToastText(message);
									}

								});
					}

				} catch (InvalidKeyException e) {
					// This catch must come before the Exception catch because InvalidKeyException
					// is a subclass and Java rejects an unreachable catch; a bad key is shown as
					// an invalid password.
					BugSenseHandler.sendException(e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, R.string.msg_invalid_pass,
									Toast.LENGTH_LONG).show();
							progres.dismiss();
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
					// Reported to the crash handler and shown with its message; the toast and
					// dismissal are posted because this code runs on the background thread.
					BugSenseHandler.sendException(e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									activity,
									activity.getString(R.string.msg_error)
											+ ":" + e.getMessage(),
									Toast.LENGTH_LONG).show();
							progres.dismiss();
						}
					});
				} catch (final Error e) {
					// Errors such as OutOfMemoryError are shown the same way but are not sent to
					// the crash handler.
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									activity,
									activity.getString(R.string.msg_error)
											+ ":" + e.getMessage(),
									Toast.LENGTH_LONG).show();
							progres.dismiss();
						}
					});
				}
			}

		};
		t.start();
	}
}
