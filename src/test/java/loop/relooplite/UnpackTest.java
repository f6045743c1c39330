/*
 * Tests the demo unpack that ReLoop requests on first start, and the Electrum page reached from
 * the sample browser. runUnpack waits for ReLoop's request, keeps its intent in request, runs
 * unpackDemo with it and polls until the screen finishes. Tests then look at the files the unpack
 * left, or hand its result back to ReLoop to load the demo song.
 */
package loop.relooplite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The first start's demo unpack (request 56) and the Electrum page. */
public class UnpackTest extends AppTestBase {

	/**
	 * Kept so the same intent can be given back to ReLoop in receiveResult.
	 */
	Intent request;

	unpackDemo unpack() throws Exception {
		start();
		return runUnpack();
	}

	unpackDemo runUnpack() throws Exception {
		idle(1100);
		request = shadowOf(reloop).getNextStartedActivityForResult().intent;
		unpackDemo screen = Robolectric.buildActivity(unpackDemo.class, request).setup().get();
		// Up to 400 rounds of 20 ms of real sleep and 10 ms of idling, roughly 12 s, before the
		// assertion below fails.
		for (int i = 0; i < 400 && !screen.isFinishing(); i++) {
			Thread.sleep(20);
			idle(10);
		}
		assertTrue(screen.isFinishing());
		return screen;
	}

	@Test
	public void demoSamplesAreDecodedToWavsTheEngineLoads() throws Exception {
		unpackDemo screen = unpack();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("yes", shadowOf(screen).getResultIntent().getStringExtra("startup"));
		File demo = new File(root, "reloop/samples/demo");
		// After decoding, the .ogg is gone and the .wav is left, which the engine loads with
		// default widths 80 for the drum loop and 10 for the clap.
		assertFalse(new File(demo, "drums_120_.ogg").exists());
		assertTrue(new File(root, "reloop/songs/demo.sng").exists());
		assertTrue(globalSounds.track5.LoadSound(new File(demo, "drums_120_.wav").getPath()));
		assertEquals(80, globalSounds.track5.defaultwidth);
		assertTrue(globalSounds.track6.LoadSound(new File(demo, "clap.wav").getPath()));
		assertEquals(10, globalSounds.track6.defaultwidth);
		assertTrue(new File(demo, "bass_120_.wav").exists());
	}

	@Test
	public void requestResultLoadsTheDemoSongWithItsSamplesAndEvents() throws Exception {
		Files.delete(root.toPath());
		root = new File("/sdcard");
		root.mkdirs();
		// /sdcard is made again and any reloop folder removed, so start() is a true first start.
		delete(new File(root, "reloop"));
		unpackDemo screen = unpack();
		shadowOf(reloop).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("/sdcard/reloop/samples/demo/drums_120_.wav", globalSounds.track1.samplefilename);
		assertEquals("bass_120_.wav", globalSounds.track2.sampleshortfilename);
		assertEquals("clap.wav", globalSounds.track3.sampleshortfilename);
		// The demo song puts 6, 4 and 12 events on its first three tracks.
		assertEquals(6, globalSounds.track1.trackEvents.size());
		assertEquals(4, globalSounds.track2.trackEvents.size());
		assertEquals(12, globalSounds.track3.trackEvents.size());
		assertEquals(80, globalSounds.track1.defaultwidth);
		assertTrue(globalSounds.showfirstrun);
		// One second of mix from position 0 must peak above 1000, so the loaded demo is audible.
		short[] out = render(0, 44100);
		int loudest = 0;
		for (short s : out) loudest = Math.max(loudest, Math.abs(s));
		assertTrue(loudest > 1000);
	}

	@Test
	public void aFailedDecodeIsShownAndTheScreenStillFinishes() throws Exception {
		start();
		// A folder where clap.wav would be written makes that decode fail; the screen shows the
		// error yet still returns RESULT_OK.
		new File(root, "reloop/samples/demo/clap.wav").mkdirs();
		unpackDemo screen = runUnpack();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error importing sample sounds: "));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void electrumPageOpensWithoutItsExportedFolder() throws Exception {
		start();
		tap(30, rowY(0, false));
		// The tap on the name column of row 0 started the sample browser, which is then run from
		// that intent.
		drumsample browser = Robolectric.buildActivity(drumsample.class, nextStarted()).setup().get();
		browser.electrumbutton.performClick();
		Intent page = shadowOf(browser).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(electrumad.class, page).setup().get();
		assertEquals("file:///android_asset/electrumad.htm", shadowOf((WebView) screen.findViewById(R.id.webhelp)).getLastLoadedUrl());
		assertTrue(new String(screen.getAssets().open("electrumad.htm").readAllBytes()).contains("exported folder"));
	}
}
