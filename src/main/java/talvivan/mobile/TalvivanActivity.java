/*
 * Entry activity that reads the query parameters of the URI it was launched with and runs one of
 * two signing flows, or a start screen when no URI came with the launch. The certificate flow
 * (init) loads certificates through ViewController, asks for a password when the chosen one needs
 * it, and send() builds the redirect or result that returns control to the caller. The handwritten
 * "pen" flow (initDigitalized) shows a drawing canvas and writes the document to a cache file in
 * the background. It then opens that file in MuPDFActivity to place the signature, and
 * endDigitalizedSign posts the signature to the server and redirects. The fields are shared by
 * these steps: loadParams must fill them before either flow starts, and loadParamsFromSdk may
 * overwrite sessionID and idDocuments from a worker thread. The fileCreated and fileFailed flags
 * link the background file task to the UI methods that wait on it.
 */
package talvivan.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdf.MuPDFActivity;
import com.artifex.mupdf.PageView;
import com.artifex.mupdf.viafirma.PagePositions;
import com.bugsense.trace.BugSenseHandler;
import com.talvivan.org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.talvivan.client.sign.PolicyParams;
import org.talvivan.client.sign.TypeFile;
import org.talvivan.client.sign.TypeFormatSign;

import talvivan.mobile.api.TalvivanAPILoginCallBack;
import talvivan.mobile.api.model.DigitalizedParams;
import talvivan.mobile.util.EncryptUtil;
import talvivan.mobile.util.StringUtils;
import talvivan.mobile.view.CanvasManager;
import talvivan.mobile.vo.CertificadoGenerico;
import talvivan.mobile.vo.DocumentVO;

/**
 * Punto de entrada de la aplicación.
 * <br/>
 * Si se recibe un mensaje a través del esquema viafirmamobile se extraen los parámetros en
 * {@link #loadParams()} y se prepara para firmar con certificado.
 * 
 */
public class TalvivanActivity extends Activity {

	// Constantes para la ejecución de la actividad que muestra el PDF a través de Intent
	public static final int VIEW_PDF = 1;
	/**
	 * PUT_SIGN_OK and PUT_SIGN_CANCEL are matched against the result code the viewer returns,
	 * while VIEW_PDF is matched against the request code in onActivityResult.
	 */
	public static final int PUT_SIGN_OK = 2;
	public static final int PUT_SIGN_CANCEL = 3;

	// EditText donde introducir el password si el certificado lo necesita
	public EditText passwordEditText;

	// Datos recibidos por parametros (via esquema viafirmamobile)
	Handler handler;
	/**
	 * Set to this by loadParams, even when it returns false, so the listeners and dialogs that use
	 * it always have a value after onCreate.
	 */
	private TalvivanActivity activity;
	/**
	 * Starts as the value from the launch URI and is overwritten with response[1] by the worker
	 * thread in loadParamsFromSdk.
	 */
	private String sessionID;
	private String url;
	/**
	 * Selects the flow: "pen" leads to the handwritten signature, and "sign", "auth",
	 * "prepareDocument" and "prepareDocuments" are handled inside the certificate flow and send().
	 */
	private String op;
	private String idDocuments;
	private String serialNumberFilter;
	private String CAFilter;
	private String apiKey;
	private String apiPass;
	/**
	 * Built by loadParams from the URI. When it is still empty as createFileToSign runs, one
	 * downloaded document is added to it, and only its first entry is ever written to the PDF
	 * file.
	 */
	private List<DocumentVO> documentsVOList;
	private String typeFormatSign;
	private String returnScheme;
	private String urlTalvivan;
	/**
	 * Holds the count read from the URI only while it bounds the indexed loop in loadParams, and
	 * is then replaced with the real list size.
	 */
	private int numDocuments;
	/**
	 * Raw query strings, any of which may be null, read later by initDigitalized and handed to
	 * CanvasManager; the "logo" parameter is stored under the key "isLogo".
	 */
	private Map<String, Object> paramsDigitalized;
	/**
	 * Always holds all six policy keys after parsePolicy, with null values for parameters the URI
	 * lacked. It is passed unchanged to SignUtil.prepareDocumentToSign.
	 */
	private Map<String, String> paramsPolicy = new HashMap<String, String>();

	// Boton de enviar
	public Button send;

	// Firma digitalizada
	private View canvasView;
	private File pdfFile;
	/**
	 * Volatile because the background task in createFileToSign writes these flags while UI methods
	 * poll them; both false means the file is still being made, and exactly one ends true.
	 */
	private volatile boolean fileCreated;
	private volatile boolean fileFailed;
	/**
	 * Decides in endDigitalizedSign whether a second finalize call goes to urlTalvivan, which is
	 * where a non-null signId comes from.
	 */
	private boolean callFromSdkApi;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();

		// The crash reporter is started before anything else, so failures during parameter parsing
		// are also reported.
		BugSenseHandler.initAndStartSession(this, "BUGSENSE_API_KEY");
		Log.d(Constants.NAME, "Starting application TalvivanMobile");
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		boolean ok = loadParams();

		// String.valueOf turns a missing op into the text "null", which is not "pen", so a URI
		// without op goes to init() instead of throwing. The second branch is therefore reached
		// only with a non-null op.
		if (ok && !"pen".equals(String.valueOf(op).trim())) {
			setContentView(R.layout.main);

			init();
		} else if (ok && "pen".equals(op.trim())) {
			setContentView(R.layout.main);

			initDigitalized();
		} else {
			// No data URI means a plain launch, so a start screen with three buttons is shown
			// instead of a signing flow.
			setContentView(R.layout.inicio);
			Button aplicaciones = (Button) findViewById(R.id.btn_apps);
			Button demo = (Button) findViewById(R.id.btn_demo);
			Button email = (Button) findViewById(R.id.btn_mail);

			//Listado de aplicaciones
			aplicaciones.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Intent intentApp = new Intent(TalvivanActivity.this, Listado.class);
					startActivity(intentApp);

					Log.i( "Content ", " Entramos en Listado de Aplicaciones "    );
				}
			});
			//EnviarEmail
			email.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Intent intentApp = new Intent(TalvivanActivity.this, Email.class);
					startActivity(intentApp);

					Log.i( "Content ", " Entramos en enviar Email"    );
				}
			});
			//Se lanza la App
			demo.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Reruns the same parsing as onCreate. The pen branch here skips
					// setContentView because initDigitalized sets its own layout, and on failure
					// an alert offers to open urlTalvivan.
					handler = new Handler();

					Log.d(Constants.NAME, "Starting application TalvivanMobile");
					boolean ok = loadParams();
					if (ok && !"pen".equals(op.trim())) {
						setContentView(R.layout.main);

						init();
					} else if (ok && "pen".equals(op.trim())) {
						initDigitalized();
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(activity);

						alert.setMessage(activity.getString(R.string.error_app));
						alert.setPositiveButton(R.string.ok , new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// A random long is appended as rdm so that each opened URL differs
								// from the last.
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlTalvivan + "?rdm=" + new Random().nextLong()));
								Log.d(Constants.NAME, "Redirecting to demo");
								activity.startActivity(intent);
								activity.finish();
							}
						});
						alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface dialog) {
								// Cancelling the alert closes the activity, just as confirming it
								// does after the browser intent.
								activity.finish();
							}
						});
						alert.show();
					}
				}
			});
		}
	}

	/**
	 * Método que recoje los parametros recibidos en el intent y los carga en variables privadas
	 * 
	 * @return Indica si se ha cargado correctamente todos los parametros necesarios para ejecutar
	 *         la aplicación.
	 */
	private boolean loadParams() {
		activity = this;

		// A null data string marks a launch without a URI. urlTalvivan is set from resources
		// before this check, so the demo alert has a target even when parsing fails.
		String data = getIntent().getDataString();
		urlTalvivan = getString(R.string.url);

		if (data == null) {
			return false;
		}
		// la peticion incluye credenciales, no se registra su contenido
		Log.i(Constants.NAME, "paramRequest received");
		// getQueryParameter returns null for any absent key, so every field below may be null, and
		// no parameter is required.
		Uri uri = Uri.parse(getIntent().getDataString());
		sessionID = uri.getQueryParameter("sessionID");
		url = uri.getQueryParameter("url");
		op = uri.getQueryParameter("op");
		idDocuments = uri.getQueryParameter("idDocuments");
		serialNumberFilter = uri.getQueryParameter("serialNumberFilter");
		CAFilter = uri.getQueryParameter("CAFilter");

		apiKey = uri.getQueryParameter("apiKey");
		apiPass = uri.getQueryParameter("apiPass");
		typeFormatSign = uri.getQueryParameter("typeFormatSign");
		returnScheme = uri.getQueryParameter("returnScheme");

		// Parametros para la firma digitalizada
		this.paramsDigitalized = new HashMap<String, Object>();
		// Colours and help text are stored as strings here and converted only in initDigitalized.
		this.paramsDigitalized.put("help", uri.getQueryParameter("help"));
		this.paramsDigitalized.put("signred", uri.getQueryParameter("signred"));
		this.paramsDigitalized.put("signgreen", uri.getQueryParameter("signgreen"));
		this.paramsDigitalized.put("signblue", uri.getQueryParameter("signblue"));
		this.paramsDigitalized.put("backred", uri.getQueryParameter("backred"));
		this.paramsDigitalized.put("backgreen", uri.getQueryParameter("backgreen"));
		this.paramsDigitalized.put("backblue", uri.getQueryParameter("backblue"));
		this.paramsDigitalized.put("isLogo", uri.getQueryParameter("logo"));
		this.paramsDigitalized.put("signPositionEnable", uri.getQueryParameter("signPositionEnable"));

		// recogemos los parametros de las politicas
		parsePolicy(uri);

		String numDocumentsString = uri.getQueryParameter("numDocuments");
		if (numDocumentsString == null) {
			numDocuments = 0;
		} else {
			// A non-numeric value throws NumberFormatException out of this method and out of
			// onCreate.
			numDocuments = Integer.valueOf(numDocumentsString);
		}

		documentsVOList = new LinkedList<DocumentVO>();
		// The loop runs from 0 through numDocuments inclusive: with numDocuments=2 it reads
		// suffixes _0, _1 and _2. A set is skipped unless its data, type and filename are all
		// present.
		for (int index = 0; index <= numDocuments; index++) {
			byte[] dataToSign = null;
			String dataToSignBase64 = uri.getQueryParameter("dataToSign_" + index);
			if (dataToSignBase64 != null) {
				// The commons-codec decoder is built URL-safe, matching data carried inside a
				// query string.
				Base64 base64 = new Base64(true);
				dataToSign = base64.decode(dataToSignBase64);
			}
			String typeFile = uri.getQueryParameter("typeFile_" + index);
			String filename = uri.getQueryParameter("filename_" + index);

			if (dataToSign != null && typeFile != null && filename != null) {
				DocumentVO documentVO = new DocumentVO(filename, dataToSign, TypeFile.valueOf(typeFile));
				if (typeFormatSign != null) {
					// The same signature format, when given, applies to every document in the
					// list.
					documentVO.setTypeFormatSign(TypeFormatSign.valueOf(typeFormatSign));
				}
				documentsVOList.add(documentVO);
			}
		}

		// A single unsuffixed document set is also accepted and is appended after any indexed
		// ones.
		byte[] dataToSign = null;
		String dataToSignBase64 = uri.getQueryParameter("dataToSign");
		if (dataToSignBase64 != null) {
			Base64 base64 = new Base64(true);
			dataToSign = base64.decode(dataToSignBase64);
		}
		String typeFile = uri.getQueryParameter("typeFile");
		String filename = uri.getQueryParameter("filename");

		if (dataToSign != null && typeFile != null && filename != null) {
			DocumentVO documentVO = new DocumentVO(filename, dataToSign, TypeFile.valueOf(typeFile));

			if (typeFormatSign != null) {
				documentVO.setTypeFormatSign(TypeFormatSign.valueOf(typeFormatSign));
			}
			documentsVOList.add(documentVO);
		}

		// Example: numDocuments=3, but only two complete sets arrived, so the field becomes 2.
		this.numDocuments = this.documentsVOList.size();
		// Once a data URI exists the result is always true, whatever parameters were missing.
		return true;
	}

	/**
	 * Carga los parametros relativos a la politica de firma que se enviaran a Via Firma.
	 * 
	 * @param uri
	 */
	private void parsePolicy(Uri uri) {
		// Each policy value is copied under the same key it had in the query, so the caller's
		// parameter names and the map keys always match.
		paramsPolicy.put(PolicyParams.DIGITALIZED_SIGN_ALIAS.getKey(), uri.getQueryParameter(PolicyParams.DIGITALIZED_SIGN_ALIAS.getKey()));
		paramsPolicy.put(PolicyParams.DIGITALIZED_SIGN_PASS.getKey(), uri.getQueryParameter(PolicyParams.DIGITALIZED_SIGN_PASS.getKey()));

		paramsPolicy.put(PolicyParams.DIGITALIZED_SIGN_HELP_TEXT.getKey(),
				uri.getQueryParameter(PolicyParams.DIGITALIZED_SIGN_HELP_TEXT.getKey()));
		paramsPolicy.put(PolicyParams.DIGITALIZED_SIGN_BIOMETRIC_CRYPTO_PEM.getKey(),
				uri.getQueryParameter(PolicyParams.DIGITALIZED_SIGN_BIOMETRIC_CRYPTO_PEM.getKey()));
		paramsPolicy.put(PolicyParams.DIGITALIZED_SIGN_BIOMETRIC_ALIAS.getKey(),
				uri.getQueryParameter(PolicyParams.DIGITALIZED_SIGN_BIOMETRIC_ALIAS.getKey()));
		paramsPolicy.put(PolicyParams.DIGITALIZED_SIGN_BIOMETRIC_PASS.getKey(),
				uri.getQueryParameter(PolicyParams.DIGITALIZED_SIGN_BIOMETRIC_PASS.getKey()));
	}

	/**
	 * Carga los parametros cuando se hace la llamada a la API
	 */
	private void loadParamsFromSdk() {

		// A url without a trailing slash gets one appended. urlTalvivan is then replaced by it, so
		// preparation and later finalization go to the server the caller named.
		if (!url.endsWith("/")) {
			url = url + "/";
		}
		urlTalvivan = url;

		// The progress dialog is shown on the UI thread, while the server calls run on the new
		// thread below.
		final ProgressDialog progres = ProgressDialog.show(activity, null, activity.getText(R.string.loading_recovering_data), false);

		Thread t = new Thread() {
			@Override
			public void run() {

				// The shown code reads index 0 of the returned array as the document ids and index
				// 1 as the session id.
				String[] response = SignUtil.prepareDocumentToSign(urlTalvivan, op, url, documentsVOList, apiKey, apiPass, paramsPolicy,
						new TalvivanAPILoginCallBack() {

							@Override
							public void statusUpdate(StatusUpdate status, int currentFile, int totalFiles) {
								// The callback runs on the worker thread and updates progress
								// before max for each file reported.
								progres.setProgress(currentFile);
								progres.setMax(totalFiles);
							}

						});

				sessionID = response[1];
				idDocuments = response[0];
				progres.dismiss();
				// For the prepare operations the result goes back to the caller through
				// prepareDocuments, posted to handler so it runs on the thread that owns it, and
				// the session check below is skipped.
				if ("prepareDocument".equals(op) || "prepareDocuments".equals(op)) {
					handler.post(new Runnable() {
						public void run() {
							prepareDocuments();
						}
					});
					return;
				}

				// showToastText posts the message to handler, so it can be called from this worker
				// thread.
				if (sessionID == null) {
					showToastText("Unable to access to server");
				}
			}
		};
		t.start();
	}

	private void init() {
		// Parses the launch URI again, which resets all fields, documentsVOList included, to the
		// URI's values before the certificate screen is set up.
		loadParams();
		send = (Button) findViewById(R.id.send);
		// The title and button text follow op; the prepare operations keep the layout's own text.
		if ("sign".equals(op)) {
			send.setText(R.string.mn_send_sign);
			((TextView) findViewById(R.id.titulo)).setText(R.string.mn_sign);
		} else if ("prepareDocument".equals(op) || "prepareDocuments".equals(op)) {
			// loadParamsFromSdk devuelve los documentos una vez preparados
		} else {
			send.setText(R.string.mn_send);
			((TextView) findViewById(R.id.titulo)).setText(R.string.msg_selec_certificate);
		}

		// The button starts hidden, and nothing in this method makes it visible again.
		send.setVisibility(View.INVISIBLE);

		final ViewController controller = new ViewController(handler, this);

		controller.loadCertificates();

		send.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The chosen certificate object travels in the tag of the checked radio button.
				RadioGroup group = (RadioGroup) activity.findViewById(R.id.viewCertificadosList);
				int idSelected = group.getCheckedRadioButtonId();

				RadioButton radio = (RadioButton) activity.findViewById(idSelected);
				CharSequence text = radio.getText();
				final CertificadoGenerico certificado = (CertificadoGenerico) radio.getTag();

				Log.i(Constants.NAME, "Using " + text + " label: " + certificado.getLabel());

				// A password is asked only when the certificate's handler needs one. Its text is
				// read when OK is pressed, and dismissing the dialog sends nothing.
				if (certificado.getHandler().isRequirePass()) {
					passwordEditText = new EditText(activity);
					passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);

					alert.setTitle(R.string.msg_password_title);
					alert.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							String pass = passwordEditText.getText().toString();
							controller.processSend(certificado, pass);
						}
					});

					alert.setMessage(R.string.msg_password_content);
					alert.setView(passwordEditText);

					alert.show();
				} else {
					controller.processSend(certificado, null);
				}
			}
		});

		// Server-side preparation runs only for launches with a return scheme that arrive through
		// the scheme checked here. That choice also sets callFromSdkApi for later steps.
		if (returnScheme != null && getIntent().getScheme().equals("viafirmaapi")) {
			callFromSdkApi = true;
			loadParamsFromSdk();
		} else {
			callFromSdkApi = false;
		}

	}

	/**
	 * Devuelve el control a la aplicación invocadora con los documentos preparados
	 */
	private void prepareDocuments() {

		// Values are joined unencoded, and the same ids are sent under both idDocuments and
		// idDocument.
		String urlRedirect = returnScheme + "://" + "?rnd=" + new Random().nextLong() + "&op=" + op;

		urlRedirect += "&idDocuments=" + idDocuments + "&idDocument=" + idDocuments;
		urlRedirect += "&result=ok";

		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlRedirect));

		Log.d(Constants.NAME, "Redirecting to: " + urlRedirect);
		// Control goes to the caller's scheme, and this activity closes at once.
		activity.startActivity(intent);
		activity.finish();

	}

	/**
	 * Acciones a realizar para el envio
	 */

	public void send() {
		// Builds the redirect for op. Any op other than "sign" or "auth" leaves urlRedirect as the
		// plain url.
		Log.d("TEST", "process ok");

		Uri uri = null;
		String urlRedirect = url;

		if ("sign".equals(op)) {
			if (returnScheme != null) {
				// llamada con esquema de retorno
				String idSign = NetUtil.finalizeOperation(urlTalvivan, apiKey, apiPass, "OK", sessionID, idDocuments, op, null, true);
				urlRedirect = returnScheme + "://" + "?op=" + op + "&result=ok&sessionID=" + sessionID + "&rnd=" + new Random().nextLong()
						+ "&signId=" + idSign;
			} else {
				// llamada sin esquema de retorno
				urlRedirect = url + "?result=ok&sessionID=" + sessionID + "&idDocuments=" + idDocuments + "&idDocument=" + idDocuments + "&rnd="
						+ new Random().nextLong();
			}
		} else if ("auth".equals(op)) {

			if (returnScheme != null) {
				// llamada con esquema
				SignUtil signUtil = new SignUtil(this);
				// finaliceLogin returns a map. Each key and value is Uri-encoded and appended, for
				// example {"name":"A B"} becomes "&name=A%20B".
				Map<String, String> params = signUtil.finaliceLogin(urlTalvivan, apiKey, apiPass, sessionID, op);

				String paramsUrl = "";
				for (String key : params.keySet()) {
					paramsUrl += "&" + Uri.encode(key) + "=" + Uri.encode(params.get(key));
				}
				Log.i("TalvivanActivity", "Result: " + paramsUrl);
				urlRedirect = returnScheme + "://" + "?op=" + op + "&result=ok&sessionID=" + sessionID + "&rnd=" + new Random().nextLong()
						+ paramsUrl;

			} else {
				// llamada sin esquema de retorno
				urlRedirect = url + "?result=ok&sessionID=" + sessionID + "&idDocuments=" + idDocuments + "&idDocument=" + idDocuments + "&rnd="
						+ new Random().nextLong();
			}
		}

		uri = Uri.parse(urlRedirect);

		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		Log.d("TEST", "start activity");

		// The last step is posted to handler, so the intent is handled on the thread that owns
		// handler, even when send() itself runs elsewhere.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// With a return scheme the result goes to the activity that started this one for a
				// result; otherwise the URL is opened with ACTION_VIEW. Both paths then finish.
				if (returnScheme != null) {
					setResult(Activity.RESULT_OK, intent);
				} else {
					startActivity(intent);
				}
				finish();
			}
		});
	}

	@SuppressLint("NewApi")
	private void initDigitalized() {

		// The signature screen is fixed to landscape before its layout is set.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setContentView(R.layout.digitalizedsign);

		// establecemos el color de fondo
		if (this.paramsDigitalized != null) {
			// Each component arrives as a fraction and is scaled to 0–255, so 0.5 gives 127.5, and
			// Math.round makes it 128. All three must be non-empty, or the default background
			// stays.
			if (StringUtils.isNotEmpty((String) this.paramsDigitalized.get("backred"))
					&& StringUtils.isNotEmpty((String) this.paramsDigitalized.get("backgreen"))
					&& StringUtils.isNotEmpty((String) this.paramsDigitalized.get("backblue"))) {

				int redBack = Math.round(Float.valueOf((String) this.paramsDigitalized.get("backred")) * 255);
				int greenBack = Math.round(Float.valueOf((String) this.paramsDigitalized.get("backgreen")) * 255);
				int blueBack = Math.round(Float.valueOf((String) this.paramsDigitalized.get("backblue")) * 255);

				int backColor = Color.argb(255, redBack, greenBack, blueBack);
				View view = this.getWindow().getDecorView();

				view.setBackgroundColor(backColor);
			}

			// establecemos el texto de ayuda

			if (this.paramsDigitalized.get("help") != null) {
				String helpText = (String) this.paramsDigitalized.get("help");

				// Turns the escaped sequences that decodeHelpText knows into readable characters
				// before the text is shown.
				helpText = decodeHelpText(helpText);

				TextView helpTextView = (TextView) findViewById(R.id.help_text);
				helpTextView.setText(helpText);
			}

			// parseBoolean is true only for "true" in any letter case, so an absent logo parameter
			// means no logo.
			boolean isLogo = Boolean.parseBoolean((String) this.paramsDigitalized.get("isLogo"));
			if (isLogo) {
				// Recuperamos el logo de la plataforma
				// Android prohibe acceder a la red en el hilo de presentación, por
				// tanto lanzamos una tarea asíncrona para hacerlo

				Log.i("DigitalizedSign", "Started Async task");
				AsyncTask<Void, Void, byte[]> logoTask = new AsyncTask<Void, Void, byte[]>() {

					@Override
					protected byte[] doInBackground(Void... params) {
						Log.i("DigitalizedSign", "Started doInBackground of async task");

						return NetUtil.getLogoForDigitalized(url, sessionID, idDocuments);
					}

					@Override
					protected void onPostExecute(byte[] logo) {
						try {
							ImageView logoView = (ImageView) findViewById(R.id.logo);
							// A null or undecodable logo throws here and ends in the toast below
							// instead of a crash.
							Bitmap logoImage = BitmapFactory.decodeByteArray(logo, 0, logo.length);
							logoView.setImageBitmap(logoImage);
						} catch (Exception e) {
							Toast.makeText(activity, "Unable to get the custom logo", Toast.LENGTH_SHORT).show();
						}
					}
				};
				// From Honeycomb on, execute() runs tasks one after another, so the thread pool is
				// named to run this task alongside the others.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					logoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
				} else {
					logoTask.execute((Void) null);
				}
			}
		}

		// Same check as in init: server preparation runs only for return-scheme launches through
		// this scheme, and callFromSdkApi is set for endDigitalizedSign.
		if (returnScheme != null && getIntent().getScheme().equals("viafirmaapi")) {
			callFromSdkApi = true;
			loadParamsFromSdk();
		} else {
			callFromSdkApi = false;
		}

		// CanvasManager is a singleton, reinitialised with the colours and flags on every call.
		// Its canvas view fills panel_sig, and its drawing cache is enabled.
		CanvasManager.getInstance().init(this.getApplicationContext(), this.paramsDigitalized);
		this.canvasView = CanvasManager.getInstance().getCanvasView();
		this.canvasView.setDrawingCacheEnabled(true);
		FrameLayout framePanelSig = (FrameLayout) findViewById(R.id.panel_sig);
		framePanelSig.addView(this.canvasView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// los botones de borrar, aceptar y cancelar se establecen en el layout.

		// eliminamos el documento anterior si existe.
		deleteTalvivanFile("document.pdf");
		// Resets both file flags and starts the background write. actionView and
		// actionDigitalizedSign wait for this before opening the file.
		createFileToSign();
	}

	/**
	 * Método para limpiar
	 * 
	 * @param v
	 */
	public void actionClear(View v) {
		// Clearing reruns the whole setup: a new canvas, the logo request, any SDK preparation and
		// a fresh temporary file.
		initDigitalized();
	}

	/**
	 * Métodos para ver el archivo pdf
	 * 
	 * @param v
	 */
	public void actionView(View v) {

		try {
			// Dialog id 0 is the progress dialog built in onCreateDialog; any failure to show it
			// is ignored.
			showDialog(0);
		} catch (Exception e) {

		}

		// antes de lanzar la actividad esperamos que el documento se haya creado; si no se ha podido
		// crear, ya se ha avisado y no se abre.
		while (!fileCreated && !fileFailed) {
			// esperando a que se cree el archivo.
			Log.d("", "Esperando mientras se recupera el documento");
			// Each round of the polling loop sleeps 100 ms on the calling thread. The loop ends
			// once the createFileToSign task sets fileCreated or fileFailed.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				BugSenseHandler.sendException(e);
			}
		}
		// Failure was already reported by a toast from the task, so only the dialog is removed.
		if (!fileCreated) {
			removeDialog(0);
			return;
		}

		try {
			Uri uri = Uri.fromFile(this.pdfFile);
			// The file is opened in MuPDFActivity under VIEW_PDF, and onActivityResult removes the
			// progress dialog when it returns.
			Intent intent = new Intent(this, MuPDFActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			startActivityForResult(intent, VIEW_PDF);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
			BugSenseHandler.sendException(e);
		}
	}

	/**
	 * Método que inicia la actividad para ver el pdf y poder poner las firmas en las paginas
	 * 
	 * @param v
	 */
	public void actionDigitalizedSign(View v) {
		try {
			showDialog(0);
		} catch (Exception e) {

		}
		// antes de lanzar la actividad esperamos que el documento se haya creado; si no se ha podido
		// crear, ya se ha avisado y no se abre.
		while (!fileCreated && !fileFailed) {
			// esperando a que se cree el archivo.
			Log.d("", "Esperando mientras se recupera el documento");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				BugSenseHandler.sendException(e);
			}
		}
		if (!fileCreated) {
			removeDialog(0);
			return;
		}

		try {
			// The drawn signature is sent as PNG bytes in the "signBitmap" extra, where PNG
			// ignores the quality value. Request code 2 is not VIEW_PDF, so onActivityResult
			// decides by the returned result code.
			Bitmap signBitmap = CanvasManager.getInstance().getBitmap();

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			signBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] bytesSignBitmap = stream.toByteArray();

			Uri uri = Uri.fromFile(this.pdfFile);
			Intent intent = new Intent(this, MuPDFActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			intent.putExtra("signBitmap", bytesSignBitmap);
			startActivityForResult(intent, 2);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
			BugSenseHandler.sendException(e);
		}
	}

	/**
	 * Método para finalizar la firma digitalizada. Envia los cambios, la firma a la plataforma
	 */
	public void endDigitalizedSign() {
		// Finalizamos mostrando en barra de progreso
		try {
			// The progress dialog stays up during the network work below and is not removed in
			// this method.
			showDialog(0);
		} catch (Exception e1) {
		}

		// primero procesamos la firma en base 64 y guardamos la operación,
		// si es posible también devolvemos el id de firma para volver a la aplicación
		// invocadora
		try {
			// The biometric text is a line of device build data followed by the canvas point
			// register as text.
			String biometrica = "Android Version: " + android.os.Build.VERSION.RELEASE + "." + android.os.Build.VERSION.INCREMENTAL
					+ " - FingerPrint: " + android.os.Build.FINGERPRINT + "\n";
			biometrica += CanvasManager.getInstance().getPointRegister().toString();

			// The text is encrypted with EncryptUtil using the two string arguments given, then
			// Base64 encoded for sending.
			byte[] encrypted = EncryptUtil.encrypt("YOUR_16_BYTE_KEY", "0101010101010101", biometrica.getBytes());
			String bioB64 = new String(Base64.encodeBase64(encrypted));

			// convertimos la imagen en base 64
			ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
			Bitmap signBitmap = CanvasManager.getInstance().getBitmap();
			signBitmap.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
			byte[] image = imageStream.toByteArray();
			String imageB64 = new String(Base64.encodeBase64(image));

			// The static page positions are read and then cleared, so a later signature starts
			// without leftover positions.
			List<PagePositions> pagePositions = PageView.getPagePositions();
			PageView.setPagePositions(null);

			// Collects the biometric data, the signature image, positions, location and pressure
			// range into one object, which is passed to both finalize calls.
			final DigitalizedParams digitalizedParams = new DigitalizedParams(this);
			digitalizedParams.setBiometricData(biometrica);
			digitalizedParams.setBiometricDataBase64(bioB64);
			digitalizedParams.setSignImage(signBitmap);
			digitalizedParams.setSignImageBase64(imageB64);
			digitalizedParams.setPositions(pagePositions);
			digitalizedParams.updateLocationData2();
			digitalizedParams.setPressureMaxValue(String.valueOf(CanvasManager.getInstance().getMaxPressure()));
			digitalizedParams.setPressureMinValue(String.valueOf(CanvasManager.getInstance().getMinPressure()));
			digitalizedParams.setBiometricSignatureTitle("Firma digitalizada");


			// the signature is finalized in a new Thread
			Log.i("DigitalizedSign", "Started Async task");
			AsyncTask<Void, Void, String> endTask = new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					Log.i("DigitalizedSign", "Started doInBackground of async task");

					// first finalize the signature in the previous url
					NetUtil.finalizeOperation(url, apiKey, apiPass, null, sessionID, idDocuments, "pen", digitalizedParams, false);
					String signId = null;
					// second finalize the signature {if needed} in talvivan platform
					if (callFromSdkApi) {
						signId = NetUtil.finalizeOperation(urlTalvivan, apiKey, apiPass, "OK", sessionID, idDocuments, "pen",
								digitalizedParams, true);
					}
					return signId;
				}

				protected void onPostExecute(final String signId) {
					Log.i("DigitalizedSign", "onPostExecute of async task");

					super.onPostExecute(signId);

					// go back to client application

					handler = new Handler();
					handler.post(new Runnable() {

						// These fields of the Runnable are evaluated when it is built inside
						// onPostExecute, before it is posted.
						String urlRedirect = url + "?result=ok&op=pen&sessionID=" + sessionID + "&idDocuments=" + idDocuments + "&idDocument="
								+ idDocuments + "&rnd=" + new Random().nextLong() + "&signId=" + signId;
						final Uri uri = Uri.parse(urlRedirect);
						final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

						public void run() {

							// The result goes back the same way as in send(), and the temporary
							// file is removed before the activity closes.
							if (returnScheme != null) {
								setResult(Activity.RESULT_OK, intent);
							} else {
								startActivity(intent);
							}

							deleteTalvivanFile("document.pdf");
							fileCreated = false;
							finish();
						}
					});

				}
			};

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				endTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
			} else {
				endTask.execute((Void) null);
			}

		} catch (Exception e) {
			// Any exception while building the parameters stops the flow with this toast, and no
			// request is sent.
			Toast.makeText(this, "Error redirecting to the platform", Toast.LENGTH_SHORT).show();

			BugSenseHandler.sendException(e);
		}
	}

	/**
	 * Decodifica el texto que recibimos en la url para que se pueda mostrar a los usuarios
	 * 
	 * @param helpText
	 * @return
	 */
	private String decodeHelpText(String helpText) {
		// The order matters: '+' becomes a space first, and "%2B" becomes '+' only afterwards, so
		// "a+b%2Bc" gives "a b+c". Escapes not listed stay as they are.
		helpText = helpText.replace("+", " ");
		helpText = helpText.replace("%2F", "/");
		helpText = helpText.replace("%3A", ":");
		helpText = helpText.replace("%2B", "+");
		helpText = helpText.replace("%3D", "=");
		helpText = helpText.replace("%26", "&");
		helpText = helpText.replace("%C3%81", "Á");
		helpText = helpText.replace("%C3%89", "É");
		helpText = helpText.replace("%C3%8D", "Í");
		helpText = helpText.replace("%C3%93", "Ó");
		helpText = helpText.replace("%C3%9A", "Ú");
		helpText = helpText.replace("%C3%A1", "á");
		helpText = helpText.replace("%C3%A9", "é");
		helpText = helpText.replace("%C3%AD", "í");
		helpText = helpText.replace("%C3%B3", "ó");
		helpText = helpText.replace("%C3%BA", "ú");
		helpText = helpText.replace("%C3%B1", "ñ");
		helpText = helpText.replace("%C3%91", "Ñ");
		return helpText;
	}

	/**
	 * The id is ignored, so every id gets the same indeterminate, cancelable progress dialog; the
	 * code only uses id 0.
	 */
	protected Dialog onCreateDialog(int id) {
		final ProgressDialog progreso = new ProgressDialog(this);
		progreso.setTitle(getResources().getString(R.string.msg_view_dialog_title));
		progreso.setMessage(getResources().getString(R.string.msg_view_dialog_inprogress));
		progreso.setIndeterminate(true);
		progreso.setCancelable(true);
		progreso.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return progreso;
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Returning from MuPDF or any other screen removes a dialog left open; exceptions here
			// are ignored.
			removeDialog(0);
		} catch (Exception e) {
		}
	}

	/**
	 * Captura cuando entra nuevamente, siempre que salgamos mediante startActivityForResult para MuPDF
	 */

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// VIEW_PDF only closes the dialog. For the placement screen, PUT_SIGN_OK deletes the
		// temporary file and finalizes, and PUT_SIGN_CANCEL closes the dialog; other results leave
		// the dialog for onResume.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == VIEW_PDF) {
			removeDialog(0);
		} else if (resultCode == PUT_SIGN_OK) {
			Toast.makeText(activity, getResources().getString(R.string.final_digitalized_sign), Toast.LENGTH_LONG).show();

			deleteTalvivanFile("document.pdf");
			endDigitalizedSign();
		} else if (resultCode == PUT_SIGN_CANCEL) {
			removeDialog(0);
		}
	}

	/**
	 * Can be called from any thread: a new thread only posts the toast to handler, and handler's
	 * thread shows it.
	 */
	public void showToastText(final String message) {
		Runnable mUpdateResults = new Runnable() {
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		};

		// delegate it to your handler
		Thread thread = new Thread() {
			@Override
			public void run() {
				handler.post(mUpdateResults);
			}
		};
		thread.start();

	}

	/**
	 * Método que elimina el archivo temporal guardado en el directorio talvivan del
	 * almacenamiento propio de la aplicación, junto con dicho directorio.
	 * 
	 * @param name
	 */
	public void deleteTalvivanFile(String name) {
		try {
			// The file lives in the app cache under "talvivan". The directory is deleted only when
			// the file existed, and File.delete on a directory succeeds only if it is empty, so b
			// records the result.
			File dirPdfFile = new File(getCacheDir(), "talvivan");
			final File pdfFile = new File(dirPdfFile, name);
			if (pdfFile.exists()) {
				pdfFile.delete();

				// borramos el directorio también
				boolean b = dirPdfFile.delete();
				Log.d("", "Delete temporary file - " + b);
			}

		} catch (Exception e) {
			Log.d("", "Exception delete the temporary file, the file possibly does not exist.");
		}
	}

	/**
	 * Método que crea el archivo pdf para que se pueda ver con MuPDFActivity.
	 * <p/>
	 * Una vez se cree este fichero ya se permite pedir la visualización del mismo.
	 */

	private void createFileToSign() {
		Log.i("DigitalizedSign", "Started Async task");
		// Both flags are reset before the task starts, so any waiting loop waits for this run and
		// not for an earlier one.
		fileCreated = false;
		fileFailed = false;

		AsyncTask<Activity, Void, Void> newFileTask = new AsyncTask<Activity, Void, Void>() {

			@Override
			protected Void doInBackground(Activity... params) {

				Log.i("DigitalizedSign", "Started doInBackground of async task");

				try {

					// With no documents from the URI, the original is downloaded on a separate
					// thread, and this task waits for it with 50 ms sleeps. If null bytes come
					// back, the write below throws, and the generic catch reports it.
					if (documentsVOList == null || documentsVOList.isEmpty()) {
						// Es necesario recuperar del servidor el pdf.
						documentsVOList = new ArrayList<DocumentVO>();
						Thread t = new Thread() {

							@Override
							public void run() {
								byte[] docBytes = NetUtil.getOriginalDocument(sessionID, idDocuments, url);
								documentsVOList.add(new DocumentVO("document.pdf", docBytes, TypeFile.PDF));
							}
						};
						t.start();
						while (t.isAlive()) {
							Thread.sleep(50);
						}

					}

					// Only the first document is written, whatever the list size, always to the
					// fixed name document.pdf, which replaces any earlier copy.
					DocumentVO doc = documentsVOList.get(0);
					byte[] dataToSign = doc.getDataToSign();

					// seleccionamos la ruta en la que se guardara el archivo
					File dirPdfFile = new File(getCacheDir(), "talvivan");
					dirPdfFile.mkdirs();

					pdfFile = new File(dirPdfFile, "document.pdf");

					FileOutputStream fos = new FileOutputStream(pdfFile);
					try {
						fos.write(dataToSign);
					} finally {
						fos.close();
					}
					// cambiamos el flag indicando que acabamos de crear el archivo.
					fileCreated = true;

				} catch (FileNotFoundException e) {
					showToastText("Document not found");
					BugSenseHandler.sendException(e);
					e.printStackTrace();
				} catch (IOException e) {
					showToastText("Error reading the document");
					e.printStackTrace();
					BugSenseHandler.sendException(e);
				} catch (Exception e) {
					showToastText("Error retrieving the document to sign");
					e.printStackTrace();
					BugSenseHandler.sendException(e);
				}
				// Set after every catch, so exactly one of the two flags is true when the task
				// ends.
				fileFailed = !fileCreated;
				return null;
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			newFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		} else {
			newFileTask.execute(this);
		}

	}

	// Elimina el documento temporal antes de salir
	@Override
	public void onBackPressed() {
		// The temporary PDF is removed before the default back behaviour closes the activity.
		deleteTalvivanFile("document.pdf");
		super.onBackPressed();
	}

	// GETTER AND SETTERS

	public TalvivanActivity getActivity() {
		// Plain accessors over the parsed launch state. Setters change only the field and start no
		// flow.
		return activity;
	}

	public void setActivity(TalvivanActivity activity) {
		this.activity = activity;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public String getIdDocuments() {
		return idDocuments;
	}

	public void setIdDocuments(String idDocuments) {
		this.idDocuments = idDocuments;
	}

	public String getSerialNumberFilter() {
		return serialNumberFilter;
	}

	public void setSerialNumberFilter(String serialNumberFilter) {
		this.serialNumberFilter = serialNumberFilter;
	}

	public String getCAFilter() {
		return CAFilter;
	}

	public void setCAFilter(String cAFilter) {
		CAFilter = cAFilter;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getApiPass() {
		return apiPass;
	}

	public void setApiPass(String apiPass) {
		this.apiPass = apiPass;
	}

	public List<DocumentVO> getDocumentsVOList() {
		return documentsVOList;
	}

	public void setDocumentsVOList(List<DocumentVO> documentsVOList) {
		this.documentsVOList = documentsVOList;
	}

	public String getTypeFormatSign() {
		return typeFormatSign;
	}

	public void setTypeFormatSign(String typeFormatSign) {
		this.typeFormatSign = typeFormatSign;
	}

	public String getReturnScheme() {
		return returnScheme;
	}

	public void setReturnScheme(String returnScheme) {
		this.returnScheme = returnScheme;
	}

	public String getUrlTalvivan() {
		return urlTalvivan;
	}

	public void setUrlTalvivan(String urlTalvivan) {
		this.urlTalvivan = urlTalvivan;
	}

	/**
	 * After loadParams this is the number of documents actually built, not the count sent in the
	 * URI.
	 */
	public int getNumDocuments() {
		return numDocuments;
	}

	public void setNumDocuments(int numDocuments) {
		this.numDocuments = numDocuments;
	}
}
