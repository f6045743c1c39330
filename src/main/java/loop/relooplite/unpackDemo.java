/*
 * Unpacks the demo content bundled under the raw assets. .ogg samples are decoded into WAV files
 * in the demo samples folder, and all other assets are copied into the songs folder. onCreate
 * starts the copying on a background thread. That thread reaches the screen only by posting the
 * Runnable fields to PostHandler, which update the progress bar, show errors and finally close the
 * activity with a result.
 */
package loop.relooplite;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.badlogic.gdx.audio.io.VorbisDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class unpackDemo extends Activity {
	int ScreenWidth;
	int ScreenHeight;
	
	Handler PostHandler;
	AssetManager am;
	boolean WasError=false;
	String ErrMessage="";
	ProgressBar fileprogress;
	int filecount=0;
	/**
	 * Initial bar maximum; CopyFiles replaces it with the real number of assets.
	 */
	int filemaxcount=8;
	
	Runnable ShowMsg = new Runnable() {
		public void run() {
			Toast temptoast = Toast.makeText(unpackDemo.this, "Error importing sample sounds: "+ErrMessage,Toast.LENGTH_LONG);
			temptoast.show();
		}
	};
	
	/**
	 * Posted at the end of CopyFiles whether or not a copy failed. The activity then finishes with
	 * RESULT_OK and the startup extra, and marks the first start as done.
	 */
	Runnable DoneMsg = new Runnable() {
		public void run() {
			globalSounds.firsttimestartup=true;
			Intent i = new Intent();
			i.putExtra("startup", "yes");
			setResult(RESULT_OK, i);
			finish();	
		}
	};
	
	
	
	/**
	 * Advances the bar by one. CopyFiles posts it only after each decoded .ogg file, so copied
	 * songs do not move it.
	 */
	Runnable postfileprogress = new Runnable(){

		public void run() {
			filecount++;
			fileprogress.setProgress(filecount);
		}   	
	   };
	
	
	/**
	 * Starts the bar over, using the asset count that CopyFiles has just stored in filemaxcount.
	 */
	Runnable resetfileprogress = new Runnable(){

		public void run() {
			filecount=0;
		    fileprogress.setProgress(0);
		    fileprogress.setMax(filemaxcount);
		
		}   	
	   };

	 Runnable CopyDirs=new Runnable(){

		public void run() {
			CopyFiles();
		}
		   
	   };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     setContentView(R.layout.unpackdemo);
	     DisplayMetrics dm = new DisplayMetrics();
	     getWindowManager().getDefaultDisplay().getMetrics(dm);
         ScreenWidth = dm.widthPixels;
         ScreenHeight = dm.heightPixels;	     
	     getWindow().setLayout(ScreenWidth,ScreenHeight);
	     // Created on the UI thread, so every Runnable posted from the worker runs there and may
	     // touch the ProgressBar.
	     PostHandler=new Handler();
	     fileprogress = (ProgressBar)findViewById(R.id.unpackprogress);

	     am = getAssets();
	     fileprogress.setProgress(0);
	     
		 fileprogress.setMax(filemaxcount);
	     DoWork();
	}
	
	
	/**
	 * Creates the demo folder with a single mkdir, so its parent folders must already exist, then
	 * starts the worker. The catch covers only this setup; failures inside the thread are reported
	 * by CopyFiles.
	 */
	private void DoWork()
	{
		WasError=false;
		try
		{
         if (new File(globalSounds.externalstorage+"/reloop/samples/demo").exists()==false)
         {
     	   new File(globalSounds.externalstorage+"/reloop/samples/demo").mkdir();
         }
    	   CopyAll();
		}
		catch (Exception e)
		{
			Toast temptoast = Toast.makeText(this, "Error importing sample sounds: "+e.getMessage(),Toast.LENGTH_SHORT);
			temptoast.show();
		}
	}
	
    /**
     * Runs on the worker thread. It writes a one-byte .nomedia marker so the Android media scanner
     * skips the demo folder, then handles each asset in turn. Any exception ends the whole loop
     * and shows its message through ShowMsg; DoneMsg is still posted afterwards.
     */
    private void CopyFiles()
    {
     	  try
    	  {
    		int count;
    	    byte[] tempdata;
    	    String[] filelist=am.list("raw");

    	    File outfile1 = new File(globalSounds.externalstorage+"/reloop/samples/demo",".nomedia");
    	    outfile1.createNewFile();
    	    FileOutputStream fo1 = new FileOutputStream(outfile1);
    	    fo1.write(1);
    	    fo1.close();
    	    
    	    filemaxcount = filelist.length;
    		PostHandler.post(resetfileprogress);

    	    for (count=0;count<filelist.length && !WasError;count++)
    	    {
              String currfile = filelist[count];
              
              if (currfile.endsWith(".ogg"))
              {
            	//copy the ogg asset to storage so it can be decoded to a wav file
            	  AssetFileDescriptor af = am.openFd("raw/"+currfile);
            	  // The descriptor is opened only for the length, which sizes the whole-file
            	  // buffer.
            	  long filesize=af.getLength();
            	  af.close();
        		  InputStream is = am.open("raw/"+currfile,AssetManager.ACCESS_BUFFER);
                  tempdata=new byte[(int)filesize];
            	  is.read(tempdata);
            	  is.close();
            	  File outfile = new File(globalSounds.externalstorage+"/reloop/samples/demo",currfile);
            	  outfile.createNewFile();
            	  FileOutputStream fo = new FileOutputStream(outfile);
            	  
            	  fo.write(tempdata);
            	  fo.close();
            	  String outfilename=globalSounds.externalstorage+"/reloop/samples/demo/"+currfile+".wav";
            	  // Example: "kick.ogg" first gives ".../demo/kick.ogg.wav", and removing ".ogg"
            	  // leaves ".../demo/kick.wav".
            	  outfilename=outfilename.replace(".ogg", "");
            	  //this new ogg decoder will create the wave header for us
				  VorbisDecoder decoder = new VorbisDecoder(globalSounds.externalstorage+"/reloop/samples/demo/"+currfile,outfilename);
				  short[] samples = new short[2048];
		          decoder.createOutputHeader();
		          // readSamples is called until it returns zero or less. The loop body is empty,
		          // so nothing here uses the returned samples.
		          while ((decoder.readSamples(samples)) > 0){
		          }
		          decoder.closeOutputHeader();
		          decoder.dispose();
		          File tempd=new File(globalSounds.externalstorage+"/reloop/samples/demo",currfile);
		          tempd.delete();//delete ogg file
		          PostHandler.post(postfileprogress);
            }
              else
              {
            	  AssetFileDescriptor af = am.openFd("raw/"+currfile);
            	  long filesize=af.getLength();
            	  af.close();
        		  InputStream is = am.open("raw/"+currfile,AssetManager.ACCESS_BUFFER);
                  tempdata=new byte[(int)filesize];
            	  is.read(tempdata);
            	  is.close();
            	  // Other assets go to the songs folder, with ".png" renamed to ".sng"; other
            	  // names are kept.
            	  currfile=currfile.replace(".png",".sng");
            	  File outfile= new File(globalSounds.externalstorage+"/reloop/songs",currfile);
            	  outfile.createNewFile();
            	  FileOutputStream fo = new FileOutputStream(outfile);
            	  fo.write(tempdata);
            	  fo.close();
              }
            } 
    	  }
    	  catch (Exception e)
    	  {
    		WasError=true;
    		ErrMessage=e.getMessage();
    		PostHandler.post(ShowMsg);
    	  }
    	  PostHandler.post(DoneMsg);
        }

    
    
    /**
     * Returns at once. The thread runs CopyDirs and then CopyFiles, and all feedback arrives later
     * through PostHandler.
     */
    private void CopyAll()
    {
      Thread RunThread= new Thread(CopyDirs);
      RunThread.start();
    }    
	
}
