package loop.relooplite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * What the Lite edition shows for File > Load Song / Save Song and both Export items.
 */
public class demoactivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infopage);
		((TextView) findViewById(R.id.infotext)).setText("This is ReLoop Lite. Loading, saving and exporting songs are in the full edition.");
		findViewById(R.id.infoback).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
