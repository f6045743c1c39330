/*
 * Tests the native engine through trackObj: a WAV is loaded onto a track, events are placed in
 * view units, and rendered values are read at exact frame indices. An event at x starts at frame x
 * times the samples per view unit, which is how the indices are chosen. Levels scale with track
 * volume times event volume: a default track with a full event gives 5000, as does volume 1.0 with
 * event volume 50.
 */
package loop.relooplite;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The native engine through trackObj, as ReLoop joins them (120 bpm: 1102.5 samples per view unit). */
public class EngineTest extends AppTestBase {

	@Test
	public void sampleSoundsAtItsEventAndNowhereElse() throws Exception {
		start();
		assertTrue(globalSounds.track1.LoadSound(dc("tone.wav", 11025).getPath()));
		globalSounds.track1.AddEvent(20, -1, -1, -1, -1);
		// The 11025-frame tone spans 10 view units, so the sound runs from frame 22050 (20 units)
		// up to, not including, 33075.
		assertEquals(10, globalSounds.track1.trackEvents.get(0).drawwidth);
		short[] out = render(0, 44100);
		assertEquals(0, out[22049]);
		assertEquals(5000, out[22050], 2);
		assertEquals(5000, out[33074], 2);
		assertEquals(0, out[33075]);
	}

	@Test
	public void muteSilencesAndVolumeScales() throws Exception {
		start();
		globalSounds.track2.LoadSound(dc("tone.wav", 11025).getPath());
		globalSounds.track2.AddEvent(0, -1, -1, -1, 50);
		globalSounds.track2.SetVolume(1.0f);
		assertEquals(5000, render(0, 100)[50], 2);
		globalSounds.track2.setTrackMute(true);
		assertEquals(0, render(0, 100)[50]);
	}

	@Test
	public void eventStopsAtTheNextEventsStart() throws Exception {
		start();
		globalSounds.track1.LoadSound(dc("long.wav", 44100).getPath());
		globalSounds.track1.AddEvent(0, 40, -1, -1, 100);
		globalSounds.track1.AddEvent(10, 40, -1, -1, 50);
		// Adding the event at 10 trims the first to end there; at frame 11025, 10 units, the level
		// drops to the second event's half volume.
		assertEquals(10, globalSounds.track1.trackEvents.get(0).drawwidth);
		short[] out = render(0, 20000);
		assertEquals(5000, out[11024], 2);
		assertEquals(2500, out[11025], 2);
	}

	@Test
	public void pitch200PlaysTwiceAsFast() throws Exception {
		start();
		globalSounds.track1.LoadSound(dc("tone.wav", 11025).getPath());
		globalSounds.track1.AddEvent(0, 10, -1, 200f, -1);
		short[] out = render(0, 11025);
		// At pitch 200 the 11025-frame tone lasts about 5512 frames, so 5500 sounds and 5520 is
		// past its end; SetEventPitch on index 1 must match for an event added without pitch.
		assertTrue(out[5500] > 0);
		assertEquals(0, out[5520]);
		globalSounds.track1.AddEvent(20, 10, -1, -1, -1);
		globalSounds.track1.SetEventPitch(1, 200f);
		out = render(at(20), 11025);
		assertTrue(out[5500] > 0);
		assertEquals(0, out[5520]);
	}

	@Test
	public void loopSampleRepeatsInsideALongEventAndOneShotFallsSilent() throws Exception {
		start();
		globalSounds.track1.LoadSound(dc("beat_120_.wav", 11025).getPath());
		globalSounds.track2.LoadSound(dc("hit.wav", 11025).getPath());
		assertTrue(globalSounds.track1.isloop);
		assertFalse(globalSounds.track2.isloop);
		globalSounds.track1.AddEvent(0, 30, -1, -1, -1);
		globalSounds.track2.AddEvent(0, 30, -1, -1, -1);
		globalSounds.track2.setTrackMute(true);
		// Only track 1 sounds: its loop sample repeats to fill the 30-unit event, about 33075
		// frames, so frame 30000 is loud.
		assertTrue(render(0, 33075)[30000] > 0);
		globalSounds.track1.setTrackMute(true);
		globalSounds.track2.setTrackMute(false);
		short[] out = render(0, 33075);
		assertTrue(out[11000] > 0);
		assertEquals(0, out[30000]);
	}

	@Test
	public void loopEndShortensTheBufferAndIsReportedOnce() {
		start();
		globalSounds.looprightpos = 10;
		trackObj.SetLoopActive(true);
		short[] out = new short[40000];
		// A loop end at 10 units is frame 11025; the buffer is cut there, counted in shorts at two
		// per frame, and only the first query reports the end.
		assertEquals(2 * 11025, trackObj.GetBuffer(0, out));
		assertTrue(trackObj.IsEndLoopTriggered());
		assertFalse(trackObj.IsEndLoopTriggered());
		trackObj.SetLoopActive(false);
		assertEquals(40000, trackObj.GetBuffer(0, out));
	}

	@Test
	public void missingOrNonWavFileFailsWithItsMessage() throws Exception {
		start();
		assertFalse(globalSounds.track1.LoadSound(new File(root, "none.wav").getPath()));
		assertTrue(trackObj.GetErrorMessage().startsWith("No such file"));
		File text = new File(root, "text.wav");
		Files.write(text.toPath(), "just some text, not a wave file".getBytes());
		assertFalse(globalSounds.track1.LoadSound(text.getPath()));
		assertTrue(trackObj.GetErrorMessage().startsWith("Not a WAV file"));
		// A failed load leaves the track with no sample name.
		assertEquals("", globalSounds.track1.samplefilename);
	}

	@Test
	public void effectsStartBypassedAndChangeTheSoundWhenOn() throws Exception {
		start();
		// no screen ever sets the preview track's effects
		assertTrue(globalSounds.track11.getTrackDelayOnOff());
		assertTrue(globalSounds.track11.getTrackFilterOnOff());
		assertTrue(globalSounds.track11.getTrackDistortionOnOff());

		// The buzz flips between +10000 and -10000 every frame, the highest frequency possible, so
		// a low cutoff should bring it below a twentieth.
		globalSounds.track1.LoadSound(wav("buzz.wav", 11025, i -> i % 2 == 0 ? 10000 : -10000).getPath());
		globalSounds.track1.AddEvent(0, -1, -1, -1, -1);
		int dry = Math.abs(render(0, 2000)[1500]);
		globalSounds.track1.setTrackFilter(0.2f, 0f);
		globalSounds.track1.setTrackFilterOnOff(false);
		trackObj.SetPlayingEventToCaret();
		int filtered = Math.abs(render(0, 2000)[1500]);
		assertTrue(dry > 4000 && filtered < dry / 20);

		globalSounds.track1.setTrackFilterOnOff(true);
		globalSounds.track1.setTrackDistortion(0.1f, 1f);
		globalSounds.track1.setTrackDistortionOnOff(false);
		// With the filter bypassed again and distortion on, the level is 0.1 × 0.5 × 32767, about
		// 1638.
		assertEquals(0.1f * 0.5f * 32767, Math.abs(render(0, 2000)[1500]), 2);
	}

	@Test
	public void recordedVolumeSurvivesItsDataAndDrivesTheLevel() throws Exception {
		start();
		trackObj track = globalSounds.track1;
		track.LoadSound(dc("pad.wav", 44100).getPath());
		track.AddEvent(0, 40, -1, -1, -1);
		trackObj.doRecordAutomation(true);
		track.setVolumeTrigger(true);
		track.SetVolume(0.2f);
		render(0, 11025);
		track.SetVolume(1.0f);
		render(11025, 11025);
		track.setVolumeTrigger(false);
		trackObj.doRecordAutomation(false);

		String data = track.getVolumeAutomationData();
		track.clearVolumeAutomation();
		assertFalse(track.getIsVolumeAutomated());
		track.setVolumeAutomationData(data);
		assertTrue(track.getIsVolumeAutomated());
		track.SetVolume(0.5f);
		// The loaded automation overrides the 0.5 just set: the first 11025 frames play at the
		// recorded 0.2, giving 2000, later frames at 1.0, giving 10000.
		assertEquals(2000, render(0, 100)[50], 2);
		assertEquals(10000, render(11025, 100)[50], 2);
		assertEquals(1.0f, track.getAutomationVolume(), 0.001f);
	}

	@Test
	public void staticFilterAt200ReturnsHalfTheFrames() throws Exception {
		start();
		File file = dc("preview.wav", 10000);
		assertTrue(trackObj.PreviewWAVE(file.getPath(), 200));
		// At pitch 200 the 10000 frames shrink to 5000, returned as 10000 shorts; at 100 they come
		// back as 20000.
		assertEquals(10000, trackObj.PreviewStaticFilter(200).length);
		assertEquals(20000, trackObj.PreviewStaticFilter(100).length);
	}
}
