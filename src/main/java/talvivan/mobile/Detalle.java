/*
 * Shows one app from the list: its HTML text in the detail view, and a logo downloaded in the
 * background that opens the app's link when tapped. All three values come from the starting
 * intent's extras, so this screen needs an intent that carries them.
 */
package talvivan.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Detalle de una aplicacion del listado: texto y logo; el logo abre su enlace.
 */
public class Detalle extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detalle);

		// getExtras() is used without a null check, so this screen must be started with extras.
		// The text goes through Html.fromHtml, so its tags become styling.
		Bundle extras = getIntent().getExtras();
		((TextView) findViewById(R.id.texto_aplicacion)).setText(Html.fromHtml(extras.getString("detalleAplicacion")));

		final String enlace = extras.getString("logoEnlace");
		final ImageView logo = (ImageView) findViewById(R.id.logo_aplicacion);
		logo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(enlace)));
			}
		});

		// The download runs on a background thread. The image is set in onPostExecute on the main
		// thread, because views may only be touched there.
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... urls) {
				byte[] bytes = NetUtil.doGet(urls[0], null, null, new HashMap<String, String>());
				// A failed download gives null bytes, and bytes that are not an image make
				// decodeByteArray return null. In either case the logo is set to a null bitmap and
				// shows nothing.
				return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				logo.setImageBitmap(bitmap);
			}
		}.execute(extras.getString("logoAplicacion"));
	}
}
