/*
 * Runs the app once under Robolectric the way a phone start goes, then reports what it ended up
 * with. ReLoop is built and the main looper idled; if the next activity it started is the demo
 * unpack screen, that screen is run until it finishes and its result is handed back to ReLoop.
 * Either way the decor view is then drawn to a PNG and the ten tracks' samples and event counts
 * are printed. The pause and stop at the end run the same leaving path a user would take.
 */
package loop.relooplite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts ReLoop the way a phone would (mvn test -Dtest=StartApp): external storage mounted at
 * /sdcard, the first start's demo unpack run and handed back, the main screen drawn to
 * target/reloop-start.png, and the song autosaved on leaving, so that the next run restores it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The path is a real folder on the host, relative to nothing, so it must exist before
		// ShadowEnvironment is pointed at it.
		File root = new File("/sdcard");
		root.mkdirs();
		// The storage state has to be set before setup(), because ReLoop checks it while being
		// created and finishes on any other state (see StartupTest).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		ActivityController<ReLoop> controller = Robolectric.buildActivity(ReLoop.class).setup();
		ReLoop reloop = controller.get();
		// idleFor moves the scheduler clock forward, so work posted with a delay runs too; the
		// unpack request only shows up after about 1100 ms in StartupTest, and 2 s covers that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		Intent request = shadowOf(reloop).getNextStartedActivity();
		// A null request means ReLoop launched nothing, which is the case when an earlier run's
		// files are already on /sdcard.
		if (request != null && request.getComponent().getClassName().endsWith("unpackDemo")) {
			System.out.println("First start: unpacking the demo");
			Activity screen = Robolectric.buildActivity(unpackDemo.class, request).setup().get();
			// The real sleep gives background decoding time, and idle() runs whatever it posts
			// back to the main thread; 600 rounds of 50 ms cap the wait at about 30 s, after which
			// the result is handed over anyway.
			for (int wait = 0; !screen.isFinishing() && wait < 600; wait++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// receiveResult feeds the screen's code and intent to ReLoop's onActivityResult with
			// the original request, as the system would on return.
			shadowOf(reloop).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		} else {
			System.out.println("Later start: restored the autosaved song");
		}
		shadowOf(Looper.getMainLooper()).idle();

		View screen = reloop.getWindow().getDecorView();
		// The size comes from the w800dp-h480dp-land qualifiers; with GraphicsMode NATIVE the draw
		// produces real pixels.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/reloop-start.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Storage root: " + globalSounds.externalstorage);
		// Only track1 to track10 are listed; track11 is left out.
		trackObj[] tracks = {globalSounds.track1, globalSounds.track2, globalSounds.track3, globalSounds.track4, globalSounds.track5,
				globalSounds.track6, globalSounds.track7, globalSounds.track8, globalSounds.track9, globalSounds.track10};
		for (int i = 0; i < tracks.length; i++)
			System.out.println("Track " + (i + 1) + ": " + tracks[i].samplefilename + ", " + tracks[i].trackEvents.size() + " events");
		System.out.println("Screen: " + png.getAbsolutePath());
		// Pausing is where tempfile.sng gets written, as StartupTest shows, so without this the
		// next run would find nothing to restore.
		controller.pause().stop();
	}
}
