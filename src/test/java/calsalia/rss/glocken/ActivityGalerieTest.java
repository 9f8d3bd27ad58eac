/*
 * Drives ActivityGalerie under Robolectric with an intent that carries the same extras a list row
 * passes. It checks the shared database, the shared GL view being hung under R.id.main, pause and
 * resume of the static player, the countdown while pictures load, the about panel and the compass
 * heading. Before each test the database is closed so the screen opens it again, and a ten-second
 * track is registered for LINK so the player has media to play.
 */
package calsalia.rss.glocken;

import static calsalia.rss.glocken.FeedTest.idle;
import static calsalia.rss.glocken.FeedTest.loop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/** The gallery on a device with OpenGL ES 2.0, opened as a row of the list opens it, and its compass. */
@RunWith(RobolectricTestRunner.class)
public class ActivityGalerieTest {
	private static final String LINK = "http://localhost:8808/grosse-glocke.mp3";
	/**
	 * The app's data directory; class setup creates it and deletes any datenbank already there, so
	 * the first test sees the file created by the screen itself.
	 */
	private static final File DIR = new File("/data/data/calsalia.rss.glocken");
	/**
	 * Gravity straight along the device's z axis, as a device lying flat reports it.
	 */
	private static final float[] FLAT = {0f, 0f, 9.81f};
	// The earth's field seen by a device lying flat, facing north, east, south and west.
	private static final float[][] FACING = {{0f, 20f, -40f}, {-20f, 0f, -40f}, {0f, -20f, -40f}, {20f, 0f, -40f}};

	@BeforeClass
	public static void device() {
		DIR.mkdirs();
		new File(DIR, "datenbank").delete();
	}

	@Before
	public void setUp() {
		// Each test's screen opens the shared database again.
		if (DBAdapter.mDB != null)
			DBAdapter.mDB.close();
		// MediaInfo(10000, 0) gives LINK a 10000 ms track with no preparation delay, so it can be
		// prepared and played at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LINK), new MediaInfo(10000, 0));
	}

	private static ActivityController<ActivityGalerie> open() {
		Intent intent = new Intent().putExtra(Mp3Player.KEX_LINK, LINK).putExtra(Mp3Player.KEX_LOGO, R.drawable.icon);
		return Robolectric.buildActivity(ActivityGalerie.class, intent).setup();
	}

	/** The player the gallery keeps across its screens. */
	private static MediaPlayer player() throws Exception {
		// The player is read by reflection from a static field, because the gallery keeps it there
		// rather than on one screen instance.
		Field field = ActivityGalerie.class.getDeclaredField("mMP");
		field.setAccessible(true);
		return (MediaPlayer) field.get(null);
	}

	@Test
	public void opensTheDatabaseAttachesTheGlViewAndPlaysAgainAfterAPause() throws Exception {
		ActivityController<ActivityGalerie> controller = open();
		Activity activity = controller.get();
		assertTrue(new File(DIR, "datenbank").exists());
		Cursor c = DBAdapter.mDB.select("SELECT count(*) FROM sqlite_master");
		assertTrue(c.moveToFirst());
		c.close();

		// Setup does not attach the view yet; after 200 ms of main looper time it hangs under
		// R.id.main.
		assertEquals(null, GlSurfaceView.mGlSurfaceView.getParent());
		idle(200);
		assertSame(activity.findViewById(R.id.main), GlSurfaceView.mGlSurfaceView.getParent());
		MediaPlayer player = player();
		loop(player::isPlaying);
		// Pausing the screen must stop playback and resuming must start the same player again.
		controller.pause();
		assertFalse(player.isPlaying());
		controller.resume();
		assertTrue(player.isPlaying());
	}

	@Test
	public void loadingThePicturesCountsDownThenStartsTheGame() throws Exception {
		Activity activity = open().get();
		idle(200);
		GlSurfaceView view = GlSurfaceView.mGlSurfaceView;
		TextView text = (TextView) activity.findViewById(R.id.text);

		// This thread acts as the GL thread.
		view.onSurfaceCreated(null, null);
		// onSurfaceCreated posts one message per picture; running only the first leaves 27 to
		// load, shown through gl_update, and the game has not started yet.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(String.format(activity.getString(R.string.gl_update), 27), text.getText().toString());
		assertFalse(view.mStarted);
		// Running the remaining messages brings the count to 0, which clears the text and starts
		// the game.
		idle(0);
		assertEquals("", text.getText().toString());
		assertTrue(view.mStarted);
		// With the game started, a frame after an 800 by 480 surface runs the drawing loop over
		// all pictures.
		view.onSurfaceChanged(null, 800, 480);
		view.onDrawFrame(null);
	}

	@Test
	public void aConfigurationChangeKeepsTheGlView() {
		ActivityController<ActivityGalerie> controller = open();
		idle(200);
		GlSurfaceView view = GlSurfaceView.mGlSurfaceView;
		Activity before = controller.get();
		// recreate builds a new activity, yet the static view is kept and hung again under the new
		// screen's R.id.main.
		controller.recreate();
		idle(200);
		assertNotSame(before, controller.get());
		assertSame(view, GlSurfaceView.mGlSurfaceView);
		assertSame(controller.get().findViewById(R.id.main), view.getParent());
	}

	@Test
	public void theLogoTogglesTheAboutPanelAndOkHidesIt() {
		Activity activity = open().get();
		View about = activity.findViewById(R.id.about);
		View logo = activity.findViewById(R.id.logo);
		assertEquals(View.INVISIBLE, about.getVisibility());
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		assertTrue(((TextView) activity.findViewById(R.id.copyright)).getText().toString().contains(year));
		logo.performClick();
		assertEquals(View.VISIBLE, about.getVisibility());
		logo.performClick();
		assertEquals(View.INVISIBLE, about.getVisibility());
		// Opened once more, the panel is closed by ok instead of the logo.
		logo.performClick();
		activity.findViewById(R.id.ok).performClick();
		assertEquals(View.INVISIBLE, about.getVisibility());
	}

	private static void sense(SensorManager manager, Sensor sensor, float[] values) {
		// Hands the built event straight to every listener registered with the shadowed manager,
		// as a real reading would arrive.
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
	}

	@Test
	public void compassReadingsTurnTheGlView() {
		Context context = RuntimeEnvironment.getApplication();
		SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(manager).addSensor(accelerometer);
		shadowOf(manager).addSensor(magnetometer);
		open();
		sense(manager, accelerometer, FLAT);
		// A flat device whose field lies as in FACING[1] faces east, so the shared view's heading
		// becomes 90 degrees.
		sense(manager, magnetometer, FACING[1]);
		assertEquals(90f, GlSurfaceView.mGlSurfaceView.mDegree, 0.01f);
	}

	@Test
	public void theHeadingForNorthEastSouthAndWest() {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		for (int i = 0; i < FACING.length; i++) {
			final float[] heading = new float[1];
			// Overriding show captures the heading GlKompass computes, with no screen or view
			// involved.
			GlKompass kompass = new GlKompass() {
				@Override
				protected void show(float degree) {
					heading[0] = degree;
				}
			};
			kompass.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, FLAT).build());
			kompass.onSensorChanged(SensorEventBuilder.newBuilder(magnetometer, FACING[i]).build());
			// FACING lists north, east, south and west in that order, so entry i must give 90 * i
			// degrees: 0, 90, 180 and 270.
			assertEquals(90f * i, heading[0], 0.01f);
		}
	}
}
