/*
 * Builds six faders and three switches from the selected track's current effect values. Each touch
 * then writes every fader back to the track, and each switch writes the track's bypass flag. The
 * track is read once in onCreate and held for the page's life, and leaving the page redraws the
 * main view.
 */
package loop.relooplite;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * The FX dialog for globalSounds.selectedTrack: delay, filter and distortion, each switched on or
 * off with two faders (value ranges as in the engine: delay time 0 to 2000 ms, the rest 0 to 1).
 * While automation is recording, holding a delay or filter fader records it.
 */
public class delay extends Activity
{
	static final float MAXDELAYMS = 2000f;
	trackObj track;
	fadercontrol delaytime, delayfeedback, filtercutoff, filterresonance, distortionthreshold, distortiongain;

	/**
	 * Sets the value before attaching the listener, so filling the page from the track sends
	 * nothing back to it; SetVolume clamps to 0..1, so a stored delay over 2000 ms shows as full.
	 */
	fadercontrol setupFader(int id, String label, float value)
	{
		fadercontrol fader = (fadercontrol) findViewById(id);
		fader.setText(label);
		fader.SetVolume(value);
		fader.setOnTouchListener(fadertouch);
		return fader;
	}

	/**
	 * Checked means the effect is heard, the opposite of the track's flag; setChecked runs before
	 * the listener is attached, so it fires no change.
	 */
	CheckBox setupSwitch(int id, boolean bypassed)
	{
		CheckBox box = (CheckBox) findViewById(id);
		box.setChecked(!bypassed);
		box.setOnCheckedChangeListener(switchchange);
		return box;
	}

	View.OnTouchListener fadertouch = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent m)
		{
			// Lets the fader move to the finger first, so the reads below see the new value. Every
			// touch pushes all three effects, not only the touched one.
			v.onTouchEvent(m);
			// A fader at 0.25 gives 500 ms.
			track.setTrackDelay((int)(delaytime.GetVolume() * MAXDELAYMS), delayfeedback.GetVolume());
			track.setTrackFilter(filtercutoff.GetVolume(), filterresonance.GetVolume());
			track.setTrackDistortion(distortionthreshold.GetVolume(), distortiongain.GetVolume());
			// True from the down through each move while recording; the up or cancel turns the
			// trigger off again. The distortion faders have no trigger.
			boolean held = trackObj.getAutomationIsRecording() && m.getAction() != MotionEvent.ACTION_UP && m.getAction() != MotionEvent.ACTION_CANCEL;
			if (v == delaytime) track.setDelayTimeTrigger(held);
			if (v == delayfeedback) track.setDelayFeedbackTrigger(held);
			if (v == filtercutoff) track.setFilterCutoffTrigger(held);
			if (v == filterresonance) track.setFilterResonanceTrigger(held);
			return true;
		}
	};

	CompoundButton.OnCheckedChangeListener switchchange = new CompoundButton.OnCheckedChangeListener()
	{
		public void onCheckedChanged(CompoundButton button, boolean checked)
		{
			// The stored flag is true while the effect is bypassed.
			if (button.getId() == R.id.delayon) track.setTrackDelayOnOff(!checked);
			if (button.getId() == R.id.filteron) track.setTrackFilterOnOff(!checked);
			if (button.getId() == R.id.distortionon) track.setTrackDistortionOnOff(!checked);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delay);
		track = globalSounds.selectedTrack;
		delaytime = setupFader(R.id.delaytime, "Delay time", track.getTrackDelayLength() / MAXDELAYMS);
		delayfeedback = setupFader(R.id.delayfeedback, "Feedback", track.getTrackDelayFeedback());
		filtercutoff = setupFader(R.id.filtercutoff, "Cutoff", track.getTrackFilterCutoff());
		filterresonance = setupFader(R.id.filterresonance, "Resonance", track.getTrackFilterResonance());
		distortionthreshold = setupFader(R.id.distortionthreshold, "Threshold", track.getTrackDistortionThreshold());
		distortiongain = setupFader(R.id.distortiongain, "Gain", track.getTrackDistortionGain());
		setupSwitch(R.id.delayon, track.getTrackDelayOnOff());
		setupSwitch(R.id.filteron, track.getTrackFilterOnOff());
		setupSwitch(R.id.distortionon, track.getTrackDistortionOnOff());
		findViewById(R.id.fxok).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (globalSounds.mainview != null) globalSounds.mainview.invalidate();
	}
}
