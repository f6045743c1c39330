package loop.relooplite;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Lists what the sample browser shows: folders and .wav files.
 */
public class Filter implements FilenameFilter {
	public boolean accept(File dir, String name) {
		return new File(dir, name).isDirectory() || name.toLowerCase().endsWith(".wav");
	}
}
