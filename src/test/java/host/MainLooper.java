package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The tests' wait for the app: its main looper runs while worker threads and timers do their part. */
public class MainLooper {
	/** Runs the main looper idleMillis at a time, at most tries times, until done; fails if it never is. */
	public static void waitFor(int tries, int idleMillis, BooleanSupplier done) {
		for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMillis));
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
		assertTrue(done.getAsBoolean());
	}
}
