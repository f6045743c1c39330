/*
 * Starts a background thread that renders and writes the file, then posts the result message back
 * through a Handler made on the UI thread. The render holds globalSounds.lockstring throughout and
 * moves the play position to the song start. A finally block puts back the play position and the
 * loop flag, even after an error.
 */
package loop.relooplite;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Renders the song, from its first event to the end of its last, into
 * reloop/exported/<exportname>.wav (16-bit stereo, 44100 Hz). The loop is off while it renders;
 * the play position and the loop are put back afterwards.
 */
public class exportWavActivity extends Activity
{
	Handler posthandler;
	ProgressBar progress;
	TextView status;
	String exportfile;
	String errmessage;

	Runnable showdone = new Runnable()
	{
		public void run()
		{
			// errmessage stays null unless Export caught an exception, so null means success.
			String message = errmessage == null ? "Exported to " + exportfile : "Error exporting: " + errmessage;
			status.setText(message);
			Toast.makeText(exportWavActivity.this, message, Toast.LENGTH_LONG).show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exportwav);
		progress = (ProgressBar) findViewById(R.id.exportprogress);
		status = (TextView) findViewById(R.id.exportstatus);
		posthandler = new Handler();
		exportfile = globalSounds.externalstorage + "/reloop/exported/" + getIntent().getStringExtra("exportname") + ".wav";
		new Thread(new Runnable()
		{
			public void run()
			{
				Export();
				posthandler.post(showdone);
			}
		}).start();
	}

	private void Export()
	{
		// View positions of the first event's start and the last event's end, turned into timeline
		// samples; an empty or reversed range gives zero frames.
		long startsample = (long)(trackObj.FindStartOfAllEvents() * globalSounds.samplesperviewdivision);
		long endsample = (long)(trackObj.FindEndOfAllEvents() * globalSounds.samplesperviewdivision);
		final long frames = Math.max(0, endsample - startsample);
		progress.setMax((int)(frames / 1024) + 1);
		synchronized(globalSounds.lockstring)
		{
			boolean wasloop = globalSounds.loopison;
			long caretsample = globalSounds.currentsample;
			try
			{
				trackObj.SetLoopActive(false);
				globalSounds.currentsample = startsample;
				trackObj.SetPlayingEventToCaretNoLock();
				FileOutputStream of = new FileOutputStream(new File(exportfile));
				ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
				// Chunk sizes count bytes: each frame is two 16-bit channels, 4 bytes, so 1000
				// frames give a data size of 4000 and a RIFF size of 4036.
				header.put("RIFF".getBytes()).putInt((int)(36 + frames * 4)).put("WAVE".getBytes());
				header.put("fmt ".getBytes()).putInt(16).putShort((short)1).putShort((short)2);
				header.putInt(globalSounds.samplerate).putInt(globalSounds.samplerate * 4).putShort((short)4).putShort((short)16);
				header.put("data".getBytes()).putInt((int)(frames * 4));
				of.write(header.array());
				short[] buffer = new short[2048];
				ByteBuffer bytes = ByteBuffer.allocate(buffer.length * 2).order(ByteOrder.LITTLE_ENDIAN);
				// Each pass advances 1024 frames, 2048 shorts; the last pass writes only what is
				// left, so 2500 frames are written as 1024, 1024 and 452.
				for (long done = 0; done < frames; done += buffer.length / 2)
				{
					int count = (int)Math.min(buffer.length, (frames - done) * 2);
					trackObj.GetBuffer((int)(startsample + done), buffer);
					bytes.clear();
					bytes.asShortBuffer().put(buffer, 0, count);
					of.write(bytes.array(), 0, count * 2);
					progress.setProgress((int)(done / 1024));
				}
				of.close();
			} catch (Exception e)
			{
				errmessage = e.getMessage();
			} finally
			{
				// Runs on success and on failure, so the main screen gets its loop and caret back.
				trackObj.SetLoopActive(wasloop);
				globalSounds.currentsample = caretsample;
				trackObj.SetPlayingEventToCaretNoLock();
			}
		}
	}
}
