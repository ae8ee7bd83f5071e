/*
 * Checks two things AppController does on its shared instance: storing a preference encrypted and
 * reading it back, and scaling sizes from display metrics.
 */
package jp.co.seltazo.html5app.config;

import static org.junit.Assert.*;

import android.util.Base64;
import android.util.DisplayMetrics;

import com.telrirex.premium.appli.lien.MainActivity;

import jp.lantemex.CipherUtil;
import jp.lantemex.DialogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

	@Test
	public void encryptedPreferenceRoundTripsAndOtherwiseReadsEmpty() throws Exception {
		AppController c = AppController.getInstance();
		c.activity = Robolectric.buildActivity(MainActivity.class).get();
		c.saveEncrypted("debug_pw", "secret");
		// What lands in the preferences must not be the plain value.
		assertNotEquals("secret", DialogUtils.readPreference(c.activity, "debug_pw"));
		assertEquals("secret", c.loadDecrypted("debug_pw"));
		// a value encrypted under another key, and no value at all
		byte[] other = CipherUtil.encrypt("secret".getBytes(), CipherUtil.toAesKey("another key".getBytes()));
		DialogUtils.writePreference(c.activity, "debug_pw", Base64.encodeToString(other, 0));
		// A value that fails to decrypt reads back as an empty string, the same as a key never
		// written.
		assertEquals("", c.loadDecrypted("debug_pw"));
		assertEquals("", c.loadDecrypted("never_written"));
	}

	@Test
	public void toScreenScalesByScreenWidthAndReservedHeightSetsBaseHeight() {
		AppController c = AppController.getInstance();
		DisplayMetrics m = new DisplayMetrics();
		m.widthPixels = 720;
		m.heightPixels = 1280;
		c.reservedHeight = 80;
		c.setDisplayMetrics(m);
		// The expected numbers fit a scale of 720 / 320 = 2.25: 160 × 2.25 = 360, and (1280 − 80)
		// / 2.25 ≈ 533.3, truncated to 533.
		assertEquals(360, c.toScreen(160));
		assertEquals(533, (int) c.baseHeight);
	}
}
