package loop.relooplite;

/**
 * One event on a track: where it is drawn (view units), where it starts in the sample, its pitch
 * (percent speed, with the pitchvalues index and label shown for it) and its volume (0 to 100).
 */
public class soundEvent {
	public int drawx;
	public int drawwidth;
	public int sampleStartFrame;
	public float pitchval;
	public int pitchdisplayval;
	public String pitchvalstr;
	public int volume;
	public boolean selected;
}
