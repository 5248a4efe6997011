/*
 * Checks the vendor app list and the detail screen it opens. It covers loading the list from a
 * server on port 80, the extras each entry passes on, the logo download and its link, the toast
 * shown when nothing answers, and closing the loading dialog when the screen is recreated.
 */
package talvivan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.PlatformServer;

/**
 * The vendor's app list, from the URL in Listado.consultaDatos: the hosts file that surefire gives
 * the JVM points its host at this machine, where the server replacement listens on port 80.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {

	@Test
	public void listsTheAppsAndAnEntryShowsItsDetail() throws Exception {
		// The server takes port 80, which the last test also binds. It is therefore stopped in
		// finally, even when an assertion fails.
		PlatformServer server = new PlatformServer(80, Jobs.KEY, Jobs.PASS);
		try {
			Listado listado = Robolectric.buildActivity(Listado.class).setup().get();
			ListView list = (ListView) listado.findViewById(R.id.Detalle_Aplicacion);
			Jobs.waitFor("the list", () -> list.getAdapter() != null);
			assertEquals(3, list.getAdapter().getCount());
			assertEquals("Firma en movilidad", list.getAdapter().getItem(0));
			assertEquals("Portafirmas", list.getAdapter().getItem(1));

			// The third entry has no logo, so its intent carries an empty logoAplicacion.
			shadowOf(list).performItemClick(2);
			Intent noIcon = shadowOf(listado).getNextStartedActivity();
			assertEquals("", noIcon.getStringExtra("logoAplicacion"));
			assertEquals("http://services.signing-vendor.example/demo/", noIcon.getStringExtra("logoEnlace"));

			shadowOf(list).performItemClick(1);
			Intent intent = shadowOf(listado).getNextStartedActivity();
			assertEquals(Detalle.class.getName(), intent.getComponent().getClassName());

			// The detail screen is built from the intent the list started, the same way the system
			// would launch it.
			Detalle detalle = Robolectric.buildActivity(Detalle.class, intent).setup().get();
			String text = ((TextView) detalle.findViewById(R.id.texto_aplicacion)).getText().toString();
			assertTrue(text, text.startsWith("Portafirmas") && text.contains("pendientes de firma"));
			ImageView logo = (ImageView) detalle.findViewById(R.id.logo_aplicacion);
			// The logo comes from a background download, so the test waits for the drawable to
			// appear.
			Jobs.waitFor("the logo", () -> logo.getDrawable() != null);

			logo.performClick();
			Intent link = shadowOf(detalle).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertEquals("http://services.signing-vendor.example/apps/portafirmas", link.getDataString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void withNoAnswerSaysThereIsNoConnection() {
		// No server is started here, so the list request gets no answer and the screen must say so
		// in a toast.
		Robolectric.buildActivity(Listado.class).setup();
		Jobs.waitFor("the toast", () -> "Sin conexion de datos.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void turningTheScreenWhileTheListLoadsClosesItsDialog() throws Exception {
		// A socket bound to loopback port 80 that never accepts leaves the request waiting with no
		// answer, so the loading dialog stays up. The socket is closed when the block ends.
		try (ServerSocket silent = new ServerSocket(80, 1, InetAddress.getLoopbackAddress())) {
			ActivityController<Listado> screen = Robolectric.buildActivity(Listado.class).setup();
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			// recreate destroys the activity, and the dialog must be dismissed along with it
			// rather than left showing.
			screen.recreate();
			assertFalse(loading.isShowing());
		}
	}
}
