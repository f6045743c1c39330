/*
 * Tests the secondary screens, most first started by ReLoop or its loop view and then built from
 * that intent with open(), which also checks the intent names the expected class. Input goes
 * through each screen's own buttons, check boxes, text fields and faders, and effects are read
 * back from globalSounds, the tracks and rendered output. Export is checked down to the bytes of
 * the WAV it writes.
 */
package loop.relooplite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Each screen started as ReLoop or loopView starts it. */
public class ScreensTest extends AppTestBase {

	<T extends Activity> T open(Class<T> screen) {
		Intent intent = nextStarted();
		assertEquals(screen.getSimpleName(), nameOf(intent));
		// Building from the intent ReLoop sent passes any extras on to the screen.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static void touchAt(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Sends one event, so a test can act between down and up while a control is held.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void newTempoRestretchesLoopsAndKeepsThePlayPositionOnTheCaret() throws Exception {
		start();
		globalSounds.track1.LoadSound(wav("beat_120_.wav", 44100, i -> i / 5).getPath());
		globalSounds.track1.AddEvent(0, -1, -1, -1, -1);
		globalSounds.caretleftpos = 80;
		reloop.bpmbutton.performClick();
		bpmsettings screen = open(bpmsettings.class);
		screen.bpmedit.setText("");
		// An empty tempo is refused with a toast and the tempo stays 120.
		screen.findViewById(R.id.bpmok).performClick();
		assertEquals("Please enter a tempo above 0", ShadowToast.getTextOfLatestToast());
		assertEquals(120f, globalSounds.bpm, 0);
		screen.bpmedit.setText("60");
		screen.findViewById(R.id.bpmok).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(60f, globalSounds.bpm, 0);
		// Halving the tempo doubles the samples per view unit, 1102.5 to 2205, and the position is
		// recomputed from the caret: 80 × 2205 = 176400.
		assertEquals(2205f, globalSounds.samplesperviewdivision, 0.01);
		assertEquals(80 * 2205, globalSounds.currentsample);
		// The loop is restretched: 44100 frames at 120 bpm now last 88200, which at 2205 per unit
		// is 40 units.
		assertEquals(40, globalSounds.track1.defaultwidth);
		assertEquals(2205, render(44100, 1)[0], 2);
	}

	@Test
	public void mixerFadersAndMutesReachTheTracks() throws Exception {
		start();
		globalSounds.track2.LoadSound(dc("tone.wav", 44100).getPath());
		globalSounds.track2.AddEvent(0, -1, -1, -1, -1);
		reloop.mixerbutton.performClick();
		mixer screen = open(mixer.class);
		fadercontrol fader = screen.faders[1];
		assertEquals(globalSounds.mixerknobsizey, fader.getHeight());
		// The fader reads 0 at the bottom, so 0.75 of the height down is volume 0.25, giving 2500
		// within 60.
		touchAt(fader, MotionEvent.ACTION_DOWN, 5, fader.getHeight() * 0.75f);
		touchAt(fader, MotionEvent.ACTION_UP, 5, fader.getHeight() * 0.75f);
		assertEquals(0.25f, globalSounds.track2.GetVolume(), 0.01f);
		assertEquals(2500, render(100, 1)[0], 60);

		LinearLayout strip = (LinearLayout) ((LinearLayout) screen.findViewById(R.id.mixerstrips)).getChildAt(1);
		// The strip's first child is the label, track number and sample name; the third is the
		// mute box.
		assertEquals("2 tone.wav", ((TextView) strip.getChildAt(0)).getText().toString());
		// the name and the mute box get the width the name is given, so "Mute" reads on one line
		assertEquals(globalSounds.mixerknobsizex * 2, strip.getChildAt(0).getWidth());
		assertEquals(globalSounds.mixerknobsizex * 2, strip.getChildAt(2).getWidth());
		((CheckBox) strip.getChildAt(2)).performClick();
		assertTrue(globalSounds.track2.getTrackMute());
		assertEquals(0, render(100, 1)[0]);
	}

	@Test
	public void mixerRecordsAHeldFaderAndFollowsItWhilePlaying() throws Exception {
		start();
		globalSounds.track1.LoadSound(dc("tone.wav", 44100).getPath());
		globalSounds.track1.AddEvent(0, -1, -1, -1, -1);
		reloop.recordbutton.performClick();
		reloop.mixerbutton.performClick();
		mixer screen = open(mixer.class);
		fadercontrol fader = screen.faders[0];
		// Held at 0.8 of the height, volume 0.2, while four seconds are rendered, so the recording
		// covers that span.
		touchAt(fader, MotionEvent.ACTION_DOWN, 5, fader.getHeight() * 0.8f);
		render(0, 44100 * 4);
		touchAt(fader, MotionEvent.ACTION_UP, 5, fader.getHeight() * 0.8f);
		reloop.recordbutton.performClick();
		assertTrue(globalSounds.track1.getIsVolumeAutomated());

		globalSounds.track1.SetVolume(0.9f);
		fader.SetVolume(0.9f);
		reloop.playbutton.performClick();
		MainScreenTest.waitFor(() -> globalSounds.currentsample > 2000);
		idle(200);
		// During playback the fader follows the recorded 0.2, though it and the track were set to
		// 0.9 just before.
		assertEquals(0.2f, fader.GetVolume(), 0.01f);
	}

	/**
	 * Records only the strings passed to drawText, so effect labels can be checked without real
	 * drawing.
	 */
	static class TextCanvas extends Canvas {
		List<String> texts = new ArrayList<>();

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
		}
	}

	@Test
	public void fxDialogSwitchesAndValuesReachTheTrackAndItsLabels() throws Exception {
		start();
		tap(30, rowY(1, true));
		delay screen = open(delay.class);
		CheckBox delayon = (CheckBox) screen.findViewById(R.id.delayon);
		// A box is unchecked while the track's flag reads true, bypassed; checking it sets the
		// flag false, and the unchecked filter stays bypassed.
		assertFalse(delayon.isChecked());
		delayon.performClick();
		((CheckBox) screen.findViewById(R.id.distortionon)).performClick();
		assertFalse(globalSounds.track2.getTrackDelayOnOff());
		assertFalse(globalSounds.track2.getTrackDistortionOnOff());
		assertTrue(globalSounds.track2.getTrackFilterOnOff());
		touchAt(screen.delaytime, MotionEvent.ACTION_DOWN, screen.delaytime.getWidth() / 2f, 5);
		touchAt(screen.filtercutoff, MotionEvent.ACTION_DOWN, screen.filtercutoff.getWidth() / 4f, 5);
		// Half the delay-time slider gives 1000, a quarter of the cutoff slider 0.25.
		assertEquals(1000, globalSounds.track2.getTrackDelayLength());
		assertEquals(0.25f, globalSounds.track2.getTrackFilterCutoff(), 0.01f);

		trackObj.doRecordAutomation(true);
		touchAt(screen.delayfeedback, MotionEvent.ACTION_DOWN, screen.delayfeedback.getWidth() * 0.1f, 5);
		globalSounds.track2.LoadSound(dc("tone.wav", 1000).getPath());
		render(0, 1000);
		// Feedback is held at 0.1 while 1000 frames render with recording on, so only delay
		// feedback gets automation.
		touchAt(screen.delayfeedback, MotionEvent.ACTION_UP, screen.delayfeedback.getWidth() * 0.1f, 5);
		assertTrue(globalSounds.track2.getIsDelayFeedbackAutomated());
		assertFalse(globalSounds.track2.getIsDelayTimeAutomated());

		screen.findViewById(R.id.fxok).performClick();
		TextCanvas canvas = new TextCanvas();
		reloop.loops.drawFXText(canvas, globalSounds.track2, new RectF(4, 150, 56, 186));
		// Labels are drawn only for effects switched in; the bypassed filter gets none.
		assertEquals(List.of("DLY", "DST"), canvas.texts);
	}

	@Test
	public void caretDialogSetsTheLoopStartOrEndButNotNarrowerThanADivision() {
		start();
		longPress(screenX(50), 10);
		touch(MotionEvent.ACTION_UP, screenX(50), 10);
		loopcaretselect screen = open(loopcaretselect.class);
		screen.findViewById(R.id.setloopstart).performClick();
		assertEquals(50, globalSounds.loopleftpos);
		assertTrue(screen.isFinishing());

		globalSounds.caretsetpostemp = 70;
		// Built without an intent; the dialog takes its position from caretsetpostemp.
		screen = Robolectric.buildActivity(loopcaretselect.class).setup().get();
		screen.findViewById(R.id.setloopend).performClick();
		// An end at 70 with the start at 50 is refused and the dialog stays open; 100 is accepted.
		assertEquals("The loop must stay at least one division wide", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		globalSounds.caretsetpostemp = 100;
		screen.findViewById(R.id.setloopend).performClick();
		assertEquals(100, globalSounds.looprightpos);
		trackObj.SetLoopActive(true);
		// With the loop 50 to 100 active, the buffer from 0 stops at 100 × 1102.5 = 110250 frames,
		// two shorts each.
		assertEquals(2 * 110250, trackObj.GetBuffer(0, new short[2 * 200000]));
	}

	@Test
	public void comingSoonAndTheLitePageSayWhatTheyAreAndGoBack() {
		start();
		reloop.editbutton.performClick();
		Activity screen = open(comingsoon.class);
		assertTrue(((TextView) screen.findViewById(R.id.infotext)).getText().toString().contains("coming"));
		screen.findViewById(R.id.infoback).performClick();
		assertTrue(screen.isFinishing());
		screen = Robolectric.buildActivity(demoactivity.class).setup().get();
		assertTrue(((TextView) screen.findViewById(R.id.infotext)).getText().toString().contains("full edition"));
	}

	@Test
	public void helpPageLoadsTheBundledPage() throws Exception {
		start();
		select("Help");
		Activity screen = open(helppage.class);
		assertEquals("file:///android_asset/help.htm", shadowOf((WebView) screen.findViewById(R.id.webhelp)).getLastLoadedUrl());
		assertTrue(new String(reloop.getAssets().open("help.htm").readAllBytes()).contains("FX box"));
	}

	@Test
	public void newSongPromptAnswersAsRequest674() throws Exception {
		start();
		globalSounds.track1.LoadSound(dc("tone.wav", 11025).getPath());
		globalSounds.track1.AddEvent(0, -1, -1, -1, -1);
		// NO comes first because YES empties the track, after which a NO could not be told apart.
		for (int button : new int[] {R.id.nobutton, R.id.yesbutton}) {
			select("New");
			Intent request = shadowOf(reloop).getNextStartedActivityForResult().intent;
			Activity prompt = Robolectric.buildActivity(newyesnoprompt.class, request).setup().get();
			prompt.findViewById(button).performClick();
			// The prompt's own result code and intent go back to ReLoop as the answer to request
			// 674.
			shadowOf(reloop).receiveResult(request, shadowOf(prompt).getResultCode(), shadowOf(prompt).getResultIntent());
			assertEquals(button == R.id.nobutton ? 1 : 0, globalSounds.track1.trackEvents.size());
		}
	}

	@Test
	public void settingsReachTheAppAndOptionsFile() throws Exception {
		start();
		globalSounds.drawWaves = false;
		globalSounds.track1.LoadSound(dc("tone.wav", 11025).getPath());
		// With wave drawing off no bitmap is made; turning it on in settings builds one for the
		// loaded sample.
		assertNull(globalSounds.track1.membitmap);
		select("Settings");
		options screen = open(options.class);
		((CheckBox) screen.findViewById(R.id.drawwaves)).setChecked(true);
		((CheckBox) screen.findViewById(R.id.usepriority)).setChecked(true);
		((EditText) screen.findViewById(R.id.buffersize)).setText("2");
		screen.findViewById(R.id.optionsok).performClick();
		assertTrue(globalSounds.drawWaves);
		assertNotNull(globalSounds.track1.membitmap);
		assertEquals(2, globalSounds.buffersize);
		assertTrue(globalSounds.usepriority);
		// Pausing the main screen writes reloop/options.dat, one value per CRLF-ended line.
		controller.pause();
		assertEquals("V4\r\n1\r\n0\r\n2\r\n1\r\n", new String(Files.readAllBytes(new File(root, "reloop/options.dat").toPath())));
	}

	@Test
	public void newRootIsUsedAtOnceAndAfterARestartAndAMissingOneIsRefused() throws Exception {
		start();
		globalSounds.track1.LoadSound(dc("tone.wav", 11025).getPath());
		globalSounds.track1.AddEvent(40, -1, -1, -1, -1);
		select("Change root sdcard path");
		controller.pause();
		changesdpath screen = open(changesdpath.class);
		assertEquals(root.getPath(), screen.pathedit.getText().toString());
		screen.pathedit.setText(root.getPath() + "/nowhere");
		screen.findViewById(R.id.sdpathok).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("That folder doesn't exist"));
		File other = Files.createTempDirectory("card").toFile();
		screen.pathedit.setText(other.getPath());
		screen.findViewById(R.id.sdpathok).performClick();
		assertTrue(screen.isFinishing());
		reloop.onActivityResult(13, Activity.RESULT_OK, new Intent().putExtra("savepatternname", "mine"));
		// The new root is used at once: a song saved right after lands under it.
		assertTrue(new File(other, "reloop/songs/mine.sng").exists());
		controller.resume().pause().stop().destroy();

		// After destroy and a process reset, a fresh start reads the new root back, adds the
		// samples folder's .nomedia marker there and still has the event at 40.
		resetProcessState();
		start();
		assertEquals(other.getPath(), globalSounds.externalstorage);
		assertTrue(new File(other, "reloop/samples/.nomedia").exists());
		assertEquals(40, globalSounds.track1.trackEvents.get(0).drawx);
		delete(other);
	}

	@Test
	public void exportWritesTheSongAsAWavAndLeavesThePlayPositionAndLoop() throws Exception {
		start();
		globalSounds.track1.LoadSound(dc("tone.wav", 11025).getPath());
		globalSounds.track1.AddEvent(20, -1, -1, -1, -1);
		globalSounds.track1.AddEvent(200, -1, -1, -1, -1);
		reloop.loopbutton.performClick();
		globalSounds.currentsample = 12345;
		reloop.onActivityResult(34, Activity.RESULT_OK, new Intent().putExtra("exportpatternname", "mix"));
		exportWavActivity screen = open(exportWavActivity.class);
		File out = new File(root, "reloop/exported/mix.wav");
		// The file is written while the test waits: the status is polled up to 300 times, running
		// the main looper between checks.
		for (int i = 0; i < 300 && !screen.status.getText().toString().startsWith("Exported"); i++) {
			Thread.sleep(10);
			idle(10);
		}
		assertEquals("Exported to " + out.getPath(), screen.status.getText().toString());
		// The export runs from the first event's start to the end of the last sound: 220500 −
		// 22050 + 11025 = 209475 frames.
		int frames = (int) (200 * globalSounds.samplesperviewdivision) - (int) (20 * globalSounds.samplesperviewdivision) + 11025;
		byte[] data = Files.readAllBytes(out.toPath());
		ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(data, 0, 4));
		assertEquals(data.length - 8, b.getInt(4));
		assertEquals(2, b.getShort(22));
		assertEquals(44100, b.getInt(24));
		assertEquals(16, b.getShort(34));
		// Data size is frames × 4 bytes, two 16-bit channels, within 8, and header plus data make
		// up the whole file.
		assertEquals(frames * 4, b.getInt(40), 8);
		assertEquals(44 + b.getInt(40), data.length);
		assertEquals(5000, b.getShort(44), 2);
		// Frame 15000 lies between the first tone, over after 11025 frames, and the second event,
		// so it is silent.
		assertEquals(0, b.getShort(44 + 4 * 15000));
		assertEquals(5000, b.getShort(data.length - 4 * 100), 2);
		assertTrue(globalSounds.loopison);
		// Exporting leaves the loop switch and play position as they were.
		assertEquals(12345, globalSounds.currentsample);
	}
}
