package talvivan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Test
	public void launchedWithNoDataShowsTheThreeButtons() {
		TalvivanActivity activity = Robolectric.buildActivity(TalvivanActivity.class).setup().get();
		assertEquals("Aplicaciones", ((Button) activity.findViewById(R.id.btn_apps)).getText().toString());
		assertTrue(activity.findViewById(R.id.btn_demo).isShown());
		assertTrue(activity.findViewById(R.id.btn_mail).isShown());
	}
}
