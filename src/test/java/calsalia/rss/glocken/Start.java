package calsalia.rss.glocken;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric, standing in for the device, launches the app through its package's
 * launch intent, runs the main looper until the list is built and prints what the screen shows.
 * Needs the stub feed server (README); the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher class is read from the launch intent rather than named, so the run starts
		// whatever the manifest launches.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		// No limit: it waits until the list is filled or the activity gives up on the feed and
		// finishes with the error toast.
		while (list.getAdapter() == null && !activity.isFinishing()) {
			// Sleeping lets the background fetch run between looper turns.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		System.out.println(activity.getTitle());
		if (activity.isFinishing())
			System.out.println(ShadowToast.getTextOfLatestToast());
		ListAdapter adapter = list.getAdapter();
		// adapter stays null when the feed failed; then no rows print.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			System.out.println("- " + text(row, R.id.title) + " | " + text(row, R.id.date) + " | "
					+ text(row, R.id.duration) + " | " + text(row, R.id.description));
		}
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}
}
