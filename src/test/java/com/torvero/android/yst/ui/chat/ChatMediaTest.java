package com.torvero.android.yst.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.torvero.android.yst.ui.chat.adapter.ChatAdapter.AdaWrap;
import com.torvero.android.yst.ui.chat.chatcs.MediaPlayerUtils;
import com.torvero.yst.SdkTestBase;
import com.torvero.yst.api.Const;
import com.torvero.yst.dao.beans.ChatMsgBean;
import com.torvero.yst.utils.FileDownloadUtils;
import com.torvero.yst.utils.FileUploadUtils;
import com.torvero.yst.utils.FileUtils;
import com.torvero.yst.utils.ResUtils;
import com.torvero.yst.utils.audio.AudioRecordUtils;
import com.torvero.yst.xmpp.ChatProtocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import stubs.AgentStandIn;
import stubs.Backend;
import stubs.Servers;

/** Pictures, videos and voice in the chat: its "more" panel and voice button against the servers. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest extends SdkTestBase {

	/** A 28-byte MP4: ftyp and an empty mdat box, as a camera app would leave at EXTRA_OUTPUT. */
	static final byte[] MP4 = { 0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'm', 'p', '4', '1', 0, 0, 0, 8, 'm', 'd', 'a', 't' };

	ActivityChat chat;
	AgentStandIn agent;
	String guest;
	/**
	 * Wall-clock milliseconds taken just before the chat opens; awaitAgent skips anything the
	 * agent received earlier than this.
	 */
	long start;

	@Before
	public void openChatWithAgent() {
		shadowOf(app).grantPermissions(0, 0, Manifest.permission.RECORD_AUDIO); // AudioSoundChat asks for pid 0, uid 0
		// The returned guest id is the address agents send to, as the voice-playing tests do.
		guest = startApp();
		agent = Servers.agents.get("op1");
		start = System.currentTimeMillis();
		// CONST_NO names op1, so the screen talks to that agent directly; setup() runs create,
		// start and resume before any click.
		chat = Robolectric.buildActivity(ActivityChat.class, new Intent(app, ActivityChat.class).putExtra(ActivityChat.CONST_NO, "op1")).setup().get();
	}

	@Test
	public void galleryImageReachesTheAgentAndTheAgentsImageShows() throws Exception {
		click("yst_chatnew_btn_more");
		click("yst_layout_img");
		// The image entry starts a pick for result; the test answers it itself with a file Uri.
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// A 40x30 JPEG from jpeg(), so a later width check can tell this picture apart.
		File jpg = jpeg(new File(chat.getCacheDir(), "gallery.jpg"));
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));

		// The image field of the body carries the URL the backend served, which upload() maps back
		// to its stored record.
		AgentStandIn.Received sent = awaitAgent(r -> ChatProtocol.isImgFile(r.body));
		assertEquals("image", upload(ChatProtocol.getImgFile(sent.body)).type);
		// Sent means the progress and fail icons are both gone; the thumbnail must also have
		// loaded as a BitmapDrawable.
		idleUntil("row sent", () -> isSent(row(sent.id)) && row(sent.id).yst_iv_img_right.getDrawable() instanceof BitmapDrawable, 10000);

		// The same bytes are registered under a new backend URL, so the agent's image must be
		// downloaded rather than reused from the local file.
		String msgId = agent.sendImage(sent.fromUser, Servers.backend.addFile("agent.jpg", Files.readAllBytes(jpg.toPath())));
		idleUntil("agent's image shown", () -> row(msgId) != null && row(msgId).yst_iv_img_left.getDrawable() instanceof BitmapDrawable, 10000);
		BitmapDrawable shown = (BitmapDrawable) row(msgId).yst_iv_img_left.getDrawable();
		// A width of 40 matches the JPEG written above, so the shown bitmap is that file decoded
		// at its own size.
		assertEquals(40, shown.getBitmap().getWidth());
	}

	/** Also the rule that a video's picker, once used, does not swallow the camera's result after it. */
	@Test
	public void recordedVideoThenCameraPhotoBothReachTheAgent() throws Exception {
		click("yst_chatnew_btn_more");
		// Whatever its id says, this entry launches video capture, as the next assertion checks.
		click("yst_layout_sound");
		IntentForResult rec = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, rec.intent.getAction());
		// As a camera app does, the file goes to the EXTRA_OUTPUT Uri and the result carries no
		// data Intent.
		Files.write(output(rec).toPath(), MP4);
		shadowOf(chat).receiveResult(rec.intent, Activity.RESULT_OK, null);
		AgentStandIn.Received video = awaitAgent(r -> ChatProtocol.isVideoFile(r.body));
		Backend.Upload up = upload(ChatProtocol.getVideoFile(video.body));
		assertEquals("video", up.type);
		// Byte-for-byte equality shows the upload sends the file unchanged.
		assertArrayEquals(MP4, up.data);
		idleUntil("video row sent", () -> isSent(row(video.id)), 10000);

		// The panel is not reopened; the camera entry is clicked straight after the video was
		// sent.
		click("yst_layout_pho");
		IntentForResult cam = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		jpeg(output(cam));
		shadowOf(chat).receiveResult(cam.intent, Activity.RESULT_OK, null);
		AgentStandIn.Received photo = awaitAgent(r -> ChatProtocol.isImgFile(r.body));
		assertEquals("image", upload(ChatProtocol.getImgFile(photo.body)).type);
	}

	@Test
	public void heldVoiceReachesTheAgentAndTheAgentsVoicePlays() throws Exception {
		holdVoiceButton(1200, 10);
		AgentStandIn.Received voice = awaitAgent(r -> ChatProtocol.isAudioFile(r.body));
		Backend.Upload up = upload(ChatProtocol.getAudioFile(voice.body));
		assertEquals("audio", up.type);
		// The body's duration field is trimmed before parsing; a 1.2 s hold must count as at least
		// one second.
		assertTrue(Integer.parseInt(ChatProtocol.getAudioTimes(voice.body).trim()) >= 1);
		idleUntil("voice row sent", () -> isSent(row(voice.id)), 10000);

		// Every MediaPlayer created from here on reports its shadow, so the test can find the one
		// the bubble tap starts.
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Any source reports a 1000 ms duration, so preparing an arbitrary file succeeds under the
		// shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The agent's voice reuses the guest's uploaded bytes under a new URL, so the download can
		// be compared to them.
		String url = Servers.backend.addFile("agent.mp3", up.data);
		String msgId = agent.sendAudio(voice.fromUser, url, 1);
		idleUntil("agent's voice row", () -> row(msgId) != null && row(msgId).yst_layout_aud_left.getVisibility() == View.VISIBLE, 10000);
		View bubble = row(msgId).yst_contain_left;
		// A down then an up on the bubble makes a tap; the bubble reacts to touches, not to
		// performClick.
		touch(bubble, MotionEvent.ACTION_DOWN, 5);
		touch(bubble, MotionEvent.ACTION_UP, 5);
		// The path where the app stores a downloaded URL; playback must come from this local copy.
		String local = FileUtils.getLocalFileName(chat, url);
		idleUntil("voice playing", () -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED
				&& DataSource.toDataSource(local).equals(p.getDataSource())), 10000);
		assertArrayEquals(up.data, Files.readAllBytes(new File(local).toPath()));
	}

	@Test
	public void voiceReleasedAfterSlidingUpIsNotSent() throws Exception {
		int uploads = Servers.backend.calls("file").size();
		// A release at y -80 lies above the button, which is the slide-up gesture that cancels
		// sending.
		holdVoiceButton(1200, -80);
		File dir = new File(Const.getProjectPath(chat));
		// The recorder still leaves a non-empty mp3 in the project directory; seeing exactly one
		// such file shows recording has stopped, assuming no other mp3 was already there.
		idleUntil("recording stopped", () -> dir.listFiles((d, n) -> n.endsWith(".mp3") && new File(d, n).length() > 0).length == 1, 10000);
		assertEquals(0, chat.mList.size());
		// The file-call count must not grow, so nothing was uploaded.
		assertEquals(uploads, Servers.backend.calls("file").size());
	}

	/** A stop before the recording thread has made its recorder; the next hold still records. */
	@Test
	public void voiceStoppedAtOnceLeavesTheNextRecordingWorking() throws Exception {
		// A one-element array lets the anonymous callback count starts.
		int[] started = { 0 };
		AudioRecordUtils rec = new AudioRecordUtils(chat, new AudioRecordUtils.AudioCallback() {
			public void onSucess(String mode, String fileName, int playCnt) {}
			public void onStart() { started[0]++; }
			public void onFailed() {}
		});
		rec.setAudiFile(new File(chat.getCacheDir(), "tap.mp3"));
		synchronized (AudioRecordUtils.RECORDER_LOCK) { // the thread cannot make the recorder before the stop
			rec.beginRecord();
			rec.stopRecord();
		}
		// The stop came first, yet the recording thread still calls onStart once it gets the lock.
		idleUntil("first start", () -> started[0] == 1, 10000);
		File held = new File(chat.getCacheDir(), "held.mp3");
		rec.setAudiFile(held);
		rec.beginRecord();
		idleUntil("second start", () -> started[0] == 2, 10000);
		// 1.2 s of recording; more than 1024 bytes in the file shows the second recorder really
		// captured audio.
		Thread.sleep(1200);
		rec.stopRecord();
		assertTrue(held.length() > 1024);
	}

	@Test
	public void failedImageUploadIsMarkedAndATapSendsItAgain() throws Exception {
		// Kept so the real upload endpoint can be restored before the retry.
		String uploadUrl = Const.m_url_file_upload;
		Const.m_url_file_upload = "http://api.chat-sdk.example/no-such-path"; // the server answers 404
		click("yst_chatnew_btn_more");
		click("yst_layout_pho");
		IntentForResult cam = shadowOf(chat).getNextStartedActivityForResult();
		jpeg(output(cam));
		shadowOf(chat).receiveResult(cam.intent, Activity.RESULT_OK, null);
		// The only row must show its fail icon once the upload gets a 404.
		idleUntil("row failed", () -> chat.mList.size() == 1 && row(chat.mList.get(0).msgId) != null
				&& row(chat.mList.get(0).msgId).yst_iv_fail_right.getVisibility() == View.VISIBLE, 10000);
		// Restored before the tap, so the retry can succeed.
		Const.m_url_file_upload = uploadUrl;
		String msgId = chat.mList.get(0).msgId;
		// performClick returns true only if the fail icon has a click listener, which sends the
		// message again.
		assertTrue(row(msgId).yst_iv_fail_right.performClick());
		AgentStandIn.Received sent = awaitAgent(r -> msgId.equals(r.id) && ChatProtocol.getImgFile(r.body).startsWith("http://"));
		assertEquals("image", upload(ChatProtocol.getImgFile(sent.body)).type);
		idleUntil("row sent", () -> isSent(row(msgId)), 10000);
	}

	/** A server that sends no Content-Length (chunked); a failed download throws to a caller without callback. */
	@Test
	public void downloadWithoutLengthIsSavedWholeAndAFailedOneThrows() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// With a length of 0 the JDK server sends a chunked body without Content-Length, the
			// case under test.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(MP4);
			// Closing the exchange ends the chunked body, so the download sees the end of the
			// stream.
			ex.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v.mp4";
		File saved = new File(chat.getCacheDir(), "chunked.mp4");
		FileDownloadUtils.doDownlad_noThread(url, saved.getPath(), null);
		// Stopped before the second call, so that download cannot connect and has no callback to
		// report to.
		server.stop(0);
		assertArrayEquals(MP4, Files.readAllBytes(saved.toPath()));
		assertThrows(Exception.class, () -> FileDownloadUtils.doDownlad_noThread(url, saved.getPath(), null));
	}

	@Test
	public void fileUploadUtilsSendsAFormTheBackendStores() throws Exception {
		File mp4 = new File(chat.getCacheDir(), "clip.mp4");
		Files.write(mp4.toPath(), MP4);
		// The query supplies the action, the media type and the company id the backend expects.
		new FileUploadUtils(null).uploadFile(Const.m_url_file_upload + "?action=file&type=video&comId=" + Const.comId, mp4);
		// reduce((a, b) -> b) keeps the last entry the map iterates, which the test takes as this
		// upload.
		Backend.Upload up = Servers.backend.uploads.values().stream().reduce((a, b) -> b).get();
		assertEquals("clip.mp4", up.fileName);
		assertArrayEquals(MP4, up.data);
	}

	@Test
	public void aTapOnTheVoiceButtonIsTooShortToSend() throws Exception {
		int uploads = Servers.backend.calls("file").size();
		// A 300 ms hold is short enough for the app to refuse it with a toast.
		holdVoiceButton(300, 10);
		idleUntil("too short", () -> "说话时间太短".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals(0, chat.mList.size());
		assertEquals(uploads, Servers.backend.calls("file").size());
	}

	@Test
	public void theVoiceCountEndsWithTheRecording() throws Exception {
		// The timers already counting before the hold; only timers started for this recording must
		// be gone afterwards.
		Set<Thread> counting = countingTimers();
		holdVoiceButton(1200, 10);
		awaitAgent(r -> ChatProtocol.isAudioFile(r.body));
		// Once the voice has reached the agent, every timer still counting must be one of those
		// seen before, so the recording's count has ended.
		idleUntil("the count ended", () -> counting.containsAll(countingTimers()), 5000);
	}

	/** Non-daemon timer threads with a task scheduled: a timer's thread waits with a timeout only then. */
	static Set<Thread> countingTimers() {
		// java.util.Timer names its threads "Timer-n"; an idle timer thread waits without a
		// timeout, so TIMED_WAITING marks one with a task scheduled.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("Timer-") && !t.isDaemon() && t.getState() == Thread.State.TIMED_WAITING)
				.collect(Collectors.toSet());
	}

	@Test
	public void uploadRefusedByTheServerIsMarkedFailed() throws Exception {
		String comId = Const.comId;
		Const.comId = "no-such-company"; // the server answers 200 with succeed "0"
		try {
			holdVoiceButton(1200, 10);
			// With the company unknown, the voice upload is refused and its row must end in the
			// failed state.
			idleUntil("voice row failed", () -> chat.mList.size() == 1 && isFailed(row(chat.mList.get(0).msgId)), 10000);
			// The failed message still holds the local audio path, and that file must exist; the
			// message text is the failure message.
			assertTrue(chat.mList.get(0).message, new File(ChatProtocol.getAudioFile(chat.mList.get(0).message)).isFile());

			click("yst_chatnew_btn_more");
			click("yst_layout_pho");
			IntentForResult cam = shadowOf(chat).getNextStartedActivityForResult();
			jpeg(output(cam));
			shadowOf(chat).receiveResult(cam.intent, Activity.RESULT_OK, null);
			// The photo becomes the second row and must fail the same way.
			idleUntil("photo row failed", () -> chat.mList.size() == 2 && isFailed(row(chat.mList.get(1).msgId)), 10000);
		} finally {
			Const.comId = comId;
		}
	}

	static boolean isFailed(AdaWrap row) {
		// The opposite of isSent: the progress bar is gone but the fail icon shows.
		return row != null && row.yst_pb_right.getVisibility() == View.GONE && row.yst_iv_fail_right.getVisibility() == View.VISIBLE;
	}

	@Test
	public void aVoiceStartedRightAfterStoppingAnotherPlaysOn() throws Exception {
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// A 10 s duration keeps either voice from ending by itself during the test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		String[] urls = { Servers.backend.addFile("one.mp3", new byte[] { 1 }), Servers.backend.addFile("five.mp3", new byte[] { 5 }) };
		// Local files already exist, so tapping plays at once with no download; their content does
		// not matter to the shadow.
		for (String url : urls) Files.write(new File(FileUtils.getLocalFileName(chat, url)).toPath(), new byte[] { 1 }); // already downloaded
		String one = agent.sendAudio(guest, urls[0], 1), five = agent.sendAudio(guest, urls[1], 5);
		idleUntil("voice rows", () -> row(one) != null && row(five) != null, 10000);

		tap(row(one).yst_contain_left); // plays the 1 s voice
		tap(row(one).yst_contain_left); // stops it
		tap(row(five).yst_contain_left); // within the same second, plays the 5 s one
		// The latest shadow created is the player of the 5 s voice, as the next assertion checks.
		ShadowMediaPlayer playing = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(FileUtils.getLocalFileName(chat, urls[1])), playing.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
		// The 1 s timer from the first voice has run out; idling the main looper delivers the
		// message it posted, and the second voice must keep playing.
		Thread.sleep(1500); // the first voice's 1 s is over
		shadowOf(Looper.getMainLooper()).idle(); // its timer's message
		assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
	}

	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 5);
		touch(v, MotionEvent.ACTION_UP, 5);
	}

	@Test
	public void aPlayerLoadsTheNextFileAfterAFailedOneOrAStop() throws Exception {
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The shadow throws this IOException when that path is set as the data source.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IOException("unreadable"));
		MediaPlayerUtils p = new MediaPlayerUtils();
		// The shadow taken right after construction is the one the utility keeps using, as the
		// assertions below show.
		ShadowMediaPlayer shadow = players.get(players.size() - 1);
		try {
			p.play("/sdcard/broken.mp3");
			fail("played a broken file");
		} catch (IOException e) {
		}
		// After the failed load, the same player must still accept a new file and start it.
		p.play("/sdcard/a.mp3");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
		p.play("/sdcard/a.mp3"); // a second call pauses
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.getState());
		// After the stop, the next play loads b.mp3 into the same player.
		p.stop();
		p.play("/sdcard/b.mp3");
		assertEquals(DataSource.toDataSource("/sdcard/b.mp3"), shadow.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
	}

	// ---------------------------------------------------------------- helpers

	AgentStandIn.Received awaitAgent(Predicate<AgentStandIn.Received> test) {
		// A one-element array lets the lambda hand the match out.
		AgentStandIn.Received[] got = new AgentStandIn.Received[1];
		idleUntil("message at the agent", () -> {
			for (AgentStandIn.Received r : agent.received) {
				// The loop scans every message, so the latest match after start wins.
				if (r.time >= start && test.test(r)) got[0] = r;
			}
			return got[0] != null;
		}, 15000);
		return got[0];
	}

	/** The backend's record of an upload, by the URL it served. */
	static Backend.Upload upload(String url) {
		// Backend uploads are keyed by the path from "/up/" on; a URL without "/up/" makes indexOf
		// return -1 and substring throw.
		return Servers.backend.uploads.get(url.substring(url.indexOf("/up/")));
	}

	/** The row on screen that shows message msgId, or null. */
	AdaWrap row(String msgId) {
		ListView list = view("yst_listView");
		for (int i = 0; i < list.getChildCount(); i++) {
			// Children exist only for visible positions, so child i is adapter position
			// getFirstVisiblePosition() + i; off-screen messages give null.
			Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			// The row's tag holds its AdaWrap view holder.
			if (item instanceof ChatMsgBean && msgId.equals(((ChatMsgBean) item).msgId)) return (AdaWrap) list.getChildAt(i).getTag();
		}
		return null;
	}

	static boolean isSent(AdaWrap row) {
		return row != null && row.yst_pb_right.getVisibility() == View.GONE && row.yst_iv_fail_right.getVisibility() == View.GONE;
	}

	@SuppressWarnings("unchecked")
	<T extends View> T view(String id) {
		// Ids are looked up by resource name at run time through ResUtils.
		return (T) chat.findViewById(ResUtils.getId(chat, id));
	}

	void click(String id) {
		// performClick is false when the view has no click listener; the id is used as the failure
		// message.
		assertTrue(id, view(id).performClick());
	}

	/** Switches to voice input, holds its button for ms and releases it at releaseY (negative: slid up). */
	void holdVoiceButton(long ms, float releaseY) throws InterruptedException {
		click("yk_btn_sound");
		View button = view("btn_audio_center");
		// The press lands at y 10, inside the button; only the release point changes between
		// tests.
		touch(button, MotionEvent.ACTION_DOWN, 10);
		Thread.sleep(ms);
		touch(button, MotionEvent.ACTION_UP, releaseY);
	}

	static void touch(View v, int action, float y) {
		// Down time and event time are 0 and x is 10; the y coordinate alone tells a normal
		// release from a slide-up.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	static File output(IntentForResult started) {
		// The Uri the app put in EXTRA_OUTPUT, where a camera app would write its file.
		Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		return new File(out.getPath());
	}

	static File jpeg(File f) throws Exception {
		// A blank 40x30 RGB image written by ImageIO's JPEG writer.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}
}
