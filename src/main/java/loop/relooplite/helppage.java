/*
 * Loads help.htm from the app's assets into the layout's WebView when the page is created; the
 * page does nothing else.
 */
package loop.relooplite;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the bundled help page.
 */
public class helppage extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helppage);
		((WebView) findViewById(R.id.webhelp)).loadUrl("file:///android_asset/help.htm");
	}
}
