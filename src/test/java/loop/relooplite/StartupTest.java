/*
 * Covers what happens when ReLoop opens: the folders it makes, the storage states it refuses, the
 * autosave on leaving and the options.dat formats it reads. Each test builds on the base class's
 * start(), and restart() destroys the activity and resets process state so that a following
 * start() has to rebuild globalSounds from the files left under root. Results are read straight
 * from the static fields of globalSounds and from the intents ReLoop starts.
 */
package loop.relooplite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start, the storage checks, the autosave and options.dat. */
public class StartupTest extends AppTestBase {

	@Test
	public void firstStartCreatesTheFoldersAndAsksForTheDemo() {
		start();
		for (String folder : new String[] {"reloop", "reloop/songs", "reloop/exported", "reloop/samples"})
			assertTrue(folder, new File(root, folder).isDirectory());
		assertTrue(new File(root, "reloop/samples/.nomedia").exists());
		assertEquals(root.getPath(), globalSounds.externalstorage);
		// trackpos counts from 0: track10 sits at 9, and track11 sits one further at 10 and,
		// unlike track1, starts muted.
		assertEquals(9, globalSounds.track10.trackpos);
		assertEquals(10, globalSounds.track11.trackpos);
		assertTrue(globalSounds.track11.getTrackMute());
		assertFalse(globalSounds.track1.getTrackMute());
		// The demo request is posted with a delay, so the test lets 1100 ms pass before asking for
		// it.
		idle(1100);
		ShadowActivity.IntentForResult request = shadowOf(reloop).getNextStartedActivityForResult();
		assertEquals(56, request.requestCode);
		assertEquals("unpackDemo", nameOf(request.intent));
	}

	@Test
	public void unusableStorageEndsTheScreenWithAMessage() {
		// Each storage state is paired with a piece of the expected toast; removed and read-only
		// storage share one message.
		String[][] states = {
				{Environment.MEDIA_NOFS, "not formatted"},
				{Environment.MEDIA_SHARED, "in use already"},
				{Environment.MEDIA_UNMOUNTABLE, "cannot re-connect"},
				{Environment.MEDIA_REMOVED, "need an sdcard"},
				{Environment.MEDIA_MOUNTED_READ_ONLY, "need an sdcard"}};
		for (String[] state : states) {
			ShadowEnvironment.setExternalStorageState(state[0]);
			// Only create() is run, because the refused screen finishes during onCreate; each one
			// is destroyed before the next state is tried.
			ActivityController<ReLoop> refused = Robolectric.buildActivity(ReLoop.class).create();
			assertTrue(state[0], refused.get().isFinishing());
			assertTrue(state[0], ShadowToast.getTextOfLatestToast().contains(state[1]));
			refused.destroy();
		}
	}

	@Test
	public void tapOnATrackNameOpensTheSampleBrowser() {
		start();
		// Half of xtrackpadding falls in the name column, and row 2 is the third track, which is
		// why track3 becomes selectedTrack.
		tap(globalSounds.xtrackpadding / 2, rowY(2, false));
		ShadowActivity.IntentForResult request = shadowOf(reloop).getNextStartedActivityForResult();
		assertEquals(12, request.requestCode);
		assertEquals("drumsample", nameOf(request.intent));
		assertSame(globalSounds.track3, globalSounds.selectedTrack);
	}

	@Test
	public void laterStartRestoresTheAutosavedSongAndSettings() throws Exception {
		start();
		globalSounds.track1.LoadSound(dc("kick.wav", 11025).getPath());
		// The last argument becomes the event's volume, read back as 70 after the restore.
		globalSounds.track1.AddEvent(40, -1, -1, -1, 70);
		globalSounds.bpm = 100;
		globalSounds.drawWaves = false;
		globalSounds.buffersize = 2;
		globalSounds.usepriority = true;
		// Looping is switched on before leaving, so the assertion after the restore shows that
		// loading the song turned it off.
		reloop.loopbutton.performClick();
		idle(1100);
		assertEquals(56, shadowOf(reloop).getNextStartedActivityForResult().requestCode);
		restart();
		start();
		idle(1100);
		// On the later start nothing is requested, so the demo is not offered again.
		assertNull(shadowOf(reloop).getNextStartedActivityForResult());
		assertEquals(new File(root, "samples/kick.wav").getPath(), globalSounds.track1.samplefilename);
		assertEquals(1, globalSounds.track1.trackEvents.size());
		assertEquals(70, globalSounds.track1.trackEvents.get(0).volume);
		assertEquals(100f, globalSounds.bpm, 0);
		assertFalse(globalSounds.drawWaves);
		assertEquals(2, globalSounds.buffersize);
		assertTrue(globalSounds.usepriority);
		// loading a song turns looping off, in the engine too: playback runs past the loop end
		assertFalse(globalSounds.loopison);
		// With looping on, the same read returns only 20 (see TimelineTest); a full 2048 here
		// shows playback is not stopped at the loop end.
		assertEquals(2048, trackObj.GetBuffer((int) (globalSounds.looprightpos * globalSounds.samplesperviewdivision) - 10, new short[2048]));
	}

	@Test
	public void leavingForOwnScreenSkipsTheAutosaveOnce() {
		start();
		// The bpm button opens one of the app's own screens, so the pause that follows skips the
		// autosave; the skip is used up once, and the next resume and pause write tempfile.sng.
		reloop.bpmbutton.performClick();
		controller.pause();
		assertFalse(new File(root, "reloop/tempfile.sng").exists());
		controller.resume().pause();
		assertTrue(new File(root, "reloop/tempfile.sng").exists());
	}

	@Test
	public void olderOptionsFilesKeepWhatTheyLack() throws Exception {
		new File(root, "reloop").mkdirs();
		File options = new File(root, "reloop/options.dat");
		// A V2 file holds two values after the version line, read as drawWaves 0 and loopison 1,
		// so buffersize keeps its default of 4.
		Files.write(options.toPath(), "V2\r\n0\r\n1\r\n".getBytes());
		start();
		assertFalse(globalSounds.drawWaves);
		assertTrue(globalSounds.loopison);
		assertEquals(4, globalSounds.buffersize);
		restart();
		// V3 adds a third value: 1, 0, 3 give drawWaves on, looping off and buffersize 3, while
		// usepriority, which V3 lacks, stays off.
		Files.write(options.toPath(), "V3\r\n1\r\n0\r\n3\r\n".getBytes());
		start();
		assertTrue(globalSounds.drawWaves);
		assertFalse(globalSounds.loopison);
		assertEquals(3, globalSounds.buffersize);
		assertFalse(globalSounds.usepriority);
		restart();
		// V4 adds usepriority as a fourth value, here 1.
		Files.write(options.toPath(), "V4\r\n1\r\n0\r\n5\r\n1\r\n".getBytes());
		start();
		assertEquals(5, globalSounds.buffersize);
		assertTrue(globalSounds.usepriority);
	}

	/** Leaves the screen and starts the app again on the same storage. */
	void restart() throws Exception {
		// The files under root survive this; callers run start() again to get a fresh ReLoop
		// reading them.
		controller.pause().stop().destroy();
		resetProcessState();
	}

	@Test
	public void userTipsAreDrawnWithinTheScreen() {
		start();
		// showusertips together with USER_FILE_NEW makes the draw place soundloadtip; the checks
		// only ask that it gets a non-empty size on a 400 by 400 canvas.
		globalSounds.showusertips = true;
		globalSounds.usermode = globalSounds.USER_FILE_NEW;
		reloop.loops.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
		assertTrue(globalSounds.soundloadtip.getBounds().width() > 0);
		assertTrue(globalSounds.soundloadtip.getBounds().height() > 0);
	}
}
