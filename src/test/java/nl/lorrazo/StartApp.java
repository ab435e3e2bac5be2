package nl.lorrazo;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import backend.SocialServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part for nl.lorrazo.MainActivity. It starts the stand-in server on a free
 * loopback port, points the app at it, creates MainActivity as Android would, lets the background work and
 * the main looper run until the home screen has loaded, then prints what the screen shows and writes a
 * picture of it to target/screen.png. Run it with: mvn test -Dtest=StartApp [-Dsocial.data=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		File target = new File(System.getProperty("build.dir", "target"));
		target.mkdirs();
		File data = new File(target, "start-data.json");
		Files.copy(new File(System.getProperty("social.data", "stubs/backend/data.json")).toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
		SocialServer server = new SocialServer(data);
		server.start(0);
		System.setProperty("social.server", server.baseUrl());
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			Dialog dialog = null;
			for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
				Thread.sleep(100);
				shadowOf(getMainLooper()).idle();
				DialogFragment branches = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.branch));
				dialog = branches != null ? branches.getDialog() : null;
				ListView list = dialog != null ? (ListView) dialog.findViewById(R.id.listViewBranches) : null;
				if ((list != null && list.getCount() > 0) || activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0).contains("companyName")) {
					break;
				}
			}
			for (int i = 0; i < 10; i++) {
				Thread.sleep(100);
				shadowOf(getMainLooper()).idle();
			}

			View bar = activity.getSupportActionBar().getCustomView();
			System.out.println("Titel: " + (bar instanceof TextView ? ((TextView) bar).getText() : activity.getTitle()));
			for (int id : new int[] { R.id.textViewLeftRow1, R.id.textViewMiddleRow1, R.id.textViewRightRow1, R.id.textViewLeftRow2, R.id.textViewMiddleRow2, R.id.textViewRightRow2 }) {
				TextView button = (TextView) activity.findViewById(id);
				if (button.isShown()) {
					System.out.println("Knop: " + button.getText());
				}
			}
			if (dialog != null && dialog.isShowing()) {
				ListView list = (ListView) dialog.findViewById(R.id.listViewBranches);
				System.out.println("Dialoog: " + activity.getString(R.string.selectbranch));
				for (int i = 0; i < list.getCount(); i++) {
					View row = list.getAdapter().getView(i, null, list);
					System.out.println("  " + ((TextView) row.findViewById(R.id.BranchName)).getText());
				}
			}

			View root = activity.getWindow().getDecorView();
			Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(screen);
			root.draw(canvas);
			if (dialog != null && dialog.isShowing()) {
				// The dialog is a window of its own: draw it dimmed over the activity, as the window manager does.
				canvas.drawColor(Color.argb(128, 0, 0, 0));
				View window = dialog.getWindow().getDecorView();
				canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
				window.draw(canvas);
			}
			try (FileOutputStream out = new FileOutputStream(new File(target, "screen.png"))) {
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Schermafbeelding: " + new File(target, "screen.png"));
		} finally {
			server.stop();
		}
	}
}
