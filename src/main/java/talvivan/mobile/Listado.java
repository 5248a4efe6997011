/*
 * Shows a list of application titles loaded from XML over the network, and opens Detalle for the
 * tapped row. onCreate prepares a progress dialog and starts cargaXML, whose background step calls
 * consultaDatos to turn each item element into a semicolon-joined record. onPostExecute lists the
 * first field of each record. The records stay in aplicaciones, which the click listener indexes
 * by row position.
 */
package talvivan.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Listado extends Activity {

	// variables
	public final String detalleAplicacion = "";
	protected static final int REQUEST_CODE = 10;
	public ProgressDialog myProgressDialog = null;
	private ProgressBar pbarProgreso;
	private Intent intentAplicaciones;
	private Bundle reicieveParams;
	private ProgressDialog pDialog;
	/**
	 * Records of the form title;link;description;icon;tag, kept in row order; null until loading
	 * finishes, and still null if it failed.
	 */
	private String[] aplicaciones = null;
	private cargaXML peticionXML;
	// variables inicializadas
	public String aplicacionDetalle = null;
	public String aplicacionDetalleImagen = null;


	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listado);

		Log.i("Listado", "Entro dentro de listado");

		// The dialog uses a 0 to 100 scale, and the task steps it through 0, 10, 50, 80 and 100
		// before dismissing it.
		this.pDialog = new ProgressDialog(this);
		this.pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.pDialog.setMessage("Procesando...");
		this.pDialog.setCancelable(true);
		this.pDialog.setMax(100);

		intentAplicaciones = new Intent(this, Listado.class);

		peticionXML = new cargaXML();
		peticionXML.execute();

		ListView lvstring = (ListView) findViewById(R.id.Detalle_Aplicacion);
		lvstring.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View lista, int position,
					long id) {
				ListView lv = (ListView) findViewById(R.id.Detalle_Aplicacion);
				Object o = lv.getItemAtPosition(position);
				// Siempre que pulso una opcion aparece en consola o logcat esto
				// es para saber en el log que enlace estoy pulsando.
				Log.i("Detalle",
						"entro cuando hago click " + o.toString());
				
				
				Log.i("Detalle",
						"sacando informacion " + lv.getItemIdAtPosition(position));

				//pasamos los campos	
				
				Log.i("Detalle",
						"sacando informacion " + aplicaciones[position]);

				// The -1 limit keeps trailing empty fields, so a record built from five values
				// gives at least five elements; Foo;L;Bar;I; gives [Foo, L, Bar, I, empty], and
				// indexes 0 to 3 are present.
				String[] camposTemp = aplicaciones[position].split(";", -1);
				
				Log.i("Content ","<b>"+camposTemp[0] + "</b><br/>"+camposTemp[2]+"<br /><a href="+camposTemp[1] +"> Pagina Web </a> ");
				Intent intent = new Intent(Listado.this, Detalle.class);
				intent.putExtra("detalleAplicacion", "<b>"+camposTemp[0] + "</b><br/>"+camposTemp[2]);
				intent.putExtra("logoAplicacion", camposTemp[3]);
				intent.putExtra("logoEnlace", camposTemp[1]);
				
				
				aplicacionDetalle = "<b>"+camposTemp[0] + "</b><br/>"+camposTemp[2]+"<br /><a href="+camposTemp[1] +"> Pagina Web </a> ";
				aplicacionDetalleImagen = camposTemp[3];
				// REQUEST_CODE tags this launch so a result coming back from Detalle can be
				// matched to it.
				startActivityForResult(intent, REQUEST_CODE);

			}
		});

	}

	@Override
	protected void onDestroy() {
		// la carga no vuelve a esta pantalla una vez cerrada
		peticionXML.cancel(false);
		// cancel(false) above lets a running download finish but runs onCancelled instead of
		// onPostExecute, so the list is not filled after destruction and the dialog has to be
		// dismissed here.
		pDialog.dismiss();
		super.onDestroy();
	}

	// invocaciones asyncrona de XML
	private class cargaXML extends AsyncTask<String[], Integer, String[]> {

		/**
		 * Runs off the main thread and also writes the shared aplicaciones field, since the click
		 * listener reads the field rather than the returned value.
		 */
		@Override
		protected String[] doInBackground(String[]... params) {

			pDialog.setProgress(10);
			aplicaciones = consultaDatos();
			pDialog.setProgress(50);

			return aplicaciones;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int progreso = values[0];
			pDialog.setProgress(progreso);
		}

		@Override
		protected void onPreExecute() {

			pDialog.setProgress(0);
			pDialog.show();

		}

		@Override
		protected void onPostExecute(String[] aplicaciones) {
			try {

				// Wrapped because toString throws when loading failed and aplicaciones is null;
				// that case is then handled by the check below.
				Log.i(
						"THREAD",
						"aqui tenemos la variables aplicaciones: "
								+ aplicaciones.toString());

			} catch (Exception e) {
				Log.i("THREADERROR", "este es el error: " + e);
			}

			if (aplicaciones != null) {

				String[] titulos = new String[aplicaciones.length];
				String[] camposTemp = new String[aplicaciones.length];

				for (int i = 0; i < aplicaciones.length; i++) {

					try {
						// Without a limit, trailing empty fields are dropped; a record of only
						// separators gives an empty array, the index throws, and that title stays
						// null.
						camposTemp = aplicaciones[i].split(";");
						Log.i("Aplicaciones",
								"titulo: " + camposTemp[0]);
						titulos[i] = camposTemp[0];

					} catch (Exception e) {

					}
				}
				// Fijar el valor de la barra de progreso.
				pDialog.setProgress(80);
				// Creamos el opbjeto ListView.
				ListView lvstring = (ListView) findViewById(R.id.Detalle_Aplicacion);
				// Controlador Adaptador.
				ArrayAdapter<String> adaptador = new ArrayAdapter<String>(
						Listado.this,
						android.R.layout.simple_list_item_1, titulos);
				adaptador.notifyDataSetChanged();

				lvstring.setAdapter(adaptador);
				lvstring.setClickable(true);
				// Fijar el valor de la barra de progreso.
				pDialog.setProgress(100);

			} else {

				// Sin Conexion.
				Toast toast = Toast.makeText(Listado.this, "Sin conexion de datos.",
						Toast.LENGTH_SHORT);
				// Only a null from consultaDatos reaches this branch; zero items give an empty
				// array and an empty list instead.
				toast.show();
			}

			pDialog.dismiss();
		}

		protected void onCancelled() {
			Toast.makeText(Listado.this, "Tarea cancelada!",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Blocking download and parse, which is why it is called from doInBackground. Returns one
	 * record per item element, or null if parsing or reading throws, which onPostExecute reports
	 * as no connection.
	 */
	public String[] consultaDatos() {

		String URL = "http://services.signing-vendor.example/appManager/externalApp";
		String KEY_ITEM = "item";
		String KEY_TITLE = "title";
		String KEY_LINK = "link";
		String KEY_DESCRIPTION = "description";
		String KEY_ICON = "icon";
		String KEY_TAG = "tag";

		// res xml y parser
		XMLParser parser = new XMLParser();
		String xml = parser.getXmlFromUrl(URL);
		Log.i("MyActivity", "este es el xml " + xml);
		String[] stringsTemp = null;

		try {

			Document doc = parser.getDomElement(xml);

			NodeList nl = doc.getElementsByTagName(KEY_ITEM);
			String[] strings = new String[nl.getLength()];
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);

				String title = parser.getValue(e, KEY_TITLE);
				String link = parser.getValue(e, KEY_LINK);
				String description = parser.getValue(e, KEY_DESCRIPTION);
				String icon = parser.getValue(e, KEY_ICON);
				String tag = parser.getValue(e, KEY_TAG);

				// This order fixes the indexes the click listener reads: 0 title, 1 link, 2
				// description, 3 icon.
				strings[i] = title + ";" + link + ";" + description + ";" + icon + ";" + tag;

			}

			// Set only after the loop completes, so a failure partway through returns null rather
			// than a partly filled array.
			stringsTemp = strings;

		} catch (Exception e) {
			Log.i("XML", "No hay conexion a internet o la direccion no es valida");
		}

		return stringsTemp;
	}
}
