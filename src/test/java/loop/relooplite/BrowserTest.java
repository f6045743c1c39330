/*
 * Tests the sample browser screen under Robolectric. Each test builds a small samples folder,
 * opens the browser by tapping track 1's name, and works its file list and buttons. The list is
 * read back through its adapter and items are clicked by their shown names, so assertions use
 * visible names. Results are read from globalSounds, the preview track and the activity result.
 */
package loop.relooplite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The sample browser, opened by a tap on track 1's name. */
public class BrowserTest extends AppTestBase {
	drumsample browser;

	void open() throws Exception {
		start();
		dc("a.wav", 4410);
		dc("drums/kick.wav", 4410);
		// A text file and a fake WAV sit beside the real samples: the first must stay out of the
		// list, the second is listed but refused on preview.
		Files.write(new File(root, "samples/notes.txt").toPath(), "x".getBytes());
		Files.write(new File(root, "samples/fake.wav").toPath(), "not a wave".getBytes());
		// The browser lists globalSounds.subfolder, so it must point at the samples folder before
		// the tap opens the screen.
		globalSounds.subfolder = new File(root, "samples").getPath();
		tap(30, rowY(0, false));
		browser = Robolectric.buildActivity(drumsample.class, nextStarted()).setup().get();
	}

	List<String> shown() {
		ListAdapter adapter = browser.filelist.getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) names.add((String) adapter.getItem(i));
		return names;
	}

	void click(String name) {
		// A name that is not shown gives position -1 from indexOf.
		int position = shown().indexOf(name);
		browser.filelist.performItemClick(null, position, position);
	}

	@Test
	public void browsesFoldersUpAndBetweenSources() throws Exception {
		open();
		// The listing does not read file contents, so the fake WAV shows, and folders carry a
		// leading slash.
		assertEquals(List.of("a.wav", "/drums", "fake.wav"), shown());
		click("/drums");
		assertEquals(List.of("kick.wav"), shown());
		browser.browseupbutton.performClick();
		assertEquals(new File(root, "samples").getPath(), globalSounds.subfolder);
		// The first of these three presses reaches the root and the other two stay there, so going
		// up never passes the root.
		browser.browseupbutton.performClick();
		browser.browseupbutton.performClick();
		browser.browseupbutton.performClick();
		assertEquals(root.getPath(), globalSounds.subfolder);
		browser.reloopbutton.performClick();
		assertEquals(root.getPath() + "/reloop/samples", globalSounds.subfolder);

		// Without an electrum/exported folder the button starts the electrumad screen and keeps
		// the current folder; once the folder exists it is listed and the button turns red.
		browser.electrumbutton.performClick();
		assertEquals("electrumad", nameOf(shadowOf(browser).getNextStartedActivity()));
		assertEquals(root.getPath() + "/reloop/samples", globalSounds.subfolder);
		new File(root, "electrum/exported").mkdirs();
		dc("../electrum/exported/synth.wav", 100);
		browser.electrumbutton.performClick();
		assertEquals(List.of("synth.wav"), shown());
		assertEquals(Color.RED, browser.electrumbutton.getCurrentTextColor());
	}

	@Test
	public void previewWhileStoppedPlaysTheFileAtTheSongsTempo() throws Exception {
		open();
		click("a.wav");
		assertEquals("a.wav", browser.selectedname.getText().toString());
		assertNotNull(browser.audioplayer);
		// Two shorts per frame: 4410 frames at pitch 100 give 8820 values.
		assertEquals(4410, trackObj.PreviewStaticFilter(100).length / 2);
		click("fake.wav");
		assertEquals("Invalid file: Not a WAV file", browser.selectedname.getText().toString());
	}

	@Test
	public void previewWhilePlayingRunsOnThePreviewTrackAtBarStarts() throws Exception {
		open();
		globalSounds.track1.LoadSound(dc("tone.wav", 44100).getPath());
		globalSounds.track1.AddEvent(0, -1, -1, -1, -1);
		reloop.playbutton.performClick();
		MainScreenTest.waitFor(() -> globalSounds.IsPlaying);
		click("a.wav");
		// The preview is laid on track 11 at bar starts, 0 then barsnapamount, and track 1 is
		// muted so only the preview is heard.
		assertEquals(14, globalSounds.track11.trackEvents.size());
		assertEquals(0, globalSounds.track11.trackEvents.get(0).drawx);
		assertEquals(globalSounds.barsnapamount, globalSounds.track11.trackEvents.get(1).drawx);
		assertFalse(globalSounds.track11.getTrackMute());
		assertTrue(globalSounds.track1.getTrackMute());
		reloop.StopPlaying();
		globalSounds.track1.setTrackMute(true);
		// With playback stopped and track 1 muted, a frame 5 past the second bar start still
		// sounds at 5000 from the preview track.
		assertEquals(5000, render((int) (globalSounds.barsnapamount * globalSounds.samplesperviewdivision) + 5, 1)[0], 2);

		browser.stopbutton.performClick();
		assertTrue(globalSounds.track11.getTrackMute());
	}

	@Test
	public void okReturnsTheChosenFileOrSaysWhatIsMissing() throws Exception {
		open();
		browser.okbutton.performClick();
		assertEquals("You must click on or touch a sample to select it first", ShadowToast.getTextOfLatestToast());
		click("/drums");
		browser.okbutton.performClick();
		assertEquals("You didn't select a sample file, only a directory!", ShadowToast.getTextOfLatestToast());
		browser.browseupbutton.performClick();
		click("a.wav");
		browser.okbutton.performClick();
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		// The result carries the chosen file's full path, and track 1 is left unmuted.
		assertEquals(new File(root, "samples/a.wav").getPath(), shadowOf(browser).getResultIntent().getStringExtra("selectedsamplefile"));
		assertFalse(globalSounds.track1.getTrackMute());
	}
}
