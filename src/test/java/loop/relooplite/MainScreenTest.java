/*
 * Exercises the main screen's transport, zoom, pitch and volume controls and the buttons that open
 * other screens, with playback on the real audio thread. Tests needing sound start it through
 * playing(), then poll globalSounds fields with waitFor because the audio thread updates them
 * while the test runs. Editing controls first select an event by long press so the edit buttons
 * act on it.
 */
package loop.relooplite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The main screen's buttons, through the audio thread and the engine. */
public class MainScreenTest extends AppTestBase {

	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for at most 500 tries, about five seconds, then asserts once more so a
		// condition that never held fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	void playing() throws Exception {
		globalSounds.track1.LoadSound(dc("tone.wav", 44100).getPath());
		globalSounds.track1.AddEvent(0, -1, -1, -1, -1);
		reloop.playbutton.performClick();
		// Waiting for currentsample to move, not only IsPlaying, ensures the audio thread has
		// rendered something.
		waitFor(() -> globalSounds.IsPlaying && globalSounds.currentsample > 0);
	}

	/** Long press on the event at drawx on track 1 and lift: it is selected for resizing. */
	void selectEvent(int drawx) {
		// The press lands 5 units into the event so it falls inside it.
		longPress(screenX(drawx + 5), rowY(0, false));
		touch(MotionEvent.ACTION_UP, screenX(drawx + 5), rowY(0, false));
		assertEquals(globalSounds.RESIZING_EVENT, globalSounds.CURRENTMODE);
	}

	@Test
	public void playRendersOnTheAudioThreadAndTheCaretFollows() throws Exception {
		start();
		playing();
		assertTrue(globalSounds.samplesplayed > 0);
		waitFor(() -> globalSounds.currentsample > 3 * globalSounds.samplesperviewdivision);
		idle(100);
		assertTrue(globalSounds.caretleftpos > 0);
		Thread first = reloop.mBackground;
		reloop.playbutton.performClick();
		waitFor(() -> globalSounds.IsPlaying);
		// Pressing play while playing starts a new background thread, and the old one must have
		// ended.
		assertNotSame(first, reloop.mBackground);
		assertFalse(first.isAlive());

		reloop.StopPlaying();
		press(reloop.zoominbutton);
		int middle = reloop.loops.getWidth() / 2;
		// At scale 2, (middle − xtrackpadding) / 2 turns the screen middle into view units; the
		// position is 10 units beyond that plus one sample so truncation cannot fall short, and
		// the caret must still be drawn centred.
		globalSounds.currentsample = (long) (((middle - globalSounds.xtrackpadding) / 2 + 10) * globalSounds.samplesperviewdivision) + 1;
		ReLoop.UpdateCaret();
		idle(10);
		assertEquals(middle, screenX(globalSounds.caretleftpos) - globalSounds.caretwidth / 2);
	}

	@Test
	public void stopStopsThenRewindsToTheLoopStartThenTheBeginning() throws Exception {
		start();
		playing();
		reloop.stopbutton.performClick();
		assertFalse(globalSounds.IsPlaying);
		assertEquals("<<<", reloop.stopbutton.getText().toString());
		long stoppedat = globalSounds.currentsample;
		Thread.sleep(100);
		// The position is unchanged 100 ms later, so the audio thread no longer advances it.
		assertEquals(stoppedat, globalSounds.currentsample);

		globalSounds.caretleftpos = 300;
		reloop.stopbutton.performClick();
		assertEquals(globalSounds.loopleftpos, globalSounds.caretleftpos);
		assertEquals((long) (globalSounds.loopleftpos * globalSounds.samplesperviewdivision), globalSounds.currentsample);
		reloop.stopbutton.performClick();
		assertEquals(0, globalSounds.caretleftpos);
		assertEquals(0, globalSounds.currentsample);
	}

	@Test
	public void loopTogglesAndPlaybackJumpsBackAtTheLoopEnd() throws Exception {
		start();
		globalSounds.loopleftpos = 2;
		globalSounds.looprightpos = 6;
		reloop.loopbutton.performClick();
		assertTrue(globalSounds.loopison);
		assertEquals(Color.RED, reloop.loopbutton.getCurrentTextColor());
		playing();
		// The loop end in samples, 6 units: across 100 polls 10 ms apart the position must never
		// pass it and must fall at least once, the jump back.
		long end = (long) (6 * globalSounds.samplesperviewdivision);
		long last = 0;
		boolean jumped = false;
		for (int i = 0; i < 100; i++) {
			long now = globalSounds.currentsample;
			assertTrue(now <= end);
			jumped |= now < last;
			last = now;
			Thread.sleep(10);
		}
		assertTrue(jumped);
		reloop.StopPlaying();
		reloop.loopbutton.performClick();
		assertFalse(globalSounds.loopison);
		assertEquals(Color.BLACK, reloop.loopbutton.getCurrentTextColor());
	}

	@Test
	public void recTogglesAutomationRecording() {
		start();
		reloop.recordbutton.performClick();
		assertTrue(trackObj.getAutomationIsRecording());
		assertEquals("Automation Record ON", ShadowToast.getTextOfLatestToast());
		reloop.recordbutton.performClick();
		assertFalse(trackObj.getAutomationIsRecording());
	}

	@Test
	public void zoomStepsBetweenAQuarterAndFour() {
		start();
		// From scale 1 each zoom-in doubles up to 4 and then stays; zooming out halves down to
		// 0.25 and stays.
		float[] in = {2, 4, 4};
		for (float expected : in) {
			press(reloop.zoominbutton);
			assertEquals(expected, globalSounds.scale, 0);
		}
		float[] out = {2, 1, 0.5f, 0.25f, 0.25f};
		for (float expected : out) {
			press(reloop.zoomoutbutton);
			assertEquals(expected, globalSounds.scale, 0);
		}
	}

	void press(View v) {
		long now = SystemClock.uptimeMillis();
		// Sends a whole touch, down then up at the same instant and point, 5,5 inside the view.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void pitchButtonsStepTheSelectedEvent() throws Exception {
		start();
		globalSounds.track1.LoadSound(dc("tone.wav", 44100).getPath());
		globalSounds.track1.AddEvent(40, -1, -1, -1, -1);
		selectEvent(40);
		assertTrue(reloop.pitchupbutton.isEnabled());
		reloop.pitchupbutton.performClick();
		soundEvent event = globalSounds.track1.trackEvents.get(0);
		// One step up gives 112 shown as +1; two steps down from there give 94 shown as -1.
		assertEquals(112f, event.pitchval, 0);
		assertEquals("+1", event.pitchvalstr);
		reloop.pitchdownbutton.performClick();
		reloop.pitchdownbutton.performClick();
		assertEquals(94f, event.pitchval, 0);
		assertEquals("-1", event.pitchvalstr);
	}

	@Test
	public void eventVolumeFaderSetsTheSelectedEventsVolume() throws Exception {
		start();
		globalSounds.track1.LoadSound(dc("tone.wav", 44100).getPath());
		globalSounds.track1.AddEvent(40, -1, -1, -1, -1);
		selectEvent(40);
		assertEquals(View.VISIBLE, reloop.editvolumefader.getVisibility());
		assertEquals(1.0f, reloop.editvolumefader.GetVolume(), 0.001f);
		long now = SystemClock.uptimeMillis();
		reloop.editvolumefader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				reloop.editvolumefader.getWidth() / 4f, 5, 0));
		assertEquals(25, globalSounds.track1.trackEvents.get(0).volume);
		assertEquals(25, globalSounds.track1.GetSelectedEventVolume());
		// View unit 45 is inside the event at 40; a quarter of the 5000 a full event gives is
		// 1250.
		assertEquals(1250, render((int) (45 * globalSounds.samplesperviewdivision), 10)[0], 2);
	}

	@Test
	public void bpmMixerAndEditOpenTheirScreens() {
		start();
		reloop.bpmbutton.performClick();
		assertEquals("bpmsettings", nameOf(nextStarted()));
		assertTrue(globalSounds.IsOwnActivity);
		reloop.mixerbutton.performClick();
		assertEquals("mixer", nameOf(nextStarted()));
		reloop.editbutton.performClick();
		assertEquals("comingsoon", nameOf(nextStarted()));
	}

	@Test
	public void anIncomingCallStopsPlayback() throws Exception {
		start();
		playing();
		TelephonyManager phone = (TelephonyManager) reloop.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		idle(10);
		// Ringing alone stops playback; the call is never answered.
		assertFalse(globalSounds.IsPlaying);
	}
}
