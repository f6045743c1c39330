/*
 * Holds one sound's 16-bit samples. It loads them from a WAV file or a stream, resamples them
 * through the native filter to change pitch or match the tempo, and mixes them into an output
 * buffer one sample per call. LoadWaveFile or Load must run first: they fill sounddata, samplelen
 * and startpos and clear pitchfirsttime. SetPitch and DoFitBpm then rebuild sounddata from the
 * copy kept in storedupsample. Play starts playback from startpos, and each Tick advances
 * currsample until it reaches samplelen. Failures in loading or pitching return false and leave
 * text in errmessage.
 */
package loop.relooplite;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class soundObj {
	/**
	 * Native resampler from the "filter" library loaded below. The factor is a percentage, like
	 * the entries of pitchvalues. DoPitch passes a destination sized to twice the source length
	 * plus one.
	 */
	public native void	filter(short[] source,short[] dest, int factor);
	static {
		System.loadLibrary("filter");
	}	

	
	
	public static int NUM_PATTERNS=32;
	
	public String drumname;
	public short[] sounddata;
	short[] sounddatabackup;
	short[] storedupsample;
	public int samplelencount;
	int samplelencountbackup=0;
	public boolean mute;
	public int startpos=0;
	public String samplefilename;
	public boolean readnewpitch=false;
	public int samplefulllen=0;
	public int samplelocation=0;
	public int samplecount=0;
	public boolean PlaySample=false;
	public int currsample=0;
	public int samplelen=0;
	public int samplesperslot=0;
	boolean PlaySlot=false;
	int OldSlotValue=-1;
	boolean SampleDone=false;
	boolean accentset=false;
	/**
	 * Gain applied by Tick together with globalSounds.globalVolume.
	 */
	double soundmult=1;
	double volmult = 1;
	public int currentpattern=0;
	public double samplelencut=1.0;
	public double samplevolume=1.0;
	public int pitch=12;
	public boolean pitchfirsttime=false;
	public boolean dofitbpm=false;
	public String errmessage;
	String samplelenstr;
	int samplebpm=0;
	/**
	 * Resampling percentages indexed by pitch. Index 12 is 100 and leaves the rate unchanged,
	 * index 0 is 50 and index 23 is 200, so pitch must stay within 0 to 23.
	 */
	static int[] pitchvalues = {50,53,56,59,63,67,70,75,79,84,89,94,100,112,119,126,133,141,150,159,168,178,189,200};
	int samplebpmbackup=0;
	int startposbackup=0;
	int sampleendposbackup=0;
	int samplefulllenbackup=0;
	
	
	
	public soundObj()
	{
		pitch=12;
	}
	
	
	public boolean DoFitBpm()
	{
	   return(DoPitch());
	}
	
	
	/**
	 * Picks a rate percentage either from the tempo ratio, when dofitbpm is set, or from
	 * pitchvalues[pitch], then resamples. On the first call after a load it moves the original
	 * samples into storedupsample and allocates a new sounddata twice as long plus one. Later
	 * calls filter from that stored copy again, so repeated pitch changes do not stack.
	 */
	private boolean DoPitch()
	{
	   boolean retval=true;
	   try
	   {
	   int downsample=0;
	   if (dofitbpm)
	   {
		 if (samplebpm==0)
		 {
			retval=false;
			errmessage = new String("Error matching BPM.\nThe sample does not contain it's BPM in the sample's filename");
		 }
		 else
		 {
			 float bpmratio = globalSounds.bpm/samplebpm;
			 // Scaled to a percentage so it matches pitchvalues: equal tempos give 100, the
			 // neutral rate.
			 bpmratio*=100;
			 // Only 50 to 200 percent is accepted, the same span as pitchvalues.
			 if (bpmratio>200)
			 {
				 retval=false;
				 errmessage = new String("Error matching BPM.\nSample would need to shrink more than 2x. Not allowed!");	 
			 }
			 else
		     if (bpmratio<50)
			    {
			 	 retval=false;
				 errmessage = new String("Error matching BPM.\nSample would need to stretch more than 2x. Not allowed!");	 
			    }
		     else
		     {
		     int bpmratio2 = Math.round(bpmratio);
		     downsample=bpmratio2;
		     }
		 }
	   }
	   else
		 downsample=pitchvalues[pitch];
			   
       if (retval)
       {
		if (pitchfirsttime==false)
		{
		    storedupsample=null;
			storedupsample=sounddata.clone();
			int newbuffersize=(sounddata.length*2)+1;
			sounddata=new short[newbuffersize];
			System.gc();
		}
		filter(storedupsample,sounddata,downsample);
		samplelencount=sounddata.length;
		// Half the output buffer length, scaled by 100/downsample. For 1000 original samples the
		// buffer holds 2001, so a factor of 50 gives 1000*2 = 2000 and a factor of 100 gives 1000.
		samplefulllen=(int)((samplelencount/2)*(100.0f/downsample));
		pitchfirsttime=true;
       }
	   }
	   catch (Exception e)
	   {
		retval=false;
		errmessage = new String("Error changing pitch: "+samplelenstr+"\n\n"+e.getMessage());
	   }
	   catch (Throwable e)
		{
			retval=false;
			errmessage = new String("Error changing pitch: "+samplelenstr+"\n\nMost likely we are out of memory!");
		}

	   return(retval);
	}

	
	public boolean SetPitch(int PitchValue)
	{
		pitch=PitchValue;
	    return(DoPitch());
	}
	
	public void SetSampleLen(int samplelenin)
	{
		samplelen=samplelenin;
	}
	
	
	public void setStartFrame(int framein)
	{
		startpos=framein;
	}
	
	public void setSampleLocation(int location)
	{
		samplelocation = location;
	}
	
	
	
	/**
	 * Ends playback without muting. Tick then sees SampleDone set and PlaySample clear, so nothing
	 * is mixed until Play runs.
	 */
	public void ResetSound()
	{
		PlaySample=false;
		SampleDone=true;
		currsample=startpos;		
	}
	
	public long GetSampleLen()
	{
		return(samplelen);
	}
	
	public void Play()
	{
		PlaySample=true;
		SampleDone=false;
		currsample=startpos;
		mute=false;
	}
	
	/**
	 * Only sets mute. Position and flags stay as they are; Play clears mute and rewinds to
	 * startpos.
	 */
	public void Stop()
	{
		mute=true;
	}
	
	
	
	/**
	 * Mixes at most one sample into bufferin[currdata] per call. The sum is clipped to the 16-bit
	 * range.
	 */
	public void Tick(long TimeIn,short[] bufferin,int currdata)
	{
		if (mute==false)
		{
			if (SampleDone==false)
			{
				// While a sound is unfinished PlaySample is forced back on, so only reaching
				// samplelen or calling ResetSound stops it.
				PlaySample=true;
			}
			if (PlaySample)
			{
				if (currsample<samplelen)
				{
					int drummix=sounddata[currsample];
					int outmix=bufferin[currdata];
					// Example: outmix 30000 plus drummix 5000 at unit gain gives 35000, which is
					// clipped to 32767.
					bufferin[currdata]=(short)Math.max(-32768, Math.min(32767, outmix+(int)(drummix*soundmult*globalSounds.globalVolume)));
				}
				else
				{
					PlaySample=false;
					SampleDone=true;	
					accentset=false;
					currsample=startpos;
				}
				currsample++;	
			}
		}
	}
	
	/**
	 * Reads 16-bit little-endian samples from a stream whose size includes a 44-byte header. For
	 * example, size 1044 gives 1000 data bytes and 500 samples. The stream is rewound with reset
	 * before the header is skipped, so it must support reset.
	 */
	public boolean Load(InputStream fs,int size)
	{
		boolean retval=true;
		try
		{
			samplelencount=size;
			samplelencount-=44;
			int datalen=samplelencount;
			samplelencount/=2;
			sounddata=new short[samplelencount];
			samplelen=samplelencount;
			samplefulllen=samplelen;
			startpos=0;
			currsample=0;
			
		    fs.reset();
			fs.skip(44); //skip the WAV header
			
			
            
            ByteBuffer tempbuff1=ByteBuffer.allocate(datalen);
            byte[] tempdata=new byte[datalen];
            fs.read(tempdata);
 			tempbuff1.put(tempdata);
            tempbuff1.order(ByteOrder.LITTLE_ENDIAN);
            
            for (int counter1=0;counter1<(samplelencount-1);counter1++)
            {
            	sounddata[counter1]=tempbuff1.getShort(counter1*2);
            }
			
			fs.close();
			// Makes the next DoPitch store these new samples as its source.
			pitchfirsttime=false;
			// readnewpitch keeps the current pitch across one load; otherwise pitch returns to 12,
			// the neutral entry.
			if (readnewpitch)
				readnewpitch=false;
			else
			    pitch=12;
			dofitbpm=false;
		}
		catch (Exception e)
		{
			retval=false;
			errmessage = new String("Error reading sound data: \n"+e.getMessage());	 
		}
		return(retval);
	}
	
	/**
	 * Decodes through LoadWav and records the name only on success. It then takes the tempo from
	 * the first digits between underscores in the path; samplebpm stays 0 when there are none,
	 * which makes DoFitBpm fail. An exception here clears samplefilename and samplelen.
	 */
	public boolean LoadWaveFile(String filename)
	{
		boolean retval=true;
		
		try
		{
		    File tempfile = new File(filename);
		    long tempfilelen = tempfile.length();
		    FileInputStream tempfs = new FileInputStream(tempfile);
		    
		    retval=LoadWav(tempfs,tempfilelen);
		    if (retval)
		    {
			  samplefilename = filename;
		    }
		    else
		      samplefilename=null;	
		    
		    //do bpm test
            Pattern p = Pattern.compile("_([0-9]+)_");
            Matcher m = p.matcher(filename);
            dofitbpm=false;
            // find(1) starts the search at index 1. Example: "/x/loop_120_a.wav" gives samplebpm
            // 120. Underscores with no digits between them, such as "__", are no bpm.
            if(m.find(1))
            {
            	Integer bpmint= new Integer(m.group(1));
            	 samplebpm=bpmint;
            }            
            else
            	samplebpm=0;
		}
		catch(Exception e)
		{
			retval=false;
			samplefilename=null;
			samplelen=0;
			errmessage = new String("Error loading file: "+e.getMessage());	 
		}
		
		
		return(retval);
		
	}
	
	
	/**
	 * Reads fields at fixed offsets of the usual 44-byte WAV header. The byte at offset 34, the
	 * low byte of bits per sample, selects 16-bit or 8-bit, and the four bytes at offset 40 give
	 * the data size. Sample data is read from offset 44 on.
	 */
	public boolean LoadWav(FileInputStream fs,long FileLen)
	{
		boolean Is16Bit;
		boolean retval=true;
		int datalen;
		Integer sampleintdata;
		int TestVal;
		try
		{
		    fs.skip(34);
		    
		    TestVal=fs.read(); //should be 16 = 16bit wave file
		    if (TestVal==16)
		    	Is16Bit=true;
		    else
		    	Is16Bit=false;
		    
		    fs.skip(5);
		    
		    ByteBuffer sizebuff=ByteBuffer.allocate(8);
		    byte[] sizeval=new byte[4];
		    fs.read(sizeval);
		    sizebuff.put(sizeval);
		    sizebuff.put(sizeval);
		    sizebuff.order(ByteOrder.LITTLE_ENDIAN);
		    
		    int RealSize=sizebuff.getInt(0);
		    // A size that is negative or larger than the bytes after the header is replaced by
		    // what the file really holds. For example, a 1044-byte file that claims 5000 bytes
		    // reads 1000.
		    long available=Math.max(0L,FileLen-44);
		    if (RealSize<0 || RealSize>available)
		    	RealSize=(int)Math.min(available,(long)Integer.MAX_VALUE);

			samplelencount=RealSize;
			
			sampleintdata = new Integer(samplelencount);
			// Kept as text so the error messages here and in DoPitch can report the byte size.
			samplelenstr = new String(sampleintdata.toString());
			
			datalen=samplelencount;
			if (Is16Bit)
			{
				samplelencount/=2;
				sounddata=new short[samplelencount];
				samplelen=samplelencount;
				samplefulllen=samplelen;
				startpos=0;
				currsample=0;
				ByteBuffer tempbuff1=ByteBuffer.allocate(datalen);
	            byte[] tempdata=new byte[datalen];
	            fs.read(tempdata);
	 			tempbuff1.put(tempdata);
	            tempbuff1.order(ByteOrder.LITTLE_ENDIAN);
	            
	            for (int counter1=0;counter1<(samplelencount-1);counter1++)
	            {
	            	sounddata[counter1]=tempbuff1.getShort(counter1*2);
	            }
			}
			else //read in as 8 bit, samplelencount will be correct!
			{
			  sounddata=new short[samplelencount];
			  samplelen=samplelencount;
			  samplefulllen=samplelen;
			  startpos=0;
			  currsample=0;
			  ByteBuffer tempbuff1=ByteBuffer.allocate(datalen);
	          byte[] tempdata=new byte[datalen];
	          fs.read(tempdata);
	 		  tempbuff1.put(tempdata);
	          
	          for (int counter1=0;counter1<(samplelencount-1);counter1++)
	          {
	        	// 8-bit WAV data is unsigned. The low byte is taken, shifted by 128 into
	        	// -128..127, and scaled by 32760/128. Example: 192 becomes 64, then 0.5, then
	        	// 16380.
	        	int tempval = (short)(tempbuff1.getChar(counter1)&0x00ff);
	          	tempval-=128;
	          	double multval = 1-((128-tempval)/128.0);
	          	multval*=32760;
	          	sounddata[counter1]=(short)multval;
	          }

			}
			fs.close();
			pitchfirsttime=false;
			if (readnewpitch)
				readnewpitch=false;
			else
			   pitch=12;
		}
		catch (IOException e)
		{
			retval=false;
			errmessage = new String("Error reading sound data: "+samplelenstr+"\n\n"+e.getMessage());	 
		}
		return(retval);
	}
	
}
