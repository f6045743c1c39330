package loop.relooplite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

/**
 * Shows the storage root and lets the user give another existing folder. It is used at once, and
 * ReLoop.onPause stores it as "externalsdpath" for the next start.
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
			// Saving, exporting, the sample browser and the autosave use these at once, and the
			// next start finds the new root set up.
			for (String folder : new String[] {"/songs", "/exported", "/samples"})
				new File(globalSounds.mainsubfolder + folder).mkdirs();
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
