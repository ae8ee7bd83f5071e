/*
 * Makes tabs in a TabActivity run as embedded activities under test. The TabActivity shadow hands
 * tab lookups to the real TabActivity code and current-activity lookups to the
 * LocalActivityManager shadow. That shadow builds one controller per tab id, keeps each tab's
 * lifecycle state in a map, and walks activities between states as tabs switch or the parent
 * pauses, stops or is destroyed.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for tabs. Robolectric's own shadows fake TabActivity and TabHost and never
 * create a tab's activity; with these the real TabActivity, TabHost and TabSpec code runs and
 * LocalActivityManager builds each tab's activity with Robolectric, embedded in the tab content
 * as on a device. Use: {@code @Config(shadows = {TabShadows.Tabs.class, TabShadows.Host.class,
 * TabShadows.Spec.class, TabShadows.Manager.class})}.
 */
public class TabShadows {
	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivityGroup {
		@RealObject TabActivity real;

		@Implementation protected TabHost getTabHost() { return reflector(Real.class, real).getTabHost(); }
		@Implementation protected TabWidget getTabWidget() { return reflector(Real.class, real).getTabWidget(); }
		@Implementation protected Activity getCurrentActivity() { return real.getLocalActivityManager().getCurrentActivity(); }
	}

	@ForType(TabActivity.class)
	interface Real {
		@Direct TabHost getTabHost();
		@Direct TabWidget getTabWidget();
	}

	/**
	 * An empty shadow adds no behaviour, so every TabHost method runs its real code.
	 */
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {}

	/** One activity per tab id; as in single mode, only the current one is resumed. */
	@Implements(LocalActivityManager.class)
	public static class Manager {
		/**
		 * The order matters: moveTo compares these values with < and >, so a higher value means
		 * further along the lifecycle.
		 */
		static final int DESTROYED = 0, STOPPED = 1, STARTED = 2, RESUMED = 3;
		@RealObject LocalActivityManager real;
		final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<>();
		final Map<String, Integer> states = new HashMap<>();
		String current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// The tab being left drops to STARTED, which pauses it but does not stop it.
			if (current != null && !current.equals(id)) moveTo(current, STARTED);
			ActivityController<? extends Activity> c = tabs.get(id);
			// A new controller is built when the id is new, or when the intent differs by
			// filterEquals; the old activity is destroyed first.
			if (c == null || !c.get().getIntent().filterEquals(intent)) {
				if (c != null) moveTo(id, DESTROYED);
				Activity parent = reflector(Parent.class, real).getParent();
				// The class is loaded through the parent activity's class loader, and the intent
				// must name a component.
				c = Robolectric.buildActivity(parent.getClassLoader().loadClass(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				Shadows.shadowOf(c.get()).setParent(parent);
				c.create().start().postCreate(null);
				tabs.put(id, c);
				states.put(id, STARTED);
			}
			current = id;
			moveTo(id, RESUMED);
			return c.get().getWindow();
		}

		@Implementation protected Activity getActivity(String id) { return tabs.containsKey(id) ? tabs.get(id).get() : null; }
		@Implementation protected Activity getCurrentActivity() { return getActivity(String.valueOf(current)); }
		@Implementation protected void dispatchResume() { if (current != null) moveTo(current, RESUMED); }
		@Implementation protected void dispatchPause(boolean finishing) { if (current != null) moveTo(current, STARTED); }
		/**
		 * The keys are copied first because moving a tab to DESTROYED removes it from the map
		 * during the loop.
		 */
		@Implementation protected void dispatchStop() { for (String id : new ArrayList<>(tabs.keySet())) moveTo(id, STOPPED); }
		@Implementation protected void dispatchDestroy(boolean finishing) { for (String id : new ArrayList<>(tabs.keySet())) moveTo(id, DESTROYED); }

		private void moveTo(String id, int to) {
			ActivityController<? extends Activity> c = tabs.get(id);
			// The id must already be tracked; for an unknown id, unboxing a null from states.get
			// throws a NullPointerException.
			int from = states.get(id);
			// Example: going from RESUMED to DESTROYED runs pause, then stop, then destroy. Going
			// from STOPPED to RESUMED runs restart, then resume and postResume.
			if (from == STOPPED && to > STOPPED) c.restart();
			if (from < RESUMED && to == RESUMED) c.resume().postResume();
			if (from == RESUMED && to < RESUMED) c.pause();
			if (from > STOPPED && to <= STOPPED) c.stop();
			if (to == DESTROYED) {
				c.destroy();
				tabs.remove(id);
				states.remove(id);
			} else {
				states.put(id, to);
			}
		}
	}

	@ForType(LocalActivityManager.class)
	interface Parent {
		/**
		 * Reads LocalActivityManager's private mParent field, the activity that hosts the tabs.
		 */
		@Accessor("mParent") Activity getParent();
	}
}
