/*
 * Builds ten strips in code, one per globalSounds track, and keeps the track, fader and held flag
 * at the same index in three parallel arrays. Fader touches set the track volume directly. A
 * Handler task runs every 100 ms between onResume and onPause. During playback it copies recorded
 * volume into any fader that is not under a finger.
 */
package loop.relooplite;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One strip per track: the sample's name, a volume fader and a mute box. While automation is
 * recording, holding a fader records that track's volume; while the song plays, the fader of a
 * track with recorded volume follows it.
 */
public class mixer extends Activity
{
	trackObj[] tracks;
	fadercontrol[] faders;
	/**
	 * True while a finger is down on that strip's fader, so followautomation leaves the fader
	 * where the user puts it.
	 */
	boolean[] held;
	Handler followhandler = new Handler();

	Runnable followautomation = new Runnable()
	{
		public void run()
		{
			if (globalSounds.IsPlaying)
			{
				for (int count = 0; count < tracks.length; count++)
				{
					if (!held[count] && tracks[count].getIsVolumeAutomated())
						faders[count].SetVolume(tracks[count].getAutomationVolume());
				}
			}
			// Reposts itself whether or not the song plays, so following picks up as soon as
			// playback starts; onPause removes it.
			followhandler.postDelayed(this, 100);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mixer);
		LinearLayout strips = (LinearLayout) findViewById(R.id.mixerstrips);
		tracks = new trackObj[] {globalSounds.track1, globalSounds.track2, globalSounds.track3, globalSounds.track4, globalSounds.track5,
				globalSounds.track6, globalSounds.track7, globalSounds.track8, globalSounds.track9, globalSounds.track10};
		faders = new fadercontrol[tracks.length];
		held = new boolean[tracks.length];
		for (int count = 0; count < tracks.length; count++)
		{
			// Final copies for the listeners below, each bound to its own strip.
			final int tracknum = count;
			final trackObj track = tracks[count];
			LinearLayout strip = new LinearLayout(this);
			strip.setOrientation(LinearLayout.VERTICAL);
			strip.setPadding(4, 0, 4, 0);

			TextView name = new TextView(this);
			name.setText((count + 1) + " " + track.sampleshortfilename);
			name.setWidth(globalSounds.mixerknobsizex * 2);
			strip.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			final fadercontrol fader = new fadercontrol(this);
			fader.setText("Vol");
			fader.SetVolume(track.GetVolume());
			fader.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent m)
				{
					v.onTouchEvent(m);
					track.SetVolume(fader.GetVolume());
					// Updated even when not recording, so playback never overwrites a held fader.
					held[tracknum] = m.getAction() != MotionEvent.ACTION_UP && m.getAction() != MotionEvent.ACTION_CANCEL;
					if (trackObj.getAutomationIsRecording())
						track.setVolumeTrigger(held[tracknum]);
					return true;
				}
			});
			faders[count] = fader;
			strip.addView(fader, new LinearLayout.LayoutParams(globalSounds.mixerknobsizex, globalSounds.mixerknobsizey));

			CheckBox mute = new CheckBox(this);
			mute.setText("Mute");
			// Set before the listener is attached, so showing the saved state does not call
			// setTrackMute.
			mute.setChecked(track.getTrackMute());
			mute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton button, boolean checked)
				{
					track.setTrackMute(checked);
				}
			});
			strip.addView(mute);
			strips.addView(strip);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		followhandler.post(followautomation);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops the 100 ms polling once the page is hidden.
		followhandler.removeCallbacks(followautomation);
		if (globalSounds.mainview != null) globalSounds.mainview.invalidate();
	}
}
