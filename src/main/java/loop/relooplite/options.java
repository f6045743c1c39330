/*
 * On OK, checks the buffer field first and applies nothing unless it holds a whole number of 1 or
 * more. Then, under globalSounds.lockstring, it writes the three settings to globalSounds and
 * rebuilds what depends on them.
 */
package loop.relooplite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The settings that options.dat keeps: waveform drawing, the audio buffer multiplier and high
 * audio priority. ReLoop.onPause saves them.
 */
public class options extends Activity
{
	CheckBox drawwaves, usepriority;
	EditText buffersize;

	View.OnClickListener okclick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Stays 0 when the text is not a whole number, such as an empty box or "2.5", so the
			// check below refuses it.
			int newbuffersize = 0;
			try
			{
				newbuffersize = Integer.parseInt(buffersize.getText().toString().trim());
			} catch (Exception e)
			{
			}
			if (newbuffersize < 1)
			{
				Toast.makeText(options.this, "The buffer size must be a whole number of 1 or more", Toast.LENGTH_SHORT).show();
				return;
			}
			synchronized(globalSounds.lockstring)
			{
				// Sound buffers are rebuilt only when the multiplier really changes; entering the
				// current value rebuilds nothing.
				if (newbuffersize != globalSounds.buffersize)
				{
					globalSounds.buffersize = newbuffersize;
					trackObj.InitSoundBuffers();
				}
				globalSounds.usepriority = usepriority.isChecked();
				if (drawwaves.isChecked() && !globalSounds.drawWaves)
				{
					// Reloading builds the waveform of each track that already has a sample.
					globalSounds.drawWaves = true;
					globalSounds.track1.ReLoad();
					globalSounds.track2.ReLoad();
					globalSounds.track3.ReLoad();
					globalSounds.track4.ReLoad();
					globalSounds.track5.ReLoad();
					globalSounds.track6.ReLoad();
					globalSounds.track7.ReLoad();
					globalSounds.track8.ReLoad();
					globalSounds.track9.ReLoad();
					globalSounds.track10.ReLoad();
				}
				// Also covers turning drawing off, and leaves the value as it was when drawing was
				// already on.
				globalSounds.drawWaves = drawwaves.isChecked();
			}
			// Redraws outside the lock so the timeline reflects the new drawing setting at once.
			if (globalSounds.mainview != null) globalSounds.mainview.invalidate();
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);
		drawwaves = (CheckBox) findViewById(R.id.drawwaves);
		usepriority = (CheckBox) findViewById(R.id.usepriority);
		buffersize = (EditText) findViewById(R.id.buffersize);
		drawwaves.setChecked(globalSounds.drawWaves);
		usepriority.setChecked(globalSounds.usepriority);
		buffersize.setText(Integer.toString(globalSounds.buffersize));
		findViewById(R.id.optionsok).setOnClickListener(okclick);
	}
}
