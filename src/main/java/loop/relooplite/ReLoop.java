/*
 * Runs the main loop-editing screen. onCreate checks external storage, builds the eleven shared
 * track objects, wires the buttons, creates the reloop folders and restores options plus either
 * the last session or the demo song. UI handlers change static state in globalSounds and trackObj,
 * and many track edits take globalSounds.lockstring, the monitor the playback thread holds around
 * trackObj.GetBuffer. CreateSound starts that thread, which streams chunks into an AudioTrack and
 * posts caret updates through a static Handler; StopPlaying clears CreatingSound and waits for
 * canStop before releasing the track. Songs are versioned CRLF text files written by SavePatterns
 * and read section by section by LoadPatterns.
 */
package loop.relooplite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.Stack;

/**
 * Holds the UI widgets and the playback thread handle as instance fields. Song data, positions and
 * flags live in static fields of globalSounds and trackObj, so they survive across instances of
 * this activity within the same process.
 */
public class ReLoop extends Activity {

	/**
	 * Message shown as a long toast by GlobalErrorHandler when that runnable runs.
	 */
	String globalErrorString;
	/**
	 * Playback thread started by CreateSound; CreateSound checks isAlive() on it so that a second
	 * thread is not started while one is still running.
	 */
	Thread mBackground;
	/**
	 * Separate AudioTrack handled only by the pad-track helpers below, which stop and release it
	 * when it exists; the main playback track is audioTrack.
	 */
	AudioTrack padtrack;
	/**
	 * Holds the first line of the last options or song file read. LoadOptions and LoadPatterns
	 * both overwrite it, and LoadPatterns compares it against version tags many times to decide
	 * which sections follow.
	 */
	String versioncheck;

	/**
	 * Streaming output created on the playback thread inside CreateSound, then stopped and
	 * released from the UI thread by StopPlaying.
	 */
	AudioTrack audioTrack;
	/**
	 * Handshake flag: cleared when a playback thread is started or a stop is requested, and set by
	 * the playback thread's finally block once its loop has ended. StopPlaying polls it, and
	 * volatile makes the write from one thread visible to the other.
	 */
	volatile boolean canStop=false;

	/**
	 * Loop condition of the playback thread: CreateSound sets it, StopPlaying clears it, and the
	 * thread leaves its loop at the next check after it turns false. Volatile for the same
	 * cross-thread reason as canStop.
	 */
	volatile boolean CreatingSound=false;
	/**
	 * Formats numbers with one digit after the point, for example 3.14159 becomes 3.1.
	 */
	DecimalFormat onePlace = new DecimalFormat("0.0");
	int startR = 109;
	int startG = 179;
	int startB = 209;
	int colorstep = 5;
	Button playbutton;
	Button resetbutton;
	Button bpmbutton;
	Button loopbutton;
	Button mixerbutton;
	Button stopbutton;
	Button recordbutton;
	/**
	 * Zoom controls are ImageViews driven by touch listeners that swap between the pressed and the
	 * normal image on down and up.
	 */
	ImageView zoominbutton;
	ImageView zoomoutbutton;
	public Button editbutton;
	public Button pitchupbutton;
	public Button pitchdownbutton;
	/**
	 * Fader for the selected event's volume; its 0 to 1 value maps to the 0 to 100 volume kept per
	 * event, see SetVolumeFaderToEvent and eventvolumetouch.
	 */
	fadercontrol editvolumefader;
	
	/**
	 * Automation record state toggled by recordclick and handed to trackObj.doRecordAutomation.
	 */
	public boolean recording;
	public boolean userecording;

	/**
	 * Timeline view found in onCreate; onDestroy treats null here as the sign that setup never
	 * ran.
	 */
	public loopView loops;
	/**
	 * Schedules the demo-song unpack one second after a first-run start.
	 */
	Handler unpackhandler;
	/**
	 * Static so the static UpdateCaret can reach it from the playback thread; it is created in
	 * onCreate on the main thread, so runnables posted to it run on that thread.
	 */
	static Handler updateUI;

	
    /**
     * Maps track numbers 1 to 10 to pastel colors. Several numbers share a color (1, 7 and 10 all
     * give 240,180,180), and any other number, including 11, gives black, which is why track 11 is
     * passed Color.BLUE directly.
     */
    int getNextTrackColor(int i)
    {
    	switch (i)
    	{
    		case 1: return Color.rgb(240, 180,180);
    		case 2: return Color.rgb(180, 240,180);
    		case 3: return Color.rgb(180, 180,240);
    		case 4: return Color.rgb(240, 240,180);
    		case 5: return Color.rgb(180, 240,180);
    		case 6: return Color.rgb(180, 180,240);

    		case 7: return Color.rgb(240, 180,180);
    		case 8: return Color.rgb(180, 240,180);
    		
    		case 9: return Color.rgb(180, 240,240);
    		case 10: return Color.rgb(240, 180,180);
    		default: return Color.BLACK;
    	}
    }
    
 
    /**
     * Runs the storage checks before any setup: a failing state shows a toast and calls finish(),
     * and the nested else branches keep the rest of the method from running in that case, so loops
     * stays null. On success it settles paths, rebuilds the shared tracks, wires the UI, makes the
     * folders, restores options and then either the last session or the demo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
      	recording=false;
      	userecording=false;    	
        // globalSounds fields are static and outlive an earlier instance, so the editing mode is
        // reset to NONE at each create.
        globalSounds.CURRENTMODE=globalSounds.NONE;
    
        // Loaded once and shared through globalSounds; the button labels below are set in it.
        globalSounds.myfont = Typeface.createFromAsset(getAssets(), "fonts/lacuna.ttf");
        boolean hassdcard=false;
        // Each storage state is tested in turn; the first that matches toasts and finishes, and
        // none of the setup after it runs.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_NOFS)) {
        	Toast temptoast = Toast.makeText(this, "Sorry, your SDCARD is not formatted properly! Please format it!", Toast.LENGTH_LONG);
        	temptoast.show();
        	finish();
        }
        else if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
        	Toast temptoast = Toast.makeText(this, "Your SDCARD appears to be in use already, please stop sharing it with a PC or other", Toast.LENGTH_LONG);
        	temptoast.show();
        	finish();
        }
        else if (Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTABLE)) {
        	Toast temptoast = Toast.makeText(this, "Your SDCARD is disconnected and cannot re-connect. Try rebooting your device.", Toast.LENGTH_LONG);
        	temptoast.show();
        	finish();
        }
        else
        {
        
        // Only the fully mounted state counts as a usable card here.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        	hassdcard=true;
        
        if (!hassdcard)
        {
        	Toast temptoast = Toast.makeText(this, "Sorry, but you need an sdcard installed to use RELOOP!", Toast.LENGTH_LONG);
        	temptoast.show();
        	finish();
        }else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY))
        {
        	Toast temptoast = Toast.makeText(this, "Sorry, your SDCARD not writeable for some reason, it's read only!", Toast.LENGTH_LONG);
        	temptoast.show();
        	finish();        	
        }
        else{
        	File root;
        	root = Environment.getExternalStorageDirectory() ;
        	// The device root is stored first and then used as the default for the saved path
        	// below.
        	globalSounds.externalstorage = root.getPath();
        	// Restore preferences
            SharedPreferences settings = getSharedPreferences("ReLoopPrefs", 0);
            // A path saved under "externalsdpath" replaces the device root; onPause writes the
            // current globalSounds.externalstorage back under that key, so the choice carries over
            // between runs.
            String correctedpath = settings.getString("externalsdpath", root.getPath());
        	globalSounds.externalstorage = correctedpath;
        	// Song, sample and option paths below are all built from externalstorage, so it must
        	// be settled before this point.
        	globalSounds.mainsubfolder = globalSounds.externalstorage + "/reloop";
        	globalSounds.subfolder = globalSounds.mainsubfolder + "/samples";

        	// Both Handlers are created on the main thread, so anything posted to them, including
        	// caret updates from the audio thread, runs on the UI thread.
        	unpackhandler = new Handler();
        	globalSounds.mainactivity = this;
        	
        	updateUI=new Handler();
        	// Hardware volume keys then adjust the music stream, the same stream the playback
        	// AudioTrack writes to.
        	setVolumeControlStream( AudioManager.STREAM_MUSIC );
        	globalSounds.IsPlaying=false;
        	globalSounds.globalVolume=1.0f;	// default
        	// Fresh track objects replace any left in the static fields by an earlier instance.
        	// Eleven are made, while saving, loading and the clearing paths handle only the first
        	// ten.
        	globalSounds.track1 = new trackObj();
        	globalSounds.track2 = new trackObj();
        	globalSounds.track3 = new trackObj();
        	globalSounds.track4 = new trackObj();
        	globalSounds.track5 = new trackObj();
        	globalSounds.track6 = new trackObj();
        	globalSounds.track7 = new trackObj();
        	globalSounds.track8 = new trackObj();
        	globalSounds.track9 = new trackObj();
        	globalSounds.track10 = new trackObj();
        	globalSounds.track11 = new trackObj();
        	
        	
            // Restore preferences
            settings = getSharedPreferences("ReLoopPrefs", 0);
            // Tips default to on because the "firstrun" key is absent on a new install;
            // TurnOffShowUserTips writes false under it.
            boolean tips = settings.getBoolean("firstrun", true);
            globalSounds.showusertips = tips;
            
            // Restore state of last user tip
            settings = getSharedPreferences("ReLoopPrefs", 0);
            // Restores the tip stage that onPause wrote under "lastusertipstate"; 0 when nothing
            // was saved.
            int tipsstate = settings.getInt("lastusertipstate", 0);
            globalSounds.usermode = tipsstate;
            
            // Restore proper info about select event help tip
            settings = getSharedPreferences("ReLoopPrefs", 0);
            // Stays true until TurnOffSelectShowTip stores false.
            globalSounds.showselecthelptip =  settings.getBoolean("showselecthelptip", true);
            
            
            
        	// Drawables are fetched once into shared fields so the loop view can draw carets,
        	// arrows and tips without reloading them.
        	globalSounds.leftselarrow = getResources().getDrawable(R.drawable.leftarrow);
        	globalSounds.rightselarrow = getResources().getDrawable(R.drawable.rightarrow);
        	globalSounds.leftposcaret = getResources().getDrawable(R.drawable.playcaret);
        	globalSounds.leftloopcaret = getResources().getDrawable(R.drawable.leftloopcaret);
        	globalSounds.rightloopcaret = getResources().getDrawable(R.drawable.rightloopcaret);
        	globalSounds.soundloadtip = getResources().getDrawable(R.drawable.soundloadtip);
        	globalSounds.soundloadtip2 = getResources().getDrawable(R.drawable.soundloadtip2);
        	globalSounds.soundloadtip3 = getResources().getDrawable(R.drawable.soundloadtip3);
        	globalSounds.soundloadtip4 = getResources().getDrawable(R.drawable.longpresstip);
        	globalSounds.selecttip  = getResources().getDrawable(R.drawable.selecteventtip);
            
        	// see if this is a big screen device or smaller screen device to adjust spacing size
            Configuration config = getResources().getConfiguration();
            // Masking screenLayout with SCREENLAYOUT_SIZE_MASK isolates the size class; only
            // extra-large screens get the larger spacing, caret and arrow sizes, other sizes keep
            // the globalSounds defaults.
            int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            {
            	globalSounds.yspacing=120;
            	globalSounds.defaultyspacing=120;
            	globalSounds.xtrackpadding = 80;
            	globalSounds.ytrackpadding = 40;
            	globalSounds.caretwidth=60;
            	globalSounds.arrowwidth=80;
            }            
            
	        // The layout must be set before any findViewById call below, otherwise those calls
	        // find no views.
	        setContentView(R.layout.main);
            config = getResources().getConfiguration();
            size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            {
            	// Extra-large screens may rotate with the sensor; other sizes keep whatever
            	// orientation the activity is declared with.
            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }            
        
	        editvolumefader = (fadercontrol) findViewById(R.id.editvolumefader);
	        // The listener writes the fader value into the selected event whenever the fader is
	        // touched.
	        editvolumefader.setOnTouchListener(eventvolumetouch);
	        editvolumefader.setText("Volume");

	        stopbutton = (Button) findViewById(R.id.stopbutton);
	        playbutton = (Button) findViewById(R.id.playbutton);
	        pitchupbutton = (Button) findViewById(R.id.pitchupbutton);
	        pitchdownbutton = (Button) findViewById(R.id.pitchdownbutton);
	        bpmbutton = (Button) findViewById(R.id.bpmbutton);
	        mixerbutton = (Button) findViewById(R.id.mixerbutton);
	        editbutton = (Button) findViewById(R.id.propertybutton);
	        loopbutton = (Button) findViewById(R.id.loopbutton);

	        stopbutton.setTypeface(globalSounds.myfont);
	        playbutton.setTypeface(globalSounds.myfont);
	        pitchupbutton.setTypeface(globalSounds.myfont);
	        pitchdownbutton.setTypeface(globalSounds.myfont);
	        bpmbutton.setTypeface(globalSounds.myfont);
	        mixerbutton.setTypeface(globalSounds.myfont);
	        editbutton.setTypeface(globalSounds.myfont);
	        loopbutton.setTypeface(globalSounds.myfont);
	        
	        
	        zoominbutton = (ImageView) findViewById(R.id.zoominbutton);
	        zoomoutbutton = (ImageView) findViewById(R.id.zoomoutbutton);
	        
	        zoominbutton.setOnTouchListener(zoomintouch);
	        zoomoutbutton.setOnTouchListener(zoomouttouch);
	        
	        
            recordbutton = (Button) findViewById(R.id.RecordButton);
            recordbutton.setOnClickListener(recordclick);
            
	        // Passes this activity to the view so it can call back into it.
	        loops  = (loopView) findViewById(R.id.loopView);
	        loops.setParentActivity(this);

	    	// set nice colors for each track;
	        
        	globalSounds.track1.Init(1,getNextTrackColor(1), getResources().getDrawable(R.drawable.track1),getResources().getDrawable(R.drawable.graytrack));
        	// Init takes the track number, its color and two drawables, the second being the
        	// shared gray track image used by every track.
        	globalSounds.track2.Init(2,getNextTrackColor(2), getResources().getDrawable(R.drawable.track2),getResources().getDrawable(R.drawable.graytrack));
        	globalSounds.track3.Init(3,getNextTrackColor(3), getResources().getDrawable(R.drawable.track3),getResources().getDrawable(R.drawable.graytrack));
        	globalSounds.track4.Init(4,getNextTrackColor(4), getResources().getDrawable(R.drawable.track4patch),getResources().getDrawable(R.drawable.graytrack));
        	globalSounds.track5.Init(5,getNextTrackColor(5), getResources().getDrawable(R.drawable.track5),getResources().getDrawable(R.drawable.graytrack));
        	globalSounds.track6.Init(6,getNextTrackColor(6), getResources().getDrawable(R.drawable.track6),getResources().getDrawable(R.drawable.graytrack));
        	
	        	                
        	// Tracks 7 to 10 reuse the images of earlier tracks; their colors still come from
        	// getNextTrackColor like tracks 1 to 6.
        	globalSounds.track7.Init(7,getNextTrackColor(7), getResources().getDrawable(R.drawable.track6),getResources().getDrawable(R.drawable.graytrack));
        	globalSounds.track8.Init(8,getNextTrackColor(8), getResources().getDrawable(R.drawable.track6),getResources().getDrawable(R.drawable.graytrack));
        	
        	globalSounds.track9.Init(9,getNextTrackColor(9), getResources().getDrawable(R.drawable.track2),getResources().getDrawable(R.drawable.graytrack));
        	globalSounds.track10.Init(10,getNextTrackColor(10), getResources().getDrawable(R.drawable.track4patch),getResources().getDrawable(R.drawable.graytrack));

        	// Track 11 gets blue directly, since getNextTrackColor returns black above 10, and it
        	// starts muted.
        	globalSounds.track11.Init(11,Color.BLUE, getResources().getDrawable(R.drawable.track2), getResources().getDrawable(R.drawable.graytrack));
        	globalSounds.track11.setTrackMute(true);	// track 11 starts muted
        	
	              	                
	        // Set when the reloop or samples folder had to be created; true is treated as a fresh
	        // install, which unpacks the demo instead of restoring tempfile.sng.
	        boolean firstrun = false;
	                
	        try
	        {
            // Creates reloop, songs, exported and samples under the chosen root, each only when it
            // is missing.
            if ((new File(globalSounds.externalstorage + "/reloop")).exists() == false) {
                (new File(globalSounds.externalstorage + "/reloop")).mkdir();
                firstrun=true;
            }
            if ((new File(globalSounds.externalstorage + "/reloop/songs")).exists() == false) {
                (new File(globalSounds.externalstorage + "/reloop/songs")).mkdir();
            }
            if ((new File(globalSounds.externalstorage + "/reloop/exported")).exists() == false) {
                (new File(globalSounds.externalstorage + "/reloop/exported")).mkdir();
            }
            if ((new File(globalSounds.externalstorage + "/reloop/samples")).exists() == false) {
                (new File(globalSounds.externalstorage + "/reloop/samples")).mkdir();
                firstrun=true;
            	// A .nomedia file in samples tells the Android media scanner not to index the
            	// audio files kept there.
            	File tempfile  = new File(globalSounds.externalstorage + "/reloop/samples",".nomedia");
            	if (tempfile.exists() == false)
            	{
            		// create no media file
            		tempfile.createNewFile();
            	}
            } else
            {
            	// An existing samples folder still gets the .nomedia file if it lacks one.
            	File tempfile  = new File(globalSounds.externalstorage + "/reloop/samples",".nomedia");
            	if (tempfile.exists() == false)
            	{
            		// create no media file
            		tempfile.createNewFile();
            	}
            		
            }
            
        } 
        catch (Exception e) { 
            
        	// A failure while making folders or the .nomedia file is reported with the exception
        	// message and the activity is finished.
        	Toast temptoast = Toast.makeText(this, "Sorry, I have encountered an error on startup: " + e.getMessage(),  Toast.LENGTH_LONG);
        	temptoast.show();
        	finish();        	
        }
        
        // Static event and sound data are cleared before options and songs are loaded into them.
        trackObj.ClearAllEvents();
        trackObj.ClearSoundData();
        
        // The static mainview lets the caret runnable and the menu handlers reach the view;
        // onDestroy sets it back to null.
        globalSounds.mainview = loops;
        
        // Options are read before any playback or song loading, so the loop flag, wave drawing,
        // buffer size multiplier and priority setting are in place when CreateSound reads them.
        LoadOptions(globalSounds.externalstorage + "/reloop/options.dat");

        // new String makes a distinct object instead of the interned literal, so this monitor is
        // not shared with other code that synchronizes on the literal text. Track edits below and
        // the playback thread's GetBuffer call synchronize on it.
        globalSounds.lockstring=new String("LOCK");
        
        loopView.InitBPMSettings();
        // A failed buffer allocation is only reported; startup continues.
        if (trackObj.InitSoundBuffers()==false)
        {
        	Toast temptoast = Toast.makeText(this, "Could not allocate buffers for pitch",  Toast.LENGTH_LONG);
        	temptoast.show();
        }
        
        // A normal start restores the session that onPause wrote to tempfile.sng; a first run
        // posts the demo unpack one second later instead.
        if (firstrun==false)
        {
            LoadPatterns(globalSounds.externalstorage + "/reloop", true);
        } else
        {
        	unpackhandler.postDelayed(unpackDemoSong, 1000);
        }
        
        // An empty or reversed loop region, for example both ends at 0, is reset to 160..480 so
        // the loop has positive length when startup finishes.
        if (globalSounds.looprightpos <= globalSounds.loopleftpos)
        {
        	globalSounds.loopleftpos = 160;
        	globalSounds.looprightpos = 480;
        	
        }
        
        // Hands the loop end to trackObj so playback knows where to wrap.
        trackObj.SetLoopEndPos(globalSounds.looprightpos);
  
        playbutton.setOnClickListener(playclick);
        stopbutton.setOnClickListener(stopclick);
        pitchupbutton.setOnClickListener(pitchupclick);
        pitchdownbutton.setOnClickListener(pitchdownclick);
        // Pitch and edit buttons start disabled; the pitch handlers also act only in
        // RESIZING_EVENT mode.
        pitchupbutton.setEnabled(false);
        pitchdownbutton.setEnabled(false);
        editbutton.setEnabled(false);
        
        bpmbutton.setOnClickListener(bpmclicklistener);
        mixerbutton.setOnClickListener(mixerclick);
        editbutton.setOnClickListener(editclick);
        loopbutton.setOnClickListener(loopclick);
        
        // Red text marks looping on and black marks it off, the same convention loopclick and
        // LoadPatterns follow.
        if (globalSounds.loopison==true)
        {
        	loopbutton.setTextColor(Color.RED);
        }else
        {
        	loopbutton.setTextColor(Color.BLACK);
        }
        
        // A new, empty undo stack holds track indices; Undo in the options menu pops them.
        globalSounds.undostack = new Stack<Integer>();
        globalSounds.stackdepth = globalSounds.STACK_DEPTH;
        
        
		   // Listens for call-state changes so ringing stops playback; onDestroy unregisters with
		   // LISTEN_NONE.
		   TelephonyManager telmanager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		   telmanager.listen(telephonestate,PhoneStateListener.LISTEN_CALL_STATE);

        }// check for writeable sdcard
        }// check for sdcard        
    }
   
    
    /**
     * Shows the selected event's volume on the fader: stored volumes run 0 to 100 and the fader 0
     * to 1, so 75 becomes 0.75. eventvolumetouch does the reverse mapping.
     */
    public void SetVolumeFaderToEvent()
    {
    	editvolumefader.SetVolume(globalSounds.selectedTrack.GetSelectedEventVolume() / 100.0f);

    }
    
 
    /**
     * Zoom out steps the scale 4, 2, 1, 0.5, 0.25 and stays at 0.25. xoffset is divided by the old
     * scale to get the unscaled offset, then multiplied by the new one, so the same content stays
     * at the left edge: -400 at scale 2 becomes -200, then -200 at scale 1. The float comparisons
     * are exact because 0.5 and 0.25 are exact binary values.
     */
    View.OnTouchListener zoomouttouch = new View.OnTouchListener() {
    	 public boolean onTouch(View v, MotionEvent m) {
    		 // Returning true keeps the up event coming so the normal image is restored.
    		 switch(m.getAction())
    		 {
    		 	case MotionEvent.ACTION_DOWN:
    		 		zoomoutbutton.setImageResource(R.drawable.zoomoutbuttonpressed);
    		 	
    		 		// Animation is stopped before scale and offset change underneath it.
    		 		loops.stopAnimation();
    		 		
    		 		
    		 		globalSounds.xoffset /= globalSounds.scale;
    		 		
    		 		if (globalSounds.scale==4)
    		 			globalSounds.scale=2;
    		 		else if (globalSounds.scale==2)
    		 			globalSounds.scale=1;
    		 		else if (globalSounds.scale==1)
    		 			globalSounds.scale=(float) .5;
    		 		else if (globalSounds.scale==(float) .5)
    		 			globalSounds.scale=(float) .25;
    		 		
            		globalSounds.xoffset *= globalSounds.scale;
                     loops.invalidate();
    		 	
    		 		
    		 	break;
    		 	case MotionEvent.ACTION_UP:
    		 		zoomoutbutton.setImageResource(R.drawable.zoomoutbutton);
    		 		
    		 	break;
    		 }
    		 
             return true;
         }

    };
    
    /**
     * Zoom in walks the same steps the other way and stays at 4; the offset is rescaled the same
     * way, so -200 at scale 1 becomes -400 at scale 2.
     */
    View.OnTouchListener zoomintouch = new View.OnTouchListener() {
   	 public boolean onTouch(View v, MotionEvent m) {
		 switch(m.getAction())
		 {
		 	case MotionEvent.ACTION_DOWN:
		 		zoominbutton.setImageResource(R.drawable.zoominbuttonpressed);
		 		loops.stopAnimation();
		 		
		 		globalSounds.xoffset /= globalSounds.scale;
		 		
		 		if (globalSounds.scale==(float) .25)
		 			globalSounds.scale=(float) .5;
		 		else if (globalSounds.scale==(float) .5)
		 			globalSounds.scale=1;
		 		else if (globalSounds.scale==1)
		 			globalSounds.scale=2;
		 		else if (globalSounds.scale==2)
		 			globalSounds.scale=4;
		 		
        		globalSounds.xoffset *= globalSounds.scale;
                 loops.invalidate();
		 		
		 	break;
		 	case MotionEvent.ACTION_UP:
		 		zoominbutton.setImageResource(R.drawable.zoominbutton);
		 	break;
		 }
	
        return true;
    }

   };

   /**
    * The event goes to the fader's own handler first so its value is updated before it is read.
    * The 0 to 1 value is scaled to 0 to 100 and truncated, so 0.756 becomes 75.
    * globalSounds.selectedTrack must be set while the fader can be touched.
    */
   View.OnTouchListener eventvolumetouch = new View.OnTouchListener() {
       public boolean onTouch(View v, MotionEvent m)  {
           v.onTouchEvent(m);
           globalSounds.selectedTrack.SetSelectedEventVolume((int) (editvolumefader.GetVolume() * 100));
           loops.invalidate();
           return true;
       }
   };

    
   
   /**
    * Clears the firsttimestartup flag and opens the unpack screen with request code 56;
    * onActivityResult then loads songs/demo.sng and sets showfirstrun.
    */
   public Runnable unpackDemoSong  = new Runnable()
   {
	   public void run()
	   {
		   globalSounds.firsttimestartup=false;
		   Intent i = new Intent(ReLoop.this, unpackDemo.class);
		   startActivityForResult(i,56);
	   }
   };

    
   /**
    * Turns off the window progress indicator and shows globalErrorString; it touches views, so it
    * has to run on the UI thread.
    */
   private Runnable GlobalErrorHandler  =new Runnable(){
       public void run() {
       	getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
       	Toast temptoast = Toast.makeText(ReLoop.this, globalErrorString, Toast.LENGTH_LONG);
       	temptoast.show();       	
       }
   };
    
     
   /**
    * Only the ringing state is handled; playback is not restarted when the call ends.
    */
   private PhoneStateListener telephonestate = new PhoneStateListener() {
       public void onCallStateChanged(int state, String incomingNumber) {
            if(state==TelephonyManager.CALL_STATE_RINGING){
            	// stop playback when a call comes in
            	StopPlaying();
            	
            }
       }
};
    
    
    
    /**
     * When stopped, starts a playback thread from globalSounds.currentsample and labels the stop
     * button STOP. When playing, stops first and then starts again from wherever currentsample now
     * is, which is where the stopped thread left it.
     */
    View.OnClickListener playclick = new View.OnClickListener() {
   
   	 public void onClick(View v) {
   		 if (globalSounds.IsPlaying==false)
   		{
       		CreateSound();
       		stopbutton.setText("STOP");
   		}
   		 else
   		{
   			 StopPlaying();
   			 
   			 CreateSound();
   		}
    }
	};

	 /**
	  * Toggles looping; the flag and trackObj.SetLoopActive change inside the same locked section
	  * the playback thread uses for GetBuffer, then the view redraws.
	  */
	 View.OnClickListener loopclick = new View.OnClickListener() {
	   	 public void onClick(View v) {
	   		synchronized(globalSounds.lockstring)
	   		{
	   	        
	   			if (globalSounds.loopison==false)
	   			{
	   				globalSounds.loopison=true;
	   				loopbutton.setTextColor(Color.RED);
	   			}else
	   			{
	   				globalSounds.loopison=false;
	   				loopbutton.setTextColor(Color.BLACK);
	   			}
	   			trackObj.SetLoopActive(globalSounds.loopison);
	   		}	                	

	   		loops.invalidate();

	    	
	   	 }
		};
		
		
	// records automated fader moves
	 View.OnClickListener recordclick = new View.OnClickListener() {
	   	 // Toggles automation recording, confirms with a short toast, colors the button red while
	   	 // on and passes the new state to trackObj.doRecordAutomation under the shared lock.
	   	 public void onClick(View v) {
	   		synchronized(globalSounds.lockstring)
	   		{
	   			
	   			if (recording==false)
	   			{
	   				recording=true;

		    		Toast tmp = Toast.makeText(ReLoop.this, "Automation Record ON", Toast.LENGTH_SHORT);
		    		tmp.show();	   				
	   				recordbutton.setTextColor(Color.RED);
	   			}else
	   			{
	   				recording=false;
	   				
		    		Toast tmp = Toast.makeText(ReLoop.this, "Automation Record OFF", Toast.LENGTH_SHORT);
		    		tmp.show();
		    		
	   				recordbutton.setTextColor(Color.BLACK);
	   			}

	   			trackObj.doRecordAutomation(recording);
	   		}
	   		loops.invalidate();
	    	
	   	 }
		};		

	   	
	 /**
	  * Opens the comingsoon screen; the button starts disabled in onCreate.
	  */
	 View.OnClickListener editclick = new View.OnClickListener() {
   	 public void onClick(View v) {
   	
		 Intent i = new Intent(ReLoop.this, comingsoon.class);
		 startActivity(i);   		 
   			 
   	 }
    };

   	 
	 /**
	  * Stops playback if needed, then rewinds with ResetPlayback and redraws.
	  */
	 View.OnClickListener resetclick = new View.OnClickListener() {
	   	 public void onClick(View v) {
	   		 if (globalSounds.IsPlaying)
	   			 StopPlaying();
	   		 
	   		 ResetPlayback();
	   		 loops.invalidate();
	    	   		 
	   	 }
	    }; 
	    
	 /**
	  * Opens the mixer screen.
	  */
	 View.OnClickListener mixerclick = new View.OnClickListener() {
	   	 public void onClick(View v) {
	   		  
	   		 Intent i = new Intent(ReLoop.this, mixer.class);
	   		 startActivity(i);

	   	   		 
	   	 }
	    };   	 
	   	 
	  
	 /**
	  * Acts only in RESIZING_EVENT mode: raises the selected event's pitch, then re-seats the
	  * playing event at the caret, both under the lock so the audio thread does not read a
	  * half-updated track.
	  */
	 View.OnClickListener pitchupclick = new View.OnClickListener() {
	   	 public void onClick(View v) {
	   		 if (globalSounds.CURRENTMODE==globalSounds.RESIZING_EVENT)
	   		 {
		   		synchronized(globalSounds.lockstring)
		   		{
			   		globalSounds.selectedTrack.SetSelectedEventPitchUp();
			   		trackObj.SetPlayingEventToCaretNoLock();
		   		}
		   		globalSounds.mainview.invalidate();
	   		 }
	    	   		 
	   	 }
	    };
	    
	 /**
	  * Same as pitchupclick but lowers the selected event's pitch.
	  */
	 View.OnClickListener pitchdownclick = new View.OnClickListener() {
	   	 public void onClick(View v) {
	   		 if (globalSounds.CURRENTMODE==globalSounds.RESIZING_EVENT)
	   		 {
		   		synchronized(globalSounds.lockstring)
		   		{
			   		globalSounds.selectedTrack.SetSelectedEventPitchDown();
					trackObj.SetPlayingEventToCaretNoLock();
		   		}
		   		globalSounds.mainview.invalidate();
	   		 }
	    	   		 
	   	 }
	    };
	    
	    /**
	     * Opens the tempo settings screen; the flag set here is read and cleared by the next
	     * onPause.
	     */
	    View.OnClickListener bpmclicklistener = new View.OnClickListener() {
	   	 public void onClick(View v) {	   		 
	   		  	
	   		 Intent i = new Intent(ReLoop.this, bpmsettings.class);
	   		 globalSounds.IsOwnActivity=true;		// this is good so when we do on pause it doesn't auto save the settings file
	   		 startActivity(i);

	   	   		 
	   	 }
	    };
	
	 
	 /**
	  * Stop works in two steps: a press while playing stops playback, relabels the button "<<<"
	  * and sets the new-file tip mode; a press while stopped rewinds through ResetPlayback.
	  */
	 View.OnClickListener stopclick = new View.OnClickListener() {
	 	 public void onClick(View v) {  		 
	    		  	
	 		if (globalSounds.IsPlaying)
	 		{
	           	StopPlaying();
	   			stopbutton.setText("<<<");
        		globalSounds.usermode=globalSounds.USER_FILE_NEW;
        		loops.invalidate();
	 		} else
	 		{
	 			ResetPlayback();
        		loops.invalidate();
	 		}
	 	 }
	 };
	

	
    /**
     * Lets other classes open this activity's options menu.
     */
    public void showMenu()
    {
    	openOptionsMenu();
    }

	
	@Override
    public void onStart()
    {
    	super.onStart();
    	
    	
    }
    
    
    @Override
    public void onStop()
    {
    	super.onStop();
    	
    	
    }
    

    /**
     * Posted from the playback thread; the null check covers a runnable still queued after
     * onDestroy has cleared mainview.
     */
    public static Runnable updateLoopViewCaret = new Runnable()
    {
        public void run()
        {
        	if (globalSounds.mainview!=null)
        		globalSounds.mainview.UpdateCaretPos();
        }
    };
    
    /**
     * Called by the playback thread once per written chunk; posting hands the caret update to the
     * UI thread. updateUI is created in onCreate, so this must not run before that.
     */
    public static void UpdateCaret()
    {
    	
    	updateUI.post(updateLoopViewCaret);
    }

    /**
     * Stores false under "firstrun", which onCreate reads into showusertips; this preference key
     * is separate from the folder-based firstrun local in onCreate.
     */
    public void TurnOffShowUserTips()
    {
         SharedPreferences settings = getSharedPreferences("ReLoopPrefs", 0);
         SharedPreferences.Editor editor = settings.edit();
         editor.putBoolean("firstrun", false);
         globalSounds.showusertips = false;
         // Commit the edits!
         editor.commit();
     }

		
	/**
	 * Stores false under "showselecthelptip" and clears the in-memory flag, so the tip stops at
	 * once and stays off after a restart.
	 */
	public void TurnOffSelectShowTip()
	{
	          SharedPreferences settings = getSharedPreferences("ReLoopPrefs", 0);
	          SharedPreferences.Editor editor = settings.edit();
	          editor.putBoolean("showselecthelptip", false);
	          globalSounds.showselecthelptip = false;
	          // Commit the edits!
	          editor.commit();
	}

    
	
	/**
	 * Opens the loopcaretselect screen.
	 */
	public void ShowCaretSelectDialog()
	{
        Intent i = new Intent(this, loopcaretselect.class);
        startActivity(i);
	}
	    
    /**
     * Expects a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void ShowVolumeFader (int showornot)
    {
    	editvolumefader.setVisibility(showornot);
    }

   
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
       super.onConfigurationChanged(newConfig);
              
    }
       
    
 
 

    public void playCurrentPadTrack()
    {
    	
    }

 
    /**
     * Releases padtrack when one exists; any exception is dropped.
     */
    public void releaseAllPadTracks()
    {

      	  try 
      	  {
	    	 if (padtrack!=null)
	    	 {
	    		 padtrack.release();
	
	    	 }         	  
      	  }catch (Exception e)
      	  {
      		  
      	  }
    }
    
    
   

   
    public void LoadSample()
    {
    
       Intent i = new Intent(ReLoop.this, drumsample.class);
       startActivityForResult(i, 12);
    }
    
    /**
     * Cancelled results are ignored. The request codes are tested in separate if statements, and
     * each branch reads its own extra from the returned Intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (resultCode != RESULT_CANCELED) {
           
       	// Code 56 comes from unpackDemoSong: the demo has been unpacked, so it is loaded as a
       	// named song and the first-run display flag is set.
       	if (requestCode==56)
       	{
       		this.LoadPatterns(globalSounds.externalstorage + "/reloop/songs/demo.sng", false);
       		globalSounds.showfirstrun=true;
       		loops.invalidate();

       	}

       	// Code 674 comes from the New menu prompt; only an "overwriteanswer" of YES clears the
       	// song, any other answer leaves it unchanged.
       	if (requestCode==674)	
       	{
       		// string will be YES if we are to overwrite..
       		String result = data.getExtras().getString("overwriteanswer");
       		if (result.compareTo("YES")==0)
       		{
       			// Playback stops and rewinds before the tracks are emptied, so the audio thread is
       			// no longer reading them.
       			StopPlaying();
       			ResetPlayback();
            	// wipe out all tracks
            	globalSounds.track1.removeAllEvents();
            	globalSounds.track2.removeAllEvents();
            	globalSounds.track3.removeAllEvents();
            	globalSounds.track4.removeAllEvents();
            	globalSounds.track5.removeAllEvents();
            	globalSounds.track6.removeAllEvents();
            	globalSounds.track7.removeAllEvents();
            	globalSounds.track8.removeAllEvents();
            	globalSounds.track9.removeAllEvents();
            	globalSounds.track10.removeAllEvents();
            	
            	// Samples are dropped as well, unlike Clear All, which keeps them.
            	globalSounds.track1.removeSound();
            	globalSounds.track2.removeSound();
            	globalSounds.track3.removeSound();
            	globalSounds.track4.removeSound();
            	globalSounds.track5.removeSound();
            	globalSounds.track6.removeSound();
            	globalSounds.track7.removeSound();
             	globalSounds.track8.removeSound();
             	globalSounds.track9.removeSound();
             	globalSounds.track10.removeSound();


            	// New-song defaults: tracks 1 to 10 at half volume and unmuted.
            	globalSounds.track1.SetVolume(0.5f);
            	globalSounds.track2.SetVolume(0.5f);
            	globalSounds.track3.SetVolume(0.5f);
            	globalSounds.track4.SetVolume(0.5f);
            	globalSounds.track5.SetVolume(0.5f);
            	globalSounds.track6.SetVolume(0.5f);
            	globalSounds.track7.SetVolume(0.5f);
             	globalSounds.track8.SetVolume(0.5f);
             	globalSounds.track9.SetVolume(0.5f);
             	globalSounds.track10.SetVolume(0.5f);

            	globalSounds.track1.setTrackMute(false);
            	globalSounds.track2.setTrackMute(false);
            	globalSounds.track3.setTrackMute(false);
            	globalSounds.track4.setTrackMute(false);
            	globalSounds.track5.setTrackMute(false);
            	globalSounds.track6.setTrackMute(false);
            	globalSounds.track7.setTrackMute(false);
            	globalSounds.track8.setTrackMute(false);
            	globalSounds.track9.setTrackMute(false);
            	globalSounds.track10.setTrackMute(false);
            	

            	
            	// All five automation lanes of each track are cleared so nothing from the old song
            	// replays.
            	globalSounds.track1.clearVolumeAutomation();
            	globalSounds.track2.clearVolumeAutomation();
            	globalSounds.track3.clearVolumeAutomation();
            	globalSounds.track4.clearVolumeAutomation();
            	globalSounds.track5.clearVolumeAutomation();
            	globalSounds.track6.clearVolumeAutomation();
            	globalSounds.track7.clearVolumeAutomation();
             	globalSounds.track8.clearVolumeAutomation();
             	globalSounds.track9.clearVolumeAutomation();
             	globalSounds.track10.clearVolumeAutomation();
            	
             	
             	
            	globalSounds.track1.clearFilterCutoffAutomation();
            	globalSounds.track2.clearFilterCutoffAutomation();
            	globalSounds.track3.clearFilterCutoffAutomation();
            	globalSounds.track4.clearFilterCutoffAutomation();
            	globalSounds.track5.clearFilterCutoffAutomation();
            	globalSounds.track6.clearFilterCutoffAutomation();
            	globalSounds.track7.clearFilterCutoffAutomation();
            	globalSounds.track8.clearFilterCutoffAutomation();
            	globalSounds.track9.clearFilterCutoffAutomation();
            	globalSounds.track10.clearFilterCutoffAutomation();

            	globalSounds.track1.clearFilterResonanceAutomation();
            	globalSounds.track2.clearFilterResonanceAutomation();
            	globalSounds.track3.clearFilterResonanceAutomation();
            	globalSounds.track4.clearFilterResonanceAutomation();
            	globalSounds.track5.clearFilterResonanceAutomation();
            	globalSounds.track6.clearFilterResonanceAutomation();
            	globalSounds.track7.clearFilterResonanceAutomation();
            	globalSounds.track8.clearFilterResonanceAutomation();
            	globalSounds.track9.clearFilterResonanceAutomation();
            	globalSounds.track10.clearFilterResonanceAutomation();

            	globalSounds.track1.clearDelayTimeAutomation();
            	globalSounds.track2.clearDelayTimeAutomation();
            	globalSounds.track3.clearDelayTimeAutomation();
            	globalSounds.track4.clearDelayTimeAutomation();
            	globalSounds.track5.clearDelayTimeAutomation();
            	globalSounds.track6.clearDelayTimeAutomation();
            	globalSounds.track7.clearDelayTimeAutomation();
            	globalSounds.track8.clearDelayTimeAutomation();
            	globalSounds.track9.clearDelayTimeAutomation();
            	globalSounds.track10.clearDelayTimeAutomation();
             	

            	globalSounds.track1.clearDelayFeedbackAutomation();
            	globalSounds.track2.clearDelayFeedbackAutomation();
            	globalSounds.track3.clearDelayFeedbackAutomation();
            	globalSounds.track4.clearDelayFeedbackAutomation();
            	globalSounds.track5.clearDelayFeedbackAutomation();
            	globalSounds.track6.clearDelayFeedbackAutomation();
            	globalSounds.track7.clearDelayFeedbackAutomation();
            	globalSounds.track8.clearDelayFeedbackAutomation();
            	globalSounds.track9.clearDelayFeedbackAutomation();
            	globalSounds.track10.clearDelayFeedbackAutomation();

		
            	trackObj.ClearAllEvents();

		
            	// Default loop region scaled by screen density: with DPIVAL 1.5 it spans 240 to
            	// 720.
            	globalSounds.loopleftpos	= (int) (160 * globalSounds.DPIVAL);
            	globalSounds.looprightpos = (int) (480 * globalSounds.DPIVAL);
            	// Looping is switched off and the loop button turned black to match.
            	trackObj.SetLoopActive(false);
                loopbutton.setTextColor(Color.BLACK);
            	
            	globalSounds.usermode=globalSounds.USER_FILE_NEW;
                loops.invalidate();

       		}
       	}
       	
        // Code 34 carries "exportpatternname"; a non-empty name opens exportWavActivity with it
        // under "exportname", an empty one only stops playback.
        if (requestCode == 34) {
        	
        	StopPlaying();

        	String result = data.getExtras().getString("exportpatternname");
        	
        	
        	if (result.length()>0)
        	{
                Intent i = new Intent(this, exportWavActivity.class);
                i.putExtra("exportname",result);
                startActivity(i);
        	    		        	
        		
        	}

            
        }       	

        
        // Code 12 comes from LoadSample and carries the chosen sample path for the selected track
        // under "selectedsamplefile".
        if (requestCode == 12) {
            
             String result = data.getExtras().getString("selectedsamplefile");
           if (result.length() > 0) {
   
        	   
        	   	   // While playing, the sample is swapped under the lock and the playing event
        	   	   // re-seated at the caret; when stopped no lock is taken.
        	   	   if (globalSounds.IsPlaying==true)
        		   {
                		synchronized(globalSounds.lockstring)
                		{
                		   LoadSound(globalSounds.selectedTrack,result);
                		   trackObj.SetPlayingEventToCaretNoLock();
                		}
        		   }else
        		   {
             		   LoadSound(globalSounds.selectedTrack,result);
        		   }
        	   
        	   
               
                // Moves the tip sequence to the loaded-file stage.
                globalSounds.usermode=globalSounds.USER_TIP_LOADED_FILE;
                
                loops.invalidate();
           }
        }

        // Code 14 carries a song path under "loadpattern"; after loading, the undo history is
        // replaced with an empty stack.
        if (requestCode==14)	
        {
            String result = data.getExtras().getString("loadpattern");
            
            LoadPatterns(result,false);
            loops.invalidate();
    		globalSounds.undostack = new Stack<Integer>();
    		globalSounds.stackdepth = globalSounds.STACK_DEPTH;
        	
        }

        // Code 13 saves under the returned name, which may include subfolders below songs.
        if (requestCode==13)
        {
            String result = data.getExtras().getString("savepatternname");
            SavePatterns(result,false);

        }
      }
    }
   

   	
    /**
     * Stops and releases padtrack only when it is initialized; errors are dropped silently.
     */
    public void stopCurrentPadTrack()
    {
        
    	  try 
    	  {
		     if (padtrack!=null)
		     {
		    	 if (padtrack.getState() == AudioTrack.STATE_INITIALIZED) {
					  padtrack.stop();
					  padtrack.release();
		    	 } 

		     }
    	  }catch (Exception e)
			  {}
    	  
    }
    

    
    /**
     * Same steps as stopCurrentPadTrack, but an error is shown as a toast.
     */
    public void stopAllPadTracks()
    {
          try
          {  	  
     	     if (padtrack!=null)
     	     {
     	    	 if (padtrack.getState() == AudioTrack.STATE_INITIALIZED) {
     				  padtrack.stop();
     				  padtrack.release();
     	    	 } 

     	     }
          } catch(Exception e)
          {
      	  	Toast temptoast = Toast.makeText(this, "Error trying to stop sound: " + e.getMessage(), Toast.LENGTH_LONG);
       	  	temptoast.show();          	  
          }    	    	

    }

    /**
     * Blocking stop run on the UI thread: CreatingSound is cleared so the thread's loop ends,
     * then, if the track is playing, this waits in 20 ms sleeps until the thread's finally sets
     * canStop, and only then stops and releases audioTrack. Before the first playback audioTrack
     * is null; the call then throws and the empty catch leaves every flag as it was.
     */
    public void StopPlaying()
    {
        canStop=false;
    	CreatingSound=false;
    	try 
    	{ 
    		if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) 
    		{
     		 
    			while (canStop==false)
    			{
    				Thread.sleep(20);
    			}
    			
    			// Waiting for canStop first means the thread has left its write loop before the
    			// track it writes to is released.
    			audioTrack.stop();

    			audioTrack.release();
    			globalSounds.IsPlaying = false;
    		}
    	}catch (Exception e)
    	{
    	}
    }
    
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// onCreate stopped at the storage checks: nothing was built
		if (loops == null) return;
		// StopPlaying waits for a running playback thread to exit, so the clears below do not run
		// while it still reads track data.
		this.StopPlaying();
		this.releaseAllPadTracks();
		 trackObj.ClearAllEvents();
	     trackObj.ClearSoundData();
	     
	     globalSounds.track1.removeAllEvents();
	     globalSounds.track2.removeAllEvents();
	     globalSounds.track3.removeAllEvents();
	     globalSounds.track4.removeAllEvents();
	     globalSounds.track5.removeAllEvents();
	     globalSounds.track6.removeAllEvents();
	     globalSounds.track7.removeAllEvents();
	     globalSounds.track8.removeAllEvents();
	     globalSounds.track9.removeAllEvents();
	     globalSounds.track10.removeAllEvents();

	     globalSounds.track1.removeSound();
	     globalSounds.track2.removeSound();
	     globalSounds.track3.removeSound();
	     globalSounds.track4.removeSound();
	     globalSounds.track5.removeSound();
	     globalSounds.track6.removeSound();
	     globalSounds.track7.removeSound();
	     globalSounds.track8.removeSound();
	     globalSounds.track9.removeSound();
	     globalSounds.track10.removeSound();

		   
	     
	     TelephonyManager telmanager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
	     // Undoes the call-state registration made in onCreate.
	     telmanager.listen(telephonestate, PhoneStateListener.LISTEN_NONE);

		
	     // Static references to the undo stack, the view and this activity are dropped so they do
	     // not outlive this instance.
	     globalSounds.undostack.clear();
	     globalSounds.undostack=null;
	     
	     globalSounds.mainview = null;
	     globalSounds.mainactivity = null;
	}


    /**
     * Saves the session to tempfile.sng and options.dat unless the pause was caused by one of the
     * screens opened with IsOwnActivity set; the flag is cleared afterward so only that one pause
     * is skipped. The tip stage and storage root go into preferences on every pause.
     */
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// save all setting upon exiting

    	if (globalSounds.IsOwnActivity==false)
    	{
	       SavePatterns(globalSounds.externalstorage + "/reloop", true);	// saves to tempfile.sng
	       SaveOptions(globalSounds.externalstorage + "/reloop/options.dat");
    	}
    	
    	globalSounds.IsOwnActivity=false;

    	// Store what the last user tips values were
        SharedPreferences settings = getSharedPreferences("ReLoopPrefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lastusertipstate", globalSounds.usermode);
        editor.putString("externalsdpath", globalSounds.externalstorage);
   	 	editor.commit();
   	 	
  
		
    }
   

    /**
     * Writes options.dat as five CRLF-terminated lines: the tag V4, wave drawing 1 or 0, looping 1
     * or 0, the buffer size multiplier as an integer, and high priority 1 or 0, for example V4, 1,
     * 0, 4, 0. LoadOptions reads the same order. Write errors are ignored.
     */
    private void SaveOptions(String filename)
    {
    	try
    	{
        	File tempf= new File(globalSounds.externalstorage + "/reloop/options.dat");
        	FileOutputStream of = new FileOutputStream(tempf);
        	of.write(new String("V4\r\n").getBytes());
        	if (globalSounds.drawWaves==true)
        		of.write(new String("1\r\n").getBytes());
        	else
        		of.write(new String("0\r\n").getBytes());
        	
        	if (globalSounds.loopison==true)
        		of.write(new String("1\r\n").getBytes());
        	else
        		of.write(new String("0\r\n").getBytes());   
        	
        	String buffsizestring  = (new Integer(globalSounds.buffersize)).toString();
        	of.write(new String(buffsizestring + "\r\n").getBytes());

        	if (globalSounds.usepriority==true)
        		of.write(new String("1\r\n").getBytes());
        	else
        		of.write(new String("0\r\n").getBytes());   
        	
        	of.close();

    	}catch (Exception e)
    	{
    		
    	}

    }

	/**
	 * A missing or empty file returns at once and keeps current values. The version tag gates what
	 * follows: V2 and later carry wave drawing and looping, V3 and later add the buffer size, V4
	 * adds priority. A line other than 0 or 1 leaves its flag unchanged. Any parse error, or a
	 * null line at end of file, is swallowed, keeping what was read before it.
	 */
	private void LoadOptions(String filename)
	{
		try
		{
			
			String showwavesoption;
			String playloopedoption;
            File loadFile1 = new File(filename);
            if (loadFile1.exists() == false) {
            	return;
            }
    		BufferedReader loadfile;
    		if (loadFile1.length()==0) return;

            loadfile = new BufferedReader(new FileReader(loadFile1));
            
            // readLine strips the CRLF that SaveOptions writes, so the tag compares equal to V4.
            versioncheck = loadfile.readLine();
            if ((versioncheck.compareTo("V2")==0) ||
            	(versioncheck.compareTo("V3")==0) ||
            	(versioncheck.compareTo("V4")==0))
            {
            	// load wave drawing and loop options
            	showwavesoption = loadfile.readLine();
            	if (showwavesoption.compareTo("0")==0) globalSounds.drawWaves=false;
            	if (showwavesoption.compareTo("1")==0) globalSounds.drawWaves=true;
            	playloopedoption = loadfile.readLine();
            	if (playloopedoption.compareTo("0")==0) globalSounds.loopison=false;
            	if (playloopedoption.compareTo("1")==0) globalSounds.loopison=true;
            	
            	// The loaded loop flag is passed straight on to trackObj.
            	trackObj.SetLoopActive(globalSounds.loopison);        
            }
            
            if ((versioncheck.compareTo("V3")==0) || (versioncheck.compareTo("V4")==0))
            {
            	String buffersize = loadfile.readLine();
            	// A non-integer here throws and ends loading, keeping the values read so far.
            	globalSounds.buffersize = (new Integer(buffersize)).intValue();
            }
            
            if (versioncheck.compareTo("V4")==0)
            {
            	String usepriority = loadfile.readLine();
            	if (usepriority.compareTo("0")==0) globalSounds.usepriority=false;
            	if (usepriority.compareTo("1")==0) globalSounds.usepriority=true;
            }
            
            loadfile.close();
	        

        } 
        catch (Exception e) { 
        }
        
	}
    
    
    /**
     * Writes a V8 song: DPI, master volume in thousandths, tempo, unscaled x offset, caret, loop
     * ends, ten sample names, ten mute flags, ten volumes, ten delay, filter and distortion
     * triples, five automation lines per track, then each track's events. That is 178 lines before
     * the events, in the exact order LoadPatterns reads them. IsTemp writes reloop/tempfile.sng;
     * otherwise result names a file under reloop/songs.
     */
    private void SavePatterns(String result, boolean IsTemp)
    {
    	
    	try
    	{
    		File saveFile;
    		Float bpmstr;
    		
    		boolean DirectoryGood=true;
    		
    		// A name like live/set1 first creates songs/live, so the file can then be written as
    		// songs/live/set1.sng.
    		if ((IsTemp==false) && (result.contains("/")))
    		{
    			int temploc = result.lastIndexOf("/");
    			String tempresult = result.substring(0,temploc);
    			File tempf;
    			try
    			{
            		tempf = new File(globalSounds.externalstorage + "/reloop/songs/" + tempresult);
            		tempf.mkdirs();

            		DirectoryGood=true;
    			}
    			catch (Exception e1)
    			{
            		Toast.makeText(this, "Error saving song...\r\n" + e1.getMessage(), Toast.LENGTH_SHORT).show();          	
            		DirectoryGood=false;
    			}
    		
    		}
    		
    		if (DirectoryGood)
    		{
        		saveFile = new File (globalSounds.externalstorage + "/reloop/","tempfile.sng");
    	
        		if (IsTemp==false)
        		{
        			String s = result;
        			// A .sng ending is stripped and added back, so both a and a.sng give a.sng.
        			if (s.endsWith(".sng")) s = s.replace(".sng", "");
        			saveFile = new File (globalSounds.externalstorage + "/reloop/songs/",s + ".sng");
        		}	
        		FileOutputStream of = new FileOutputStream(saveFile);
        		
        		of.write(new String("V8\r\n").getBytes());
        		
                // The DPI is stored so positions can be rescaled when the song is opened on a
                // screen with another density.
                Float dpistr2 = new Float(globalSounds.DPIVAL);
                of.write(new String(dpistr2.toString() + "\r\n").getBytes());
        		
        		
        		
        		// write out master volume
        		int tempint=(int) (globalSounds.globalVolume * (float) 1000);
        		// Master volume goes out as an integer in thousandths: 0.75 becomes 750, and
        		// LoadPatterns divides by 1000.
        		Integer volint = new Integer(tempint);
                of.write(new String(volint.toString() + "\r\n").getBytes());
        		
        		
                bpmstr = new Float(globalSounds.bpm);
                of.write(new String(bpmstr.toString() + "\r\n").getBytes());
                // this needs to save the offset pre-scaled, so we divide it by the scaling
                Integer xoff = new Integer((int) (globalSounds.xoffset / globalSounds.scale));
                of.write(new String(xoff.toString() + "\r\n").getBytes());
                Integer caretpos = new Integer(globalSounds.caretleftpos);
                of.write(new String(caretpos.toString() + "\r\n").getBytes());
                
                Integer leftlooppos = new Integer(globalSounds.loopleftpos);
                of.write(new String(leftlooppos.toString() + "\r\n").getBytes());
                Integer rightlooppos = new Integer(globalSounds.looprightpos);
                of.write(new String(rightlooppos.toString() + "\r\n").getBytes());
                
                // A null samplefilename becomes the text null through string concatenation, and
                // LoadSound skips that text on load.
                of.write(new String(globalSounds.track1.samplefilename + "\r\n").getBytes());
                of.write(new String(globalSounds.track2.samplefilename + "\r\n").getBytes());
                of.write(new String(globalSounds.track3.samplefilename + "\r\n").getBytes());
                of.write(new String(globalSounds.track4.samplefilename + "\r\n").getBytes());
                of.write(new String(globalSounds.track5.samplefilename + "\r\n").getBytes());
                of.write(new String(globalSounds.track6.samplefilename + "\r\n").getBytes());
                of.write(new String(globalSounds.track7.samplefilename + "\r\n").getBytes());
             	of.write(new String(globalSounds.track8.samplefilename + "\r\n").getBytes());
             	of.write(new String(globalSounds.track9.samplefilename + "\r\n").getBytes());
             	of.write(new String(globalSounds.track10.samplefilename + "\r\n").getBytes());
                
                
                // Mute flags go out as 1 or 0; the loader unmutes on 0 and mutes on any other
                // integer.
                if (globalSounds.track1.getTrackMute()==true)
                	of.write(new String("1\r\n").getBytes());
                else
                	of.write(new String("0\r\n").getBytes());

                if (globalSounds.track2.getTrackMute()==true)
                	of.write(new String("1\r\n").getBytes());
                else
                	of.write(new String("0\r\n").getBytes());

                if (globalSounds.track3.getTrackMute()==true)
                	of.write(new String("1\r\n").getBytes());
                else
                	of.write(new String("0\r\n").getBytes());

                if (globalSounds.track4.getTrackMute()==true)
                	of.write(new String("1\r\n").getBytes());
                else
                	of.write(new String("0\r\n").getBytes());
               
                if (globalSounds.track5.getTrackMute()==true)
                	of.write(new String("1\r\n").getBytes());
                else
                	of.write(new String("0\r\n").getBytes());
                
                if (globalSounds.track6.getTrackMute()==true)
                	of.write(new String("1\r\n").getBytes());
                else
                	of.write(new String("0\r\n").getBytes());

                if (globalSounds.track7.getTrackMute()==true)
                	of.write(new String("1\r\n").getBytes());
                else
                	of.write(new String("0\r\n").getBytes());

                if (globalSounds.track8.getTrackMute()==true)
                	of.write(new String("1\r\n").getBytes());
                else
                	of.write(new String("0\r\n").getBytes());

                if (globalSounds.track9.getTrackMute()==true)
                	of.write(new String("1\r\n").getBytes());
                else
                	of.write(new String("0\r\n").getBytes());

                if (globalSounds.track10.getTrackMute()==true)
                	of.write(new String("1\r\n").getBytes());
                else
                	of.write(new String("0\r\n").getBytes());

                
                Float tempfloat;
                // Track volumes are written with Float.toString, for example 0.5.
                tempfloat = new Float(globalSounds.track1.GetVolume());
                of.write(new String(tempfloat.toString() + "\r\n").getBytes());
                tempfloat = new Float(globalSounds.track2.GetVolume());
                of.write(new String(tempfloat.toString() + "\r\n").getBytes());
                tempfloat = new Float(globalSounds.track3.GetVolume());
                of.write(new String(tempfloat.toString() + "\r\n").getBytes());
                tempfloat = new Float(globalSounds.track4.GetVolume());
                of.write(new String(tempfloat.toString() + "\r\n").getBytes());
                tempfloat = new Float(globalSounds.track5.GetVolume());
                of.write(new String(tempfloat.toString() + "\r\n").getBytes());
                tempfloat = new Float(globalSounds.track6.GetVolume());
                of.write(new String(tempfloat.toString() + "\r\n").getBytes());
                tempfloat = new Float(globalSounds.track7.GetVolume());
                of.write(new String(tempfloat.toString() + "\r\n").getBytes());            
                tempfloat = new Float(globalSounds.track8.GetVolume());
                of.write(new String(tempfloat.toString() + "\r\n").getBytes());
                tempfloat = new Float(globalSounds.track9.GetVolume());
                of.write(new String(tempfloat.toString() + "\r\n").getBytes());
                tempfloat = new Float(globalSounds.track10.GetVolume());
                of.write(new String(tempfloat.toString() + "\r\n").getBytes());

                // FX data
                SaveDelay(of, globalSounds.track1);
                SaveDelay(of, globalSounds.track2);
                SaveDelay(of, globalSounds.track3);
                SaveDelay(of, globalSounds.track4);
                SaveDelay(of, globalSounds.track5);
                SaveDelay(of, globalSounds.track6);
                SaveDelay(of, globalSounds.track7);
                SaveDelay(of, globalSounds.track8);
                SaveDelay(of, globalSounds.track9);
                SaveDelay(of, globalSounds.track10);
                
                // Filter triples follow the ten delay triples, and distortion triples follow
                // these, 90 lines in all, each group in track order 1 to 10.
                SaveFilter(of, globalSounds.track1);
                SaveFilter(of, globalSounds.track2);
                SaveFilter(of, globalSounds.track3);
                SaveFilter(of, globalSounds.track4);
                SaveFilter(of, globalSounds.track5);
                SaveFilter(of, globalSounds.track6);
                SaveFilter(of, globalSounds.track7);
                SaveFilter(of, globalSounds.track8);
                SaveFilter(of, globalSounds.track9);
                SaveFilter(of, globalSounds.track10);
                
                SaveDistortion(of, globalSounds.track1);
                SaveDistortion(of, globalSounds.track2);
                SaveDistortion(of, globalSounds.track3);
                SaveDistortion(of, globalSounds.track4);
                SaveDistortion(of, globalSounds.track5);
                SaveDistortion(of, globalSounds.track6);
                SaveDistortion(of, globalSounds.track7);
                SaveDistortion(of, globalSounds.track8);
                SaveDistortion(of, globalSounds.track9);
                SaveDistortion(of, globalSounds.track10);
                
               
                // v8 saves volume automation
                of.write(new String(globalSounds.track1.getVolumeAutomationData() + "\r\n").getBytes());
                // Each automation string is written as one line, so it must contain no line break
                // or the loader would fall out of step with the file.
                of.write(new String(globalSounds.track2.getVolumeAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track3.getVolumeAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track4.getVolumeAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track5.getVolumeAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track6.getVolumeAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track7.getVolumeAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track8.getVolumeAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track9.getVolumeAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track10.getVolumeAutomationData() + "\r\n").getBytes());

                // v8 saves filter cutoff automation
                of.write(new String(globalSounds.track1.getFilterCutoffAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track2.getFilterCutoffAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track3.getFilterCutoffAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track4.getFilterCutoffAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track5.getFilterCutoffAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track6.getFilterCutoffAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track7.getFilterCutoffAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track8.getFilterCutoffAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track9.getFilterCutoffAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track10.getFilterCutoffAutomationData() + "\r\n").getBytes());

                
                // v8 saves filter resonance automation
                of.write(new String(globalSounds.track1.getFilterResonanceAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track2.getFilterResonanceAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track3.getFilterResonanceAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track4.getFilterResonanceAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track5.getFilterResonanceAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track6.getFilterResonanceAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track7.getFilterResonanceAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track8.getFilterResonanceAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track9.getFilterResonanceAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track10.getFilterResonanceAutomationData() + "\r\n").getBytes());
                

                // v8 saves delay time automation
                of.write(new String(globalSounds.track1.getDelayTimeAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track2.getDelayTimeAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track3.getDelayTimeAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track4.getDelayTimeAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track5.getDelayTimeAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track6.getDelayTimeAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track7.getDelayTimeAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track8.getDelayTimeAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track9.getDelayTimeAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track10.getDelayTimeAutomationData() + "\r\n").getBytes());
                
                
                
                // v8 saves delay feedback automation
                of.write(new String(globalSounds.track1.getDelayFeedbackAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track2.getDelayFeedbackAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track3.getDelayFeedbackAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track4.getDelayFeedbackAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track5.getDelayFeedbackAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track6.getDelayFeedbackAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track7.getDelayFeedbackAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track8.getDelayFeedbackAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track9.getDelayFeedbackAutomationData() + "\r\n").getBytes());
                of.write(new String(globalSounds.track10.getDelayFeedbackAutomationData() + "\r\n").getBytes());

                
                

                
                // Events come last, written by each track into the same stream in track order.
                globalSounds.track1.SaveEvents(of);
                globalSounds.track2.SaveEvents(of);
                globalSounds.track3.SaveEvents(of);
                globalSounds.track4.SaveEvents(of);
                globalSounds.track5.SaveEvents(of);
                globalSounds.track6.SaveEvents(of);
                globalSounds.track7.SaveEvents(of);
                globalSounds.track8.SaveEvents(of);
                globalSounds.track9.SaveEvents(of);
                globalSounds.track10.SaveEvents(of);
                
                of.close();
                
                // Only named saves confirm with a toast; the temporary save from onPause stays
                // silent.
                if (IsTemp==false)
                	Toast.makeText(this, R.string.savedmessage, Toast.LENGTH_SHORT).show();
    		}

    	}catch (Exception e)
    	{
    		// An I/O error ends the save with a toast showing its message.
    		Toast.makeText(this, "Error saving song...\r\n" + e.getMessage(), Toast.LENGTH_SHORT).show();          	
    		
    	}
    	
    }
    
    /**
     * Three lines: on or off as true or false, the delay length as an integer and the feedback as
     * a float. LoadDelay reads them back in this order.
     */
    private void SaveDelay(FileOutputStream of, trackObj trackin)
    {
    	try
    	{
    		of.write(new String((new Boolean(trackin.getTrackDelayOnOff())).toString() + "\r\n").getBytes());
    		of.write(new String((new Integer(trackin.getTrackDelayLength())).toString() + "\r\n").getBytes());
    		of.write(new String((new Float(trackin.getTrackDelayFeedback())).toString() + "\r\n").getBytes());
    	}catch (Exception e)
    	{
    		
    	}
    }

    /**
     * Three lines: on or off, cutoff and resonance, read back by LoadFilter in the same order.
     */
    private void SaveFilter(FileOutputStream of, trackObj trackin)
    {
    	try
    	{
    		of.write(new String((new Boolean(trackin.getTrackFilterOnOff())).toString() + "\r\n").getBytes());
    		of.write(new String((new Float(trackin.getTrackFilterCutoff())).toString() + "\r\n").getBytes());
    		of.write(new String((new Float(trackin.getTrackFilterResonance())).toString() + "\r\n").getBytes());
    	}catch (Exception e)
    	{
    		
    	}
    }
    
    /**
     * Three lines: on or off, threshold and gain, read back by LoadDistortion in the same order.
     */
    private void SaveDistortion(FileOutputStream of, trackObj trackin)
    {
    	try
    	{
    		of.write(new String((new Boolean(trackin.getTrackDistortionOnOff())).toString() + "\r\n").getBytes());
    		of.write(new String((new Float(trackin.getTrackDistortionThreshold())).toString() + "\r\n").getBytes());
    		of.write(new String((new Float(trackin.getTrackDistortionGain())).toString() + "\r\n").getBytes());
    	}catch (Exception e)
    	{
    		
    	}
    }

    
    /**
     * Reads the three lines SaveDelay wrote. new Boolean gives true only for true in any letter
     * case, so a null line at end of file reads as false. A bad number throws and is caught,
     * leaving the on/off flag set but the delay values unchanged; lines already read stay
     * consumed.
     */
    private void LoadDelay(BufferedReader br, trackObj trackin)
    {
    	try
    	{
    		String line;
    		line = br.readLine();
    		Boolean tempbool = new Boolean(line);
    		trackin.setTrackDelayOnOff(tempbool.booleanValue());
    		line = br.readLine();
    		Integer tempint = new Integer(line);
    		line = br.readLine();
    		Float tempfloat = new Float(line);
    		trackin.setTrackDelay(tempint, tempfloat);
    	}catch (Exception e)
    	{
    		
    	}
    }
    
    /**
     * Same pattern as LoadDelay; the local named tempint holds the cutoff as a Float.
     */
    private void LoadFilter(BufferedReader br, trackObj trackin)
    {
    	try
    	{
    		String line;
    		line = br.readLine();
    		Boolean tempbool = new Boolean(line);
    		trackin.setTrackFilterOnOff(tempbool);
    		line = br.readLine();
    		Float tempint = new Float(line);
    		line = br.readLine();
    		Float tempfloat = new Float(line);
    		trackin.setTrackFilter(tempint, tempfloat);
    	}catch (Exception e)
    	{
    		
    	}
    }
    
    /**
     * Same pattern as LoadDelay for the distortion threshold and gain.
     */
    private void LoadDistortion(BufferedReader br, trackObj trackin)
    {
    	try
    	{
    		String line;
    		line = br.readLine();
    		Boolean tempbool = new Boolean(line);
    		trackin.setTrackDistortionOnOff(tempbool);
    		line = br.readLine();
    		Float tempint = new Float(line);
    		line = br.readLine();
    		Float tempfloat = new Float(line);
    		trackin.setTrackDistortion(tempint, tempfloat);
    	}catch (Exception e)
    	{
    		
    	}
    }

    
    /**
     * Sets a track's delay, distortion and filter on/off flags to true. LoadPatterns calls it
     * before reading, so songs older than V7, which have no effect lines, keep these values.
     */
    private void ClearTrackFX (trackObj trackin)
    {
    	trackin.setTrackDelayOnOff(true);
    	trackin.setTrackDistortionOnOff(true);
   		trackin.setTrackFilterOnOff(true);

  
    }
    /**
     * Stops playback, turns looping off and empties every track before opening the file, so a load
     * that fails part way leaves a partial or empty song. IsTemp ignores result and reads
     * reloop/tempfile.sng; a missing or empty temp file returns quietly after the clearing.
     * Sections are read in SavePatterns order, each gated by the version tag, and positions are
     * rescaled from the DPI the file was saved with.
     */
    private void LoadPatterns(String result, boolean IsTemp)
    {
    	
        
    	if (IsTemp==true)
    	{
    		result = globalSounds.externalstorage + "/reloop/tempfile.sng";
    	}
		
		String toastmsg = new String("Loaded " + result);
    	
    	
     	try
     	{
     		StopPlaying();
     		
     		// This method does not call SetLoopActive again after this point, so a loaded song
     		// starts with the loop inactive in trackObj.
     		trackObj.SetLoopActive(false);
     		loopbutton.setTextColor(Color.BLACK);     	
     		
     		
     		trackObj.ClearAllEvents();
     		trackObj.ClearSoundOnTracks();

     		globalSounds.track1.removeAllEvents();
     		globalSounds.track2.removeAllEvents();
     		globalSounds.track3.removeAllEvents();
     		globalSounds.track4.removeAllEvents();
     		globalSounds.track5.removeAllEvents();
     		globalSounds.track6.removeAllEvents();
     		globalSounds.track7.removeAllEvents();
     		globalSounds.track8.removeAllEvents();
     		globalSounds.track9.removeAllEvents();
     		globalSounds.track10.removeAllEvents();
     		
     		globalSounds.track1.removeSound();
     		globalSounds.track2.removeSound();
     		globalSounds.track3.removeSound();
     		globalSounds.track4.removeSound();
     		globalSounds.track5.removeSound();
     		globalSounds.track6.removeSound();
     		globalSounds.track7.removeSound();
     		globalSounds.track8.removeSound();
     		globalSounds.track9.removeSound();
     		globalSounds.track10.removeSound();
     		
     		
     		ClearTrackFX(globalSounds.track1);
     		ClearTrackFX(globalSounds.track2);
     		ClearTrackFX(globalSounds.track3);
     		ClearTrackFX(globalSounds.track4);
     		ClearTrackFX(globalSounds.track5);
     		ClearTrackFX(globalSounds.track6);
     		ClearTrackFX(globalSounds.track7);
     		ClearTrackFX(globalSounds.track8);
     		ClearTrackFX(globalSounds.track9);
     		ClearTrackFX(globalSounds.track10);
     		
     		String dipvalue;
     		
    		BufferedReader loadfile;
            File loadFile1 = new File(result);
            if ((IsTemp==true) && ((loadFile1.exists() == false) || (loadFile1.length()==0)))
            	return;
            	
            
    		// Files older than V4 carry no DPI line and are treated as saved at 1.5.
    		float dpival=(float) 1.5;

            loadfile = new BufferedReader(new FileReader(loadFile1));

            
            // Sections by version: DPI from V4; loop ends from V3; samples for tracks 1 to 8 in
            // every version and 9 to 10 from V6; mute flags from V5; volumes from V2; effects from
            // V7; automation only in V8; events for tracks 1 to 8 always and 9 to 10 from V6. A
            // null first line throws and lands in the catch below.
            versioncheck = loadfile.readLine();

            if ((versioncheck.compareTo("V4")==0) ||
            	(versioncheck.compareTo("V5")==0)    ||
            	(versioncheck.compareTo("V6")==0)    ||
            	(versioncheck.compareTo("V7")==0)    ||
            	(versioncheck.compareTo("V8")==0)) {	// V4 and later include DPI value used when song was saved
            	dipvalue = loadfile.readLine();
            	dpival=(new Float(dipvalue)).floatValue();
            }

            
            // this is stored as min = 0, max = 1000, need to convert back to 0-1 value for audiotrack
            String volumelevel = loadfile.readLine();
            // The stored thousandths become a 0 to 1 level: 750 becomes 0.75.
            globalSounds.globalVolume = (((float)(new Integer(volumelevel)).intValue() / (float) 1000.0));
            
            // load bpm
            String bpmstr = loadfile.readLine();
            globalSounds.bpm = (new Float(bpmstr)).floatValue();
    		
            // Tempo-dependent settings are refreshed right after the tempo is read and before
            // currentsample is derived from samplesperviewdivision.
            loopView.InitBPMSettings();
        	trackObj.InitSampleSettings();
           
            
            // load xoffset
            
            String xoff = loadfile.readLine();
            globalSounds.xoffset = (new Integer(xoff)).intValue();
            // The stored offset is unscaled, so it is multiplied by the current zoom: -200 at
            // scale 2 gives -400.
            globalSounds.xoffset = (int) (globalSounds.xoffset * globalSounds.scale);
            
            
            String lcaret = loadfile.readLine();
            // A caret saved at 300 with DPI 1.5 and opened at DPI 2.0 is rescaled below to 300 /
            // 1.5 × 2 = 400.
            globalSounds.caretleftpos = (new Integer(lcaret)).intValue();
            
            // this needs to be corrected used the loaded DPI value

            if (dpival != globalSounds.DPIVAL)
            {
            	// rescale to current DPI value
            	globalSounds.caretleftpos = (int) (globalSounds.caretleftpos / dpival * globalSounds.DPIVAL);
            }
            
            // The playback start sample follows from the caret position, for example caret 400
            // with 100 samples per view division gives 40000.
            globalSounds.currentsample = (long) (globalSounds.caretleftpos * globalSounds.samplesperviewdivision);
 
            
            // Loop ends are rescaled by the same DPI ratio as the caret.
            if ((versioncheck.compareTo("V3")==0) || (versioncheck.compareTo("V4")==0) || (versioncheck.compareTo("V5")==0)  || (versioncheck.compareTo("V6")==0) || (versioncheck.compareTo("V7")==0)  || (versioncheck.compareTo("V8")==0) )
            {
                String loopleftoff = loadfile.readLine();
                globalSounds.loopleftpos = (new Integer(loopleftoff)).intValue();
                if (dpival != globalSounds.DPIVAL)
                {
                	// rescale to current DPI value
                	globalSounds.loopleftpos = (int) (globalSounds.loopleftpos / dpival * globalSounds.DPIVAL);
                }
                
                String looprightoff = loadfile.readLine();
                Integer looprightval = new Integer(looprightoff);
                globalSounds.looprightpos = looprightval.intValue();
                if (dpival != globalSounds.DPIVAL)
                {
                	// rescale to current DPI value
                	globalSounds.looprightpos = (int) (globalSounds.looprightpos / dpival * globalSounds.DPIVAL);
                }
                // The new loop end is passed on to trackObj.
                trackObj.SetLoopEndPos(globalSounds.looprightpos);

            }
            
            // A name line is read for each track even when it is empty; an empty or null name
            // leaves that track without a sample.
            LoadSound(globalSounds.track1,loadfile.readLine());
            LoadSound(globalSounds.track2,loadfile.readLine());
            LoadSound(globalSounds.track3,loadfile.readLine());
            LoadSound(globalSounds.track4,loadfile.readLine());
            LoadSound(globalSounds.track5,loadfile.readLine());
            LoadSound(globalSounds.track6,loadfile.readLine());
            LoadSound(globalSounds.track7,loadfile.readLine());
            LoadSound(globalSounds.track8,loadfile.readLine());

            
            // Only V6 and later store samples for tracks 9 and 10.
            if ((versioncheck.compareTo("V6")==0) || (versioncheck.compareTo("V7")==0) || (versioncheck.compareTo("V8")==0) )
            {   
            	LoadSound(globalSounds.track9,loadfile.readLine());
            	LoadSound(globalSounds.track10,loadfile.readLine());
            }
            

            if ((versioncheck.compareTo("V5")==0) || (versioncheck.compareTo("V6")==0) || (versioncheck.compareTo("V7")==0) || (versioncheck.compareTo("V8")==0))
            {
            	// A value of 0 unmutes and any other integer mutes; a non-number throws and aborts
            	// the rest of the load.
            	String testval = loadfile.readLine();
            	if ((new Integer(testval)).intValue() == 0)
            		globalSounds.track1.setTrackMute(false);
            	else
            		globalSounds.track1.setTrackMute(true);
            		
            	testval = loadfile.readLine();
            	if ((new Integer(testval)).intValue() == 0)
            		globalSounds.track2.setTrackMute(false);
            	else
            		globalSounds.track2.setTrackMute(true);
            	
            	testval = loadfile.readLine();
            	if ((new Integer(testval)).intValue() == 0)
            		globalSounds.track3.setTrackMute(false);
            	else
            		globalSounds.track3.setTrackMute(true);

            	testval = loadfile.readLine();
            	if ((new Integer(testval)).intValue() == 0)
            		globalSounds.track4.setTrackMute(false);
            	else
            		globalSounds.track4.setTrackMute(true);
            	
            	testval = loadfile.readLine();
            	if ((new Integer(testval)).intValue() == 0)
            		globalSounds.track5.setTrackMute(false);
            	else
            		globalSounds.track5.setTrackMute(true);

            	testval = loadfile.readLine();
            	if ((new Integer(testval)).intValue() == 0)
            		globalSounds.track6.setTrackMute(false);
            	else
            		globalSounds.track6.setTrackMute(true);
            	
            	testval = loadfile.readLine();
            	if ((new Integer(testval)).intValue() == 0)
            		globalSounds.track7.setTrackMute(false);
            	else
            		globalSounds.track7.setTrackMute(true);

            	testval = loadfile.readLine();
            	if ((new Integer(testval)).intValue() == 0)
            		globalSounds.track8.setTrackMute(false);
            	else
            		globalSounds.track8.setTrackMute(true);

            	
            	if ((versioncheck.compareTo("V6")==0) || (versioncheck.compareTo("V7")==0) || (versioncheck.compareTo("V8")==0))
                {   

	            	testval = loadfile.readLine();
	            	if ((new Integer(testval)).intValue() == 0)
	            		globalSounds.track9.setTrackMute(false);
	            	else
	            		globalSounds.track9.setTrackMute(true);
	
	            	testval = loadfile.readLine();
	            	if ((new Integer(testval)).intValue() == 0)
	            		globalSounds.track10.setTrackMute(false);
	            	else
	            		globalSounds.track10.setTrackMute(true);
	            
                }
            	
            	
            }
            
            // Track volumes from V2 onward: ten lines from V6 onward, eight before.
            if ((versioncheck.compareTo("V2")==0) || (versioncheck.compareTo("V3")==0) || (versioncheck.compareTo("V4")==0)|| (versioncheck.compareTo("V5")==0)|| (versioncheck.compareTo("V6")==0)|| (versioncheck.compareTo("V7")==0)  || (versioncheck.compareTo("V8")==0) ) {    	            	
            	String volstring = loadfile.readLine();
            	Float tempfloat = new Float(volstring);            	
            	globalSounds.track1.SetVolume(tempfloat);

            	volstring = loadfile.readLine();
            	Float tempfloat1 = new Float(volstring);            	
            	globalSounds.track2.SetVolume(tempfloat1);
               
            	volstring = loadfile.readLine();
            	Float tempfloat2 = new Float(volstring);            	
            	globalSounds.track3.SetVolume(tempfloat2);

            	volstring = loadfile.readLine();
            	Float tempfloat3 = new Float(volstring);            	
            	globalSounds.track4.SetVolume(tempfloat3);
                
            	volstring = loadfile.readLine();
            	Float tempfloat4 = new Float(volstring);            	
            	globalSounds.track5.SetVolume(tempfloat4);

            	volstring = loadfile.readLine();
            	Float tempfloat5 = new Float(volstring);            	
            	globalSounds.track6.SetVolume(tempfloat5);

            	volstring = loadfile.readLine();
            	Float tempfloat6 = new Float(volstring);            	
            	globalSounds.track7.SetVolume(tempfloat6);

            	volstring = loadfile.readLine();
            	Float tempfloat7 = new Float(volstring);            	
            	globalSounds.track8.SetVolume(tempfloat7);

            	if ((versioncheck.compareTo("V6")==0) || (versioncheck.compareTo("V7")==0) || (versioncheck.compareTo("V8")==0))
	            {   
	
		            volstring = loadfile.readLine();
		            Float tempfloat8 = new Float(volstring);            	
		            globalSounds.track9.SetVolume(tempfloat8);
		
		            volstring = loadfile.readLine();
		            Float tempfloat9 = new Float(volstring);            	
		            globalSounds.track10.SetVolume(tempfloat9);
	            }

            	
            }
            
            // Effect triples are read in the order SaveDelay, SaveFilter and SaveDistortion wrote
            // them.
            if ((versioncheck.compareTo("V7")==0) || (versioncheck.compareTo("V8")==0))
            {
            	LoadDelay(loadfile, globalSounds.track1);
            	LoadDelay(loadfile, globalSounds.track2);
            	LoadDelay(loadfile, globalSounds.track3);
            	LoadDelay(loadfile, globalSounds.track4);
            	LoadDelay(loadfile, globalSounds.track5);
            	LoadDelay(loadfile, globalSounds.track6);
            	LoadDelay(loadfile, globalSounds.track7);
            	LoadDelay(loadfile, globalSounds.track8);
            	LoadDelay(loadfile, globalSounds.track9);
            	LoadDelay(loadfile, globalSounds.track10);

            	LoadFilter(loadfile, globalSounds.track1);
            	LoadFilter(loadfile, globalSounds.track2);
            	LoadFilter(loadfile, globalSounds.track3);
            	LoadFilter(loadfile, globalSounds.track4);
            	LoadFilter(loadfile, globalSounds.track5);
            	LoadFilter(loadfile, globalSounds.track6);
            	LoadFilter(loadfile, globalSounds.track7);
            	LoadFilter(loadfile, globalSounds.track8);
            	LoadFilter(loadfile, globalSounds.track9);
            	LoadFilter(loadfile, globalSounds.track10);
            	

            	LoadDistortion(loadfile, globalSounds.track1);
            	LoadDistortion(loadfile, globalSounds.track2);
            	LoadDistortion(loadfile, globalSounds.track3);
            	LoadDistortion(loadfile, globalSounds.track4);
            	LoadDistortion(loadfile, globalSounds.track5);
            	LoadDistortion(loadfile, globalSounds.track6);
            	LoadDistortion(loadfile, globalSounds.track7);
            	LoadDistortion(loadfile, globalSounds.track8);
            	LoadDistortion(loadfile, globalSounds.track9);
            	LoadDistortion(loadfile, globalSounds.track10);
            }
            

            // One line per track for each of the five automation kinds, in save order.
            if (versioncheck.compareTo("V8")==0)
            {
            	// load automation data from songs saved in V8
            	globalSounds.track1.setVolumeAutomationData(loadfile.readLine());
            	globalSounds.track2.setVolumeAutomationData(loadfile.readLine());
            	globalSounds.track3.setVolumeAutomationData(loadfile.readLine());
            	globalSounds.track4.setVolumeAutomationData(loadfile.readLine());
            	globalSounds.track5.setVolumeAutomationData(loadfile.readLine());
            	globalSounds.track6.setVolumeAutomationData(loadfile.readLine());
            	globalSounds.track7.setVolumeAutomationData(loadfile.readLine());
            	globalSounds.track8.setVolumeAutomationData(loadfile.readLine());
            	globalSounds.track9.setVolumeAutomationData(loadfile.readLine());
            	globalSounds.track10.setVolumeAutomationData(loadfile.readLine());

            	globalSounds.track1.setFilterCutoffAutomationData(loadfile.readLine());
            	globalSounds.track2.setFilterCutoffAutomationData(loadfile.readLine());
            	globalSounds.track3.setFilterCutoffAutomationData(loadfile.readLine());
            	globalSounds.track4.setFilterCutoffAutomationData(loadfile.readLine());
            	globalSounds.track5.setFilterCutoffAutomationData(loadfile.readLine());
            	globalSounds.track6.setFilterCutoffAutomationData(loadfile.readLine());
            	globalSounds.track7.setFilterCutoffAutomationData(loadfile.readLine());
            	globalSounds.track8.setFilterCutoffAutomationData(loadfile.readLine());
            	globalSounds.track9.setFilterCutoffAutomationData(loadfile.readLine());
            	globalSounds.track10.setFilterCutoffAutomationData(loadfile.readLine());

            	globalSounds.track1.setFilterResonanceAutomationData(loadfile.readLine());
            	globalSounds.track2.setFilterResonanceAutomationData(loadfile.readLine());
            	globalSounds.track3.setFilterResonanceAutomationData(loadfile.readLine());
            	globalSounds.track4.setFilterResonanceAutomationData(loadfile.readLine());
            	globalSounds.track5.setFilterResonanceAutomationData(loadfile.readLine());
            	globalSounds.track6.setFilterResonanceAutomationData(loadfile.readLine());
            	globalSounds.track7.setFilterResonanceAutomationData(loadfile.readLine());
            	globalSounds.track8.setFilterResonanceAutomationData(loadfile.readLine());
            	globalSounds.track9.setFilterResonanceAutomationData(loadfile.readLine());
            	globalSounds.track10.setFilterResonanceAutomationData(loadfile.readLine());

            	globalSounds.track1.setDelayTimeAutomationData(loadfile.readLine());
            	globalSounds.track2.setDelayTimeAutomationData(loadfile.readLine());
            	globalSounds.track3.setDelayTimeAutomationData(loadfile.readLine());
            	globalSounds.track4.setDelayTimeAutomationData(loadfile.readLine());
            	globalSounds.track5.setDelayTimeAutomationData(loadfile.readLine());
            	globalSounds.track6.setDelayTimeAutomationData(loadfile.readLine());
            	globalSounds.track7.setDelayTimeAutomationData(loadfile.readLine());
            	globalSounds.track8.setDelayTimeAutomationData(loadfile.readLine());
            	globalSounds.track9.setDelayTimeAutomationData(loadfile.readLine());
            	globalSounds.track10.setDelayTimeAutomationData(loadfile.readLine());

            	globalSounds.track1.setDelayFeedbackAutomationData(loadfile.readLine());
            	globalSounds.track2.setDelayFeedbackAutomationData(loadfile.readLine());
            	globalSounds.track3.setDelayFeedbackAutomationData(loadfile.readLine());
            	globalSounds.track4.setDelayFeedbackAutomationData(loadfile.readLine());
            	globalSounds.track5.setDelayFeedbackAutomationData(loadfile.readLine());
            	globalSounds.track6.setDelayFeedbackAutomationData(loadfile.readLine());
            	globalSounds.track7.setDelayFeedbackAutomationData(loadfile.readLine());
            	globalSounds.track8.setDelayFeedbackAutomationData(loadfile.readLine());
            	globalSounds.track9.setDelayFeedbackAutomationData(loadfile.readLine());
            	globalSounds.track10.setDelayFeedbackAutomationData(loadfile.readLine());

            	
            }
            else
            {
            	// automation isn't in V7 or older files, so clear out any existing data
            	
            	globalSounds.track1.clearVolumeAutomation();
            	globalSounds.track2.clearVolumeAutomation();
            	globalSounds.track3.clearVolumeAutomation();
            	globalSounds.track4.clearVolumeAutomation();            	
            	globalSounds.track5.clearVolumeAutomation();
            	globalSounds.track6.clearVolumeAutomation();
            	globalSounds.track7.clearVolumeAutomation();
            	globalSounds.track8.clearVolumeAutomation();
            	globalSounds.track9.clearVolumeAutomation();
            	globalSounds.track10.clearVolumeAutomation();
            	
            	
            	globalSounds.track1.clearFilterCutoffAutomation();
            	globalSounds.track2.clearFilterCutoffAutomation();
            	globalSounds.track3.clearFilterCutoffAutomation();
            	globalSounds.track4.clearFilterCutoffAutomation();
            	globalSounds.track5.clearFilterCutoffAutomation();
            	globalSounds.track6.clearFilterCutoffAutomation();
            	globalSounds.track7.clearFilterCutoffAutomation();
            	globalSounds.track8.clearFilterCutoffAutomation();
            	globalSounds.track9.clearFilterCutoffAutomation();
            	globalSounds.track10.clearFilterCutoffAutomation();
            	
            	globalSounds.track1.clearFilterResonanceAutomation();
            	globalSounds.track2.clearFilterResonanceAutomation();
            	globalSounds.track3.clearFilterResonanceAutomation();
            	globalSounds.track4.clearFilterResonanceAutomation();            	
            	globalSounds.track5.clearFilterResonanceAutomation();
            	globalSounds.track6.clearFilterResonanceAutomation();
            	globalSounds.track7.clearFilterResonanceAutomation();
            	globalSounds.track8.clearFilterResonanceAutomation();
            	globalSounds.track9.clearFilterResonanceAutomation();
            	globalSounds.track10.clearFilterResonanceAutomation();

            	globalSounds.track1.clearDelayTimeAutomation();
            	globalSounds.track2.clearDelayTimeAutomation();
            	globalSounds.track3.clearDelayTimeAutomation();
            	globalSounds.track4.clearDelayTimeAutomation();            	
            	globalSounds.track5.clearDelayTimeAutomation();
            	globalSounds.track6.clearDelayTimeAutomation();
            	globalSounds.track7.clearDelayTimeAutomation();
            	globalSounds.track8.clearDelayTimeAutomation();
            	globalSounds.track9.clearDelayTimeAutomation();
            	globalSounds.track10.clearDelayTimeAutomation();

            	globalSounds.track1.clearDelayFeedbackAutomation();
            	globalSounds.track2.clearDelayFeedbackAutomation();
            	globalSounds.track3.clearDelayFeedbackAutomation();
            	globalSounds.track4.clearDelayFeedbackAutomation();            	
            	globalSounds.track5.clearDelayFeedbackAutomation();
            	globalSounds.track6.clearDelayFeedbackAutomation();
            	globalSounds.track7.clearDelayFeedbackAutomation();
            	globalSounds.track8.clearDelayFeedbackAutomation();
            	globalSounds.track9.clearDelayFeedbackAutomation();
            	globalSounds.track10.clearDelayFeedbackAutomation();

            }
            
            
            
            
            // Each track's events occupy one line and are passed the DPI the file was saved with.
            globalSounds.track1.LoadEvents(loadfile.readLine(),dpival);
            globalSounds.track2.LoadEvents(loadfile.readLine(),dpival);
            globalSounds.track3.LoadEvents(loadfile.readLine(),dpival);
            globalSounds.track4.LoadEvents(loadfile.readLine(),dpival);
            globalSounds.track5.LoadEvents(loadfile.readLine(),dpival);
            globalSounds.track6.LoadEvents(loadfile.readLine(),dpival);
            globalSounds.track7.LoadEvents(loadfile.readLine(),dpival);
            globalSounds.track8.LoadEvents(loadfile.readLine(),dpival);
            
            if ((versioncheck.compareTo("V6")==0) || (versioncheck.compareTo("V7")==0)  || (versioncheck.compareTo("V8")==0) )
            {   
            	globalSounds.track9.LoadEvents(loadfile.readLine(),dpival);
            	globalSounds.track10.LoadEvents(loadfile.readLine(),dpival);
            }
            
            loadfile.close();

            // The toast names the file path, including tempfile.sng on a normal startup.
            Toast.makeText(this,  toastmsg, Toast.LENGTH_LONG).show();

        } //try
        catch (Exception e3)
        {
            // A parse or I/O failure shows its message; the tracks keep whatever was loaded before
            // the failure.
            Toast.makeText(this, "Error loading Song file: " + e3.getMessage(), Toast.LENGTH_LONG).show();
        }
        
        
    }

    
    /**
     * Skips null (end of file), empty and the literal text null, so such tracks stay without a
     * sample. A failed load shows the file name and the message from trackObj.GetErrorMessage.
     */
    private void LoadSound(trackObj trackin, String filename)
    {
    	if (filename==null) return;
    	if ((filename.length()<=0) || (filename.compareTo("null")==0)) return;
		if (trackin.LoadSound(filename)==false)
		{
			String errmessage = trackObj.GetErrorMessage();
			Toast temptoast = Toast.makeText(ReLoop.this, "Error loading sound sample: \n" + filename + "\n" + errmessage, Toast.LENGTH_LONG);
			temptoast.show();
		}
		
    }
    
   
    /**
     * Items are created by title only, with no ids, and onOptionsItemSelected dispatches by
     * comparing those titles, so any title change here must be matched there.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu);
    	SubMenu tempmenu;
    	
    	menu.add("Help");
    	
    	tempmenu = menu.addSubMenu("File..");
    	tempmenu.add("New");
    	tempmenu.add("Load Song");
    	tempmenu.add("Save Song");

    	tempmenu = menu.addSubMenu("Edit..");
    	tempmenu.add("Undo");
    	tempmenu.add("Select");
    	tempmenu.add("Copy");
    	tempmenu.add("Paste");
    	tempmenu.add("Delete");
    	
    	tempmenu = menu.addSubMenu("Clear..");
    	tempmenu.add("Clear Track 1");
    	tempmenu.add("Clear Track 2");
    	tempmenu.add("Clear Track 3");
    	tempmenu.add("Clear Track 4");
    	tempmenu.add("Clear Track 5");
    	tempmenu.add("Clear Track 6");
    	tempmenu.add("Clear Track 7");
    	tempmenu.add("Clear Track 8");
    	tempmenu.add("Clear Track 9");
    	tempmenu.add("Clear Track 10");
    	tempmenu.add("Clear All");

    	tempmenu = menu.addSubMenu("Slice..");
    	tempmenu.add("Slice Track 1");
    	tempmenu.add("Slice Track 2");
    	tempmenu.add("Slice Track 3");
    	tempmenu.add("Slice Track 4");
    	tempmenu.add("Slice Track 5");
    	tempmenu.add("Slice Track 6");
    	tempmenu.add("Slice Track 7");
    	tempmenu.add("Slice Track 8");
    	tempmenu.add("Slice Track 9");
    	tempmenu.add("Slice Track 10");
    	tempmenu.add("Slice All");

    	tempmenu = menu.addSubMenu("Insert..");
    	tempmenu.add("Insert 1/16");
    	tempmenu.add("Insert 1/8");
    	tempmenu.add("Insert 1/4");
    	tempmenu.add("Insert 1/2");
    	tempmenu.add("Insert 1 measure");

    	tempmenu = menu.addSubMenu("Snap..");
     	
    	tempmenu.add("1/32");
    	tempmenu.add("1/16");
    	tempmenu.add("1/8");
    	tempmenu.add("1/4");
    	tempmenu.add("1/2");
    	tempmenu.add("No Snap");
    	    	
    	tempmenu = menu.addSubMenu("Export");
    	tempmenu.add("Export WAV (Song)");
    	tempmenu.add("Export WAV (Loop)");

    	menu.add("Settings");
    	
		menu.add("Change root sdcard path");

    	return true;
    }
  
    
    /**
     * Opens the effects screen.
     */
    public void openFXDialog()
    {
        Intent i = new Intent(this, delay.class);
        startActivity(i);
    }
    /**
     * Under the lock, slices every track and then calls DoInsert on each; the inserted amount is
     * globalSounds.insertamount, which the Insert menu items set before calling. Afterwards the
     * playing event is re-seated at the caret.
     */
    public void InsertBars()
    {
   		synchronized(globalSounds.lockstring) {					// lock down the audio thread
   		
   		globalSounds.track1.trackEvents.size();
   	
   		globalSounds.track1.Slice();
   		globalSounds.track2.Slice();
   		globalSounds.track3.Slice();
   		globalSounds.track4.Slice();
   		globalSounds.track5.Slice();
   		globalSounds.track6.Slice();
   		globalSounds.track7.Slice();
   		globalSounds.track8.Slice();
   		globalSounds.track9.Slice();
   		globalSounds.track10.Slice();
   		
   		
   		globalSounds.track1.DoInsert();
   		globalSounds.track2.DoInsert();
   		globalSounds.track3.DoInsert();
   		globalSounds.track4.DoInsert();
   		globalSounds.track5.DoInsert();
   		globalSounds.track6.DoInsert();
   		globalSounds.track7.DoInsert();
   		globalSounds.track8.DoInsert();
   		globalSounds.track9.DoInsert();
   		globalSounds.track10.DoInsert();
   		
   			   trackObj.SetPlayingEventToCaretNoLock();
   		}

   	}
   	
    
    /**
     * Submenu parents return straight away so the system can show the submenu. Otherwise each
     * title is tested in a separate if, and every path ends by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	
    	if (item.hasSubMenu())
    	{
    		return true;
    	}
    	else
    	{
    		// undostack holds track indices 0 to 9; popping 3, for example, calls track4.GetStack.
    		// The playing event is re-seated and the view redrawn even when the index matches no
    		// case.
    		if (item.getTitle().toString().compareTo("Undo")==0)
    		{
    			
    			if (globalSounds.undostack.isEmpty()==true)
    			{
    	            Toast temptoast = Toast.makeText(ReLoop.this, "No more undo levels left", Toast.LENGTH_LONG);
    	           	temptoast.show();     			
    			}
    			else
    			{
    				synchronized(globalSounds.lockstring)
    				{
    	    			Integer trackpos = (Integer) globalSounds.undostack.pop();
    	    			switch (trackpos.intValue())
    	    			{
    	    				case 0:
    	    					globalSounds.track1.GetStack();
    	    					break;
    	    				case 1:
    	    					globalSounds.track2.GetStack();
    	    					break;
    	    				case 2:
    	    					globalSounds.track3.GetStack();
    	    					break;
    	    				case 3:
    	    					globalSounds.track4.GetStack();
    	    					break;
    	    				case 4:
    	    					globalSounds.track5.GetStack();
    	    					break;
    	    				case 5:
    	    					globalSounds.track6.GetStack();
    	    					break;
    	    				case 6:
    	    					globalSounds.track7.GetStack();
    	    					break;
    	    				case 7:
    	    					globalSounds.track8.GetStack();
    	    					break;
    	    				case 8:
    	    					globalSounds.track9.GetStack();
    	    					break;
    	    				case 9:
    	    					globalSounds.track10.GetStack();
    	    					break;
    	    					
    	    			}

    	    			trackObj.SetPlayingEventToCaretNoLock();   	    			
    	    			loops.invalidate();
    				}
    			}    			
    			
    		}
    		// IsOwnActivity makes the next onPause skip the song and options save.
    		if (item.getTitle()=="Change root sdcard path")
    		{
    	       	 Intent i = new Intent(this, changesdpath.class);
    	       	 globalSounds.IsOwnActivity=true;
    	       	 startActivity(i);
    		}
    		if (item.getTitle().toString().compareTo("Help")==0)
    		{
    	       	 Intent i = new Intent(this, helppage.class);
    	       	 startActivity(i);
    		}
    		if (item.getTitle().toString().compareTo("Export WAV (Song)")==0)
    		{
    	       	 Intent i = new Intent(this, demoactivity.class);
    	       	 startActivity(i);
    		}
    		if (item.getTitle().toString().compareTo("Settings")==0)
    		{
    	       	 Intent i = new Intent(this, options.class);
    	       	 startActivity(i);
    		}
    		if (item.getTitle().toString().compareTo("Export WAV (Loop)")==0)
    		{
    	       	 Intent i = new Intent(this, demoactivity.class);
    	       	 startActivity(i);
    		}
    		   			 
    		if (item.getTitle().toString().compareTo("Select")==0)
    		{
    			// Switches CURRENTMODE to selecting and redraws.
    			globalSounds.CURRENTMODE=globalSounds.SELECTING_EVENTS;
    			loops.invalidate();
    		}
    		
    		if (item.getTitle().toString().compareTo("Copy")==0)
    		{
    			
    			// Each track copies its own selected events, then the mode returns to NONE.
    			globalSounds.track1.CopySelectedEvents();
    			globalSounds.track2.CopySelectedEvents();
    			globalSounds.track3.CopySelectedEvents();
    			globalSounds.track4.CopySelectedEvents();
    			globalSounds.track5.CopySelectedEvents();
    			globalSounds.track6.CopySelectedEvents();
    			globalSounds.track7.CopySelectedEvents();
    			globalSounds.track8.CopySelectedEvents();
    			globalSounds.track9.CopySelectedEvents();
    			globalSounds.track10.CopySelectedEvents();
 

    			globalSounds.CURRENTMODE = globalSounds.NONE;
    			loops.invalidate();
    		}
    		
    		if (item.getTitle().toString().compareTo("Paste")==0)
    		{   			
    			synchronized(globalSounds.lockstring)
    			{
              		// pastediff is the distance from the start of the selection to the caret: a
              		// selection starting at 320 with the caret at 500 gives 180. It is set before
              		// the tracks paste, all under the lock.
              		int offsetval = trackObj.FindStartOfSelectedEvents();
              		globalSounds.pastediff = globalSounds.caretleftpos - offsetval;
               		
                	
                	globalSounds.track1.PasteSelectedEvents();
                	globalSounds.track2.PasteSelectedEvents();
                	globalSounds.track3.PasteSelectedEvents();
                	globalSounds.track4.PasteSelectedEvents();
                	globalSounds.track5.PasteSelectedEvents();
                	globalSounds.track6.PasteSelectedEvents();
                	globalSounds.track7.PasteSelectedEvents();
                	globalSounds.track8.PasteSelectedEvents();
                	globalSounds.track9.PasteSelectedEvents();
                	globalSounds.track10.PasteSelectedEvents();
                	
                	
                	trackObj.SetPlayingEventToCaretNoLock();
                	
    			}

    			globalSounds.CURRENTMODE=globalSounds.NONE;
    			loops.invalidate();
    		}
    		
    		if (item.getTitle().toString().compareTo("Delete")==0)
    		{
    			synchronized(globalSounds.lockstring)
    			{
        			// Deletes selected events on tracks 1 to 10 under the lock, then re-seats the
        			// playing event.
        			globalSounds.track1.DeleteSelectedEvents();
        			globalSounds.track2.DeleteSelectedEvents();
        			globalSounds.track3.DeleteSelectedEvents();
        			globalSounds.track4.DeleteSelectedEvents();
        			globalSounds.track5.DeleteSelectedEvents();
        			globalSounds.track6.DeleteSelectedEvents();
        			globalSounds.track7.DeleteSelectedEvents();
        			globalSounds.track8.DeleteSelectedEvents();
        			globalSounds.track9.DeleteSelectedEvents();
        			globalSounds.track10.DeleteSelectedEvents();

        			   trackObj.SetPlayingEventToCaretNoLock();

    			}
    			globalSounds.CURRENTMODE=globalSounds.NONE;
    			loops.invalidate();
    		}
    		
    		if (item.getTitle().toString().compareTo("Insert 1/16")==0)
    		{
    			// Insert sizes are fractions of xspacing, which these items treat as a half note:
    			// with xspacing 80, 1/16 is 10, 1/8 is 20, 1/4 is 40, 1/2 is 80 and a measure is
    			// 160.
    			globalSounds.insertamount = globalSounds.xspacing / 8;
    			InsertBars();
    			loops.invalidate();
    			    			
    		}
    		
    		if (item.getTitle().toString().compareTo("Insert 1/8")==0)
    		{
    			globalSounds.insertamount = globalSounds.xspacing / 4;
    			InsertBars();
    			loops.invalidate();
    		}
    		
    		if (item.getTitle().toString().compareTo("Insert 1/4")==0)
    		{
    			globalSounds.insertamount = globalSounds.xspacing / 2;
    			InsertBars();
    			loops.invalidate();
    		}

    		if (item.getTitle().toString().compareTo("Insert 1/2")==0)
    		{
    			globalSounds.insertamount = globalSounds.xspacing;
    			InsertBars();
    			loops.invalidate();
    		}

    		if (item.getTitle().toString().compareTo("Insert 1 measure")==0)
    		{
    			globalSounds.insertamount = globalSounds.xspacing * 2;
    			InsertBars();
    			loops.invalidate();
    		}
    		
    		if (item.getTitle()=="1/32")
    		{
    			// Snap sizes use the same scale: with xspacing 80, 1/32 gives 5, 1/16 gives 10 and
    			// 1/2 gives 80.
    			globalSounds.usesnap=true;
                globalSounds.snapamount = globalSounds.xspacing / 16;
    		}
    		    		
    		if (item.getTitle()=="1/16")
    		{
    			globalSounds.usesnap=true;
                globalSounds.snapamount = globalSounds.xspacing / 8;
    		}
    		
    		if (item.getTitle()=="1/8")
    		{
    			globalSounds.usesnap=true;
                globalSounds.snapamount = globalSounds.xspacing / 4;
    		}  
    		
    		if (item.getTitle()=="1/4")
    		{
      			globalSounds.usesnap=true;
                globalSounds.snapamount = globalSounds.xspacing / 2;   		   			
    		}   
    		
    		if (item.getTitle()=="1/2")
    		{
    			globalSounds.usesnap=true;
                globalSounds.snapamount = globalSounds.xspacing;
    		} 
      		
    		if (item.getTitle()=="No Snap")
    		{
    			// No Snap turns snapping off and resets the amount to a half note.
    			globalSounds.usesnap=false;
                globalSounds.snapamount = globalSounds.xspacing;
    		}
 
    		if (item.getTitle()=="Slice Track 1")
    		{    			
    			// Slicing one track happens under the lock, followed by re-seating the playing
    			// event, then a redraw.
    			synchronized (globalSounds.lockstring)
    			{
	    			globalSounds.track1.Slice();    	    	
	    	    	trackObj.SetPlayingEventToCaretNoLock();
    			}
    			globalSounds.mainview.invalidate();
    			
    		}
    		if (item.getTitle()=="Slice Track 2")
    		{    			
    			synchronized (globalSounds.lockstring)
    			{
	    			globalSounds.track2.Slice();    	    	
	    	    	trackObj.SetPlayingEventToCaretNoLock();
    			}
    			globalSounds.mainview.invalidate();
    			
    		}
    		if (item.getTitle()=="Slice Track 3")
    		{    			
    			synchronized (globalSounds.lockstring)
    			{
	    			globalSounds.track3.Slice();    	    	
	    	    	trackObj.SetPlayingEventToCaretNoLock();
    			}
    			globalSounds.mainview.invalidate();
    			
    		}
    		if (item.getTitle()=="Slice Track 4")
    		{    			
    			synchronized (globalSounds.lockstring)
    			{
	    			globalSounds.track4.Slice();    	    	
	    	    	trackObj.SetPlayingEventToCaretNoLock();
    			}
    			globalSounds.mainview.invalidate();
    			
    		}
    		if (item.getTitle()=="Slice Track 5")
    		{    			
    			synchronized (globalSounds.lockstring)
    			{
	    			globalSounds.track5.Slice();    	    	
	    	    	trackObj.SetPlayingEventToCaretNoLock();
    			}
    			globalSounds.mainview.invalidate();
    			
    		}
    		if (item.getTitle()=="Slice Track 6")
    		{    			
    			synchronized (globalSounds.lockstring)
    			{
	    			globalSounds.track6.Slice();    	    	
	    	    	trackObj.SetPlayingEventToCaretNoLock();
    			}
    			globalSounds.mainview.invalidate();
    			
    		}
    		if (item.getTitle()=="Slice Track 7")
    		{    			
    			synchronized (globalSounds.lockstring)
    			{
	    			globalSounds.track7.Slice();    	    	
	    	    	trackObj.SetPlayingEventToCaretNoLock();
    			}
    			globalSounds.mainview.invalidate();
    			
    		}
    		if (item.getTitle()=="Slice Track 8")
    		{    			
    			synchronized (globalSounds.lockstring)
    			{
	    			globalSounds.track8.Slice();    	    	
	    	    	trackObj.SetPlayingEventToCaretNoLock();
    			}
    			globalSounds.mainview.invalidate();
    			
    		}
    		if (item.getTitle()=="Slice Track 9")
    		{    			
    			synchronized (globalSounds.lockstring)
    			{
	    			globalSounds.track9.Slice();    	    	
	    	    	trackObj.SetPlayingEventToCaretNoLock();
    			}
    			globalSounds.mainview.invalidate();
    			
    		}

    		if (item.getTitle()=="Slice Track 10")
    		{    			
    			synchronized (globalSounds.lockstring)
    			{
	    			globalSounds.track10.Slice();    	    	
	    	    	trackObj.SetPlayingEventToCaretNoLock();
    			}
    			globalSounds.mainview.invalidate();
    			
    		}
    		if (item.getTitle()=="Slice All")
    		{    			
    			synchronized (globalSounds.lockstring)
    			{
	    			// Slice All slices tracks 1 to 10 inside one locked section, so the audio
	    			// thread sees either none or all of them sliced.
	    			globalSounds.track1.Slice();
	    			globalSounds.track2.Slice();
	    			globalSounds.track3.Slice();
	    			globalSounds.track4.Slice();
	    			globalSounds.track5.Slice();
	    			globalSounds.track6.Slice();
	    			globalSounds.track7.Slice();
	    			globalSounds.track8.Slice();
	    			globalSounds.track9.Slice();
	    			globalSounds.track10.Slice();

	    			
	    	    	trackObj.SetPlayingEventToCaretNoLock();
    			}
    			globalSounds.mainview.invalidate();
    			
    		}    		
    		if (item.getTitle()=="New")
    		{    			
               // The New prompt answers through onActivityResult with request code 674.
               Intent i = new Intent(this, newyesnoprompt.class);
               startActivityForResult(i, 674);
    			
    		}
    		if (item.getTitle()=="Load Song")
    		{
               // Load Song and Save Song open demoactivity, the same screen the export items open.
               Intent i = new Intent(this, demoactivity.class);
               startActivity(i);
    		}
    		
    		if (item.getTitle()=="Save Song")
    		{
                Intent i = new Intent(this, demoactivity.class);
                startActivity(i);
    		}

    		if (item.getTitle()=="Y +")
    		{
    			// Doubles the row height, for example 120 to 240; the Y - branch halves it.
    			globalSounds.yspacing*=2;
    			loops.invalidate();
    			
    		}
    		
    		if (item.getTitle()=="Y -")
    		{
    			globalSounds.yspacing/=2;
    			loops.invalidate();
    			
    		}

    		// Clearing a track removes its events and all five automation lanes under the lock;
    		// its sample, volume and mute state stay.
    		if (item.getTitle()=="Clear Track 1")
    		{
    	   		synchronized (globalSounds.lockstring)
        		{
		            globalSounds.track1.removeAllEvents();
    	   	        globalSounds.track1.ClearTrackEvents();
	            	globalSounds.track1.clearVolumeAutomation();
	            	globalSounds.track1.clearFilterCutoffAutomation();
	            	globalSounds.track1.clearFilterResonanceAutomation();
	            	globalSounds.track1.clearDelayTimeAutomation();
	            	globalSounds.track1.clearDelayFeedbackAutomation();	
		
     			    trackObj.SetPlayingEventToCaretNoLock();
        		}

   		        loops.invalidate();
   		        
    		}
    		
    		if (item.getTitle()=="Clear Track 2")
    		{
    	   		synchronized (globalSounds.lockstring)
        		{
		            globalSounds.track2.removeAllEvents();
    	   	        globalSounds.track2.ClearTrackEvents();
	            	globalSounds.track2.clearVolumeAutomation();
	            	globalSounds.track2.clearFilterCutoffAutomation();
	            	globalSounds.track2.clearFilterResonanceAutomation();
	            	globalSounds.track2.clearDelayTimeAutomation();
	            	globalSounds.track2.clearDelayFeedbackAutomation();	
		
     			    trackObj.SetPlayingEventToCaretNoLock();
        		}

   		        loops.invalidate();
    		}
    		
    		if (item.getTitle()=="Clear Track 3")
    		{
	   			synchronized(globalSounds.lockstring)
	   			{
			            globalSounds.track3.removeAllEvents();
	    	   	        globalSounds.track3.ClearTrackEvents();
		            	globalSounds.track3.clearVolumeAutomation();
		            	globalSounds.track3.clearFilterCutoffAutomation();
		            	globalSounds.track3.clearFilterResonanceAutomation();
		            	globalSounds.track3.clearDelayTimeAutomation();
		            	globalSounds.track3.clearDelayFeedbackAutomation();	
			
	     			    trackObj.SetPlayingEventToCaretNoLock();
	   			}
   		        loops.invalidate();
    		}
    		if (item.getTitle()=="Clear Track 4")
    		{
   		   		synchronized (globalSounds.lockstring)
        		{
		            globalSounds.track4.removeAllEvents();
    	   	        globalSounds.track4.ClearTrackEvents();
	            	globalSounds.track4.clearVolumeAutomation();
	            	globalSounds.track4.clearFilterCutoffAutomation();
	            	globalSounds.track4.clearFilterResonanceAutomation();
	            	globalSounds.track4.clearDelayTimeAutomation();
	            	globalSounds.track4.clearDelayFeedbackAutomation();	
		
     			    trackObj.SetPlayingEventToCaretNoLock();
        		}

   		        loops.invalidate();
    		}
    		if (item.getTitle()=="Clear Track 5")
    		{
    	   		synchronized (globalSounds.lockstring)
        		{
		            globalSounds.track5.removeAllEvents();
    	   	        globalSounds.track5.ClearTrackEvents();
	            	globalSounds.track5.clearVolumeAutomation();
	            	globalSounds.track5.clearFilterCutoffAutomation();
	            	globalSounds.track5.clearFilterResonanceAutomation();
	            	globalSounds.track5.clearDelayTimeAutomation();
	            	globalSounds.track5.clearDelayFeedbackAutomation();	
		
    			    trackObj.SetPlayingEventToCaretNoLock();
        		}
   		        
   		        loops.invalidate();
    		}
    		
    		if (item.getTitle()=="Clear Track 6")
    		{
    	   		synchronized (globalSounds.lockstring)
        		{
		            globalSounds.track6.removeAllEvents();
    	   	        globalSounds.track6.ClearTrackEvents();
	            	globalSounds.track6.clearVolumeAutomation();
	            	globalSounds.track6.clearFilterCutoffAutomation();
	            	globalSounds.track6.clearFilterResonanceAutomation();
	            	globalSounds.track6.clearDelayTimeAutomation();
	            	globalSounds.track6.clearDelayFeedbackAutomation();	
		
    			    trackObj.SetPlayingEventToCaretNoLock();
        		}

   		        loops.invalidate();
    		}
    		if (item.getTitle()=="Clear Track 7")
    		{
   		   		synchronized (globalSounds.lockstring)
        		{
		            globalSounds.track7.removeAllEvents();
    	   	        globalSounds.track7.ClearTrackEvents();
	            	globalSounds.track7.clearVolumeAutomation();
	            	globalSounds.track7.clearFilterCutoffAutomation();
	            	globalSounds.track7.clearFilterResonanceAutomation();
	            	globalSounds.track7.clearDelayTimeAutomation();
	            	globalSounds.track7.clearDelayFeedbackAutomation();	
		
    			    trackObj.SetPlayingEventToCaretNoLock();
        		}

   		        loops.invalidate();
    		}
    		if (item.getTitle()=="Clear Track 8")
    		{
       	   		synchronized (globalSounds.lockstring)
        		{
		            globalSounds.track8.removeAllEvents();
    	   	        globalSounds.track8.ClearTrackEvents();
	            	globalSounds.track8.clearVolumeAutomation();
	            	globalSounds.track8.clearFilterCutoffAutomation();
	            	globalSounds.track8.clearFilterResonanceAutomation();
	            	globalSounds.track8.clearDelayTimeAutomation();
	            	globalSounds.track8.clearDelayFeedbackAutomation();	
		
    			    trackObj.SetPlayingEventToCaretNoLock();
        		}

   		        loops.invalidate();
    		}
    		if (item.getTitle()=="Clear Track 9")
    		{
       	   		synchronized (globalSounds.lockstring)
        		{
		            globalSounds.track9.removeAllEvents();
    	   	        globalSounds.track9.ClearTrackEvents();
	            	globalSounds.track9.clearVolumeAutomation();
	            	globalSounds.track9.clearFilterCutoffAutomation();
	            	globalSounds.track9.clearFilterResonanceAutomation();
	            	globalSounds.track9.clearDelayTimeAutomation();
	            	globalSounds.track9.clearDelayFeedbackAutomation();	
		
    			    trackObj.SetPlayingEventToCaretNoLock();
        		}

   		        loops.invalidate();
    		}
    		if (item.getTitle()=="Clear Track 10")
    		{
       	   		synchronized (globalSounds.lockstring)
        		{
		            globalSounds.track10.removeAllEvents();
    	   	        globalSounds.track10.ClearTrackEvents();
	            	globalSounds.track10.clearVolumeAutomation();
	            	globalSounds.track10.clearFilterCutoffAutomation();
	            	globalSounds.track10.clearFilterResonanceAutomation();
	            	globalSounds.track10.clearDelayTimeAutomation();
	            	globalSounds.track10.clearDelayFeedbackAutomation();	
		
    			    trackObj.SetPlayingEventToCaretNoLock();
        		}

   		        loops.invalidate();
    		}

    		
    		if (item.getTitle()=="Clear All")
    		{
    			
    			// Stops and rewinds before clearing, so no lock is taken here. Events and
    			// automation of tracks 1 to 10 are removed; samples, volumes and mutes stay,
    			// unlike New.
    			StopPlaying();
    			
    			ResetPlayback();
    			globalSounds.track1.removeAllEvents();
		        globalSounds.track2.removeAllEvents();
		        globalSounds.track3.removeAllEvents();
	            globalSounds.track4.removeAllEvents();
	            globalSounds.track5.removeAllEvents();
	            globalSounds.track6.removeAllEvents();
	            globalSounds.track7.removeAllEvents();
	            globalSounds.track8.removeAllEvents();
	            globalSounds.track9.removeAllEvents();
	            globalSounds.track10.removeAllEvents();
	            
		        globalSounds.track1.clearVolumeAutomation();
		        globalSounds.track2.clearVolumeAutomation();
		        globalSounds.track3.clearVolumeAutomation();
	            globalSounds.track4.clearVolumeAutomation();
	            globalSounds.track5.clearVolumeAutomation();
	            globalSounds.track6.clearVolumeAutomation();
	            globalSounds.track7.clearVolumeAutomation();
	            globalSounds.track8.clearVolumeAutomation();
	            globalSounds.track9.clearVolumeAutomation();
	            globalSounds.track10.clearVolumeAutomation();


		        globalSounds.track1.clearFilterCutoffAutomation();
		        globalSounds.track2.clearFilterCutoffAutomation();
		        globalSounds.track3.clearFilterCutoffAutomation();
	            globalSounds.track4.clearFilterCutoffAutomation();
	            globalSounds.track5.clearFilterCutoffAutomation();
	            globalSounds.track6.clearFilterCutoffAutomation();
	            globalSounds.track7.clearFilterCutoffAutomation();
	            globalSounds.track8.clearFilterCutoffAutomation();
	            globalSounds.track9.clearFilterCutoffAutomation();
	            globalSounds.track10.clearFilterCutoffAutomation();

		        globalSounds.track1.clearFilterResonanceAutomation();
		        globalSounds.track2.clearFilterResonanceAutomation();
		        globalSounds.track3.clearFilterResonanceAutomation();
	            globalSounds.track4.clearFilterResonanceAutomation();
	            globalSounds.track5.clearFilterResonanceAutomation();
	            globalSounds.track6.clearFilterResonanceAutomation();
	            globalSounds.track7.clearFilterResonanceAutomation();
	            globalSounds.track8.clearFilterResonanceAutomation();
	            globalSounds.track9.clearFilterResonanceAutomation();
	            globalSounds.track10.clearFilterResonanceAutomation();

		        globalSounds.track1.clearDelayTimeAutomation();
		        globalSounds.track2.clearDelayTimeAutomation();
		        globalSounds.track3.clearDelayTimeAutomation();
	            globalSounds.track4.clearDelayTimeAutomation();
	            globalSounds.track5.clearDelayTimeAutomation();
	            globalSounds.track6.clearDelayTimeAutomation();
	            globalSounds.track7.clearDelayTimeAutomation();
	            globalSounds.track8.clearDelayTimeAutomation();
	            globalSounds.track9.clearDelayTimeAutomation();
	            globalSounds.track10.clearDelayTimeAutomation();


		        globalSounds.track1.clearDelayFeedbackAutomation();
		        globalSounds.track2.clearDelayFeedbackAutomation();
		        globalSounds.track3.clearDelayFeedbackAutomation();
	            globalSounds.track4.clearDelayFeedbackAutomation();
	            globalSounds.track5.clearDelayFeedbackAutomation();
	            globalSounds.track6.clearDelayFeedbackAutomation();
	            globalSounds.track7.clearDelayFeedbackAutomation();
	            globalSounds.track8.clearDelayFeedbackAutomation();
	            globalSounds.track9.clearDelayFeedbackAutomation();
	            globalSounds.track10.clearDelayFeedbackAutomation();
	            
	             
 				trackObj.ClearAllEvents();
				
				// The loop region resets to 160..480 scaled by DPIVAL and the new end is passed to
				// trackObj.
				globalSounds.loopleftpos	= 	(int) (160 * globalSounds.DPIVAL);
				globalSounds.looprightpos = (int) (480 * globalSounds.DPIVAL);
				trackObj.SetLoopEndPos(globalSounds.looprightpos);

 				loops.invalidate();
    			
    		}
    	}

    	return true;
    }
    
    /**
     * Rewinds in two steps: if the caret is at or before the loop start it goes to 0; otherwise it
     * jumps to the loop start. Example: loop start 240, caret 500, scale 2 gives xoffset -480 and
     * caret 240; a second call with caret 240 goes to 0.
     */
    private void ResetPlayback()
    {
		if (globalSounds.caretleftpos <= globalSounds.loopleftpos)
		{
			globalSounds.xoffset=0;
			globalSounds.caretleftpos = 0;
			globalSounds.caretpos=0;
			globalSounds.currentsample=0;
		}else
		{
			
			// xoffset is the negated scaled loop start, which scrolls the loop start to the left
			// edge.
			globalSounds.xoffset = (int) (-globalSounds.loopleftpos * globalSounds.scale);
			globalSounds.caretleftpos = globalSounds.loopleftpos;
			globalSounds.caretpos=globalSounds.loopleftpos;
			globalSounds.currentsample = (int) (globalSounds.loopleftpos * globalSounds.samplesperviewdivision);
		}
		
    }
  
     
    
    /**
     * Starts playback on a new thread unless one is running. The thread creates a stereo 16-bit
     * stream, then repeatedly fills a buffer from trackObj.GetBuffer under the lock, advances
     * currentsample, writes to the track, wraps at the loop end and posts a caret update, until
     * CreatingSound turns false.
     */
    public void CreateSound()
    {

    	// Set before the guard, so a thread that is still alive keeps looping even when no new
    	// thread is started.
    	CreatingSound=true;
    	
    	// A thread still starting up, not yet past its AudioTrack setup, counts as playing.
    	if (globalSounds.IsPlaying == false && (mBackground == null || !mBackground.isAlive() || canStop)) {
    	// Cleared for the new thread; its finally block sets it again when the loop ends.
    	canStop=false;
    	mBackground = new Thread(new Runnable() {
            // Per-thread state: a count of written chunks and whether play() has been called.
            long currsamplecounter=0;
    		boolean soundstarted=false;

    		public void run() {    			
    			   
    			   if (globalSounds.usepriority==true)
    			   {
	  			      // Raises this thread to audio priority only when the options enabled it.
	  			      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		    		  Log.i("priority", "Setting high audio priority");
    			   }
    		       // getMinBufferSize returns bytes; the stream buffer is that size times the
    		       // multiplier from the options, for example 4096 × 4 = 16384 bytes. outdata
    		       // holds minsize shorts, twice the minimum in bytes.
    		       int minsize = AudioTrack.getMinBufferSize(globalSounds.samplerate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
    		       final int trackbuffersize = minsize*globalSounds.buffersize;

    		       short[] outdata = new short[minsize];

    		      try {
	    		       audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, globalSounds.samplerate,
	    		             AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT,
	    		             trackbuffersize, AudioTrack.MODE_STREAM);
	    		       
	    		       // If the track cannot be initialized the thread returns before the try with
	    		       // finally, leaving canStop false and IsPlaying unchanged; since the thread
	    		       // is then dead, a later CreateSound may try again.
	    		       if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
	    		    	   return;
	
	    		       globalSounds.IsPlaying = true;
    		      }catch (Exception e)
    		      {
    		    	  return;
    		      }
    		      
    		      try {
    		    	      		    		    	  
					// The playing event is placed at the caret once before the loop starts.
					trackObj.SetPlayingEventToCaret();
					Long tempmove=new Long(0);    
					
    		    while (CreatingSound==true) {
    		    	int samplesplayed;
    		    	synchronized(globalSounds.lockstring) 
					{

	    		    	// GetBuffer fills outdata and returns a count of shorts; halving gives
	    		    	// stereo frames, so 4096 shorts advance currentsample by 2048. Reading and
	    		    	// advancing happen under the lock so edits from the UI thread do not
	    		    	// interleave with them.
	    		    	samplesplayed = (trackObj.GetBuffer((int) globalSounds.currentsample, outdata)/2);
	    		    	globalSounds.samplesplayed = samplesplayed;
						globalSounds.currentsample += samplesplayed;
						
					}
    		    			
    		    	// The frame count is doubled back to shorts for the write.
    		    	audioTrack.write(outdata, 0, samplesplayed*2);
    		    		    	
                    	if (soundstarted==false)
                    	{
                    		currsamplecounter++;
                    		// play() is called after the first write, so the track starts with
                    		// data already queued.
                    		if (currsamplecounter >= 1)
                    		{
                    			audioTrack.play();
                    			soundstarted=true;
                    		}
                    	}

                    	// With looping on and the end reached, currentsample jumps back to the
                    	// loop start: loop start 240 with 100 samples per view division gives
                    	// 24000.
                    	if ((globalSounds.loopison==true) && (trackObj.IsEndLoopTriggered()==true))
                    	{
                            	globalSounds.currentsample = (long) (globalSounds.loopleftpos * globalSounds.samplesperviewdivision);
                            	trackObj.SetPlayingEventToCaretNoLock();
                    	}
    					// The caret redraw goes through the UI handler; the 20 ms sleep pauses
    					// between chunks, and an interrupt ends the loop through the catch.
    					ReLoop.UpdateCaret();
						Thread.sleep(20);
    		    }
    		      } catch (Exception e3)
    		      {
    		    	  	// The return here still runs the finally block, so canStop ends up true on
    		    	  	// any exit from the loop.
    		    	  	canStop=true;
    		    	  	return;
    		      }
				finally
				{
					canStop=true;
				}
    		} // public void run
    	}); 

    	   mBackground.start();
    	} // not already playing
    	
    }



    

}
