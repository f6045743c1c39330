/*
 * Manages one track of a loop sequencer on top of a native sound engine from the soundplayer
 * library: the track's sample file, the events placed on it, and the state needed to draw them.
 * Most instance methods forward to a native call keyed by trackpos, the zero-based track index set
 * in Init. Calls that address a single event pass the event's list index plus one. Events are held
 * twice, in trackEvents and natively, and most edit paths change both and then call Resort, which
 * keeps trackEvents sorted by drawx and trims or drops overlaps. LoadSound reads a tempo from the
 * file name, loads and time-stretches the sample, sets defaultwidth and builds the waveform bitmap
 * that Draw copies into each event. Undo, copy and paste, and save and load move event fields
 * through shared globalSounds state and a colon-separated text format.
 */
package loop.relooplite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Base64;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class trackObj {

	/**
	 * Holds two ints per pixel column of the waveform, filled natively in BuildDrawArray. Each
	 * pair is used as the two y ends of one vertical line.
	 */
	public int[] drawarray;
	static
	{
		// Runs once when the class is first initialised, so the native methods declared below are
		// bound before any of them can be called; if the library cannot be found, class loading
		// fails with UnsatisfiedLinkError.
		System.loadLibrary("soundplayer");
	}
	/**
	 * The effect setters and getters from here on keep no Java copy of their values, so what a
	 * getter returns is whatever the native engine holds for trackpos.
	 */
	public void setTrackDelayOnOff(boolean on)
	{
		SetSoundDelayOnOff(trackpos, on);
	}
	
	public boolean getTrackDelayOnOff()
	{
		return(GetSoundDelayOnOff(trackpos));
	}
	
	public void setTrackDelay(int msin, float feedback)
	{
		SetSoundDelay(trackpos, msin, feedback);
	}
	
	public float getTrackDelayFeedback()
	{
		float retval;
		retval = GetSoundDelayFeedback(trackpos);
		return(retval);
	}
	
	public int getTrackDelayLength()
	{
		int  retval;
		retval = GetSoundDelayLength(trackpos);
		return(retval);
	}
	
	/**
	 * Volume, filter cutoff, filter resonance, delay time and delay feedback each get the same set
	 * of calls: a trigger flag, the current automated value, a clear, an is-automated query and
	 * export and import of the recorded data.
	 */
	public void setVolumeTrigger(boolean onornot)
	{
		SetVolumeTrigger(trackpos, onornot);
	}
	
	public float getAutomationVolume()
	{
		return(GetAutomationVolume(trackpos));
	}
	
	public void clearVolumeAutomation()
	{
		ClearVolumeAutomation(trackpos);
	}
	
	public boolean getIsVolumeAutomated()
	{
		return(GetIsVolumeAutomated(trackpos));
	}
	
	public String getVolumeAutomationData()
	{
		byte[] data;
		String tempstring;
		data = GetVolumeAutomationData(trackpos);
		// The native byte blob is turned into text so it can be stored with the song; with
		// NO_PADDING and NO_WRAP, 3 bytes give 4 characters and 1 byte gives 2 characters with no
		// trailing '=' and no line breaks.
		tempstring = Base64.encodeToString(data, Base64.NO_PADDING | Base64.NO_WRAP);
		return(tempstring);
	}
	
	public void setVolumeAutomationData(String datain)
	{
		byte[] tempdata;
		// The text must have been produced with the same flags; Android's Base64.decode throws
		// IllegalArgumentException on malformed input, and in that case nothing reaches the native
		// side.
		tempdata = Base64.decode(datain, Base64.NO_PADDING | Base64.NO_WRAP);
		SetVolumeAutomationData(trackpos, tempdata);
	}
	
	public void setFilterCutoffTrigger(boolean onornot)
	{
		SetFilterCutoffTrigger(trackpos, onornot);
	}
	
	public float getAutomationFilterCutoff()
	{
		return(GetAutomationFilterCutoff(trackpos));
	}
	
	public void clearFilterCutoffAutomation()
	{
		ClearFilterCutoffAutomation(trackpos);
	}
	
	public boolean getIsFilterCutoffAutomated()
	{
		return(GetIsFilterCutoffAutomated(trackpos));
	}
	
	public String getFilterCutoffAutomationData()
	{
		byte[] data;
		String tempstring;
		data = GetFilterCutoffAutomationData(trackpos);
		tempstring = Base64.encodeToString(data, Base64.NO_PADDING | Base64.NO_WRAP);
		return(tempstring);
	}
	
	public void setFilterCutoffAutomationData(String datain)
	{
		byte[] tempdata;
		tempdata = Base64.decode(datain, Base64.NO_PADDING | Base64.NO_WRAP);
		SetFilterCutoffAutomationData(trackpos, tempdata);
	}
	
	public void setFilterResonanceTrigger(boolean onornot)
	{
		SetFilterResonanceTrigger(trackpos, onornot);
	}
	
	public float getAutomationFilterResonance()
	{
		return(GetAutomationFilterResonance(trackpos));
	}
	
	public void clearFilterResonanceAutomation()
	{
		ClearFilterResonanceAutomation(trackpos);
	}
	
	public boolean getIsFilterResonanceAutomated()
	{
		return(GetIsFilterResonanceAutomated(trackpos));
	}
	
	public String getFilterResonanceAutomationData()
	{
		byte[] data;
		String tempstring;
		data = GetFilterResonanceAutomationData(trackpos);
		tempstring = Base64.encodeToString(data, Base64.NO_PADDING | Base64.NO_WRAP);
		return(tempstring);
	}
	
	public void setFilterResonanceAutomationData(String datain)
	{
		byte[] tempdata;
		tempdata = Base64.decode(datain, Base64.NO_PADDING | Base64.NO_WRAP);
		SetFilterResonanceAutomationData(trackpos, tempdata);
	}
	
	public void setDelayTimeTrigger(boolean onornot)
	{
		SetDelayTimeTrigger(trackpos, onornot);
	}
	
	public float getAutomationDelayTime()
	{
		return(GetAutomationDelayTime(trackpos));
	}
	
	public void clearDelayTimeAutomation()
	{
		ClearDelayTimeAutomation(trackpos);
	}
	
	public boolean getIsDelayTimeAutomated()
	{
		return(GetIsDelayTimeAutomated(trackpos));
	}
	
	public String getDelayTimeAutomationData()
	{
		byte[] data;
		String tempstring;
		data = GetDelayTimeAutomationData(trackpos);
		tempstring = Base64.encodeToString(data, Base64.NO_PADDING | Base64.NO_WRAP);
		return(tempstring);
	}
	
	public void setDelayTimeAutomationData(String datain)
	{
		byte[] tempdata;
		tempdata = Base64.decode(datain, Base64.NO_PADDING | Base64.NO_WRAP);
		SetDelayTimeAutomationData(trackpos, tempdata);
	}
	
	public void setDelayFeedbackTrigger(boolean onornot)
	{
		SetDelayFeedbackTrigger(trackpos, onornot);
	}
	
	public float getAutomationDelayFeedback()
	{
		return(GetAutomationDelayFeedback(trackpos));
	}
	
	public void clearDelayFeedbackAutomation()
	{
		ClearDelayFeedbackAutomation(trackpos);
	}
	
	public boolean getIsDelayFeedbackAutomated()
	{
		return(GetIsDelayFeedbackAutomated(trackpos));
	}
	
	public String getDelayFeedbackAutomationData()
	{
		byte[] data;
		String tempstring;
		data = GetDelayFeedbackAutomationData(trackpos);
		tempstring = Base64.encodeToString(data, Base64.NO_PADDING | Base64.NO_WRAP);
		return(tempstring);
	}
	
	public void setDelayFeedbackAutomationData(String datain)
	{
		byte[] tempdata;
		tempdata = Base64.decode(datain, Base64.NO_PADDING | Base64.NO_WRAP);
		SetDelayFeedbackAutomationData(trackpos, tempdata);
	}
	
	public void setTrackFilterOnOff(boolean on)
	{
		SetSoundFilterOnOff(trackpos, on);
	}
	
	public boolean getTrackFilterOnOff()
	{
		return(GetSoundFilterOnOff(trackpos));
			
	}
	
	public void setTrackFilter(float cutoff, float resonance)
	{
		SetSoundFilter(trackpos, cutoff, resonance);
	}
	
	public float getTrackFilterCutoff()
	{
		return(GetSoundFilterCutoff(trackpos));
	}
	
	public float getTrackFilterResonance()
	{
		return(GetSoundFilterResonance(trackpos));
	}
	
	public void setTrackDistortionOnOff(boolean on)
	{
		SetSoundDistortionOnOff(trackpos, on);
	}
	
	public boolean getTrackDistortionOnOff()
	{
		return(GetSoundDistortionOnOff(trackpos));
	}
	
	public void setTrackDistortion(float threshold, float gain)
	{
		SetSoundDistortion(trackpos, threshold, gain);
	}
	
	public float getTrackDistortionThreshold()
	{
		return(GetSoundDistortionThreshold(trackpos));
	}
	
	public float getTrackDistortionGain()
	{
		return(GetSoundDistortionGain(trackpos));
	}
	
	/**
	 * Mute is stored only natively; ReLoad and Draw read it back through getMute rather than
	 * keeping a field.
	 */
	public void setTrackMute(boolean mute)
	{
		setMute(trackpos, mute);
	}
	
	public boolean getTrackMute()
	{
		return(getMute(trackpos));
	}
	
	/**
	 * Automation recording is a single global switch, not a per-track one, which is why these two
	 * methods are static.
	 */
	public static void doRecordAutomation(boolean ison)
	{
		setAutomationRecord(ison);
	}
	
	public static boolean getAutomationIsRecording()
	{
		boolean retval;
		retval = getAutomationRecord();
		return(retval);
	}
	
	/**
	 * BuildDrawArray sizes outarray at two ints per column for displaywidth columns, with height
	 * as the pixel height the values are scaled to.
	 */
	public static void GetDrawArray(int trackid, int[] outarray, int displaywidth, int height)
	{
		GetWavDrawArray(trackid, outarray, displaywidth, height);
	}
	
	public static void SetLoopActive(boolean onoroff)
	{
		// The native loop flag is set first, the Java mirror in globalSounds.loopison is updated,
		// and then the current right loop marker is pushed as the loop end, so the engine's end
		// position matches the marker whenever looping is switched.
		NativeSetLoopActive(onoroff);
		globalSounds.loopison = onoroff;
		NativeSetLoopEndPos(globalSounds.looprightpos);	
	}
	
	public static boolean IsEndLoopTriggered()
	{
		boolean retval;
		retval = NativeIsEndLoopTriggered();
		return(retval);
	}
	
	public static void SetLoopEndPos(int posin)
	{
		NativeSetLoopEndPos(posin);
	}
	
	public static boolean PreviewWAVE(String filenamein, float bpmratioin)
	{
		boolean retval;
		retval = previewWAVE(filenamein, bpmratioin);
		return(retval);
	}
	
	public static int GetPreviewLength()
	{
		int retval = 0;
		retval = GetPreviewSoundLength();
		return(retval);
	}

	public static short[] PreviewStaticFilter(float bpmratioin)
	{
		short[] retval;
		retval = StaticFilter(bpmratioin);
		return(retval);
	}	
	
	/**
	 * Pitch set here applies to the whole track, unlike the per-event pitch calls that take an
	 * event number.
	 */
	public void SetPitch(float pitchval)
	{
		SetSoundPitch(trackpos, pitchval);
	}	
	
	/**
	 * Only loop tracks follow the song tempo; the stretch is a percentage of the file's own tempo.
	 * With globalSounds.bpm 120 and originalbpm 100, samplebpm becomes 120, and a 96000-sample
	 * file at 400 samples per view division gives 96000 * 100 / 120 / 400 = 200 for defaultwidth.
	 */
	public void SetBPM()
	{
		if (isloop)
		{
			float	tempsamplebpm;
			tempsamplebpm = (globalSounds.bpm / originalbpm) * 100;
			samplebpm = tempsamplebpm;
			SetSoundTimestretch(trackpos, samplebpm);
			float templenf, defaultwidthf;
			templenf = GetSoundLength(trackpos) * (100.0f / samplebpm);
			defaultwidthf = templenf / globalSounds.samplesperviewdivision;
			defaultwidth = (int)defaultwidthf;		
		}
	}	
	
	public void SetVolume(float volumein)
	{
		// The value is cached in samplevolume so that LoadSound can apply it again after loading a
		// new file.
		samplevolume = volumein;
		SetSoundVolume(trackpos, samplevolume);
	}
	
	public float GetVolume()
	{
		float retval = samplevolume;
		return(retval);
	}
	
	public static String GetErrorMessage()
	{
		String retval;
		retval = GetNativeErrorMessage();
		return(retval);
	}
	
	/**
	 * selectedeventid indexes trackEvents from zero, while the native event number is one-based,
	 * hence the plus one here and in the other event calls.
	 */
	public void SetSelectedEventVolume(int volumein)
	{
		soundEvent tempevent;
		tempevent = trackEvents.get(selectedeventid);
		tempevent.volume = volumein;
		SetEventVolumeByID(trackpos, selectedeventid + 1, volumein);
	}
	
	public int GetSelectedEventVolume()
	{
		return(GetEventVolumeByID(trackpos, selectedeventid + 1));
	}
	
	public void SetSelectedEventPitch(int pitchval)
	{
		soundEvent tempevent;
		tempevent = trackEvents.get(selectedeventid);
		tempevent.pitchval = pitchval;
		SetEventPitchByID(trackpos, selectedeventid + 1, pitchval);
	}
	
	/**
	 * Clears only the native event list; trackEvents has to be cleared separately, as GetStack
	 * does.
	 */
	public void ClearTrackEvents()
	{
		ClearTrackEventList(trackpos);
	}
	
	/**
	 * Splits the event under the caret in two. A new event starts at the caret, reaches the old
	 * event's right edge and plays from the matching sample offset; AddEvent then calls Resort,
	 * which trims the old event's width so that it ends at the caret.
	 */
	public void Slice()
	{
		soundEvent tempevent;
		// The caret is already in track units, and the hit test also sets selectedeventid to the
		// event that was found.
		boolean cursorinsideevent = isSliceInEvent(globalSounds.caretleftpos, 0);
		if (cursorinsideevent)
		{
			tempevent = trackEvents.get(selectedeventid);
			// Example: an event at drawx 100 with drawwidth 200 and the caret at 150 gives a new
			// width of 300 - 150 = 150.
			int sliceeventwidth = (tempevent.drawx + tempevent.drawwidth) - globalSounds.caretleftpos;			
			long cursorsamplepos;
			
			int tempmult;
			long newbase;
			// Loop tracks work out samples per view unit from the file's own tempo, since their
			// view width comes from a stretched sample.
			if (isloop)
			{
				long	samplesperviewdivision;
				float samplesperviewdivisionf, onebeatviewdivision, pixelspersec, beatspersec;
				onebeatviewdivision = (globalSounds.xspacing * 2) / 4F;
				beatspersec = originalbpm / 60F;
				pixelspersec = onebeatviewdivision * beatspersec;
				// Example: xspacing 40 gives 20 units per beat; at originalbpm 120 that is 2 beats
				// per second, or 40 units per second. 44100 / 40 = 1102.5, and the long cast drops
				// the fraction to give 1102 before the round.
				samplesperviewdivisionf = (long)((float)globalSounds.samplerate / pixelspersec);
				samplesperviewdivision = Math.round(samplesperviewdivisionf);
				// The offset inside the event is converted to samples and added to where the event
				// already starts in the sample.
				cursorsamplepos = (globalSounds.caretleftpos * samplesperviewdivision) - (tempevent.drawx * samplesperviewdivision);
				cursorsamplepos += tempevent.sampleStartFrame; 	
				// Wrap the position back into a single loop length
				if (cursorsamplepos > defaultwidth * samplesperviewdivision)		
				{
					// With defaultwidth 100 and 1102 samples per unit, one loop length is 110200
					// samples. A position of 250000 gives tempmult 2 and newbase 220400, so the
					// slice starts at 29600. A position exactly equal to one loop length is not
					// wrapped.
					long realwidth = defaultwidth * samplesperviewdivision;
					tempmult = (int)(cursorsamplepos / realwidth);
					newbase = realwidth * tempmult;
					long newpos;
					newpos = cursorsamplepos - newbase;
					cursorsamplepos = newpos;
				}
			} else
			{
				// Non-loop tracks use the global samples-per-division value directly. Example:
				// caret 150, drawx 100 and 400 samples per division add 20000 samples to the
				// event's start frame.
				cursorsamplepos = (long)((globalSounds.caretleftpos * globalSounds.samplesperviewdivision) - (tempevent.drawx * globalSounds.samplesperviewdivision));
				cursorsamplepos += tempevent.sampleStartFrame; 						
			}
			soundEvent newEvent = new soundEvent();
			newEvent.sampleStartFrame = (int)cursorsamplepos;
			newEvent.drawx = globalSounds.caretleftpos;
			newEvent.drawwidth = sliceeventwidth;
			newEvent.pitchval = tempevent.pitchval;
			// The new event goes through AddEvent, which also registers it natively and re-sorts
			// the list.
			AddEvent(newEvent.drawx, newEvent.drawwidth, newEvent.sampleStartFrame, newEvent.pitchval, tempevent.volume);
		}
	}
	
	/**
	 * Moves the selected event one step up the globalSounds.pitchvalues table; 200.0 is treated as
	 * the top and leaves the event unchanged.
	 */
	public void SetSelectedEventPitchUp()
	{
		soundEvent tempevent;
		tempevent = trackEvents.get(selectedeventid);
		float currentpitch;
		currentpitch = tempevent.pitchval;
		if (currentpitch == 200.0f)
		{
			return;
		}
		int pitchpos;
		int pitchspot = -1;
		for (pitchpos = 0; pitchpos < globalSounds.pitchvalues.length; pitchpos++)
		{
			// The 0.001 tolerance lets a float read back from storage still match its table entry.
			if (Math.abs(currentpitch - globalSounds.pitchvalues[pitchpos]) < 0.001f)
			{
				pitchspot = pitchpos;
				break;
			}			
		}
		if (pitchspot != -1)
		{
			currentpitch = globalSounds.pitchvalues[pitchpos + 1];
			SetEventPitchByID(trackpos, selectedeventid + 1, currentpitch);
			tempevent.pitchval = currentpitch;
		}
		// The label shows steps from 12: a display value of 12 prints "0", 13 prints "+1" and 11
		// prints "-1".
		tempevent.pitchdisplayval++;
		if (tempevent.pitchdisplayval <= 12)
		{
			tempevent.pitchvalstr = new Integer(tempevent.pitchdisplayval - 12).toString();
		} else
		{
			tempevent.pitchvalstr = "+" + new Integer(tempevent.pitchdisplayval - 12).toString();
		}
	}	
	
	/**
	 * Same as the up step, but moves one entry down the table and treats 50.0 as the bottom.
	 */
	public void SetSelectedEventPitchDown()
	{
		soundEvent tempevent;
		tempevent = trackEvents.get(selectedeventid);
		float currentpitch;
		currentpitch = tempevent.pitchval;
		if (currentpitch == 50.0f)
		{
			return;
		}
		int pitchpos;
		int pitchspot = -1;
		for (pitchpos = 0; pitchpos < globalSounds.pitchvalues.length; pitchpos++)
		{
			if (Math.abs(currentpitch - globalSounds.pitchvalues[pitchpos]) < 0.001f)
			{
				pitchspot = pitchpos;
				break;
			}		
		}
		if (pitchspot != -1)		
		{
			currentpitch = globalSounds.pitchvalues[pitchpos - 1];
			SetEventPitchByID(trackpos, selectedeventid + 1, currentpitch);
			tempevent.pitchval = currentpitch;
		}
		tempevent.pitchdisplayval--;
		if (tempevent.pitchdisplayval <= 12)
		{
			tempevent.pitchvalstr = new Integer(tempevent.pitchdisplayval - 12).toString();
		} else
		{
			tempevent.pitchvalstr = "+" + new Integer(tempevent.pitchdisplayval - 12).toString();
		}
	}
	
	/**
	 * Unlike the up and down steps, the value is stored as given, with no table lookup and no
	 * label update.
	 */
	public void SetEventPitch(int eventid, float pitchval)
	{
		soundEvent tempevent;
		tempevent = trackEvents.get(eventid);
		tempevent.pitchval = pitchval;
		SetEventPitchByID(trackpos, eventid + 1, pitchval);
	}
	
	public float GetEventPitch(int eventid)
	{
		return(GetEventPitchByID(trackpos, eventid + 1));
	}
	
	/**
	 * These three static clears act on every track at once in native state; the Java event lists
	 * are left unchanged.
	 */
	public static void ClearAllEvents()
	{
		ClearEventList();
	}
	
	public static void ClearSoundOnTracks()
	{
		ClearTrackSounds();
	}
	
	public static void ClearSoundData()
	{
		ClearAllSounds();
	}
	
	public void SortNativeEvents()
	{
		NativeSortEvents(trackpos);
	}
	
	/**
	 * The platform minimum for 16-bit stereo at the song sample rate is multiplied by
	 * globalSounds.buffersize; for example, a minimum of 4096 bytes and a multiplier of 3 pass
	 * 12288 on. lockstring is the same object SetPlayingEventToCaret synchronizes on.
	 */
	public static boolean InitSoundBuffers()
	{
		boolean retval;
		int tempminbuffersize;
		tempminbuffersize = AudioTrack.getMinBufferSize(globalSounds.samplerate, 
				AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		tempminbuffersize = tempminbuffersize * globalSounds.buffersize;
		retval = InitSoundBufferSettings(tempminbuffersize, globalSounds.lockstring);	
		return(retval);
	}
	
	public static void InitSampleSettings()
	{
		// Gives the native side the samples-per-division scale that view units are converted with.
		InitSettings(globalSounds.samplesperviewdivision);
	}
	
	/**
	 * Fills bufferout natively for the given global sample position and returns the native result
	 * unchanged.
	 */
	public static int GetBuffer(int globalSamples, short[] bufferout)
	{
		int retval;
		retval = SoundGetBuffer(globalSamples, bufferout);
		return(retval);
	}

	/**
	 * The waveform bitmap is one pixel per view unit across the whole sample.
	 * createdbitmapsamplesperviewdiv records how many samples each column covers, so Draw can map
	 * an event's start frame to a bitmap column.
	 */
	Bitmap membitmap;
	float createdbitmapratio;
	float createdbitmapsamplesperviewdiv;
	Canvas memcanvas;
	/**
	 * Renders the whole sample once into membitmap, defaultwidth columns wide and yspacing tall,
	 * so Draw only has to copy regions of it.
	 */
	private void BuildDrawArray()
	{
		bitmaperror = false;
		try
		{
		int bitmapxsize;			
		bitmapxsize = defaultwidth;
		// Example: 80000 samples over 200 columns gives 400 samples per column, so an event
		// starting at frame 20000 is drawn from column 50.
		createdbitmapsamplesperviewdiv = (float)GetSoundLength(trackpos)  / (float)bitmapxsize;

		drawarray = new int[bitmapxsize * 2];
		
		trackObj.GetDrawArray(trackpos, drawarray, bitmapxsize, globalSounds.yspacing);
		
		// The previous bitmap's pixel memory is released before a new one is made, since this runs
		// again on every successful LoadSound.
		if (membitmap != null)
		{
			membitmap.recycle();
		}
		membitmap = Bitmap.createBitmap(bitmapxsize, globalSounds.yspacing, Bitmap.Config.ARGB_8888);
		memcanvas = new Canvas(membitmap);

		int drawarraypos;
		drawarraypos = 0;
		
		int drawarraylen = drawarray.length;
		bitmaprect.left = 0;
		bitmaprect.right = bitmapxsize;
		bitmaprect.top = 0;
		bitmaprect.bottom = globalSounds.yspacing;
		
		int point1, point2;
		
		int drawxpos;

		int stopval;
		
		stopval = bitmaprect.right;
		drawxpos = 0;

		// Draw one vertical min/max line per pixel column
		boxpaint.setStrokeWidth(1f);
		// Each column draws a line between the two values of its pair; the drawarraypos check
		// stops the loop if the array runs out before the bitmap width does.
		for (drawxpos = 0; drawxpos < stopval; drawxpos++)
		{  
			point1 = drawarray[drawarraypos];
			point2 = drawarray[drawarraypos + 1];
			memcanvas.drawLine(drawxpos, point1, drawxpos, point2, boxpaint);							
			drawarraypos += 2;
			if (drawarraypos >= drawarraylen)
			{
				break;
			}
		}
		// The shared outline paint is set back to the width of 2 that Init gave it, because Draw
		// uses it for event borders.
		boxpaint.setStrokeWidth(2f);
		} catch (Exception e)
		{
			bitmaperror = true;
		} catch (Throwable t)
		{
			bitmaperror = true;
		}
	}
	
	/**
	 * Loads the current file again; the mute flag is read before and written back after, so the
	 * track keeps its mute state across the reload. With no file name set, nothing happens and
	 * true is returned.
	 */
	public boolean ReLoad()
	{
		boolean ismuted;
		boolean retval = true;
		
		if (samplefilename != null && samplefilename.length() > 0)
		{
			ismuted = this.getMute(trackpos);
			retval = LoadSound(samplefilename);
			setMute(trackpos, ismuted);
		}
		return(retval);
	}
	/**
	 * Orders events by ascending drawx; Resort, GetStack and CopySelectedEvents sort with it, and
	 * the start and end lookups below depend on that order.
	 */
	public class byxpos implements Comparator   
	{  
	// Order by position.  
		@Override
		public int compare(Object boy, Object girl)  
		{  
			int sdif=((soundEvent)boy).drawx-((soundEvent)girl).drawx;  
			return sdif;  
		}  
	}
	
	/**
	 * Width in view units of the whole sample at its current stretch, set by LoadSound and SetBPM;
	 * AddEvent uses it when no width is given.
	 */
	public int defaultwidth = 0;

	
	public String samplefilename;
	
	public boolean showghost = false;
	public boolean isloop = false;
	
	long originalsamplesperviewdiv;
	
	/**
	 * Screen x and width of the drag preview drawn by DrawGhost; move and copy turn ghostpos back
	 * into track units.
	 */
	public int ghostpos = 0;
	public int ghostwidth = 0;
	
	/**
	 * Tempo read from the file name by LoadSound; SetBPM and Slice work from it.
	 */
	float originalbpm;
	public String sampleshortfilename = "";
	
	long samplepostostartplayingevent = 0;
	long samplepostoendplayingevent = 0;
	long tempsamplepostostartplayingevent = 0;
	long tempsamplepostoendplayingevent = 0;
	boolean sampleplaying = false;
	int eventposinlist = 0;
	
	int sampleoffset = 0;
	boolean isinsideevent = false;
	
	/**
	 * Track volume cached for LoadSound to apply again; it starts at 0.5.
	 */
	public float samplevolume = 0.5f;
	/**
	 * After LoadSound or SetBPM this holds the stretch as a percentage (100 means unchanged), not
	 * a tempo.
	 */
	float samplebpm;

	Object[] arr;
	soundEvent tempevent;
	/**
	 * Rects and paints kept as fields so that Draw and DrawGhost reuse them on every frame instead
	 * of allocating new ones.
	 */
	RectF temprect = new RectF();
	Rect temprect2 = new Rect();
	Rect temprect3 = new Rect();
	Rect pitchrect = new Rect();
	RectF textbackrect = new RectF();
	RectF temprect4 = new RectF();
	Paint trackpaint;
	Paint volumepaint;
	Paint redpaint;
	Paint blackpaint;
	Paint whitepaint;
	Paint whitepaint2;
	Paint boxpaint;
	Paint selectedtrackpaint;
	Paint trackgraypaint;
	Paint ghostpaint;
	Paint resizepaint;
	Paint blacktextpaint;
	Drawable trackpatch;
	Drawable trackgraypatch;
	Object[] temparray;
	int trackcolor;
	int tracksize;
	/**
	 * Zero-based track index used for every native call and for the track's row in drawing.
	 */
	int trackpos;
	/**
	 * Index into trackEvents set by isPointInEvent and isSliceInEvent and read by every
	 * selected-event method.
	 */
	int selectedeventid;
	soundEvent playingevent;
	boolean   bitmaperror = false;
	int counter = 0;
	Rect bitmaprect = new Rect();
	Rect drawbitmaprect = new Rect();
	Rect outputrect = new Rect();
	public boolean isSelected = false;
	/**
	 * Kept sorted by drawx through Resort; the start and end lookups, DoInsert and Draw's
	 * selected-event loops rely on list order matching native event numbers.
	 */
	public ArrayList<soundEvent> trackEvents = new ArrayList<soundEvent>();
	/**
	 * Native bindings for the soundplayer library; track-scoped calls take trackpos and
	 * event-scoped calls take a one-based event number.
	 */
	private native void NativeSortEvents(int id);	
	private static native void InitSettings(float samplesperviewdivision);
	private static native void SetSoundVolume(int trackid, float volume);
	private static native void SetSoundPitch(int trackid, float pitchval);
	private static native void SetSoundTimestretch(int trackid, float ratio);
	private static native void setMute(int trackid, boolean mute);
	private static native boolean getMute(int trackid);
	private static native boolean InitSoundBufferSettings(int buffersize, String lockstring);
	private static native void ClearAllSounds();
	private static native int SoundGetBuffer(int globalsamples, short[] bufferout);
	private static native void GetWavDrawArray(int trackid, int[] outarray, int displaywidth, int height);
	private static native void ClearTrackSounds();
	private native int GetSoundLength(int trackid);
	private static native String GetNativeErrorMessage();
	private native int NativeSetSoundLength(int trackid, int length);
	private native boolean NativePitchChange(int trackid, int direction);
	private native boolean LoadWAVE(int trackid, String filename, float bpmratio, boolean loop);
	private native int NativeAddEvent(int trackid, int drawx, int drawwidth, int samplestart, float pitchval, int volume);
	private native void NativeRemoveEvent(int trackid, int eventid);
	private static native void NativeSetLoopActive(boolean onoroff);
	private static native boolean NativeIsEndLoopTriggered();
	private static native void NativeSetLoopEndPos(int pos);
	private static native boolean previewWAVE(String filename, float bpmratio);
	private static native void ClearEventList();
	private static native void NativeSetPlayingEventToCaret(int samplepos);
	private static native void NativeSetPlayingEventToCaretForBPMChange(int samplepos);
	private static native void ClearTrackEventList(int trackid);
	private static native boolean getAutomationRecord();
	private static native void setAutomationRecord(boolean ison);
	private static native short[] StaticFilter(float bpmratio);
	private static native int GetPreviewSoundLength();
	private native void SetEventEndByID(int trackid, int eventid, int drawwidth);
	private native void SetEventStartByID(int trackid, int eventid, int drawx);
	private native void SetEventPitchByID(int trackid, int eventid, float pitchval);
	private native float GetEventPitchByID(int trackid, int eventid);
	private native void SetEventVolumeByID(int trackid, int eventid, int volume);
	private native int GetEventVolumeByID(int trackid, int eventid);
	private native void SetSoundDelayOnOff(int trackid, boolean on);
	private native void SetSoundDelay(int trackid, int msin, float feedback);
	private native boolean GetSoundDelayOnOff(int trackid);
	private native float GetSoundDelayFeedback(int trackid);
	private native int GetSoundDelayLength(int trackid);
	private native void SetSoundFilterOnOff(int trackid, boolean on);
	private native boolean GetSoundFilterOnOff(int trackid);
	private native void SetSoundFilter(int trackid, float cutoff, float resonance);
	private native float GetSoundFilterCutoff(int trackid);
	private native float GetSoundFilterResonance(int trackid);
	private native void SetSoundDistortionOnOff(int trackid, boolean on);
	private native boolean GetSoundDistortionOnOff(int trackid);
	private native void SetSoundDistortion(int trackid, float threshold, float gain);
	private native float GetSoundDistortionThreshold(int trackid);
	private native float GetSoundDistortionGain(int trackid);
	private native void SetVolumeTrigger(int trackid, boolean onornot);
	private native float GetAutomationVolume(int trackid);
	private native void ClearVolumeAutomation(int trackid);
	private native boolean GetIsVolumeAutomated(int trackid);
	private native byte[] GetVolumeAutomationData(int trackid);
	private native void SetVolumeAutomationData(int trackid, byte[] data);
	private native void SetFilterCutoffTrigger(int trackid, boolean onornot);
	private native float GetAutomationFilterCutoff(int trackid);
	private native void ClearFilterCutoffAutomation(int trackid);
	private native boolean GetIsFilterCutoffAutomated(int trackid);
	private native byte[] GetFilterCutoffAutomationData(int trackid);
	private native void SetFilterCutoffAutomationData(int trackid, byte[] data);
	private native void SetFilterResonanceTrigger(int trackid, boolean onornot);
	private native float GetAutomationFilterResonance(int trackid);
	private native void ClearFilterResonanceAutomation(int trackid);
	private native boolean GetIsFilterResonanceAutomated(int trackid);
	private native byte[] GetFilterResonanceAutomationData(int trackid);
	private native void SetFilterResonanceAutomationData(int trackid, byte[] data);
	private native void SetDelayTimeTrigger(int trackid, boolean onornot);
	private native float GetAutomationDelayTime(int trackid);
	private native void ClearDelayTimeAutomation(int trackid);
	private native boolean GetIsDelayTimeAutomated(int trackid);
	private native byte[] GetDelayTimeAutomationData(int trackid);
	private native void SetDelayTimeAutomationData(int trackid, byte[] data);
	private native void SetDelayFeedbackTrigger(int trackid, boolean onornot);
	private native float GetAutomationDelayFeedback(int trackid);
	private native void ClearDelayFeedbackAutomation(int trackid);
	private native boolean GetIsDelayFeedbackAutomated(int trackid);
	private native byte[] GetDelayFeedbackAutomationData(int trackid);
	private native void SetDelayFeedbackAutomationData(int trackid, byte[] data);
	
	/**
	 * Must run before Draw or any native call, since it sets trackpos and creates every paint Draw
	 * uses.
	 */
	public void Init(int trackposin, int colorin, Drawable patchin, Drawable patchin2)
	{
		// Callers number tracks from 1; trackposin 1 becomes trackpos 0.
		trackpos = trackposin - 1;
		trackcolor = colorin;
		trackpaint = new Paint();
		trackpaint.setStyle(Paint.Style.FILL);
		trackpaint.setColor(trackcolor);
		
		redpaint = new Paint();
		redpaint.setColor(Color.RED);
		redpaint.setTypeface(globalSounds.myfont);
		redpaint.setTextSize(globalSounds.nametextsize);
		redpaint.setAntiAlias(true);
		
		blackpaint = new Paint();
		blackpaint.setColor(Color.BLACK);
		blackpaint.setTypeface(globalSounds.myfont);
		blackpaint.setTextSize(globalSounds.nametextsize);
		blackpaint.setAntiAlias(true);
		
		blacktextpaint = new Paint();
		blacktextpaint.setColor(Color.BLACK);
		blacktextpaint.setTypeface(globalSounds.myfont);
		blacktextpaint.setTextSize(globalSounds.nametextsize);
		blacktextpaint.setAntiAlias(true);
		
		selectedtrackpaint = new Paint();
		selectedtrackpaint.setColor(Color.RED);
		selectedtrackpaint.setStyle(Paint.Style.FILL);
		boxpaint = new Paint();
		boxpaint.setColor(Color.BLACK);
		boxpaint.setStyle(Paint.Style.STROKE);
		boxpaint.setStrokeWidth(2);
		
		trackgraypaint = new Paint();
		trackgraypaint.setColor(Color.GRAY);
		trackgraypaint.setStyle(Paint.Style.FILL);
		
		whitepaint = new Paint();
		whitepaint.setColor(Color.WHITE);
		whitepaint.setStyle(Paint.Style.FILL);

		whitepaint2 = new Paint();
		whitepaint2.setColor(Color.WHITE);
		whitepaint2.setAlpha(160);
		whitepaint2.setStyle(Paint.Style.FILL);

		ghostpaint = new Paint();
		ghostpaint.setStyle(Paint.Style.FILL);
		ghostpaint.setColor(trackcolor);
		ghostpaint.setAlpha(60);
		
		resizepaint = new Paint();
		resizepaint.setStyle(Paint.Style.FILL);
		resizepaint.setColor(Color.BLACK);
		resizepaint.setAlpha(255);
		
		trackpatch = patchin;
		trackgraypatch = patchin2;
		
		volumepaint = new Paint();
		volumepaint.setStyle(Paint.Style.STROKE);
		volumepaint.setColor(Color.BLACK);
		volumepaint.setStrokeWidth(3);
		
		// defaultwidth stays 0 until a sound is loaded, so the waveform bitmap cannot be built
		// before then.
		defaultwidth = 0;

	}
	
	/**
	 * Opens a gap at the caret by moving every event that starts at or after it right by
	 * globalSounds.insertamount. It walks from the last event backwards and stops at the first one
	 * left of the caret, which only works because the list is sorted. Example: events at 0, 100
	 * and 200, caret 100 and insert 50 move 200 to 250 and 100 to 150, and leave 0 alone.
	 */
	public void DoInsert()
	{
		if (trackEvents.size() > 0)
		{
			soundEvent	tevent;
			int			tracksize;
			tracksize = trackEvents.size();
			tevent = trackEvents.get(tracksize - 1);
			int beginstartx = tevent.drawx;
			// Shift every event at or after the caret right by the insert amount
			while ((beginstartx >= globalSounds.caretleftpos) && (tracksize >= 1))
			{
				tevent.drawx += globalSounds.insertamount;
				// tracksize is the one-based native number of the event being moved.
				SetEventEndByID(trackpos, tracksize, tevent.drawwidth);
				SetEventStartByID(trackpos, tracksize, tevent.drawx);				
				tracksize--;
				if (tracksize >= 1)
				{
					tevent = trackEvents.get(tracksize - 1);
					beginstartx = tevent.drawx;		
				}
			}			
		}
	}
	
	/**
	 * Selects events overlapping a rubber-band rectangle. Top and bottom are screen y values
	 * turned into track rows, while left and right are compared directly with drawx in track
	 * units. Tracks outside the row range lose all their selections.
	 */
	public void GatherSelectedEvents(int left, int right, int top, int bottom)
	{
		int		selectedtrack, selectedtrack2;

		// Example: yoffset 0, ytrackpadding 10, yspacing 100, top 150 and bottom 320 give rows 1
		// to 3.
		selectedtrack = (-globalSounds.yoffset + top - globalSounds.ytrackpadding) / globalSounds.yspacing;
		selectedtrack2 = (-globalSounds.yoffset + bottom - globalSounds.ytrackpadding) / globalSounds.yspacing;

		if ((trackpos >= selectedtrack) & (trackpos <= selectedtrack2))
		{
			if (trackEvents.size() > 0)
			{
				int tracksize = trackEvents.size();
				for (int counter = 0; counter < tracksize; counter++)
				{
					soundEvent tempevent = trackEvents.get(counter);
					tempevent.selected = false;
					// An event counts as hit when any part of it, edges included, lies between
					// left and right.
					if ((right >= tempevent.drawx) && (left <= (tempevent.drawx + tempevent.drawwidth)))
					{
						tempevent.selected = true;	
					}
				}
			}
		} else
		{
			if (trackEvents.size() > 0)
			{
				int tracksize = trackEvents.size();
				for (int counter = 0; counter < tracksize; counter++)
				{
					soundEvent tempevent = trackEvents.get(counter);
					tempevent.selected = false;
				}
			}
		}	
	}
	
	public void ClearSelectedEvents()
	{
		if (trackEvents.size() > 0)
		{
			int tracksize = trackEvents.size();
			for (int counter = 0; counter < tracksize; counter++)
			{
				soundEvent tempevent = trackEvents.get(counter);
				tempevent.selected = false;
			}
		}	
	}
	
	/**
	 * Pushes a copy of every event, then this track's number, onto the shared undo stack, so each
	 * snapshot takes two entries. It returns 0, or UNDO_BUFFER_OUT_OF_MEMORY if copying or pushing
	 * throws anything.
	 */
	public int SaveStack()
	{
		int retval = 0;
		
		try
		{
			ArrayList<soundEvent> tempstack = new ArrayList<soundEvent>();
			int tracksize = trackEvents.size();
			for (int counter = 0; counter < tracksize; counter++)
			{
				soundEvent tempevent = trackEvents.get(counter);
				// Fields are copied into new objects so that later edits to live events do not
				// change the snapshot; selection is not saved.
				soundEvent newevent = new soundEvent();
				newevent.drawwidth = tempevent.drawwidth;
				newevent.drawx = tempevent.drawx;
				newevent.pitchdisplayval = tempevent.pitchdisplayval;
				newevent.pitchval = tempevent.pitchval;
				newevent.pitchvalstr = tempevent.pitchvalstr;
				newevent.volume = tempevent.volume;
				newevent.sampleStartFrame = tempevent.sampleStartFrame;
				newevent.selected = false;
				tempstack.add(newevent);
			}
			globalSounds.undostack.push(tempstack);
			globalSounds.undostack.push(trackpos);
			// Because snapshots are pairs, trimming past STACK_DEPTH removes two entries from the
			// bottom, the oldest list and its track number.
			if (globalSounds.undostack.size() > globalSounds.STACK_DEPTH)
			{
				globalSounds.undostack.remove(0);
				globalSounds.undostack.remove(0);
			}	
		} catch (Throwable t)
		{
			retval = globalSounds.UNDO_BUFFER_OUT_OF_MEMORY;	
		}
		return(retval);
	}

	/**
	 * Replaces this track's events with the top snapshot. Both the Java and the native lists are
	 * emptied first, even when the stack is empty or stackdepth is 0, in which case the track is
	 * left with no events.
	 */
	public void GetStack()
	{
		trackEvents.clear();
		ClearTrackEvents();
		
		if (!globalSounds.undostack.isEmpty())
		{
			if (globalSounds.stackdepth > 0)
			{
				// The popped entry is cast to an event list, so the track number SaveStack pushed
				// above it must already have been taken off by the caller.
				ArrayList<soundEvent> tempstack = (ArrayList<soundEvent>)globalSounds.undostack.pop();
				int tracksize = tempstack.size();
				for (int counter = 0; counter < tracksize; counter++)
				{
					soundEvent tempevent = tempstack.get(counter);
					soundEvent newevent = new soundEvent();
					newevent.drawwidth = tempevent.drawwidth;
					newevent.drawx = tempevent.drawx;
					newevent.pitchdisplayval = tempevent.pitchdisplayval;
					newevent.pitchval = tempevent.pitchval;
					newevent.pitchvalstr = tempevent.pitchvalstr;
					newevent.volume = tempevent.volume;
					newevent.sampleStartFrame = tempevent.sampleStartFrame;
					newevent.selected = false;
					// Events are restored through AddEvent, which adds nothing unless a sample
					// file is set and snaps pitch on loop tracks.
					AddEvent(newevent.drawx, newevent.drawwidth, newevent.sampleStartFrame, newevent.pitchval, newevent.volume);
				}
				Collections.sort(trackEvents, new byxpos());
			}
		}
	}
	
	/**
	 * Clipboard for this track, filled by CopySelectedEvents and sorted so that index 0 holds the
	 * leftmost copied event.
	 */
	public ArrayList<soundEvent> copiedEvents = new ArrayList<soundEvent>();
	public void CopySelectedEvents()
	{
		try
		{
			// The clipboard is cleared even when nothing is selected, so a copy with no selection
			// empties it.
			copiedEvents.clear();
			if (trackEvents.size() > 0)
			{
				int tracksize = trackEvents.size();
				for (int counter = 0; counter < tracksize; counter++)
				{
					soundEvent tempevent = trackEvents.get(counter);
					if (tempevent.selected)
					{
						soundEvent newevent = new soundEvent();
						newevent.drawwidth = tempevent.drawwidth;
						newevent.drawx = tempevent.drawx;
						newevent.pitchdisplayval = tempevent.pitchdisplayval;
						newevent.pitchval = tempevent.pitchval;
						newevent.pitchvalstr = tempevent.pitchvalstr;
						newevent.volume = tempevent.volume;
						newevent.sampleStartFrame = tempevent.sampleStartFrame;
						newevent.selected = false;
						copiedEvents.add(newevent);
					}
				}
				Collections.sort(copiedEvents, new byxpos());
			}
		} catch (Exception e)
		{
		} catch (Throwable t)
		{
		}
	}
	
	/**
	 * Returns the smallest first drawx over the clipboards of the ten tracks; tracks with an empty
	 * clipboard report -1 and are skipped, and 0 is returned when every clipboard is empty.
	 * Example: -1, 40 and 10 give 10. It reads copiedEvents, not the live selection.
	 */
	public static int FindStartOfSelectedEvents()
	{
		int retval = 0;
		int testval = 0;
		boolean init = false;
		int[]		retvaltest;
		retvaltest = new int[11];
		retvaltest[0] 	= GetFirstStartXOfSelectedEvents(globalSounds.track1);
		retvaltest[1] 	= GetFirstStartXOfSelectedEvents(globalSounds.track2);
		retvaltest[2] 	= GetFirstStartXOfSelectedEvents(globalSounds.track3);
		retvaltest[3] 	= GetFirstStartXOfSelectedEvents(globalSounds.track4);
		retvaltest[4] 	= GetFirstStartXOfSelectedEvents(globalSounds.track5);
		retvaltest[5] 	= GetFirstStartXOfSelectedEvents(globalSounds.track6);
		retvaltest[6] 	= GetFirstStartXOfSelectedEvents(globalSounds.track7);
		retvaltest[7] 	= GetFirstStartXOfSelectedEvents(globalSounds.track8);
		retvaltest[8] 	= GetFirstStartXOfSelectedEvents(globalSounds.track9);
		retvaltest[9] 	= GetFirstStartXOfSelectedEvents(globalSounds.track10);
		for (int counter = 0; counter < globalSounds.MAX_TRACKS; counter++)
		{
			if (retvaltest[counter] != -1)
			{
				if (init)
				{
					if (retvaltest[counter] < testval)
					{
						testval = retvaltest[counter];
					}
				}
				if (!init)
				{
					testval = retvaltest[counter];
					init = true;
				}
			}
		}
		retval = testval;
		return(retval);
	}
	
	/**
	 * Same minimum search over the first event of each track's live list, using the sorted order
	 * so index 0 is the leftmost event.
	 */
	public static int FindStartOfAllEvents()
	{
		int retval = 0;
		int testval = 0;
		boolean init = false;
		int[]		retvaltest;
		retvaltest = new int[11];
		retvaltest[0] 	= GetFirstStartXOfAllEvents(globalSounds.track1);
		retvaltest[1] 	= GetFirstStartXOfAllEvents(globalSounds.track2);
		retvaltest[2] 	= GetFirstStartXOfAllEvents(globalSounds.track3);
		retvaltest[3] 	= GetFirstStartXOfAllEvents(globalSounds.track4);
		retvaltest[4] 	= GetFirstStartXOfAllEvents(globalSounds.track5);
		retvaltest[5] 	= GetFirstStartXOfAllEvents(globalSounds.track6);
		retvaltest[6] 	= GetFirstStartXOfAllEvents(globalSounds.track7);
		retvaltest[7] 	= GetFirstStartXOfAllEvents(globalSounds.track8);
		retvaltest[8] 	= GetFirstStartXOfAllEvents(globalSounds.track9);
		retvaltest[9] 	= GetFirstStartXOfAllEvents(globalSounds.track10);
		for (int counter = 0; counter < globalSounds.MAX_TRACKS; counter++)
		{
			if (retvaltest[counter] != -1)
			{
				if (init)
				{
					if (retvaltest[counter] < testval)
					{
						testval = retvaltest[counter];
					}
				}
				if (!init)
				{
					testval = retvaltest[counter];
					init = true;
				}
			}
		}
		retval = testval;
		return(retval);
	}
	
	/**
	 * Takes the largest right edge over all tracks; each track reports drawx + drawwidth of its
	 * last event, which is only its rightmost end while the list is sorted.
	 */
	public static int FindEndOfAllEvents()
	{
		int retval = 0;
		int testval = 0;
		boolean init = false;
		int[]		retvaltest;
		retvaltest = new int[11];
		retvaltest[0] 	= GetEndXOfAllEvents(globalSounds.track1);
		retvaltest[1] 	= GetEndXOfAllEvents(globalSounds.track2);
		retvaltest[2] 	= GetEndXOfAllEvents(globalSounds.track3);
		retvaltest[3] 	= GetEndXOfAllEvents(globalSounds.track4);
		retvaltest[4] 	= GetEndXOfAllEvents(globalSounds.track5);
		retvaltest[5] 	= GetEndXOfAllEvents(globalSounds.track6);
		retvaltest[6] 	= GetEndXOfAllEvents(globalSounds.track7);
		retvaltest[7] 	= GetEndXOfAllEvents(globalSounds.track8);
		retvaltest[8] 	= GetEndXOfAllEvents(globalSounds.track9);
		retvaltest[9] 	= GetEndXOfAllEvents(globalSounds.track10);
		for (int counter = 0; counter < globalSounds.MAX_TRACKS; counter++)
		{
			if (retvaltest[counter] != -1)
			{
				if (init)
				{
					if (retvaltest[counter] > testval)
					{
						testval = retvaltest[counter];
					}
				}
				if (!init)
				{
					testval = retvaltest[counter];
					init = true;
				}
			}
		}
		retval = testval;
		return(retval);
	}
	
	public static int GetFirstStartXOfAllEvents(trackObj objin)
	{
		int retval = -1;
		int len;
		len = objin.trackEvents.size();
		if (len > 0)
		{
			soundEvent tempevent;
			tempevent = objin.trackEvents.get(0);
			retval = tempevent.drawx;
		}
		return(retval);
	}
	
	public static int GetEndXOfAllEvents(trackObj objin)
	{
		int retval = -1;
		int len;
		len = objin.trackEvents.size();
		if (len > 0)
		{
			soundEvent tempevent;
			tempevent = objin.trackEvents.get(objin.trackEvents.size() - 1);
			retval = tempevent.drawx + tempevent.drawwidth;
		}
		return(retval);
	}
	
	public static int GetFirstStartXOfSelectedEvents(trackObj objin)
	{
		int retval = -1;
		int len;
		len = objin.copiedEvents.size();
		if (len > 0)
		{
			soundEvent tempevent;
			tempevent = objin.copiedEvents.get(0);
			retval = tempevent.drawx;
		}
		return(retval);
	}
	
	/**
	 * Pastes the clipboard shifted by globalSounds.pastediff; a copied event at 10 with pastediff
	 * 200 lands at 210. Events go into both lists directly rather than through AddEvent, so no
	 * sample-file check or pitch snap is applied, and Resort runs once at the end.
	 */
	public void PasteSelectedEvents()
	{
		int len;
		
		if (copiedEvents.size() > 0)
		{
			len = copiedEvents.size();
			for (int counter = 0; counter < len; counter++)
			{
				soundEvent newevent = new soundEvent();
				soundEvent tempevent = copiedEvents.get(counter);
				int eventxpos = tempevent.drawx;
				eventxpos += globalSounds.pastediff;
				newevent.drawx = eventxpos;
				newevent.drawwidth = tempevent.drawwidth;
				newevent.sampleStartFrame = tempevent.sampleStartFrame;
				newevent.pitchval = tempevent.pitchval;
				newevent.volume = tempevent.volume;
				newevent.pitchdisplayval = tempevent.pitchdisplayval;
				newevent.pitchvalstr = tempevent.pitchvalstr;
				trackEvents.add(newevent);
				NativeAddEvent(trackpos, newevent.drawx, newevent.drawwidth, newevent.sampleStartFrame, newevent.pitchval, newevent.volume);						
			}
			Resort();
		}
	}
	
	/**
	 * Removes one selected event per pass and then rescans from the start, because each removal
	 * shifts the later indices and the native numbers that depend on them. No Resort runs, since
	 * removing events keeps the list sorted.
	 */
	public void DeleteSelectedEvents()
	{
		boolean eventwasfound = true;
		while (eventwasfound)
		{
			eventwasfound = false;
			if (trackEvents.size() > 0)
			{
				int tracksize = trackEvents.size();
				for (int counter = 0; counter < tracksize; counter++)
				{
					soundEvent tempevent = trackEvents.get(counter);
					if (tempevent.selected)
					{
						removeSelectedEventWithoutResort(counter);
						eventwasfound = true;
						break;
					}
				}
			}			
		}
	}
	
	/**
	 * Only in adding and copying modes. ghostpos is used as a screen x directly, with no offset or
	 * scale, while the row comes from trackpos. The shared patch is left at alpha 60, which Draw
	 * resets to 255 before it uses it.
	 */
	public void DrawGhost(Canvas canvas)
	{
		if ((globalSounds.CURRENTMODE == globalSounds.ADDING_EVENT) || (globalSounds.CURRENTMODE == globalSounds.COPYING_EVENT))
		{
			temprect.left = ghostpos;
			temprect.top = (globalSounds.ytrackpadding + globalSounds.yoffset + (trackpos * (globalSounds.yspacing)));
			temprect.bottom =  (globalSounds.ytrackpadding + globalSounds.yoffset + (trackpos * (globalSounds.yspacing)) + (globalSounds.yspacing)) - globalSounds.basepadding;			
			temprect.right = ghostwidth + ghostpos;
			
			trackpatch.setBounds((int)temprect.left, (int)temprect.top, (int)temprect.right, (int)temprect.bottom);
			trackpatch.setAlpha(60);
			trackpatch.draw(canvas);	
		}		
	}
	
	/**
	 * Paints every visible event of the track: a rounded box, an optional waveform, a pitch label
	 * and a volume line. Overlays then depend on globalSounds.CURRENTMODE, and the sample name is
	 * drawn last.
	 */
	public void Draw(Canvas canvas)
	{
		temparray = trackEvents.toArray();
		int tracksize = trackEvents.size();
		
		if (trackEvents != null)
		{
		
			if (tracksize > 0)
			{
				for (int counter = 0; counter < tracksize; counter++)
				{				
					tempevent = (soundEvent)temparray[counter];

					// Track-to-screen mapping used throughout: x = xtrackpadding + xoffset + drawx
					// * scale, and the row starts at ytrackpadding + yoffset + trackpos * yspacing
					// and ends basepadding short of the next row.
					temprect.left = globalSounds.xtrackpadding + globalSounds.xoffset + (int)(tempevent.drawx * (globalSounds.scale));
					temprect.right = globalSounds.xtrackpadding + globalSounds.xoffset + (int)((tempevent.drawwidth * globalSounds.scale) + (tempevent.drawx * (globalSounds.scale)));
					temprect.top = globalSounds.ytrackpadding + globalSounds.yoffset + (trackpos * (globalSounds.yspacing));
					temprect.bottom = (globalSounds.ytrackpadding + globalSounds.yoffset + (trackpos * (globalSounds.yspacing)) + (globalSounds.yspacing)) - globalSounds.basepadding;
					// Only draw events that are inside the visible view
					if (((temprect.right > 0) && (temprect.left < globalSounds.loopviewwidth) && (temprect.top < globalSounds.loopviewheight) && (temprect.bottom > 0)))
					{
						temprect.top = globalSounds.ytrackpadding + globalSounds.yoffset + (trackpos * (globalSounds.yspacing));
						temprect.bottom = (globalSounds.ytrackpadding + globalSounds.yoffset + (trackpos * (globalSounds.yspacing)) + (globalSounds.yspacing)) - globalSounds.basepadding;
						if ((globalSounds.CURRENTMODE == globalSounds.RESIZING_EVENT) || (globalSounds.CURRENTMODE == globalSounds.RESIZE_EVENT_LEFT)|| (globalSounds.CURRENTMODE == globalSounds.RESIZE_EVENT_RIGHT))
						{
							// While resizing, events are filled gray and drawn without waveform or
							// pitch label.
							canvas.drawRoundRect(temprect, 15, 15, trackgraypaint);
							canvas.drawRoundRect(temprect, 15, 15, boxpaint);						
						} else
						{
							canvas.drawRoundRect(temprect, 15, 15, trackpaint);
							canvas.drawRoundRect(temprect, 15, 15, boxpaint);

							
							if (globalSounds.drawWaves)
							{
								if (!bitmaperror)
								{
									// The event's start frame picks the first bitmap column, and
									// the source width is clipped to the bitmap: with defaultwidth
									// 200 and left 50, drawwidth 100 copies columns 50 to 150,
									// while drawwidth 300 stops at 200.
									drawbitmaprect.left = (int)(tempevent.sampleStartFrame / createdbitmapsamplesperviewdiv);
									if (drawbitmaprect.left + tempevent.drawwidth < defaultwidth)
									{
										drawbitmaprect.right = drawbitmaprect.left + tempevent.drawwidth;
									} else
									{
										drawbitmaprect.right = drawbitmaprect.left + (defaultwidth - drawbitmaprect.left);
									}
									drawbitmaprect.top = 0;
									drawbitmaprect.bottom = globalSounds.defaultyspacing;
									
									outputrect.top = (int)temprect.top;
									outputrect.left = (int)temprect.left;
									outputrect.bottom = (int)temprect.bottom;
									
									if (drawbitmaprect.left + tempevent.drawwidth < defaultwidth)
									{
										outputrect.right = (int)temprect.left + (int)(tempevent.drawwidth * globalSounds.scale);
									} else
									{
										// When clipped, the screen width is scaled from the
										// columns actually copied, so the waveform is not
										// stretched across the whole event.
										outputrect.right = outputrect.left + ((int)(defaultwidth * globalSounds.scale) - (int)(drawbitmaprect.left * globalSounds.scale));										
									}
									canvas.drawBitmap(membitmap, drawbitmaprect, outputrect, boxpaint);	
									// Repeat the waveform for loops that run past the sample length
									if (isloop)
									{
										// Loop events longer than the sample repeat the waveform
										// from column 0. Example: left 0, drawwidth 450,
										// defaultwidth 200: the first copy covers 200 columns,
										// leaving 250; the next tile is placed at 200 * scale with
										// 200 columns, leaving 50; a last 50-column tile goes at
										// 400 * scale.
										int sizeleft = (drawbitmaprect.left + tempevent.drawwidth) - defaultwidth;
										int drawcount = 1;
										boolean partialevent = false;
										if (drawbitmaprect.left > 0)
										{
											partialevent = true;
										}
										while (sizeleft > 0)
										{											
											if (partialevent)
											{
												outputrect.left = (int)temprect.left + ((int)(defaultwidth * globalSounds.scale) - (int)(drawbitmaprect.left * globalSounds.scale));
												partialevent = false;
											} else
											{
												outputrect.left = (int)temprect.left + (int)(defaultwidth * globalSounds.scale) * drawcount;
											}
											drawbitmaprect.left = 0;
											if (sizeleft < defaultwidth)
											{
												drawbitmaprect.right = drawbitmaprect.left + sizeleft;
											} else
											{
												drawbitmaprect.right = drawbitmaprect.left + defaultwidth;
											}
											if (sizeleft < defaultwidth)
											{
												outputrect.right = outputrect.left + (int)(sizeleft  * globalSounds.scale);
											} else
											{
												outputrect.right = outputrect.left + (int)(defaultwidth * globalSounds.scale);
											}
											canvas.drawBitmap(membitmap, drawbitmaprect, outputrect, boxpaint);
											sizeleft = sizeleft - defaultwidth;
											drawcount++;
										}			
									}
								}
								
							}
							// Small white box in the lower-left corner of the event showing
							// pitchvalstr, the step label set when pitch changes.
							pitchrect.top = (int)temprect.bottom - globalSounds.pitchrectsize - 2;
							pitchrect.left = ((int)temprect.left) + 5;
							pitchrect.right = pitchrect.left + globalSounds.pitchrectsize;
							pitchrect.bottom = pitchrect.top + globalSounds.pitchrectsize;
							canvas.drawRect(pitchrect, whitepaint);		
							
							canvas.drawText(tempevent.pitchvalstr, pitchrect.left, pitchrect.bottom - (((pitchrect.bottom - pitchrect.top) / 2)), blacktextpaint);
						}	
					
						// The volume line rises with volume over half a row. Example: bottom 300,
						// yspacing 100, basepadding 4: volume 100 puts it at 300 - (50 + 4) = 246
						// and volume 50 at 271.
						int volypos = (int)(temprect.bottom - (((globalSounds.yspacing / 2) * (tempevent.volume / 100.0f)) + globalSounds.basepadding));
						
						canvas.drawLine(temprect.left, volypos, temprect.right, volypos, volumepaint);			
					}
				}
				
				// Touching and copying outline the selected event with the patch enlarged 15 px on
				// every side.
				if ((globalSounds.CURRENTMODE == globalSounds.COPYING_EVENT) || (globalSounds.CURRENTMODE == globalSounds.TOUCHING_EVENT))
				{
					for (int counter = 0; counter < tracksize; counter++)
					{
						tempevent = trackEvents.get(counter);		
						if (counter == selectedeventid)
						{
							temprect.left = globalSounds.xtrackpadding + globalSounds.xoffset + (int)(tempevent.drawx * (globalSounds.scale)) - 15;
							temprect.top = globalSounds.ytrackpadding + globalSounds.yoffset + (trackpos * (globalSounds.yspacing)) - 15;
							temprect.bottom = (globalSounds.ytrackpadding + globalSounds.yoffset + (trackpos * (globalSounds.yspacing)) + (globalSounds.yspacing)) - globalSounds.basepadding + 15;
							temprect.right = globalSounds.xtrackpadding + globalSounds.xoffset + (int)((tempevent.drawwidth * globalSounds.scale) + (tempevent.drawx * (globalSounds.scale) + 15));
							trackpatch.setBounds((int)temprect.left, (int)temprect.top, (int)temprect.right, (int)temprect.bottom);
							trackpatch.setAlpha(255);
							trackpatch.draw(canvas);											
						}					
					}
				}
				
				// Selected events get a white overlay at alpha 160, so the waveform still shows
				// through.
				if ((globalSounds.CURRENTMODE == globalSounds.EVENTS_ARE_SELECTED) || (globalSounds.CURRENTMODE == globalSounds.SELECTING_EVENTS))
				{
					for (int counter = 0; counter < tracksize; counter++)
					{
						tempevent = trackEvents.get(counter);		
						if (tempevent.selected)
						{
							temprect.left = globalSounds.xtrackpadding + globalSounds.xoffset + (int)(tempevent.drawx * (globalSounds.scale));
							temprect.top = globalSounds.ytrackpadding + globalSounds.yoffset + (trackpos * (globalSounds.yspacing));
							temprect.bottom = (globalSounds.ytrackpadding + globalSounds.yoffset + (trackpos * (globalSounds.yspacing)) + (globalSounds.yspacing)) - globalSounds.basepadding;
							temprect.right = globalSounds.xtrackpadding + globalSounds.xoffset + (int)((tempevent.drawwidth * globalSounds.scale) + (tempevent.drawx * (globalSounds.scale)));										
							canvas.drawRect(temprect, whitepaint2);											
						}					
					}					
				}
				
				// Resizing draws the selected event in full and places arrow handles arrowwidth
				// wide just outside its left and right edges, the same zones that isHitLeft and
				// isHitRight test.
				if ((globalSounds.CURRENTMODE == globalSounds.RESIZING_EVENT) || (globalSounds.CURRENTMODE == globalSounds.RESIZE_EVENT_LEFT)|| (globalSounds.CURRENTMODE == globalSounds.RESIZE_EVENT_RIGHT))
				{
					for (int counter = 0; counter < tracksize; counter++)
					{
						tempevent = trackEvents.get(counter);		
						if (counter == selectedeventid)
						{
							temprect.left = globalSounds.xtrackpadding + globalSounds.xoffset + (int)(tempevent.drawx * (globalSounds.scale));
							temprect.top = globalSounds.ytrackpadding + globalSounds.yoffset + (trackpos * (globalSounds.yspacing));
							temprect.bottom = (globalSounds.ytrackpadding + globalSounds.yoffset + (trackpos * (globalSounds.yspacing)) + (globalSounds.yspacing)) - globalSounds.basepadding;
							temprect.right = globalSounds.xtrackpadding + globalSounds.xoffset + (int)((tempevent.drawwidth * globalSounds.scale) + (tempevent.drawx * (globalSounds.scale)));
							trackpatch.setBounds((int)temprect.left, (int)temprect.top, (int)temprect.right, (int)temprect.bottom);
							trackpatch.setAlpha(255);
							trackpatch.draw(canvas);
							
							temprect2.left = ((int)temprect.left - globalSounds.arrowwidth);
							temprect2.right = ((int)temprect.left - globalSounds.arrowwidth) + globalSounds.arrowwidth;
							temprect2.top = (int)temprect.top;
							temprect2.bottom = (int)temprect.bottom;
							globalSounds.leftselarrow.setBounds(temprect2);
							globalSounds.leftselarrow.setAlpha(255);
							globalSounds.leftselarrow.draw(canvas);
							
							temprect3.left = globalSounds.xtrackpadding + globalSounds.xoffset + (int)((tempevent.drawwidth * globalSounds.scale) + (tempevent.drawx * (globalSounds.scale)));
							temprect3.right = globalSounds.xtrackpadding + globalSounds.xoffset + (int)((tempevent.drawwidth * globalSounds.scale) + (tempevent.drawx * (globalSounds.scale)) + globalSounds.arrowwidth);
							temprect3.top = (int)temprect.top;
							temprect3.bottom = (int)temprect.bottom;
							globalSounds.rightselarrow.setBounds(temprect3);
							globalSounds.rightselarrow.setAlpha(255);
							globalSounds.rightselarrow.draw(canvas);
							
							pitchrect.top = (int)temprect.bottom - globalSounds.pitchrectsize - 2;
							pitchrect.left = ((int)temprect.left) + 2;
							pitchrect.right = pitchrect.left + globalSounds.pitchrectsize;
							pitchrect.bottom = pitchrect.top + globalSounds.pitchrectsize;
							canvas.drawRect(pitchrect, whitepaint);		
							canvas.drawText(tempevent.pitchvalstr, pitchrect.left, pitchrect.bottom - (((pitchrect.bottom - pitchrect.top) / 2)), blacktextpaint);
							
							int volypos;
							volypos = (int)(temprect.bottom - (((globalSounds.yspacing / 2) * (tempevent.volume / 100.0f)) + globalSounds.basepadding));
							canvas.drawLine(temprect.left, volypos, temprect.right, volypos, volumepaint);							
						}					
					}
				}
			}
		}	
		// The name label sits near the left of the row on a white rounded box sized from the text
		// bounds; it is drawn red when the track is muted.
		if (sampleshortfilename!= "")
		{
			temprect.left = globalSounds.xtrackpadding + globalSounds.nametextyoffset;
			temprect.top = globalSounds.ytrackpadding + globalSounds.yoffset + (trackpos * (globalSounds.yspacing)) + globalSounds.nametextyoffset;
			
			blackpaint.getTextBounds(sampleshortfilename, 0, sampleshortfilename.length(), temprect2);
			
			temprect2.right += 10;
			textbackrect.top = temprect.top - (temprect2.bottom - temprect2.top);
			textbackrect.bottom = (temprect.top + (temprect2.bottom - temprect2.top)) - 10;
			textbackrect.left = (temprect.left - 10);
			textbackrect.right = (temprect.left + temprect2.right);
			
			canvas.drawRoundRect(textbackrect, 5.0f, 5.0f, whitepaint);

			if (!bitmaperror)
			{
				if (this.getMute(trackpos))
				{
					canvas.drawText(sampleshortfilename, (int)(temprect.left), (int)(temprect.top), redpaint);
				} else
				{
					canvas.drawText(sampleshortfilename, (int)(temprect.left), (int)(temprect.top), blackpaint);					 
				}
			} else
			{
				if (this.getMute(trackpos))
				{
					canvas.drawText(sampleshortfilename, (int)(temprect.left), (int)(temprect.top), redpaint);
				} else
				{
					canvas.drawText(sampleshortfilename, (int)(temprect.left), (int)(temprect.top), blackpaint);					 
				}
			}
		}
		
	}
	
	/**
	 * Loads a sample, works out its time stretch and view width, and builds the waveform. Returns
	 * the native load result, and on failure clears the stored names so that AddEvent refuses new
	 * events.
	 */
	public boolean LoadSound(String filename)	
	{
		// The first load after a new file moves the user tip state on; AddEvent moves it on again.
		if (globalSounds.usermode == globalSounds.USER_FILE_NEW)
		{
			globalSounds.usermode = globalSounds.USER_TIP_LOADED_FILE;
		}
		boolean retval = true;    		
		Pattern p;
		Matcher m;
		// Try to detect the loop tempo from the file name
		p = Pattern.compile("_([0-9]{2,3})_");
		m = p.matcher(filename);
		samplebpm = 0;
		isloop = false;
		// find(1) starts searching at character index 1, so a match starting at the very first
		// character is not seen. "drum_120_loop" yields 120 here.
		if (m.find(1))
		{
			Integer bpmint;
			bpmint = new Integer(m.group(1));
			samplebpm = bpmint.intValue();
			originalbpm = samplebpm;
			isloop = true;
		} else
		{
			// Second try, a number directly followed by bpm or BPM, such as "beat95bpm" giving 95.
			m = Pattern.compile("([0-9]{2,3})(bpm|BPM)").matcher(filename);
			if (m.find(1))
			{
				Integer bpmint;
				bpmint = new Integer(m.group(1));
				samplebpm = bpmint.intValue();
				originalbpm = samplebpm;
				isloop = true;
			} else
			{
				// Third try, two or three digits followed, after any further digits, by a letter.
				m = Pattern.compile("([0-9]{2,3})[0-9]*?[a-zA-Z]").matcher(filename);
				if (m.find(1))
				{
					Integer bpmint;
					bpmint = new Integer(m.group(1));
					samplebpm = bpmint.intValue();
					originalbpm = samplebpm;
					isloop = true;
				} else
				{
					// Fourth try, two or three digits followed by an underscore.
					m = Pattern.compile("([0-9]{2,3})_").matcher(filename);
					if (m.find(1))
					{
						Integer bpmint;
						bpmint = new Integer(m.group(1));
						samplebpm = bpmint.intValue();
						originalbpm = samplebpm;
						isloop = true;
					} else
					{
						// Last try, a decimal tempo between underscores, parsed as a float; files
						// matching none of these are not treated as loops.
						m = Pattern.compile("_([0-9]{2,3}\\.[0-9]*?)_").matcher(filename);
						if (m.find(1))
						{
							Float bpmint;
							bpmint = new Float(m.group(1));
							samplebpm = bpmint.floatValue();
							originalbpm = samplebpm;
							isloop = true;
						} else
						{
							samplebpm = 0;							
						}
					}
				}
			}
		}
		float tempsamplebpm;
		// The stretch is the song tempo over the file tempo as a percentage. With song tempo 120
		// and file tempo 100 it is 120; when they are equal, or no tempo was found, it is 100.
		if (samplebpm != 0)
		{
			if (samplebpm == globalSounds.bpm)
			{
				tempsamplebpm = 100.0f;
				samplebpm = 100.0f;
			} else
			{			
				tempsamplebpm = (globalSounds.bpm / samplebpm) * 100;
			}
		} else
		{
			tempsamplebpm = 100.0f;
			samplebpm = 100.0f;
		}
		if (tempsamplebpm > 0.0f)
		{
			samplebpm = tempsamplebpm;
			// Stretches outside 50 to 200 fall back to 100, so a 50 bpm file under a 120 bpm song,
			// which would need 240, plays unstretched.
			if ((samplebpm > 200.0f) || (samplebpm < 50.0f))
			{
				samplebpm = 100.0f;
				tempsamplebpm = 100.0f;
			}
		}
		retval = LoadWAVE(trackpos, filename, tempsamplebpm, isloop);
		SetVolume(samplevolume);
		float templenf, defaultwidthf;
		// The view width is computed even when the load failed, from whatever length the native
		// side reports.
		templenf = GetSoundLength(trackpos) * (100.0f / tempsamplebpm);
		defaultwidthf = templenf / globalSounds.samplesperviewdivision;
		defaultwidth = (int)defaultwidthf;
		if (retval)
		{
			this.samplefilename = filename;
			// The short name is the text after the last '/', or the whole name when there is none.
			int pos = samplefilename.lastIndexOf("/");
			this.sampleshortfilename = samplefilename.substring(pos + 1);
			if (globalSounds.drawWaves)
			{
				BuildDrawArray();
			}
		} else
		{
			this.samplefilename = "";
			this.sampleshortfilename = "";			
		}
		if ((retval == false) && (filename == null))
		{
			retval = true;
		}
		return(retval);
	}

	String errmessage;
	/**
	 * Writes each event as "drawx,drawwidth,sampleStartFrame,pitch,volume:" followed by a
	 * "-1,-1,-1" terminator and CRLF. Example: "10,200,0,100.0,100:". A failed write sets the
	 * result to false and keeps the latest message in errmessage, while the remaining events are
	 * still written.
	 */
	public boolean SaveEvents(FileOutputStream os)
	{
		  boolean retval = true;
		  Integer xdraw = new Integer(-1);
		  Integer xwidth = new Integer(-1);
		  Integer xsamplestart = new Integer(-1);
		  Float xpitch = new Float(-1.0);
		  Integer xvolume = new Integer(-1);


		  String	tempstring;
		  
		if (trackEvents.size() > 0)
		{
			Object[] thedata = trackEvents.toArray();
			int thedatalen = trackEvents.size();
			
			for (int count1 = 0; count1 < thedatalen; count1++)
			{
				soundEvent tempevent = (soundEvent)thedata[count1];	
				xdraw = tempevent.drawx;
				xwidth = tempevent.drawwidth;
				xsamplestart = tempevent.sampleStartFrame;
				xpitch = tempevent.pitchval;			

				xvolume = tempevent.volume;
				
				tempstring = xdraw + "," + xwidth + "," + xsamplestart + "," + xpitch + "," + xvolume + ":";
				try
				{
					os.write(tempstring.getBytes());
				} catch (Exception u)
				{
					retval = false;
					errmessage = u.getMessage();							
				}
			}	
			try
			{				  							
				String outstring;
				outstring = "-1" + "," + "-1" + "," + "-1";
				os.write((outstring + "\r\n").getBytes());
			}
			catch (Exception p)
			{
				retval = false;
				errmessage = p.getMessage();							
			}
		} else
		{
			try
			{				  							
				String outstring;
				outstring = "-1" + "," + "-1" + "," + "-1";
				os.write((outstring + "\r\n").getBytes());
			}
			catch (Exception i)
			{
				retval = false;
				errmessage = i.getMessage();							
			}			
		}
		return(retval);
	}
	
	/**
	 * Parses the format SaveEvents writes and replaces the Java event list; it stops at the
	 * "-1,-1,-1" entry. Each event goes through AddEvent, so a width of -1 becomes defaultwidth
	 * and nothing is added without a sample file.
	 */
	public boolean LoadEvents(String inputdata, float dpiscale)	
	{
		boolean retval = true;
		// Only trackEvents is emptied here; the native list is not cleared by this method.
		removeAllEvents();
		Integer xdata = new Integer(-1);
		Integer xwidth = new Integer(-1);
		Integer xstart = new Integer(-1);
		Float xpitch = new Float(-1.0);
		Integer xvolume = new Integer(-1);
		String[] splitdata;
		String[] eventdata;
		splitdata = inputdata.split(":");
		for (int strcount = 0; strcount < splitdata.length; strcount++)
		{
			eventdata = splitdata[strcount].split(",");
			// "-1,-1,-1" marks the end of the event list
			if ((eventdata[0].compareTo("-1") == 0) && (eventdata[1].compareTo("-1") == 0) && (eventdata[2].compareTo("-1") == 0))
			{
				break;
			}
			
			xdata = new Integer(eventdata[0]);
			xwidth = new Integer(eventdata[1]);
			xstart = new Integer(eventdata[2]);
			xpitch = new Float(eventdata[3]);
			xvolume = new Integer(eventdata[4]);
			
			// Positions saved at another screen density are rescaled; drawx 200 saved at 2.0 and
			// loaded at 1.5 becomes 150. Sample start frames are not rescaled.
			if (dpiscale != globalSounds.DPIVAL)
			{
				xdata = (int)(xdata / dpiscale * globalSounds.DPIVAL);
				xwidth = (int)(xwidth / dpiscale * globalSounds.DPIVAL);
			}
			AddEvent(xdata, xwidth, xstart, xpitch.floatValue(), xvolume);
		}		
		return(retval);
	}	

	/**
	 * Moves the native playing event to the current sample without taking the lock;
	 * SetPlayingEventToCaret is the same call made while holding globalSounds.lockstring.
	 */
	public static void SetPlayingEventToCaretNoLock()
	{
		NativeSetPlayingEventToCaret((int)globalSounds.currentsample);	
	}	
	
	public static void SetPlayEventToCaretForBPMNoLock()
	{
		NativeSetPlayingEventToCaretForBPMChange((int)globalSounds.currentsample);	
	}
	
	public static void SetPlayingEventToCaret()
	{
		synchronized(globalSounds.lockstring)
		{
			NativeSetPlayingEventToCaret((int)globalSounds.currentsample);	
		}
	}
	
	/**
	 * Returns drawx in track units, without the scroll offset.
	 */
	public int getSelectedEventTrackPosNotRemapped()
	{
		int tempval = 0;
		soundEvent tempevent = trackEvents.get(selectedeventid);
		tempval = tempevent.drawx;
		return(tempval);
	}
	
	/**
	 * Adds the scroll offset and padding to drawx but does not apply scale.
	 */
	public int getSelectedEventTrackPos()
	{
		int tempval = 0;
		soundEvent tempevent = trackEvents.get(selectedeventid);
		tempval = tempevent.drawx + globalSounds.xoffset + globalSounds.xtrackpadding;
		return(tempval);
	}
	
	public int getSelectedEventWidth()
	{
		int tempval = 0;
		soundEvent tempevent = trackEvents.get(selectedeventid);
		tempval = tempevent.drawwidth;
		return(tempval);
	}
	
	/**
	 * Clears only Java state; once samplefilename is empty, AddEvent refuses new events.
	 */
	public void removeSound()
	{
		this.samplefilename = "";
		this.sampleshortfilename = "";
		defaultwidth = 0;
	}
	
	public void removeAllEvents()
	{
		trackEvents.clear();
	}
	
	/**
	 * Removes the selected event from both lists with the same one-based number, then re-sorts.
	 */
	public void removedSelectedEvent()
	{
		trackEvents.remove(selectedeventid);
		NativeRemoveEvent(trackpos,  selectedeventid + 1);
		Resort();
	}
	
	public void removeSelectedEventWithoutResort(int eventnum)
	{
		trackEvents.remove(eventnum);
		NativeRemoveEvent(trackpos,  eventnum + 1);
	}
	
	/**
	 * Re-creates the selected event at the drag position. The old event is removed first, then a
	 * copy is added at the new x, both natively and in Java.
	 */
	public void moveSelectedEvent()
	{
		soundEvent tempevent = trackEvents.get(selectedeventid);
		// The ghost of globalSounds.selectedTrack is turned into track units. Example: ghostpos
		// 500, xoffset -100, padding 20 and scale 2 give (500 + 100 - 20) / 2 = 290.
		int eventxpos = -globalSounds.xoffset - globalSounds.xtrackpadding + globalSounds.selectedTrack.ghostpos;
		eventxpos = (int)(eventxpos / globalSounds.scale);
		soundEvent newevent = new soundEvent();
		newevent.drawx = eventxpos;
		newevent.drawwidth = tempevent.drawwidth;
		newevent.sampleStartFrame = tempevent.sampleStartFrame;
		newevent.pitchval = tempevent.pitchval;
		newevent.volume = tempevent.volume;
		newevent.pitchdisplayval = tempevent.pitchdisplayval;
		newevent.pitchvalstr = tempevent.pitchvalstr;
		removedSelectedEvent();
		trackEvents.add(newevent);
		NativeAddEvent(trackpos, newevent.drawx, newevent.drawwidth, newevent.sampleStartFrame, newevent.pitchval, newevent.volume);		
		Resort();
	}
	
	/**
	 * Same as moving, but the original event stays, so the track ends up with both events.
	 */
	public void copySelectedEvent()
	{
		soundEvent tempevent = trackEvents.get(selectedeventid);
		int eventxpos = -globalSounds.xoffset - globalSounds.xtrackpadding + globalSounds.selectedTrack.ghostpos;
		eventxpos = (int)(eventxpos / globalSounds.scale);
		soundEvent newevent = new soundEvent();
		newevent.drawx = eventxpos;
		newevent.drawwidth = tempevent.drawwidth;
		newevent.sampleStartFrame = tempevent.sampleStartFrame;
		newevent.pitchval = tempevent.pitchval;
		newevent.volume = tempevent.volume;
		newevent.pitchdisplayval = tempevent.pitchdisplayval;
		newevent.pitchvalstr = tempevent.pitchvalstr;
		trackEvents.add(newevent);
		NativeAddEvent(trackpos, newevent.drawx, newevent.drawwidth, newevent.sampleStartFrame, newevent.pitchval, newevent.volume);						
		Resort();
	}
	
	/**
	 * Moves the left edge while keeping the right edge fixed. The change is ignored if the
	 * remaining width would drop below snapamount with snapping on, or below xspacing / 8 with it
	 * off. Example: drawx 100 and width 200 with left 150 give drawx 150 and width 150.
	 */
	public void setSelectedEventLeftPos(int left)
	{
		soundEvent tempevent = trackEvents.get(selectedeventid);
		if (globalSounds.usesnap)
		{
			if ((tempevent.drawx + tempevent.drawwidth) - left >= globalSounds.snapamount)
			{
				int olddrawx = tempevent.drawx;
				tempevent.drawx = left;				
				tempevent.drawwidth += olddrawx - tempevent.drawx;
				SetEventStartByID(trackpos,  selectedeventid + 1, tempevent.drawx);
				SetEventEndByID(trackpos, selectedeventid + 1, tempevent.drawwidth);
			}			
		} else
		{
			if ((tempevent.drawx + tempevent.drawwidth) - left >= globalSounds.xspacing / 8)
			{
				int olddrawx = tempevent.drawx;
				tempevent.drawx= left;				
				tempevent.drawwidth += olddrawx - tempevent.drawx;
				SetEventStartByID(trackpos,  selectedeventid + 1, tempevent.drawx);
				SetEventEndByID(trackpos, selectedeventid + 1, tempevent.drawwidth);
			}			
		}

	}

	/**
	 * The argument is the new right edge in track units; the width becomes that minus drawx, with
	 * the same minimum width as the left edge.
	 */
	public void setSelectedEventRightPos(int left)
	{
		soundEvent tempevent = trackEvents.get(selectedeventid);
				
		if (globalSounds.usesnap)
		{
			if (left - tempevent.drawx >= globalSounds.snapamount)
			{
				tempevent.drawwidth = left - tempevent.drawx;
				SetEventEndByID(trackpos, selectedeventid + 1, tempevent.drawwidth);
			}
		} else
		{
			if (left - tempevent.drawx >= globalSounds.xspacing / 8)
			{
				tempevent.drawwidth = left - tempevent.drawx;
				SetEventEndByID(trackpos, selectedeventid + 1, tempevent.drawwidth);
			}
		}
	}
	

	/**
	 * Sorts by drawx, then resolves overlaps between neighbours. An event that runs into the next
	 * one is trimmed to end where the next starts; A at 0 with width 150 and B at 100 becomes A
	 * with width 100. Trimming changes only the Java widths.
	 */
	public void Resort()
	{
		Collections.sort(trackEvents, new byxpos());
		boolean foundoverlap = true;
		int	overlappos = 0;
		
		while (foundoverlap)
		{
			foundoverlap = false;
			
			int tracksize = trackEvents.size();		
			for (int counter = 0; counter < tracksize - 1; counter++)
			{
				soundEvent currEvent = trackEvents.get(counter);
				soundEvent nextEvent = trackEvents.get(counter + 1);
				
				if ((currEvent.drawx + currEvent.drawwidth) > nextEvent.drawx)
				{
					currEvent.drawwidth = nextEvent.drawx - currEvent.drawx;
				}
				
				// A width of zero means two events share a start; the earlier of them in list
				// order is removed and the scan starts again, so after a sort, which keeps the
				// order of equal keys, a newly appended event replaces the older one at the same
				// x.
				if (currEvent.drawwidth == 0)
				{
					foundoverlap = true;
					overlappos = counter;
					break;
				}
												
				//check if event is completely overlapping the next event
				if ((currEvent.drawx >= nextEvent.drawx) && (currEvent.drawwidth <= nextEvent.drawwidth))
				{
					foundoverlap = true;
					overlappos = counter;
					break;
				}
			}
			if (foundoverlap)
			{
				// Removal also deletes the native event with the same one-based number, keeping
				// the two lists aligned.
				removeSelectedEventWithoutResort(overlappos);
			}
		}		
	}
	
	/**
	 * Moves the selected event to the ghost position in place, using the same screen-to-track
	 * conversion as moveSelectedEvent, and then re-sorts.
	 */
	public void setSelectedEventPosition()
	{
		soundEvent tempevent = trackEvents.get(selectedeventid);
		int	eventxpos;	
		eventxpos = -globalSounds.xoffset - globalSounds.xtrackpadding + globalSounds.selectedTrack.ghostpos;
		eventxpos = (int)(eventxpos / globalSounds.scale);
		tempevent.drawx = eventxpos;
		Resort();
	}
	
	/**
	 * True when the touch lies in the left arrow zone of the selected event on the selected row.
	 * Example: scale 1, arrowwidth 30 and drawx 100 give a hit for track x 71 to 99.
	 */
	public boolean isHitLeft(float xpos, float ypos, int selectedtrack)
	{
		boolean retval;
		retval = false;
		int newtrack;
		if (trackEvents != null)
		{
			if (trackEvents.size() != 0)
			{
				if ((selectedeventid < trackEvents.size()))
				{
					if (selectedeventid != -1)
					{
						soundEvent tempevent = trackEvents.get(selectedeventid);
						
						int eventxpos = -globalSounds.xoffset - globalSounds.xtrackpadding + (int)xpos;
						eventxpos = (int)(eventxpos / globalSounds.scale);
						// The row is found the same way as in GatherSelectedEvents, from the
						// screen y minus the offset and padding.
						newtrack = (int)((-globalSounds.yoffset + ypos - globalSounds.ytrackpadding) / globalSounds.yspacing);
						
						if ((eventxpos > tempevent.drawx - globalSounds.arrowwidth / globalSounds.scale) && 
								(eventxpos < tempevent.drawx) && ((newtrack == selectedtrack)))
						{			
							retval = true;			
						}					
					}
				}
			}
		}
		return(retval);
	}

	/**
	 * Mirror of isHitLeft: the zone runs from the event's right edge out to arrowwidth / scale
	 * past it, with both ends excluded.
	 */
	public boolean isHitRight(float xpos, float ypos, int selectedtrack)
	{
		boolean retval;
		retval = false;
		int newtrack;
		if (trackEvents != null)
		{
			if (trackEvents.size() != 0)
			{
				if ((selectedeventid < trackEvents.size()))
				{
					if (selectedeventid != -1)
					{
						soundEvent tempevent = trackEvents.get(selectedeventid);
						
						int eventxpos = -globalSounds.xoffset - globalSounds.xtrackpadding + (int)xpos;
						eventxpos = (int)(eventxpos / globalSounds.scale);
						newtrack = (int)((-globalSounds.yoffset + ypos - globalSounds.ytrackpadding) / globalSounds.yspacing);
						
						if ((eventxpos > (tempevent.drawx + tempevent.drawwidth)) && 
								(eventxpos < (tempevent.drawx + tempevent.drawwidth) + (globalSounds.arrowwidth) / globalSounds.scale) && ((newtrack == selectedtrack)))
						{			
							retval = true;			
						}					
					}
				}
			}
		}
		return(retval);
	}
	
	/**
	 * Takes x already in track units, unlike isPointInEvent. The search runs from the last event
	 * to the first and ignores points exactly on an edge; a hit sets selectedeventid.
	 */
	public boolean isSliceInEvent(float xpos, float ypos)
	{
		boolean retval;
		retval = false;
		int	eventxpos;		
		eventxpos = (int)xpos;	
		
		if ((trackEvents != null) && (trackEvents.size() > 0))
		{
			int tracksize = trackEvents.size();
			for (int counter = tracksize; counter > 0; counter--)
			{
				soundEvent tempevent = trackEvents.get(counter - 1);
				if ((eventxpos > tempevent.drawx) && (eventxpos < (tempevent.drawx + tempevent.drawwidth)))
				{
					retval = true;
					selectedeventid = counter - 1;
					break;			
				}
			}
		}
		return(retval);
	}	

	/**
	 * Converts a screen x to track units and returns the rightmost event strictly containing it,
	 * setting selectedeventid; ypos is not used.
	 */
	public boolean isPointInEvent(float xpos, float ypos)
	{
		boolean retval;
		retval = false;
		int	eventxpos;		
		eventxpos = -globalSounds.xoffset - globalSounds.xtrackpadding + (int)xpos;
		eventxpos = (int)(eventxpos / globalSounds.scale);
		
		if ((trackEvents != null) && (trackEvents.size() > 0))
		{
			int tracksize = trackEvents.size();
			for (int counter = tracksize; counter > 0; counter--)
			{
				soundEvent tempevent = trackEvents.get(counter - 1);
				if ((eventxpos > tempevent.drawx) && (eventxpos < (tempevent.drawx + tempevent.drawwidth)))
				{
					retval = true;
					selectedeventid = counter - 1;
					break;			
				}
			}
		}
		return(retval);
	}	
	
	/**
	 * Keeps a pitch only if it is within 0.01 of an entry in the pitch table; anything else
	 * becomes 100.
	 */
	private float validatePitch(float pitchin)
	{
		float tempval = pitchin;
		int arraylen = globalSounds.pitchvalues.length;
		boolean wasFound = false;
		for (int counter = 0; counter < arraylen; counter++)
		{
			if (Math.abs(pitchin - globalSounds.pitchvalues[counter]) < 0.01f)
			{
				wasFound = true;
				break;
			}
		}
		if (!wasFound)
		{
			tempval = 100.0f;
		}
		return(tempval);
	}

	/**
	 * Returns the table index of a pitch for the display counter, or 12, which labels as "0", when
	 * the pitch is not in the table.
	 */
	private int GetPitchValData(float bpmin)
	{
		int retval = 0;
		int arraylen = globalSounds.pitchvalues.length;
		boolean wasFound = false;
		for (int counter = 0; counter < arraylen; counter++)
		{
			if (Math.abs(bpmin - globalSounds.pitchvalues[counter]) < 0.01f)
			{
				wasFound = true;
				retval = counter;
				break;
			}
		}
		if (!wasFound)
		{
			retval = 12;
		}
		return(retval);
	}
	
	public void ClearSelections()
	{
		if (trackEvents.size() > 0)
		{
			for (int counter = 0; counter < trackEvents.size(); counter++)
			{
				soundEvent tempevent = trackEvents.get(counter);
				tempevent.selected = false;
			}
		} 
	}

	
	/**
	 * Central add path. A value of -1 for width, start, pitch or volume selects the default:
	 * defaultwidth, frame 0, pitch 100 and volume 100. Nothing is added while no sample file is
	 * set.
	 */
	public void AddEvent(int xposin, int xdrawwidth, int samplestart, float pitchval, int volume)
	{
		if (globalSounds.usermode == globalSounds.USER_TIP_LOADED_FILE)
		{
			globalSounds.usermode = globalSounds.USER_TIP_CREATED_EVENT;
		}
		if (this.samplefilename != null)
		{
			if (this.samplefilename.length() != 0)
			{
				soundEvent tempevent = new soundEvent();
				tempevent.drawx = xposin;
				tempevent.selected = false;
				if (xdrawwidth == -1)
				{
					tempevent.drawwidth = defaultwidth;
				} else
				{
					tempevent.drawwidth = xdrawwidth;
				}
				if (samplestart == -1)
				{
					tempevent.sampleStartFrame = 0;
				} else
				{
					tempevent.sampleStartFrame = samplestart;
				}
				if (pitchval == -1)
				{
					tempevent.pitchval = 100.0f;
					tempevent.pitchdisplayval = GetPitchValData(100.0f);
					if (tempevent.pitchdisplayval <= 12)
					{
						tempevent.pitchvalstr = new String(new Integer(tempevent.pitchdisplayval - 12).toString());
					} else
					{
						tempevent.pitchvalstr = new String("+" + new Integer(tempevent.pitchdisplayval - 12).toString());
					}
				} else
				{
					// Loop tracks snap pitch to the table, so a stored 103.7 that matches no entry
					// becomes 100.
					if (isloop)
					{
						pitchval = validatePitch(pitchval); 
					}
					tempevent.pitchval = pitchval;
					tempevent.pitchdisplayval = GetPitchValData(pitchval);
					if (tempevent.pitchdisplayval <= 12)
					{
						tempevent.pitchvalstr = new String(new Integer(tempevent.pitchdisplayval - 12).toString());
					} else
					{
						tempevent.pitchvalstr = new String("+" + new Integer(tempevent.pitchdisplayval - 12).toString());
					}
				}
				if (volume == -1)
				{
					tempevent.volume = 100;				
				} else
				{
					tempevent.volume = volume;
				}			
				trackEvents.add(tempevent);
				// The native copy is added before Resort, so any event Resort then removes for
				// overlapping is deleted from both lists with the same one-based number.
				NativeAddEvent(trackpos, tempevent.drawx, tempevent.drawwidth, tempevent.sampleStartFrame, tempevent.pitchval, tempevent.volume);						
				Resort();
			}
		}
	}
	
}
