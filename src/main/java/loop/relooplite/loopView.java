/*
 * Draws a ten-track timeline editor as an Android View and turns touches into edits of state kept
 * in static fields of globalSounds. onDraw layers a bar grid, each track's events, the selection
 * box, a bar-number ruler with loop and playback carets, a track-name and FX column, the menu icon
 * and tip drawables. onTouchEvent drives a mode machine held in globalSounds.CURRENTMODE:
 * ACTION_DOWN picks a mode from where the finger lands, ACTION_MOVE updates offsets, ghosts or
 * loop ends, and ACTION_UP commits the edit and usually returns to NONE. Posted Runnables handle
 * long-press and edge auto-scroll, and a fling starts a decelerating scroll.
 */
package loop.relooplite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.TimerTask;

public class loopView extends View 
{
	/**
	 * Corners of the rubber-band selection, stored as screen pixels with xoffset/xtrackpadding and
	 * yoffset/ytrackpadding removed but not divided by scale. OldSelect is fixed on ACTION_DOWN;
	 * NewSelect follows the finger on ACTION_MOVE and is nudged by performTimerMove while
	 * auto-scrolling, so the corner stays on the same content.
	 */
	float NewSelectX, NewSelectY, OldSelectX, OldSelectY;
	
	/**
	 * Set through setParentActivity and used for showMenu and openFXDialog; the other activity
	 * calls in this class go through globalSounds.mainactivity instead.
	 */
	ReLoop mainactivity;
	int mywidth; 
	/**
	 * Refreshed from the view size at the start of every onDraw; the menu-icon hit test in
	 * onTouchEvent reads them, so it uses the size of the latest frame. They are still 0 when
	 * SetScaling runs from the constructor.
	 */
	int drawwidth, drawheight;
	/**
	 * Upper limits for the drag pan in MOVING_SCREEN, captured in SetScaling. If SetScaling is
	 * skipped because globalSounds.Initialized is already true, both stay 0.
	 */
	int originalxoffset,originalyoffset;
	
	
    /**
     * Fling animation state written by onAnimateMove and read by every onAnimateStep: the easing
     * curve, the start and end times in milliseconds, and the total pixel shift to reach at the
     * end.
     */
    Interpolator animateInterpolator;
    private long startTime;
    private long endTime;
    private float totalAnimDx, totalAnimDy;
	
	/**
	 * Paints are built once in the constructor and reused by every onDraw call.
	 */
	Paint linepaint, playingbarpaint, fxname, fxtext, selectedtrackname, box, trackname, heavyline, backgroundpaint, infotext, temppaint; 
	
	Drawable trackfolder, trashicon, menuicon;
	
	/**
	 * Last touch point, set on ACTION_DOWN and again at the end of every ACTION_MOVE, so distances
	 * computed in ACTION_MOVE are measured from the previous event, not from where the finger went
	 * down. xdiff/ydiff hold the latest per-event delta.
	 */
	float OldX,OldY,xdiff, ydiff;
	
	
	/**
	 * Scratch rectangles reused across drawing steps; each step sets all four edges before
	 * drawing, so nothing carries over between steps. temprect6 is the FX box handed to
	 * drawFXText.
	 */
	RectF temprect = new RectF(); 	
	RectF temprect5 = new RectF(); 	
	RectF temprect6 = new RectF(); 	
	
	
	/**
	 * Milliseconds before mTask fires as a long press and before the first auto-scroll step of
	 * mSelectionTimer; REPEAT_INTERVAL is the gap between later scroll steps.
	 */
	private static final int INITIAL_DELAY = 650;
    private static final int REPEAT_INTERVAL = 110;
    
    GestureDetector mGestureDetector;
    
	/**
	 * Reused boxed integer for bar and track labels; in the track loop it also selects the FX case
	 * by auto-unboxing.
	 */
	Integer tempint = new Integer(1);
	/**
	 * Screen coordinate shared by the three measuring loops in onDraw; each loop resets it to 0
	 * before starting.
	 */
	int position = 0;
    
    
	/**
	 * Edge auto-scroll flags, raised in ACTION_MOVE while the finger is inside an edge band and
	 * read by performTimerMove on each tick; all four are cleared when a selection drag starts.
	 */
	boolean scrollright = false;
	boolean scrollleft = false;
	boolean scrollup = false;
	boolean scrolldown = false;
	
	/**
	 * Grid counters: counter indexes divisions, flip alternates 0 and 1, and barcounter rises once
	 * every two divisions, so one bar spans two divisions.
	 */
	int counter = 0;
	int flip = 0;
	int barcounter = 1;
	
	 /**
	  * Set true by stopAnimation and at the start of every touch event; only onFling clears it,
	  * and onAnimateStep stops rescheduling while it is set.
	  */
	 private boolean stopanimation = false;
	    
	    /**
	     * Offsets at the moment of the fling; onAnimateStep adds the eased distance to these
	     * instead of accumulating onto the current offsets.
	     */
	    int startxoffset=0;
	    int startyoffset=0;
    
	public loopView(Context context, AttributeSet attrs) 
	{    

		super(context, attrs);
		
		temppaint = new Paint();
		temppaint.setColor(Color.RED);
		temppaint.setStyle(Style.FILL);
		
		
		backgroundpaint = new Paint();
		backgroundpaint.setColor(Color.rgb(241, 241, 255));
		backgroundpaint.setStyle(Style.FILL);	
		
		heavyline = new Paint();
		heavyline.setColor(Color.DKGRAY);
		heavyline.setAntiAlias(true);
		
		heavyline.setDither(true);
		
		
		linepaint = new Paint();		
		linepaint.setColor(Color.BLACK);		
		linepaint.setStyle(Style.STROKE);
		linepaint.setDither(true);
		
		playingbarpaint = new Paint();
		playingbarpaint.setColor(Color.BLUE);
		playingbarpaint.setAlpha(80);
		playingbarpaint.setStyle(Style.FILL);
		
		fxname = new Paint();
		fxname.setColor(Color.rgb(140,140,140));
		fxname.setStyle(Style.FILL);
		
		fxtext = new Paint();
		fxtext.setColor(Color.WHITE);
		fxtext.setAntiAlias(true);
		
		selectedtrackname = new Paint();
		selectedtrackname.setColor(Color.RED);
		selectedtrackname.setStyle(Style.FILL);
		
		box = new Paint();
		box.setColor(Color.LTGRAY);
		box.setStyle(Style.FILL);
		
		trackname = new Paint();
		trackname.setColor(Color.rgb(228,155,18));
		trackname.setStyle(Style.FILL);
		trackname.setAntiAlias(true);
		
		
				
		// getDrawable(int) loads each drawable once here; onDraw only changes bounds and draws
		// them.
		trackfolder  = this.getResources().getDrawable(R.drawable.folderbutton);
		
		trashicon  = this.getResources().getDrawable(R.drawable.trash);

	
		menuicon  = this.getResources().getDrawable(R.drawable.menuicon);
		
				
		// SetScaling multiplies the shared sizes in globalSounds in place, so the flag keeps a
		// recreated view from scaling them again; at density 2.0 a second run would turn a size of
		// 10 into 40 instead of 20.
		if (globalSounds.Initialized==false)
		{
			SetScaling();
			globalSounds.Initialized=true;
		}
		
		infotext = new Paint();

		infotext.setColor(Color.BLACK);
		infotext.setDither(true);
		infotext.setTextSize(16);
		infotext.setAntiAlias(true);
		
		// Receives every touch event from onTouchEvent; only onFling is handled, to start the
		// decelerating scroll.
		mGestureDetector = new GestureDetector(context, new GestureListener());
		
	}
	
	  /**
	   * Must be called before the menu icon or FX area is touched, since those paths call methods
	   * on mainactivity.
	   */
	  public void setParentActivity(ReLoop in)
	  {
		  mainactivity = in;
	  }
	
	/**
	 * The next onAnimateStep sees the flag, returns without moving, and posts no further step.
	 */
	public void stopAnimation() {
        stopanimation = true;
    }
	
	/**
	 * Converts layout sizes in globalSounds from density-independent units to pixels by
	 * multiplying by display density and truncating to int, e.g. 15 at density 1.5 gives 22.
	 * Values derived from xspacing (snap amounts, InitBPMSettings) are computed after xspacing is
	 * scaled, so they use pixel sizes.
	 */
	public void SetScaling()
	{

		// Stored for onDraw and onTouchEvent, which size the menu icon and tip drawables as
		// multiples of it, such as 50 * DPIVAL for the menu square.
		globalSounds.DPIVAL = this.getContext().getResources().getDisplayMetrics().density; 
		

		globalSounds.xtrackpadding = (int)(globalSounds.xtrackpadding * this.getContext().getResources().getDisplayMetrics().density); // this is space for track names
		
		
		globalSounds.ytrackpadding = (int)(globalSounds.ytrackpadding * this.getContext().getResources().getDisplayMetrics().density); // this is space for bar numbers
	
		
		globalSounds.mixerknobsizex = (int)(globalSounds.mixerknobsizex * this.getContext().getResources().getDisplayMetrics().density);
		globalSounds.mixerknobsizey = (int)(globalSounds.mixerknobsizey * this.getContext().getResources().getDisplayMetrics().density);
		
		
		globalSounds.basepadding = (int) (globalSounds.basepadding * this.getContext().getResources().getDisplayMetrics().density);
		
		
		globalSounds.roundradius =  (int) (globalSounds.roundradius * this.getContext().getResources().getDisplayMetrics().density);  
		globalSounds.trackradius =  (int) (globalSounds.trackradius * this.getContext().getResources().getDisplayMetrics().density);
		
		globalSounds.arrowwidth =  (int) (globalSounds.arrowwidth * this.getContext().getResources().getDisplayMetrics().density);  
		globalSounds.bartextoffset =  (int) (globalSounds.bartextoffset * this.getContext().getResources().getDisplayMetrics().density); 
		
		
		globalSounds.xoffset = (int) (globalSounds.xoffset * this.getContext().getResources().getDisplayMetrics().density);
		globalSounds.xspacing = (int) (globalSounds.xspacing * this.getContext().getResources().getDisplayMetrics().density);
		globalSounds.defaultxspacing = (int) (globalSounds.defaultxspacing * this.getContext().getResources().getDisplayMetrics().density);
		globalSounds.caretwidth = (int) (globalSounds.caretwidth * this.getContext().getResources().getDisplayMetrics().density);

		// xoffset is already scaled here, but yoffset is only scaled further down, so
		// originalxoffset holds the scaled value and originalyoffset the value before scaling.
		originalxoffset = globalSounds.xoffset;
		originalyoffset = globalSounds.yoffset;	
		
		// Kept as a float, so this one size is not truncated.
		globalSounds.nametextsize = globalSounds.nametextsize * this.getContext().getResources().getDisplayMetrics().density;
		globalSounds.nametextyoffset = (int) (globalSounds.nametextyoffset * this.getContext().getResources().getDisplayMetrics().density); 
		

		
		
		globalSounds.yspacing = (int) (globalSounds.yspacing * this.getContext().getResources().getDisplayMetrics().density);
		globalSounds.defaultyspacing = (int) (globalSounds.defaultyspacing * this.getContext().getResources().getDisplayMetrics().density);
		globalSounds.yoffset = (int) (globalSounds.yoffset * this.getContext().getResources().getDisplayMetrics().density);
		
		globalSounds.movemag = (int) (globalSounds.movemag * this.getContext().getResources().getDisplayMetrics().density);

		
		globalSounds.pitchrectsize = (int) (globalSounds.pitchrectsize * this.getContext().getResources().getDisplayMetrics().density);
		
		
		// Snap step is a quarter division and barsnapamount is two divisions, which is one bar;
		// with xspacing 80 positions snap to multiples of 20 and a bar is 160.
		globalSounds.snapamount = globalSounds.xspacing/4;
		globalSounds.barsnapamount = globalSounds.xspacing*2;
		
		// Recomputes samplesperviewdivision from the freshly scaled xspacing; running it before
		// the scaling would give a value twice too large at density 2.
		InitBPMSettings();
		
		globalSounds.loopviewheight = drawheight;
		globalSounds.loopviewwidth = drawwidth;
		
		// Called last, once spacing, snap amounts and samplesperviewdivision are in place.
		trackObj.InitSampleSettings();
		
		
	}
	
	 
	
	
    /**
     * Drawing order sets the layering: background, grid, track events, selection box, ruler band,
     * bar numbers, loop shading and carets, left column mask, name and FX boxes, the ghost, the
     * corner mask, menu icon, then tips on top.
     */
    public void onDraw(Canvas canvas) 
    {
    	
    	super.onDraw(canvas);
    	
    	// View size is read every frame and published to globalSounds so code outside this view
    	// sees the current size.
    	drawwidth = this.getWidth();
    	drawheight = this.getHeight();
    	
    	globalSounds.loopviewheight = drawheight;
		globalSounds.loopviewwidth = drawwidth;
    	
    	
    		temprect.left = 0;
	    	temprect.top = 0;
	    	temprect.right = drawwidth;
	    	temprect.bottom = drawheight;

      	    canvas.drawRect(temprect, backgroundpaint); 
    	
    	  
    	

		// measure out tracks

    	 
    	position =0;
    	counter =0;
    	flip = 0;
    	barcounter = 1;
		// Division x is xtrackpadding + xoffset + counter * xspacing * scale; with padding 100,
		// xoffset -50, xspacing 80 and scale 1 the lines fall at 50, 130, 210 and so on. The loop
		// starts at division 0 even when scrolled, skips positions at or below 0, and stops after
		// the first line at or past the right edge.
		while (position < drawwidth) // measure out bars
		{
			
			
			
			//anything before here is padding
			position = globalSounds.xtrackpadding + globalSounds.xoffset + (int)((counter)* globalSounds.xspacing*globalSounds.scale);
			
			if (position > 0) // means at end of trackname padding
			{
				canvas.drawLine(position, globalSounds.ytrackpadding, position, drawheight , heavyline);
			}
			
			// On the first division of each bar a second line one pixel to the right makes bar
			// starts look thicker than the mid-bar division.
			if (flip==0 && position > 0)
			{
				//lets draw something here, so lets draw a hit every other bar
				canvas.drawLine(position+1, globalSounds.ytrackpadding, position+1, drawheight , heavyline);
				
			}
			
			
			counter++;
			flip++;
			
			if (flip > 1) // next bar
			{
				barcounter++;
				flip=0;
				
			}
			
			
	
			
		}
		
		
		// Only track1 is checked; tracks 2 to 10 are drawn whenever track1 exists.
		if (globalSounds.track1!=null)
		{
			
			  		
	        //draw lines in each track
	  		
	  		 
	  		globalSounds.track1.Draw(canvas); 
	  		
	  		
	  		
	  		globalSounds.track2.Draw(canvas); 
	  		globalSounds.track3.Draw(canvas); 
	  		
	  		globalSounds.track4.Draw(canvas); 
	  		
	  		globalSounds.track5.Draw(canvas); 
	  		globalSounds.track6.Draw(canvas); 
	  		
	  		globalSounds.track7.Draw(canvas); 
	  		
	  		globalSounds.track8.Draw(canvas); 
	  		globalSounds.track9.Draw(canvas); 
	  		
	  		globalSounds.track10.Draw(canvas); 
	  	
		}
		
		
        // Adds the offsets back to turn the stored selection corners into screen pixels; min and
        // max are picked on each axis so the rectangle is never inverted, whichever way the finger
        // dragged.
        if (globalSounds.CURRENTMODE==globalSounds.SELECTING_EVENTS && globalSounds.drawselectionbox==true)
        {

        	if (OldSelectX < NewSelectX)
	    	{
	    		temprect.left = globalSounds.xtrackpadding+globalSounds.xoffset + (int)OldSelectX;
	    		temprect.right = globalSounds.xtrackpadding+globalSounds.xoffset + (int)NewSelectX;
	    		
	    		
	    	} else
	    		 {
	    		
	    		temprect.left = globalSounds.xtrackpadding+globalSounds.xoffset + (int)NewSelectX;
	    		temprect.right = globalSounds.xtrackpadding+globalSounds.xoffset + (int)OldSelectX;
	    		   
	    		  }
		    
	    	if (OldSelectY < NewSelectY)
		    {
		    	temprect.top = globalSounds.yoffset + globalSounds.ytrackpadding + (int)OldSelectY;
		    	temprect.bottom = globalSounds.yoffset + globalSounds.ytrackpadding + (int)NewSelectY;
		    	
		    } else
		    {
		    	temprect.top = globalSounds.yoffset+ globalSounds.ytrackpadding + (int)NewSelectY;
		    	temprect.bottom = globalSounds.yoffset+ globalSounds.ytrackpadding + (int)OldSelectY;
		    } 
		        
			canvas.drawRect(temprect, linepaint);
	                
        }
        
        

       

      
		// Ruler band painted over the track area, hiding events that scroll up under the top
		// padding.
		canvas.drawRect(0, 0, drawwidth , globalSounds.ytrackpadding, box);
		
		
		
		position =0;
    	counter =0;
    	barcounter = 1;
    	flip = 0;
		// Same division arithmetic as the grid loop, repeated so bar numbers are painted on top of
		// the ruler band. barcounter still advances for divisions left of the view, so labels stay
		// tied to absolute bars: divisions 0, 2, 4 read 1, 2, 3 whatever the scroll.
		while (position < drawwidth) // measure out bars
		{
			
			
			
			//anything before here is padding
			position = globalSounds.xtrackpadding + globalSounds.xoffset + (int)((counter)* globalSounds.xspacing*globalSounds.scale);
			
			
			
			if (flip==0 && position > 0)
			{
				// bar number every other division
				tempint = new Integer(barcounter);
				canvas.drawText(tempint.toString(), position, globalSounds.ytrackpadding-globalSounds.bartextoffset, infotext);
				
			}
			
			counter++;
			flip++;
			
			if (flip > 1) // next bar
			{
				barcounter++;
				flip=0;
				
			}
			
	
			
		}
		

        //draw loop
        
        
        if (globalSounds.loopison)
        {
	    	  // Loop ends are in timeline units, so they are multiplied by scale before the
	    	  // offsets are added; the shading covers only the ruler band.
	    	  temprect.left = globalSounds.xtrackpadding+globalSounds.xoffset + (int)(globalSounds.loopleftpos*globalSounds.scale);
		      temprect.right = globalSounds.xtrackpadding+globalSounds.xoffset + (int)(globalSounds.looprightpos*globalSounds.scale);
		      temprect.top = 0;
		      temprect.bottom = globalSounds.ytrackpadding;
		        
		      canvas.drawRect(temprect, playingbarpaint);
		    
        }
      
     
        // Left caret starts at the loop start and extends caretwidth pixels to the right, so it
        // lies inside the loop region.
        temprect.left = globalSounds.xtrackpadding+globalSounds.xoffset + (int)(globalSounds.loopleftpos*globalSounds.scale);
	    temprect.right = temprect.left + globalSounds.caretwidth;
	      
   
	      
	      temprect.top = 0;
	      temprect.bottom = globalSounds.ytrackpadding;
	      
	      globalSounds.leftloopcaret.setBounds((int)temprect.left, (int)temprect.top, (int)temprect.right, (int)temprect.bottom);
	      globalSounds.leftloopcaret.setAlpha(255); // loop must always be visible
	      globalSounds.leftloopcaret.draw(canvas);
    	
    	
    	canvas.drawLine(globalSounds.xtrackpadding+globalSounds.xoffset + (globalSounds.loopleftpos*globalSounds.scale), globalSounds.ytrackpadding, globalSounds.xtrackpadding+globalSounds.xoffset + (globalSounds.loopleftpos*globalSounds.scale), drawheight , linepaint );

    	
    	// Right caret ends at the loop end, its left edge caretwidth - 1 pixels before it,
    	// mirroring the left caret so both sit inside the loop.
    	temprect.left = globalSounds.xtrackpadding+globalSounds.xoffset + (int)(globalSounds.looprightpos*globalSounds.scale) - (globalSounds.caretwidth-1);
	      
    	  temprect.right = temprect.left + globalSounds.caretwidth;
	      
	      
	      
  	      temprect.top = 0;
	      temprect.bottom = globalSounds.ytrackpadding;
	      
	      globalSounds.rightloopcaret.setBounds((int)temprect.left, (int)temprect.top, (int)temprect.right, (int)temprect.bottom);
	      globalSounds.rightloopcaret.setAlpha(255);
	      globalSounds.rightloopcaret.draw(canvas);
	    	
	    	
	      canvas.drawLine(globalSounds.xtrackpadding+globalSounds.xoffset + (int)(globalSounds.looprightpos*globalSounds.scale), globalSounds.ytrackpadding, globalSounds.xtrackpadding+globalSounds.xoffset + (globalSounds.looprightpos*globalSounds.scale), drawheight , linepaint);
		
		    
		    //draw caret pos
	      
	      
	      if (globalSounds.leftposcaret!=null)
	      {
	    		 // Playback caret is centred on caretleftpos by moving its box left by half the
	    		 // caret width.
	    		 temprect.left = globalSounds.xtrackpadding+globalSounds.xoffset + (int)(globalSounds.caretleftpos*globalSounds.scale) - (globalSounds.caretwidth/2);
			      temprect.right = temprect.left + globalSounds.caretwidth;
			      
			      temprect.top = 0;
			      temprect.bottom = globalSounds.ytrackpadding;
			      
			      globalSounds.leftposcaret.setBounds((int)temprect.left, (int)temprect.top, (int)temprect.right, (int)temprect.bottom);
			      globalSounds.leftposcaret.setAlpha(255);
			      globalSounds.leftposcaret.draw(canvas);
		    	
		    	
		    	canvas.drawLine(globalSounds.xtrackpadding+globalSounds.xoffset + (int)(globalSounds.caretleftpos*globalSounds.scale), globalSounds.ytrackpadding, 
		    			globalSounds.xtrackpadding+globalSounds.xoffset + (int)(globalSounds.caretleftpos*globalSounds.scale), drawheight , linepaint);
		
	      }
		
	      // Masks the name column, hiding events scrolled under it before the name and FX boxes
	      // are drawn.
	      canvas.drawRect(0,0, globalSounds.xtrackpadding, drawheight, box);  
		
			
		
        position = 0;
        counter = 0;
		// Each track row is yspacing tall: the top half holds the name box and the bottom half the
		// FX box, both inset by basepadding. With ytrackpadding 40, yoffset 0, yspacing 100 and
		// basepadding 5, row 0 has name 40..85 and FX 90..135, and row 1 starts at 140. Rows keep
		// coming until the view bottom, so rows past the tenth still get boxes.
		while (position < drawheight) // track name and FX boxes
		{
			//anything before here is padding
			position = globalSounds.ytrackpadding + globalSounds.yoffset  + counter * globalSounds.yspacing;
			
			temprect5.left = globalSounds.basepadding;
	    	temprect5.right = globalSounds.xtrackpadding - globalSounds.basepadding;
	    	temprect5.top = position;
	    	temprect5.bottom = position + (globalSounds.yspacing/2 - globalSounds.basepadding);

	    	// selectedtracknum is the row touched in the name column and is reset to -1 on
	    	// ACTION_UP; while the name half is held the box turns solid red instead of the folder
	    	// drawable.
	    	if (counter == selectedtracknum)
	    	{
	    		if (globalSounds.CURRENTMODE==globalSounds.TOUCHING_TRACK_NAMES)
	    		{
	    			canvas.drawRect(temprect5, selectedtrackname);
	    		} else
	    		{
	    			

					
			    	trackfolder.setBounds((int)temprect5.left,(int) temprect5.top, (int)temprect5.right, (int)temprect5.bottom);
			    	
			    	trackfolder.draw(canvas);
	    		}
	       	    
	    	} else
	    	{
	    		
	    		trackfolder.setBounds((int)temprect5.left,(int) temprect5.top, (int)temprect5.right, (int)temprect5.bottom);
		    	
		    	trackfolder.draw(canvas);

	    	}
	    	
	    	// While an event is dragged, the trash drawable covers the name box of the row being
	    	// dragged from; releasing anywhere left of xtrackpadding deletes it in ACTION_UP.
	    	if (counter == resizeselectedtrack && globalSounds.CURRENTMODE==globalSounds.COPYING_EVENT)
	    	{
	    		trashicon.setBounds((int)temprect5.left,(int) temprect5.top, (int)temprect5.right, (int)temprect5.bottom);
		    	
		    	trashicon.draw(canvas);
	    	}
	    	
	    	
	    	temprect6.left = globalSounds.basepadding;
	    	temprect6.right = globalSounds.xtrackpadding - globalSounds.basepadding;
	    	temprect6.top = position + globalSounds.yspacing/2;
	    	temprect6.bottom = position + (globalSounds.yspacing - globalSounds.basepadding);

	    	if (counter == selectedtracknum)
	    	{
	    		if (globalSounds.CURRENTMODE==globalSounds.SETTING_FX)
	    		{
	    			canvas.drawRect(temprect6, selectedtrackname);	
	    		} else
	    		{
	    			
	    			canvas.drawRect(temprect6, fxname);
	    		}
	    		
	    	} else
	    	{
	    		canvas.drawRect(temprect6, fxname);
	    	}
	    	
	    	
	    	// FX label sits 2 * basepadding from the left and 2 * basepadding above the row
	    	// bottom.
	    	canvas.drawText("FX", globalSounds.basepadding*2, position + globalSounds.yspacing - globalSounds.basepadding*2, fxtext);
	    		
		   
		    
	    	
	    	// Labels are 1-based; the y offset yspacing / 4.5 puts the number about a quarter down
	    	// the row, e.g. 22 for yspacing 100.
	    	tempint = new Integer(counter+1);
			canvas.drawText(tempint.toString(), globalSounds.basepadding*3, position + (int)(globalSounds.yspacing/4.5f), infotext);
			
			
			
			
			// Values 1 to 10 pick track1 to track10; higher row numbers fall to default and get no
			// effect text.
			switch (tempint) // fx status for this track
			{
				case 1: 
				{
					 
					
					drawFXText(canvas, globalSounds.track1, temprect6);
					
					
					break;
				}
				case 2: 
				{
					
					drawFXText(canvas, globalSounds.track2, temprect6);

					
					break;
				}
				case 3: 
				{
					
					
					drawFXText(canvas, globalSounds.track3, temprect6);
					break;
				}
				case 4: 
				{
					
					
					drawFXText(canvas, globalSounds.track4, temprect6);
					
					break;
				}
				case 5: 
				{
					
					drawFXText(canvas, globalSounds.track5, temprect6);

					
					break;
				}
				case 6: 
				{
					
					
					drawFXText(canvas, globalSounds.track6, temprect6);
					
					break;
				}
				case 7: 
				{
					
					drawFXText(canvas, globalSounds.track7, temprect6);

					
					break;
				}
				case 8: 
				{
					
					drawFXText(canvas, globalSounds.track8, temprect6);


					
					break;
				}
				case 9: 
				{
					
					drawFXText(canvas, globalSounds.track9, temprect6);

					
					break;
				}
				case 10: 
				{
					
					drawFXText(canvas, globalSounds.track10, temprect6);

					
					break;
				}
				
				
				default: {break;}
				
			}
			
			
			counter++;
			
			
		}
		
	
		// Drawn after the name column so a dragged ghost stays visible over it, including over the
		// trash icon.
		if (globalSounds.selectedTrack!=null) globalSounds.selectedTrack.DrawGhost(canvas);
		
		// Masks the corner where the ruler band and name column meet, hiding grid lines and
		// numbers scrolled under it.
		canvas.drawRect(0,0, globalSounds.xtrackpadding, globalSounds.ytrackpadding, box);  
		 
			
		 // menu icon
			
			
			temprect5.left = drawwidth-(50*globalSounds.DPIVAL);
		  	// Menu icon fills a square 50 dp wide in the top-right corner; ACTION_DOWN tests the
		  	// same square before any other hit test.
		  	temprect5.right = drawwidth;
		  	temprect5.top = 0;
		  	temprect5.bottom = 50*globalSounds.DPIVAL;
		  	            
		  	
		  	menuicon.setBounds((int)temprect5.left,(int) temprect5.top, (int)temprect5.right, (int)temprect5.bottom);
	    	
	    	menuicon.draw(canvas);
		 
		 
		 
    	
    	
    	// Tip boxes are 350 dp wide, start 20 dp right of the name column and are centred
    	// vertically; each block tests its own condition, so the first-run tip can be drawn on top
    	// of a usermode tip.
    	if (globalSounds.showusertips)
    	{
    		if (globalSounds.usermode==globalSounds.USER_FILE_NEW)
    		{
    			// draw tip
    	     	temprect.top = drawheight/2 - (int)(40.0f * globalSounds.DPIVAL);     		
        		temprect.bottom = temprect.top +  (int)(80.0f * globalSounds.DPIVAL);     
    			
    			temprect.left = globalSounds.xtrackpadding + (int)(20.0f * globalSounds.DPIVAL);
    			temprect.right = temprect.left + (int)(350.0f * globalSounds.DPIVAL);
    			
    			globalSounds.soundloadtip.setBounds((int)temprect.left, (int)temprect.top, (int)temprect.right, (int)temprect.bottom);
    			globalSounds.soundloadtip.setAlpha(255); 
    			
    			globalSounds.soundloadtip.draw(canvas);	
    			
    			
    		}
    		
    		if (globalSounds.usermode==globalSounds.USER_TIP_LOADED_FILE)
    		{
    			// draw tip
    	     	temprect.top = drawheight/2 - (int)(40.0f * globalSounds.DPIVAL);     		
        		temprect.bottom = temprect.top +  (int)(80.0f * globalSounds.DPIVAL);     
    			
    			temprect.left = globalSounds.xtrackpadding + (int)(20.0f * globalSounds.DPIVAL);
    			temprect.right = temprect.left + (int)(350.0f * globalSounds.DPIVAL);
    			
    			globalSounds.soundloadtip2.setBounds((int)temprect.left, (int)temprect.top, (int)temprect.right, (int)temprect.bottom);
    			globalSounds.soundloadtip2.setAlpha(255); 
    			
    			globalSounds.soundloadtip2.draw(canvas);	
    			
    			
    		}
    		

    		
    		// This tip is 200 dp tall instead of 80, so its top sits 100 dp above the middle to
    		// stay centred.
    		if (globalSounds.usermode==globalSounds.USER_TIP_CREATED_EVENT)
    		{
    			// draw tip
    	     	temprect.top = drawheight/2 - (int)(100.0f * globalSounds.DPIVAL);     		
        		temprect.bottom = temprect.top +  (int)(200.0f * globalSounds.DPIVAL);     
    			
    			temprect.left = globalSounds.xtrackpadding + (int)(20.0f * globalSounds.DPIVAL);
    			temprect.right = temprect.left + (int)(350.0f * globalSounds.DPIVAL);
    			
    			globalSounds.soundloadtip4.setBounds((int)temprect.left, (int)temprect.top, (int)temprect.right, (int)temprect.bottom);
    			globalSounds.soundloadtip4.setAlpha(255); 
    			
    			globalSounds.soundloadtip4.draw(canvas);	
    			
    			
    		}
    		    		
    		if (globalSounds.showfirstrun)
    		{
    			// draw tip
    	     	temprect.top = drawheight/2 - (int)(40.0f * globalSounds.DPIVAL);     		
        		temprect.bottom = temprect.top +  (int)(80.0f * globalSounds.DPIVAL);     
    			
    			temprect.left = globalSounds.xtrackpadding + (int)(20.0f * globalSounds.DPIVAL);
    			temprect.right = temprect.left + (int)(350.0f * globalSounds.DPIVAL);
    			
    			globalSounds.soundloadtip3.setBounds((int)temprect.left, (int)temprect.top, (int)temprect.right, (int)temprect.bottom);
    			globalSounds.soundloadtip3.setAlpha(255); 
    			
    			globalSounds.soundloadtip3.draw(canvas);	
    			
    			
    		}
    	}
    	
    	// Drawn whenever a selection is in progress and the flag is set, independent of
    	// showusertips.
    	if (globalSounds.showselecthelptip && globalSounds.CURRENTMODE==globalSounds.SELECTING_EVENTS)
    	{
    		// draw tip
	     	temprect.top = drawheight/2 - (int)(40.0f * globalSounds.DPIVAL);     		
    		temprect.bottom = temprect.top +  (int)(80.0f * globalSounds.DPIVAL);     
			
			temprect.left = globalSounds.xtrackpadding + (int)(20.0f * globalSounds.DPIVAL);
			temprect.right = temprect.left + (int)(350.0f * globalSounds.DPIVAL);
			
			globalSounds.selecttip.setBounds((int)temprect.left, (int)temprect.top, (int)temprect.right, (int)temprect.bottom);
			globalSounds.selecttip.setAlpha(255); 
			
			globalSounds.selecttip.draw(canvas);	
    		
    	}

    	

    	
    	
    }
    
    
    
    /**
     * Writes a label for each effect whose on/off getter returns false, stacked 10, 20 and 30 dp
     * below the top of the FX box. x is five times the box's left edge, i.e. 5 * basepadding; with
     * basepadding 5 the labels start at 25.
     */
    public void drawFXText(Canvas canvas, trackObj objin, RectF rectin)
    {
    	
    	if (objin.getTrackDelayOnOff()==false)
    	{
    		canvas.drawText("DLY", rectin.left*5, rectin.top + 10.0f * globalSounds.DPIVAL, fxtext);   
    		
    	}
    	
    	if (objin.getTrackFilterOnOff()==false)
    	{
    		canvas.drawText("FLT", rectin.left*5, rectin.top + 20.0f * globalSounds.DPIVAL, fxtext);  
    		
    	}
    	
    	if (objin.getTrackDistortionOnOff()==false)
    	{
    		canvas.drawText("DST", rectin.left*5, rectin.top + 30.0f * globalSounds.DPIVAL, fxtext);  
    		
    	}
    	
    	
    	
    }
    
    

	  /**
	   * One beat spans xspacing * 2 / 4 pixels because a bar of two divisions holds four beats.
	   * pixels per second is that times bpm / 60, and samplerate divided by it gives samples per
	   * timeline unit. With xspacing 80, bpm 120 and samplerate 44100: 40 px per beat, 2 beats per
	   * second, 80 px per second, 551.25 samples per unit. Must be rerun whenever bpm, samplerate
	   * or xspacing changes.
	   */
	  public static void InitBPMSettings()
	  {
		  
		  // samples per view drawing division, from bpm and samplerate
		  
		  float onebeatviewdivision =  (float)(globalSounds.xspacing *2) / 4.0f; 
		  
		  float beatspersec =  globalSounds.bpm / 60.0f;
		  
		  float pixelspersec = onebeatviewdivision * beatspersec;
		  
		  
		  float samplesperviewdivisionf = (float)globalSounds.samplerate / pixelspersec;
		  
		  globalSounds.samplesperviewdivision = samplesperviewdivisionf;
		  
	    
	    
	    
	  }
	  
	  
	  public void UpdateCaretPos()
	  {
		  
		  // Converts the play position from samples back to timeline units; with 551.25 samples
		  // per unit, sample 44100 maps to 80.
		  globalSounds.caretleftpos = (int)((float)globalSounds.currentsample / globalSounds.samplesperviewdivision);
		  
		  
		  // Auto-scroll only moves when the caret is past the middle but still on screen; then
		  // xoffset drops by the overshoot so the caret lands back at the middle. With width 800
		  // and caret at 500, xoffset falls by 100 and the caret is redrawn at 400. A caret
		  // already past the right edge does not move the view.
		  if (globalSounds.autoscrollwhenplaying)
		  {
			  
			  int drawwidth = this.getWidth();
			  int temppos = globalSounds.xtrackpadding + globalSounds.xoffset + (int)(globalSounds.caretleftpos*globalSounds.scale) - globalSounds.caretwidth/2;
			  
			  
			  if (temppos > drawwidth/2 && temppos < drawwidth)
			  {
				  int movediff = temppos - drawwidth/2;
				  globalSounds.xoffset = globalSounds.xoffset - movediff ;
				  
				  
			  }
			  
			  
		  }
		 

		  
		  this.invalidate();
		  
	  }
	  
	  

	  /**
	   * Finds the row under ypos, points globalSounds.selectedTrack at it, and asks that track
	   * whether the point lies on an event. Row is (y - yoffset - ytrackpadding) / yspacing with
	   * integer division truncating toward zero; with ytrackpadding 40, yoffset 0 and yspacing
	   * 100, y 250 gives row 2, track3. For rows outside 0..9 selectedTrack keeps its old value
	   * and the test runs on track1.
	   */
	  private boolean isUserPressingTrackEvent(float xpos, float ypos)
	  {
		
		  
		  int trackid = ((int)ypos + -globalSounds.yoffset - globalSounds.ytrackpadding) / globalSounds.yspacing;

		  trackObj temptrack =globalSounds.track1; 
		  
		  switch (trackid)
		  {
		  	 case 0: 
 			 {
 				  temptrack = globalSounds.track1;
 				  globalSounds.selectedTrack = globalSounds.track1; 
 				  	 
 				  break;
 				  
 			 }
		  	 case 1: 
			 {
				  temptrack = globalSounds.track2;
				  globalSounds.selectedTrack = globalSounds.track2;
				  	 
				  break; 
				  
			 }
		  	 case 2: 
			 {
				  temptrack = globalSounds.track3;
				  globalSounds.selectedTrack = globalSounds.track3;
				  	 
				  break; 
				  
			 }
		  	 case 3: 
			 {
				  temptrack = globalSounds.track4;
				  globalSounds.selectedTrack = globalSounds.track4;
				  	 
				  break; 
				  
			 }
		  	 case 4: 
			 {
				  temptrack = globalSounds.track5;
				  globalSounds.selectedTrack = globalSounds.track5;
				  	 
				  break; 
				  
			 }
		  	 case 5: 
			 {
				  temptrack = globalSounds.track6;
				  globalSounds.selectedTrack = globalSounds.track6;
				  	 
				  break; 
				  
			 }
		  	 case 6: 
			 {
				  temptrack = globalSounds.track7;
				  globalSounds.selectedTrack = globalSounds.track7;
				  	 
				  break; 
				  
			 }
		  	 case 7: 
			 {
				  temptrack = globalSounds.track8;
				  globalSounds.selectedTrack = globalSounds.track8;
				  	 
				  break; 
				  
			 }
		  	 case 8: 
			 {
				  temptrack = globalSounds.track9;
				  globalSounds.selectedTrack = globalSounds.track9;
				  	 
				  break; 
				  
			 }
		  	 case 9: 
			 {
				  temptrack = globalSounds.track10;
				  globalSounds.selectedTrack = globalSounds.track10;
				  	 
				  break; 
				  
			 }

		  }
		  
		  return temptrack.isPointInEvent(xpos,  ypos);


		}
	  

	  /**
	   * Row of the event chosen by a long press, used by the resize hit tests and for placing the
	   * trash icon.
	   */
	  int resizeselectedtrack = 0;
	  /**
	   * Row touched in the name column, -1 when none; set on ACTION_DOWN and reset on every
	   * ACTION_UP.
	   */
	  int selectedtracknum = -1;
	  int selectedtrack = 0;
	  
	  /**
	   * Runs from mTask 650 ms after ACTION_DOWN unless ACTION_UP or a drag cancels it first. A
	   * press on the ruler opens the caret dialog; a press on an event in the track area enters
	   * TOUCHING_EVENT and records its row, and ACTION_UP then turns that into RESIZING_EVENT with
	   * the edit controls enabled. A long press on empty space leaves the mode unchanged.
	   */
	  private void performLongPress() 
	  {
		  
			if (globalSounds.CURRENTMODE==globalSounds.MOVING_SCREEN) return;
			
			if (globalSounds.CURRENTMODE==globalSounds.MOVING_TIMELINE_CARET)
			{
				globalSounds.mainactivity.ShowCaretSelectDialog();
				return;
				
			}
			
			
			if (globalSounds.CURRENTMODE==globalSounds.SETTING_FX ) return;
			
			if (isUserPressingTrackEvent((int) OldX, OldY))
			{
				
				globalSounds.CURRENTMODE=globalSounds.TOUCHING_EVENT;
				resizeselectedtrack  = (int)((OldY + -globalSounds.yoffset - globalSounds.ytrackpadding) / globalSounds.yspacing);
				
				this.invalidate();
			} 
		  
	      
	  }
	  
	 
   /**
    * One auto-scroll tick, run by mSelectionTimer every 110 ms while an edge flag is set. Vertical
    * steps are yspacing / 16 and horizontal steps xspacing / 4. In the loop and selection modes,
    * the dragged end or the selection corner is moved by the same step, so it stays under the
    * finger while the content slides.
    */
   private void performTimerMove()
  {
	
	  
	  	if (globalSounds.CURRENTMODE==globalSounds.SELECTING_EVENTS)
	  	{
		  
		    if (scrollup == true) {
		    	globalSounds.yoffset = globalSounds.yoffset - (globalSounds.yspacing/16);
		          
		    	
		    	 // Lowest yoffset lets the last track reach the bottom: with MAX_TRACKS 10,
		    	 // yspacing 100, height 600 and ytrackpadding 40 the limit is -440. NewSelectY
		    	 // only follows while yoffset is above the limit, so the corner stops moving once
		    	 // scrolling stops.
		    	 if (globalSounds.yoffset <= -((globalSounds.MAX_TRACKS * globalSounds.yspacing) -this.getHeight() + globalSounds.ytrackpadding)) globalSounds.yoffset = -((globalSounds.MAX_TRACKS * globalSounds.yspacing)-this.getHeight() + globalSounds.ytrackpadding) ; 
				  if (globalSounds.yoffset > -((globalSounds.MAX_TRACKS * globalSounds.yspacing)-this.getHeight()+ globalSounds.ytrackpadding))
				  {
					  NewSelectY = NewSelectY + (globalSounds.yspacing/16);
				  }
		    	  
		    	
		    } 
			
			if (scrolldown == true) 
			{
		    	globalSounds.yoffset = globalSounds.yoffset + (globalSounds.yspacing/16);
		    	
				  if (globalSounds.yoffset >= 0) globalSounds.yoffset = 0 ; 
				  if (globalSounds.yoffset < 0)
				  {
					  NewSelectY = NewSelectY - (globalSounds.yspacing/16);
				  }
		          

			}
				
			
			// Scrolling right has no limit; the timeline extends indefinitely to the right, while
			// scrolling left stops at xoffset 0.
			if (scrollright==true)
			{
				globalSounds.xoffset = globalSounds.xoffset - (globalSounds.xspacing/4);
                     		
				NewSelectX = NewSelectX + (globalSounds.xspacing/4);
	 
			}
			
		
			if (scrollleft==true)
			{
				globalSounds.xoffset = globalSounds.xoffset + (globalSounds.xspacing/4);
				  if (globalSounds.xoffset >= 0) globalSounds.xoffset = 0 ; 
				  if (globalSounds.xoffset < 0)
				  {
					  NewSelectX = NewSelectX - (globalSounds.xspacing/4);
				  }
		          
	
			}
			

			
			this.invalidate();
		   
	  	}
		  
	  	
	  	// Loop ends move with the scroll only while the loop is wider than one step; with xspacing
	  	// 80 the width must exceed 20.
	  	if (globalSounds.CURRENTMODE == globalSounds.SETTING_LOOP_LEFT)
	  	{
	  		if ( (globalSounds.looprightpos-globalSounds.loopleftpos) > (globalSounds.xspacing/4))
			{
				
				if (scrollright==true)
				{
					globalSounds.xoffset = globalSounds.xoffset - (globalSounds.xspacing/4);
	                     	globalSounds.loopleftpos+=(globalSounds.xspacing/4);
		 
				}
				
			
				if (scrollleft==true)
				{
					globalSounds.xoffset = globalSounds.xoffset + (globalSounds.xspacing/4);
					  if (globalSounds.xoffset >= 0) globalSounds.xoffset = 0 ; 
					  if (globalSounds.xoffset < 0)
					  {
						  globalSounds.loopleftpos-=(globalSounds.xspacing/4);
					  }
			          
		
				}
			}
	  	
	  	}	    
	  	
	  	
	  	if (globalSounds.CURRENTMODE == globalSounds.SETTING_LOOP_RIGHT)
	  	{
	  		
	  		if ( (globalSounds.looprightpos-globalSounds.loopleftpos) > (globalSounds.xspacing/4))
			{
	  		
	  			if (scrollright==true)
				{
	  				
					globalSounds.xoffset = globalSounds.xoffset - (globalSounds.xspacing/4);
	                     	globalSounds.looprightpos+=(globalSounds.xspacing/4);
		 
				}
				
			
				if (scrollleft==true)
				{
					globalSounds.xoffset = globalSounds.xoffset + (globalSounds.xspacing/4);
					  if (globalSounds.xoffset >= 0) globalSounds.xoffset = 0 ; 
					  if (globalSounds.xoffset < 0)
					  {
						  globalSounds.looprightpos-=(globalSounds.xspacing/4);
					  }
			          
		
				}
				// The end position is pushed to the tracks after each tick, as the ACTION_MOVE
				// path does, so playback sees the new loop end.
				trackObj.SetLoopEndPos(globalSounds.looprightpos);
			}
	  	}	    
			
	  	// Resize modes only scroll the view here; the edge itself is set again from the finger on
	  	// the next ACTION_MOVE.
	  	if (globalSounds.CURRENTMODE == globalSounds.RESIZE_EVENT_RIGHT)
	  	{
	  		if ((globalSounds.selectedTrack.getSelectedEventWidth() - globalSounds.selectedTrack.getSelectedEventTrackPos()) > (globalSounds.xspacing/4))
	  		{
		  		if (scrollright==true)
				{
					globalSounds.xoffset = globalSounds.xoffset - (globalSounds.xspacing/4);
		 
				}
				
			
				if (scrollleft==true)
				{
					globalSounds.xoffset = globalSounds.xoffset + (globalSounds.xspacing/4);
					  if (globalSounds.xoffset >= 0) globalSounds.xoffset = 0 ; 
			          
		
				}
	  		}
	  	}
	  	
	  	if (globalSounds.CURRENTMODE == globalSounds.RESIZE_EVENT_LEFT)
	  	{
	  		if ((globalSounds.selectedTrack.getSelectedEventWidth() - globalSounds.selectedTrack.getSelectedEventTrackPos()) > (globalSounds.xspacing/4))
	  		{
		  		if (scrollright==true)
				{
					globalSounds.xoffset = globalSounds.xoffset - (globalSounds.xspacing/4);
		 
				}
				
			
				if (scrollleft==true)
				{
					globalSounds.xoffset = globalSounds.xoffset + (globalSounds.xspacing/4);
					  if (globalSounds.xoffset >= 0) globalSounds.xoffset = 0 ; 
			          
		
				}
	  		}
	  	}
    
	  	
	  	      
		   // Repaints after every tick for all modes, including ticks where nothing moved.
		   this.invalidate(); 
	  	
		
  }
  
  
  
  /**
   * Delegates to the selected track's left-edge test and answers false when no track is selected.
   */
  public boolean DoResizeHitLeftTest(float oldx, float oldy, int selectedtrack)
  {
	
	  boolean retval = false;
	  
	  if (globalSounds.selectedTrack!=null)
	  {
		  retval = globalSounds.selectedTrack.isHitLeft(oldx, oldy, selectedtrack);
	  }
	  
	  return retval;

  
	  
  }
  
public boolean DoResizeHitRightTest(float oldx, float oldy, int selectedtrack)
{
	
	boolean retval = false;
	  
	  if (globalSounds.selectedTrack!=null)
	  {
		  retval = globalSounds.selectedTrack.isHitRight(oldx, oldy, selectedtrack);
	  }
	  
	  return retval;

  
	
}

/**
 * Converts screen x to timeline units: with xoffset -100, xtrackpadding 100, x 300 and scale 2,
 * the result is (100 - 100 + 300) / 2 = 150. Hits if that lies in [loopleftpos, loopleftpos +
 * caretwidth); ypos is not used. caretwidth is compared in timeline units here, so at scale 2 the
 * touch band is twice the drawn caret width.
 */
public boolean DoLoopLeftHitTest(float xpos, float ypos)
{

	  
	  int eventxpos = -globalSounds.xoffset-globalSounds.xtrackpadding + (int)xpos;
	  
	  eventxpos = (int)((float)eventxpos / globalSounds.scale);
	  
	  if (eventxpos >=  globalSounds.loopleftpos
			  && eventxpos < (globalSounds.loopleftpos + globalSounds.caretwidth)) 	
	  {
		  
		  return true;
	  } else return false;

}

public boolean DoLoopRightHitTest(float xpos, float ypos)
{

	  
	  int eventxpos = -globalSounds.xoffset-globalSounds.xtrackpadding + (int)xpos;
	  
	  eventxpos = (int)((float)eventxpos / globalSounds.scale);
	  
	  // Mirror of the left test: the band is the caretwidth units just before looprightpos,
	  // matching where the right caret is drawn.
	  if (eventxpos >=  globalSounds.looprightpos-globalSounds.caretwidth
			  && eventxpos < (globalSounds.looprightpos)) 	
	  {
		  
		  return true;
	  } else return false;

}

 

  /**
   * Starts a fling animation with the default decelerating curve; the caller must set startxoffset
   * and startyoffset first, as onFling does. The first step is posted to the UI thread rather than
   * run inline.
   */
  public void onAnimateMove(float dx, float dy, long duration) {
      animateInterpolator = new DecelerateInterpolator();
      startTime = System.currentTimeMillis();
      endTime = startTime + duration;
      totalAnimDx = dx;
      totalAnimDy = dy;

      post(new Runnable() {
          public void run() {
              onAnimateStep();
          }
      });
  }

  /**
   * Each step places the view at start offset plus eased fraction of the total shift. With
   * duration 800 ms, after 400 ms percentTime is 0.5 and the default DecelerateInterpolator gives
   * 1 - (1 - 0.5)^2 = 0.75 of the distance. Offsets are clamped like a drag, except x stops at 0
   * rather than originalxoffset, and the step reposts itself until the time is up or a touch stops
   * it.
   */
  private void onAnimateStep() {
      
          if (stopanimation)
          return;

      
      long curTime = System.currentTimeMillis();
      
      float percentTime = (float) (curTime - startTime) / (float) (endTime - startTime);
      float percentDistance = animateInterpolator.getInterpolation(percentTime);

      float curDx = percentDistance * totalAnimDx;
      float curDy = percentDistance * totalAnimDy;

      globalSounds.xoffset = (int) (startxoffset + curDx);
      if (globalSounds.xoffset > 0) globalSounds.xoffset = 0;
      
      globalSounds.yoffset = (int) (startyoffset+curDy);
      if (globalSounds.yoffset > 0) globalSounds.yoffset = 0;
      
      if (globalSounds.yoffset < -((globalSounds.MAX_TRACKS * globalSounds.yspacing)-this.getHeight() + globalSounds.ytrackpadding))
      {
      	globalSounds.yoffset = -((globalSounds.MAX_TRACKS * globalSounds.yspacing)-this.getHeight() + globalSounds.ytrackpadding);
      } 
      
      
      this.invalidate();

      // One more frame is posted only while time remains, so the last drawn frame may land
      // slightly past the end time.
      if (percentTime < 1.0f && !stopanimation) {
    	  
          post(new Runnable() {
              public void run() {
                  onAnimateStep();
              }
          });
      }
  }
  
  
    /**
     * Handles one touch event: stops any fling, feeds the gesture detector, dismisses first-run
     * tips, then dispatches on ACTION_DOWN, ACTION_UP or ACTION_MOVE. Always returns true so the
     * view keeps receiving the rest of the gesture.
     */
    public boolean onTouchEvent(MotionEvent event) 
    { 
    	

            
        stopanimation = true;
        
    	
		// Runs after stopanimation is set, so a fling detected on this event clears the flag again
		// and its animation survives.
		this.mGestureDetector.onTouchEvent(event);
        
        
        
    	if (globalSounds.showfirstrun==true) globalSounds.showfirstrun = false;
    	
    	// Any touch while the created-event tip is up advances the tip sequence and asks the
    	// activity to turn tips off.
    	if (globalSounds.showusertips  && globalSounds.usermode==globalSounds.USER_TIP_CREATED_EVENT)
    	{
  
    		globalSounds.usermode = globalSounds.USER_TIP_LONG_PRESSED;
    		globalSounds.mainactivity.TurnOffShowUserTips();
    	}

    	
	  	try
		{
	    	Thread.sleep(10); 
		} catch (Exception e){}
	  	
	  	 
	    
	    
	    // Extra fingers going down or up carry other values and are ignored.
	    int action = event.getAction(); 
		
	    // Hit areas are tested in order: menu icon, then selection mode, ruler, track area and
	    // name column. The first two return early; a touch exactly on xtrackpadding or
	    // ytrackpadding matches none of the area tests.
	    if (action == MotionEvent.ACTION_DOWN ) //  touch
		{
	    	
	    	
	    	OldX = event.getX();
	    	OldY = event.getY();
	    	
	    	
	    	
	    	if (OldX > (float)drawwidth - (50*globalSounds.DPIVAL) &&
	    			OldX < (float)drawwidth && 
	    		 OldY < (50*globalSounds.DPIVAL)  &&
	    		 OldY > 0) // menu icon touched
	    	{
	    		
	    		globalSounds.CURRENTMODE = globalSounds.NONE;
	    		mainactivity.showMenu();
	    		return true;
	    		
	    	}
	    	
	    	if (globalSounds.CURRENTMODE == globalSounds.SELECTING_EVENTS)
	    	{
	    		
	    		if (globalSounds.showselecthelptip) globalSounds.mainactivity.TurnOffSelectShowTip();
	    		
	    		globalSounds.drawselectionbox = true;
	    		
	    		// Stored without dividing by scale; ACTION_MOVE divides when turning the box into
	    		// timeline units.
	    		OldSelectX = -globalSounds.xoffset-globalSounds.xtrackpadding + (int)OldX;
		    	OldSelectY = OldY + -globalSounds.yoffset - globalSounds.ytrackpadding;
	    	
		    	scrollleft = false;
		    	scrollright = false;
		    	scrolldown = false;
		    	scrollup = false;

	    		
	    		return true;
	    	}
	    
	    	
	    	// Ruler touch with no active mode moves the playback caret, unless it lands on a loop
	    	// caret, which starts dragging that loop end instead.
	    	if (OldX > globalSounds.xtrackpadding && OldY < globalSounds.ytrackpadding
	    			&& globalSounds.CURRENTMODE==globalSounds.NONE)
	    	{
	    		
	    		int eventxpos = -globalSounds.xoffset-globalSounds.xtrackpadding + (int)OldX;
	  			  
	  			eventxpos = (int)((float)eventxpos / globalSounds.scale);
	  			  
	    			
	    		if (DoLoopLeftHitTest(OldX, OldY))
	    		{
	    			globalSounds.CURRENTMODE=globalSounds.SETTING_LOOP_LEFT; 
	    			scrollleft = false;
	    			scrollright = false;
	    		    	
	    		    	
	    			return true;
	    		}
	    			
	    		if (DoLoopRightHitTest(OldX, OldY))
	    		{
	    			globalSounds.CURRENTMODE=globalSounds.SETTING_LOOP_RIGHT; 
	    			scrollleft = false;
	    			scrollright = false;
	    		    	
	    		    	
	    			return true;
	    		}
	    		
	    		
				// Arms the long press: if the finger stays 650 ms, performLongPress opens the
				// caret dialog; ACTION_UP cancels it and resets the mode.
				globalSounds.CURRENTMODE = globalSounds.MOVING_TIMELINE_CARET;
				postDelayed(mTask, INITIAL_DELAY);
				  

			  // Integer division then multiplication rounds down to a multiple of snapamount; 157
			  // with snap 20 becomes 140.
			  if (globalSounds.usesnap==true)
			  {
				
				  eventxpos = eventxpos/globalSounds.snapamount;
				  eventxpos = eventxpos*globalSounds.snapamount;
			  }
  			  globalSounds.caretleftpos = eventxpos;
  			  globalSounds.caretsetpostemp = globalSounds.caretleftpos;
  			  
	    		// Play position in samples follows from the caret: 140 units at 551.25 samples per
	    		// unit gives sample 77175.
	    		globalSounds.currentsample = (long)((float)globalSounds.caretleftpos * globalSounds.samplesperviewdivision);
	    		
	    		trackObj.SetPlayingEventToCaret();
	    		
	    		
	    		
	    		
	    		// Bar index uses the unsnapped position; two divisions form a bar, so with
	    		// xspacing 80 position 157 is bar 0 and 160 is bar 1.
	    		eventxpos = -globalSounds.xoffset-globalSounds.xtrackpadding + (int)OldX;
	    			  
	    			  eventxpos = (int)((float)eventxpos / globalSounds.scale);
	    			  
	    			  
				  int newbarpos = eventxpos / (globalSounds.xspacing*2);
				  // convert to a bar
				  globalSounds.playingbarpos = newbarpos;
				  	
				  globalSounds.cursorInitialized=false;
				  globalSounds.cursorsamplecounter = 0;

				  this.invalidate();
				  
				  
	    		
	    	} 
	    	
	    	
	    	
	    	if (OldX > globalSounds.xtrackpadding && OldY > globalSounds.ytrackpadding)
	    	{
		    		
	    		// A fresh touch in the track area clears every track's selected event, arms the
	    		// long press and enters TOUCHING_SCREEN. A drag past the threshold turns it into
	    		// MOVING_SCREEN; a long press on an event turns it into TOUCHING_EVENT.
	    		if (globalSounds.CURRENTMODE==globalSounds.NONE)
	    		{
	    			globalSounds.track1.selectedeventid = -1;
	    			globalSounds.track2.selectedeventid = -1;
	    			globalSounds.track3.selectedeventid = -1;
	    			globalSounds.track4.selectedeventid = -1;
	    			globalSounds.track5.selectedeventid = -1;
	    			globalSounds.track6.selectedeventid = -1;
	    			globalSounds.track7.selectedeventid = -1;
	    			globalSounds.track8.selectedeventid = -1;
	    			globalSounds.track9.selectedeventid = -1;
	    			globalSounds.track10.selectedeventid = -1;
	    			
	    			postDelayed(mTask, INITIAL_DELAY);
	    			globalSounds.CURRENTMODE = globalSounds.TOUCHING_SCREEN;
	    		}
	    		
	    		// With an event already chosen, a second touch on its left or right edge starts a
	    		// resize; left is tested first and right only if left misses. SaveStack runs
	    		// before the resize begins. A touch elsewhere keeps RESIZING_EVENT, which
	    		// ACTION_UP resets to NONE.
	    		if (globalSounds.CURRENTMODE==globalSounds.RESIZING_EVENT)
	    		{
	    		
	    			scrollright = false;
		    		scrollleft = false;
	    			
		    		boolean hitright = false;
		    		boolean hitleft = DoResizeHitLeftTest(OldX, OldY, resizeselectedtrack);
		    		if (hitleft==false)
		    		{
		    			hitright = DoResizeHitRightTest(OldX, OldY, resizeselectedtrack);
		    		}
		    		
		    		if (hitleft==true)
		    		{
		    			globalSounds.selectedTrack.SaveStack();
		    			globalSounds.CURRENTMODE = globalSounds.RESIZE_EVENT_LEFT;
		    			
		    		}
		    		
		    		if (hitright==true)
		    		{
		    			globalSounds.selectedTrack.SaveStack();
		    			globalSounds.CURRENTMODE = globalSounds.RESIZE_EVENT_RIGHT;
		    		} 
		    		
		    		
	
	    		} 
	    		
	    		
	    		this.invalidate();
	    		
	    	}
	    	
	    	
	    	
	    	
	    	// Name column touch picks the track for its row, then splits the row: the top half
	    	// enters TOUCHING_TRACK_NAMES (release loads a sample, drag adds an event) and the
	    	// bottom half SETTING_FX (release opens the FX dialog). With ytrackpadding 40,
	    	// yspacing 100 and yoffset 0, row 2 spans 240..340, so y 270 is a name touch and y 300
	    	// an FX touch.
	    	if (OldX < globalSounds.xtrackpadding && OldY > globalSounds.ytrackpadding)
	    	{
	    		
	    		  selectedtrack = (int)((OldY + -globalSounds.yoffset - globalSounds.ytrackpadding) / globalSounds.yspacing);
	    			  
	    			  
	    			 
	    			  selectedtracknum = selectedtrack;
	    			  
	    			  
	    			  
	    			   switch (selectedtrack)
	    			   {
	    			   	case 0:{globalSounds.selectedTrack = globalSounds.track1; break;}
	    			   	case 1:{globalSounds.selectedTrack = globalSounds.track2; break;}
	    			   	case 2:{globalSounds.selectedTrack = globalSounds.track3; break;}
	    			   	case 3:{globalSounds.selectedTrack = globalSounds.track4; break;}
	    			   	case 4:{globalSounds.selectedTrack = globalSounds.track5; break;}
	    			   	case 5:{globalSounds.selectedTrack = globalSounds.track6; break;}
	    			   	case 6:{globalSounds.selectedTrack = globalSounds.track7; break;}
	    			   	case 7:{globalSounds.selectedTrack = globalSounds.track8; break;}
	    			   	case 8:{globalSounds.selectedTrack = globalSounds.track9; break;}
	    			   	case 9:{globalSounds.selectedTrack = globalSounds.track10; break;}
					}
	    			   
	    				int touchpos = (int)OldY;
	    				
	    				int startpos = globalSounds.ytrackpadding + globalSounds.yoffset + (selectedtracknum*globalSounds.yspacing);
	    				
	    				int endpos = startpos + globalSounds.yspacing/2;
	    				
	    				if (touchpos < endpos)
	    				{
	    					// textarea
	    					globalSounds.CURRENTMODE=globalSounds.TOUCHING_TRACK_NAMES;
	    					
	    					
	    				} else  // fx area
	    				{
	    					
	    					
	    					
	    					globalSounds.CURRENTMODE=globalSounds.SETTING_FX;
	    					
	    				}
	    			   

	    				 
	    		this.invalidate();
	    	}
	    	
	    	
		    
		    
		    
		}
	    
	    
	    
	    // Release cancels the long press and hides the event controls, which the TOUCHING_EVENT
	    // block re-enables. The mode blocks run in sequence on the current mode, so order matters:
	    // EVENTS_ARE_SELECTED is cleared before SELECTING_EVENTS is turned into it, and
	    // RESIZING_EVENT is reset before TOUCHING_EVENT becomes it. A finished selection or chosen
	    // event therefore survives this release and is cleared on the next one.
	    if (action == MotionEvent.ACTION_UP ) // all done
	    {
	    	 
			removeCallbacks(mTask);
	    	
			globalSounds.mainactivity.pitchdownbutton.setEnabled(false);
			globalSounds.mainactivity.pitchupbutton.setEnabled(false);
			globalSounds.mainactivity.editbutton.setEnabled(false);

			globalSounds.mainactivity.ShowVolumeFader(View.INVISIBLE);
			
			
	    	selectedtracknum =-1;
	    	
	    	
	    	
	    	if (globalSounds.CURRENTMODE==globalSounds.SETTING_LOOP_LEFT || 
	    			globalSounds.CURRENTMODE==globalSounds.SETTING_LOOP_RIGHT)
	    	{
	    		removeCallbacks(mSelectionTimer);
	    		globalSounds.CURRENTMODE=globalSounds.NONE; 
	    		
	    	}
	    	
	    	if (globalSounds.CURRENTMODE==globalSounds.EVENTS_ARE_SELECTED)
	    	{
	    		globalSounds.track1.ClearSelectedEvents();
	    		globalSounds.track2.ClearSelectedEvents();
	    		globalSounds.track3.ClearSelectedEvents();
	    		globalSounds.track4.ClearSelectedEvents();
	    		globalSounds.track5.ClearSelectedEvents();
	    		globalSounds.track6.ClearSelectedEvents();
	    		globalSounds.track7.ClearSelectedEvents();
	    		globalSounds.track8.ClearSelectedEvents();
	    		globalSounds.track9.ClearSelectedEvents();
	    		globalSounds.track10.ClearSelectedEvents();
	    		
	    		
	    		
	    		
	    		globalSounds.CURRENTMODE=globalSounds.NONE;
	    		
	    	}
	    	
	    	
	    	if (globalSounds.CURRENTMODE==globalSounds.SELECTING_EVENTS)
	    	{
	    		
	    		globalSounds.drawselectionbox = false;
	    		removeCallbacks(mSelectionTimer);
	    		
	    		globalSounds.CURRENTMODE=globalSounds.EVENTS_ARE_SELECTED;
	    	}
	    	
	    	
	    	 
	    	
	    	
	    	if (globalSounds.CURRENTMODE==globalSounds.MOVING_TIMELINE_CARET)
    		{
    			globalSounds.CURRENTMODE=globalSounds.NONE; 
    			
    			
    		}
	    	
	    	
	    	if (globalSounds.CURRENTMODE==globalSounds.TOUCHING_TRACK_NAMES)
    		{
    			globalSounds.CURRENTMODE=globalSounds.NONE; 
    			
    			
    			globalSounds.mainactivity.LoadSample();
    		}
	    	
	    	
	    	
	    	if (globalSounds.CURRENTMODE==globalSounds.SETTING_FX)
    		{
    			globalSounds.CURRENTMODE=globalSounds.NONE; 
    			
    			
    			mainactivity.openFXDialog();
    		}

	    	
	    	if (globalSounds.CURRENTMODE==globalSounds.TOUCHING_SCREEN )
	    	{
	    		globalSounds.CURRENTMODE=globalSounds.NONE;  
	    	}

	    	if (globalSounds.CURRENTMODE==globalSounds.MOVING_SCREEN )
	    	{
	    		globalSounds.CURRENTMODE=globalSounds.NONE;  
	    	}
	    	
	    	if (globalSounds.CURRENTMODE==globalSounds.RESIZING_EVENT)
	    	{
	    		globalSounds.CURRENTMODE=globalSounds.NONE; 
	    	}

	    	if (globalSounds.CURRENTMODE==globalSounds.RESIZE_EVENT_LEFT || 
	    			globalSounds.CURRENTMODE==globalSounds.RESIZE_EVENT_RIGHT )
	    	{
	    		// Re-sorting the events and re-pointing the playing event happen inside one block
	    		// on lockstring, so code synchronizing on the same object sees either the old
	    		// order or the new one.
	    		synchronized(globalSounds.lockstring)
	    		{
	    			globalSounds.selectedTrack.Resort(); 
	    			globalSounds.selectedTrack.SortNativeEvents();
	    			
	    			trackObj.SetPlayingEventToCaretNoLock();
	    			
	    			globalSounds.track1.selectedeventid = -1;
		    		globalSounds.track2.selectedeventid = -1;
		    		globalSounds.track3.selectedeventid = -1;
		    		globalSounds.track4.selectedeventid = -1;
		    		globalSounds.track5.selectedeventid = -1;
		    		globalSounds.track6.selectedeventid = -1;
		    		globalSounds.track7.selectedeventid = -1;
		    		globalSounds.track8.selectedeventid = -1;
		    		globalSounds.track9.selectedeventid = -1;
		    		globalSounds.track10.selectedeventid = -1;
		    		
	    		}
		    		
	    			
	    		
	    		
	    		
	    		removeCallbacks(mSelectionTimer);
	    		globalSounds.CURRENTMODE=globalSounds.NONE; 
	    	}
	    	
	    	
	    	if (globalSounds.CURRENTMODE==globalSounds.TOUCHING_EVENT)
	    	{
	    		
	    		
	    		globalSounds.mainactivity.pitchdownbutton.setEnabled(true);
	    		globalSounds.mainactivity.pitchupbutton.setEnabled(true);
	    		globalSounds.mainactivity.editbutton.setEnabled(true);
	    		
	    		globalSounds.mainactivity.ShowVolumeFader(View.VISIBLE);
	    		
	    		
	    		globalSounds.mainactivity.SetVolumeFaderToEvent();
	    		
	    		// The chosen event now waits for an edge touch; the next ACTION_DOWN tests its
	    		// edges, and a release without one returns to NONE.
	    		globalSounds.CURRENTMODE=globalSounds.RESIZING_EVENT; 
	    		
	    		
	    	}
	    	
	    	if (globalSounds.CURRENTMODE==globalSounds.ADDING_EVENT)
	    	{
	    		// ghostpos is in screen pixels; a drop right of the name column is converted back
	    		// to timeline units and added, while a drop over the column adds nothing.
	    		if (globalSounds.selectedTrack.ghostpos >= globalSounds.xtrackpadding) // dropped on the timeline
	    		{
	    			 int eventxpos = -globalSounds.xoffset-globalSounds.xtrackpadding + globalSounds.selectedTrack.ghostpos;
	    			  
	    			  eventxpos = (int)((float)eventxpos / globalSounds.scale);
	    			  
	    			  synchronized(globalSounds.lockstring)
	    			  {
	    				  globalSounds.selectedTrack.SaveStack();	
	    				  globalSounds.selectedTrack.AddEvent(eventxpos, -1, -1, -1.0f, -1);
	    				  
	    				  trackObj.SetPlayingEventToCaretNoLock();
	    					
	    			  }
	    			  
	    		 	
	    			  
	    		} // else throw it away
	    		
			  		globalSounds.CURRENTMODE = globalSounds.NONE;
	    		
	    		
	    	} 
	    	
	    	if (globalSounds.CURRENTMODE==globalSounds.COPYING_EVENT)
	    	{
	    		
	    		// Release over the name column, where the trash icon is drawn, deletes the dragged
	    		// event; anywhere else it is moved only if its snapped position differs from where
	    		// it started.
	    		if (event.getX() < globalSounds.xtrackpadding) // dropped on the trash icon
	    		{
	    			
	    			synchronized(globalSounds.lockstring)
	    			{
	    				globalSounds.selectedTrack.SaveStack();
	    				globalSounds.selectedTrack.removedSelectedEvent();
	    				
	    				trackObj.SetPlayingEventToCaretNoLock();
		    			
	    			}
	    			
	    			
    				globalSounds.CURRENTMODE = globalSounds.NONE;
	    		} else
	    		  {
	    					
	   		  		 int eventxpos = -globalSounds.xoffset-globalSounds.xtrackpadding + globalSounds.selectedTrack.ghostpos;
		   			  
					    eventxpos = (int)((float)eventxpos / globalSounds.scale);
	    				
	    				if (eventxpos==globalSounds.selectedTrack.getSelectedEventTrackPosNotRemapped())
	    				{
	    					// no move
	    					globalSounds.CURRENTMODE = globalSounds.NONE;
	    				} else
	    				{
	    					
	    					// possible move
	    					synchronized(globalSounds.lockstring)
	    					{
	    						globalSounds.selectedTrack.SaveStack();
	    						globalSounds.selectedTrack.moveSelectedEvent();
	    						
	    						trackObj.SetPlayingEventToCaretNoLock();
		    			    		
	    					}
	    					
	    					globalSounds.CURRENTMODE = globalSounds.NONE;
		    			}
	    		
	    		  }

	    		
	    	}
	    	
	    	
	    	
	    	
	    	
	    	this.invalidate();
	    }
	    
	    
	    
	    	    
	    // Per-mode drag handling. diffx and diffy measure from the previous event, so the
	    // movesensitive threshold applies to a single step, not the total distance dragged.
	    if (action == MotionEvent.ACTION_MOVE ) // moving
	    {
	    	float mywidth = this.getWidth();
		    float myheight = this.getHeight();

	    	float newX = event.getX();
	    	float newY = event.getY();
	    	
	    	int diffx = (int)Math.abs(OldX - newX);
			int diffy = (int)Math.abs(OldY - newY);
			
			
	    	int eventxpos;
	    	
	    	
	    	if (globalSounds.CURRENTMODE==globalSounds.SETTING_LOOP_LEFT)
	    	{
	    		
	    		eventxpos = -globalSounds.xoffset-globalSounds.xtrackpadding + (int)newX;
	  			  
	  			eventxpos = (int)((float)eventxpos / globalSounds.scale);
		  			  	
			 
			  	if (globalSounds.usesnap==true)
				{
					
					eventxpos = eventxpos/globalSounds.snapamount;
					eventxpos = eventxpos*globalSounds.snapamount;
				}
			  	
			  	// Keeps the loop at least one division long: with looprightpos 320 and xspacing 80
			  	// the start may move up to 240.
			  	if ( (globalSounds.looprightpos-eventxpos) >= globalSounds.xspacing )
			  		{
			  		globalSounds.loopleftpos = eventxpos;
			  		}

			  	
			  	
			  	// Entering the right edge band or the name column raises the scroll flag and posts
			  	// the first tick; the flag check keeps repeated move events inside the band from
			  	// posting again.
			  	if (newX >= mywidth - globalSounds.xtrackpadding)
			    {
			    	
			    	
			    	if (scrollright!=true)
			    	{
			    		scrollright = true;
			    		postDelayed(mSelectionTimer, INITIAL_DELAY);

			    	}
			    	
			    	
			    	
			    	
			    } else
			    {
			    	scrollright = false;
			    }
			    
			    if (newX <= globalSounds.xtrackpadding)
			    {
			      	
			      	 if (scrollleft!=true)
					 {
			      		
			      		scrollleft = true;
			      		postDelayed(mSelectionTimer, INITIAL_DELAY);

					 }
			    } else
			    {
			    	scrollleft = false;
			    }
			    
			   
			    	
				 
			    this.invalidate();
	    		
	    	}
	    		
			
			if (globalSounds.CURRENTMODE==globalSounds.SETTING_LOOP_RIGHT)
	    	{
				
				eventxpos = -globalSounds.xoffset-globalSounds.xtrackpadding + (int)newX;
	  			  
	  			eventxpos = (int)((float)eventxpos / globalSounds.scale);
		  			  	
			 
			  	if (globalSounds.usesnap==true)
				{
					
					eventxpos = eventxpos/globalSounds.snapamount;
					eventxpos = eventxpos*globalSounds.snapamount;
				}
			  	
			  	// Same one-division minimum for the end; the new end is also passed to
			  	// SetLoopEndPos right away.
			  	if (  (eventxpos - globalSounds.loopleftpos) >= globalSounds.xspacing )
			  		{
			  		globalSounds.looprightpos = eventxpos;
					  	trackObj.SetLoopEndPos(eventxpos);
			  		}

				
	    			if (newX >= mywidth - globalSounds.xtrackpadding)
				    {
				    	
				    	
				    	if (scrollright!=true)
				    	{
				    		scrollright = true;
				    		postDelayed(mSelectionTimer, INITIAL_DELAY);

				    	}
				    	
				    	
				    	
				    	
				    } else
				    {
				    	scrollright = false;
				    }
				    
				    if (newX <= globalSounds.xtrackpadding)
				    {
				      	
				      	 if (scrollleft!=true)
						 {
				      		
				      		scrollleft = true;
				      		postDelayed(mSelectionTimer, INITIAL_DELAY);

						 }
				    } else
				    {
				    	scrollleft = false;
				    }
	
				this.invalidate();
	    		
	    	}
	    	
	    	if (globalSounds.CURRENTMODE==globalSounds.SELECTING_EVENTS)
	    	{
	    		
	    		
	    		NewSelectX = -globalSounds.xoffset-globalSounds.xtrackpadding + (int)newX;
		    	NewSelectY = -globalSounds.yoffset+ newY - globalSounds.ytrackpadding;

	    		
		    	
		    	
		    	// x bounds are divided by scale into timeline units, while y bounds are turned
		    	// back into screen pixels before being handed to every track's
		    	// GatherSelectedEvents.
		    	int leftpos = 0;
		    	int rightpos = 0;
		    	
		    	
		    	if (NewSelectX < OldSelectX)
		    	{
		    		leftpos = (int)(NewSelectX / globalSounds.scale);
		    		rightpos = (int)(OldSelectX / globalSounds.scale);
		    		
		    	} else
		    	{
		    		leftpos = (int)(OldSelectX / globalSounds.scale);
		    		rightpos = (int)(NewSelectX / globalSounds.scale);
		    	}
		    	
		    	
		    	int toppos = 0;
		    	int bottompos = 0;
		    	
		    	if (OldSelectY < NewSelectY)
		    	{
		    		toppos = globalSounds.yoffset+ globalSounds.ytrackpadding + (int)OldSelectY;
		    		bottompos = globalSounds.yoffset+ globalSounds.ytrackpadding + (int)NewSelectY;
		    		
		    	} else
		    	{
		    		toppos = globalSounds.yoffset+ globalSounds.ytrackpadding + (int)NewSelectY;
		    		bottompos = globalSounds.yoffset+ globalSounds.ytrackpadding + (int)OldSelectY;
		    	}

			    

		    	
		    	
		    	globalSounds.track1.GatherSelectedEvents(leftpos,rightpos,toppos,bottompos);
		    	globalSounds.track2.GatherSelectedEvents(leftpos,rightpos,toppos,bottompos);
		    	globalSounds.track3.GatherSelectedEvents(leftpos,rightpos,toppos,bottompos);
		    	globalSounds.track4.GatherSelectedEvents(leftpos,rightpos,toppos,bottompos);
		    	globalSounds.track5.GatherSelectedEvents(leftpos,rightpos,toppos,bottompos);
		    	globalSounds.track6.GatherSelectedEvents(leftpos,rightpos,toppos,bottompos);
		    	globalSounds.track7.GatherSelectedEvents(leftpos,rightpos,toppos,bottompos);
		    	globalSounds.track8.GatherSelectedEvents(leftpos,rightpos,toppos,bottompos);
		    	globalSounds.track9.GatherSelectedEvents(leftpos,rightpos,toppos,bottompos);
		    	globalSounds.track10.GatherSelectedEvents(leftpos,rightpos,toppos,bottompos);
		    	
		    	
		        // A finger inside the ruler band scrolls content down toward earlier tracks, and
		        // one within ytrackpadding of the bottom scrolls up; the first tick is posted only
		        // on entering the band.
		        if (newY <= globalSounds.ytrackpadding)
		        {
		        	
		        	if (scrolldown!=true) postDelayed(mSelectionTimer, INITIAL_DELAY);
		        	scrolldown = true;
	      			

		        } else
		        {
		        	
		        	scrolldown = false;
		        }
		        
		        
		        
		        if (newY >= myheight - globalSounds.ytrackpadding)
		        {
		        	if (scrollup!=true) postDelayed(mSelectionTimer, INITIAL_DELAY);
		        	scrollup = true;
	      			

		        } else
		        {
		        	scrollup = false;
		        }


		    	
		    	if (newX >= mywidth - globalSounds.xtrackpadding)
		        {
		        	
		        	
		        	if (scrollright!=true)
		        	{
		        		scrollright = true;
		        		postDelayed(mSelectionTimer, INITIAL_DELAY);

		        	}
		        	
		    	    
		        	
		        	 
		        } else
		        {
		        	scrollright = false;
		        }
		        
		        if (newX <= globalSounds.xtrackpadding)
		        {
		        	
		        	
		          	 if (scrollleft!=true)
					 {
		          		
		          		scrollleft = true;
		          		postDelayed(mSelectionTimer, INITIAL_DELAY);

					 }
		        } else
		        {
		        	scrollleft = false;
		        }
		        
		       
		        	
			    
	    		this.invalidate();
	    	}
	    	
	    	
	    	
			// A drag past movesensitive dp from the name half of a row cancels the long press and
			// starts dragging a new event out of the column.
			if (globalSounds.CURRENTMODE == globalSounds.TOUCHING_TRACK_NAMES)
			{
				
				if (diffx > (globalSounds.movesensitive*this.getContext().getResources().getDisplayMetrics().density) 
					|| diffy > (globalSounds.movesensitive*this.getContext().getResources().getDisplayMetrics().density)) 
				{
					
					removeCallbacks(mTask);
					globalSounds.CURRENTMODE = globalSounds.ADDING_EVENT;  
										
				}
				
			}
	    	
			
			// A drag past the threshold turns a plain touch into panning and cancels the pending
			// long press.
			if (globalSounds.CURRENTMODE == globalSounds.TOUCHING_SCREEN)
	    	{
	    		if (diffx > (globalSounds.movesensitive*this.getContext().getResources().getDisplayMetrics().density) 
					|| diffy > (globalSounds.movesensitive*this.getContext().getResources().getDisplayMetrics().density))  
				{
				
	    			removeCallbacks(mTask);
					
				
					globalSounds.CURRENTMODE = globalSounds.MOVING_SCREEN;
					
				}
	    	}
			
	    	
			// After a long press on an event, a drag turns into moving it; the long press has
			// already run, so there is nothing to cancel.
			if (globalSounds.CURRENTMODE == globalSounds.TOUCHING_EVENT)
	    	{
	    		if (diffx > (globalSounds.movesensitive*this.getContext().getResources().getDisplayMetrics().density) 
					|| diffy > (globalSounds.movesensitive*this.getContext().getResources().getDisplayMetrics().density))  
				{
				
	    			
					globalSounds.CURRENTMODE = globalSounds.COPYING_EVENT;
					
				}
	    	}
	    	
			
			
			if (globalSounds.CURRENTMODE == globalSounds.COPYING_EVENT)
			{

				
				// Ghost follows the finger minus moveeventfingeroffset, snapped in timeline units
				// and mapped back to pixels. With xoffset -100, xtrackpadding 100, x 337, zero
				// finger offset, scale 1 and snap 20: 337 snaps to 320, which maps back to screen
				// x 320.
				eventxpos = -globalSounds.xoffset-globalSounds.xtrackpadding + (((int)newX) - globalSounds.moveeventfingeroffset);
				  
				eventxpos = (int)((float)eventxpos / globalSounds.scale);
			  	
			  	
			  	if (globalSounds.usesnap==true)
				{
					
					eventxpos = eventxpos/globalSounds.snapamount;
					eventxpos = eventxpos*globalSounds.snapamount;
				}
			  	
			  
			  	eventxpos = (int)((float)eventxpos * globalSounds.scale);
			  	
			  	
			  	// map the snapped position back to screen space
			  	eventxpos = globalSounds.xoffset + (eventxpos) +globalSounds.xtrackpadding ;
			  	
				
			  	globalSounds.selectedTrack.ghostpos = eventxpos;
			  	globalSounds.selectedTrack.ghostwidth = (int)(globalSounds.selectedTrack.getSelectedEventWidth() * globalSounds.scale);
				
			  	this.invalidate();
				
			}
	    		    	
	    	
	    	if (globalSounds.CURRENTMODE == globalSounds.MOVING_SCREEN)
	    	{
	    		removeCallbacks(mTask);
	    		// Panning moves the view by the per-event delta times movemag, then clamps: never
	    		// past the original offsets and never below the lowest yoffset that still shows
	    		// the last track.
	    		xdiff = (newX - OldX)*globalSounds.movemag;
	    		ydiff = (newY - OldY)*globalSounds.movemag;
	        	
	        	globalSounds.xoffset = (int)(globalSounds.xoffset + xdiff);
	        	if (globalSounds.xoffset > originalxoffset) globalSounds.xoffset = originalxoffset;
	      		
	        	
	        	
	        	globalSounds.yoffset = (int)(globalSounds.yoffset + ydiff);
	        	if (globalSounds.yoffset > originalyoffset) globalSounds.yoffset = originalyoffset;
	      		

	        	
	        		
	        	if (globalSounds.yoffset < -((globalSounds.MAX_TRACKS * globalSounds.yspacing)-this.getHeight() + globalSounds.ytrackpadding))
				{
	        		globalSounds.yoffset = -((globalSounds.MAX_TRACKS * globalSounds.yspacing)-this.getHeight() + globalSounds.ytrackpadding);
				}
	        	
				
				
	       		this.invalidate();
	    	}
	    	
	    	
	    	// A new event's ghost follows the finger with no finger offset and takes the track's
	    	// default width, scaled to pixels.
	    	if (globalSounds.CURRENTMODE == globalSounds.ADDING_EVENT)
			{  

				
				
				xdiff = (newX - OldX);
				
				
				eventxpos = -globalSounds.xoffset-globalSounds.xtrackpadding + ((int)newX);
				  
				eventxpos = (int)((float)eventxpos / globalSounds.scale);
			  	
			  	
			  	if (globalSounds.usesnap==true)
				{
					
					eventxpos = eventxpos/globalSounds.snapamount;
					eventxpos = eventxpos*globalSounds.snapamount;
				}
			  	
			  	eventxpos = (int)((float)eventxpos * globalSounds.scale);
			  	
			  
			  	
			  	eventxpos = globalSounds.xoffset + (eventxpos) +globalSounds.xtrackpadding ;
			  	
				
			  	globalSounds.selectedTrack.ghostpos = eventxpos;
			  	globalSounds.selectedTrack.ghostwidth = (int)(globalSounds.selectedTrack.defaultwidth * globalSounds.scale);
				
				this.invalidate();
				
			}
	    	
	    	
	    	// Left edge is set straight from the snapped finger position in timeline units; edge
	    	// bands start auto-scroll as in the loop modes.
	    	if (globalSounds.CURRENTMODE==globalSounds.RESIZE_EVENT_LEFT)
	    	{
	    		
	    		xdiff = (newX - OldX);
				
				
				eventxpos = -globalSounds.xoffset-globalSounds.xtrackpadding + ((int)newX);
				  
				eventxpos = (int)((float)eventxpos / globalSounds.scale);
			  	
			  	
			  	if (globalSounds.usesnap==true)
				{

					eventxpos = eventxpos/globalSounds.snapamount;
					eventxpos = eventxpos*globalSounds.snapamount;
				}
			  
			  	
			  	globalSounds.selectedTrack.setSelectedEventLeftPos(eventxpos);
				
			  	if (newX >= mywidth - globalSounds.xtrackpadding)
			    {
			    	
			    	
			    	if (scrollright!=true)
			    	{
			    		scrollright = true;
			    		postDelayed(mSelectionTimer, INITIAL_DELAY);

			    	}
			    	
			    	
			    	
			    	
			    } else
			    {
			    	scrollright = false;
			    }
			    
			    if (newX <= globalSounds.xtrackpadding)
			    {
			    	
			    	
			      	 if (scrollleft!=true)
					 {
			      		
			      		scrollleft = true;
			      		postDelayed(mSelectionTimer, INITIAL_DELAY);

					 }
			    } else
			    {
			    	scrollleft = false;
			    }
				
	    	  
				
				this.invalidate();
				
	    	}
	    	
	    	
	    	
	    	
	    	if (globalSounds.CURRENTMODE==globalSounds.RESIZE_EVENT_RIGHT)
	    	{
	    		
	    		xdiff = (newX - OldX);
				
				
				eventxpos = -globalSounds.xoffset-globalSounds.xtrackpadding + ((int)newX);
				  
				eventxpos = (int)((float)eventxpos / globalSounds.scale);
			  	
			  	
			  	if (globalSounds.usesnap==true)
				{
					
					eventxpos = eventxpos/globalSounds.snapamount;
					eventxpos = eventxpos*globalSounds.snapamount;
				}
			  	
			  
			  	
			  	globalSounds.selectedTrack.setSelectedEventRightPos(eventxpos);
				
			  	if (newX >= mywidth - globalSounds.xtrackpadding)
			    {
			    	
			    	
			    	if (scrollright!=true)
			    	{
			    		scrollright = true;
			    		postDelayed(mSelectionTimer, INITIAL_DELAY);

			    	}
			    	
			    	
			    	
			    	
			    } else
			    {
			    	scrollright = false;
			    }
			    
			    if (newX <= globalSounds.xtrackpadding)
			    {
			    	
			    	
			      	 if (scrollleft!=true)
					 {
			      		
			      		scrollleft = true;
			      		postDelayed(mSelectionTimer, INITIAL_DELAY);

					 }
			    } else
			    {
			    	scrollleft = false;
			    }
				
	    	  
				
				this.invalidate();
				
	    	}
	    	
	    	// Saved so the next ACTION_MOVE measures its delta from this event.
	    	OldX = event.getX();
	    	OldY = event.getY();
	    	
	    }
	    
	    
	    
		/** 
		 * returning true here will tell the system that the event has been processed
		 * returning false will tell the system that we did not handle it; and to let other applications in the 
		 * system react to it 
		 */  
	    return true;  

    }
   
    /**
     * Only ever posted through postDelayed and removed with removeCallbacks, so run executes on
     * the UI thread once per posting.
     */
    private TimerTask mTask = new TimerTask() {
        public void run() {
            performLongPress();
            
        }
    };
    
    /**
     * After each tick it posts itself again 110 ms later, so the chain runs until removeCallbacks
     * on ACTION_UP in the loop, selection and resize modes.
     */
    private TimerTask mSelectionTimer = new TimerTask() {
        public void run() {
            performTimerMove();
            
    	    postDelayed(this, REPEAT_INTERVAL);
        }
    };
    
    
    // starts a decelerating scroll when the user flings
    
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        
        /**
         * Turns fling velocity into a fixed 800 ms decelerating scroll.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
        	
        	// Distance is 0.8 times the velocity halved: a fling at -2000 px/s shifts the view by
        	// -800 px.
        	float totalDx = (0.8f*velocityX) / 2;
            float totalDy = (0.8f*velocityY) / 2;
            // Clears the flag that onTouchEvent set just before calling the detector, so this
            // fling is allowed to animate.
            stopanimation=false;
            
            
            startxoffset = globalSounds.xoffset;
    		startyoffset = globalSounds.yoffset;
            
            
            onAnimateMove(totalDx, totalDy, 800);
            return true;
        }
    }

	  
}
