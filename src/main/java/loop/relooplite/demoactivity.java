package loop.relooplite;

/**
 * What the Lite edition shows for File > Load Song / Save Song and both Export items.
 */
public class demoactivity extends comingsoon
{
	@Override
	String message()
	{
		return "This is ReLoop Lite. Loading, saving and exporting songs are in the full edition.";
	}
}
