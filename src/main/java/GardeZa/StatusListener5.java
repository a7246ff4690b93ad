/*
 * Callback contract for coded messages, progress counts with an abort array, named on/off events,
 * and log lines.
 */
package GardeZa;

public interface StatusListener5 
{

	void onMessage  ( int code, String message );
    void onProgress ( long processed, int approximateTotal, int percentComplete, boolean[] abort );
	void onEvent    ( String name, boolean flip );
	void onLog      ( String message );

}
