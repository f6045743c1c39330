/*
 * Tests the options menu by choosing items by title and checking the song state and engine output
 * that follow. Items that open a prompt or screen are checked through the next started intent, and
 * their answers are fed back by calling onActivityResult directly with the request code and extras
 * the screen would return. Codes 13 and 14 reach song saving and loading this way, though the menu
 * routes those items only to the lite page.
 */
package loop.relooplite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The options menu, as ReLoop builds it. */
public class MenuTest extends AppTestBase {

	@Test
	public void helpOpensTheHelpPage() {
		start();
		select("Help");
		assertEquals("helppage", nameOf(nextStarted()));
	}

	@Test
	public void newAsksFirstAndOnlyYesClearsTheSong() throws Exception {
		start();
		globalSounds.track1.LoadSound(dc("tone.wav", 11025).getPath());
		globalSounds.track1.AddEvent(0, -1, -1, -1, -1);
		select("New");
		// New asks through a screen started for result with code 674; only YES clears.
		assertEquals(674, shadowOf(reloop).getNextStartedActivityForResult().requestCode);
		reloop.onActivityResult(674, Activity.RESULT_OK, new Intent().putExtra("overwriteanswer", "NO"));
		assertEquals(1, globalSounds.track1.trackEvents.size());
		reloop.onActivityResult(674, Activity.RESULT_OK, new Intent().putExtra("overwriteanswer", "YES"));
		assertTrue(globalSounds.track1.trackEvents.isEmpty());
		assertEquals("", globalSounds.track1.samplefilename);
		// YES drops the sample as well as the events, so nothing sounds.
		assertEquals(0, render(100, 10)[0]);
	}

	@Test
	public void loadSaveAndExportOpenOnlyTheLitePage() {
		start();
		for (String title : new String[] {"Load Song", "Save Song", "Export WAV (Song)", "Export WAV (Loop)"}) {
			select(title);
			assertEquals(title, "demoactivity", nameOf(nextStarted()));
			// Each item starts exactly one screen, the lite page, and nothing more.
			assertNull(title, nextStarted());
		}
	}

	@Test
	public void behindTheGateASavedSongLoadsBackWithItsEffectsAndAutomation() throws Exception {
		start();
		File tone = dc("tone.wav", 11025);
		globalSounds.track4.LoadSound(tone.getPath());
		globalSounds.track4.AddEvent(30, -1, -1, 112f, 60);
		globalSounds.track4.setTrackDelay(500, 0.25f);
		globalSounds.track4.setTrackDelayOnOff(false);
		globalSounds.track4.setTrackMute(true);
		// The automation string is compared verbatim after the load.
		globalSounds.track4.setVolumeAutomationData("AAAAAM3MTD4");
		globalSounds.bpm = 100;
		// Code 13 saves under reloop/songs, and the name may hold a subfolder, here demo.
		reloop.onActivityResult(13, Activity.RESULT_OK, new Intent().putExtra("savepatternname", "demo/mine"));
		File song = new File(root, "reloop/songs/demo/mine.sng");
		assertTrue(song.exists());
		assertEquals("Song saved", ShadowToast.getTextOfLatestToast());

		// Clearing and changing the tempo and delay switch before loading makes each restored
		// value a real change.
		reloop.onActivityResult(674, Activity.RESULT_OK, new Intent().putExtra("overwriteanswer", "YES"));
		globalSounds.bpm = 120;
		globalSounds.track4.setTrackDelayOnOff(true);
		reloop.onActivityResult(14, Activity.RESULT_OK, new Intent().putExtra("loadpattern", song.getPath()));
		assertEquals(100f, globalSounds.bpm, 0);
		assertEquals(tone.getPath(), globalSounds.track4.samplefilename);
		soundEvent event = globalSounds.track4.trackEvents.get(0);
		assertEquals(30, event.drawx);
		assertEquals(112f, event.pitchval, 0);
		assertEquals(60, event.volume);
		assertFalse(globalSounds.track4.getTrackDelayOnOff());
		assertEquals(500, globalSounds.track4.getTrackDelayLength());
		assertTrue(globalSounds.track4.getTrackMute());
		assertEquals("AAAAAM3MTD4", globalSounds.track4.getVolumeAutomationData());
	}

	@Test
	public void undoRestoresTheTrackBeforeTheLastEdit() throws Exception {
		start();
		select("Undo");
		assertEquals("No more undo levels left", ShadowToast.getTextOfLatestToast());
		globalSounds.track1.LoadSound(dc("tone.wav", 11025).getPath());
		globalSounds.track1.AddEvent(0, -1, -1, -1, -1);
		// Dragging from track 1's name area to view unit 100 adds a second event there.
		touch(MotionEvent.ACTION_DOWN, 30, rowY(0, false));
		touch(MotionEvent.ACTION_MOVE, screenX(100), rowY(0, false));
		touch(MotionEvent.ACTION_UP, screenX(100), rowY(0, false));
		assertEquals(2, globalSounds.track1.trackEvents.size());
		select("Undo");
		assertEquals(1, globalSounds.track1.trackEvents.size());
		assertEquals(0, globalSounds.track1.trackEvents.get(0).drawx);
		assertEquals(0, render(at(100), 10)[0]);
		assertTrue(render(0, 10)[0] > 0);
	}

	@Test
	public void selectedEventsCopyPasteAtTheCaretAndDelete() throws Exception {
		start();
		globalSounds.track1.LoadSound(dc("tone.wav", 11025).getPath());
		globalSounds.track1.AddEvent(10, -1, -1, -1, -1);
		globalSounds.track1.AddEvent(30, -1, -1, -1, -1);
		globalSounds.track1.AddEvent(150, -1, -1, -1, -1);
		select("Select");
		assertEquals(globalSounds.SELECTING_EVENTS, globalSounds.CURRENTMODE);
		touch(MotionEvent.ACTION_DOWN, screenX(5), rowY(0, false));
		touch(MotionEvent.ACTION_MOVE, screenX(50), rowY(0, false) + 5);
		// The box from unit 5 to 50 covers the events at 10 and 30 but not 150.
		touch(MotionEvent.ACTION_UP, screenX(50), rowY(0, false) + 5);
		assertEquals(globalSounds.EVENTS_ARE_SELECTED, globalSounds.CURRENTMODE);
		select("Copy");
		assertEquals(2, globalSounds.track1.copiedEvents.size());
		globalSounds.caretleftpos = 100;
		select("Paste");
		int[] xs = globalSounds.track1.trackEvents.stream().mapToInt(e -> e.drawx).toArray();
		// Pasting at the caret keeps the copied spacing, 10 and 30 becoming 100 and 120, and the
		// list stays ordered by drawx.
		assertArrayEquals(new int[] {10, 30, 100, 120, 150}, xs);
		assertTrue(render(at(125), 10)[0] > 0);
		select("Delete");
		xs = globalSounds.track1.trackEvents.stream().mapToInt(e -> e.drawx).toArray();
		// Delete removes the originally selected events, not the pasted copies.
		assertArrayEquals(new int[] {100, 120, 150}, xs);
		assertEquals(0, render(at(15), 10)[0]);
		assertTrue(render(at(105), 10)[0] > 0);

		select("Select");
		globalSounds.yoffset = -100;
		touch(MotionEvent.ACTION_DOWN, screenX(5), rowY(2, false));
		// The drag is held near the top edge; after the idle time the view has scrolled by one
		// step of yspacing / 16.
		for (int y = 20; y >= 10; y -= 5) touch(MotionEvent.ACTION_MOVE, screenX(50), y);
		idle(700);
		touch(MotionEvent.ACTION_UP, screenX(50), 10);
		assertEquals(-100 + globalSounds.yspacing / 16, globalSounds.yoffset);
	}

	@Test
	public void clearEmptiesOneTrackOrAllAndKeepsTheSamples() throws Exception {
		start();
		globalSounds.track1.LoadSound(dc("tone.wav", 11025).getPath());
		globalSounds.track2.LoadSound(dc("tone.wav", 11025).getPath());
		globalSounds.track1.AddEvent(0, -1, -1, -1, -1);
		globalSounds.track2.AddEvent(20, -1, -1, -1, -1);
		select("Clear Track 1");
		assertTrue(globalSounds.track1.trackEvents.isEmpty());
		assertEquals(0, render(10, 10)[0]);
		assertEquals(1, globalSounds.track2.trackEvents.size());
		globalSounds.looprightpos = 900;
		select("Clear All");
		assertTrue(globalSounds.track2.trackEvents.isEmpty());
		assertEquals(0, render(at(25), 10)[0]);
		// Clear All also resets the loop end, 900 here, to 480.
		assertEquals(480, globalSounds.looprightpos);
		assertEquals("tone.wav", globalSounds.track2.sampleshortfilename);
	}

	@Test
	public void sliceSplitsAtTheCaretAndTheSoundStaysTheSame() throws Exception {
		start();
		// A ramp gives each frame a different value, so any offset at the slice point would change
		// the sound.
		globalSounds.track1.LoadSound(wav("ramp.wav", 44100, i -> i / 5).getPath());
		globalSounds.track2.LoadSound(wav("ramp2.wav", 44100, i -> i / 5).getPath());
		globalSounds.track1.AddEvent(0, -1, -1, -1, -1);
		globalSounds.track2.AddEvent(0, -1, -1, -1, -1);
		globalSounds.track2.setTrackMute(true);
		short[] before = render(0, 44100);
		globalSounds.caretleftpos = 15;
		select("Slice Track 1");
		assertEquals(2, globalSounds.track1.trackEvents.size());
		soundEvent second = globalSounds.track1.trackEvents.get(1);
		assertEquals(15, second.drawx);
		// The second part's start frame is the caret's frame less one, within one, so it continues
		// where the first part stops.
		assertEquals(at(15) - 1, second.sampleStartFrame, 1);
		short[] after = render(0, 44100);
		for (int i = 0; i < after.length; i += 100) assertEquals(before[i], after[i], 2);
		select("Slice All");
		assertEquals(2, globalSounds.track2.trackEvents.size());
	}

	@Test
	public void insertMovesEverythingFromTheCaretOn() throws Exception {
		start();
		globalSounds.track1.LoadSound(dc("tone.wav", 11025).getPath());
		globalSounds.track1.AddEvent(10, -1, -1, -1, -1);
		globalSounds.track1.AddEvent(60, -1, -1, -1, -1);
		globalSounds.caretleftpos = 50;
		select("Insert 1/4");
		assertEquals(10, globalSounds.track1.trackEvents.get(0).drawx);
		// Events after the caret at 50 move by 20 view units, 60 to 80; the one at 10 stays.
		assertEquals(80, globalSounds.track1.trackEvents.get(1).drawx);
		assertEquals(0, render(at(65), 10)[0]);
		assertTrue(render(at(85), 10)[0] > 0);
	}

	@Test
	public void snapSetsTheStepOrTurnsItOff() {
		start();
		select("1/32");
		assertTrue(globalSounds.usesnap);
		// 1/32 is a sixteenth of xspacing and 1/2 is xspacing itself.
		assertEquals(globalSounds.xspacing / 16, globalSounds.snapamount);
		select("1/2");
		assertEquals(globalSounds.xspacing, globalSounds.snapamount);
		select("No Snap");
		assertFalse(globalSounds.usesnap);
	}

	@Test
	public void settingsAndRootPathOpenTheirScreens() {
		start();
		select("Settings");
		assertEquals("options", nameOf(nextStarted()));
		select("Change root sdcard path");
		assertEquals("changesdpath", nameOf(nextStarted()));
		assertTrue(globalSounds.IsOwnActivity);
	}
}
