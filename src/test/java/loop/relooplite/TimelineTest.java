/*
 * Drives ReLoop's loops view with touches and checks both sides of each gesture: the model in
 * globalSounds (event drawx and drawwidth, CURRENTMODE, caret and loop positions, xoffset) and the
 * audio the engine then mixes, sampled with render at a timeline position. Timeline positions are
 * turned into screen x with screenX, while x 30 is used directly to hit the name column. Most
 * tests load a sample onto track1 and add events with AddEvent before touching, so a change to
 * event layout has to keep the drawn position and the played position in step.
 */
package loop.relooplite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;

/** Touches on the timeline (density 1: names left of x 60, bars above y 30, rows 80 high). */
public class TimelineTest extends AppTestBase {

	/**
	 * Loads a 44100-rate sample, made by dc, onto track1.
	 */
	void loop(String name) throws Exception {
		globalSounds.track1.LoadSound(dc(name, 44100).getPath());
	}

	@Test
	public void chosenSampleLoadsOntoTheTappedTrackAlsoWhilePlaying() throws Exception {
		start();
		// x 30 is inside the name column and row 1 is track2; the chosen file is then handed back
		// directly through onActivityResult with request code 12.
		tap(30, rowY(1, false));
		assertEquals(12, shadowOf(reloop).getNextStartedActivityForResult().requestCode);
		Intent chosen = new Intent().putExtra("selectedsamplefile", dc("snare.wav", 1000).getPath());
		reloop.onActivityResult(12, Activity.RESULT_OK, chosen);
		assertEquals("snare.wav", globalSounds.track2.sampleshortfilename);

		globalSounds.track1.LoadSound(dc("tone.wav", 44100).getPath());
		globalSounds.track1.AddEvent(0, -1, -1, -1, -1);
		reloop.playbutton.performClick();
		// The engine must be playing before the second load, so the test waits for IsPlaying, and
		// it checks that the load does not stop it.
		MainScreenTest.waitFor(() -> globalSounds.IsPlaying);
		tap(30, rowY(2, false));
		reloop.onActivityResult(12, Activity.RESULT_OK, new Intent().putExtra("selectedsamplefile", dc("hat.wav", 1000).getPath()));
		assertEquals("hat.wav", globalSounds.track3.sampleshortfilename);
		assertTrue(globalSounds.IsPlaying);
	}

	@Test
	public void dragFromATrackNameAddsASnappedEvent() throws Exception {
		start();
		loop("tone.wav");
		touch(MotionEvent.ACTION_DOWN, 30, rowY(0, false));
		// Dragging out of the name column puts the view in ADDING_EVENT; dropped at screen x 205,
		// the new event is snapped to drawx 140.
		touch(MotionEvent.ACTION_MOVE, 205, rowY(0, false));
		assertEquals(globalSounds.ADDING_EVENT, globalSounds.CURRENTMODE);
		touch(MotionEvent.ACTION_UP, 205, rowY(0, false));
		assertEquals(1, globalSounds.track1.trackEvents.size());
		assertEquals(140, globalSounds.track1.trackEvents.get(0).drawx);
		// The tone starts at 140 near amplitude 5000, give or take 2, and 10 samples earlier there
		// is silence, so the event sounds where it is drawn.
		assertEquals(5000, render(at(140), 10)[0], 2);
		assertEquals(0, render(at(140) - 10, 10)[0]);
	}

	@Test
	public void selectedEventResizesByItsHandles() throws Exception {
		start();
		loop("beat_120_.wav");
		globalSounds.track1.AddEvent(100, 40, -1, -1, -1);
		longPress(screenX(110), rowY(0, false));
		// A long press followed by lifting selects the event, which enables the pitch buttons.
		touch(MotionEvent.ACTION_UP, screenX(110), rowY(0, false));
		assertTrue(reloop.pitchupbutton.isEnabled());

		// The event spans 100 to 140, so a press at 155, just past its right end, grabs the right
		// handle; dragging it to 200 gives width 200 - 100 = 100.
		touch(MotionEvent.ACTION_DOWN, screenX(155), rowY(0, false));
		assertEquals(globalSounds.RESIZE_EVENT_RIGHT, globalSounds.CURRENTMODE);
		touch(MotionEvent.ACTION_MOVE, screenX(200), rowY(0, false));
		touch(MotionEvent.ACTION_UP, screenX(200), rowY(0, false));
		assertEquals(100, globalSounds.track1.trackEvents.get(0).drawwidth);
		assertTrue(render(at(180), 10)[0] > 0);

		longPress(screenX(110), rowY(0, false));
		touch(MotionEvent.ACTION_UP, screenX(110), rowY(0, false));
		// A press at 85, just before the left end at 100, grabs the left handle; moving it to 120
		// keeps the right end at 200, so width becomes 200 - 120 = 80 and the audio at 110 falls
		// silent.
		touch(MotionEvent.ACTION_DOWN, screenX(85), rowY(0, false));
		assertEquals(globalSounds.RESIZE_EVENT_LEFT, globalSounds.CURRENTMODE);
		touch(MotionEvent.ACTION_MOVE, screenX(120), rowY(0, false));
		touch(MotionEvent.ACTION_UP, screenX(120), rowY(0, false));
		soundEvent event = globalSounds.track1.trackEvents.get(0);
		assertEquals(120, event.drawx);
		assertEquals(80, event.drawwidth);
		assertEquals(0, render(at(110), 10)[0]);
		assertTrue(render(at(125), 10)[0] > 0);
	}

	@Test
	public void longPressAndDragMovesAnEventOrDropsItInTheTrash() throws Exception {
		start();
		loop("tone.wav");
		globalSounds.track1.AddEvent(20, 20, -1, -1, -1);
		longPress(screenX(25), rowY(0, false));
		// A move after a long press is in COPYING_EVENT mode, yet the event count stays 1: the
		// drag of 100 takes drawx from 20 to 120 and leaves nothing at 25.
		touch(MotionEvent.ACTION_MOVE, screenX(125), rowY(0, false));
		assertEquals(globalSounds.COPYING_EVENT, globalSounds.CURRENTMODE);
		touch(MotionEvent.ACTION_UP, screenX(125), rowY(0, false));
		assertEquals(1, globalSounds.track1.trackEvents.size());
		assertEquals(120, globalSounds.track1.trackEvents.get(0).drawx);
		assertEquals(0, render(at(25), 10)[0]);
		assertTrue(render(at(125), 10)[0] > 0);

		longPress(screenX(125), rowY(0, false));
		// Dropping on screen x 30, in the name column, deletes the event, and its audio goes with
		// it.
		touch(MotionEvent.ACTION_MOVE, 30, rowY(0, false));
		touch(MotionEvent.ACTION_UP, 30, rowY(0, false));
		assertTrue(globalSounds.track1.trackEvents.isEmpty());
		assertEquals(0, render(at(125), 10)[0]);
	}

	@Test
	public void movingAnEventAwayLeavesItsNeighbourAsTrimmedOnTheScreen() throws Exception {
		start();
		globalSounds.track1.LoadSound(dc("kick.wav", 22050).getPath());
		globalSounds.track1.AddEvent(150, -1, -1, -1, -1);
		globalSounds.track1.AddEvent(160, -1, -1, -1, -1);
		// The event at 150 is cut to width 10 by its neighbour at 160; after the neighbour moves
		// to 300 it keeps that width, playing at 155 and silent from 160.
		longPress(screenX(165), rowY(0, false));
		touch(MotionEvent.ACTION_MOVE, screenX(305), rowY(0, false));
		touch(MotionEvent.ACTION_UP, screenX(305), rowY(0, false));
		assertEquals(300, globalSounds.track1.trackEvents.get(1).drawx);
		assertEquals(10, globalSounds.track1.trackEvents.get(0).drawwidth);
		assertTrue(render(at(155), 10)[0] > 0);
		assertEquals(0, render(at(160), 10)[0]);
	}

	@Test
	public void draggingTheEmptyTimelinePansAndAFlingScrollsOn() throws Exception {
		start();
		touch(MotionEvent.ACTION_DOWN, 250, rowY(1, false));
		touch(MotionEvent.ACTION_MOVE, 200, rowY(1, false));
		touch(MotionEvent.ACTION_UP, 200, rowY(1, false));
		// The pan is one to one: a 50 pixel drag left gives xoffset -50.
		assertEquals(-50, globalSounds.xoffset);

		long t = SystemClock.uptimeMillis();
		// All events share downTime t and come 10 ms apart with steps of 20, 30 and 40 pixels,
		// fast enough to count as a fling.
		float[] xs = {250, 230, 200, 160};
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			reloop.loops.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xs[i], rowY(1, false), 0));
		}
		int afterdrag = globalSounds.xoffset;
		// Real sleep plus idle lets the fling keep scrolling; the offset must move more than 50
		// past where the drag left it.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			idle(50);
		}
		assertTrue(globalSounds.xoffset < afterdrag - 50);
	}

	@Test
	public void tapOnTheBarsMovesTheCaretAndALongPressAsksAboutTheLoop() {
		start();
		// y 10 is in the bar strip above 30; the tap at screen 95 puts the caret at 90, and
		// currentsample is that position times samplesperviewdivision.
		tap(screenX(95), 10);
		assertEquals(90, globalSounds.caretleftpos);
		assertEquals((long) (90 * globalSounds.samplesperviewdivision), globalSounds.currentsample);
		// A long press at 57 asks about the loop and keeps 50 in caretsetpostemp for that screen.
		longPress(screenX(57), 10);
		assertEquals("loopcaretselect", nameOf(nextStarted()));
		assertEquals(50, globalSounds.caretsetpostemp);
	}

	@Test
	public void loopCaretsDragAtLeastOneDivisionApartAndScrollAtTheEdge() {
		start();
		reloop.loopbutton.performClick();
		globalSounds.loopleftpos = 100;
		globalSounds.looprightpos = 200;
		touch(MotionEvent.ACTION_DOWN, screenX(105), 10);
		touch(MotionEvent.ACTION_MOVE, screenX(130), 10);
		assertEquals(130, globalSounds.loopleftpos);
		// Moving the left caret on to 170 is refused, and it stays at 130.
		touch(MotionEvent.ACTION_MOVE, screenX(170), 10);
		touch(MotionEvent.ACTION_UP, screenX(170), 10);
		assertEquals(130, globalSounds.loopleftpos);

		touch(MotionEvent.ACTION_DOWN, screenX(195), 10);
		touch(MotionEvent.ACTION_MOVE, screenX(240), 10);
		assertEquals(240, globalSounds.looprightpos);
		// Ten pixels in from the right edge the view scrolls by itself; after 700 ms both xoffset
		// and the right caret have moved by a quarter of xspacing.
		int edge = reloop.loops.getWidth() - 10;
		touch(MotionEvent.ACTION_MOVE, edge, 10);
		int dragged = globalSounds.looprightpos;
		idle(700);
		touch(MotionEvent.ACTION_UP, edge, 10);
		assertEquals(-globalSounds.xspacing / 4, globalSounds.xoffset);
		assertEquals(dragged + globalSounds.xspacing / 4, globalSounds.looprightpos);
		// With looping on, a read starting 10 samples before the loop end returns only 20, unlike
		// the full buffer when looping is off.
		assertEquals(20, trackObj.GetBuffer((int) (globalSounds.looprightpos * globalSounds.samplesperviewdivision) - 10, new short[2048]));
	}

	@Test
	public void tapOnAnFxBoxOpensTheEffectsOfThatTrack() {
		start();
		// rowY with true aims at the track's fx box, so row 1 opens the delay screen for track2.
		tap(30, rowY(1, true));
		assertEquals("delay", nameOf(nextStarted()));
		assertSame(globalSounds.track2, globalSounds.selectedTrack);
	}

	@Test
	public void menuCornerOpensTheOptionsMenu() {
		start();
		// The view is drawn once before the tap, then the tap lands 10 pixels in from the top
		// right corner, and 100 ms of idling lets the menu open.
		reloop.loops.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		tap(reloop.loops.getWidth() - 10, 10);
		idle(100);
		assertEquals("Help", shadowOf(reloop).getOptionsMenu().getItem(0).getTitle().toString());
	}
}
