package loop.relooplite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

/**
 * Shows the storage root and lets the user give another existing folder. ReLoop.onPause stores it
 * as "externalsdpath" and the next start uses it.
 */
public class changesdpath extends Activity
{
	EditText pathedit;

	View.OnClickListener okclick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			String path = pathedit.getText().toString().trim();
			if (path.length() == 0 || !new File(path).isDirectory())
			{
				Toast.makeText(changesdpath.this, "That folder doesn't exist: " + path, Toast.LENGTH_SHORT).show();
				return;
			}
			globalSounds.externalstorage = path;
			globalSounds.mainsubfolder = globalSounds.externalstorage + "/reloop";
			globalSounds.subfolder = globalSounds.mainsubfolder + "/samples";
			// The autosave on leaving the main screen writes into reloop/ under the new root.
			new File(globalSounds.mainsubfolder).mkdir();
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changesdpath);
		pathedit = (EditText) findViewById(R.id.sdpathedit);
		pathedit.setText(globalSounds.externalstorage);
		findViewById(R.id.sdpathok).setOnClickListener(okclick);
		findViewById(R.id.sdpathcancel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
