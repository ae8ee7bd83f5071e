/*
 * Builds the MainActivity host under the tab shadows, waits until tab 0 has loaded index.html from
 * the app's contents/web folder, then drives gamesound, media and video calls through that tab's
 * WebViewClient. The Page shadow records every URL the app loads in a static list; expect polls
 * that list for reply scripts, and start clears it before each test. The media player shadow gives
 * every source 3000 ms, except missing.mp4 with 0 ms and missing.mp3, which throws when opened.
 * These durations let each test reach its success, no-data and not-found answers.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.telrirex.premium.appli.lien.MainActivity;

import host.MainLooper;
import host.TabShadows;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jp.co.seltazo.html5app.config.AppConfig;
import jp.lantemex.DialogUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

/** Game sound (BGM, SE), media sounds and video, from the page of tab 0. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.Tabs.class, TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Manager.class, MediaTest.Page.class})
public class MediaTest {
	/** The WebView: keeps each URL the app loads; a page load runs the client's callbacks. */
	@Implements(WebView.class)
	public static class Page extends ShadowWebView {
		/**
		 * Static so every WebView shadow and the test share one record; start clears it.
		 */
		static final List<String> loads = new CopyOnWriteArrayList<>();

		@Implementation
		protected void loadUrl(String url, Map<String, String> headers) {
			loads.add(url);
			// javascript: URLs run the no-page-load callbacks and others a successful page load,
			// so the app's page-finished handling runs as it would on a device.
			if (url.startsWith("javascript:")) performNoPageLoadClientCallbacks();
			else performSuccessfulPageLoadClientCallbacks();
			super.loadUrl(url, headers);
		}
	}

	private final File web = new File(RuntimeEnvironment.getApplication().getFilesDir(), "contents/web");
	private StoreActivity store;
	private WebActivity tab;

	/** The page's files and what a device reads in them: 3 s each; missing.mp3 can't be opened, missing.mp4 has no length. */
	@Before
	public void start() throws Exception {
		Page.loads.clear();
		web.mkdirs();
		for (String name : new String[] {"index.html", "bgm.mp3", "se.wav", "movie.mp4"}) {
			// Each file holds one byte; the contents do not matter because the media info provider
			// supplies the durations.
			new FileWriter(new File(web, name)).append("x").close();
		}
		DialogUtils.writePreference(RuntimeEnvironment.getApplication(), "contents_version", "1");
		// Sources are matched by equality with the page-resolved URL, so only missing.mp4 gets 0
		// ms.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(ds.equals(toDataSource(url("missing.mp4"))) ? 0 : 3000, 0));
		ShadowMediaPlayer.addException(toDataSource(url("missing.mp3")), new IOException("not found"));
		store = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppConfig.zipUrl = "http://127.0.0.1:1/contents";
		// tab is taken only after index.html has loaded, so the tab exists and its client is set.
		waitFor(() -> Page.loads.contains("file://" + new File(web, "index.html").getPath()));
		tab = store.getWebActivity(0);
	}

	/** A file of the page as the app resolves it against the page. */
	private String url(String name) {
		// Built as "file:" plus the absolute path, the form compared with the VideoView's path.
		return "file:" + new File(web, name).getPath();
	}

	private void call(String type, String action, String json, int callbackId) {
		// Uri.encode escapes the JSON for the path; idling afterwards lets replies posted to the
		// main thread land before the next assertion.
		assertTrue(shadowOf(tab.webView).getWebViewClient().shouldOverrideUrlLoading(tab.webView,
				"applican-api://" + type + "/" + action + "/" + Uri.encode(json) + "#callbackId_" + callbackId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void expect(String... answers) {
		waitFor(() -> Page.loads.containsAll(Arrays.asList(answers)));
	}

	private static void waitFor(BooleanSupplier done) {
		MainLooper.waitFor(100, 100, done);
	}

	@Test
	public void bgmLoadsFromThePageAndPlaysPausesStopsAndSetsVolume() {
		call("gamesound", "loadBGM", "{\"list\":[{\"track\":0,\"src\":\"bgm.mp3\"}]}", 1);
		expect("javascript:applican.gamesound._loadBGMSuccess();");
		// The loaded track sits in store.mediaPlayers under "track" plus its number.
		MediaPlayer bgm = (MediaPlayer) store.mediaPlayers.get("track0");
		call("gamesound", "playBGM", "{\"track\":0,\"loop\":true}", 2);
		assertTrue(bgm.isPlaying() && bgm.isLooping());
		// Advancing the looper clock 1000 ms moves the playing shadow player to position 1000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		call("gamesound", "pauseBGM", "{\"track\":0}", 3);
		assertFalse(bgm.isPlaying());
		assertEquals(1000, bgm.getCurrentPosition());
		call("gamesound", "stopBGM", "{\"track\":0}", 4);
		// Stop rewinds to position 0.
		assertEquals(0, bgm.getCurrentPosition());
		call("gamesound", "setBGMVolume", "{\"track\":0,\"volume\":30}", 5);
		// Volume 30 of 100 becomes 0.3 on the player.
		assertEquals(0.3f, shadowOf(bgm).getLeftVolume(), 0.001f);
	}

	@Test
	public void seLoadsAndPlaysAtItsVolumeAndATrackOutOfRangeIsAnError() {
		call("gamesound", "loadSE", "{\"list\":[{\"track\":11,\"src\":\"se.wav\"}]}", 1);
		// SoundPool loads asynchronously: wait for the sound id, then tell the shadow the path
		// loaded so the success reply is sent.
		waitFor(() -> store.soundIds != null && store.soundIds.containsKey("track11"));
		String path = new File(web, "se.wav").getPath();
		shadowOf(store.soundPool).notifyPathLoaded(path, true);
		expect("javascript:applican.gamesound._loadSESuccess();");
		call("gamesound", "setSEVolume", "{\"track\":11,\"volume\":50}", 2);
		call("gamesound", "playSE", "{\"track\":11}", 3);
		// Volume 50 becomes 0.5 for the next play of that track.
		assertEquals(0.5f, shadowOf(store.soundPool).getPathPlaybacks(path).get(0).leftVolume, 0.001f);
		call("gamesound", "loadSE", "{\"list\":[{\"track\":12,\"src\":\"se.wav\"}]}", 4);
		// Track 12 fails with code 2 and an empty message, although track 11 loaded the same file.
		expect("javascript:applican.gamesound._loadSEError({code:2, message:''});");
	}

	@Test
	public void mediaSoundLoadsWithItsDurationPlaysAndStops() {
		call("media", "load", "{\"id\":1,\"src\":\"bgm.mp3\"}", 5);
		// Load reports the 3000 ms duration and status code 1; play and stop later add codes 2 and
		// 4.
		expect("javascript:applican._successCallback(5, {\"status\":\"success\",\"duration\":3000}, true);",
				"javascript:applican._successCallback(5, {\"status\":\"status_change\",\"code\":1}, true);");
		// tab.soundMap keeps each loaded sound by its id.
		MediaPlayer sound = tab.soundMap.get(1).player;
		call("media", "play", "{\"id\":1}", 6);
		assertTrue(sound.isPlaying());
		call("media", "stop", "{\"id\":1}", 7);
		assertFalse(sound.isPlaying());
		expect("javascript:applican._successCallback(5, {\"status\":\"status_change\",\"code\":2}, true);",
				"javascript:applican._successCallback(5, {\"status\":\"status_change\",\"code\":4}, true);");
	}

	@Test
	public void mediaSoundThatCannotBeOpenedAnswersNoData() {
		call("media", "load", "{\"id\":2,\"src\":\"missing.mp3\"}", 8);
		// The IOException on open surfaces as code 0 with "no data.".
		expect("javascript:applican._failCallback(8, {\"code\":0,\"message\":\"no data.\"});");
	}

	/** The VideoView as a device runs it: prepared and completed (after an error, too) with the player of the file. */
	private void playVideo(String src, String answer) throws Exception {
		call("video", "play", "{\"src\":\"" + src + "\"}", 0);
		VideoView view = tab.videoView;
		View layout = tab.videoLayout;
		ShadowVideoView video = shadowOf(view);
		// The app hands the VideoView the page-resolved file: URL.
		assertEquals(url(src), video.getVideoPath());
		// A separate player on the same path reads the shadow's duration: 3000 for movie.mp4, 0
		// for missing.mp4.
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(video.getVideoPath());
		player.prepare();
		if (player.getDuration() > 0) { // a file that can't be played is never prepared
			video.getOnPreparedListener().onPrepared(player);
			assertTrue(view.isPlaying());
		}
		// Completion always fires; the reply depends on whether prepare ran, and the video layout
		// must be detached either way.
		video.getOnCompletionListener().onCompletion(player);
		expect(answer);
		assertNull(layout.getParent());
	}

	@Test
	public void videoPlaysToTheEndOrAnswersNotFound() throws Exception {
		playVideo("movie.mp4", "javascript:applican.video._playSuccess();");
		playVideo("missing.mp4", "javascript:applican.video._playError('NOT_FOUND_ERR');");
	}

	@Test
	public void linkToAnMp4FileOpensThePlayerAndCloseRemovesIt() {
		// with the tab bar shown, Close sits above it
		AppConfig.tabVisibleFlag = true;
		try {
			// The client claims a link to an .mp4 file and opens the player instead of navigating.
			assertTrue(shadowOf(tab.webView).getWebViewClient().shouldOverrideUrlLoading(tab.webView,
					"file://" + new File(web, "movie.mp4").getPath()));
		} finally {
			// Reset in finally because tabVisibleFlag is static and would carry into other tests.
			AppConfig.tabVisibleFlag = false;
		}
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(tab.videoSurface)).getFakeSurfaceHolder();
		// The fake holder never creates a surface itself; calling surfaceCreated on each
		// registered callback lets the player start.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tab.videoPlayer.isPlaying());
		Button close = (Button) tab.videoLayout.getChildAt(tab.videoLayout.getChildCount() - 1);
		// Expected top margin: baseHeight minus tabHeight minus 60, converted with toScreenFloat
		// and truncated to int.
		assertEquals((int) tab.app.toScreenFloat(tab.app.baseHeight - AppConfig.tabHeight - 60), ((RelativeLayout.LayoutParams) close.getLayoutParams()).topMargin);
		close.performClick();
		// Close must clear both videoLayout and videoPlayer.
		assertNull(tab.videoLayout);
		assertNull(tab.videoPlayer);
	}
}
