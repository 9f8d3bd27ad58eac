/*
 * Opens Mp3Player with the four extras a list row sends. It checks play, pause, rewind, replay
 * after the end, keeping the track across a rotation, retrying after a failed load, leaving, and
 * About from both the list's menu and the player's logo. A create listener keeps the newest
 * MediaPlayer in mPlayer, and every test ends with Mp3Player.Destroy so no player carries over
 * into the next.
 */
package calsalia.rss.glocken;

import static calsalia.rss.glocken.FeedTest.idle;
import static calsalia.rss.glocken.FeedTest.loop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player, opened as a row of the list opens it, and About, from the list and the player. */
@RunWith(RobolectricTestRunner.class)
public class Mp3PlayerTest {
	private static final String LINK = "http://localhost:8808/grosse-glocke.mp3";
	private MediaPlayer mPlayer;

	@Before
	public void player() {
		// Each MediaPlayer created afterwards overwrites mPlayer, so the tests always look at the
		// newest one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = player);
	}

	@After
	public void release() {
		Mp3Player.Destroy();
	}

	private static void media() {
		// Registers a 10000 ms track with no preparation delay for LINK; a test that skips this
		// gets a load that fails.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LINK), new MediaInfo(10000, 0));
	}

	private static ActivityController<Mp3Player> controller() {
		Intent intent = new Intent()
				.putExtra(Mp3Player.KEX_LINK, LINK)
				.putExtra(Mp3Player.KEX_HEADLINE, "Große Glocke")
				.putExtra(Mp3Player.KEX_DESCRIPTION, "Vollgeläut")
				.putExtra(Mp3Player.KEX_LOGO, R.drawable.icon);
		return Robolectric.buildActivity(Mp3Player.class, intent).setup();
	}

	private static Activity open() {
		return controller().get();
	}

	private static int progress(Activity activity) {
		return ((ProgressBar) activity.findViewById(R.id.progress_play)).getProgress();
	}

	@Test
	public void playsPausesResumesAndRewinds() throws Exception {
		media();
		Activity activity = open();
		assertEquals("Große Glocke", ((TextView) activity.findViewById(R.id.headline)).getText().toString());
		assertEquals("Vollgeläut", ((TextView) activity.findViewById(R.id.description)).getText().toString());
		loop(() -> mPlayer.isPlaying());
		// The progress bar's maximum matches the 10000 ms duration, and one second of looper time
		// moves it past 0.
		assertEquals(10000, ((ProgressBar) activity.findViewById(R.id.progress_play)).getMax());
		idle(1000);
		assertTrue(progress(activity) > 0);

		View button = activity.findViewById(R.id.button);
		// A tap toggles between pause and play; a long press stops and seeks back to the start.
		button.performClick();
		assertFalse(mPlayer.isPlaying());
		button.performClick();
		assertTrue(mPlayer.isPlaying());
		button.performLongClick();
		assertFalse(mPlayer.isPlaying());
		// The player ends its seek on the main looper.
		idle(0);
		assertEquals(0, mPlayer.getCurrentPosition());
		assertEquals(0, progress(activity));
	}

	@Test
	public void aTapAfterTheEndReplays() throws Exception {
		media();
		Activity activity = open();
		loop(() -> mPlayer.isPlaying());
		// 11000 ms of looper time runs past the 10000 ms track, so playback has ended and the
		// progress bar is hidden.
		idle(11000);
		assertFalse(mPlayer.isPlaying());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_play).getVisibility());

		activity.findViewById(R.id.button).performClick();
		assertTrue(mPlayer.isPlaying());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_play).getVisibility());
	}

	@Test
	public void aRotationWhilePlayingKeepsTheTrack() throws Exception {
		AtomicInteger loads = new AtomicInteger();
		// The provider counts each load of a source, so a second load after the rotation would
		// show up as 2.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			loads.incrementAndGet();
			return new MediaInfo(10000, 0);
		});
		ActivityController<Mp3Player> player = controller();
		loop(() -> mPlayer.isPlaying());
		player.recreate();
		// The sleep and idle give any background load time to happen before the count is checked.
		Thread.sleep(100);
		idle(200);
		assertEquals(1, loads.get());
		assertTrue(mPlayer.isPlaying());
		assertEquals(View.VISIBLE, player.get().findViewById(R.id.button).getVisibility());
	}

	@Test
	public void aRotationWhileLoadingPlaysOnTheNewScreen() throws Exception {
		CountDownLatch rotated = new CountDownLatch(1);
		// The provider blocks the load until the screen has been recreated, so the loaded track
		// must reach the new screen and not the destroyed one.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try {
				rotated.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			return new MediaInfo(10000, 0);
		});
		ActivityController<Mp3Player> player = controller();
		player.recreate();
		rotated.countDown();
		loop(() -> mPlayer.isPlaying());
		assertEquals(View.VISIBLE, player.get().findViewById(R.id.button).getVisibility());
	}

	@Test
	public void aFailedLoadShowsTheErrorAndATapLoadsAgain() throws Exception {
		Activity activity = open();
		View button = activity.findViewById(R.id.button);
		// Without media() the load fails; the button turning visible marks the end of loading,
		// with the error toast already up.
		loop(() -> button.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertFalse(mPlayer.isPlaying());

		// Once the media is registered, a tap on the same button loads again and plays.
		media();
		button.performClick();
		loop(() -> mPlayer.isPlaying());
	}

	@Test
	public void aLongPressOnTheLogoLeaves() throws Exception {
		media();
		Activity activity = open();
		loop(() -> mPlayer.isPlaying());
		// A long press on the logo finishes the player, while a plain tap opens About, as the test
		// further down shows.
		activity.findViewById(R.id.logo).performLongClick();
		assertTrue(activity.isFinishing());
	}

	private static void assertAboutShowsTheYearAndOkCloses() {
		// getLatestDialog returns the dialog shown most recently, here the About from the list's
		// menu or the player's logo.
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		assertTrue(((TextView) about.findViewById(R.id.copyright)).getText().toString().contains(year));
		about.findViewById(R.id.ok).performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void aboutFromTheListsMenuAndThePlayersLogo() throws Exception {
		Activity list = Robolectric.buildActivity(GlockenActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(list);
		// RoboMenu is a plain menu that lets the menu callbacks be called directly; About is its
		// first item.
		assertTrue(list.onCreateOptionsMenu(menu));
		assertEquals(list.getString(R.string.menu_about), menu.getItem(0).getTitle().toString());
		list.onOptionsItemSelected(menu.getItem(0));
		assertAboutShowsTheYearAndOkCloses();

		media();
		Activity player = open();
		player.findViewById(R.id.logo).performClick();
		assertAboutShowsTheYearAndOkCloses();
	}

	@Test
	public void leavingTheListReleasesThePlayer() throws Exception {
		ActivityController<GlockenActivity> list = Robolectric.buildActivity(GlockenActivity.class).setup();
		media();
		open();
		loop(() -> mPlayer.isPlaying());
		// Destroying the finishing list moves the still playing player to END, its released state.
		list.get().finish();
		list.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mPlayer).getState());
	}
}
