/*
 * Base for Robolectric tests. Before each test it resets the shared statics and gives ten new
 * tracks the same start settings. After each test it stops playback and removes the storage the
 * test wrote. Helpers start ReLoop on a mounted root, write test WAVs, render output, map view
 * positions to samples and pixels, send touches, pick menu items and read the next started page.
 */
package loop.relooplite;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.IntUnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts ReLoop on a fresh storage root as a phone would, and puts the process state back between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	File root;
	ActivityController<ReLoop> controller;
	ReLoop reloop;

	@Before
	public void resetProcessState() throws Exception {
		// A phone starts each run in a new process; here the statics and the engine live on.
		globalSounds.bpm = 120;
		globalSounds.scale = 1;
		globalSounds.xoffset = globalSounds.yoffset = 0;
		globalSounds.caretleftpos = globalSounds.loopleftpos = globalSounds.looprightpos = 0;
		globalSounds.currentsample = 0;
		globalSounds.loopison = false;
		globalSounds.usesnap = true;
		globalSounds.snapamount = globalSounds.xspacing / 4;
		globalSounds.drawWaves = true;
		globalSounds.buffersize = 4;
		globalSounds.usepriority = false;
		globalSounds.IsOwnActivity = false;
		globalSounds.showfirstrun = false;
		globalSounds.selectedTrack = null;
		globalSounds.lockstring = "LOCK";
		// Runs after bpm and scale are reset, so the derived tempo settings match 120 BPM.
		loopView.InitBPMSettings();
		trackObj.InitSampleSettings();
		trackObj.doRecordAutomation(false);
		trackObj.SetLoopActive(false);
		// Positions 0 to 9, each with mute off, every effect bypassed, the same effect values, and
		// no automation or triggers.
		for (int id = 0; id < 10; id++) {
			trackObj t = new trackObj();
			t.trackpos = id;
			t.setTrackMute(false);
			t.setTrackDelayOnOff(true);
			t.setTrackFilterOnOff(true);
			t.setTrackDistortionOnOff(true);
			t.setTrackDelay(250, 0.4f);
			t.setTrackFilter(0.5f, 0.3f);
			t.setTrackDistortion(0.5f, 0.5f);
			t.clearVolumeAutomation();
			t.clearFilterCutoffAutomation();
			t.clearFilterResonanceAutomation();
			t.clearDelayTimeAutomation();
			t.clearDelayFeedbackAutomation();
			t.setVolumeTrigger(false);
			t.setFilterCutoffTrigger(false);
			t.setFilterResonanceTrigger(false);
			t.setDelayTimeTrigger(false);
			t.setDelayFeedbackTrigger(false);
		}
		// Capitals, as a card's root such as /storage/1A2B-3C4D has them
		if (root == null) root = Files.createTempDirectory("ReLoop").toFile();
	}

	@After
	public void stopPlaybackAndRemoveTheStorage() throws Exception {
		if (reloop != null) reloop.StopPlaying();
		// Off the temp folder (/sdcard) only reloop/ goes, and the root if that leaves it empty, so
		// that the start after a test run is a first start with the demo.
		delete(root.getPath().startsWith(System.getProperty("java.io.tmpdir")) ? root : new File(root, "reloop"));
		// File.delete removes only an empty folder, so a storage root that still holds other files
		// stays.
		root.delete();
	}

	static void delete(File folder) throws Exception {
		// Reverse path order puts each file and subfolder before its parent, so every folder is
		// already empty when it is deleted.
		if (folder.exists()) Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	ReLoop start() {
		return start(root);
	}

	ReLoop start(File storage) {
		// Set before the activity is built, so its startup sees mounted storage at this root.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		// setup takes the activity through create, start and resume, as a launch would.
		controller = Robolectric.buildActivity(ReLoop.class).setup();
		reloop = controller.get();
		return reloop;
	}

	/** A 16-bit WAV under the storage root with value(frame) in both channels. */
	File wav(String name, int frames, IntUnaryOperator value) throws Exception {
		File file = new File(root, "samples/" + name);
		file.getParentFile().mkdirs();
		// A 44-byte header plus 4 bytes per frame; both 16-bit channels get the same value, cast
		// to short, so values beyond the short range wrap.
		ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2);
		b.putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16);
		b.put("data".getBytes()).putInt(frames * 4);
		for (int i = 0; i < frames; i++) {
			short v = (short) value.applyAsInt(i);
			b.putShort(v).putShort(v);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(b.array());
		}
		return file;
	}

	File dc(String name, int frames) throws Exception {
		return wav(name, frames, i -> 10000);
	}

	/** Left channel of frames rendered from timeline sample pos. */
	static short[] render(int pos, int frames) {
		short[] out = new short[frames * 2];
		trackObj.GetBuffer(pos, out);
		short[] left = new short[frames];
		// GetBuffer fills interleaved left and right shorts, so the even indices are the left
		// channel.
		for (int i = 0; i < frames; i++) left[i] = out[2 * i];
		return left;
	}

	/** The first timeline sample of view position drawx. */
	static int at(int drawx) {
		// Rounds up: with 551.25 samples per division, drawx 3 gives 1653.75 and so sample 1654.
		return (int) Math.ceil(drawx * globalSounds.samplesperviewdivision);
	}

	static int rowY(int track, boolean fx) {
		// A quarter of the way down the track's row, or three quarters when fx is true; with
		// padding 30 and spacing 80, track 2 gives 210 or 250.
		return globalSounds.ytrackpadding + track * globalSounds.yspacing + (fx ? 3 : 1) * globalSounds.yspacing / 4;
	}

	static int screenX(int drawx) {
		return globalSounds.xtrackpadding + globalSounds.xoffset + (int) (drawx * globalSounds.scale);
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event with equal down and event times, dispatched straight to
		// reloop.loops and returned to the pool afterwards.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		reloop.loops.dispatchTouchEvent(e);
		e.recycle();
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	void longPress(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// No up follows: the main looper's clock advances 700 ms with the finger still down, so
		// delayed long-press work can run.
		idle(700);
	}

	/** Picks a menu item as the user does, from the menu that ReLoop builds. */
	void select(String title) {
		reloop.openOptionsMenu();
		idle(10);
		MenuItem item = find(shadowOf(reloop).getOptionsMenu(), title);
		assertNotNull(title, item);
		reloop.onOptionsItemSelected(item);
	}

	static MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) return item;
			// Depth-first: a title in a submenu is found when no earlier item matches, and the
			// first match wins.
			MenuItem inner = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
			if (inner != null) return inner;
		}
		return null;
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	Intent nextStarted() {
		// Takes the next started intent off Robolectric's queue, so a second call returns the one
		// after it.
		return shadowOf(reloop).getNextStartedActivity();
	}

	static String nameOf(Intent i) {
		// A short name such as ".mixer" becomes "mixer"; a null intent gives null.
		return i == null ? null : i.getComponent().getShortClassName().replace(".", "");
	}
}
