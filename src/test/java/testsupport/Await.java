package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for work on other threads, running what they post to the main looper meanwhile. */
public class Await {
	public static void until(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 20 ms bound the wait to about 10 s.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more, so a condition met in the last round still passes.
		assertTrue("waited 10 s", done.getAsBoolean());
	}
}
