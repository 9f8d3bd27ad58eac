/*
 * Launches the list through the package's launch intent under Robolectric and, for some tests,
 * serves stubs/glocken.xml from the JDK HttpServer on the port GetUrl names. The other test
 * classes reuse idle and loop from here. loop alternates short sleeps of this thread with 200 ms
 * of main looper time, so the feed work off the main thread and the results it posts to the looper
 * both get to run.
 */
package calsalia.rss.glocken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The feed list, launched as the manifest starts it, on stubs/glocken.xml served at GetUrl's port. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
	private HttpServer mServer;

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the main looper run, 200 ms at a time, while background threads work, until done. */
	static void loop(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds, that is about 4 s of real sleep and 40 s of looper time, before the
		// final assertion fails.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle(200);
		}
		assertTrue(done.getAsBoolean());
	}

	private void serve() throws Exception {
		byte[] feed = Files.readAllBytes(Paths.get("stubs/glocken.xml"));
		// A backlog of 0 leaves the queue length to the system default.
		mServer = HttpServer.create(new InetSocketAddress("localhost", 8808), 0);
		mServer.createContext("/glocken.xml", exchange -> {
			// The length is sent up front, so the body is exactly the file's bytes.
			exchange.sendResponseHeaders(200, feed.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(feed);
			}
		});
		mServer.start();
	}

	@After
	public void stop() {
		// Tests that never call serve leave mServer null; stop(0) frees the port at once for the
		// next test.
		if (mServer != null)
			mServer.stop(0);
	}

	private Activity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Checks that the manifest launches GlockenActivity before building it with that very
		// intent.
		assertEquals(GlockenActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(GlockenActivity.class, intent).setup().get();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheAudioItemsDecoded() throws Exception {
		serve();
		Activity activity = launch();
		// The progress indicator shows while loading; once the adapter exists, both it and the
		// logo are hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_laden).getVisibility());
		ListView list = (ListView) activity.findViewById(R.id.list);
		loop(() -> list.getAdapter() != null);

		assertEquals("Glocken", activity.getTitle().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_laden).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.logo).getVisibility());
		// The third item has no audio link and is left out.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Große Glocke", text(row, R.id.title));
		assertEquals("Sun, 06 Dec 2026 10:00:00 +0100", text(row, R.id.date));
		assertEquals("02:00", text(row, R.id.duration));
		// The row shows the decoded string as it is, so markup such as <b> appears as literal
		// text, not formatting.
		assertEquals("Die <b>Große Glocke</b> im Vollgeläut", text(row, R.id.description));
		row = list.getAdapter().getView(1, null, list);
		// Titles and descriptions reach the row with & and angle brackets as plain characters.
		assertEquals("Mittag & Abend", text(row, R.id.title));
		assertEquals("Das Mittagsläuten <12 Uhr>", text(row, R.id.description));
	}

	@Test
	public void aFeedThatCannotBeReadShowsTheErrorAndCloses() throws Exception {
		// No server runs here, so the feed cannot be fetched; the screen toasts R.string.error and
		// finishes.
		Activity activity = launch();
		loop(activity::isFinishing);
		assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTapOpensThePlayerOrWithEs2TheGallery() throws Exception {
		serve();
		Activity activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.list);
		loop(() -> list.getAdapter() != null);

		// With no OpenGL ES 2.0 reported, a tap on row 1 starts Mp3Player with the row's link,
		// headline, description and logo as extras.
		list.performItemClick(null, 1, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Mp3Player.class.getName(), started.getComponent().getClassName());
		assertEquals("http://localhost:8808/mittag.mp3", started.getStringExtra(Mp3Player.KEX_LINK));
		assertEquals("Mittag & Abend", started.getStringExtra(Mp3Player.KEX_HEADLINE));
		assertEquals("Das Mittagsläuten <12 Uhr>", started.getStringExtra(Mp3Player.KEX_DESCRIPTION));
		assertEquals(R.drawable.icon, started.getIntExtra(Mp3Player.KEX_LOGO, 0));

		ConfigurationInfo es2 = new ConfigurationInfo();
		// 0x20000 is version 2.0 in reqGlEsVersion, major number in the high 16 bits; once the
		// device reports it, the same kind of tap opens ActivityGalerie instead.
		es2.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(es2);
		list.performItemClick(null, 0, 0);
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityGalerie.class.getName(), started.getComponent().getClassName());
		assertEquals("http://localhost:8808/grosse-glocke.mp3", started.getStringExtra(Mp3Player.KEX_LINK));
	}
}
