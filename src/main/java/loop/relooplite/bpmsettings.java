/*
 * Reads a tempo from the text box and, under globalSounds.lockstring, stores it and re-runs the
 * tempo-dependent setup of the view, the samples and each of the ten tracks. It then moves the
 * play position back to the left caret. Cancel closes the page with nothing changed.
 */
package loop.relooplite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Shows the song's tempo and lets the user change it. A new tempo re-stretches the loops and keeps
 * the play position on the caret.
 */
public class bpmsettings extends Activity
{
	EditText bpmedit;

	private View.OnClickListener okclick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Starts at 0 so any text that fails to parse, such as an empty box or "fast", falls
			// into the check below and is refused like a negative tempo.
			float newbpm = 0;
			try
			{
				newbpm = Float.parseFloat(bpmedit.getText().toString().trim());
			} catch (Exception e)
			{
			}
			if (newbpm <= 0)
			{
				Toast.makeText(bpmsettings.this, "Please enter a tempo above 0", Toast.LENGTH_SHORT).show();
				return;
			}
			synchronized(globalSounds.lockstring)
			{
				globalSounds.bpm = newbpm;
				loopView.InitBPMSettings();
				trackObj.InitSampleSettings();
				globalSounds.track1.SetBPM();
				globalSounds.track2.SetBPM();
				globalSounds.track3.SetBPM();
				globalSounds.track4.SetBPM();
				globalSounds.track5.SetBPM();
				globalSounds.track6.SetBPM();
				globalSounds.track7.SetBPM();
				globalSounds.track8.SetBPM();
				globalSounds.track9.SetBPM();
				globalSounds.track10.SetBPM();
				// Computed after the settings calls above, so it uses the division size they
				// leave; with 551.25 samples per division, a caret at 80 gives sample 44100.
				globalSounds.currentsample = (long)(globalSounds.caretleftpos * globalSounds.samplesperviewdivision);
				trackObj.SetPlayEventToCaretForBPMNoLock();
			}
			if (globalSounds.mainview != null) globalSounds.mainview.invalidate();
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bpmsettings);
		bpmedit = (EditText) findViewById(R.id.bpmedit);
		bpmedit.setText(Float.toString(globalSounds.bpm));
		((Button) findViewById(R.id.bpmok)).setOnClickListener(okclick);
		((Button) findViewById(R.id.bpmcancel)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
