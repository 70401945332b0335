/*
 * Robolectric tests that start VideoPlayActivity on one video, for question 1006, and check
 * playing, pausing, releasing the player and the saved play position, including the round trip
 * through the play-records grid on the main tabs. setUp gives ShadowMediaPlayer a 300 s media
 * entry for PATH and captures each MediaPlayer the activity creates into player. play(...) builds
 * and resumes the activity, then waits until that player is playing. watch(...) advances the main
 * looper's clock, which moves the shadow player's position.
 */
package com.zentavex.tabs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zentavex.TestSupport;
import com.zentavex.database.QuestionPlayRecordDao;
import com.zentavex.fragment.anothor.FragmentExeUserPlayrecord;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.iaskuseniormath.VideoPlayActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The video of question 1006 as the home page's grid opens it. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {
	private static final String PATH = "http://web.example/que/videos/1006_9.mp4";
	private ActivityController<VideoPlayActivity> controller;
	private VideoPlayActivity video;
	private MediaPlayer player;
	private MainTabActivity main;

	@Before
	public void setUp() {
		TestSupport.reset();
		// 300000 ms is the video's length and 0 the preparation delay, so the player is ready at
		// once and positions up to 5 min can be reached.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(300000, 0));
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
	}

	private void play(Intent intent) {
		// Cleared first so the wait below sees the player of this activity, not one left from an
		// earlier play.
		player = null;
		controller = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
		video = controller.get();
		TestSupport.waitFor("the video to play", () -> player != null && player.isPlaying());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void playFromHome() {
		play(new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class).putExtra("questionid", "1006")
				.putExtra("video_path", PATH));
	}

	/** Positions within half a second (the clock also moves a little with the screen's frames). */
	private static void near(int expected, int actual) {
		// The ints widen to the double overload, so 500 is the allowed difference in milliseconds.
		assertEquals(expected, actual, 500);
	}

	private void watch(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void thePathPlays() {
		playFromHome();
		assertEquals(DataSource.toDataSource(PATH), shadowOf(player).getDataSource());
		watch(3000);
		// 3000 ms of looper time gives about 3000 ms of video.
		near(3000, player.getCurrentPosition());
	}

	@Test
	public void playAndPauseSwitch() {
		playFromHome();
		View button = video.findViewById(R.id.start_btn);
		button.performClick();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.start, shadowOf(button.getBackground()).getCreatedFromResId());
		// The 2000 ms spent paused must not count: after resuming, 1000 ms more gives a position
		// near 1000, not 3000.
		watch(2000);
		button.performClick();
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.pause1, shadowOf(button.getBackground()).getCreatedFromResId());
		watch(1000);
		near(1000, player.getCurrentPosition());
	}

	@Test
	public void leavingAPausedVideoReleasesThePlayer() {
		playFromHome();
		video.findViewById(R.id.start_btn).performClick();
		controller.pause().stop().destroy();
		// END is the shadow's state after release(), so pausing, stopping and destroying the
		// activity released the player even though it was already paused.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void leavingStoresThePosition() {
		playFromHome();
		watch(5000);
		int at = player.getCurrentPosition();
		near(5000, at);
		// Pausing alone stores the position: the stored time equals the exact position read just
		// before, with no tolerance.
		controller.pause();
		QuestionPlayRecordDao records = new QuestionPlayRecordDao(video);
		assertEquals(at, records.getPlayTime("1006"));
		assertEquals(PATH, records.getPlayRecords().get(0).getVideopath());
	}

	/** 我的 › 播放记录 on the main tabs, once its one record shows. */
	private GridView playRecords() {
		if (WelcomeActivity.banners == null || WelcomeActivity.banners.isEmpty()) {
			TestSupport.startUp();
		}
		main = TestSupport.mainTabs("student1").get();
		((LinearLayout) main.findViewById(android.R.id.tabs)).getChildAt(4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.btn_examuser_playingrecord).performClick();
		// A one-element array because the lambda below cannot assign a local variable.
		GridView[] grid = new GridView[1];
		TestSupport.waitFor("the play records", () -> (grid[0] = (GridView) main.findViewById(R.id.gv_examuser_playrecord)) != null
				&& grid[0].getChildCount() == 1);
		return grid[0];
	}

	@Test
	public void reopeningFromThePlayRecordsResumesThere() {
		playFromHome();
		// 65000 ms is 1 min 5 s, which the record shows as 01:05.
		watch(65000);
		controller.pause().stop().destroy();
		GridView grid = playRecords();
		assertEquals("播放至  01:05", TestSupport.text(grid.getChildAt(0), R.id.text_examuser_playrecord));
		grid.getChildAt(0).performClick();
		// The click on the record starts an intent on main; playing it must resume near 65000 ms
		// rather than from 0.
		play(shadowOf(main).getNextStartedActivity());
		near(65000, player.getCurrentPosition());
		watch(10000);
		controller.pause();
		// 10 s more from 65 s gives 75000, shown as 01:15; the grid on main updates after idling
		// without being reopened.
		near(75000, new QuestionPlayRecordDao(video).getPlayTime("1006"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("播放至  01:15", TestSupport.text(grid.getChildAt(0), R.id.text_examuser_playrecord));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void afterAResumeTheRecordsPageKeepsItsThumbnailAndDraws() {
		WelcomeActivity.screenWidth = 320; // as a start on this display sets it: thumbnails of the stub's width, 160
		playFromHome();
		controller.pause().stop().destroy();
		GridView grid = playRecords();
		// A thumbnail height of 90 shows the page has made its bitmap for the 320 screen width set
		// above.
		TestSupport.waitFor("the thumbnail", () -> FragmentExeUserPlayrecord.records.get(0).getBitmap().getHeight() == 90);
		grid.getChildAt(0).performClick();
		play(shadowOf(main).getNextStartedActivity());
		controller.pause();
		shadowOf(Looper.getMainLooper()).idle();
		ImageView thumb = grid.getChildAt(0).findViewById(R.id.img_examuser_playrecord);
		// Leaving the video must not recycle the bitmap the grid still shows; drawing a recycled
		// bitmap with a Canvas throws, which the draw below would hit in native graphics mode.
		assertFalse(((BitmapDrawable) thumb.getDrawable()).getBitmap().isRecycled());
		grid.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
	}
}
