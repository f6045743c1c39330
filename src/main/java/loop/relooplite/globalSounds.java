package loop.relooplite;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.Stack;

/**
 * State shared by the main screen, the timeline, the tracks and the other screens. Sizes are in dp
 * until loopView.SetScaling turns them into pixels once.
 */
public class globalSounds {

	// editing modes held in CURRENTMODE
	public static final int NONE = 0;
	public static final int TOUCHING_SCREEN = 1;
	public static final int MOVING_SCREEN = 2;
	public static final int TOUCHING_EVENT = 3;
	public static final int RESIZING_EVENT = 4;
	public static final int RESIZE_EVENT_LEFT = 5;
	public static final int RESIZE_EVENT_RIGHT = 6;
	public static final int COPYING_EVENT = 7;
	public static final int ADDING_EVENT = 8;
	public static final int TOUCHING_TRACK_NAMES = 9;
	public static final int SETTING_FX = 10;
	public static final int MOVING_TIMELINE_CARET = 11;
	public static final int SETTING_LOOP_LEFT = 12;
	public static final int SETTING_LOOP_RIGHT = 13;
	public static final int SELECTING_EVENTS = 14;
	public static final int EVENTS_ARE_SELECTED = 15;
	public static int CURRENTMODE = NONE;

	// user tip steps held in usermode; onCreate restores USER_FILE_NEW on a first start
	public static final int USER_FILE_NEW = 0;
	public static final int USER_TIP_LOADED_FILE = 1;
	public static final int USER_TIP_CREATED_EVENT = 2;
	public static final int USER_TIP_LONG_PRESSED = 3;
	public static int usermode = USER_FILE_NEW;
	public static boolean showusertips = true;
	public static boolean showselecthelptip = true;
	public static boolean showfirstrun = false;
	public static boolean firsttimestartup = false;

	// undo: entries come in pairs, an event list and then its track index
	public static final int STACK_DEPTH = 40;
	public static final int UNDO_BUFFER_OUT_OF_MEMORY = 1;
	public static Stack undostack;
	public static int stackdepth;

	public static final int MAX_TRACKS = 10;
	public static trackObj track1, track2, track3, track4, track5, track6, track7, track8, track9, track10;
	/** The preview track that the sample browser plays through. */
	public static trackObj track11;
	public static trackObj selectedTrack;

	/** Pitch steps in percent of normal speed; index 12 is 100. */
	public static float[] pitchvalues = {50, 53, 56, 59, 63, 67, 70, 75, 79, 84, 89, 94, 100, 112, 119, 126, 133, 141, 150, 159, 168, 178, 189, 200};

	public static int samplerate = 44100;
	public static float bpm = 120;
	public static float samplesperviewdivision;
	public static long currentsample = 0;
	public static int samplesplayed;
	public static float globalVolume = 1.0f;
	public static boolean IsPlaying = false;
	public static String lockstring;

	// timeline layout, in dp until scaled
	public static float DPIVAL = 1;
	public static float scale = 1;
	public static int xspacing = 40;
	public static int defaultxspacing = 40;
	public static int yspacing = 80;
	public static int defaultyspacing = 80;
	public static int xtrackpadding = 60;
	public static int ytrackpadding = 30;
	public static int xoffset = 0;
	public static int yoffset = 0;
	public static int basepadding = 4;
	public static int roundradius = 10;
	public static int trackradius = 10;
	public static int arrowwidth = 30;
	public static int bartextoffset = 8;
	public static int caretwidth = 20;
	public static float nametextsize = 14;
	public static int nametextyoffset = 16;
	public static int pitchrectsize = 16;
	public static int mixerknobsizex = 50;
	public static int mixerknobsizey = 160;
	public static int movemag = 1;
	public static int movesensitive = 10;
	public static int moveeventfingeroffset = 0;
	public static int loopviewwidth, loopviewheight;
	public static boolean Initialized = false;
	public static boolean drawselectionbox = false;
	public static boolean autoscrollwhenplaying = true;

	// carets, loop and snapping, in unscaled view units
	public static int caretleftpos = 0;
	public static int caretpos = 0;
	public static int caretsetpostemp = 0;
	public static int loopleftpos = 0;
	public static int looprightpos = 0;
	public static boolean loopison = false;
	public static boolean usesnap = true;
	public static int snapamount = 10;
	public static int barsnapamount = 80;
	public static int insertamount = 0;
	public static int pastediff = 0;
	public static int playingbarpos = 0;
	public static boolean cursorInitialized = false;
	public static long cursorsamplecounter = 0;

	// settings kept in options.dat
	public static boolean drawWaves = true;
	public static int buffersize = 4;
	public static boolean usepriority = false;

	// storage
	public static String externalstorage;
	public static String mainsubfolder;
	public static String subfolder;
	public static boolean IsOwnActivity = false;

	public static ReLoop mainactivity;
	public static loopView mainview;
	public static Typeface myfont;
	public static Drawable leftselarrow, rightselarrow, leftposcaret, leftloopcaret, rightloopcaret;
	public static Drawable soundloadtip, soundloadtip2, soundloadtip3, soundloadtip4, selecttip;
}
