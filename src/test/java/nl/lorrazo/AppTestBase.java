package nl.lorrazo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import backend.SocialServer;
import nl.jalsatia.social.main.BranchManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against its own stand-in server on a loopback port, on a copy of stubs/backend/data.json.
 * AsyncTasks run their background part at once, so idle() delivers every result.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected SocialServer server;

	@Before
	public void startServer() throws Exception {
		File data = File.createTempFile("social", ".json");
		data.deleteOnExit();
		Files.copy(new File("stubs/backend/data.json").toPath(), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		server = new SocialServer(data);
		server.start(0);
		System.setProperty("social.server", server.baseUrl());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		BranchManager.getInstance().destroy();
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("social.server");
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context());
	}

	/** Runs everything that is queued on the main looper. */
	protected static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most five seconds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		assertTrue("condition not met in time", condition.getAsBoolean());
	}
}
