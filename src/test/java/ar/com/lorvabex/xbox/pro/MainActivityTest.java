package ar.com.lorvabex.xbox.pro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void withNoAccountTheMainScreenAsksForOne() throws Exception {
		Device.prepare();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device.settle(1000);
		TextView status = main.findViewById(R.id.txtMessages);
		assertEquals(main.getString(R.string.res_noEmail), status.getText().toString());
	}
}
