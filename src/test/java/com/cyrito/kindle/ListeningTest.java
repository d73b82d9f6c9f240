package com.cyrito.kindle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrito.model.Book;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/**
 * The players. Every downloaded clip is told to the media shadows as 2 s long, so an article of
 * book 101 plays as clip, 1 s gap, clip, gap...: "The Flowers Bloom" is 3 clips (9 s), "A Rainy
 * Day" 2 clips (6 s).
 */
public class ListeningTest extends ServerTest {

	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private Book book;

	@Before
	public void clips() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip"), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(player);
			// a call the device's player refuses in its state (stop() when reset...) fails the test
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		});
		book = ContentManagerTest.downloaded(101);
	}

	private static void play(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private MediaPlayer player() {
		return players.get(players.size() - 1);
	}

	private static void seek(SeekBar.OnSeekBarChangeListener player, SeekBar bar, int progress) {
		player.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		player.onStopTrackingTouch(bar);
	}

	/** Descriptors the process holds open on downloaded clips. */
	private static long openClips() throws Exception {
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).startsWith(ContentManager.AUDIO_DIR);
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void articlePlayerPlaysItsPlaylistWithGapsAndSeeks() throws Exception {
		ReaderActivity reader = ReaderTest.openFromList(book, 0);
		reader.togglePlayer(null);
		shadowOf(Looper.getMainLooper()).idle();
		AudioPlayerFragment audio = (AudioPlayerFragment) ReaderTest.current(reader).getChildFragmentManager().findFragmentById(R.id.readerFragmentContainer);
		View v = audio.getView();
		assertEquals("00:09", text(v, R.id.totalTimeTextView));
		SeekBar bar = (SeekBar) v.findViewById(R.id.seekBar);
		View button = v.findViewById(R.id.btnPlay);
		// dragged to the end before any play: nothing to stop
		seek(audio, bar, 100);
		assertEquals(0, bar.getProgress());

		button.performClick();
		play(1500);
		assertTrue(player().isPlaying());
		play(1000);
		// 2.5 s: the title clip is over, the gap runs
		assertFalse(player().isPlaying());
		assertEquals("00:02", text(v, R.id.currentTimeTextView));
		// a tap in the gap pauses it and replays no clip; the next tap runs it on
		button.performClick();
		assertFalse(player().isPlaying());
		play(1000);
		button.performClick();
		play(1000);
		assertTrue(player().isPlaying());
		assertEquals("00:03", text(v, R.id.currentTimeTextView));

		// to the middle, 4.5 s: 1.5 s into the first paragraph
		seek(audio, bar, 50);
		assertTrue(player().isPlaying());
		play(1000);
		assertEquals("00:05", text(v, R.id.currentTimeTextView));
		// a seek from the second gap plays on
		seek(audio, bar, 50);
		assertTrue(player().isPlaying());
		// into the first gap (2.25 s) while a clip plays: the clip stops, the gap leads on to it
		seek(audio, bar, 25);
		assertFalse(player().isPlaying());
		play(1000);
		assertTrue(player().isPlaying());
		assertEquals("00:03", text(v, R.id.currentTimeTextView));

		// the rest, to the end of the last gap (each gap takes its 1000 ms and up to a tick)
		play(6500);
		assertFalse(player().isPlaying());
		assertEquals(0, bar.getProgress());
	}

	@Test
	public void wholeBookPlayerSlidesInFromTheListAndStopsWhenHidden() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleListActivity.class).putExtra("selectedBookId", book.getId());
		ActivityController<ArticleListActivity> screen = Robolectric.buildActivity(ArticleListActivity.class, intent).setup();
		ArticleListActivity list = screen.get();
		View playAll = ((ViewGroup) list.findViewById(R.id.rightBarButtonItem)).getChildAt(0);
		playAll.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment audio = list.getSupportFragmentManager().findFragmentById(R.id.articleListContainer);
		assertTrue(audio instanceof AudioPlayerFragment);
		assertEquals("00:15", text(audio.getView(), R.id.totalTimeTextView));
		audio.getView().findViewById(R.id.btnPlay).performClick();
		// through the first article (9 s) into the second one's title clip
		play(11000);
		assertTrue(player().isPlaying());
		assertEquals("00:10", text(audio.getView(), R.id.currentTimeTextView));

		playAll.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(State.END, shadowOf(player()).getState());
		assertFalse(audio.isAdded());

		// shown again: the same 15 s; leaving the list while it plays releases the player
		playAll.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("00:15", text(audio.getView(), R.id.totalTimeTextView));
		audio.getView().findViewById(R.id.btnPlay).performClick();
		screen.pause().stop().destroy();
		assertEquals(State.END, shadowOf(player()).getState());
	}

	private static final int ONCE = -1, REPEAT = -2;

	/** My Audio → the book → an article row, or the header's play-once or repeat button. */
	private SinglePlayerFragment openMyAudio(int row) {
		MyAudioActivity activity = Robolectric.setupActivity(MyAudioActivity.class);
		ListView books = (ListView) activity.findViewById(R.id.myAudioListView);
		assertEquals(1, books.getAdapter().getCount());
		books.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ListView articles = (ListView) activity.findViewById(R.id.audioListView);
		assertEquals("Length: 00:02:05", text(articles, R.id.lengthTextView));
		assertEquals("A free sample issue.", text(articles, R.id.introTextView));
		if (row < 0)
			articles.findViewById(row == ONCE ? R.id.playButton : R.id.repeatButton).performClick();
		else
			articles.performItemClick(null, row + 1, row + 1);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment nav = activity.getSupportFragmentManager().findFragmentById(R.id.my_audio_fragment_container);
		return (SinglePlayerFragment) nav.getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	@Test
	public void myAudioPlaysTheWholeBookOnceArticleByArticle() throws Exception {
		SinglePlayerFragment player = openMyAudio(ONCE);
		View v = player.getView();
		assertEquals("The Flowers Bloom", text(v, R.id.enTitleTextView));
		assertEquals("00:09", text(v, R.id.totalTimeTextView));
		assertTrue(player().isPlaying());
		// the playlist's clips were measured and the playing one handed over: none stays open
		assertEquals(0, openClips());
		play(9500);
		// the next article follows at the end
		assertEquals("A Rainy Day", text(v, R.id.enTitleTextView));
		assertEquals("00:06", text(v, R.id.totalTimeTextView));
		assertTrue(player().isPlaying());
		play(6500);
		assertFalse(player().isPlaying());
		assertEquals("A Rainy Day", text(v, R.id.enTitleTextView));
	}

	@Test
	public void repeatStartsTheBookAgainAfterItsLastArticle() throws Exception {
		View v = openMyAudio(REPEAT).getView();
		play(9500);
		assertEquals("A Rainy Day", text(v, R.id.enTitleTextView));
		play(6500);
		assertEquals("The Flowers Bloom", text(v, R.id.enTitleTextView));
		assertTrue(player().isPlaying());
	}

	@Test
	public void singlePlayerButtons() throws Exception {
		SinglePlayerFragment player = openMyAudio(1);
		View v = player.getView();
		assertEquals("A Rainy Day", text(v, R.id.enTitleTextView));
		assertFalse(v.findViewById(R.id.forwardButton).isClickable());
		play(500);
		v.findViewById(R.id.pauseButton).performClick();
		play(1000);
		assertFalse(player().isPlaying());
		assertEquals(500, player().getCurrentPosition());
		v.findViewById(R.id.playButton).performClick();
		assertTrue(player().isPlaying());

		// seek to 3 s of 6: the paragraph's start
		SeekBar bar = (SeekBar) v.findViewById(R.id.seekBar);
		seek(player, bar, 50);
		assertEquals(0, player().getCurrentPosition());
		play(100);
		assertEquals("00:03", text(v, R.id.currentTimeTextView));

		v.findViewById(R.id.backwardButton).performClick();
		assertEquals("The Flowers Bloom", text(v, R.id.enTitleTextView));
		assertEquals("00:09", text(v, R.id.totalTimeTextView));
		assertFalse(v.findViewById(R.id.backwardButton).isClickable());
		assertTrue(player().isPlaying());

		v.findViewById(R.id.stopButton).performClick();
		assertFalse(player().isPlaying());
		assertEquals(0, bar.getProgress());

		// Play after Stop: from the start, with the bar and a seek over the same 9 s
		v.findViewById(R.id.playButton).performClick();
		play(1500);
		assertEquals(11, bar.getProgress());
		seek(player, bar, 50);
		play(100);
		assertEquals("00:04", text(v, R.id.currentTimeTextView));

		// 5.3 s, in the gap after the paragraph: play replays no clip, pause holds the gap
		play(700);
		v.findViewById(R.id.playButton).performClick();
		assertFalse(player().isPlaying());
		v.findViewById(R.id.pauseButton).performClick();
		play(1000);
		assertFalse(player().isPlaying());
		v.findViewById(R.id.playButton).performClick();
		play(800);
		assertTrue(player().isPlaying());
		assertEquals("00:06", text(v, R.id.currentTimeTextView));

		// pause after stop, and back, which stops once more: the player is released
		v.findViewById(R.id.stopButton).performClick();
		v.findViewById(R.id.pauseButton).performClick();
		player.getLeftNavigationButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(State.END, shadowOf(player()).getState());
	}
}
