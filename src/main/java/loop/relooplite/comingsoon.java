package loop.relooplite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The EDIT button's page: event editing is still to come. demoactivity shows its own words on the
 * same page.
 */
public class comingsoon extends Activity
{
	String message()
	{
		return "Event editing is coming soon.";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infopage);
		((TextView) findViewById(R.id.infotext)).setText(message());
		findViewById(R.id.infoback).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
