package loop.relooplite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartCreatesFolders() throws Exception {
		File root = Files.createTempDirectory("sd").toFile();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		ActivityController<ReLoop> c = Robolectric.buildActivity(ReLoop.class).setup();
		assertTrue(new File(root, "reloop/samples/.nomedia").exists());
		assertNotNull(globalSounds.track11);
	}
}
