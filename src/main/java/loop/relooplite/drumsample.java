/*
 * Lets the user browse sample folders under external storage, preview a WAV file and return its
 * full path as the activity result. The reloop and electrum buttons set globalSounds.mainsubfolder
 * and subfolder. ShowSampleFiles lists whatever subfolder holds, and list taps either descend into
 * a directory or call PlaySample. Preview goes one of two ways: while the song plays, the file is
 * scheduled on track11 at bar-snapped positions; otherwise it is tempo-scaled and played through a
 * static AudioTrack. onPause and the OK button reset track mute states, and OK returns the path
 * under "selectedsamplefile".
 */
package loop.relooplite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class drumsample extends Activity 
{
	
	int ScreenHeight;
	int ScreenWidth;
	int selectedPosition;

	/**
	 * Holds the bare name of the last tapped entry with slashes removed; the OK handler prefixes
	 * it with the current folder before returning it.
	 */
	String selectedfilename;
	
	Button reloopbutton;
	Button electrumbutton;
	
	Button stopbutton;
	
	int sampleID;
	int streamID;
	
	/**
	 * Static-mode player used only by the not-playing preview path; StopPlaying and PlaySample
	 * stop and release it before a new one is made.
	 */
	@SuppressWarnings("deprecation")
	AudioTrack audioplayer;
	
	ListView filelist;
	TextView selectedname;
	
	/**
	 * Mute state of the selected track captured in onCreate before any preview, so onPause can put
	 * it back after previews have muted it.
	 */
	boolean oldtrackmutevalue;
	
	Button okbutton;
	
	Button browseupbutton;
	boolean SetbyCode = false;
	
	/**
	 * Ends both kinds of preview: track11 is muted for the song-time preview and the AudioTrack is
	 * stopped; exceptions such as a null player are swallowed.
	 */
	private View.OnClickListener stopclick = new View.OnClickListener() 
		{
	    @Override
		public void onClick(View v) 
	    	{
	    	
	    	try
	    		{
	    		globalSounds.track11.setTrackMute(true);
				StopPlaying();
	    		} 
	    	catch (Exception e)
	    		{
	    		//Do nothing
	    		}
	    	}
		};
		
		
	private View.OnClickListener reloopclick = new View.OnClickListener() 
    {
    @Override
	public void onClick(View v) 
    	{
    	// Both buttons go black before the chosen one turns red, so only one source shows as
    	// highlighted.
    	reloopbutton.setTextColor(Color.BLACK);
    	electrumbutton.setTextColor(Color.BLACK);
    	reloopbutton.setTextColor(Color.RED);
    	globalSounds.mainsubfolder = globalSounds.externalstorage + "/reloop";
    	globalSounds.subfolder = globalSounds.mainsubfolder + "/samples";
    	ShowSampleFiles();
		}
    };
    
    
	private View.OnClickListener electrumclick = new View.OnClickListener() 
	    {
	    @Override
		public void onClick(View v) 
	    	{
	    	
	    	// If the electrum exported folder is missing, the electrumad page opens instead and
	    	// the current folder is left unchanged.
	    	File Testfile = new File(globalSounds.externalstorage + "/electrum/exported");
	    			
	    	if (!Testfile.exists())
	    		{
	    		//Electrum EXPORTED folder does not exist on this device
	    		Intent i = new Intent(drumsample.this, electrumad.class);
				startActivity(i);
	    		}
	    	else
	    		{
	    		reloopbutton.setTextColor(Color.BLACK);
	    		electrumbutton.setTextColor(Color.BLACK);
	    		electrumbutton.setTextColor(Color.RED);
	    		globalSounds.mainsubfolder = globalSounds.externalstorage + "/electrum";
	    		globalSounds.subfolder = globalSounds.mainsubfolder + "/exported";
	    		ShowSampleFiles();
	    		}
			}
	    };
    
    
    AdapterView.OnItemClickListener listClick=new AdapterView.OnItemClickListener()
		{
	    @Override
		public void onItemClick(AdapterView a, View v, int position, long id)
	    	{
	    	
	    	// The local shadows the field; with an ArrayAdapter the row id equals its position, so
	    	// it indexes the list directly.
	    	long selectedPosition = id;
	    	// Any running preview stops before the tap is handled, whether it hits a file or a
	    	// folder.
	    	StopPlaying();
	    	selectedfilename= (String)(filelist.getItemAtPosition((int)selectedPosition));


	    	boolean IsFile = true;
	    	
			// ShowSampleFiles marks directories with a leading "/", so stripping slashes restores
			// the plain name, e.g. "/kicks" becomes "kicks".
			selectedfilename = selectedfilename.replace("/", "");

	    	File TestFile = new File(globalSounds.subfolder + "/" + selectedfilename);

	    	if (TestFile.isDirectory())
	    		{IsFile = false;}


	    	if (!IsFile)
	    		{
	    		// Descending appends to the shared path, which browseupClick later trims one
	    		// segment at a time.
	    		globalSounds.subfolder = globalSounds.subfolder + "/" + selectedfilename;
	    		ShowSampleFiles();
	    		}

	    	if (IsFile)
	    		{
			    // Only files reach the label and PlaySample, which joins this bare name with
			    // subfolder itself.
			    selectedname.setText(selectedfilename);
			    
			    PlaySample();
			    }
	    	
	        }
		};

	  
	MediaPlayer.OnCompletionListener onComplete = new MediaPlayer.OnCompletionListener() 
		{
		
		@Override
		public void onCompletion(MediaPlayer mp) 
			{
			mp.release();
			
			}
		};
		
		
	private View.OnClickListener btnOkClick = new View.OnClickListener() 
		{
	    
		@Override
		public void onClick(View v) 
			{
			
			Intent i = new Intent();
	    	
	    	// A null name and an empty name give the same prompt; a name resolving to a directory
	    	// gets its own warning.
	    	if ((selectedfilename != null))
	    		{
	    		if (selectedfilename.compareTo("") != 0)
		    		{
		    		// Rewrites the field to a full path, e.g. subfolder ".../reloop/samples" plus
		    		// "kick.wav" gives ".../reloop/samples/kick.wav".
		    		selectedfilename = globalSounds.subfolder + "/" + selectedfilename;
		    		File testfile = new File(selectedfilename);
		    		
		    		if (testfile.isFile())
		    			{
		    			i.putExtra("selectedsamplefile", selectedfilename);
		    	  		setResult(RESULT_OK, i);
		    	  		
		    	  		// The preview track is silenced and the selected track unmuted before the
		    	  		// result is handed back.
		    	  		globalSounds.track11.setTrackMute(true);
		    	  		globalSounds.selectedTrack.setTrackMute(false);
		    	  		
		    	  		finish();
		    			}
		    		else
		    			{
		    			Toast temptoast = Toast.makeText(drumsample.this, new String("You didn't select a sample file, only a directory!"), Toast.LENGTH_SHORT);
						temptoast.show();
		    			}
			    	  	
		    		}
	    		else
	    			{
	    			Toast temptoast = Toast.makeText(drumsample.this, new String("You must click on or touch a sample to select it first"), Toast.LENGTH_SHORT);
					temptoast.show();
	    			}
	    		}
	    	else
	    		{
	    		Toast temptoast = Toast.makeText(drumsample.this, new String("You must click on or touch a sample to select it first"), Toast.LENGTH_SHORT);
				temptoast.show();
	    		}
			}
		};
	
		
	private View.OnClickListener browseupClick = new View.OnClickListener() 
		{
		
		@Override
		public void onClick(View v) 
			{
			
			String Test = globalSounds.subfolder;
			String testend = Test;
			
			testend = testend.toLowerCase();
			
			// Climbing stops once the path ends with the storage root, both lowercased.
			if (!testend.endsWith(globalSounds.externalstorage.toLowerCase()))
				{
				// Drops the last path segment, e.g. ".../reloop/samples/kicks" becomes
				// ".../reloop/samples".
				int SlashPos = Test.lastIndexOf("/");
				
				String Test2 = Test.substring(0, SlashPos);
				globalSounds.subfolder = Test2;
				ShowSampleFiles();
				}
			
			}
		};
		
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drumsamplesetting);

        WindowManager.LayoutParams params = getWindow().getAttributes();

        // The window width is forced to fill the screen width.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        this.getWindow().setAttributes(params); 

        reloopbutton = (Button) findViewById(R.id.reloopselect);
        electrumbutton = (Button) findViewById(R.id.electrumselect);
        
        stopbutton = (Button) findViewById(R.id.previewstopbutton);
        
        filelist = (ListView) findViewById(R.id.samplelist);
        selectedname = (TextView) findViewById(R.id.samplefileselectedtext);
        
        // Volume keys then control the music stream, which the AudioTrack preview plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        
        
        okbutton = (Button) findViewById(R.id.sampleokbutton);
        okbutton.setOnClickListener(btnOkClick);
        
        browseupbutton = (Button) findViewById(R.id.browseupbutton);
        browseupbutton.setOnClickListener(browseupClick);
        
        stopbutton.setOnClickListener(stopclick);
        reloopbutton.setOnClickListener(reloopclick);
        electrumbutton.setOnClickListener(electrumclick);
        
        reloopbutton.setTextColor(Color.BLACK);
	    electrumbutton.setTextColor(Color.BLACK);
	    
	    // The highlight follows where mainsubfolder already points, so the last chosen source
	    // persists between openings; anything but the electrum folder highlights reloop.
	    if (globalSounds.mainsubfolder.compareTo(globalSounds.externalstorage + "/electrum") == 0)
	    	{
	    	electrumbutton.setTextColor(Color.RED);
	    	}
	    else
	    	{
	    	reloopbutton.setTextColor(Color.RED);
	    	}
	    
	    
	    oldtrackmutevalue = globalSounds.selectedTrack.getTrackMute();
	    
        // Lists the subfolder left in globalSounds by any earlier visit.
        ShowSampleFiles();
		
    	}
    
    
    private void ShowSampleFiles()
    	{
    	
    	SetbyCode = true;
    	
		Filter myfilter = new Filter();
		
		try
			{
			File dir = new File(globalSounds.subfolder);
	    	// File.list returns null when the path is not a readable directory; the list is then
	    	// left as it was.
	    	String[] children = dir.list(myfilter);
	    	
	    	if (children != null)
	    		{
	    		// Sorting happens before directories get their "/" prefix, so folders and files
	    		// interleave alphabetically with case ignored.
	    		Arrays.sort(children, String.CASE_INSENSITIVE_ORDER);
	    		
		    	for (int count=0;count<children.length;count++)
		    		{
		    		File test = new File(globalSounds.subfolder + "/" + children[count]);
		    		
		    		if (test.isDirectory())
		    			{
		    			children[count] = "/" + children[count];
		    			}
		    		
		    		}
		    	
		    	ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.file2_row, children);
		    	filelist.setAdapter(spinnerArrayAdapter);
		    	
		    	filelist.setFocusable(true);
		    	filelist.setFocusableInTouchMode(true);
		    	filelist.setItemsCanFocus(true);
		    	

				// The listener is set again on each refresh along with the new adapter.
				filelist.setOnItemClickListener(listClick);
	    		}
			}
		catch (Exception e) 
			{
			Toast temptoast = Toast.makeText(this, new String("Error loading sample folder filenames" + "\r\n" + e.getMessage()), Toast.LENGTH_SHORT);
			temptoast.show();
			}
		
    	}
    
    private void StopPlaying()
    	{
    	
    	try
    		{
    		// Calling stop on a null or already released player throws; that is swallowed so
    		// repeated calls are harmless.
    		audioplayer.stop();
			audioplayer.release();
    		}
    	catch (Exception e)
    		{
    		//Do nothing
    		}
    	}

    @Override
    public void onPause()
    	{
    	super.onPause();
    	
    	// Runs on every pause, including after finish, so both previews end and the selected track
    	// gets back its mute state from onCreate.
    	StopPlaying();
    	
    	globalSounds.track11.setTrackMute(true);
		globalSounds.selectedTrack.setTrackMute(oldtrackmutevalue);
    	}
    
    private void PlaySample()
    	{
    	try
    		{
	    	File tempfile = new File(globalSounds.subfolder + "/" + selectedfilename);
	    	
	    	FileInputStream tempfs = new FileInputStream(tempfile);

			
	    	
	    	// Only the first byte is checked; the stream is closed in both branches before any
	    	// loader opens the file.
	    	if (tempfs.read() != 82) //looking for R as first char of RIFF
		    	{
		    	selectedname.setText("Invalid file: Not a WAV file");
		    	tempfs.close();
		    	}
		  	else  
		  		{
		  		tempfs.close();
		  		if (globalSounds.IsPlaying == true)
		  			{
		  			// Both tracks are muted while track11 is reloaded; track11 is unmuted only
		  			// after its events are placed.
		  			globalSounds.selectedTrack.setTrackMute(true);
		  			globalSounds.track11.setTrackMute(true);
		  			
		  			if (globalSounds.track11.LoadSound(globalSounds.subfolder + "/" + selectedfilename) == true)
						{
		  				// Length of four beats in samples, e.g. bpm 120 gives 2 beats per second,
		  				// 2 seconds and, at a 44100 rate, 88200 samples.
		  				float beatspersec = globalSounds.bpm / 60.0f;
			  			
			    		float totalseconds = 4 / beatspersec;
			    		
			    		int totalsamplesrequired = (int)(totalseconds * globalSounds.samplerate);
			    		
			    		// Track11 event edits are made while holding globalSounds.lockstring.
			    		synchronized(globalSounds.lockstring)
			    			{
			    			
			    			globalSounds.track11.ClearTrackEvents();
			    			globalSounds.track11.removeAllEvents();
			    			
			    			
			    			
			    			
			    			int previewstartpos;
			    			
			    			// Rounds currentsample down to a multiple of the four-beat length,
			    			// e.g. 200000 with 88200 gives 176400.
			    			previewstartpos = (((int)(globalSounds.currentsample / totalsamplesrequired)) * totalsamplesrequired);
			    			
			    			// Converts to view-division units, then rounds down to a multiple of
			    			// barsnapamount, e.g. 176400 / 100 = 1764, snap 16 gives 1760.
			    			previewstartpos = (int)(previewstartpos / globalSounds.samplesperviewdivision);
			    			
			    			previewstartpos = globalSounds.barsnapamount * (int)((float)previewstartpos / globalSounds.barsnapamount);
			    			
			    			// Later events step from this bar-snapped root even when the loop
			    			// overrides the first position.
			    			int rootpreviewstartpos = previewstartpos;
			    			
			    			if (globalSounds.loopison == true)
			    				{previewstartpos = globalSounds.loopleftpos;}
			    			
			    			int counter = 0;
			    			float nextstartpos;
			    			
			    			// Adds 14 events: the first at previewstartpos, then root + 1 to 13
			    			// times barsnapamount, e.g. root 1760, snap 16 gives 1776 through
			    			// 1968.
			    			for (counter=1;counter<15;counter++)
			    				{
			    				globalSounds.track11.AddEvent(previewstartpos, -1, -1, -1, -1);
			    				
			    				nextstartpos = (rootpreviewstartpos + (counter * globalSounds.barsnapamount));
			    				
			    				// Divide-then-multiply snaps each step down to a barsnapamount
			    				// multiple.
			    				nextstartpos = (int)(nextstartpos / globalSounds.barsnapamount);
				    			nextstartpos = (int)(globalSounds.barsnapamount * nextstartpos);
				    			
				    			previewstartpos = (int)(nextstartpos);
			    				}
			    			
			    			globalSounds.track11.setTrackMute(false);
			    			
			    			// Called while the lock is still held, after all events are in place.
			    			trackObj.SetPlayingEventToCaretNoLock();
						
			    			}
						}
		  			else
						{
		  				
		  				
		  				String errmessage = globalSounds.track11.GetErrorMessage();
		  				
			  			Toast.makeText(this, "Error previewing sound sample: " + "\n" + errmessage, Toast.LENGTH_LONG).show();
						}
		  			}
		  		else if (globalSounds.IsPlaying == false)//not currently playing
		  			{
		  			float samplebpm = 0;
		  			float tempsamplebpm = 0;
		  			
		  			//Try to detect would-be BPM (Beats Per Minute) value of the currenty selected sample
		  			
		  			//Detect xxx_NNN_xxx
		  			Pattern pattern = Pattern.compile("_([0-9]{2,3})_");
		  			Matcher matcher = pattern.matcher(globalSounds.subfolder + "/" + selectedfilename);
		  			// Patterns are tried in order against the whole path, so digits in folder
		  			// names can match too; find(1) starts searching at index 1, skipping a match
		  			// at the very first character.
		  			if (matcher.find(1)) 
		  				{
		  				// E.g. ".../loop_128_a.wav" gives 128.
		  				samplebpm = new Integer(matcher.group(1));
		  				}
		  			else//Detect NNNbpm
		  				{
		  				pattern = Pattern.compile("([0-9]{2,3})(bpm|BPM)");
			  			matcher = pattern.matcher(globalSounds.subfolder + "/" + selectedfilename);
			  			if (matcher.find(1)) 
			  				{
			  				// E.g. ".../kick95bpm.wav" gives 95.
			  				samplebpm = new Integer(matcher.group(1));
			  				}
			  			else
			  				{
			  				//Detect NNNxxx or NNNx
			  				pattern = Pattern.compile("([0-9]{2,3})[0-9]*?[a-zA-Z]");
				  			matcher = pattern.matcher(globalSounds.subfolder + "/" + selectedfilename);
				  			if (matcher.find(1)) 
				  				{
				  				// Takes the first two or three digits before a letter, e.g.
				  				// "1400hz" gives 140.
				  				samplebpm = new Integer(matcher.group(1));
				  				}
				  			else
				  				{
				  				//Detect NNN_
				  				pattern = Pattern.compile("([0-9]{2,3})_");
					  			matcher = pattern.matcher(globalSounds.subfolder + "/" + selectedfilename);
					  			if (matcher.find(1)) 
					  				{
					  				samplebpm = new Integer(matcher.group(1));
					  				}
					  			else
					  				{
					  				//Detect _NNN.NNN_
					  				pattern = Pattern.compile("_([0-9]{2,3}\\.[0-9]*?)_");
						  			matcher = pattern.matcher(globalSounds.subfolder + "/" + selectedfilename);
						  			if (matcher.find(1)) 
						  				{
						  				samplebpm = new Float(matcher.group(1));
						  				}
					  				}
				  				}
			  				}
		  				}
		  			
		  			// Converts to a playback percentage: equal tempos give 100, otherwise song
		  			// over sample times 100, e.g. song 120 and sample 100 give 120; no match also
		  			// gives 100.
		  			if (samplebpm != 0)
		  				{
		  				if (samplebpm == globalSounds.bpm)
		  					{
		  					samplebpm = 100;
		  					tempsamplebpm = 100;
		  					}
		  				else
		  					{
		  					tempsamplebpm = (globalSounds.bpm / samplebpm) * 100;
		  					}
		  				}
		  			else
		  				{
		  				samplebpm = 100;
		  				tempsamplebpm = 100;
		  				}
		  			
		  			if (tempsamplebpm > 0)
		  				{samplebpm = tempsamplebpm;}
		  			
		  			
		  			
		  			
		  			// E.g. song 120 with a detected 50 gives 240, which is reset so the sample
		  			// plays unscaled.
		  			if ((samplebpm < 50) || (samplebpm > 200))//Sane values between 50 and 200
		  				{samplebpm = 100;}//Must be 100% if out of range
		  			
		  			
		  			// PreviewWAVE loads the file at the percentage and PreviewStaticFilter returns
		  			// the PCM buffer; failures are reported with track11's error message.
		  			if (trackObj.PreviewWAVE(globalSounds.subfolder + "/" + selectedfilename,samplebpm) != false)
		  				{
		  				short[] temp = trackObj.PreviewStaticFilter(samplebpm);
		  				
		  				if (temp != null)
		  					{
		  					// Any previous player is stopped and released before it is replaced.
		  					if (audioplayer != null)
		  						{
		  						try
		  							{
		  							audioplayer.stop();
		  							audioplayer.release();
		  							}
		  						catch (Exception e)
		  							{
		  							//Do nothing
		  							}
		  						}
		  					
		  					// Buffer size in bytes is temp.length * 2 * 2, e.g. 1000 shorts give
		  					// 4000.
		  					audioplayer = new AudioTrack(AudioManager.STREAM_MUSIC, globalSounds.samplerate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, temp.length * 2 * 2, AudioTrack.MODE_STATIC);
		  					
		  					if (audioplayer != null)
		  						{
		  						if (audioplayer.getState() != AudioTrack.STATE_UNINITIALIZED)
		  							{
		  							// In static mode the data must be written before play; a track
		  							// still reporting no static data is not played.
		  							audioplayer.write(temp, 0, temp.length);
		  							
		  							if (audioplayer.getState() != AudioTrack.STATE_NO_STATIC_DATA)
		  								{audioplayer.play();}
				  					else
				  						{Toast.makeText(this, new String("Could not load data to preview audiotrack"), Toast.LENGTH_SHORT).show();}
		  							}
		  						else
		  							{Toast.makeText(this, new String("Could not create audiotrack to play preview"), Toast.LENGTH_SHORT).show();}
		  						}
		  					else
		  						{Toast.makeText(this, new String("Could not create audiotrack to play preview"), Toast.LENGTH_SHORT).show();}
		  					}
		  				else
		  					{
		  					Toast.makeText(this, new String("Error on preview filter: " + "\n" + globalSounds.track11.GetErrorMessage()), Toast.LENGTH_SHORT).show();
		  					}
		  				}
		  			else
		  				{
		  				Toast.makeText(this, new String("Error on preview load: " + "\n" + globalSounds.track11.GetErrorMessage()), Toast.LENGTH_SHORT).show();
		  				}
		  			}
		  		
		  		}
    		}
    	catch (Exception e)
    		{
    		Toast.makeText(this, new String("Error playing sample " + e.getMessage()), Toast.LENGTH_SHORT).show();
    		}
    	catch (OutOfMemoryError e)
    		{
    		// OutOfMemoryError is not an Exception, so large samples need this separate catch to
    		// avoid crashing.
    		Toast.makeText(this, new String("Error playing sample - Sorry, not enough memory to preview this sample! "), Toast.LENGTH_SHORT).show();
    		}
    	}
}
