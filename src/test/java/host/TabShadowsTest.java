package host;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.Tabs.class, TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Manager.class})
public class TabShadowsTest {
	public static class Page extends Activity {
		@Override protected void onCreate(Bundle b) { super.onCreate(b); setContentView(new WebView(this)); }
	}
	public static class Tabs extends TabActivity {
		@Override protected void onCreate(Bundle b) {
			super.onCreate(b);
			TabHost h = getTabHost();
			h.addTab(h.newTabSpec("0").setIndicator("A").setContent(new Intent(this, Page.class)));
			h.addTab(h.newTabSpec("1").setIndicator("B").setContent(new Intent(this, Page.class)));
		}
	}

	@Test
	public void tabsCreateTheirActivities() {
		Tabs t = Robolectric.buildActivity(Tabs.class).setup().get();
		Activity first = t.getLocalActivityManager().getActivity("0");
		assertSame(t, first.getParent());
		assertNull(t.getLocalActivityManager().getActivity("1"));
		t.getTabHost().setCurrentTab(1);
		assertSame(t, t.getCurrentActivity().getParent());
		assertNotSame(first, t.getCurrentActivity());
		FrameLayout content = t.getTabHost().getTabContentView();
		assertEquals(2, content.getChildCount());
		assertSame(t.getCurrentActivity().getWindow().getDecorView(), content.getChildAt(1));
		assertTrue(content.getChildAt(1).isAttachedToWindow());
	}
}
