/*
 * Both set buttons share one listener, which tells them apart by view id; Cancel closes the page
 * and leaves the loop as it was.
 */
package loop.relooplite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

/**
 * Makes the long-pressed bar position (globalSounds.caretsetpostemp) the loop start or end. The
 * loop stays at least one division (xspacing) wide, as when a loop caret is dragged.
 */
public class loopcaretselect extends Activity
{
	View.OnClickListener setclick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			int pos = globalSounds.caretsetpostemp;
			boolean isstart = v.getId() == R.id.setloopstart;
			// With the loop end at 400 and xspacing 40, a start at 380 leaves 20 and is refused; a
			// start at 360 is accepted.
			if ((isstart && globalSounds.looprightpos - pos < globalSounds.xspacing)
					|| (!isstart && pos - globalSounds.loopleftpos < globalSounds.xspacing))
			{
				Toast.makeText(loopcaretselect.this, "The loop must stay at least one division wide", Toast.LENGTH_SHORT).show();
				return;
			}
			synchronized(globalSounds.lockstring)
			{
				if (isstart)
				{
					globalSounds.loopleftpos = pos;
				} else
				{
					globalSounds.looprightpos = pos;
					// Only a new end is passed to trackObj; a new start is stored in globalSounds
					// alone.
					trackObj.SetLoopEndPos(pos);
				}
			}
			// Redraws the timeline after the lock is released, so the moved caret shows.
			if (globalSounds.mainview != null) globalSounds.mainview.invalidate();
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loopcaretselect);
		findViewById(R.id.setloopstart).setOnClickListener(setclick);
		findViewById(R.id.setloopend).setOnClickListener(setclick);
		findViewById(R.id.loopcaretcancel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
