/*
 * Shows the bundled electrumad.htm asset page in a WebView; drumsample opens it when the electrum
 * exported folder is missing.
 */
package loop.relooplite;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class electrumad extends Activity 
{
	
	int ScreenHeight;
	int ScreenWidth;
	
	
	WebView tempweb;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.helppage);
        
        tempweb = (WebView)findViewById(R.id.webhelp);
        
        tempweb.loadUrl("file:///android_asset/electrumad.htm");
        
        

    	}

}
